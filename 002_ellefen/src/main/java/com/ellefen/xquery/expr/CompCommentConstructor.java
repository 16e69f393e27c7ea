/*
 * Holds the single, required content expression of a computed comment constructor, with visitor
 * dispatch, a kind code and deep cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CompCommentConstructor extends Expression {
    private Expression expression;
    
    public CompCommentConstructor(Expression expression) {
        setExpression(expression);
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        // Unlike the attribute and element forms, content is required here; the assert runs only
        // when assertions are enabled.
        assert(expression != null);
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COMP_COMMENT_CONSTRUCTOR;
    }
    
    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        // The child is deep-copied through the shared clone context before the common properties
        // are copied onto the new node.
        CompCommentConstructor n = new CompCommentConstructor( expression._cloneExpression(ctx) );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
