/*
 * Extends each tuple from a single child operator with one more sequence. execute just starts the
 * child. next pulls one child tuple and binds its variables into the plan context at childIndices.
 * It then builds a TagSequence over this operator and that context, runs the occurrence check with
 * occurrence, typeName and loc, and adds the sequence to the tuple. A null from the child ends the
 * stream and is passed on unchanged.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.xtuple.TagSequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public class JoinLetTagPhysOpImpl extends PhysicalOperatorImpl implements
		OneChildPhysOp, TagPhysOp {
	public ExpressionToXQueryStreamReader xqsr;
	public int[] indices;
	private int tagExpressionIndex;
	private PhysicalOperator child;
	private int[] childIndices;
	private String name;
	private boolean isReferencedOnce;
	private final int occurrence;
	private final String typeName;
	private final MappedExpressionLocation loc;

	JoinLetTagPhysOpImpl(String name, int quantifier,
			ExecutionPlanImpl executionPlanImpl,
			ExpressionToXQueryStreamReader xqsr,
			int tagExpressionIndex, PhysicalOperator child, int[] childIndices,
			boolean isReferencedOnce, int occurrence, String typeName,
			MappedExpressionLocation loc) throws XQueryException {
		// The output carries every child variable plus one slot for the sequence this operator
		// adds, so a child with 3 variables gives 4.
		super(quantifier, child.getVariablesSize() + 1);
		this.name = name;
		this.xqsr = xqsr;
		// Plan positions of the variables the stream reader reports as external, resolved once
		// when the operator is built.
		this.indices = executionPlanImpl
				.getIndicesOfVariables(xqsr.getExternalVariables());
		this.tagExpressionIndex = tagExpressionIndex;
		this.child = child;
		this.childIndices = childIndices;
		this.isReferencedOnce = isReferencedOnce;
		this.occurrence = occurrence;
		this.typeName = typeName;
		this.loc = loc;
	}

	public int[] getIndices() {
		return indices;
	}

	public ExpressionToXQueryStreamReader getXQueryStreamReader() {
		return xqsr;
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (c != null);
		return child.execute(c, ctx);
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);
		XTuple xtuple = child.next(context, ctx);
		if (xtuple != null) {
			// The bindings go into the context before the TagSequence is built, because the
			// sequence is given the context, not the tuple.
			context.addXTupleBindings(xtuple, childIndices);

			TagSequence seq = new TagSequence(this, context, isReferencedOnce);
			Utils.checkOccurrence(occurrence, seq, typeName, loc);
			// The tuple object the child returned is extended and passed on; this operator makes
			// no copy.
			xtuple.addSequence(seq, this);
		}
		return xtuple;
	}

	public void accept(ExecutionPlanVisitor v) throws XQueryException {
		v.visit(this);
	}

	public PhysicalOperator getChild() {
		return child;
	}

	public int[] getChildIndices() {
		return childIndices;
	}

	public int getExpressionIndex() {
		return tagExpressionIndex;
	}

	public String getName() {
		return name;
	}
}
