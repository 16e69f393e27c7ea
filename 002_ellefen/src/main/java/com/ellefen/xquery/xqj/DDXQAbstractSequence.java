/*
 * Implements the cursor, counting and item-access side of an XQJ result sequence, with subclasses
 * supplying how items are fetched (_retrieve) and how the cursor is moved (_position). Positions
 * are 1-based: 0 means before the first item, 1 to _length are items, and _length + 1 means after
 * the last. Every public method locks the shared _mutex, so a sequence and the items taken from it
 * are serialized on one monitor. Whole-sequence output walks the items through
 * CachedSequenceProducer. Closing cascades through a weakly held set of child contexts.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.serialize.SerializingXQueryStreamReader;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

abstract class DDXQAbstractSequence extends AbstractContext {
  /**
   * Shared empty property set; it carries no serialization settings of its own.
   */
  protected static final Properties DEFAULT_PROPERTIES = new Properties();

  /**
   * Sentinel for _length until the subclass has fetched enough to know the real count; 0 is a
   * valid length meaning an empty sequence.
   */
  protected static final int LENGTH_UNKNOWN = -1;

  protected static final int POSITION_BEFORE_FIRST = 0;

  // All XQJ methods are synchronized
  protected Object _mutex;

  /**
   * When false, the scrolling methods throw XQJ0022, and checkRetrieved allows a single retrieval.
   */
  protected boolean _isScrollable;

  /**
   * Holds DDXQAbstractItem objects, where index 0 is cursor position 1; prepareForRetrieval reads
   * from it.
   */
  protected ArrayList _sequenceCache = null;

  protected DDXQAbstractItem _currentItem = null;

  /**
   * Current cursor: 0 before first, 1.._length on an item, _length + 1 after last.
   */
  protected int _positionCursor = POSITION_BEFORE_FIRST;

  protected int _positionFetch = POSITION_BEFORE_FIRST;

  /**
   * Stays LENGTH_UNKNOWN until a subclass retrieval records the count; next(), count() and the
   * after-last test all branch on it.
   */
  protected int _length = LENGTH_UNKNOWN;

  /**
   * Set by checkRetrieved on the first retrieval of a forward-only sequence; never consulted for
   * scrollable ones.
   */
  protected boolean _isRetrieved = false;

  /**
   * The mutex is passed in rather than created so that related objects can lock the same monitor
   * as this sequence.
   */
  protected DDXQAbstractSequence(Object mutex, AbstractContext parent, boolean isScrollable) {
    super(parent);
    _mutex = mutex;
    _isScrollable = isScrollable;
  }

  /**
   * Enforces one-shot retrieval for forward-only sequences: the first call sets the flag, and any
   * later call throws XQJ0008. Scrollable sequences return immediately and never set the flag.
   */
  protected void checkRetrieved() throws XQException {
    if (_isScrollable) {
      return;
    }

    if (_isRetrieved) {
      throw Util.createXQException("XQJ0008");
    }
    _isRetrieved = true;
  }

  /**
   * Throws XQJ0009 when the cursor is before the first item or after the last.
   */
  protected void checkCurrentItem() throws XQException {
    if (!isOnItem()) {
      throw Util.createXQException("XQJ0009");
    }
  }

  protected void checkScrollable() throws XQException {
    if (!_isScrollable) {
      throw Util.createXQException("XQJ0022");
    }
  }

  /* Methods that must be implemented by subclasses */
  protected abstract void _retrieve() throws XQException;

  protected abstract void _retrieve(int position) throws XQException;

  protected abstract void _position(int position) throws XQException;

  /**
   * Shared by first(), last(), beforeFirst() and absolute(). It fetches only as far as needed
   * before moving the cursor, and returns whether the cursor landed on an item.
   */
  protected boolean _absolute(int position) throws XQException {
    // Take a negative number to be relative to the end, in which case we must
    // retrieve the whole sequence to know its length
    if (position < 0) {
      // Negative positions need the real length, so the whole sequence is fetched. Example: with 5
      // items, -1 gives 5 + (-1) + 1 = 5, the last item, and -2 gives 4.
      _retrieve();
      position = _length + position + 1;
    } else {
      _retrieve(position);
    }
    _position(position);

    return isOnItem();
  }

  protected abstract Properties getSerializationParameters(Properties serializer);

  public boolean isScrollable() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      return _isScrollable;
    }
  }

  /**
   * Moves forward one position, fetching lazily up to that position. It is allowed on forward-only
   * sequences, unlike the scrolling methods below.
   */
  public boolean next() throws XQException {
    synchronized (_mutex) {
      // Check closed, but do not check if the sequence is fully retrieved
      checkClosed();

      // Already in EOF state
      if (_length != LENGTH_UNKNOWN
          && (_positionCursor == _length + 1 || _length == POSITION_BEFORE_FIRST)) {
        // This short-circuit happens only once the length is known. Example: with 3 items and the
        // cursor at 4 it returns false without calling _retrieve again, and an empty sequence
        // (length 0) always returns false.
        return false;
      }

      // Retrieve up to the next item and move onto it
      int nextPos = _positionCursor + 1;
      _retrieve(nextPos);
      _position(nextPos);

      return isOnItem();
    }
  }

  /**
   * Before-first is the lower bound, so stepping back from position 0 returns false without
   * moving. From position 1 the cursor moves to 0, and the result is false because 0 is not an
   * item.
   */
  public boolean previous() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      if (_positionCursor == POSITION_BEFORE_FIRST) {
        return false;
      } else {
        _position(_positionCursor - 1);
      }
      return isOnItem();
    }
  }

  /**
   * Counting forces a full retrieval the first time. Afterwards the cached _length is returned
   * without fetching again.
   */
  public int count() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();

      if (_length == LENGTH_UNKNOWN) {
        _retrieve();
      }
      return _length;
    }
  }

  public boolean first() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _absolute(1);
    }
  }

  /**
   * Position -1 resolves to _length through the negative branch of _absolute, so the whole
   * sequence is fetched.
   */
  public boolean last() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _absolute(-1);
    }
  }

  public void beforeFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      _absolute(POSITION_BEFORE_FIRST);
    }
  }

  /**
   * The full length must be known to place the cursor at _length + 1, so everything is retrieved
   * first.
   */
  public void afterLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      _retrieve();
      _position(_length + 1);
    }
  }

  /**
   * The offset is turned into an absolute target before fetching. Example: cursor 2 and offset 3
   * retrieve up to position 5 and move there.
   */
  public boolean relative(int position) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      position = _positionCursor + position;
      _retrieve(position);
      _position(position);
      return isOnItem();
    }
  }

  public boolean absolute(int position) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _absolute(position);
    }
  }

  public int getPosition() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _positionCursor;
    }
  }

  /**
   * With an unknown length this is false, so isOnItem treats any positive cursor as being on an
   * item until the length is known.
   */
  private boolean _isAfterLast() {
    return _length != LENGTH_UNKNOWN && _positionCursor == _length + 1;
  }

  public boolean isAfterLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _isAfterLast();
    }
  }

  /**
   * Fetching the first position is enough to tell an empty sequence apart. An empty sequence
   * reports false even though its cursor is still 0.
   */
  public boolean isBeforeFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();

      // Fetch sequence only if necessary
      _retrieve(1);

      // If sequence is empty _length will be 0 after the call to _retrieve().
      if (_length == 0) {
        return false;
      }

      return _positionCursor == POSITION_BEFORE_FIRST;
    }
  }

  public boolean isFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _positionCursor == 1;
    }
  }

  /**
   * Needs the full length to compare against. An empty sequence (length 0) is never "last", even
   * though cursor 0 would equal _length.
   */
  public boolean isLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      _retrieve();
      return _length != 0 && _positionCursor == _length;
    }
  }

  public boolean isOnItem() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      return _positionCursor != POSITION_BEFORE_FIRST && !_isAfterLast();
    }
  }

  /* Do not use methods below this one without synchronization */
  boolean isRetrieved() throws XQException {
    // Lets CachedSequenceProducer tell whether a forward-only sequence has already been consumed.
    return _isRetrieved;
  }

  int getLength() {
    return _length;
  }

  /**
   * Chains one sub-reader per item, from CachedSequenceProducer, into a single stream. Reading it
   * moves this sequence's cursor.
   */
  XQueryStreamReader getXQueryStreamReader() throws XQException {
    return new AppendXQueryStreamReader(new CachedSequenceProducer(this));
  }

  public XMLStreamReader getSequenceAsStream() throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        checkRetrieved();
        // The wrapper is given this sequence and the mutex so that later reads stay tied to it.
        return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this, _mutex);
      } catch (XQueryException e) {
        throw Util.createXQException(e,getExecutionContext());
      }
    }
  }

  public String getSequenceAsString(Properties props) throws XQException {
    synchronized (_mutex) {
      XQueryStreamReader xsr = null;
      try {
        checkClosed();
        checkRetrieved();
        xsr = getXQueryStreamReader();
        // Serialization happens fully inside the lock; the properties passed in are filtered
        // through getSerializationParameters.
        return Serializer.serialize(xsr, getSerializationParameters(props));
      } catch (XQueryException e) {
        throw Util.createXQException(e,getExecutionContext());
      } finally {
        if (xsr != null) {
          try {
            xsr.close();
          } catch (XQueryException e) {
            // ignore
          }
        }
      }
    }
  }

  public void writeSequence(OutputStream os, Properties props) throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        Util.checkNullParam(os);
        checkRetrieved();
        // Unlike getSequenceAsString, this reader is not closed here.
        Serializer.serialize(getXQueryStreamReader(), os, getSerializationParameters(props));
      } catch (XQueryException e) {
        throw Util.createXQException(e,getExecutionContext());
      }
    }
  }

  public void writeSequence(Writer writer, Properties props) throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        Util.checkNullParam(writer);
        checkRetrieved();
        Serializer.serialize(getXQueryStreamReader(), writer, getSerializationParameters(props));
      } catch (XQueryException e) {
        throw Util.createXQException(e,getExecutionContext());
      }
    }
  }

  public void writeSequenceToSAX(ContentHandler handler) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      Util.checkNullParam(handler);
      checkRetrieved();
      LexicalHandler lexicalHandler = null;
      // Lexical events (comments, CDATA and so on) are forwarded only when the same handler also
      // implements LexicalHandler; otherwise null is passed.
      if (handler instanceof LexicalHandler) {
        lexicalHandler = (LexicalHandler) handler;
      }
      XQueryStreamReaderToSAX.write(getXQueryStreamReader(), handler, lexicalHandler);
    }
  }

  public void writeSequenceToResult(Result result) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      Util.checkNullParam(result);
      checkRetrieved();
      XQueryStreamReader xsr = null;
      // DOM targets get the stream wrapped in SerializingXQueryStreamReader before the shared
      // writer builds the result; other Result kinds get the plain reader.
      if (result instanceof DOMResult) {
        xsr = new SerializingXQueryStreamReader(getXQueryStreamReader());
      } else {
        xsr = getXQueryStreamReader();
      }
      DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), result, xsr,
          getSerializationParameters(null));
    }
  }

  /**
   * Translates the 1-based cursor to the 0-based cache index: cursor 3 reads element 2. It assumes
   * the cache already holds the current position, which the callers ensure by checking isOnItem
   * first.
   */
  private void prepareForRetrieval() throws XQException {
    _currentItem = (DDXQAbstractItem) _sequenceCache.get(_positionCursor - 1);
  }

  /**
   * Order matters: the closed and on-item checks run before checkRetrieved, so a failed call does
   * not use up a forward-only sequence's single retrieval.
   */
  private void standardItemChecks() throws XQException {
    checkClosed();
    checkCurrentItem();
    checkRetrieved();
  }

  /*
   * XQItem Methods. Typically implementations have both a public and a protected implementation.
   * This pattern is used to avoid double checking certain methods (to make sure the sequence is not
   * closed, to make sure it's not retrieved, and sanity checking). Synchronization is not done on
   * specific items. When using an item that has been retrieved from a sequence, the sequence
   * becomes part of the item and the sequence synchronizes the access to the item (so that multiple
   * threads access to the item can be synchronized)
   */
  Item getInternalItem() throws XQException {
    // Runs without any of the public checks, so callers must already hold the mutex and be on an
    // item.
    prepareForRetrieval();
    return _currentItem.getInternalItem();
  }

  public final boolean getBoolean() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getBoolean();
    }
  }

  protected boolean _getBoolean() throws XQException {
    prepareForRetrieval();
    return _currentItem.getBoolean();
  }

  public final byte getByte() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getByte();
    }
  }

  protected byte _getByte() throws XQException {
    prepareForRetrieval();
    return _currentItem.getByte();
  }

  public final double getDouble() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getDouble();
    }
  }

  protected double _getDouble() throws XQException {
    prepareForRetrieval();
    return _currentItem.getDouble();
  }

  public final float getFloat() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getFloat();
    }
  }

  protected float _getFloat() throws XQException {
    prepareForRetrieval();
    return _currentItem.getFloat();
  }

  public final int getInt() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getInt();
    }
  }

  protected int _getInt() throws XQException {
    prepareForRetrieval();
    return _currentItem.getInt();
  }

  public final String getAtomicValue() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getAtomicValue();
    }
  }

  protected String _getAtomicValue() throws XQException {
    prepareForRetrieval();
    return _currentItem.getAtomicValue();
  }

  public final long getLong() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getLong();
    }
  }

  protected long _getLong() throws XQException {
    prepareForRetrieval();
    return _currentItem.getLong();
  }

  public final org.w3c.dom.Node getNode() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getNode();
    }
  }

  protected Node _getNode() throws XQException {
    prepareForRetrieval();
    return _currentItem.getNode();
  }

  public final java.net.URI getNodeUri() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkCurrentItem();
      // Skips checkRetrieved, so reading the node URI does not count as retrieving the item.
      return _getNodeUri();
    }
  }

  protected java.net.URI _getNodeUri() throws XQException {
    prepareForRetrieval();
    return _currentItem.getNodeUri();
  }

  public final Object getObject() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getObject();
    }
  }

  protected Object _getObject() throws XQException {
    prepareForRetrieval();
    return _currentItem.getObject();
  }

  public final XMLStreamReader getItemAsStream() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getItemAsStream();
    }
  }

  protected XMLStreamReader _getItemAsStream() throws XQException {
    prepareForRetrieval();
    return _currentItem.getItemAsStream();
  }

  public final String getItemAsString(Properties props) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getItemAsString(props);
    }
  }

  protected String _getItemAsString(Properties props) throws XQException {
    prepareForRetrieval();
    return _currentItem.getItemAsString(props);
  }

  public final short getShort() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getShort();
    }
  }

  protected short _getShort() throws XQException {
    prepareForRetrieval();
    return _currentItem.getShort();
  }

  public final XQItem getItem() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      return _getItem();
    }
  }

  protected XQItem _getItem() throws XQException {
    prepareForRetrieval();
    // Hands out the cached item object itself rather than a copy, so it shares the sequence's
    // state.
    return (XQItem) _currentItem;
  }

  public final void writeItem(OutputStream os, Properties props) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(os);
      _writeItem(os, props);
    }
  }

  protected void _writeItem(OutputStream os, Properties props) throws XQException {
    prepareForRetrieval();
    _currentItem.writeItem(os, props);
  }

  public final void writeItem(Writer writer, Properties props) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(writer);
      _writeItem(writer, props);
    }
  }

  protected void _writeItem(Writer writer, Properties props) throws XQException {
    prepareForRetrieval();
    _currentItem.writeItem(writer, props);
  }

  public final void writeItemToSAX(ContentHandler handler) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(handler);
      _writeItemToSAX(handler);
    }
  }

  protected void _writeItemToSAX(ContentHandler handler) throws XQException {
    prepareForRetrieval();
    _currentItem.writeItemToSAX(handler);
  }

  public final void writeItemToResult(Result result) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(result);
      _writeItemToResult(result);
    }
  }

  protected void _writeItemToResult(Result result) throws XQException {
    prepareForRetrieval();
    _currentItem.writeItemToResult(result);
  }

  public final XQItemType getItemType() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkCurrentItem();
      // Like getNodeUri, this inspects the type without consuming the one-shot retrieval.
      return _getItemType();
    }
  }

  protected XQItemType _getItemType() throws XQException {
    prepareForRetrieval();
    return _currentItem.getItemType();
  }

  public final boolean instanceOf(XQItemType type) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkCurrentItem();
      Util.checkNullParam(type);
      // Compares this item's type with the requested one through DDXQItemType.match; the cast
      // requires the cached item's type to be that implementation.
      return ((DDXQItemType) _getItemType()).match(type);
    }
  }

  /**
   * Supplies AppendXQueryStreamReader with one item stream at a time by moving the owning
   * sequence's cursor. It returns null once next() reports the end.
   */
  static class CachedSequenceProducer implements SubXQueryStreamReaderProducer {

    private DDXQAbstractSequence _sequence;

    /**
     * Counts calls so that the first one can start from the item the cursor is already on instead
     * of skipping it.
     */
    private int current = 0;

    public CachedSequenceProducer(DDXQAbstractSequence sequence) {
      _sequence = sequence;
    }

    public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
      try {
        if (current++ == 0) {
          // On the first call, an unconsumed sequence that is already on an item starts there;
          // otherwise it advances once. Example: if the user has already called next() onto item
          // 1, the output begins with item 1 rather than item 2.
          if (!_sequence.isRetrieved() && _sequence.isOnItem() || _sequence.next()) {
            return ((DDXQAbstractItem) _sequence.getItem()).getXQueryStreamReader();
          } else {
            return null;
          }
        } else {
          // _sequence has already been positioned by the branch above
          if (_sequence.next()) {
            return ((DDXQAbstractItem) _sequence.getItem()).getXQueryStreamReader();
          } else {
            return null;
          }
        }
      } catch (XQException e) {
        // XQJ exceptions are wrapped because the producer interface only declares XQueryException.
        throw new XQueryException(e);
      }
    }
  }

  /**
   * Idempotent: a second call returns at once. removeFromParent is false when a parent is closing
   * its children, because it removes them itself.
   */
  public void doClose(boolean removeFromParent) {
    if (isClosed) {
      return;
    }
    isClosed = true;

    if (parent != null && removeFromParent) {
      parent.removeChild(this);
    }

    if (children != null) {
      // close all children
      Iterator it = children.keySet().iterator();
      // Children are closed with removeFromParent false so they do not call back into removeChild,
      // which would change the map while this iterator is walking it; the iterator's own remove()
      // does the removal instead.
      while (it.hasNext()) {
        ((AbstractContext) it.next()).doClose(false);
        it.remove();
      }
      children = null;
    }
  }

  /**
   * Used as a set (values are always null). Weak keys let children that nothing else references
   * disappear without an explicit removeChild. The map is created lazily by addChild and set back
   * to null on close.
   */
  private WeakHashMap children;

  public void addChild(AbstractContext child) {
    if (children == null)
      children = new WeakHashMap();
    children.put(child, null);
  }

  /**
   * Expects addChild to have created the map first.
   */
  public void removeChild(AbstractContext child) {
    assert children != null;
    children.remove(child);
  }
}
