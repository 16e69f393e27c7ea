package com.ellefen.xquery.expr;

/**
 * A UnaryExpression.
 */
abstract public class UnaryExpression extends Expression {
    /**
     * Holds the single required operand. It is never null after construction, because the
     * constructor uses the asserting setter.
     */
    private Expression expression;
	
    /**
     * UnaryExpression Constructor.
     * @param   <code>expression</code> A unary expression
     */
    public UnaryExpression(Expression expression) {
        setExpression(expression);
    }
    
    /**
     * Get the expression.
     * 
     * @return Expression The expression
     */
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Set the expression.
     * 
     * @param   <code>expression</code> A unary expression
     */
    public void setExpression(Expression expression) {
        assert(expression != null);
        
        // Both old and new values are reported before the field changes.
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }

}
