/*
 * Leaf algebra operator holding one expression together with the target variable that receives its
 * value. Visitors reach it through accept, and cloneOperator builds a new leaf from a clone of the
 * expression under the same variable name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

/**
 * XEvaluate is a leaf operator. It represents an expression inside the algebra.
 */
public class XEvaluate extends XLeafOperator
{	
	XEvaluate(Expression expr, String targetVariable) throws XQueryException
	{
		super(expr, targetVariable);
	}
	
	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {		
		visitor.visit(this);
	}

	@Override
	public int getOperatorKind() {
		return XOperator.XEVALUATE;
	}
	
	protected String getOperatorName()
	{
		return "XEvaluate";
	}

	public XOperator cloneOperator() throws XQueryException
	{
		String targetVar = getTargetVariable();
		Expression expr = this.getExpression().cloneExpression();
		XEvaluate newOp = new XEvaluate(expr, targetVar);
		
		cloneCommonProperaties(newOp);		
		cloneCommonProperties(newOp);
		return newOp;		
	}
}
