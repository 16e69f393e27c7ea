/*
 * Abstract operand holder that adds nothing beyond UnaryOperator, which validates and parents the
 * operand.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

public abstract class UnaryAtomicOp extends UnaryOperator {

	public UnaryAtomicOp(Expression operand) {
		super(operand);
	}

}
