package com.ellefen.xquery3.xqj;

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
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQResultSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Result sequence backed by a plan iterator. Scrollable sequences copy every fetched item into
 * _sequenceCache. Non-scrollable ones read the current item straight from pi, and each item can be
 * read only while the iterator sits on it.
 */
class DDXQResultSequence extends DDXQAbstractSequence implements XQResultSequence
{
	private PlanIterator pi;

	/*
	 * Serialization parameters taken from the ExecutionContext of the parent expression.
	 * Properties passed to the serialization methods are overlaid on top of these.
	 */
	private Properties _cachedProperties;

	/*
	 * Converter factory used to read items from the plan iterator
	 */
	private ItemConverterFactory cf = (ItemConverterFactory) ItemConverterFactory.getInstance();

	//
	// CONSTRUCTOR
	//

	DDXQResultSequence(Object mutex, DDXQAbstractExpression dynamicContext, PlanIterator pi, boolean isScrollable)
	{
		super(mutex, dynamicContext, isScrollable);
		this.pi = pi;
		// Read once at construction. close() sets it to null, after which
		// getSerializationParameters uses only the given properties or the defaults.
		this._cachedProperties = ((DDXQAbstractExpression)getParentContext())._executionContext.getSerializationParameters();
		// Only scrollable sequences get a cache. The non-scrollable getters below never touch it.
		if (isScrollable)
			_sequenceCache = new ArrayList();
    }

	//
	// XQSequence methods - See XQJ and XQDataFactory javadoc for details
	//

	// XQSequence
	protected String getClosedErrorIdentifier() { return "XQJ0007"; }
	public void close() throws XQException
	{
		synchronized (_mutex)
		{
			try
			{
				// Optimize away repeat calls to close
				if (isClosed())
					return;

				// Release the external variable bindings held by the execution context
				ExecutionContext ec = ((DDXQAbstractExpression)parent).getExecutionContext();
				// The execution context may be null here, so the bindings are cleared only when it
				// exists.
				if (ec != null)
					ec.clearExternalVariableBindings();
				// The iterator is closed before doClose(). closePlanIterator() sets pi to null, so
				// a later close or cleanup does nothing further.
				closePlanIterator();

				// To keep in a sane state, all cached things are explicitly reset to null
				this._cachedProperties = null;

				// Cleanup any caches
				this._sequenceCache = null;

				// Finally, proceed to call the parent method
				doClose();
			}
			catch (XQueryException exception)
			{
				throw Util.createXQException(exception, getExecutionContext());
			}
		}
	}

	//
	// XQStream methods - See XQJ and XQDataFactory javadoc for details
	//

	// XQStream
	void expressionDetach() throws XQueryException
	{
		synchronized (_mutex)
		{
			if (isClosed())
				return;

			// Unlike close(), this leaves the external variable bindings, the cached properties
			// and the sequence cache as they are.
			closePlanIterator();
			super.doClose();
		}
	}

	public XQConnection getConnection() throws XQException
	{
		synchronized (_mutex)
		{
			checkClosed();
			// The connection is the parent of the parent expression, not the direct parent.
			return (XQConnection) getParentContext().getParentContext();
		}
	}


	//
	// DDXQAbstractSequence methods - See XQJ and XQDataFactory javadoc for details
	//

	// DDXQAbstractSequence
	protected void _retrieve() throws XQException
	{
		// Reads the whole remaining sequence into the cache, then ends the iteration.
		assert _isScrollable : "this should never be called from a method that doesn't support scrollable";
		try
		{
			// Keep fetching more items, and add them into the cache
			while (_length == -1)
			{
				if (!pi.next())
				{
					// The length becomes the number of items fetched, and _positionFetch moves one
					// past it. For example, with 3 items _length is 3 and _positionFetch is 4, so
					// the cursor may rest after the last item.
					_length = _positionFetch++;
					break;
				}

				// The item is converted now because the next pi.next() moves the iterator off it.
				DDXQResultItem item = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));

				_sequenceCache.add(item);
				this._positionFetch++;

				// Internal sanity.
				assert(_positionFetch == _sequenceCache.size());
			}

			// Cleanup state, there are no more items to read from result sequence
			this.postFetchCleanup();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected void _retrieve(int positionWanted) throws XQException
	{
		try
		{
			if (_isScrollable)
			{
				// Fetches only as far as positionWanted, so a scrollable sequence is read lazily.
				while ((_positionFetch < positionWanted))
				{
					// EDGE CASE: We've already retrieved the complete sequence
					if (_length != -1)
						return;	// just return, nothing needs to be done

					// Keep fetching more items, and add them into the cache
					if (!pi.next())
					{
						// Same length rule as in _retrieve(). The iterator is then released
						// through postFetchCleanup().
						_length = _positionFetch++;
						this.postFetchCleanup();
						return;
					}

					DDXQResultItem item = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
					_sequenceCache.add(item);
					this._positionFetch++;

					// Internal sanity.
					assert(_positionFetch == _sequenceCache.size());
				}
			}
			else // non-scrollable shortcut version - Do NOT use cache
			{
				// Non-scrollable: advances exactly one item whatever positionWanted is. At the
				// end, _length is the count so far, and the increment below still runs. After 2
				// items this gives _length 2 and _positionFetch 3.
				if (!pi.next())
				{
					_length = _positionFetch;
					this.postFetchCleanup();
				}
				this._positionFetch++;
			}
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected void _position(int positionWanted) throws XQException
	{
		// Clamps the cursor to the range 0 to length+1. With length 5, a wanted position of 9
		// gives 6 and -3 gives 0. While the length is unknown (-1) the position is kept, and the
		// assert requires it to be fetched already.
		if (_length == 0)
			// EDGE CASE: 0 length result sequence
			_positionCursor = 0;
		else if (positionWanted < 0)
			// EDGE CASE: -INF position, to index 0
			_positionCursor = 0;
		else if (_length != -1 && (positionWanted > _length))
			// EDGE CASE: +INF position, to (index length+1)
			_positionCursor = _length + 1;
		else
			_positionCursor = positionWanted;

		// Internal sanity
		assert((_positionCursor <= _positionFetch));

		// return _isRetrieved to no longer be valid
		_isRetrieved = false;
	}


	/**
	 * Tells the parent expression the sequence is exhausted, then releases the iterator.
	 */
	private void postFetchCleanup() throws XQueryException
	{
		((DDXQAbstractExpression)parent).sequenceAtEnd();
		closePlanIterator();
	}

	//
	// Methods to optimize for non-scrollable (fully streamable) sequences
	//
	private void closePlanIterator() throws XQueryException
	{
			// The null check lets this run any number of times.
			if (pi != null)
			{
					pi.close();
					pi = null;
			}
	}

	/**
	 * Each typed getter splits the same way. Scrollable reads go through the cached item in the
	 * superclass. Non-scrollable reads convert the item pi is on now, and the result is cast to
	 * the converter's wrapper type.
	 */
	protected double _getDouble() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getDouble();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Double) pi.getItem(cf.getDoubleConverter())).doubleValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected int _getInt() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getInt();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Integer) pi.getItem(cf.getIntegerConverter())).intValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected long _getLong() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getLong();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Long) pi.getItem(cf.getLongConverter())).longValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected String _getAtomicValue() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getAtomicValue();

			// non-scrollable shortcut version - Do NOT use cache
			return (String) pi.getItem(cf.getAtomicValueConverter());
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected Node _getNode() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getNode();

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			// The item's stream is read into a new DOM node, which is built on every call.
			return (new XQueryStreamReaderToDOMNode()).parse(xqsr);
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected URI _getNodeUri() throws XQException
	{
		// A non-scrollable sequence always fails here with XQJ0019.
		if (_isScrollable)
			return super._getNodeUri();

		// Node URIs are only available on scrollable sequences
		throw Util.createXQException("XQJ0019");
	}

	protected Object _getObject() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getObject();

			// non-scrollable shortcut version - Do NOT use cache
			return pi.getItem(cf.getObjectConverter());
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected boolean _getBoolean() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getBoolean();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Boolean) pi.getItem(cf.getBooleanConverter())).booleanValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected byte _getByte() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getByte();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Byte) pi.getItem(cf.getByteConverter())).byteValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected float _getFloat() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getFloat();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Float) pi.getItem(cf.getFloatConverter())).floatValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected short _getShort() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getShort();

			// non-scrollable shortcut version - Do NOT use cache
			return ((Short) pi.getItem(cf.getShortConverter())).shortValue();
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected String _getItemAsString(Properties props) throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getItemAsString(props);

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			return Serializer.serialize(xqsr, getSerializationParameters(props));
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected XMLStreamReader _getItemAsStream() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getItemAsStream();

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			// The returned reader gets this sequence and its mutex, so reads through it share the
			// sequence's lock.
			return new XQueryStreamReaderToXMLStreamReader(xqsr, this, this._mutex);
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected void _writeItem(OutputStream os, Properties props) throws XQException
	{
		try
		{
			if (_isScrollable)
			{
				super._writeItem(os, props);
				return;
			}

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			Serializer.serialize(xqsr, os, getSerializationParameters(props));
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	public void _writeItem(Writer w, Properties props) throws XQException
	{
		try
		{
			if (_isScrollable)
			{
				super._writeItem(w, props);
				return;
			}

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			Serializer.serialize(xqsr, w, getSerializationParameters(props));
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected void _writeItemToSAX(ContentHandler handler) throws XQException
	{
		try
		{
			if (_isScrollable)
			{
				super._writeItemToSAX(handler);
				return;
			}

			// non-scrollable shortcut version - Do NOT use cache
			LexicalHandler lHandler = null;
			// Lexical events are sent only when the handler also implements LexicalHandler.
			// Otherwise null is passed.
			if (handler instanceof LexicalHandler)
				lHandler = (LexicalHandler) handler;

			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			XQueryStreamReaderToSAX.write(xqsr, handler, lHandler);
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected void _writeItemToResult(Result r) throws XQException
	{
		try
		{
			if (_isScrollable)
			{
				super._writeItemToResult(r);
				return;
			}

			// non-scrollable shortcut version - Do NOT use cache
			XQueryStreamReader xqsr = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
			// There are no caller properties here, so only the cached parameters or the defaults
			// apply.
			DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), r, xqsr, getSerializationParameters((Properties)null));
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	public XQItem _getItem() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getItem();

			// non-scrollable shortcut version - Do NOT use cache
			return new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	protected XQItemType _getItemType() throws XQException
	{
		try
		{
			if (_isScrollable)
				return super._getItemType();

			// non-scrollable shortcut version - Do NOT use cache
			switch (pi.getItemKind())
			{
				case 0: // any node
					return DDXQItemType.node;
				case 1: // document
					return DDXQItemType.document;
				case 2: // comment
					return DDXQItemType.comment;
				case 3: // text
					return DDXQItemType.text;
				case 4: // processing instruction
					return DDXQItemType.createProcessingInstructionType((String) pi.getName());
				case 5: // attribute
					return DDXQItemType.createAttributeType((QName) pi.getName(), pi.getBuiltInAtomicType());
				case 6: // element
					return DDXQItemType.createElementType((QName) pi.getName(), pi.getBuiltInAtomicType());
				case 7: // built-in atomic type
					return DDXQItemType.createAtomicItemTypeFromBuiltInType(pi.getBuiltInAtomicType());
				case 8: // any item
					return DDXQItemType.item;
				default:
					throw Util.createXQException("XQJ0000");
			}
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	// Special Method for the .NET implementation of XQJ
	public XQueryStreamReader dotnetXQueryStreamReader() throws XQException, XQueryException
	{
		return getXQueryStreamReader();
	}

	XQueryStreamReader getXQueryStreamReader() throws XQException
	{
		if (_isScrollable)
			return super.getXQueryStreamReader();

		try
		{
			// Before any next() call, the plan iterator streams the whole sequence.
			if (this._positionFetch == 0)
				return pi.getAsXQueryStreamReader();

			// This result sequence is not scrollable and has had at least one next() call, so
			// stream from the current item onwards, or return an empty reader when nothing is left.
			if (isOnItem() || (pi != null && pi.next()))
			{
				// Return a reader over the remaining sequence, starting with the current item
				return new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
			}
			else // no more items
			{
				// EDGE CASE - Return an XQJ empty XQueryStreamReader
				return new EmptyXQueryStreamReader();
			}
		}
		catch (XQueryException exception)
		{
			throw Util.createXQException(exception, getExecutionContext());
		}
	}

	//
	// Private & Internal methods
	//
	protected Properties getSerializationParameters(Properties props)
	{
		// Caller properties override the cached ones key by key. For example, cached {method=xml,
		// indent=no} with given {indent=yes} yields {method=xml, indent=yes}. Null or empty props
		// return the cached set itself.
		Properties serializationParameters = _cachedProperties;

		// Without cached parameters, the given properties or the defaults are used
		if (serializationParameters == null)
			return props == null ? DEFAULT_PROPERTIES : props;

		// When a serialization method names a non-null argument, then the proper values for that argument are added on top of the rest.
		if (props != null && !props.isEmpty())
		{
			// The overlay goes onto a clone, so _cachedProperties is unchanged for later calls.
			Properties newProps = (Properties) serializationParameters.clone();
			newProps.putAll(props);
			serializationParameters = newProps;
		}

		// Finally return the calculated property set
		return serializationParameters;
	}
}
