/*
 * Implements the "some" test: computeValue pulls the child's tuples and returns true at the first
 * whose first column has a true effective boolean value, or false once the child runs out, so an
 * empty child gives false.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class SomeQuantifiedExpressionPhysOpImpl extends
        QuantifiedExpressionPhysOpImpl {
    SomeQuantifiedExpressionPhysOpImpl(ExecutionPlanImpl executionPlan,
            PhysicalOperator c, String name) {
        super(executionPlan, c, name);
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    protected boolean computeValue(ExecutionPlanContext planContext,
            QuantifiedExpressionContext context) throws XQueryException {
        while (true) {
            XTuple input = child.next(planContext, context.child);
            if (input == null)
                return false;
            // Returns early, leaving any remaining child tuples unread.
            if (input.getEffectiveBooleanValueAtIndex(0))
                return true;
        }
    }

}
