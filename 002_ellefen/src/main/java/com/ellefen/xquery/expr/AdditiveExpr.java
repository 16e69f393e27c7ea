/*
 * Represents one addition or subtraction node: the base class holds the two operands and this
 * class holds the operator, PLUS or MINUS.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AdditiveExpr extends LeftRightHandSideExpression
{
	public static final int PLUS = 600;
	public static final int MINUS = 601;


	public AdditiveExpr(Expression leftHandSide, int operator, Expression rightHandSide)
	{
		super(leftHandSide, rightHandSide);
		setOperator(operator);
	}


	public int getOperator()
	{
		return this.operator;
	}


	public String getOperatorAsString()
	{
		switch (getOperator())
		{
			case PLUS: return "+";
			case MINUS: return "-";
			default: assert false; return "UnknownOperator";
		}
	}


	public void setOperator(int operator)
	{
		// Checked only when assertions are enabled; otherwise any int is stored and
		// getOperatorAsString falls to its default branch.
		assert (operator==PLUS || operator==MINUS);
		this.operator = operator;
	}


	public void accept(ExpressionVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}


	protected String getExpressionDescriptionKey()
	{
		String baseKey = super.getExpressionDescriptionKey();
		// operator-PLUS maps PLUS to 0 and MINUS to 1, so MINUS yields the base key followed by
		// _1.
		return new StringBuffer().append(baseKey).append('_').append(Integer.toString(operator-PLUS)).toString();
	}

	
	public int getExpressionKind()
	{
		return Expression.ADDITIVE_EXPR;
	}


	public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException
	{
		// Both operands are cloned with the same context before the shared properties are copied
		// onto the new node.
		AdditiveExpr clone = new AdditiveExpr(
			getLeftHandSide()._cloneExpression(cloneContext), operator,
			getRightHandSide()._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}


	private int operator;
}
