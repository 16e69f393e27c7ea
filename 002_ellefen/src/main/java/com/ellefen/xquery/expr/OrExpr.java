package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an <code>OrExpr</code> expression.
 * 
 * @see Expression
 */
public class OrExpr extends LeftRightHandSideExpression
{

    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with the given <em>leftHandSide</em> and <em>rightHandSide</em>.
     * 
     * @param	leftHandSide the left-hand side expression
     * @param	rightHandSide the right-hand side expression
     */
    public OrExpr(Expression leftHandSide, Expression rightHandSide)
    {
        // Both sides are dereferenced when cloning, so neither may be null.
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
     * @return	the expression kind of an <code>OrExpr</code>
     */
    public int getExpressionKind()
    {
        return (Expression.OR_EXPR);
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
        // Java evaluates arguments left to right, so the left-hand side is always cloned before
        // the right, and both use the same context.
        OrExpr orExpr = new OrExpr(this.getLeftHandSide()._cloneExpression(context), this.getRightHandSide()._cloneExpression(context));
        // Copies the properties common to all expressions from this object onto the new one; the
        // clone is not attached to any parent.
        this.cloneCommonExpressionProperties(context, this, orExpr);
        
        return (orExpr);
    }

}
