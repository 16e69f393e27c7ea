package com.ellefen.xquery.extractor.algebra.nodes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that models any binary expression at the algebra level
 *
 */
public abstract class BinaryAlgebra extends BinaryOperator implements Relation
{
    /**
     * Creates a new binary algebra expression with the operands
     * @param leftOperand  Left operand
     * @param rightOperand Right operand
     */
    public BinaryAlgebra (Expression leftOperand, Expression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    /**
     * Creates a new expression that is the deep clone of this expression
     * @return a deep clone of this expression
     */
    protected synchronized Object clone (Map map) throws CloneNotSupportedException
    {
        // Adds nothing to BinaryOperator's clone, which already deep-clones both operands.
        return (BinaryAlgebra) super.clone(map);
    }

    /**
     * {@inheritDoc}
     */
    public Set visibleTableInstances ()
    {
        // Always null; relations that combine operands, such as BinOpOuterJoin, treat null as an
        // empty contribution.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    public Expression getFirstAttribute ()
    {
        // All attribute lookups read only the left operand; the right operand's attributes are
        // never exposed.
        return ((Relation) getLeftOperand()).getFirstAttribute();
    }

    /**
     * {@inheritDoc}
     */
    public List getAllAttributes ()
    {
        return ((Relation) getLeftOperand()).getAllAttributes();
    }

    /**
     * {@inheritDoc}
     */
    public Expression getAttribute (String name)
    {
        return ((Relation) getLeftOperand()).getAttribute(name);
    }

}
