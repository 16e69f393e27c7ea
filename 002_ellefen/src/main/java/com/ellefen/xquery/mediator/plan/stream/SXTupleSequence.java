package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequence backed by a streaming value representation, which can also be iterated with
 * hasNext/next as a series of ungrouped sequences.
 */
class SXTupleSequence extends Sequence implements SubXQueryStreamReaderProducer, SequenceUngrouper {
	
	/**
	 * This is only null when built through the protected constructor, in which case nextItem
	 * reports no items.
	 */
	SExecutionContext scontext;
	SValueRepresentation svalue;
	/**
	 * svalue and sseq are never both set. svalue is a value not yet opened, and sseq is one being
	 * drained.
	 */
	SSequence sseq; 		// can only be compound sequence
	SValueRepresentation headerBodySValue;
	private Sequence nextUngroupedSequence;

	/**
	 * Contructor.
	 * @param _scontext Streaming execution context.
	 * 
	 * @param _svalue The state of the item sequence.
	 * @param _referencesCounts Whether the sequence is referenced only once.
	 * @throws XQueryException
	 */
	SXTupleSequence(final SExecutionContext _scontext,
			final SValueRepresentation _svalue,
			final boolean _referencesCounts) throws  XQueryException {
		this(_svalue, _referencesCounts);
		assert _scontext != null;
		scontext = _scontext;		
	}
	
	
	/**
	 * Contructor.
	 * 
	 * @param _svalue The state of the item sequence.
	 * @param _referencesCounts Whether the sequence is referenced only once.
	 * @throws XQueryException
	 */
	protected SXTupleSequence(final SValueRepresentation _svalue,
			final boolean _referencesCounts) throws  XQueryException {
		super(null, _referencesCounts);
		assert _svalue != null;
		svalue = _svalue;		
	}
	
	
	/**
	 * Get streaming value representation.
	 * @return The currently active streaming value representation.
	 */
	SValueRepresentation getStreamingValue() {
		// When the plan asks for header/body values, this sequence is wrapped once and the same
		// wrapper is returned afterwards.
		if (scontext.plan.ensureHeaderBodyValues) {
			if (headerBodySValue == null) {
				headerBodySValue = new HeaderBodySValue(this);
			}
			return headerBodySValue;
		} else {
			return svalue;
		}
	}

	
	/**
	 * How to obtain a materialized context.
	 * @return Materialized context to use with the object.
	 */
	MaterializingContext getMaterializingContext() {
		assert scontext.shared.materializingContext != null;
		return scontext.shared.materializingContext;
	}

	
	/**
	 * Order matters: the open sequence is drained first, then the pending value, then for let
	 * plans the next streaming value. Null means everything is exhausted.
	 */
	SItem nextItem() throws XQueryException {
		if (scontext == null) {
			return null;
		}

		SItem result = null;
		if (sseq != null) {
			assert svalue == null;
			result = sseq.nextItem();
			if (result != null) {
				return result;
			}
			sseq = null;
		}
		assert sseq == null;

		// A value that is not a singleton is switched to its iterator, and svalue is cleared to
		// keep the one-state rule.
		if (svalue != null) {
			result = svalue.trySingleton();
			if (result == null) {
				sseq = svalue.iterate();
				svalue = null;
				return nextItem();
			} else {
				svalue = null;
				return result;
			}
		}
		assert svalue == null;

		// An empty value just recurses to the next one, so empty values in a let are skipped.
		if (scontext.plan.isLet) {
			svalue = scontext.plan.nextStreamingValue(scontext);
			if (svalue == null) {
				return null;
			}
			return nextItem();
		}

		return null;
	}
	
	
	/**
	 * This consumes the stream. Zero items give EmptySequence, one gives a single value, and only
	 * two or more build a list.
	 */
	protected void _materialize() throws XQueryException {
		assert value == null;
		SItem item = nextItem();
		if (item == null) {
			value = EmptySequence.getInstance();
			return;
		}
		Item item1 = materializeSItem(item);
		SItem item2 = nextItem();
		if (item2 == null) {
			value = Value.asValue(item1);
			return;
		}
		// More than one item to materialize.
		List itemList = new ArrayList();
		itemList.add(item1);
		for (;;) {
			itemList.add(materializeSItem(item2));
			item2 = nextItem();
			if (item2 == null) {
				break;
			}
		}
		value = new SequenceExtent(itemList);
	}
	

	
	/**
	 * An SItem holds exactly one of item or xsr. Stream items are materialized in full and the
	 * reader is then released.
	 */
	private Item materializeSItem(SItem item) throws XQueryException {
		assert item != null;
		if (item.item != null) {
			assert item.xsr == null;
			return item.item;
		} else {			
			assert item.xsr != null;
			final Item result =  item.xsr.startMaterialization(true, null);
			item.xsr.endMaterialization(false);
			return result;
		}
	}
	
	
    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
    	// Items are handed out one by one only while this sequence is read once and not yet
    	// materialized. Otherwise the base class works on the stored value.
    	if (isReferencedOnce && value == null) {
            return this;
    	} else {
    		return super.getSequenceUngrouper();
    	}
    }


	
    /**
     * {@inheritDoc}
     */
    public XQueryStreamReader getStreamReader() throws XQueryException {
    	if (isReferencedOnce && value == null) {
            // The assertion rejects a call after reading has begun and cleared svalue.
            assert svalue != null : "Can be called only once";
    		return new AppendXQueryStreamReader(this);
    	} else {
    		return super.getStreamReader();
    	}
    }

	
	/**
	 * {@inheritDoc}
	 */
	public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
		SItem item = nextItem();
		if (item == null) {
			return null;
		} else {
			return getXQueryStreamReader(item);
		}
	}

	
	
	XQueryStreamReader getXQueryStreamReader(final SItem item) throws XQueryException {
		if (item.item != null) {
			assert item.xsr == null;
			return new SaxonToXQueryStreamReader(item.item);
		} else {
			assert item.xsr != null;
			// A streaming subview gets its own subview reader instead of being
			// returned directly.
			final SXQueryStreamReader result = item.xsr;
			// A streaming subview is wrapped so the caller reads only this item's part of the
			// shared reader.
			if (result.isStreamingSubview()) {
				return new SItemSubSXQueryStreamReader(item, true);
			}
			return result;
		}

	}

	
	
	
	/**
	 * {@inheritDoc}
	 */
	public boolean hasNext() throws XQueryException {
		// Only one item is buffered, so repeated calls without next() do not consume further
		// items.
		if (nextUngroupedSequence == null) {
			SItem nextItem = nextItem();
			if (nextItem == null) {
				return false;
			} else {
				if (nextItem.xsr != null) {
					assert nextItem.item == null;
					nextUngroupedSequence = new SItemXTupleSequence(nextItem, isReferencedOnce);
				} else {
					assert nextItem.item != null;
					nextUngroupedSequence = new Sequence(Value.asValue(nextItem.item), isReferencedOnce);
				}
			}
		}
		return true;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Sequence next() {
		// This returns null if hasNext() was not called first or returned false.
		final Sequence result = nextUngroupedSequence;
		nextUngroupedSequence = null;
		return result;
	}

	
	
}
