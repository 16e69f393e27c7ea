/*
 * Join operator in which some variable declared on the left side is external to the right side;
 * both constructors and calculateVariables assert this overlap is non-empty. The join expression
 * is optional and, here, affects only toString and cloning. cloneOperator clones both children and
 * any expression before building the copy, so the overlap check runs again on the clones.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

public class XDJoin extends XJoinOperator
{
	XDJoin(Expression expr, XOperator left, XOperator right) throws XQueryException
	{
		super(expr, left, right);
		
		assert (!SetUtility.intersectIsEmpty(left.getAllDeclaredVariables(), right.getAllExternalVariables()));
	}
	
	XDJoin(XOperator left, XOperator right)  throws XQueryException
	{
		super(left, right);
		
		assert (!SetUtility.intersectIsEmpty(left.getAllDeclaredVariables(), right.getAllExternalVariables()));
	}
	
	@Override
	public void calculateVariables() throws XQueryException
	{
		// Children can be replaced through the inherited setters, so the overlap is checked again
		// before delegating.
		assert (!SetUtility.intersectIsEmpty(this.getLeftChild().getAllDeclaredVariables(), 
				                             this.getRightChild().getAllExternalVariables()));

		super.calculateVariables();
	}
	
	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {		
		visitor.visit(this);		
	}

	@Override
	public int getOperatorKind() {		
		return XOperator.XDJOIN;
	}

	@Override
	public String toString() {
		// Without an expression the text is "XDJoin ()".
		if (super.getExpression() != null) 
		{
			return "XDJoin (" + super.getExpression().toString() + ")";
		}
		else
		{
			return "XDJoin ()";
		}
	}
		
	public XOperator cloneOperator() throws XQueryException
	{	
		XOperator newLeftChild = this.getLeftChild().cloneOperator();
		XOperator newRightChild = this.getRightChild().cloneOperator();
		XDJoin newOp;
		
		if (this.getExpression() != null)
		{
			Expression newExpr = this.getExpression().cloneExpression();
			newOp = new XDJoin(newExpr, newLeftChild, newRightChild);
		}
		else
		{
			newOp = new XDJoin(newLeftChild, newRightChild);
		}
		
		cloneCommonProperties (newOp);
		cloneCommonProperaties (newOp);
		
		return newOp;		
	}	
}
