/*
 * Represents a comma sequence of expressions as a single expression node. Its members live in the
 * ExpressionList managed by RequiredExpressionList, exposed here as the sequence. Zero members
 * make it empty and exactly one makes it a singleton.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Implementation of Expr which represents a sequence of 0 or more expressions.
 * <p>Implementation extends RequiredExpressionList.
 * @see RequiredExpressionList
 *
 */
public class Expr
        extends RequiredExpressionList {

    public Expr() {
        super();
    }

    public Expr(ExpressionList expressionList) {
        super(expressionList);
    }

    public ExpressionList getSequence() {
        return getExpressionList();
    }

    public boolean isEmpty() {
        return getSequence().size() == 0;
    }

    public boolean isSingleton() {
        return getSequence().size() == 1;
    }


    public void setSequence(ExpressionList expressionList) {
        setExpressionList(expressionList);
    }

    public void accept(ExpressionVisitor visitor)
            throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.EXPR;
    }

    public Expression _cloneExpression(CloneContext context)
            throws XQueryException {
        // Deep-clones the member list with the same context before wrapping it, so the copy and
        // this node share no member expressions.
        ExpressionList expressionList = getExpressionList().cloneExpressionList(context);
        Expr expr = new Expr(expressionList);
        cloneCommonExpressionProperties(context, this, expr);
        return expr;
    }
}
