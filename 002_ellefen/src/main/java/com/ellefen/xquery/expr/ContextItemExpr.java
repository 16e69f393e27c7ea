/*
 * Represents the context item expression; it has no fields, so cloning only creates a new instance
 * and copies the common expression properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ContextItemExpr extends Expression {
    
    public ContextItemExpr() {
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.CONTEXT_ITEM_EXPR;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        ContextItemExpr n = new ContextItemExpr();
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
