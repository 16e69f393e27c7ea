/*
 * Leaf operator that holds one update expression together with the variable it targets. The
 * constructor passes both to the leaf base class and asserts that the expression is an insert,
 * delete, replace or rename expression.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

public class XUpdate extends XLeafOperator
{
    XUpdate(Expression expr, String targetVariable)
        throws XQueryException
    {
        super(expr, targetVariable);

        assert
            expr != null;

        // only update expressions are allowed here
        assert
            ((expr.getExpressionKind() == Expression.INSERT_EXPR) ||
             (expr.getExpressionKind() == Expression.DELETE_EXPR) ||
             (expr.getExpressionKind() == Expression.REPLACE_EXPR) ||
             (expr.getExpressionKind() == Expression.RENAME_EXPR));
    }

    public void accept(AlgebraVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

    public int getOperatorKind()
    {
        return XOperator.XUPDATE;
    }

    protected String getOperatorName()
    {
        return "XUpdate";
    }

    /**
     * Deep-clones the expression through cloneExpression and reuses the target name, so the new
     * operator passes the same kind check in its constructor before the common properties are
     * copied.
     */
    public XOperator cloneOperator()
        throws XQueryException
    {
        String newTargetVariable = getTargetVariable();
        Expression newExpression = getExpression().cloneExpression();
        XUpdate cloneOperator = new XUpdate(newExpression, newTargetVariable);
        cloneCommonProperaties(cloneOperator);
        return cloneOperator;
    }
}
