package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class tracks all FLWORs and their respective
 * NodesToProjectItems, NodesToPredicates etc...
 * 
 */

public class FlworInfo {

  /**
   * Flag that determines if a FLWOR expression is to be translated into a Database Query.
   */
  boolean _QdbFlwor = true;

  /**
   * A list of NodesToProjectItemList Toplevel items (e.g. //item or //customer)
   */
  private List _fullOperandList;

  /**
   * A list of NodesToProjectItemList Toplevel items like //item[id>1] or //customer[id<100]
   */
  private List _fullProjectItemList;

  /**
   * A list of predicates AND('s) by default e.g. //item[id>1][id<100]
   */
  private List _fullPredicateList;

  /**
   * An Order By list
   */
  private List _fullOrderByList;

  /**
   * Mapping between the original definition of a variable ( $d ) and
   * its cloned counterpart.
   */
  private HashMap _cloneMap;

  /**
   * Pointer to the parent subquery
   */
  private FlworInfo _parent = null;

  /**
   * Analysis of the FLWOR expression showed that it can be mapped
   * to a Sort or a Group By clause.
   */
  private boolean _foundSortGroup = false;

  /**
   * The Current FLWOR expression we are working on.
   */
  private Expression _expression = null;

  /**
   * Result of the Where clause analysis ProjectItem, Predicate etc.
   */
  private final int _rewrite;

  /**
   * Denotes a Nested Loop join generated from a FLWOR statement that cannot be
   * translated into a correlated subquery.
   */
  private final boolean _nestedLoop;

  /**
   * Counter to keep track of the nested loops we are encountering to be able to
   * give the uniqueIds the related names.
   */
  private int _nestedLoopCounter = 0;

  /**
   * A root context starts with an empty operand list and no clone map. The predicate, order-by and
   * project-item lists stay null until their first add or set call.
   */
  public FlworInfo(int rewrite, boolean nestedLoop) throws XQueryException {
    _cloneMap = null;
    _fullOperandList = AlgebraTools.CreateList();
    _fullPredicateList = null;
    _fullOrderByList = null;
    _fullProjectItemList = null;
    _rewrite = rewrite;
    _nestedLoop = nestedLoop;
  }

  /**
   * Creates a child context linked to this one. All of its inherited lists are cloned through the
   * child's single clone map.
   */
  public FlworInfo newFlwor(int rewrite, boolean nestedLoop) throws XQueryException {
    FlworInfo ctx = new FlworInfo(rewrite, nestedLoop);
    ctx._parent = this;
    ctx._cloneMap = new HashMap();
    final FlworInfo parent = ctx._parent;

    // nested loop  new flwor has a clean slate
    // if rewrite 2 (for this or the parent) then also clean slate,
    // otherwise the parent's operands are cloned into the new flwor
    if (!nestedLoop && rewrite != 2
        && (parent._rewrite != 2 && parent._fullOperandList != null)) {
      // Operands are inherited only if neither side uses rewrite 2 and the child is not a nested
      // loop; otherwise the child starts with an empty operand list.
      ctx._fullOperandList.addAll(AlgebraTools.cloneExprList(parent._fullOperandList, ctx._cloneMap));
    }
    return ctx;
  }

  public FlworInfo getParent() {
    return _parent;
  }

  /**
   * Detaches this context and returns its parent. It must not be called on a root context, whose
   * parent is null.
   */
  public FlworInfo popFlwor() {
    assert (_parent != null);

    FlworInfo ctx = _parent;
    _parent = null;
    return ctx;
  }

  /**
   * Appends rather than replaces, despite the name; null is ignored.
   */
  public void setOperandList(List operandList) throws XQueryException {
    if (operandList != null) {
      _fullOperandList.addAll(operandList);
    }
  }

  /**
   * On the first call only, the parent's project items are cloned in ahead of the local ones.
   * Later calls just append. A null argument still creates the list.
   */
  public void addProjectItemList(List projectItemList) throws XQueryException {
    if (_fullProjectItemList == null) {
      _fullProjectItemList = AlgebraTools.CreateList();
      if (_parent != null && _parent._fullProjectItemList != null) {
        _fullProjectItemList.addAll(AlgebraTools.cloneExprList(_parent._fullProjectItemList, _cloneMap));
        // in correlated subquery where we add
        // this parents projectitems we need to
        // ensure that we dont create a situation
        // where the originalqname contains a childqname
        // Example
        // let $d in list.xml, $b in item.xml
        // where $b = $d/name
        // has a localitem $b.constant
        // and a correlated $d.../name
        // resulting originalqname would be $d.$b.constant/name
        // which is not good
        // the next step drops the child qname for the imported variable
        // in this place we can be sure the parentList is imported
        // because all local items get added after this code is executed.
        // therefore we drop the child and are done
        int ppil_size = _fullProjectItemList.size();
        // Only the imported parent items are in the list at this point, so only they lose the
        // parent part of their original QName.
        for (int i_ppil = 0; i_ppil < ppil_size; i_ppil++) {
          Expression expr = (Expression)_fullProjectItemList.get(i_ppil);
          if (expr.getOriginalQName() != null) {
            expr.setOriginalQName(new QName(expr.getOriginalQName().getLocalPart()), expr.getOriginalQNamePart());
          }
        }
      }
    }
    if (projectItemList != null) {
      _fullProjectItemList.addAll(projectItemList);
    }
  }

  /**
   * Like addProjectItemList: the first call inherits the parent's cloned predicates, later calls
   * append, and null still creates the list.
   */
  public void setPredicateList(List predicateList) throws XQueryException {
    if (_fullPredicateList == null) {
      _fullPredicateList = AlgebraTools.CreateList();
      if (_parent != null && _parent._fullPredicateList != null) {
        _fullPredicateList.addAll(AlgebraTools.cloneExprList(_parent._fullPredicateList, _cloneMap));
      }
    }
    if (predicateList != null) {
      _fullPredicateList.addAll(predicateList);
    }
  }

  /**
   * Same inherit-once-then-append rule as for predicates.
   */
  public void setOrderByList(List orderByList) throws XQueryException {
    if (_fullOrderByList == null) {
      _fullOrderByList = AlgebraTools.CreateList();
      if (_parent != null && _parent._fullOrderByList != null) {
        _fullOrderByList.addAll(AlgebraTools.cloneExprList(_parent._fullOrderByList, _cloneMap));
      }
    }
    if (orderByList != null) {
      _fullOrderByList.addAll(orderByList);
    }
  }

  public List getOperandList() {
    return _fullOperandList;
  }

  public List getProjectItemList() {
    return _fullProjectItemList;
  }

  public List getPredicateList() {
    return _fullPredicateList;
  }

  public List getOrderByList() {
    return _fullOrderByList;
  }

  public Map getCloneMap() {
    return _cloneMap;
  }

  public void foundSortGroup() {
    _foundSortGroup = true;
  }

  public boolean getFoundSortGroup()
  {
    return _foundSortGroup;
  }

  /**
   * True if this context or any ancestor found a sort or group.
   */
  public boolean getFoundSortGroupParents()
  {
    FlworInfo flworContext = this;

    while (flworContext != null)
    {
      if (flworContext.getFoundSortGroup()) {
        return true;
      }
      flworContext = flworContext._parent;
    }
    return false;
  }

  /**
   * Checks ancestors only; this context's own flag is not consulted.
   */
  public boolean getFoundSortGroupForParentFlwor()
  {
    FlworInfo flworContext = _parent;

    while (flworContext != null)
    {
      if (flworContext.getFoundSortGroup()) {
        return true;
      }
      flworContext = flworContext._parent;
    }
    return false;
  }

  public void setExpression(Expression expression) {
    this._expression = expression;
  }

  public Expression getExpression() {
    return _expression;
  }

  public int getRewrite() {
    return _rewrite;
  }

  public boolean isNestedLoop() {
    return _nestedLoop;
  }

  /**
   * The counter lives on the root context, so ids are unique across the whole FLWOR tree.
   * Post-increment means the first call returns 0.
   */
  public int getUniqueNestedLoopCounter() {
    FlworInfo parent = this;
    while (parent._parent != null) {
      parent = parent._parent;
    }

    return parent._nestedLoopCounter++;
  }

}
