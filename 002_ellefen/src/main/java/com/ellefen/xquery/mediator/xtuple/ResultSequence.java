/*
 * Wraps one numbered output sequence of a source operator and reads it only when a caller asks for
 * a value, a stream reader or an ungrouper. Sequences are chained through previous, and each read
 * first materializes the earlier sequence, so the source is consumed in chain order. A sequence
 * referenced once may be streamed and is then released, while one referenced more keeps its
 * materialized value.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.SourcePhysOpImpl;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * A sequence produced lazily by a source operator. It can be consumed
 * directly as a stream or materialized in memory.
 * It is intended to be used only from a single thread (methods aren't synchronized)
 */
public class ResultSequence extends Sequence {

	protected SourcePhysOpImpl source;
	protected SourcePhysOpImpl.SourceContext context;
	/**
	 * Passed with context on every source call to select this sequence.
	 */
	protected int position;
	private boolean isProcessed;
	private ResultSequence previous;
	protected XQueryStreamReader xqsr;
	ItemResultSequence prevItemRS;

	public ResultSequence(SourcePhysOpImpl source, SourcePhysOpImpl.SourceContext context,
			boolean isReferencedOnce, int position, ResultSequence previous) {
		super(null, isReferencedOnce);
		this.source = source;
		this.context = context;
		this.position = position;
		this.previous = previous;
	}

	/**
	 * A released sequence has no reader left, so its part of the source is skipped instead of
	 * being kept as a value.
	 */
	protected void _materialize() throws XQueryException {
		processPrevious();
		if (!isProcessed) {
			if (isReleased)
				source.nextSequence(position, context);
			else
				value = source.getNextSequenceAsValue(position, context);
			isProcessed = true;
		}
	}

	public void release() throws XQueryException {
		try {
			// Earlier sequences are released first, recursively along the chain, so their data is
			// consumed before this one's.
			if (previous != null) {
				previous.release();
				previous = null;
			}

			if (!isProcessed) {
				// A multiply referenced sequence stays readable, so its value is kept.
				if (isReferencedOnce)
					source.nextSequence(position, context);
				else
					value = source.getNextSequenceAsValue(position, context);
			} else if (xqsr != null)
				xqsr.close();
		} finally {
			// Runs even if a source call fails, so a later release or materialize never calls the
			// source again for this sequence.
			isReleased = isReferencedOnce;
			isProcessed = true;
		}
	}

	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
		checkReleased();
		processPrevious();
		// Streaming is used only when nothing is materialized yet and no other reader exists;
		// otherwise the ungrouper iterates the materialized value.
		if (value == null && isReferencedOnce) {
			xqsr = source.getNextSequenceAsStreamReader(position, context);
			isProcessed = true;
			return new ResultSequenceUngrouperImpl(this);
		} else
			return new SequenceUngrouperImpl(this);
	}

	public XQueryStreamReader getStreamReader() throws XQueryException {
		checkReleased();
		if (value != null)
			return super.getStreamReader();

		processPrevious();
		if (isReferencedOnce) {
			// The stream can be read only once, so the sequence counts as consumed as soon as the
			// reader is handed out.
			isReleased = true;
			xqsr = source.getNextSequenceAsStreamReader(position, context);
			isProcessed = true;
			return xqsr;
		} else {
			materialize();
			return super.getStreamReader();
		}
	}

	protected Sequence getNextSubSequence() throws XQueryException {
		assert xqsr != null && isReferencedOnce;
		if (prevItemRS != null)
			prevItemRS.close();
		// 0 marks the end of the stream
		if (xqsr.next() != 0)
			return new ItemResultSequence(this, true);
		else
			return null;
	}

	private void processPrevious() throws XQueryException {
		if (previous != null) {
			previous._materialize();
			previous = null;
		}
	}
}
