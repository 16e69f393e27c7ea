/*
 * Wraps one XQItem so that calls made on it can be traced, numbering each wrapper from a static
 * counter so that interleaved log entries from several items can be told apart. Every public
 * method follows the same order: it checks isLoggable(), records entry with its arguments,
 * forwards to spyObj, records exit with the result or the thrown exception, and then returns or
 * rethrows. Results that are item types, and StAX readers or SAX handlers when their own flags are
 * on, come back wrapped with this object as their parent. The only state is the immutable
 * delegate, the id string and the shared counter.
 */
package com.ellefen.xquery.spy.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logging wrapper around an XQItem. When isLoggable() is true, each call is logged on entry with its
 * arguments and on exit with its result or exception; the item type it returns is wrapped too. When it
 * is false, the call goes straight to the wrapped item.
 */
class SpyXQItem extends Logger implements XQItem {

    /** Counts the wrappers of this class, so each gets its own number in the log. */
    private static int instanceCount = 0;

    /**
     * Synchronized so that wrappers built on different threads never share a number; the
     * post-increment hands out the old value, so the first wrapper gets 0.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * Field initializers run right after super(parent) returns, so the id is fixed before any
     * method can log; the first three wrappers become "XQItem(0)", "XQItem(1)" and "XQItem(2)".
     */
    private final String logId = "XQItem(" + nextInstanceNumber() + ")";

    /** The wrapped object; every call is forwarded to it, logged or not. */
    private final XQItem spyObj;

    /**
     * The delegate is not checked for null; a null one shows up as a NullPointerException on the
     * first forwarded call, and when logging is on, that exception is logged as the exit of that
     * call before it is rethrown.
     */
    SpyXQItem(Logger parent, XQItem spyObj) {
        super(parent);
        this.spyObj = spyObj;
    }

    /**
     * isLoggable() is read once per call, so the choice between the logged and plain paths holds
     * for the whole call even if the setting changes while it runs.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "close()");
                spyObj.close();
                // The cast picks the exit overload that takes a String result, and null marks a
                // void method; a bare null would also match the overload that takes an exception,
                // so the call would not compile.
                exitMethodCall(logId, "close()", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            }
        } else {
            spyObj.close();
        }
    }

    /**
     * isClosed declares no checked exception, which is why only a RuntimeException handler appears
     * on its logged path.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean result = spyObj.isClosed();
                // Only the text passed to the log goes through the inherited toString overload;
                // the boolean returned is the delegate's own value.
                exitMethodCall(logId, "isClosed()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isClosed()", e);
                throw e;
            }
        } else {
            return spyObj.isClosed();
        }
    }

    /**
     * The typed getters that follow, getBoolean through getShort, all share this shape: the
     * primitive is read once, logged as text and returned as read, so logging never changes the
     * value the caller sees.
     */
    public boolean getBoolean() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoolean()");
                boolean result = spyObj.getBoolean();
                exitMethodCall(logId, "getBoolean()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getBoolean()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBoolean()", e);
                throw e;
            }
        } else {
            return spyObj.getBoolean();
        }
    }

    public byte getByte() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getByte()");
                byte result = spyObj.getByte();
                exitMethodCall(logId, "getByte()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getByte()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getByte()", e);
                throw e;
            }
        } else {
            return spyObj.getByte();
        }
    }

    public double getDouble() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDouble()");
                double result = spyObj.getDouble();
                exitMethodCall(logId, "getDouble()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            }
        } else {
            return spyObj.getDouble();
        }
    }

    public float getFloat() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getFloat()");
                float result = spyObj.getFloat();
                exitMethodCall(logId, "getFloat()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getFloat()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getFloat()", e);
                throw e;
            }
        } else {
            return spyObj.getFloat();
        }
    }

    public int getInt() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getInt()");
                int result = spyObj.getInt();
                exitMethodCall(logId, "getInt()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            }
        } else {
            return spyObj.getInt();
        }
    }

    public long getLong() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getLong()");
                long result = spyObj.getLong();
                exitMethodCall(logId, "getLong()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            }
        } else {
            return spyObj.getLong();
        }
    }

    public short getShort() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getShort()");
                short result = spyObj.getShort();
                exitMethodCall(logId, "getShort()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getShort()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getShort()", e);
                throw e;
            }
        } else {
            return spyObj.getShort();
        }
    }

    /**
     * The returned type is wrapped only on the logged path; with logging off, the caller gets the
     * delegate's raw XQItemType.
     */
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType result = spyObj.getItemType();
                // A null result is passed back as null instead of being wrapped, so a wrapper
                // never holds a null delegate from this path.
                if (result != null) {
                    result = new SpyXQItemType(this, result);
                }
                // The exit entry records the wrapper, not the raw type, because result has already
                // been replaced by this point.
                exitMethodCall(logId, "getItemType()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            }
        } else {
            return spyObj.getItemType();
        }
    }

    public String getAtomicValue() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAtomicValue()");
                String result = spyObj.getAtomicValue();
                exitMethodCall(logId, "getAtomicValue()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getAtomicValue()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getAtomicValue()", e);
                throw e;
            }
        } else {
            return spyObj.getAtomicValue();
        }
    }

    public Node getNode() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNode()");
                Node result = spyObj.getNode();
                exitMethodCall(logId, "getNode()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            }
        } else {
            return spyObj.getNode();
        }
    }

    public URI getNodeUri() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeUri()");
                URI result = spyObj.getNodeUri();
                exitMethodCall(logId, "getNodeUri()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            }
        } else {
            return spyObj.getNodeUri();
        }
    }

    /**
     * getObject hands back the delegate's object unwrapped even when it is a DOM node or another
     * XQJ object, so calls on it are not traced.
     */
    public Object getObject() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getObject()");
                Object result = spyObj.getObject();
                exitMethodCall(logId, "getObject()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            }
        } else {
            return spyObj.getObject();
        }
    }

    /**
     * The exit entry is written before the reader is wrapped, so it shows the delegate's raw
     * reader. The StAX wrapper is added only when isLogSTAX() is also true and the reader is not
     * null.
     */
    public XMLStreamReader getItemAsStream() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemAsStream()");
                XMLStreamReader result = spyObj.getItemAsStream();
                exitMethodCall(logId, "getItemAsStream()", toString(result));
                if (isLogSTAX() && result != null) {
                    return new SpyXMLStreamReader(this, result);
                }
                // With StAX logging off, or a null reader, the caller gets the delegate's reader
                // directly even though the call itself was logged.
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getItemAsStream()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemAsStream()", e);
                throw e;
            }
        } else {
            return spyObj.getItemAsStream();
        }
    }

    /**
     * The Properties object is forwarded as given; it appears in the log only through its text
     * form on entry.
     */
    public String getItemAsString(Properties props) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemAsString(Properties props)", "props : " + toString(props));
                String result = spyObj.getItemAsString(props);
                exitMethodCall(logId, "getItemAsString(Properties props)", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getItemAsString(Properties props)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemAsString(Properties props)", e);
                throw e;
            }
        } else {
            return spyObj.getItemAsString(props);
        }
    }

    /**
     * The argument is forwarded as given, so a type obtained from getItemType while logging was on
     * reaches the delegate as a SpyXQItemType wrapper, not as the type object the delegate
     * created.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + toString(type));
                boolean result = spyObj.instanceOf(type);
                exitMethodCall(logId, "instanceOf(XQItemType type)", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.instanceOf(type);
        }
    }

    /**
     * The two arguments go to the entry log as a String array, one "name : value" entry for each
     * parameter, in parameter order.
     */
    public void writeItem(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "writeItem(OutputStream os, Properties props)",
                        new String[] {"os : " + toString(os), "props : " + toString(props)});
                // The stream is passed through unwrapped, so bytes the delegate writes to it are
                // not logged; only the call and its outcome are.
                spyObj.writeItem(os, props);
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
                throw e;
            }
        } else {
            spyObj.writeItem(os, props);
        }
    }

    /**
     * This overload mirrors the OutputStream version but takes a character Writer; both are logged
     * under their full signatures, so the two stay apart in the log.
     */
    public void writeItem(Writer writer, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "writeItem(Writer writer, Properties props)",
                        new String[] {"writer : " + toString(writer), "props : " + toString(props)});
                spyObj.writeItem(writer, props);
                exitMethodCall(logId, "writeItem(Writer writer, Properties props)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItem(Writer writer, Properties props)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "writeItem(Writer writer, Properties props)", e);
                throw e;
            }
        } else {
            spyObj.writeItem(writer, props);
        }
    }

    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)",
                        "saxhdlr : " + toString(saxhdlr));
                // The entry above shows the caller's handler; the delegate gets the logging one.
                if (isLogSAX() && saxhdlr != null) {
                    // Reassigning the parameter affects only this call's local copy; the caller's
                    // handler object is left unchanged and still receives every event through the
                    // wrapper.
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                }
                spyObj.writeItemToSAX(saxhdlr);
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
                throw e;
            }
        } else {
            // The unlogged path never wraps the handler, even when isLogSAX() is true, because SAX
            // tracing depends on isLoggable() first.
            spyObj.writeItemToSAX(saxhdlr);
        }
    }

    public void writeItemToResult(Result outputResult) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "writeItemToResult(Result outputResult)",
                        "outputResult : " + toString(outputResult));
                // Unlike the SAX and StAX paths, the Result is never wrapped, so whatever the
                // delegate writes into it is not traced.
                spyObj.writeItemToResult(outputResult);
                exitMethodCall(logId, "writeItemToResult(Result outputResult)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItemToResult(Result outputResult)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "writeItemToResult(Result outputResult)", e);
                throw e;
            }
        } else {
            spyObj.writeItemToResult(outputResult);
        }
    }

    /**
     * Returns the numbered id so that this wrapper appears under the same label wherever it is
     * turned into text. Making it final keeps a subclass from changing that label.
     */
    public final String toString() {
        return logId;
    }
}
