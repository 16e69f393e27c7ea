/*
 * Narrows each tuple from the child to the variables at the given indices, so the result width
 * equals projectIndices.length. It adds no state of its own: execute returns the child's context
 * unchanged, and next passes that same context to the child. It then calls projectVariables on the
 * child's tuple and returns that tuple rather than a new one.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class ProjectPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp
{
    ProjectPhysOpImpl(int[] projectIndices, PhysicalOperator child)
    {
        super(child.getQuantifier(), projectIndices.length);

        this.child = child;
        this.projectIndices = projectIndices;
    }

    ProjectPhysOpImpl(int index, PhysicalOperator child)
    {
        super(child.getQuantifier(), 1);

        assert(index >= 0 );
        assert(child.getVariablesSize() >= index);

        this.child = child;
        projectIndices = new int[1];
        projectIndices[0] = index;
    }

    int[] getProjectIndices()
    {
        return projectIndices;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);

        // The operator shares its child's context, so the context a caller holds for this operator
        // is the child's own.
        return child.execute(planContext, operatorContext);
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert(planContext != null);

        XTuple xTuple = child.next(planContext, operatorContext);

        if (xTuple == null)
            return null;

        xTuple.projectVariables(projectIndices, this);

        return xTuple;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public PhysicalOperator getChild()
    {
        return child;
    }

    /** Object of the child */
    private PhysicalOperator child;

    /** Array of indices to project from the input tuple */
    private int projectIndices[];
}
