/*
 * Binds one variable by evaluating an expression, with no child operator. execute evaluates the
 * expression at functionIndex to a Sequence and runs the occurrence check. It then stores one
 * tuple holding that sequence in the context. next returns that tuple once and null afterwards.
 * Each execute computes the value again against the current plan context.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class LetEvaluateExpressionPhysOpImpl extends PhysicalOperatorImpl {
	private int functionIndex;
	private String name;
	private boolean isReferencedOnce;
	private final int occurrence;
	private final String typeName;
	private final MappedExpressionLocation loc;

	LetEvaluateExpressionPhysOpImpl(String name, int quantifier,
			ExecutionPlanImpl executionPlanImpl, int functionIndex,
			boolean isReferencedOnce, int occurrence, String typeName,
			MappedExpressionLocation loc) throws XQueryException {
		// Produces exactly one variable.
		super(quantifier, 1);
		this.name = name;
		this.functionIndex = functionIndex;
		this.isReferencedOnce = isReferencedOnce;
		this.occurrence = occurrence;
		this.typeName = typeName;
		this.loc = loc;
	}

	int getFunctionIndex() {
		return functionIndex;
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		// A functionIndex of -1 is rejected here.
		assert (functionIndex != -1);
		assert (c != null);

		LetEvaluateExpressionContext letCtx = (LetEvaluateExpressionContext) ctx;

		if (letCtx == null) {
			letCtx = new LetEvaluateExpressionContext();
		}

		Sequence seq = c.getExecutionContext().getExpressionEvaluator()
				.evaluateExpressionToSequence(functionIndex, c, isReferencedOnce);
		Utils.checkOccurrence(occurrence, seq, typeName, loc);

		letCtx.xtuple = new XTuple(seq, this);
		return letCtx;
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);

		LetEvaluateExpressionContext c = (LetEvaluateExpressionContext) ctx;
		XTuple rv = c.xtuple;
		// Clearing the slot makes the second call return null, which ends the one-tuple stream.
		c.xtuple = null;
		return rv;
	}

	public void accept(ExecutionPlanVisitor v) throws XQueryException {
		v.visit(this);
	}

	public String getName() {
		return name;
	}

	class LetEvaluateExpressionContext implements PhysicalOperatorContext {
		private XTuple xtuple;
	}
}
