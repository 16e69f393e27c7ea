/*
 * Base for operators with exactly one child. It asserts the child is non-null on construction and
 * replacement, and leaves each subclass to recompute its variables from the given flags.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

abstract class XUnaryOperator extends XOperator
{
    /** 
     * @supplierCardinality 1 
     */
    private XOperator child;

    protected XUnaryOperator(XOperator child)
    {
        assert
            child != null;
        this.child = child;
    }

    public XOperator getChild()
    {
        return child;
    }

    void setChild(XOperator newChild)
    {
        assert
            newChild != null;
        child = newChild;
    }

    abstract void calculateVariables(RecalculateVariablesFlags flags)
        throws XQueryException;
}
