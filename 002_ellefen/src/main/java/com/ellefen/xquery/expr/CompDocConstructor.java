/*
 * Holds the single, required content expression of a computed document constructor, with visitor
 * dispatch, a kind code and deep cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CompDocConstructor extends Expression {
    private Expression expression;
    
    public CompDocConstructor(Expression expression) {
        setExpression(expression);
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        // Content is required for this constructor; the null check is an assert and runs only when
        // assertions are enabled.
        assert(expression != null);
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COMP_DOC_CONSTRUCTOR;
    }
    
    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The content is cloned first so that the new node is built around its own copy of the
        // child, not the original.
        CompDocConstructor n = new CompDocConstructor( expression._cloneExpression(ctx) );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }
    
}
