package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * Pull protocol: execute() returns the run context, and next() is then called with that same
 * context until it returns null.
 */
public interface PhysicalOperator
{
    //producer of XTuple
    public PhysicalOperatorContext execute(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException;

    //Returns the next section of the XTuple
    public XTuple next(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException;

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException;

    public void prepareForExecution(ExecutionContext executionContext) throws XQueryException;

    /**
     * Number of variable columns in each tuple this operator produces.
     */
    public int getVariablesSize();

    public int getQuantifier();

    //This mapping provides colnames for the debug output
    public void setIndexToVariableNames(Map indexToVariableNames);

    //This mapping provides colnames for the debug output
    public Map getIndexToVariableNames();
}
