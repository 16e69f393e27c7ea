/*
 * Finds the value of an "every" quantifier from the child operator's tuples: it reads them until
 * one has a false effective boolean value at index 0. If no tuple is false, including when there
 * are none at all, the result is true.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class EveryQuantifiedExpressionPhysOpImpl extends QuantifiedExpressionPhysOpImpl {
  EveryQuantifiedExpressionPhysOpImpl(ExecutionPlanImpl plan, 
				      PhysicalOperator child, 
				      String variable) {
    super(plan, child, variable);
  }

  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  protected boolean computeValue(ExecutionPlanContext executionPlanContext,
				 QuantifiedExpressionContext context)
    throws XQueryException {

    XTuple tuple;
    do {
      tuple = child.next(executionPlanContext, context.child);
      if (tuple == null)
	// reached the EOF
	return true;
    } while (tuple.getEffectiveBooleanValueAtIndex(0));
    return false;
  }
}
