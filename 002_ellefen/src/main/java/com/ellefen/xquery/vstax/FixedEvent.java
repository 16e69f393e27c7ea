package com.ellefen.xquery.vstax;

import javax.xml.stream.XMLStreamException;

/**
 * Base class of all <tt>XMLStreamReader</tt>'s which always contain only 
 * one single unchangable <tt>XMLEvent</tt>.
 *  
 */
abstract class FixedEvent extends XMLStreamReaderImpl {
	
	
	/**
	 * Constructor
	 * @param context static context information 
	 * @param eventType type of event this stream contains
	 */
	protected FixedEvent(final DocumentContext context, int eventType)	{
		super(context);
		this.eventType = eventType;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasNext()
	 */
	public final boolean hasNext() throws XMLStreamException	{
		return this.hasNext;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEventType()
	 */
	public final int getEventType()	{
		return this.eventType;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#next()
	 */
	public final int next() throws XMLStreamException	{
		// The first call returns the fixed event and consumes it. Later calls defer to
		// XMLStreamReaderImpl, while getEventType keeps reporting the fixed type.
		if (this.hasNext)
		{
			this.hasNext = false;
			return this.eventType;
		}
		return super.next();
	}

	/**
	 * Starts true, so each stream carries exactly one event.
	 */
	protected boolean hasNext = true;
	protected final int eventType;
}
