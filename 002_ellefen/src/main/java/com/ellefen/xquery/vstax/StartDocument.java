package com.ellefen.xquery.vstax;

/**
 * Implementation of <tt>START_DOCUMENT</tt> event
 *  
 */
public class StartDocument extends FixedEvent	{
	
	
	/**
	 * Constructor
	 * @param context static context information 
	 */
	public StartDocument(final DocumentContext context)	{
		super(context, START_DOCUMENT);
	}

	
}
