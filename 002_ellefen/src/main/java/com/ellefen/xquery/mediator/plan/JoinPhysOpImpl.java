/*
 * Nested-loop join of two child operators. execute restarts only the left side. Each call to next
 * resumes where the last one stopped, keeping the current left tuple in a JoinContext. For every
 * left tuple, the left bindings go into the plan context and then the right child is re-executed,
 * so the right side runs under them. Every right tuple is paired with the left one; with a filter,
 * only pairs for which the boolean expression at filterIndex is true are kept. Each pair is joined
 * by appending the right tuple to the left.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class JoinPhysOpImpl extends PhysicalOperatorImpl implements TwoChildrenPhysOp {
	protected PhysicalOperator leftChild;
	protected int[] currentLeftIndices;
	protected PhysicalOperator rightChild;
	protected int[] currentRightIndices;
	protected boolean doCopyLeft;
	private boolean doFilter;
	private int filterIndex;

	/**
	 * false means the filter is empty (or of the type TRUE) internal phys op
	 * constructor for when we have no filter
	 */
	JoinPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild,
			int[] currentLeftIndices, boolean doCopyLeft) {
		// The quantifier comes from the right child, and the width is the sum of both sides: 2
		// left and 3 right variables give 5.
		super(rightChild.getQuantifier(), leftChild.getVariablesSize()
				+ rightChild.getVariablesSize());
		assert (leftChild.getVariablesSize() == currentLeftIndices.length);
		this.leftChild = leftChild;
		this.currentLeftIndices = currentLeftIndices;
		this.rightChild = rightChild;
		this.doCopyLeft = doCopyLeft;
		this.doFilter = false;
	}

	/**
	 * true means the filter is not empty internal phys op constructor for when
	 * we have a filter
	 */
	JoinPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild,
			int[] currentLeftIndices, int[] currentRightIndices,
			boolean doCopyLeft, int filterIndex) {
		// Reuses the unfiltered setup, then turns filtering on. currentRightIndices is set only
		// here, and generateNextXTuple reads it only when doFilter is true.
		this(leftChild, rightChild, currentLeftIndices, doCopyLeft);
		this.currentRightIndices = currentRightIndices;
		this.filterIndex = filterIndex;
		this.doFilter = true;
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);

		JoinContext jctx = (JoinContext) ctx;

		if (jctx.isDone) {
			return null;
		}

		return generateNextXTuple(context, jctx);
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (c != null);

		JoinContext jctx = (JoinContext) ctx;

		// A first call creates the context. Later calls keep the child contexts for reuse but drop
		// any left tuple that was only partly consumed.
		if (jctx == null) {
			jctx = getNewJoinContext();
		} else {
			jctx.leftXTuple = null;
		}

		jctx.leftChild = leftChild.execute(c, jctx.leftChild);

		jctx.isDone = false;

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

	boolean hasFilter() {
		return doFilter;
	}

	int[] getLeftChildIndices() {
		return currentLeftIndices;
	}

	int[] getRightChildIndices() {
		return currentRightIndices;
	}

	int getFilterIndex() {
		return filterIndex;
	}

	protected JoinContext getNewJoinContext() {
		return new JoinContext();
	}

	/**
	 * Loops until a pair is found or the left side runs out. A left tuple stays in jctx across
	 * calls, so its remaining right tuples are returned by later calls.
	 */
	protected XTuple generateNextXTuple(ExecutionPlanContext context,
			JoinContext jctx) throws XQueryException {
		while (!jctx.isDone) {
			if (jctx.leftXTuple == null) {
				jctx.leftXTuple = leftChild.next(context, jctx.leftChild);

				if (jctx.leftXTuple == null) {
					jctx.isDone = true;
					return null;
				}

				context.addXTupleBindings(jctx.leftXTuple, currentLeftIndices);
				// The right side is re-executed for each new left tuple, after that tuple's
				// bindings are in place.
				jctx.rightChild = rightChild.execute(context, jctx.rightChild);
			}

			XTuple rightXTuple = rightChild.next(context, jctx.rightChild);

			if (doFilter) {
				while (rightXTuple != null) {
					// The right bindings are added before the filter runs, so the expression sees
					// both sides.
					context.addXTupleBindings(rightXTuple, currentRightIndices);
					if (context.getExecutionContext().getExpressionEvaluator()
							.evaluateBooleanExpression(filterIndex, context)) {
						return constructResult(jctx, rightXTuple);
					}
					rightXTuple = rightChild.next(context, jctx.rightChild);
				}
			} else {
				if (rightXTuple != null) {
					return constructResult(jctx, rightXTuple);
				}
			}

			// The right side is exhausted for this left tuple, so it is cleared and the next pass
			// fetches a new one.
			jctx.leftXTuple = null;
		}

		return null;
	}

	protected XTuple constructResult(JoinContext jctx, XTuple rightXTuple)
			throws XQueryException {
		XTuple xtuple;
		// Without copying, the left tuple object itself is extended and returned.
		if (doCopyLeft)
			xtuple = new XTuple(jctx.leftXTuple);
		else
			xtuple = jctx.leftXTuple;

		xtuple.append(rightXTuple, this);
		return xtuple;
	}

	/**
	 * Per-run state. isDone starts true, so next returns null until execute has run.
	 */
	class JoinContext implements PhysicalOperatorContext {
		protected boolean isDone;
		protected XTuple leftXTuple;
		protected PhysicalOperatorContext leftChild;
		protected PhysicalOperatorContext rightChild;

		JoinContext() {
			this.isDone = true;
		}
	}
}
