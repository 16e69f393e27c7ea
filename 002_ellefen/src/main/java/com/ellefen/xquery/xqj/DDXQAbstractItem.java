/*
 * Wraps a single engine result item and exposes it through XQJ accessors. Typed getters pass the
 * item to converters from a shared converter factory, together with an object model factory that
 * is looked up once and cached. Node, string, stream and SAX outputs all start from a stream
 * reader obtained by converting the same item. The item type is computed lazily on first demand
 * and reused by getItemType and instanceOf. Subclasses supply the serialization parameters used
 * whenever the item is written out.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

/**
 * The parent context is the owning result sequence, whose own parent is the expression;
 * getOMFactory relies on that two-level chain.
 */
abstract class DDXQAbstractItem extends AbstractContext
{
	// abstract methods	
	abstract protected java.util.Properties getSerializationParameters(java.util.Properties props);
	
	private Item _item;
	private DDXQItemType _type;
	private ObjectModelFactory _omFactory;
	/**
	 * Shared converter factory obtained from a single getInstance call; each getter picks the
	 * converter for its target Java type.
	 */
	ItemConverterFactory _cf;
	
	DDXQAbstractItem(DDXQResultSequence parentResultSequence, Object item)
	{
		super(parentResultSequence);
		// The argument must be a non-null engine Item; the asserts check this only when assertions
		// are enabled, and the cast fails otherwise.
		_cf = (ItemConverterFactory) ItemConverterFactory.getInstance() ;
		assert(item != null);
		assert(item instanceof Item);
		_item = (Item) item;
		_type = null; // lazy, we evaluate this once and only once per item
	}
	

	public void close() throws XQException
	{
		doClose();
	}

	public double getDouble() throws XQException
	{
		checkClosed();
		try
		{
			// The converter returns a boxed value that is unboxed here; engine conversion errors
			// are rethrown as XQJ exceptions carrying the execution context. The other typed
			// getters follow the same pattern.
			return ((Double)_cf.getDoubleConverter().convert(getOMFactory(), _item )).doubleValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public int getInt() throws XQException
	{
		checkClosed();
		try 
		{
			return ((Integer)_cf.getIntegerConverter().convert( getOMFactory(), _item )).intValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public boolean getBoolean() throws XQException
	{
		checkClosed();
		try
		{
			return ((Boolean)_cf.getBooleanConverter().convert( getOMFactory(), _item)).booleanValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public byte getByte() throws XQException
	{
		checkClosed();
		try
		{
			return ((Byte)_cf.getByteConverter().convert( getOMFactory(), _item)).byteValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public float getFloat() throws XQException
	{
		checkClosed();
		try
		{
			return ((Float)_cf.getFloatConverter().convert( getOMFactory(), _item )).floatValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public short getShort() throws XQException
	{
		checkClosed();
		try
		{
			return ((Short)_cf.getShortConverter().convert(getOMFactory(), _item )).shortValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public XQItemType getItemType() throws XQException
	{
		checkClosed();
		// Computes and caches the type on first call; later calls return the cached value.
		initializeType();
		return _type;
	}

	public long getLong() throws XQException
	{
		checkClosed();
		try
		{
			return ((Long)_cf.getLongConverter().convert(getOMFactory(), _item )).longValue();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}
	
	public String getAtomicValue() throws XQException
	{
		checkClosed();
		try
		{
			// Returns the converter's result cast to a string.
			return (String)_cf.getAtomicValueConverter().convert(getOMFactory(), _item );		
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public org.w3c.dom.Node getNode() throws XQException
	{
		checkClosed();
		try
		{
			XQueryStreamReader reader = getXQueryStreamReader();
			XQueryStreamReaderToDOMNode builder = new XQueryStreamReaderToDOMNode();
			// Each call streams the item again and builds a DOM node from that stream.
			return builder.parse(reader);
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public java.net.URI getNodeUri() throws XQException
	{
		// not implemented
		checkClosed();
		// After the closed check this always throws, using a fixed error code.
		throw Util.createXQException("XQJ0019") ;
	}
	
	public Object getObject() throws XQException
	{
		checkClosed();
		try
		{
			return _cf.getObjectConverter().convert( getOMFactory(), _item);
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}
	
	public String getItemAsString(java.util.Properties props) throws XQException
	{
		checkClosed();
		try
		{
			XQueryStreamReader reader = getXQueryStreamReader();
			return com.ellefen.xquery.serialize.Serializer.serialize(reader, getSerializationParameters(props));
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public javax.xml.stream.XMLStreamReader getItemAsStream() throws XQException
	{
		checkClosed();
		try
		{
			// The stream adapter is given this item as well as the engine reader.
			return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this);
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public boolean instanceOf(XQItemType xqType) throws XQException
	{
		checkClosed();
		Util.checkNullParam(xqType);
		initializeType();
		// Uses the same lazily computed type as getItemType, so the type is derived at most once
		// for both calls.
		return _type.match(xqType);
	}
	
	public void writeItem(java.io.OutputStream out, java.util.Properties props)	throws XQException
	{
		try
		{
			checkClosed();
			Util.checkNullParam(out);
			// Checks closed and null inside the try, so only engine conversion or serialization
			// errors are translated here.
			com.ellefen.xquery.serialize.Serializer.serialize(getXQueryStreamReader(), out, getSerializationParameters(props));
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public void writeItem(java.io.Writer out, java.util.Properties props) throws XQException
	{
		try
		{
			checkClosed();
			Util.checkNullParam(out);
			com.ellefen.xquery.serialize.Serializer.serialize(getXQueryStreamReader(), out, getSerializationParameters(props));
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	public void writeItemToSAX(org.xml.sax.ContentHandler handler) throws XQException
	{
		checkClosed();
		Util.checkNullParam(handler);
		org.xml.sax.ext.LexicalHandler lh = null;
		// Lexical events are forwarded only when the handler also implements LexicalHandler;
		// otherwise null is passed and only content events are written.
		if(handler instanceof org.xml.sax.ext.LexicalHandler)
		{
			lh = (org.xml.sax.ext.LexicalHandler)handler;
		}
		XQueryStreamReader reader;
		try
		{
			reader = getXQueryStreamReader();
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
		// Called outside the try, so only the stream-reader lookup is translated by the catch
		// above.
		XQueryStreamReaderToSAX.write(reader, handler, lh);
	}
	
	public void writeItemToResult(javax.xml.transform.Result result) throws XQException
	{
		checkClosed();
		Util.checkNullParam(result);
		try
		{
			// Serialization parameters come from the subclass with no caller properties.
			DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), 
					result, getXQueryStreamReader(), getSerializationParameters(null));
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}
	
	
	public String toString () 
	{
		try
		{
			// Serializes the whole item to build the text, so each call repeats the conversion
			// work.
			return new StringBuffer().append("XQItem of type ").append(getItemType().toString()).append("\nValue:\n").append(getItemAsString(null)).toString();
		}
		catch (Exception e)
		{
			// Any failure, including on a closed item, yields the exception message instead of
			// throwing.
			return e.getMessage();
		}
	}
	
	
	
	// Other operations
	Item getInternalItem() 		{ return _item; }

	// Just for internal purposes
	synchronized void initializeType() throws XQException 
	{
		// Synchronized so concurrent first calls do not each compute and assign the type.
		if (_type == null)
			_type = DDXQItemType.createDDXQItemType(_item);
	}

	XQueryStreamReader getXQueryStreamReader() throws XQueryException, XQException
	{
		// Builds a new stream reader from the item each time, so each writer or serializer starts
		// from the beginning of the item.
		return (XQueryStreamReader) _cf.getXQueryStreamReaderConverter().convert(getOMFactory(), _item);
	}

	private ObjectModelFactory getOMFactory() throws XQException
	{
		try
		{		
			// The factory is chosen once per item and reused by all later conversions.
			if (_omFactory == null)
			{
				// use the expression's object model factory, else a standalone tiny tree model
				if (getParentContext() != null && ((DDXQAbstractExpression) getParentContext().getParentContext())._executionContext != null)
				{
					// Uses the object model factory of the owning expression's execution context
					// while that context still exists.
					_omFactory = ((DDXQAbstractExpression) getParentContext().getParentContext())._executionContext.getDefaultObjectModelFactory();
				}
				else
				{
					// Once the expression has released its context, or when there is no parent, a
					// standalone tiny-tree factory is built instead.
					Configuration c = TinyTreeModelFactory.MakeConfiguration(false);
					_omFactory = new TinyTreeModelFactory(20, new Controller(c));
				}
			}
			return _omFactory;
		}
		catch ( XQueryException e )
		{
			throw Util.createXQException(e, getExecutionContext());
		}
	}
}
