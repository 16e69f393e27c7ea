/*
 * Wraps an XQExpression so that calls to it can be recorded through the inherited Logger methods
 * before and after they are forwarded to the wrapped object. Each interface method checks
 * isLoggable() once. When it is true, the method formats its arguments, records an entry, calls
 * the delegate, then records either the result or the exception before rethrowing it unchanged.
 * When it is false, the method only forwards the call. Readers are wrapped in SpyReader and query
 * results in SpyXQResultSequence, with this object as their parent. All records carry a numbered
 * logId, which toString also returns.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQExpression;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.XQSequence;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.XQWarning;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Package-private, so only code in this package can build one. The Logger superclass supplies
 * isLoggable, the toString(...) formatting overloads and the enterMethodCall and exitMethodCall
 * record methods that every wrapper below relies on.
 */
class SpyXQExpression extends Logger implements XQExpression {
    /**
     * Shared by all instances and read or advanced only inside the synchronized
     * nextInstanceNumber, so two threads constructing wrappers at once still get distinct numbers.
     */
    private static int instanceCount = 0;
    /**
     * Fixed per instance at construction and passed as the first argument of every enter and exit
     * record, so the records of one expression can be told apart from those of another. The first
     * wrapper created in a JVM is labelled "XQExpression(0)", the next "XQExpression(1)", and so
     * on.
     */
    private final String logId = "XQExpression(" + nextInstanceNumber() + ")";

    /**
     * Post-increment returns the old value, so the counter starts handing out 0. The static
     * synchronized lock is on the class, which serialises callers from any instance. After
     * Integer.MAX_VALUE instances the int wraps to negative labels.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * The real expression that every method delegates to. It is set once in the constructor and
     * never replaced, and no method checks it for null, so a null delegate fails on the first
     * forwarded call.
     */
    private XQExpression spyObj;

    /**
     * The parent Logger is handed to the superclass first. The logId field initializer runs after
     * that super call and before the assignment of the delegate below.
     */
    SpyXQExpression(Logger parent, XQExpression spyXQExpression) {
        super(parent);
        spyObj = spyXQExpression;
    }

    /**
     * Binding wrappers all follow this shape: format the name and value, record entry with both,
     * forward, then record a null result on success or the thrown exception on failure. The
     * exception is then rethrown as the same object, so callers see exactly what the delegate
     * threw.
     */
    public void bindBase64Binary(javax.xml.namespace.QName varname,
            byte[] value) throws XQTypeException {
        // Evaluated once per call. A call that starts with logging on records both entry and exit
        // even if logging is switched off meanwhile, and a call that starts with it off records
        // nothing.
        if (isLoggable()) {
            try {
                // Arguments are turned into strings before the delegate runs, so the record shows
                // what the caller passed rather than any state after binding. A RuntimeException
                // raised while formatting is also caught by the handler below, which then records
                // an exit with no matching entry.
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                // The array form of enterMethodCall is used whenever there are two or more
                // parameters, one "name : value" string each. Single-parameter methods pass a
                // plain String and no-argument methods pass neither.
                this.enterMethodCall(logId,
                        "bindBase64Binary(QName varname, byte[] value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindBase64Binary(varname, value);
                // Declaring the null as a String local makes the call pick the exitMethodCall
                // overload that takes a String result. A bare null literal could match the
                // exception-taking overload as well.
                String ret = null;
                this.exitMethodCall(logId,
                        "bindBase64Binary(QName varname, byte[] value)", ret);
            } catch (XQTypeException ex) {
                // Only XQTypeException and RuntimeException are caught, which covers everything
                // this signature can throw apart from Errors. An Error passes straight through
                // with no exit record.
                this.exitMethodCall(logId,
                        "bindBase64Binary(QName varname, byte[] value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindBase64Binary(QName varname, byte[] value)", rex);
                throw rex;
            }
        } else {
            // The non-logging path calls the delegate directly, with no formatting and no wrapping
            // of arguments.
            spyObj.bindBase64Binary(varname, value);
        }
    }

    /**
     * The primitive boolean goes through the matching toString overload for logging. The delegate
     * receives the primitive itself.
     */
    public void bindBoolean(javax.xml.namespace.QName varname, boolean value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindBoolean(QName varname, boolean value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindBoolean(varname, value);
                String ret = null;
                this
                        .exitMethodCall(logId,
                                "bindBoolean(QName varname, boolean value)",
                                ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindBoolean(QName varname, boolean value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindBoolean(QName varname, boolean value)",
                                rex);
                throw rex;
            }
        } else {
            spyObj.bindBoolean(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a byte value.
     */
    public void bindByte(javax.xml.namespace.QName varname, byte value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindByte(QName varname, byte value)", new String[] {
                                ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindByte(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindByte(QName varname, byte value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindByte(QName varname, byte value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindByte(QName varname, byte value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindByte(varname, value);
        }
    }

    /**
     * The signature declares no checked exception, so only a RuntimeException needs to be recorded
     * and rethrown. The single-parameter form of enterMethodCall is used here.
     */
    public void bindContextItem(XQItem contextitem) {
        if (isLoggable()) {
            try {
                // The context item is logged through toString(XQItem). It is forwarded as the
                // caller's object and is not wrapped.
                String logparm_1 = toString(contextitem);
                this.enterMethodCall(logId,
                        "bindContextItem(XQItem contextitem)", "contextitem : "
                                + logparm_1);
                spyObj.bindContextItem(contextitem);
                String ret = null;
                this.exitMethodCall(logId,
                        "bindContextItem(XQItem contextitem)", ret);
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindContextItem(XQItem contextitem)", rex);
                throw rex;
            }
        } else {
            spyObj.bindContextItem(contextitem);
        }

    }

    /**
     * Same pattern as bindBoolean. A null BigDecimal is formatted and forwarded without any check
     * here, so how null is handled is left to the formatter and the delegate.
     */
    public void bindDecimal(javax.xml.namespace.QName varname, BigDecimal value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindDecimal(QName varname, BigDecimal value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindDecimal(varname, value);
                String ret = null;
                this.exitMethodCall(logId,
                        "bindDecimal(QName varname, BigDecimal value)", ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindDecimal(QName varname, BigDecimal value)",
                                ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindDecimal(QName varname, BigDecimal value)",
                                rex);
                throw rex;
            }
        } else {
            spyObj.bindDecimal(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a double value.
     */
    public void bindDouble(javax.xml.namespace.QName varname, double value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindDouble(QName varname, double value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindDouble(varname, value);
                String ret = null;
                this.exitMethodCall(logId,
                        "bindDouble(QName varname, double value)", ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindDouble(QName varname, double value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindDouble(QName varname, double value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindDouble(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a float value.
     */
    public void bindFloat(javax.xml.namespace.QName varname, float value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindFloat(QName varname, float value)", new String[] {
                                ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindFloat(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindFloat(QName varname, float value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindFloat(QName varname, float value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindFloat(QName varname, float value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindFloat(varname, value);
        }
    }

    /**
     * Takes the same argument types as bindBase64Binary. The byte array is formatted by the same
     * toString(byte[]) overload, so the two records differ only in the method name string.
     */
    public void bindHexBinary(javax.xml.namespace.QName varname, byte[] value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindHexBinary(QName varname, byte[] value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindHexBinary(varname, value);
                String ret = null;
                this.exitMethodCall(logId,
                        "bindHexBinary(QName varname, byte[] value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId,
                        "bindHexBinary(QName varname, byte[] value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindHexBinary(QName varname, byte[] value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindHexBinary(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for an int value.
     */
    public void bindInt(javax.xml.namespace.QName varname, int value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId, "bindInt(QName varname, int value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindInt(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindInt(QName varname, int value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindInt(QName varname, int value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindInt(QName varname, int value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindInt(varname, value);
        }
    }

    /**
     * The item is passed to the delegate as the caller's object, with no spy wrapper around it.
     */
    public void bindItem(javax.xml.namespace.QName varname, XQItem item)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(item);
                this.enterMethodCall(logId,
                        "bindItem(QName varname, XQItem item)", new String[] {
                                ("varname : " + logparm_1),
                                ("item : " + logparm_2) });
                spyObj.bindItem(varname, item);
                String ret = null;
                this.exitMethodCall(logId, "bindItem(QName varname, XQItem item)",
                        ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindItem(QName varname, XQItem item)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindItem(QName varname, XQItem item)", rex);
                throw rex;
            }
        } else {
            spyObj.bindItem(varname, item);
        }
    }

    /**
     * The only binding with three parameters, so the entry record array holds three "name : value"
     * strings in declaration order.
     */
    public void bindLexicalValue(QName varname, String value, XQItemType type)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                String logparm_3 = toString(type);
                // The method-signature string must stay identical in the entry and in every exit
                // call, because it is the text that ties the records of one call together.
                this
                        .enterMethodCall(
                                logId,
                                "bindLexicalValue(QName varname, String value, XQItemType type)",
                                new String[] { ("varname : " + logparm_1),
                                        ("value : " + logparm_2),
                                        ("type : " + logparm_3) });
                spyObj.bindLexicalValue(varname, value, type);
                String ret = null;
                this
                        .exitMethodCall(logId,
                                "bindLexicalValue(QName varname, String value, XQItemType type)",
                                ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindLexicalValue(QName varname, String value, XQItemType type)",
                                ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindLexicalValue(QName varname, String value, XQItemType type)",
                                rex);
                throw rex;
            }
        } else {
            spyObj.bindLexicalValue(varname, value, type);
        }
    }

    /**
     * Same pattern as bindBoolean, for a long value.
     */
    public void bindLong(javax.xml.namespace.QName varname, long value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindLong(QName varname, long value)", new String[] {
                                ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindLong(varname, value);
                String ret = null;
                this
                        .exitMethodCall(logId,
                                "bindLong(QName varname, long value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId,
                        "bindLong(QName varname, long value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindLong(QName varname, long value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindLong(varname, value);
        }
    }

    /**
     * The DOM Node is formatted with toString(Node) for the record. The node itself is forwarded
     * unchanged.
     */
    public void bindNode(javax.xml.namespace.QName varname, Node node)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(node);
                this.enterMethodCall(logId,
                        "bindNode(QName varname, Node node)", new String[] {
                                ("varname : " + logparm_1), ("node : " + logparm_2) });
                spyObj.bindNode(varname, node);
                String ret = null;
                this.exitMethodCall(logId, "bindNode(QName varname, Node node)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindNode(QName varname, Node node)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindNode(QName varname, Node node)", rex);
                throw rex;
            }
        } else {
            spyObj.bindNode(varname, node);
        }
    }

    /**
     * Takes the same argument types as bindString. Only the method name string in the records
     * tells the two apart.
     */
    public void bindNotation(javax.xml.namespace.QName varname, String value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindNotation(QName varname, String value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindNotation(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindNotation(QName varname, String value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindNotation(QName varname, String value)",
                        ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindNotation(QName varname, String value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindNotation(varname, value);
        }
    }

    /**
     * The sequence is forwarded as the caller's object and is not wrapped.
     */
    public void bindSequence(javax.xml.namespace.QName varname,
            XQSequence seq) throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(seq);
                this.enterMethodCall(logId,
                        "bindSequence(QName varname, XQSequence seq)",
                        new String[] { ("varname : " + logparm_1),
                                ("seq : " + logparm_2) });
                spyObj.bindSequence(varname, seq);
                String ret = null;
                this.exitMethodCall(logId,
                        "bindSequence(QName varname, XQSequence seq)", ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindSequence(QName varname, XQSequence seq)",
                                ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindSequence(QName varname, XQSequence seq)",
                                rex);
                throw rex;
            }
        } else {
            spyObj.bindSequence(varname, seq);
        }
    }

    /**
     * Same pattern as bindBoolean, for a String value.
     */
    public void bindString(javax.xml.namespace.QName varname, String value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindString(QName varname, String value)", new String[] {
                                ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindString(varname, value);
                String ret = null;
                this
                        .exitMethodCall(logId,
                                "bindString(QName varname, String value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId,
                        "bindString(QName varname, String value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "bindString(QName varname, String value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindString(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a java.sql.Time value.
     */
    public void bindTime(javax.xml.namespace.QName varname, Time value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindTime(QName varname, Time value)", new String[] {
                                ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindTime(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindTime(QName varname, Time value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindTime(QName varname, Time value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindTime(QName varname, Time value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindTime(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a java.sql.Timestamp value.
     */
    public void bindTimestamp(javax.xml.namespace.QName varname, Timestamp value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId,
                        "bindTimestamp(QName varname, Timestamp value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindTimestamp(varname, value);
                String ret = null;
                this
                        .exitMethodCall(logId,
                                "bindTimestamp(QName varname, Timestamp value)",
                                ret);
            } catch (XQTypeException ex) {
                this
                        .exitMethodCall(logId,
                                "bindTimestamp(QName varname, Timestamp value)",
                                ex);
                throw ex;
            } catch (RuntimeException rex) {
                this
                        .exitMethodCall(logId,
                                "bindTimestamp(QName varname, Timestamp value)",
                                rex);
                throw rex;
            }
        } else {
            spyObj.bindTimestamp(varname, value);
        }
    }

    /**
     * Same pattern as bindBoolean, for a java.net.URI value.
     */
    public void bindURI(javax.xml.namespace.QName varname, URI value)
            throws XQTypeException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(varname);
                String logparm_2 = toString(value);
                this.enterMethodCall(logId, "bindURI(QName varname, URI value)",
                        new String[] { ("varname : " + logparm_1),
                                ("value : " + logparm_2) });
                spyObj.bindURI(varname, value);
                String ret = null;
                this.exitMethodCall(logId, "bindURI(QName varname, URI value)", ret);
            } catch (XQTypeException ex) {
                this.exitMethodCall(logId, "bindURI(QName varname, URI value)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "bindURI(QName varname, URI value)", rex);
                throw rex;
            }
        } else {
            spyObj.bindURI(varname, value);
        }
    }

    /**
     * No-argument methods use the two-argument enterMethodCall. XQException is caught here, rather
     * than XQTypeException, because that is what these methods declare.
     */
    public void cancel() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "cancel()");
                spyObj.cancel();
                String ret = null;
                this.exitMethodCall(logId, "cancel()", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "cancel()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "cancel()", rex);
                throw rex;
            }
        } else {
            spyObj.cancel();
        }
    }

    /**
     * Same no-argument pattern as cancel.
     */
    public void clearWarnings() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                String ret = null;
                this.exitMethodCall(logId, "clearWarnings()", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "clearWarnings()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "clearWarnings()", rex);
                throw rex;
            }
        } else {
            spyObj.clearWarnings();
        }
    }

    /**
     * Closing is forwarded like any other call. This wrapper keeps no closed flag of its own, so
     * isClosed always asks the delegate.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "close()");
                spyObj.close();
                String ret = null;
                this.exitMethodCall(logId, "close()", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "close()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "close()", rex);
                throw rex;
            }
        } else {
            spyObj.close();
        }
    }

    /**
     * Reader overloads differ from the String ones: the reader handed to the delegate is replaced
     * by a SpyReader that has this object as its parent.
     */
    public void executeCommand(Reader cmd) throws XQException {
        if (isLoggable()) {
            try {
                // Formatted before the reassignment below, so the entry record describes the
                // caller's own Reader, not the wrapper.
                String logparm_1 = toString(cmd);
                // Reassigning the parameter means the delegate reads the command through the
                // SpyReader. The caller's reader is reached only through that wrapper from here
                // on.
                cmd = new SpyReader(this, cmd);
                this.enterMethodCall(logId, "executeCommand(Reader cmd)",
                        "cmd : " + logparm_1);
                spyObj.executeCommand(cmd);
                String ret = null;
                this.exitMethodCall(logId, "executeCommand(Reader cmd)", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "executeCommand(Reader cmd)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "executeCommand(Reader cmd)", rex);
                throw rex;
            }
        } else {
            // With logging off, the caller's Reader goes to the delegate unwrapped.
            spyObj.executeCommand(cmd);
        }
    }

    /**
     * String form of executeCommand. No wrapping is needed, so it follows the plain
     * single-argument pattern.
     */
    public void executeCommand(String cmd) throws XQException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(cmd);
                this.enterMethodCall(logId, "executeCommand(String cmd)",
                        "cmd : " + logparm_1);
                spyObj.executeCommand(cmd);
                String ret = null;
                this.exitMethodCall(logId, "executeCommand(String cmd)", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "executeCommand(String cmd)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "executeCommand(String cmd)", rex);
                throw rex;
            }
        } else {
            spyObj.executeCommand(cmd);
        }
    }

    /**
     * The delegate's result sequence is wrapped only on the logging path, so calls made later on
     * that result can also be recorded. A result obtained while logging was off stays unwrapped
     * for its whole life.
     */
    public XQResultSequence executeQuery(Reader query) throws XQException {
        if (isLoggable()) {
            try {
                // As in executeCommand(Reader), the caller's Reader is described before it is
                // swapped for the SpyReader wrapper.
                String logparm_1 = toString(query);
                query = new SpyReader(this, query);
                this.enterMethodCall(logId, "executeQuery(Reader query)",
                        "query : " + logparm_1);
                // The wrapper is built only after the delegate returns. If executeQuery throws, no
                // SpyXQResultSequence is created and the catch blocks record the exception
                // instead.
                SpyXQResultSequence ret = new SpyXQResultSequence(this, spyObj
                        .executeQuery(query));
                // The exit record holds the wrapper's string form, not the delegate result's.
                String retString = toString(ret);
                this.exitMethodCall(logId, "executeQuery(Reader query)", retString);
                return ret;

            } catch (XQException ex) {
                this.exitMethodCall(logId, "executeQuery(Reader query)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "executeQuery(Reader query)", rex);
                throw rex;
            }

        } else {
            // The raw delegate result is returned here. The return type is the XQResultSequence
            // interface, so either kind of object satisfies callers.
            return spyObj.executeQuery(query);
        }
    }

    /**
     * Same wrapping of the result as the Reader overload, but the query text is forwarded as-is
     * because a String needs no spy.
     */
    public XQResultSequence executeQuery(String query) throws XQException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(query);
                this.enterMethodCall(logId, "executeQuery(String query)",
                        "query : " + logparm_1);
                SpyXQResultSequence ret = new SpyXQResultSequence(this, spyObj
                        .executeQuery(query));
                String retString = toString(ret);
                this.exitMethodCall(logId, "executeQuery(String query)", retString);
                return ret;
            } catch (XQException ex) {
                this.exitMethodCall(logId, "executeQuery(String query)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "executeQuery(String query)", rex);
                throw rex;
            }

        } else {
            // Unwrapped result when logging is off, as in the Reader overload.
            return spyObj.executeQuery(query);
        }
    }

    /**
     * Getters log the value returned by the delegate as the exit record, via the matching toString
     * overload. The TimeZone itself goes back to the caller unchanged.
     */
    public java.util.TimeZone getImplicitTimeZone() {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "getImplicitTimeZone()");
                java.util.TimeZone ret = spyObj.getImplicitTimeZone();
                String retString = toString(ret);
                this.exitMethodCall(logId, "getImplicitTimeZone()", retString);
                return ret;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "getImplicitTimeZone()", rex);
                throw rex;
            }

        } else {
            return spyObj.getImplicitTimeZone();
        }
    }

    /**
     * The int result is logged through toString(int) and returned unchanged. What the number
     * encodes is up to the delegate.
     */
    public int getQueryLanguageTypeAndVersion() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "getQueryLanguageTypeAndVersion()");
                int ret = spyObj.getQueryLanguageTypeAndVersion();
                String retString = toString(ret);
                this
                        .exitMethodCall(logId,
                                "getQueryLanguageTypeAndVersion()", retString);
                return ret;
            } catch (XQException ex) {
                this.exitMethodCall(logId,
                        "getQueryLanguageTypeAndVersion()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "getQueryLanguageTypeAndVersion()", rex);
                throw rex;
            }

        } else {
            return spyObj.getQueryLanguageTypeAndVersion();
        }
    }

    /**
     * Same getter pattern as getQueryLanguageTypeAndVersion. The timeout is read from the delegate
     * each time and never cached here.
     */
    public int getQueryTimeout() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "getQueryTimeout()");
                int ret = spyObj.getQueryTimeout();
                String retString = toString(ret);
                this.exitMethodCall(logId, "getQueryTimeout()", retString);
                return ret;
            } catch (XQException ex) {
                this.exitMethodCall(logId, "getQueryTimeout()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "getQueryTimeout()", rex);
                throw rex;
            }

        } else {
            return spyObj.getQueryTimeout();
        }
    }

    /**
     * Unlike executeQuery results, the returned warning is passed back without a spy wrapper.
     */
    public XQWarning getWarnings() throws XQException {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "getWarnings()");
                // Fetched before formatting, so a RuntimeException raised by the formatter is
                // recorded by the handler below even though the delegate call itself succeeded.
                XQWarning ret = spyObj.getWarnings();
                String retString = toString(ret);
                this.exitMethodCall(logId, "getWarnings()", retString);
                return ret;
            } catch (XQException ex) {
                this.exitMethodCall(logId, "getWarnings()", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "getWarnings()", rex);
                throw rex;
            }

        } else {
            return spyObj.getWarnings();
        }
    }

    /**
     * Only a RuntimeException can reach the handler, because isClosed declares no checked
     * exception.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                this.enterMethodCall(logId, "isClosed()");
                boolean ret = spyObj.isClosed();
                String retString = toString(ret);
                this.exitMethodCall(logId, "isClosed()", retString);
                return ret;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "isClosed()", rex);
                throw rex;
            }

        } else {
            return spyObj.isClosed();
        }
    }

    /**
     * The time zone is logged and forwarded. This wrapper keeps no copy of it, so
     * getImplicitTimeZone reads it back from the delegate.
     */
    public void setImplicitTimeZone(java.util.TimeZone implicitTimeZone) {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(implicitTimeZone);
                this.enterMethodCall(logId,
                        "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : "
                                + logparm_1);
                spyObj.setImplicitTimeZone(implicitTimeZone);
                String ret = null;
                this.exitMethodCall(logId,
                        "setImplicitTimeZone(TimeZone implicitTimeZone)", ret);
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId,
                        "setImplicitTimeZone(TimeZone implicitTimeZone)", rex);
                throw rex;
            }
        } else {
            spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    /**
     * The seconds value is passed through without range checks here. Any rejection comes from the
     * delegate as an XQException, which is recorded and rethrown.
     */
    public void setQueryTimeout(int seconds) throws XQException {
        if (isLoggable()) {
            try {
                String logparm_1 = toString(seconds);
                this.enterMethodCall(logId, "setQueryTimeout(int seconds)",
                        "seconds : " + logparm_1);
                spyObj.setQueryTimeout(seconds);
                String ret = null;
                this.exitMethodCall(logId, "setQueryTimeout(int seconds)", ret);
            } catch (XQException ex) {
                this.exitMethodCall(logId, "setQueryTimeout(int seconds)", ex);
                throw ex;
            } catch (RuntimeException rex) {
                this.exitMethodCall(logId, "setQueryTimeout(int seconds)", rex);
                throw rex;
            }
        } else {
            spyObj.setQueryTimeout(seconds);
        }
    }

    /**
     * Final and returning only logId, so anywhere this wrapper is formatted as a parent or
     * argument it shows its numbered label rather than the delegate's string form.
     */
    public final String toString() {
        return logId;
    }

}
