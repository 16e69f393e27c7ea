package com.ellefen.xquery.mediator.plan;

/**
 * Interface of the physical operator with only one child (ReturnPhysOp, SelectPhysOp, etc)
 */
public interface OneChildPhysOp extends PhysicalOperator {
    /**
     * @return the physical operator this one depend on
     */
    PhysicalOperator getChild();
}
