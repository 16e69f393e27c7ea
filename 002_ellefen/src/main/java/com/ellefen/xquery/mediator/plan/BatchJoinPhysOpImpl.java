package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.BatchJoinSequence;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class BatchJoinPhysOpImpl extends JoinPhysOpImpl {
	
	// The size of batch to optimize for.  The actual size of batch can be smaller.
	private int maxBatchSize;
	
	// batchIxInCurrent[9] = 5 -> the 10th batch index must be stored in the 6th PCVariable
	private int[] batchIxInCurrent;
	
	// batchIxInLeft[3] = 4 -> the 4th batch index is computed by the 5th index in left child
	private int[] batchIxInLeft;
	
	public class BatchJoinContext extends JoinContext {
		protected XTuple[] leftXTupleBatch;
		protected int nrXTuplesInBatch;
		protected long batchNr;				 // number of times the batch has been grabbed
		protected int bjPosition;			 // current position in BJ batch
		protected BatchJoinSequence[] bjSequences;
		
		BatchJoinContext(int batchSize) {
			super();
			// The array is allocated once per context and reused; nrXTuplesInBatch says how many
			// slots are valid.
			leftXTupleBatch = new XTuple[batchSize];
		}
		
		public long getBatchNr() {
			return this.batchNr;
		}

		public int getPosition() {
			return this.bjPosition;
		}

		/**
		 * Strip sequence at batch pos 0, assuming that the data is the same for all
		 * tuples in the batch.
		 **/
		public boolean stripSequenceForExtVarOptimization(int index) throws XQueryException {
			// Only valid at position 0 of a batch; stops at the first tuple that cannot be
			// stripped, leaving any earlier tuples already stripped.
			assert this.bjPosition == 0;
			
			for (int i=0; i<nrXTuplesInBatch; i++)
				if (! leftXTupleBatch[i].stripSequenceAtIndex(index))
					return false;
			return true;
		}
	}
			  
	BatchJoinPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild, int[] currentLeftIndices, int[] batchIxInCurrent, int[] batchIxInLeft, boolean isOuter, int batchSize) {
		super(leftChild, rightChild, currentLeftIndices, isOuter);
		this.batchIxInCurrent = batchIxInCurrent;
		this.batchIxInLeft = batchIxInLeft;
		
		// a batch size of <= 1 do not make sense, this is a regular join operator then
		assert(batchSize > 1);
		this.maxBatchSize = batchSize;
	}
	
	public void accept(ExecutionPlanVisitor visitor)
	throws XQueryException
	{
		visitor.visit(this);
	}

	/**
	 * Returns the sequence at inputRef of the left tuple at the given position
	 * in the current batch.
	 */
	public Sequence getSequence(PhysicalOperatorContext context, int inputRef, int index)
	throws XQueryException {
		// index must be below the number of tuples in the current batch; slots beyond it may hold
		// tuples from an earlier batch.
		return ((BatchJoinContext)context).leftXTupleBatch[index].getSequenceAtIndex(inputRef);
	}

	int getBatchSize() {
		return maxBatchSize;
	}

	int[] getBatchIxInCurrent() {
		return batchIxInCurrent;
	}
	
	protected JoinContext getNewJoinContext() {
		return new BatchJoinContext(maxBatchSize);
	}
	
	protected XTuple generateNextXTuple(ExecutionPlanContext epc, JoinContext context) throws XQueryException {
		BatchJoinContext jc = (BatchJoinContext)context;
		while (! jc.isDone) {
			// if current batch is empty then insert a new batch of left items
			if (jc.nrXTuplesInBatch == 0) {
				// fetch a batch from the left child
				boolean leftExhausted = fillBatch(epc, jc);
				// A partly filled final batch is still joined; only a batch with no tuples at all
				// ends the join.
				if (leftExhausted) {
					jc.isDone = true;
					return null;
				}
			
				// prepare for correct volcano movement
				jc.bjSequences = new BatchJoinSequence[batchIxInLeft.length];
				for (int i=0; i<batchIxInLeft.length; i++) {
					jc.bjSequences[i] = new BatchJoinSequence(this, jc, batchIxInLeft[i], jc.nrXTuplesInBatch);
					// Batch variables are bound before the right child executes, so it sees the
					// whole batch rather than one value.
					epc.setCurrentVariable(batchIxInCurrent[i], jc.bjSequences[i]);
				}
				
				// let the volcano engine take the very first sequence in this batch up to produce the first result
				jc.bjPosition = 0;
				jc.leftXTuple = jc.leftXTupleBatch[jc.bjPosition];
				epc.addXTupleBindings(jc.leftXTuple, currentLeftIndices);
				jc.rightChild = rightChild.execute(epc, jc.rightChild);
			}
			
			XTuple rightXTuple = rightChild.next(epc, jc.rightChild);
			if (rightXTuple == null) {
				// Right side exhausted for this left tuple: move to the next tuple in the batch.
				jc.bjPosition++;
				
				if (jc.bjPosition < jc.nrXTuplesInBatch) {
					for (int i=0; i<batchIxInLeft.length; i++) {
						// The same sequences are rebound; they read the current position from the
						// context.
						epc.setCurrentVariable(batchIxInCurrent[i], jc.bjSequences[i]);
					}
					
					// start iterating over next sequence in batch, we use the same BJ sequence, but the updated position
					jc.leftXTuple = jc.leftXTupleBatch[jc.bjPosition];
					epc.addXTupleBindings(jc.leftXTuple, currentLeftIndices);

					jc.rightChild = rightChild.execute(epc, jc.rightChild);
					
					// fetch the first element in the right child
					continue;	
				}

				// Resetting the count makes the next loop pass fetch a new batch, and batchNr
				// tells successive batches apart.
				jc.nrXTuplesInBatch = 0;
				jc.batchNr++;
				continue;
			}

			return constructResult(jc, rightXTuple);
		}
		return null;
	}
	
	/**
	 * Fill batch with next batch of input tuples from left child. The size of the batch
	 * is limited by <code>maxBatchSize</code>.
	 * 
	 * @param epc
	 * @param batchJC
	 * @return True when there are no more tuples from the left child.
	 * @throws XQueryException 
	 */
	private boolean fillBatch(ExecutionPlanContext epc, BatchJoinContext batchJC) throws XQueryException {
		boolean leftExhausted = true;
		
		XTuple leftXTuple = leftChild.next(epc, batchJC.leftChild);
		while (leftXTuple != null) {
			leftExhausted = false;
			
			// Materialize the tuple so it can be held in the batch
			leftXTuple.materialize();

			batchJC.leftXTupleBatch[batchJC.nrXTuplesInBatch] = leftXTuple;
			batchJC.nrXTuplesInBatch++;
			
			// The size check comes before the next fetch, so no left tuple is pulled and lost.
			// With maxBatchSize 3 and 7 left tuples, batches hold 3, 3 and 1, and the fourth call
			// returns true.
			if (batchJC.nrXTuplesInBatch >= this.maxBatchSize) {
				break;				
			}

			leftXTuple = leftChild.next(epc, batchJC.leftChild);
		}
		return leftExhausted;
	}
		
}
