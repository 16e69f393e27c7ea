/*
 * Models a logical and-expression as a left and a right operand held by
 * LeftRightHandSideExpression. It dispatches to the visitor's AndExpr overload. Cloning clones
 * each side through the same context, builds a new AndExpr from the copies and then copies the
 * common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AndExpr extends LeftRightHandSideExpression {

    public AndExpr(Expression leftHandSide_, Expression rightHandSide_) {
        super(leftHandSide_, rightHandSide_);
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.AND_EXPR;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        AndExpr retValue = new AndExpr(getLeftHandSide()._cloneExpression(cloneContext), getRightHandSide()._cloneExpression(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
