/*
 * Abstract base for quantified-expression operators over several child operators: it binds one
 * target variable, tests an expression and tracks the variable names that expression uses. Those
 * names are gathered whenever the expression is set. calculateVariables combines them with the
 * children's variables to find which names stay external. calculateQuantifiers gives the target a
 * boolean type with quantifier ONE, and cloneCommonProperties needs that type, so it must run
 * before cloning.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

/**
 * Base class for the quantified expression operators.
 *
 */

public abstract class XQuantify extends XMultiAryOperator
{

	private String targetVariable;
	private XQType xqtypeTargetVariable = null;
	private Expression expression;
	/**
	 * Names used by the expression, recomputed whenever the expression is replaced.
	 */
	private Set expressionVariables;

	XQuantify(String targetVariable, Expression expression)
		throws XQueryException
	{
		super();
		assert targetVariable != null;
		assert expression != null;
		this.targetVariable = targetVariable;
		this.expression = expression;
																			    // compute the set of all the variable names used in the expression
		expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
	}

	public String getTargetVariable()
	{
		return this.targetVariable;
	}

	public void setTargetVariable(String targetVariable)
	{
		assert targetVariable != null;
		this.targetVariable = targetVariable;
	}

	public int getQuantifierTargetVariable()
	{
		assert xqtypeTargetVariable != null;
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE;
		return 0;
	}

	public XQType getXQTypeTargetVariable()
	{
		assert xqtypeTargetVariable != null;
		return xqtypeTargetVariable;
	}

	public Expression getExpression()
	{
		return this.expression;
	}

	public void setExpression(Expression expression)
		throws XQueryException                     // ExprGetAllVariableNames.getVariableNames
	{
		assert expression != null;
		this.expression = expression;
		expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
		assert expressionVariables.size() == 1;
	}

	public Set getExpressionVariables()
	{
		return this.expressionVariables;
	}

	void calculateVariables()
			throws XQueryException
	{
		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}

	public void calculateVariables(RecalculateVariablesFlags possibleChanges)
			throws XQueryException
	{
		assert possibleChanges != null;
		assert possibleChanges.isSet();

		if (possibleChanges.isAllDeclaredVariablesFlagSet())
		{
			calculateAllDeclaredVariables();
		}
		if (possibleChanges.isAllExternalVariablesFlagSet())
		{
			calculateAllExternalVariables();
		}
	}

	private void calculateAllDeclaredVariables()
			throws XQueryException
	{
		assert this.size() > 0;

		// An existing set is reused by clearing it, so either way the set ends up holding only the
		// target variable.
		if (allDeclaredVariables == null)
		{
			allDeclaredVariables = new VarSingleton();
		}
		else
		{
			allDeclaredVariables.clear();
		}
		boolean added = allDeclaredVariables.add(targetVariable);
		assert added;
	}

	private void calculateAllExternalVariables()
			throws XQueryException
	{
		// Adds the expression's names and every child's external names, then removes every child's
		// declared names. Removal comes after all additions, so a name declared by one child is
		// dropped even if another child or the expression uses it. For example, expression names
		// {x, y} and a child declaring {x} with external {z} give {y, z}.
		allExternalVariables = new VarSet();

		Iterator iter = this.iterator();
		allExternalVariables.addAll(expressionVariables);

		while (iter.hasNext())
		{
			XOperator child = (XOperator)iter.next();
			allExternalVariables.addAll(child.getAllExternalVariables());
		}

		for (Iterator e = this.iterator(); e.hasNext(); )
		{
			XOperator child = (XOperator)e.next();
			allExternalVariables.removeAll(child.getAllDeclaredVariables());
		}
	}

	void calculateQuantifiers(Algebra parentAlgebra)
			throws XQueryException
	{
		xqtypeTargetVariable = XQType.createXsBoolean();
		quantifier = Quantifier.ONE;
		isVoid = false;
	}

	protected void cloneCommonProperties(XQuantify clone) throws XQueryException
	{
		assert clone != null;
		// Throws a NullPointerException unless calculateQuantifiers has set the target type. The
		// expression-variable set is copied so that the clone owns its own set.
		clone.xqtypeTargetVariable =
			(XQType)xqtypeTargetVariable.clone();
		clone.expressionVariables = new HashSet(expressionVariables.size());
		clone.expressionVariables.addAll(expressionVariables);
		cloneCommonProperties((XMultiAryOperator)clone);
	}

}
