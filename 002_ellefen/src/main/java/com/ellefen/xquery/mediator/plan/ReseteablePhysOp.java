/*
 * Operators that can rewind using an existing context. ProductPhysOpImpl relies on this for its
 * right child.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

public interface ReseteablePhysOp extends PhysicalOperator
{
	void reset(ExecutionPlanContext planContext,
               PhysicalOperatorContext operatorContext)
    throws XQueryException;
}
