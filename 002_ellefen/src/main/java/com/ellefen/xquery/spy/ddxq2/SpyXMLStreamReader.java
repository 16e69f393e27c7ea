/*
 * Wraps an existing XMLStreamReader so that every call made on it is forwarded unchanged, and,
 * when the inherited isLoggable() check allows, records the call's entry, its arguments, and its
 * result or exception. Every method has the same two paths. On the logging path it renders the
 * arguments with the inherited toString overloads and calls enterMethodCall under this wrapper's
 * logId. It then delegates to the wrapped reader, renders the result, calls exitMethodCall, and
 * returns. If the wrapped reader throws, exitMethodCall receives the exception and it is rethrown
 * as is. On the other path the call goes straight to the wrapped reader and no strings are built.
 */
package com.ellefen.xquery.spy.ddxq2;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds no parsing state of its own: the cursor, the current event and the attributes all live in
 * spyObj. A caller therefore gets the same values and exceptions as from the wrapped reader, and
 * the logging is the only difference. Logger supplies isLoggable, enterMethodCall, exitMethodCall,
 * eventAsString and the one-argument toString overloads used throughout.
 */
public class SpyXMLStreamReader
  extends Logger
  implements XMLStreamReader
{
  /**
   * Shared by every instance and changed only inside the synchronized nextInstanceNumber, so each
   * wrapper draws a distinct number. It starts at 0, so the first wrapper created is tagged
   * XMLStreamReader(0).
   */
  private static int instanceCount = 0;
  /**
   * Built once during field initialisation, before the constructor body runs, and never changed
   * afterwards. The fourth wrapper created gets "XMLStreamReader(3)". Every log call in this class
   * passes this tag, which lets the output of several readers in one log be separated.
   */
  private final String logId = new StringBuffer().append("XMLStreamReader(").append(nextInstanceNumber()).append(")").toString();

  /**
   * Static and synchronized, so readers created on different threads at the same moment still get
   * different numbers. The post-increment returns the old value, which gives 0, 1, 2 and so on.
   * Past Integer.MAX_VALUE the int wraps around to negative numbers.
   */
  private static synchronized int nextInstanceNumber()
  {
    return instanceCount++;
  }
  /**
   * The wrapped reader that every method delegates to. It is assigned only in the constructor.
   */
  private XMLStreamReader spyObj;

  /**
   * Package-private, so wrappers are created only from code in this package. The parent logger
   * goes to the Logger constructor. The child is stored without a null check: a null child fails
   * with a NullPointerException on the first delegated call, and on the logging path that
   * exception is logged as a RuntimeException before it propagates.
   */
  SpyXMLStreamReader(Logger parentLogger, XMLStreamReader child)
  {
    super(parentLogger);
    this.spyObj = child;
  }

  /**
   * Both checked XMLStreamException and unchecked RuntimeException are logged and then rethrown.
   * An Error is not caught, so an Error raised by the wrapped close leaves an entry record without
   * a matching exit record.
   */
  public void close() throws XMLStreamException
  {
    // isLoggable is consulted once per call, so the decision for one call holds for its entry and
    // exit records, even if logging is switched between calls.
    if (isLoggable())
      try {
        enterMethodCall(this.logId, "close()");
        this.spyObj.close();
        // A null result string is what every void method in this class reports on exit, as require
        // does as well.
        String returnString = null;
        exitMethodCall(this.logId, "close()", returnString);
      } catch (XMLStreamException e) {
        exitMethodCall(this.logId, "close()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "close()", e);
        throw e;
      }
    else
      this.spyObj.close();
  }

  /**
   * Only RuntimeException is caught here because the interface method declares no checked
   * exception; the same holds for every method below that has no throws clause.
   */
  public int getAttributeCount()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getAttributeCount()");
        // The int is kept in returnValue so that the value logged is the one returned and the
        // wrapped reader is called only once.
        int returnValue = this.spyObj.getAttributeCount();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeCount()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeCount()", e);
        throw e;
      }
    }
    // Fast path: no argument or result strings are formatted, so disabled logging costs only the
    // isLoggable check.
    return this.spyObj.getAttributeCount();
  }

  public String getAttributeLocalName(int index)
  {
    if (isLoggable()) {
      try {
        // The argument is formatted before the delegated call so the entry record appears even if
        // the call then throws, for example on an out-of-range index. For index 2 the entry
        // argument reads "index : 2".
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributeLocalName(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getAttributeLocalName(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeLocalName(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeLocalName(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeLocalName(index);
  }

  /**
   * A QName result is rendered through the Logger's QName or Object overload, whichever Logger
   * provides; the QName itself is returned unchanged.
   */
  public QName getAttributeName(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributeName(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        QName returnValue = this.spyObj.getAttributeName(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeName(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeName(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeName(index);
  }

  /**
   * Same shape as getAttributeLocalName: the index is logged as "index : n", and the result,
   * possibly null for an attribute without a namespace, goes through toString.
   */
  public String getAttributeNamespace(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributeNamespace(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getAttributeNamespace(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeNamespace(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeNamespace(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeNamespace(index);
  }

  public String getAttributePrefix(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributePrefix(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getAttributePrefix(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributePrefix(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributePrefix(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributePrefix(index);
  }

  public String getAttributeType(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributeType(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getAttributeType(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeType(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeType(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeType(index);
  }

  /**
   * Two overloads of getAttributeValue exist, and their entry records use different signature
   * strings so the log shows which one was called.
   */
  public String getAttributeValue(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getAttributeValue(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getAttributeValue(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeValue(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeValue(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeValue(index);
  }

  /**
   * With more than one argument, each parameter becomes its own "name : value" string in an array
   * passed to enterMethodCall, in parameter order. A lookup of (null, "id") logs "namespaceURI : "
   * followed by whatever toString(null) gives, then "localName : " followed by the rendering of
   * "id".
   */
  public String getAttributeValue(String namespaceURI, String localName)
  {
    if (isLoggable()) {
      try {
        String exampleString_namespaceURI = toString(namespaceURI);
        String exampleString_localName = toString(localName);
        enterMethodCall(this.logId, "getAttributeValue(String namespaceURI, String localName)", new String[] { new StringBuffer().append("namespaceURI : ").append(exampleString_namespaceURI).toString(), new StringBuffer().append("localName : ").append(exampleString_localName).toString() });
        String returnValue = this.spyObj.getAttributeValue(namespaceURI, localName);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getAttributeValue(String namespaceURI, String localName)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getAttributeValue(String namespaceURI, String localName)", e);
        throw e;
      }
    }
    return this.spyObj.getAttributeValue(namespaceURI, localName);
  }

  public String getCharacterEncodingScheme()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getCharacterEncodingScheme()");
        String returnValue = this.spyObj.getCharacterEncodingScheme();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getCharacterEncodingScheme()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getCharacterEncodingScheme()", e);
        throw e;
      }
    }
    return this.spyObj.getCharacterEncodingScheme();
  }

  /**
   * In StAX this call moves the cursor from a START_ELEMENT to its matching END_ELEMENT, so the
   * exit record marks a change of reader position, not just a read. Parse failures arrive as
   * XMLStreamException and are logged on exit like runtime ones.
   */
  public String getElementText() throws XMLStreamException
  {
    if (isLoggable())
      try {
        enterMethodCall(this.logId, "getElementText()");
        String returnValue = this.spyObj.getElementText();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getElementText()", returnString);
        return returnValue;
      }
      catch (XMLStreamException e) {
        exitMethodCall(this.logId, "getElementText()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getElementText()", e);
        throw e;
      }
    else
      return this.spyObj.getElementText();
  }

  public String getEncoding()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getEncoding()");
        String returnValue = this.spyObj.getEncoding();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getEncoding()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getEncoding()", e);
        throw e;
      }
    }
    return this.spyObj.getEncoding();
  }

  /**
   * The event code is logged through toString(int) as a bare number. next() instead renders its
   * code with eventAsString, so the two records for the same event can look different.
   */
  public int getEventType()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getEventType()");
        int returnValue = this.spyObj.getEventType();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getEventType()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getEventType()", e);
        throw e;
      }
    }
    return this.spyObj.getEventType();
  }

  public String getLocalName()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getLocalName()");
        String returnValue = this.spyObj.getLocalName();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getLocalName()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getLocalName()", e);
        throw e;
      }
    }
    return this.spyObj.getLocalName();
  }

  /**
   * The Location is passed to the log formatter only after the delegated call; the object the
   * caller receives is the one the wrapped reader returned.
   */
  public Location getLocation()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getLocation()");
        Location returnValue = this.spyObj.getLocation();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getLocation()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getLocation()", e);
        throw e;
      }
    }
    return this.spyObj.getLocation();
  }

  public QName getName()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getName()");
        QName returnValue = this.spyObj.getName();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getName()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getName()", e);
        throw e;
      }
    }
    return this.spyObj.getName();
  }

  /**
   * The NamespaceContext goes back unwrapped, so calls made on it later are not logged by this
   * class.
   */
  public NamespaceContext getNamespaceContext()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getNamespaceContext()");
        NamespaceContext returnValue = this.spyObj.getNamespaceContext();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespaceContext()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespaceContext()", e);
        throw e;
      }
    }
    return this.spyObj.getNamespaceContext();
  }

  public int getNamespaceCount()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getNamespaceCount()");
        int returnValue = this.spyObj.getNamespaceCount();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespaceCount()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespaceCount()", e);
        throw e;
      }
    }
    return this.spyObj.getNamespaceCount();
  }

  public String getNamespacePrefix(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getNamespacePrefix(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getNamespacePrefix(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespacePrefix(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespacePrefix(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getNamespacePrefix(index);
  }

  public String getNamespaceURI()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getNamespaceURI()");
        String returnValue = this.spyObj.getNamespaceURI();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespaceURI()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespaceURI()", e);
        throw e;
      }
    }
    return this.spyObj.getNamespaceURI();
  }

  public String getNamespaceURI(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "getNamespaceURI(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        String returnValue = this.spyObj.getNamespaceURI(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespaceURI(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespaceURI(int index)", e);
        throw e;
      }
    }
    return this.spyObj.getNamespaceURI(index);
  }

  /**
   * Single-argument string methods build one "prefix : value" string rather than an array; compare
   * the two-argument getAttributeValue.
   */
  public String getNamespaceURI(String prefix)
  {
    if (isLoggable()) {
      try {
        String prefixString = toString(prefix);
        enterMethodCall(this.logId, "getNamespaceURI(String prefix)", new StringBuffer().append("prefix : ").append(prefixString).toString());
        String returnValue = this.spyObj.getNamespaceURI(prefix);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getNamespaceURI(String prefix)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getNamespaceURI(String prefix)", e);
        throw e;
      }
    }
    return this.spyObj.getNamespaceURI(prefix);
  }

  public String getPIData()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getPIData()");
        String returnValue = this.spyObj.getPIData();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getPIData()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getPIData()", e);
        throw e;
      }
    }
    return this.spyObj.getPIData();
  }

  public String getPITarget()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getPITarget()");
        String returnValue = this.spyObj.getPITarget();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getPITarget()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getPITarget()", e);
        throw e;
      }
    }
    return this.spyObj.getPITarget();
  }

  public String getPrefix()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getPrefix()");
        String returnValue = this.spyObj.getPrefix();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getPrefix()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getPrefix()", e);
        throw e;
      }
    }
    return this.spyObj.getPrefix();
  }

  /**
   * The IllegalArgumentException catch has to come before the RuntimeException catch because it is
   * a subclass: Java rejects a catch clause that an earlier superclass catch has made unreachable.
   * Both branches log the same way and rethrow.
   */
  public Object getProperty(String name) throws IllegalArgumentException
  {
    if (isLoggable())
      try {
        String nameString = toString(name);
        enterMethodCall(this.logId, "getProperty(String name)", new StringBuffer().append("name : ").append(nameString).toString());
        Object returnValue = this.spyObj.getProperty(name);
        // The property value may be of any type, so it is rendered with the Object overload of
        // toString.
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getProperty(String name)", returnString);
        return returnValue;
      } catch (IllegalArgumentException e) {
        exitMethodCall(this.logId, "getProperty(String name)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getProperty(String name)", e);
        throw e;
      }
    else
      return this.spyObj.getProperty(name);
  }

  public String getText()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getText()");
        String returnValue = this.spyObj.getText();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getText()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getText()", e);
        throw e;
      }
    }
    return this.spyObj.getText();
  }

  /**
   * The char array returned by the wrapped reader is passed to the caller as is; only its
   * rendering goes to the log.
   */
  public char[] getTextCharacters()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getTextCharacters()");
        char[] returnValue = this.spyObj.getTextCharacters();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getTextCharacters()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getTextCharacters()", e);
        throw e;
      }
    }
    return this.spyObj.getTextCharacters();
  }

  /**
   * Copies part of the current text into the caller's buffer. Each of the four arguments is logged
   * as its own "name : value" entry, and the int result is the number of characters the wrapped
   * reader reports copying.
   */
  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length)
    throws XMLStreamException
  {
    if (isLoggable())
      try {
        String sourceStartString = toString(sourceStart);
        // The target buffer is rendered before the delegated call fills it, so the entry record
        // shows its contents before the copy and not the copied text. A call with sourceStart 0,
        // targetStart 0 and length 10 logs the buffer as the caller passed it in.
        String targetString = toString(target);
        String targetStartString = toString(targetStart);
        String lengthString = toString(length);
        enterMethodCall(this.logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", new String[] { new StringBuffer().append("sourceStart : ").append(sourceStartString).toString(), new StringBuffer().append("target : ").append(targetString).toString(), new StringBuffer().append("targetStart : ").append(targetStartString).toString(), new StringBuffer().append("length : ").append(lengthString).toString() });
        int returnValue = this.spyObj.getTextCharacters(sourceStart, target, targetStart, length);
        // Only the count is logged on exit; the filled buffer is not logged again.
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", returnString);
        return returnValue;
      } catch (XMLStreamException e) {
        exitMethodCall(this.logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
        throw e;
      }
    else
      return this.spyObj.getTextCharacters(sourceStart, target, targetStart, length);
  }

  /**
   * Together with getTextStart and getTextCharacters() this gives the slice of the shared
   * character array that holds the current text; each of the three is logged as a separate call.
   */
  public int getTextLength()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getTextLength()");
        int returnValue = this.spyObj.getTextLength();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getTextLength()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getTextLength()", e);
        throw e;
      }
    }
    return this.spyObj.getTextLength();
  }

  public int getTextStart()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getTextStart()");
        int returnValue = this.spyObj.getTextStart();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getTextStart()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getTextStart()", e);
        throw e;
      }
    }
    return this.spyObj.getTextStart();
  }

  public String getVersion()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "getVersion()");
        String returnValue = this.spyObj.getVersion();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "getVersion()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "getVersion()", e);
        throw e;
      }
    }
    return this.spyObj.getVersion();
  }

  /**
   * Boolean results go through toString(boolean), so the exit record shows the logical value.
   */
  public boolean hasName()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "hasName()");
        boolean returnValue = this.spyObj.hasName();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "hasName()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "hasName()", e);
        throw e;
      }
    }
    return this.spyObj.hasName();
  }

  /**
   * Parse errors found while looking ahead are logged as XMLStreamException exits before being
   * rethrown.
   */
  public boolean hasNext() throws XMLStreamException
  {
    if (isLoggable())
      try {
        enterMethodCall(this.logId, "hasNext()");
        boolean returnValue = this.spyObj.hasNext();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "hasNext()", returnString);
        return returnValue;
      }
      catch (XMLStreamException e) {
        exitMethodCall(this.logId, "hasNext()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "hasNext()", e);
        throw e;
      }
    else
      return this.spyObj.hasNext();
  }

  public boolean hasText()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "hasText()");
        boolean returnValue = this.spyObj.hasText();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "hasText()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "hasText()", e);
        throw e;
      }
    }
    return this.spyObj.hasText();
  }

  /**
   * The index is logged before delegation so an invalid index still leaves an entry record before
   * the exception record.
   */
  public boolean isAttributeSpecified(int index)
  {
    if (isLoggable()) {
      try {
        String indexString = toString(index);
        enterMethodCall(this.logId, "isAttributeSpecified(int index)", new StringBuffer().append("index : ").append(indexString).toString());
        boolean returnValue = this.spyObj.isAttributeSpecified(index);
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isAttributeSpecified(int index)", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isAttributeSpecified(int index)", e);
        throw e;
      }
    }
    return this.spyObj.isAttributeSpecified(index);
  }

  public boolean isCharacters()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "isCharacters()");
        boolean returnValue = this.spyObj.isCharacters();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isCharacters()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isCharacters()", e);
        throw e;
      }
    }
    return this.spyObj.isCharacters();
  }

  public boolean isEndElement()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "isEndElement()");
        boolean returnValue = this.spyObj.isEndElement();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isEndElement()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isEndElement()", e);
        throw e;
      }
    }
    return this.spyObj.isEndElement();
  }

  public boolean isStandalone()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "isStandalone()");
        boolean returnValue = this.spyObj.isStandalone();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isStandalone()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isStandalone()", e);
        throw e;
      }
    }
    return this.spyObj.isStandalone();
  }

  public boolean isStartElement()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "isStartElement()");
        boolean returnValue = this.spyObj.isStartElement();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isStartElement()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isStartElement()", e);
        throw e;
      }
    }
    return this.spyObj.isStartElement();
  }

  public boolean isWhiteSpace()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "isWhiteSpace()");
        boolean returnValue = this.spyObj.isWhiteSpace();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "isWhiteSpace()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "isWhiteSpace()", e);
        throw e;
      }
    }
    return this.spyObj.isWhiteSpace();
  }

  /**
   * Unlike the other int-returning methods, the result here is rendered with eventAsString, so the
   * exit record names the event rather than showing its numeric code. This is the main call that
   * moves the cursor, so the log gives the sequence of parse events.
   */
  public int next() throws XMLStreamException
  {
    if (isLoggable())
      try {
        enterMethodCall(this.logId, "next()");
        int returnValue = this.spyObj.next();
        String returnString = eventAsString(returnValue);
        exitMethodCall(this.logId, "next()", returnString);
        return returnValue;
      }
      catch (XMLStreamException e) {
        exitMethodCall(this.logId, "next()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "next()", e);
        throw e;
      }
    else
      return this.spyObj.next();
  }

  /**
   * Although nextTag also returns an event code, it is rendered with plain toString(int), so its
   * exit record shows a number while next() shows a name.
   */
  public int nextTag() throws XMLStreamException
  {
    if (isLoggable())
      try {
        enterMethodCall(this.logId, "nextTag()");
        int returnValue = this.spyObj.nextTag();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "nextTag()", returnString);
        return returnValue;
      }
      catch (XMLStreamException e) {
        exitMethodCall(this.logId, "nextTag()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "nextTag()", e);
        throw e;
      }
    else
      return this.spyObj.nextTag();
  }

  /**
   * The event type is logged as a number via toString(int). A mismatch is reported by the wrapped
   * reader as XMLStreamException, which is logged as the exit record and rethrown; on success the
   * exit carries a null result string because require is void.
   */
  public void require(int type, String namespaceURI, String localName)
    throws XMLStreamException
  {
    if (isLoggable())
      try {
        String typeString = toString(type);
        String namespaceURIString = toString(namespaceURI);
        String localNameString = toString(localName);
        enterMethodCall(this.logId, "require(int type, String namespaceURI, String localName)", new String[] { new StringBuffer().append("type : ").append(typeString).toString(), new StringBuffer().append("namespaceURI : ").append(namespaceURIString).toString(), new StringBuffer().append("localName : ").append(localNameString).toString() });
        // Delegation happens after all three arguments are formatted, so the entry record is
        // complete even when require fails.
        this.spyObj.require(type, namespaceURI, localName);
        String returnString = null;
        exitMethodCall(this.logId, "require(int type, String namespaceURI, String localName)", returnString);
      } catch (XMLStreamException e) {
        exitMethodCall(this.logId, "require(int type, String namespaceURI, String localName)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "require(int type, String namespaceURI, String localName)", e);
        throw e;
      }
    else
      this.spyObj.require(type, namespaceURI, localName);
  }

  /**
   * Logged separately from isStandalone; both read the document's standalone declaration from the
   * wrapped reader.
   */
  public boolean standaloneSet()
  {
    if (isLoggable()) {
      try {
        enterMethodCall(this.logId, "standaloneSet()");
        boolean returnValue = this.spyObj.standaloneSet();
        String returnString = toString(returnValue);
        exitMethodCall(this.logId, "standaloneSet()", returnString);
        return returnValue;
      } catch (RuntimeException e) {
        exitMethodCall(this.logId, "standaloneSet()", e);
        throw e;
      }
    }
    return this.spyObj.standaloneSet();
  }

  /**
   * Returns the instance tag instead of describing the wrapped reader, so a wrapper passed to a
   * formatter appears as, for example, XMLStreamReader(3). Being final, it cannot be overridden.
   * The toString calls with an argument used elsewhere resolve to the inherited overloads, not to
   * this method.
   */
  public final String toString()
  {
    return this.logId;
  }
}
