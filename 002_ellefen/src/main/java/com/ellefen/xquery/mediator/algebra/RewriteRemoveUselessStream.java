/*
 * Finds intermediate stream variables that must not be streamed and removes their stream projects
 * from the plan; it runs only in phase 1. A pre-order pass collects two kinds of variable. The
 * first kind is an intermediate stream variable whose XProject is reached at least twice with a
 * quantifier product of 2 or 3. The second kind is the source variable of an aggregate XLet whose
 * target is used in a streamed XSelect. A post-order substitute pass then replaces each XProject
 * that sources one of these variables with its child. Before that, it clears the source info under
 * the project and unlinks the stream from its predecessor. The collected set is merged into the
 * set already stored on the algebra, so the variables add up across runs.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <UL>
 * <LI>remove invalid DHS and DBY combinations.
 * </UL>
 */
public class RewriteRemoveUselessStream extends RewriteRule
{

  // ////////////////////////////////////////////////////////////////////////
  // CONSTANTS(S)
  // ////////////////////////////////////////////////////////////////////////

  public static final int INVALID_COMBINATIONS = 1;

  // ////////////////////////////////////////////////////////////////////////
  // Method(s)
  // ////////////////////////////////////////////////////////////////////////

  public void rewrite(Algebra algebra, int currentPhase)
      throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext()
        .getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert currentPhase == 1;

    // A plan with no stream sources, or whose root is itself an XSource, is skipped; isChanged and
    // isUpdateStatisticsNeeded are then not assigned by this method.
    if ((algebra.getNrOfStreamSources() > 0)
        && (algebra.getRoot().getOperatorKind() != XOperator.XSOURCE))
    {
      // remove the stream combinations that cannot be streamed
      isChanged = removeInvalidCombinations(algebra);

      // in case of a rewrite we should update the statistics
      isUpdateStatisticsNeeded = isChanged;
    }
  }

  /**
   * <UL>
   * <LI>remove invalid DHS and DBY combinations.
   * </UL>
   * 
   * @param algebra the algebra in which changes need to be made.
   * @return true if a change has been made.
   * @throws XQueryException if an error occurs.
   */
  private boolean removeInvalidCombinations(Algebra algebra)
      throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;

    boolean isRemove = false;

    XOperator root = algebra.getRoot();

    // first gather the stream variables in the plan that are not allowed to stream
    Set allVariablesNotAllowedToStream = getAllVariablesNotAllowedToStream(root);
    // The rewrite runs only when at least one variable qualifies, and the assert below expects it
    // to then replace at least one XProject.
    if (!allVariablesNotAllowedToStream.isEmpty())
    {

      RewriteAllVariablesNotAllowedToStreamVisitor visitor = new RewriteAllVariablesNotAllowedToStreamVisitor();
      isRemove = visitor.rewrite(root, allVariablesNotAllowedToStream);
      assert isRemove;

      // keep the variables on the algebra, merged with any recorded earlier
      Set map = algebra.getAllVariablesNotAllowedToStream();
      // addAll returns true only when the stored set grows, so the assert requires at least one
      // variable that was not recorded by an earlier run.
      if (map != null) {
        boolean addAll = map.addAll(allVariablesNotAllowedToStream);
        assert(addAll);
      }
      else {
        // first time set
        algebra.setAllVariablesNotAllowedToStream(allVariablesNotAllowedToStream);
      }

    }

    return isRemove;
  }

  // ////////////////////////////////////////////////////////////////////////
  // UTILITY METHOD(S)
  // ////////////////////////////////////////////////////////////////////////

  /**
   * retrieve of all variables representing a stream without individual tuples
   * 
   * @param root
   *          the parent operator
   * @exception XQueryException
   *              if an error occurs.
   */
  private Set getAllVariablesNotAllowedToStream(XOperator root)
      throws XQueryException
  {
    assert root != null;

    AlgebraGetAllVariablesNotAllowedToStreamVisitor visitor = new AlgebraGetAllVariablesNotAllowedToStreamVisitor();
    return visitor.getAllVariablesNotAllowedToStream(root);
  }

  /**
   * Shared by the rewrite visitor, which calls it on a stream project just before that project is
   * dropped from the plan.
   */
  private static void resetSourceInfo(XProject root) throws XQueryException
  {
    assert root != null;
    assert root.getSourceInfo() != null;
    assert root.getSourceInfo().getSourceId().isStream();

    // reset the source info for the root and its children
    AlgebraResetSourceInfoVisitor visitor = new AlgebraResetSourceInfoVisitor();
    visitor.resetSourceInfo(root);
  }

  // ////////////////////////////////////////////////////////////////////////
  // INNER CLASSES
  // ////////////////////////////////////////////////////////////////////////

  private static class AlgebraGetAllVariablesNotAllowedToStreamVisitor
      extends AlgebraPreOrderVisitor
  {

    // ////////////////////////////////////////////////////////////////////////
    // INSTANCE FIELDS
    // ////////////////////////////////////////////////////////////////////////

    private Set/*<String>*/allVariablesQNMore;

    /**
     * Variables whose stream XProject has qualified exactly once so far; the set never shares an
     * element with allVariablesQNMore.
     */
    private Set/*<String> */allVariablesQNOnce;

    /**
     * Quantifier of the target variable from the most recently finished XLet or XRename visit, or
     * -1 before any such visit; the XProject visit reads it.
     */
    private int quantifierTargetVariable;

    /**
     * Maps the target variable of an XLet over an intermediate stream whose child is an aggregate
     * XEvaluate to that stream's source variable.
     */
    private Map/* <String, String>*/allVariablesAggregateFunction;

    /**
     * Holds stream source variables, not let targets, because the stream that feeds the aggregate
     * is what must stop streaming.
     */
    private Set/*<String>*/allVariablesAggregateFunctionUsedInSelect;

    // ////////////////////////////////////////////////////////////////////////
    // Method(s)
    // ////////////////////////////////////////////////////////////////////////

    private Set getAllVariablesNotAllowedToStream(XOperator root)
        throws XQueryException
    {
      assert root != null;

      // The sets are rebuilt on every call, so a reused visitor never carries results over from an
      // earlier plan.
      allVariablesQNOnce = new HashSet();
      allVariablesQNMore = new HashSet();
      allVariablesAggregateFunction = new HashMap();
      allVariablesAggregateFunctionUsedInSelect = new HashSet();
      quantifierTargetVariable = -1;

      root.accept(this);

      // handle moves a variable from the once-set to the more-set rather than copying it, which
      // keeps the two sets disjoint.
      assert SetUtility.intersectIsEmpty(allVariablesQNOnce,
          allVariablesQNMore);

      // create the result set of the variables bound more than once and
      // the aggregated variables used in a select
      Set/*<String>*/allVariablesNotAllowedToStream = new HashSet();
      // Variables seen only once (allVariablesQNOnce) are left out, so a single qualifying stream
      // project is still allowed to stream.
      allVariablesNotAllowedToStream.addAll(allVariablesQNMore);
      allVariablesNotAllowedToStream
          .addAll(allVariablesAggregateFunctionUsedInSelect);
      return allVariablesNotAllowedToStream;
    }

    public void visit(XLet e) throws XQueryException
    {
      super.visit(e);

      // Recorded after the children are visited, so an XProject visited later in the walk sees
      // this value.
      quantifierTargetVariable = e.getQuantifierTargetVariable();

      // determine if this let is bound to an intermediate stream
      SourceInfo sourceInfo = e.getSourceInfo();
      if (sourceInfo != null)
      {
        if (sourceInfo.getSourceId().isStream())
        {
          StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
          // Only intermediate streams are considered, and the assert requires them to be backed by
          // an external variable.
          if (streamInfo.isIntermediate())
          {
            assert streamInfo.isExtVar();

            String sourceVariable = streamInfo.getName();

            // determine if this is an aggregate function
            if (AlgebraUtil.isXEvaluateWithAggregateFunction(e.getChild(),
                false))
            {
              allVariablesAggregateFunction.put(e.getTargetVariable(),
                  sourceVariable);
            }
          }
        }
      }
    }

    public void visit(XProject e) throws XQueryException
    {
      super.visit(e);

      SourceInfo sourceInfo = e.getSourceInfo();
      if (sourceInfo != null)
      {
        if (sourceInfo.getSourceId().isStream())
        {
          StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
          if (streamInfo.isIntermediate())
          {
            assert streamInfo.isExtVar();

            String variable = streamInfo.getName();

            // retrieve the quantifier to bind the tuple
            assert Quantifier.debugCheck(quantifierTargetVariable);
            // Only a product of 2 or 3 counts toward the repeat check; other products leave the
            // variable untouched.
            int quantifier = Quantifier.product(e.getQuantifier(),
                quantifierTargetVariable);

            // Example: the first qualifying XProject for stream s puts s in the once-set, the
            // second moves it to the more-set, and a third changes nothing.
            if ((quantifier == 3)
                || (quantifier == 2))
            {
              // (re)-place the variable in the variable bindings
              // based on if already specified or not
              handle(variable);
            }
          }
        }
      }
    }

    public void visit(XRename e) throws XQueryException
    {
      super.visit(e);

      quantifierTargetVariable = e.getQuantifierTargetVariable();
    }

    public void visit(XSelect e) throws XQueryException
    {
      super.visit(e);

      SourceInfo sourceInfo = e.getSourceInfo();
      if (sourceInfo != null)
      {
        if (sourceInfo.getSourceId().isStream())
        {
          StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
          if (streamInfo.isIntermediate())
          {

            // Each expression variable that is an aggregate let target adds that let's source
            // variable to the disallowed set.
            Set expressionVariables = e.getExpressionVariables();
            for (Iterator iter = expressionVariables.iterator(); iter.hasNext();)
            {
              String variable = (String) iter.next();
              // the variable is the result of an aggregate function
              // so we disallow it
              if (allVariablesAggregateFunction.containsKey(variable))
              {
                String function = (String) allVariablesAggregateFunction
                    .get(variable);
                allVariablesAggregateFunctionUsedInSelect.add(function);
              }
            }
          }
        }
      }
    }

    // ////////////////////////////////////////////////////////////////////////
    // UTILITIES
    // ////////////////////////////////////////////////////////////////////////

    private void handle(String variable)
    {
      assert variable != null;

      // An unseen variable goes into the once-set. A variable in the once-set is promoted to the
      // more-set, and one already in the more-set stays there.
      if (allVariablesQNOnce.contains(variable)
          || allVariablesQNMore.contains(variable))
      {
        if (allVariablesQNOnce.contains(variable))
        {
          boolean remove = allVariablesQNOnce.remove(variable);
          assert remove;
          boolean added = allVariablesQNMore.add(variable);
          assert added;
        }
      }
      else
      {
        allVariablesQNOnce.add(variable);
      }
    }
  }

  /**
   * Clears source info bottom-up, resetting each operator after its children. Operators that
   * assert false are not expected under a stream project, and XEvaluate does not descend into its
   * children.
   */
  private static class AlgebraResetSourceInfoVisitor extends
      AlgebraPreOrderVisitor
  {

    // ////////////////////////////////////////////////////////////////////////
    // Method(s)
    // ////////////////////////////////////////////////////////////////////////

    private void resetSourceInfo(XProject root) throws XQueryException
    {
      assert root != null;

      root.accept(this);
    }

    // ////////////////////////////////////////////////////////////////////////
    // XOperator
    // ////////////////////////////////////////////////////////////////////////

    public void visit(XDeclare e) throws XQueryException
    {
      assert false;
    }

    public void visit(XDJoin e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XEvaluate e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      e.resetSourceInfo();
    }

    public void visit(XEvery e) throws XQueryException
    {
      assert false;
    }

    public void visit(XFunction e) throws XQueryException
    {
      assert false;
    }

    public void visit(XIf xi) throws XQueryException
    {
      assert false;
    }

    public void visit(XJoin e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XLet e) throws XQueryException
    {
      // A let under a stream project must not be a copy, and like every handled operator it must
      // already carry stream source info.
      assert !e.isCopy();
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XProject e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XRename e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XReturn xr) throws XQueryException
    {
      assert xr.getSourceInfo() != null;
      assert xr.getSourceInfo().getSourceId().isStream();
      super.visit(xr);
      xr.resetSourceInfo();
    }

    public void visit(XSelect e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XSequence e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XSome e) throws XQueryException
    {
      assert false;
    }

    public void visit(XSort e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XSource e) throws XQueryException
    {
      assert false;
    }

    public void visit(XTag e) throws XQueryException
    {
      assert false;
    }

    public void visit(XTransform e) throws XQueryException
    {
      assert false;
    }

    public void visit(XUngroup e) throws XQueryException
    {
      assert e.getSourceInfo() != null;
      assert e.getSourceInfo().getSourceId().isStream();
      super.visit(e);
      e.resetSourceInfo();
    }

    public void visit(XUpdate e) throws XQueryException
    {
      assert false;
    }
  }

  /**
   * Replaces each XProject whose intermediate stream variable is in the disallowed set with its
   * child, and reports whether any replacement happened.
   */
  private static class RewriteAllVariablesNotAllowedToStreamVisitor extends
      AlgebraPostOrderSubstituteVisitor
  {

    // ////////////////////////////////////////////////////////////////////////
    // INSTANCE FIELDS
    // ////////////////////////////////////////////////////////////////////////

    private Set allVariablesNotAllowedToStream;

    private boolean isChanged;

    // ////////////////////////////////////////////////////////////////////////
    // Method(s)
    // ////////////////////////////////////////////////////////////////////////

    private boolean rewrite(XOperator root, Set allVariablesNotAllowedToStream)
        throws XQueryException
    {
      assert root != null;
      assert allVariablesNotAllowedToStream != null;
      assert !allVariablesNotAllowedToStream.isEmpty();

      this.allVariablesNotAllowedToStream = allVariablesNotAllowedToStream;
      isChanged = false;

      root.accept(this);
      return isChanged;
    }

    // ////////////////////////////////////////////////////////////////////////
    // XOperator
    // ////////////////////////////////////////////////////////////////////////

    public void visit(XProject e) throws XQueryException
    {

      // Only a project without source info calls super.visit. A stream project, whether it is kept
      // or replaced, is not descended into by this method.
      SourceInfo sourceInfo = e.getSourceInfo();
      if (sourceInfo == null)
      {
        super.visit(e);
      }
      else
      {
        if (sourceInfo.getSourceId().isStream())
        {
          StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
          if (streamInfo.isIntermediate())
          {
            assert streamInfo.isExtVar();

            String sourceVariable = streamInfo.getName();
            // The order of steps matters here. Source info is cleared while the project and its
            // subtree are still reachable, the stream is then unlinked, and only after that is the
            // child set as the substitute.
            if (allVariablesNotAllowedToStream.contains(sourceVariable))
            {

              // reset the source info of the project and its children
              RewriteRemoveUselessStream.resetSourceInfo(e);

              // remove the stream from the next list of its previous stream
              unlink(streamInfo);

              // The child takes the project's place in its parent. Because the tree shape changes,
              // declared variables are flagged for recalculation.
              substitute = e.getChild();

              // recalculate all declared variables
              recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

              isChanged = true;
            }
          }
        }
      }
    }

    /**
     * Requires the stream to be listed in its predecessor's next list. After removal, the
     * predecessor no longer feeds the dropped stream.
     */
    private void unlink(StreamInfo streamInfo)
    {
      assert streamInfo != null;
      assert streamInfo.isIntermediate();
      assert streamInfo.getPrevious() != null;
      assert streamInfo.getPrevious().getAllNext() != null;
      assert streamInfo.getPrevious().getAllNext().contains(streamInfo);

      streamInfo.getPrevious().getAllNext().remove(streamInfo);
    }
  }
}
