package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Algebra get all loop invariant visitor
 * 
 */

public class AlgebraGetAllLoopInvariant
{
  /**
   * Get list of all Loop invariant subexpressions variables in the algebra
   */
  @SuppressWarnings({"unchecked"})
  public static Set getAllLoopInvariant(Algebra algebra,
                                        boolean stopAtLabeledSubtree) 
  throws XQueryException
  {
    assert (algebra != null);

    // A new visitor per call, because the result set and the stop flag are kept as fields.
    AlgebraGetAllLoopInvariantVisitor v = new AlgebraGetAllLoopInvariantVisitor();

    return v.getAllLoopInvariant(algebra, stopAtLabeledSubtree);
  }

  // ////////////////////////
  // / Inner class
  // ////////////////////////

  /**
   * Algebra visitor to get all loop invariant variables
   */
  private static class AlgebraGetAllLoopInvariantVisitor extends
      AlgebraPreOrderVisitor
  {
    /**
     * The resulting list of all loop invariant variables
     */
    private Set allLoopInvariant;

    /**
     * Get the list of all loop invariant variables in the algebra
     */
    private Set getAllLoopInvariant(Algebra algebra, boolean stopAtLabeledSubtree)
        throws XQueryException
    {
      assert (algebra != null);
      assert (algebra.getRoot() != null);

      // The set is rebuilt on every call; duplicates collapse.
      allLoopInvariant = new HashSet();
      // inherited flag: whether traversal stops at labeled subtrees
      this.stopAtLabeledSubtree = stopAtLabeledSubtree;

      XOperator root = algebra.getRoot();

      root.accept(this);

      return allLoopInvariant;
    }

    public void visit(XLet opLet) throws XQueryException
    {
      super.visit(opLet);
      // Only let bindings marked loop invariant are collected; no other operator contributes.
      if (opLet.isLoopInvariant())
      {
        allLoopInvariant.add(opLet.getTargetVariable());
      }
    }

  }
}
