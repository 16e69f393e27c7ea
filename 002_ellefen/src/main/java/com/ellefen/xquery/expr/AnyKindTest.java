/*
 * Kind test that matches nodes of any kind and reports NodeKind.NODE from getNodeKind. It has no
 * state of its own, so cloning creates a new instance and copies the common expression properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AnyKindTest extends KindTest {
    
    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public byte getNodeKind() {
        return NodeKind.NODE;
    }

    public int getExpressionKind() {
        return Expression.ANY_KIND_TEST;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        AnyKindTest retValue = new AnyKindTest();
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
