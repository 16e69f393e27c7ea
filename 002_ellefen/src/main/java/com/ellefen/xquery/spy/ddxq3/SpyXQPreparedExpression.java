/*
 * Wraps an XQPreparedExpression and forwards each of its interface methods to the wrapped object,
 * recording entry, argument text, result text or thrown exception through inherited Logger methods
 * whenever isLoggable() is true at the moment of the call. Each instance takes a number from a
 * shared static counter and uses it as its log tag and as its toString text. On the logging path,
 * returned static contexts, sequence types and result sequences are wrapped in their own spy
 * classes, as is a Reader bound as a document, each with this object as parent logger, so calls
 * made on them are recorded too. Other values pass through unchanged. When logging is off, every
 * call goes straight to the wrapped object and nothing is wrapped, and this class enforces no call
 * order of its own.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQPreparedExpression;
import com.ellefen.xquery3.XQResultSequence;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQSequenceType;
import com.ellefen.xquery3.XQStaticContext;
import com.ellefen.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

class SpyXQPreparedExpression extends Logger implements XQPreparedExpression {
	/**
	 * Shared by all instances and changed only through nextInstanceId, so ids are handed out one
	 * per constructed wrapper in creation order.
	 */
	private static int instanceCount = 0;

	/**
	 * Synchronized on the class so two threads creating wrappers at once never receive the same
	 * number. Post-increment returns the old value, so the first instance gets 0 and the second
	 * gets 1. Past Integer.MAX_VALUE the int wraps to negative numbers.
	 */
	private static synchronized int nextInstanceId() {
		return instanceCount++;
	}
	/**
	 * Built once per instance from the next id, for example id 3 gives "XQPreparedExpression(3)".
	 * It tags every enter and exit entry this object writes and is also what toString returns. As
	 * a field initializer it runs after super(parentLogger) and before the constructor body.
	 */
	private final String logId = 
	    new StringBuffer("XQPreparedExpression(")
    	.append(nextInstanceId())
    	.append(")")
    	.toString();	
	
	/**
	 * The real expression that every method forwards to. It is assigned once in the constructor
	 * and never reassigned in this class.
	 */
	private XQPreparedExpression spyObj;

	/**
	 * parentLogger goes to the Logger superclass. spyObj is stored without a check, so a null
	 * surfaces as a NullPointerException when a method first forwards to it.
	 */
	SpyXQPreparedExpression(Logger parentLogger, XQPreparedExpression spyObj) {
		super(parentLogger);
		this.spyObj = spyObj;
	}
	
	/**
	 * Sets the pattern shared by the methods below. isLoggable() is read once per call, so the
	 * branch chosen holds for the whole call. Argument text is built before the call, then the
	 * enter entry is written, the call is forwarded, and an exit entry records the outcome. The
	 * same signature literal appears in the enter call and in every exit call, so entries can be
	 * paired by identical text, and any edit must keep all of them in step.
	 */
	public void bindAtomicValue(QName varName, String value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindAtomicValue(varName, value, type);
				// The call is void, so a null String stands as its result. Holding it in a String
				// variable keeps the argument a String, the same kind of value that
				// value-returning methods pass to exitMethodCall, as opposed to the exception
				// passed in the catch blocks.
				String result = (String)null;
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
				throw e;
			}
		} else {
			// Forwards directly without formatting any argument, so turning logging off also
			// removes the cost of building the argument strings.
			spyObj.bindAtomicValue(varName, value, type);
		}
	}	

	/**
	 * Same flow as bindAtomicValue. The primitive boolean is turned into text by the inherited
	 * toString helper, and the value reaches the delegate unchanged.
	 */
	public void bindBoolean(QName varName, boolean value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindBoolean(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindBoolean(varName, value, type);
		}
	}	

	/**
	 * The byte is formatted for the log only, and the delegate receives the original primitive
	 * with its type argument as given.
	 */
	public void bindByte(QName varName, byte value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindByte(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindByte(varName, value, type);
		}
	}	

	/**
	 * The InputStream is forwarded as given, not wrapped, so bytes the delegate reads from it are
	 * not logged. Only the stream's text form appears in the enter entry.
	 */
	public void bindDocument(QName varName, InputStream value)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindDocument(QName varName, InputStream value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The only bindDocument form that wraps its input. On the logging path the Reader is wrapped
	 * in a SpyReader whose parent logger is this object, and that wrapper is bound instead of the
	 * original, so the delegate's reads pass through it. On the non-logging path the original
	 * Reader is bound.
	 */
	public void bindDocument(QName varName, Reader value) throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				// Built after the argument text is taken, so the logged value describes the
				// caller's original Reader and not the wrapper that is actually bound.
				SpyReader valueSpy = new SpyReader(this, value);
				enterMethodCall(logId, "bindDocument(QName varName, Reader value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, valueSpy);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, Reader value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, Reader value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, Reader value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The Source is forwarded unwrapped, and only its text form is logged alongside the variable
	 * name.
	 */
	public void bindDocument(QName varName, Source value) throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindDocument(QName varName, Source value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, Source value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, Source value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, Source value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The document text is passed to the inherited toString helper for the log and forwarded as
	 * the same String reference.
	 */
	public void bindDocument(QName varName, String value) throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindDocument(QName varName, String value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, String value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, String value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, String value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The XMLReader is bound as given, so parsing events the delegate pulls from it are not
	 * recorded here.
	 */
	public void bindDocument(QName varName, XMLReader value) throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindDocument(QName varName, XMLReader value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The XMLStreamReader goes to the delegate unchanged, and only the enter and exit of the
	 * binding call are logged.
	 */
	public void bindDocument(QName varName, XMLStreamReader value)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindDocument(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", e);
				throw e;
			}
		} else {
			spyObj.bindDocument(varName, value);
		}
	}	

	/**
	 * The double is formatted for the log and forwarded as the original primitive together with
	 * its item type.
	 */
	public void bindDouble(QName varName, double value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindDouble(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindDouble(varName, value, type);
		}
	}	

	/**
	 * Identical flow to bindDouble, with a float value.
	 */
	public void bindFloat(QName varName, float value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindFloat(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindFloat(varName, value, type);
		}
	}	

	/**
	 * The int value and its type are recorded, then forwarded unchanged.
	 */
	public void bindInt(QName varName, int value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindInt(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindInt(varName, value, type);
		}
	}	

	/**
	 * The item is forwarded without wrapping, so later calls the delegate makes on it are not
	 * logged by this class.
	 */
	public void bindItem(QName varName, XQItem value) throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindItem(QName varName, XQItem value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindItem(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
				throw e;
			}
		} else {
			spyObj.bindItem(varName, value);
		}
	}	

	/**
	 * The long value is logged through the inherited helper and forwarded unchanged with its type.
	 */
	public void bindLong(QName varName, long value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindLong(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindLong(varName, value, type);
		}
	}	

	/**
	 * The DOM node is bound as given. Its text form in the log comes from the inherited toString
	 * helper, and the node itself is never wrapped.
	 */
	public void bindNode(QName varName, Node value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindNode(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindNode(varName, value, type);
		}
	}	

	/**
	 * The Object value and its type are formatted like the other bindings. The value reaches the
	 * delegate without any wrapping or conversion here.
	 */
	public void bindObject(QName varName, Object value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindObject(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindObject(varName, value, type);
		}
	}	

	/**
	 * The sequence is forwarded as given, with no unwrapping. A wrapper obtained from another spy
	 * and passed in here is therefore bound as that wrapper object.
	 */
	public void bindSequence(QName varName, XQSequence value)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
				enterMethodCall(logId, "bindSequence(QName varName, XQSequence value)", new String[] {"varName : " + varName_String, "value : " + value_String});			
				spyObj.bindSequence(varName, value);
				String result = (String)null;
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
				throw e;
			}
		} else {
			spyObj.bindSequence(varName, value);
		}
	}	

	/**
	 * The short value is logged and forwarded unchanged with its item type.
	 */
	public void bindShort(QName varName, short value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindShort(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindShort(varName, value, type);
		}
	}	

	/**
	 * The string value is recorded in full through the inherited helper before the binding is
	 * forwarded.
	 */
	public void bindString(QName varName, String value, XQItemType type)
			throws XQException {
		if(isLoggable()){
			try {
			    String varName_String = toString(varName);			    
			    String value_String = toString(value);			    
			    String type_String = toString(type);			    
				enterMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", new String[] {"varName : " + varName_String, "value : " + value_String, "type : " + type_String});			
				spyObj.bindString(varName, value, type);
				String result = (String)null;
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", result);
			} catch(XQException e){
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
				throw e;
			}
		} else {
			spyObj.bindString(varName, value, type);
		}
	}	

	/**
	 * Takes no arguments, so enterMethodCall is called with only the tag and signature and no
	 * parameter text. The enter entry is written before the delegate's cancel runs.
	 */
	public void cancel() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "cancel()");			
				spyObj.cancel();
				String result = (String)null;
				exitMethodCall(logId, "cancel()", result);
			} catch(XQException e){
				exitMethodCall(logId, "cancel()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "cancel()", e);
				throw e;
			}
		} else {
			spyObj.cancel();
		}
	}	

	/**
	 * Clears warnings on the delegate only. This class keeps no warning state of its own.
	 */
	public void clearWarnings() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "clearWarnings()");			
				spyObj.clearWarnings();
				String result = (String)null;
				exitMethodCall(logId, "clearWarnings()", result);
			} catch(XQException e){
				exitMethodCall(logId, "clearWarnings()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "clearWarnings()", e);
				throw e;
			}
		} else {
			spyObj.clearWarnings();
		}
	}	

	/**
	 * Closing is forwarded like any other call. This wrapper keeps no closed flag, so isClosed
	 * always asks the delegate.
	 */
	public void close() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "close()");			
				spyObj.close();
				String result = (String)null;
				exitMethodCall(logId, "close()", result);
			} catch(XQException e){
				exitMethodCall(logId, "close()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "close()", e);
				throw e;
			}
		} else {
			spyObj.close();
		}
	}	

	/**
	 * On the logging path a non-null result sequence is wrapped so that iteration over it is
	 * recorded under this object as parent. The exit entry describes the wrapper that the caller
	 * will receive.
	 */
	public XQResultSequence executeQuery() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "executeQuery()");			
				XQResultSequence result = spyObj.executeQuery();
				// A null result is recorded as the literal text "null" and returned as null, so no
				// spy is built around a missing sequence.
				if(result == null) { 
					exitMethodCall(logId, "executeQuery()", "null"); 
					return null;
				} else {
					// The text logged comes from toString of the spy, not of the raw result, so
					// later entries written by the spy can be matched to this exit entry.
					SpyXQResultSequence spy = new SpyXQResultSequence(this, result);
					String result_String = toString(spy);		
					exitMethodCall(logId, "executeQuery()", result_String);
					return spy;
				}
			} catch(XQException e){
				exitMethodCall(logId, "executeQuery()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "executeQuery()", e);
				throw e;
			}
		} else {
			// Returned unwrapped, so a sequence obtained while logging is off stays unlogged even
			// if logging is turned on later.
			return spyObj.executeQuery();
		}
	}	

	/**
	 * The array is returned as the same reference the delegate gave. Only its text form is logged,
	 * and the names are never wrapped.
	 */
	public QName[] getAllExternalVariables() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getAllExternalVariables()");			
				QName[] result = spyObj.getAllExternalVariables();
				String result_String = toString(result);		
				exitMethodCall(logId, "getAllExternalVariables()", result_String);
				return result;
			} catch(XQException e){
				exitMethodCall(logId, "getAllExternalVariables()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getAllExternalVariables()", e);
				throw e;
			}
		} else {
			return spyObj.getAllExternalVariables();
		}
	}	

	/**
	 * Same flow as getAllExternalVariables. The unbound set is whatever the delegate reports at
	 * call time, after any earlier bind calls.
	 */
	public QName[] getAllUnboundExternalVariables() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getAllUnboundExternalVariables()");			
				QName[] result = spyObj.getAllUnboundExternalVariables();
				String result_String = toString(result);		
				exitMethodCall(logId, "getAllUnboundExternalVariables()", result_String);
				return result;
			} catch(XQException e){
				exitMethodCall(logId, "getAllUnboundExternalVariables()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getAllUnboundExternalVariables()", e);
				throw e;
			}
		} else {
			return spyObj.getAllUnboundExternalVariables();
		}
	}	

	/**
	 * The TimeZone is returned as given by the delegate, with no wrapper, after its text is
	 * recorded.
	 */
	public TimeZone getImplicitTimeZone() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getImplicitTimeZone()");			
				TimeZone result = spyObj.getImplicitTimeZone();
				String result_String = toString(result);		
				exitMethodCall(logId, "getImplicitTimeZone()", result_String);
				return result;
			} catch(XQException e){
				exitMethodCall(logId, "getImplicitTimeZone()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getImplicitTimeZone()", e);
				throw e;
			}
		} else {
			return spyObj.getImplicitTimeZone();
		}
	}	

	/**
	 * A non-null static context is wrapped in SpyXQStaticContext with this object as parent, so
	 * calls made on the returned context are recorded. A null result is recorded as "null" and
	 * returned as null.
	 */
	public XQStaticContext getStaticContext() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getStaticContext()");			
				XQStaticContext result = spyObj.getStaticContext();
				if(result == null) { 
					exitMethodCall(logId, "getStaticContext()", "null"); 
					return null;
				} else {
					SpyXQStaticContext spy = new SpyXQStaticContext(this, result);
					String result_String = toString(spy);		
					exitMethodCall(logId, "getStaticContext()", result_String);
					return spy;
				}
			} catch(XQException e){
				exitMethodCall(logId, "getStaticContext()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getStaticContext()", e);
				throw e;
			}
		} else {
			return spyObj.getStaticContext();
		}
	}	

	/**
	 * Follows the same null check and wrapping as getStaticContext, using SpyXQSequenceType for
	 * the returned type.
	 */
	public XQSequenceType getStaticResultType() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getStaticResultType()");			
				XQSequenceType result = spyObj.getStaticResultType();
				if(result == null) { 
					exitMethodCall(logId, "getStaticResultType()", "null"); 
					return null;
				} else {
					SpyXQSequenceType spy = new SpyXQSequenceType(this, result);
					String result_String = toString(spy);		
					exitMethodCall(logId, "getStaticResultType()", result_String);
					return spy;
				}
			} catch(XQException e){
				exitMethodCall(logId, "getStaticResultType()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getStaticResultType()", e);
				throw e;
			}
		} else {
			return spyObj.getStaticResultType();
		}
	}	

	/**
	 * The single parameter is passed to enterMethodCall as one "name : value" string rather than
	 * as an array. A non-null type is wrapped like in getStaticResultType.
	 */
	public XQSequenceType getStaticVariableType(QName name) throws XQException {
		if(isLoggable()){
			try {
			    String name_String = toString(name);			    
				enterMethodCall(logId, "getStaticVariableType(QName name)", "name : " + name_String);			
				XQSequenceType result = spyObj.getStaticVariableType(name);
				if(result == null) { 
					exitMethodCall(logId, "getStaticVariableType(QName name)", "null"); 
					return null;
				} else {
					SpyXQSequenceType spy = new SpyXQSequenceType(this, result);
					String result_String = toString(spy);		
					exitMethodCall(logId, "getStaticVariableType(QName name)", result_String);
					return spy;
				}
			} catch(XQException e){
				exitMethodCall(logId, "getStaticVariableType(QName name)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getStaticVariableType(QName name)", e);
				throw e;
			}
		} else {
			return spyObj.getStaticVariableType(name);
		}
	}	

	/**
	 * The warning object is returned unwrapped. Only its text form appears in the exit entry.
	 */
	public XQWarning getWarnings() throws XQException {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "getWarnings()");			
				XQWarning result = spyObj.getWarnings();
				String result_String = toString(result);		
				exitMethodCall(logId, "getWarnings()", result_String);
				return result;
			} catch(XQException e){
				exitMethodCall(logId, "getWarnings()", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "getWarnings()", e);
				throw e;
			}
		} else {
			return spyObj.getWarnings();
		}
	}	

	/**
	 * Declares no checked exception, so only RuntimeException is caught on the logging path. The
	 * flag returned is always the delegate's.
	 */
	public boolean isClosed() {
		if(isLoggable()){
			try {
				enterMethodCall(logId, "isClosed()");			
				boolean result = spyObj.isClosed();
				String result_String = toString(result);		
				exitMethodCall(logId, "isClosed()", result_String);
				return result;
			} catch(RuntimeException e){
				exitMethodCall(logId, "isClosed()", e);
				throw e;
			}
		} else {
			return spyObj.isClosed();
		}
	}	

	/**
	 * Logs the new zone's text as a single "implicitTimeZone : value" string, then forwards the
	 * zone object unchanged.
	 */
	public void setImplicitTimeZone(TimeZone implicitTimeZone)
			throws XQException {
		if(isLoggable()){
			try {
			    String implicitTimeZone_String = toString(implicitTimeZone);			    
				enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : " + implicitTimeZone_String);			
				spyObj.setImplicitTimeZone(implicitTimeZone);
				String result = (String)null;
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", result);
			} catch(XQException e){
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
				throw e;
			} catch(RuntimeException e){
				exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
				throw e;
			}
		} else {
			spyObj.setImplicitTimeZone(implicitTimeZone);
		}
	}	

	/**
	 * Final, so a subclass cannot change the identifier shown for this object. This no-argument
	 * form is separate from the inherited one-argument toString helpers used to format arguments
	 * and results.
	 */
	public final String toString() { return logId; }

}
