/*
 * An XQuery error that extends TransformerException with a message id, an XQuery error code as a
 * QName, a location (line, column, module URI, position) and an optional error object. Most
 * constructors look up the message text for an id in a Message catalog. They then parse
 * "[err:code]" from that text into the error code, and the location variants store line, column
 * and module afterwards. -1 and null mean unknown, and isQueryError tests these fields.
 * getFormattedMessage rebuilds the display text from the fixed product prefix, the error code, a
 * location prefix and the raw message.
 */
package com.ellefen.xquery.util;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.value.Value;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * Exception carrying a message id, the XQuery error code parsed out of the
 * message ("[err:code]") and, optionally, the location of the error.
 */
public class XQueryException extends TransformerException
{
	/**
	 * Id used to look up the message text; it stays null for constructors that take the text
	 * directly, and toString then omits the bracketed id.
	 */
	protected String _messageID;
	
	private QName _xqErrorCode = null;
	private String _moduleURI = null;
	/**
	 * -1 marks an unknown line, column or position; isQueryError and getFormattedMessage compare
	 * against it.
	 */
	private int _lineNumber = -1;
	private int _columnNumber = -1;
	private int _position = -1;
	private Value _errorObject = null;
    
	/**
	 * Message-id prefixes that name the component raising an error; for example, the ids used in
	 * XMLConverters begin with UTILITY_PREFIX.
	 */
	public final static String PARSER_PREFIX = "P";
	public final static String TOKENIZER_PREFIX = "T";
	public final static String STATIC_ANALYZER_PREFIX = "SA";
	public final static String STATIC_CONTEXT_PREFIX = "SC";
	public final static String STREAM_PREFIX = "STR";
	public final static String CONFIG_PREFIX = "CFG";
	public final static String XDBC_PREFIX = "XDBC";
	public final static String EXPRESSION_PREFIX = "E";
	public final static String UTILITY_PREFIX = "U";
	public final static String SERIALIZE_PREFIX = "SER";
	public final static String COLLECTION_RESOLVER_PREFIX = "COL";
	public final static String MEDIATOR_PREFIX = "ME";
	public final static String EXTRACTOR_PREFIX = "EX";
	
    /**
     * Constructor for thrown exceptions
     */
	public XQueryException(final String messageID,
			final Message messages,
			final Object[] args,
			final Throwable thrown)
	{
		super(	messages.getMessage(messageID, args),
				thrown);
		
		assert messages != null;
		assert messageID != null;
		
		_messageID = messageID;
		// Must run after super so that getMessage already returns the looked-up text from which
		// the error code is parsed.
		initXQueryErrorCode();
	}

    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(final String messageID,
			final Message messages,
			final Object[] args,
			final Throwable thrown,
			final int lineNumber,
			final int columnNumber,
			final String moduleURI)
	{
		super(	messages.getMessage(messageID, args),
				thrown);
		
		assert messages != null;
		assert messageID != null;
		
		_messageID = messageID;
		initXQueryErrorCode();
		
		// The setters only assign, so passing -1 or null keeps that part of the location unknown.
		setLineNumber(lineNumber);
		setColumnNumber(columnNumber);
		setModuleURI(moduleURI);
	}

    /**
     * Constructor for thrown exceptions
     */
	public XQueryException(final String messageID,
			final Message message,
			final String argument,
			final Throwable thrown)
	{
		super(	message.getMessage(messageID, argument),
				thrown);
		
		assert message != null;
		assert messageID != null;
		
		_messageID = messageID;
		initXQueryErrorCode();
	}
	
    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(final String messageID,
			final Message message,
			final String argument,
			final Throwable thrown,
			final int line,
			final int column,
			final String moduleURI)
	{
		super(	message.getMessage(messageID, argument),
				thrown);
		
		assert message != null;
		assert messageID != null;
		
		_messageID = messageID;
		initXQueryErrorCode();
		
		setLineNumber(line);
		setColumnNumber(column);
		setModuleURI(moduleURI);
	}

    /**
     * Constructor for thrown exceptions
     */
	public XQueryException(final String messageID,
			final Message message,
			final Throwable thrown)
	{
		super(	message.getMessage(messageID),
				thrown);
		
		assert message != null;
		assert messageID != null;
		
		_messageID = messageID;
		initXQueryErrorCode();
	}
	
    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(final String messageID,
			final Message message,
			final Throwable thrown,
			final int line,
			final int column,
			final String moduleURI)
	{
		super(	message.getMessage(messageID),
				thrown);
		
		assert message != null;
		assert messageID != null;
		
		_messageID = messageID;
		initXQueryErrorCode();
		
		setLineNumber(line);
		setColumnNumber(column);
		setModuleURI(moduleURI);
	}
	
   /**
    * Constructor for thrown exceptions
    */
	public XQueryException(final String messageID,
			final Message message,
			final Object[] args)
	{
		this(	messageID,
				message,
				args,
				null); // No thrown
	}

    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(final String messageID,
			final Message message,
			final Object[] args,
			final int lineNumber,
			final int columnNumber,
			final String moduleURI)
	{
		this( messageID,
			  message,
			  args,
			  null, // No thrown
			  lineNumber,
			  columnNumber,
			  moduleURI);
	}

	/**
    * Constructor for thrown exceptions
    */
	public XQueryException(final String messageID,
			final Message messages,
			final String argument)
	{
		this( messageID,
			  messages,
			  argument,
			  null); // No thrown 
	}

    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(final String messageID,
			final Message messages,
			final String argument,
			final int lineNumber,
			final int columnNumber,
			final String moduleURI)
	{
		this( messageID,
			  messages,
			  argument,
			  null, // No thrown
			  lineNumber,
			  columnNumber,
			  moduleURI);
	}
	
	/**
     * Constructor for thrown exceptions
     */
	public XQueryException(final String messageID,
			final Message message)
	{
		// The cast selects the Throwable overload. A bare null would fit the Object[], String and
		// Throwable overloads alike and would not compile.
		this(	messageID,
				message,
				(Throwable) null);
	}
	
    /**
     * Constructor for location exceptions.
     */
	public XQueryException(final String messageID,
			final Message message,
			final int line,
			final int column,
			final String moduleURI)
	{
		// The cast picks the location constructor that takes a Throwable, for the same reason as
		// above.
		this(	messageID,
				message,
				(Throwable) null, // No thrown
				line,
				column,
				moduleURI);
	}
	
    /**
     * Constructor for thrown exceptions.
     */
	public XQueryException(String message)
	{
		super(message);
		initXQueryErrorCode();
	}
	
    /**
     * Default constructor with a generic message.
     */
	public XQueryException()
	{
		// initXQueryErrorCode is not called here, so the error code stays null whatever this
		// message contains.
		super(XQXMLMessage.Messages.getMessage("XQ0000"));
	}
	
    /**
     * Constructor for location exceptions.
     */
	public XQueryException(String message, int lineNumber, int columnNumber, String moduleURI)
	{
		super(message);
		initXQueryErrorCode();
		setLineNumber(lineNumber);
		setColumnNumber(columnNumber);
		setModuleURI(moduleURI);
	}
	
	private void initXQueryErrorCode()
	{
		String message = getMessage();
		if (message != null) {
			// For "[err:XPST0003] bad", index1 is 0 and index2 is 13, so substring(5, 13) yields
			// "XPST0003". Only the first "[err:" counts, and without a later ']' no code is set.
			int index1 = message.indexOf("[err:");
			if (index1 != -1) {
				int index2 = message.indexOf(']', index1);
				if (index2 != -1) {
					String errCode = message.substring(index1+"[err:".length(), index2);
					setXQueryErrorCode(errCode);
				}
			}
		}
	}

	public XQueryException(final Throwable cause) {
		// With no cause, a generic text is used; with a cause whose message is null or empty, a
		// text naming its class is used; otherwise the cause's own message is taken, so an
		// "[err:...]" in it becomes this exception's code.
		super(cause == null 
				? "An exception was thrown during processing. See nested exception for more details."
				: cause.getMessage() == null || cause.getMessage().length() == 0
					? "A \"" + cause.getClass().getName() + "\" exception was thrown during processing. " +
						"See nested exception for more details."
					: cause.getMessage(),
					cause);
		initXQueryErrorCode();
	}
	
	/**
	 * Returns the id of the message this exception was created from.
	 */
	public String getMessageID()
	{
		return _messageID;
	}

	protected void setXQueryErrorCode(String errCode) {
		// Wraps a bare code as a QName with the prefix err in the standard XQuery error namespace;
		// initXQueryErrorCode stores codes in this form.
		setXQueryErrorCode(new QName("err", errCode, "http://www.w3.org/2005/xqt-errors"));
	}
	
	protected void setVendorErrorCode(String errCode) {
		// Same as above but with the vendor prefix and namespace, for codes outside the standard
		// set.
		setXQueryErrorCode(new QName("ellefen", errCode, "http://www.datadirect.com/xquery"));
	}
	
	protected void setXQueryErrorCode(QName errCode) {
		_xqErrorCode = errCode;
	}
	
	public QName getXQueryErrorCode() {
		return _xqErrorCode;
	}

	protected void setLineNumber(int line) {
		_lineNumber = line;
	}
	
	public int getLineNumber() {
		return _lineNumber;
	}
	
	protected void setColumnNumber(int column) {
		_columnNumber = column;
	}
	
	public int getColumnNumber() {
		return _columnNumber;
	}

	protected void setPosition(int position) {
		_position = position;
	}
	
	public int getPosition() {
		return _position;
	}
	
	protected void setModuleURI(String moduleURI) {
		_moduleURI = moduleURI;
	}
	
	public String getModuleURI() {
		return _moduleURI;
	}

	protected void setErrorObject(Value errorObject) {
		_errorObject = errorObject;
	}
	
	public Value getErrorObject() {
		return _errorObject;
	}

	/**
	 * True as soon as any location field, the error code or the error object is set. An exception
	 * built from plain text with no "[err:" and no location returns false.
	 */
	public boolean isQueryError() {
		return _columnNumber != -1 ||
		_lineNumber != -1 ||
		_position != -1 ||
		_errorObject != null ||
		_xqErrorCode != null ||
		_moduleURI != null;
	}
	
	public String toString() {
		 String s = getClass().getName();
	      String message = getLocalizedMessage();
	      if (message != null) {
	         // With id "U0008" and message "boom", the result is the class name followed by ":
	         // [U0008]boom".
	         return s + ": " + (_messageID == null ? "" : "["+_messageID+"]") + message;
	      }
	      return s + ": [" + _messageID + "]";
	}
	
	/**
	 * Get only the error detail without prefixes embeded into the message
	 * String.  Removes:<br>
	 * 1) "[DataDirect][XQuery]"<br>
	 * 2) "[err:code]"
	 * @return the message without these prefixes
	 */
	public String getRawMessage() {
		String msg = getMessage();
		// After the fixed product prefix is removed, "[err:XPST0003]bad" becomes "bad"; a code
		// that does not start the remaining text is left in place.
		if (msg.startsWith("[DataDirect][XQuery]")) {
			msg = msg.substring("[DataDirect][XQuery]".length());
		}
		if (msg.startsWith("[err:")) {
			int index1 = msg.indexOf(']');
			msg = msg.substring(index1+1);
		}
		return msg;
	}

	/**
	 * Get the formatted message for an exception including the prefixes.
	 * @return the message prefixed with the error code and location
	 */
	public String getFormattedMessage()
	{
		StringBuffer prefix = new StringBuffer(100);
		QName errCode = getXQueryErrorCode();
		// No code adds nothing. A code with prefix err and local part XPST0003 adds
		// "[err:XPST0003]", and one with an empty prefix adds "[XPST0003]".
		if (errCode == null) {
			prefix.append("");
		}
		else {
		if (errCode.getPrefix() == null || errCode.getPrefix().length() == 0) {
			prefix.append("[").append(errCode.getLocalPart()).append("]");
		}
		else {
			prefix.append("[").append(errCode.getPrefix()).append(":")
						.append(errCode.getLocalPart()).append("]");
		}
		}
		
		String moduleURI = getModuleURI();
		int line = getLineNumber();
		int column = getColumnNumber();
		// A location prefix is added only when at least one part is known. An unknown line or
		// column is still passed as "-1" in the {0} and {1} arguments.
		if (line != -1 || column != -1 || moduleURI != null) {
			Object[] args = new Object[] {
				Integer.toString(line),					// {0}
				Integer.toString(column),				// {1}
				moduleURI								// {2}
			};
		
			// No module gives format 1, a module with neither line nor column gives format 3, and
			// anything else gives format 2.
			if (moduleURI == null) {
				prefix.append(XQXMLMessage.PrefixMessageFormat1.format(args));
			}
			else if (line == -1 && column == -1) {
				prefix.append(XQXMLMessage.PrefixMessageFormat3.format(args));
			}
			else {
				prefix.append(XQXMLMessage.PrefixMessageFormat2.format(args));
			}
		}		
		// The raw message has its own product prefix and leading code stripped, so they are not
		// repeated after the prefix built here.
		String msg = getRawMessage();
		
		StringBuffer buffer = new StringBuffer(200);
		buffer.append("[DataDirect][XQuery]")
				.append(prefix).append(msg);
		
		return buffer.toString();
	}
	
	
    /**
     * Constructor for thrown exceptions
     */
	public XQueryException(  String msg
			               , java.lang.Throwable e)
	{
		// This constructor and the two that take a SourceLocator skip initXQueryErrorCode and
		// leave _messageID null. A locator is held by TransformerException, so getLineNumber and
		// getColumnNumber still return -1.
		super( msg , e);
	}
	   
    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(  String msg
			               , SourceLocator locator)
	{
		super( msg , locator );
	}
	   
    /**
     * Constructor for thrown location exceptions
     */
	public XQueryException(  String msg
			               , SourceLocator locator
			               , java.lang.Throwable e)
	{
		super( msg , locator , e);
	}

}
