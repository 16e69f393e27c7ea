package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * Rewrite rule that drops void children from XSequence operators, except those that contain an SQL
 * update function.
 */
public class RewriteRemoveEmptySequences extends RewriteRule {

  /**
   * Implement the rewrite rule rewriteRemoveEmptySequences
   * <p/>
   * Pre Condition:
   * <nl>
   * <li> The root operator is available.
   * <li> The algebra var name generator is available.
   * <li> The algebra prepare context is available.
   * <li> The algebra prepare context contains a static context.
   * <li> The algebra prepare context contains a type visitor.
   * <li> The rewrite rule level meets the allowed value(s).
   * </nl>
   * <p/>
   * Post Condition:
   * <nl>
   * <li> All empty sequences are removed from the algebra
   * </nl>
   *
   * @exception XQueryException when there is a XQuery processing error.
   */
  public void rewrite(Algebra algebra, int level)
    throws XQueryException {

    assert (algebra != null);
    assert (algebra.getRoot() != null);
    // Only algebra type 0 at level 0 is handled.
    assert (algebra.getType() == Algebra.TYPE_MAIN);
    assert (algebra.getAlgebraPrepareContext() != null);
    assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
    assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
    assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
    assert (level == 0);

    AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

    isChanged = false;
    isCalculateQuantifiersNeeded = false;

    RewriteRemoveEmptySequencesVisitor rewriteRemoveEmptySequencesVisitor = new RewriteRemoveEmptySequencesVisitor();
    // The visitor returns the same root it was given; a root XSequence keeps its node and only
    // loses children.
    algebra.setRoot(rewriteRemoveEmptySequencesVisitor.rewrite(algebra,
                                                               algebraPrepareContext.getAlgebraVarNameGenerator()));
    isChanged = rewriteRemoveEmptySequencesVisitor.isChanged;
    // Any removal invalidates quantifier data and statistics, so both are recomputed only after a
    // change.
    isCalculateQuantifiersNeeded = isChanged;
    isUpdateStatisticsNeeded = isChanged;
  }

  private static class RewriteRemoveEmptySequencesVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

    private boolean isChanged;
    private boolean isSqlUpdate;

    private XOperator rewrite(Algebra algebra,
                              VarNameGenerator varNameGenerator)
      throws XQueryException {

      assert (algebra != null);
      assert (algebra.getRoot() != null);
      assert (varNameGenerator != null);

      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;

      XOperator rootOperator = algebra.getRoot();
      rootOperator.accept(this);

      return rootOperator;
    }
    
    public void visit(XSequence visitee)
      throws XQueryException {

      // The caller's flag is restored at the end unless a child contained an update, so sibling
      // sequences do not affect each other.
      boolean previousIsSqlUpdate = isSqlUpdate;

      boolean recalculate = false;
      RecalculateVariablesFlags mergedRecalculateVariablesFlags = new RecalculateVariablesFlags();
      for (int i = 0; i < visitee.size(); i++) {
        XOperator child = visitee.getChild(i);
        // Cleared per child so an earlier sibling's update does not protect a later void child.
        isSqlUpdate = false;
        child.accept(this);

        if ((isSqlUpdate == false) && child.isVoid()) {
          // Only remove empty sequence expressions that are not associated with sql updates.
          visitee.removeChild(i--);
          recalculate = true;
        }
        else if (isSqlUpdate == true) {
          // A child containing an update marks this sequence as one too, so an enclosing sequence
          // will not remove it even when it is void.
          previousIsSqlUpdate = isSqlUpdate;
        }
        mergedRecalculateVariablesFlags.or(recalculateVariablesFlags);
        // The shared flags are merged and cleared per child so each child's changes are seen
        // exactly once.
        recalculateVariablesFlags.clear();
      }

      if (recalculate || (mergedRecalculateVariablesFlags.isSet())) {
        isChanged = true;
        // Must recalculate variables since at least one child was removed
        // or at least one descendant entry was changed in a child
        recalculateVariablesFlags.setRecalculateAllVariables();
      }
      // The flags were cleared in the loop, so this is set only by the line above.
      if (recalculateVariablesFlags.isSet())
        visitee.calculateVariables();

      isSqlUpdate = previousIsSqlUpdate;
    }
    
    // Determine if the operator is an sql update.
    public void visit(XFunction visitee)
      throws XQueryException {
      // The flag is only ever set here; the reset per sequence child limits its scope.
      if (visitee.isSqlUpdate()) {
        isSqlUpdate = true;
      }
    }
  }
}
