/*
 * Base for operators that produce one boolean result. After each execute, the first next calls the
 * subclass's computeValue, wraps the boolean in a one-variable tuple, and marks the context done,
 * so later calls return null until execute runs again. Subclasses reach the child operator's
 * context through qeContext.child. The context is created on the first execute and reused
 * afterward, with the child re-executed on its previous context each time.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

abstract class QuantifiedExpressionPhysOpImpl extends PhysicalOperatorImpl
{
    /** Context for this physical operator */
    protected class QuantifiedExpressionContext implements
            PhysicalOperatorContext
    {
        /** Context of the child operator */
        protected PhysicalOperatorContext child;

        /**
         * Starts true, so next before execute returns null.
         */
        protected boolean isDone = true;
    }

    QuantifiedExpressionPhysOpImpl(ExecutionPlanImpl execPlan,
            PhysicalOperator child, String satisfiesVariable)
    {
        // The output width is 1, matching the single result sequence built in next.
        super(0, 1);
        assert (execPlan != null);
        this.child = child;
        this.satisfiesVariable = satisfiesVariable;
    }

    public String getSatisfiesVariable()
    {
        return satisfiesVariable;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert (planContext != null);
        assert (operatorContext != null);

        QuantifiedExpressionContext qeContext = (QuantifiedExpressionContext) operatorContext;

        if (qeContext.isDone)
            return null;

        // The flag is set before computeValue, so even if that call throws, this run yields no
        // tuple.
        qeContext.isDone = true;

        Sequence result = new Sequence(computeValue(planContext, qeContext));

        return new XTuple(result, this);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert (planContext != null);

        QuantifiedExpressionContext qeContext = (QuantifiedExpressionContext) operatorContext;

        if (qeContext == null)
            qeContext = new QuantifiedExpressionContext();
        qeContext.isDone = false;

        PhysicalOperatorContext childContext = qeContext == null ? null
                : qeContext.child;

        // The child is re-executed with its earlier context when the context is being reused.
        qeContext.child = child.execute(planContext, childContext);

        return qeContext;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    PhysicalOperator getChild()
    {
        return child;
    }

    protected abstract boolean computeValue(ExecutionPlanContext planContext,
            QuantifiedExpressionContext qeContext) throws XQueryException;

    protected PhysicalOperator child;

    protected final String satisfiesVariable;
}
