package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

/**
 * ExecutionPlan; an internal representation
 * of a query plan which is sufficient for executing a
 * single query
 */
public interface ExecutionPlan extends ClosableResource {

   /**
    * Execute the plan in the given <code>ExecutionContext</code>
    * returning a <code>PlanIterator</code>
    *
    * @param context The <code>ExecutionContext</code> to execute this query.
    * @return a <code>PlanIterator</code> containing the result.
    */
   PlanIterator executeQuery(ExecutionContext context) throws XQueryException;

}
