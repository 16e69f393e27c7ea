/*
 * Binary operator over two child operators that reports the XOUTERJOIN kind, passes itself to the
 * visitor's visit overload for this type and prints as a fixed name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * Outer join operator.
 * 
 */

public class XOuterJoin extends XBinaryOperator {

	/**
	 * Package-private, so instances are created only from inside the algebra package.
	 */
	XOuterJoin(XOperator first, XOperator second) {
		super(first, second);
	}

	void calculateVariables() throws XQueryException {
		assert false;
	}

	void calculateVariables(RecalculateVariablesFlags possibleChanges)
			throws com.ellefen.xquery.util.XQueryException {
		assert false;
	}

	void calculateQuantifiers(Algebra parentAlgebra) throws XQueryException {
		assert false;
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getOperatorKind() {
		return XOUTERJOIN;
	}

	public String toString() {
		return "XOuterJoin";
	}

	public XOperator cloneOperator() throws XQueryException {
		assert false;
		return null;
	}
}
