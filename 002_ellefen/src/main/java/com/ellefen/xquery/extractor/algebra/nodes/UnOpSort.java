package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * Creates a new instance of UnOpSort representing a relational sort operation
 * on a relation. This operator sorts the input relation using the list of
 * sort-specs, where each sort-spec is an expression and a sort order (ascending
 * or descending).
 */
public final class UnOpSort extends UnaryAlgebra {
	/** Represents the sort specification list */
	private List/* <Expression> */_sortSpecificationList;

	/** Creates a new instance of UnOpSort */
	public UnOpSort(Expression operand, List/* <Expression> */sortSpecificationList) {
		super(operand);
		// The list is stored as given, not copied.
		setSortSpecificationList(sortSpecificationList);
	}

	protected synchronized Object clone(Map visitedNodes) throws CloneNotSupportedException {
		UnOpSort sort = (UnOpSort) super.clone(visitedNodes);
		sort.setSortSpecificationList(cloneExprList(_sortSpecificationList, visitedNodes));

		return sort;
	}

	public List/* <Expression> */getSortSpecificationList() {
		return _sortSpecificationList;
	}
	
	public List/* <Expression> */getParameterList() {
		return getSortSpecificationList();
	}	

	public void setSortSpecificationList(List/* <Expression> */sortSpecificationList) {
		_sortSpecificationList = sortSpecificationList;
		setThisAsFather(_sortSpecificationList);
	}

	public void addSortSpecificationList(List/* <Expression> */sortSpecificationList) {
		// The list must already be non-null. Every entry, old and new, is reparented.
		_sortSpecificationList.addAll(sortSpecificationList);
		setThisAsFather(_sortSpecificationList);
	}

	// Remove the sort specifications whose sort expression duplicates an
	// earlier one; missing original names of the kept expression are taken
	// from the removed one.
	public void removeDuplicateSortExpr() {
		int size = _sortSpecificationList.size();
		// Walks backwards so that removing entry i does not shift the indexes still to visit. The
		// earliest copy is kept. For example, [a, b, a] becomes [a, b].
		for (int i = size-1; i >= 0; i--) {
			SortSpecification item = (SortSpecification)_sortSpecificationList.get(i);
			Expression a = item.getSortExpression();
			for (int j = 0; j < i; j++) {
				SortSpecification item2 = (SortSpecification)_sortSpecificationList.get(j);
				Expression b = item2.getSortExpression();
				// Here maybe checking the sort is also important
				if (UnOpProject.IsIdentical(b, a)) {
					// Original names move to the kept expression only where it has none.
					if (b.getOriginalQName() == null && a.getOriginalQName() != null)
						b.setOriginalQName(a.getOriginalQName(), a.getOriginalQNamePart());
					if (b.getOriginalIdQName() == null && a.getOriginalIdQName() != null)
						b.setOriginalIdQName(a.getOriginalIdQName(), a.getIdPart());
					((Expression)_sortSpecificationList.get(i)).setFather(null);
					_sortSpecificationList.remove(i);
					break;
				}
			}
		}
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

		// Unlike UnaryOperator, the operand is matched with equals, not identity.
		if ((isReplaced == false) && getOperand().equals(oldChild)) {
			setOperand(newChild);
			isReplaced = true;
		}
		return isReplaced;
	}

	public int getExpressionKind() {
		return Expression.UN_OP_SORT;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public boolean isValidOperand(Expression operand) {
		if (operand == null) return false;
		switch (operand.getExpressionKind()) {
		// Only kind 7 or a projection (35) may be sorted.
		case Expression.BIN_OP_MERGE:
		case Expression.UN_OP_PROJECT:
			return true;
		}
		return false;
	}

	public boolean isValidParameter(Expression parameter) {
		if (parameter != null && parameter.getExpressionKind() == Expression.SORT_SPECIFICATION) {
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
