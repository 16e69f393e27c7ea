/*
 * Builds every error object the XQJ layer throws and converts names between the API's
 * javax.xml.namespace.QName and the engine's QName. Message codes are resolved against one shared
 * catalog, loaded once in the static initializer from message.properties next to this class.
 * Internal XQueryException and XPathException values go through createXQException(XQueryException,
 * ExecutionContext). That method enriches them, then maps them to XQException or XQQueryException,
 * unwrapping nested exceptions to find an error code in the standard XQuery error namespace. The
 * SQLException helpers serve the JDBC side, and several of them throw instead of returning.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.jdbc.XQueryDriver;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQConstants;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQQueryException;
import com.ellefen.xquery3.XQSequence;

import java.sql.SQLException;

public class Util {
    
    /**
     * Catalog shared by all message lookups below; the code string passed in becomes both the
     * lookup key and, for XQException, the vendor code.
     */
    private static final Message Messages;
    /**
     * Message codes looked up in Messages; the constant's value, not its name, is what callers and
     * the catalog share.
     */
    public static final String ERR_INTERNAL_ERROR = "XQJ0000";
    public static final String ERR_CONNECTION_CLOSED = "XQJ0001";
    public static final String ERR_SCTX_HOLDTYPE_NOT_SUPPORTED = "XQJ0002";
    public static final String ERR_SCTX_LANGTYPE_NOT_SUPPORTED = "XQJ0003";
    public static final String ERR_PREPAREDEXPRESSION_CLOSED = "XQJ0006";
    public static final String ERR_RESULTSEQUENCE_CLOSED = "XQJ0007";
    public static final String ERR_GETTER_TWICE = "XQJ0008";
    public static final String ERR_NO_CURRENT_ITEM = "XQJ0009";
    public static final String ERR_RESULTITEM_CLOSED = "XQJ0010";
    public static final String ERR_CANNOT_BE_NULL = "XQJ0011";
    public static final String ERR_EXPRESSION_CLOSED = "XQJ0012";
    public static final String ERR_UNKNOWN_PROPERTY = "XQJ0018";
    public static final String ERR_UNSUPPORTED = "XQJ0019";
    public static final String ERR_UNKNOWN_SPYPROPERTY = "XQJ0020";
    public static final String ERR_NOT_ALLOWED_IN_FORWARDONLY = "XQJ0022";
    public static final String ERR_SEQUENCE_CLOSED = "XQJ0023";
    public static final String ERR_ITEM_CLOSED = "XQJ0024";
    public static final String ERR_UNKNOWN_VARNAME = "XQJ0026";
    public static final String ERR_UNKNOWN_PREFIX = "XQJ0027";
    public static final String ERR_ITEMTYPE_INVALID_OCCURENCE = "XQJ0028";
    public static final String ERR_ITEMTYPE_UNSUPPORTED_KIND = "XQJ0030";
    public static final String ERR_ITEMTYPE_INVALID_BASETYPE = "XQJ0031";
    public static final String ERR_ITEMTYPE_UNSUPPORTED_BASETYPE = "XQJ0032";
    public static final String ERR_ITEMTYPE_NONATOMIC_BASETYPE = "XQJ0033";
    public static final String ERR_ITEMTYPE_INCONSISTENT_TYPENAME = "XQJ0034";
    public static final String ERR_CONNECTION_CANNOT_CLOSE = "XQJ0035";
    public static final String ERR_VARNAME_UNDECLARED = "XQJ0036";
    public static final String ERR_ITEMTYPE_INVALID_DOCUMENT_ELEMENT = "XQJ0037";
    public static final String ERR_CONTEXT_ITEM_UNKNOWN = "XQJ0038";
    public static final String ERR_SCTX_HOLDTYPE_INVALID_VALUE = "XQJ0039";
    public static final String ERR_SCTX_LANGTYPE_INVALID_VALUE = "XQJ0040";
    public static final String ERR_SCTX_SCROLLTYPE_INVALID_VALUE = "XQJ0041";
    public static final String ERR_SCTX_RESULTTYPE_INVALID_VALUE = "XQJ0042";
    public static final String ERR_SCTX_ORDERING_INVALID_VALUE = "XQJ0044";
    public static final String ERR_SCTX_EMTYPORDER_INVALID_VALUE = "XQJ0046";
    public static final String ERR_SCTX_COPYNS_I_INVALID_VALUE = "XQJ0048";
    public static final String ERR_SCTX_CONSTMODE_INVALID_VALUE = "XQJ0050";
    public static final String ERR_SCTX_SPACEPOLICY_INVALID_VALUE = "XQJ0052";
    public static final String ERR_SCTX_BINDINGMODE_INVALID_VALUE = "XQJ0054";
    public static final String ERR_SCTX_QUERYTIMEOUT_INVALID_VALUE = "XQJ0056";
    public static final String ERR_UNKNOWN_COMMAND = "XQJ0057";
    public static final String ERR_IN_ERROROBJECT = "XQJ0058";
    public static final String ERR_ITEMTYPE_NONANYSIMPLE_BASETYPE = "XQJ0059";
    public static final String ERR_STREAMRESULT_NOSTREAMS = "XQJ0061";
    public static final String ERR_STREAMRESULT_SYSTEMID_PROBLEM = "XQJ0062";
    public static final String ERR_DOMRESULT_CANNT_ADD_TO_PARENT = "XQJ0063";
    public static final String ERR_SAXRESULT_NO_CONTENTHANDLER = "XQJ0064";
    public static final String ERR_DOMRESULT_GETTING_NEXTSIBLING = "XQJ0065";
    public static final String ERR_UNSUPPORTED_RESULT = "XQJ0066";
    public static final String ERR_UNKNOWN_PROPERTY2 = "XQJ0068";
    public static final String ERR_ITEMTYPE_NOT_NULL_OCC_EMPTY = "XQJ0069";
    public static final String ERR_STREAMSOURCE_DUPLICATES = "XQJ0070";
    public static final String ERR_STREAMRESULT_DUPLICATES = "XQJ0071";
    public static final String ERR_SOURCE_NOT_SUPPORTED = "XQJ0073";
    public static final String ERR_STAXSOURCE_XMLEVENTREADER = "XQJ0074";
    public static final String ERR_DOMSOURCE_NO_DOCUMENT = "XQJ0075";
    public static final String ERR_NOT_ALLOWED_IN_AUTOCOMMIT = "XQJ0076";
    public static final String ERR_GETBASETYPE_ONLY_FOR_ITEMKIND = "XQJ0077";
    public static final String ERR_GETNODENAME_ONLY_FOR_ITEMKIND = "XQJ0078";
    public static final String ERR_GETTYPENAME_ONLY_FOR_ITEMKIND = "XQJ0079";
    public static final String ERR_GETPINAME_ONLY_FOR_ITEMKIND = "XQJ0080";
    public static final String ERR_STREAMSOURCE_EMPTY = "XQJ0081";
    public static final String ERR_SAXSOURCE_EMPTY = "XQJ0082";
    public static final String ERR_STAXSOURCE_EMPTY = "XQJ0083";
    public static final String ERR_SCTX_COPYNS_P_INVALID_VALUE = "XQJ0084";
    public static final String ERR_SEQUENCE_WRONG_TYPE_OF_ITEM = "XQJ0085";
    public static final String ERR_SEQUENCE_MORE_THEN_ONE = "XQJ0086";
    public static final String ERR_SEQUENCE_MORE_THEN_ZERO = "XQJ0087";
    public static final String ERR_SEQUENCE_IS_EMPTY = "XQJ0088";
    public static final String ERR_VAR_AND_TYPE_NOTCOMPATIBLE = "XQJ0089";
    public static final String ERR_CTX_NOT_SET = "XQJ0090";
    public static final String ERR_VAR_NOT_SET = "XQJ0091";
    public static final String ERR_PROPERY_NOT_NUMERIC = "XQJ0092";
    public static final String ERR_PROPERY_NOT_BOOLEAN = "XQJ0093";
    public static final String ERR_SCHEMA_TYPES_NOTSUPPORTED = "XQJ0094";
    public static final String ERR_SPECIFIED_ITEM_CLOSED = "XQJ0095";
    /**
     * Hint codes, read as plain text through getHint rather than thrown.
     */
    public static final String HINT_SEQUENCE_AT_END = "HINT0001";
    public static final String HINT_NOT_ALL_VARIABLE_REBOUND = "HINT0002";
    public static final String DSERR_JDBC_NOTDEFINED = "DS0004";
    public static final String DSERR_PARSING_SPYATTRIBUTES = "DS0007";
    public static final String DSERR_PARSING_OPTIONS = "DS0008";
    public static final String DSERR_PARSING_TEMPTABLECOLUMN = "DS0009";
    public static final String DSERR_PARSING_JDBCCONNECTIONS = "DS0010";
    public static final String DSERR_PARSING_JDBCCONNECTION = "DS0011";
    public static final String JDBC_NOT_SUPPORTED = "JDBC001";
    public static final String JDBC_CLOSED = "JDBC002";
    public static final String JDBC_UNWRAP_FAILED = "JDBC003";
    public static final String JDBC_TOMCAT_NULL_CONNECTION = "JDBC004";
    public static final String JDBC_UNKNOWN_POOL = "JDBC005";
    public static final String JDBC_UNKNOWN_DRIVER = "JDBC006";
    public static final String JDBC_DEAD_CONNECTION = "JDBC007";
    public static final String JDBC_PARSING_URL = "JDBC008";
    public static final String JDBC_CONNECTIONURL_NOT_SET = "JDBC009";
    public static final String KVPERR_ILLEGAL_BOOLEAN = "KVP010";
    /**
     * Lazily filled Class of Util, used only by the static initializer to locate the message
     * catalog.
     */
    static Class utilClass;
    
    /**
     * Only static members, so no instances are created.
     */
    private Util()
    {
    }
    
    /**
     * Throws with the ERR_CANNOT_BE_NULL code when o is null and does nothing otherwise, so
     * callers can use it as a one-line guard.
     */
    public static void checkNullParam(final Object o) throws XQException {
        if (o == null) {
            throw createXQException("XQJ0011");
        }
    }
    
    /**
     * Pairs code s with the shared catalog; formatting of the message is left to XQueryException.
     */
    public static XQueryException createXQueryException(final String s) {
        return new XQueryException(s, Util.Messages);
    }
    
    public static XQueryException createXQueryException(final String s, final Throwable t) {
        return new XQueryException(s, Util.Messages, t);
    }
    
    public static XQueryException createXQueryException(final String s, final Object[] array, final Throwable t) {
        return new XQueryException(s, Util.Messages, array, t);
    }
    
    public static XQueryException createXQueryException(final String s, final Object[] array) {
        return new XQueryException(s, Util.Messages, array);
    }
    
    /**
     * ExpressionEvaluator.improveException first enriches ex using executionContext, and the
     * result picks the branch: XPathException takes the XPath mapping, query errors become
     * XQQueryException with location and error object, and anything else becomes a plain
     * XQException with the formatted message, message ID and the enriched exception as cause.
     */
    public static XQException createXQException(final XQueryException ex, final ExecutionContext executionContext) {
        final XQueryException improveException = ExpressionEvaluator.improveException(ex, executionContext);
        if (improveException instanceof XPathException) {
            return createXQQueryFromXPathException((XPathException)improveException, executionContext);
        }
        if (improveException.isQueryError()) {
            return createXQQueryException(improveException);
        }
        final XQException ex2 = new XQException(improveException.getFormattedMessage(), improveException.getMessageID());
        ex2.initCause(improveException);
        return ex2;
    }
    
    /**
     * The code s is used to look up the message text and is also kept as the vendor code.
     */
    public static XQException createXQException(final String s) {
        return new XQException(Util.Messages.getMessage(s), s);
    }
    
    /**
     * A null t leaves the exception without a cause; the exception is new, so initCause is called
     * at most once.
     */
    public static XQException createXQException(final String s, final Throwable t) {
        final XQException ex = new XQException(Util.Messages.getMessage(s), s);
        if (t != null) {
            ex.initCause(t);
        }
        return ex;
    }
    
    /**
     * Takes s as the literal message text, not a code, and always uses ERR_INTERNAL_ERROR's value
     * as the vendor code.
     */
    public static XQException createXQExceptionWithMessageString(final String s, final Throwable t) {
        final XQException ex = new XQException(s, "XQJ0000");
        if (t != null) {
            ex.initCause(t);
        }
        return ex;
    }
    
    /**
     * The array values fill the placeholders of the catalog message for code s.
     */
    public static XQException createXQException(final String s, final Object[] array) {
        return new XQException(Util.Messages.getMessage(s, array), s);
    }
    
    /**
     * Same as above but looks the code up in a caller-supplied catalog instead of the shared one.
     */
    public static XQException createXQException(final Message message, final String s, final Object[] array) {
        return new XQException(message.getMessage(s, array), s);
    }
    
    /**
     * Converts the engine error code into the API QName and the error object into an XQSequence.
     * If building that sequence fails, an ERR_IN_ERROROBJECT exception whose cause is the sequence
     * failure, not ex, is returned instead.
     */
    private static XQException createXQQueryException(final XQueryException ex) {
        final QName xQueryErrorCode = ex.getXQueryErrorCode();
        javax.xml.namespace.QName name = null;
        if (xQueryErrorCode != null) {
            name = createQName(xQueryErrorCode);
        }
        XQSequence sequence = null;
        final Value errorObject = ex.getErrorObject();
        if (errorObject != null) {
            try {
                sequence = DDXQDataFactory.createSequence(Value.getIterator(errorObject));
            }
            catch (XQueryException ex2) {
                return createXQException("XQJ0058", ex2);
            }
        }
        // Line, column, position and module URI are copied from ex; the cause link keeps the
        // internal exception reachable.
        final XQQueryException ex3 = new XQQueryException(ex.getFormattedMessage(), ex.getMessageID(), name, ex.getLineNumber(), ex.getColumnNumber(), ex.getPosition(), ex.getModuleURI(), sequence, null);
        ex3.initCause(ex);
        return ex3;
    }
    
    /**
     * Prefers the code on ex itself. Without one, a wrapped XPathException's code is used, then a
     * recursive search, and wrapped collection-not-found and XQueryException cases get dedicated
     * handling. Everything else falls through to the message-building createXQException with ex as
     * cause.
     */
    private static XQException createXQQueryFromXPathException(final XPathException ex, final ExecutionContext executionContext) {
        final Throwable exception = ex.getException();
        javax.xml.namespace.QName name = null;
        if (ex.getErrorCodeLocalPart() != null) {
            name = new javax.xml.namespace.QName(ex.getErrorCodeNamespace(), ex.getErrorCodeLocalPart());
        }
        String s = ex.getMessage();
        XQSequence sequence = null;
        final Value errorObject = ex.getErrorObject();
        if (errorObject != null) {
            try {
                sequence = DDXQDataFactory.createSequence(Value.getIterator(errorObject));
            }
            catch (XQueryException ex2) {
                // With assertions disabled, sequence stays null and mapping continues with the
                // code and message alone.
                assert false : "Couln't create error sequence, but it's more important not to loose the context of the error.";
            }
        }
        // Only taken when ex carries no code and wraps an XPathException; the else branch covers
        // ex having a code or wrapping something else.
        if (name == null && exception != null && exception instanceof XPathException) {
            final String errorCodeLocalPart = ((XPathException)exception).getErrorCodeLocalPart();
            if (errorCodeLocalPart == null) {
                // The wrapped exception has no code either, so its chain is searched; a null
                // result yields a plain XQException unless an error sequence exists.
                return createXQException(searchForErrorCode(exception), s, ex, sequence);
            }
            // Codes starting with XT are not placed in the error namespace; name stays null, e.g.
            // an inner code XTDE0640 reaches the final return with no name.
            if (!errorCodeLocalPart.startsWith("XT")) {
                name = createQName(errorCodeLocalPart);
            }
            // For FODC0005 the wrapped exception's message replaces the outer one.
            if ("FODC0005".equals(errorCodeLocalPart)) {
                s = exception.getMessage();
            }
        }
        else {
            // A missing collection is always reported as FODC0004, even if ex had a code, with the
            // message of its cause or, if it has none, its own.
            if (exception != null && exception instanceof DDXQCustomURIResolver.CollectionNotFoundException) {
                Throwable cause = exception.getCause();
                if (cause == null) {
                    cause = exception;
                }
                return createXQException(createQName("FODC0004"), cause.getMessage(), ex, sequence);
            }
            // A wrapped query error gets the full mapping built from it alone, dropping ex's
            // message; other XQueryExceptions keep ex's code or fall back to searching the chain.
            if (exception != null && exception instanceof XQueryException) {
                final XQueryException ex3 = (XQueryException)exception;
                if (ex3.isQueryError()) {
                    return createXQQueryException(ex3);
                }
                return createXQException((name != null) ? name : searchForErrorCode(exception), s, ex, sequence);
            }
        }
        return createXQException(name, s, ex, sequence);
    }
    
    /**
     * Name in the standard XQuery error namespace with no prefix.
     */
    private static javax.xml.namespace.QName createQName(final String s) {
        return new javax.xml.namespace.QName("http://www.w3.org/2005/xqt-errors", s);
    }
    
    /**
     * Follows getException() links until it finds an XPathException with a code not starting with
     * XT, or an XQueryException with a code. It stops at an exception that returns itself, and
     * returns null when nothing matches, including for null input.
     */
    private static javax.xml.namespace.QName searchForErrorCode(final Throwable t) {
        if (t instanceof XPathException) {
            final XPathException ex = (XPathException)t;
            final String code = ex.getErrorCodeLocalPart();
            if (code != null && !code.startsWith("XT")) {
                return createQName(code);
            }
            final Throwable exception = ex.getException();
            if (exception != ex) {
                return searchForErrorCode(exception);
            }
        }
        else if (t instanceof XQueryException) {
            // XQueryException codes are accepted whatever their prefix, and its own causes are not
            // followed further.
            final QName xQueryErrorCode = ((XQueryException)t).getXQueryErrorCode();
            if (xQueryErrorCode != null) {
                return createQName(xQueryErrorCode);
            }
        }
        return null;
    }
    
    /**
     * Message is a fixed bracketed prefix, then "[err:CODE]" for the standard error namespace or
     * "[CODE]" otherwise, then string; e.g. FOER0000 and "boom" end in "[err:FOER0000]boom".
     * Vendor code ME0100 and -1 line, column and position mark unknown locations. Without a name,
     * an XQQueryException is still built when sequence is present so the error object stays
     * available.
     */
    private static XQException createXQException(final javax.xml.namespace.QName name, String string, final Throwable cause, final XQSequence sequence) {
        String s = "";
        XQException ex;
        if (name != null) {
            String str = "[";
            if ("http://www.w3.org/2005/xqt-errors".equals(name.getNamespaceURI())) {
                str = new StringBuffer().append(str).append("err:").toString();
            }
            s = new StringBuffer().append(new StringBuffer().append(str).append(name.getLocalPart()).toString()).append("]").toString();
            s.concat(string);
            ex = new XQQueryException(new StringBuffer().append(new StringBuffer().append("[DataDirect][XQuery]").append(s).toString()).append(string).toString(), "ME0100", name, -1, -1, -1, null, sequence, null);
        }
        else if (sequence != null) {
            ex = new XQQueryException(new StringBuffer().append("[DataDirect][XQuery]").append(string).toString(), "ME0100", name, -1, -1, -1, null, sequence, null);
        }
        else {
            ex = new XQException(new StringBuffer().append("[DataDirect][XQuery]").append(string).toString(), "ME0100");
        }
        // initCause accepts null, so a missing cause is allowed here.
        ex.initCause(cause);
        return ex;
    }
    
    /**
     * Unchecked form for callers that cannot declare XQException.
     */
    public static RuntimeException createRuntimeException(final String s) {
        return new RuntimeException(Util.Messages.getMessage(s));
    }
    
    /**
     * Never returns normally: it always throws, printing the stack trace first when driver
     * debugging is on, despite the SQLException return type.
     */
    public static SQLException createUnsupportedJDBCOperation() throws SQLException {
        final SQLException ex = new SQLException(Util.Messages.getMessage("JDBC001"));
        if (XQueryDriver.debug.getDebug()) {
            ex.printStackTrace();
        }
        throw ex;
    }
    
    public static SQLException createDeadJDBCConnectionException() throws SQLException {
        // Carries SQLState 08S01 alongside the catalog message and, like its neighbour, always
        // throws.
        final SQLException ex = new SQLException(Util.Messages.getMessage("JDBC007"), "08S01");
        if (XQueryDriver.debug.getDebug()) {
            ex.printStackTrace();
        }
        throw ex;
    }
    
    /**
     * Unlike the other SQLException helpers, this one returns the exception without throwing or
     * printing.
     */
    public static SQLException createSQLException(final String s) throws SQLException {
        return new SQLException(Util.Messages.getMessage(s));
    }
    
    /**
     * Always throws, with ex attached as cause and the array filling the message placeholders.
     */
    public static SQLException createSQLException(final String s, final Object[] array, final Exception ex) throws SQLException {
        final SQLException sqlException = new SQLException(Util.Messages.getMessage(s, array));
        sqlException.initCause(ex);
        if (XQueryDriver.debug.getDebug()) {
            sqlException.printStackTrace();
        }
        throw sqlException;
    }
    
    /**
     * Copies the message verbatim, with no catalog lookup, and always throws.
     */
    public static SQLException createSQLException(final XQException ex) throws SQLException {
        final SQLException sqlException = new SQLException(ex.getMessage());
        sqlException.initCause(ex);
        if (XQueryDriver.debug.getDebug()) {
            sqlException.printStackTrace();
        }
        throw sqlException;
    }
    
    public static SQLException createSQLException(final XQueryException ex) throws SQLException {
        final SQLException sqlException = new SQLException(ex.getMessage());
        sqlException.initCause(ex);
        if (XQueryDriver.debug.getDebug()) {
            sqlException.printStackTrace();
        }
        throw sqlException;
    }
    
    /**
     * The API's context item name maps to the engine constant so bindings to it reach the context
     * item; an empty namespace URI is passed on as null.
     */
    public static QName createQName(final javax.xml.namespace.QName qName) {
        if (XQConstants.CONTEXT_ITEM.equals(qName)) {
            return Constants.CONTEXT_ITEM_QNAME;
        }
        if (qName.getNamespaceURI().length() == 0) {
            return new QName(null, qName.getLocalPart(), null);
        }
        return new QName(null, qName.getLocalPart(), qName.getNamespaceURI());
    }
    
    /**
     * equalsIgnorePrefix makes the context item name map back whatever prefix it carries; other
     * names go through the null-normalising overload.
     */
    public static javax.xml.namespace.QName createQName(final QName qName) {
        if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qName)) {
            return XQConstants.CONTEXT_ITEM;
        }
        return createQName(qName.getNamespaceURI(), qName.getLocalPart(), qName.getPrefix());
    }
    
    /**
     * Null namespace URI and prefix become empty strings, the value javax QName uses for none; the
     * local part s is passed unchanged.
     */
    public static javax.xml.namespace.QName createQName(String namespaceURI, final String s, String prefix) {
        if (namespaceURI == null) {
            namespaceURI = "";
        }
        if (prefix == null) {
            prefix = "";
        }
        return new javax.xml.namespace.QName(namespaceURI, s, prefix);
    }
    
    /**
     * Catalog text for code s without the message prefix, used for hints.
     */
    public static String getHint(final String s) {
        return Util.Messages.getMessageWithoutPrefix(s);
    }
    
    /**
     * Loads a class by name and turns a ClassNotFoundException into NoClassDefFoundError with the
     * original as cause.
     */
    static Class class$(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
    
    static {
        // Runs once when Util loads; the catalog is resolved relative to this class.
        Messages = new Message((Util.utilClass == null) ? (Util.utilClass = class$("com.ellefen.xquery3.xqj.Util")) : Util.utilClass, "message.properties");
    }
}
