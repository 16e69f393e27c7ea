/*
 * Traces calls on an XQItemAccessor the way SpyXQItem does, but with no close or isClosed methods.
 * For each accessor method, a single isLoggable() check picks one of two paths. The logged path
 * records entry and arguments, forwards to the wrapped accessor, and records the result or the
 * exception before rethrowing it; the other path forwards directly. Derived objects are wrapped
 * when the matching flag holds: the item type on every logged call, the stream reader when STAX
 * logging is on, and a non-null SAX handler when SAX logging is on. Log entries carry the logId
 * prefix, numbered per class from "XQItemAccessor(0)".
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemAccessor;
import com.ellefen.xquery.XQItemType;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;

/**
 * Logging wrapper around an {@link XQItemAccessor}.
 */
class SpyXQItemAccessor extends Logger implements XQItemAccessor {

	/**
	 * Current instance number for generating the identifiers in {@link #logId}.
	 * <P>
	 */
	private static int instanceCount = 0;

	/**
	 * Identification of this instance that is printed in the log entries as the prefix.
	 * <P>
	 */
	private final String logId = "XQItemAccessor(" + nextInstanceNumber() + ")";

	/**
	 * Class-level synchronization keeps numbers unique across threads. Post-increment hands out
	 * the current value, so the first accessor wrapper gets 0 and leaves the counter at 1.
	 */
	private static synchronized int nextInstanceNumber() {
		return instanceCount++;
	}

	/**
	 * Target of every forwarded call; assigned once by the constructor and not changed afterwards
	 * in this class.
	 */
	private XQItemAccessor spyObj;
	
	/**
	 * Spy instance.
	 * <P>
	 *
	 * @param	caller	caller object
	 * @param	spyObj	spy object
	 */
	SpyXQItemAccessor(Logger caller, XQItemAccessor spyObj) {
		// logId is initialized after this call returns and before spyObj is assigned, so every
		// constructed wrapper takes a fresh number.
		super(caller);
		this.spyObj = spyObj;
	}
	
	public java.util.Calendar getCalendar() throws XQException {
		// The flag is read once per call; the chosen branch decides both logging and wrapping for
		// that call.
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getCalendar()");
				java.util.Calendar obj = spyObj.getCalendar();
				// Rendering happens after the wrapped call succeeds, so a failing call logs only
				// the exception, never a partial result.
				String result = toString(obj);
				exitMethodCall(logId, "getCalendar()", result);
				return obj;
			} catch (XQException ex) {
				// The exception is recorded as the exit entry and rethrown as the same object,
				// keeping the caller's view identical to an unwrapped accessor.
				exitMethodCall(logId, "getCalendar()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getCalendar()", ex);
				throw ex;
			}
		}
		// The direct path skips the entry and exit records as well as all helper work.
		return spyObj.getCalendar();
	}

	public double getDouble() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getDouble()");
				double obj = spyObj.getDouble();
				String result = toString(obj);
				exitMethodCall(logId, "getDouble()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getDouble()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getDouble()", ex);
				throw ex;
			}
		}
		return spyObj.getDouble();
	}

	public int getInt() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getInt()");
				int obj = spyObj.getInt();
				String result = toString(obj);
				exitMethodCall(logId, "getInt()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getInt()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getInt()", ex);
				throw ex;
			}
		}
		return spyObj.getInt();
	}

	public XQItemType getItemType() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getItemType()");
				// Here spyObj is a local holding the new SpyXQItemType; the field is reached
				// through this.spyObj. The raw type is returned only on the unlogged path below.
				SpyXQItemType spyObj = new SpyXQItemType(this, this.spyObj.getItemType());
				String result = toString(spyObj);
				exitMethodCall(logId, "getItemType()", result);
				return spyObj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getItemType()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getItemType()", ex);
				throw ex;
			}
		}
		return spyObj.getItemType();
	}

	public String getLexicalValue() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getLexicalValue()");
				String obj = spyObj.getLexicalValue();
				String result = toString(obj);
				exitMethodCall(logId, "getLexicalValue()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getLexicalValue()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getLexicalValue()", ex);
				throw ex;
			}
		}
		return spyObj.getLexicalValue();
	}

	public long getLong() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getLong()");
				long obj = spyObj.getLong();
				String result = toString(obj);
				exitMethodCall(logId, "getLong()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getLong()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getLong()", ex);
				throw ex;
			}
		}
		return spyObj.getLong();
	}

	public org.w3c.dom.Node getNode() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNode()");
				org.w3c.dom.Node obj = spyObj.getNode();
				String result = toString(obj);
				exitMethodCall(logId, "getNode()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getNode()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getNode()", ex);
				throw ex;
			}
		}
		return spyObj.getNode();
	}

	public java.net.URI getNodeUri() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNodeUri()");
				java.net.URI obj = spyObj.getNodeUri();
				String result = toString(obj);
				exitMethodCall(logId, "getNodeUri()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getNodeUri()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getNodeUri()", ex);
				throw ex;
			}
		}
		return spyObj.getNodeUri();
	}

	public Object getObject() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getObject()");
				Object obj = spyObj.getObject();
				String result = toString(obj);
				exitMethodCall(logId, "getObject()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getObject()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getObject()", ex);
				throw ex;
			}
		}
		return spyObj.getObject();
	}

	public Object getObject(XQCommonHandler hdlr) throws XQException {
		if (isLoggable()) {
			try {
				// The handler appears in the entry text but reaches the wrapped accessor
				// unchanged.
				String paramhdlr = toString(hdlr);
				enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", "hdlr : " + paramhdlr);
				Object obj = spyObj.getObject(hdlr);
				String result = toString(obj);
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", ex);
				throw ex;
			}
		}
		return spyObj.getObject(hdlr);
	}

	public String getString() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getString()");
				String obj = spyObj.getString();
				String result = toString(obj);
				exitMethodCall(logId, "getString()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getString()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getString()", ex);
				throw ex;
			}
		}
		return spyObj.getString();
	}

	public javax.xml.stream.XMLStreamReader getXMLStreamReader() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getXMLStreamReader()");
				XMLStreamReader obj = spyObj.getXMLStreamReader();
				// The exit entry describes the raw reader, computed before the reader is possibly
				// wrapped.
				String result = toString(obj);
				exitMethodCall(logId, "getXMLStreamReader()", result);
				// STAX logging decides whether the returned reader is itself traced; both cases
				// return a reader over the same underlying object.
				if (isLogSTAX()) {
					return new SpyXMLStreamReader(this, obj);
				}
				else
				{
					return obj;
				}
			} catch (XQException ex) {
				exitMethodCall(logId, "getXMLStreamReader()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getXMLStreamReader()", ex);
				throw ex;
			}
		}
		return spyObj.getXMLStreamReader();
	}

	public boolean instanceOf(XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				// The type argument goes to the wrapped accessor as given, even if it is a
				// SpyXQItemType obtained from an earlier getItemType call.
				String paramtype = toString(type);
				enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + paramtype);
				boolean obj = spyObj.instanceOf(type);
				String result = toString(obj);
				exitMethodCall(logId, "instanceOf(XQItemType type)", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "instanceOf(XQItemType type)", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "instanceOf(XQItemType type)", ex);
				throw ex;
			}
		}
		return spyObj.instanceOf(type);
	}

	public void writeSAX(ContentHandler saxhdlr) throws XQException {
		if (isLoggable()) {
			try {
				// Capturing the string first keeps the caller's handler in the entry, since the
				// variable may be reassigned to a spy just after.
				String paramsaxhdlr = toString(saxhdlr);
				//wrap the sax handler for logging if it isn't null...
				if (isLogSAX() && saxhdlr!=null) {
					saxhdlr = new SpyContentHandler(this,saxhdlr);
				}
				enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + paramsaxhdlr);
				spyObj.writeSAX(saxhdlr);
				// No value exists for a void method, so null is logged as the result.
				String result = (String) null;
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", result);
			} catch (XQException ex) {
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", ex);
				throw ex;
			}
		} else {
			// This branch forwards the caller's handler without wrapping, whatever the SAX logging
			// setting.
			spyObj.writeSAX(saxhdlr);
		}
	}

	public void writeXMLStream(javax.xml.stream.XMLStreamWriter writer) throws XQException {
		if (isLoggable()) {
			try {
				// No stream writer wrapper exists in this method; the writer is only rendered for
				// the entry.
				String paramwriter = toString(writer);
				enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + paramwriter);
				spyObj.writeXMLStream(writer);
				String result = (String) null;
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", result);
			} catch (XQException ex) {
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", ex);
				throw ex;
			}
		} else {
			spyObj.writeXMLStream(writer);
		}
	}

	/**
	 * Returns only logId, so this wrapper always prints as its own identifier; being final,
	 * subclasses cannot change that.
	 */
	public final String toString() {
		return logId;
	}
}
