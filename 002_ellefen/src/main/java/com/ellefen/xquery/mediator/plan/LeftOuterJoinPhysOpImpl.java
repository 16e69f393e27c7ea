/*
 * Left outer join of two child operators, built as a nested loop. For each left tuple, its
 * bindings go into the plan context and the right child is re-executed. Each right tuple then
 * yields a fresh copy of the left tuple with the right one appended. A left tuple that gets no
 * right tuple at all is returned once with null appended. Example: left A and B, right yields r1
 * under A and nothing under B, giving A+r1 then B+null.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class LeftOuterJoinPhysOpImpl extends PhysicalOperatorImpl implements
		TwoChildrenPhysOp {
	private PhysicalOperator leftChild;
	private int[] currentLeftIndices;
	private PhysicalOperator rightChild;

	LeftOuterJoinPhysOpImpl(int quantifier,
			ExecutionPlanImpl executionPlanImpl, PhysicalOperator leftChild,
			PhysicalOperator rightChild, int[] currentLeftIndices) {

		super(quantifier, leftChild.getVariablesSize()
				+ rightChild.getVariablesSize());

		assert (leftChild.getVariablesSize() == currentLeftIndices.length);
		this.leftChild = leftChild;
		this.currentLeftIndices = currentLeftIndices;
		this.rightChild = rightChild;
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);

		LeftOuterJoinContext jctx = (LeftOuterJoinContext) ctx;

		if (jctx.isDone) {
			return null;
		}

		return generateNextXTuple(context, jctx);
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (c != null);

		LeftOuterJoinContext jctx = (LeftOuterJoinContext) ctx;

		if (jctx == null) {
			jctx = new LeftOuterJoinContext();
		} else {
			jctx.leftXTuple = null;
			// Dropping the right context makes the first right execute of this run start from
			// null.
			jctx.rightChild = null;
		}

		jctx.isDone = false;
		jctx.leftChild = leftChild.execute(c, jctx.leftChild);

		return jctx;
	}

	public void accept(ExecutionPlanVisitor v) throws XQueryException {
		v.visit(this);
	}

	public PhysicalOperator getLeftChild() {
		return leftChild;
	}

	public PhysicalOperator getRightChild() {
		return rightChild;
	}

	int[] getCurrentLeftIndices() {
		return currentLeftIndices;
	}

	private XTuple generateNextXTuple(ExecutionPlanContext context,
			LeftOuterJoinContext jctx) throws XQueryException {
		while (!jctx.isDone) {
			if (jctx.leftXTuple == null) {
				jctx.leftXTuple = leftChild.next(context, jctx.leftChild);

				if (jctx.leftXTuple == null) {
					jctx.isDone = true;
					return null;
				}

				context.addXTupleBindings(jctx.leftXTuple, currentLeftIndices);

				jctx.rightChild = rightChild.execute(context, jctx.rightChild);
				// No right tuple has been paired with this left tuple yet; the flag is cleared as
				// soon as one is.
				jctx.isSpecialOJ = true; /* left indices have changed */
			}

			XTuple rightXTuple = rightChild.next(context, jctx.rightChild);
			if (rightXTuple != null) {
				// Each match gets its own copy, because the same left tuple may still be paired
				// with more right tuples.
				XTuple xtuple = new XTuple(jctx.leftXTuple);
				xtuple.append(rightXTuple, this);
				jctx.isSpecialOJ = false;
				return xtuple;
			}

			/*
			 * special OJ: left + null. Happens when rightChild was empty from
			 * the beginning
			 */
			if (jctx.isSpecialOJ) {
				jctx.isSpecialOJ = false;
				// No copy here: the left tuple itself receives the null and is then released, as
				// no later pass uses it.
				XTuple xtuple = jctx.leftXTuple;
				xtuple.append(null, this);
				jctx.leftXTuple = null;
				return xtuple;
			}

			// The right side is exhausted after at least one match, so the loop moves on to the
			// next left tuple.
			jctx.leftXTuple = null;
		}

		return null;
	}

	/**
	 * isDone starts true, so next returns null until execute has run.
	 */
	class LeftOuterJoinContext implements PhysicalOperatorContext {
		private boolean isDone;
		private XTuple leftXTuple;
		private PhysicalOperatorContext leftChild;
		private PhysicalOperatorContext rightChild;
		private boolean isSpecialOJ;

		LeftOuterJoinContext() {
			this.isDone = true;
		}
	}
}
