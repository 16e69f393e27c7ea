package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.GenerationContext;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a relational projection operator. A comprehensive variant. The
 * parameter list can include independent or dependent projection items. The
 * distinct flag signifies whether the set of parameters should be treated or
 * not as a distinct set.
 */
public class UnOpProject extends UnaryAlgebra {

	/**
	 * Set only by the list constructor and setDistinct; the other constructors leave it false.
	 */
	protected boolean _distinct = false;
	/**
	 * Stays null until the first insert. Every stored item is a RenameItem (kind 40) whose father
	 * is this node, as isValidParameter asserts.
	 */
	protected List/* <Expression> */_itemList = null;
	// List of project items.

	private final static int WITHOUT_RENAME = 0;
	/**
	 * RENAME_IF_DUPLICATE takes a generated alias only when the name clashes, ignoring case.
	 * FORCE_RENAME always takes a generated alias.
	 */
	private final static int RENAME_IF_DUPLICATE = 1;
	private final static int FORCE_RENAME = 2;
	/**
	 * Source of generated aliases. It must be non-null before a relation, an unnamed item or a
	 * renamed item is inserted.
	 */
	private GenerationContext _generationContext = null;

	// Compare two expression and return the existing expression, null if there
	// isn't any
	public static Expression IdenticalExpr(List/* <Expression> */list, Expression expr) {
		// A null list has no match.
		if (null == list) {
			return null;
		}
		// The first match in list order wins.
		for (int i = 0; i < list.size(); i++) {
			Expression it = (Expression) list.get(i);
			if (IsIdentical(it, expr)) {
				return it;
			}
		}
		return null;
	}

	/**
	 * True only for two equal attribute expressions, or for casts with the same target type code
	 * over identical operands. Any other kind gives false, even for the same object.
	 */
	public static boolean IsIdentical(Expression exp1, Expression exp2) {
		// Need to unpeel the renaming
		Expression ex1 = GetRealExpression(exp1);
		// Only one rename layer is removed on each side.
		Expression ex2 = GetRealExpression(exp2);

		if (ex1.getExpressionKind() != ex2.getExpressionKind()) {
			return false;
		}
		boolean isTH = false;
		switch (ex1.getExpressionKind()) {
		case Expression.ATTRIBUTE_EXPRESSION: // attribute expression
			isTH = ((AttributeExpression) ex1).equals((AttributeExpression) ex2);
			break;
		// Target types are compared by code only. Operands are compared recursively, so nested
		// casts are handled. This case falls into default, which only breaks.
		case Expression.XF_CAST: { // cast
			XfCast exCast1 = (XfCast) ex1;
			XfCast exCast2 = (XfCast) ex2;
			if (exCast1.getTargetType().getCode() == exCast2.getTargetType().getCode()) {
				isTH = IsIdentical(exCast1.getExpression(), exCast2.getExpression());
			}
		}
		default:
			break;
		}
		return isTH;
	}

	/** Creates a new empty instance of UnOpProject */
	public UnOpProject(Expression operand, GenerationContext genCtx) {
		super(operand);
		_generationContext = genCtx;
	}

	/** Creates a new instance of UnOpProject */
	public UnOpProject(Expression operand, Expression colRef, GenerationContext genCtx) throws XQueryException {
		this(operand, genCtx);
		addItem(colRef);
	}

	/** Creates a new instance of UnOpProject */
	public UnOpProject(Expression operand, List/* <Expression> */itemList, GenerationContext genCtx, boolean distinct)
			throws XQueryException {
		// Every item in the given list gets a generated alias in place of its own name. The given
		// list is not stored.
		this(operand, genCtx);
		setItemListForceRename(itemList);
		setDistinct(distinct);
	}

	/**
	 * Cloned items are reparented to the copy so the two nodes share no items.
	 */
	protected synchronized Object clone(Map visitedNodes) throws CloneNotSupportedException {
		UnOpProject project = (UnOpProject) super.clone(visitedNodes);

		// clone all dependant members
		if (null != _itemList) {
			List l = cloneExprList(_itemList, visitedNodes);
			project.setThisAsFather(l);
			project._itemList = l;
		}

		return project;
	}

	/**
	 * Return the distinct flag indicating whether the relation should be
	 * treated/computed as a distinct set.
	 */
	public boolean getDistinct() {
		return _distinct;
	}

	/**
	 * Set the distinct flag indicating whether the relation should be
	 * treated/computed as a distinct set.
	 */
	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	/** Return the list of project items. */
	public List/* <Expression> */getItemList() {
		return _itemList;
	}

	public List/* <Expression> */getParameterList() {
		return getItemList();
	}

	/**
	 * Returns the Expression at the specified position in this list. The index
	 * must be within the interval [0, size()-1]
	 */
	public RenameItem getItem(int i) {
		assert i <= getItemList().size();
		return (RenameItem) getItemList().get(i);
	}

	private void setItemListForceRename(List/* <Expression> */itemList) throws XQueryException {
		// Replaces rather than merges, so a null list leaves the projection with no items.
		_itemList = null;
		if (null == itemList)
			return;

		addItemListForceRename(itemList);
	}

	public void addItemListWithoutRename(List/* <Expression> */itemList) throws XQueryException {
		if (null == itemList)
			return;

		for (Iterator it = itemList.iterator(); it.hasNext();) {
			Expression item = (Expression) it.next();
			addItemWithoutRename(item);
		}
	}

	public void addItemListForceRename(List/* <Expression> */itemList) throws XQueryException {
		if (null == itemList)
			return;

		for (Iterator it = itemList.iterator(); it.hasNext();) {
			Expression item = (Expression) it.next();
			addItemForceRename(item);
		}
	}

	/**
	 * Append an entry to the project items without renaming it. Remarks: Items
	 * may reference the same column.
	 */
	public Expression addItemWithoutRename(Expression item) throws XQueryException {
		// Appends at size(), or at 0 while the list is still null.
		return insertItem((null != getItemList() ? getItemList().size() : 0), item, WITHOUT_RENAME);
	}

	public Expression addItem(Expression item) throws XQueryException {
		return insertItem((null != getItemList() ? getItemList().size() : 0), item, RENAME_IF_DUPLICATE);
	}

	public Expression addItemForceRename(Expression item) throws XQueryException {
		return insertItem((null != getItemList() ? getItemList().size() : 0), item, FORCE_RENAME);
	}

	public Expression setItemForceRename(int index, Expression p) throws XQueryException {

		// The old item is detached before the new one takes its position.
		removeItem(index);
		return insertItem(index, p, FORCE_RENAME);
	}

	public Expression setItemWithoutRename(int index, Expression p) throws XQueryException {

		removeItem(index);
		return insertItem(index, p, WITHOUT_RENAME);
	}

	private void removeItem(int index) {

		((Expression) _itemList.get(index)).setFather(null);
		_itemList.remove(index);
	}

	public Expression insertItemWithoutRename(int index, Expression colRef) throws XQueryException {
		return insertItem(index, colRef, WITHOUT_RENAME);
	}

	public Expression insertItem(int index, Expression colRef) throws XQueryException {

		return insertItem(index, colRef, RENAME_IF_DUPLICATE);
	}

	public Expression insertItemForceRename(int index, Expression colRef) throws XQueryException {
		return insertItem(index, colRef, FORCE_RENAME);
	}

	// this is the actual implementation of insertItem
	private Expression insertItem(int index, Expression colRef, int renameMode) throws XQueryException {
		Expression p = null;

		if (null == _itemList) {
			_itemList = AlgebraTools.CreateList();
		}

		// If the projection item is a relation, it is wrapped in a rename
		// item with a generated column name.
		if (colRef instanceof Relation) {
			// A relation used as a column always gets a generated alias. The rename mode is not
			// applied to it.
			String newName = _generationContext.getColumnAliasName();
			p = new RenameItem(colRef, newName);
			p.copyQdbInfo(colRef);
		} else if (colRef.getExpressionKind() == Expression.TUPLE_EXPRESSION) { // tuple expression
			// each key of the tuple becomes a separate project item
			List/* <Expression> */l = ((TupleExpression) colRef).getKeyList();
			int pos = index;
			for (int i = 0; i < l.size(); i++) {
				Expression ex = (Expression) l.get(i);
				// Each key inherits the tuple's original QName, with its key position as the part.
				// For example, three keys inserted at index 2 land at positions 2, 3 and 4 in key
				// order.
				ex.setOriginalQName(colRef.getOriginalQName(), i);
				// A clone is inserted so the keys stay with the tuple. The recursion also flattens
				// nested tuples.
				int before = _itemList.size();
				insertItem(pos, ex.cloneExpression(), renameMode);
				pos += _itemList.size() - before;
			}
			// Callers get null here even though items were added.
			return null; // don't store this! simply not a project item...
		} else {
			Expression r = colRef;
			Expression realExpr = GetRealExpression(r);

			// Boolean expressions are converted by CreateBooleanValue before being projected. The
			// original name, if any, is kept through a new rename.
			if (Expression.IsBooleanExpression(realExpr)) {
				colRef = GenerateAlgebraVisitor.CreateBooleanValue(realExpr);
				if (r.getName() != null)
					colRef = new RenameItem(colRef, r.getName());
				colRef.copyQdbInfo(r);
			}

			p = colRef;

			String pColName = p.getName();
			if (null == pColName) {
				// Create a new rename item with a generated column name.
				String newColName = _generationContext.getColumnAliasName();
				p = new RenameItem(colRef, newColName);
				p.copyQdbInfo(colRef);
				pColName = p.getName();
				// A generated alias is still checked for clashes, even under WITHOUT_RENAME.
				// FORCE_RENAME is downgraded because the name is already fresh.
				renameMode = RENAME_IF_DUPLICATE;
			} else {
				// Only create a rename item if the projection item is not a
				// rename item already.
				if (colRef.getExpressionKind() != Expression.RENAME_ITEM) { // rename item
					// Create a new rename item keeping the item's name.
					p = new RenameItem(colRef, pColName);
					p.copyQdbInfo(colRef);
				}
			}

			// If the renaming mode is FORCE_RENAME or RENAME_IF_DUPLICATE and
			// the column name already exists then generate a
			// new column name until we get a unique name.
			if ((renameMode == FORCE_RENAME)
					|| (renameMode == RENAME_IF_DUPLICATE && hasNameConflict(p))) {
				// p is always a RenameItem here, so the cast holds. The loop draws aliases until
				// no stored item has the same name, ignoring case.
				do {
					String newColName = _generationContext.getColumnAliasName();
					((RenameItem) p).setName(newColName);
				} while (hasNameConflict(p));
			}
		}
		// An index past the end appends instead of throwing.
		if (index > _itemList.size()) {
			_itemList.add(p);
		} else {
			_itemList.add(index, p);
		}
		p.setFather(this);
		assert isValidParameter(p) : "Invalid parameter " + p;
		return p;
	}

	/**
	 * Checks whether a column with the same name already exists in the
	 * project list.
	 */
	private boolean hasNameConflict(Expression ac) {
		// Compares only with items already stored, because the new item is not in the list yet. A
		// null name or a null list never conflicts.
		boolean foundName = false;

		String colName = ac.getName();
		if ((null == _itemList) || (null == ac.getName())) {
			return false;
		}

		for (int i = 0; i < _itemList.size(); i++) {
			Expression pi = (Expression) _itemList.get(i);
			if (pi.getName().equalsIgnoreCase(colName)) {
				foundName = true;
				break;
			}
		}
		return foundName;
	}

	/**
	 * Returns the Real expression contained in the RenameItem "ex", if it
	 * exists, "ex" otherwise
	 */
	public static Expression GetRealExpression(Expression ex) {
		return (ex.getExpressionKind() != Expression.RENAME_ITEM) ? ex
				: ((RenameItem) ex).getOperand();
	}

	/** Method to get within this project list the item with the given name. */
	public Expression getAttribute(String columnName) {
		// Case-insensitive, and the first match wins. The list must be non-null.
		for (int i = 0; i < _itemList.size(); i++) {
			Expression pi = (Expression) _itemList.get(i);
			if (columnName.equalsIgnoreCase(pi.getName())) {
				return pi;
			}
		}
		return null;
	}

	/** Method to get the items of this project list. */
	public List/* <Expression> */getAllAttributes() {
		return getParameterList();
	}

	/** Method to get a the first parameter in this project list. */
	public Expression getFirstAttribute() {
		// Only valid for a single-item projection.
		assert _itemList.size() == 1;
		return (Expression) _itemList.get(0);
	}

	/**
	 * Method to determine if this project come from a query without data source
	 * (SELECT 42)
	 */
	public boolean isUnOpProjectFromDummyTable() {
		// gets if the follow query as been generated and simplified:
		// (SELECT NULL AS X)
		if ((getOperand().getExpressionKind() == Expression.DUMMY_TABLE)
				|| ((getOperand().getExpressionKind() == Expression.UN_OP_RESTRICT) && (((UnOpRestrict) getOperand())
						.getOperand().getExpressionKind() == Expression.DUMMY_TABLE))) {
			// True when the operand is of kind 14, either directly or under one restriction (kind
			// 37).
			return true;
		} else {
			return false;
		}
	}

	public GenerationContext getGenerationContext() {
		return _generationContext;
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
		// Items are searched before the operand. A replacing item must be a rename, as asserted.
		boolean isReplaced = replaceChildInList(getParameterList(), oldChild, newChild);
		assert !isReplaced || isValidParameter(newChild) : "Invalid predicate " + newChild;

		return (isReplaced) ? isReplaced : super.replaceChild(oldChild, newChild);
	}

	public JdbcType getJdbcType() {
		// Defined only for a single-item projection.
		assert _itemList.size() == 1;
		return ((Expression) _itemList.get(0)).getJdbcType();
	}

	public int getExpressionKind() {
		// UnOpSort accepts this kind as its operand.
		return Expression.UN_OP_PROJECT;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public boolean isValidOperand(Expression operand) {
		if (operand != null) {
			switch (operand.getExpressionKind()) {
			case Expression.BIN_OP_OUTERJOIN:
			case Expression.DUMMY_TABLE:
			case Expression.JOIN:
			case Expression.RENAME_RELATION:
			case Expression.UN_OP_RESTRICT:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	public boolean isValidParameter(Expression parameter) {
		// Only rename items (kind 40) may be projection items.
		if (parameter != null && parameter.getExpressionKind() == Expression.RENAME_ITEM)
			return true;
		return false;
	}

	public boolean isValidParameterList(List/* <Expression> */parameters) {
		// A null or empty list is invalid.
		if (parameters != null && !parameters.isEmpty()) {
			int parameterSize = parameters.size();
			for (int i = 0; i < parameterSize; i++) {
				if (!isValidParameter((Expression) parameters.get(i)))
					return false;
			}
			return true;
		}
		return false;
	}
}
