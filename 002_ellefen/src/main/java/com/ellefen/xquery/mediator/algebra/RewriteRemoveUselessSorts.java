package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The <UL>
 * <LI>removes a sort whose order specifiers all refer to variables holding at most one value
 * <LI>otherwise removes the order specifiers on such variables from the sort.
 * </UL>
 */

public class RewriteRemoveUselessSorts extends RewriteRule {

  // /////////////////////////////////////////////////////
  // Method(s)
  // /////////////////////////////////////////////////////

  public void rewrite(Algebra algebra, int currentPhase) throws XQueryException {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert currentPhase == 0;

    AlgebraPrepareContext prepareContext = algebra.getAlgebraPrepareContext();

    // do nothing in case of no sort in the algebra
    isChanged = false;
    // Flags are cleared first, so an algebra without sorts reports no change and asks for no
    // quantifier recalculation.
    isCalculateQuantifiersNeeded = false;

    if (algebra.getNrOfSorts() > 0) {
      // make a rewriting visitor and start the visit
      RewriteRemoveUselessSortsVisitor visitor = new RewriteRemoveUselessSortsVisitor();
      XOperator root = visitor.rewrite(algebra, prepareContext.getAlgebraVarNameGenerator());
      algebra.setRoot(root);

      // NOTE after a rewrite the isChanged should be set
      isChanged = visitor.isChanged;
      // Quantifiers are recalculated exactly when the visitor changed the plan.
      isCalculateQuantifiersNeeded = visitor.isChanged;

      // NOTE after a rewrite the statistics should be updated
      isUpdateStatisticsNeeded = isChanged;
    }
  }

  // /////////////////////////////////////////////////////
  // Inner Visitors
  // /////////////////////////////////////////////////////

  private static class ExprRemoveOrderSpecVisitor extends ExprAllVisitor {

    // /////////////////////////////////////////////////////
    // Instance Fields
    // /////////////////////////////////////////////////////

    /** variables whose order specs are useless */
    private Set/*<String>*/variablesToRemove;

    private boolean remove;

    private boolean keep;

    // /////////////////////////////////////////////////////
    // Method(s)
    // /////////////////////////////////////////////////////

    private void removeOrderSpecs(OrderByClause orderByClause, Set/*<String> */variablesToRemove) throws XQueryException {
      assert orderByClause != null;
      // Callers pass only a non-empty set.
      assert !variablesToRemove.isEmpty();

      this.variablesToRemove = variablesToRemove;
      // Clear the flags so a stale value from an earlier call cannot affect the first spec.
      remove = false;
      keep = false;

      orderByClause.accept(this);
    }

    // /////////////////////////////////////////////////////
    // Expression(s)
    // /////////////////////////////////////////////////////

    /**
     * Visit an OrderByClause expression.
     *
     * @param e an OrderByClause expression.
     * @exception XQueryException if an error occurs.
     */
    public void visit(OrderByClause e) throws XQueryException{
      // visit each order spec and drop the ones flagged for removal
      for (ExpressionIterator iter = e.getOrderSpecList().iterator(); iter.hasNext();) {
        OrderSpec orderSpec = (OrderSpec) iter.next();
        orderSpec.accept(this);
        // The flags are set by the VarName visit anywhere inside this spec, so a spec is dropped
        // only when it mentions listed variables and no other variable at any depth. Resetting
        // them stops the flags from carrying over to the next spec.
        if (remove && !keep) {
          iter.remove();
        }
        remove = false;
        keep = false;
      }
    }

    /**
     * Visit a VarName expression.
     *
     * @param e a VarName expression.
     * @exception XQueryException if an error occurs.
     */
    public void visit(VarName e) throws XQueryException{
      String variable = e.getName().getLocalPart();
      // Names are matched by local part only, so two variables that differ only by namespace are
      // treated alike.
      if (variablesToRemove.contains(variable)) {
        remove = true;
      }
      else {
        keep = true;
      }
    }
  }

  private static class RewriteRemoveUselessSortsVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

    // /////////////////////////////////////////////////////
    // Instance Fields
    // /////////////////////////////////////////////////////

    private XOperator root;

    private boolean isChanged;

    // /////////////////////////////////////////////////////
    // Method(s)
    // /////////////////////////////////////////////////////

    private XOperator rewrite(Algebra algebra, VarNameGenerator varNameGenerator) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getRoot().getOperatorKind() != XOperator.XSORT;

      this.algebra = algebra;
      root = algebra.getRoot();
      this.varNameGenerator = varNameGenerator;
      isChanged = false;

      root.accept(this);
      return root;
    }

    // /////////////////////////////////////////////////////
    // XOperator
    // /////////////////////////////////////////////////////

    /**
     * Visit an XProject operator.
     *
     * @param e an XProject operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XProject e) throws XQueryException{
      // This visitor must never reach an XProject. With assertions off, the project and everything
      // under it are left unvisited.
      assert false;
    }

    /**
     * Visit an XSort operator.
     *
     * @param e an XSort operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSort e) throws XQueryException{
      // first handle the sub-plan
      super.visit(e);

      // The sub-plan is visited before this sort is examined, so sorts nested below are already
      // rewritten by now.
      int sortQuantifier = e.getQuantifier();

      Set/*<String>*/variablesToRemove = new HashSet();

      Set/*<String>*/placedVariables = e.getExpressionVariables();
      for (Iterator iter = placedVariables.iterator(); iter.hasNext();) {
        String variable = (String) iter.next();

        // External variables take their quantifier from their declaration, looked up from the plan
        // root, whatever the sort's quantifier is.
        if (e.getAllExternalVariables().contains(variable)) {
          // external variable: use the quantifier of its declaration
          int variableQuantifier = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root, variable).quantifier();
          assert Quantifier.debugCheck(variableQuantifier);

          if ((variableQuantifier == 0) || (variableQuantifier == 1)) {
            // at most one value, sorting on it is useless
            variablesToRemove.add(variable);
          }
        }
        else {
          // A variable that is not external is checked only when the sort's own quantifier is 0 or
          // 1. Otherwise it is kept, even if its own type holds at most one value.
          if ((sortQuantifier == 0) || (sortQuantifier == 1)) {
            // get the quantifier of the variable
            int variableQuantifier = AlgebraGetXQTypeVariable.getXQTypeVariable(e, variable).quantifier();
            assert Quantifier.debugCheck(variableQuantifier);

            if ((variableQuantifier == 0) || (variableQuantifier == 1)) {
              // at most one value, sorting on it is useless
              variablesToRemove.add(variable);
            }
          }
        }
      }

      if (!variablesToRemove.isEmpty()) {
        // variablesToRemove only takes names from placedVariables, so equal sizes mean every sort
        // variable was found to hold at most one value, and the XSort is replaced by its child.
        // Example: with placed {a, b}, removing {a, b} drops the sort, while removing {a} keeps it
        // with only a's specs taken out.
        if (placedVariables.size() == variablesToRemove.size()) {
          // all variables are to be removed
          // we can remove the XSort and its order by clause
          substitute = e.getChild();

          // Dropping order specs changes which variables the plan uses, so the external-variable
          // flags are recalculated in both branches.
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
        else {
          OrderByClause orderByClause = e.getExpression();

          // not all variables are to be removed
          // we can remove the variables from the order by clause
          ExprRemoveOrderSpecVisitor exprVisitor = new ExprRemoveOrderSpecVisitor();
          // The clause is edited in place before the new XSort is built from it, so the substitute
          // carries only the remaining specs.
          exprVisitor.removeOrderSpecs(orderByClause, variablesToRemove);

          // recreate the XSort and its order by clause
          substitute = AlgebraUtil.createXSortVarCal(orderByClause, e.getChild());
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }

        isChanged = true;
      }
    }
  }

}
