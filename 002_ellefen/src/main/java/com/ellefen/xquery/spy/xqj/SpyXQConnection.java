/*
 * Puts a logging proxy in front of an XQJ connection held in spyObj. Every XQConnection method
 * forwards to that connection, and when isLoggable() is true it logs an entry with the formatted
 * arguments, makes the call, then logs an exit with the result or the thrown exception before
 * rethrowing it. Objects handed back are wrapped in matching Spy classes that get this connection
 * as their parent, so later calls on expressions, items, sequences and types go through the spy
 * layer. Each instance takes a number from a shared synchronized counter, and that id labels its
 * log records and is its toString.
 */
package com.ellefen.xquery.spy.xqj;

import com.ellefen.xquery.xqj.ExtEmbeddedConnection;
import com.ellefen.xquery.xqj.ExtPooledConnection;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Implements the standard connection interface plus two extension interfaces. The extension
 * methods at the end reach the delegate through casts, so they work only when the wrapped
 * connection also implements those interfaces; otherwise the cast throws ClassCastException.
 */
public class SpyXQConnection extends Logger implements XQConnection, ExtEmbeddedConnection, ExtPooledConnection {
	/**
	 * Shared by every instance of the class. It is read and advanced only inside the synchronized
	 * nextInstanceId, which keeps the numbers distinct across threads.
	 */
	static private int instanceCount = 0;
	/**
	 * Fixed once per instance during construction, after the Logger constructor has returned. The
	 * first connection built gets "XQConnection(0)" and the next gets "XQConnection(1)". Every log
	 * call in this class passes it as the source label, and toString returns it.
	 */
	private final String logId = "XQConnection(" + nextInstanceId() + ")";

	/**
	 * Post-increment returns the value before the bump, so numbering starts at 0. The class-level
	 * lock makes the read and the write a single step; without it, two connections built at the
	 * same moment could get the same number. After Integer.MAX_VALUE instances the int wraps and
	 * the ids turn negative.
	 */
	static private synchronized int nextInstanceId() {
		return instanceCount++;
	}
	/**
	 * The wrapped connection that does the real work. Only the two constructors assign it, and
	 * every method dereferences it, including the fast paths that skip logging.
	 */
	private XQConnection spyObj;

	/**
	 * Closes the wrapped connection. Like the other void methods it has two paths: with logging
	 * off it only delegates, and with logging on it brackets the call with an entry record and an
	 * exit record.
	 */
	public void close() throws XQException {

		// Checked on every call rather than once, so switching logging on or off takes effect from
		// the next call. The fast path does no formatting at all.
		if( !isLoggable()) { 
			spyObj.close(); 
			return;
		}
		try {
			// The entry is written before the delegate runs, so a call that hangs or fails still
			// leaves its start in the log.
			enterMethodCall(logId, "close()");
			spyObj.close(); 
			// Declaring the null as a String fixes which exitMethodCall overload is chosen, so the
			// exit is logged as a normal return with no value rather than through the exception
			// overloads.
			String result = null;
			exitMethodCall(logId, "close()", result);
		} catch( XQException x ) {
			exitMethodCall(logId, "close()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "close()", e);
			throw e;
		}
	}

	/**
	 * Commits through the wrapped connection, following the same enter, delegate, exit order as
	 * close, with no arguments to format.
	 */
	public void commit() throws XQException {

		if( !isLoggable()) { 
			spyObj.commit(); 
			return;
		}
		try {
			enterMethodCall(logId, "commit()");
			spyObj.commit(); 
			String result = null;
			exitMethodCall(logId, "commit()", result);
		} catch( XQException x ) {
			exitMethodCall(logId, "commit()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "commit()", e);
			throw e;
		}
	}

	/**
	 * Builds an atomic item type through the delegate. With logging on, the type comes back
	 * wrapped in a SpyXQItemType so the caller holds the wrapper. With logging off, the delegate's
	 * raw object is returned, and it stays unwrapped even if logging is switched on later.
	 */
	public XQItemType createAtomicType(int baseType) throws XQException {

		// The fast path returns whatever the delegate returns, null included, with no wrapper.
		if( !isLoggable()) {  return(spyObj.createAtomicType(baseType)); }
		try {
			// baseTypeAsString turns the int base-type constant into readable text for the entry
			// record; the raw int still goes to the delegate.
			String paramString0 = baseTypeAsString(baseType);
			enterMethodCall(logId, "createAtomicType(int basetype)", "basetype : "+paramString0);
			XQItemType item = spyObj.createAtomicType(baseType); 
			// A null from the delegate is logged as the text null and returned as is, so a wrapper
			// is never built around null.
			if( item == null ) {
				exitMethodCall(logId, "createAtomicType(int basetype)", "null");
				return null;
			}
			// This local shadows the field. From here to the return, spyObj names the new wrapper,
			// not the wrapped connection. The wrapper receives this connection as its first
			// constructor argument.
			XQItemType spyObj = new SpyXQItemType(this, item);		
			// The exit record formats the wrapper rather than the delegate's object, so the log
			// shows the same object the caller receives.
			String result = toString(spyObj);
			exitMethodCall(logId, "createAtomicType(int basetype)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createAtomicType(int basetype)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createAtomicType(int basetype)", e);
			throw e;
		}
	}

	/**
	 * Schema-aware variant of createAtomicType. The three arguments are formatted, collected into
	 * a labelled array and passed to the delegate unchanged, and the result is wrapped as in the
	 * one-argument form.
	 */
	public XQItemType createAtomicType(int baseType, QName typeName, URI schemaURI) throws XQException {

		if( !isLoggable()) {  return(spyObj.createAtomicType(baseType, typeName, schemaURI)); }
		try {
			String paramString0 = toString(baseType);
			String paramString1 = toString(typeName);
			String paramString2 = toString(schemaURI);
			// One "label : value" string per parameter, in parameter order. With more than one
			// argument the entry record receives this array instead of a single string.
			String[] params = new String[]{ "basetype : "+paramString0, "typename : "+paramString1, "schemaURI : "+paramString2 };
			enterMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", params);
			XQItemType item = spyObj.createAtomicType(baseType, typeName, schemaURI); 
			if( item == null ) {
				exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", e);
			throw e;
		}
	}

	/**
	 * Attribute item type for a node name and base type. Both values are formatted inside the try
	 * block, so a RuntimeException thrown while formatting reaches the exit handler even though no
	 * entry record was written.
	 */
	public XQItemType createAttributeType(QName nodeName, int baseType) throws XQException {

		if( !isLoggable()) {  return(spyObj.createAttributeType(nodeName, baseType)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = baseTypeAsString(baseType);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1 };
			enterMethodCall(logId, "createAttributeType(QName nodename, int basetype)", params);
			XQItemType item = spyObj.createAttributeType(nodeName, baseType); 
			if( item == null ) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e);
			throw e;
		}
	}

	/**
	 * Four-argument attribute type. The node name, base type, type name and schema URI are each
	 * formatted, the base type through baseTypeAsString, and all four go to the delegate in the
	 * order received.
	 */
	public XQItemType createAttributeType(QName nodeName, int baseType, QName typeName, URI schemaURI) throws XQException {

		if( !isLoggable()) {  return(spyObj.createAttributeType(nodeName, baseType, typeName, schemaURI)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = baseTypeAsString(baseType);
			String paramString2 = toString(typeName);
			String paramString3 = toString(schemaURI);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1, "typename : "+paramString2, "schemaURI : "+paramString3 };
			enterMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", params);
			XQItemType item = spyObj.createAttributeType(nodeName, baseType, typeName, schemaURI); 
			if( item == null ) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
			throw e;
		}
	}

	/**
	 * Comment node type. It takes no arguments, so the entry record carries only the signature
	 * text.
	 */
	public XQItemType createCommentType() throws XQException {

		if( !isLoggable()) {  return(spyObj.createCommentType()); }
		try {
			enterMethodCall(logId, "createCommentType()");
			XQItemType item = spyObj.createCommentType(); 
			if( item == null ) {
				exitMethodCall(logId, "createCommentType()", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createCommentType()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createCommentType()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createCommentType()", e);
			throw e;
		}
	}

	/**
	 * Builds a document-node type around the given element type. The argument is logged as
	 * received; if the caller passes a SpyXQItemType from this connection, it reaches the delegate
	 * as that wrapper object, and nothing here unwraps it.
	 */
	public XQItemType createDocumentElementType(XQItemType elementType) throws XQException {

		if( !isLoggable()) {  return(spyObj.createDocumentElementType(elementType)); }
		try {
			String paramString0 = toString(elementType);
			enterMethodCall(logId, "createDocumentElementType(XQItemType elementType)", "elementType : "+paramString0);
			XQItemType item = spyObj.createDocumentElementType(elementType); 
			if( item == null ) {
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e);
			throw e;
		}
	}

	/**
	 * Schema-element counterpart of createDocumentElementType, with the same pass-through of the
	 * element type argument and the same wrapping of the result.
	 */
	public XQItemType createDocumentSchemaElementType(XQItemType elementType) throws XQException {

		if( !isLoggable()) {  return(spyObj.createDocumentSchemaElementType(elementType)); }
		try {
			String paramString0 = toString(elementType);
			enterMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", "elementType : "+paramString0);
			XQItemType item = spyObj.createDocumentSchemaElementType(elementType); 
			if( item == null ) {
				exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", e);
			throw e;
		}
	}

	/**
	 * Plain document-node type with no arguments. The result is wrapped in a SpyXQItemType only on
	 * the logging path.
	 */
	public XQItemType createDocumentType() throws XQException {

		if( !isLoggable()) {  return(spyObj.createDocumentType()); }
		try {
			enterMethodCall(logId, "createDocumentType()");
			XQItemType item = spyObj.createDocumentType(); 
			if( item == null ) {
				exitMethodCall(logId, "createDocumentType()", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createDocumentType()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createDocumentType()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createDocumentType()", e);
			throw e;
		}
	}

	/**
	 * Element type for a node name and base type. The base type is rendered through
	 * baseTypeAsString for the log, and the raw int goes to the delegate.
	 */
	public XQItemType createElementType(QName nodeName, int baseType) throws XQException {

		if( !isLoggable()) {  return(spyObj.createElementType(nodeName, baseType)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = baseTypeAsString(baseType);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1 };
			enterMethodCall(logId, "createElementType(QName nodename, int basetype)", params);
			XQItemType item = spyObj.createElementType(nodeName, baseType); 
			if( item == null ) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createElementType(QName nodename, int basetype)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createElementType(QName nodename, int basetype)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e);
			throw e;
		}
	}

	/**
	 * Five-argument element type. The boolean allowNill is formatted through toString like the
	 * other values, and all five arguments go to the delegate in the order received.
	 */
	public XQItemType createElementType(QName nodeName, int baseType, QName typeName, URI schemaURI, boolean allowNill) throws XQException {

		if( !isLoggable()) {  return(spyObj.createElementType(nodeName, baseType, typeName, schemaURI, allowNill)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = baseTypeAsString(baseType);
			String paramString2 = toString(typeName);
			String paramString3 = toString(schemaURI);
			String paramString4 = toString(allowNill);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1, "typename : "+paramString2, "schemaURI : "+paramString3, "allowNill : "+paramString4 };
			enterMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", params);
			XQItemType item = spyObj.createElementType(nodeName, baseType, typeName, schemaURI, allowNill); 
			if( item == null ) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
			throw e;
		}
	}

	/**
	 * Creates an expression with the connection's default static context. On the logging path the
	 * delegate's expression is wrapped in a SpyXQExpression with this connection as parent, so
	 * queries run through it stay under the spy layer.
	 */
	public XQExpression createExpression() throws XQException {

		if( !isLoggable()) {  return(spyObj.createExpression()); }
		try {
			enterMethodCall(logId, "createExpression()");
			XQExpression query = spyObj.createExpression(); 
			if( query == null ) {
				exitMethodCall(logId, "createExpression()", "null");
				return null;
			}
			// Shadows the field as in the item-type methods: spyObj is the new expression wrapper
			// until the return.
			XQExpression spyObj = new SpyXQExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createExpression()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createExpression()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createExpression()", e);
			throw e;
		}
	}

	/**
	 * Same as createExpression() but with an explicit static context. The context is logged under
	 * the label properties, although the Java parameter is named context, and it is handed to the
	 * delegate unchanged.
	 */
	public XQExpression createExpression(XQStaticContext context) throws XQException {

		if( !isLoggable()) {  return(spyObj.createExpression(context)); }
		try {
			String paramString0 = toString(context);
			enterMethodCall(logId, "createExpression(XQStaticContext properties)", "properties : "+paramString0);
			XQExpression query = spyObj.createExpression(context); 
			if( query == null ) {
				exitMethodCall(logId, "createExpression(XQStaticContext properties)", "null");
				return null;
			}
			XQExpression spyObj = new SpyXQExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createExpression(XQStaticContext properties)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createExpression(XQStaticContext properties)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createExpression(XQStaticContext properties)", e);
			throw e;
		}
	}

	/**
	 * Creates an item from an existing item through the delegate. The argument, which may itself
	 * be a SpyXQItem, is passed as given, and the new item comes back wrapped in a SpyXQItem.
	 */
	public XQItem createItem(XQItem item) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItem(item)); }
		try {
			String paramString0 = toString(item);
			enterMethodCall(logId, "createItem(XQItem item)", "item : "+paramString0);
			// Named item_ because item is already the parameter; mixing the two up would wrap the
			// caller's argument instead of the delegate's result.
			XQItem item_ = spyObj.createItem(item); 
			if( item_ == null ) {
				exitMethodCall(logId, "createItem(XQItem item)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item_);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItem(XQItem item)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItem(XQItem item)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItem(XQItem item)", e);
			throw e;
		}
	}

	/**
	 * Creates an item from a lexical value and a type. Both are formatted for the entry record,
	 * and a null type goes to the delegate as is, with no check here.
	 */
	public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromAtomicValue(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromAtomicValue(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Boolean variant. The primitive is formatted through toString, and the returned item is
	 * wrapped so the caller holds a SpyXQItem.
	 */
	public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromBoolean(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromBoolean(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Byte variant of the item factory, keeping the same order of format, entry, delegate call,
	 * wrap and exit.
	 */
	public XQItem createItemFromByte(byte value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromByte(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromByte(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Creates a document item from a byte stream. The stream is formatted for the entry record
	 * but, unlike the Reader variant, handed to the delegate without a spy wrapper.
	 */
	public XQItem createItemFromDocument(InputStream value, String baseURI, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, baseURI, type)); }
		try {
			// Formats the stream object itself; nothing here reads from it, so the delegate still
			// gets the stream at its starting position.
			String paramString0 = toString(value);
			String paramString1 = toString(baseURI);
			String paramString2 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "baseURI : "+paramString1, "type : "+paramString2 };
			enterMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDocument(value, baseURI, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Reader variant of createItemFromDocument. With logging on, the delegate reads through a
	 * SpyReader wrapped around the caller's reader; with logging off, it reads the caller's reader
	 * directly.
	 */
	public XQItem createItemFromDocument(Reader value, String baseURI, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, baseURI, type)); }
		try {
			// The reader is formatted before it is wrapped, so the entry record shows the caller's
			// object, not the SpyReader.
			String paramString0 = toString(value);
			String paramString1 = toString(baseURI);
			String paramString2 = toString(type);
			// Built with this connection as its first argument, like the other Spy wrappers, and
			// before the entry record is written.
			Reader spyReader0 = new SpyReader(this, value);
			String[] params = new String[]{ "value : "+paramString0, "baseURI : "+paramString1, "type : "+paramString2 };
			enterMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", params);
			// The delegate receives the wrapper, not value; the caller's reader is read only
			// through it.
			XQItem item = spyObj.createItemFromDocument(spyReader0, baseURI, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Source variant. The Source object is formatted and passed through unchanged, and the item is
	 * wrapped on return.
	 */
	public XQItem createItemFromDocument(Source value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDocument(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Creates a document item by parsing the given text against baseURI. The text, the base URI
	 * and the type are formatted as three labelled entries before the delegate parses anything.
	 */
	public XQItem createItemFromDocument(String value, String baseURI, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, baseURI, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(baseURI);
			String paramString2 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "baseURI : "+paramString1, "type : "+paramString2 };
			enterMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDocument(value, baseURI, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * StAX variant. The XMLStreamReader is handed to the delegate without a spy wrapper, unlike a
	 * java.io.Reader.
	 */
	public XQItem createItemFromDocument(XMLStreamReader value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDocument(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * SAX variant taking an XMLReader. It is formatted and passed through like the other
	 * non-Reader sources.
	 */
	public XQItem createItemFromDocument(XMLReader value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDocument(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDocument(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Double variant. The value is formatted through toString for the entry record and passed to
	 * the delegate as the primitive.
	 */
	public XQItem createItemFromDouble(double value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromDouble(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromDouble(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Float variant of the same factory, with the same null handling of the delegate's result.
	 */
	public XQItem createItemFromFloat(float value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromFloat(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromFloat(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Int variant. It uses the general toString rather than baseTypeAsString, because the int here
	 * is a value, not a type constant.
	 */
	public XQItem createItemFromInt(int value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromInt(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromInt(int value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromInt(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Long variant, formatted and forwarded like the other numeric factories.
	 */
	public XQItem createItemFromLong(long value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromLong(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromLong(long value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromLong(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * DOM Node variant. The node is formatted for the entry record and passed to the delegate
	 * unchanged.
	 */
	public XQItem createItemFromNode(Node value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromNode(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromNode(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Object variant. Any Java object is formatted through toString(Object) and left to the
	 * delegate to convert.
	 */
	public XQItem createItemFromObject(Object value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromObject(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromObject(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Short variant, following the same format, delegate, wrap and log order.
	 */
	public XQItem createItemFromShort(short value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromShort(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromShort(short value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromShort(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * String variant. The value is formatted, sent to the delegate with the type, and the
	 * resulting item is wrapped.
	 */
	public XQItem createItemFromString(String value, XQItemType type) throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemFromString(value, type)); }
		try {
			String paramString0 = toString(value);
			String paramString1 = toString(type);
			String[] params = new String[]{ "value : "+paramString0, "type : "+paramString1 };
			enterMethodCall(logId, "createItemFromString(String value, XQItemType type)", params);
			XQItem item = spyObj.createItemFromString(value, type); 
			if( item == null ) {
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", "null");
				return null;
			}
			XQItem spyObj = new SpyXQItem(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e);
			throw e;
		}
	}

	/**
	 * Generic item type with no arguments, wrapped in a SpyXQItemType on the logging path.
	 */
	public XQItemType createItemType() throws XQException {

		if( !isLoggable()) {  return(spyObj.createItemType()); }
		try {
			enterMethodCall(logId, "createItemType()");
			XQItemType item = spyObj.createItemType(); 
			if( item == null ) {
				exitMethodCall(logId, "createItemType()", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createItemType()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createItemType()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createItemType()", e);
			throw e;
		}
	}

	/**
	 * Node item type with no arguments, handled exactly like createItemType.
	 */
	public XQItemType createNodeType() throws XQException {

		if( !isLoggable()) {  return(spyObj.createNodeType()); }
		try {
			enterMethodCall(logId, "createNodeType()");
			XQItemType item = spyObj.createNodeType(); 
			if( item == null ) {
				exitMethodCall(logId, "createNodeType()", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createNodeType()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createNodeType()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createNodeType()", e);
			throw e;
		}
	}

	/**
	 * Processing-instruction type. piTarget is formatted for the log and may be null, which is
	 * passed through unchecked.
	 */
	public XQItemType createProcessingInstructionType(String piTarget) throws XQException {

		if( !isLoggable()) {  return(spyObj.createProcessingInstructionType(piTarget)); }
		try {
			String paramString0 = toString(piTarget);
			enterMethodCall(logId, "createProcessingInstructionType(String piTarget)", "piTarget : "+paramString0);
			XQItemType item = spyObj.createProcessingInstructionType(piTarget); 
			if( item == null ) {
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e);
			throw e;
		}
	}

	/**
	 * Schema attribute type for a node name, base type and schema URI. Its three arguments are
	 * logged as a labelled array, and the result is wrapped.
	 */
	public XQItemType createSchemaAttributeType(QName nodeName, int baseType, URI schemaURI) throws XQException {

		if( !isLoggable()) {  return(spyObj.createSchemaAttributeType(nodeName, baseType, schemaURI)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = toString(baseType);
			String paramString2 = toString(schemaURI);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1, "schemaURI : "+paramString2 };
			enterMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", params);
			XQItemType item = spyObj.createSchemaAttributeType(nodeName, baseType, schemaURI); 
			if( item == null ) {
				exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", e);
			throw e;
		}
	}

	/**
	 * Schema element counterpart of createSchemaAttributeType, with the same argument handling and
	 * result wrapping.
	 */
	public XQItemType createSchemaElementType(QName nodeName, int baseType, URI schemaURI) throws XQException {

		if( !isLoggable()) {  return(spyObj.createSchemaElementType(nodeName, baseType, schemaURI)); }
		try {
			String paramString0 = toString(nodeName);
			String paramString1 = toString(baseType);
			String paramString2 = toString(schemaURI);
			String[] params = new String[]{ "nodename : "+paramString0, "basetype : "+paramString1, "schemaURI : "+paramString2 };
			enterMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", params);
			XQItemType item = spyObj.createSchemaElementType(nodeName, baseType, schemaURI); 
			if( item == null ) {
				exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", e);
			throw e;
		}
	}

	/**
	 * Builds a sequence from an iterator. The result is wrapped in a SpyXQSequence, so the caller
	 * works with the wrapper.
	 */
	public XQSequence createSequence(Iterator i) throws XQException {

		if( !isLoggable()) {  return(spyObj.createSequence(i)); }
		try {
			// Formats the iterator object before the delegate consumes it; the raw iterator, not a
			// copy, is what the delegate receives.
			String paramString0 = toString(i);
			enterMethodCall(logId, "createSequence(Iterator i)", "i : "+paramString0);
			XQSequence sequence = spyObj.createSequence(i); 
			if( sequence == null ) {
				exitMethodCall(logId, "createSequence(Iterator i)", "null");
				return null;
			}
			XQSequence spyObj = new SpyXQSequence(this, sequence);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createSequence(Iterator i)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createSequence(Iterator i)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createSequence(Iterator i)", e);
			throw e;
		}
	}

	/**
	 * Builds a sequence from another sequence. The source is passed to the delegate as given, even
	 * when it is a SpyXQSequence from this connection.
	 */
	public XQSequence createSequence(XQSequence s) throws XQException {

		if( !isLoggable()) {  return(spyObj.createSequence(s)); }
		try {
			String paramString0 = toString(s);
			enterMethodCall(logId, "createSequence(XQSequence s)", "s : "+paramString0);
			XQSequence sequence = spyObj.createSequence(s); 
			if( sequence == null ) {
				exitMethodCall(logId, "createSequence(XQSequence s)", "null");
				return null;
			}
			XQSequence spyObj = new SpyXQSequence(this, sequence);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createSequence(XQSequence s)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createSequence(XQSequence s)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createSequence(XQSequence s)", e);
			throw e;
		}
	}

	/**
	 * Builds a sequence type from an item type and an occurrence indicator. The result is wrapped
	 * in a SpyXQSequenceType.
	 */
	public XQSequenceType createSequenceType(XQItemType item, int occurence) throws XQException {

		if( !isLoggable()) {  return(spyObj.createSequenceType(item, occurence)); }
		try {
			String paramString0 = toString(item);
			// occurrenceAsString renders the occurrence constant for the log; the raw int goes to
			// the delegate.
			String paramString1 = occurrenceAsString(occurence);
			String[] params = new String[]{ "item : "+paramString0, "occurence : "+paramString1 };
			enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", params);
			XQSequenceType sequence = spyObj.createSequenceType(item, occurence); 
			if( sequence == null ) {
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", "null");
				return null;
			}
			XQSequenceType spyObj = new SpyXQSequenceType(this, sequence);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
			throw e;
		}
	}

	/**
	 * Text node type with no arguments, wrapped on the logging path.
	 */
	public XQItemType createTextType() throws XQException {

		if( !isLoggable()) {  return(spyObj.createTextType()); }
		try {
			enterMethodCall(logId, "createTextType()");
			XQItemType item = spyObj.createTextType(); 
			if( item == null ) {
				exitMethodCall(logId, "createTextType()", "null");
				return null;
			}
			XQItemType spyObj = new SpyXQItemType(this, item);		
			String result = toString(spyObj);
			exitMethodCall(logId, "createTextType()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "createTextType()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "createTextType()", e);
			throw e;
		}
	}

	/**
	 * Boolean result, so there is no null check or wrapper; the value is formatted for the exit
	 * record and the same value is returned.
	 */
	public boolean getAutoCommit() throws XQException {

		if( !isLoggable()) {  return(spyObj.getAutoCommit()); }
		try {
			enterMethodCall(logId, "getAutoCommit()");
			// Read once and reused for both the log and the return, so the logged value always
			// matches what the caller gets.
			boolean temp = spyObj.getAutoCommit(); 
			String result = toString(temp);
			exitMethodCall(logId, "getAutoCommit()", result);
			return(temp);
		} catch( XQException x ) {
			exitMethodCall(logId, "getAutoCommit()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "getAutoCommit()", e);
			throw e;
		}
	}

	/**
	 * Returns the delegate's metadata, wrapped in a SpyXQMetaData when logging is on and raw when
	 * it is off.
	 */
	public XQMetaData getMetaData() throws XQException {

		if( !isLoggable()) {  return(spyObj.getMetaData()); }
		try {
			enterMethodCall(logId, "getMetaData()");
			XQMetaData metaData = spyObj.getMetaData(); 
			if( metaData == null ) {
				exitMethodCall(logId, "getMetaData()", "null");
				return null;
			}
			XQMetaData spyObj = new SpyXQMetaData(this, metaData);		
			String result = toString(spyObj);
			exitMethodCall(logId, "getMetaData()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "getMetaData()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "getMetaData()", e);
			throw e;
		}
	}

	/**
	 * The returned context is wrapped, so a caller that changes it and passes it back to
	 * setStaticContext hands that wrapper, not the delegate's own object, to the wrapped
	 * connection.
	 */
	public XQStaticContext getStaticContext() throws XQException {

		if( !isLoggable()) {  return(spyObj.getStaticContext()); }
		try {
			enterMethodCall(logId, "getStaticContext()");
			XQStaticContext properties = spyObj.getStaticContext(); 
			if( properties == null ) {
				exitMethodCall(logId, "getStaticContext()", "null");
				return null;
			}
			XQStaticContext spyObj = new SpyXQStaticContext(this, properties);		
			String result = toString(spyObj);
			exitMethodCall(logId, "getStaticContext()", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "getStaticContext()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "getStaticContext()", e);
			throw e;
		}
	}

	/**
	 * isClosed declares no checked exception, so only the RuntimeException handler is present, and
	 * the result is logged as the formatted boolean.
	 */
	public boolean isClosed() {

		if( !isLoggable()) {  return(spyObj.isClosed()); }
		try {
			enterMethodCall(logId, "isClosed()");
			boolean temp = spyObj.isClosed(); 
			String result = toString(temp);
			exitMethodCall(logId, "isClosed()", result);
			return(temp);
		} catch( RuntimeException e) {
			exitMethodCall(logId, "isClosed()", e);
			throw e;
		}
	}

	/**
	 * Compiles a query read from a byte stream. The stream is not wrapped, and on the logging path
	 * the prepared expression comes back as a SpyXQPreparedExpression.
	 */
	public XQPreparedExpression prepareExpression(InputStream xquery) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery)); }
		try {
			String paramString0 = toString(xquery);
			enterMethodCall(logId, "prepareExpression(InputStream xquery)", "xquery : "+paramString0);
			XQPreparedExpression query = spyObj.prepareExpression(xquery); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(InputStream xquery)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(InputStream xquery)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(InputStream xquery)", e);
			throw e;
		}
	}

	/**
	 * Byte-stream query compiled with an explicit static context. Both arguments go to the
	 * delegate as given, and the expression is wrapped as in the one-argument form.
	 */
	public XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext props) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery, props)); }
		try {
			String paramString0 = toString(xquery);
			String paramString1 = toString(props);
			String[] params = new String[]{ "xquery : "+paramString0, "properties : "+paramString1 };
			enterMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", params);
			XQPreparedExpression query = spyObj.prepareExpression(xquery, props); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", e);
			throw e;
		}
	}

	/**
	 * Reader variant of prepareExpression. The delegate reads the query text through a SpyReader
	 * when logging is on and through the caller's reader when it is off.
	 */
	public XQPreparedExpression prepareExpression(Reader xquery) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery)); }
		try {
			String paramString0 = toString(xquery);
			// Built after the reader was formatted on the line above, so the entry record still
			// shows the caller's reader.
			Reader spyReader0 = new SpyReader(this, xquery);
			enterMethodCall(logId, "prepareExpression(Reader xquery)", "xquery : "+paramString0);
			// The compiler reads the query through the wrapper; value-for-value it gets the same
			// characters as the caller's reader.
			XQPreparedExpression query = spyObj.prepareExpression(spyReader0); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(Reader xquery)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(Reader xquery)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(Reader xquery)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(Reader xquery)", e);
			throw e;
		}
	}

	/**
	 * Reader plus static context. The reader is wrapped the same way as in the one-argument form,
	 * while the context is passed through unwrapped.
	 */
	public XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext props) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery, props)); }
		try {
			String paramString0 = toString(xquery);
			String paramString1 = toString(props);
			// Created after both arguments are formatted and before the entry record, matching the
			// order in the one-argument Reader form.
			Reader spyReader0 = new SpyReader(this, xquery);
			String[] params = new String[]{ "xquery : "+paramString0, "properties : "+paramString1 };
			enterMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", params);
			XQPreparedExpression query = spyObj.prepareExpression(spyReader0, props); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", e);
			throw e;
		}
	}

	/**
	 * Compiles a query given as text. The text and the resulting SpyXQPreparedExpression both
	 * appear in the log.
	 */
	public XQPreparedExpression prepareExpression(String xquery) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery)); }
		try {
			String paramString0 = toString(xquery);
			enterMethodCall(logId, "prepareExpression(String xquery)", "xquery : "+paramString0);
			XQPreparedExpression query = spyObj.prepareExpression(xquery); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(String xquery)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(String xquery)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(String xquery)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(String xquery)", e);
			throw e;
		}
	}

	/**
	 * Text query with an explicit static context. Both are formatted as a labelled pair, passed to
	 * the delegate, and the compiled expression is wrapped.
	 */
	public XQPreparedExpression prepareExpression(String xquery, XQStaticContext props) throws XQException {

		if( !isLoggable()) {  return(spyObj.prepareExpression(xquery, props)); }
		try {
			String paramString0 = toString(xquery);
			String paramString1 = toString(props);
			String[] params = new String[]{ "xquery : "+paramString0, "properties : "+paramString1 };
			enterMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", params);
			XQPreparedExpression query = spyObj.prepareExpression(xquery, props); 
			if( query == null ) {
				exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", "null");
				return null;
			}
			XQPreparedExpression spyObj = new SpyXQPreparedExpression(this, query);		
			String result = toString(spyObj);
			exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", result);
			return(spyObj);
		} catch( XQException x ) {
			exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", e);
			throw e;
		}
	}

	/**
	 * Rolls back through the wrapped connection using the same enter, delegate, exit order as
	 * commit.
	 */
	public void rollback() throws XQException {

		if( !isLoggable()) { 
			spyObj.rollback(); 
			return;
		}
		try {
			enterMethodCall(logId, "rollback()");
			spyObj.rollback(); 
			String result = null;
			exitMethodCall(logId, "rollback()", result);
		} catch( XQException x ) {
			exitMethodCall(logId, "rollback()", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "rollback()", e);
			throw e;
		}
	}

	/**
	 * Switches auto-commit on the delegate. The flag is formatted before the entry record, and the
	 * exit is logged as a value-less return.
	 */
	public void setAutoCommit(boolean autoCommit) throws XQException {

		if( !isLoggable()) { 
			spyObj.setAutoCommit(autoCommit); 
			return;
		}
		try {
			// Formatting happens before the delegate call, so the log shows the requested setting
			// even if the delegate rejects it.
			String paramString0 = toString(autoCommit);
			enterMethodCall(logId, "setAutoCommit(boolean autoCommit)", "autoCommit : "+paramString0);
			spyObj.setAutoCommit(autoCommit); 
			String result = null;
			exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", result);
		} catch( XQException x ) {
			exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", e);
			throw e;
		}
	}

	/**
	 * Replaces the static context on the delegate. The argument is passed as given, which may be a
	 * SpyXQStaticContext obtained from getStaticContext.
	 */
	public void setStaticContext(XQStaticContext properties) throws XQException {

		if( !isLoggable()) { 
			spyObj.setStaticContext(properties); 
			return;
		}
		try {
			String paramString0 = toString(properties);
			enterMethodCall(logId, "setStaticContext(XQStaticContext properties)", "properties : "+paramString0);
			spyObj.setStaticContext(properties); 
			String result = null;
			exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", result);
		} catch( XQException x ) {
			exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", x);
			throw x;
		} catch( RuntimeException e) {
			exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", e);
			throw e;
		}
	}

	/**
	 * Public way to wrap a connection. loc goes to the Logger constructor; field initializers,
	 * including logId, run after super returns, and only then is the delegate stored.
	 */
	public SpyXQConnection( XQConnection obj, String loc ) throws XQException {
		
		super(loc);
		// Assigned last; until this runs spyObj is null, so nothing may call the forwarding
		// methods from inside the constructor chain.
		spyObj = obj;
	}

	/**
	 * Package-private constructor that places this connection under an existing Logger as its
	 * parent. Unlike the public one, it declares no checked exception.
	 */
	SpyXQConnection(Logger parent, XQConnection obj) {
		super(parent);
		spyObj = obj;
	}

	/**
	 * Forwarded through a cast with no log record. It is synchronized on this wrapper, so it
	 * cannot run at the same time as the other two extension methods on the same instance,
	 * although the logged interface methods are not synchronized and can.
	 */
	synchronized public void unlock(String lockId) {
		((ExtEmbeddedConnection) spyObj).unlock(lockId);
	}

	/**
	 * The delegate is cast to the pooled extension. A delegate that lacks it makes the call fail
	 * with ClassCastException before anything is forwarded.
	 */
	synchronized public void setConnectionPooled(boolean asConnection) {
		((ExtPooledConnection) spyObj).setConnectionPooled(asConnection);
	}

	/**
	 * Unlike close, this goes straight to the delegate with no entry or exit record, and any
	 * XQException propagates unlogged.
	 */
	synchronized public void closeUnconditionally() throws XQException {
		((ExtPooledConnection) spyObj).closeUnconditionally();
	}

	/**
	 * Final, so subclasses cannot change it. Any code that prints this connection sees the same
	 * XQConnection(n) id used as the label of its log records.
	 */
	public final String toString() { return logId; }
}
