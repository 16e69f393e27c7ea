/*
 * An operator that emits one XTuple per Sequence from the SequenceUngrouper of a source variable
 * in the current plan context. execute resets the operator's context. The first next call after
 * that fetches the ungrouper, later calls return tuples until it is exhausted, and from then on
 * next returns null until execute is called again.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class UngroupPhysOpImpl extends PhysicalOperatorImpl 
{
    private String name;
    private String ungroupedName;
    private int sourceVariableIndex;

    class UngroupContext implements PhysicalOperatorContext
    {
        private SequenceUngrouper sequenceUngrouper;
        /**
         * Once set, this stops next from fetching a new ungrouper, so an exhausted source is not
         * read a second time.
         */
        private boolean isDone;
    }

    UngroupPhysOpImpl(int resultBindingIndex, ExecutionPlanImpl executionPlan, int sourceVariableIndex, String name, String ungroupedName)
    {
        super(resultBindingIndex, 1);
        this.name = name;
        this.ungroupedName = ungroupedName;
        this.sourceVariableIndex = sourceVariableIndex;
        // The index is stored before this check, and a negative value is rejected only when
        // assertions are enabled.
        assert sourceVariableIndex >= 0;
    }

    public String getName() { return name; }
    public String getUngroupedName() { return ungroupedName; }

    public PhysicalOperatorContext execute(ExecutionPlanContext epcontext, PhysicalOperatorContext poContext) throws XQueryException
    {
        assert epcontext != null;
        UngroupContext context = (UngroupContext)poContext;
        if (context == null)
            context = new UngroupContext();
        // Resetting both fields lets a reused context start over.
        context.isDone = false;
        context.sequenceUngrouper = null;
        return context;
    }

    public XTuple next(ExecutionPlanContext epcontext, PhysicalOperatorContext poContext) throws XQueryException
    {
        assert epcontext != null;
        assert poContext != null;
        UngroupContext context = (UngroupContext)poContext;

        if (context.isDone)
            return null;

        // The ungrouper is read from the variable's value at the first next call, not when execute
        // runs.
        if (context.sequenceUngrouper == null)
            context.sequenceUngrouper = getNextSequenceUngrouper(epcontext, context);

        if (context.sequenceUngrouper.hasNext())
        {
            Sequence seq = context.sequenceUngrouper.next();
            return new XTuple(seq, this);
        }
        else
        {
            // Dropping the ungrouper and setting isDone makes every later call return null without
            // going back to the variable.
            context.sequenceUngrouper = null;
            context.isDone = true;
            return null;
        }
    }

    int getSourceVariableIndex() { return sourceVariableIndex; }

    /**
     * Subclasses can override this protected hook to pick the source; the default ignores the
     * context argument and reads the variable at sourceVariableIndex.
     */
    protected SequenceUngrouper getNextSequenceUngrouper(ExecutionPlanContext epcontext, UngroupContext context) throws XQueryException
    {
        return epcontext.getCurrentVariable(sourceVariableIndex).getSequenceUngrouper();
    }


    public void accept(com.ellefen.xquery.mediator.plan.ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

}
