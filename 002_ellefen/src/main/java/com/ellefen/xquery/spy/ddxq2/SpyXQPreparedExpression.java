/*
 * Forwards every XQPreparedExpression call to one wrapped expression and, whenever the inherited
 * isLoggable allows, records the call. enterMethodCall runs before forwarding, with the signature
 * text and the rendered arguments. exitMethodCall runs afterwards, with the rendered result, a
 * null String for void calls, or the caught exception, which is then rethrown unchanged. Each
 * wrapper carries its own numbered log id and passes itself as the parent logger to the
 * SpyXQResultSequence and SpyXQSequenceType wrappers it makes for results. The wrapper holds only
 * the id and the wrapped object, so closed status, bindings, time zone and timeout all live in the
 * wrapped expression.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQPreparedExpression;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.XQSequence;
import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.XQWarning;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Logging wrapper around an XQPreparedExpression. Each call is logged on entry with its arguments and
 * on exit with its result or exception; result sequences and sequence types it returns are wrapped
 * too. When logging is off, the call goes straight to the wrapped expression.
 */
class SpyXQPreparedExpression extends Logger implements XQPreparedExpression {

    /** Counts the wrappers of this class, so each gets its own number in the log. */
    private static int instanceCount = 0;

    /**
     * Synchronized so that wrappers created on different threads never share a number; the
     * post-increment hands out 0 first, then 1, 2 and so on.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * Initialized once the Logger constructor has returned and before the constructor body runs,
     * so the first wrapper gets the id XQPreparedExpression(0).
     */
    private final String logId = "XQPreparedExpression(" + nextInstanceNumber() + ")";

    /** The wrapped object; every call is forwarded to it, logged or not. */
    private final XQPreparedExpression spyObj;

    /**
     * The parent is handed to Logger, and the wrapped expression is kept for the wrapper's
     * lifetime.
     */
    SpyXQPreparedExpression(Logger parent, XQPreparedExpression spyObj) {
        super(parent);
        this.spyObj = spyObj;
    }

    /**
     * Every method below follows this pattern. When logging is on, the entry is written, the call
     * is forwarded, and the exit is written with either a result or the exception. When logging is
     * off, only the forwarding happens.
     */
    public void bindBase64Binary(QName varname, byte[] value) throws XQTypeException {
        // isLoggable is asked afresh on every call, so logging can be switched between calls,
        // while a call already under way keeps the branch it took.
        if (isLoggable()) {
            try {
                // The argument strings are built before the call is forwarded, so the log shows
                // the array as it was passed in, even if the wrapped call later changes it.
                enterMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindBase64Binary(varname, value);
                // The cast chooses the exitMethodCall overload taking a String result, and null
                // marks a call that returns nothing.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
                // Rethrowing the caught object keeps the caller's view identical to calling the
                // wrapped expression directly, including the stack trace.
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
                throw e;
            }
        } else {
            // Without logging, no argument strings are built at all.
            spyObj.bindBase64Binary(varname, value);
        }
    }

    /**
     * The boolean is rendered through the Logger's toString for the entry, and the call is
     * forwarded with the same value.
     */
    public void bindBoolean(QName varname, boolean value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindBoolean(QName varname, boolean value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindBoolean(varname, value);
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
                throw e;
            }
        } else {
            spyObj.bindBoolean(varname, value);
        }
    }

    /**
     * The byte value is passed through untouched; the wrapped expression alone decides whether it
     * fits the variable's type.
     */
    public void bindByte(QName varname, byte value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindByte(QName varname, byte value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindByte(varname, value);
                exitMethodCall(logId, "bindByte(QName varname, byte value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
                throw e;
            }
        } else {
            spyObj.bindByte(varname, value);
        }
    }

    /**
     * Declared with no checked exception, so only RuntimeException needs logging on exit.
     */
    public void bindContextItem(XQItem contextitem) {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindContextItem(XQItem contextitem)",
                        "contextitem : " + toString(contextitem));
                // The item reaches the wrapped expression exactly as received and is not
                // unwrapped, even when it is itself a logging wrapper.
                spyObj.bindContextItem(contextitem);
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", (String) null);
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", e);
                throw e;
            }
        } else {
            spyObj.bindContextItem(contextitem);
        }
    }

    /**
     * A null BigDecimal is forwarded as is; any rejection comes from the wrapped expression and is
     * logged as the exit exception.
     */
    public void bindDecimal(QName varname, BigDecimal value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindDecimal(varname, value);
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
                throw e;
            }
        } else {
            spyObj.bindDecimal(varname, value);
        }
    }

    /**
     * Rendering happens only in the logging branch, so the cost of formatting the double is paid
     * only while logging is on.
     */
    public void bindDouble(QName varname, double value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindDouble(QName varname, double value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindDouble(varname, value);
                exitMethodCall(logId, "bindDouble(QName varname, double value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
                throw e;
            }
        } else {
            spyObj.bindDouble(varname, value);
        }
    }

    /**
     * Apart from the argument type, this is the same pattern as bindDouble.
     */
    public void bindFloat(QName varname, float value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindFloat(QName varname, float value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindFloat(varname, value);
                exitMethodCall(logId, "bindFloat(QName varname, float value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
                throw e;
            }
        } else {
            spyObj.bindFloat(varname, value);
        }
    }

    /**
     * As with bindBase64Binary, the array is rendered before forwarding, so the entry reflects its
     * contents at call time.
     */
    public void bindHexBinary(QName varname, byte[] value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindHexBinary(QName varname, byte[] value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindHexBinary(varname, value);
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
                throw e;
            }
        } else {
            spyObj.bindHexBinary(varname, value);
        }
    }

    /**
     * The int is forwarded as given, and range or type checks belong to the wrapped expression.
     */
    public void bindInt(QName varname, int value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindInt(QName varname, int value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindInt(varname, value);
                exitMethodCall(logId, "bindInt(QName varname, int value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);
                throw e;
            }
        } else {
            spyObj.bindInt(varname, value);
        }
    }

    /**
     * The item reaches the wrapped expression unchanged, and the log records it only through
     * toString.
     */
    public void bindItem(QName varname, XQItem item) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindItem(QName varname, XQItem item)",
                        new String[] {"varname : " + toString(varname), "item : " + toString(item)});
                spyObj.bindItem(varname, item);
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
                throw e;
            }
        } else {
            spyObj.bindItem(varname, item);
        }
    }

    /**
     * The three entries of the argument array follow the parameter order: varname, value, type.
     */
    public void bindLexicalValue(QName varname, String value, XQItemType type) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value), "type : " + toString(type)});
                spyObj.bindLexicalValue(varname, value, type);
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
                throw e;
            }
        } else {
            spyObj.bindLexicalValue(varname, value, type);
        }
    }

    /**
     * The long is forwarded as given, so any narrowing to the variable's type happens in the
     * wrapped expression.
     */
    public void bindLong(QName varname, long value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindLong(QName varname, long value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindLong(varname, value);
                exitMethodCall(logId, "bindLong(QName varname, long value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);
                throw e;
            }
        } else {
            spyObj.bindLong(varname, value);
        }
    }

    /**
     * The DOM node is forwarded unchanged, and the log holds only its rendered form.
     */
    public void bindNode(QName varname, Node node) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindNode(QName varname, Node node)",
                        new String[] {"varname : " + toString(varname), "node : " + toString(node)});
                spyObj.bindNode(varname, node);
                exitMethodCall(logId, "bindNode(QName varname, Node node)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
                throw e;
            }
        } else {
            spyObj.bindNode(varname, node);
        }
    }

    /**
     * The notation string is forwarded unchanged.
     */
    public void bindNotation(QName varname, String value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindNotation(QName varname, String value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindNotation(varname, value);
                exitMethodCall(logId, "bindNotation(QName varname, String value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
                throw e;
            }
        } else {
            spyObj.bindNotation(varname, value);
        }
    }

    /**
     * The sequence object is passed through, so the wrapped expression reads it directly and the
     * wrapper logs nothing about the items consumed.
     */
    public void bindSequence(QName varname, XQSequence seq) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindSequence(QName varname, XQSequence seq)",
                        new String[] {"varname : " + toString(varname), "seq : " + toString(seq)});
                spyObj.bindSequence(varname, seq);
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
                throw e;
            }
        } else {
            spyObj.bindSequence(varname, seq);
        }
    }

    /**
     * The string is forwarded unchanged; a type mismatch surfaces as the logged XQTypeException.
     */
    public void bindString(QName varname, String value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindString(QName varname, String value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindString(varname, value);
                exitMethodCall(logId, "bindString(QName varname, String value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);
                throw e;
            }
        } else {
            spyObj.bindString(varname, value);
        }
    }

    /**
     * The time value is forwarded as given, and any time-zone handling is left to the wrapped
     * expression.
     */
    public void bindTime(QName varname, Time value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindTime(QName varname, Time value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindTime(varname, value);
                exitMethodCall(logId, "bindTime(QName varname, Time value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
                throw e;
            }
        } else {
            spyObj.bindTime(varname, value);
        }
    }

    /**
     * The timestamp value is forwarded unchanged.
     */
    public void bindTimestamp(QName varname, Timestamp value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindTimestamp(varname, value);
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
                throw e;
            }
        } else {
            spyObj.bindTimestamp(varname, value);
        }
    }

    /**
     * The URI is forwarded unchanged.
     */
    public void bindURI(QName varname, URI value) throws XQTypeException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "bindURI(QName varname, URI value)",
                        new String[] {"varname : " + toString(varname), "value : " + toString(value)});
                spyObj.bindURI(varname, value);
                exitMethodCall(logId, "bindURI(QName varname, URI value)", (String) null);
            } catch (XQTypeException e) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
                throw e;
            }
        } else {
            spyObj.bindURI(varname, value);
        }
    }

    /**
     * The exit entry is written before the value is returned, so the log shows exactly what the
     * caller receives.
     */
    public TimeZone getImplicitTimeZone() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getImplicitTimeZone()");
                TimeZone result = spyObj.getImplicitTimeZone();
                exitMethodCall(logId, "getImplicitTimeZone()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getImplicitTimeZone()", e);
                throw e;
            }
        } else {
            return spyObj.getImplicitTimeZone();
        }
    }

    /**
     * The time zone is stored only in the wrapped expression, and getImplicitTimeZone reads it
     * back from there.
     */
    public void setImplicitTimeZone(TimeZone implicitTimeZone) {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)",
                        "implicitTimeZone : " + toString(implicitTimeZone));
                spyObj.setImplicitTimeZone(implicitTimeZone);
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", (String) null);
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
                throw e;
            }
        } else {
            spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    /**
     * cancel is forwarded like any other call; the wrapper adds no state or waiting of its own.
     */
    public void cancel() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "cancel()");
                spyObj.cancel();
                exitMethodCall(logId, "cancel()", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "cancel()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "cancel()", e);
                throw e;
            }
        } else {
            spyObj.cancel();
        }
    }

    /**
     * Closing affects only the wrapped expression; the wrapper keeps forwarding later calls, and
     * the wrapped object decides how they behave.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "close()");
                spyObj.close();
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
     * No closed flag is kept here, so the answer always comes from the wrapped expression.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean result = spyObj.isClosed();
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
     * Unlike the other results, the returned sequence is wrapped so that calls on it are logged
     * too, with this wrapper as parent.
     */
    public XQResultSequence executeQuery() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "executeQuery()");
                XQResultSequence result = spyObj.executeQuery();
                // A null result is returned as null rather than wrapped.
                if (result != null) {
                    result = new SpyXQResultSequence(this, result);
                }
                exitMethodCall(logId, "executeQuery()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "executeQuery()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "executeQuery()", e);
                throw e;
            }
        } else {
            // With logging off the raw sequence is returned, so calls on that sequence are never
            // logged, even if logging is switched on later.
            return spyObj.executeQuery();
        }
    }

    /**
     * The array from the wrapped expression is returned as the same object, not a copy.
     */
    public QName[] getAllExternalVariables() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAllExternalVariables()");
                QName[] result = spyObj.getAllExternalVariables();
                exitMethodCall(logId, "getAllExternalVariables()", toString(result));
                return result;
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
     * This follows the same pattern as getAllExternalVariables, and its result is returned
     * unwrapped.
     */
    public QName[] getAllUnboundExternalVariables() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAllUnboundExternalVariables()");
                QName[] result = spyObj.getAllUnboundExternalVariables();
                exitMethodCall(logId, "getAllUnboundExternalVariables()", toString(result));
                return result;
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
     * The sequence type is wrapped in SpyXQSequenceType only in the logging branch, and null stays
     * null.
     */
    public XQSequenceType getStaticResultType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getStaticResultType()");
                XQSequenceType result = spyObj.getStaticResultType();
                if (result != null) {
                    result = new SpyXQSequenceType(this, result);
                }
                exitMethodCall(logId, "getStaticResultType()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getStaticResultType()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getStaticResultType()", e);
                throw e;
            }
        } else {
            // Without logging the raw type is returned, and calls on it are not logged.
            return spyObj.getStaticResultType();
        }
    }

    /**
     * The variable name is logged on entry, and the returned type is wrapped as in
     * getStaticResultType.
     */
    public XQSequenceType getStaticVariableType(QName varName) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getStaticVariableType(QName varName)",
                        "varName : " + toString(varName));
                XQSequenceType result = spyObj.getStaticVariableType(varName);
                if (result != null) {
                    result = new SpyXQSequenceType(this, result);
                }
                exitMethodCall(logId, "getStaticVariableType(QName varName)", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getStaticVariableType(QName varName)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getStaticVariableType(QName varName)", e);
                throw e;
            }
        } else {
            return spyObj.getStaticVariableType(varName);
        }
    }

    /**
     * The timeout is read from the wrapped expression each time; nothing is cached here.
     */
    public int getQueryTimeout() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryTimeout()");
                int result = spyObj.getQueryTimeout();
                exitMethodCall(logId, "getQueryTimeout()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getQueryTimeout()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getQueryTimeout()", e);
                throw e;
            }
        } else {
            return spyObj.getQueryTimeout();
        }
    }

    /**
     * The seconds value is forwarded unchecked, so any rejection of negative values comes from the
     * wrapped expression as a logged XQException.
     */
    public void setQueryTimeout(int seconds) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setQueryTimeout(int seconds)", "seconds : " + toString(seconds));
                spyObj.setQueryTimeout(seconds);
                exitMethodCall(logId, "setQueryTimeout(int seconds)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            }
        } else {
            spyObj.setQueryTimeout(seconds);
        }
    }

    /**
     * Warnings are returned unwrapped, unlike result sequences and sequence types.
     */
    public XQWarning getWarnings() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getWarnings()");
                XQWarning result = spyObj.getWarnings();
                exitMethodCall(logId, "getWarnings()", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            }
        } else {
            return spyObj.getWarnings();
        }
    }

    /**
     * Clearing takes effect in the wrapped expression, so later getWarnings calls see the cleared
     * state from there.
     */
    public void clearWarnings() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                exitMethodCall(logId, "clearWarnings()", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            }
        } else {
            spyObj.clearWarnings();
        }
    }

    /**
     * Final so that subclasses cannot change how the wrapper names itself; it returns the log id,
     * not anything taken from the wrapped expression.
     */
    public final String toString() {
        return logId;
    }
}
