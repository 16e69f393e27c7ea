package com.ellefen.xquery.xqj;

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

import java.sql.SQLException;

import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQSequence;

/**
 * Utility class for XQJ-related functions.
 */
public class Util
{
	/**
	 * Messages properties file
	 */
	private final static Message Messages = new Message( com.ellefen.xquery.xqj.Util.class, "message.properties" );

	/**
	 * Error and info message codes
	 */
	// General
	public static final String ERR_INTERNAL_ERROR = "XQJ0000";
	public static final String ERR_CONNECTION_CLOSED = "XQJ0001";
	public static final String ERR_SCTX_HOLDTYPE_NOT_SUPPORTED = "XQJ0002";
	public static final String ERR_SCTX_LANGTYPE_NOT_SUPPORTED = "XQJ0003";
	// 0004 - 0005 not used

	// XQJPreparedExpression:
	public static final String ERR_PREPAREDEXPRESSION_CLOSED = "XQJ0006";

	// ResultSequence:
	public static final String ERR_RESULTSEQUENCE_CLOSED = "XQJ0007";
	public static final String ERR_GETTER_TWICE = "XQJ0008";
	public static final String ERR_NO_CURRENT_ITEM = "XQJ0009";

	// ResultItem:
	public static final String ERR_RESULTITEM_CLOSED = "XQJ0010";

	// Generic param
	public static final String ERR_CANNOT_BE_NULL = "XQJ0011";

	// XQJExpression:
	public static final String ERR_EXPRESSION_CLOSED = "XQJ0012";
	// 0013 - 0017 not used

	// Connection properties (VendorConnection)
	public static final String ERR_UNKNOWN_PROPERTY = "XQJ0018";

	public static final String ERR_UNSUPPORTED = "XQJ0019";

	// Spy properties
	public static final String ERR_UNKNOWN_SPYPROPERTY = "XQJ0020";

	// 0021 not used

	// Methods not allowed in forward only result
	public static final String ERR_NOT_ALLOWED_IN_FORWARDONLY = "XQJ0022";

	// Methods not allowed on closed result Sequence:
	public static final String ERR_SEQUENCE_CLOSED = "XQJ0023";

	// Methods not allowed on closed XQItem:
	public static final String ERR_ITEM_CLOSED = "XQJ0024";

	// 0025 not used

	// External variable errors:
	public static final String ERR_UNKNOWN_VARNAME = "XQJ0026";

	// XQJMetaData:
	public static final String ERR_UNKNOWN_PREFIX = "XQJ0027";
	public static final String ERR_ITEMTYPE_INVALID_OCCURENCE = "XQJ0028";
	// 0029 not used
	public static final String ERR_ITEMTYPE_UNSUPPORTED_KIND = "XQJ0030";
	public static final String ERR_ITEMTYPE_INVALID_BASETYPE = "XQJ0031";
	public static final String ERR_ITEMTYPE_UNSUPPORTED_BASETYPE = "XQJ0032";
	public static final String ERR_ITEMTYPE_NONATOMIC_BASETYPE = "XQJ0033";
	public static final String ERR_ITEMTYPE_INCONSISTENT_TYPENAME = "XQJ0034";
	// Cannot close active connections
	public static final String ERR_CONNECTION_CANNOT_CLOSE = "XQJ0035";
	public static final String ERR_VARNAME_UNDECLARED = "XQJ0036";
	public static final String ERR_ITEMTYPE_INVALID_DOCUMENT_ELEMENT = "XQJ0037";
	public static final String ERR_CONTEXT_ITEM_UNKNOWN = "XQJ0038";

	// Connection properties:
	public static final String ERR_SCTX_HOLDTYPE_INVALID_VALUE = "XQJ0039";
	public static final String ERR_SCTX_LANGTYPE_INVALID_VALUE = "XQJ0040";
	public static final String ERR_SCTX_SCROLLTYPE_INVALID_VALUE = "XQJ0041";
	public static final String ERR_SCTX_RESULTTYPE_INVALID_VALUE = "XQJ0042";
	// 0043 not used

	public static final String ERR_SCTX_ORDERING_INVALID_VALUE = "XQJ0044";
	// 0045 not used
	public static final String ERR_SCTX_EMTYPORDER_INVALID_VALUE = "XQJ0046";
	// 0047 not used
	public static final String ERR_SCTX_COPYNS_I_INVALID_VALUE = "XQJ0048";
	// 0049 not used
	public static final String ERR_SCTX_CONSTMODE_INVALID_VALUE = "XQJ0050";
	// 0051 not used
	public static final String ERR_SCTX_SPACEPOLICY_INVALID_VALUE = "XQJ0052";
	// 0053 not used
	public static final String ERR_SCTX_BINDINGMODE_INVALID_VALUE = "XQJ0054";
	// 0055 not used
	public static final String ERR_SCTX_QUERYTIMEOUT_INVALID_VALUE = "XQJ0056";

	public static final String ERR_UNKNOWN_COMMAND = "XQJ0057";

	// Error object cannot be turned into a sequence:
	public static final String ERR_IN_ERROROBJECT = "XQJ0058";

	public static final String ERR_ITEMTYPE_NONANYSIMPLE_BASETYPE = "XQJ0059";

	// 0060 not used

	public static final String ERR_STREAMRESULT_NOSTREAMS = "XQJ0061";
	public static final String ERR_STREAMRESULT_SYSTEMID_PROBLEM = "XQJ0062";
	public static final String ERR_DOMRESULT_CANNT_ADD_TO_PARENT = "XQJ0063";
	public static final String ERR_SAXRESULT_NO_CONTENTHANDLER = "XQJ0064";
	public static final String ERR_DOMRESULT_GETTING_NEXTSIBLING = "XQJ0065";
	public static final String ERR_UNSUPPORTED_RESULT = "XQJ0066";

	// 0067 not used

//Connection properties:

	public static final String ERR_UNKNOWN_PROPERTY2 = "XQJ0068";

// ItemType:
	public static final String ERR_ITEMTYPE_NOT_NULL_OCC_EMPTY = "XQJ0069";

	public static final String ERR_STREAMSOURCE_DUPLICATES = "XQJ0070";
	public static final String ERR_STREAMRESULT_DUPLICATES = "XQJ0071";

// 0072 not used

	public static final String ERR_SOURCE_NOT_SUPPORTED = "XQJ0073";
	public static final String ERR_STAXSOURCE_XMLEVENTREADER = "XQJ0074";
	public static final String ERR_DOMSOURCE_NO_DOCUMENT = "XQJ0075";

	public static final String ERR_NOT_ALLOWED_IN_AUTOCOMMIT = "XQJ0076";
	public static final String ERR_GETBASETYPE_ONLY_FOR_ITEMKIND = "XQJ0077";
	public static final String ERR_GETNODENAME_ONLY_FOR_ITEMKIND = "XQJ0078";
	public static final String ERR_GETTYPENAME_ONLY_FOR_ITEMKIND = "XQJ0079";
	public static final String ERR_GETPINAME_ONLY_FOR_ITEMKIND = "XQJ0080";

// Not null streams expected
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

	public static final String HINT_SEQUENCE_AT_END = "HINT0001";
	public static final String HINT_NOT_ALL_VARIABLE_REBOUND= "HINT0002";

	// Datasource errors:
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

	// Private constructor because this class has only static methods

	private Util() { }

	/**
	 * Check for null parameter, throws XQException if o == null. 
	 * @param o object
	 * @exception XQException
	 */
	public static void checkNullParam( Object o ) throws XQException
	{
		if (o == null)
		{
			throw createXQException(ERR_CANNOT_BE_NULL);
		}
	}

	/**
	 * Create XQueryException given message ID
	 * @param messageID Message Identifier
	 * @return XQueryException
	 */
	public static XQueryException createXQueryException( String messageID )
	{
		return new XQueryException( messageID, Messages );
	}


	/**
	 * Create XQueryException given message ID and a parent exception.
	 * @param messageID Message Identifier
	 * @param parent Parent exception
	 * @return XQueryException
	 */
	public static XQueryException createXQueryException( String messageID, Throwable parent )
	{
		return new XQueryException( messageID, Messages, parent );
	}

	/**
	 * Create XQueryException given message ID
	 * @param messageID Message Identifier
	 * @param messageArguments Message arguments if needed
	 * @return XQueryException
	 */
	public static XQueryException createXQueryException( String messageID, Object[] messageArguments, Throwable parent )
	{
		return new XQueryException( messageID, Messages, messageArguments, parent);
	}

	/**
	 * Create XQueryException given message ID
	 * @param messageID Message Identifier
	 * @param messageArguments Message arguments if needed
	 * @return XQueryException
	 */
	public static XQueryException createXQueryException( String messageID, Object[] messageArguments )
	{
		return new XQueryException( messageID, Messages, messageArguments);
	}

	/**
	 * Create an XQException from an XQueryException
	 * @param orig The XQueryException - the cause of this exception.
	 * @param context The execution context
	 * @return XQException
	 */
	public static XQException createXQException(XQueryException orig, ExecutionContext context)
	{
		// The improved exception replaces orig, and the type checks below use the improved one, so
		// it may take a different branch than the input would have.
		orig = ExpressionEvaluator.improveException(orig, context); // updates orig as needed so that when it reaches
		// createXQQueryException() the context of any error is known.
		if (orig instanceof XPathException)
		{
			// what we really want is XQQueryException, we'll create that
			return createXQQueryFromXPathException((com.ellefen.xquery.saxon.trans.XPathException) orig, context);
		}
		else if (orig.isQueryError())
		{
			// Query errors become XQQueryException so the error code, line, column and module
			// reach the XQJ caller.
			return createXQQueryException(orig);
		}
		else
		{
			// Other failures become a plain XQException whose vendor code is orig's message ID;
			// orig is chained as the cause.
			XQException eOut = new XQException(orig.getFormattedMessage(), orig.getMessageID());
			eOut.initCause(orig);
			return eOut;
		}
	}
	
	/**
	 * Create an XQException given message ID
	 * @param messageID Message Identifier
	 * @return XQException
	 */

	public static XQException createXQException( String messageID )
	{
		// The ID selects the text from message.properties and is also the vendor code.
		return new XQException( Messages.getMessage( messageID ),  messageID );
	}
	
	/**
	 * Create an XQException -- caused by a Throwable
	 * @param messageID Message Identifier
	 * @return XQException
	 */
	public static XQException createXQException( String messageID, Throwable e )
	{
		// A null cause is skipped; the exception is new and has no cause yet, so initCause
		// succeeds.
		XQException eOut  = new XQException( Messages.getMessage( messageID ),  messageID );
		if ( e != null )
		{
			eOut.initCause( e );
		}
		return eOut;

	}
	
	/**
	 * Create an XQException with a message string -- caused by a Throwable
	 * @param messageString Message
	 * @return XQException
	 */
	public static XQException createXQExceptionWithMessageString( String messageString, Throwable e )
	{
		// There is no message ID here, so the generic XQJ0000 code is used as vendor code.
		XQException eOut  = new XQException( messageString,  "XQJ0000" );
		if ( e != null )
		{
			eOut.initCause( e );
		}
		return eOut;

	}

	/**
	 * Create an XQException
	 * @param messageID Message Identifier
	 * @return XQException
	 */
	public static XQException createXQException( String messageID, Object[] arguments )
	{
		return new XQException( Messages.getMessage(messageID, arguments), messageID);
	}

	/**
	 * Create an XQException
	 * @param localMessages messages
	 * @param messageID Message Identifier
	 * @return XQException
	 */
	public static XQException createXQException( Message localMessages, 
			String messageID, Object[] arguments )
	{
		// Text comes from the caller's message bundle, not from this class's properties file.
		return new XQException( localMessages.getMessage(messageID, arguments), messageID);
	}

	/**
	 * Create an XQQueryException from an XQueryException.
	 * @param orig The original XQueryException.
	 * @return The XQException
	 */
	private static XQException createXQQueryException(XQueryException orig)
	{
		// The XQuery error code is optional; errCode stays null without one.
		QName xqName = orig.getXQueryErrorCode();
		javax.xml.namespace.QName errCode = null;
		if (xqName != null)
			errCode = createQName(xqName);
		XQSequence errObj = null;
		Value origErrorValue = orig.getErrorObject();
		// If the error object cannot be turned into a sequence, the result is XQJ0058 with that
		// conversion failure as its cause, and orig is not chained.
		if (origErrorValue != null)
			try
			{
				errObj = DDXQDataFactory.createSequence(
						Value.getIterator(origErrorValue));
			}
			catch (XQueryException eNew)
			{
				return createXQException(Util.ERR_IN_ERROROBJECT, eNew);
			}
		// The final null means no query stack trace is supplied.
		XQException eOut = new XQQueryException (orig.getFormattedMessage(), orig.getMessageID(), 
				errCode, orig.getLineNumber(), orig.getColumnNumber(), orig.getPosition(), orig.getModuleURI(), errObj, null);
		eOut.initCause(orig);
		return eOut;
	}

	/**
	 * Create an XQException out of an XPathException. (hence it knows more about the context in which the error occurred
	 * than a normal XQueryException).
	 * @param orig The original XPathException.
	 * @return The XQException
	 */
	private static XQException createXQQueryFromXPathException(com.ellefen.xquery.saxon.trans.XPathException orig, ExecutionContext context)
	{
		// This may be null or the exception itself; both cases are handled below.
		Throwable wrapped = orig.getException();
		javax.xml.namespace.QName errCode = null;
		if (orig.getErrorCodeLocalPart() != null)
			errCode = new javax.xml.namespace.QName(orig.getErrorCodeNamespace(), orig.getErrorCodeLocalPart());
		String erMsg = orig.getMessage();
		XQSequence errObj = null;
		Value origErrorValue = orig.getErrorObject();
		// Unlike createXQQueryException, a conversion failure here leaves errObj null and carries
		// on, so the error being built is still reported.
		if (origErrorValue != null)
			try
			{
				errObj = DDXQDataFactory.createSequence(
						Value.getIterator(origErrorValue));
			}
			catch (XQueryException eThrowAway)
			{
				// This should never happen by a save call to getIterator(Value v). This is not the place to report this problem,
				// it is more important for the higher level error to be seen (the one being created now). However provide the information
				// in the hope that it might help!
				assert(false): "Couln't create error sequence, but it's more important not to loose the context of the error.";
			}

		// Without a code of its own, the wrapped exception's code is used. For example, a wrapped
		// FORG0001 becomes FORG0001 in the standard error namespace, while a code starting with XT
		// leaves errCode null.
		if (errCode == null && wrapped != null && wrapped instanceof com.ellefen.xquery.saxon.trans.XPathException)
		{
			// go after the actual error code
			String origCode = ((com.ellefen.xquery.saxon.trans.XPathException)wrapped).getErrorCodeLocalPart();
			if (origCode == null)
			{
				// no error code on the wrapped exception, search deeper for one
				return createXQException(searchForErrorCode(wrapped), erMsg, orig, errObj);
			}
			if (!origCode.startsWith("XT"))
				// we know we shouldn't deliver a driver code, and what we are looking for is the original error code.
				errCode = createQName(origCode);
			if ("FODC0005".equals(origCode))
			{
				// Make the message more meaningful
				erMsg = wrapped.getMessage();
			}
		}
		else if (wrapped != null && wrapped instanceof DDXQCustomURIResolver.CollectionNotFoundException)
		{
			// Make this error look more like Driver's fodc0004.
			Throwable h = wrapped.getCause();
			// The cause's message is preferred, and the wrapped exception's own message is used
			// when there is no cause.
			if (h == null)
				h = wrapped;
			// This is reported as FODC0004 whatever code orig carried.
			return createXQException(createQName("FODC0004"), h.getMessage(), orig, errObj);
		}
		else if (wrapped != null && wrapped instanceof XQueryException)
		{
            final XQueryException inner = (XQueryException)wrapped;
            // The inner exception is reported on its own; orig's message and error object are not
            // used.
            if (inner.isQueryError()) {
                // This inner exception doesn't have details of the context in which the exception occurred, so we'd create an XQQueryException to throw it.
                return createXQQueryException(inner);
            }
            // orig's own code wins; otherwise the code is searched for down the wrapped chain, and
            // it may still end up null.
            return createXQException(errCode != null ? errCode : searchForErrorCode(wrapped), erMsg, orig, errObj);
		}
		// errCode may be null here; createXQException then falls back to a message without a code.
		return createXQException(errCode, erMsg, orig, errObj);
	}

	/**
	 * Create a QName in the error namespace out of a Driver (prefix-less) error code.
	 * @param localPart
	 * @return
	 */
	private static javax.xml.namespace.QName createQName(String localPart)
	{
		// Names use the standard XQuery error namespace with no prefix; createXQException shows
		// them with the "err:" tag.
		return new javax.xml.namespace.QName("http://www.w3.org/2005/xqt-errors", localPart);
	}

	/**
	 * Recursively search for an error code from where e is. (we know this much e and (down) is true:
     *  is not a XQException
     *  is not a CollectionNotFoundException
	 * @param e is the Throwable on which we are starting from.
	 * @return error code, null if it isn't possible to extract one.
	 */
	private static javax.xml.namespace.QName searchForErrorCode(Throwable e)
	{
		// Recursion stops when an XPathException wraps itself, which would otherwise loop forever.
		// A null wrapped exception fails both type checks and ends the search with null.
		if (e instanceof com.ellefen.xquery.saxon.trans.XPathException)
		{
			com.ellefen.xquery.saxon.trans.XPathException xpe = (com.ellefen.xquery.saxon.trans.XPathException)e;
			String code = xpe.getErrorCodeLocalPart();
			if (code != null && !code.startsWith("XT"))
				return createQName(code);
			Throwable ee = xpe.getException();
			if (ee != xpe)
				// deep search
				return searchForErrorCode(ee);
		}
		else if (e instanceof XQueryException)
		{
			// An XQueryException yields its own code; any other throwable yields null.
			QName xqName = ((XQueryException)e).getXQueryErrorCode();
			if (xqName != null)
				return createQName(xqName);
		}
		return null;
	}

    /**
     * Create an XQException
     * @param erCode
     * @param message
     * @param orig
     * @param obj
     * @return
     */
    private static XQException createXQException(javax.xml.namespace.QName erCode, String message, Throwable orig, XQSequence obj)
	{
		String namespace = "";
		XQException eOut;
		if (erCode != null)
		{
			// For a code FOER0000 in the error namespace and message "boom", the text is the fixed
			// product tag followed by "[err:FOER0000]boom". A code in another namespace gives
			// "[FOER0000]boom".
			String codeTag = "[";
			if ("http://www.w3.org/2005/xqt-errors".equals(erCode.getNamespaceURI()))
				codeTag += "err:";
			codeTag += (erCode.getLocalPart()+"]");
			codeTag.concat(message);
			// Line, column and position are -1 because no location is known; the vendor code is
			// always ME0100.
			eOut  = new XQQueryException  ("[DataDirect][XQuery]"+codeTag+message, "ME0100", erCode, -1, -1, -1, null, obj, null);
		}
		else if (obj != null)
			eOut  = new XQQueryException  ("[DataDirect][XQuery]"+message, "ME0100", erCode, -1, -1, -1, null, obj, null);
		else
			eOut  = new XQException  ("[DataDirect][XQuery]"+message,  "ME0100");
		eOut.initCause(orig);
		return eOut;
	}

	/**
	 * Create an Unchecked Exception
	 * @param messageID Message Identifier
	 * @return RuntimeException
	 */
	public static RuntimeException createRuntimeException( String messageID )
	{
		// Unchecked and without a message ID; only the text survives.
		return new RuntimeException( Messages.getMessage( messageID) );
	}

	/**
	 * Create and Throw an JDBC error saying this operation is unsupported
	 */
	public static SQLException createUnsupportedJDBCOperation() throws SQLException
	{
		// This always throws. The return type lets callers write "throw
		// Util.createUnsupportedJDBCOperation()" so the compiler sees the path end.
		SQLException e = new SQLException( Messages.getMessage(Util.JDBC_NOT_SUPPORTED));
		// With debugging on, the stack trace is printed where the exception is created, before any
		// caller can catch it.
		if ( XQueryDriver.debug.getDebug() )
		{
			e.printStackTrace();
		}
		throw e;
	}

	/**
	 * Create and throw an exception saying the connection has died
	 */

	public static SQLException createDeadJDBCConnectionException() throws SQLException
	{

		// SQLState class 08 is the SQL connection-exception class, so callers checking getSQLState
		// can tell a lost connection from other failures. This method always throws.
		SQLException e = new SQLException( Messages.getMessage(Util.JDBC_DEAD_CONNECTION), "08S01");
		if ( XQueryDriver.debug.getDebug() )
		{
			e.printStackTrace();
		}
		throw e;
	}

	/**
	 * Return a SQLException for the given message ID.
	 **/
	public static SQLException createSQLException( String messageID )
	throws SQLException
	{
		// Unlike the overloads below, this one returns the exception and does not throw it.
		return new SQLException( Messages.getMessage( messageID ) );
	}

	/**
	 * This always throws; a null e leaves the cause unset.
	 */
	public static SQLException createSQLException( String messageID, Object[] arguments, Exception e )
	throws SQLException
	{
		SQLException e1 =  new SQLException( Messages.getMessage( messageID, arguments) );
		e1.initCause(e);
		if (XQueryDriver.debug.getDebug() )
			e1.printStackTrace();
		throw e1;
	}
	
    /**
     * 
     * @param e
     * @return
     * @throws SQLException
     */
    public static SQLException createSQLException(XQException e) throws SQLException {
        // This always throws, keeping the XQJ message text and chaining e.
        SQLException e1 = new SQLException(e.getMessage());
        e1.initCause(e);
        if (XQueryDriver.debug.getDebug())
            e1.printStackTrace();
        throw e1;
    }
	
    /**
     * 
     * @param e
     * @return
     * @throws SQLException
     */
    public static SQLException createSQLException(XQueryException e) throws SQLException {
        // This always throws, keeping the message text and chaining e.
        SQLException e1 = new SQLException(e.getMessage());
        e1.initCause(e);
        if (XQueryDriver.debug.getDebug())
            e1.printStackTrace();
        throw e1;
    }

	/**
	 * Create a QName specific to this package.
	 * @param xqjName
	 * @return
	 */
	public static QName createQName(javax.xml.namespace.QName xqjName)
	{
		// The context item maps to the internal constant rather than to an ordinary name. xqjName
		// must not be null.
		if (XQConstants.CONTEXT_ITEM.equals(xqjName)) {
			return Constants.CONTEXT_ITEM_QNAME;
		} else if (xqjName.getNamespaceURI().length() == 0) {
			return new QName(null, xqjName.getLocalPart(), null);
		} else {
			return new QName(null, xqjName.getLocalPart(), xqjName.getNamespaceURI());
		}
	}

	/**
	 * Create a javax.xml.namespace QName out of a QName specific to this package.
	 * @param name
	 * @return
	 */
	public static javax.xml.namespace.QName createQName(QName name)
	{
		// The prefix is ignored, so the context item matches on namespace and local part alone.
		if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(name)) {
			return XQConstants.CONTEXT_ITEM;
		} else {
			return createQName(name.getNamespaceURI(), name.getLocalPart(), name.getPrefix());
		}
	}

	/**
	 * Create a QName specific to this package.
	 * @param namespaceURI the URI of the namespace.
	 * @param localPart The local part of the QNAme.
	 * @param prefix The namespace prefix.
	 * @return javax.xml.namspace QName
	 */
	public static javax.xml.namespace.QName createQName(String namespaceURI, String localPart, String prefix)
	{
		// Nulls become "", because the javax QName constructor rejects a null prefix.
		if (namespaceURI == null)
			namespaceURI = "";
		if (prefix == null)
			prefix = "";
		return new javax.xml.namespace.QName(namespaceURI, localPart, prefix);
	}


    /**
     * Find a text associated to a hint.
     * @param hintID identifier of a hint.
     * @return The hint text.
     */
    public static String getHint(String hintID)
    {
        // Hints are looked up without the message-code prefix that error texts carry.
        return Messages.getMessageWithoutPrefix(hintID);
    }
}
