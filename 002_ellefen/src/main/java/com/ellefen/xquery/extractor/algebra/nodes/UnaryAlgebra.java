package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.Mapper;

import java.util.List;
import java.util.Set;

/**
 * Creates a new instance of UnaryAlgebra representing a relational operator
 * that has only one operand which is a relation.
 */
public abstract class UnaryAlgebra extends UnaryOperator implements Relation {
	
	/**
	 * Only held here; null until setMapper.
	 */
	private Mapper _mapper = null;

	/** Creates a new instance of UnaryAlgebra */
	public UnaryAlgebra(Expression operand) {
		super(operand);
		// The attribute methods below cast the operand to Relation, so it must be one.
		assert operand instanceof Relation : getClassName()
				+ " Invalid operand UnaryAlgebra";
	}

	/**
	 * Null rather than an empty list when a subclass has no parameters.
	 */
	public List/* <Expression> */getParameterList() {
		return null;
	}

	/**
	 * Return the set of table instances visible from the operand relation.
	 */
	public Set/* <TableInstance> */visibleTableInstances() {
		return ((Relation) getOperand()).visibleTableInstances();
	}

	/** Returns the first expression contained in the expression list. */
	public Expression getFirstAttribute() {
		return ((Relation) getOperand()).getFirstAttribute();
	}

	/** Returns a list refering to all expressions contained in this relation. */
	public List/* <Expression> */getAllAttributes() {
		return ((Relation) getOperand()).getAllAttributes();
	}

	/**
	 * Returns the attribute expression with the specified column name, null if
	 * it no exist.
	 */
	public Expression getAttribute(String columnName) {
		return ((Relation) getOperand()).getAttribute(columnName);
	}

	public Mapper getMapper() {
		return _mapper;
	}

	public void setMapper(Mapper mapper) {
		_mapper = mapper;
	}	

}
