/*
 * Filters the child's tuples: each tuple the child yields is bound into the plan context's
 * variables through childIndices, the boolean expression registered under filterIndex is evaluated
 * on those bindings, and the first tuple that passes is returned. Rejected tuples are released.
 * execute only delegates to the child, so the child and this operator share one context object.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class SelectPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
    private PhysicalOperator child;
    private int filterIndex;
    // maps column idx in local input tuple with row in outer input tuple
    private int[] childIndices;

    SelectPhysOpImpl(int filterIndex, PhysicalOperator child,
            int[] op1OperandIndices) throws XQueryException {
        super(child.getQuantifier(), child.getVariablesSize());
        // One outer index per child column, because addXTupleBindings maps each column of the
        // input tuple through this array.
        assert (child.getVariablesSize() == op1OperandIndices.length);
        this.child = child;
        this.childIndices = op1OperandIndices;
        this.filterIndex = filterIndex;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        return child.execute(planContext, context);
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException {
        assert (planContext != null);
        assert (context != null);
        assert (filterIndex != -1);

        // Keeps pulling until a tuple passes or the child returns null, so one call may consume
        // many child tuples.
        for (XTuple input = child.next(planContext, context); input != null; input = child
                .next(planContext, context)) {
            planContext.addXTupleBindings(input, childIndices);
            if (planContext.getExecutionContext().getExpressionEvaluator()
                    .evaluateBooleanExpression(filterIndex, planContext)) {
                // Relabels the passing tuple so its getOperator() reports this select rather than
                // the child.
                input.setOperator(this);
                return input;
            }
            // Only rejected tuples are released here; the returned one is left to the caller.
            input.release();
        }
        return null;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public PhysicalOperator getChild() {
        return child;
    }

    int getFilterIndex() {
        return filterIndex;
    }

    int[] getChildIndices() {
        return childIndices;
    }
}
