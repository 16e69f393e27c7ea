/*
 * Pulls path expressions that sit inside larger let, if and select expressions out into their own
 * let bindings on fresh variables. The rule runs only when the algebra's source is not the builtin
 * XQuery source and the algebra has stream sources, a non-file source or if operators. A pre-order
 * operator visitor walks the tree and tracks how deeply it is nested inside XIf operators. For
 * each candidate expression, an expression visitor replaces selected path expressions with
 * references to new variables and records each variable and its path. The operator visitor turns
 * those records into let/evaluate operators and joins them in front of the let, or under the
 * select.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Replaces path expressions inside operator expressions with references to new variables.
 * For every replaced path expression a new let $variable := PathExpr is joined in front of the operator.
 */
public class RewriteAtomizePathExpr extends RewriteRule {
  /**
   * The index must be 0. Example: a file source with no stream sources and no if operators fails
   * the test, so nothing is rewritten.
   */
  public void rewrite(Algebra algebra, int i) throws XQueryException {
    assert algebra != null;
    assert i == 0;
    
    if ((algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) &&
        ((algebra.getNrOfStreamSources() > 0) ||
         (!algebra.getSourceId().isFile()) ||
         (algebra.getNrOfIf() > 0))) {
      rewriteAtomizePathExpr(algebra);
    }
  }
  
  private void rewriteAtomizePathExpr(Algebra algebra) throws XQueryException {
    assert algebra != null;
    assert (algebra.getRoot() != null);
    assert (algebra.getAlgebraPrepareContext() != null);
    assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
    assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
    assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
    assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
    assert (algebra.getNrOfStreamSources() > 0) ||
           (!algebra.getSourceId().isFile()) ||
           (algebra.getNrOfIf() > 0);
    
    RewriteAtomizePathExprVisitor rewriteAtomizePathExprVisitor = new RewriteAtomizePathExprVisitor();
    // A tree that was not rewritten requests neither a quantifier recalculation nor a statistics
    // update.
    isChanged = rewriteAtomizePathExprVisitor.rewrite(algebra);
    
    isCalculateQuantifiersNeeded = isChanged;
    isUpdateStatisticsNeeded = isChanged;
  }
  
  static private class RewriteAtomizePathExprVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
    /**
     * Maps a variable's local name to its SourceId; it is built once from the root before the walk
     * and handed to every expression visitor.
     */
    private Map variableToSourceIdMapping;
    private boolean isChanged;
    /**
     * Depth of XIf nesting at the current operator; 0 means the visitor is not inside any
     * conditional.
     */
    private int nrOfXIf;
    private boolean conditionalPathEvaluation;
    private boolean sqlExternalVariableSequence;
    
    private boolean rewrite(Algebra algebra) throws XQueryException {
      assert algebra != null;
      assert (algebra.getRoot() != null);
      assert (algebra.getAlgebraPrepareContext() != null);
      assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
      assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
      assert (algebra.getNrOfStreamSources() > 0) ||
             (!algebra.getSourceId().isFile()) ||
             (algebra.getNrOfIf() > 0);
      
      this.algebra = algebra;
      AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
      varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
      XOperator root = this.algebra.getRoot();
      // The mapping must be non-empty, because isToReplace asserts a SourceId for every path it
      // sees.
      variableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
      assert variableToSourceIdMapping != null;
      assert !variableToSourceIdMapping.isEmpty();
      isChanged = false;
      nrOfXIf = 0;
      PrepareContextImpl prepareContextImpl = (PrepareContextImpl) algebraPrepareContext;
      conditionalPathEvaluation = prepareContextImpl.getConditionalPathEvaluation();
      sqlExternalVariableSequence = algebraPrepareContext.getSqlExternalVariableSequences();
      
      root.accept(this);
      
      // Each visit(XIf) undoes its own increment, so the counter is back to 0 after the walk.
      assert nrOfXIf == 0;
      
      return isChanged;
    }
    
    public void visit(XIf XIf) throws XQueryException {
      // Incremented before super.visit so every operator visited below this XIf sees a positive
      // depth.
      nrOfXIf++;
      super.visit(XIf);
      nrOfXIf--;
      
    }
    
    public void visit(XLet xlet) throws XQueryException {
      super.visit(xlet);
      XOperator child = xlet.getChild();
      
      if (child.getOperatorKind() == XOperator.XEVALUATE) { // XEvaluate
        XEvaluate xEvaluate = (XEvaluate) child;
        if (!xEvaluate.getExpression().hasMediatorEvaluatePragma()) {
          Expression expr = xEvaluate.getExpression();
          // One SourceId shared by all variables the expression uses, tested below for SQL or
          // stream.
          SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, xEvaluate.getExpressionVariables());
          
          // The rewrite applies inside any conditional, or outside one when the common source is
          // SQL or stream.
          if ((nrOfXIf > 0) || (sourceId.isSql()) || (sourceId.isStream())) {
            
            // skip plain path expressions (53) and variable references (71)
            if ((expr.getExpressionKind() != Expression.PATH_EXPR) && (expr.getExpressionKind() != Expression.VAR_NAME) && (!ExprUtil.isFnDataPathExprWithVarName(expr))) {
              // A new visitor for each expression, so its mapping holds only the replacements made
              // in this expression.
              ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
              
              boolean exprIsChanged = visitor.replacePathExpr(expr, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
              if (exprIsChanged) {
                assert !visitor.variableToPathExprMapping.isEmpty();
                
                // The visitor substituted inside expr, so variables are recalculated first on the
                // evaluate and then on the enclosing let to reflect the new variable references.
                xEvaluate.setExpression(expr);
                xEvaluate.calculateVariables();
                xlet.calculateVariables();
                
                // The joined new lets, followed by the original let, become the substitute that
                // the base visitor puts in place of this let.
                substitute = addAllXLet(xlet, getAllXLet(visitor.variableToPathExprMapping));
                isChanged = true;
                // New variables were declared, so declared variables must be recalculated for the
                // whole algebra.
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
              }
            }
          }
          
        }
      } else if (child.getOperatorKind() == XOperator.XIF) { // XIf
        XIf xIf = (XIf) child;
        Expression expr = xIf.getExpression();
        SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, xIf.getExpressionVariables());
        if ((nrOfXIf > 0) || (sourceId.isSql()) || (sourceId.isStream())) {
          
          // Plain paths, bare variable references and fn:data over a variable path are skipped, as
          // in the evaluate branch.
          if ((expr.getExpressionKind() != Expression.PATH_EXPR) && (expr.getExpressionKind() != Expression.VAR_NAME) && (!ExprUtil.isFnDataPathExprWithVarName(expr))) {
            ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
            
            boolean exprIsChanged = visitor.replacePathExpr(expr, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
            if (exprIsChanged) {
              assert !visitor.variableToPathExprMapping.isEmpty();
              
              xIf.setExpression(expr);
              xIf.calculateVariables();
              xlet.calculateVariables();
              
              substitute = addAllXLet(xlet, getAllXLet(visitor.variableToPathExprMapping));
              isChanged = true;
              recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            }
          }
        }
      }
    }
    
    public void visit(XSelect xselect) throws XQueryException {
      super.visit(xselect);
      SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, xselect.getExpressionVariables());
      if ((nrOfXIf > 0) || (sourceId.isSql()) || (sourceId.isStream())) {
        Expression expr = xselect.getExpression();
        // Unlike the let branches, an fn:data call over a variable path is not exempt here.
        if ((expr.getExpressionKind() != Expression.PATH_EXPR) && (expr.getExpressionKind() != Expression.VAR_NAME)) {
          ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
          
          boolean exprIsChanged = visitor.replacePathExpr(expr, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
          if (exprIsChanged) {
            assert !visitor.variableToPathExprMapping.isEmpty();
            
            xselect.setExpression(expr);
            
            ArrayList arrayList = getAllXLet(visitor.variableToPathExprMapping);
            // The new lets are joined with the select's existing child, so the select filters
            // input that already binds the new variables.
            xselect.setChild(AlgebraUtil.createXJoinOperatorVarCal(xselect.getChild(), addAllXLet(arrayList)));
            
            xselect.calculateVariables();
            
            isChanged = true;
            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
          }
        }
      }
    }
    
    /**
     * The combined new lets are the first operand of the join and the original let is the second,
     * so the new bindings come in front of it.
     */
    private XOperator addAllXLet(XLet let, ArrayList arrayList) throws XQueryException {
      assert let != null;
      assert arrayList != null;
      assert !arrayList.isEmpty();
      
      return AlgebraUtil.createXJoinOperatorVarCal(addAllXLet(arrayList), let);
    }
    
    private XOperator addAllXLet(ArrayList arrayList) throws XQueryException {
      assert arrayList != null;
      assert !arrayList.isEmpty();
      
      // Combines the non-empty list of new let operators into one joined operator.
      return AlgebraUtil.getJoinAllOperators(arrayList);
    }
    
    /**
     * Builds one let/evaluate operator for each variable-to-path entry; the order follows HashMap
     * iteration, not the order in which replacements were made.
     */
    private ArrayList getAllXLet(Map mapping) throws XQueryException {
      assert mapping != null;
      assert !mapping.isEmpty();
      
      ArrayList list = new ArrayList();
      
      for (Iterator it = mapping.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        
        String varnameString = (String) entry.getKey();
        PathExpr pathExpr = (PathExpr) entry.getValue();
        boolean isAdded = list.add(AlgebraUtil.createXLetXEvaluateVarCal(varnameString, pathExpr, varNameGenerator));
        assert isAdded;
      }
      
      // Exactly one let is created per recorded replacement.
      assert mapping.size() == list.size();
      
      return list;
    }
    
  }
  
  /**
   * Walks a single expression and substitutes the path expressions that isToReplace selects with
   * references to freshly named variables.
   */
  static private class ExprReplacePathExprVisitor extends SubstituteVisitor {
    private Map variableToPathExprMapping;
    private VarNameGenerator varNameGenerator;
    private boolean isChanged;
    private Map variableToSourceIdMapping;
    private boolean conditionalPathEvaluation;
    private boolean sqlExternalVariableSequence;
    private int nrOfXIf;
    
    private boolean replacePathExpr(Expression expr, VarNameGenerator varNameGenerator, Map variableToSourceIdMapping, int nrOfXIf, boolean conditionalPathEvaluation, boolean sqlExternalVariableSequence) throws XQueryException {
      assert expr != null;
      assert expr.getExpressionKind() != Expression.PATH_EXPR;
      assert expr.getExpressionKind() != Expression.VAR_NAME;
      assert varNameGenerator != null;
      assert variableToSourceIdMapping != null;
      assert !variableToSourceIdMapping.isEmpty();
      
      // All state is reset on each call, and the new mapping starts empty for this expression.
      variableToPathExprMapping = new HashMap();
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      this.variableToSourceIdMapping = variableToSourceIdMapping;
      this.nrOfXIf = nrOfXIf;
      this.conditionalPathEvaluation = conditionalPathEvaluation;
      this.sqlExternalVariableSequence = sqlExternalVariableSequence;
      
      // Traversal may call visit(PathExpr) several times, once for each path found in the
      // expression.
      expr.accept(this);
      
      assert !isChanged || !variableToPathExprMapping.isEmpty() || !isChanged;
      
      return isChanged;
    }
    
    public void visit(PathExpr pathExpr) throws XQueryException {
      if (isToReplace(pathExpr)) {
        // A fresh name links the variable reference put into the expression to the let that will
        // later bind the original path.
        String varnameString = varNameGenerator.newVarName();
        Expression substituteExpr = ExprUtil.createVarDeclVarName(pathExpr, varnameString, 2302);
        setSubstituteExpression(substituteExpr);
        isChanged = true;
        
        // The original path is kept under the new name so that getAllXLet can bind it.
        variableToPathExprMapping.put(varnameString, pathExpr);
      }
    }
    
    /**
     * The path's first step must be a variable reference, and its local name selects the SourceId.
     * Inside a conditional, a path is replaced when its source is SQL or conditional path
     * evaluation is off. Outside a conditional, builtin and stream sources are always replaced.
     * Example: nrOfXIf 1, a file source and conditionalPathEvaluation true gives false, while the
     * same path with conditionalPathEvaluation false gives true.
     */
    private boolean isToReplace(PathExpr pathExpr) {
      assert pathExpr != null;
      assert pathExpr.getSteps().get(0) != null;
      assert (pathExpr.getSteps().get(0)).getExpressionKind() == Expression.VAR_NAME;
      boolean replace = false;
      
      VarName varName = (VarName) pathExpr.getSteps().get(0);
      String variableName = varName.getName().getLocalPart();
      SourceId sourceId = (SourceId) variableToSourceIdMapping.get(variableName);
      assert sourceId != null;
      if ((nrOfXIf > 0) && ((sourceId.isSql()) || (!conditionalPathEvaluation))) {
        // inside a conditional part, with an sql source or without conditional path evaluation
        replace = true;
      } else if ((nrOfXIf == 0) && (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY)) {
        // builtin XQuery source
        replace = true;
      } else if ((nrOfXIf == 0) && (sourceId.isStream())) {
        // stream source
        replace = true;
      } else if ((nrOfXIf == 0) && (sourceId.isSql()) && (!sqlExternalVariableSequence) && (ExprUtil.isChildOfGeneralComparison(pathExpr))) {
        // Example: nrOfXIf 0, an SQL source, SQL external variable sequences off and a path under
        // a general comparison is replaced; the same path outside a comparison is kept.
        replace = true;
      }
      
      return replace;
    }
  }
  
}
