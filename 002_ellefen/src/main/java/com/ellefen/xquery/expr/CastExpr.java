/*
 * Cast of an operand expression, held by UnaryExpression, to a required SingleType target. The
 * setter asserts the target is not null and notifies expressionPropertyChanged. Cloning
 * deep-clones the operand and then the target, casts the target clone back to SingleType, builds
 * the new node and copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CastExpr extends UnaryExpression {

    private SingleType singleType;

    public CastExpr(Expression expression_, SingleType singleType_) {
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
        return Expression.CAST_EXPR;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression cloneExpression = getExpression()._cloneExpression(cloneContext);
        SingleType cloneSingleType = (SingleType) singleType._cloneExpression(cloneContext);
        CastExpr retValue = new CastExpr(cloneExpression, cloneSingleType);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
