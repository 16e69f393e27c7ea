/*
 * An operator that yields exactly one XTuple per execution. execute builds a fresh TagSequence
 * from this operator, the plan context and the referenced-once flag, wraps it in an XTuple and
 * stores it in a TagContext. next hands that tuple out once and then returns null. The indices of
 * the reader's external variables are resolved through the execution plan once, in the
 * constructor.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.TagSequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public class TagPhysOpImpl extends PhysicalOperatorImpl implements TagPhysOp
{
    private int[] indices;
    private ExpressionToXQueryStreamReader xqsr;
    protected int tagExpressionIndex;  
    private boolean isReferencedOnce;

    class TagContext implements PhysicalOperatorContext
    {
        private XTuple xtuple;
    }

    public TagPhysOpImpl(int resultBindingIndex, ExecutionPlanImpl executionPlan,
                         ExpressionToXQueryStreamReader xqsr, int tagExpressionIndex, boolean isReferencedOnce)
    {
        super(resultBindingIndex, 1);
        this.xqsr = xqsr;
        // These indices are computed once, and getIndices returns this same array on every call.
        indices = executionPlan.getIndicesOfVariables(xqsr.getExternalVariables());
        this.tagExpressionIndex = tagExpressionIndex;
        this.isReferencedOnce = isReferencedOnce;
    }

    public int[] getIndices() { return indices; }

    public ExpressionToXQueryStreamReader getXQueryStreamReader() { return xqsr; }

    public PhysicalOperatorContext execute(ExecutionPlanContext epcontext, PhysicalOperatorContext poContext) throws XQueryException
    {
        assert epcontext != null;
        TagContext context = (TagContext)poContext;
        // A context passed in is reused, so running execute again replaces any tuple that was not
        // yet taken.
        if (context == null)
            context = new TagContext();
        TagSequence sequence = new TagSequence(this, epcontext, isReferencedOnce);
        context.xtuple = new XTuple(sequence, this);
        return context;
    }

    public XTuple next(ExecutionPlanContext epcontext, PhysicalOperatorContext poContext) throws XQueryException
    {
        assert epcontext != null;
        assert poContext != null;
        TagContext context = (TagContext)poContext;
        XTuple ret = context.xtuple;
        // Clearing the slot makes the second call return null, which ends the one-tuple result
        // until execute runs again.
        context.xtuple = null;
        return ret;
    }

    public void accept(com.ellefen.xquery.mediator.plan.ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionIndex() {
        return tagExpressionIndex;
    }

}
