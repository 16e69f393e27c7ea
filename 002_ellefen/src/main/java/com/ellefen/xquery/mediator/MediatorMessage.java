/*
 * Collects the mediator's message codes as string constants, plus static factories that turn a
 * code into an exception. Each factory combines the code with optional inserts, a cause, detail
 * text or a source location, and builds an XQueryException together with the shared Messages
 * catalog. Location-based overloads copy lineNumber, columnNumber and locationUri out of the given
 * location object. The XML parsing helpers build the same two inserts for either an
 * XQueryException or an XPathException whose text is rendered from the catalog. The quantifier
 * helpers nest messages: a location detail rendered from ERROR_08 or ERROR_09 becomes an insert of
 * the ERROR_10, ERROR_11 or ERROR_16 message.
 */
package com.ellefen.xquery.mediator;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XQueryException;

/**
 * Class that handles mediator messages.
 */
public class MediatorMessage 
{
    /**
     * Single catalog built from this class and the name message.properties. Every factory below
     * passes it along with a code constant, so codes are resolved against it.
     */
    public static final Message Messages = new Message(MediatorMessage.class, "message.properties");

    /**
     * ERROR_08 and ERROR_09 only supply the location detail inside quantifier messages. ERROR_10,
     * ERROR_11 and ERROR_16 are the quantifier error codes themselves.
     */
    public final static String ERROR_08 = "ME0008";
    public final static String ERROR_09 = "ME0009";
    public final static String ERROR_10 = "ME0010";
    public final static String ERROR_11 = "ME0011";
    public final static String ERROR_13 = "ME0013";
    public final static String ERROR_14 = "ME0014";
    public final static String ERROR_16 = "ME0016";
    public final static String ERROR_17 = "ME0017";
    
    public final static String META_COLLECTION_NOT_FOUND = "ME0018";
    public final static String META_MULTIPLE_COLLECTIONS_FOUND = "ME0019";
    
    public final static String MEDIATOR_CONFIGURATION_INIT = "ME0025";
    public final static String SOURCEPHYSOP_BIND = "ME0030";
    public final static String META_SOURCENAME_NOT_CORRECT = "ME0037";
    public final static String INPUT_FUNCTION_NOT_ALLOWED_IN_MEDIATOREVALUATE = "ME0044";
    public final static String META_FUNCTION_NOT_FOUND = "ME0049";
    public final static String META_MULTIPLE_FUNCTIONS_FOUND = "ME0050";
    /**
     * Thrown by MediatorConnection.setTxnAdapter when a second, different adapter joins a
     * manual-commit transaction.
     */
    public final static String SINGLECONNECTION_IN_TXN = "ME0051";
    
    public final static String INVALID_PLAN_EXPLAIN_OPTION = "ME0052";
    public static final String INVALID_PLAN_EXPLAIN_FORMAT_VALUE = "ME0053";
    /**
     * Both XML parsing helpers use this code and pass it two inserts: the URI and the cause text.
     */
    public static final String XML_PARSING_FAILED = "ME0054";        
      
    public static final String ERROR100 = "ME0100";
    public static final String META_DID_YOU_MEAN = "ME0101";
    
    public static final String XTERROR_UNDECLARED_NAMESPACE = "ME0509";
    public static final String XTERROR_DDXQ_BUILT_IN_CALL = "ME0510";
    public static final String XTERROR_UNSUPPORTED_SOURCE = "ME0511";
    
    public static final String CNVT_ERROR_CONVERSIONFAILED = "ME1001";
    public static final String CNVT_ERROR_VAR_AND_TYPE_NOTCOMPATIBLE = "ME1002";
    public static final String CNVT_ERROR_DOM_NODE_NOT_SUPPORTED = "ME1003";
    public static final String CNVT_ERROR_INCORRECT_QUANTIFIER = "ME1004";
    public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_INT = "ME1005";
    public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_LONG = "ME1006";
    public static final String CNVT_ERROR_SQLADAPTOR_NOTIMEZONE = "ME1007";
    public static final String CNVT_ERROR_NOTYETSUPPORTEDTYPE = "ME1008";
    public static final String CNVT_ERROR_UNSUPPORTEDTYPE = "ME1009";
    public static final String CNVT_ERROR_DOMUNEXPECTED = "ME1011";
    public static final String CNVT_ERROR_DOMCONVERSIONFAILED = "ME1012";
    public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_BYTE = "ME1013";
    public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_SHORT = "ME1014";
    public static final String CNVT_ERROR_JAVA_TO_XDT_FAILED2MAP = "ME1017";
    public static final String CNVT_ERROR_JAVA_TO_XDT_UNRECOGNISED_OBJECT = "ME1018";
    public static final String CNVT_ERROR_JAVA_TO_XDT_FAILED2CNVT = "ME1019";
    public static final String CNVT_ERROR_JAVA_TO_XDT_OUTOFRANGE = "ME1020";
    public static final String CNVT_ERROR_DOCUMENT_TO_XDT_FAILED = "ME1021";
    public static final String CNVT_ERROR_ATOMICTYPE_NOT_ATOMIC = "ME1023";
    public static final String CNVT_ERROR_NO_JAXP13 = "ME1024";
    public static final String CNVT_ERROR_SETUP_JAXP13= "ME1025";
    
    public static final String CNVT_REFLECT_UNEXPECTED= "ME1026";
    public static final String CNVT_REFLECT_INVOCING_NEWXMLGREGCAL = "ME1027";
    public static final String CNVT_REFLECT_INVOCING_NEWDURATION = "ME1028";
    public static final String CNVT_ERROR_SQLADAPTER_OUTOFRANGE = "ME1030";
    
    public static final String EXPR2STREAM_ERROR_XP0006 = "ME1101";
    
    public static final String EXTCALL_ILLEGALACCESS = "ME1201";
    public static final String EXTCALL_WRONGARGUMENT = "ME1202";
    public static final String EXTCALL_OBJECTNULL     = "ME1203";
    public static final String EXTCALL_EXCEPTION      = "ME1204";
    public static final String EXTCALL_NOTAMETHOD    = "ME1205";
    public static final String EXTCALL_PARAMETERCONVERSION    = "ME1206";
    public static final String EXTCALL_ERRORINCALL    = "ME1207";
    
    public static final String URIRES_NO_JAVA_CLASS     = "ME1212";
    public static final String URIRES_UNSUPPORTED_SOURCE_TYPE     = "ME1213";
    public static final String URIRES_STYLUS_FAILURE     = "ME1214";
    public static final String EXTCALL_THISNULL    = "ME1215";
    public static final String URIRES_CLASS_CAST = "ME1216";
    
    public static final String DENORM_UNSUPPORTED_FUNCTIONCALL = "ME1301";
    
    public final static String ELLEFEN_VALIDATE_INVALIDARG = "ME1401";
    
    public final static String FILE_COLLECTION_NOT_FOUND = "ME1501";
    public final static String ITEM_TYPE_MISMATCH = "ME1502";
    public final static String CAN_NOT_CONVERT_TO_DOUBLE = "ME1503";
    public final static String INVALID_ARGUMENT_TO_STREAMING_FUNCTION = "ME1504";
    
    public final static String ELLEFEN_WSCALL_INVALID_LOCATION_URI = "ME1601";    
    
    public static final String INVALID_OBJECTMODEL = "ME1702";        
    
    /**
     * createException
     * @param errorCode
     * @param inserts
     * @param cause
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Object[] inserts, Throwable cause) {
        // The overloads differ only in which XQueryException constructor they reach and which
        // arguments they forward with Messages.
        return new XQueryException(errorCode, Messages, inserts, cause);
    }
    
    /**
     * createException
     * @param errorCode
     * @param inserts
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Object[] inserts) {
        return new XQueryException(errorCode, Messages, inserts);
    }
    
    /**
     * createException
     * @param errorCode
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode) {
        return new XQueryException(errorCode, Messages);
    }
    
    /**
     * createException
     * @param errorCode
     * @param lineNumber
     * @param columnNumber
     * @param locationUri
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, int lineNumber, int columnNumber, String locationUri) {
        return new XQueryException(errorCode, Messages, lineNumber, columnNumber, locationUri);
    }
    
    /**
     * createException
     * @param errorCode
     * @param location
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, ExpressionLocation location) {
        // location must not be null: its fields are read directly, so a null location throws
        // NullPointerException before any exception is built.
        return new XQueryException(errorCode, Messages, location.lineNumber, location.columnNumber, location.locationUri);
    }
    
    /**
     * createException
     * @param errorCode
     * @param cause
     * @param location
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Throwable cause, ExpressionLocation location) {
        // The cause comes before the location in this signature but is forwarded right after
        // Messages, ahead of the coordinates.
        return new XQueryException(errorCode, Messages, cause, location.lineNumber, location.columnNumber, location.locationUri);
    }
    
    /**
     * createException
     * @param errorCode
     * @param inserts
     * @param location
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Object[] inserts, ExpressionLocation location) {
        // Combines inserts with coordinates taken from the location object.
        return new XQueryException(errorCode, Messages, inserts, location.lineNumber, location.columnNumber, location.locationUri);
    }
    
    /**
     * createException
     * @param errorCode
     * @param inserts
     * @param lineNumber
     * @param columnNumber
     * @param locationUri
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Object[] inserts, int lineNumber, int columnNumber, String locationUri) {
        // Same as the location overload, for callers that only have raw line, column and URI
        // values.
        return new XQueryException(errorCode, Messages, inserts, lineNumber, columnNumber, locationUri);
    }
    
    /**
     * createException
     * @param errorCode
     * @param details
     * @param cause
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, String details, Throwable cause) {
        // A single details string replaces the inserts array, and the cause is forwarded with it.
        return new XQueryException(errorCode, Messages, details, cause);
    }
    
    /**
     * createException
     * @param errorCode
     * @param details
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, String details) {
        return new XQueryException(errorCode, Messages, details);
    }
    
    /**
     * createException
     * @param errorCode
     * @param cause
     * @return XQueryException
     */
    public static XQueryException createException(String errorCode, Throwable cause) {
        return new XQueryException(errorCode, Messages, cause);
    }   
    
    /**
     * createException
     * @param cause
     * @return XQueryException
     */
    public static XQueryException createException(Throwable cause) {
        // No code and no catalog: the exception is built from the cause alone.
        return new XQueryException(cause);
    }    
    
    /**
     * create XQuery exception for XML parsing failed exception
     * PLEASE UPDATE createXMLParseXPathException when this function is changed!!! 
     * @param cause
     * @param uri
     * @return XQueryException
     */
    public static XQueryException createXMLParseXQueryException(Throwable cause, String uri) {
    	String errorCode = XML_PARSING_FAILED;
        // Insert order matters: slot 0 is the URI and slot 1 the cause text. A null cause gives
        // inserts {uri, ""} and is still passed on as the cause.
        Object[] inserts = new Object[2];
        inserts[0] = uri;
        inserts[1] = (cause == null ? "" : cause.getMessage());        
        return new XQueryException(errorCode, Messages, inserts, cause);             
    }
    
    /**
     * create XPath exception for XML parsing failed exception
     * PLEASE UPDATE createXMLParseXQueryException when this function is changed!!! 
     * @param cause
     * @param uri
     * @return XPathException
     */
    public static XPathException createXMLParseXPathException(Throwable cause, String uri) {
    	String errorCode = XML_PARSING_FAILED;
        Object[] inserts = new Object[2];
        inserts[0] = uri;
        // If the cause is non-null but getMessage() returns null, slot 1 holds null rather than an
        // empty string.
        inserts[1] = (cause == null ? "" : cause.getMessage());         
        // Unlike the XQuery variant, the code is rendered to text here through
        // getMessageWithoutPrefix, because XPathException is given a message string rather than a
        // code and catalog.
        return new XPathException(Messages.getMessageWithoutPrefix(errorCode, inserts), cause);             
    }

    /**
     * Method used to create a Quantifier exception : Too few items.
     * 
     * @param quantifierString 
     * @param location location of the expression 
     * 
     * @return the XQueryException.
    **/
    public static XQueryException createZeroQuantifierException (String quantifierString, MappedExpressionLocation location) {
        // Each of these three wrappers only picks the code (ERROR_11 here, ERROR_10 and ERROR_16
        // below); createQuantifierException assembles the message.
        return createQuantifierException (ERROR_11, quantifierString, location);
    }

    /**
     * Method used to create a Quantifier exception : More than one item.
     * 
     * @param quantifierString 
     * @param location location of the expression 
     * @return the XQueryException.
    **/
    public static XQueryException createMoreThanOneQuantifierException (String quantifierString, MappedExpressionLocation location) {
        return createQuantifierException (ERROR_10, quantifierString, location);
    }

    /**
     * Method used to create a Quantifier exception : no item.
     * 
     * @param quantifierString 
     * @param location location of the expression 
     * @return the XQueryException.
    **/
    public static XQueryException createOneOrMoreQuantifierException (String quantifierString, MappedExpressionLocation location) {
        return createQuantifierException (ERROR_16, quantifierString, location);
    }

    public static String createQuantifierMessage(String errorCode, String quantifierString, MappedExpressionLocation location) {
        assert location != null;
        // The detail starts with one space, which becomes part of the second insert of the outer
        // message.
        String detailedMessage = " ";
        // Identity test: only the shared NoLocation instance selects ERROR_08. Any other location,
        // even one with equal fields, uses ERROR_09 with its role description.
        if (location == MappedExpressionLocation.NoLocation) {
            detailedMessage += Messages.getMessageWithoutPrefix(ERROR_08);
        }
        else {
            detailedMessage += Messages.getMessageWithoutPrefix(ERROR_09, new String[] { location.getRoleDescription() });
        }
        // The result is the outer code's text with inserts {quantifierString, detail}. For
        // example, at NoLocation the second insert is a space followed by the ERROR_08 text.
        return Messages.getMessageWithoutPrefix(errorCode, new String[] { quantifierString, detailedMessage });
        
    }

    /**
     * Builds the same detail as createQuantifierMessage but returns an exception carrying the code
     * and the location's line, column and URI instead of a string. The two detail-building blocks
     * have to be kept in step by hand.
     */
    public static XQueryException createQuantifierException (String errorCode, String quantifierString, MappedExpressionLocation location) {
        assert location != null;
        String detailedMessage = " ";
        if (location == MappedExpressionLocation.NoLocation) {
            detailedMessage += Messages.getMessageWithoutPrefix(ERROR_08);
        }
        else {
            detailedMessage += Messages.getMessageWithoutPrefix(ERROR_09, new String[] { location.getRoleDescription() });
        }

        // Even NoLocation supplies its own lineNumber, columnNumber and locationUri to the
        // exception.
        return new XQueryException( errorCode, Messages, new String[] {quantifierString, detailedMessage}, location.lineNumber, location.columnNumber, location.locationUri);
    }
}
