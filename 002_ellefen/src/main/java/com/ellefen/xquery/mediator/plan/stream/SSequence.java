package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * Interface for streaming sequences.  New ones may be added as necessary.
 */
interface SSequence extends SValueRepresentation {
	
	/**
	 * Returns the next item in this sequence, or null if we run out.
	 * @return The next item in this sequence, or null if we run out.
	 */
	SItem nextItem() throws XQueryException;
	
	
}
