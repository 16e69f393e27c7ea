package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ReceivingContentHandler;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XMLStreamReaderToXMLReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A Sequence whose values are trees built from XML sources. Each item is materialized as late
 * as possible, since the items are XML documents and can be large. Items that have already been
 * materialized are kept and reused by later iterations.
 */

public final class SourceSequence extends Sequence
{

	// whether this sequence was created from a file collection; passed on
	// to the projection when a source is materialized
	private boolean fromFileCollection = false;

	/**
	 * The execution context that was active at the time this sequence was created.
	 */
	private ExecutionContext executionContext;

	/**
	 * The projection doc from which projections should be created.
	 */
	private String projectionIdentifier;

	/**
	 * Shared by every lazy iterator of this sequence, so each source is pulled from it only once.
	 * It is set to null once it runs out.
	 */
	public Iterator iterator;

	/**
	 * the materialized items from this sequence, if the value of the sequence has not been
	 * materialized this array is empty.
	 */
	private Item[] items = new Item[0];

	public SourceSequence(final Source source, final boolean isReferencedOnce)
	{
		// A single source becomes a one-element collection, so it gets the same system-id
		// resolution as a collection.
		this(Collections.singleton(source), isReferencedOnce);
	}

	public SourceSequence(final Collection collection, final boolean isReferencedOnce)
	{
		super(null, isReferencedOnce);
		assert collection != null;
		// Collection sources are wrapped so that a StreamSource carrying only a system id is
		// resolved when it is pulled.
		iterator = new StreamSourceAugmentingIterator(collection.iterator());
	}

	public SourceSequence(final Iterator theIterator, final boolean isReferencedOnce)
	{
		super(null, isReferencedOnce);
		assert theIterator != null;
		// The iterator is used as given; bare StreamSources from it are not resolved through the
		// document URI resolver.
		iterator = theIterator;
	}

	/**
	 * Resolution happens in next(), so it uses whatever execution context is set when the item is
	 * pulled, not the one at construction.
	 */
	private class StreamSourceAugmentingIterator implements Iterator
	{

		private Iterator iter;

		public StreamSourceAugmentingIterator(Iterator iter)
		{
			assert iter != null;
			this.iter = iter;
		}

		public boolean hasNext()
		{
			return iter.hasNext();
		}

		public Object next()
		{
			Object obj = iter.next();

			if (obj instanceof StreamSource)
			{
				StreamSource source = (StreamSource) obj;

				// a StreamSource with only a system id is resolved through the document URI resolver
				if (source.getReader() == null && source.getInputStream() == null)
				{
					// Without a context the StreamSource is returned unchanged, and the parser
					// then opens it from its system id alone.
					if (executionContext != null)
					{
						try
						{
							obj = executionContext.getDocumentURIResolver().resolve(source.getSystemId(), executionContext.getBaseURI(), true);
						}
						catch (TransformerException e)
						{
							// Iterator.next cannot throw checked exceptions. This RuntimeException
							// is not caught by the XQueryException handler in
							// LazySourceSequenceIterator.next.
							throw new RuntimeException(e);
						}
					}
				}
			}

			return obj;
		}

		public void remove()
		{
			iter.remove();
		}

	}

	public void setProjectionIdentifier(String projectionIdentifier)
	{
		this.projectionIdentifier = projectionIdentifier;
	}

	/**
	 * Sets the execution context used to resolve and materialize the sources.
	 * 
	 * @param executionContext
	 */
	public void setExecutionContext(final ExecutionContext executionContext)
	{
		assert executionContext != null;

		this.executionContext = executionContext;
	}

	/**
	 * @return a lazy value of this source sequence
	 */
	public LazySourceValue getLazyValue()
	{
		return new LazySourceValue();
	}

	/**
	 * Get an iterator over the Sequence.
	 * 
	 * @return iterator
	 */
	public Iterator getSourceIterator()
	{
		return iterator;
	}

	/**
	 * Populates the <code>value</code> field (promoting it)
	 * 
	 * @throws XQueryException
	 */
	protected void _materialize() throws XQueryException
	{
		// NOTE: This isn't quite lazy, since we materialize each
		// item in turn. Also, we clear the execution context and
		// projection identifier when we're done with them.
		try
		{
			SequenceIterator values = getLazyValue().iterate();
			// The loop body is empty on purpose: draining the lazy iterator fills items as a side
			// effect.
			while (values.next() != null)
			{
				;
			}

			if (items.length == 0)
				value = EmptySequence.getInstance();

			else
				value = new SequenceExtent(items);

		}
		catch (Throwable e)
		{
			// Throwable covers the RuntimeException from system-id resolution as well as errors.
			throw new XQueryException(e);
		}
		finally
		{
			// the following members are no longer used,
			// so clear their values to help get rid of any
			// references, which helps garbage collection.
			executionContext = null;
			// These are cleared even when materialization fails. A later lazy pass that reaches
			// unread sources then runs with no context and no projection.
			projectionIdentifier = null;
		}
	}

	/**
	 * <p>
	 * Given a Source, create its corresponding NodeInfo structure
	 * </p>
	 * <p>
	 * Parsed sources are fed through a ReceivingContentHandler into a Saxon Builder.
	 * </p>
	 */
	public static NodeInfo materializeSource(final Source source, final ExecutionContext executionContext, String projectionId, boolean fromFileCollection)
			throws XQueryException
	{
		assert source != null;

		Configuration config;
		Controller controller;

		// Without an execution context a default Saxon Configuration
		// and Controller are created to materialize the source.
		if (executionContext == null)
		{
			// A fresh configuration is made on every call. Projection is impossible here because
			// isProjecting needs an execution context.
			config = ObjectModelFactory.MakeConfiguration(true);
			controller = new Controller(config);
		}
		else
		{
			final ExpressionEvaluator ee = executionContext.getExpressionEvaluator();
			config = ee.getConfiguration();
			controller = ee.getController();
		}
		assert config != null;

		InputSource i = null;
		XMLReader r = null;
		XMLReader pooled = null;
		try
		{
			// Projection needs all three: an id, a context and a projection repository.
			boolean isProjecting = (projectionId != null && executionContext != null && executionContext.getProjectionRepository() != null);

			if (source instanceof StreamSource)
			{
				StreamSource streamSource = (StreamSource) source;
				i = new InputSource();
				i.setCharacterStream(streamSource.getReader());
				i.setByteStream(streamSource.getInputStream());
				i.setSystemId(streamSource.getSystemId());

				XMLReader filter = null;

				if (isProjecting) // only if we need to create an
				// XMLFilter
					filter = ProjectionFactory.createXMLReader(projectionId, executionContext, filter, source.getSystemId(), fromFileCollection);

				// The projection factory may return null. In that case the pooled parser is used,
				// and pooled marks it for return in the finally block.
				if (filter == null) // no projection reader, use the pooled source parser
					filter = r = pooled = config.getSourceParser();

				r = filter;
			}
			else if (source instanceof SAXSource)
			{
				SAXSource saxSource = (SAXSource) source;
				i = saxSource.getInputSource();

				// The SAXSource reader may be null. It is passed as the parent to the projection
				// reader, and the pooled parser covers the case where none results.
				XMLReader filter = r = saxSource.getXMLReader();

				if (isProjecting) // only if we need to create an
				// XMLFilter
					filter = ProjectionFactory.createXMLReader(projectionId, executionContext, filter, source.getSystemId(), fromFileCollection);
				if (filter == null)
					filter = r = pooled = config.getSourceParser();
				r = filter;
			}
			else if (source instanceof NodeInfo)
			{
				// An existing tree is returned as is, with no parsing and no projection.
				return (NodeInfo) source;
			}
			else if (source instanceof DOMSource)
			{
				DOMSource domSource = (DOMSource) source;

				// the DOM node is converted through an object model factory
				// created for the current Controller
				final Node node = domSource.getNode();
				// DOM input is converted directly and never goes through projection.
				ObjectModelFactory fc = ObjectModelFactory.createObjectModelFactory(controller);

				fc.setSystemId(source.getSystemId());
				return (NodeInfo) StaticToSaxon.convertDOMNode(fc, node);
			}
			else
			{
				// check for StAXSource
				if (DDXQCustomURIResolver.isStAXSource(source))
				{
					XMLStreamReader reader = null;
					try
					{
						reader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
					}
					catch (TransformerException te)
					{
						throw new XQueryException(te);
					}

					// StAX events are adapted to SAX so they reach the same Builder path. This
					// branch has no pooled-parser fallback.
					r = new XMLStreamReaderToXMLReader(reader);

					XMLReader filter = r;

					if (isProjecting) // only if we need to create an
					// XMLFilter
						filter = ProjectionFactory.createXMLReader(projectionId, executionContext, filter, source.getSystemId(), fromFileCollection);

					r = filter;

					// The adapter reads from the stream reader, so the InputSource carries only
					// the system id.
					i = new InputSource();
					i.setSystemId(source.getSystemId());
				}
				else
					throw MediatorMessage.createException("ME0511", source.getClass().getName()); // Unsupported
				// Source
			}
			assert i != null;
			assert r != null;

			// create a Saxon Builder to construct a NodeInfo
			// tree from the source

			final Builder b = controller.makeBuilder();

			b.setSystemId(i.getSystemId());

			PipelineConfiguration pipe = new PipelineConfiguration();
			pipe.setConfiguration(config);
			pipe.setController(controller);
			b.setPipelineConfiguration(pipe);

			// a pooled parser that is itself a ReceivingContentHandler is
			// used directly, otherwise a new handler is created
			final ReceivingContentHandler ch = (r == pooled && r instanceof ReceivingContentHandler) ? ((ReceivingContentHandler) r) : new ReceivingContentHandler();

			ch.setPipelineConfiguration(pipe);
			ch.setReceiver(b);
			r.setContentHandler(ch);
			r.setDTDHandler(ch);
			try
			{
				// The lexical handler receives comments and CDATA boundaries. A reader that
				// rejects the property simply does not report them.
				r.setProperty("http://xml.org/sax/properties/lexical-handler", ch);
			}
			catch (SAXNotSupportedException e1)
			{
				// ignore
			}
			catch (SAXNotRecognizedException e1)
			{
				// ignore
			}

			try
			{
				r.parse(i);
			}
			catch (IOException e)
			{
				throw new XQueryException(e);
			}
			catch (SAXException e)
			{
				throw new XQueryException(e);
			}

			// This is the root node of the newly built tree.
			return b.getCurrentRoot();
		}
		finally
		{
			// Release the source parser back to the pool
			if (pooled != null)
				config.reuseSourceParser(pooled);
		}
	}

	/**
	 * Each call to iterate() returns a fresh cursor at position 0 over the sequence's shared cache
	 * and source iterator.
	 */
	public final class LazySourceValue extends Value
	{
		private LazySourceValue()
		{
		}

		public LazySourceSequenceIterator iterateLazy() throws XPathException
		{
			return new LazySourceSequenceIterator();
		}

		/**
		 * Get a SequenceIterator to iterate over the values of the sequence.
		 */

		public SequenceIterator iterate() throws XPathException
		{
			return iterateLazy();
		}

		public boolean isMultiValued()
		{
			// This is true regardless of how many sources there are, including none.
			return true;
		}

	}

	/**
	 * Replays cached items first, then materializes new ones. Iterators may interleave: an item
	 * appended by one is replayed by the others.
	 */
	public final class LazySourceSequenceIterator implements SequenceIterator
	{

		private Item current = null;
		private int position = 0;

		private LazySourceSequenceIterator()
		{

		}

		public Item current()
		{
			return current;
		}

		public com.ellefen.xquery.saxon.om.SequenceIterator getAnother() throws com.ellefen.xquery.saxon.trans.XPathException
		{
			return new LazySourceSequenceIterator();
		}

		public Iterator getSourceIterator()
		{
			return iterator;
		}

		public int getProperties()
		{
			return 0;
		}

		public Item next() throws XPathException
		{
			// Returns null at the end, and on every call after that.
			current = null;

			if (position < items.length)
			{
				current = materializedItem();
			}
			else if (iterator != null)
			{
				// materialize the next source and append it to the cached items
				if (iterator.hasNext())
				{
					try
					{
						// Uses the sequence's current context and projection, which are null after
						// _materialize has run.
						current = materializeSource((Source) iterator.next(), executionContext, projectionIdentifier, fromFileCollection);
						Item[] array = items;
						// The array grows by one per source, so n sources cost about n²/2 element
						// copies in total.
						items = new Item[array.length + 1];
						System.arraycopy(array, 0, items, 0, array.length);
						// Writing at position is valid because the first branch leaves position
						// equal to items.length here.
						items[position++] = current;
					}
					catch (XQueryException e)
					{
						// Wrapped because SequenceIterator.next may only throw XPathException.
						throw new XPathException(e.getMessage(), e);
						
					}
				}
				else
				{
					// Marks exhaustion for every iterator; from here on only cached items are
					// returned.
					iterator = null;
				}
			}

			return current;
		}

		public int position()
		{
			// This is the count of items returned so far; it stays there once the end is reached.
			return position;
		}

		public void close()
		{
			// Nothing to release; cached items stay for later iterations.
			;
		}

		private Item materializedItem()
		{
			return items[position++];
		}
	}
}
