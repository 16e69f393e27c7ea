/*
 * Produces a sequence's value by running an execution plan, but only once that value is first
 * iterated. Each plan tuple supplies one item from its first slot. Zero items give an empty
 * sequence and one item a singleton; two or more go into a growing array that every
 * CachingIterator shares, so a second pass replays cached items instead of rerunning the plan. The
 * sequence registers itself with the execution context as a closable resource, and the plan
 * context is closed once the plan is exhausted or close() is called.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

public class ExecutionPlanSequence extends Sequence implements ClosableResource {

	private ExecutionPlanImpl executionPlan;

	private ExecutionContext executionContext;

	private ExecutionPlanContext planContext;

	/**
	 * Shared buffer of items already pulled from the plan; only the first itemsSize entries are
	 * filled.
	 */
	private Item[] items;

	private int itemsSize;

	/**
	 * True between _materialize and the first getValue, meaning the plan may still hold unread
	 * items.
	 */
	private boolean lazy;

    /**
     * Checked against the result once, on the first iterate.
     */
    private int occurrence;
    private String typeName;
	protected final MappedExpressionLocation loc;

	public ExecutionPlanSequence(ExecutionContext executionContext, ExecutionPlanImpl executionPlan, boolean outsideIsEmpty, 
        int occurrenceRequired, String typeName, MappedExpressionLocation loc) {
		super(null, outsideIsEmpty);
		assert executionContext != null;
		assert executionPlan != null;
        
		this.executionPlan = executionPlan;
		this.executionContext = executionContext;
        this.occurrence = occurrenceRequired;
        this.typeName = typeName;
        this.loc = loc;
	}
	
	/**
	 * Releases the plan context and drops the value, so a later getValue rebuilds it through the
	 * superclass.
	 */
	public void close() throws XQueryException {
		_close();
		isReleased = false;
        value = null;
	}
	
	/**
	 * Safe to call repeatedly because planContext is nulled after the first close.
	 */
	private void _close() throws XQueryException {
		if (planContext != null) {
			planContext.close();
		}
		planContext = null;
	}
	
	/**
	 * When lazy, iterates to the end so every remaining item is pulled into the buffer and the
	 * plan context is closed. With three items, materializing reads two, and this loop pulls the
	 * third and then hits the end.
	 */
	public Value getValue() throws XQueryException {
		Value value;
		value = (this.value == null ? super.getValue() : this.value);
		if (lazy) {
			for (SequenceIterator it = value.iterate(); it.next() != null; ) {
				// consume all items so the value is fully materialized
			}
			lazy = false;
		}
		return value;
	}
	
	/**
	 * Returns the value without forcing the plan to completion.
	 */
	public Value getLazyValue() throws XQueryException {
		return super.getValue();
	}
	
	/**
	 * Creates the value without running the plan; execution starts on the first iterate().
	 */
	protected void _materialize() throws XQueryException {
		assert this.value == null;
		value = new SaxonValue();
		lazy = true;
	}
	
	/**
	 * Forces full materialization before ungrouping.
	 */
	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
		value = getValue();
		return super.getSequenceUngrouper();
	}
	
	/**
	 * Runs the plan at most once; later calls return early while a plan context exists.
	 */
	private void executePlan() throws XQueryException {
		if (planContext != null) {
			assert executionPlan != null;
			return;
		}
		
		checkReleased();
		
		// Registered before executing, so the context can close this sequence later.
		executionContext.addClosableResource(this);
		planContext = executionPlan.execute(executionContext);
	}
	
	/**
	 * Each tuple must carry exactly one item at index 0; returns null once the plan is exhausted.
	 */
	private Item getNextAsItem() throws XQueryException {
		assert executionPlan != null;
		XTuple tuple = executionPlan.next(planContext);
		if (tuple == null)
			return null;
		
		SequenceIterator iter = tuple.getSequenceIteratorAtIndex(0);
		Item result = iter.next();
		assert result != null;
		assert iter.next() == null;
		return result;
	}

	
	//----------------------
	///  Iterator
	//----------------------
	private class CachingIterator implements SequenceIterator {
		private Item current = null;
		private int position = 0;
		/**
		 * Index into the shared buffer; separate from position so each iterator replays from the
		 * start.
		 */
		private int cursor = 0;
		
		public Item current() {
			return current;
		}
		
		public int position() {
			return position;
		}
		
		public SequenceIterator getAnother() throws XPathException {
			return new CachingIterator();
		}
		
		public Item next() throws XPathException {
			// This iterator has caught up with the buffer, so it pulls from the plan unless the
			// plan is already closed.
			if (cursor == itemsSize) {
				if (planContext == null)
					current = null;
				else {
					try {
						current = getNextAsItem();
						if (current == null)
							_close();
						else { // Add one to the cache
							if (itemsSize == items.length) {
								Item[] old = items;
								int oldCapacity = items.length;
								// Grows by half plus one: 10 becomes 16, then 25.
								int newCapacity = oldCapacity * 3/2 + 1;
								items = new Item[newCapacity];
								System.arraycopy(old, 0, items, 0, oldCapacity);
							}
							items[itemsSize++] = current;
							// Keeps cursor equal to itemsSize so this iterator does not reread the
							// item it just added.
							++cursor;
							++position;
						}
					} catch (XQueryException e) {
						throw new XPathException(e.getMessage(), e);
					}
				}
			} else {
				current = items[cursor++];
				assert current != null;
				++position;
			}
			
			return current;
		}
		
		public int getProperties() {
			return 0;
		}
		
		/**
		 * Leaves the plan open; other iterators may still need items from it.
		 */
		public void close() {
			// do nothing
		}
		
	}

    //----------------------
    ///  Value
    //----------------------
    class SaxonValue extends Value {
        /**
         * The iterator returned by the first iterate; later calls hand out getAnother() from it.
         */
        private SequenceIterator bluePrintIterator = null;

        public SaxonValue() {
        }
    
	    public SequenceIterator iterate() throws XPathException {
            if (bluePrintIterator == null){
                try {
                    bluePrintIterator = materializeValue();
                    // Runs after the first two items have been read, once per value.
                    Utils.checkOccurrence(occurrence, ExecutionPlanSequence.this, typeName, loc);
                } catch (XQueryException ex) {
                    throw new XPathException(ex.getMessage(), ex);
                }
                assert(bluePrintIterator != null);
                return bluePrintIterator;
            } else {
                return bluePrintIterator.getAnother();
            }
        }
        
        private SequenceIterator materializeValue() throws XQueryException{
            executePlan();
        	// Reads up to two items to choose a representation: none gives the empty iterator, one
        	// gives a singleton, two or more start the buffer at capacity 10 with the rest pulled
        	// on demand.
        	Item item = getNextAsItem(); // see if no more Item
        	if (item == null) {
        		return EmptySequence.getInstance().iterate();
        	} else {
        		Item item2 = getNextAsItem(); 
        		if (item2 == null) {
        			return SingletonIterator.makeIterator(item);
        		} else {
        			items = new Item[10];
        			items[0] = item;
        			items[1] = item2;
        			itemsSize = 2;
                    // Starts at cursor 0, so it first returns the two buffered items and then
                    // reads on from the plan.
                    return new CachingIterator();
        		}
        	} 
        }
        
        public boolean isMultiValued() {
            return true;
        }
    }
    
	static Class classForName(String n) {
    	try {
    		return Class.forName(n);
    	} catch (ClassNotFoundException e) {
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    	}
    }


    static Class executionPlanSequenceClass;

}
