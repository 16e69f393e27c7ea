/*
 * Decides whether a variable can be inlined into the query sent to a given source. The cached
 * entry point reads and fills a per-algebra cache for SQL sources. The uncached one rebuilds the
 * variable-to-source mapping on every call. Both delegate to a post-order visitor that tracks a
 * set of variables still to inline, starting with the requested one. The visitor clears a single
 * allowed flag as soon as an operator declaring a tracked variable cannot be pushed to the source.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraIsInliningAllowed {

  private AlgebraIsInliningAllowed() {
  }

  /**
   * The cache is used only for SQL sources; for any other source the visitor runs on every call
   * and nothing is stored. The let check looks targets up in variableToSourceIdMapping, so that
   * map must contain them.
   */
  public static boolean isInliningAllowed(String variable, SourceId currentSourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToSourceIdMapping) throws XQueryException {
    assert variable != null;
    assert currentSourceId != null;
    assert currentSourceId != SourceId.SOURCEID_NONE;
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebraPrepareContext != null;
    assert variableToSourceIdMapping != null;
    assert AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(algebra.getRoot(), variable) != null;

    boolean isInliningAllowed = false;
    AlgebraInliningCache algebraInliningCache = algebra.getInliningCache();
    // A cached allowed or not-allowed entry for this variable and source skips the visitor walk
    // entirely.
    if (algebraInliningCache != null && currentSourceId.isSql()
        && algebraInliningCache.isInliningAllowed(variable, currentSourceId)) {
      isInliningAllowed = true;
    }
    else if (algebraInliningCache != null
        && currentSourceId.isSql()
        && algebraInliningCache.isInliningNotAllowed(variable, currentSourceId)) {
      isInliningAllowed = false;
    }
    else {
      isInliningAllowed = isInliningVariableAllowedForSource(variable, currentSourceId, algebra, algebraPrepareContext, variableToSourceIdMapping);
      // The cache is created lazily on the first SQL miss, sized by the number of configured SQL
      // adapters, and attached to the algebra. Later calls on the same algebra reuse it and record
      // both outcomes.
      if (algebraInliningCache == null && currentSourceId.isSql()) {
        int maxSources = algebraPrepareContext.getConnection().getMediatorConfig().getSqlAdaptersConfig().size();
        algebraInliningCache = new AlgebraInliningCache(maxSources);
        algebra.setAlgebraInliningCache(algebraInliningCache);
      }
      if (currentSourceId.isSql() && isInliningAllowed) {
        algebraInliningCache.setInliningAllowed(variable, currentSourceId);
      }
      else if (currentSourceId.isSql()) {
        algebraInliningCache.setInliningNotAllowed(variable, currentSourceId);
      }
    }

    return isInliningAllowed;
  }

  public static boolean isInliningAllowedNoCache(
        String variable,
        SourceId sourceId,
        Algebra algebra,
        AlgebraPrepareContext apc) throws XQueryException {
    assert variable != null;
    assert sourceId != null;
    assert sourceId != SourceId.SOURCEID_NONE;
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert apc != null;
    XOperator root = algebra.getRoot();
    assert AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root, variable) != null;

    // The mapping is recomputed from the root on every call, because no cache is involved here.
    Map variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, apc);
    
    return isInliningVariableAllowedForSource(variable, sourceId, algebra, apc, variableToSourceMapping);
  }

  private static boolean isInliningVariableAllowedForSource(
        String variable,
        SourceId sourceId,
        Algebra algebra,
        AlgebraPrepareContext apc,
        Map variableToSourceMapping) throws XQueryException {
    assert variable != null;
    assert sourceId != null;
    assert sourceId != SourceId.SOURCEID_NONE;
    assert algebra != null;
    assert apc != null;
    assert variableToSourceMapping != null;
    
    AlgebraIsInliningAllowedVisitor algebraVisitor = new AlgebraIsInliningAllowedVisitor();
    boolean isInliningAllowed = algebraVisitor.isInliningAllowed(variable, sourceId, algebra, apc, variableToSourceMapping);
    
    return isInliningAllowed;
  }

  private static class AlgebraIsInliningAllowedVisitor extends AlgebraPostOrderVisitor {

    /**
     * The flag starts true for each walk and is only ever set to false. The declare, let, rename
     * and window visits check it before descending further.
     */
    private boolean isInliningAllowed;
    private String variable;
    private Set variablesToInline; // contains a set of variables that refer variable declared in given scope
    private Algebra algebra;
    private XOperator root;
    private SourceId sourceId;
    private AlgebraPrepareContext algebraPrepareContext;
    private Map variableToSourceMapping;

    private AlgebraIsInliningAllowedVisitor() {
    }

    private boolean isInliningAllowed(String variable, SourceId sourceId, Algebra algebra, AlgebraPrepareContext apc, Map variableToSourceMapping) throws XQueryException {
      assert variable != null;
      assert sourceId != null;
      assert sourceId != SourceId.SOURCEID_NONE;
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert apc != null;
      assert variableToSourceMapping != null;

      this.variable = variable;
      this.variablesToInline = new HashSet();
      this.variablesToInline.add(variable);
      this.isInliningAllowed = true;
      this.sourceId = sourceId;
      this.algebraPrepareContext = apc;
      this.variableToSourceMapping = variableToSourceMapping;
      this.algebra = algebra;
      
      root = algebra.getRoot();

      if (this.sourceId.isFile() || this.sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
        // do not inline variables referencing file or built-in XQuery sources
        isInliningAllowed = false;
      }
      else {
        // Declare, rename and window visits call super before testing themselves. That order lets
        // a let deeper in the tree swap tracked variables before the outer operators look at the
        // set.
        root.accept(this);
      }

      return isInliningAllowed;
    }

    public void visit(XDeclare declareOperator) throws XQueryException {
      if (isInliningAllowed) {
        super.visit(declareOperator);
        // The declare's inputs are visited first. Only a declare that declares one of the tracked
        // variables is checked further.
        if (!SetUtility.intersectIsEmpty(this.variablesToInline, declareOperator.getAllDeclaredVariables())) {
          Set allExpressionVariables = null;

          for (Iterator it = variablesToInline.iterator(); it.hasNext();) {
            String variable = (String) it.next();
            XDeclare.Var var = declareOperator.getVariable(variable);
            assert var != null;
            // Every tracked variable must be declared here, as the assert requires, must be a
            // prolog variable, and must not be scope-sensitive. The first failure clears the flag
            // and returns.
            if (!var.isProlog() || var.isScopeSensitive()) {
              isInliningAllowed = false;
              return;
            }
            // The set of variables the source supports for this declare is computed at most once
            // per visit.
            if (allExpressionVariables == null) {
              allExpressionVariables = SourceId.supports(sourceId, declareOperator, algebra);
            }
            if (!allExpressionVariables.contains(variable)) {
              isInliningAllowed = false;
              return;
            }
          }
        }
      }
    }

    public void visit(XProject projectOperator) throws XQueryException {
      // A project with source info is not descended into, and it fails only if it declares a
      // tracked variable. A project without source info is traversed even when the flag is already
      // false.
      if (projectOperator.getSourceInfo() != null) {
        if (isInliningAllowed
            && !SetUtility.intersectIsEmpty(this.variablesToInline, projectOperator.getAllDeclaredVariables())) {
          isInliningAllowed = false;
        }
      }
      else {
        super.visit(projectOperator);
      }
    }

    public void visit(XLet letOperator) throws XQueryException {
      if (isInliningAllowed) {
        if (!variablesToInline.contains(letOperator.getTargetVariable())) {
          super.visit(letOperator); // we may find an acceptable LET operator in the input otherwise
        }

        // The target is re-tested after the descent, because lets in the input may have added it
        // to the tracked set through their external variables.
        if (variablesToInline.contains(letOperator.getTargetVariable())) {
          // then the operator is declared in the subtree of the current LET
          if (isInliningAllowed(letOperator, root)) { // if its safe to inline at its declare scope then this scope needs
            // not to be checked
            variablesToInline.remove(letOperator.getTargetVariable());
            variablesToInline.addAll(letOperator.getAllExternalVariables());
          }
          else {
            isInliningAllowed = false;
          }
        }
      }
    }

    public void visit(XRename renameOperator) throws XQueryException {
      if (isInliningAllowed) {
        super.visit(renameOperator);

        // After the input has passed, a rename whose target or positional variable is tracked
        // stops inlining.
        if (variablesToInline.contains(renameOperator.getTargetVariable())
            || (renameOperator.hasPositionalVariable() && variablesToInline.contains(renameOperator.getPositionalVariable()))) {
          isInliningAllowed = false;
        }
      }
    }

    public void visit(XSource sqlOperator) throws XQueryException {
      // A source operator's input is not visited here; declaring any tracked variable clears the
      // flag.
      if (isInliningAllowed
          && !SetUtility.intersectIsEmpty(variablesToInline, sqlOperator.getAllDeclaredVariables())) {
        isInliningAllowed = false;
      }
    }

    public void visit(XWindow windowOperator) throws XQueryException {
      if (isInliningAllowed) {
        super.visit(windowOperator);
        // A window that declares any tracked variable blocks inlining once its input has passed.
        if (!SetUtility.intersectIsEmpty(variablesToInline, windowOperator.getAllDeclaredVariables())) {
          isInliningAllowed = false;
        }
      }
    }
    
    /**
     * Only a let that AlgebraUtil.isLoopInvariant accepts and that has no source info can pass.
     * The cast relies on the single caller passing XLet operators. A let that fails this first
     * test returns false.
     */
    private boolean isInliningAllowed(XOperator operator, XOperator root) throws XQueryException {
      assert operator != null;

      boolean isInliningAllowed = false;

      if (AlgebraUtil.isLoopInvariant(operator) && operator.getSourceInfo() == null) {// uninterrupted subtree of
        XLet letOperator = (XLet) operator;// loop invariants
        String trgVarName = letOperator.getTargetVariable();
        SourceId trgVarSourceId = (SourceId) variableToSourceMapping.get(trgVarName);
        // A target equal to the originally requested variable must be assigned this exact source
        // or the built-in XQuery source. Any other target got here through external variables
        // added by an inner let.
        if (trgVarName.compareTo(this.variable) == 0) {
          // the operator is declared in current algebra
          if (trgVarSourceId.equals(sourceId)) {
            // the target variable is an SQL operator assigned
            // the same source
            if (letOperator.getQuantifierTargetVariable() == 3
                || letOperator.getQuantifierTargetVariable() == 2) {
              // A same-source let also needs a quantifier value of 2 or 3. After that, folding the
              // let subtree's sources into this source must give back the same SourceId object,
              // and the source must support the let's algebra.
              SourceId externalSources = SourceId.getCommonSourceId(algebraPrepareContext, operator);
              SourceId commonSourceId = SourceId.getCommonSourceId(sourceId, externalSources);
              if (commonSourceId == sourceId &&
                  SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra)) {
                isInliningAllowed = true;
              }
            }
          }
          else if (trgVarSourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
            SourceId externalSources = SourceId.getCommonSourceId(algebraPrepareContext, operator);
            SourceId commonSourceId = SourceId.getCommonSourceId(sourceId, externalSources);
            if (commonSourceId == sourceId  &&
                SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra)) {
              isInliningAllowed = true;
            }
          }
        }
        else {
          // variable possibly defined in outer scope
          if (SourceId.getCommonSourceId(sourceId, trgVarSourceId) == sourceId) {
            // LET FOR belongs to an SQL operator or nothing at all
            // inline only when the inlined part can be compiled
            // into an SQL operator (no dependencies on FILE etc.)
            // or the inline part is part of the same source
            SourceId externalSources = SourceId.getCommonSourceId(algebraPrepareContext, operator);
            // For an outer-scope target, the target's own source must first fold into this source.
            // If the combination yields a different SourceId, the let is not inlined.
            SourceId commonSourceId = SourceId.getCommonSourceId(sourceId, externalSources);
            if (commonSourceId == sourceId
                && SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra)) {
              isInliningAllowed = true;
            }
          }
        }
      }
      return isInliningAllowed;
    }
  }

}
