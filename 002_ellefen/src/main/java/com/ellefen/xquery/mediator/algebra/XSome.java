/*
 * Quantify operator of the some kind: construction, with its target variable and expression, is
 * handled by XQuantify, and this class adds visitor dispatch, its kind constant, its printed form
 * and cloning.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

/**
*
* UNARY
**/
public class XSome extends XQuantify
{
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Creation
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /**
     * @param targetVariable Variable used to refer to the result
     *
     * @param expr Expression to be applied to the quantify op.
     * Must not be null.
     */
    XSome(String targetVariable, Expression expr)
        throws XQueryException
    {
        super(targetVariable, expr);
    }


    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Public methods from XOperator
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    public void accept(AlgebraVisitor visitor)
	throws XQueryException
    {
        // Calls the visit overload for XSome, so visitors can handle it apart from other quantify
        // operators.
        visitor.visit(this);
    }


    public int getOperatorKind()
    {
        return XOperator.XSOME;
    }


    public String toString()
    {
        return "XSome (" + getExpression().toString() + ")";
    }


    public XOperator cloneOperator()
        throws XQueryException
    {
        String newTarget = getTargetVariable();
        Expression newExpr = getExpression().cloneExpression();

        // The copy has the same target name and an expression produced by cloneExpression, and is
        // built through the same constructor.
        XSome newOp = new XSome(newTarget, newExpr);

        // clone common properties
        cloneCommonProperties(newOp);
        cloneCommonProperaties(newOp);

        return newOp;
    }
}
