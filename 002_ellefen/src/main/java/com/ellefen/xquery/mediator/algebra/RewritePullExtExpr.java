package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrite rule that moves external expressions (XEvaluate operators whose external variables all
 * come from one query source) out of their place in the operator tree; only the static rewrite
 * entry point is used, so the constructor stays private.
 */
public class RewritePullExtExpr {

  private RewritePullExtExpr() {
  }

  /**
   * Implements an algebra rewriter rule: external expressions are pulled
   * out of the algebra operator tree.
   */
  public static void rewrite(AlgebraPrepareContext algebraPrepareContext,
                             String rewriteRuleName)
    throws XQueryException {

    assert (algebraPrepareContext != null);
    assert (algebraPrepareContext.getAlgebraVarNameGenerator() != null);
    assert (algebraPrepareContext.getStaticContext() != null);
    assert (algebraPrepareContext.getTypeVisitor() != null);
    assert (rewriteRuleName != null);

    XOperator root = algebraPrepareContext.getAlgebra(rewriteRuleName).getRoot();
    assert (root != null);

    RewritePullExtExprVisitor rewritePullExtExprVisitor = new RewritePullExtExprVisitor();
    rewritePullExtExprVisitor.generator = algebraPrepareContext.getAlgebraVarNameGenerator();
    // Each variable maps to its source id; XEvaluate visits need this map to decide whether an
    // expression can be pulled.
    rewritePullExtExprVisitor.variableToSourceMap =
      AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root,
                                                                       algebraPrepareContext);
    // The visitor changes the tree in place. Every expression it queues must be attached again, as
    // an XDJoin or through an XUngroup, before the visit of the root returns.
    root.accept(rewritePullExtExprVisitor);

    // Sanity Check
    assert (rewritePullExtExprVisitor.externalExpressions.isEmpty());
    // The root has no parent to act on these flags, so it must never report itself as external,
    // removable or replaced.
    assert (rewritePullExtExprVisitor.isExternalExpression == false);
    assert (rewritePullExtExprVisitor.childCanBeRemoved == false);
    assert (rewritePullExtExprVisitor.operatorToRetain == null);
  }


  /**
   * Flag protocol: each visit starts with all flags cleared and leaves them describing its subtree
   * to the parent. isExternalExpression asks the parent to queue this child. childCanBeRemoved
   * asks the parent to drop the child, putting operatorToRetain in its place, or removing it
   * outright when that is null. recalculateVariables reports that the subtree changed.
   */
  private static class RewritePullExtExprVisitor extends AlgebraDefaultVisitor {

    // Note:
    // - operatorToRetain is the operator which will be kept
    // - childCanBeRemoved is a flag which is true when at least one child can be removed.

    // The flag between operators, to check whether the child of the operator
    // is an external expression.
    boolean isExternalExpression;

    // True, if one of the children can be removed.
    private boolean childCanBeRemoved;

    // The operator which has to be kept.
    private XOperator operatorToRetain;

    // The flag between operators, so they can recalculate their variables.
    private boolean recalculateVariables;

    // A list of external expressions that can be pulled up.
    private LinkedList externalExpressions;

    // Variables that must not be pulled out. Set when visiting XIf then/else children
    // and quantifier bindings.
    private ArrayList excludedVariables;

    private VarNameGenerator generator;

    // Source Mapping
    private Map variableToSourceMap;

    // default constructor:
    private RewritePullExtExprVisitor() {
      isExternalExpression = false;
      childCanBeRemoved = false;
      operatorToRetain = null;
      recalculateVariables = false;
      externalExpressions = new LinkedList();
      excludedVariables = new ArrayList();
    }

    public void visit(XDJoin operator)
      throws XQueryException {

      visitXJoinOperator(operator);
    }

    /**
     * Decides whether the evaluated expression is an external expression
     * that can be pulled out.
     */
    public void visit(XEvaluate operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      // Only flags the operator; the parent queues it, because only the parent can detect or
      // replace its child.
      Set externalVariables = operator.getAllExternalVariables();

      // If the column has no external variable: the child will be kept
      if (externalVariables.isEmpty()) {
        isExternalExpression = false;
      } else {
        // All external variables must share one source; mixed or unknown sources give
        // SOURCEID_NONE and the expression stays.
        SourceId sourceId =
          SourceId.getCommonSourceId(variableToSourceMap, externalVariables);

        // If one of the column has no common source for its external variables: keep the child
        if (sourceId == SourceId.SOURCEID_NONE) {
          isExternalExpression = false;
        }
        // If the column has external variables, but its expression does not contain a query: keep the child
        else if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
          isExternalExpression = false;
        }
        // If the column has external variables, which have their origine in a file: keep the child
        else if (sourceId == SourceId.SOURCEID_FILE) {
          isExternalExpression = false;
        }
        // If the column uses an excluded variable: keep the child
        else if (containsExcludedVariable(operator.getExpressionVariables())) {
          isExternalExpression = false;
        } else {
          isExternalExpression = true;
        }
      }
    }

    public void visit(XEvery visitor)
      throws XQueryException {

      visitXQuantify(visitor);
    }

    public void visit(XIf operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      boolean recalculate = false;

      // The flag is reset between branches because visitThenElsePart asserts it starts cleared;
      // the local flag remembers either branch's change.
      visitThenElsePart(operator.getThenChild());
      if (recalculateVariables) {
        recalculate = true;
        recalculateVariables = false;
      }

      visitThenElsePart(operator.getElseChild());
      if (recalculateVariables) {
        recalculate = true;
        recalculateVariables = false;
      }

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      if (recalculate) {
        operator.calculateVariables();
        recalculateVariables = true;
      }
    }

    public void visit(XJoin operator)
      throws XQueryException {

      visitXJoinOperator(operator);
    }

    public void visit(XLet visitor)
      throws XQueryException {

      assert (isExternalExpression == false);

      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      visitor.getChild().accept(this);
      if (recalculateVariables) {
        visitor.calculateVariables();
      }
    }

    // This visitor should never be called
    public void visit(XOuterJoin operator)
      throws XQueryException {

      assert (false);
    }

    public void visit(XReturn operator)
      throws XQueryException {

      visitXReturnXSortXSelect(operator);
    }

    public void visit(XRename operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      operator.getChild().accept(this);
      // A join child is never expected here, so only isExternalExpression can come back set.
      assert (!(operator.getChild() instanceof XJoinOperator));
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);

      // Inside a quantifier the external XEvaluate is queued, wrapped in an XLet, and the rename
      // reads instead from a new XUngroup over that let's variable. Outside a quantifier the
      // expression stays where it is.
      if (isExternalExpression && operator.isChildOfXQuantify()) {
        assert (operator.getChild() instanceof XEvaluate);
        XUngroup newUngroup = createXUngroup((XEvaluate) operator.getChild());
        operator.setSourceVariable(newUngroup.getTargetVariable());
        operator.setChild(newUngroup);
        recalculateVariables = true;
      }

      if (recalculateVariables) {
        operator.calculateVariables();
      }

      // A rename is never pulled itself, so the parent must not see the child's flag.
      isExternalExpression = false;
    }

    public void visit(XSelect operator)
      throws XQueryException {

      visitXReturnXSortXSelect(operator);
    }

    public void visit(XSequence visitor)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      visitXMultiAryOperator(visitor);
    }

    public void visit(XSome visitor)
      throws XQueryException {

      visitXQuantify(visitor);
    }


    public void visit(XSort operator)
      throws XQueryException {

      visitXReturnXSortXSelect(operator);
    }

    public void visit(XSource operator) throws XQueryException {

      visitXSourceXTagXUngroup(operator);
    }

    public void visit(XTag operator) throws XQueryException {
      visitXSourceXTagXUngroup(operator);
    }


    public void visit(XUngroup operator)
      throws XQueryException {

      visitXSourceXTagXUngroup(operator);
    }

    /**
     * The default implement for XJoinOperator (XJoin and XDJoin)
     * <p/>
     * Pre Condition:
     * <nl>
     * <li> All its childeren has not been visited.
     * <p/>
     * Post condition:
     * <nl>
     * <li> External expressions of the children are collected.
     * <li> If possible, merged into an XDJoin operator.
     * <li> if its children can be removed: the flag is set.
     * The operator is set to operator that has to kept in the place
     */
    private void visitXJoinOperator(XJoinOperator operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);


      // The left child is visitted.
      operator.getLeftChild().accept(this);
      // Kept aside so the right child's visit starts with a cleared flag; merged back afterwards.
      boolean leftChildRecalculateVariables = recalculateVariables;
      recalculateVariables = false;

      if (isExternalExpression) {
        externalExpressions.addLast(operator.getLeftChild());
        childCanBeRemoved = true;
        operatorToRetain = null;
        isExternalExpression = false;
      }

      // If the left child is to be replaced by an operator to keep,
      // the operator.left is replaced.
      if (childCanBeRemoved) {
        // The left join reduced to one operator, which is spliced in. With operatorToRetain null,
        // the whole left side was pulled and firstChildCanBeRemoved stays true.
        if (operatorToRetain != null) {
          operator.setLeftChild(operatorToRetain);
          childCanBeRemoved = false;
          operatorToRetain = null;
          leftChildRecalculateVariables = true;
        }
      }

      boolean firstChildCanBeRemoved = childCanBeRemoved;
      childCanBeRemoved = false;
      assert (operatorToRetain == null);

      // The right child is visitted.
      operator.getRightChild().accept(this);

      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);

      if (isExternalExpression) {
        // The right child may be pulled only if nothing on the left remains or it uses no variable
        // the left declares. Otherwise it stays as the dependent side of the join.
        if (firstChildCanBeRemoved
          || SetUtility.intersectIsEmpty(operator.getLeftChild().allDeclaredVariables,
                                         operator.getRightChild().allExternalVariables)) {
          externalExpressions.addLast(operator.getRightChild());
          childCanBeRemoved = true;
          operatorToRetain = null;
          isExternalExpression = false;
        }
      }

      // Any queued expression, not only this join's, that uses a variable declared by the left
      // child cannot be lifted above that declaration. It is attached here as an XDJoin on the
      // left. declaredVariables grows so later queue entries may depend on expressions just
      // attached.
      if (firstChildCanBeRemoved == false) {
        // Try to create new XDJoin operators for external expressions
        // that depend on the variables of the left child
        Set declaredVariables = operator.getLeftChild().getAllDeclaredVariables();
        ListIterator it = externalExpressions.listIterator();
        while (it.hasNext()) {
          XOperator external = (XOperator) it.next();
          if (SetUtility.intersectIsEmpty(declaredVariables, external.getAllExternalVariables())) {
            // no join variable
          } else {
            it.remove();
            XOperator newChild = new XDJoin(operator.getLeftChild(), external);
            newChild.calculateVariables();
            leftChildRecalculateVariables = true;
            operator.setLeftChild(newChild);
            declaredVariables = newChild.getAllDeclaredVariables();
          }
        }
      }

      // Both sides pulled means the parent drops the whole join. If one side is pulled, the other
      // side takes the join's place.
      if (firstChildCanBeRemoved && childCanBeRemoved) {
        // both children can be removed
        childCanBeRemoved = true;
        operatorToRetain = null;
      } else if (firstChildCanBeRemoved) {
        childCanBeRemoved = true;
        operatorToRetain = operator.getRightChild();
      } else if (childCanBeRemoved) {
        childCanBeRemoved = true;
        operatorToRetain = operator.getLeftChild();
      } else {
        operatorToRetain = null;
        childCanBeRemoved = false;
      }

      isExternalExpression = false;

      if (!recalculateVariables) {
        recalculateVariables = leftChildRecalculateVariables;
      }

      // If at least 1 of the children has been changed, we have to recalculate
      if (recalculateVariables && !childCanBeRemoved) {
        if (SetUtility.intersectIsEmpty(operator.getLeftChild().getAllDeclaredVariables(),
                                        operator.getRightChild().allExternalVariables)) {
          // There are no variables of the left part used in the right part:
          // the operator is replaced by a XJoin.
          operatorToRetain = new XJoin(operator.getLeftChild(), operator.getRightChild());
          operatorToRetain.calculateVariables();
          childCanBeRemoved = true;
        } else {
          operator.calculateVariables();
        }
      }
    }

    /**
     * The default implement for XReturn, XSort and XSelect
     * <p/>
     * Post condition:
     * <nl>
     * <li> An external child is collected and replaced by a dummy operator.
     * <li> A removable child is replaced by the operator to keep or a dummy operator.
     */
    private void visitXReturnXSortXSelect(XUnaryOperator operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      assert (operator instanceof XReturn ||
        operator instanceof XSort ||
        operator instanceof XSelect);


      operator.getChild().accept(this);

      // A unary operator must keep a child. When a join child vanished entirely, a dummy XLet
      // takes its place.
      if (childCanBeRemoved) {
        if (operatorToRetain != null) {
          // Put the operator to keep in the place.
          operator.setChild(operatorToRetain);
          operatorToRetain = null;
          childCanBeRemoved = false;
          recalculateVariables = true;
          isExternalExpression = false;
        } else {
          // If operatorToRetain == null, then put in a dummy operator in its place.
          XLet dummyLet = AlgebraUtil.createDummyXLetXEvaluateVarCal(generator);
          operator.setChild(dummyLet);
          operatorToRetain = null;
          childCanBeRemoved = false;
          recalculateVariables = true;
          isExternalExpression = false;
        }
      }
      // A directly external child is queued and swapped for a dummy XLet for the same reason.
      if (isExternalExpression) {
        // Create some dummy operator to "put into the place"
        XLet dummyLet = AlgebraUtil.createDummyXLetXEvaluateVarCal(generator);
        externalExpressions.addLast(operator.getChild());
        operator.setChild(dummyLet);
        operatorToRetain = null;
        childCanBeRemoved = false;
        recalculateVariables = true;
        isExternalExpression = false;
      }

      if (recalculateVariables) {
        operator.calculateVariables();
      }

      assert (isExternalExpression == false);
    }


    /**
     * The default implement for XSource, XTag and XUngroup
     */
    private void visitXSourceXTagXUngroup(XOperator operator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);

      assert (operator instanceof XUngroup
        || operator instanceof XSource || operator instanceof XTag);

      // Leaves are never external and never change, so all flags leave cleared.
      isExternalExpression = false;
    }

    private void visitThenElsePart(XOperator pathOperator)
      throws XQueryException {

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);
      assert (recalculateVariables == false);


      // Create new variable list to check for
      ArrayList pathVariables = new ArrayList(pathOperator.getAllExternalVariables());
      excludedVariables.addAll(pathVariables);

      // While a branch is visited, variables external to it are excluded, so no expression using
      // them is pulled out of the conditional.
      pathOperator.accept(this);

      assert (isExternalExpression == false);
      assert (childCanBeRemoved == false);
      assert (operatorToRetain == null);

      // new variable list to check is deleted
      Iterator pathIt = pathVariables.iterator();
      while (pathIt.hasNext()) {
        excludedVariables.remove(pathIt.next());
      }
    }

    private void visitXMultiAryOperator(XMultiAryOperator operator)
      throws XQueryException {

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      boolean recalculate = false;

      // For the entire length of all children
      for (int i = 0, length = operator.size(); i < length; i++) {
        // Children of a multi-ary operator are never joins, so only an XEvaluate can come back
        // external.
        operator.getChild(i).accept(this);
        assert (!(operator.getChild(i) instanceof XJoinOperator));
        assert (!childCanBeRemoved);
        assert (operatorToRetain == null);

        // Replace the child only if it is an external expression
        if (isExternalExpression) {
          assert (operator.getChild(i) instanceof XEvaluate);
          XUngroup newUngroup = createXUngroup((XEvaluate) operator.getChild(i));

          operator.setChild(i, newUngroup);
          recalculate = true;
          isExternalExpression = false;
        } else if (recalculateVariables) {
          recalculate = true;
          recalculateVariables = false;
        }

      }

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      if (recalculate) {
        operator.calculateVariables();
        recalculateVariables = true;
      }
    }

    private void visitXQuantify(XQuantify operator)
      throws XQueryException {

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      boolean recalculate = false;

      int length = operator.size();
      for (int i = 0; i < length; i++) {
        assert (operator.getChild(i) instanceof XRename);
        XRename child = (XRename) operator.getChild(i);
        assert (child.isChildOfXQuantify());

        // A binding's variable is excluded only after its own visit. Later bindings that use it,
        // and the quantifier's remaining visits, keep their expressions.
        child.accept(this);
        if (recalculateVariables == true) {
          recalculate = true;
          recalculateVariables = false;
        }

        // new variable list to check for
        excludedVariables.add(child.getTargetVariable());
      }

      // Clear variable list to check for
      for (int i = 0; i < length; i++) {
        XRename child = (XRename) operator.getChild(i);
        // remove(Object) drops one occurrence per add, so a variable added twice stays excluded
        // once.
        excludedVariables.remove(child.getTargetVariable());
      }

      // If at least 1 of the children has been changed, we have to recalculate
      // the variable.
      if (recalculate) {
        operator.calculateVariables();
        recalculateVariables = true;
      }

    }

    private XLet createXLet(XEvaluate external)
      throws XQueryException {

      // The let binds the external expression's target variable through a fresh internal name.
      String internalVar = generator.newVarName();
      XLet newLet = new XLet(external.getTargetVariable(),
                             internalVar, external);
      newLet.calculateVariables();

      return newLet;
    }

    private XUngroup createXUngroup(XEvaluate external)
      throws XQueryException {

      XLet newLet = createXLet(external);
      // The let is queued for later reattachment; the returned XUngroup reads its result through
      // another fresh variable.
      externalExpressions.addLast(newLet);

      // Create new Ungroup operator
      XUngroup newUngroup = new XUngroup(newLet.getTargetVariable(),
                                         generator.newVarName());
      newUngroup.calculateVariables();
      return newUngroup;
    }

    /**
     * Returns true if one of the excluded variables is contained in the given set.
     */
    private boolean containsExcludedVariable(Set variables) {

      // Linear scan; with no excluded variables the result is always false.
      Iterator excluded = excludedVariables.iterator();

      while (excluded.hasNext()) {
        String var = (String) excluded.next();
        if (variables.contains(var)) {
          return true;
        }
      }
      return false;
    }
  }
}
