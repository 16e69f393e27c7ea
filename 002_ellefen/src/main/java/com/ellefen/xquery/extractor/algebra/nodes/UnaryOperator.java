package com.ellefen.xquery.extractor.algebra.nodes;

import java.util.Map;

/**
 * Creates a new instance of UnaryOperator representing a relational operator
 * that has only one operand.
 */
public abstract class UnaryOperator extends Expression {

	/**
	 * Never null after construction; setOperand makes this node its father.
	 */
	protected Expression _operand;

	public UnaryOperator(Expression operand) {
		// This runs the subclass isValidOperand before subclass fields are initialized, so it must
		// not rely on them.
		setOperand(operand);
	}

	/**
	 * Clone only creates a correct deep copy if super class clones all it's
	 * members.
	 */
	protected synchronized Object clone(Map visitedNodes) throws CloneNotSupportedException {
		UnaryOperator op = (UnaryOperator) super.clone(visitedNodes);

		// clone all dependant members
		op.setOperand((Expression)(getOperand().clone(visitedNodes)));

		return op;
	}

	public Expression getOperand() {
		return _operand;
	}

	public void setOperand(Expression operand) {
		assert operand != null;
		assert isValidOperand(operand) : getClassName() + " Invalid operand:" + operand;

		_operand = operand;
		_operand.setFather(this);
	}

	/**
	 * Replace the child "oldChild" by "newChild" into this expression
	 * 
	 * @param oldChild
	 *            The child to replace
	 * @param newChild
	 *            The replacement
	 * @return true if "oldChild" exists and has been replaced, false otherwise
	 */
	public boolean replaceChild(Expression oldChild, Expression newChild) {
		boolean isReplaced = false;

		assert oldChild != null;
		assert newChild != null;

		// Matches by identity, not equals.
		if (getOperand() == oldChild) {
			setOperand(newChild);
			isReplaced = true;
		}
		return isReplaced;
	}

	public abstract boolean isValidOperand(Expression operand);

	
}
