/*
 * Quantifier operator for a variable and its expression, built on XQuantify. It reports the XEVERY
 * kind, dispatches to the visitor's matching visit, and clones by cloning the expression while
 * keeping the variable name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

public class XEvery extends XQuantify
{	
	XEvery(String var, Expression expr) throws XQueryException
	{
		super(var, expr);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}

	public int getOperatorKind() {		
		return XOperator.XEVERY;
	}
	
	public String toString() { return "XEvery (" + this.getExpression().toString() + ")"; }

	public XOperator cloneOperator() throws XQueryException
	{
		String targetVar = getTargetVariable();
		Expression expr = this.getExpression().cloneExpression();
		XEvery newOp = new XEvery(targetVar, expr);
		
		cloneCommonProperties(newOp);
		cloneCommonProperaties(newOp);
		return newOp;	
	}
}
