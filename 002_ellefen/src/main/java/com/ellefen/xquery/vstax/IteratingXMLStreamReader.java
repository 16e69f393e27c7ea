package com.ellefen.xquery.vstax;

import java.util.NoSuchElementException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility class for iterating over an <tt>Iterator</tt> of
 * <tt>XMLStreamReader</tt>'s.
 * Delegating stream.
 *  
 */
public final class IteratingXMLStreamReader extends DelegateXMLStreamReader {
	
	/**
	 * Constructor
	 * @param context static context information
	 * @param sri <tt>Iterator</tt> which iterates over the individual 
	 *        <tt>XMLStreamReader</tt>'s.
	 */
	public IteratingXMLStreamReader(DocumentContext context, XMLStreamReaderIterator sri)	{
		// No reader is current until hasNext pulls one from the iterator. A null from iter.next()
		// marks the end.
		super(null);
		this.context = context;
		this.iter = sri;
		this.hasNext = false;
		this.hasNextCalled = false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocation()
	 */
	public Location getLocation()	{
		// Reports the context's location, not that of the current reader.
		return this.context.getLocation();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasNext()
	 */
	public boolean hasNext() throws XMLStreamException	{
		// If we are being called repeatedly, just return the cached
		// value returned the first time this method was called
		if (this.hasNextCalled)
			return this.hasNext;
		// The recursive calls below run with hasNextCalled still false, so they re-enter this
		// logic instead of returning the cache.
		if (this.xsr == null)
		{
			// First time called, get the first XMLStreamReader
			this.xsr = this.iter.next();
			// If we have at least one XMLStreamReader in the iterator
			if (this.xsr != null)
			{
				// Cache result of checking for next
				this.hasNext = hasNext();
			}
			else
			{
				// Handle case where the iterator is empty,
				// therefore no events and no more to come
				this.hasNext = false;
			}
		}
		else if (this.xsr.hasNext())
		{
			this.hasNext = true;
		}
		else
		{
			// The current reader is exhausted, so the next one with events is fetched into pending; the
			// current reader stays until next is called. Readers with no events are skipped.
			this.pending = this.iter.next();
			while (this.pending != null && !this.pending.hasNext())
				this.pending = this.iter.next();
			this.hasNext = this.pending != null;
		}
		assert (!this.hasNext || this.xsr != null);
		this.hasNextCalled = true;
		return this.hasNext;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#next()
	 */
	public int next() throws XMLStreamException	{
		// Calling next without hasNext advances itself. It throws NoSuchElementException once
		// every reader is exhausted.
		if (!this.hasNextCalled)
			if (!hasNext())
				throw new NoSuchElementException();
		// Clearing the flag makes the following hasNext check the current reader again.
		this.hasNextCalled = false;
		if (this.pending != null)
		{
			this.xsr = this.pending;
			this.pending = null;
		}
		return this.xsr.next();
	}

	protected final DocumentContext context;
	private XMLStreamReaderIterator iter;
	private boolean hasNext;
	private boolean hasNextCalled;
	private XMLStreamReader pending;
}
