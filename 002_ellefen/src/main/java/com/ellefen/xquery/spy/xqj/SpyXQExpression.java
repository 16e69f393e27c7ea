/*
 * Wraps an XQExpression so that calls made through the XQJ interface can be recorded by the Logger
 * base class and then forwarded to the wrapped expression. Each interface method asks isLoggable()
 * on every call. When logging is off it forwards directly. When logging is on it renders the
 * arguments as strings, logs an entry line, delegates, and then logs either the result or the
 * XQException or RuntimeException before rethrowing it. XQJ objects coming back, the result
 * sequences from executeQuery and the static context, are returned wrapped in their own spy
 * classes with this object as the caller, and character Reader arguments are wrapped in SpyReader.
 * The plan-explain extension methods are forwarded through a cast and are not logged.
 */
package com.ellefen.xquery.spy.xqj;

import com.ellefen.xquery.xqj.ExtPlanExplain;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * A Logger class for 'javax.xml.xquery.XQExpression'.
 * 
 */
class SpyXQExpression extends Logger implements XQExpression, ExtPlanExplain {
	
	/**
	 * Shared by every instance of this class and counts the wrappers built, so each one gets its
	 * own number in its logId. Being an int, it wraps to a negative value after Integer.MAX_VALUE
	 * increments.
	 */
	private static int instanceCount = 0;

	/**
	 * Synchronized on the class so two constructions running at once never draw the same number.
	 * Post-increment returns the old value, so the first wrapper gets 0 and the counter then holds
	 * 1.
	 */
	private static synchronized int nextInstanceNumber() {
		return instanceCount++;
	}
	
	/**
	 * The expression every call is forwarded to. It is assigned once in the constructor and never
	 * replaced, and the wrapper keeps no XQJ state of its own beyond it.
	 */
	private XQExpression spyObj;
	
	/**
	 * Create a new logger
	 */
	SpyXQExpression(Logger callerSpy, XQExpression obj) {
		// Hands the creating logger to the base class. Java runs instance field initializers,
		// including logId's, right after this super call, so the instance number is drawn once per
		// construction and before spyObj is assigned.
		super(callerSpy);  
		// A null obj is not rejected here. It only fails with a NullPointerException at the first
		// forwarded call, which the logging path would record as a RuntimeException exit before
		// rethrowing.
		spyObj = obj;
	}
	
    /**
     * Fixed label that tags this wrapper's log lines, for example XQExpression(0) for the first
     * wrapper built and XQExpression(1) for the next. It is also what toString returns.
     */
    private final String logId = "XQExpression("+nextInstanceNumber()+")";

	/**
	 * Serves as the template for the logging methods below. isLoggable() is asked once per call,
	 * so switching logging on or off affects only calls that start afterwards.
	 */
	public void bindAtomicValue(QName arg_varName, String arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				// The arguments are rendered before the delegate runs, so the entry line shows
				// what the caller passed even when the wrapped call then fails.
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				// The signature text is a hand-written label repeated verbatim in the exit calls
				// below. A change to one copy belongs in all three so that entry and exit lines
				// carry the same label.
				enterMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				// Only the wrapped call sits between the entry and exit lines. If it throws,
				// control jumps to a catch block and the normal exit line is skipped.
				spyObj.bindAtomicValue(arg_varName, arg_value, arg_type);
    			// Typed as String so the exit call resolves to the result-logging overload rather
    			// than one taking an exception. A void method has no result, so null is what gets
    			// logged.
    			String result = null;
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				// Logs the failure under the same label, then rethrows the original exception
				// object unchanged, so callers see exactly what the wrapped expression threw.
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				// Unchecked failures get the same treatment. Errors are not caught, so they pass
				// through with no exit line at all.
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    // With logging off nothing is rendered or recorded; the only cost the wrapper adds is
    	    // the isLoggable() check.
    	    spyObj.bindAtomicValue(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Same pattern as bindAtomicValue. The boolean goes through an inherited toString overload
	 * only for the log text, and the delegate still receives the primitive.
	 */
	public void bindBoolean(QName arg_varName, boolean arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindBoolean(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindBoolean(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The byte is rendered for logging only and forwarded untouched, with the item type passed
	 * through as given.
	 */
	public void bindByte(QName arg_varName, byte arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindByte(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindByte(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Unlike the Reader overload, the stream goes to the delegate as it is, even on the logging
	 * path. Only the stream object's string form appears in the entry line, not the bytes read
	 * from it.
	 */
	public void bindDocument(QName arg_varName, InputStream arg_value, String arg_baseURI,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String baseURI = toString(arg_baseURI);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value,
						"baseURI : "+baseURI, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
		}
	}
	
	/**
	 * The one bindDocument variant whose input is replaced with a spy, and only when logging is
	 * on. The non-logging branch passes the caller's Reader straight through.
	 */
	public void bindDocument(QName arg_varName, Reader arg_value, String arg_baseURI,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				// Rendered before the wrap below, so the entry line describes the caller's own
				// Reader rather than the SpyReader.
				String value = toString(arg_value);
				String baseURI = toString(arg_baseURI);
				String type = toString(arg_type);

				// Reassigning the parameter swaps in a SpyReader tied to this logger, and the
				// delegate call below consumes the document through it. That call must keep using
				// arg_value for the swap to take effect.
				arg_value = new SpyReader(this, arg_value);

				enterMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value,
						"baseURI : "+baseURI, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
		}
	}
	
	/**
	 * No base URI argument exists for a Source, so only three values are logged, and the Source is
	 * forwarded unchanged.
	 */
	public void bindDocument(QName arg_varName, Source arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Here the document itself arrives as text, so the entry line carries the whole document
	 * string as rendered by toString. This can make the line as long as the document.
	 */
	public void bindDocument(QName arg_varName, String arg_value, String arg_baseURI,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String baseURI = toString(arg_baseURI);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value,
						"baseURI : "+baseURI, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_baseURI, arg_type);
		}
	}
	
	/**
	 * Neither this StAX reader nor the SAX reader in the next overload is wrapped, unlike the
	 * character Reader; both reach the delegate unchanged.
	 */
	public void bindDocument(QName arg_varName, XMLStreamReader arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_type);
		}
	}

	/**
	 * The SAX reader is logged only by its string form; parsing happens inside the delegate,
	 * outside the entry and exit pair.
	 */
	public void bindDocument(QName arg_varName, XMLReader arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDocument(QName varName, XMLReader value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindDocument(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDocument(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Numeric binders follow the same pattern. The value is turned into text only for the log, and
	 * any range or type check is left to the wrapped expression, whose XQException is logged and
	 * rethrown.
	 */
	public void bindDouble(QName arg_varName, double arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindDouble(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindDouble(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The float is passed on as a float; widening happens only if the inherited toString overload
	 * used for logging takes a wider type.
	 */
	public void bindFloat(QName arg_varName, float arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindFloat(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindFloat(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Same logging pattern as bindDouble, forwarding the int and its item type unchanged.
	 */
	public void bindInt(QName arg_varName, int arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindInt(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindInt(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * No item type is taken here, so the entry line lists two values. The XQItem is forwarded as
	 * it is and not wrapped in a spy.
	 */
	public void bindItem(QName arg_varName, XQItem arg_value)
		throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);

				enterMethodCall(logId, "bindItem(QName varName, XQItem value)",
					new String[] { "varName : "+varName, "value : "+value });
				spyObj.bindItem(arg_varName, arg_value);
    			String result = null;
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindItem(arg_varName, arg_value);
		}
	}
	
	/**
	 * Same logging pattern as bindDouble, forwarding the long and its item type unchanged.
	 */
	public void bindLong(QName arg_varName, long arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindLong(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindLong(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The DOM node is forwarded as it is; only its string form is logged.
	 */
	public void bindNode(QName arg_varName, Node arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindNode(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindNode(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The value can be any object. What the log shows depends entirely on the inherited toString
	 * overload picked for Object, while the delegate receives the original reference.
	 */
	public void bindObject(QName arg_varName, Object arg_value, XQItemType arg_type)
		throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindObject(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindObject(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The sequence argument is not wrapped here. A sequence obtained from executeQuery while
	 * logging was on is already a SpyXQResultSequence and is passed on as such.
	 */
	public void bindSequence(QName arg_varName, XQSequence arg_value)
		throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);

				enterMethodCall(logId, "bindSequence(QName varName, XQSequence value)",
					new String[] { "varName : "+varName, "value : "+value });
				spyObj.bindSequence(arg_varName, arg_value);
    			String result = null;
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindSequence(arg_varName, arg_value);
		}
	}
	
	/**
	 * Same logging pattern as bindDouble, forwarding the short and its item type unchanged.
	 */
	public void bindShort(QName arg_varName, short arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindShort(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindShort(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * Logs the string value as rendered by toString, then forwards it with its item type
	 * unchanged.
	 */
	public void bindString(QName arg_varName, String arg_value,
		XQItemType arg_type) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String varName = toString(arg_varName);
				String value = toString(arg_value);
				String type = toString(arg_type);

				enterMethodCall(logId, "bindString(QName varName, String value, XQItemType type)",
					new String[] { "varName : "+varName, "value : "+value, "type : "+type });
				spyObj.bindString(arg_varName, arg_value, arg_type);
    			String result = null;
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.bindString(arg_varName, arg_value, arg_type);
		}
	}
	
	/**
	 * The wrapper takes no lock here, unlike the explain methods at the end, so it adds no
	 * blocking of its own around the wrapped cancel.
	 */
	public void cancel() throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				enterMethodCall(logId, "cancel()");
				spyObj.cancel();
    			String result = null;
				exitMethodCall(logId, "cancel()", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "cancel()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "cancel()", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.cancel();
		}
	}
	
	/**
	 * Closes only the wrapped expression. This class keeps no record of the spy sequences or
	 * contexts it handed out, so it closes none of them itself.
	 */
	public void close() throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				enterMethodCall(logId, "close()");
				spyObj.close();
    			String result = null;
				exitMethodCall(logId, "close()", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "close()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "close()", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.close();
		}
	}
	
	/**
	 * Mirrors the Reader overload of bindDocument: the command text is read by the delegate
	 * through a SpyReader, and only when logging is on.
	 */
	public void executeCommand(Reader arg_cmd) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				// Captured before the Reader is replaced, so the entry line describes the caller's
				// Reader.
				String cmd = toString(arg_cmd);

				// From here on the delegate reads the command through the spy. The non-logging
				// branch below skips this wrap.
				arg_cmd = new SpyReader(this, arg_cmd);

				// With a single argument, the enterMethodCall overload taking one string is used
				// instead of a string array.
				enterMethodCall(logId, "executeCommand(Reader cmd)",
				"cmd : "+cmd);
				spyObj.executeCommand(arg_cmd);
    			String result = null;
				exitMethodCall(logId, "executeCommand(Reader cmd)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "executeCommand(Reader cmd)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "executeCommand(Reader cmd)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.executeCommand(arg_cmd);
		}
	}
	
	/**
	 * Same flow as the Reader overload but with no wrapping, since a String has nothing to read
	 * through.
	 */
	public void executeCommand(String arg_cmd) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String cmd = toString(arg_cmd);

				enterMethodCall(logId, "executeCommand(String cmd)",
					"cmd : "+cmd);
				spyObj.executeCommand(arg_cmd);
				String result = null;
				exitMethodCall(logId, "executeCommand(String cmd)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "executeCommand(String cmd)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "executeCommand(String cmd)", e);
				throw e;
			}
		}
		else
		{
			spyObj.executeCommand(arg_cmd);
		}
	}
	
	/**
	 * Wrapping happens only when logging is on at query time. With logging off the raw sequence is
	 * returned, and its later calls go unlogged even if logging is switched on afterwards.
	 */
	public XQResultSequence executeQuery(InputStream arg_query) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String query = toString(arg_query);

				enterMethodCall(logId, "executeQuery(InputStream query)",
					"query : "+query);
				// Named spyObj2 because it is the object about to be spied on, not a spy itself.
				XQResultSequence spyObj2 = spyObj.executeQuery(arg_query);

				// A null from the delegate is logged as the literal text null and returned as null
				// without wrapping.
				if (spyObj2 == null) {
		    		exitMethodCall(logId, "executeQuery(InputStream query)", "null");
		    		return null;
				}
				
				// The caller receives this wrapper, built with this expression as its caller,
				// instead of the raw sequence, which keeps the logging chain going into the
				// results.
				SpyXQResultSequence resultSequence = new SpyXQResultSequence(this, spyObj2);
				// The exit line shows the wrapper's string form, computed after wrapping, rather
				// than the raw sequence's.
				String rsString = toString(resultSequence);
					
				exitMethodCall(logId, "executeQuery(InputStream query)", rsString);
				
				return resultSequence; 
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "executeQuery(InputStream query)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "executeQuery(InputStream query)", e);
				throw e;
			}
		}
		else
    	    return spyObj.executeQuery(arg_query);
	}
	
	/**
	 * Combines the two earlier patterns: the query Reader is swapped for a SpyReader and the
	 * result is wrapped in a SpyXQResultSequence, both only on the logging path.
	 */
	public XQResultSequence executeQuery(Reader arg_query) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String query = toString(arg_query);

				// Must come after the toString above so the log names the caller's Reader, and
				// before the delegate call so the query is read through the spy.
				arg_query = new SpyReader(this, arg_query);

				enterMethodCall(logId, "executeQuery(Reader query)",
					"query : "+query);
				XQResultSequence spyObj2 = spyObj.executeQuery(arg_query);

				// Null handling matches the InputStream overload: logged as null and returned
				// unwrapped.
				if (spyObj2 == null) {
					exitMethodCall(logId, "executeQuery(Reader query)", "null");
					return null;
				}
				
				SpyXQResultSequence resultSequence = new SpyXQResultSequence(this, spyObj2);
				String rsString = toString(resultSequence);
				
				exitMethodCall(logId, "executeQuery(Reader query)", rsString);

				return resultSequence; 
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "executeQuery(Reader query)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "executeQuery(Reader query)", e);
				throw e;
			}
		}
		else
    	    return spyObj.executeQuery(arg_query);
	}
	
	/**
	 * The full query text goes into the entry line. There is no stream to wrap, so only the result
	 * is spied on.
	 */
	public XQResultSequence executeQuery(String arg_query) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				String query = toString(arg_query);

				enterMethodCall(logId, "executeQuery(String query)",
						"query : "+query);
				XQResultSequence spyObj2 = spyObj.executeQuery(arg_query);

				// A null result is logged as the text null and returned without wrapping.
				if (spyObj2 == null) {
					exitMethodCall(logId, "executeQuery(String query)", "null");
					return null;
				}
				
				// Wrapped exactly as in the other executeQuery overloads, with this wrapper as the
				// caller.
				SpyXQResultSequence resultSequence = new SpyXQResultSequence(this, spyObj2);
				String rsString = toString(resultSequence);
				
				exitMethodCall(logId, "executeQuery(String query)", rsString);

				return resultSequence; 
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "executeQuery(String query)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "executeQuery(String query)", e);
				throw e;
			}
		}
		else
    	    return spyObj.executeQuery(arg_query);
	}

	/**
	 * The TimeZone is not an XQJ object, so it is logged by its string form and returned
	 * unwrapped.
	 */
	public java.util.TimeZone getImplicitTimeZone() throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getImplicitTimeZone()");
				// The result is fetched first and rendered afterwards, so a failure while
				// rendering still leads to a RuntimeException exit line.
				java.util.TimeZone result = spyObj.getImplicitTimeZone();
				String rcString = toString(result);
				exitMethodCall(logId, "getImplicitTimeZone()", rcString);
				return result;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getImplicitTimeZone()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getImplicitTimeZone()", e);
				throw e;
			}
		}
		else
		{
    	    return spyObj.getImplicitTimeZone();
		}
	}
	
	/**
	 * Mirrors executeQuery: a non-null static context comes back wrapped with this expression as
	 * its caller, and a null one is logged as null and returned as it is.
	 */
	public XQStaticContext getStaticContext() throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getStaticContext()");
				XQStaticContext spyObj2 = spyObj.getStaticContext();

				if (spyObj2 == null) {
					exitMethodCall(logId, "getStaticContext()", "null");
					return null;
				}
				
				// The caller gets the spy, so anything done later with the returned context goes
				// through SpyXQStaticContext rather than straight to the delegate's object.
				SpyXQStaticContext retVal = new SpyXQStaticContext(this, spyObj2);
				String rsString = toString(retVal);
				
				exitMethodCall(logId, "getStaticContext()", rsString);

				return retVal; 
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getStaticContext()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getStaticContext()", e);
				throw e;
			}
		}
		else
    	    return spyObj.getStaticContext();
	}
	
	/**
	 * The interface declares no checked exception for this method, so only RuntimeException is
	 * caught and logged.
	 */
	public boolean isClosed() 
	{
		if (isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isClosed()");
				boolean result = spyObj.isClosed();
				// The boolean is turned into text only for the exit line; the primitive is what
				// gets returned.
				String rcString = toString(result);
				exitMethodCall(logId, "isClosed()", rcString);
				return result;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isClosed()", e);
				throw e;
			}
		}
		else
		{
    	    return spyObj.isClosed();
		}
	}

	/**
	 * The time zone is forwarded unchanged, and its string form is logged in the entry line.
	 */
	public void setImplicitTimeZone(java.util.TimeZone arg_implicitTimeZone) throws XQException 
	{
		if (isLoggable())
		{
			try
			{
				// Rendered before the delegate call, so the entry line shows the requested zone
				// even if the delegate rejects it.
				String implicitTimeZone = toString(arg_implicitTimeZone);

				enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)",
					"implicitTimeZone : "+implicitTimeZone);
				spyObj.setImplicitTimeZone(arg_implicitTimeZone);
    			String result = null;
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", result);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
				throw e;
			}
		}
		else
		{
    	    spyObj.setImplicitTimeZone(arg_implicitTimeZone);
		}
	}
	
	/**
	 * The extension methods skip logging and the isLoggable() check entirely. They are
	 * synchronized on this wrapper, which orders them only against each other, not against the
	 * logged XQJ methods. The cast throws ClassCastException when the wrapped expression does not
	 * implement ExtPlanExplain, and the returned sequence is the delegate's own, not a spy.
	 */
	public synchronized javax.xml.xquery.XQResultSequence explain(InputStream query)
			throws XQException {
		return ((ExtPlanExplain) spyObj).explain(query);
	}

	/**
	 * Same as the InputStream variant; the Reader is not wrapped in a SpyReader here.
	 */
	public synchronized javax.xml.xquery.XQResultSequence explain(Reader query)throws XQException {
		return ((ExtPlanExplain) spyObj).explain(query);
	}
	
	/**
	 * Same as the other explain variants, forwarding the query text through the cast.
	 */
	public synchronized javax.xml.xquery.XQResultSequence explain(String query)throws XQException {
		return ((ExtPlanExplain) spyObj).explain(query);
	}

	/**
	 * Forwarded through the same cast under this wrapper's lock, so it cannot interleave with an
	 * explain call running through this wrapper.
	 */
	public synchronized void setResourceLocation(String resourceLocation) throws XQException {
		((ExtPlanExplain) spyObj).setResourceLocation(resourceLocation);
	}


	/**
	 * Like setResourceLocation, it is unlogged, goes through the cast and holds this wrapper's
	 * lock while forwarding.
	 */
	public synchronized void setPlanFormat(String planType) throws XQException{
		((ExtPlanExplain) spyObj).setPlanFormat(planType);
	}

	/**
	 * Returns the logId of this element
	 */

	 public final String toString() { return logId; }
	 
}
