package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.util.XQueryException;

/**
 * Yields the TagSequence itself once, as one item, and then reports no more.
 */
class TagSequenceUngrouperImpl implements SequenceUngrouper
{
	private TagSequence seq;

	TagSequenceUngrouperImpl(TagSequence seq) throws XQueryException
	{
		this.seq = seq;		
	}

	/**
	 * Method that determines if there is another item in this
	 * sequence.
	 * 
	 * @return true if there are more items in this sequence to
	 *         consume, false otherwise
	 */
	public boolean hasNext()
	{
		return (seq != null);
	}

	/**
	 * Method that returns the next item in this sequence.
	 * 
	 * @return the next item or null if the sequence has been
	 *         closed
	 */
	public Sequence next()
	{
		Sequence n = seq;
		// After the first call the sequence is gone, so hasNext is false and a further next
		// returns null.
		seq = null;
		
		return n;
	}
}
