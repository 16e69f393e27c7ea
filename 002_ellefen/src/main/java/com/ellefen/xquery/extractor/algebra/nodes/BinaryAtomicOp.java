package com.ellefen.xquery.extractor.algebra.nodes;

/**
 * The abstract class is used as base class for all the atomic binary operators.
 *
 */

public abstract class BinaryAtomicOp extends BinaryOperator
{
    /** The atomic operator */
    protected int _operator;

    /**
     * Creates a new binary atomic operator with the operands
     * without specifying the operator kind.
     * @param leftOperand  Left operand
     * @param rightOperand Right operand
     */
    public BinaryAtomicOp (Expression leftOperand, Expression rightOperand)
    {
        // The operator stays 0 here and is not checked by isValidOperator.
        super (leftOperand, rightOperand);
    }

    /**
     * Creates a new binary atomic operator with the operands
     * and the operator kind
     * @param operator		the operator kind
     * @param leftOperand  Left operand
     * @param rightOperand Right operand
     */
    public BinaryAtomicOp (int operator, Expression leftOperand, Expression rightOperand)
    {
        super (leftOperand, rightOperand);
        setOperator(operator);
    }

    //****            Property accessor methods ****************

    /**
     * Sets the operator property for this operator expression
     */
    public void setOperator (int op) {
        // The check runs only when assertions are enabled; otherwise any value is stored.
        assert isValidOperator(op);
        _operator = op;
    }

    /**
     * Returns the operator property for this operator expression.
     */
    public int getOperator ()
    {
        return _operator;
    }

    /**
     * To be overridden by subclasses.
     *
     *@param op		a certain operator
     */
    public abstract boolean isValidOperator (int op);

} // class BinaryAtomicOp
