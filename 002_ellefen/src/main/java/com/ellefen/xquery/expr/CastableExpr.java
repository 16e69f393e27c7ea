package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Castable check that pairs an operand expression, kept in UnaryExpression, with a required
 * SingleType target. It has the same shape as CastExpr, but it reports CASTABLE_EXPR as its kind
 * and dispatches to the visitor's CastableExpr overload.
 */
public class CastableExpr extends UnaryExpression {

    private SingleType singleType;

    public CastableExpr(Expression expression_, SingleType singleType_) {
        super(expression_);
        setSingleType(singleType_);
    }

    public SingleType getSingleType() {
        return singleType;
    }

    public void setSingleType(SingleType value_) {
        assert(value_ != null);

        expressionPropertyChanged(singleType, value_);

        singleType = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.CASTABLE_EXPR;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression cloneExpression = getExpression()._cloneExpression(cloneContext);
        // The cast relies on the SingleType target's clone being a SingleType; the operand is
        // cloned first.
        SingleType cloneSingleType = (SingleType) singleType._cloneExpression(cloneContext);
        CastableExpr retValue = new CastableExpr(cloneExpression, cloneSingleType);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
