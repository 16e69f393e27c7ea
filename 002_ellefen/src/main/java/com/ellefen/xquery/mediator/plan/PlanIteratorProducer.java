package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

/**
 * An operator whose results can also be read through a PlanIterator.
 */
public interface PlanIteratorProducer extends PhysicalOperator
{

    //Given the local resources, this method returns an iterator on the result
    public PlanIterator getPlanIterator(ExecutionPlanContext epc) throws XQueryException;
}
