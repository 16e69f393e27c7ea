/*
 * Flattens the single sequence carried by each child tuple into separate output tuples, each
 * holding one piece produced by that sequence's SequenceUngrouper. The context keeps the ungrouper
 * currently being drained. When the ungrouper runs out, next discards it and pulls the next child
 * tuple. When the child runs out, isDone ends the run until execute is called again.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class ReturnPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp
{
    class ReturnContext implements PhysicalOperatorContext
    {
        private PhysicalOperatorContext child;

        private SequenceUngrouper sequenceUngrouper;

        private boolean isDone;
    }

    ReturnPhysOpImpl(PhysicalOperator child)
    {
        super(child.getQuantifier(), 1);

        // Only index 0 is read from child tuples, so the child must supply exactly one variable.
        assert(child.getVariablesSize() == 1);

        this.child = child;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);

        ReturnContext returnContext = (ReturnContext) operatorContext;

        if (returnContext == null)
            returnContext = new ReturnContext();

        // Drops any ungrouper left over from an earlier run, so output restarts from the child's
        // first tuple.
        returnContext.sequenceUngrouper = null;
        returnContext.isDone = false;

        returnContext.child = child.execute(planContext, returnContext.child);

        return returnContext;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);
        assert(operatorContext != null);

        ReturnContext returnContext = (ReturnContext) operatorContext;

        // Example: if the first child tuple's ungrouper yields nothing and the second's yields two
        // pieces, the loop skips the first and returns two tuples from the second before asking
        // the child again.
        while (!returnContext.isDone)
        {
            if (returnContext.sequenceUngrouper == null)
                returnContext.sequenceUngrouper = getNextSequenceUngrouper(planContext,
                        returnContext);

            // isDone is set by getNextSequenceUngrouper when the child returns null, and it is
            // checked here before the ungrouper is dereferenced.
            if (returnContext.isDone)
            {
                returnContext.sequenceUngrouper = null;
                return null;
            }

            // now return one Item (wrapped inside a tuple)
            if (returnContext.sequenceUngrouper.hasNext())
            {
                Sequence theSequence = returnContext.sequenceUngrouper.next();

                return new XTuple(theSequence, this);
            }

            // The current sequence is exhausted, so the next loop iteration fetches a new child
            // tuple.
            returnContext.sequenceUngrouper = null;
        }

        return null;
    }

    public PhysicalOperator getChild()
    {
        return child;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    private SequenceUngrouper getNextSequenceUngrouper(
            ExecutionPlanContext planContext, ReturnContext returnContext)
            throws XQueryException
    {
        XTuple currentXTuple = child.next(planContext, returnContext.child);
        if (currentXTuple == null)
        {
            returnContext.isDone = true;
            return null;
        }

        return currentXTuple.getSequenceAtIndex(0).getSequenceUngrouper();
    }

    private PhysicalOperator child;
}
