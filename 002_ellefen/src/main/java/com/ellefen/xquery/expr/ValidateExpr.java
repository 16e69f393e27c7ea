/*
 * Represents a validate expression: one required operand plus a validation mode that is LAX,
 * STRICT or -1 when no mode is given. The constructor sets the mode first, then the operand, each
 * through a setter that asserts on its allowed values. getValidationModeAsString maps the mode to
 * its keyword and returns an empty string for -1. Cloning clones the operand and reuses the mode
 * unchanged.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A ValidateExpr.
 */
public class ValidateExpr extends Expression {
    public final static int LAX    =       2200;
    public final static int STRICT =       2201;
    
	/**
	 * -1 means no mode; it is both the initial value and one of the three values setValidationMode
	 * accepts.
	 */
	private int validationMode = -1;
	private Expression expression;
		
    /**
     * ValidateExpr Constructor.
     */
    public ValidateExpr(int validationMode, Expression expr) {
        setValidationMode(validationMode);
        setExpression(expr);
    }
	
    /**
     * Get the validationMode.
     * 
     * @return the validationMode
     */
    public int getValidationMode() {
        return validationMode;
    }
	
    /**
     * Get the validationMode as a string.
     * 
     * @return the validationMode as a string
     */
    public String getValidationModeAsString() {
        String retValue;
        
        switch(getValidationMode()) {
            case -1:
                retValue = "";
                break;
            case LAX:
                retValue = "lax";
                break;
            case STRICT:
                retValue = "strict";
                break;
            default:
                // Reached only with assertions disabled and a mode outside LAX, STRICT and -1.
                assert(false);
                retValue = "UnknownValidationMode";
        }
        
        return retValue;
    }

    /**
     * Set the validationMode.
     *
     * @param validationMode The validationMode
     */
    public void setValidationMode(int validationMode) {
        assert(validationMode == LAX || validationMode == STRICT || validationMode == -1);
        
        // Unlike setExpression, a mode change is not passed to expressionPropertyChanged.
        this.validationMode = validationMode;
    }

    /**
     * Get the expression.
     * 
     * @return the expression
     */
    public Expression getExpression() {
        return expression;
    }
	
    /**
     * Set the expression.
     *
     * @param expression The expression
     */
    public void setExpression(Expression expression) {
        assert(expression != null);
        
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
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
		return Expression.VALIDATE_EXPR;
	}

	/**
	 * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
	 */
	public Expression _cloneExpression(CloneContext context) throws XQueryException {
	    // The mode is an int and needs no cloning; only the operand subtree is copied.
	    Expression expression_cloned = expression._cloneExpression(context);
	    
	    ValidateExpr cloneExpr = new ValidateExpr(validationMode, expression_cloned);
		
		cloneCommonExpressionProperties(context, this, cloneExpr);
		
		return cloneExpr;
	}
}
