/*
 * Represents a union of two operands held by LeftRightHandSideExpression. It adds only visitor
 * dispatch, its kind code and cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A UnionExpr.
 */
public class UnionExpr extends LeftRightHandSideExpression {
    	
    /**
     * UnionExpr Constructor.
     */
    public UnionExpr(Expression leftHandSide, Expression rightHandSide) {
        
        super(leftHandSide, rightHandSide);
        
    }

	/**
	 * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
	 */
	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
	
	/**
	 * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
	 */
	public int getExpressionKind() {
		return Expression.UNION_EXPR;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
	 */
	public Expression _cloneExpression(CloneContext context) throws XQueryException {
    	// The left side is cloned before the right, with the same context. The clone is then built
    	// from both copies and given the base properties.
    	Expression leftHandSide_cloned = getLeftHandSide()._cloneExpression(context);
    	Expression rightHandSide_cloned = getRightHandSide()._cloneExpression(context);

		UnionExpr cloneExpr = new UnionExpr(leftHandSide_cloned, rightHandSide_cloned);
		
		cloneCommonExpressionProperties(context, this, cloneExpr);
		
		return cloneExpr;
	}
}
