/*
 * Wraps an XQConnection so that calls made through it can be traced by the Logger base class
 * before and after they reach the wrapped connection. Each XQConnection method here first asks
 * isLoggable(). When the answer is no, the call goes straight to the delegate and its raw result
 * is returned. When it is yes, the arguments are turned into strings, enterMethodCall receives
 * them with this connection's label and the method signature, the delegate runs, and
 * exitMethodCall receives either the formatted result or the thrown exception, which is then
 * rethrown. Expressions, items, item and sequence types, cached sequences and metadata created on
 * that branch come back inside Spy wrappers whose parent logger is this connection. Each instance
 * takes its label from a class-wide counter, and toString returns that label.
 */
package com.ellefen.xquery.spy.ddxq2;

/**
 * Declared as both an XQConnection and an ExtEmbeddedConnection, but it holds its delegate only as
 * an XQConnection. The one ExtEmbeddedConnection method, unlock, reaches the delegate through a
 * cast. Every XQConnection method instead follows the two-branch isLoggable pattern, and the
 * logging branch of each one records entry and exit under logId.
 */
public class SpyXQConnection extends com.ellefen.xquery.spy.ddxq2.Logger implements com.ellefen.xquery.XQConnection, com.ellefen.xquery.ExtEmbeddedConnection {


    /**
     * The wrapped connection that does the real work, called exactly once per forwarded method on
     * either branch. It is assigned only in the two constructors, and nothing here checks it for
     * null. A null delegate therefore shows up as a NullPointerException at the first forwarded
     * call. On the logging branch that exception is caught as a RuntimeException and passed to
     * exitMethodCall before it is rethrown.
     */
    private com.ellefen.xquery.XQConnection spyObj;
    /**
     * Label passed as the first argument to every enterMethodCall and exitMethodCall, so all
     * records from one connection can be matched up. It is built once in a constructor from the
     * counter, giving "XQConnection(0)" for the first instance created in the class loader,
     * "XQConnection(1)" for the second, and so on.
     */
    private final String logId;

    /**
     * Next number to hand out. Because it is static, the sequence is shared by all SpyXQConnection
     * instances in the class loader, and nothing here resets it when a connection closes. After
     * Integer.MAX_VALUE ids the post-increment overflows silently, and later labels carry negative
     * numbers.
     */
    private static int curId = 0;

    /**
     * Returns the current value and then advances it, so the first call yields 0 and leaves curId
     * at 1. Being static synchronized, it locks on the class object. Two threads constructing
     * connections at the same moment therefore cannot read the same value and end up sharing a
     * label.
     */
    private static synchronized int nextId() {
        return curId++;
    }

    /**
     * Package-private, so only code in this package can attach a connection to an existing Logger
     * parent. The parent goes to the Logger base constructor, which must run first as Java
     * requires. The label and the delegate are set afterwards.
     */
    SpyXQConnection(com.ellefen.xquery.spy.ddxq2.Logger parent, com.ellefen.xquery.XQConnection spyObj) {
        super(parent);
        // The id is drawn once and never reassigned, so concurrent construction of other
        // connections cannot change this instance's number later.
        logId = "XQConnection(" + nextId() + ")";
        this.spyObj = spyObj;
    }

    // Methods of XQConnection

    public void bindBase64Binary(
        javax.xml.namespace.QName parm1, 
        byte[] parm2
    ) throws com.ellefen.xquery.XQTypeException {

        // isLoggable is consulted once per call, so a change in loggability takes effect from the
        // next call, and a call already under way finishes on the branch it chose. Every
        // XQConnection method below repeats this shape.
        if (isLoggable()) {
            // Argument formatting sits inside the try. A RuntimeException thrown while turning an
            // argument into a string is therefore caught, passed to exitMethodCall and rethrown.
            // In that case enterMethodCall has not yet run and the delegate is never called.
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                // Each entry is a parameter name, a colon and the formatted value. The names
                // follow the signature string, varname and value, not the parm1 and parm2 variable
                // names, so log readers see the interface's parameter names in signature order.
                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", parms);
                // The delegate receives the caller's original arguments, not the formatted
                // strings. Formatting only feeds the log and never alters what gets bound.
                spyObj.bindBase64Binary(parm1,parm2);
                // A void call has no result, so null is logged as its outcome. Declaring the local
                // as String makes the next call resolve to the exitMethodCall overload that takes
                // a formatted result rather than the one taking an exception, which a bare null
                // literal could not select.
                String result = (String)null;
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
                // Rethrowing the same object keeps the delegate's exception type, message and
                // stack trace intact. Callers see the same failure they would see without the
                // wrapper.
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
                throw e;
            }
        } else {
            // With logging off, no arguments are formatted. The only cost over a direct call is
            // the isLoggable check and this one forwarding call.
            spyObj.bindBase64Binary(parm1,parm2);
        }

    }

    public void bindBoolean(
        javax.xml.namespace.QName parm1, 
        boolean parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The boolean is passed as a primitive. The toString overload that formats it is
                // chosen at compile time from the argument's static type, and each bind method
                // formats its value through the overload matching its own parameter type.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindBoolean(QName varname, boolean value)", parms);
                spyObj.bindBoolean(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
                throw e;
            }
        } else {
            spyObj.bindBoolean(parm1,parm2);
        }

    }

    public void bindByte(
        javax.xml.namespace.QName parm1, 
        byte parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The byte is formatted as given, and the delegate receives the same unconverted
                // byte, so tracing cannot change the bound value.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindByte(QName varname, byte value)", parms);
                spyObj.bindByte(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindByte(QName varname, byte value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
                throw e;
            }
        } else {
            spyObj.bindByte(parm1,parm2);
        }

    }

    public void bindContextItem(
        com.ellefen.xquery.XQItem parm1
    ) {

        // Unlike the bind methods that take a variable name, this one declares no checked
        // exception. Its logging branch therefore has a single catch, for runtime exceptions only.
        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // With one parameter, a single String is passed instead of a one-element array.
                // The two shapes select different enterMethodCall overloads.
                String parms = "contextitem : "+_parm1;
                enterMethodCall(logId, "bindContextItem(XQItem contextitem)", parms);
                spyObj.bindContextItem(parm1);
                String result = (String)null;
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", result);
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", e);
                throw e;
            }
        } else {
            spyObj.bindContextItem(parm1);
        }

    }

    public void bindDecimal(
        javax.xml.namespace.QName parm1, 
        java.math.BigDecimal parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // A null BigDecimal is still formatted and then forwarded. Whether the delegate
                // accepts it is up to the delegate; this wrapper does not check it.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", parms);
                spyObj.bindDecimal(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
                throw e;
            }
        } else {
            spyObj.bindDecimal(parm1,parm2);
        }

    }

    public void bindDouble(
        javax.xml.namespace.QName parm1, 
        double parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The double is forwarded exactly as received, NaN and infinities included. Only
                // its string form goes into the log.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindDouble(QName varname, double value)", parms);
                spyObj.bindDouble(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindDouble(QName varname, double value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
                throw e;
            }
        } else {
            spyObj.bindDouble(parm1,parm2);
        }

    }

    public void bindFloat(
        javax.xml.namespace.QName parm1, 
        float parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindFloat(QName varname, float value)", parms);
                spyObj.bindFloat(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindFloat(QName varname, float value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
                throw e;
            }
        } else {
            spyObj.bindFloat(parm1,parm2);
        }

    }

    public void bindHexBinary(
        javax.xml.namespace.QName parm1, 
        byte[] parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The array is formatted before the delegate sees it. The log therefore reflects
                // the contents as they were when the call began, and the delegate receives the
                // caller's own array object rather than a copy.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", parms);
                spyObj.bindHexBinary(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
                throw e;
            }
        } else {
            spyObj.bindHexBinary(parm1,parm2);
        }

    }

    public void bindInt(
        javax.xml.namespace.QName parm1, 
        int parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindInt(QName varname, int value)", parms);
                spyObj.bindInt(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindInt(QName varname, int value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);
                throw e;
            }
        } else {
            spyObj.bindInt(parm1,parm2);
        }

    }

    public void bindItem(
        javax.xml.namespace.QName parm1, 
        com.ellefen.xquery.XQItem parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The item is formatted before binding. If the delegate then rejects it with an
                // XQTypeException, the rejected item still appears in the entry record, ahead of
                // the exception in the exit record.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "item : "+_parm2};
                enterMethodCall(logId, "bindItem(QName varname, XQItem item)", parms);
                spyObj.bindItem(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
                throw e;
            }
        } else {
            spyObj.bindItem(parm1,parm2);
        }

    }

    public void bindLexicalValue(
        javax.xml.namespace.QName parm1, 
        java.lang.String parm2, 
        com.ellefen.xquery.XQItemType parm3
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);
                String _parm3 = toString(parm3);

                // Three parameters give a three-element array in signature order: variable name,
                // lexical string, then target item type.
                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2, "type : "+_parm3};
                enterMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", parms);
                spyObj.bindLexicalValue(parm1,parm2,parm3);
                String result = (String)null;
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
                throw e;
            }
        } else {
            spyObj.bindLexicalValue(parm1,parm2,parm3);
        }

    }

    public void bindLong(
        javax.xml.namespace.QName parm1, 
        long parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindLong(QName varname, long value)", parms);
                spyObj.bindLong(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindLong(QName varname, long value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);
                throw e;
            }
        } else {
            spyObj.bindLong(parm1,parm2);
        }

    }

    public void bindNode(
        javax.xml.namespace.QName parm1, 
        org.w3c.dom.Node parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The DOM node is forwarded as the same object after formatting, not as a copy or
                // a wrapper.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "node : "+_parm2};
                enterMethodCall(logId, "bindNode(QName varname, Node node)", parms);
                spyObj.bindNode(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindNode(QName varname, Node node)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
                throw e;
            }
        } else {
            spyObj.bindNode(parm1,parm2);
        }

    }

    public void bindNotation(
        javax.xml.namespace.QName parm1, 
        java.lang.String parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindNotation(QName varname, String value)", parms);
                spyObj.bindNotation(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindNotation(QName varname, String value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
                throw e;
            }
        } else {
            spyObj.bindNotation(parm1,parm2);
        }

    }

    public void bindSequence(
        javax.xml.namespace.QName parm1, 
        com.ellefen.xquery.XQSequence parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The delegate receives the caller's original sequence object, not a Spy wrapper.
                // Reads the delegate makes from it are therefore not traced by this class, unlike
                // the Reader handed to prepareExpression below.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "seq : "+_parm2};
                enterMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", parms);
                spyObj.bindSequence(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
                throw e;
            }
        } else {
            spyObj.bindSequence(parm1,parm2);
        }

    }

    public void bindString(
        javax.xml.namespace.QName parm1, 
        java.lang.String parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindString(QName varname, String value)", parms);
                spyObj.bindString(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindString(QName varname, String value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);
                throw e;
            }
        } else {
            spyObj.bindString(parm1,parm2);
        }

    }

    public void bindTime(
        javax.xml.namespace.QName parm1, 
        java.sql.Time parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The java.sql.Time value is forwarded as given, with no time zone adjustment made
                // in this class.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindTime(QName varname, Time value)", parms);
                spyObj.bindTime(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindTime(QName varname, Time value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
                throw e;
            }
        } else {
            spyObj.bindTime(parm1,parm2);
        }

    }

    public void bindTimestamp(
        javax.xml.namespace.QName parm1, 
        java.sql.Timestamp parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // As with Time, the Timestamp reaches the delegate unchanged, so any nanosecond
                // part it carries is left for the delegate to handle.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", parms);
                spyObj.bindTimestamp(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
                throw e;
            }
        } else {
            spyObj.bindTimestamp(parm1,parm2);
        }

    }

    public void bindURI(
        javax.xml.namespace.QName parm1, 
        java.net.URI parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                // The URI is formatted and forwarded as the same object.
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"varname : "+_parm1, "value : "+_parm2};
                enterMethodCall(logId, "bindURI(QName varname, URI value)", parms);
                spyObj.bindURI(parm1,parm2);
                String result = (String)null;
                exitMethodCall(logId, "bindURI(QName varname, URI value)", result);
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
                throw e;
            }
        } else {
            spyObj.bindURI(parm1,parm2);
        }

    }

    public void clearWarnings() throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                // With no parameters, enterMethodCall receives only the label and the signature.
                // That is a third overload, distinct from the ones taking a String or a String
                // array.
                enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                String result = (String)null;
                exitMethodCall(logId, "clearWarnings()", result);
            } catch (com.ellefen.xquery.XQException e) {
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

    public void close() throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                // Closing is traced like any other call. The wrapper keeps no closed flag of its
                // own, so isClosed reports only the delegate's state, and later calls on this
                // wrapper are still forwarded to the delegate.
                enterMethodCall(logId, "close()");
                spyObj.close();
                String result = (String)null;
                exitMethodCall(logId, "close()", result);
            } catch (com.ellefen.xquery.XQException e) {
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

    public void commit() throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                // If the delegate's commit fails, the XQException is logged as the outcome and
                // rethrown. This method does not call rollback itself, so recovery stays with the
                // caller.
                enterMethodCall(logId, "commit()");
                spyObj.commit();
                String result = (String)null;
                exitMethodCall(logId, "commit()", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "commit()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "commit()", e);
                throw e;
            }
        } else {
            spyObj.commit();
        }

    }

    public com.ellefen.xquery.XQCachedSequence createCachedSequence() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "createCachedSequence()");
                // The delegate's sequence is wrapped in a SpyXQCachedSequence with this connection
                // as its parent, so calls on it can be traced as well. Wrapping happens only on
                // this branch, so a sequence created while logging is off stays unwrapped for its
                // whole life.
                SpyXQCachedSequence result = new SpyXQCachedSequence(this, spyObj.createCachedSequence());
                String _result = toString(result);
                exitMethodCall(logId, "createCachedSequence()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createCachedSequence()", e);
                throw e;
            }
        } else {
            // Returns the raw delegate sequence. The concrete type callers get depends on
            // isLoggable at creation time, so they can rely only on the XQCachedSequence
            // interface.
            return spyObj.createCachedSequence();
        }

    }

    public com.ellefen.xquery.XQCachedSequence createCachedSequence(com.ellefen.xquery.XQSequenceType parm1) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "seqtype : "+_parm1;
                enterMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", parms);
                // If seqtype came from createSequenceType while logging was on, it is a
                // SpyXQSequenceType. The delegate receives that wrapper unchanged, since nothing
                // here unwraps arguments.
                SpyXQCachedSequence result = new SpyXQCachedSequence(this, spyObj.createCachedSequence(parm1));
                String _result = toString(result);
                exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", e);
                throw e;
            }
        } else {
            return spyObj.createCachedSequence(parm1);
        }

    }

    public com.ellefen.xquery.XQExpression createExpression()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "createExpression()");
                // The new expression is wrapped with this connection as parent, so work done
                // through it is reported by its own Spy wrapper rather than by this class.
                SpyXQExpression result = new SpyXQExpression(this, spyObj.createExpression());
                String _result = toString(result);
                exitMethodCall(logId, "createExpression()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "createExpression()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createExpression()", e);
                throw e;
            }
        } else {
            return spyObj.createExpression();
        }

    }

    public com.ellefen.xquery.XQCachedItem createItem(com.ellefen.xquery.XQItem parm1)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "item : "+_parm1;
                enterMethodCall(logId, "createItem(XQItem item)", parms);
                // The returned item is wrapped in SpyXQCachedItem. The input item is forwarded as
                // given, so an item that is itself a wrapper from this package reaches the
                // delegate still wrapped.
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItem(parm1));
                String _result = toString(result);
                exitMethodCall(logId, "createItem(XQItem item)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "createItem(XQItem item)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItem(XQItem item)", e);
                throw e;
            }
        } else {
            return spyObj.createItem(parm1);
        }

    }

    public com.ellefen.xquery.XQCachedItem createItemFromByte(
        byte[] parm1, 
        com.ellefen.xquery.XQItemType parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                // The raw byte array and its target type are both logged before conversion. A
                // failed conversion therefore leaves the offending input next to the
                // XQTypeException in the record.
                String[] parms = new String[]{"bytes : "+_parm1, "type : "+_parm2};
                enterMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", parms);
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItemFromByte(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", _result);
                return result;
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.createItemFromByte(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQCachedItem createItemFromDate(
        java.util.Calendar parm1, 
        com.ellefen.xquery.XQItemType parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"date : "+_parm1, "type : "+_parm2};
                enterMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", parms);
                // The Calendar is forwarded as the same object; any conversion it needs to reach
                // the requested item type is left to the delegate.
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItemFromDate(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", _result);
                return result;
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.createItemFromDate(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQCachedItem createItemFromInt(
        int parm1, 
        com.ellefen.xquery.XQItemType parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"intval : "+_parm1, "type : "+_parm2};
                enterMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", parms);
                // Both the int and its target type are captured before the delegate converts them,
                // so an out-of-range value and the type it was meant for sit next to the resulting
                // XQTypeException.
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItemFromInt(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", _result);
                return result;
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.createItemFromInt(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQCachedItem createItemFromLong(
        long parm1, 
        com.ellefen.xquery.XQItemType parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"longval : "+_parm1, "type : "+_parm2};
                enterMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", parms);
                // Mirrors createItemFromInt but with a long, which is formatted through the long
                // overload of toString.
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItemFromLong(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", _result);
                return result;
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.createItemFromLong(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQCachedItem createItemFromString(
        java.lang.String parm1, 
        com.ellefen.xquery.XQItemType parm2
    ) throws com.ellefen.xquery.XQTypeException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"strval : "+_parm1, "type : "+_parm2};
                enterMethodCall(logId, "createItemFromString(String strval, XQItemType type)", parms);
                // The string value is formatted as given, before any parsing against the item
                // type, so a value that fails to parse still appears in the log as the caller
                // supplied it.
                SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj.createItemFromString(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", _result);
                return result;
            } catch (com.ellefen.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", e);
                throw e;
            }
        } else {
            return spyObj.createItemFromString(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQItemType createItemType(int parm1, javax.xml.namespace.QName parm2, javax.xml.namespace.QName[] parm3, boolean parm4, boolean parm5)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);
                String _parm3 = toString(parm3);
                String _parm4 = toString(parm4);
                String _parm5 = toString(parm5);

                // The five entries follow signature order. The two boolean flags go through the
                // boolean formatter and the context path through the QName array formatter, each
                // chosen by static type.
                String[] parms = new String[]{"itemtype : "+_parm1, "nodename : "+_parm2, "context_path : "+_parm3, "firstQNameIsType : "+_parm4, "nillable : "+_parm5};
                enterMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", parms);
                // The created type is wrapped in SpyXQItemType, a different object from the one
                // the delegate returned. Passing it back into bind or create calls hands the
                // wrapper, not the original, to the delegate.
                SpyXQItemType result = new SpyXQItemType(this, spyObj.createItemType(parm1,parm2,parm3,parm4,parm5));
                String _result = toString(result);
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", e);
                throw e;
            }
        } else {
            return spyObj.createItemType(parm1,parm2,parm3,parm4,parm5);
        }

    }

    public com.ellefen.xquery.XQItemType createItemType(int parm1, javax.xml.namespace.QName parm2, javax.xml.namespace.QName parm3, boolean parm4)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);
                String _parm3 = toString(parm3);
                String _parm4 = toString(parm4);

                // This overload takes a single type name where the other takes a QName array for
                // the context path, so its log lists four entries instead of five.
                String[] parms = new String[]{"itemtype : "+_parm1, "nodename : "+_parm2, "typename : "+_parm3, "nillable : "+_parm4};
                enterMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", parms);
                SpyXQItemType result = new SpyXQItemType(this, spyObj.createItemType(parm1,parm2,parm3,parm4));
                String _result = toString(result);
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", e);
                throw e;
            }
        } else {
            return spyObj.createItemType(parm1,parm2,parm3,parm4);
        }

    }

    public com.ellefen.xquery.XQSequenceType createSequenceType(
        javax.xml.namespace.QName parm1, 
        int parm2
    ) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                // The occurrence code is formatted with the plain int formatter. The log therefore
                // shows the bare number, unlike validation mode, space policy and language type,
                // which have their own helpers below.
                String[] parms = new String[]{"name : "+_parm1, "occurence : "+_parm2};
                enterMethodCall(logId, "createSequenceType(QName name, int occurence)", parms);
                SpyXQSequenceType result = new SpyXQSequenceType(this, spyObj.createSequenceType(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createSequenceType(QName name, int occurence)", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createSequenceType(QName name, int occurence)", e);
                throw e;
            }
        } else {
            return spyObj.createSequenceType(parm1,parm2);
        }

    }

    public com.ellefen.xquery.XQSequenceType createSequenceType(
        com.ellefen.xquery.XQItemType parm1, 
        int parm2
    ) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);
                String _parm2 = toString(parm2);

                String[] parms = new String[]{"item : "+_parm1, "occurence : "+_parm2};
                enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", parms);
                // Wrapped the same way as the QName overload, so both forms of sequence type come
                // back as SpyXQSequenceType on this branch.
                SpyXQSequenceType result = new SpyXQSequenceType(this, spyObj.createSequenceType(parm1,parm2));
                String _result = toString(result);
                exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
                throw e;
            }
        } else {
            return spyObj.createSequenceType(parm1,parm2);
        }

    }

    public java.lang.String getBaseURI() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseURI()");
                // Getters log the value after the delegate answers. A null return is formatted by
                // the helper and still returned to the caller as null.
                java.lang.String result = spyObj.getBaseURI();
                String _result = toString(result);
                exitMethodCall(logId, "getBaseURI()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBaseURI()", e);
                throw e;
            }
        } else {
            return spyObj.getBaseURI();
        }

    }

    public int getDefaultCollation() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultCollation()");
                int result = spyObj.getDefaultCollation();
                // The collation int is logged with the generic formatter and returned unchanged.
                String _result = toString(result);
                exitMethodCall(logId, "getDefaultCollation()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultCollation()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultCollation();
        }

    }

    public java.lang.String getDefaultElementTypeNamespace() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultElementTypeNamespace()");
                // The namespace string is returned exactly as the delegate gave it; only its
                // formatted copy goes to the log.
                java.lang.String result = spyObj.getDefaultElementTypeNamespace();
                String _result = toString(result);
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultElementTypeNamespace();
        }

    }

    public java.lang.String getDefaultFunctionNamespace() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultFunctionNamespace()");
                // Same pattern as the element type namespace getter, but for the function
                // namespace.
                java.lang.String result = spyObj.getDefaultFunctionNamespace();
                String _result = toString(result);
                exitMethodCall(logId, "getDefaultFunctionNamespace()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultFunctionNamespace();
        }

    }

    public int getDefaultValidationMode() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultValidationMode()");
                int result = spyObj.getDefaultValidationMode();
                // Uses validationAsString rather than the generic int formatter. Only the log text
                // differs; the caller receives the unchanged int.
                String _result = validationAsString(result);
                exitMethodCall(logId, "getDefaultValidationMode()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultValidationMode()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultValidationMode();
        }

    }

    public int getDefaultXMLSpacePolicy() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultXMLSpacePolicy()");
                int result = spyObj.getDefaultXMLSpacePolicy();
                // Formatted with xmlSpaceAsString, the dedicated helper for space policy values.
                // The returned int is untouched.
                String _result = xmlSpaceAsString(result);
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultXMLSpacePolicy();
        }

    }

    public int getHoldability()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getHoldability()");
                int result = spyObj.getHoldability();
                // Holdability, like scrollability and updatability, is logged with the generic int
                // formatter, both when read here and when set below.
                String _result = toString(result);
                exitMethodCall(logId, "getHoldability()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getHoldability()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getHoldability()", e);
                throw e;
            }
        } else {
            return spyObj.getHoldability();
        }

    }

    public java.util.TimeZone getImplicitTimeZone() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getImplicitTimeZone()");
                // The TimeZone is returned as the same object the delegate handed out, not a copy.
                java.util.TimeZone result = spyObj.getImplicitTimeZone();
                String _result = toString(result);
                exitMethodCall(logId, "getImplicitTimeZone()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getImplicitTimeZone()", e);
                throw e;
            }
        } else {
            return spyObj.getImplicitTimeZone();
        }

    }

    public java.lang.String[] getInScopeNamespacePrefixes() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getInScopeNamespacePrefixes()");
                // The array is formatted and then returned as the same object. A caller that
                // modifies its elements is modifying the array the delegate returned.
                java.lang.String[] result = spyObj.getInScopeNamespacePrefixes();
                String _result = toString(result);
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", e);
                throw e;
            }
        } else {
            return spyObj.getInScopeNamespacePrefixes();
        }

    }

    public com.ellefen.xquery.XQMetaData getMetaData()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getMetaData()");
                // A new SpyXQMetaData is built on every call. Two calls therefore return two
                // distinct wrapper objects, even if the delegate hands back the same metadata
                // object both times.
                SpyXQMetaData result = new SpyXQMetaData(this, spyObj.getMetaData());
                String _result = toString(result);
                exitMethodCall(logId, "getMetaData()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getMetaData()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getMetaData()", e);
                throw e;
            }
        } else {
            return spyObj.getMetaData();
        }

    }

    public java.lang.String getMetaDataProperty(java.lang.String parm1)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // The key is logged before the lookup, so an unsupported key shows up in the entry
                // record ahead of the XQException the delegate raises.
                String parms = "key : "+_parm1;
                enterMethodCall(logId, "getMetaDataProperty(String key)", parms);
                java.lang.String result = spyObj.getMetaDataProperty(parm1);
                String _result = toString(result);
                exitMethodCall(logId, "getMetaDataProperty(String key)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getMetaDataProperty(String key)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getMetaDataProperty(String key)", e);
                throw e;
            }
        } else {
            return spyObj.getMetaDataProperty(parm1);
        }

    }

    public java.lang.String getNamespaceURI(java.lang.String parm1) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // The prefix is logged before the lookup, so an unbound prefix appears next to
                // whatever result or runtime exception the delegate produces.
                String parms = "prefix : "+_parm1;
                enterMethodCall(logId, "getNamespaceURI(String prefix)", parms);
                java.lang.String result = spyObj.getNamespaceURI(parm1);
                String _result = toString(result);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceURI(parm1);
        }

    }

    public int getQueryLanguageTypeAndVersion()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryLanguageTypeAndVersion()");
                int result = spyObj.getQueryLanguageTypeAndVersion();
                // Uses langTypeAsString, the same helper setQueryLanguageAndVersion applies to its
                // argument, so a value that is set and then read back is logged in the same form.
                String _result = langTypeAsString(result);
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", e);
                throw e;
            }
        } else {
            return spyObj.getQueryLanguageTypeAndVersion();
        }

    }

    public int getScrollability()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getScrollability()");
                // The scrollability int is returned unchanged after being formatted with the
                // generic int helper.
                int result = spyObj.getScrollability();
                String _result = toString(result);
                exitMethodCall(logId, "getScrollability()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getScrollability()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getScrollability()", e);
                throw e;
            }
        } else {
            return spyObj.getScrollability();
        }

    }

    public javax.xml.namespace.QName[] getStaticInScopeVariableNames() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getStaticInScopeVariableNames()");
                // The QName array is returned as the same object after its contents are formatted
                // for the log.
                javax.xml.namespace.QName[] result = spyObj.getStaticInScopeVariableNames();
                String _result = toString(result);
                exitMethodCall(logId, "getStaticInScopeVariableNames()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getStaticInScopeVariableNames()", e);
                throw e;
            }
        } else {
            return spyObj.getStaticInScopeVariableNames();
        }

    }

    public com.ellefen.xquery.XQSequenceType getStaticInScopeVariableType(javax.xml.namespace.QName parm1) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "varname : "+_parm1;
                enterMethodCall(logId, "getStaticInScopeVariableType(QName varname)", parms);
                // The result is wrapped without any check. On a normal return this branch
                // therefore hands back a SpyXQSequenceType, whereas the other branch returns the
                // delegate's value as it is.
                SpyXQSequenceType result = new SpyXQSequenceType(this, spyObj.getStaticInScopeVariableType(parm1));
                String _result = toString(result);
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", e);
                throw e;
            }
        } else {
            return spyObj.getStaticInScopeVariableType(parm1);
        }

    }

    public java.lang.String[] getSupportedMetaDataPropertyNames()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getSupportedMetaDataPropertyNames()");
                // Property names are formatted as a String array and the delegate's array is
                // returned unchanged.
                java.lang.String[] result = spyObj.getSupportedMetaDataPropertyNames();
                String _result = toString(result);
                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", e);
                throw e;
            }
        } else {
            return spyObj.getSupportedMetaDataPropertyNames();
        }

    }

    public int getUpdatability()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getUpdatability()");
                // Logged with the generic int formatter and returned unchanged, matching the
                // setter's formatting.
                int result = spyObj.getUpdatability();
                String _result = toString(result);
                exitMethodCall(logId, "getUpdatability()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "getUpdatability()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getUpdatability()", e);
                throw e;
            }
        } else {
            return spyObj.getUpdatability();
        }

    }

    public com.ellefen.xquery.XQWarning getWarnings()  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getWarnings()");
                // The warning is returned unwrapped, unlike metadata and type objects, so calls
                // made on it are not traced by this wrapper.
                com.ellefen.xquery.XQWarning result = spyObj.getWarnings();
                String _result = toString(result);
                exitMethodCall(logId, "getWarnings()", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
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

    public boolean isClosed() {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                // Reports the delegate's state only, since this wrapper tracks no closed state of
                // its own.
                boolean result = spyObj.isClosed();
                String _result = toString(result);
                exitMethodCall(logId, "isClosed()", _result);
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "isClosed()", e);
                throw e;
            }
        } else {
            return spyObj.isClosed();
        }

    }

    public com.ellefen.xquery.XQPreparedExpression prepareExpression(java.io.Reader parm1)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                // The Reader is formatted before it is wrapped, so the logged argument describes
                // the caller's own reader rather than the SpyReader built on the next line.
                String _parm1 = toString(parm1);
                // On this branch the delegate receives a SpyReader around the caller's reader,
                // with this connection as its parent, so its reads of the query go through the
                // spy. The logging-off branch passes the original reader.
                SpyReader parmSP1 = new SpyReader(this, parm1);

                String parms = "xquery : "+_parm1;
                enterMethodCall(logId, "prepareExpression(Reader xquery)", parms);
                SpyXQPreparedExpression result = new SpyXQPreparedExpression(this, spyObj.prepareExpression(parmSP1));
                String _result = toString(result);
                exitMethodCall(logId, "prepareExpression(Reader xquery)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "prepareExpression(Reader xquery)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "prepareExpression(Reader xquery)", e);
                throw e;
            }
        } else {
            return spyObj.prepareExpression(parm1);
        }

    }

    public com.ellefen.xquery.XQPreparedExpression prepareExpression(java.lang.String parm1)  throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "xquery : "+_parm1;
                enterMethodCall(logId, "prepareExpression(String xquery)", parms);
                // The full query text is formatted and logged before preparation. A query that
                // fails to compile still appears in the entry record, followed by its XQException
                // in the exit record.
                SpyXQPreparedExpression result = new SpyXQPreparedExpression(this, spyObj.prepareExpression(parm1));
                String _result = toString(result);
                exitMethodCall(logId, "prepareExpression(String xquery)", _result);
                return result;
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "prepareExpression(String xquery)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "prepareExpression(String xquery)", e);
                throw e;
            }
        } else {
            return spyObj.prepareExpression(parm1);
        }

    }

    public void rollback() throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                enterMethodCall(logId, "rollback()");
                // Like commit, a failure is logged and rethrown unchanged, and no retry is
                // attempted here.
                spyObj.rollback();
                String result = (String)null;
                exitMethodCall(logId, "rollback()", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "rollback()", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "rollback()", e);
                throw e;
            }
        } else {
            spyObj.rollback();
        }

    }

    public void setCommonHandler(
        com.ellefen.xquery.XQCommonHandler parm1
    ) throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // The handler is forwarded unwrapped, so any callbacks the delegate makes into it
                // bypass this class's tracing.
                String parms = "hdlr : "+_parm1;
                enterMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", parms);
                spyObj.setCommonHandler(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", e);
                throw e;
            }
        } else {
            spyObj.setCommonHandler(parm1);
        }

    }

    public void setHoldability(int parm1) throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // The int is logged with the generic formatter and forwarded unchanged. Rejecting
                // invalid codes is left to the delegate.
                String parms = "holdability : "+_parm1;
                enterMethodCall(logId, "setHoldability(int holdability)", parms);
                spyObj.setHoldability(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setHoldability(int holdability)", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);
                throw e;
            }
        } else {
            spyObj.setHoldability(parm1);
        }

    }

    public void setImplicitTimeZone(
        java.util.TimeZone parm1
    ) {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                // The TimeZone is forwarded as the same object. The delegate, not this wrapper,
                // decides whether a null is allowed.
                String parms = "implicitTimeZone : "+_parm1;
                enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", parms);
                spyObj.setImplicitTimeZone(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", result);
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
                throw e;
            }
        } else {
            spyObj.setImplicitTimeZone(parm1);
        }

    }

    public void setQueryLanguageAndVersion(int parm1) throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                // The argument is formatted with langTypeAsString to match the getter, unlike the
                // generic int formatting used by setHoldability, setScrollability and
                // setUpdatability.
                String _parm1 = langTypeAsString(parm1);

                String parms = "langType : "+_parm1;
                enterMethodCall(logId, "setQueryLanguageAndVersion(int langType)", parms);
                spyObj.setQueryLanguageAndVersion(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", e);
                throw e;
            }
        } else {
            spyObj.setQueryLanguageAndVersion(parm1);
        }

    }

    public void setScrollability(int parm1) throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "scrollability : "+_parm1;
                enterMethodCall(logId, "setScrollability(int scrollability)", parms);
                // Forwarded as received, and any rejection comes back from the delegate as the
                // logged XQException.
                spyObj.setScrollability(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setScrollability(int scrollability)", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);
                throw e;
            }
        } else {
            spyObj.setScrollability(parm1);
        }

    }

    public void setUpdatability(int parm1) throws com.ellefen.xquery.XQException {

        if (isLoggable()) {
            try {
                String _parm1 = toString(parm1);

                String parms = "updatability : "+_parm1;
                enterMethodCall(logId, "setUpdatability(int updatability)", parms);
                // Same handling as setScrollability, differing only in the parameter name recorded
                // in the log.
                spyObj.setUpdatability(parm1);
                String result = (String)null;
                exitMethodCall(logId, "setUpdatability(int updatability)", result);
            } catch (com.ellefen.xquery.XQException e) {
                exitMethodCall(logId, "setUpdatability(int updatability)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setUpdatability(int updatability)", e);
                throw e;
            }
        } else {
            spyObj.setUpdatability(parm1);
        }

    }

    /**
     * Public constructor for a connection with no Logger parent. The string goes to the Logger
     * base constructor, and since nothing else in this body can throw a checked exception, the
     * declared XQException can come only from that step. It draws from the same counter as the
     * package-private constructor, so labels stay distinct across both.
     */
    public SpyXQConnection(com.ellefen.xquery.XQConnection spyObj, String logApiUrl) throws com.ellefen.xquery.XQException {
        super(logApiUrl);
        logId = "XQConnection("+nextId()+")";
        this.spyObj = spyObj;
    }

    /**
     * Forwards straight to the delegate with no isLoggable check and no entry or exit record, so
     * unlock calls never reach the log. It is synchronized on this wrapper, which serializes
     * unlock calls made through the same wrapper; none of the XQConnection methods here take that
     * lock.
     */
    public synchronized void unlock(java.lang.String parm1) {
        // The cast throws ClassCastException when the delegate is not an ExtEmbeddedConnection,
        // even though this wrapper itself always implements that interface.
        com.ellefen.xquery.ExtEmbeddedConnection _spyObj = (com.ellefen.xquery.ExtEmbeddedConnection) spyObj;
        _spyObj.unlock(parm1);
    }
    // Utility methods

    public final String toString() {
        // Returns the label fixed at construction, for example "XQConnection(3)" for the fourth
        // instance. Being final, it cannot be overridden, so no subclass can give the connection a
        // different string form.
        return logId;
    }
}
