/*
 * Wraps a delegate XQDataFactory so that each factory call can be traced through the inherited
 * Logger, while still returning the same kinds of objects the delegate makes. Every public method
 * follows one pattern: it checks isLoggable(), and if that is false it forwards straight to spyObj
 * with no logging. Otherwise it logs an entry with the formatted arguments, calls the delegate,
 * wraps any non-null result in the matching Spy type (item type, item, sequence or sequence type),
 * logs the exit with that wrapper, and returns it. A thrown XQException or RuntimeException is
 * logged as the exit and then rethrown unchanged, so callers see the same failures with or without
 * tracing.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery3.XQDataFactory;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQSequenceType;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Package-private, so only code in this package can build one. It is both a Logger (passed as this
 * to every wrapper it creates) and an XQDataFactory, so it can stand wherever the delegate was
 * used.
 */
class SpyXQDataFactory extends Logger implements XQDataFactory {
	/**
	 * Shared by all instances and only read or changed inside the class-level lock in the
	 * constructor, so two factories built at the same time never get the same number; as an int it
	 * wraps to negative after Integer.MAX_VALUE instances.
	 */
	private static int instanceCount = 0;
	/**
	 * Fixed at construction and used as the first argument of every enter and exit record, which
	 * ties all log lines to this one wrapper; toString returns the same text.
	 */
	final private String logId;
	/**
	 * The real factory; every method, on both the logging and non-logging path, ends in a call to
	 * this object, and it is only assigned in the constructor.
	 */
	private XQDataFactory spyObj;


	/**
	 * The logger is handed to the Logger superclass first, as Java requires, so isLoggable and the
	 * enter and exit methods work before any factory method runs.
	 */
	SpyXQDataFactory(Logger logger, XQDataFactory obj) {
		super(logger);
		// The post-increment reads the counter and then bumps it, so the first factory gets
		// "XQDataFactory(0)", the second "XQDataFactory(1)", and so on; the lock keeps the read
		// and bump from interleaving between threads.
		synchronized (SpyXQDataFactory.class) {
			logId = "XQDataFactory("+(instanceCount++)+")";
		}
		spyObj = obj;
	}


	/**
	 * Shows the shared shape all the methods below follow; the int code is turned into text by
	 * baseTypeAsString only for the log, and the delegate still receives the raw int.
	 */
	public XQItemType createAtomicType(int baseType) throws XQException {
		// Checked on every call, so each call picks its path from the logger state at that moment;
		// the else branch adds no wrapping, so with logging off the caller gets the delegate's own
		// XQItemType.
		if (isLoggable()) {
			try {
				XQItemType result;

				// The entry record is written before the delegate runs, so even a call that throws
				// leaves an entry paired with the exception exit below.
				enterMethodCall(logId, "createAtomicType(int basetype)",
				"basetype : "+baseTypeAsString(baseType));
				result = spyObj.createAtomicType(baseType);
				// A null from the delegate is passed back as null and logged as the text "null";
				// no wrapper is ever built around null.
				if (result != null) {
					SpyXQItemType rc =  new SpyXQItemType(this, result);
					exitMethodCall(logId, "createAtomicType(int basetype)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createAtomicType(int basetype)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createAtomicType(int basetype)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createAtomicType(int basetype)", e);
				throw e;
			}
		} else
		return spyObj.createAtomicType(baseType);
	}


	/**
	 * Two text values go into the entry record as an array, one "name : value" string per
	 * argument; the QName goes to the delegate as given.
	 */
	public XQItemType createAttributeType(QName nodename, int basetype) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createAttributeType(QName nodename, int basetype)",
				new String[]{"nodename : "+toString(nodename),
				"basetype : "+baseTypeAsString(basetype)});
				result = spyObj.createAttributeType(nodename, basetype);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e);
				throw e;
			}
		} else
		return spyObj.createAttributeType(nodename, basetype);
	}


	/**
	 * Four arguments are logged in declaration order; typename and schemaURI are formatted with
	 * the inherited toString helpers, and null values are handed on to the delegate without any
	 * check here.
	 */
	public XQItemType createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)",
				new String[]{"nodename : "+toString(nodename),
				"basetype : "+baseTypeAsString(basetype),
				"typename : "+toString(typename),
				"schemaURI : "+toString(schemaURI)});
				result = spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
				throw e;
			}
		} else
		return spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
	}


	/**
	 * With no arguments, the shorter enterMethodCall form that takes only the id and method label
	 * is used.
	 */
	public XQItemType createCommentType() throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createCommentType()");
				result = spyObj.createCommentType();
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createCommentType()", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createCommentType()", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createCommentType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createCommentType()", e);
				throw e;
			}
		} else
		return spyObj.createCommentType();
	}


	/**
	 * The element type argument may itself be a SpyXQItemType made by this factory; it is passed
	 * to the delegate exactly as received, and only the result is wrapped.
	 */
	public XQItemType createDocumentElementType(XQItemType elementType) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createDocumentElementType(XQItemType elementType)",
				"elementType : "+toString(elementType));
				result = spyObj.createDocumentElementType(elementType);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e);
				throw e;
			}
		} else
		return spyObj.createDocumentElementType(elementType);
	}


	/**
	 * Same no-argument pattern as the comment type; the result becomes a new SpyXQItemType on each
	 * logged call, so two calls give two distinct wrapper objects.
	 */
	public XQItemType createDocumentType() throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createDocumentType()");
				result = spyObj.createDocumentType();
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createDocumentType()", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createDocumentType()", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createDocumentType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createDocumentType()", e);
				throw e;
			}
		} else
		return spyObj.createDocumentType();
	}


	/**
	 * Mirrors the two-argument attribute form: nodename is formatted with toString and basetype
	 * through baseTypeAsString before the delegate call.
	 */
	public XQItemType createElementType(QName nodename, int basetype) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createElementType(QName nodename, int basetype)",
				new String[]{"nodename : "+toString(nodename),
				"basetype : "+baseTypeAsString(basetype)});
				result = spyObj.createElementType(nodename, basetype);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createElementType(QName nodename, int basetype)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createElementType(QName nodename, int basetype)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e);
				throw e;
			}
		} else
		return spyObj.createElementType(nodename, basetype);
	}


	/**
	 * Five arguments go into the entry record, the boolean through the toString overload; the
	 * method label string must match the other exit calls in this method so log lines for one call
	 * can be matched up.
	 */
	public XQItemType createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)",
				new String[]{"nodename : "+toString(nodename),
				"basetype : "+baseTypeAsString(basetype),
				"typename : "+toString(typename),
				"schemaURI : "+toString(schemaURI),
				"allowNill : "+toString(allowNill)});
				result = spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
				throw e;
			}
		} else
		return spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
	}


	/**
	 * The result is wrapped as a SpyXQItem rather than a SpyXQItemType, since the delegate returns
	 * an item; the source item goes to the delegate unchanged.
	 */
	public XQItem createItem(XQItem item) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItem(XQItem item)",
				"item : "+toString(item));
				result = spyObj.createItem(item);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItem(XQItem item)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItem(XQItem item)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItem(XQItem item)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItem(XQItem item)", e);
				throw e;
			}
		} else
		return spyObj.createItem(item);
	}


	/**
	 * The string value and its type are logged first; parsing the value against the type is left
	 * wholly to the delegate, which reports failures as XQException, logged and rethrown below.
	 */
	public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromAtomicValue(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromAtomicValue(value, type);
	}


	/**
	 * Each primitive overload from here on logs its value through the matching toString overload
	 * and forwards the same primitive, so no widening or boxing changes what the delegate
	 * receives.
	 */
	public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromBoolean(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromBoolean(value, type);
	}


	/**
	 * A byte is logged and forwarded as a byte, not widened to int, so the delegate's byte
	 * overload is the one called.
	 */
	public XQItem createItemFromByte(byte value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromByte(byte value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromByte(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromByte(value, type);
	}


	/**
	 * The stream is handed over as is, so the delegate reads it directly; only the entry record
	 * formats it with toString.
	 */
	public XQItem createItemFromDocument(InputStream value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDocument(InputStream value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(value);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(InputStream value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(InputStream value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(InputStream value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(InputStream value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * Unlike the other document overloads, the logging path swaps the caller's Reader for a
	 * SpyReader before the delegate reads it, while the entry record still formats the original
	 * reader.
	 */
	public XQItem createItemFromDocument(Reader value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;
				// Built inside the try, so a RuntimeException from building the wrapper is caught
				// and logged as the exit record. Without logging, the caller's reader goes
				// straight to the delegate, so only logged calls pass through the wrapper.
				SpyReader spReader = new SpyReader(this, value);

				enterMethodCall(logId, "createItemFromDocument(Reader value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(spReader);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(Reader value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(Reader value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(Reader value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(Reader value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * The JAXP Source is logged with toString and forwarded unchanged; what kind of Source is
	 * accepted is decided by the delegate.
	 */
	public XQItem createItemFromDocument(Source value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDocument(Source value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(value);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(Source value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(Source value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(Source value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(Source value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * The string holds the document text; it is logged whole through toString(value), so a large
	 * document yields a large entry record.
	 */
	public XQItem createItemFromDocument(String value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDocument(String value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(value);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(String value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(String value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(String value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(String value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * The SAX XMLReader is forwarded unchanged, so the delegate drives the parse itself.
	 */
	public XQItem createItemFromDocument(XMLReader value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDocument(XMLReader value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(value);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(XMLReader value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(XMLReader value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(XMLReader value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(XMLReader value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * The StAX reader is forwarded unchanged, so any events the delegate pulls from it are
	 * consumed from the caller's reader.
	 */
	public XQItem createItemFromDocument(XMLStreamReader value) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDocument(XMLStreamReader value)",
				"value : "+toString(value));
				result = spyObj.createItemFromDocument(value);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDocument(value);
	}


	/**
	 * The double is logged through its toString overload and forwarded as a double; NaN and
	 * infinities pass through here unchecked.
	 */
	public XQItem createItemFromDouble(double value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromDouble(double value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromDouble(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromDouble(value, type);
	}


	/**
	 * The float keeps its own overload on both paths, so it is not widened to double before the
	 * delegate sees it.
	 */
	public XQItem createItemFromFloat(float value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromFloat(float value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromFloat(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromFloat(value, type);
	}


	/**
	 * Same primitive pattern as above, with the int logged and forwarded as is.
	 */
	public XQItem createItemFromInt(int value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromInt(int value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromInt(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromInt(value, type);
	}


	/**
	 * The long is forwarded as a long, so values outside int range reach the delegate intact.
	 */
	public XQItem createItemFromLong(long value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromLong(long value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromLong(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromLong(value, type);
	}


	/**
	 * The DOM node is passed by reference, so the delegate works with the caller's node and not a
	 * copy made here.
	 */
	public XQItem createItemFromNode(Node value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromNode(Node value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromNode(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromNode(value, type);
	}


	/**
	 * The Object overload of toString formats whatever value is given for the entry record;
	 * deciding how that object maps to the type is left to the delegate.
	 */
	public XQItem createItemFromObject(Object value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromObject(Object value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromObject(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromObject(value, type);
	}


	/**
	 * The short is forwarded in its own overload, matching the byte and int forms.
	 */
	public XQItem createItemFromShort(short value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromShort(short value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromShort(value, type);
				if (result != null) {
					SpyXQItem rc = new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromShort(value, type);
	}


	/**
	 * Both the string value and its type are logged; the delegate's result is wrapped as a
	 * SpyXQItem like every other item-making method here.
	 */
	public XQItem createItemFromString(String value, XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				XQItem result;

				enterMethodCall(logId, "createItemFromString(String value, XQItemType type)",
				new String[]{"value : "+toString(value),
				"type : "+toString(type)});
				result = spyObj.createItemFromString(value, type);
				if (result != null) {
					SpyXQItem rc =  new SpyXQItem(this, result);
					exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e);
				throw e;
			}
		} else
		return spyObj.createItemFromString(value, type);
	}


	/**
	 * No-argument form; the result is wrapped as a SpyXQItemType.
	 */
	public XQItemType createItemType() throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createItemType()");
				result = spyObj.createItemType();
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createItemType()", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createItemType()", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createItemType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createItemType()", e);
				throw e;
			}
		} else
		return spyObj.createItemType();
	}


	/**
	 * No-argument form with the same null and exception handling as the other type factories.
	 */
	public XQItemType createNodeType() throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createNodeType()");
				result = spyObj.createNodeType();
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createNodeType()", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createNodeType()", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createNodeType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createNodeType()", e);
				throw e;
			}
		} else
		return spyObj.createNodeType();
	}


	/**
	 * The target string is logged through toString and passed on; a null target is not checked
	 * here and goes to the delegate as given.
	 */
	public XQItemType createProcessingInstructionType(String piTarget) throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createProcessingInstructionType(String piTarget)",
				"piTarget : "+toString(piTarget));
				result = spyObj.createProcessingInstructionType(piTarget);
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e);
				throw e;
			}
		} else
		return spyObj.createProcessingInstructionType(piTarget);
	}


	/**
	 * The raw Iterator is handed on without any check of its elements, and the result is wrapped
	 * as a SpyXQSequence.
	 */
	public XQSequence createSequence(Iterator i) throws XQException {
		if (isLoggable()) {
			try {
				XQSequence result;

				enterMethodCall(logId, "createSequence(Iterator i)",
				"i : "+toString(i));
				result = spyObj.createSequence(i);
				if (result != null) {
					SpyXQSequence rc = new SpyXQSequence(this, result);
					exitMethodCall(logId, "createSequence(Iterator i)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createSequence(Iterator i)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createSequence(Iterator i)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createSequence(Iterator i)", e);
				throw e;
			}
		} else
		return spyObj.createSequence(i);
	}


	/**
	 * The source sequence is forwarded as received, which may be a SpyXQSequence from this
	 * factory; only the new sequence the delegate returns is wrapped.
	 */
	public XQSequence createSequence(XQSequence s) throws XQException {
		if (isLoggable()) {
			try {
				XQSequence result;

				enterMethodCall(logId, "createSequence(XQSequence s)",
				"s : "+toString(s));
				result = spyObj.createSequence(s);
				if (result != null) {
					SpyXQSequence rc = new SpyXQSequence(this, result);
					exitMethodCall(logId, "createSequence(XQSequence s)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createSequence(XQSequence s)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createSequence(XQSequence s)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createSequence(XQSequence s)", e);
				throw e;
			}
		} else
		return spyObj.createSequence(s);
	}


	/**
	 * The occurrence int is shown in the log through occurrenceAsString, just as base types use
	 * baseTypeAsString, while the raw int goes to the delegate; the result is wrapped as a
	 * SpyXQSequenceType.
	 */
	public XQSequenceType createSequenceType(XQItemType item, int occurence) throws XQException {
		if (isLoggable()) {
			try {
				XQSequenceType result;

				enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)",
				new String[]{"item : "+toString(item),
				"occurence : "+occurrenceAsString(occurence)});
				result = spyObj.createSequenceType(item, occurence);
				if (result != null) {
					SpyXQSequenceType rc = new SpyXQSequenceType(this,result);
					exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
				throw e;
			}
		} else
		return spyObj.createSequenceType(item, occurence);
	}


	/**
	 * No-argument form, last of the type factories, following the same enter, delegate, wrap, exit
	 * order.
	 */
	public XQItemType createTextType() throws XQException {
		if (isLoggable()) {
			try {
				XQItemType result;

				enterMethodCall(logId, "createTextType()");
				result = spyObj.createTextType();
				if (result != null) {
					SpyXQItemType rc = new SpyXQItemType(this, result);
					exitMethodCall(logId, "createTextType()", toString(rc));
					return rc;
				} else {
					exitMethodCall(logId, "createTextType()", "null");
					return null;
				}
			} catch(XQException e) {
				exitMethodCall(logId, "createTextType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "createTextType()", e);
				throw e;
			}
		} else
		return spyObj.createTextType();
	}


	/**
	 * Final, so subclasses cannot change it; it returns logId, which lets log records that format
	 * this factory name the same id as its own enter and exit lines.
	 */
	public final String toString() {
		return logId;
	}


}
