/*
 * Exposes a query's result as an XQJ result sequence driven by a plan iterator. In scrollable
 * mode, items are drained from the iterator into _sequenceCache as DDXQResultItem objects, and the
 * inherited accessors read them from there. In forward-only mode, each accessor converts the
 * iterator's current item on the spot, using a converter from the shared factory. When the
 * iterator runs dry, postFetchCleanup notifies the parent expression and closes the iterator,
 * leaving pi null. All public state changes synchronize on _mutex. Serialization merges the
 * execution context's parameters with any properties the caller passes.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.plan.DefaultPlanIterator;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.EmptyXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

class DDXQResultSequence
	extends DDXQAbstractSequence
	implements XQResultSequence
{
	/**
	 * null when closed (or after all items have been fetched)
	 */
	private PlanIterator pi;

	/**
	 * null if closed
	 */
	private Properties _cachedProperties;

	/**
	 * The converter chosen on each call decides which Java form pi.getItem returns for the current
	 * item: an item, a boxed number, a string or a stream reader.
	 */
	private ItemConverterFactory cf = (ItemConverterFactory)ItemConverterFactory.getInstance();
	
	/**
	 * scrollable:
	 *   items are fetched into the sequence cache
	 *
	 * forward_only:
	 *   the current item is converted to whichever object is needed at cursor position.
	 *
	 * the parent context must be a DDXQAbstractExpression
	 */
	DDXQResultSequence(Object parent,
					   DDXQAbstractExpression parentAbstractExpression,
					   PlanIterator pi,
					   boolean scrollable) {
		// The parent context must be a DDXQAbstractExpression, because the next lines and close()
		// cast it to that type.
		super(parent, parentAbstractExpression, scrollable);

		this.pi = pi;

		DDXQAbstractExpression exp = (DDXQAbstractExpression)getParentContext();
		// Read once here and reused by every getSerializationParameters call until close() drops
		// it.
		_cachedProperties = exp._executionContext.getSerializationParameters();

		if (scrollable) {
			// Only scrollable mode keeps fetched items; forward-only reads straight from the
			// iterator.
			_sequenceCache = new ArrayList();  // create if scrollable
		}
	}

	protected String getClosedErrorIdentifier() {
		// The error code reported when this sequence is used after it has been closed.
		return "XQJ0007";	// result sequence closed
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws XQException {
		synchronized(_mutex) {
			try {
				if (isClosed()) {
					return;
				}
				ExecutionContext ec = ((DDXQAbstractExpression)this.parent).getExecutionContext();
				if (ec != null) {
					// Bindings are cleared before the iterator closes, so the expression can be
					// bound afresh for its next run.
					ec.clearExternalVariableBindings();
				}

				// The iterator is released before doClose marks the sequence closed; cached items
				// and properties are dropped with it.
				closePlanIterator();
				_cachedProperties = null;
				_sequenceCache = null;
				doClose();
			}
			catch (XQueryException e) {
				throw Util.createXQException(e, getExecutionContext());
			}
		}
	}
	
	/**
	 * Unlike close(), this only releases the iterator and marks the sequence closed; external
	 * bindings, the cache and the cached properties stay in place.
	 */
	void expressionDetach() throws XQueryException {
		synchronized(_mutex) {
			if (isClosed()) {
				return;
			}
			closePlanIterator();
			doClose();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XQConnection getConnection() throws XQException {
		synchronized(_mutex) {
			checkClosed();
			// The connection is the grandparent: this sequence's parent is the expression, and the
			// expression's parent is the connection.
			return (XQConnection)getParentContext().getParentContext();
		}
	}

	protected void _retrieve() throws XQException {
		assert _isScrollable : "this should never be called from a method that doesn't support scrollable";
		try {
			// Drains the whole iterator. For three items, the cache reaches size 3 with
			// _positionFetch 3; the fourth next() returns false, which sets _length to 3 and then
			// bumps _positionFetch to 4.
			while (_length == -1) {
				if (!pi.next()) {
					_length = _positionFetch++;
					break;
				}
				DDXQResultItem r = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
				_sequenceCache.add(r);
				++_positionFetch;
				assert _positionFetch == _sequenceCache.size();
			}
			// This runs after the loop in every case; closePlanIterator does nothing once pi is
			// already null.
			postFetchCleanup();
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	protected void _retrieve(int position) throws XQException {
		try {
			if (_isScrollable) {
				// Fetches only as far as the requested position. With nothing fetched and position
				// 2, two items are cached and _positionFetch ends at 2.
				while (_positionFetch < position && _length == -1) {
					if (!pi.next()) {
						_length = _positionFetch++;
						postFetchCleanup();
						break;
					}
					DDXQResultItem r = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
					_sequenceCache.add(r);
					++_positionFetch;
					assert _positionFetch == _sequenceCache.size();
				}
			}
			else {
				// Forward-only moves the iterator exactly one step per call. With two items, the
				// third call sets _length to 2 and still raises _positionFetch to 3.
				if (!pi.next()) {
					_length = _positionFetch;
					postFetchCleanup();
				}
				++_positionFetch;
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	protected void _position(int position) throws XQException {
		// An empty sequence pins the cursor at 0 whatever position is asked for.
		if (_length == 0) {
			_positionCursor = 0;  // keep it simple
		}
		else if (position < 0) {
			// negative position now meaningless so adjust pos:
			_positionCursor = 0;	// beforeFirst
		}
		else if (_length != -1 && position > _length) {
			// length is known and position exceeds it so: adjust pos
			_positionCursor = _length + 1;	// afterLast
		}
		else {
			// Examples with _length 3: position -2 gives 0 (before first), position 5 gives 4
			// (after last), and position 2 stays 2.
			_positionCursor = position;
		}
		// The cursor never passes the items already fetched; callers must run _retrieve(position)
		// first.
		assert _positionCursor <= _positionFetch;

		// Cleared so the next accessor re-reads the item at the new cursor.
		_isRetrieved = false;
	}

	/**
	 * Called once the iterator reports no more items; the parent expression learns that the
	 * sequence ended, and the iterator is released.
	 */
	private void postFetchCleanup() throws XQueryException {
		((DDXQAbstractExpression)this.parent).sequenceAtEnd();
		closePlanIterator();
	}

	/**
	 * Setting pi to null makes repeated calls harmless. In forward-only mode, a null pi means the
	 * items are exhausted or the sequence is closed.
	 */
	private void closePlanIterator() throws XQueryException {
		if (pi != null) {
			pi.close();
			pi = null;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	protected double _getDouble() throws XQException{
		try {
			if (_isScrollable) {
				return super._getDouble();
			}
			else {
				// Forward-only accessors convert the iterator's current item on every call; the
				// cast depends on the double converter returning a Double.
				return ((Double)pi.getItem(cf.getDoubleConverter())).doubleValue();
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int _getInt() throws XQException {
		try {
			if (_isScrollable) {
				return super._getInt();
			}
			else {
				return ((Integer)pi.getItem(cf.getIntegerConverter())).intValue();
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected long _getLong() throws XQException {
		try {
			if (_isScrollable) {
				return super._getLong();
			}
			else {
				Long aLong = (Long)pi.getItem(cf.getLongConverter());
				return aLong.longValue();
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected String _getAtomicValue() throws XQException {
		try {
			if (_isScrollable) {
				return super._getAtomicValue();
			}
			else {
				return (String)pi.getItem(cf.getAtomicValueConverter());
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected Node _getNode() throws XQException {
		try {
			if (_isScrollable) {
				return super._getNode();
			}
			else {
				XQueryStreamReader streamReaderConverted =
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());
				// The node is built by parsing the item's stream form into a DOM tree, so each
				// call yields a new node.
				XQueryStreamReaderToDOMNode cvt = new XQueryStreamReaderToDOMNode();
				return cvt.parse(streamReaderConverted);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected URI _getNodeUri() throws XQException {
		// A node URI is only available from the cached items; forward-only mode always throws
		// XQJ0019.
		if (_isScrollable) {
			return super._getNodeUri();
		}

		// node uri not supported in forward_only
		throw Util.createXQException("XQJ0019");
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object _getObject() throws XQException {
		try {
			if (_isScrollable) {
				return super._getObject();
			}
			else {
				return pi.getItem(cf.getObjectConverter());
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean _getBoolean() throws XQException{
		try {
			if (_isScrollable) {
				return super._getBoolean();
			}
			else {
				Boolean ret = (Boolean)pi.getItem(cf.getBooleanConverter());
				return (boolean)ret;
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected byte _getByte() throws XQException{
		try {
			if (_isScrollable) {
				return super._getByte();
			}
			else {
				Byte ret = (Byte)pi.getItem(cf.getByteConverter());
				return (byte)ret;
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected float _getFloat() throws XQException{
		try {
			if (_isScrollable) {
				return super._getFloat();
			}
			else {
				Float ret = (Float)pi.getItem(cf.getFloatConverter());
				return (float)ret;
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected short _getShort() throws XQException{
		try {
			if (_isScrollable) {
				return super._getShort();
			}
			else {
				Short ret = (Short)pi.getItem(cf.getShortConverter());
				return (short)ret;
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected String _getItemAsString(Properties props) throws XQException{
		try {
			if (_isScrollable) {
				return super._getItemAsString(props);
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());
				// Caller properties override the context's serialization parameters (see
				// getSerializationParameters).
				props = getSerializationParameters(props);
				return Serializer.serialize(streamReader, props);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected XMLStreamReader _getItemAsStream() throws XQException{
		try {
			if (_isScrollable) {
				return super._getItemAsStream();
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());
				// The wrapper receives this sequence and its mutex, so reads through it
				// synchronize with the sequence.
				return new XQueryStreamReaderToXMLStreamReader(streamReader, this, _mutex);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _writeItem(OutputStream os, Properties props) throws XQException {
		try {
			if (_isScrollable) {
				super._writeItem(os, props);
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());
				props = getSerializationParameters(props);
				Serializer.serialize(streamReader, os, props);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void _writeItem(Writer w, Properties props) throws XQException {
		try {
			if (_isScrollable) {
				super._writeItem(w, props);
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());
				props = getSerializationParameters(props);
				Serializer.serialize(streamReader, w, props);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _writeItemToSAX(ContentHandler saxHandler) throws XQException {
		try {
			if (_isScrollable) {
				super._writeItemToSAX(saxHandler);
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());

				// A lexical handler is passed only when the content handler also implements
				// LexicalHandler; otherwise null goes through.
				LexicalHandler lexicalHandler = null;
				if (saxHandler instanceof LexicalHandler) {
					lexicalHandler = (LexicalHandler)saxHandler;
				}
				XQueryStreamReaderToSAX.write(streamReader, saxHandler, lexicalHandler);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _writeItemToResult(Result result) throws XQException{
		try {
			if (_isScrollable) {
				super._writeItemToResult(result);
			}
			else {
				XQueryStreamReader streamReader = 
					(XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter());

				ExecutionContext ec = getExecutionContext();
				// Passing null yields the context's parameters, or the defaults when none are
				// cached.
				Properties serializationProperties =
					getSerializationParameters(null);

				DDXQDataFactory.writeXQueryStreamReaderToResult(ec, result, streamReader, serializationProperties);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public XQItem _getItem() throws XQException {
		try {
			if (_isScrollable) {
				return super._getItem();
			}
			else {
				// Each call wraps the current item in a new DDXQResultItem.
				return new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected XQItemType _getItemType() throws XQException {
		try {
			if (_isScrollable) {
				return super._getItemType();
			}
			XQItemType ret = null;	// gets rid of pesky warning

			// The iterator's item kind selects the XQJ item type; kinds 4 to 7 also query the
			// iterator for a name or a built-in atomic type.
			int itemKind = pi.getItemKind();

			switch(itemKind) {
			case 0:
				// node()
				ret = DDXQItemType.node;
				break;

			case 1:
				// document
				ret = DDXQItemType.document;
				break;

			case 2:
				// Comment
				ret = DDXQItemType.comment;
				break;

			case 3:
				// Text
				ret = DDXQItemType.text;
				break;

			case 4:
				// processing instruction
				ret = DDXQItemType.createProcessingInstructionType((String)pi.getName());
				break;

			case 5:
				// Attributes
				ret = DDXQItemType.createAttributeType(
					(QName)pi.getName(), pi.getBuiltInAtomicType());
				break;

			case 6:
				// Elements
				ret = DDXQItemType.createElementType(
					(QName)pi.getName(), pi.getBuiltInAtomicType());
				break;

			case 7:
				// Atomic Types
				ret = DDXQItemType.createAtomicItemTypeFromBuiltInType(pi.getBuiltInAtomicType());
				break;

			case 8:
				// item()
				ret = DDXQItemType.item;	// constant
				break;

			default:
				// Any kind outside 0 to 8 is reported as the implementation-defined error XQJ0000.
				throw Util.createXQException("XQJ0000");	// impl defined error
			}

			return ret;
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/* *********************** *
	 * dotnet specific methods *
	 * *********************** */

	/**
	 * {@inheritDoc}
	 */
	public XQueryStreamReader dotnetXQueryStreamReader()
		throws XQException, XQueryException
	{
		return getXQueryStreamReader();
	}

	/**
	 * {@inheritDoc}
	 */
	XQueryStreamReader getXQueryStreamReader() throws XQException {
		if (_isScrollable) {
			return super.getXQueryStreamReader();
		}
		try {
			// Nothing has been fetched yet, so the iterator itself supplies the whole sequence as
			// one stream.
			if (_positionFetch == 0) {
				return pi.getAsXQueryStreamReader();
			}
			else if (!isOnItem() && 
					 (pi == null || !pi.next())) {
				return new EmptyXQueryStreamReader();
			}
			else {
				// Otherwise the stream covers the rest of the sequence, read from the iterator's
				// current state.
				return new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
			}
		}
		catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/* ************** *
	 * INTERNAL STUFF *
	 * ************** */

	// uses cached properties, overridden by the given ones
	protected Properties getSerializationParameters(Properties props) {
		Properties prop = _cachedProperties;  // cache

		// With no cached parameters (after close), the caller's properties are used as given, or
		// the defaults when there are none.
		if (prop == null) {
			// no cached properties: given ones or defaults.
			return (props != null ? props : DEFAULT_PROPERTIES);
		}
		else if (props != null && !props.isEmpty()) {
			// use clone the context properties and override with
			// user provided properties
			prop = (Properties)prop.clone();
			prop.putAll(props);
		}

		// otherwise: only exec context properties.
		return prop;
	}
}
