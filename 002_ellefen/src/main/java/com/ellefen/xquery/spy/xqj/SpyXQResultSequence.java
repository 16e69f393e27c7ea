/*
 * Wraps an XQResultSequence so that, when logging is enabled, every call is recorded on the way in
 * and on the way out before its result is handed back. Each public method checks isLoggable(),
 * inherited from Logger. If it is false, the method forwards straight to the wrapped sequence with
 * no extra work. If it is true, the method logs the call name and its converted arguments, calls
 * the wrapped sequence, then logs either the converted result or the XQException or
 * RuntimeException, which is rethrown unchanged. Connections, item types, items, StAX readers and
 * SAX handlers that pass through are wrapped in further spy objects with this instance as their
 * parent.
 */
package com.ellefen.xquery.spy.xqj;

import com.ellefen.xquery.xqj.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;

import org.xml.sax.ContentHandler;

/**
 * Extends Logger so the enter/exit helpers, the toString conversions and the isLoggable, isLogSAX
 * and isLogSTAX switches are inherited, and implements the full XQResultSequence interface by
 * delegation to spyObj.
 */
class SpyXQResultSequence extends Logger implements javax.xml.xquery.XQResultSequence {
	/**
	 * Counter shared by all instances of this class; it is read and advanced only through
	 * nextInstanceNumber so each wrapper gets its own number.
	 */
	private static int instanceCount = 0;
	/**
	 * Fixed per instance when the field initialiser runs, before the constructor body; the first
	 * wrapper created is labelled "XQResultSequence(0)", the next "XQResultSequence(1)", because
	 * the counter is post-incremented from 0.
	 */
	private final String logId = "XQResultSequence("+ nextInstanceNumber() +")";

	/**
	 * Static and synchronized so the read-then-increment of instanceCount happens under the class
	 * lock, and two threads building wrappers at the same moment cannot receive the same number.
	 */
	private static synchronized int nextInstanceNumber() {
		return instanceCount++;
	}
	/**
	 * The wrapped sequence; every method forwards to it, and it is assigned once in the
	 * constructor.
	 */
	private XQResultSequence spyObj = null;

	/**
	 * The parent is handed to Logger's constructor; wrappers created by this class pass this as
	 * their own parent, giving a chain from sequence to connection, item type, item, reader or
	 * handler.
	 */
	SpyXQResultSequence(Logger parent, XQResultSequence spyObj) {
		super(parent);
		this.spyObj = spyObj;
	}

	/**
	 * The index is converted before enterMethodCall so the log line carries it, for example
	 * "itempos : 3" for absolute(3); the log label says itempos even though the parameter is
	 * itemIndex.
	 */
	public boolean absolute(int itemIndex) throws XQException {
		if (isLoggable()) {
			try {
				String _itemIndex = toString(itemIndex);
				enterMethodCall(logId, "absolute(int itempos)", "itempos : "+_itemIndex);
				boolean ret = spyObj.absolute(itemIndex);
				String _ret = toString(ret);
				exitMethodCall(logId, "absolute(int itempos)", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "absolute(int itempos)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "absolute(int itempos)", e);
				throw e;
			}
		}
		// Non-logging path: a direct forward with no conversion or wrapping.
		return spyObj.absolute(itemIndex);
	}

	public void afterLast() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "afterLast()");
				spyObj.afterLast();
				// A void method has no result, so a null String is logged; the cast selects the
				// exitMethodCall overload taking a String rather than the one taking the
				// exception.
				String _ret = (String)null;
				exitMethodCall(logId, "afterLast()", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "afterLast()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "afterLast()", e);
				throw e;
			}
			// Needed so control does not fall through to the forward below; without it afterLast
			// would run twice on the wrapped sequence when logging is on.
			return;
		}
		spyObj.afterLast();
	}

	public void beforeFirst() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "beforeFirst()");
				spyObj.beforeFirst();
				String _ret = (String)null;
				exitMethodCall(logId, "beforeFirst()", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "beforeFirst()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "beforeFirst()", e);
				throw e;
			}
			return;
		}
		// Same shape as afterLast: log, forward, then return early so the final forward runs only
		// when logging is off.
		spyObj.beforeFirst();
	}

	/**
	 * The wrapper keeps no closed flag of its own; closing and the isClosed answer both come from
	 * the wrapped sequence.
	 */
	public void close() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "close()");
				spyObj.close();
				String _ret = (String)null;
				exitMethodCall(logId, "close()", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "close()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "close()", e);
				throw e;
			}
			return;
		}
		spyObj.close();
	}

	/**
	 * The count is computed by the wrapped sequence; here it is only converted for the exit line,
	 * so a count of 5 logs as the string form of 5 and is returned unchanged.
	 */
	public int count() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "count()");
				int ret = spyObj.count();
				String _ret = toString(ret);
				exitMethodCall(logId, "count()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "count()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "count()", e);
				throw e;
			}
		}
		return spyObj.count();
	}

	public boolean first() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "first()");
				boolean ret = spyObj.first();
				String _ret = toString(ret);
				exitMethodCall(logId, "first()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "first()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "first()", e);
				throw e;
			}
		}
		return spyObj.first();
	}

	/**
	 * The typed getters from here on share one pattern: read from the wrapped sequence, convert
	 * the value for the log, return the original value untouched.
	 */
	public String getAtomicValue() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getAtomicValue()");
				String ret = spyObj.getAtomicValue();
				String _ret = toString(ret);
				exitMethodCall(logId, "getAtomicValue()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getAtomicValue()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getAtomicValue()", e);
				throw e;
			}
		}
		return spyObj.getAtomicValue();
	}

	public boolean getBoolean() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getBoolean()");
				boolean ret = spyObj.getBoolean();
				String _ret = toString(ret);
				exitMethodCall(logId, "getBoolean()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getBoolean()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getBoolean()", e);
				throw e;
			}
		}
		return spyObj.getBoolean();
	}

	public byte getByte() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getByte()");
				byte ret = spyObj.getByte();
				String _ret = toString(ret);
				exitMethodCall(logId, "getByte()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getByte()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getByte()", e);
				throw e;
			}
		}
		return spyObj.getByte();
	}

	/**
	 * Connection results are wrapped so later calls on the connection are logged under this
	 * sequence as parent.
	 */
	public XQConnection getConnection() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getConnection()");
				XQConnection ret = spyObj.getConnection();
				// A null connection is logged as the text "null" and returned as null rather than
				// wrapped, so callers never get a wrapper around nothing.
				if ( ret == null ) {
					String _ret = "null";
					exitMethodCall(logId, "getConnection()", _ret);
					return null;
				}
				SpyXQConnection spyRet = new SpyXQConnection(this, ret);
				String _ret = toString(spyRet);
				exitMethodCall(logId, "getConnection()", _ret);
				return spyRet;
			} catch (XQException e) {
				exitMethodCall(logId, "getConnection()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getConnection()", e);
				throw e;
			}
		}
		// With logging off the raw connection comes back, so whether a caller holds a spy depends
		// on the logging state at the moment of the call.
		return spyObj.getConnection();
	}

	public double getDouble() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getDouble()");
				double ret = spyObj.getDouble();
				String _ret = toString(ret);
				exitMethodCall(logId, "getDouble()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getDouble()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getDouble()", e);
				throw e;
			}
		}
		return spyObj.getDouble();
	}

	public float getFloat() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getFloat()");
				float ret = spyObj.getFloat();
				String _ret = toString(ret);
				exitMethodCall(logId, "getFloat()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getFloat()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getFloat()", e);
				throw e;
			}
		}
		return spyObj.getFloat();
	}

	public int getInt() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getInt()");
				int ret = spyObj.getInt();
				String _ret = toString(ret);
				exitMethodCall(logId, "getInt()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getInt()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getInt()", e);
				throw e;
			}
		}
		return spyObj.getInt();
	}

	/**
	 * Items are wrapped in SpyXQResultItem, with this as parent.
	 */
	public XQItem getItem() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getItem()");
				XQItem ret = spyObj.getItem();
				// The cast requires the wrapped sequence to return a DDXQResultItem; any other
				// XQItem raises ClassCastException, which the RuntimeException branch logs and
				// rethrows. Unlike getConnection, no null check comes first.
				SpyXQResultItem spyRet = new SpyXQResultItem(this, (DDXQResultItem)ret);
				String _ret = toString(spyRet);
				exitMethodCall(logId, "getItem()", _ret);
				return spyRet;
			} catch (XQException e) {
				exitMethodCall(logId, "getItem()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getItem()", e);
				throw e;
			}
		}
		return spyObj.getItem();
	}

	/**
	 * The stream is fetched and logged first; only then does isLogSTAX decide whether the caller
	 * gets the raw reader or a SpyXMLStreamReader around it.
	 */
	public XMLStreamReader getItemAsStream() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getItemAsStream()");
				XMLStreamReader ret = spyObj.getItemAsStream();
				String _ret = toString(ret);
				exitMethodCall(logId, "getItemAsStream()", _ret);
				// The exit line already shows the raw reader's string, so it names the underlying
				// reader even when a wrapper is returned.
				if (!isLogSTAX())
					return ret;
				return new SpyXMLStreamReader(this, ret);
			} catch (XQException e) {
				exitMethodCall(logId, "getItemAsStream()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getItemAsStream()", e);
				throw e;
			}
		}
		return spyObj.getItemAsStream();
	}

	/**
	 * Serialisation properties are converted for the log before the call and passed to the wrapped
	 * sequence as received.
	 */
	public String getItemAsString(Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _props = toString(props);
				enterMethodCall(logId, "getItemAsString(Properties props)", "props : "+_props);
				String ret = spyObj.getItemAsString(props);
				String _ret = toString(ret);
				exitMethodCall(logId, "getItemAsString(Properties props)", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getItemAsString(Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getItemAsString(Properties props)", e);
				throw e;
			}
		}
		return spyObj.getItemAsString(props);
	}

	/**
	 * Item types follow the same null-then-wrap rule as connections: null is logged and returned
	 * as is, and anything else is returned inside a SpyXQItemType.
	 */
	public XQItemType getItemType() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getItemType()");
				XQItemType ret = spyObj.getItemType();
				if ( ret == null ) {
					String _ret = "null";
					exitMethodCall(logId, "getItemType()", _ret);
					return null;
				}
				SpyXQItemType spyRet = new SpyXQItemType(this, ret);
				String _ret = toString(spyRet);
				exitMethodCall(logId, "getItemType()", _ret);
				return spyRet;
			} catch (XQException e) {
				exitMethodCall(logId, "getItemType()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getItemType()", e);
				throw e;
			}
		}
		return spyObj.getItemType();
	}

	public long getLong() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getLong()");
				long ret = spyObj.getLong();
				String _ret = toString(ret);
				exitMethodCall(logId, "getLong()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getLong()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getLong()", e);
				throw e;
			}
		}
		return spyObj.getLong();
	}

	/**
	 * DOM nodes are returned as received, not wrapped, so work done on the node is not logged
	 * here.
	 */
	public org.w3c.dom.Node getNode() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNode()");
				org.w3c.dom.Node ret = spyObj.getNode();
				String _ret = toString(ret);
				exitMethodCall(logId, "getNode()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getNode()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getNode()", e);
				throw e;
			}
		}
		return spyObj.getNode();
	}

	public URI getNodeUri() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNodeUri()");
				URI ret = spyObj.getNodeUri();
				String _ret = toString(ret);
				exitMethodCall(logId, "getNodeUri()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getNodeUri()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getNodeUri()", e);
				throw e;
			}
		}
		return spyObj.getNodeUri();
	}

	/**
	 * The object is logged through toString and returned as received, whatever its runtime type.
	 */
	public Object getObject() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getObject()");
				Object ret = spyObj.getObject();
				String _ret = toString(ret);
				exitMethodCall(logId, "getObject()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getObject()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getObject()", e);
				throw e;
			}
		}
		return spyObj.getObject();
	}

	/**
	 * Position is the wrapped sequence's cursor position; this wrapper keeps no cursor of its own,
	 * so moves made through it and reads of the position always agree.
	 */
	public int getPosition() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getPosition()");
				int ret = spyObj.getPosition();
				String _ret = toString(ret);
				exitMethodCall(logId, "getPosition()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getPosition()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getPosition()", e);
				throw e;
			}
		}
		return spyObj.getPosition();
	}

	/**
	 * Same as getItemAsStream but for the whole sequence: wrapped in SpyXMLStreamReader only when
	 * isLogSTAX is true, with the exit line naming the raw reader.
	 */
	public XMLStreamReader getSequenceAsStream() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getSequenceAsStream()");
				XMLStreamReader ret = spyObj.getSequenceAsStream();
				String _ret = toString(ret);
				exitMethodCall(logId, "getSequenceAsStream()", _ret);
				if (!isLogSTAX())
					return ret;
				return new SpyXMLStreamReader(this, ret);
			} catch (XQException e) {
				exitMethodCall(logId, "getSequenceAsStream()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getSequenceAsStream()", e);
				throw e;
			}
		}
		return spyObj.getSequenceAsStream();
	}

	/**
	 * The sequence string is built by the wrapped sequence; the whole returned string is also
	 * converted for the exit line.
	 */
	public String getSequenceAsString(Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _props = toString(props);
				enterMethodCall(logId, "getSequenceAsString(Properties props)", "props : "+_props);
				String ret = spyObj.getSequenceAsString(props);
				String _ret = toString(ret);
				exitMethodCall(logId, "getSequenceAsString(Properties props)", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
				throw e;
			}
		}
		return spyObj.getSequenceAsString(props);
	}

	public short getShort() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getShort()");
				short ret = spyObj.getShort();
				String _ret = toString(ret);
				exitMethodCall(logId, "getShort()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "getShort()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "getShort()", e);
				throw e;
			}
		}
		return spyObj.getShort();
	}

	/**
	 * The type argument is passed on unchanged, so a SpyXQItemType taken earlier from getItemType
	 * reaches the wrapped sequence as the wrapper itself.
	 */
	public boolean instanceOf(XQItemType type) throws XQException {
		if (isLoggable()) {
			try {
				String _type = toString(type);
				enterMethodCall(logId, "instanceOf(XQItemType type)", "type : "+_type);
				boolean ret = spyObj.instanceOf(type);
				String _ret = toString(ret);
				exitMethodCall(logId, "instanceOf(XQItemType type)", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "instanceOf(XQItemType type)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "instanceOf(XQItemType type)", e);
				throw e;
			}
		}
		return spyObj.instanceOf(type);
	}

	/**
	 * The cursor-state queries below (isAfterLast through isScrollable) each report the wrapped
	 * sequence's answer, adding only the log lines around it.
	 */
	public boolean isAfterLast() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isAfterLast()");
				boolean ret = spyObj.isAfterLast();
				String _ret = toString(ret);
				exitMethodCall(logId, "isAfterLast()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isAfterLast()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isAfterLast()", e);
				throw e;
			}
		}
		return spyObj.isAfterLast();
	}

	public boolean isBeforeFirst() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isBeforeFirst()");
				boolean ret = spyObj.isBeforeFirst();
				String _ret = toString(ret);
				exitMethodCall(logId, "isBeforeFirst()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isBeforeFirst()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isBeforeFirst()", e);
				throw e;
			}
		}
		return spyObj.isBeforeFirst();
	}

	/**
	 * This method declares no XQException, so only RuntimeException is caught and logged.
	 */
	public boolean isClosed() {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isClosed()");
				boolean ret = spyObj.isClosed();
				String _ret = toString(ret);
				exitMethodCall(logId, "isClosed()", _ret);
				return ret;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isClosed()", e);
				throw e;
			}
		}
		return spyObj.isClosed();
	}

	public boolean isFirst() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isFirst()");
				boolean ret = spyObj.isFirst();
				String _ret = toString(ret);
				exitMethodCall(logId, "isFirst()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isFirst()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isFirst()", e);
				throw e;
			}
		}
		return spyObj.isFirst();
	}

	public boolean isLast() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isLast()");
				boolean ret = spyObj.isLast();
				String _ret = toString(ret);
				exitMethodCall(logId, "isLast()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isLast()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isLast()", e);
				throw e;
			}
		}
		return spyObj.isLast();
	}

	public boolean isOnItem() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isOnItem()");
				boolean ret = spyObj.isOnItem();
				String _ret = toString(ret);
				exitMethodCall(logId, "isOnItem()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isOnItem()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isOnItem()", e);
				throw e;
			}
		}
		return spyObj.isOnItem();
	}

	public boolean isScrollable() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isScrollable()");
				boolean ret = spyObj.isScrollable();
				String _ret = toString(ret);
				exitMethodCall(logId, "isScrollable()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "isScrollable()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "isScrollable()", e);
				throw e;
			}
		}
		return spyObj.isScrollable();
	}

	/**
	 * Cursor moves from here to relative return the wrapped sequence's success flag, which is
	 * logged and then returned unchanged.
	 */
	public boolean last() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "last()");
				boolean ret = spyObj.last();
				String _ret = toString(ret);
				exitMethodCall(logId, "last()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "last()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "last()", e);
				throw e;
			}
		}
		return spyObj.last();
	}

	public boolean next() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "next()");
				boolean ret = spyObj.next();
				String _ret = toString(ret);
				exitMethodCall(logId, "next()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "next()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "next()", e);
				throw e;
			}
		}
		return spyObj.next();
	}

	public boolean previous() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "previous()");
				boolean ret = spyObj.previous();
				String _ret = toString(ret);
				exitMethodCall(logId, "previous()", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "previous()", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "previous()", e);
				throw e;
			}
		}
		return spyObj.previous();
	}

	/**
	 * The offset is logged under the label itempos before the move, for example "itempos : -2" for
	 * relative(-2).
	 */
	public boolean relative(int itemIndex) throws XQException {
		if (isLoggable()) {
			try {
				String _itemIndex = toString(itemIndex);
				enterMethodCall(logId, "relative(int itempos)", "itempos : "+_itemIndex);
				boolean ret = spyObj.relative(itemIndex);
				String _ret = toString(ret);
				exitMethodCall(logId, "relative(int itempos)", _ret);
				return ret;
			} catch (XQException e) {
				exitMethodCall(logId, "relative(int itempos)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "relative(int itempos)", e);
				throw e;
			}
		}
		return spyObj.relative(itemIndex);
	}

	/**
	 * With two arguments, enterMethodCall takes a String array, one "name : value" entry per
	 * argument in parameter order.
	 */
	public void writeItem(OutputStream os, Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _os = toString(os);
				String _props = toString(props);
				enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[]{"os : "+_os, "props : "+_props});
				// The output stream is passed on as received; unlike SAX handlers, streams and
				// writers are never wrapped, so only the call itself is logged.
				spyObj.writeItem(os, props);
				String _ret = (String)null;
				exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
				throw e;
			}
			return;
		}
		spyObj.writeItem(os, props);
	}

	/**
	 * Same as the stream form, but with a character Writer; both arguments are converted before
	 * the call so they appear in the entry line.
	 */
	public void writeItem(Writer ow, Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _ow = toString(ow);
				String _props = toString(props);
				enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[]{"ow : "+_ow, "props : "+_props});
				spyObj.writeItem(ow, props);
				String _ret = (String)null;
				exitMethodCall(logId, "writeItem(Writer ow, Properties props)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeItem(Writer ow, Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeItem(Writer ow, Properties props)", e);
				throw e;
			}
			return;
		}
		spyObj.writeItem(ow, props);
	}

	/**
	 * The Result is passed on as received; the log records only its string form.
	 */
	public void writeItemToResult(Result result) throws XQException {
		if (isLoggable()) {
			try {
				String _result = toString(result);
				enterMethodCall(logId, "writeItemToResult(Result result)", "result : "+_result);
				spyObj.writeItemToResult(result);
				String _ret = (String)null;
				exitMethodCall(logId, "writeItemToResult(Result result)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeItemToResult(Result result)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeItemToResult(Result result)", e);
				throw e;
			}
			return;
		}
		spyObj.writeItemToResult(result);
	}

	/**
	 * The handler is converted before any wrapping, so the log names the caller's own handler, not
	 * the spy.
	 */
	public void writeItemToSAX(ContentHandler sax) throws XQException {
		if (isLoggable()) {
			try {
				String _sax = toString(sax);
				// Wrapping happens only when SAX logging is on and a handler was supplied; a null
				// handler is passed through as null so the wrapped sequence deals with it itself.
				if (isLogSAX() && sax != null)
					sax = new SpyContentHandler(this, sax);
				enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : "+_sax);
				spyObj.writeItemToSAX(sax);
				String _ret = (String)null;
				exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
			return;
		}
		// With logging off the handler is never wrapped, even if isLogSAX would be true.
		spyObj.writeItemToSAX(sax);
	}

	/**
	 * Sequence writers mirror the item writers above: arguments converted and logged, passed on
	 * unwrapped, void result logged as null.
	 */
	public void writeSequence(OutputStream os, Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _os = toString(os);
				String _props = toString(props);
				enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[]{"os : "+_os, "props : "+_props});
				spyObj.writeSequence(os, props);
				String _ret = (String)null;
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
				throw e;
			}
			return;
		}
		spyObj.writeSequence(os, props);
	}

	public void writeSequence(Writer ow, Properties props) throws XQException {
		if (isLoggable()) {
			try {
				String _ow = toString(ow);
				String _props = toString(props);
				enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[]{"ow : "+_ow, "props : "+_props});
				spyObj.writeSequence(ow, props);
				String _ret = (String)null;
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
				throw e;
			}
			return;
		}
		spyObj.writeSequence(ow, props);
	}

	public void writeSequenceToResult(Result result) throws XQException {
		if (isLoggable()) {
			try {
				String _result = toString(result);
				enterMethodCall(logId, "writeSequenceToResult(Result result)", "result : "+_result);
				spyObj.writeSequenceToResult(result);
				String _ret = (String)null;
				exitMethodCall(logId, "writeSequenceToResult(Result result)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeSequenceToResult(Result result)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeSequenceToResult(Result result)", e);
				throw e;
			}
			return;
		}
		spyObj.writeSequenceToResult(result);
	}

	/**
	 * Same handler rule as writeItemToSAX: the log shows the caller's handler, and the wrapped
	 * sequence receives a SpyContentHandler only when isLogSAX is true and the handler is
	 * non-null.
	 */
	public void writeSequenceToSAX(ContentHandler sax) throws XQException {
		if (isLoggable()) {
			try {
				String _sax = toString(sax);
				if (isLogSAX() && sax != null)
					sax = new SpyContentHandler(this, sax);
				enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : "+_sax);
				spyObj.writeSequenceToSAX(sax);
				String _ret = (String)null;
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", _ret);
			} catch (XQException e) {
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
				throw e;
			} catch (RuntimeException e) {
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
			return;
		}
		// Logging-off path: the handler goes straight to the wrapped sequence unwrapped.
		spyObj.writeSequenceToSAX(sax);
	}

}
