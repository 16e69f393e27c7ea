/*
 * Rewrites an operator algebra in place, one selected phase per call. rewrite checks the phase
 * code and a few counters kept by the Algebra, then calls a private phase method. That method
 * creates a new visitor, runs it over the root and copies its outcome into the inherited flags
 * isChanged, isCalculateQuantifiersNeeded and isUpdateStatisticsNeeded for the caller to act on.
 * Most visitors walk pre-order and replace the node being visited by assigning substitute, marking
 * which variable sets must be recalculated. The XUngroup, XLet-by-XRename and XDJoin visitors
 * share static helpers for finding patterns, removing an operator, swapping an XLet or XRename by
 * identity, and re-typing a path expression.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

/**
 * The caller passes a phase code to rewrite and then reads the three inherited flags to decide
 * whether to recalculate quantifiers or statistics. Every phase method creates a new visitor
 * instance, so visitor state never carries over from one call to the next.
 */
public class RewriteReplaceOperators extends RewriteRule
{
  /**
   * Only thirteen kinds are aliased here. XSOURCE, XDJOIN and XSORT are compared through XOperator
   * directly elsewhere in this class.
   */
  private interface OperatorKind { int XEVALUATE = XOperator.XEVALUATE, XFUNCTION = XOperator.XFUNCTION, XIF = XOperator.XIF, XLET = XOperator.XLET, XPROJECT = XOperator.XPROJECT, XRENAME = XOperator.XRENAME, XRETURN = XOperator.XRETURN, XSELECT = XOperator.XSELECT, XSEQUENCE = XOperator.XSEQUENCE, XSOME = XOperator.XSOME, XTAG = XOperator.XTAG, XUNGROUP = XOperator.XUNGROUP, XUPDATE = XOperator.XUPDATE; } // operator kind codes of XOperator
  /**
   * Phase codes accepted by rewrite, each selecting exactly one case of its switch. The values are
   * only compared for equality in this class, so their numeric order says nothing about the order
   * in which a caller applies the phases.
   */
  public static final int REPLACE_XUNGROUP =                    1;
  public static final int REPLACE_XLET_BY_XRENAME =             2;
  public static final int REPLACE_XDJOIN =                      3;
  public static final int REPLACE_XRENAME_BY_XLET =             4;
  public static final int REPLACE_ROOT_CHILDREN =               5;
  public static final int REPLACE_XLET_XRETURN_XLET_XUNGROUP =  6;
  public static final int REPLACE_XRETURN_XRENAME_LEAF =        7;
  public static final int REPLACE_XRETURN_XLET_LEAF =           8;
  public static final int REPLACE_XRENAME =                     9;
  public static final int REPLACE_XQUANTIFY =                   10;
  public static final int REPLACE_XRENAME_POSVARTYPEDECL =      11;
  public static final int REPLACE_XRENAME_XFUNCTION =           12;
  public static final int REPLACE_SATISFIES_CONDITION =         13;
  public static final int REPLACE_CONSECUTIVE_XSELECT =         14;
  public static final int REPLACE_EMPTY_UPDATE =                15;
  public static final int REPLACE_XLET_COPY =                   16;
  public static final int REPLACE_VARIABLE_XSELECT =            17;
  public static final int REPLACE_XLET_XRETURN_XLET =           18;
  public static final int REPLACE_XSELECT_ANDEXPR =             19;

  public RewriteReplaceOperators()
  {
  }

  /**
   * Runs one phase over the algebra in place. Preconditions are checked only by assertions: the
   * algebra and its root must exist, and so must a prepare context with name generator, static
   * context and type visitor. Several phases first check counters kept by the algebra, such as
   * selects, ungroups, quantified expressions, positional variables, type declarations, SQL
   * operations and transforms. When such a counter shows the construct cannot occur, the walk is
   * skipped and isChanged stays false.
   */
  public void rewrite(Algebra algebra, int replacePhase)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    // Lists all nineteen phase codes. With assertions disabled, an unknown code reaches the
    // default branch and the method returns with both reset flags false.
    assert replacePhase == REPLACE_XLET_BY_XRENAME
      || replacePhase == REPLACE_XUNGROUP
      || replacePhase == REPLACE_XDJOIN
      || replacePhase == REPLACE_XRENAME_BY_XLET
      || replacePhase == REPLACE_ROOT_CHILDREN
      || replacePhase == REPLACE_XLET_XRETURN_XLET_XUNGROUP
      || replacePhase == REPLACE_XRETURN_XRENAME_LEAF
      || replacePhase == REPLACE_XRETURN_XLET_LEAF
      || replacePhase == REPLACE_XRENAME
      || replacePhase == REPLACE_XQUANTIFY
      || replacePhase == REPLACE_XRENAME_POSVARTYPEDECL
      || replacePhase == REPLACE_XRENAME_XFUNCTION
      || replacePhase == REPLACE_SATISFIES_CONDITION
      || replacePhase == REPLACE_CONSECUTIVE_XSELECT
      || replacePhase == REPLACE_EMPTY_UPDATE
      || replacePhase == REPLACE_XLET_COPY
      || replacePhase == REPLACE_VARIABLE_XSELECT
      || replacePhase == REPLACE_XLET_XRETURN_XLET
      || replacePhase == REPLACE_XSELECT_ANDEXPR;

    AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
    XOperator root = algebra.getRoot();
    // Both flags are cleared before dispatch so that a phase skipped by its guard reports no
    // change. isUpdateStatisticsNeeded is not cleared here; it is written only by the phase
    // methods that assign it.
    isChanged = false;
    isCalculateQuantifiersNeeded = false;
    VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
    assert varNameGenerator != null;

    switch(replacePhase)
    {
      case REPLACE_VARIABLE_XSELECT:
        // The variable-based XSelect rewrite is attempted only when the algebra counts at least
        // one XSelect.
        if (algebra.getNrOfSelects() > 0)
        {
          replaceVariableXSelect(root);
        }
        break;

      case REPLACE_CONSECUTIVE_XSELECT:
        // A merge needs an XSelect sitting directly on another XSelect. With a count of 0 or 1 no
        // such pair can exist, so the walk is skipped.
        if (algebra.getNrOfSelects() > 1)
        {
          replaceConsecutiveXSelect(algebra);
        }
        break;

      case REPLACE_XSELECT_ANDEXPR:
        if (algebra.getNrOfSelects() > 0)
        {
          replaceXSelectAndExpr(algebra);
        }
        break;

      case REPLACE_XUNGROUP:
        // These two conditions match the assertions in replaceXUngroup. There must be at least one
        // XUngroup, and the used-once set must be non-empty, because only ungroups over variables
        // in that set are candidates.
        if ((algebra.getNrOfUngroup() > 0) &&
             (!algebra.getAllVariablesUsedOnce().isEmpty()))
        {
          replaceXUngroup(algebra);
        }
        break;

      case REPLACE_XLET_BY_XRENAME:
        // Runs without a guard. The used-once set is passed so the visitor can require that the
        // XLet's variable is in it before turning the XLet into an XRename.
        replaceXLetByXRename(algebra, algebra.getAllVariablesUsedOnce());
        break;

      case REPLACE_XDJOIN:
        // Runs without a guard. The visitor reads the used-once set from the algebra itself and
        // may add the variables it generates to it.
        replaceXDJoin(algebra);
        break;

      case REPLACE_XRENAME_BY_XLET:
        replaceXRenameByXLet(algebra, varNameGenerator);
        break;

      case REPLACE_ROOT_CHILDREN:
        rewriteReplaceRootChildren(algebra, varNameGenerator);
        break;

      case REPLACE_XLET_XRETURN_XLET_XUNGROUP:
        replaceXLetXReturnXLetXUngroup(algebra);
        break;

      case REPLACE_XLET_XRETURN_XLET:
        replaceXLetXReturnXLet(algebra);
        break;

      case REPLACE_XRETURN_XRENAME_LEAF:
        replaceXReturnXRenameLeaf(algebra);
        break;

      case REPLACE_XRETURN_XLET_LEAF:
        replaceXReturnXLetLeaf(algebra);
        break;

      case REPLACE_XRENAME:
        replaceXRename(algebra, varNameGenerator);
        break;

      case REPLACE_SATISFIES_CONDITION:
        // Both quantifier phases need at least one quantified expression counted in the algebra.
        // Otherwise no XSome or XEvery visit can fire.
        if (algebra.getNrOfQuantifiedExpressions() > 0)
        {
          replaceSatisfiesCondition(algebra, varNameGenerator, algebraPrepareContext.getTypeVisitor());
        }
        break;

      case REPLACE_XQUANTIFY:
        if (algebra.getNrOfQuantifiedExpressions() > 0)
        {
          replaceXQuantify(algebra, varNameGenerator);
        }
        break;

      case REPLACE_XRENAME_POSVARTYPEDECL:
        // Either construct starts the walk. The XML stream setting is passed along because the
        // type-declaration cases, and the node-typed XUngroup case, are rewritten only when it is
        // on.
        if ((algebra.getNrOfPositionalVariables() > 0) ||
            (algebra.getNrOfTypeDeclarations() > 0))
        {
          replaceXRenamePosVarTypeDecl(root, varNameGenerator, algebra.getAllVariablesUsedOnce(), algebraPrepareContext.getXMLStream());
        }
        break;

      case REPLACE_XRENAME_XFUNCTION:
        // Only XRenames over XFunctions with an SQL adapter extension are rewritten. The walk
        // therefore runs only when the algebra counts such an extension.
        if (algebra.getNrOfSqlAdapterExtension() > 0)
        {
          replaceXRenameXFunction(algebra);
        }
        break;

      case REPLACE_EMPTY_UPDATE:
        // The empty-update phase asserts that the prepare context holds a single algebra. The type
        // map it builds is computed from this algebra's root alone.
        assert algebraPrepareContext.getNrOfAlgebras() == 1;
        if ((algebra.getNrOfSqlDelete() > 0) ||
            (algebra.getNrOfSqlUpdate() > 0))
        {
          replaceEmptyUpdates(algebra, varNameGenerator, algebraPrepareContext);
        }
        break;

      case REPLACE_XLET_COPY:
        if (algebra.getNrOfTransform() > 0)
        {
          // The copy-XLet split is attempted only when the algebra counts at least one transform.
          replaceXLetCopy(algebra, varNameGenerator);
        }
        break;

      default:
        // No phase matches. With assertions disabled nothing is rewritten and the flags keep their
        // reset values.
        assert false;
    }
  }

  //.........................................................................
  // Replacement methods
  //.........................................................................

  private void replaceXLetByXRename(Algebra algebra, Set allVariablesUsedOnce)
    throws XQueryException
  {
    assert algebra != null;
    assert allVariablesUsedOnce != null;
    RewriteReplaceXLetByXRenameVisitor rewriteReplaceXLetByXRenameVisitor =
      new RewriteReplaceXLetByXRenameVisitor();
    // No quantifier recalculation is requested because the visitor recalculates the quantifiers of
    // every operator it changes. This method does not touch isUpdateStatisticsNeeded.
    isChanged = rewriteReplaceXLetByXRenameVisitor.rewrite(algebra, allVariablesUsedOnce);
    isCalculateQuantifiersNeeded = false;
  }

  private void replaceXUngroup(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getNrOfUngroup() > 0;
    assert algebra.getAllVariablesUsedOnce() != null;
    assert !algebra.getAllVariablesUsedOnce().isEmpty();
    RewriteReplaceXUngroupVisitor rewriteReplaceXUngroupVisitor = new RewriteReplaceXUngroupVisitor();
    isChanged = rewriteReplaceXUngroupVisitor.rewrite(algebra);
    // Quantifiers and statistics are both requested exactly when a producer was cut out. That
    // rewrite removes an XLet, XRename or XProject and rebuilds operators on both sides of a join.
    isCalculateQuantifiersNeeded = rewriteReplaceXUngroupVisitor.isChanged;
    isUpdateStatisticsNeeded = rewriteReplaceXUngroupVisitor.isChanged;
  }

  private void replaceXDJoin(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    RewriteReplaceXDJoinVisitor rewriteReplaceXDJoinVisitor = new RewriteReplaceXDJoinVisitor();
    isChanged = rewriteReplaceXDJoinVisitor.rewrite(algebra);
    // createXLetXReturn builds all new operators with quantifier-calculating helpers, so no
    // recalculation is requested.
    isCalculateQuantifiersNeeded = false;
  }

  private void replaceXRenameByXLet(Algebra algebra, VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    assert algebra != null;
    assert varNameGenerator != null;
    RewriteReplaceXRenameByXLetVisitor rewriteReplaceXRenameByXLetVisitor =
      new RewriteReplaceXRenameByXLetVisitor();
    isChanged = rewriteReplaceXRenameByXLetVisitor.rewrite(algebra, varNameGenerator);
    isCalculateQuantifiersNeeded = false;
    // The visitor installs a new root itself when the root was replaced. Statistics are flagged
    // whenever any XRename became an XLet.
    isUpdateStatisticsNeeded = rewriteReplaceXRenameByXLetVisitor.isChanged;
  }

  private void rewriteReplaceRootChildren(Algebra algebra, VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    assert algebra != null;
    assert varNameGenerator != null;
    XOperator root = algebra.getRoot();
    assert root != null;

    RewriteReplaceRootChildrenVisitor rewriteReplaceRootChildrenVisitor =
      new RewriteReplaceRootChildrenVisitor();
    isChanged = rewriteReplaceRootChildrenVisitor.rewrite(algebra, varNameGenerator);
    isCalculateQuantifiersNeeded = false;
    // Statistics are requested even when no operator was wrapped.
    isUpdateStatisticsNeeded = true;
  }

  private void replaceXLetXReturnXLetXUngroup(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    RewriteReplaceXLetXReturnXLetXUngroupVisitor rewriteReplaceXLetXReturnXLetXUngroupVisitor =
      new RewriteReplaceXLetXReturnXLetXUngroupVisitor();
    isChanged = rewriteReplaceXLetXReturnXLetXUngroupVisitor.rewrite(algebra);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXLetXReturnXLet(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    RewriteReplaceXLetXReturnXLetVisitor rewriteReplaceXLetXReturnXLetVisitor =
      new RewriteReplaceXLetXReturnXLetVisitor();
    isChanged = rewriteReplaceXLetXReturnXLetVisitor.rewrite(algebra);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXReturnXRenameLeaf(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    XOperator root = algebra.getRoot();
    RewriteReplaceXReturnXRenameLeafVisitor rewriteReplaceXReturnXRenameLeafVisitor =
      new RewriteReplaceXReturnXRenameLeafVisitor();
    // This visitor works on a root operator rather than on the algebra. Its rewrite asserts that
    // the root itself is not substituted, so setRoot stores the same object it was given.
    root = rewriteReplaceXReturnXRenameLeafVisitor.rewrite(root);
    algebra.setRoot(root);
    isChanged = rewriteReplaceXReturnXRenameLeafVisitor.isChanged;
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXReturnXLetLeaf(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    XOperator root = algebra.getRoot();
    RewriteReplaceXReturnXLetLeafVisitor rewriteReplaceXReturnXLetLeafVisitor =
      new RewriteReplaceXReturnXLetLeafVisitor();
    root = rewriteReplaceXReturnXLetLeafVisitor.rewrite(root);
    algebra.setRoot(root);
    isChanged = rewriteReplaceXReturnXLetLeafVisitor.isChanged;
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXRename(Algebra algebra, VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    assert algebra != null;
    assert varNameGenerator != null;
    RewriteReplaceXRenameVisitor rewriteReplaceXRenameVisitor =
      new RewriteReplaceXRenameVisitor();
    isChanged = rewriteReplaceXRenameVisitor.rewrite(algebra, varNameGenerator);
    // Unlike the other phases, the quantifier request comes from the visitor. It is raised only
    // when an XRename whose target type was none got rewritten.
    isCalculateQuantifiersNeeded = rewriteReplaceXRenameVisitor.isCalculateQuantifiersNeeded;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceSatisfiesCondition(Algebra algebra, VarNameGenerator varNameGenerator,
    TypeVisitor typeVisitor)
   throws XQueryException
  {
    assert algebra != null;
    assert varNameGenerator != null;
    assert typeVisitor != null;
    RewriteReplaceSatisfiesConditionVisitor rewriteReplaceSatisfiesConditionVisitor =
      new RewriteReplaceSatisfiesConditionVisitor();
    isChanged = rewriteReplaceSatisfiesConditionVisitor.rewrite(algebra, varNameGenerator, typeVisitor);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXQuantify(Algebra algebra, VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    assert algebra != null;
    assert varNameGenerator != null;
    RewriteReplaceXQuantifyVisitor rewriteReplaceXQuantifyVisitor =
      new RewriteReplaceXQuantifyVisitor();
    isChanged = rewriteReplaceXQuantifyVisitor.rewrite(algebra, varNameGenerator);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXRenamePosVarTypeDecl(XOperator root, VarNameGenerator varNameGenerator,
    Set allVariablesUsedOnce, boolean isXMLStreamEnabled)
    throws XQueryException
  {
    assert root != null;
    assert varNameGenerator != null;
    RewriteReplaceXRenamePosVarTypeDeclVisitor rewriteReplaceXRenamePosVarTypeDeclVisitor =
      new RewriteReplaceXRenamePosVarTypeDeclVisitor();
    // Receives the root instead of the algebra. When a used-once set is given, the visitor adds
    // the new XLet variable of each rewrite to it. The method ignores the returned operator and
    // reads the flag field instead.
    rewriteReplaceXRenamePosVarTypeDeclVisitor.rewrite(root, varNameGenerator, allVariablesUsedOnce, isXMLStreamEnabled);
    isChanged = rewriteReplaceXRenamePosVarTypeDeclVisitor.isChanged;
    isCalculateQuantifiersNeeded = isChanged;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceXRenameXFunction(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getNrOfSqlAdapterExtension() > 0;
    RewriteReplaceXRenameXFunctionVisitor rewriteReplaceXRenameXFunctionVisitor = new RewriteReplaceXRenameXFunctionVisitor();
    isChanged = rewriteReplaceXRenameXFunctionVisitor.rewrite(algebra);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = isChanged;
  }

  private void replaceConsecutiveXSelect(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    RewriteReplaceConsecutiveXSelectVisitor rewriteReplaceConsecutiveXSelectVisitor = new RewriteReplaceConsecutiveXSelectVisitor();
    isChanged = rewriteReplaceConsecutiveXSelectVisitor.rewrite(algebra);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = rewriteReplaceConsecutiveXSelectVisitor.isChanged;
  }

  private void replaceVariableXSelect(XOperator root)
    throws XQueryException
  {
    assert root != null;
    RewriteReplaceVariableXSelectVisitor rewriteReplaceVariableXSelectVisitor = new RewriteReplaceVariableXSelectVisitor();
    isChanged = rewriteReplaceVariableXSelectVisitor.rewrite(root);
    isCalculateQuantifiersNeeded = false;
    isUpdateStatisticsNeeded = rewriteReplaceVariableXSelectVisitor.isChanged;
  }

  private void replaceXSelectAndExpr(Algebra algebra)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getNrOfSelects() > 0;
    if (algebra.getNrOfSelects() > 0)
    {
      RewriteReplaceXSelectAndExprVisitor rewriteReplaceXSelectAndExprVisitor = new RewriteReplaceXSelectAndExprVisitor();
      isChanged = rewriteReplaceXSelectAndExprVisitor.rewrite(algebra);
      isCalculateQuantifiersNeeded = false;
      isUpdateStatisticsNeeded = isChanged;
    }
  }

  private void replaceEmptyUpdates(Algebra algebra, VarNameGenerator varNameGenerator,
    AlgebraPrepareContext algebraPrepareContext)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert varNameGenerator != null;
    assert algebraPrepareContext != null;

    // The variable-to-type map is computed over the whole tree before the walk. The visitor uses
    // it to decide, from the static type of an update's first argument, whether the update can be
    // dropped.
    Map variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(algebra.getRoot(),
      algebraPrepareContext);
    RewriteReplaceEmptyUpdatesVisitor replaceEmptyUpdatesVisitor = new RewriteReplaceEmptyUpdatesVisitor();
    replaceEmptyUpdatesVisitor.rewrite(algebra, varNameGenerator, variableToXQTypeMapping);
    isChanged = replaceEmptyUpdatesVisitor.isChanged;
    isCalculateQuantifiersNeeded = isChanged;
    isUpdateStatisticsNeeded = isChanged;
  }


  private void replaceXLetCopy(Algebra algebra, VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert varNameGenerator != null;
    RewriteReplaceXLetCopyVisitor replaceXLetCopyVisitor = new RewriteReplaceXLetCopyVisitor();
    // The flags come from the visitor's field. A rewrite adds a join and an XUngroup, so
    // quantifiers and statistics are both requested whenever anything changed.
    replaceXLetCopyVisitor.rewrite(algebra, varNameGenerator);
    isChanged = replaceXLetCopyVisitor.isChanged;
    isCalculateQuantifiersNeeded = replaceXLetCopyVisitor.isChanged;
    isUpdateStatisticsNeeded = isChanged;
  }

  //.........................................................................
  // Helper methods
  //.........................................................................

  private static boolean isXLetXReturnPattern(XOperator parent)
    throws XQueryException
  {
    // Recognises an XLet without a type declaration whose child is an XReturn accepted by
    // AlgebraHasXReturnXSelectXSourcePattern. A new matcher is created on every call, so its
    // XSelect counter starts at zero. Example: XLet over XReturn($r) over XSelect over an SQL
    // XSource declaring $r with a zero quantifier code returns true. The same shape with no
    // XSelect, or with a typed XLet, returns false.
    if (parent.getOperatorKind() == OperatorKind.XLET)
    {
      XLet xlet = (XLet) parent;
      if (!xlet.hasTypeDeclaration())
      {
        if (xlet.getChild().getOperatorKind() ==
             OperatorKind.XRETURN)
        {
          XReturn xreturn = (XReturn) xlet.getChild();
          return new AlgebraHasXReturnXSelectXSourcePattern().isPattern(xreturn);
        }
      }
    }
    return false;
  }

  private static XOperator replaceXRename(XOperator rootOperator,
                                                  XRename oldXRename,
                                                  XRename newXRename)
     throws XQueryException
  {
    // Delegates to a one-shot visitor that swaps oldXRename, matched by identity, for newXRename
    // and returns the resulting subtree root. The visitor asserts that the old operator was found.
    AlgebraReplaceXRenameVisitor algebraReplaceXRenameVisitor = new AlgebraReplaceXRenameVisitor();
    return algebraReplaceXRenameVisitor.replace(rootOperator, oldXRename, newXRename);
  }

  private static XOperator replaceXLet(XOperator rootOperator,
                                               XLet oldXLet,
                                               XLet newXLet)
     throws XQueryException
  {
    // Same as the XRename variant, for XLet operators. The returned subtree is the new XLet when
    // the old one was rootOperator.
    AlgebraReplaceXLetVisitor algebraReplaceXLetVisitor = new AlgebraReplaceXLetVisitor();
    return algebraReplaceXLetVisitor.replace(rootOperator, oldXLet, newXLet);
  }

  private static XOperator removeOperator(Algebra algebra,
                                                  XOperator rootOperator,
                                                  XOperator operatorToRemove,
                                                  VarNameGenerator varNameGenerator)
    throws XQueryException
  {
    // The operator to remove must lie strictly below rootOperator. The assertion after the walk
    // requires the visitor to have met it by identity.
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert rootOperator != null;
    assert operatorToRemove != null;
    assert rootOperator != operatorToRemove;
    assert varNameGenerator != null;
    AlgebraRemoveOperatorVisitor algebraRemoveOperatorVisitor =
      new AlgebraRemoveOperatorVisitor();
    XOperator result =
      algebraRemoveOperatorVisitor.remove(algebra,
                                          rootOperator,
                                          operatorToRemove,
                                          varNameGenerator);
    assert algebraRemoveOperatorVisitor.isRemoved;
    return result;
  }

  private static XOperator replaceXLetByXRename(Algebra algebra, XOperator rootOperator, XLet xLet)
    throws XQueryException
  {
    // Swaps one XLet, matched by identity, for an XRename built from it. The assertion requires
    // that the swap happened.
    AlgebraReplaceXLetByXRenameVisitor algebraReplaceXLetByXRenameVisitor =
      new AlgebraReplaceXLetByXRenameVisitor();
    XOperator result =
      algebraReplaceXLetByXRenameVisitor.replaceXLetByXRename(algebra,
                                                              rootOperator,
                                                              xLet);
    assert algebraReplaceXLetByXRenameVisitor.isReplaced;
    return result;
  }

  private static void type(PathExpr pathExpr, XQType xqtypeSourceVariable, TypeVisitor typeVisitor)
    throws XQueryException
  {
    assert pathExpr != null;
    assert xqtypeSourceVariable != null;
    assert typeVisitor != null;
    // Cached types throughout the path are cleared first, so typing starts from the new type of
    // the first step rather than from earlier results. The first step then gets a clone of the new
    // variable type, and the path is typed with the type visitor's no-retype flag set.
    ExprResetXQTypes.resetXQTypes(pathExpr, true);
    ExpressionList expressionList = pathExpr.getSteps();
    assert expressionList != null;
    // The first step must be a variable reference
    assert expressionList.get(0).getExpressionKind() == Expression.VAR_NAME;
    VarName varName = (VarName) expressionList.get(0);
    varName.setXQType((XQType) xqtypeSourceVariable.clone());
    typeVisitor.setNoRetypeFlag(true);
    typeVisitor.typeExpression(pathExpr);
  }


  //.........................................................................
  // AlgebraHasXRenameXUngroupPatternVisitor
  //.........................................................................

  private static class AlgebraHasXRenameXUngroupPatternVisitor
    extends AlgebraPreOrderVisitor
  {
    /**
     * Variable the matched XUngroup must read from; set by each isPattern call.
     */
    private String variable;
    /**
     * The XRename found by the last successful isPattern call. RewriteReplaceXUngroupVisitor reads
     * it directly after a true result.
     */
    private XRename pattern;
    private boolean isPattern = false;

    private  AlgebraHasXRenameXUngroupPatternVisitor()
    {
      pattern = null;
    }

    /**
     * Searches a join's right child for an XRename that directly wraps an XUngroup over variable.
     * Only left children of XJoin and XDJoin are followed, XEvery, XIf, XSequence and XSome end
     * that branch, and nothing below an XRename is visited. Example: variable $x and a right child
     * XDJoin(XRename $y over XUngroup($x) with quantifier code 1, ...) gives true and stores that
     * XRename.
     */
    private  boolean isPattern(XOperator rightChild, String variable)
      throws XQueryException
    {
      assert rightChild != null;
      assert variable != null;
      this.variable = variable;
      isPattern = false;
      pattern = null;
      rightChild.accept(this);
      return isPattern;
    }

    public void visit(XDJoin xdjoin)
      throws XQueryException
    {
      // Every visit asserts that no match exists yet, so reaching another operator after a match
      // counts as a broken assumption of the walk.
      assert isPattern == false;
      xdjoin.getLeftChild().accept(this);
    }

    public void visit(XEvery xevery)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XIf xif)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XJoin xjoin)
      throws XQueryException
    {
      assert isPattern == false;
      xjoin.getLeftChild().accept(this);
    }

    public void visit(XOuterJoin xouterjoin)
      throws XQueryException
    {
      assert isPattern == false;
      // Outer joins are asserted not to occur in the searched subtree.
      assert false;
    }

    public void visit(final XRename pattern)
      throws XQueryException
    {
      assert isPattern == false;
      // A match needs an XUngroup that reads exactly the candidate variable and carries one of the
      // quantifier codes 1, 2 or 3. An XRename flagged as a quantifier child never matches. In
      // every case the walk ends here, because the XRename's child is not visited.
      if ((pattern.getChild().getOperatorKind() == OperatorKind.XUNGROUP) &&
            (pattern.isChildOfXQuantify() == false))
      {
        XUngroup xUngroup = (XUngroup) pattern.getChild();
        int quantifier = xUngroup.getQuantifier();
        if ((xUngroup.getSourceVariable().compareTo(variable) == 0) &&
             ((quantifier == 3) ||
               (quantifier == 2) ||
               (quantifier == 1)))
        {
          isPattern = true;
          this.pattern = pattern;
        }
      }
    }

    public void visit(XSequence xsequence)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XSome xsome)
      throws XQueryException
    {
      assert isPattern == false;
    }
  }

  //.........................................................................
  // AlgebraHasXLetXUngroupPatternVisitor
  //.........................................................................

  private static class AlgebraHasXLetXUngroupPatternVisitor extends AlgebraPreOrderVisitor
  {
    private  AlgebraHasXLetXUngroupPatternVisitor()
    {
      isPattern = false;
      pattern = null;
    }

    /**
     * Same search as the XRename finder, but for an XLet over an XUngroup of variable. It also
     * stops at XTransform and places no limit on the ungroup's quantifier. A copy XLet never
     * matches.
     */
    private  boolean isPattern(XOperator operator, String variable)
      throws XQueryException
    {
      assert operator != null;
      assert variable != null;
      this.variable = variable;
      isPattern = false;
      pattern = null;
      operator.accept(this);
      return isPattern;
    }

    public void visit(XDJoin xdjoin)
      throws XQueryException
    {
      assert isPattern == false;
      xdjoin.getLeftChild().accept(this);
    }

    public void visit(XEvery xevery)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XLet pattern)
      throws XQueryException
    {
      // This visit neither asserts nor descends, so the search ends at the first XLet reached,
      // even when that XLet does not match.
      if (pattern.isCopy() == false)
      {
        if (pattern.getChild().getOperatorKind() ==
            OperatorKind.XUNGROUP)
        {
          if (((XUngroup)pattern.getChild()).getSourceVariable().compareTo(variable)
            == 0)
          {
            isPattern = true;
            this.pattern = pattern;
          }
        }
      }
    }

    public void visit(XIf xif)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XJoin xjoin)
      throws XQueryException
    {
      assert isPattern == false;
      xjoin.getLeftChild().accept(this);
    }

    public void visit(XOuterJoin xouterjoin)
      throws XQueryException
    {
      assert isPattern == false;
      assert false;
    }

    public void visit(XSequence xsequence)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XSome xsome)
      throws XQueryException
    {
      assert isPattern == false;
    }

    public void visit(XTransform xTransform)
      throws XQueryException
    {
      assert isPattern == false;
    }

    /**
     * Fields of the XLet finder; pattern holds the matched XLet for RewriteReplaceXUngroupVisitor
     * to read after a true result.
     */
    private String variable;
    private XLet pattern;
    private boolean isPattern;
  }

  //.........................................................................
  // AlgebraHasXReturnXSelectXSourcePattern
  //.........................................................................

  private static class AlgebraHasXReturnXSelectXSourcePattern
    extends AlgebraPreOrderVisitor
  {
    /**
     * Starts true, and any disqualifying operator clears it. Later visits never set it back to
     * true, so a single rejection decides the outcome.
     */
    private boolean isPattern = true;
    /**
     * Variable whose origin is traced. It starts at the XReturn's target and moves to an XRename's
     * source whenever that rename declares it.
     */
    private String targetVariable = null;
    /**
     * Number of XSelects met; isPattern rejects the shape when it is still zero after the walk.
     */
    private int nrOfXSelect = 0;

    /**
     * Checks the XReturn's child chain. Joins are followed on their left side, plain XRenames are
     * passed through, and at least one XSelect is required. The XSource reached must be SQL and
     * declare the traced variable with a zero quantifier code. An XEvaluate, XEvery, XIf, XLet,
     * XSequence, XSome, XTag or XUngroup on the way rejects the shape.
     */
    private boolean isPattern(XReturn xreturn)
      throws XQueryException
    {
      assert xreturn != null;
      isPattern = true;
      targetVariable = xreturn.getTargetVariable();
      xreturn.getChild().accept(this);
      // At least one XSelect is required
      if (nrOfXSelect == 0)
      {
        isPattern = false;
      }
      return isPattern;
    }

    public void visit(XDJoin xdjoin)
      throws XQueryException
    {
      xdjoin.getLeftChild().accept(this);
    }

    public void visit(XEvaluate xEvaluate)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XEvery xevery)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XIf xif)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XJoin xjoin)
      throws XQueryException
    {
      xjoin.getLeftChild().accept(this);
    }

    public void visit(XLet xlet)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XOuterJoin xouterjoin)
      throws XQueryException
    {
      assert false;
    }

    public void visit(XRename xrename)
      throws XQueryException
    {
      assert !xrename.isChildOfXQuantify();
      // A rename with a positional variable or a type declaration rejects the shape; plain renames
      // are looked through. Example: with traced $r, an XRename from $s to $r makes $s the traced
      // variable for the XSource below. An XRename declaring another name leaves $r traced.
      if (!xrename.hasPositionalVariable() && !xrename.hasTypeDeclaration())
      {
        // Follow the renamed variable down to its source
        if (targetVariable.compareTo(xrename.getTargetVariable()) == 0)
        {
          targetVariable = xrename.getSourceVariable();
        }
        xrename.getChild().accept(this);
        return;
      }
      isPattern = false;
    }

    public void visit(XReturn xreturn)
      throws XQueryException
    {
      super.visit(xreturn);
      // The check runs after the nested XReturn's subtree has been visited. That XReturn rejects
      // the shape when its own target also appears among its external variables.
      if (xreturn.getAllExternalVariables().contains(xreturn.getTargetVariable()))
      {
        isPattern = false;
      }
    }

    public void visit(XSelect xselect)
      throws XQueryException
    {
      // The count is raised only after the subtree below the XSelect has been visited.
      super.visit(xselect);
      nrOfXSelect++;
    }

    public void visit(XSequence xsequence)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XSome xsome)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XSource xsource)
      throws XQueryException
    {
      // Three checks in order: the XSource must declare the traced variable, it must be an SQL
      // source, and a quantifier code must be zero. For a FLWOR expression the traced variable's
      // quantifier is checked, otherwise the source's target quantifier.
      if (!xsource.getAllDeclaredVariables().contains(targetVariable))
      {
        isPattern = false;
        return;
      }
      if (!xsource.getSourceId().isSql())
      {
        isPattern = false;
        return;
      }
      if (xsource.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
      {
        if (xsource.getQuantifierVariable(targetVariable) != 0)
        {
          isPattern = false;
          return;
        }
      }
      else if (xsource.getQuantifierTargetVariable() != 0)
      {
        isPattern = false;
        return;
      }
    }

    public void visit(XTag xtag)
      throws XQueryException
    {
      isPattern = false;
    }

    public void visit(XUngroup xungroup)
      throws XQueryException
    {
      isPattern = false;
    }
  }

  //.........................................................................
  // AlgebraRemoveOperatorVisitor
  //.........................................................................

  private static class AlgebraRemoveOperatorVisitor
    extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    /**
     * Operator to delete, compared by identity rather than by equality.
     */
    private XOperator operator;
    /**
     * Set when the operator was met; removeOperator asserts it after the walk.
     */
    private boolean isRemoved;

    private AlgebraRemoveOperatorVisitor()
    {
      operator = null;
      isRemoved = false;
    }

    /**
     * Walks from rootOperator and, when the identical operator is visited, sets the base class's
     * remove flag. The subtree returned is the base class's substitute when one was produced,
     * otherwise rootOperator. Only XLet, XProject, XRename and XSource operators may be removed.
     */
    private XOperator remove(Algebra algebra,
                                     XOperator rootOperator,
                                     XOperator operatorToRemove,
                                     VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert rootOperator != null;
      assert operatorToRemove != null;
      assert rootOperator != operatorToRemove;
      assert varNameGenerator != null;
      assert operatorToRemove.getOperatorKind() == OperatorKind.XLET
        || operatorToRemove.getOperatorKind() == OperatorKind.XPROJECT
        || operatorToRemove.getOperatorKind() == OperatorKind.XRENAME
        || operatorToRemove.getOperatorKind() == XOperator.XSOURCE;
      this.algebra = algebra;
      this.operator = operatorToRemove;
      isRemoved = false;
      this.varNameGenerator = varNameGenerator;
      rootOperator.accept(this);
      if (substitute != null)
      {
        return substitute;
      }
      return rootOperator;
    }

    public void visit(XLet xlet)
      throws XQueryException
    {
      if (xlet == operator)
      {
        remove = true;
        isRemoved = true;
      }
    }

    public void visit(XProject xproject)
      throws XQueryException
    {
      // Every XProject met must carry source info, whether or not it is the one being removed.
      assert xproject.getSourceInfo() != null;
      if (xproject == operator)
      {
        remove = true;
        isRemoved = true;
      }
    }

    public void visit(XRename xrename)
      throws XQueryException
    {
      if (xrename == operator)
      {
        remove = true;
        isRemoved = true;
      }
    }

    public void visit(XSource xsource)
      throws XQueryException
    {
      if (xsource == operator)
      {
        remove = true;
        isRemoved = true;
      }
    }
  }

  //.........................................................................
  // AlgebraReplaceXLetByXRenameVisitor
  //.........................................................................

  private static class AlgebraReplaceXLetByXRenameVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private XLet xlet;
    private Algebra algebra;
    private boolean isReplaced;

    private AlgebraReplaceXLetByXRenameVisitor()
    {
      xlet = null;
      algebra = null;
      isReplaced = false;
    }

    /**
     * Replaces the given XLet, matched by identity, with an XRename that AlgebraUtil builds from
     * it. Returns the possibly new subtree root, which is the substitute when rootOperator itself
     * was the XLet.
     */
    private XOperator replaceXLetByXRename(Algebra algebra, XOperator rootOperator, XLet xlet)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert xlet != null;
      this.algebra = algebra;
      this.xlet = xlet;
      isReplaced = false;
      rootOperator.accept(this);
      if (substitute != null)
      {
        return substitute;
      }
      return rootOperator;
    }

    public void visit(XDJoin xdjoin)
      throws XQueryException
    {
      // A join's quantifiers are recalculated only after its subtree is visited and once the
      // replacement has happened. Every join whose visit ends after the swap, including each join
      // above the replaced XLet, therefore reflects the new XRename.
      super.visit(xdjoin);
      if (isReplaced)
      {
        xdjoin.calculateQuantifiers(algebra);
      }
    }

    public void visit(XJoin xjoin)
      throws XQueryException
    {
      super.visit(xjoin);
      if (isReplaced)
      {
        xjoin.calculateQuantifiers(algebra);
      }
    }

    public void visit(final XLet xlet)
       throws XQueryException
    {
      if (xlet == this.xlet)
      {
        substitute = AlgebraUtil.createXRenameVarQfyCal(this.xlet, algebra);
        isReplaced = true;
      }
    }
  }

  //.........................................................................
  // AlgebraReplaceXRenameVisitor
  //.........................................................................

  private static class AlgebraReplaceXRenameVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private XRename oldXRename;
    private XRename newXRename;
    private boolean isChanged;

    private AlgebraReplaceXRenameVisitor()
    {
    }

    /**
     * Puts newXRename in place of oldXRename and returns the subtree root. That root is newXRename
     * itself when oldXRename was rootOperator.
     */
    private XOperator replace(XOperator rootOperator, XRename oldXRename, XRename newXRename)
      throws XQueryException
    {
      assert rootOperator != null;
      assert oldXRename != null;
      assert newXRename != null;
      assert oldXRename != newXRename;
      this.oldXRename = oldXRename;
      this.newXRename = newXRename;
      isChanged = false;
      rootOperator.accept(this);
      assert isChanged;
      if (substitute != null)
      {
        return substitute;
      }
      return rootOperator;
    }

    public void visit(final XRename xRename)
       throws XQueryException
    {
      if (xRename == oldXRename)
      {
        substitute = newXRename;
        // The new operator's variables are calculated first, so its external variables are current
        // when compared with the old ones.
        substitute.calculateVariables();
        // When the external variables match, only the declared variables above need recalculation;
        // otherwise every variable set is recalculated. Example: old external {$a} and new
        // external {$a, $b} select the full recalculation.
        if (oldXRename.getAllExternalVariables().equals(newXRename.getAllExternalVariables()))
        {
          recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        }
        else
        {
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
        isChanged = true;
      }
    }
  }

  //.........................................................................
  // AlgebraReplaceXLetVisitor
  //.........................................................................

  private static class AlgebraReplaceXLetVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private XLet oldXLet;
    private XLet newXLet;
    private boolean isChanged;

    private AlgebraReplaceXLetVisitor()
    {
    }

    private XOperator replace(XOperator rootOperator, XLet oldXLet, XLet newXLet)
      throws XQueryException
    {
      assert rootOperator != null;
      assert oldXLet != null;
      assert newXLet != null;
      assert oldXLet != newXLet;
      this.oldXLet = oldXLet;
      this.newXLet = newXLet;
      isChanged = false;
      rootOperator.accept(this);
      assert isChanged;
      if (substitute != null)
      {
        return substitute;
      }
      return rootOperator;
    }

    public void visit(final XLet xLet)
       throws XQueryException
    {
      if (xLet == oldXLet)
      {
        substitute = newXLet;
        substitute.calculateVariables();
        // Same rule as the XRename swap: equal external variables need only a recalculation of
        // declared variables, and a difference needs all of them.
        if (oldXLet.getAllExternalVariables().equals(newXLet.getAllExternalVariables()))
        {
          recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        }
        else
        {
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
        isChanged = true;
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXUngroupVisitor
  //.........................................................................

  private static class RewriteReplaceXUngroupVisitor
    extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    /**
     * The algebra's used-once variables; read here but not modified.
     */
    private Set allVariablesUsedOnce;
    private AlgebraHasXRenameXUngroupPatternVisitor hasXRenameXUngroupPatternVisitor;
    private AlgebraHasXLetXUngroupPatternVisitor hasXLetXUngroupPatternVisitor;
    /**
     * Used-once variables read by an XUngroup already visited and not yet consumed by a rewrite. A
     * join compares this set's size before and after its subtree to learn whether new candidates
     * appeared below it.
     */
    private Set allVariablesUsedOnceInXUngroup;
    /**
     * XUngroups met so far. Once it reaches the algebra's total, joins stop visiting their
     * subtrees.
     */
    private int nrOfUngroup;
    private boolean isChanged;

    private RewriteReplaceXUngroupVisitor()
    {
    }

    /**
     * Walks the tree once, stopping at labelled subtrees. Returns whether any producer on a join's
     * left side was folded into the XUngroup that consumes its variable on the right.
     */
    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert algebra.getNrOfUngroup() > 0;
      assert algebra.getAllVariablesUsedOnce() != null;
      assert !algebra.getAllVariablesUsedOnce().isEmpty();
      isChanged = false;
      stopAtLabeledSubtree = true;
      hasXRenameXUngroupPatternVisitor = new AlgebraHasXRenameXUngroupPatternVisitor();
      hasXLetXUngroupPatternVisitor = new AlgebraHasXLetXUngroupPatternVisitor();
      this.algebra = algebra;
      varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
      allVariablesUsedOnceInXUngroup = new HashSet();
      nrOfUngroup = 0;
      algebra.getRoot().accept(this);
      return isChanged;
    }


    public void visit(final XDJoin xdjoin)
      throws XQueryException
    {
      // A join is examined when it carries source info itself, or when at least one child lacks
      // it. A join without source info whose two children both carry it is skipped together with
      // its whole subtree.
      if (xdjoin.getSourceInfo() != null ||
          xdjoin.getLeftChild().getSourceInfo() == null ||
          xdjoin.getRightChild().getSourceInfo() == null)
      {
        int nrOfAllVariablesUsedOnceInXUngroup = allVariablesUsedOnceInXUngroup.size();
        // Candidates are collected only by XUngroup visits, so the subtree is visited only while
        // some XUngroup is still unseen. Example: in an algebra with 2 XUngroups, once both are
        // counted, an outer join skips its subtree. Its candidate set then cannot grow, so that
        // join does not look for a pattern either.
        if (algebra.getNrOfUngroup() > this.nrOfUngroup)
        {
          super.visit(xdjoin);
        }
        // A changed size means an XUngroup below this join reads a used-once variable. The join
        // may then link that variable's producer on the left with its consumer on the right. The
        // producer is taken to be the last non-join operator of the left side.
        if (allVariablesUsedOnceInXUngroup.size() != nrOfAllVariablesUsedOnceInXUngroup)
        {
          XOperator rightMostNonJoinOperator =
            AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(xdjoin.getLeftChild());
          assert rightMostNonJoinOperator != null;

          // 1. Determine if we found a pattern
          boolean isPattern = false;
          String variable = null;
          String sourceVariable = null;
          XOperator result = null;
          XUnaryOperator operatorToRemove = null;
          boolean isLet = false;
          boolean scopeSensitive = false;
          // 1.1 The left side ends in an XLet
          if (rightMostNonJoinOperator.getOperatorKind() == OperatorKind.XLET)
          {
            // XLet producer, excluding copies. A plain XLet hands its source and child straight to
            // the consumer. A typed XLet keeps its own target as source, and its result is an
            // XReturn built over the XLet itself.
            XLet xlet = (XLet) rightMostNonJoinOperator;
            variable = xlet.getTargetVariable();
            if(!xlet.isCopy() &&
                allVariablesUsedOnceInXUngroup.contains(variable))
            {
              if (xlet.hasTypeDeclaration() == false)
              {
                sourceVariable = xlet.getSourceVariable();
                result = xlet.getChild();
              }
              else
              {
                sourceVariable = variable;
                result = AlgebraUtil.createXReturnVarCal(variable, xlet);
              }
              operatorToRemove = xlet;
              isPattern = true;
              isLet = true;
              scopeSensitive = xlet.isScopeSensitive();
            }
          }
          // 1.2 The left side ends in an XRename
          else if (rightMostNonJoinOperator.getOperatorKind() == OperatorKind.XRENAME)
          {
            // XRename producer. Only a rename with no positional variable, no type declaration and
            // no quantifier parent can hand its source and child to the consumer.
            XRename sourceXRename = (XRename) rightMostNonJoinOperator;
            if ((sourceXRename.hasPositionalVariable() == false) &&
                 (sourceXRename.isChildOfXQuantify() == false) &&
                 (sourceXRename.hasTypeDeclaration() == false))
            {
              variable = sourceXRename.getTargetVariable();
              if (allVariablesUsedOnceInXUngroup.contains(variable))
              {
                sourceVariable = sourceXRename.getSourceVariable();
                result = sourceXRename.getChild();
                operatorToRemove = sourceXRename;
                isPattern = true;
                isLet = false;
                scopeSensitive = sourceXRename.isScopeSensitive();
              }
            }
          }
          // 1.3 The left side ends in an XProject
          else if (rightMostNonJoinOperator.getOperatorKind() == OperatorKind.XPROJECT)
          {
            // XProject producer declaring one variable. A child XLet or XRename is looked through;
            // otherwise a project with quantifier ONE gets a fresh XReturn and XRename pair. The
            // result is then wrapped in a new XProject over a one-element set holding the new
            // source variable, and that XProject takes the old one's source info.
            XProject project = (XProject) rightMostNonJoinOperator;
            // Only a single declared variable is handled
            if (rightMostNonJoinOperator.getAllDeclaredVariables().size() == 1)
            {
              variable = (String) project.getAllDeclaredVariables().iterator().next();
              if (allVariablesUsedOnceInXUngroup.contains(variable))
              {
                if (project.getChild().getOperatorKind() == OperatorKind.XLET)
                {
                  XLet xlet = (XLet) project.getChild();
                  result = xlet.getChild();
                  sourceVariable = xlet.getSourceVariable();
                  isLet = true;
                  isPattern = true;
                  scopeSensitive = project.getSourceInfo().isScopeSensitive();
                }
                else if (project.getChild().getOperatorKind() == OperatorKind.XRENAME)
                {
                  XRename xrename = (XRename) project.getChild();
                  result = xrename.getChild();
                  sourceVariable = xrename.getSourceVariable();
                  isLet = false;
                  isPattern = true;
                  scopeSensitive = project.getSourceInfo().isScopeSensitive();
                }
                else if (project.getQuantifier() == Quantifier.ONE)
                {
                  // Example: a project declaring $v over operator P with quantifier ONE yields an
                  // XRename from $v to a generated $n over XReturn($v) over P. The consumer then
                  // reads $n.
                  XReturn returnOperator = AlgebraUtil.createXReturnVarQfyCal(variable,
                    project.getChild(), algebra);
                  returnOperator.setSourceInfo(project.getSourceInfo());
                  sourceVariable = varNameGenerator.newVarName();
                  XRename xrename = AlgebraUtil.createXRenameVarQfyCal(variable,
                    sourceVariable, returnOperator, algebra);
                  xrename.setSourceInfo(project.getSourceInfo());
                  result = xrename;
                  isPattern = true;
                  scopeSensitive = project.getSourceInfo().isScopeSensitive();
                }
                // Still false here means the child was neither an XLet nor an XRename and the
                // quantifier was not ONE, so the project stays in place.
                if (isPattern == true)
                {
                  Set positionalVariables = AlgebraUtil.getVarSet(1);
                  positionalVariables.add(sourceVariable);
                  result = AlgebraUtil.createXProjectVarQfyCal(positionalVariables, result, algebra);
                  result.setSourceInfo(project.getSourceInfo());
                  operatorToRemove = project;
                }
              }
            }
          }

          // 2. Create new operator and substitute
          if (isPattern == true)
          {
            assert variable != null;
            assert sourceVariable != null;
            assert result != null;
            assert operatorToRemove != null;

            // The XRename form is tried first, except when the producer is an XLet over an
            // XFunction with an SQL adapter extension. The XLet form is tried only for an XLet
            // producer or an XProject over an XLet.
            if((AlgebraUtil.isXLetXFunctionWithSqlAdapterExtension(rightMostNonJoinOperator)== false) &&
              hasXRenameXUngroupPatternVisitor.isPattern(xdjoin.getRightChild(), variable))
            {
              XRename pattern = hasXRenameXUngroupPatternVisitor.pattern;
              assert pattern.isChildOfXQuantify() == false;
              // The consumer XRename is rebuilt to read sourceVariable directly from result,
              // carrying over the producer's scope sensitivity. Example: left XLet from $c to $x
              // over C, and right XRename $y over XUngroup($x), turn into right XRename from $c to
              // $y over C.
              XRename xrename = AlgebraUtil.createXRenameVarCal(pattern, sourceVariable, result);
              if (scopeSensitive)
              {
                xrename.setScopeSensitive(scopeSensitive);
              }
              // When the left child is the producer itself, the whole left side disappears and the
              // rewritten right side replaces the join. Otherwise the producer is cut out of the
              // left side, and the two sides are joined again by a new join operator.
              if (xdjoin.getLeftChild() == rightMostNonJoinOperator)
              {
                substitute = RewriteReplaceOperators.replaceXRename(xdjoin.getRightChild(), pattern, xrename);
              }
              else
              {
                substitute =
                  AlgebraUtil.createXJoinOperatorVarCal(
                    RewriteReplaceOperators.removeOperator(algebra, xdjoin.getLeftChild(), operatorToRemove, varNameGenerator),
                    RewriteReplaceOperators.replaceXRename(xdjoin.getRightChild(), pattern, xrename));
              }
              recalculateVariablesFlags.setRecalculateAllVariables();
              isChanged = true;
              // The variable is now consumed, so it is no longer a candidate for joins further up.
              allVariablesUsedOnceInXUngroup.remove(variable);
            }
            else if ((isLet == true) &&
                      (hasXLetXUngroupPatternVisitor.isPattern(xdjoin.getRightChild(), variable)))
            {
              XLet pattern = hasXLetXUngroupPatternVisitor.pattern;
              // Same rebuild for the XLet form. The consumer XLet is recreated over result,
              // reading sourceVariable, and scope sensitivity carries over.
              XLet xlet = AlgebraUtil.createXLetVarCal(pattern, sourceVariable, result);
              if (scopeSensitive)
              {
                xlet.setScopeSensitive(scopeSensitive);
              }
              if (xdjoin.getLeftChild() == rightMostNonJoinOperator)
              {
                substitute = RewriteReplaceOperators.replaceXLet(xdjoin.getRightChild(), pattern, xlet);
              }
              else
              {
                substitute =
                  AlgebraUtil.createXJoinOperatorVarCal(
                    RewriteReplaceOperators.removeOperator(algebra, xdjoin.getLeftChild(), operatorToRemove, varNameGenerator),
                    RewriteReplaceOperators.replaceXLet(xdjoin.getRightChild(), pattern, xlet));
              }
              recalculateVariablesFlags.setRecalculateAllVariables();
              isChanged = true;
              allVariablesUsedOnceInXUngroup.remove(variable);
            }
          }
        }
      }
    }

    public void visit(final XUngroup xungroup)
      throws XQueryException
    {
      // Every XUngroup is counted, but its source is recorded only when that source is in the
      // used-once set.
      nrOfUngroup++;
      String sourceVariable  = xungroup.getSourceVariable();
      if (allVariablesUsedOnce.contains(sourceVariable))
      {
        allVariablesUsedOnceInXUngroup.add(sourceVariable);
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXLetByXRenameVisitor
  //.........................................................................

  private static class RewriteReplaceXLetByXRenameVisitor
    extends AlgebraPreOrderVisitor
  {
    private Algebra algebra;
    private Set allVariablesUsedOnce;
    private AlgebraPrepareContext algebraPrepareContext;
    private boolean isChanged;

    private RewriteReplaceXLetByXRenameVisitor()
    {
      algebra = null;
    }

    /**
     * Walks the tree and, at each dependent join, tries to turn the XLet ending its left side into
     * an XRename. This requires the XLet to pass isXLetXReturnPattern, its variable to be used
     * once, and the right child to be an XRename over an XEvaluate of a path on that variable.
     */
    private boolean rewrite(Algebra algebra, Set allVariablesUsedOnce)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert allVariablesUsedOnce != null;
      this.algebra = algebra;
      isChanged = false;
      this.allVariablesUsedOnce = allVariablesUsedOnce;
      algebraPrepareContext = this.algebra.getAlgebraPrepareContext();
      stopAtLabeledSubtree = true;
      this.algebra.getRoot().accept(this);
      return isChanged;
    }

    public void visit(XDJoin xdjoin)
      throws XQueryException
    {
      // Children are handled first, so nested joins are rewritten before the enclosing join
      // inspects its own left side.
      super.visit(xdjoin);

      XOperator rightMostNonJoinOperator =
        AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(xdjoin.getLeftChild());
      assert rightMostNonJoinOperator != null;
      if (RewriteReplaceOperators.isXLetXReturnPattern(rightMostNonJoinOperator))
      {
        XLet xlet = (XLet) rightMostNonJoinOperator;
        String variable = xlet.getTargetVariable();
        // Example: XDJoin(left ending in XLet $x over an XReturn-XSelect-XSource chain, right
        // XRename over XEvaluate of $x/a), with $x used once. The XLet becomes an XRename, and the
        // path $x/a is typed again against the new XRename's target type.
        if(AlgebraUtil.isXRenameXEvaluateWithPathExpr(xdjoin.getRightChild(), variable) &&
            allVariablesUsedOnce.contains(variable))
        {
          xdjoin.setLeftChild(
            RewriteReplaceOperators.replaceXLetByXRename(algebra,
                                         xdjoin.getLeftChild(),
                                         xlet));
          xdjoin.calculateVariables();
          isChanged = true;
          // The left side is looked up again because the swap may have produced a new subtree
          // root. The new last operator must be the XRename just created.
          rightMostNonJoinOperator =
            AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(xdjoin.getLeftChild());
          assert rightMostNonJoinOperator != null;
          assert rightMostNonJoinOperator.getOperatorKind() ==
                   OperatorKind.XRENAME;
          XQType xqtypeSourceVariable = ((XRename) rightMostNonJoinOperator).getXQTypeTargetVariable();
          XRename xrename = (XRename) xdjoin.getRightChild();
          XEvaluate xEvaluate = (XEvaluate) xrename.getChild();
          Expression expression = xEvaluate.getExpression();
          // The expression must be a path expression
          assert expression.getExpressionKind() == Expression.PATH_EXPR;
          RewriteReplaceOperators.type((PathExpr) expression, xqtypeSourceVariable,
            algebraPrepareContext.getTypeVisitor());
          // Quantifiers are recalculated from the new producer outward: first the XRename, then
          // the evaluate, then the consumer XRename and finally the join.
          rightMostNonJoinOperator.calculateQuantifiers(algebra);
          xEvaluate.calculateQuantifiers(algebra);
          xrename.calculateQuantifiers(algebra);
          xdjoin.calculateQuantifiers(algebra);
        }
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXDJoinVisitor
  //.........................................................................

  private static class RewriteReplaceXDJoinVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private Set allVariablesUsedOnce;
    private VarNameGenerator generator;
    private boolean isChanged;
    /**
     * Set by an XLet whose child is an XReturn over an XDJoin, and consumed by the next XDJoin
     * visited, which is then left as it is. createXLetXReturn builds exactly this
     * XLet-XReturn-XDJoin shape, so a join already rewritten is not wrapped a second time.
     */
    private boolean isXLetXReturnParent;
    private AlgebraPrepareContext algebraPrepareContext;

    private RewriteReplaceXDJoinVisitor()
    {
    }

    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAllVariablesUsedOnce() != null;
      this.algebra = algebra;
      algebraPrepareContext = algebra.getAlgebraPrepareContext();
      generator = algebraPrepareContext.getAlgebraVarNameGenerator();
      isChanged = false;
      allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
      isXLetXReturnParent = false;
      stopAtLabeledSubtree = true;
      algebra.getRoot().accept(this);
      return isChanged;
    }

    public void visit(final XDJoin xdjoin)
      throws XQueryException
    {
      // The flag is saved and cleared before the children are visited. It therefore applies only
      // to this join and not to joins nested inside it.
      boolean saveIsXLetXReturnParent = isXLetXReturnParent;
      isXLetXReturnParent = false;
      super.visit(xdjoin);
      if (saveIsXLetXReturnParent == false)
      {
        if (RewriteReplaceOperators.isXLetXReturnPattern(xdjoin.getLeftChild()))
        {
          String variable = ((XLet) xdjoin.getLeftChild()).getTargetVariable();
          // Example: XDJoin(XLet $a over an XReturn-XSelect-XSource chain, XLet $b over XEvaluate
          // of $a/x), with $a used once, becomes XLet from $g to $b over XReturn($g) over
          // XDJoin(XRename $a, XLet $g over the evaluate). Here $g is a generated name.
          if (AlgebraUtil.isXLetXEvaluateWithPathExpr(xdjoin.getRightChild(), variable) &&
               allVariablesUsedOnce.contains(variable))
          {
            substitute = createXLetXReturn(xdjoin);
            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            isChanged = true;
          }
        }
      }
    }
    public void visit(final XLet xlet)
      throws XQueryException
    {
      if (xlet.getChild().getOperatorKind() == OperatorKind.XRETURN)
      {
        if (((XReturn) xlet.getChild()).getChild().getOperatorKind() == XOperator.XDJOIN)
        {
          isXLetXReturnParent = true;
        }
      }
      super.visit(xlet);
    }

    public void visit(final XReturn xreturn)
      throws XQueryException
    {
      super.visit(xreturn);
    }

    private XLet createXLetXReturn(XDJoin xdjoin)
      throws XQueryException
    {
      XLet leftChild = (XLet) xdjoin.getLeftChild();
      // The loop-invariant mark of the inner right XLet is moved to the new outer XLet.
      boolean isRightChildLoopInvariant = ((XLet) xdjoin.getRightChild()).isLoopInvariant();
      XRename newLeftChild = AlgebraUtil.createXRenameVarQfyCal(leftChild.getSourceVariable(),
                                                                leftChild.getTargetVariable(),
                                                                leftChild.getChild(),
                                                                algebra);
      xdjoin.setLeftChild(newLeftChild);
      String generatedVariable = generator.newVarName();
      XLet rightChild = (XLet) xdjoin.getRightChild();
      XEvaluate xEvaluate = (XEvaluate) rightChild.getChild();
      Expression expression = xEvaluate.getExpression();
      // The expression must be a path expression
      assert expression.getExpressionKind() == Expression.PATH_EXPR;
      // The path is typed again against the new XRename's target type before the evaluate's
      // quantifiers are recalculated, because the variable is now bound by a rename instead of a
      // let.
      RewriteReplaceOperators.type((PathExpr) expression, newLeftChild.getXQTypeTargetVariable(),
        algebraPrepareContext.getTypeVisitor());
      xEvaluate.calculateQuantifiers(algebra);
      XLet newRightChild = AlgebraUtil.createXLetVarQfyCal(rightChild, generatedVariable, algebra);
      if (isRightChildLoopInvariant)
      {
        newRightChild.setLoopInvariant(false);
      }
      xdjoin.setRightChild(newRightChild);
      xdjoin.calculateVariables();
      xdjoin.calculateQuantifiers(algebra);
      // The generated variable joins the used-once set; the assertion requires that it was not
      // there already.
      boolean success = allVariablesUsedOnce.add(generatedVariable);
      assert success;
      XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(generatedVariable,
                                                           xdjoin,
                                                           newRightChild.getXQTypeTargetVariable());
      XLet newParent = AlgebraUtil.createXLetVarQfyCal(generatedVariable,
                                                       rightChild.getTargetVariable(),
                                                       xreturn,
                                                       algebra);
      if (isRightChildLoopInvariant)
      {
        newParent.setLoopInvariant(true);
      }
      return newParent;
    }
  }


  //.........................................................................
  // RewriteReplaceRootChildrenVisitor
  // Wraps the root and the children of XIf, XSequence, XTransform and
  // XWindow operators in XReturn operators
  //.........................................................................

  private static class RewriteReplaceRootChildrenVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    /**
     * Root at the start of the walk. A handled operator that is this root is wrapped, and rewrite
     * installs the wrapper as the algebra's new root.
     */
    private XOperator root;
    private boolean isChanged;
    private VarNameGenerator varNameGenerator;

    private RewriteReplaceRootChildrenVisitor()
    {
    }

    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert varNameGenerator != null;
      this.algebra = algebra;
      root = algebra.getRoot();
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      root.accept(this);
      if (substitute != null)
      {
        algebra.setRoot(substitute);
      }
      return isChanged;
    }

    /**
     * Every visit handles its subtree first, so inner wrappers are in place before the operator
     * itself is compared with the root.
     */
    public void visit(final XEvaluate xEvaluate)
      throws XQueryException
    {
      super.visit(xEvaluate);
      if (xEvaluate == root)
      {
        substitute = createXReturnXLetVarQfyCal(xEvaluate);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XEvery xEvery)
      throws XQueryException
    {
      super.visit(xEvery);
      if (xEvery == root)
      {
        substitute = createXReturnXLetVarQfyCal(xEvery);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XIf xIf)
      throws XQueryException
    {
      super.visit(xIf);
      // Branches that are already XReturns stay as they are. Example: an XIf with then-branch XTag
      // and else-branch nested XIf becomes XIf(XReturn over XRename over the XTag, XReturn over
      // XLet over the nested XIf).
      XOperator thenChild = xIf.getThenChild();
      XOperator elseChild = xIf.getElseChild();
      if (thenChild.getOperatorKind() != OperatorKind.XRETURN)
      {
        // A nested XIf is wrapped with an XLet, any other child with an XRename
        if (thenChild.getOperatorKind() != OperatorKind.XIF)
        {
          xIf.setThenChild(createXReturnXRenameVarQfyCal(thenChild));
        }
        else
        {
          xIf.setThenChild(createXReturnXLetVarQfyCal(thenChild));
        }
        isChanged = true;
      }
      if (elseChild.getOperatorKind() != OperatorKind.XRETURN)
      {
        // A nested XIf is wrapped with an XLet, any other child with an XRename
        if (elseChild.getOperatorKind() != OperatorKind.XIF)
        {
          xIf.setElseChild(createXReturnXRenameVarQfyCal(elseChild));
        }
        else
        {
          xIf.setElseChild(createXReturnXLetVarQfyCal(elseChild));
        }
        isChanged = true;
      }
      if (xIf == root)
      {
        substitute = createXReturnXLetVarQfyCal(xIf);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XSome xSome)
      throws XQueryException
    {
      super.visit(xSome);
      if (xSome == root)
      {
        substitute = createXReturnXLetVarQfyCal(xSome);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XSequence xSequence)
      throws XQueryException
    {
      super.visit(xSequence);

      // Each child that is not already an XReturn is wrapped in an XRename and an XReturn under a
      // fresh name and replaced at the same index.
      int nrOfChildren = xSequence.size();
      for (int i = 0; i < nrOfChildren; i++)
      {
        XOperator child = xSequence.getChild(i);
        if (child.getOperatorKind() != OperatorKind.XRETURN)
        {
          xSequence.setChild(i, createXReturnXRenameVarQfyCal(child));
          recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
          isChanged = true;
        }
      }
      if (xSequence == root)
      {
        substitute = createXReturnXLetVarQfyCal(xSequence);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XTag xTag)
      throws XQueryException
    {
      super.visit(xTag);
      if (xTag == root)
      {
        substitute = createXReturnXLetVarQfyCal(xTag);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XTransform xTransform)
      throws XQueryException
    {
      super.visit(xTransform);
      // The modify child is wrapped with an XLet, the return child with an XRename. A return child
      // that is an XUngroup is left unwrapped.
      XOperator modifyChild = xTransform.getModifyChild();
      if (modifyChild.getOperatorKind() != OperatorKind.XRETURN)
      {
        xTransform.setModifyChild(createXReturnXLetVarQfyCal(modifyChild));
        isChanged = true;
      }
      XOperator returnChild = xTransform.getReturnChild();
      if (returnChild.getOperatorKind() != OperatorKind.XRETURN &&
           returnChild.getOperatorKind() != OperatorKind.XUNGROUP)
      {
        xTransform.setReturnChild(createXReturnXRenameVarQfyCal(returnChild));
        isChanged = true;
      }
      if (xTransform == root)
      {
        substitute = createXReturnXLetVarQfyCal(xTransform);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    public void visit(final XWindow xWindow)
      throws XQueryException
    {
      // Both window conditions are wrapped with an XLet. The window itself is not wrapped, even
      // when it is the root.
      super.visit(xWindow);
      XOperator startConditionChild = xWindow.getStartConditionChild();
      if (startConditionChild.getOperatorKind() != OperatorKind.XRETURN)
      {
        xWindow.setStartConditionChild(createXReturnXLetVarQfyCal(startConditionChild));
        isChanged = true;
      }
      if (xWindow.hasEndConditionChild())
      {
        XOperator endConditionChild = xWindow.getEndConditionChild();
        if (endConditionChild.getOperatorKind() != OperatorKind.XRETURN)
        {
          xWindow.setEndConditionChild(createXReturnXLetVarQfyCal(endConditionChild));
          isChanged = true;
        }
      }
    }

    /**
     * Builds XReturn($n) over an XLet from the operator's target to a fresh $n over the operator.
     * Example: an operator with target $t becomes XReturn($n) over an XLet from $t to $n over it.
     */
    private XReturn createXReturnXLetVarQfyCal(XOperator xOperator)
      throws XQueryException
    {
      assert xOperator != null;
      String currentVariable = AlgebraGetTargetVariable.getTargetVariable(xOperator);
      String newVariable = varNameGenerator.newVarName();
      XLet xLet = AlgebraUtil.createXLetVarQfyCal(currentVariable, newVariable, xOperator, algebra);
      XReturn xreturn =
        AlgebraUtil.createXReturnVarQfyCal(newVariable,
                                           xLet,
                                           xLet.getXQTypeTargetVariable());
      return xreturn;
    }

    /**
     * Same as createXReturnXLetVarQfyCal, with an XRename from the operator's target to the fresh
     * variable in the middle.
     */
    private XReturn createXReturnXRenameVarQfyCal(XOperator xOperator)
      throws XQueryException
    {
      assert xOperator != null;
      String currentVariable = AlgebraGetTargetVariable.getTargetVariable(xOperator);
      String newVariable = varNameGenerator.newVarName();
      XRename xrename = AlgebraUtil.createXRenameVarQfyCal(currentVariable, newVariable, xOperator, algebra);
      XReturn xreturn =
        AlgebraUtil.createXReturnVarQfyCal(newVariable,
                                           xrename,
                                           xrename.getXQTypeTargetVariable());
      return xreturn;
    }
  }

  //.........................................................................
  // RewriteReplaceXRenameByXLetVisitor
  //.........................................................................

  private static class RewriteReplaceXRenameByXLetVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;
    /**
     * Positional variables of rewritten XRenames whose uses inside XSelect expressions will be
     * replaced by the integer 1.
     */
    private Set allPositionalVariablesToReplace;
    private Set allVariablesUsedOnce;
    /**
     * Variables used by the XSelects visited so far. Each XSelect adds its variables before its
     * subtree is walked, so an XRename below it can tell that its positional variable is used
     * there.
     */
    private Set allVariablesXSelect;

    private RewriteReplaceXRenameByXLetVisitor()
    {
    }

    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      stopAtLabeledSubtree = true;
      allPositionalVariablesToReplace = new HashSet();
      allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
      allVariablesXSelect = new HashSet();
      this.algebra.getRoot().accept(this);
      if (substitute != null)
      {
        this.algebra.setRoot(substitute);
      }
      return isChanged;
    }

    public void visit(final XRename xRename)
      throws XQueryException
    {
      // Quantifiers must already be set, since the rewrite depends on the rename's quantifier.
      assert xRename.quantifierIsSet();
      super.visit(xRename);
      // With quantifier ONE the renamed sequence holds one item. The XRename is therefore turned
      // into an XLet, and any positional variable can only be 1.
      if (xRename.getQuantifier() == Quantifier.ONE && !xRename.isChildOfXQuantify())
      {
        if (!xRename.hasPositionalVariable())
        {
          substitute = createXLetVarQfyCal(xRename);
          isChanged = true;
        }
        else
        {
          XLet xLet = createXLetVarQfyCal(xRename);
          String positionalVariable = xRename.getPositionalVariable();
          // Example: for $x at $p over a one-item sequence, with an XSelect using $p above and $p
          // used once. The XRename becomes an XLet, and that XSelect later has $p replaced by 1.
          // If $p is used elsewhere or not in an XSelect, the XLet is instead joined with a new
          // XLet binding $p to the literal 1.
          if (allVariablesXSelect.contains(positionalVariable) &&
               allVariablesUsedOnce.contains(positionalVariable))
          {
            // The positional variable is replaced by 1 in the XSelect using it
            boolean success = allPositionalVariablesToReplace.add(xRename.getPositionalVariable());
            assert success;
            substitute = xLet;
            isChanged = true;
            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
          }
          else
          {
            // Bind the positional variable to the literal 1
            Literal literal = ExprUtil.createIntegerLiteralOne();
            substitute = AlgebraUtil.createXJoinVarQfyCal(xLet,
              AlgebraUtil.createXLetXEvaluateVarQfyCal(xRename.getPositionalVariable(),
                                                       literal,
                                                       varNameGenerator,
                                                       algebra),
              algebra);
            isChanged = true;
          }
        }
      }
    }

    public void visit(final XSelect xSelect)
      throws XQueryException
    {
      // Recorded before the subtree is visited. The replacement below runs after the subtree, once
      // XRenames beneath have registered their positional variables.
      allVariablesXSelect.addAll(xSelect.getExpressionVariables());
      super.visit(xSelect);
      if (!allPositionalVariablesToReplace.isEmpty())
      {
        Expression expression = xSelect.getExpression();
        Set expressionVariables = xSelect.getExpressionVariables();
        if (!SetUtility.intersectIsEmpty(expressionVariables, allPositionalVariablesToReplace))
        {
          boolean isReplaced = false;
          Iterator iterator = allPositionalVariablesToReplace.iterator();
          while (iterator.hasNext())
          {
            String positionalVariable = (String) iterator.next();
            if (expressionVariables.contains(positionalVariable))
            {
              // Each registered positional variable found in the expression is replaced by a new
              // integer literal 1. The expression is stored back and variables recalculated only
              // if at least one replacement happened.
              expression = ExprReplaceVarName.replace(expression,
                                                      positionalVariable,
                                                      ExprUtil.createIntegerLiteralOne(),
                                                      false);
              isReplaced = true;
            }
          }
          if (isReplaced)
          {
            xSelect.setExpression(expression);
            xSelect.calculateVariables();
            recalculateVariablesFlags.setRecalculateAllVariables();
          }
        }
      }
    }

    private XLet createXLetVarQfyCal(XRename xRename)
      throws XQueryException
    {
      assert xRename != null;
      // The XLet takes over source, target, child and any type declaration. The positional
      // variable is not copied; the caller handles it.
      XLet xLet = new XLet(xRename.getSourceVariable(), xRename.getTargetVariable(), xRename.getChild());
      if (xRename.hasTypeDeclaration())
      {
        xLet.setTypeDeclaration(xRename.getTypeDeclaration());
      }
      xLet.calculateVariables();
      xLet.calculateQuantifiers(algebra);
      return xLet;
    }
  }

  //.........................................................................
  // RewriteReplaceXLetXReturnXLetXUngroupVisitor
  //.........................................................................
  private static class RewriteReplaceXLetXReturnXLetXUngroupVisitor
    extends AlgebraPreOrderSubstituteVisitor

    {
      private Algebra algebra;
      private boolean isChanged;

      private RewriteReplaceXLetXReturnXLetXUngroupVisitor()
      {
      }

      /**
       * The root itself is asserted not to be replaced, since the substitute is never installed as
       * the algebra's root here.
       */
      private boolean rewrite(Algebra algebra)
          throws XQueryException
      {
        assert algebra != null;
        assert algebra.getRoot() != null;
        this.algebra = algebra;
        XOperator root = algebra.getRoot();
        stopAtLabeledSubtree = true;
        root.accept(this);
        assert substitute == null;
        return isChanged;
      }

      /**
       * Example: XLet $a over XReturn over XLet $b over XUngroup from $c to $u, neither XLet
       * typed, becomes an XLet built from the outer one that reads $u from the XUngroup. The inner
       * XReturn and XLet drop out. The subtree of a matched XLet is not visited further.
       */
      public void visit(XLet xLet)
          throws XQueryException
      {
        if (isPattern(xLet))
        {
          XUngroup xUngroup = getXUngroup(xLet);
          substitute = AlgebraUtil.createXLetVarQfyCal(xLet,
                                                       xUngroup.getTargetVariable(),
                                                       xUngroup,
                                                       algebra);
          isChanged = true;
        }
        else
        {
          super.visit(xLet);
        }
      }

      private boolean isPattern(XLet parent)
      {
        assert parent != null;
        boolean isPattern = false;
        if (parent.hasTypeDeclaration() == false)
        {
          if (parent.getChild().getOperatorKind() ==
              OperatorKind.XRETURN)
          {
            XReturn xReturn = (XReturn) parent.getChild();
            if (xReturn.getChild().getOperatorKind() ==
                OperatorKind.XLET)
            {
              XLet xLet = (XLet) xReturn.getChild();
              if (xLet.hasTypeDeclaration() == false)
              {
                if (xLet.getChild().getOperatorKind() ==
                    OperatorKind.XUNGROUP)
                {
                  isPattern = true;
                }
              }
            }
          }
        }
        return isPattern;
      }

      private XUngroup getXUngroup(XLet parent)
      {
        assert parent != null;
        assert isPattern(parent) == true;
        return (XUngroup) ((XLet)((XReturn) parent.getChild()).getChild()).getChild();
      }
    }

  //.........................................................................
  // RewriteReplaceXLetXReturnXLetVisitor
  //.........................................................................
  private static class RewriteReplaceXLetXReturnXLetVisitor
      extends AlgebraPreOrderSubstituteVisitor

  {
    private Algebra algebra;
    private boolean isChanged;

    private RewriteReplaceXLetXReturnXLetVisitor()
    {
    }

    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
      assert algebra.getAlgebraPrepareContext().getStaticContext().getExpressionLocationMapping() != null;
      this.algebra = algebra;
      XOperator root = algebra.getRoot();
      stopAtLabeledSubtree = true;
      root.accept(this);
      assert substitute == null;
      return isChanged;
    }

    public void visit(XLet xLet)
      throws XQueryException
    {
      // Example: XLet $a over XReturn($r) over XLet from $s to $b over G becomes XLet from $s to
      // $a over G. When the inner XLet is typed, its type declaration moves to the new XLet, and
      // the expression location entry of $b is moved to $a.
      if (isPattern(xLet))
      {
        XLet child = (XLet) ((XReturn) xLet.getChild()).getChild();
        SequenceType typeDeclaration = null;
        if (child.hasTypeDeclaration())
        {
          typeDeclaration = child.getTypeDeclaration();
          updateExpressionLocation(child.getTargetVariable(), xLet.getTargetVariable());
        }
        XOperator gchild = child.getChild();
        XLet xLet1 = AlgebraUtil.createXLetVarCal(xLet, child.getSourceVariable(), gchild);
        if (typeDeclaration != null)
        {
          xLet1.setTypeDeclaration(typeDeclaration);
        }
        xLet1.calculateQuantifiers(algebra);
        substitute = xLet1;
        isChanged = true;
      }
      else
      {
        super.visit(xLet);
      }
    }

    /**
     * Both XLets must be non-copy, the XReturn's target must not be among its own external
     * variables, and at most one of the two XLets may be typed. When both are typed, the shape is
     * kept.
     */
    private boolean isPattern(XLet parent)
    {
      assert parent != null;
      boolean isPattern = false;
      if (!parent.isCopy())
      {
        if (parent.getChild().getOperatorKind() == OperatorKind.XRETURN)
        {
          XReturn xReturn = (XReturn) parent.getChild();
          if (!xReturn.getAllExternalVariables().contains(xReturn.getTargetVariable()))
          {
            if (xReturn.getChild().getOperatorKind() == OperatorKind.XLET)
            {
              XLet xLet = (XLet) xReturn.getChild();
              if (!xLet.isCopy())
              {
                isPattern = !parent.hasTypeDeclaration() || !xLet.hasTypeDeclaration();
              }
            }
          }
        }
      }
      return isPattern;
    }

    /**
     * Moves the location entry from the old variable name to the new one. An entry for the old
     * name must exist.
     */
    private void updateExpressionLocation(String oldVariable, String newVariable)
    {
      assert oldVariable != null;
      assert newVariable != null;
      assert oldVariable != newVariable;
      Map map = algebra.getAlgebraPrepareContext().getStaticContext().getExpressionLocationMapping();
      Object obj = map.get(oldVariable);
      assert obj != null;
      map.remove(oldVariable);
      map.put(newVariable, obj);
    }
  }

  //.........................................................................
  // RewriteReplaceXReturnXLetLeafVisitor
  //.........................................................................

  private static class RewriteReplaceXReturnXLetLeafVisitor extends
      AlgebraPreOrderSubstituteVisitor
  {
    private XOperator root;
    private boolean isChanged;

    private RewriteReplaceXReturnXLetLeafVisitor()
    {
    }

    /**
     * The root XReturn is excluded from matching, so the same root object is returned and every
     * replacement happens below it.
     */
    private XOperator rewrite(XOperator root)
        throws XQueryException
    {
      assert root != null;
      this.root = root;
      this.root.accept(this);
      assert substitute == null;
      return this.root;
    }

    /**
     * Example: a non-root XReturn $r over an untyped XLet over an XEvaluate with the same
     * quantifier becomes that XEvaluate with target $r. Two operators are removed, and the leaf
     * itself is reused after its variables are recalculated.
     */
    public void visit(final XReturn parent)
        throws XQueryException
    {
      super.visit(parent);
      if ((parent != this.root) && isPattern(parent))
      {
        XOperator leaf = getLeaf(parent);
        // An XUngroup is rebuilt with the XReturn's target instead of being retargeted. The
        // original's source info is copied over when present.
        if (leaf.getOperatorKind() == OperatorKind.XUNGROUP)
        {
          XUngroup xUngroup = (XUngroup) leaf;
          substitute = AlgebraUtil.createXUngroupVarQfyCal(xUngroup.getSourceVariable(),
                                                           parent.getTargetVariable(),
                                                           xUngroup.getXQTypeSourceVariable(),
                                                           xUngroup.isVoid());
          // Keep the source info of the original XUngroup
          SourceInfo sourceInfo = leaf.getSourceInfo();
          if (sourceInfo != null)
          {
            substitute.setSourceInfo(sourceInfo);
          }
        }
        else if (leaf.getOperatorKind() == OperatorKind.XEVALUATE)
        {
          XEvaluate xEvaluate = (XEvaluate) leaf;
          xEvaluate.setTargetVariable(parent.getTargetVariable());
          xEvaluate.calculateVariables();
          substitute = xEvaluate;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XFUNCTION)
        {
          XFunction xFunction = (XFunction) leaf;
          xFunction.setTargetVariable(parent.getTargetVariable());
          xFunction.calculateVariables();
          substitute = xFunction;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XTAG)
        {
          XTag xTag = (XTag) leaf;
          xTag.setTargetVariable(parent.getTargetVariable());
          xTag.calculateVariables();
          substitute = xTag;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XUPDATE)
        {
          XUpdate xUpdate = (XUpdate) leaf;
          xUpdate.setTargetVariable(parent.getTargetVariable());
          xUpdate.calculateVariables();
          substitute = xUpdate;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XSEQUENCE)
        {
          XSequence xSequence = (XSequence) leaf;
          xSequence.setTargetVariable(parent.getTargetVariable());
          xSequence.calculateVariables();
          substitute = xSequence;
        }
        else
        {
          // XIf is the only kind isPattern still allows at this point.
          assert leaf.getOperatorKind() == OperatorKind.XIF;
          XIf xIf = (XIf) leaf;
          xIf.setTargetVariable(parent.getTargetVariable());
          xIf.calculateVariables();
          substitute = xIf;
        }
        isChanged = true;
      }
    }

    private boolean isPattern(XReturn parent)
    {
      assert parent != null;

      boolean isPattern = false;
      if (parent.getChild().getOperatorKind() ==
          OperatorKind.XLET)
      {
        XLet child = (XLet) parent.getChild();
        if (child.hasTypeDeclaration() == false)
        {
          XOperator leaf = child.getChild();
          // Pass-through XFunctions do not qualify as leaves. Every qualifying leaf must also have
          // the same quantifier as the XReturn.
          if ((leaf.getOperatorKind() ==
              OperatorKind.XUNGROUP)
              || (leaf.getOperatorKind() == OperatorKind.XEVALUATE)
              || (leaf.getOperatorKind() == OperatorKind.XFUNCTION && !((XFunction) leaf).isPassThrough())
              || (leaf.getOperatorKind() == OperatorKind.XTAG)
              || (leaf.getOperatorKind() == OperatorKind.XUPDATE)
              || (leaf.getOperatorKind() == OperatorKind.XSEQUENCE)
              || (leaf.getOperatorKind() == OperatorKind.XIF))
          {
            if (parent.getQuantifier() == leaf.getQuantifier())
            {
              isPattern = true;
            }
          }
        }
      }
      return isPattern;
    }

    private XOperator getLeaf(XReturn parent)
    {
      assert parent != null;
      assert isPattern(parent) == true;
      return ((XLet) parent.getChild()).getChild();
    }
  }

  //.........................................................................
  // RewriteReplaceXReturnXRenameLeafVisitor
  //.........................................................................

  private static class RewriteReplaceXReturnXRenameLeafVisitor extends
      AlgebraPreOrderSubstituteVisitor
  {
    private XOperator root;
    private boolean isChanged;

    private RewriteReplaceXReturnXRenameLeafVisitor()
    {
    }

    private XOperator rewrite(XOperator root)
        throws XQueryException
    {
      assert root != null;
      this.root = root;
      this.root.accept(this);
      assert substitute == null;
      return this.root;
    }

    /**
     * Same replacement as the XLet-leaf variant but through an XRename, and XUpdate leaves are not
     * accepted.
     */
    public void visit(final XReturn parent)
        throws XQueryException
    {
      super.visit(parent);
      if ((parent != this.root) && isPattern(parent))
      {
        XOperator leaf = getLeaf(parent);
        if (leaf.getOperatorKind() == OperatorKind.XUNGROUP)
        {
          XUngroup xUngroup = (XUngroup) leaf;
          substitute = AlgebraUtil.createXUngroupVarQfyCal(xUngroup.getSourceVariable(),
                                                           parent.getTargetVariable(),
                                                           xUngroup.getXQTypeSourceVariable(),
                                                           xUngroup.isVoid());
          // Keep the source info of the original XUngroup
          SourceInfo sourceInfo = leaf.getSourceInfo();
          if (sourceInfo != null)
          {
            substitute.setSourceInfo(sourceInfo);
          }
        }
        else if (leaf.getOperatorKind() == OperatorKind.XEVALUATE)
        {
          XEvaluate xEvaluate = (XEvaluate) leaf;
          xEvaluate.setTargetVariable(parent.getTargetVariable());
          xEvaluate.calculateVariables();
          substitute = xEvaluate;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XFUNCTION)
        {
          XFunction xFunction = (XFunction) leaf;
          xFunction.setTargetVariable(parent.getTargetVariable());
          xFunction.calculateVariables();
          substitute = xFunction;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XTAG)
        {
          XTag xTag = (XTag) leaf;
          xTag.setTargetVariable(parent.getTargetVariable());
          xTag.calculateVariables();
          substitute = xTag;
        }
        else if (leaf.getOperatorKind() == OperatorKind.XSEQUENCE)
        {
          XSequence xSequence = (XSequence) leaf;
          xSequence.setTargetVariable(parent.getTargetVariable());
          xSequence.calculateVariables();
          substitute = xSequence;
        }
        else
        {
          assert leaf.getOperatorKind() == OperatorKind.XIF;
          XIf xIf = (XIf) leaf;
          xIf.setTargetVariable(parent.getTargetVariable());
          xIf.calculateVariables();
          substitute = xIf;
        }
        isChanged = true;
      }
    }

    /**
     * Any XFunction qualifies here, and no quantifier equality is required. The XRename must have
     * neither a type declaration nor a positional variable.
     */
    private boolean isPattern(XReturn parent)
    {
      assert parent != null;

      boolean isPattern = false;
      if (parent.getChild().getOperatorKind() ==
          OperatorKind.XRENAME)
      {
        XRename child = (XRename) parent.getChild();
        if (child.hasTypeDeclaration() == false &&
            child.hasPositionalVariable() == false)
        {
          XOperator leaf = child.getChild();
          if ((leaf.getOperatorKind() ==
              OperatorKind.XUNGROUP)
              || (leaf.getOperatorKind() == OperatorKind.XEVALUATE)
              || (leaf.getOperatorKind() == OperatorKind.XFUNCTION)
              || (leaf.getOperatorKind() == OperatorKind.XTAG)
              || (leaf.getOperatorKind() == OperatorKind.XSEQUENCE)
              || (leaf.getOperatorKind() == OperatorKind.XIF))
          {
            isPattern = true;
          }
        }
      }
      return isPattern;
    }

    private XOperator getLeaf(XReturn parent)
    {
      assert parent != null;
      assert isPattern(parent) == true;
      return ((XRename) parent.getChild()).getChild();
    }
  }

  //.........................................................................
  // RewriteReplaceXLetCopyVisitor
  //.........................................................................

  private static class RewriteReplaceXLetCopyVisitor
    extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    private boolean isChanged;

    private RewriteReplaceXLetCopyVisitor()
    {
    }

    private XOperator rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert varNameGenerator != null;
      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      XOperator rootOperator = this.algebra.getRoot();
      rootOperator.accept(this);
      if (substitute != null)
      {
        return substitute;
      }
      return rootOperator;
    }

    /**
     * Example: copy XLet from $x to $y over C becomes XDJoin(XLet from $x to $d over C, copy XLet
     * from $u to $y over XUngroup from $d to $u), with fresh $d and $u. A copy XLet already over
     * an XUngroup is skipped, so a second pass does not split it again.
     */
    public void visit(XLet xLet)
      throws XQueryException
    {
      // Children first, so nested copy XLets are split before this one.
      super.visit(xLet);

      if (xLet.isCopy())
      {
        XOperator xLetChild = xLet.getChild();
        if (xLetChild.getOperatorKind() != OperatorKind.XUNGROUP)
        {
          String xLetIndependentVariable = xLet.getSourceVariable();
          String newDependentVariable = varNameGenerator.newVarName();
          XLet newXLetParent = AlgebraUtil.createXLetVarCal(xLetIndependentVariable,
                                                            newDependentVariable,
                                                            xLetChild);
          // Variable for XUngroup
          String newIndependentVariable = varNameGenerator.newVarName();
          xLet.setChild(AlgebraUtil.createXUngroupVarCal(newDependentVariable,
                                                         newIndependentVariable));
          xLet.setSourceVariable(newIndependentVariable);
          xLet.calculateVariables();
          substitute = AlgebraUtil.createXDJoinVarCal(newXLetParent, xLet);
          isChanged = true;
          recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        }
      }
    }
  }

  //.........................................................................
  // RewriteReplaceEmptyUpdatesVisitor
  //.........................................................................

  private static class RewriteReplaceEmptyUpdatesVisitor
    extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    private Map variableToXQTypeMapping;
    private boolean isChanged;

    private RewriteReplaceEmptyUpdatesVisitor()
    {
    }

    /**
     * Requires a root that is not an XSort and a non-empty variable type map.
     */
    private XOperator rewrite(Algebra algebra, VarNameGenerator varNameGenerator, Map variableToXQTypeMapping)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getRoot().getOperatorKind() != XOperator.XSORT;
      assert variableToXQTypeMapping != null;
      assert !variableToXQTypeMapping.isEmpty();
      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      this.variableToXQTypeMapping = variableToXQTypeMapping;
      XOperator rootOperator = algebra.getRoot();
      rootOperator.accept(this);
      return rootOperator;
    }

    /**
     * Only SQL delete and SQL update calls are examined. Their first argument is asserted to be a
     * variable.
     */
    public void visit(XFunction xFunction)
      throws XQueryException
    {
      if (xFunction.isSqlUpdate())
      {
        FunctionCall functionCall = (FunctionCall) xFunction.getExpression();
        if ((ExprUtil.isSqlDelete(functionCall)) ||
             (ExprUtil.isSqlUpdate(functionCall)))
        {
          assert xFunction.nrOfArguments() > 0;
          assert xFunction.isVariable(0);
          String variable = (String) xFunction.getArguments().get(0);
          // When that variable's static type is empty, the update is replaced by an XSequence
          // built from the function's target variable alone. Operators above still find a
          // declaration of that variable.
          if (((XQType) variableToXQTypeMapping.get(variable)).isEmpty())
          {
            // The source of the sqlUpdate is empty,
            // we can replace the sqlUpdate by an empty sequence
            XSequence xSequence = new XSequence(xFunction.getTargetVariable());
            xSequence.calculateVariables();
            xSequence.calculateQuantifiers(algebra);
            substitute = xSequence;
            isChanged = true;
            recalculateVariablesFlags.setRecalculateAllVariables();
          }
        }
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXSelectAndExprVisitor
  //.........................................................................

  private static class RewriteReplaceXSelectAndExprVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private boolean isChanged;

    private RewriteReplaceXSelectAndExprVisitor()
    {
    }

    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getNrOfSelects() > 0;
      this.algebra = algebra;
      algebra.getRoot().accept(this);
      return isChanged;
    }

    /**
     * Example: XSelect(a and (b and c)) over C becomes XSelect(c) over XSelect(b) over XSelect(a)
     * over C. The first conjunct sits nearest the child.
     */
    public void visit(final XSelect xSelect)
       throws XQueryException
    {
      super.visit(xSelect);
      Expression expression = xSelect.getExpression();
      // Split an and-expression into consecutive XSelects
      if (expression.getExpressionKind() == Expression.AND_EXPR)
      {
        List allExpression = getAllExpression((AndExpr)expression);
        if (!allExpression.isEmpty())
        {
          substitute = getAllXSelect(allExpression, xSelect.getChild());
          isChanged = true;
        }
      }
    }

    /**
     * Flattens nested and-expressions depth-first, left side before right. For any AndExpr the
     * result holds at least two expressions.
     */
    private static List getAllExpression(AndExpr parent)
    {
      assert parent != null;
      List result = new ArrayList();
      Expression lhs = parent.getLeftHandSide();
      Expression rhs = parent.getRightHandSide();
      if (lhs.getExpressionKind() == Expression.AND_EXPR)
      {
        result.addAll(getAllExpression((AndExpr)lhs));
      }
      else
      {
        result.add(lhs);
      }
      if (rhs.getExpressionKind() == Expression.AND_EXPR)
      {
        result.addAll(getAllExpression((AndExpr)rhs));
      }
      else
      {
        result.add(rhs);
      }
      return result;
    }

    /**
     * Builds the chain from the child upward and returns the top XSelect, which holds the last
     * conjunct.
     */
    private XSelect getAllXSelect(List allExpression, XOperator child)
      throws XQueryException
    {
      assert allExpression != null;
      assert !allExpression.isEmpty();
      assert child != null;
      XSelect result = null;
      Iterator iterator = allExpression.iterator();
      XOperator nextChild = child;
      while (iterator.hasNext())
      {
        Expression expression = (Expression) iterator.next();
        assert expression.getExpressionKind() != Expression.AND_EXPR;
        result = AlgebraUtil.createXSelectVarQfyCal(expression, nextChild, this.algebra);
        nextChild = (XOperator) result;
      }
      return result;
    }
  }

  //.........................................................................
  // RewriteReplaceVariableXSelectVisitor
  //.........................................................................

  private static class RewriteReplaceVariableXSelectVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private boolean isChanged;
    /**
     * Together with targetVariable, describes the last XLet or XRename whose subtree has finished:
     * whether it sits directly on an XUngroup with quantifier ONE or ZERO_OR_ONE.
     */
    private boolean isXUngroup;
    private String targetVariable;
    /**
     * Source variable of the last XUngroup visited.
     */
    private String sourceVariable;

    private RewriteReplaceVariableXSelectVisitor()
    {
    }

    private boolean rewrite(XOperator root)
      throws XQueryException
    {
      assert root != null;
      isChanged = false;
      stopAtLabeledSubtree = true;
      root.accept(this);
      return isChanged;
    }

    public void visit(final XLet xlet)
       throws XQueryException
    {
      super.visit(xlet);
      targetVariable = xlet.getTargetVariable();
      isXUngroup = (xlet.getChild().getOperatorKind() == OperatorKind.XUNGROUP)
                      && ((xlet.getChild().getQuantifier() == Quantifier.ONE)
                          || (xlet.getChild().getQuantifier() == Quantifier.ZERO_OR_ONE));
    }

    public void visit(final XRename xrename)
       throws XQueryException
    {
      super.visit(xrename);
      targetVariable = xrename.getTargetVariable();
      isXUngroup = (xrename.getChild().getOperatorKind() == OperatorKind.XUNGROUP)
                      && ((xrename.getChild().getQuantifier() == Quantifier.ONE)
                          || (xrename.getChild().getQuantifier() == Quantifier.ZERO_OR_ONE));
    }

    /**
     * Example: XSelect over XRename $u over XUngroup($g) with quantifier ONE. When the XSelect
     * declares $u and its expression uses $g, path expressions over $g are rewritten to start at
     * $u.
     */
    public void visit(final XSelect xSelect)
       throws XQueryException
    {
      super.visit(xSelect);
      if (isXUngroup &&
            xSelect.getAllDeclaredVariables().contains(targetVariable) &&
            xSelect.getExpressionVariables().contains(sourceVariable))
      {
        Expression expr = xSelect.getExpression();
        // Only when replacePathExpr reports a replacement is the expression stored back and the
        // external variables recalculated.
        if (ExprReplaceVarName.replacePathExpr(expr, sourceVariable, targetVariable))
        {
          xSelect.setExpression(expr);
          xSelect.calculateVariables();
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
          isChanged = true;
        }
      }
    }
    public void visit(final XUngroup xUngroup)
       throws XQueryException
    {
      sourceVariable = xUngroup.getSourceVariable();
    }
  }

  //.........................................................................
  // RewriteReplaceConsecutiveXSelectVisitor
  //.........................................................................

  private static class RewriteReplaceConsecutiveXSelectVisitor extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private XOperator root;
    private boolean isChanged;

    private RewriteReplaceConsecutiveXSelectVisitor()
    {
    }

    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      this.algebra = algebra;
      this.root = algebra.getRoot();
      isChanged = false;
      stopAtLabeledSubtree = true;
      root.accept(this);
      assert substitute == null;
      return isChanged;
    }

    /**
     * Example: XSelect(p) over XSelect(q) over C becomes XSelect(q and p) over C, with the inner
     * condition first. This is the opposite shape of the and-expression split phase.
     */
    public void visit(final XSelect xSelect)
       throws XQueryException
    {
      super.visit(xSelect);

      if (xSelect.getChild().getOperatorKind() == OperatorKind.XSELECT)
      {
        XSelect childSelect = (XSelect) xSelect.getChild();
        Expression innerExpr = childSelect.getExpression();
        Expression outerExpr = xSelect.getExpression();
        substitute = AlgebraUtil.createXSelectVarQfyCal(new AndExpr(innerExpr, outerExpr), childSelect.getChild(), algebra);
        isChanged = true;
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXRenameXFunctionVisitor
  //.........................................................................

  private static class RewriteReplaceXRenameXFunctionVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;

    private RewriteReplaceXRenameXFunctionVisitor()
    {
    }

    private boolean rewrite(Algebra algebra)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
      assert algebra.getNrOfSqlAdapterExtension() > 0;
      this.algebra = algebra;
      varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      isChanged = false;
      this.algebra.getRoot().accept(this);
      assert substitute == null;
      return isChanged;
    }

    /**
     * Example: XRename from $s to $y over an SQL adapter XFunction becomes XDJoin(XLet from $s to
     * $t over the function, XRename from $u to $y over XUngroup from $t to $u), with fresh $t and
     * $u. The same XRename object is kept and given its new child.
     */
    public void visit(final XRename xrename)
       throws XQueryException
    {
      super.visit(xrename);
      if (xrename.getChild().getOperatorKind() ==
            OperatorKind.XFUNCTION)
      {
        // An XRename over an XFunction is asserted to have no positional variable.
        assert !xrename.hasPositionalVariable();
        XFunction xFunction = (XFunction) xrename.getChild();
        if (xFunction.isSqlAdapterExtension())
        {
          String sourceRenameVariable = xrename.getSourceVariable();
          String tmpLetVariable = varNameGenerator.newVarName();
          XLet newXLetChild = AlgebraUtil.createXLetVarQfyCal(sourceRenameVariable, tmpLetVariable, xrename.getChild(), algebra);
          String tmpUngroupVariable = varNameGenerator.newVarName();
          XUngroup newXUngroupChild = AlgebraUtil.createXUngroupVarQfyCal(tmpLetVariable, tmpUngroupVariable, newXLetChild.getXQTypeTargetVariable(), newXLetChild.isVoid());
          xrename.setSourceVariable(tmpUngroupVariable);
          xrename.setChild(newXUngroupChild);
          xrename.calculateVariables();
          substitute = AlgebraUtil.createXDJoinVarQfyCal(newXLetChild, xrename, algebra);
          recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
          isChanged = true;
        }
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXQuantifyVisitor
  //.........................................................................

  private static class RewriteReplaceXQuantifyVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;

    private RewriteReplaceXQuantifyVisitor()
    {
    }

    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert varNameGenerator != null;
      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      algebra.getRoot().accept(this);
      if (substitute != null)
      {
        this.algebra.setRoot(substitute);
      }
      return isChanged;
    }

    public void visit(final XEvery xEvery)
       throws XQueryException
    {
      super.visit(xEvery);
      visitXQuantify(xEvery);
    }

    public void visit(final XSome xSome)
       throws XQueryException
    {
      super.visit(xSome);
      visitXQuantify(xSome);
    }

    /**
     * Rebuilds a quantifier so that it has a single child. All children are joined, wrapped in
     * XReturn of the satisfies source variable and renamed to a fresh variable. The satisfies
     * reference is renamed to match, and a new XSome or XEvery with the old target variable takes
     * the old one's place.
     */
    private void visitXQuantify(XQuantify xQuantify)
      throws XQueryException
    {
      assert xQuantify != null;
      int nrOfChildren = xQuantify.size();
      assert nrOfChildren > 0;

      // Example: children r1 and r2 with satisfies variable $s give XSome(expression $n) over
      // XRename from $s to $n over XReturn($s) over XJoin(r1, r2).
      XOperator xJoin = joinAllChildren(xQuantify);

      assert xQuantify.getExpressionVariables() != null;
      assert xQuantify.getExpressionVariables().size() == 1;
      String sourceVariable =(String)
        xQuantify.getExpressionVariables().iterator().next();
      assert sourceVariable != null;
      String targetVariable = varNameGenerator.newVarName();
      XOperator xReturn = AlgebraUtil.createXReturnVarQfyCal(sourceVariable, xJoin, algebra);
      XRename xRename = AlgebraUtil.createXRenameVarQfyCal(sourceVariable, targetVariable, xReturn, algebra);
      xRename.setChildOfXQuantify();
      Expression expression = xQuantify.getExpression();
      // The satisfies expression must be a variable reference
      assert expression.getExpressionKind() == Expression.VAR_NAME;
      if (((VarName) expression).getName().getLocalPart().compareTo(sourceVariable) == 0)
      {
        boolean replaceResult = ExprReplaceVarName.replace(expression, sourceVariable, targetVariable);
        assert replaceResult;
      }
      // When the joined children are void, the expression's type becomes empty; otherwise it keeps
      // its current type.
      expression.setXQType(xJoin.isVoid() ?
        XQType.createEmpty() : expression.getXQType());
      if (xQuantify.getOperatorKind() == OperatorKind.XSOME)
      {
        XSome xSome =
          AlgebraUtil.createXSomeVarQfyCal(xQuantify.getTargetVariable(),
                                           expression,
                                           xRename,
                                           algebra);
        substitute = xSome;
      }
      else
      {
        XEvery xEvery =
          AlgebraUtil.createXEveryVarQfyCal(xQuantify.getTargetVariable(),
                                            expression,
                                            xRename,
                                            algebra);
        substitute = xEvery;
      }
      isChanged = true;
      recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
    }

    /**
     * Children are combined left-deep: r1, r2, r3 give XJoin(XJoin(r1, r2), r3). Each child's
     * quantifier-child mark is cleared as it is taken.
     */
    private XOperator joinAllChildren(XQuantify xQuantify)
      throws XQueryException
    {
      assert xQuantify != null;
      assert xQuantify.size() > 0;

      XOperator result = null;
      XRename xJoin1 = null;
      XRename xJoin2 = null;

      Iterator iterator = xQuantify.iterator();
      assert iterator.hasNext();
      XRename xRename = (XRename) iterator.next();
      assert xRename != null;
      assert xRename.isChildOfXQuantify();
      xRename.setNotChildOfXQuantify();
      XOperator xReturn = xRename;
      result = xRename;

      while (iterator.hasNext())
      {
        xRename = (XRename) iterator.next();
        assert xRename != null;
        assert xRename.isChildOfXQuantify();
        xRename.setNotChildOfXQuantify();
        result = AlgebraUtil.createXJoinOperatorVarQfyCal(xReturn,
                                                          xRename,
                                                          algebra);
        xReturn = result;
      }
      assert result != null;
      return result;
    }
  }

  //.........................................................................
  // RewriteReplaceSatisfiesConditionVisitor
  //.........................................................................
  private static class RewriteReplaceSatisfiesConditionVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;
    private TypeVisitor typeVisitor;

    private RewriteReplaceSatisfiesConditionVisitor()
    {
    }

    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator,
      TypeVisitor typeVisitor)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert varNameGenerator != null;
      assert typeVisitor != null;
      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      this.typeVisitor = typeVisitor;
      isChanged = false;
      algebra.getRoot().accept(this);
      if (substitute != null)
      {
        this.algebra.setRoot(substitute);
      }
      return isChanged;
    }

    public void visit(final XEvery xEvery)
       throws XQueryException
    {
      super.visit(xEvery);
      visitXQuantify(xEvery);
    }

    public void visit(final XSome xSome)
       throws XQueryException
    {
      super.visit(xSome);
      visitXQuantify(xSome);
    }

    /**
     * When the satisfies variable is among the quantifier's external variables, a new child makes
     * it local. A boolean-typed variable is ungrouped into a generated name; any other is
     * evaluated through the function call built below. The result is renamed to a second fresh
     * name, flagged as quantifier child, and the satisfies expression now refers to that name.
     */
    private void visitXQuantify(XQuantify xQuantify)
      throws XQueryException
    {
      assert xQuantify != null;
      int nrOfChildren = xQuantify.size();
      assert nrOfChildren > 0;
      Expression expression = xQuantify.getExpression();
      // The satisfies expression must be a variable reference
      assert expression.getExpressionKind() == Expression.VAR_NAME;
      String satisfiesVariable = ((VarName) expression).getName().getLocalPart();

      // Example: an external satisfies variable $c of boolean type adds XRename from $g to $n over
      // XUngroup from $c to $g, and the expression becomes $n.
      if (xQuantify.getAllExternalVariables().contains(satisfiesVariable))
      {
        String generatedVariable = varNameGenerator.newVarName();
        XOperator xInnerExpr;
        if (expression.getXQType().isXsBoolean())
        {
          xInnerExpr = AlgebraUtil.createXUngroupVarQfyCal(satisfiesVariable, generatedVariable, algebra);
        }
        else
        {
          // Wrap the variable in a call of fn:boolean
          FunctionCall functionCall =
            ExprUtil.createFunctionCall(50086, (VarName) expression);
          // The call's type is derived from the variable's type by the type visitor's fn_boolean.
          functionCall.setXQType(typeVisitor.fn_boolean(expression.getXQTypeOrNone()));
          xInnerExpr = AlgebraUtil.createXEvaluateVarQfyCal(generatedVariable, functionCall, algebra);
        }
        String newTargetVariable = varNameGenerator.newVarName();
        XRename xRename =
          AlgebraUtil.createXRenameVarQfyCal(generatedVariable, newTargetVariable, xInnerExpr, algebra);
        xRename.setChildOfXQuantify();
        xQuantify.addChild(xRename);
        QName name = new QName(newTargetVariable);
        VarName newExpression = new VarName(name);
        newExpression.setXQType(xRename.getXQTypeTargetVariable());
        xQuantify.setExpression(newExpression);
        isChanged = true;
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }
  }

  //.........................................................................
  // RewriteReplaceXRenamePosVarTypeDecl
  //.........................................................................

  private static class RewriteReplaceXRenamePosVarTypeDeclVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;
    private Set allVariablesUsedOnce;
    private boolean isXMLStreamEnabled;
    /**
     * The XDeclare met during the walk, of which only one may occur. The node-typed checks need
     * it, so an XRename visited before it is judged without them.
     */
    private XDeclare xdeclare;

    private RewriteReplaceXRenamePosVarTypeDeclVisitor()
    {
    }

    private XOperator rewrite(XOperator xOperator, VarNameGenerator varNameGenerator,
      Set allVariablesUsedOnce, boolean isXMLStreamEnabled)
      throws XQueryException
    {
      assert xOperator != null;
      assert varNameGenerator != null;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      this.allVariablesUsedOnce = allVariablesUsedOnce;
      this.isXMLStreamEnabled = isXMLStreamEnabled;
      xdeclare = null;
      xOperator.accept(this);
      assert substitute == null;
      return xOperator;
    }

    public void visit(final XDeclare xdeclare)
      throws XQueryException
    {
      assert this.xdeclare == null;
      this.xdeclare = xdeclare;
    }

    public void visit(final XRename xRename)
       throws XQueryException
    {
      super.visit(xRename);
      // Example: XRename from $s to $x at $p over C becomes XDJoin(XLet from $s to $n over C,
      // XRename from $u to $x at $p over XUngroup from $n to $u), with fresh $n and $u. $n is
      // added to the used-once set when one was given.
      if (isToReplace(xRename))
      {
        String currentVariable = xRename.getSourceVariable();
        String newVariable = varNameGenerator.newVarName();
        XLet xLet = AlgebraUtil.createXLetVarCal(currentVariable, newVariable, xRename.getChild());
        if (allVariablesUsedOnce != null)
        {
          boolean success = allVariablesUsedOnce.add(newVariable);
          assert success;
        }
        String ungroupVariable = varNameGenerator.newVarName();
        XUngroup xUngroup = AlgebraUtil.createXUngroupVarCal(newVariable,
                                                             ungroupVariable);
        xRename.setChild(xUngroup);
        xRename.setSourceVariable(ungroupVariable);
        xRename.calculateVariables();
        substitute = AlgebraUtil.createXDJoinVarCal(xLet, xRename);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }

    /**
     * Quantifier children are never replaced. With a positional variable, the rename is replaced
     * unless its child is an XUngroup, except for an XUngroup over a node-typed declared variable
     * under XML streaming. With a type declaration, it is replaced only under XML streaming with a
     * known XDeclare, for an XUngroup or a path XEvaluate over a node-typed declared variable.
     */
    private boolean isToReplace(XRename xRename)
    {
      assert xRename != null;

      if (xRename.isChildOfXQuantify() == false)
      {
        if (xRename.hasPositionalVariable())
        {
          XOperator xOperator = xRename.getChild();
          if (xOperator.getOperatorKind() != OperatorKind.XUNGROUP)
          {
            return true;
          }
          else if (isXMLStreamEnabled == true &&
                    xdeclare != null)
          {
            // If the variable is a node_type of external variable, we must
            // rewrite the xUngroup
            String sourceVariable = ((XUngroup) xOperator).getSourceVariable();
            if (isExternalVariableNodeType(sourceVariable))
            {
              return true;
            }
          }
        }
        if (xRename.hasTypeDeclaration())
        {
          XOperator xOperator = xRename.getChild();
          if (isXMLStreamEnabled == true &&
               xdeclare != null)
          {
            if (xOperator.getOperatorKind() == OperatorKind.XUNGROUP)
             {
              String sourceVariable = ((XUngroup) xOperator).getSourceVariable();
              if (isExternalVariableNodeType(sourceVariable))
              {
                return true;
              }
            }
            // Also an xEvaluate with a pathExpr over a node_type external variable
            if (AlgebraUtil.isXEvaluateWithPathExpr(xOperator))
            {
              // A path XEvaluate here is asserted to depend on exactly one external variable, and
              // that variable is the one checked.
              assert xOperator.getAllExternalVariables().size() == 1;
              if (isExternalVariableNodeType((String) xOperator.getAllExternalVariables().iterator().next()))
              {
                return true;
              }
            }
          }
        }
      }
      return false;
    }

    private boolean isExternalVariableNodeType(String sourceVariable)
    {
      assert sourceVariable != null;
      assert xdeclare != null;
      assert isXMLStreamEnabled == true;
      // True only for a variable declared by the XDeclare whose type is a node type; names it does
      // not declare give false.
      XDeclare.Var variable = xdeclare.getVariable(sourceVariable);
      if (variable != null)
      {
        if (variable.getXQTypeTargetVariable().isNode())
        {
          return true;
        }
      }
      return false;
    }
  }

  //.........................................................................
  // RewriteReplaceXRenameVisitor
  //.........................................................................

  private static class RewriteReplaceXRenameVisitor
    extends AlgebraPreOrderSubstituteVisitor
  {
    private Algebra algebra;
    private VarNameGenerator varNameGenerator;
    /**
     * Map from each variable to the SourceId of its origin, computed once per rewrite from the
     * root.
     */
    private Map variablesToSourceMapping;
    private boolean isChanged;
    private boolean isCalculateQuantifiersNeeded;

    private RewriteReplaceXRenameVisitor()
    {
      algebra = null;
    }

    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
      throws XQueryException
    {
      assert algebra != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert varNameGenerator != null;
      this.algebra = algebra;
      XOperator xOperator = algebra.getRoot();
      this.varNameGenerator = varNameGenerator;
      variablesToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(xOperator, algebra.getAlgebraPrepareContext());
      isChanged = false;
      isCalculateQuantifiersNeeded = false;
      xOperator.accept(this);
      assert substitute == null;
      return isChanged;
    }

    public void visit(final XRename xRename)
       throws XQueryException
    {
      super.visit(xRename);

      // Pull the child of the XRename into an XLet joined with the XRename
      SourceId sourceId = (SourceId) variablesToSourceMapping.get(xRename.getSourceVariable());
      // The rename must not be a quantifier child, and its child must be neither an XUngroup nor
      // an XSource. The source id must be neither none nor builtin XQuery, and it must be a file
      // source or the rename's quantifier must be ZERO_OR_ONE. Example: XRename from $s to $x over
      // C with a file source becomes XDJoin(XLet from $s to $n over C, XRename from $u to $x over
      // XUngroup from $n to $u).
      if (xRename.isChildOfXQuantify() == false &&
           xRename.getChild().getOperatorKind() != OperatorKind.XUNGROUP &&
           xRename.getChild().getOperatorKind() != XOperator.XSOURCE &&
           sourceId != SourceId.SOURCEID_NONE &&
           sourceId != SourceId.SOURCEID_BUILTIN_XQUERY &&
           (sourceId.isFile() || xRename.getQuantifier() == Quantifier.ZERO_OR_ONE))
      {
        // A target type of none before the rewrite makes the visitor ask the caller for a
        // quantifier recalculation through isCalculateQuantifiersNeeded.
        if (xRename.getXQTypeTargetVariable().isNone())
        {
          isCalculateQuantifiersNeeded = true;
        }
        String currentVariable = xRename.getSourceVariable();
        String newVariable = varNameGenerator.newVarName();
        XLet xLet = AlgebraUtil.createXLetVarQfyCal(currentVariable, newVariable, xRename.getChild(), algebra);
        String ungroupVariable = varNameGenerator.newVarName();
        XUngroup xUngroup = AlgebraUtil.createXUngroupVarQfyCal(newVariable, ungroupVariable, xLet.getXQTypeTargetVariable(), xLet.isVoid());
        xRename.setChild(xUngroup);
        xRename.setSourceVariable(ungroupVariable);
        xRename.calculateVariables();
        xRename.calculateQuantifiers(algebra);
        substitute = AlgebraUtil.createXDJoinVarQfyCal(xLet, xRename, algebra);
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
        isChanged = true;
      }
    }
  }

}
