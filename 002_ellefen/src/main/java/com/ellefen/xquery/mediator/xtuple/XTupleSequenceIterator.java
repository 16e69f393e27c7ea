/*
 * Each call to next asks the operator for one XTuple and returns an ObjectValue over a Value
 * array. Slot 0 wraps the tuple and slots 1..n hold one key value each. A key is read from the
 * plan context when its global flag is set, otherwise from the tuple. current holds the last
 * result, or null once the operator is exhausted, and position counts the results returned.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

/*
 * This iterator converts each XTuple produced by a physical operator to
 * an ObjectValue holding an array with the XTuple itself followed by the
 * values of its sort keys. The XTuple is materialized if requested.
 */
class XTupleSequenceIterator implements SequenceIterator {
    
    /**
     * Parallel arrays of equal length n, one entry per sort key.
     */
    int[]              positionToSortKeys;
    boolean[]          sortKeyIsGlobal;
    PhysicalOperator   physOp;
    boolean            doMaterialize;
    ExecutionPlanContext  planContext;
    PhysicalOperatorContext physOpCtxt;
    ObjectValue        current;
    int                position;
    
    XTupleSequenceIterator(boolean[]          sortKeyIsGlobal,
						   int[]              positionToSortKeys,
						   PhysicalOperator   physOp,
						   ExecutionPlanContext  planContext,
                           PhysicalOperatorContext physOpContext,
						   boolean            doMaterialize) 
    {
		this.sortKeyIsGlobal     = sortKeyIsGlobal;
		this.positionToSortKeys  = positionToSortKeys;
		this.physOp              = physOp;
		this.planContext         = planContext;
		this.physOpCtxt          = physOpContext;
		this.doMaterialize       = doMaterialize;
		this.current             = null;
		this.position            = 0;
    }

    /*
     * Get the next XTuple together with its sort key values, or null when
     * the operator is exhausted.
     */
    public Item next() throws XPathException {
        // XQueryException from the operator or materialization is converted at the end, since this
        // method only declares XPathException.
        try {
            assert(physOpCtxt != null);
            XTuple tuple = physOp.next(planContext, physOpCtxt);
            // Null from the operator means exhaustion, so current is cleared and position stays
            // unchanged.
            if (tuple == null) {
                current = null;
                return current;
            }
            // Materialize the XTuple if requested
            if (doMaterialize) {
                // Every sequence in the tuple is materialized before the tuple is wrapped.
                tuple.materialize();
            }
			// Extract the sorting keys.
			int          x;
			int         length = positionToSortKeys.length;
			// With two sort keys the array has length 3: index 0 for the tuple, 1 and 2 for the
			// keys.
			Value[]  keyValues = new Value[length+1];
			// The first value is the Tuple
			keyValues[0] = new ObjectValue(tuple);
			for (x = 0; x < length; x++) {
				Value value;
				if (sortKeyIsGlobal[x]) {
					// The global variable's current value is read at this moment, so it pairs with
					// the tuple just fetched.
					value = planContext.getCurrentVariable(positionToSortKeys[x]).getValue();
				}
				else {
					value = tuple.getSequenceAtIndex(positionToSortKeys[x]).getValue();
				}
				if (value != null) {
					// A key must be empty or hold one item. Empty is stored as EmptySequence, and
					// a single item is stored as the value itself.
					SequenceIterator it = value.iterate(null);
					Item val = it.next();
					if (val == null) {
						keyValues[x+1] = (Value)EmptySequence.getInstance();
					}
					else {
						if (it.next() != null) {
							throw (new XPathException("XP0006: Atomization of order spec "
													  + "does not result in a single atomic value "
													  + "or empty sequence!"));
						}
						keyValues[x+1] = (Value)val;
					}
				}
				else {
					assert(false);
					keyValues[x+1] = null;
				}
			}
            current = new ObjectValue(keyValues);
            // Counts returned results only, so the first tuple gives position 1.
            position++;
            return current;
        }
        catch (XQueryException e) {
          // XPathException is rethrown as is, and any other XQueryException is wrapped in one.
          if (e instanceof XPathException) {
              throw (XPathException) e;
          }
          else {
              throw new XPathException(e);
          }
        }
    }
    
    public Item current() {
		return current;
    }
    
    public int position() {
		return position;
    }
    
    public SequenceIterator getAnother() throws XPathException {
        assert(false);
		return null;
    }

    public int getProperties() {
		return 0;
    }
    
    /**
     * Does nothing, and the physical operator is left open.
     */
    public void close() {
    }
    
}
