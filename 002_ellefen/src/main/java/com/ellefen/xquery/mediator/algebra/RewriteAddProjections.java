package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
Adds projections on top of joins, selects and sorts so that variables which
  are not used further up are dropped, reducing the intermediate result size.
*/
public class RewriteAddProjections extends RewriteRule {

  /**
   * Runs the projection pass once over the whole plan, so pIndex must be 0.
   */
  public void rewrite(Algebra pAlgebra, int pIndex)
      throws XQueryException {
    // check caller
    assert pAlgebra != null;
    assert pAlgebra.getRoot() != null;
    assert pAlgebra.getAlgebraPrepareContext() != null;
    assert pAlgebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert pAlgebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert pAlgebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert pIndex == 0;
    
    RewriteAddProjectionsVisitor lRewriteVisitor = new RewriteAddProjectionsVisitor();
    isChanged = lRewriteVisitor.rewrite(pAlgebra);
    // This rule never asks for quantifiers to be recalculated, even when it changed the plan.
    isCalculateQuantifiersNeeded = false;
  }

  /**
   * One set of used variables is shared by the whole walk and never shrinks. Each operator adds
   * its own variables before visiting its children, so a copy taken before that step holds what
   * operators above it need.
   */
  private static class RewriteAddProjectionsVisitor extends
      AlgebraPostOrderSubstituteVisitor {
    // input parameters
    private Algebra algebra;

    // used variables
    private Set usedVariables = new HashSet();

    // is the plan changed by this rewrite rule
    private boolean isChanged = false;

    private RewriteAddProjectionsVisitor() {
    }

    /** return true if the algebra is changed, otherwise false */
    private boolean rewrite(Algebra pAlgebra) throws XQueryException {
      assert pAlgebra != null;
      assert pAlgebra.getRoot() != null;
      // A new visitor must have no pending substitution and no pending recalculation flags.
      assert substitute == null;
      assert recalculateVariablesFlags.isEmpty();
      
      algebra = pAlgebra;
      isChanged = false;
      
      pAlgebra.getRoot().accept(this);
      
      // The root itself is never replaced. A projection built for the child of a return is
      // discarded in visit(XReturn).
      assert substitute == null;
      return isChanged;
    }
    
    /**
     * External variables count as used, so a projection never drops them.
     */
    public void visit(XSource pSource) throws XQueryException {
      // Add all external variables of the source
      usedVariables.addAll(pSource.getAllExternalVariables());
      
      super.visit(pSource);
    }

    public void visit(XEvaluate pEvaluate) throws XQueryException  {
      // Add variables used in the expression of the evaluate operator
      usedVariables.addAll(pEvaluate.getExpressionVariables());
      
      super.visit(pEvaluate);
    }

    public void visit(XSort pSort) throws XQueryException {
      // Save the set of used variables
      Set lUsedVariables = (Set) ((HashSet) usedVariables).clone();

      // Add the used variables in this operator
      usedVariables.addAll(pSort.getExpressionVariables());

      super.visit(pSort);
      
      // Only when required, insert projection on top of the sort
      if ( pSort.getAllDeclaredVariables().size() > 1
        && !lUsedVariables.containsAll(pSort.getAllDeclaredVariables())) {
        // A projection is added only when the sort declares at least two variables and some are
        // not needed above. For example, declared {a,b,c} and used above {a,x} gives a projection
        // on {a}.
        substitute = createXProjectVarQfyCal(lUsedVariables, pSort.getAllDeclaredVariables(), pSort);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(XUngroup pUngroup) throws XQueryException {
      // Add the used variables in this operator
      usedVariables.add(pUngroup.getSourceVariable());
      
      super.visit(pUngroup);
    }
    
    /**
     * A join without an expression adds no variables of its own, but it can still be wrapped in a
     * projection.
     */
    public void visit(XDJoin pJoin) throws XQueryException {
      // Save the set of used variables
      Set lUsedVariables = (Set) ((HashSet) usedVariables).clone();

      // Add the used variables in this operator
      if (null != pJoin.getExpression()) {
        usedVariables.addAll(pJoin.getExpressionVariables());
      }
      
      super.visit(pJoin);
      
      // Only when required, insert projection on top of the join
      if ( pJoin.getAllDeclaredVariables().size() > 1
        && !lUsedVariables.containsAll(pJoin.getAllDeclaredVariables())) {
        substitute = createXProjectVarQfyCal(lUsedVariables, pJoin.getAllDeclaredVariables(), pJoin);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(XJoin pJoin) throws XQueryException {
      // Save the set of used variables
      Set lUsedVariables = (Set) ((HashSet) usedVariables).clone();

      // Add the used variables in this operator
      if (null != pJoin.getExpression()) {
        usedVariables.addAll(pJoin.getExpressionVariables());
      }
      
      super.visit(pJoin);
      
      // Only when required, insert projection on top of the join
      if ( pJoin.getAllDeclaredVariables().size() > 1
           && !lUsedVariables.containsAll(pJoin.getAllDeclaredVariables())) {
        substitute = createXProjectVarQfyCal(lUsedVariables, pJoin.getAllDeclaredVariables(), pJoin);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    /**
     * Neither method recurses, so with assertions disabled the subtree below is left unvisited and
     * unchanged.
     */
    public void visit(XOuterJoin pOuterJoin) throws XQueryException {
      // outer joins are not expected here
      assert false;
    }

    public void visit(XProject pProject) throws XQueryException {
      // projections are not expected before this rewrite
      assert false;
    }

    public void visit(XReturn pReturn) throws XQueryException {
      // Add the target variable of the return operator
      usedVariables.add(pReturn.getTargetVariable());

      // The child is visited directly instead of through super.visit. A projection built for it is
      // therefore dropped rather than inserted, and it must hold exactly one variable.
      XOperator xOp = pReturn.getChild();
      xOp.accept(this);

      if (null != substitute) {
        assert substitute instanceof XProject;
        assert ((XProject) substitute).getVariables().size() == 1;
        substitute = null;
      }
      
      // The return's variables are recomputed whenever a change below it raised the flag.
      if (recalculateVariablesFlags.isSet()) {
        pReturn.calculateVariables();
      }
    }

    public void visit(XEvery pEvery) throws XQueryException {
      // Add variables used in the expression of this operator
      usedVariables.addAll(pEvery.getExpressionVariables());

      super.visit(pEvery);
    }

    public void visit(XFunction pFunction) throws XQueryException {
      // Add variables used in the expression of this operator
      usedVariables.addAll(pFunction.getExpressionVariables());

      super.visit(pFunction);
    }

    public void visit(XIf pIf) throws XQueryException {
      // Add variables used in the expression of this operator
      usedVariables.addAll(pIf.getExpressionVariables());

      super.visit(pIf);
    }

    public void visit(XSelect pSelect) throws XQueryException {
      // Save the set of used variables
      Set lUsedVariables = (Set) ((HashSet) usedVariables).clone();

      // Add variables used in the expression of this operator
      usedVariables.addAll(pSelect.getExpressionVariables());

      super.visit(pSelect);

      // Only when required, insert projection on top of the select
      if (pSelect.getAllDeclaredVariables().size() > 1
          && ! lUsedVariables.containsAll(pSelect.getAllDeclaredVariables())) {
        substitute = createXProjectVarQfyCal(lUsedVariables, pSelect.getAllDeclaredVariables(), pSelect);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(XSome pSome) throws XQueryException  {
      // Add variables used in the expression of this operator
      usedVariables.addAll(pSome.getExpressionVariables());

      super.visit(pSome);
    }

    public void visit(XTag pTag) throws XQueryException {
      // Add variables used in the expression of this operator
      usedVariables.addAll(pTag.getExpressionVariables());

      super.visit(pTag);
    }

    public void visit(XUpdate pUpdate) throws XQueryException {
      // Add variables used in the expression of this update
      usedVariables.addAll(pUpdate.getExpressionVariables());

      super.visit(pUpdate);
    }
    
    // Exclude declared variables at a given level if not used further up
    private XProject createXProjectVarQfyCal(Set pUsedBefore, Set pDeclaredVars, XOperator pXOperator) throws XQueryException {
      // Requires at least one variable to have been collected above, such as the target of an
      // enclosing return.
      assert pUsedBefore.size() > 0;
      assert pDeclaredVars.size() > 1;
      
      Set lProjectVars = new HashSet();
      lProjectVars.addAll(pDeclaredVars);
      lProjectVars.retainAll(pUsedBefore);
      
      // If there is no used variable at this level, we just pick one variable
      if (lProjectVars.isEmpty()) {
        // Iteration order of the HashSet decides which variable is kept, so the choice is
        // arbitrary. For example, declared {a,b} with used {x} keeps either a or b, never neither.
        lProjectVars.add(pDeclaredVars.iterator().next());
      }
      
      // This holds because the caller checked that not all declared variables are used. In the
      // empty case, one variable is kept out of at least two.
      assert lProjectVars.size() < pDeclaredVars.size();
      return AlgebraUtil.createXProjectVarQfyCal(lProjectVars, pXOperator, algebra);
    }
  }
}
