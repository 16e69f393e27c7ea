/*
 * Wraps an XMLStreamReader so its calls can be traced. Each XMLStreamReader method reads the
 * inherited isLoggable() once. When it is true, the method records an entry with the call's
 * signature and rendered arguments, forwards the call to the wrapped reader, then records an exit
 * carrying either the rendered result or the thrown exception, which it rethrows unchanged. When
 * isLoggable() is false the call goes straight to the wrapped reader with no rendering or record
 * building. The only per-instance state is the wrapped reader and a label drawn from a class-wide
 * counter; the label tags every record so output from several readers can be told apart. No checks
 * of call order are added here, so any such rules come from the wrapped reader.
 */
package com.ellefen.xquery.spy.ddxq3;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Extends Logger to reach isLoggable, enterMethodCall, exitMethodCall, eventAsString and the
 * toString(x) overloads used to render arguments and results; none of these are defined in this
 * class. Every method below passes its own signature text to the entry call and to each exit call,
 * so records for one call carry one label.
 */
public class SpyXMLStreamReader extends Logger implements XMLStreamReader {

    /**
     * Class-wide counter shared by all instances. It starts at 0, so the first reader built is
     * labelled XMLStreamReader(0) and the next XMLStreamReader(1). Being an int, it wraps to
     * negative values after Integer.MAX_VALUE increments.
     */
    static private int instanceCount = 0;
    /**
     * Set by a field initializer, which runs right after the superclass constructor and before the
     * constructor body. The number is therefore drawn once per instance at construction and never
     * changes afterwards. Every entry and exit record of this instance, and its toString(), use
     * this label.
     */
    private final String logId = new StringBuffer().append("XMLStreamReader(").append(nextInstanceNumber()).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Post-increment inside a synchronized static method returns the old value and bumps the
     * counter as one step under the class lock. Two readers built on different threads therefore
     * never receive the same number.
     */
    static private synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * Target of all forwarding, assigned only in the constructor and not checked for null. A null
     * here surfaces as a NullPointerException on the first forwarded call; with logging on, that
     * exception is recorded as the exit of the call and then rethrown.
     */
    private XMLStreamReader spyObj;

    /**
     * Package-private, so instances are created only from within this package. The Logger argument
     * goes to the superclass constructor before the field initializers run, and obj becomes the
     * reader every method forwards to.
     */
    SpyXMLStreamReader(Logger logger, XMLStreamReader obj) {
        super(logger);
        spyObj = obj;
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#close()
     */
    public void close() throws XMLStreamException {

        // isLoggable() is read once per call, and the branch chosen finishes even if logging is
        // switched on or off meanwhile. Entry and exit records for one call therefore come from
        // the same branch, and a call made while logging was off leaves neither.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "close()"); //$NON-NLS-1$
                spyObj.close();
                // close() returns nothing, so null is passed as the result, keeping the same exit
                // call shape as the value-returning methods.
                String toLog = null;
                exitMethodCall(logId, "close()", toLog); //$NON-NLS-1$
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "close()", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "close()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            // Logging off: plain delegation, with no argument rendering and no record building.
            spyObj.close();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeCount()
     */
    public int getAttributeCount() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAttributeCount()"); //$NON-NLS-1$
                int value = spyObj.getAttributeCount();
                // The count is rendered only after the wrapped call returns, so a failing call
                // skips rendering and goes straight to the catch.
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeCount()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeCount()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeCount();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeLocalName(int)
     */
    public String getAttributeLocalName(int para0) {

        if (isLoggable()) {
            try {
                // The index is rendered and passed to the entry record before the wrapped call, so
                // an out-of-range index still appears in the log when the wrapped reader throws
                // for it.
                String par0 = toString(para0);
                enterMethodCall(logId, "getAttributeLocalName(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                // The same int shown in the entry record is forwarded unchanged; nothing here
                // checks it against getAttributeCount().
                String value = spyObj.getAttributeLocalName(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeLocalName(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeLocalName(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeLocalName(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeName(int)
     */
    public QName getAttributeName(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                enterMethodCall(logId, "getAttributeName(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                // The QName goes to whichever toString overload the compiler picks for that
                // argument type. The caller receives the very object the wrapped reader returned.
                QName value = spyObj.getAttributeName(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeName(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeName(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeName(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeNamespace(int)
     */
    public String getAttributeNamespace(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                enterMethodCall(logId, "getAttributeNamespace(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                // A null namespace from the wrapped reader is rendered and returned as null. How
                // null looks in the log depends on the inherited overload.
                String value = spyObj.getAttributeNamespace(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeNamespace(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeNamespace(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeNamespace(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributePrefix(int)
     */
    public String getAttributePrefix(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                // The single entry detail is the text "index : " followed by the rendered index,
                // passed through the one-detail form of enterMethodCall.
                enterMethodCall(logId, "getAttributePrefix(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                String value = spyObj.getAttributePrefix(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributePrefix(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributePrefix(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributePrefix(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeType(int)
     */
    public String getAttributeType(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                // The signature text appears three times in this method and in each index
                // accessor. Keep the copies identical when editing so entry and exit records show
                // the same label.
                enterMethodCall(logId, "getAttributeType(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                String value = spyObj.getAttributeType(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeType(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeType(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeType(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeValue(int)
     */
    public String getAttributeValue(int para0) {

        if (isLoggable()) {
            try {
                // Overloaded with getAttributeValue(String, String), so the signature text given
                // to the logger is what tells the two apart in the output.
                String par0 = toString(para0);
                enterMethodCall(logId, "getAttributeValue(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                String value = spyObj.getAttributeValue(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeValue(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeValue(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeValue(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getAttributeValue(java.lang.String, java.lang.String)
     */
    public String getAttributeValue(String para0, String para1) {

        if (isLoggable()) {
            try {
                // Both arguments are rendered before the lookup, including null ones. What a null
                // namespace means for the lookup is left to the wrapped reader.
                String par0 = toString(para0);
                String par1 = toString(para1);
                // With several arguments the details go in a String[], one "name : value" entry
                // per parameter in declaration order. The trailing comma in the initializer is
                // legal Java and adds no element.
                enterMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", new String[] { //$NON-NLS-1$
                        new StringBuffer().append("namespaceURI : ").append(par0).toString(), //$NON-NLS-1$
                                new StringBuffer().append("localName : ").append(par1).toString(), //$NON-NLS-1$
                });
                String value = spyObj.getAttributeValue(para0, para1);
                String toLog = toString(value);
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getAttributeValue(para0, para1);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getCharacterEncodingScheme()
     */
    public String getCharacterEncodingScheme() {

        if (isLoggable()) {
            try {
                // No arguments, so the signature-only form of enterMethodCall is used, with no
                // detail strings.
                enterMethodCall(logId, "getCharacterEncodingScheme()"); //$NON-NLS-1$
                String value = spyObj.getCharacterEncodingScheme();
                String toLog = toString(value);
                exitMethodCall(logId, "getCharacterEncodingScheme()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getCharacterEncodingScheme()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getCharacterEncodingScheme();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getElementText()
     */
    public String getElementText() throws XMLStreamException {

        // getElementText() declares XMLStreamException, so it uses the two-catch form. The exit
        // record renders the same String that is returned.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getElementText()"); //$NON-NLS-1$
                String value = spyObj.getElementText();
                String toLog = toString(value);
                exitMethodCall(logId, "getElementText()", toLog); //$NON-NLS-1$
                return value;
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "getElementText()", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getElementText()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getElementText();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getEncoding()
     */
    public String getEncoding() {

        // This accessor declares no checked exception, so a single RuntimeException catch covers
        // every failure that is caught here.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getEncoding()"); //$NON-NLS-1$
                String value = spyObj.getEncoding();
                String toLog = toString(value);
                exitMethodCall(logId, "getEncoding()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getEncoding()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getEncoding();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getEventType()
     */
    public int getEventType() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getEventType()"); //$NON-NLS-1$
                // The event code is logged through toString(int), so it appears as a plain number.
                // Of all the methods here, only next() renders its result through eventAsString.
                int value = spyObj.getEventType();
                String toLog = toString(value);
                exitMethodCall(logId, "getEventType()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getEventType()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getEventType();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getLocalName()
     */
    public String getLocalName() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getLocalName()"); //$NON-NLS-1$
                // Only the wrapped reader's current name is read here; this class keeps no cursor
                // of its own, so the answer tracks whatever next() or nextTag() last did on the
                // wrapped reader.
                String value = spyObj.getLocalName();
                String toLog = toString(value);
                exitMethodCall(logId, "getLocalName()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getLocalName()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getLocalName();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getLocation()
     */
    public Location getLocation() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getLocation()"); //$NON-NLS-1$
                // Location is an object type, so it is rendered through the overload accepting it.
                // The returned Location is the wrapped reader's own object, unchanged.
                Location value = spyObj.getLocation();
                String toLog = toString(value);
                exitMethodCall(logId, "getLocation()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getLocation()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getLocation();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getName()
     */
    public QName getName() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getName()"); //$NON-NLS-1$
                // Same pattern as getAttributeName: the QName result is rendered for the exit
                // record and returned as received.
                QName value = spyObj.getName();
                String toLog = toString(value);
                exitMethodCall(logId, "getName()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getName()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getName();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespaceContext()
     */
    public NamespaceContext getNamespaceContext() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceContext()"); //$NON-NLS-1$
                // The context object is handed back as the wrapped reader gave it. Lookups made
                // later on that context go to it directly and are not traced by this class.
                NamespaceContext value = spyObj.getNamespaceContext();
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespaceContext()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespaceContext()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespaceContext();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespaceCount()
     */
    public int getNamespaceCount() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceCount()"); //$NON-NLS-1$
                // The namespace count is rendered with toString(int) after the call returns, like
                // the other int results except next().
                int value = spyObj.getNamespaceCount();
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespaceCount()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespaceCount()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespaceCount();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespacePrefix(int)
     */
    public String getNamespacePrefix(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                // Entry detail uses the "index : " label, the same as the attribute accessors that
                // take an int position.
                enterMethodCall(logId, "getNamespacePrefix(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                String value = spyObj.getNamespacePrefix(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespacePrefix(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespacePrefix(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespacePrefix(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespaceURI()
     */
    public String getNamespaceURI() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceURI()"); //$NON-NLS-1$
                // Three overloads share the name getNamespaceURI: no argument, an int index and a
                // String prefix. Each passes distinct signature text so the records can be told
                // apart.
                String value = spyObj.getNamespaceURI();
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespaceURI()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespaceURI()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespaceURI();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(int)
     */
    public String getNamespaceURI(int para0) {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                enterMethodCall(logId, "getNamespaceURI(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                // The index form forwards to the wrapped reader's int overload, chosen at compile
                // time by the int parameter type.
                String value = spyObj.getNamespaceURI(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespaceURI(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespaceURI(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespaceURI(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(java.lang.String)
     */
    public String getNamespaceURI(String para0) {

        if (isLoggable()) {
            try {
                // The argument is labelled "prefix : " rather than "index : ", matching this
                // overload's String parameter.
                String par0 = toString(para0);
                enterMethodCall(logId, "getNamespaceURI(String prefix)", //$NON-NLS-1$
                        new StringBuffer().append("prefix : ").append(par0).toString()); //$NON-NLS-1$
                String value = spyObj.getNamespaceURI(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getNamespaceURI(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getPIData()
     */
    public String getPIData() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPIData()"); //$NON-NLS-1$
                // Processing-instruction data and target use the plain no-argument pattern, with
                // one runtime catch and no checked exception.
                String value = spyObj.getPIData();
                String toLog = toString(value);
                exitMethodCall(logId, "getPIData()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getPIData()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getPIData();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getPITarget()
     */
    public String getPITarget() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPITarget()"); //$NON-NLS-1$
                // Returned exactly as the wrapped reader produced it; a null result goes to the
                // log and to the caller alike.
                String value = spyObj.getPITarget();
                String toLog = toString(value);
                exitMethodCall(logId, "getPITarget()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getPITarget()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getPITarget();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getPrefix()
     */
    public String getPrefix() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPrefix()"); //$NON-NLS-1$
                // Element prefix accessor: rendered result in the exit record, same object
                // returned.
                String value = spyObj.getPrefix();
                String toLog = toString(value);
                exitMethodCall(logId, "getPrefix()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getPrefix()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getPrefix();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getProperty(java.lang.String)
     */
    public Object getProperty(String para0) throws IllegalArgumentException {

        if (isLoggable()) {
            try {
                // The property name is rendered before the call, so the entry record shows the
                // name even when the wrapped reader rejects it.
                String par0 = toString(para0);
                enterMethodCall(logId, "getProperty(String name)", //$NON-NLS-1$
                        new StringBuffer().append("name : ").append(par0).toString()); //$NON-NLS-1$
                Object value = spyObj.getProperty(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "getProperty(String name)", toLog); //$NON-NLS-1$
                return value;
            } catch (IllegalArgumentException exc) {
                exitMethodCall(logId, "getProperty(String name)", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getProperty(String name)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getProperty(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getText()
     */
    public String getText() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getText()"); //$NON-NLS-1$
                // The full text String is rendered into the exit record on every logged call, so
                // long text nodes produce equally long log details.
                String value = spyObj.getText();
                String toLog = toString(value);
                exitMethodCall(logId, "getText()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getText()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getText();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getTextCharacters()
     */
    public char[] getTextCharacters() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getTextCharacters()"); //$NON-NLS-1$
                // Per the StAX contract the returned array may hold more than the current text;
                // the valid span runs from getTextStart() for getTextLength() characters. The exit
                // record is given the whole array, not just that span.
                char[] value = spyObj.getTextCharacters();
                String toLog = toString(value);
                exitMethodCall(logId, "getTextCharacters()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getTextCharacters()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getTextCharacters();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getTextCharacters(int, char[], int, int)
     */
    public int getTextCharacters(int para0, char para1[], int para2, int para3)
    throws XMLStreamException {

        if (isLoggable()) {
            try {
                String par0 = toString(para0);
                // The target buffer is rendered before the wrapped call fills it, so the entry
                // record shows the buffer's prior contents, not the copied text. The number of
                // characters copied appears only as the returned int.
                String par1 = toString(para1);
                String par2 = toString(para2);
                String par3 = toString(para3);
                enterMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", //$NON-NLS-1$
                        new String[] {
                            new StringBuffer().append("sourceStart : ").append(par0).toString(), //$NON-NLS-1$
                                new StringBuffer().append("target : ").append(par1).toString(), //$NON-NLS-1$
                                new StringBuffer().append("targetStart : ").append(par2).toString(), //$NON-NLS-1$
                                new StringBuffer().append("length : ").append(par3).toString(), //$NON-NLS-1$
                        });
                // Example: sourceStart 0, targetStart 4 and length 10 copy at most 10 characters
                // into target starting at position 4. The returned count may be smaller when fewer
                // characters remain in the text.
                int value = spyObj.getTextCharacters(para0, para1, para2, para3);
                String toLog = toString(value);
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", //$NON-NLS-1$
                        toLog);
                return value;
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", //$NON-NLS-1$
                        exc);
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", //$NON-NLS-1$
                        exc);
                throw exc;
            }
        } else {
            return spyObj.getTextCharacters(para0, para1, para2, para3);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getTextLength()
     */
    public int getTextLength() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getTextLength()"); //$NON-NLS-1$
                // Pairs with getTextStart() to locate the text inside the array from
                // getTextCharacters(); both are logged as plain ints.
                int value = spyObj.getTextLength();
                String toLog = toString(value);
                exitMethodCall(logId, "getTextLength()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getTextLength()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getTextLength();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getTextStart()
     */
    public int getTextStart() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getTextStart()"); //$NON-NLS-1$
                // The start offset is rendered after the call returns, so a runtime failure skips
                // rendering.
                int value = spyObj.getTextStart();
                String toLog = toString(value);
                exitMethodCall(logId, "getTextStart()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getTextStart()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getTextStart();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#getVersion()
     */
    public String getVersion() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getVersion()"); //$NON-NLS-1$
                // Document version accessor, using the no-argument pattern with a rendered String
                // result.
                String value = spyObj.getVersion();
                String toLog = toString(value);
                exitMethodCall(logId, "getVersion()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "getVersion()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.getVersion();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#hasName()
     */
    public boolean hasName() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "hasName()"); //$NON-NLS-1$
                // The boolean is rendered through the inherited toString(boolean) overload, as are
                // the other boolean accessors here.
                boolean value = spyObj.hasName();
                String toLog = toString(value);
                exitMethodCall(logId, "hasName()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "hasName()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.hasName();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#hasNext()
     */
    public boolean hasNext() throws XMLStreamException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "hasNext()"); //$NON-NLS-1$
                // hasNext() can throw the checked XMLStreamException, so it uses the two-catch
                // form, like next() and close().
                boolean value = spyObj.hasNext();
                String toLog = toString(value);
                exitMethodCall(logId, "hasNext()", toLog); //$NON-NLS-1$
                return value;
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "hasNext()", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "hasNext()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.hasNext();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#hasText()
     */
    public boolean hasText() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "hasText()"); //$NON-NLS-1$
                boolean value = spyObj.hasText();
                String toLog = toString(value);
                exitMethodCall(logId, "hasText()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "hasText()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.hasText();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isAttributeSpecified(int)
     */
    public boolean isAttributeSpecified(int para0) {

        if (isLoggable()) {
            try {
                // The attribute index is logged under "index : " before the wrapped reader checks
                // it.
                String par0 = toString(para0);
                enterMethodCall(logId, "isAttributeSpecified(int index)", //$NON-NLS-1$
                        new StringBuffer().append("index : ").append(par0).toString()); //$NON-NLS-1$
                boolean value = spyObj.isAttributeSpecified(para0);
                String toLog = toString(value);
                exitMethodCall(logId, "isAttributeSpecified(int index)", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isAttributeSpecified(int index)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isAttributeSpecified(para0);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isCharacters()
     */
    public boolean isCharacters() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isCharacters()"); //$NON-NLS-1$
                // State queries such as this one only read the wrapped reader, so tracing them
                // adds records but does not move the stream.
                boolean value = spyObj.isCharacters();
                String toLog = toString(value);
                exitMethodCall(logId, "isCharacters()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isCharacters()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isCharacters();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isEndElement()
     */
    public boolean isEndElement() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isEndElement()"); //$NON-NLS-1$
                // The boolean result is logged as rendered by the inherited overload and returned
                // unchanged.
                boolean value = spyObj.isEndElement();
                String toLog = toString(value);
                exitMethodCall(logId, "isEndElement()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isEndElement()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isEndElement();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isStandalone()
     */
    public boolean isStandalone() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isStandalone()"); //$NON-NLS-1$
                // With no checked exception declared, only runtime failures are caught and
                // recorded here.
                boolean value = spyObj.isStandalone();
                String toLog = toString(value);
                exitMethodCall(logId, "isStandalone()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isStandalone()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isStandalone();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isStartElement()
     */
    public boolean isStartElement() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isStartElement()"); //$NON-NLS-1$
                // Same query pattern as isEndElement(), with its own signature text.
                boolean value = spyObj.isStartElement();
                String toLog = toString(value);
                exitMethodCall(logId, "isStartElement()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isStartElement()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isStartElement();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#isWhiteSpace()
     */
    public boolean isWhiteSpace() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isWhiteSpace()"); //$NON-NLS-1$
                // Whitespace query forwarded as is; the result is rendered for the exit record
                // before being returned.
                boolean value = spyObj.isWhiteSpace();
                String toLog = toString(value);
                exitMethodCall(logId, "isWhiteSpace()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "isWhiteSpace()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.isWhiteSpace();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#next()
     */
    public int next() throws XMLStreamException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "next()"); //$NON-NLS-1$
                int value = spyObj.next();
                // The one place the result goes through eventAsString instead of toString(int), so
                // each advance is logged by event, whereas getEventType() and nextTag() log the
                // same kind of code as an int.
                String toLog = eventAsString(value);
                exitMethodCall(logId, "next()", toLog); //$NON-NLS-1$
                return value;
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "next()", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "next()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.next();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#nextTag()
     */
    public int nextTag() throws XMLStreamException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "nextTag()"); //$NON-NLS-1$
                int value = spyObj.nextTag();
                // The tag event code is logged as a plain int. Any skipping of whitespace or
                // comments happens inside the wrapped reader and leaves no records of its own
                // here.
                String toLog = toString(value);
                exitMethodCall(logId, "nextTag()", toLog); //$NON-NLS-1$
                return value;
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "nextTag()", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "nextTag()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.nextTag();
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#require(int, java.lang.String, java.lang.String)
     */
    public void require(int para0, String para1, String para2)
    throws XMLStreamException {

        if (isLoggable()) {
            try {
                // Type, namespace URI and local name are all rendered up front. require() returns
                // nothing and reports a mismatch only by throwing, so a failed check shows as an
                // exit with the exception and a passed one as an exit with null.
                String par0 = toString(para0);
                String par1 = toString(para1);
                String par2 = toString(para2);
                enterMethodCall(logId, "require(int type, String namespaceURI, String localName)", //$NON-NLS-1$
                        new String[] {
                            new StringBuffer().append("type : ").append(par0).toString(), //$NON-NLS-1$
                                new StringBuffer().append("namespaceURI : ").append(par1).toString(), //$NON-NLS-1$
                                new StringBuffer().append("localName : ").append(par2).toString(), //$NON-NLS-1$
                        });
                spyObj.require(para0, para1, para2);
                // Null stands in for the missing result, as in close().
                String toLog = null;
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", toLog); //$NON-NLS-1$
            } catch (XMLStreamException exc) {
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", exc); //$NON-NLS-1$
                throw exc;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            spyObj.require(para0, para1, para2);
        }
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamReader#standaloneSet()
     */
    public boolean standaloneSet() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "standaloneSet()"); //$NON-NLS-1$
                // Standalone-flag query, using the plain no-argument pattern with one runtime
                // catch.
                boolean value = spyObj.standaloneSet();
                String toLog = toString(value);
                exitMethodCall(logId, "standaloneSet()", toLog); //$NON-NLS-1$
                return value;
            } catch (RuntimeException exc) {
                exitMethodCall(logId, "standaloneSet()", exc); //$NON-NLS-1$
                throw exc;
            }
        } else {
            return spyObj.standaloneSet();
        }
    }

    /**
     * Final, so subclasses cannot change it. Returns the instance label, such as
     * "XMLStreamReader(3)" for the fourth reader created when the counter starts at 0. Taking no
     * arguments, it coexists with the inherited one-argument toString overloads used for
     * rendering.
     */
    public final String toString() {
        return logId;
    }
}
