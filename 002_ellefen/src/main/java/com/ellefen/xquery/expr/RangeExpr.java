package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A range expression.
 * 
 * @see Expression
 */
public class RangeExpr extends LeftRightHandSideExpression
{

    // ---------------
    // CONSTRUCTORS

    /** 
     * Constructs an object with the given <em>leftHandSide</em> and <em>rightHandSide</em>.
     * 
     * @param	leftHandSide the left-hand side expression
     * @param	rightHandSide the right-hand side expression
     */
    public RangeExpr(Expression leftHandSide, Expression rightHandSide)
    {
        // Both sides are required; cloning dereferences each without a null check.
        super(leftHandSide, rightHandSide);
    }


    // --------------
    // ACCEPT METHOD

    /**
     * Accept a visitor.
     * 
     * @param	visitor the visitor
     * @throws	XQueryException if the visitor fails
     */
    public void accept(ExpressionVisitor visitor)
            throws XQueryException
    {
        visitor.visit(this);
    }

    
    // ----------------
    // EXPRESSION KIND

    /**
     * Returns the reified type of this expression.
     * 
     * @return	the expression kind of a <code>RangeExpr</code>
     */
    public int getExpressionKind()
    {
        return (Expression.RANGE_EXPR);
    }

    
    // ------------------
    // CLONE EXPRESSION

    /**
     * [<em>high-level method</em>] Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @param	context	the context for clone expression
     * @return	the clone expression
     * @throws	XQueryException if cloning fails
     */
    public Expression _cloneExpression(Expression.CloneContext context)
            throws XQueryException
    {
        // The left-hand side is always cloned before the right, since Java evaluates arguments
        // left to right.
        RangeExpr rangeExpr = new RangeExpr(this.getLeftHandSide()._cloneExpression(context), this.getRightHandSide()._cloneExpression(context));
        // Copies the properties common to all expressions; the clone is not placed under any
        // parent.
        this.cloneCommonExpressionProperties(context, this, rangeExpr);
        
        return (rangeExpr);
    }

}
