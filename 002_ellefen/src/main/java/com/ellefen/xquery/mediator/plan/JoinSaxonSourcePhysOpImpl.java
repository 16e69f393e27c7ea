/*
 * Pairs each tuple of one child operator with the result of an inner SaxonSourcePhysOpImpl. next
 * pulls a child tuple and binds its variables into the plan context. It then executes the inner
 * operator under those bindings and hands the tuple to the inner operator's next, whose result is
 * returned. So there is at most one output per child tuple, and a null from the child ends the
 * stream.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class JoinSaxonSourcePhysOpImpl extends PhysicalOperatorImpl implements
		OneChildPhysOp {
	private int[] childIndices;
	private PhysicalOperator child;
	private SaxonSourcePhysOpImpl saxonSourcePhysOpImpl;

	JoinSaxonSourcePhysOpImpl(int quantifier, PhysicalOperator child,
			int[] childIndices, ExpressionEvaluator evaluator,
			StaticContext parentCtx, ModuleStaticContext moduleCtx,
			StaticContext newCtx, ExecutionPlanImpl executionPlanImpl,
			FLWORExpr flwor, boolean doCopy) throws XQueryException {
		// The inner operator is built with quantifier 0; this operator's own quantifier is set on
		// the field below.
		this.saxonSourcePhysOpImpl = new SaxonSourcePhysOpImpl(0, evaluator,
				parentCtx, moduleCtx, newCtx, executionPlanImpl, flwor, doCopy);
		this.child = child;
		this.childIndices = childIndices;
		// The fields are set directly instead of through a super constructor. The width is the
		// child's variables plus the inner operator's.
		this.quantifier = quantifier;
		this.nrVariables = child.getVariablesSize()
				+ this.saxonSourcePhysOpImpl.nrVariables;
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (c != null);
		JoinContext jctx;

		if (ctx == null) {
			jctx = new JoinContext();
			jctx.leftChild = child.execute(c, ctx);
			// The inner context is cleared on every execute, on the first call as on later ones.
			jctx.rightChild = null;
		} else {
			jctx = (JoinContext) ctx;
			jctx.leftChild = child.execute(c, jctx.leftChild);
			jctx.rightChild = null;
		}
		return jctx;
	}

	public void accept(ExecutionPlanVisitor v) throws XQueryException {
		v.visit(this);
	}

	public PhysicalOperator getChild() {
		return child;
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);

		XTuple rv = child.next(context, ((JoinContext) ctx).leftChild);
		if (rv != null) {
			context.addXTupleBindings(rv, childIndices);

			JoinContext jctx = (JoinContext) ctx;
			PhysicalOperatorContext cright = jctx.rightChild;
			// The returned context is held only in a local variable, so jctx.rightChild stays null
			// and every call passes null to the inner execute.
			cright = saxonSourcePhysOpImpl.execute(context, cright);
			rv = saxonSourcePhysOpImpl.next(context, cright, rv, this);
		}
		return rv;
	}

	int[] getChildIndices() {
		return childIndices;
	}

	public SaxonSourcePhysOpImpl getSaxonSourcePhysOpImpl() {
		return saxonSourcePhysOpImpl;
	}

	class JoinContext implements PhysicalOperatorContext {
		protected PhysicalOperatorContext leftChild;
		protected PhysicalOperatorContext rightChild;
	}
}
