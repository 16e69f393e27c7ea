/*
 * Represents unary plus or minus applied to one operand, which UnaryExpression holds, with the
 * operator stored as one of two int codes. getOperatorAsString turns the code back into its
 * symbol. getExpressionDescriptionKey appends the code's offset from UNARY_PLUS to the parent's
 * key. Cloning clones the operand and rebuilds the node with the same operator code.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A UnaryExpr.
 */
public class UnaryExpr extends UnaryExpression {
    /**
     * The two codes are consecutive, so subtracting UNARY_PLUS maps them to 0 and 1 in the
     * description key.
     */
    public final static int UNARY_PLUS  =       800;  // +
    public final static int UNARY_MINUS =       801;  // -

	private int operator; 
    
    /**
     * UnaryExpr Constructor.
     */
    public UnaryExpr(int operator, Expression expr) {
        super(expr);
        setOperator(operator);
    }

    /**
     * Get the operator.
     * 
     * @return the operator
     */
	public int getOperator() {
	    return operator;
	}
    
    /**
     * Get the operator as a string.
     * 
     * @return the operator as a string
     */
    public String getOperatorAsString() {
        String retValue;
        
        switch(getOperator()) {
            case UNARY_PLUS:
                retValue = "+";
                break;
            case UNARY_MINUS:
                retValue = "-";
                break;
            default:
                // Reached only with assertions disabled and a code that setOperator would have
                // rejected; a placeholder string is returned instead of throwing.
                assert(false);
                retValue = "UnknownOperator";
        }
        
        return retValue;
    }
    
    /**
     * Set the operator.
     */
	public void setOperator(int operator) {
	    assert (operator == UNARY_PLUS || operator == UNARY_MINUS);
	
	    this.operator = operator;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
	 */
	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
	
    /**
     * Get the expression description key.
     *
     * @return String
     */
	protected String getExpressionDescriptionKey() {
	    String retValue = super.getExpressionDescriptionKey();
	    
	    // Example: for UNARY_MINUS, 801 - 800 gives the suffix "_1", so a parent key K becomes
	    // "K_1"; UNARY_PLUS gives "K_0".
	    retValue = new StringBuffer().append(retValue).append('_').append(Integer.toString(operator - UNARY_PLUS)).toString();
	    
		return retValue;
	}
	
	/**
	 * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
	 */
	public int getExpressionKind() {
		return Expression.UNARY_EXPR;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
	 */
	public Expression _cloneExpression(CloneContext context) throws XQueryException {
	    Expression expr_cloned = getExpression()._cloneExpression(context);
	    
		// The operator code is copied unchanged, so the clone passes the same setOperator
		// assertion.
		UnaryExpr cloneExpr = new UnaryExpr(operator, expr_cloned);
		
		cloneCommonExpressionProperties(context, this, cloneExpr);
		
		return cloneExpr;
	}
}
