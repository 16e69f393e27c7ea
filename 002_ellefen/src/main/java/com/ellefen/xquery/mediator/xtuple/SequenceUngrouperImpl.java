/*
 * Splits a materialized sequence into one single-item Sequence for each item of its Saxon value.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

class SequenceUngrouperImpl implements SequenceUngrouper {
	/**
	 * Cached answer of hasNext; null means the iterator has not been advanced since the last next.
	 */
	Boolean hasNext;
	SequenceIterator it;
	
	SequenceUngrouperImpl(Sequence sequence) throws XQueryException {
		// getValue materializes the sequence and, if it is referenced once, marks it released.
		it = sequence.getValue().iterate();
	}

	public boolean hasNext() throws XQueryException {
		if(hasNext != null) return hasNext;
		boolean hasNext = it.next() != null;
		this.hasNext = hasNext ? Boolean.TRUE : Boolean.FALSE;
		return hasNext;
	}

	public Sequence next() {
		hasNext = null;
		Item item = it.current();
		return new Sequence(Value.asValue(item), false);
	}
}
