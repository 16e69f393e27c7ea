package com.ellefen.xquery.spy.xqj;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Logging wrapper around an XQPreparedExpression. Every call is traced on
 * entry and exit when logging is enabled, then delegated to the wrapped
 * expression.
 */
class SpyXQPreparedExpression extends Logger implements XQPreparedExpression {

  private XQPreparedExpression spyObj;

  /**
   * Shared by every instance of this class and bumped once per construction, so ids count up from
   * 0 in creation order.
   */
  private static int instanceCount = 0;

  private static synchronized int nextInstanceId() {
    return instanceCount++;
  }

  /**
   * Evaluated as the instance is created, before the constructor body runs. For example, the third
   * wrapper created gets XQPreparedExpression(2). The id never changes afterwards and is passed to
   * every enter and exit record this wrapper writes.
   */
  private final String logId = "XQPreparedExpression(" + nextInstanceId() + ")";

  /**
   * parentLogger goes to the Logger base. spyObj receives every call, logged or not, and is never
   * reassigned in this class.
   */
  SpyXQPreparedExpression(Logger parentLogger, XQPreparedExpression spyObj) {
    super(parentLogger);
    this.spyObj = spyObj;
  }
  
  /**
   * Bind a value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindAtomicValue(QName varName, String value, XQItemType type) throws XQException 
  {
    // isLoggable is read once per call. That single answer decides both whether the call is traced
    // and whether the delegate gets the original objects or spy wrappers, so the two branches must
    // stay equivalent apart from logging.
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      // The argument text is built inside the try and before enterMethodCall. A RuntimeException
      // raised while formatting is therefore caught below and logged through exitMethodCall, with
      // no entry record before it.
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindAtomicValue(QName varName, String value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindAtomicValue(varName, value, type);
        // The cast selects the String overload of exitMethodCall. A bare null would be ambiguous
        // with the overload that takes the exception, and would not compile. A null result text
        // marks a call that returns nothing.
        exitMethodCall(logId,
          "bindAtomicValue(QName varName, String value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        // Both catch blocks log the failure and then rethrow the same exception object, so callers
        // see exactly what the delegate threw. An Error is not caught and leaves no exit record.
        exitMethodCall(logId,
          "bindAtomicValue(QName varName, String value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindAtomicValue(QName varName, String value, XQItemType type)", e);
        throw e;
      }
    } else {
      // Same delegate call as above, without the cost of formatting arguments.
      spyObj.bindAtomicValue(varName, value, type);
    }
  }

  /**
   * Bind a boolean value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindBoolean(QName varName, boolean value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindBoolean(QName varName, boolean value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindBoolean(varName, value, type);
        exitMethodCall(logId,
          "bindBoolean(QName varName, boolean value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindBoolean(QName varName, boolean value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindBoolean(QName varName, boolean value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindBoolean(varName, value, type);
    }
  }

  /**
   * Bind a byte value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindByte(QName varName, byte value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindByte(QName varName, byte value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindByte(varName, value, type);
        exitMethodCall(logId,
          "bindByte(QName varName, byte value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindByte(QName varName, byte value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindByte(QName varName, byte value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindByte(varName, value, type);
    }
  }

  /**
   * Bind a stream to an external variable as a document node.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             A stream to bind to the variable. It is an error 
   *                          if the stream's contents does not represent a 
   *                          well-formed XML document.
   * @param baseURI           The base-uri property of the document node, or 
   *                          null if there is no base-uri property.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          document-node type.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindDocument(QName varName, InputStream value, String baseURI, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, baseURIT, typeT;
      try {
        varNameT = toString(varName);
        // The InputStream is handed on unwrapped, so bytes the engine reads from it are not
        // traced, unlike the Reader overload.
        valueT = toString(value);
        baseURIT = toString(baseURI);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "baseURI : " + baseURIT, "type : " + typeT});
        spyObj.bindDocument(varName, value, baseURI, type);
        exitMethodCall(logId,
          "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * Bind a character stream to an external variable as a document node. When 
   * logging is enabled the reader is wrapped so that reads are traced too.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             A character stream to bind to the variable. It is 
   *                          an error if the character stream's contents does 
   *                          not represent a well-formed XML document.
   * @param baseURI           The base-uri property of the document node, or 
   *                          null if there is no base-uri property.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          document-node type.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindDocument(QName varName, Reader value, String baseURI, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, baseURIT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        baseURIT = toString(baseURI);
        typeT = toString(type);
        // The delegate receives the SpyReader rather than the caller's reader, so the reads the
        // engine makes while binding are traced too. The logged value describes the caller's
        // reader, formatted before it was wrapped. Only this overload wraps its input; the
        // InputStream, Source, String and XMLStreamReader forms pass the value on untouched.
        SpyReader sr = new SpyReader(this, value);
        enterMethodCall(logId,
          "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "baseURI : " + baseURIT, "type : " + typeT});
        // The call itself sits between the entry and exit records, so the delegate's own time and
        // any reads through the SpyReader appear inside this call's trace.
        spyObj.bindDocument(varName, sr, baseURI, type);
        exitMethodCall(logId,
          "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", e);
        throw e;
      }
    } else {
      // With logging off the caller's reader goes straight to the delegate, so none of its reads
      // are traced, even if logging is switched on later.
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * Bind data retrieved using JAXP to an external variable as a document node.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             A JAXP Source to bind to the variable. It is 
   *                          an error if the Source does not represent a 
   *                          well-formed XML document when it is accessed.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          document-node type.
   * @exception XQException   Thrown if there is an error.
   */
    public void bindDocument(QName varName, Source value, XQItemType type) throws XQException 
    {
      if (isLoggable()) {
        String varNameT, valueT, typeT;
        try {
          varNameT = toString(varName);
          valueT = toString(value);
          typeT = toString(type);
          enterMethodCall(logId,
            "bindDocument(QName varName, Source value, XQItemType type)",
            new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
          // The Source is passed on as given. Whether it is well formed is only checked by the
          // delegate, and its failure is logged and rethrown like any other.
          spyObj.bindDocument(varName, value, type);
          exitMethodCall(logId,
            "bindDocument(QName varName, Source value, XQItemType type)",
            (String)null);
        } catch (XQException e) {
          exitMethodCall(logId,
            "bindDocument(QName varName, Source value, XQItemType type)", e);
          throw e;
        } catch (RuntimeException e) {
          exitMethodCall(logId,
            "bindDocument(QName varName, Source value, XQItemType type)", e);
          throw e;
        }
      } else {
        spyObj.bindDocument(varName, value, type);
      }
    }
    
  /**
   * Bind the lexical representation of a string to an external variable as a 
   * document node.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             A string representing the lexical value of an XML 
   *                          document to bind to the variable.
   * @param baseURI           The base-uri property of the document node, or 
   *                          null if there is no base-uri property.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          document-node type.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindDocument(QName varName, String value, String baseURI, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, baseURIT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        baseURIT = toString(baseURI);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "baseURI : " + baseURIT, "type : " + typeT});
        spyObj.bindDocument(varName, value, baseURI, type);
        exitMethodCall(logId,
          "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, String value, String baseURI, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, String value, String baseURI, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * Bind data retrieved using StAX to an external variable as a document node.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             A StAX XMLStreamReader to bind to the variable. 
   *                          It is an error if the stream's contents does not 
   *                          represent a well-formed XML document when it is 
   *                          accessed.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          document-node type.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindDocument(QName varName, XMLStreamReader value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        // The stream reader is not wrapped, so events pulled from it by the engine are not traced.
        spyObj.bindDocument(varName, value, type);
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindDocument(varName, value, type);
    }
  }

  public void bindDocument(QName varName, XMLReader value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindDocument(QName varName, XMLReader value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        // The stream reader is not wrapped, so events pulled from it by the engine are not traced.
        spyObj.bindDocument(varName, value, type);
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLReader value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLReader value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDocument(QName varName, XMLReader value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindDocument(varName, value, type);
    }
  }

  /**
   * Bind a double value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindDouble(QName varName, double value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindDouble(QName varName, double value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindDouble(varName, value, type);
        exitMethodCall(logId,
          "bindDouble(QName varName, double value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindDouble(QName varName, double value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindDouble(QName varName, double value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindDouble(varName, value, type);
    }
  }

  /**
   * Bind a float value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindFloat(QName varName, float value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindFloat(QName varName, float value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindFloat(varName, value, type);
        exitMethodCall(logId,
          "bindFloat(QName varName, float value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindFloat(QName varName, float value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindFloat(QName varName, float value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindFloat(varName, value, type);
    }
  }

  /**
   * Bind an int value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindInt(QName varName, int value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindInt(QName varName, int value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindInt(varName, value, type);
        exitMethodCall(logId,
          "bindInt(QName varName, int value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindInt(QName varName, int value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindInt(QName varName, int value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindInt(varName, value, type);
    }
  }

  /**
   * Bind an XQJ XQItem to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param xqjItem           An XQJ XQItem to bind to the variable.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
    public void bindItem(QName varName, XQItem xqjItem) throws XQException 
    {
      if (isLoggable()) {
        String varNameT, valueT;
        try {
          varNameT = toString(varName);
          valueT = toString(xqjItem);
          enterMethodCall(logId,
            "bindItem(QName varName, XQItem value)",
            new String[]{"varName : " + varNameT, "value : " + valueT});
          // The item is passed through as given, and it is formatted for the log before it reaches
          // the delegate.
          spyObj.bindItem(varName, xqjItem);
          exitMethodCall(logId,
            "bindItem(QName varName, XQItem value)",
            (String)null);
        } catch (XQException e) {
          exitMethodCall(logId,
            "bindItem(QName varName, XQItem value)", e);
          throw e;
        } catch (RuntimeException e) {
          exitMethodCall(logId,
            "bindItem(QName varName, XQItem value)", e);
          throw e;
        }
      } else {
        spyObj.bindItem(varName, xqjItem);
      }
    }
    
  /**
   * Bind a long value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindLong(QName varName, long value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindLong(QName varName, long value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindLong(varName, value, type);
        exitMethodCall(logId,
          "bindLong(QName varName, long value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindLong(QName varName, long value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindLong(QName varName, long value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindLong(varName, value, type);
    }
  }

  /**
   * Bind a DOM node to an external variable as a node.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The DOM node to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known. If the type is provided, it must be a 
   *                          node type.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindNode(QName varName, Node value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindNode(QName varName, Node value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindNode(varName, value, type);
        exitMethodCall(logId,
          "bindNode(QName varName, Node value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindNode(QName varName, Node value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindNode(QName varName, Node value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindNode(varName, value, type);
    }
  }

  /**
   * Generic bind for values that are not handled by a strongly typed bind 
   * method.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable value being bound.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindObject(QName varName, Object value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindObject(QName varName, Object value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindObject(varName, value, type);
        exitMethodCall(logId,
          "bindObject(QName varName, Object value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindObject(QName varName, Object value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindObject(QName varName, Object value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindObject(varName, value, type);
    }
  }

  /**
   * Bind an XQuery sequence to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param xqjItems          The sequence of items to bind to the variable.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
    public void bindSequence(QName varName, XQSequence xqjItems) throws XQException 
    {
      if (isLoggable()) {
        String varNameT, valueT;
        try {
          varNameT = toString(varName);
          valueT = toString(xqjItems);
          enterMethodCall(logId,
            "bindSequence(QName varName, XQSequence value)",
            new String[]{"varName : " + varNameT, "value : " + valueT});
          // The sequence is formatted for the trace before the delegate binds it. The delegate
          // receives the caller's object, not a wrapper.
          spyObj.bindSequence(varName, xqjItems);
          exitMethodCall(logId,
            "bindSequence(QName varName, XQSequence value)",
            (String)null);
        } catch (XQException e) {
          exitMethodCall(logId,
            "bindSequence(QName varName, XQSequence value)", e);
          throw e;
        } catch (RuntimeException e) {
          exitMethodCall(logId,
            "bindSequence(QName varName, XQSequence value)", e);
          throw e;
        }
      } else {
        spyObj.bindSequence(varName, xqjItems);
      }
    }
    
  /**
   * Bind a short value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindShort(QName varName, short value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindShort(QName varName, short value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindShort(varName, value, type);
        exitMethodCall(logId,
          "bindShort(QName varName, short value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindShort(QName varName, short value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindShort(QName varName, short value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindShort(varName, value, type);
    }
  }

  /**
   * Bind a String value to an external variable.
   * @param varName           A QName identifying the external variable to be 
   *                          bound. It is an error if this is bound to the 
   *                          context.
   * @param value             The value to bind to the variable.
   * @param type              The type of the variable being bound, or null if 
   *                          not known.
   * @exception XQException   Thrown if there is an error.
   */
    @Override
  public void bindString(QName varName, String value, XQItemType type) throws XQException 
  {
    if (isLoggable()) {
      String varNameT, valueT, typeT;
      try {
        varNameT = toString(varName);
        valueT = toString(value);
        typeT = toString(type);
        enterMethodCall(logId,
          "bindString(QName varName, String value, XQItemType type)",
          new String[]{"varName : " + varNameT, "value : " + valueT, "type : " + typeT});
        spyObj.bindString(varName, value, type);
        exitMethodCall(logId,
          "bindString(QName varName, String value, XQItemType type)",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "bindString(QName varName, String value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "bindString(QName varName, String value, XQItemType type)", e);
        throw e;
      }
    } else {
      spyObj.bindString(varName, value, type);
    }
  }

    /**
   * Cancels the XQuery execution. 
   * @exception XQException Thrown if an error occurs.
   */
    @Override
  public void cancel() throws XQException 
  {
    if (isLoggable()) {
      try {
        // cancel takes no arguments, so the entry record uses the overload without argument text.
        enterMethodCall(logId, 
          "cancel()");
        spyObj.cancel();
        exitMethodCall(logId,
          "cancel()",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "cancel()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "cancel()", e);
        throw e;
      }
    } else {
      spyObj.cancel();
    }
  }

    /**
   * Closes the wrapped XQPreparedExpression. The method isClosed() may be 
   * used to determine if this expression is closed.
   * @exception XQException Thrown if an error occurs.
   */
    @Override
  public void close() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, 
          "close()");
        // The wrapper keeps its delegate after closing, and isClosed asks the delegate, so the
        // closed state lives only in the wrapped expression.
        spyObj.close();
        exitMethodCall(logId,
          "close()",
          (String)null);
      } catch (XQException e) {
        exitMethodCall(logId,
          "close()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId,
          "close()", e);
        throw e;
      }
    } else {
      spyObj.close();
    }
  }

  /**
   * Execute the query. When logging is enabled the result sequence is 
   * wrapped so that its use is traced too.
   * @exception XQException Thrown if an error occurs or the set up or 
   *                        execution of the query is erroneous.
   * @return                The query results in this sequence object.
   */
    @Override
  public XQResultSequence executeQuery() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "executeQuery()");
        // The result is wrapped only on the logging path. A sequence obtained while logging is off
        // stays unwrapped for its whole life, whatever the logging state becomes afterwards.
        XQResultSequence res = spyObj.executeQuery();
        // A null result is logged as the text null and returned as null rather than wrapped, so
        // callers never get a wrapper around nothing.
        if (res == null) {
          exitMethodCall(logId, "executeQuery()", "null");
          return null;
        } else {
          XQResultSequence ret = new SpyXQResultSequence(this, res);
          // The exit record formats the wrapper the caller actually receives, not the delegate's
          // own sequence.
          String retT = toString(ret);
          exitMethodCall(logId, "executeQuery()", retT);
          return ret;
        }
      } catch (XQException e) {
        exitMethodCall(logId, "executeQuery()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "executeQuery()", e);
        throw e;
      }
    } else {
      return spyObj.executeQuery();
    }
  }

  /**
   * Returns the external variables known for the query prepared by this 
   * XQPreparedExpression.
   * @return                An array of QName objects.
   * @exception XQException Thrown if the query has been closed or an error 
   *                        occurs.
   */
    @Override
  public QName[] getAllExternalVariables() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getAllExternalVariables()");
        // The delegate's array is returned as is, and its QName elements are not wrapped. An empty
        // array is formatted and returned like any other.
        QName[] ret = spyObj.getAllExternalVariables();
        String retT = toString(ret);
        exitMethodCall(logId, "getAllExternalVariables()", retT);
        return ret;
      } catch (XQException e) {
        exitMethodCall(logId, "getAllExternalVariables()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getAllExternalVariables()", e);
        throw e;
      }
    } else {
      return spyObj.getAllExternalVariables();
    }
  }

  /**
   * Returns the unbound external variables for the query prepared by this 
   * XQPreparedExpression.
   * @return                An array of QName objects.
   * @exception XQException Thrown if the query has been closed or an error 
   *                        occurs.
   */
    @Override
  public QName[] getAllUnboundExternalVariables() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getAllUnboundExternalVariables()");
        // Same pass-through as getAllExternalVariables. The list reflects bindings made so far, so
        // its content can change between calls.
        QName[] ret = spyObj.getAllUnboundExternalVariables();
        String retT = toString(ret);
        exitMethodCall(logId, "getAllUnboundExternalVariables()", retT);
        return ret;
      } catch (XQException e) {
        exitMethodCall(logId, "getAllUnboundExternalVariables()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getAllUnboundExternalVariables()", e);
        throw e;
      }
    } else {
      return spyObj.getAllUnboundExternalVariables();
    }
  }

  /**
   * Return the implicit time zone used for date and time values that carry 
   * no explicit time zone.
   * @return        The implicit time zone.
   */
  public TimeZone getImplicitTimeZone() throws XQException
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getImplicitTimeZone()");
        // Unlike the static context and the sequence types, the TimeZone is returned unwrapped.
        TimeZone ret = spyObj.getImplicitTimeZone();
        String retT = toString(ret);
        exitMethodCall(logId, "getImplicitTimeZone()", retT);
        return ret;
      } catch (XQException e) {
        exitMethodCall(logId, "getImplicitTimeZone()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getImplicitTimeZone()", e);
        throw e;
      }
    } else {
      return spyObj.getImplicitTimeZone();
    }
  }

  /**
   * Returns the static context for the query.
   * @return                An XQStaticContext object.
   * @exception XQException Thrown if the query has been closed or an error 
   *                        occurs.
   */
    @Override
  public javax.xml.xquery.XQStaticContext getStaticContext() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getStaticContext()");
        XQStaticContext ret = spyObj.getStaticContext();
        if (ret == null) {
          exitMethodCall(logId, "getStaticContext()", "null");
          return null;
        } else {
          // A non-null static context is wrapped with this expression as its parent logger, in the
          // same way executeQuery wraps its result. A null context is logged and returned as null.
          SpyXQStaticContext ret2 = new SpyXQStaticContext(this, ret);
          String ret2T = toString(ret2);
          exitMethodCall(logId, "getStaticContext()", ret2T);
          return ret2;
        }
      } catch (XQException e) {
        exitMethodCall(logId, "getStaticContext()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getStaticContext()", e);
        throw e;
      }
    } else {
      // Without logging the caller gets the delegate's context directly, so later calls on it are
      // never traced.
      return spyObj.getStaticContext();
    }
  }
    
  /**
   * Returns the static type of the query result.
   * @return                An XQSequenceType for the XQPreparedExpression's 
   *                        XQuery statement result.
   * @exception XQException Thrown if the query has been closed or an error 
   *                        occurs.
   */
    @Override
  public XQSequenceType getStaticResultType() throws XQException 
  {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getStaticResultType()");
        XQSequenceType ret = spyObj.getStaticResultType();
        if (ret == null) {
          exitMethodCall(logId, "getStaticResultType()", "null");
          return null;
        } else {
          // Every call builds a fresh wrapper, so two calls return two distinct wrappers even when
          // the delegate returns the same type object.
          XQSequenceType ret2 = new SpyXQSequenceType(this, ret);
          String ret2T = toString(ret2);
          exitMethodCall(logId, "getStaticResultType()", ret2T);
          return ret2;
        }
      } catch (XQException e) {
        exitMethodCall(logId, "getStaticResultType()", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getStaticResultType()", e);
        throw e;
      }
    } else {
      return spyObj.getStaticResultType();
    }
  }

    /**
   * Determine the static type of a variable for this XQPreparedExpression's 
   * XQuery statement.
   * @param varName         The external variable's QName.
   * @return                The static type of the variable.
   * @exception XQException Thrown if an error occurs, or the query does not 
   *                        reference the variable.
   */
    @Override
  public XQSequenceType getStaticVariableType(QName varName) throws XQException 
  {
    if (isLoggable()) {
      try {
        String varNameT = toString(varName);
        // The trace labels the argument name rather than varName. The label is only text in the
        // log, but tools reading the trace may depend on it.
        enterMethodCall(logId, 
          "getStaticVariableType(QName name)",
          "name : " + varNameT);
        XQSequenceType ret = spyObj.getStaticVariableType(varName);
        if (ret == null) {
          exitMethodCall(logId, "getStaticVariableType(QName name)", "null");
          return null;
        } else {
          // Same wrapping rule as getStaticResultType. An unknown variable surfaces as the
          // delegate's XQException, not as null.
          XQSequenceType ret2 = new SpyXQSequenceType(this, ret);
          String ret2T = toString(ret2);
          exitMethodCall(logId, "getStaticVariableType(QName name)", ret2T);
          return ret2;
        }
      } catch (XQException e) {
        exitMethodCall(logId, "getStaticVariableType(QName name)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "getStaticVariableType(QName name)", e);
        throw e;
      }
    } else {
      return spyObj.getStaticVariableType(varName);
    }
  }

  /**
   * Determines if this XQPreparedExpression has been closed.
   * @return true if this XQPreparedExpression is closed; false otherwise.
   */
    @Override
  public boolean isClosed() 
  {
    // isClosed declares no XQException, so only runtime failures can reach this catch.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isClosed()");
        boolean ret = spyObj.isClosed();
        String retT = toString(ret);
        exitMethodCall(logId, "isClosed()", retT);
        return ret;
      } catch (RuntimeException e) {
        exitMethodCall(logId, "isClosed()", e);
        throw e;
      }
    } else {
      return spyObj.isClosed();
    }
  }

  /**
   * Set the implicit time zone used for date and time values that carry no 
   * explicit time zone.
   */
  public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException
  {
    if (isLoggable()) {
      try {
        // A null time zone is formatted and passed on unchanged, and the delegate decides whether
        // that is an error.
        String implicitTimeZoneT = toString(implicitTimeZone);
        enterMethodCall(logId, 
          "setImplicitTimeZone(TimeZone implicitTimeZone)",
          "implicitTimeZone : " + implicitTimeZoneT);
        spyObj.setImplicitTimeZone(implicitTimeZone);
        exitMethodCall(logId, 
          "setImplicitTimeZone(TimeZone implicitTimeZone)", (String)null);
      } catch ( XQException e) {
        exitMethodCall(logId, 
          "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
        throw e;
      } catch (RuntimeException e) {
        exitMethodCall(logId, 
          "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
        throw e;
      }
    } else {
      spyObj.setImplicitTimeZone(implicitTimeZone);
    }
  }

  /**
   * Formatting this wrapper yields its log id and nothing from the delegate. Being final, it
   * cannot be changed by a subclass.
   */
  public final String toString() {
    return logId;
  }

}
