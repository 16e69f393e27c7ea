package com.ellefen.xquery.vstax;

/**
 * Implementation of <tt>END_DOCUMENT</tt> event
 *  
 */
public class EndDocument extends FixedEvent	{
	
	
	/**
	 * Constructor
	 * @param context static context information 
	 */
	public EndDocument(final DocumentContext context)	{
		// Like every FixedEvent, next() yields END_DOCUMENT exactly once.
		super(context, END_DOCUMENT);
	}

	
}
