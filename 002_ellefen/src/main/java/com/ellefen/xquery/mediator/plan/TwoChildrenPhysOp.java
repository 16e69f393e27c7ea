/*
 * An operator contract that gives access to a left and a right child operator.
 */
package com.ellefen.xquery.mediator.plan;

public interface TwoChildrenPhysOp extends PhysicalOperator
{
    public PhysicalOperator getLeftChild();
    public PhysicalOperator getRightChild();
}
