/*
 * Walks a streamed ResultSequence one item at a time, holding one looked-ahead sub-sequence
 * between hasNext and next.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.util.XQueryException;

class ResultSequenceUngrouperImpl implements SequenceUngrouper {

	private ResultSequence seq;
	private Sequence nextSequence;

	ResultSequenceUngrouperImpl(ResultSequence seq) throws XQueryException {
		this.seq = seq;
	}

	public boolean hasNext() throws XQueryException {
		if (nextSequence != null)
			return true;
		nextSequence = seq.getNextSubSequence();
		return nextSequence != null;
	}

	/**
	 * Returns null unless hasNext returned true since the last call.
	 */
	public Sequence next() {
		Sequence res = nextSequence;
		nextSequence = null;
		return res;
	}
}
