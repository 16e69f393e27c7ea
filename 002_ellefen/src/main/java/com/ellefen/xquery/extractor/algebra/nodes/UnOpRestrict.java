package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * Creates a new instance of UnOpRestrict representing a relational restriction
 * operation on a relation. A relational restriction operation is a relational
 * selection or having operator.
 */
public final class UnOpRestrict extends UnaryAlgebra {

	/**
	 * Every predicate must be boolean, as asserted. The list stays null until the first predicate
	 * is added.
	 */
	protected List/* <Expression> */_predicateList;

	/** Creates a new instance of UnOpRestrict */
	public UnOpRestrict(Expression operand, Expression predicate) {
		super(operand);
		// A null predicate is ignored, which leaves the list null.
		addPredicate(predicate);
	}

	public UnOpRestrict(Expression operand, List/* <Expression> */predicateList) {
		super(operand);
		// The given list is stored as is, not copied.
		setPredicateList(predicateList);
	}

	protected synchronized Object clone(Map visitedNodes) throws CloneNotSupportedException {
		UnOpRestrict restrict = (UnOpRestrict) super.clone(visitedNodes);

		List/* <Expression> */predicateList = cloneExprList(_predicateList, visitedNodes);

		// Routing through the setter reparents the cloned predicates to the copy.
		restrict.setPredicateList(predicateList);

		return restrict;
	}

	/** Returns the predicate list of this restriction. */
	public List/* <Expression> */getPredicateList() {
		return getParameterList();
	}

	public List/* <Expression> */getParameterList() {
		return _predicateList;
	}

	/** Set the predicate list of this restriction */
	public void setPredicateList(List/* <Expression> */predicateList) {
		_predicateList = predicateList;
		// A null or empty list fails this assertion. With assertions disabled, it is stored
		// anyway.
		assert isValidParameterList(predicateList) : "Invalid predicateList " + predicateList;

		setThisAsFather(_predicateList);
	}

	private void makeSurePredicateListExists() {
		if (null == _predicateList) {
			_predicateList = AlgebraTools.CreateList();
		}
	}

	/**
	 * Add a predicate to this list.
	 * Warning: the predicate shouldn't be in another list...
	 */
	public void addPredicate(Expression predicate) {
		if (null == predicate) {
			return;
		}
		assert isValidParameter(predicate) : "Invalid predicate " + predicate;

		makeSurePredicateListExists();
		_predicateList.add(predicate);
		predicate.setFather(this);
	}

	/**
	 * Add a predicateList to this list
	 */
	public void addPredicateList(List predicateList) {
		if (null == predicateList) {
			return;
		}
		assert isValidParameterList(predicateList) : "Invalid predicateList " + predicateList;

		makeSurePredicateListExists();
		// Fathers are set before the merge. The given list's contents are copied in, and the list
		// itself is not kept.
		setThisAsFather(predicateList);
		_predicateList.addAll(predicateList);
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
		boolean isReplaced = replaceChildInList(getParameterList(), oldChild, newChild);
		assert !isReplaced || isValidParameter(newChild) : "Invalid predicate " + newChild;

		return (isReplaced) ? isReplaced : super.replaceChild(oldChild, newChild);
	}

	public int getExpressionKind() {
		return Expression.UN_OP_RESTRICT;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public boolean isValidOperand(Expression operand) {
		// A restriction may not sit directly on a projection (35) or on another restriction (37).
		if (operand == null) return false;
		switch (operand.getExpressionKind()) {
		case Expression.BIN_OP_OUTERJOIN:
		case Expression.DUMMY_TABLE:
		case Expression.RENAME_RELATION:
			return true;
		}
		return false;
	}

	public boolean isValidParameter(Expression parameter) {
		if (parameter != null && Expression.IsBooleanExpression(parameter)) {
			return true;
		}
		return false;
	}

	public boolean isValidParameterList(List parameters) {
		if (parameters != null && !parameters.isEmpty()) {
			int parameterSize = parameters.size();
			for (int i = 0; i < parameterSize; i++) {
				if (!isValidParameter((Expression) parameters.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
