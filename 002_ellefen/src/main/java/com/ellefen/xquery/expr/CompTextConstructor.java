/*
 * Holds the single, required content expression of a computed text constructor, with visitor
 * dispatch, a kind code and deep cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CompTextConstructor extends Expression {
    private Expression expression;
    
    public CompTextConstructor(Expression expression) {
        setExpression(expression);
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        // Content is required here; the check is an assert and runs only when assertions are
        // enabled.
        assert(expression != null);
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COMP_TEXT_CONSTRUCTOR;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The child is deep-copied before the common properties are carried over to the new node.
        CompTextConstructor n = new CompTextConstructor( expression._cloneExpression(ctx) );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

    
}
