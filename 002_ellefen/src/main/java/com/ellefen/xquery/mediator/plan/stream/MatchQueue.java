package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

/**
 * a ResultSet buffer used for matching.
 *
 */

abstract class MatchQueue
{

	/**
	 * A public flag set by subclasses. This class does nothing to keep it in step with the queue
	 * contents.
	 */
	public boolean hasItems;

	public abstract Value	popAsValue() 
	throws XQueryException;
	
	public abstract	Item	popAsItem()
	throws XQueryException;
	/**
	 * Dumps all buffer contents.
	 **/
	public abstract void clearQueue()
	throws XQueryException;
	
			
} // MatchQueue
