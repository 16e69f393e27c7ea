/*
 * Unary operator that restricts its child's output to a non-empty set of variable names. The
 * projected set becomes its declared variables. Its external variables, quantifier and void flag
 * are taken straight from the child, and variable types are looked up in the child. Cloning copies
 * the computed variable sets, so calculateVariables must run before cloneOperator.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

/**
 * Project operator.
 *
 */

public class XProject extends XUnaryOperator
{

	/**
	* A non-empty set of variable names.
	*/
	private Set variables;

	XProject(Set variables, XOperator input)
	{
		super(input);
		assert variables.isEmpty() == false;
		this.variables = variables;
	}

	public Set getVariables()
	{
		return this.variables;
	}

	public int getQuantifierVariable(String name)
		throws XQueryException
	{
		assert variables.contains(name);
		// The quantifier is read from the type that the child gives the variable.
		return getXQTypeVariable(name).quantifier();
	}

	public XQType getXQTypeVariable(String name)
		throws XQueryException
	{
		assert variables.contains(name);
		return AlgebraGetXQTypeVariable.getXQTypeVariable(this.getChild(),
																						   name);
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
		// The projected variables are the ones this operator "declares".
		assert variables != null;
		assert variables.isEmpty() == false;
		// The declared set is the same object as the variables field, not a copy, so changing one
		// changes the other.
		allDeclaredVariables = variables;
	}

	private void calculateAllExternalVariables()
		throws XQueryException
	{
		assert this.getChild().getAllExternalVariables() != null;
		// Shares the child's set by reference, so the child must have computed its variables
		// first.
		allExternalVariables = this.getChild().getAllExternalVariables();
	}

	void calculateQuantifiers(Algebra parentAlgebra)
			throws XQueryException
	{
		quantifier = this.getChild().getQuantifier();
		isVoid = this.getChild().isVoid();
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}

	public int getOperatorKind()
	{
		return XPROJECT;
	}

	public String toString()
	{
		return "XProject (" + this.variables + ")";
	}

	public XOperator cloneOperator() throws XQueryException
	{
		// The child is cloned first and the variable names are copied into a new set;
		// cloneCommonProperaties then replaces the declared and external sets with fresh copies.
		XOperator clonedChild = this.getChild().cloneOperator();
		Set varSet = AlgebraUtil.getVarSet(this.variables.size());
		varSet.addAll(this.variables);
		XProject clone = new XProject(varSet, clonedChild);
		cloneCommonProperaties(clone);
		return clone;
	}
}
