/*
 * Defines a leaf algebra operator that holds an expression bound to one target variable and passes
 * both to the inherited leaf constructor. It hands itself to a visitor's XTag overload and clones
 * itself from a cloned expression under the same variable name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

public class XTag extends XLeafOperator {

    XTag(Expression expr, String targetVariable) throws XQueryException {
        super(expr, targetVariable);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getOperatorKind() {
        return XOperator.XTAG;
    }

    protected String getOperatorName() {
        return "XTag";
    }

    public XOperator cloneOperator() throws XQueryException {
        String var = getTargetVariable();
        Expression expr = getExpression().cloneExpression();

        XTag result = new XTag(expr, var);
        cloneCommonProperaties(result);

        cloneCommonProperties(result);

        return result;
    }
}
