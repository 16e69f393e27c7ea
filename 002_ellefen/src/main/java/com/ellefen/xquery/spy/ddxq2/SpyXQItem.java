/*
 * Wraps an XQItem so that calls through the XQItem interface can be traced. Each interface method
 * checks isLoggable() once. When it is true, the method records entry with any arguments, forwards
 * to the wrapped item, then records either the result or the thrown exception before returning or
 * rethrowing it. When it is false, the call goes straight to the wrapped item with no extra work.
 * Item types, stream readers and SAX handlers passed back or on are wrapped in their own spy
 * classes under the logging flags, so tracing continues into objects derived from this item. Every
 * entry is prefixed with the instance's logId, which toString also returns.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;

/**
 * Logging wrapper around an {@link XQItem}.
 */
class SpyXQItem extends Logger implements XQItem {

	/**
	 * Current instance number for generating the identifiers in {@link #logId}.
	 * <P>
	 */
	private static int instanceCount = 0;

	/**
	 * Identification of this instance that is printed in the log entries as the prefix.
	 * <P>
	 */
	private final String logId = "XQItem(" + nextInstanceNumber() + ")";

	/**
	 * Synchronized on the class so that wrappers built on different threads still draw distinct
	 * numbers. The counter starts at 0, so the first SpyXQItem is tagged "XQItem(0)", the next
	 * "XQItem(1)", and so on. The counter is separate from the one in SpyXQItemAccessor, so both
	 * classes can use the same number.
	 */
	private static synchronized int nextInstanceNumber() {
		return instanceCount++;
	}
	
	/**
	 * The wrapped item that every call is forwarded to; it is set in the constructor and never
	 * reassigned within this class.
	 */
	private XQItem spyObj;

	/**
	 * Spy instance.
	 * 
	 * @param	caller		caller object
	 * @param	spyObj		spy object
	 */
	SpyXQItem(Logger caller, XQItem spyObj) {
		// The logId field initializer runs right after this super call returns, so each
		// construction consumes one instance number even if the wrapped item is null.
		super(caller);
		this.spyObj = spyObj;
	}
	
	public void close() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "close()");
				spyObj.close();
				// A void call has no result to show, so the exit entry is given a null string;
				// writeSAX and writeXMLStream do the same.
				String result = (String) null;
				exitMethodCall(logId, "close()", result);
			} catch (XQException ex) {
				// Only XQException and RuntimeException are caught and logged, then rethrown
				// unchanged so callers see exactly what the wrapped item threw; an Error passes
				// through with no exit entry.
				exitMethodCall(logId, "close()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "close()", ex);
				throw ex;
			}
		} else {
			// With logging off the call is forwarded directly, producing neither an entry nor an
			// exit record.
			spyObj.close();
		}
	}

	public java.util.Calendar getCalendar() throws XQException {
		// isLoggable() is consulted once at the start, so the chosen path holds for the whole call
		// even if logging is switched meanwhile.
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getCalendar()");
				java.util.Calendar obj = spyObj.getCalendar();
				// The value is rendered through the inherited toString helper and then returned
				// untouched, so the log describes the same Calendar the caller receives.
				String result = toString(obj);
				exitMethodCall(logId, "getCalendar()", result);
				return obj;
			} catch (XQException ex) {
				exitMethodCall(logId, "getCalendar()", ex);
				throw ex;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "getCalendar()", ex);
				throw ex;
			}
		}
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
				// The local spyObj shadows the field, so this.spyObj is needed to reach the
				// wrapped item. Only on the logging path is the result wrapped in SpyXQItemType;
				// with logging off, the raw type is returned below.
				SpyXQItemType spyObj = new SpyXQItemType(this, this.spyObj.getItemType());
				// The wrapper, not the original type, is what gets passed to the helper for the
				// exit entry.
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

	public Object getObject(com.ellefen.xquery.XQCommonHandler hdlr) throws XQException {
		if (isLoggable()) {
			try {
				// The handler argument is rendered for the entry but passed on unwrapped; only SAX
				// content handlers receive a spy.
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
				// The result is logged from the raw reader before any wrapping, so the entry names
				// the implementation's own reader.
				String result = toString(obj);
				exitMethodCall(logId, "getXMLStreamReader()", result);
				// With STAX logging on, the caller gets a SpyXMLStreamReader over the raw reader
				// so its later calls are traced as well; otherwise the raw reader is returned.
				if (isLogSTAX()) {
					return new SpyXMLStreamReader(this, obj);
				}
				else {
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

	/**
	 * isClosed declares no checked exception, so only RuntimeException needs catching here.
	 */
	public boolean isClosed() {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isClosed()");
				boolean obj = spyObj.isClosed();
				String result = toString(obj);
				exitMethodCall(logId, "isClosed()", result);
				return obj;
			} catch (RuntimeException ex) {
				exitMethodCall(logId, "isClosed()", ex);
				throw ex;
			}
		}
		return spyObj.isClosed();
	}

	public void writeSAX(ContentHandler saxhdlr) throws XQException {
		if (isLoggable()) {
			try {
				// The handler is rendered before it may be replaced, so the entry names the
				// caller's own handler rather than the spy around it.
				String paramsaxhdlr = toString(saxhdlr);
				//wrap the sax handler for logging if it isn't null...
				if (isLogSAX() && saxhdlr!=null) {
					saxhdlr = new SpyContentHandler(this,saxhdlr);
				}
				enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + paramsaxhdlr);
				spyObj.writeSAX(saxhdlr);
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
			// The unlogged path never wraps the handler, even when SAX logging is enabled, because
			// isLogSAX() is only checked inside the logging branch.
			spyObj.writeSAX(saxhdlr);
		}
	}

	public void writeXMLStream(javax.xml.stream.XMLStreamWriter writer) throws XQException {
		if (isLoggable()) {
			try {
				// Unlike writeSAX, the writer is passed on exactly as given; no spy is put around
				// stream writers.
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
	 * Final and returning only logId, so wherever this wrapper is printed via toString it shows
	 * as, for example, "XQItem(3)" rather than anything from the wrapped item.
	 */
	public final String toString() {
		return logId;
	}
}
