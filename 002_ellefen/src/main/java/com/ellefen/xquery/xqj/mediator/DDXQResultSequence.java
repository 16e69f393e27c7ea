/*
 * Walks a PlanIterator one item at a time. next pulls each item through the converter and counts
 * the position. The value accessors delegate to one DDXQResultItem that is created lazily for the
 * current item and discarded on every move. The whole-sequence methods turn the rest of the
 * iterator into a single stream reader, then serialize or forward it, and leave the cursor after
 * the end. Public methods that touch the cursor or items lock the mutex passed in by the
 * expression. Closing releases the plan iterator and closes every item still held from getItem.
 */
package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQCommonHandler;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.mediator.conversion.ItemConverter4XQJ020Factory;
import com.ellefen.xquery.mediator.plan.DefaultPlanIterator;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.EmptyXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.XQueryStreamReaderToSAX;
import com.ellefen.xquery.xqj.XQueryStreamReaderToXMLStreamReader;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forward-only result sequence of a legacy expression, fed by a PlanIterator. The accessors read
 * the current item; getItem hands out a DDXQResultItem for it. The parent context is the
 * expression, whose mutex this sequence shares.
 */
public class DDXQResultSequence extends LegacyContext implements XQResultSequence {

	/**
	 * The lock passed in by the creator; getSequenceAsStream also hands it to the reader it
	 * returns, so reads through that reader lock the same object.
	 */
	private final Object mutex;

	/**
	 * null once closed or after the last item.
	 */
	private PlanIterator pi;

	/**
	 * Its converter turns each plan-iterator item into the engine Item kept in current.
	 */
	private ItemConverter4XQJ020Factory cf = (ItemConverter4XQJ020Factory) ItemConverter4XQJ020Factory.getInstance();

	/**
	 * Number of items read so far: 0 before the first call to next.
	 */
	private int position = 0;

	/**
	 * Set when next finds no further item or a whole-sequence method takes the rest; together with
	 * position it tells an empty result from a finished one.
	 */
	private boolean afterLast = false;

	/**
	 * The current item, and the item that serves the accessors of this sequence.
	 */
	private Item current;

	/**
	 * Built lazily by accessor() and reset on every cursor move, so it never outlives its item.
	 */
	private DDXQResultItem currentAccessor;

	/**
	 * Items handed out by getItem; weak keys, so items the caller drops can be collected.
	 */
	private WeakHashMap children;

	DDXQResultSequence(Object mutex, DDXQAbstractExpression expression, PlanIterator pi) {
		// Registers this sequence with the expression through addChild.
		super(expression);
		this.mutex = mutex;
		this.pi = pi;
	}

	protected String getClosedErrorIdentifier() {
		// checkClosed uses this identifier, so operations on a closed sequence fail with XQJ0007.
		return "XQJ0007"; // result sequence closed
	}

	public void close() throws XQException {
		synchronized (mutex) {
			if (isClosed)
				return;
			try {
				// If closing the iterator fails, the finally block still marks the sequence closed
				// before the wrapped error is thrown.
				closePlanIterator();
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			} finally {
				current = null;
				currentAccessor = null;
				doClose();
			}
		}
	}

	/**
	 * Closes the items handed out as well.
	 */
	public void doClose(boolean detach) {
		// Checked before super.doClose, because super sets isClosed; handed-out items are closed
		// with detach false so they do not call removeChild during the loop, and it.remove drops
		// them instead.
		if (isClosed)
			return;
		super.doClose(detach);
		if (children != null) {
			Iterator it = children.keySet().iterator();
			while (it.hasNext()) {
				((LegacyContext) it.next()).doClose(false);
				it.remove();
			}
			children = null;
		}
	}

	/**
	 * Lifts the single-child rule: any number of handed-out items can be held at once.
	 */
	protected void addChild(LegacyContext childContext) {
		if (children == null)
			children = new WeakHashMap();
		children.put(childContext, null);
	}

	public void removeChild(LegacyContext childContext) {
		if (children != null)
			children.remove(childContext);
	}

	public XQConnection getConnection() throws XQException {
		synchronized (mutex) {
			checkClosed();
			// The expression's parent is the connection; the cast assumes that parent implements
			// XQConnection.
			return (XQConnection) getParentContext().getParentContext();
		}
	}

	// CURSOR

	public boolean next() throws XQException {
		synchronized (mutex) {
			checkClosed();
			// Cleared before reading, so a failing pi.next leaves no stale current item.
			current = null;
			currentAccessor = null;
			// After the end has been reached, pi is null and further calls keep returning false.
			if (pi == null) {
				afterLast = true;
				return false;
			}
			try {
				if (!pi.next()) {
					afterLast = true;
					// The iterator is released as soon as it runs out, without waiting for close.
					closePlanIterator();
					return false;
				}
				current = (Item) pi.getItem(cf.getItemConverter());
				position++;
				return true;
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public boolean isOnItem() {
		synchronized (mutex) {
			// Returns false instead of throwing on a closed sequence, as do the other position
			// tests.
			return !isClosed && current != null;
		}
	}

	public boolean isBeforeFirst() {
		synchronized (mutex) {
			// For an empty result, the first next leaves position 0 and afterLast true, so the
			// cursor is neither before the first item nor after the last, because isAfterLast
			// needs position > 0.
			return !isClosed && position == 0 && !afterLast;
		}
	}

	public boolean isAfterLast() {
		synchronized (mutex) {
			return !isClosed && afterLast && position > 0;
		}
	}

	public boolean isFirst() {
		synchronized (mutex) {
			// isOnItem takes the same mutex again, which Java's reentrant locks allow.
			return isOnItem() && position == 1;
		}
	}

	public boolean isScrollable() throws XQException {
		synchronized (mutex) {
			checkClosed();
			return false;
		}
	}

	/**
	 * Not supported: finding out needs the next item.
	 */
	public boolean isLast() throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	// The scrolling operations are not supported by this forward-only sequence.

	public boolean absolute(int itemPos) throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	public boolean relative(int itemPos) throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	public boolean previous() throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	/**
	 * These scrolling operations do not check for closing first.
	 */
	public void afterLast() {
		throw LegacyUtil.unsupportedOperation();
	}

	public void beforeFirst() {
		throw LegacyUtil.unsupportedOperation();
	}

	public boolean first() {
		throw LegacyUtil.unsupportedOperation();
	}

	public boolean last() {
		throw LegacyUtil.unsupportedOperation();
	}

	// ITEMS

	/**
	 * Returns a new item for the current item on every call.
	 */
	public XQItem getItem() throws XQException {
		synchronized (mutex) {
			checkOnItem();
			try {
				// Unlike the shared accessor, each call returns a fresh item over the same current
				// Item.
				return new DDXQResultItem(this, current);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public XQItem getCachedItem() throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	/**
	 * The current item as the engine holds it; used when the item is bound to a variable.
	 */
	Item getInternalItem() {
		// No lock and no closed check; returns null whenever the cursor is not on an item.
		return current;
	}

	public XQItemType getItemType() throws XQException {
		synchronized (mutex) {
			// Every value accessor goes through accessor(), which throws XQJ0009 when the cursor
			// is not on an item.
			return accessor().getItemType();
		}
	}

	public Calendar getCalendar() throws XQException {
		synchronized (mutex) {
			return accessor().getCalendar();
		}
	}

	public double getDouble() throws XQException {
		synchronized (mutex) {
			return accessor().getDouble();
		}
	}

	public int getInt() throws XQException {
		synchronized (mutex) {
			return accessor().getInt();
		}
	}

	public long getLong() throws XQException {
		synchronized (mutex) {
			return accessor().getLong();
		}
	}

	public String getLexicalValue() throws XQException {
		synchronized (mutex) {
			return accessor().getLexicalValue();
		}
	}

	public String getString() throws XQException {
		synchronized (mutex) {
			return accessor().getString();
		}
	}

	public Node getNode() throws XQException {
		synchronized (mutex) {
			return accessor().getNode();
		}
	}

	public URI getNodeUri() throws XQException {
		synchronized (mutex) {
			return accessor().getNodeUri();
		}
	}

	public Object getObject() throws XQException {
		synchronized (mutex) {
			return accessor().getObject();
		}
	}

	public Object getObject(XQCommonHandler handler) throws XQException {
		synchronized (mutex) {
			return accessor().getObject(handler);
		}
	}

	public XMLStreamReader getXMLStreamReader() throws XQException {
		synchronized (mutex) {
			return accessor().getXMLStreamReader();
		}
	}

	public boolean instanceOf(XQItemType type) throws XQException {
		synchronized (mutex) {
			return accessor().instanceOf(type);
		}
	}

	public void writeSAX(ContentHandler handler) throws XQException {
		synchronized (mutex) {
			accessor().writeSAX(handler);
		}
	}

	public void writeXMLStream(XMLStreamWriter writer) throws XQException {
		synchronized (mutex) {
			accessor().writeXMLStream(writer);
		}
	}

	// WHOLE SEQUENCE: from the current item (or the start) to the end, which leaves the sequence
	// after its last item.

	public XMLStreamReader getSequenceAsStream() throws XQException {
		synchronized (mutex) {
			try {
				// The reader is given this sequence and the mutex along with the stream of
				// remaining items.
				return new XQueryStreamReaderToXMLStreamReader(rest(), this, mutex);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public String getSequenceAsString() throws XQException {
		// No properties means only the query's own serialization parameters apply.
		return getSequenceAsString(null);
	}

	public String getSequenceAsString(Properties props) throws XQException {
		synchronized (mutex) {
			try {
				return Serializer.serialize(rest(), serializationParameters(props));
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public void writeSequence(OutputStream os, Properties props) throws XQException {
		synchronized (mutex) {
			// The null check comes before rest(), so a null stream leaves the cursor where it was.
			LegacyUtil.checkNullParam(os);
			try {
				Serializer.serialize(rest(), os, serializationParameters(props));
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public void writeSequence(Writer writer) throws XQException {
		writeSequence(writer, null);
	}

	public void writeSequence(Writer writer, Properties props) throws XQException {
		synchronized (mutex) {
			LegacyUtil.checkNullParam(writer);
			try {
				Serializer.serialize(rest(), writer, serializationParameters(props));
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public void writeSequenceToSAX(ContentHandler handler) throws XQException {
		synchronized (mutex) {
			LegacyUtil.checkNullParam(handler);
			// Lexical events such as comments are forwarded only when the handler also implements
			// LexicalHandler.
			LexicalHandler lexicalHandler = handler instanceof LexicalHandler ? (LexicalHandler) handler : null;
			try {
				XQueryStreamReaderToSAX.write(rest(), handler, lexicalHandler);
			} catch (javax.xml.xquery.XQException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
		synchronized (mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	// INTERNAL

	private void checkOnItem() throws XQException {
		checkClosed();
		if (current == null)
			throw LegacyUtil.XQException("XQJ0009"); // no current item
	}

	private DDXQResultItem accessor() throws XQException {
		checkOnItem();
		if (currentAccessor == null) {
			try {
				currentAccessor = new DDXQResultItem(this, current);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
		return currentAccessor;
	}

	/**
	 * The rest of the sequence as one stream: all of it before the first next, else from the
	 * current item on. Reading it consumes the plan iterator.
	 */
	private XQueryStreamReader rest() throws XQException {
		// A closed sequence fails here, which is how the whole-sequence methods check for closing.
		checkClosed();
		try {
			XQueryStreamReader r;
			// Cases: no iterator gives an empty stream; position 0 streams the whole result; a
			// current item streams from that item on; otherwise the stream is empty.
			if (pi == null)
				r = new EmptyXQueryStreamReader();
			else if (position == 0)
				r = pi.getAsXQueryStreamReader();
			else if (current != null)
				r = new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
			else
				r = new EmptyXQueryStreamReader();
			current = null;
			currentAccessor = null;
			afterLast = true;
			// Raises position to at least 1 so that isAfterLast reports true even when nothing was
			// read: position 0 becomes 1, and afterLast is true.
			position = Math.max(position, 1);
			return r;
		} catch (XQueryException e) {
			throw LegacyUtil.XQException(e);
		}
	}

	/**
	 * The serialization parameters of the query, overridden by the given ones.
	 */
	private Properties serializationParameters(Properties props) {
		Properties prop = ((DDXQAbstractExpression) getParentContext()).executionContext.getSerializationParameters();
		// Without query parameters, the given properties are used as they are, or an empty set if
		// none were given.
		if (prop == null)
			return props != null ? props : new Properties();
		if (props != null && !props.isEmpty()) {
			// The query's Properties are cloned before the overrides are applied, so the execution
			// context's own object stays unchanged; with null or empty overrides, the query's
			// object is returned as is.
			prop = (Properties) prop.clone();
			prop.putAll(props);
		}
		return prop;
	}

	private void closePlanIterator() throws XQueryException {
		if (pi != null) {
			PlanIterator p = pi;
			// pi is cleared before p.close, so a throwing close still leaves pi null and the
			// iterator is never closed twice.
			pi = null;
			p.close();
		}
	}
}
