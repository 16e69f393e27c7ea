/*
 * Represents an item type that has no fields of its own. Cloning therefore builds a fresh instance
 * and copies only the common properties kept by the Expression base class.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AnyItemType extends Expression {

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.ANY_ITEM_TYPE;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        AnyItemType retValue = new AnyItemType();
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
