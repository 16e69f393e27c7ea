/*
 * Wraps another XMLStreamReader and forwards each reader call to it unchanged, optionally
 * recording the call through the inherited Logger methods. Each XMLStreamReader method first asks
 * isLoggable(). When it is false, the call goes straight to the wrapped reader and nothing is
 * formatted. When it is true, the method formats its arguments, calls enterMethodCall, delegates,
 * formats the result and calls exitMethodCall. On an XMLStreamException or RuntimeException it
 * instead passes that exception to exitMethodCall and rethrows it. Every log call is tagged with
 * logId, a per-instance label drawn from a class-wide counter, which toString() also returns.
 */
package com.ellefen.xquery.spy.xqj;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * isLoggable, enterMethodCall, exitMethodCall, eventAsString and the typed toString overloads used
 * below are not defined here, so they come from the Logger superclass; this class only adds the
 * delegate and the per-instance label.
 */
public class SpyXMLStreamReader extends Logger implements XMLStreamReader {
    /**
     * Shared by all instances and touched only inside nextInstanceNumber; it starts at 0, so the
     * first wrapper created is labelled XMLStreamReader(0), the next XMLStreamReader(1), and so
     * on.
     */
    private static int instanceCount = 0;
    /**
     * An instance initializer, which Java runs after super(l) returns and before the rest of the
     * constructor body; the label never changes afterwards and is the first argument of every
     * enter and exit log call this object makes.
     */
    private final String logId = "XMLStreamReader(" + nextInstanceNumber() + ")"; 

    /**
     * Synchronized on the class so that two wrappers built at once on different threads cannot
     * read the same counter value and end up with the same label. The post-increment hands out the
     * old value; past Integer.MAX_VALUE the int wraps and labels become negative.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * The reader that does the actual work, set once by the constructor and never null-checked. If
     * it is null, every method fails with NullPointerException, and the logging path records that
     * as an exit before rethrowing it.
     */
    private XMLStreamReader spyObj;

    /**
     * Package-private, so wrappers can only be created from within this package. The Logger
     * argument goes to the superclass constructor, and the delegate is stored as given.
     */
    SpyXMLStreamReader(Logger l, XMLStreamReader spyObj) {
        super(l);
        this.spyObj = spyObj;        
    }
    /**
     * A void method, so a normal exit is logged with a null result string. Only XMLStreamException
     * and RuntimeException are caught; each is logged and the same object rethrown, so callers see
     * exactly what the wrapped reader threw. Errors are neither caught nor logged.
     */
    public void close() throws XMLStreamException {
        // isLoggable() is asked again on every call, so switching logging on or off takes effect
        // at the next method call, even partway through a document.
        if (this.isLoggable()) { 
            try {
                // The entry is logged before delegating, so a call that blocks or fails still
                // leaves its entry in the log.
                enterMethodCall(logId, "close()");
                spyObj.close();
                String ret = null;
                exitMethodCall(logId, "close()", ret);
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "close()", e);
                // Rethrowing the caught object rather than a new one keeps its type, message and
                // stack trace as the wrapped reader produced them.
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            }
        } else {
            // Non-logging path: a direct call with no formatting and no catch, so any exception
            // reaches the caller without passing through this class.
            spyObj.close();
        }

    }
    
    /**
     * The int result is formatted only after the delegate returns, and the original value is what
     * is returned, so formatting never changes what the caller gets.
     */
    public int getAttributeCount() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getAttributeCount()");
                int ret = spyObj.getAttributeCount();
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeCount()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeCount()", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeCount();
        }

    }
    
    /**
     * Single-argument pattern: the argument is logged as one string of the form "index : " plus
     * its formatted value. An out-of-range index, or a call made on the wrong event, is handled by
     * the wrapped reader, and any RuntimeException it throws is logged and rethrown.
     */
    public java.lang.String getAttributeLocalName(int index) {
        if (this.isLoggable()) { 
            try {
                // Argument formatting sits inside the try, so a RuntimeException raised while
                // formatting also reaches the catch and is logged as an exit with no matching
                // entry.
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributeLocalName(int index)", "index : " + indexString);
                String ret = spyObj.getAttributeLocalName(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeLocalName(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeLocalName(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeLocalName(index);
        }

    }
    
    /**
     * The QName is formatted through the QName overload of toString, and the delegate's own object
     * is returned.
     */
    public QName getAttributeName(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributeName(int index)", "index : " + indexString);
                QName ret = spyObj.getAttributeName(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeName(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeName(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeName(index);
        }

    }
    
    public java.lang.String getAttributeNamespace(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributeNamespace(int index)", "index : " + indexString);
                String ret = spyObj.getAttributeNamespace(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeNamespace(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeNamespace(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeNamespace(index);
        }

    }
    
    public java.lang.String getAttributePrefix(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributePrefix(int index)", "index : " + indexString);
                String ret = spyObj.getAttributePrefix(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributePrefix(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributePrefix(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributePrefix(index);
        }

    }
    
    public java.lang.String getAttributeType(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributeType(int index)", "index : " + indexString);
                String ret = spyObj.getAttributeType(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeType(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeType(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeType(index);
        }

    }
    
    /**
     * Index form of getAttributeValue; the form that looks up by namespace and local name comes
     * next and is logged under its own signature string.
     */
    public java.lang.String getAttributeValue(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getAttributeValue(int index)", "index : " + indexString);
                String ret = spyObj.getAttributeValue(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeValue(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeValue(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeValue(index);
        }

    }
    
    /**
     * With two arguments, the entry gets a String[] holding one "name : value" element per
     * parameter, in parameter order: namespaceURI first, then localName. A null namespaceURI is
     * formatted for the log and passed on to the delegate as null, with no substitution here.
     */
    public java.lang.String getAttributeValue(java.lang.String namespaceURI, java.lang.String localName) {
        if (this.isLoggable()) { 
            try {
                String namespaceURIString = toString(namespaceURI);
                String localNameString = toString(localName);
                enterMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", new String[] {"namespaceURI : " + namespaceURIString, "localName : " + localNameString});
                String ret = spyObj.getAttributeValue(namespaceURI, localName);
                String retString = toString(ret);
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", e);
                throw e;
            }
        } else {
            return spyObj.getAttributeValue(namespaceURI, localName);
        }

    }
    
    public java.lang.String getCharacterEncodingScheme() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getCharacterEncodingScheme()");
                String ret = spyObj.getCharacterEncodingScheme();
                String retString = toString(ret);
                exitMethodCall(logId, "getCharacterEncodingScheme()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getCharacterEncodingScheme()", e);
                throw e;
            }
        } else {
            return spyObj.getCharacterEncodingScheme();
        }

    }
    
    /**
     * Moves the wrapped reader's cursor, so the logged entry and exit bracket a change of
     * position. A checked XMLStreamException from the delegate gets its own catch, is logged, and
     * is rethrown through the method's throws clause.
     */
    public java.lang.String getElementText() throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getElementText()");
                String ret = spyObj.getElementText();
                String retString = toString(ret);
                exitMethodCall(logId, "getElementText()", retString);
                return ret;
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "getElementText()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getElementText()", e);
                throw e;
            }
        } else {
            return spyObj.getElementText();
        }

    }
    
    public java.lang.String getEncoding() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getEncoding()");
                String ret = spyObj.getEncoding();
                String retString = toString(ret);
                exitMethodCall(logId, "getEncoding()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getEncoding()", e);
                throw e;
            }
        } else {
            return spyObj.getEncoding();
        }

    }
    
    /**
     * The event code is logged through the plain int formatter here, while next() formats the same
     * kind of value with eventAsString.
     */
    public int getEventType() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getEventType()");
                int ret = spyObj.getEventType();
                String retString = toString(ret);
                exitMethodCall(logId, "getEventType()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getEventType()", e);
                throw e;
            }
        } else {
            return spyObj.getEventType();
        }

    }
    
    public java.lang.String getLocalName() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getLocalName()");
                String ret = spyObj.getLocalName();
                String retString = toString(ret);
                exitMethodCall(logId, "getLocalName()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getLocalName()", e);
                throw e;
            }
        } else {
            return spyObj.getLocalName();
        }

    }
    
    /**
     * The wrapped reader's Location object is handed back as is, so later calls on it do not pass
     * through this class.
     */
    public Location getLocation() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getLocation()");
                Location ret = spyObj.getLocation();
                String retString = toString(ret);
                exitMethodCall(logId, "getLocation()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getLocation()", e);
                throw e;
            }
        } else {
            return spyObj.getLocation();
        }

    }
    
    public QName getName() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getName()");
                QName ret = spyObj.getName();
                String retString = toString(ret);
                exitMethodCall(logId, "getName()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getName()", e);
                throw e;
            }
        } else {
            return spyObj.getName();
        }

    }
    
    /**
     * The NamespaceContext is returned unwrapped, so prefix lookups made on it later are neither
     * logged nor tagged with logId.
     */
    public NamespaceContext getNamespaceContext() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getNamespaceContext()");
                NamespaceContext ret = spyObj.getNamespaceContext();
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespaceContext()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceContext()", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceContext();
        }

    }
    
    public int getNamespaceCount() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getNamespaceCount()");
                int ret = spyObj.getNamespaceCount();
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespaceCount()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceCount()", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceCount();
        }

    }
    
    /**
     * The namespace index accessors take an index meant to lie below getNamespaceCount(); any
     * range check happens in the wrapped reader, not here.
     */
    public java.lang.String getNamespacePrefix(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getNamespacePrefix(int index)", "index : " + indexString);
                String ret = spyObj.getNamespacePrefix(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespacePrefix(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespacePrefix(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getNamespacePrefix(index);
        }

    }
    
    /**
     * The three getNamespaceURI overloads log under different signature strings, so the log can
     * tell the no-argument, index and prefix forms apart.
     */
    public java.lang.String getNamespaceURI() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getNamespaceURI()");
                String ret = spyObj.getNamespaceURI();
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespaceURI()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceURI()", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceURI();
        }

    }
    
    public java.lang.String getNamespaceURI(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "getNamespaceURI(int index)", "index : " + indexString);
                String ret = spyObj.getNamespaceURI(index);
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespaceURI(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceURI(int index)", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceURI(index);
        }

    }
    
    /**
     * The prefix is logged as "prefix : " plus its formatted value; the lookup itself is done by
     * the wrapped reader.
     */
    public java.lang.String getNamespaceURI(java.lang.String prefix) {
        if (this.isLoggable()) { 
            try {
                String prefixString = toString(prefix);
                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);
                String ret = spyObj.getNamespaceURI(prefix);
                String retString = toString(ret);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceURI(prefix);
        }

    }
    
    /**
     * getPIData and its neighbour getPITarget follow the no-argument pattern; what they return on
     * events other than a processing instruction is up to the wrapped reader.
     */
    public java.lang.String getPIData() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getPIData()");
                String ret = spyObj.getPIData();
                String retString = toString(ret);
                exitMethodCall(logId, "getPIData()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getPIData()", e);
                throw e;
            }
        } else {
            return spyObj.getPIData();
        }

    }
    
    public java.lang.String getPITarget() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getPITarget()");
                String ret = spyObj.getPITarget();
                String retString = toString(ret);
                exitMethodCall(logId, "getPITarget()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getPITarget()", e);
                throw e;
            }
        } else {
            return spyObj.getPITarget();
        }

    }
    
    public java.lang.String getPrefix() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getPrefix()");
                String ret = spyObj.getPrefix();
                String retString = toString(ret);
                exitMethodCall(logId, "getPrefix()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getPrefix()", e);
                throw e;
            }
        } else {
            return spyObj.getPrefix();
        }

    }
    
    /**
     * IllegalArgumentException is a subclass of RuntimeException, so its catch must come first for
     * the code to compile. Both branches log and rethrow in the same way, so the behaviour matches
     * the single RuntimeException catch used elsewhere.
     */
    public java.lang.Object getProperty(java.lang.String name) throws IllegalArgumentException {
        if (this.isLoggable()) { 
            try {
                String nameString = toString(name);
                enterMethodCall(logId, "getProperty(String name)", "name : " + nameString);
                // The property value is typed Object, so the log shows it through whichever
                // toString overload accepts an Object.
                Object ret = spyObj.getProperty(name);
                String retString = toString(ret);
                exitMethodCall(logId, "getProperty(String name)", retString);
                return ret;
            } catch (IllegalArgumentException e) {
                exitMethodCall(logId, "getProperty(String name)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getProperty(String name)", e);
                throw e;
            }
        } else {
            return spyObj.getProperty(name);
        }

    }
    
    public java.lang.String getText() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getText()");
                String ret = spyObj.getText();
                String retString = toString(ret);
                exitMethodCall(logId, "getText()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getText()", e);
                throw e;
            }
        } else {
            return spyObj.getText();
        }

    }
    
    /**
     * Returns the array the wrapped reader supplied, not a copy made here; the log records it as
     * formatted at the moment of return.
     */
    public char [] getTextCharacters() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getTextCharacters()");
                char [] ret = spyObj.getTextCharacters();
                String retString = toString(ret);
                exitMethodCall(logId, "getTextCharacters()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getTextCharacters()", e);
                throw e;
            }
        } else {
            return spyObj.getTextCharacters();
        }

    }
    
    /**
     * The target buffer is formatted before delegating, so the entry shows the buffer as the
     * caller passed it, not the characters the wrapped reader then copies in. The int result is
     * the count the delegate reports and is returned unchanged.
     */
    public int getTextCharacters(int sourceStart, char [] target, int targetStart, int length) throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                String sourceStartString = toString(sourceStart);
                String targetString = toString(target);
                String targetStartString = toString(targetStart);
                String lengthString = toString(length);
                // Four arguments give a four-element array in declaration order: sourceStart,
                // target, targetStart, length. This lets a log reader match the copy window to the
                // buffer.
                enterMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", new String[] {"sourceStart : " + sourceStartString, "target : " + targetString, "targetStart : " + targetStartString, "length : " + lengthString});
                int ret = spyObj.getTextCharacters(sourceStart, target, targetStart, length);
                String retString = toString(ret);
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", retString);
                return ret;
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
                throw e;
            }
        } else {
            return spyObj.getTextCharacters(sourceStart, target, targetStart, length);
        }

    }
    
    /**
     * getTextLength and getTextStart give the span of the getTextCharacters() array that holds the
     * current text; both are passed through and logged as plain ints.
     */
    public int getTextLength() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getTextLength()");
                int ret = spyObj.getTextLength();
                String retString = toString(ret);
                exitMethodCall(logId, "getTextLength()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getTextLength()", e);
                throw e;
            }
        } else {
            return spyObj.getTextLength();
        }

    }
    
    public int getTextStart() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getTextStart()");
                int ret = spyObj.getTextStart();
                String retString = toString(ret);
                exitMethodCall(logId, "getTextStart()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getTextStart()", e);
                throw e;
            }
        } else {
            return spyObj.getTextStart();
        }

    }
    
    public java.lang.String getVersion() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "getVersion()");
                String ret = spyObj.getVersion();
                String retString = toString(ret);
                exitMethodCall(logId, "getVersion()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getVersion()", e);
                throw e;
            }
        } else {
            return spyObj.getVersion();
        }

    }
    
    public boolean hasName() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "hasName()");
                boolean ret = spyObj.hasName();
                String retString = toString(ret);
                exitMethodCall(logId, "hasName()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "hasName()", e);
                throw e;
            }
        } else {
            return spyObj.hasName();
        }

    }
    
    /**
     * Unlike the other boolean queries, hasNext declares XMLStreamException, so it needs the extra
     * checked catch before the RuntimeException one.
     */
    public boolean hasNext() throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "hasNext()");
                boolean ret = spyObj.hasNext();
                String retString = toString(ret);
                exitMethodCall(logId, "hasNext()", retString);
                return ret;
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "hasNext()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "hasNext()", e);
                throw e;
            }
        } else {
            return spyObj.hasNext();
        }

    }
    
    public boolean hasText() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "hasText()");
                boolean ret = spyObj.hasText();
                String retString = toString(ret);
                exitMethodCall(logId, "hasText()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "hasText()", e);
                throw e;
            }
        } else {
            return spyObj.hasText();
        }

    }
    
    /**
     * The index is logged as for the attribute accessors, and the boolean result is formatted
     * through the boolean overload.
     */
    public boolean isAttributeSpecified(int index) {
        if (this.isLoggable()) { 
            try {
                String indexString = toString(index);
                enterMethodCall(logId, "isAttributeSpecified(int index)", "index : " + indexString);
                boolean ret = spyObj.isAttributeSpecified(index);
                String retString = toString(ret);
                exitMethodCall(logId, "isAttributeSpecified(int index)", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isAttributeSpecified(int index)", e);
                throw e;
            }
        } else {
            return spyObj.isAttributeSpecified(index);
        }

    }
    
    /**
     * isCharacters through isWhiteSpace are queries on the current event that declare no checked
     * exception, so each has only the RuntimeException catch.
     */
    public boolean isCharacters() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "isCharacters()");
                boolean ret = spyObj.isCharacters();
                String retString = toString(ret);
                exitMethodCall(logId, "isCharacters()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isCharacters()", e);
                throw e;
            }
        } else {
            return spyObj.isCharacters();
        }

    }
    
    public boolean isEndElement() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "isEndElement()");
                boolean ret = spyObj.isEndElement();
                String retString = toString(ret);
                exitMethodCall(logId, "isEndElement()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isEndElement()", e);
                throw e;
            }
        } else {
            return spyObj.isEndElement();
        }

    }
    
    public boolean isStandalone() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "isStandalone()");
                boolean ret = spyObj.isStandalone();
                String retString = toString(ret);
                exitMethodCall(logId, "isStandalone()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isStandalone()", e);
                throw e;
            }
        } else {
            return spyObj.isStandalone();
        }

    }
    
    public boolean isStartElement() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "isStartElement()");
                boolean ret = spyObj.isStartElement();
                String retString = toString(ret);
                exitMethodCall(logId, "isStartElement()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isStartElement()", e);
                throw e;
            }
        } else {
            return spyObj.isStartElement();
        }

    }
    
    public boolean isWhiteSpace() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "isWhiteSpace()");
                boolean ret = spyObj.isWhiteSpace();
                String retString = toString(ret);
                exitMethodCall(logId, "isWhiteSpace()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isWhiteSpace()", e);
                throw e;
            }
        } else {
            return spyObj.isWhiteSpace();
        }

    }
    
    /**
     * The only method that formats its result with eventAsString instead of toString, so each
     * step's log line shows the event it moved to in that form.
     */
    public int next() throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "next()");
                int ret = spyObj.next();
                // ret itself is still returned as the raw int; eventAsString affects only the
                // logged text.
                String retString = eventAsString(ret);
                exitMethodCall(logId, "next()", retString);
                return ret;
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "next()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "next()", e);
                throw e;
            }
        } else {
            return spyObj.next();
        }

    }
    
    /**
     * nextTag also returns an event code but logs it through toString(int), so its log line can
     * differ in form from next()'s even for the same event.
     */
    public int nextTag() throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "nextTag()");
                int ret = spyObj.nextTag();
                String retString = toString(ret);
                exitMethodCall(logId, "nextTag()", retString);
                return ret;
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "nextTag()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "nextTag()", e);
                throw e;
            }
        } else {
            return spyObj.nextTag();
        }

    }
    
    /**
     * The three arguments are logged as a String[] in the order type, namespaceURI, localName.
     * Success shows as an exit with a null result; a mismatch shows as an exit carrying the
     * XMLStreamException the wrapped reader throws.
     */
    public void require(int type, java.lang.String namespaceURI, java.lang.String localName) throws XMLStreamException {
        if (this.isLoggable()) { 
            try {
                String typeString = toString(type);
                String namespaceURIString = toString(namespaceURI);
                String localNameString = toString(localName);
                enterMethodCall(logId, "require(int type, String namespaceURI, String localName)", new String[] {"type : " + typeString, "namespaceURI : " + namespaceURIString, "localName : " + localNameString});
                spyObj.require(type, namespaceURI, localName);
                String ret = null;
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", ret);
            } catch (XMLStreamException e) {
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", e);
                throw e;
            }
        } else {
            spyObj.require(type, namespaceURI, localName);
        }

    }
    
    /**
     * Reports whether the wrapped reader saw a standalone declaration at all, while isStandalone
     * above reports its value; both are passed through unchanged.
     */
    public boolean standaloneSet() {
        if (this.isLoggable()) { 
            try {
                enterMethodCall(logId, "standaloneSet()");
                boolean ret = spyObj.standaloneSet();
                String retString = toString(ret);
                exitMethodCall(logId, "standaloneSet()", retString);
                return ret;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "standaloneSet()", e);
                throw e;
            }
        } else {
            return spyObj.standaloneSet();
        }

    }
    
    /**
     * Final, so subclasses cannot change it. It returns the log label rather than the wrapped
     * reader's text, so printing the wrapper identifies which instance a log line belongs to.
     */
    public final String toString() {
        return logId;
    }
}
