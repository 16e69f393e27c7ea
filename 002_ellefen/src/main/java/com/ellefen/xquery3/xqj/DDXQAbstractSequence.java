/*
 * Implements a cursor over XQuery result items that every sequence subclass shares. The cursor is
 * 1-based: 0 means before the first item, 1 to _length are items, and _length + 1 means after the
 * last. Subclasses pull items from the query result into _sequenceCache through _retrieve and move
 * the cursor through _position, and every navigation method here is built from those two calls.
 * Item accessors read the cached item at the cursor, and whole-sequence output chains one stream
 * reader per item. Public methods lock the shared _mutex and check closed state first.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.serialize.SerializingXQueryStreamReader;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Leaves fetching and positioning to subclasses. It keeps the cursor, the known length, the item
 * cache and the retrieval flag, and adds the child-close bookkeeping used by AbstractContext.
 */
abstract class DDXQAbstractSequence extends AbstractContext
{
    /**
     * A single empty Properties instance shared by all sequences, so any change made to it is seen
     * by every instance.
     */
    protected static final Properties DEFAULT_PROPERTIES = new Properties();

    static Class sequenceClass;

    /**
     * Feeds item stream readers one at a time to an AppendXQueryStreamReader, advancing the owning
     * sequence's cursor as it goes. It returns null when no items are left.
     */
    static class CachedSequenceProducer implements
            SubXQueryStreamReaderProducer
    {
        private DDXQAbstractSequence _sequence;
        private int current = 0;

        public CachedSequenceProducer (DDXQAbstractSequence sequence)
        {
            _sequence = sequence;
        }

        /**
         * Each call returns the next item's reader, or null at the end. The counter decides
         * whether the current cursor item may be reused or the cursor must advance first.
         */
        public XQueryStreamReader getNextSubXQueryStreamReader()
                throws XQueryException
        {
            try
            {
                // The first call may start from the item already under the cursor. Every later
                // call must move forward with next().
                if (current++ == 0)
                {
                    // The && binds tighter than ||, so next() runs only when the current item
                    // can't be used. That happens when the cursor is off an item or the retrieval
                    // flag is already set. For example, a scrollable sequence sitting on item 2
                    // starts its output at item 2, while a cursor at 0 first advances to item 1.
                    if (!_sequence.isRetrieved() && _sequence.isOnItem()
                            || _sequence.next())
                        return ((DDXQAbstractItem) _sequence.getItem())
                                .getXQueryStreamReader();
                    else
                        return null;
                }
                else
                {
                    // Every call after the first advances the cursor, so the whole sequence output
                    // leaves the cursor after the last item it emitted.
                    if (!_sequence.next())
                        return null;
                    else
                        return ((DDXQAbstractItem) _sequence.getItem())
                                .getXQueryStreamReader();
                }
            }
            catch (XQException e)
            {
                // The producer interface only allows XQueryException, so XQJ errors from the
                // cursor calls are wrapped rather than passed through.
                throw new XQueryException(e);
            }

        }
    }

    /**
     * The lock object handed in by the creator. Every public method synchronizes on it, and it is
     * also passed to the XMLStreamReader wrapper, so the sequence and its readers share one lock.
     */
    protected Object _mutex;

    /**
     * Fixed at construction. When false, the navigation methods other than next() and isOnItem()
     * throw XQJ0022, and item data may be read only once.
     */
    protected boolean _isScrollable;

    /**
     * Holds the items already pulled from the result. Index i holds the item at cursor position i
     * + 1.
     */
    protected ArrayList _sequenceCache;

    /**
     * Set by prepareForRetrieval to the cached item at the cursor just before each accessor
     * delegates to it.
     */
    protected DDXQAbstractItem _currentItem;

    // cursor for client iterator
    protected int _positionCursor;

    // item position to get from Iterator
    protected int _positionFetch;

    /**
     * LENGTH_UNKNOWN until the subclass has seen the end of the result. Once set, next(), count(),
     * isLast() and the after-last test depend on it.
     */
    protected int _length;

    /**
     * Only used for forward-only sequences: checkRetrieved sets it on the first read of item or
     * sequence data.
     */
    protected boolean _isRetrieved;

    // Predefined values for cursor and fetch positions
    protected static final int POSITION_BEFORE_FIRST = 0;

    /**
     * Marks that the end of the result hasn't been reached yet. Because it is -1, it can't be
     * confused with a real length of 0.
     */
    protected static final int LENGTH_UNKNOWN = -1;

    /**
     * The cursor starts before the first item, with the length unknown and nothing cached. The
     * parent context is passed to AbstractContext.
     */
    protected DDXQAbstractSequence(Object mutex, AbstractContext parent,
            boolean isScrollable)
    {
        super(parent);

        _sequenceCache = null;
        _currentItem = null;
        _isRetrieved = false;
        _positionCursor = POSITION_BEFORE_FIRST;
        _positionFetch = POSITION_BEFORE_FIRST;
        _length = LENGTH_UNKNOWN;

        _mutex = mutex;
        _isScrollable = isScrollable;
    }

    /**
     * Allows one data read for forward-only sequences. The first call sets the flag, and any later
     * call throws XQJ0008 while the flag stays set.
     */
    protected void checkRetrieved() throws XQException
    {
        // Scrollable sequences can be read any number of times, so the flag is neither checked nor
        // set.
        if (_isScrollable)
        {
            return;
        }

        // A second read of a forward-only sequence fails here instead of returning data from a
        // position that has already been consumed.
        if (_isRetrieved)
        {
            throw Util.createXQException("XQJ0008");
        }

        _isRetrieved = true;
    }

    /**
     * Item accessors call this first, so prepareForRetrieval never sees cursor 0 or after-last.
     */
    protected void checkCurrentItem() throws XQException
    {
        if (!isOnItem())
        {
            throw Util.createXQException("XQJ0009");
        }
    }

    /**
     * Guards every navigation method except next(), isOnItem() and isScrollable().
     */
    protected void checkScrollable() throws XQException
    {
        if (!_isScrollable)
        {
            throw Util.createXQException("XQJ0022");
        }
    }

    /**
     * Must fill the cache to the end and set _length. count, last, afterLast and isLast depend on
     * that.
     */
    protected abstract void _retrieve() throws XQException;

    /**
     * Must fetch enough items for newPosition to be valid. If the result ends first, it is
     * expected to set _length.
     */
    protected abstract void _retrieve(int newPosition) throws XQException;

    /**
     * Moves _positionCursor to the given position, after _retrieve has fetched whatever that
     * position needs.
     */
    protected abstract void _position(int newPosition) throws XQException;

    /**
     * Shared by first, last, beforeFirst and absolute. It turns a signed position into a cursor
     * position and reports whether that position holds an item.
     */
    protected boolean _absolute(int newPosition) throws XQException
    {
        int fetchPos = 0;
        // A negative position counts back from the end, so the full length must be known. For
        // length 5, -1 gives 5 + (-1) + 1 = 5 (the last item) and -2 gives 4.
        if (newPosition < 0)
        {
            _retrieve(); // retrieve all elements into the cache from the query
                        // result.
            fetchPos = _length + newPosition + 1;
        }
        else
        {
            _retrieve(newPosition);
            fetchPos = newPosition;
        }

        // A position of 0 leaves the cursor before the first item, so the method returns false, as
        // beforeFirst expects.
        _position(fetchPos);

        return isOnItem();
    }

    protected abstract Properties getSerializationParameters(
            Properties aProperties);

    //
    // XQSequence interface methods
    //

    public boolean isScrollable() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();

            return _isScrollable;
        }
    }

    /**
     * Works for forward-only sequences too. It fetches only one item ahead instead of the whole
     * result.
     */
    public boolean next() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();

            // Returns early once the cursor is after the last item, or the sequence is known to be
            // empty. For length 3, after one call moves the cursor to 4, the next call stops here
            // without touching the subclass.
            if ((_length != LENGTH_UNKNOWN)
                    && (_positionCursor == _length + 1 || _length == 0))
            {
                return false;
            }

            // Stepping past the last item gives _length + 1, so isOnItem() returns false and the
            // cursor rests after the last item.
            int newPosition = _positionCursor + 1;

            this._retrieve(newPosition);
            this._position(newPosition);

            return isOnItem();
        }
    }

    /**
     * Needs no _retrieve, because every position before the cursor has already been fetched into
     * the cache.
     */
    public boolean previous() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            // Already before the first item, so the cursor stays at 0.
            if (_positionCursor == 0)
            {
                return false;
            }

            // Moving back from item 1 lands on 0 (before first), so the method returns false
            // there.
            this._position(_positionCursor - 1);

            return isOnItem();
        }
    }

    /**
     * Pulls the whole result only the first time. After that, the stored _length is returned as
     * is.
     */
    public int count() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            // If the length is already known, no retrieval is needed, and 0 is returned for an
            // empty result.
            if (_length == LENGTH_UNKNOWN)
            {
                _retrieve(); // retrieve all elements into the cache from the
                            // query result.
            }
            return _length;
        }
    }

    public boolean first() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            return _absolute(1);
        }
    }

    public boolean last() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            // -1 goes through the negative branch of _absolute, which fetches everything and lands
            // on position _length.
            return _absolute(-1);
        }
    }

    public void beforeFirst() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            // The boolean result is dropped. Position 0 never holds an item.
            _absolute(0);
        }
    }

    /**
     * The full result must be fetched so that _length is known. The cursor then moves to _length +
     * 1, which isOnItem() treats as off the sequence.
     */
    public void afterLast() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();
            this._retrieve(); // retrieve all elements into the cache from the
                            // query result.
            this._position(_length + 1);
        }
    }

    /**
     * A negative count moves backward. The sum may fall outside 1.._length, and the subclass
     * _position handles such targets.
     */
    public boolean relative(int positions) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            // For example, at position 2, relative(3) targets 5 and relative(-2) targets 0, which
            // is before first, so the method returns false.
            int newPosition = _positionCursor + positions;

            this._retrieve(newPosition);
            this._position(newPosition);

            return isOnItem();
        }
    }

    public boolean absolute(int newPosition) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            return _absolute(newPosition);
        }
    }

    public int getPosition() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            return _positionCursor;
        }
    }

    /**
     * Can only be true once the length is known. With the length unknown, the cursor is never
     * treated as after the last item.
     */
    private boolean _isAfterLast()
    {
        return (_length != LENGTH_UNKNOWN && _positionCursor == _length + 1);
    }

    public boolean isAfterLast() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            return _isAfterLast();
        }
    }

    /**
     * An empty sequence has no before-first position, so the first item has to be fetched to tell
     * empty from non-empty.
     */
    public boolean isBeforeFirst() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();
            this._retrieve(1); // retrieve up to the first item so an empty
                            // sequence is detected.
            if (_length == 0)
            {
                // With length 0, the cursor sits at 0 but the method returns false.
                return false;
            }
            else
            {
                return _positionCursor == 0;
            }
        }
    }

    public boolean isFirst() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();

            return _positionCursor == 1;
        }
    }

    /**
     * Fetches the whole result, because the last item can't be recognized until the length is
     * known.
     */
    public boolean isLast() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkScrollable();
            this._retrieve(); // retrieve all elements into the cache from the
                            // query result.

            return _length != 0 && _positionCursor == _length;
        }
    }

    /**
     * True when the cursor is neither 0 nor _length + 1. Both item accessors and
     * CachedSequenceProducer rely on it.
     */
    public boolean isOnItem() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();

            // While the length is unknown, any non-zero cursor counts as on an item.
            boolean value = _positionCursor != 0 && !_isAfterLast();
            return value;
        }
    }

    //
    // DDXQAbstractSequence methods
    //
    boolean isRetrieved() throws XQException
    {
        // Need to know if iterator has been advanced already
        return _isRetrieved;
    }

    /**
     * Returns LENGTH_UNKNOWN (-1) until the end of the result has been seen.
     */
    int getLength()
    {
        return _length;
    }

    /**
     * Builds a reader that joins each item's own reader, starting from the current item or the
     * next one as CachedSequenceProducer decides. Reading it moves this sequence's cursor.
     */
    XQueryStreamReader getXQueryStreamReader() throws XQException
    {
        return new AppendXQueryStreamReader(new CachedSequenceProducer(this));
    }

    //
    // XQSequence Accessor methods
    //
    public XMLStreamReader getSequenceAsStream() throws XQException
    {
        synchronized (_mutex)
        {
            try
            {
                checkClosed();
                // If the sequence is forward-only and has been advanced through
                // the
                // iterator, we can't assume that we are positioned on the first
                // item.
                checkRetrieved();
                // The wrapper shares _mutex and holds this sequence, so pulling events later locks
                // the same object as the sequence's own methods.
                return new XQueryStreamReaderToXMLStreamReader(
                        getXQueryStreamReader(), this, _mutex);
            }
            catch (XQueryException ex)
            {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    /**
     * Serializes the items, from the cursor onward, into one string using the parameters that the
     * subclass derives from props.
     */
    public String getSequenceAsString(Properties props) throws XQException
    {
        synchronized (_mutex)
        {
            XQueryStreamReader stream = null;
            try
            {
                checkClosed();
                // If the sequence is forward-only and has been advanced through
                // the
                // iterator, we can't assume that we are positioned on the first
                // item.
                checkRetrieved();

                stream = getXQueryStreamReader();

                return Serializer.serialize(stream,
                        getSerializationParameters(props));
            }
            catch (XQueryException ex)
            {
                throw Util.createXQException(ex, getExecutionContext());
            }
            finally
            {
                // The reader is closed on every path, including when serialization throws.
                if (stream != null)
                {
                    try
                    {
                        // An error from close is ignored, so the serialized string or the original
                        // exception is the one that reaches the caller.
                        stream.close();
                    }
                    catch (XQueryException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Streams the serialized items to the given OutputStream. A null stream is rejected before the
     * retrieval flag is set.
     */
    public void writeSequence(OutputStream os, Properties props)
            throws XQException
    {
        synchronized (_mutex)
        {
            try
            {
                checkClosed();
                Util.checkNullParam(os);
                // If the sequence is forward-only and has been advanced through
                // the
                // iterator, we can't assume that we are positioned on the first
                // item.
                checkRetrieved();

                Serializer.serialize(getXQueryStreamReader(), os,
                        getSerializationParameters(props));
            }
            catch (XQueryException ex)
            {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    public void writeSequence(Writer writer, Properties props)
            throws XQException
    {
        synchronized (_mutex)
        {
            try
            {
                checkClosed();
                Util.checkNullParam(writer);
                // If the sequence is forward-only and has been advanced through
                // the
                // iterator, we can't assume that we are positioned on the first
                // item.
                checkRetrieved();

                Serializer.serialize(getXQueryStreamReader(), writer,
                        getSerializationParameters(props));
            }
            catch (XQueryException ex)
            {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    /**
     * Sends the items as SAX events. Lexical events are delivered only if the same handler also
     * implements LexicalHandler.
     */
    public void writeSequenceToSAX(ContentHandler handler) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(handler);
            // If the sequence is forward-only and has been advanced through the
            // iterator, we can't assume that we are positioned on the first
            // item.
            checkRetrieved();

            LexicalHandler lhandler = null;
            // When the handler isn't a LexicalHandler, null is passed and lexical events aren't
            // reported.
            if (handler instanceof LexicalHandler)
            {
                lhandler = (LexicalHandler) handler;
            }

            XQueryStreamReaderToSAX.write(getXQueryStreamReader(), handler,
                    lhandler);
        }
    }

    /**
     * Writes the items to any JAXP Result. Serialization parameters come from
     * getSerializationParameters(null), since this method takes no properties.
     */
    public void writeSequenceToResult(Result result) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            Util.checkNullParam(result);
            // If the sequence is forward-only and has been advanced through the
            // iterator, we can't assume that we are positioned on the first
            // item.
            checkRetrieved();

            XQueryStreamReader reader = null;
            if (result instanceof DOMResult)
            {
                // XQuery streams cannot represent documents so we need
                // to wrap them in a Serializer to support the document
                // writers.
                reader = new SerializingXQueryStreamReader(
                        getXQueryStreamReader());
            }
            else
            {
                reader = getXQueryStreamReader();
            }

            // The execution context and the serialization parameters go along with the reader, so
            // the writer can apply them to whatever Result type was given.
            DDXQDataFactory.writeXQueryStreamReaderToResult(
                    getExecutionContext(), result, reader,
                    getSerializationParameters(null));
        }
    }

    //
    // XQItemAccessor interface methods
    //
    private void prepareForRetrieval() throws XQException
    {
        // Converts the 1-based cursor to a 0-based cache index: cursor 1 reads index 0. Callers
        // must ensure the cursor is on an item, or the index falls outside the cache.
        _currentItem = (DDXQAbstractItem) _sequenceCache.get(_positionCursor - 1);
    }

    /**
     * Order matters. A closed or misplaced sequence fails before checkRetrieved sets the one-time
     * flag, so a rejected call doesn't use up a forward-only sequence.
     */
    private void standardItemChecks() throws XQException
    {
        checkClosed();
        checkCurrentItem();
        checkRetrieved();
    }

    /**
     * Takes neither the lock nor the checks. The caller must already have the cursor on an item.
     */
    Item getInternalItem() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getInternalItem();
    }

    public final boolean getBoolean() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getBoolean();
        }
    }

    protected boolean _getBoolean() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getBoolean();
    }

    public final byte getByte() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getByte();
        }
    }

    protected byte _getByte() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getByte();
    }

    public final double getDouble() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getDouble();
        }
    }

    protected double _getDouble() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getDouble();
    }

    public final float getFloat() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getFloat();
        }
    }

    protected float _getFloat() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getFloat();
    }

    public final int getInt() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getInt();
        }
    }

    protected int _getInt() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getInt();
    }

    public final String getAtomicValue() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getAtomicValue();
        }
    }

    protected String _getAtomicValue() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getAtomicValue();
    }

    public final long getLong() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getLong();
        }
    }

    protected long _getLong() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getLong();
    }

    public final Node getNode() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getNode();
        }
    }

    protected Node _getNode() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getNode();
    }

    /**
     * Leaves out checkRetrieved, so the node URI can be read on a forward-only sequence without
     * using up its one allowed data read.
     */
    public final URI getNodeUri() throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkCurrentItem();

            return _getNodeUri();
        }
    }

    protected URI _getNodeUri() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getNodeUri();
    }

    public final Object getObject() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getObject();
        }
    }

    protected Object _getObject() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getObject();
    }

    public final XMLStreamReader getItemAsStream() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();

            return _getItemAsStream();
        }
    }

    protected XMLStreamReader _getItemAsStream() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getItemAsStream();
    }

    public final String getItemAsString(Properties props) throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getItemAsString(props);
        }
    }

    protected String _getItemAsString(Properties props) throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getItemAsString(props);
    }

    public final short getShort() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getShort();
        }
    }

    protected short _getShort() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getShort();
    }

    //
    // XQItemAccessor casting method
    //
    public final XQItem getItem() throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            return _getItem();
        }
    }

    /**
     * Returns the cached item object itself, which is the same instance the sequence holds at that
     * position.
     */
    protected XQItem _getItem() throws XQException
    {
        prepareForRetrieval();
        return (XQItem) _currentItem;
    }

    //
    // XQItemOutput interface methods
    //
    public final void writeItem(OutputStream os, Properties props)
            throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            Util.checkNullParam(os);
            _writeItem(os, props);
        }
    }

    protected void _writeItem(OutputStream os, Properties props)
            throws XQException
    {
        prepareForRetrieval();
        _currentItem.writeItem(os, props);
    }

    public final void writeItem(Writer writer, Properties props)
            throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            Util.checkNullParam(writer);
            _writeItem(writer, props);
        }
    }

    protected void _writeItem(Writer writer, Properties props)
            throws XQException
    {
        prepareForRetrieval();
        _currentItem.writeItem(writer, props);
    }

    //
    // XQItemOutput SAX Method
    //
    public final void writeItemToSAX(ContentHandler saxhandler)
            throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            Util.checkNullParam(saxhandler);
            _writeItemToSAX(saxhandler);
        }
    }

    protected void _writeItemToSAX(ContentHandler saxhandler)
            throws XQException
    {
        prepareForRetrieval();
        _currentItem.writeItemToSAX(saxhandler);
    }

    //
    // XQItemData JAXP method
    //
    public final void writeItemToResult(Result result) throws XQException
    {
        synchronized (_mutex)
        {
            standardItemChecks();
            Util.checkNullParam(result);
            _writeItemToResult(result);
        }
    }

    protected void _writeItemToResult(Result result) throws XQException
    {
        prepareForRetrieval();
        _currentItem.writeItemToResult(result);
    }

    //
    // XQItemType interface method
    //
    public final XQItemType getItemType() throws XQException
    {
        // Like getNodeUri, it skips checkRetrieved, so the item type can be checked before the one
        // allowed data read.
        synchronized (_mutex)
        {
            checkClosed();
            checkCurrentItem();

            return _getItemType();
        }
    }

    protected XQItemType _getItemType() throws XQException
    {
        prepareForRetrieval();
        return _currentItem.getItemType();
    }

    //
    // non interface method
    //
    public final boolean instanceOf(XQItemType type) throws XQException
    {
        synchronized (_mutex)
        {
            checkClosed();
            checkCurrentItem();

            Util.checkNullParam(type);

            // Reads the type through _getItemType, not the public getter, so the flag stays
            // unchanged and the lock already held is reused.
            return ((DDXQItemType) _getItemType()).match(type);
        }
    }

    //
    // hierarchy methods
    //

    //
    // Private members for child-parent relationship
    //
    private WeakHashMap children;

    /**
     * Closing is one-way and idempotent. The first call marks the sequence closed, detaches it
     * from its parent if the close is explicit, and closes every child that is still reachable.
     */
    public void doClose(boolean isExplicitClose)
    {
        // A repeat close, or a cascade reaching an already closed sequence, does nothing.
        if (isClosed)
            return;

        isClosed = true;

        // remove from parent on explicit close
        if (parent != null && isExplicitClose)
        {
            // Only an explicit close detaches from the parent. During a cascade, the parent's own
            // loop removes the entry instead.
            parent.removeChild(this);
        }

        // cascade close to children
        if (children != null)
        {
            // The children map is a WeakHashMap used as a set. Children that have become
            // unreachable may already be gone, and are then never closed here.
            Iterator it = children.keySet().iterator();
            while (it.hasNext())
            {
                AbstractContext child = (AbstractContext) it.next();
                // Passing false tells the child not to call removeChild on this parent while this
                // loop is still iterating the map.
                child.doClose(false);
                // The entry is removed through the iterator. That is the only removal that is
                // legal during this iteration.
                it.remove();
            }
            // Dropping the map releases it. A later addChild on a closed sequence would create a
            // new one.
            children = null;
        }
    }

    /**
     * The map is created lazily on the first child. The null value makes it a set of weakly held
     * children, and adding the same child twice keeps one entry.
     */
    public void addChild(AbstractContext child)
    {
        if (children == null)
        {
            children = new WeakHashMap();
        }
        children.put(child, null);
    }

    /**
     * Called by a child that is being closed explicitly.
     */
    public void removeChild(AbstractContext child)
    {
        // Requires that addChild has already created the map. With assertions off, a null map
        // would throw NullPointerException instead.
        assert children != null;
        children.remove(child);
    }

    /**
     * Resolves a class by name with Class.forName. A missing class becomes an unchecked
     * NoClassDefFoundError, so callers don't have to handle a checked exception.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // initCause returns Throwable, so the cast is needed to throw it as
            // NoClassDefFoundError. The ClassNotFoundException stays attached as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
