/*
 * Wraps an XQResultSequence so that each call can be recorded through the inherited Logger members
 * before it is forwarded to the wrapped sequence in spyObj. Every method follows one pattern. When
 * isLoggable() is true, it formats the arguments, records entry, calls spyObj, formats and records
 * the result, and returns it. A thrown XQException or RuntimeException is recorded as the exit and
 * rethrown unchanged. When isLoggable() is false, the call goes straight to spyObj with no
 * formatting and no wrapping. In the logging branch, returned items, item types, connections and,
 * when enabled, StAX readers and SAX handlers are wrapped in spy classes built with this object as
 * their logger.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.XQWarning;
import com.ellefen.xquery.xqj.mediator.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Extending Logger supplies isLoggable, isLogSAX, isLogSTAX, the toString formatters and the enter
 * and exit recorders as inherited members, which is why they are called here without a qualifier.
 */
class SpyXQResultSequence extends Logger implements XQResultSequence
{
	/**
	 * Shared by all instances and changed only inside the synchronized nextInstanceNumber. Two
	 * sequences created at once on different threads therefore still get distinct numbers. It
	 * counts from 0 and, being an int, wraps to negative values after Integer.MAX_VALUE
	 * increments.
	 */
	private static int instanceCount = 0;
	/**
	 * This is the real result sequence that every call is forwarded to. It is assigned once in the
	 * constructor and never reassigned afterwards, although it is not declared final.
	 */
	private XQResultSequence spyObj;
	/**
	 * Field initialisers run before the constructor body, so the id is fixed before spyObj is
	 * stored. The first wrapper created gets "XQResultSequence(0)" and the third gets
	 * "XQResultSequence(2)". This same string is passed to every enter and exit call and is what
	 * toString returns.
	 */
	private final String logId = "XQResultSequence(" + nextInstanceNumber() + ")";

	/**
	 * A static synchronized method locks the class object, so the read and increment of
	 * instanceCount happen as one step across threads. The post-increment returns the value from
	 * before one is added: with the counter at 4, the call returns 4 and leaves 5.
	 */
	private static synchronized int nextInstanceNumber()
	{
		return instanceCount++;
	}

	/**
	 * The given logger goes to Logger's constructor. The sequence is stored as is, not checked and
	 * not wrapped.
	 */
	SpyXQResultSequence(Logger logger, XQResultSequence spy)
	{
		super(logger);
		this.spyObj = spy;
	}

	public boolean absolute(int itempos) throws XQException
	{
		// The logging switch is read once on entry. If it changes while the delegate runs, this
		// call still finishes in the branch it started in.
		if(isLoggable())
		{
			try
			{
				// The argument is formatted before the delegate runs, so the entry record shows
				// the position exactly as the caller passed it, whatever spyObj later makes of it.
				String itempos_ts = toString(itempos);
				enterMethodCall(logId, "absolute(int itempos)", "itempos : " + itempos_ts);
				boolean _ret = spyObj.absolute(itempos);
				String _ret_ts = toString(_ret);
				// Exit is recorded after the delegate returns and before this method returns, so
				// the caller receives the same boolean that was logged.
				exitMethodCall(logId, "absolute(int itempos)", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				// Both catch blocks record the exception as the exit and rethrow the same object,
				// so the caller sees the same failure as a direct call to spyObj. Any other
				// Throwable, such as an Error, is not caught and passes through with no exit
				// record.
				String method_into_ts = "absolute(int itempos)";
				exitMethodCall(logId, method_into_ts, e);
				throw e;
			}
			catch (RuntimeException e)
			{
				String method_into_ts = "absolute(int itempos)";
				exitMethodCall(logId, method_into_ts, e);
				throw e;
			}
		}
		else
		{
			// Pure pass-through: with logging off, no argument or result is formatted and nothing
			// is recorded.
			return spyObj.absolute(itempos);
		}
	}

	/**
	 * The interface method declares no XQException, and Java rejects a catch of a checked
	 * exception that the try block cannot throw. So only RuntimeException is handled here, as in
	 * the other positioning and state queries that lack a throws clause.
	 */
	public void afterLast()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "afterLast()");
				spyObj.afterLast();
				// A String-typed null stands for "no return value". The typed local keeps the call
				// on the String-result form of exitMethodCall rather than a form that takes an
				// exception, which a bare null literal could leave ambiguous.
				String _ret_ts = null;
				exitMethodCall(logId, "afterLast()", _ret_ts);
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "afterLast()", e);
				throw e;
			}
		}
		else
		{
			spyObj.afterLast();
		}
	}

	public void beforeFirst()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "beforeFirst()");
				spyObj.beforeFirst();
				String _ret_ts = null;
				exitMethodCall(logId, "beforeFirst()", _ret_ts);
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "beforeFirst()", e);
				throw e;
			}
		}
		else
		{
			spyObj.beforeFirst();
		}
	}

	public void clearWarnings() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "clearWarnings()");
				spyObj.clearWarnings();
				String _ret_ts = null;
				exitMethodCall(logId, "clearWarnings()", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "clearWarnings()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "clearWarnings()", e);
				throw e;
			}
		}
		else
		{
			spyObj.clearWarnings();
		}
	}

	/**
	 * The close goes to spyObj in both branches. The wrapper holds no state of its own to release,
	 * and isClosed asks spyObj rather than tracking a flag here.
	 */
	public void close() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "close()");
				spyObj.close();
				String _ret_ts = null;
				exitMethodCall(logId, "close()", _ret_ts);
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

	public boolean first()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "first()");
				boolean _ret = spyObj.first();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "first()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "first()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.first();
		}
	}

	/**
	 * In the logging branch the delegate's item is wrapped in a SpyXQItem whose logger is this
	 * sequence, and the wrapper, not the raw item, is what gets formatted for the exit record. The
	 * else branch returns the raw item, so an item fetched while logging is off stays unwrapped
	 * even if logging is switched on later.
	 */
	public XQItem getCachedItem() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getCachedItem()");
				XQItem _ret = new SpyXQItem(this, spyObj.getCachedItem());
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getCachedItem()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getCachedItem()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getCachedItem()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getCachedItem();
		}
	}

	public Calendar getCalendar() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getCalendar()");
				// A Calendar is returned as the delegate gave it; only its formatted form reaches
				// the log.
				Calendar _ret = spyObj.getCalendar();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getCalendar()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getCalendar()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getCalendar()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getCalendar();
		}
	}

	/**
	 * Each logging call builds a new SpyXQConnection, so two calls give two distinct wrapper
	 * objects even when spyObj returns the same connection. Callers that compare connections by
	 * identity will see them differ.
	 */
	public XQConnection getConnection() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getConnection()");
				XQConnection _ret = new SpyXQConnection(this, spyObj.getConnection());
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getConnection()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getConnection()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getConnection()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getConnection();
		}
	}

	public double getDouble() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getDouble()");
				double _ret = spyObj.getDouble();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getDouble()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getDouble()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getDouble()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getDouble();
		}
	}

	public int getInt() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getInt()");
				int _ret = spyObj.getInt();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getInt()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getInt()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getInt()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getInt();
		}
	}

	public XQItem getItem() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getItem()");
				// The item is cast to DDXQResultItem before wrapping. If spyObj returns another
				// XQItem implementation, the ClassCastException is a RuntimeException, so the
				// second catch records and rethrows it. A null item passes the cast and reaches
				// the wrapper as null. The cast happens only in this branch; the else branch
				// returns whatever spyObj gives.
				XQItem _ret = new SpyXQResultItem(this, (DDXQResultItem)spyObj.getItem());
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getItem()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getItem()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getItem()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getItem();
		}
	}

	public XQItemType getItemType() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getItemType()");
				// The item type is wrapped in a SpyXQItemType tied to this sequence, so later
				// calls on the type are routed through a spy wrapper too.
				XQItemType _ret = new SpyXQItemType(this, spyObj.getItemType());
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getItemType()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getItemType()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getItemType()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getItemType();
		}
	}

	public String getLexicalValue() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getLexicalValue()");
				String _ret = spyObj.getLexicalValue();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getLexicalValue()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getLexicalValue()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getLexicalValue()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getLexicalValue();
		}
	}

	public long getLong() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getLong()");
				long _ret = spyObj.getLong();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getLong()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getLong()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getLong()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getLong();
		}
	}

	/**
	 * The DOM node is returned unwrapped, so calls made on it later are not routed through any spy
	 * wrapper.
	 */
	public Node getNode() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getNode()");
				Node _ret = spyObj.getNode();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getNode()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getNode()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getNode()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getNode();
		}
	}

	public URI getNodeUri() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getNodeUri()");
				URI _ret = spyObj.getNodeUri();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getNodeUri()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getNodeUri()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getNodeUri()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getNodeUri();
		}
	}

	public Object getObject() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getObject()");
				Object _ret = spyObj.getObject();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getObject()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getObject()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getObject()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getObject();
		}
	}

	/**
	 * The handler is formatted for the entry record but passed to spyObj unwrapped, so its
	 * callbacks are not routed through a spy wrapper.
	 */
	public Object getObject(XQCommonHandler hdlr) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String hdlr_ts = toString(hdlr);
				enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", "hdlr : " + hdlr_ts);
				Object _ret = spyObj.getObject(hdlr);
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getObject(hdlr);
		}
	}

	public XMLStreamReader getSequenceAsStream() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getSequenceAsStream()");
				XMLStreamReader _ret = spyObj.getSequenceAsStream();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getSequenceAsStream()", _ret_ts);
				// The exit record is written before the optional wrap, so it formats the reader
				// that spyObj produced. With isLogSTAX() false the caller gets that raw reader;
				// otherwise the caller gets a SpyXMLStreamReader built with this sequence as its
				// logger.
				if(!isLogSTAX())
					return _ret;
				else
					return new SpyXMLStreamReader(this, _ret);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getSequenceAsStream()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getSequenceAsStream()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getSequenceAsStream();
		}
	}

	public String getSequenceAsString() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getSequenceAsString()");
				String _ret = spyObj.getSequenceAsString();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getSequenceAsString()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getSequenceAsString()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getSequenceAsString()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getSequenceAsString();
		}
	}

	public String getSequenceAsString(Properties props) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				// The properties are formatted before the delegate call, so the entry record shows
				// the settings the caller asked for even if the serialisation then fails.
				String props_ts = toString(props);
				enterMethodCall(logId, "getSequenceAsString(Properties props)", "props : " + props_ts);
				String _ret = spyObj.getSequenceAsString(props);
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getSequenceAsString(Properties props)", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getSequenceAsString(props);
		}
	}

	public String getString() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getString()");
				String _ret = spyObj.getString();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getString()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getString()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getString()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getString();
		}
	}

	public XQWarning getWarnings() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getWarnings()");
				// Warnings are returned unwrapped; only their formatted form is recorded.
				XQWarning _ret = spyObj.getWarnings();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getWarnings()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getWarnings()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getWarnings()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getWarnings();
		}
	}

	public XMLStreamReader getXMLStreamReader() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "getXMLStreamReader()");
				XMLStreamReader _ret = spyObj.getXMLStreamReader();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "getXMLStreamReader()", _ret_ts);
				// This follows the same rule as getSequenceAsStream: the raw reader is logged
				// first, then it is wrapped only when isLogSTAX() is true.
				if(!isLogSTAX())
					return _ret;
				else
					return new SpyXMLStreamReader(this, _ret);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "getXMLStreamReader()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "getXMLStreamReader()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.getXMLStreamReader();
		}
	}

	public boolean instanceOf(XQItemType type) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				// The type is formatted and passed on as is. If the caller passes a SpyXQItemType
				// obtained from getItemType, spyObj receives that wrapper object, not the type it
				// originally returned.
				String type_ts = toString(type);
				enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + type_ts);
				boolean _ret = spyObj.instanceOf(type);
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "instanceOf(XQItemType type)", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "instanceOf(XQItemType type)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "instanceOf(XQItemType type)", e);
				throw e;
			}
		}
		else
		{
			return spyObj.instanceOf(type);
		}
	}

	public boolean isAfterLast()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isAfterLast()");
				boolean _ret = spyObj.isAfterLast();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isAfterLast()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isAfterLast()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isAfterLast();
		}
	}

	public boolean isBeforeFirst()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isBeforeFirst()");
				boolean _ret = spyObj.isBeforeFirst();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isBeforeFirst()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isBeforeFirst()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isBeforeFirst();
		}
	}

	public boolean isClosed()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isClosed()");
				boolean _ret = spyObj.isClosed();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isClosed()", _ret_ts);
				return _ret;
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

	public boolean isFirst()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isFirst()");
				boolean _ret = spyObj.isFirst();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isFirst()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isFirst()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isFirst();
		}
	}

	/**
	 * Unlike isFirst and isOnItem, this interface method declares XQException, so both catch
	 * blocks are present.
	 */
	public boolean isLast() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isLast()");
				boolean _ret = spyObj.isLast();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isLast()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "isLast()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isLast()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isLast();
		}
	}

	public boolean isOnItem()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isOnItem()");
				boolean _ret = spyObj.isOnItem();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isOnItem()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isOnItem()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isOnItem();
		}
	}

	public boolean isScrollable() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "isScrollable()");
				boolean _ret = spyObj.isScrollable();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "isScrollable()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "isScrollable()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "isScrollable()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.isScrollable();
		}
	}

	public boolean last()
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "last()");
				boolean _ret = spyObj.last();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "last()", _ret_ts);
				return _ret;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "last()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.last();
		}
	}

	public boolean next() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "next()");
				// Each next() call makes one enter call and one exit call when logging is on. A
				// loop over 3 items makes 4 next() calls, counting the final one that returns
				// false, so it makes 4 of each.
				boolean _ret = spyObj.next();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "next()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "next()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "next()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.next();
		}
	}

	public boolean previous() throws XQException
	{
		if(isLoggable())
		{
			try
			{
				enterMethodCall(logId, "previous()");
				boolean _ret = spyObj.previous();
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "previous()", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "previous()", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "previous()", e);
				throw e;
			}
		}
		else
		{
			return spyObj.previous();
		}
	}

	public boolean relative(int itempos) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				// As in absolute, the offset is formatted first, so a negative step such as -2 is
				// recorded as given before spyObj moves the cursor.
				String itempos_ts = toString(itempos);
				enterMethodCall(logId, "relative(int itempos)", "itempos : " + itempos_ts);
				boolean _ret = spyObj.relative(itempos);
				String _ret_ts = toString(_ret);
				exitMethodCall(logId, "relative(int itempos)", _ret_ts);
				return _ret;
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "relative(int itempos)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "relative(int itempos)", e);
				throw e;
			}
		}
		else
		{
			return spyObj.relative(itempos);
		}
	}

	public void writeSAX(ContentHandler saxhdlr) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				// The handler is formatted before it may be replaced, so the entry record names
				// the caller's handler rather than the SpyContentHandler. A null handler is never
				// wrapped and reaches spyObj as null.
				String saxhdlr_ts = toString(saxhdlr);
				// wrap the handler so SAX events are logged too
				if(isLogSAX() && saxhdlr != null)
					saxhdlr = new SpyContentHandler(this, saxhdlr);
				enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlr_ts);
				// spyObj receives the SpyContentHandler when SAX logging is on, otherwise the
				// caller's own handler.
				spyObj.writeSAX(saxhdlr);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
		}
		else
		{
			// Because isLoggable() is tested first, this branch never wraps the handler, whatever
			// isLogSAX() would return.
			spyObj.writeSAX(saxhdlr);
		}
	}

	public void writeSequence(OutputStream os, Properties props) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String os_ts = toString(os);
				String props_ts = toString(props);
				// With two parameters, the entry is given a String array holding one "name :
				// value" string per argument instead of a single string.
				enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[] {"os : " + os_ts, "props : " + props_ts});
				// The output stream is handed over unwrapped, so the serialised bytes go straight
				// to the caller's stream.
				spyObj.writeSequence(os, props);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeSequence(os, props);
		}
	}

	public void writeSequence(Writer ow) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String ow_ts = toString(ow);
				// The writer is formatted, not wrapped; spyObj writes directly to the caller's
				// Writer.
				enterMethodCall(logId, "writeSequence(Writer ow)", "ow : " + ow_ts);
				spyObj.writeSequence(ow);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSequence(Writer ow)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSequence(Writer ow)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSequence(Writer ow)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeSequence(ow);
		}
	}

	public void writeSequence(Writer ow, Properties props) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String ow_ts = toString(ow);
				String props_ts = toString(props);
				// This uses the same array form as the stream overload, listing the writer first
				// and then the properties.
				enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[] {"ow : " + ow_ts, "props : " + props_ts});
				spyObj.writeSequence(ow, props);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeSequence(ow, props);
		}
	}

	public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String saxhdlr_ts = toString(saxhdlr);
				// As in writeSAX, the handler was formatted before the possible wrap, and a null
				// handler is left as null.
				if(isLogSAX() && saxhdlr != null)
					saxhdlr = new SpyContentHandler(this, saxhdlr);
				enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlr_ts);
				spyObj.writeSequenceToSAX(saxhdlr);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeSequenceToSAX(saxhdlr);
		}
	}

	public void writeSequenceToStream(XMLStreamWriter writer) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String writer_ts = toString(writer);
				// Unlike the SAX methods, isLogSTAX() is not consulted here, and spyObj gets the
				// caller's XMLStreamWriter unchanged.
				enterMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", "writer : " + writer_ts);
				spyObj.writeSequenceToStream(writer);
				String _ret_ts = null;
				exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeSequenceToStream(XMLStreamWriter writer)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeSequenceToStream(writer);
		}
	}

	public void writeXMLStream(XMLStreamWriter writer) throws XQException
	{
		if(isLoggable())
		{
			try
			{
				String writer_ts = toString(writer);
				// This is handled the same way as writeSequenceToStream: the writer is formatted
				// for the entry record and passed through unwrapped.
				enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + writer_ts);
				spyObj.writeXMLStream(writer);
				String _ret_ts = null;
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", _ret_ts);
			}
			catch (XQException e)
			{
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", e);
				throw e;
			}
			catch (RuntimeException e)
			{
				exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", e);
				throw e;
			}
		}
		else
		{
			spyObj.writeXMLStream(writer);
		}
	}

	/**
	 * Declared final so a subclass cannot change the id shown in records. Returning logId instead
	 * of delegating means spyObj's own text never appears; anything that prints this object sees a
	 * string such as "XQResultSequence(0)".
	 */
	public final String toString()
	{
		return logId;
	}
}
