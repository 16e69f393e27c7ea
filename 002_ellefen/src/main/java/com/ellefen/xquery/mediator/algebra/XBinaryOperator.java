/*
 * Base for algebra operators with a left and a right child, each itself an operator. The children
 * must be non-null and distinct, and the per-side variable queries simply ask the matching child
 * for its declared or external variables. Subclasses compute their own variable sets through
 * calculateVariables(flags).
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

abstract class XBinaryOperator extends XOperator
{
	private XOperator leftChild = null;
	private XOperator rightChild = null;

	protected XBinaryOperator(XOperator left, XOperator right)
	{
		assert (left != null);
		assert (right != null);
		// Under assertions the same operator cannot serve as both children.
		assert (left != right);
		
		leftChild = left;
		rightChild = right;
	}

	public XOperator getLeftChild()
	{
		return leftChild;
	}

	public XOperator getRightChild()
	{
		return rightChild;
	}

	protected void setLeftChild(XOperator child)
	{
		assert (child != null);
		leftChild = child;
	}

	protected void setRightChild(XOperator child)
	{
		assert (child != null);
		rightChild = child;
	}
	
	public Set getAllLeftDeclaredVariables()
	{
		return this.leftChild.getAllDeclaredVariables();
	}
	
	public Set getAllLeftExternalVariables()
	{
		return this.leftChild.getAllExternalVariables();
	}
	
	public Set getAllRightDeclaredVariables()
	{
		return this.rightChild.getAllDeclaredVariables();
	}
	
	public Set getAllRightExternalVariables()
	{
		return this.rightChild.getAllExternalVariables();
	}
		
	abstract void calculateVariables(RecalculateVariablesFlags flags) throws XQueryException;	
}
