package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * Interface for streaming sequences.  New ones may be added as necessary.
 */
interface SValueRepresentation {
	
	/**
	 * Returns a representation which can return at least two items.
	 * @return SSequence of size two or more.
	 */
	SSequence iterate();


	/**
	 * Either throws an exception or returns an item corresponding to uniqueness of the quantifier.
	 * @return An item if quantifier is One or ZeroOrOne and streamSize is greater than
	 * or equal 1.  If quantifier is One or ZeroOrOne and streamSize == 0, returns null.	
	 */
	SItem trySingleton() throws XQueryException;
	
	/**
	 * This is the quantifier the value was typed with. The trySingleton and iterate contracts
	 * above are stated in terms of it.
	 */
	int getQuantifier();
	
}
