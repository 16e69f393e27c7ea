package com.ellefen.xquery.extractor.algebra.nodes;

import java.util.Map;

/**
 * An abstract class for expressions composed with two operands
 *
 */
public abstract class BinaryOperator extends Expression
{
    /** Left operand  */
    protected Expression _leftOperand;

    /** Right operand  */
    protected Expression _rightOperand;

    /**
     * Creates a new binary expression with the specified parts
     * @param leftOperand  Left operand
     * @param rightOperand Right operand
     */
    public BinaryOperator (Expression leftOperand, Expression rightOperand)
    {
        setLeftOperand(leftOperand);
        setRightOperand(rightOperand);
    }

    /**
     * Creates a new expression that is the deep clone of this expression
     * @return a deep clone of this expression
     */
    protected synchronized Object clone (Map map) throws CloneNotSupportedException {
        BinaryOperator cln =  (BinaryOperator) super.clone(map);
        // Both operands are cloned with the same map, and the setters reparent the copies to the
        // clone.
        cln.setLeftOperand((Expression) getLeftOperand().clone(map));
        cln.setRightOperand((Expression) getRightOperand().clone(map));
        return cln;
    }

    //****            Property accessor methods ****************

    /**
     * Returns the left operand of the binary expression.
     */
    public Expression getLeftOperand ()
    {
        return _leftOperand;
    }

    /**
     * Returns the right operand of the binary expression.
     */
    public Expression getRightOperand ()
    {
        return _rightOperand;
    }

    /**
     * The setter corresponding to the leftOperand property.
     */
    public void setLeftOperand (Expression op)
    {
        // Both checks run only with assertions enabled. The setters always use isValidOperand,
        // never the left- or right-specific variants.
        assert null != op;
        assert isValidOperand(op)
                    : getClassName()+" Invalid operand"+op;

        _leftOperand = op;
        // Keeps the father link in step, so later replaceChild calls on the parent can find this
        // node.
        _leftOperand.setFather(this);
    }

    /**
     * The setter corresponding to the rightOperand property.
     */
    public void setRightOperand (Expression op)
    {
        assert null != op;
        assert isValidOperand(op)
                    : getClassName()+" Invalid operand"+op;

         _rightOperand = op;
        _rightOperand.setFather(this);
    }

    /**
     * Replaces the child oldChild in this expressions with newChild.
     * The method returns true if oldChild is replaced, else returns
     * false.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean childReplaced = false;

        assert null != oldChild;
        assert null != newChild;

        // Compared by identity, and the left operand is checked first. If one object is both
        // operands, only the left is replaced.
        if ( getLeftOperand() == oldChild) {
            setLeftOperand(newChild);
            childReplaced = true;
        } else if ( getRightOperand() == oldChild) {
            setRightOperand(newChild);
            childReplaced = true;
        }

        return childReplaced;
    }

    /**
     * To be overridden by subclasses
     */
    public abstract boolean isValidOperand (Expression expr);

    /**
     * To be overridden by subclasses
     */
    public boolean isValidLeftOperand (Expression expr)
    {
        // Defaults to the same rule for both sides; override this to make the two sides differ.
        return isValidOperand (expr);
    }

    /**
     * To be overridden by subclasses
     */
    public boolean isValidRightOperand (Expression expr)
    {
        return isValidOperand (expr);
    }

} // class BinaryOperator
