/*
 * Rewrites an algebra tree so that operator expressions receive a single atomic value for their
 * variables instead of a node sequence. rewrite checks that the source is not the builtin XQuery
 * source and that the algebra has selects, ifs, tags or updates or is not fully supported, then
 * runs RewriteAtomizeVariablesVisitor over the root. For each qualifying operator, an
 * ExprAtomizeVisitor walks the operator's expression. It renames each non-atomic, non-empty
 * variable reference to a fresh variable and appends an XLet that computes that variable to a list
 * it shares with the operator visitor. The operator visitor drains that list into joins: XSelect
 * joins it below itself, while XLet and XRename wrap themselves in a dependent join over it. The
 * shared list must be empty when the walk ends.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrite in such a way that a single atomic value instead of a node sequence
 * is passed.
 */
public class RewriteAtomizeVariables extends RewriteRule {
  
  /**
   * Resets the change flags before the guard, so a call that skips the rewrite reports no change;
   * only iteration 0 is accepted.
   */
  public void rewrite(Algebra algebra, int lastIteration) throws XQueryException {
    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert lastIteration == 0;
    
    isChanged = false;
    isCalculateQuantifiersNeeded = false;

    // Only rewrite for a non-builtin source when there is at least one XSelect, XIf, XTag or
    // XUpdate operator, or when the source is not fully supported.

    if ( (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) &&
        ((algebra.getNrOfSelects() > 0) || (algebra.getNrOfIf() > 0) || (algebra.getNrOfTags() > 0) || (algebra.getNrOfUpdate() > 0) || (! algebra.getAlgebraPrepareContext().isSupported())) ) {
      rewriteAtomizeVariables(algebra);
    }
  }

  private void rewriteAtomizeVariables(Algebra algebra) throws XQueryException {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
    assert ((algebra.getNrOfSelects() > 0) || (algebra.getNrOfIf() > 0) || (algebra.getNrOfTags() > 0) ||  (algebra.getNrOfUpdate() > 0) || (! algebra.getAlgebraPrepareContext().isSupported()));
    
    Set allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
    assert allVariablesUsedOnce != null;
    isChanged = new RewriteAtomizeVariablesVisitor().rewrite(algebra,allVariablesUsedOnce);

    isCalculateQuantifiersNeeded = false;
    // Statistics are updated only when the tree changed; this rule never asks for quantifiers to
    // be recalculated.
    isUpdateStatisticsNeeded = isChanged;
  }

  /**
   * Decides for each operator whether its expression should be atomized. It owns the allXLet list
   * that each ExprAtomizeVisitor appends to and that joinAllXLet empties.
   */
  private static class RewriteAtomizeVariablesVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

    private XOperator root;
    private AlgebraPrepareContext algebraPrepareContext;
    /**
     * Maps variable names, looked up with String keys, to the SourceId they come from; built once
     * per call to rewrite and read by getCommonSourceId and hasVariableFromBuiltinSource.
     */
    private Map variableToSourceIdMap;
    /**
     * XLet operators created by atomization and not yet joined into the tree; operator visits add
     * to it and XSelect, XLet or XRename visits empty it.
     */
    private ArrayList allXLet;
    private boolean isChanged;
    /**
     * Depth of enclosing XIf operators; while it is positive, XSelect and XEvaluate expressions
     * that have variables are atomized whatever their source.
     */
    private int nrOfXIf;
    /**
     * Cached isSupported flag of the prepare context; when true, XFunction operators are never
     * atomized.
     */
    private boolean isSupported;

    private boolean rewrite(Algebra algebra, Set allVariablesUsedOnce) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
      assert ((algebra.getNrOfSelects() > 0) || (algebra.getNrOfIf() > 0) || (algebra.getNrOfTags() > 0) ||  (algebra.getNrOfUpdate() > 0) || (! algebra.getAlgebraPrepareContext().isSupported()));
      
      this.algebra = algebra;
      this.algebraPrepareContext = this.algebra.getAlgebraPrepareContext();
      this.root = this.algebra.getRoot();
      this.varNameGenerator = this.algebraPrepareContext.getAlgebraVarNameGenerator();
      // The source mapping is taken from the root before any rewriting, so decisions during the
      // walk use the variables of the original tree.
      this.variableToSourceIdMap = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(this.root,algebraPrepareContext);
      this.allXLet = new ArrayList();
      this.isChanged = false;
      this.nrOfXIf = 0;
      this.isSupported = algebraPrepareContext.isSupported();

      // After the walk, every collected XLet must have been joined and every XIf increment undone,
      // which the two assertions check.
      this.root.accept(this);
      assert this.allXLet.isEmpty();
      assert nrOfXIf == 0;

      return isChanged;
    }

    // ----------------------------------------------------------------------
    // Visitor methods. Atomize the variables of operator expressions and join the created XLet operators.

    public void visit(XEvaluate xEvaluate) throws XQueryException {  
      // The XLets created here are not joined at this operator. They stay in allXLet until an
      // enclosing XLet or XRename joins them; both of those visits accept an XEvaluate child in
      // their assertions.
      super.visit(xEvaluate);
      if (getAtomizedValue(xEvaluate)) {
        Expression expression = xEvaluate.getExpression();
        ExprAtomizeVisitor editor = new ExprAtomizeVisitor();
        editor.atomize(expression,allXLet,this.algebra);
        if (editor.isChanged) {
          // The atomizer edits the expression tree in place, so setExpression stores the same
          // object; calculateVariables then refreshes the operator's variable sets from the
          // renamed references.
          xEvaluate.setExpression(expression);
          xEvaluate.calculateVariables();
          this.isChanged = true;
          // The renamed references replace original external variables with new ones, so external
          // variables must be recalculated.
          this.recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
      }
    }
    
    public void visit(XFunction xFunction) throws XQueryException {  
      super.visit(xFunction);
      if (this.getAtomizedValue(xFunction)) {
        Expression expression = xFunction.getExpression();
        assert expression.getExpressionKind() == Expression.FUNCTION_CALL; 
        ExprAtomizeVisitor editor = new ExprAtomizeVisitor();
        editor.atomize(expression,allXLet,this.algebra);
        if (editor.isChanged) {
          xFunction.setExpression(expression);
          xFunction.calculateVariables();
          this.isChanged = true;
          this.recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
      }
    }
    
    public void visit(XIf xIf) throws XQueryException {  
      // The count goes up before the subtree is visited and down after it, so only operators
      // inside this XIf see nrOfXIf greater than zero.
      this.nrOfXIf++;
      super.visit(xIf);
      this.nrOfXIf--;
    }

    public void visit(XLet xLet) throws XQueryException {  
      super.visit(xLet);
      // A non-empty list here means that atomizing this XLet's child, one of the four asserted
      // kinds, produced XLets whose variables are not yet bound.
      if (! this.allXLet.isEmpty()) {
        assert (xLet.getChild().getOperatorKind() == XOperator.XTAG) ||
               (xLet.getChild().getOperatorKind() == XOperator.XFUNCTION) ||
               (xLet.getChild().getOperatorKind() == XOperator.XEVALUATE) ||
               (xLet.getChild().getOperatorKind() == XOperator.XUPDATE);
        // The pending XLets are joined together and combined with this XLet in a dependent join
        // that is handed to the base visitor through substitute. Declared variables change because
        // new let variables now exist.
        this.substitute = AlgebraUtil.createXDJoinVarQfyCal(this.joinAllXLet(),xLet,this.algebra);
        this.recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }
    
    public void visit(XRename xRename) throws XQueryException {  
      super.visit(xRename);
      if (! this.allXLet.isEmpty()) {
        assert (xRename.getChild().getOperatorKind() == XOperator.XTAG) ||
               (xRename.getChild().getOperatorKind() == XOperator.XFUNCTION) ||
               (xRename.getChild().getOperatorKind() == XOperator.XEVALUATE);
        // Same binding step as for XLet, for the operator kinds an XRename can have as its child.
        this.substitute = AlgebraUtil.createXDJoinVarQfyCal(this.joinAllXLet(),xRename,this.algebra);
        this.recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }
    
    public void visit(XSelect xSelect) throws XQueryException {  
      super.visit(xSelect);
      if (this.getAtomizedValue(xSelect)) {
        Expression expression = xSelect.getExpression();
        ExprAtomizeVisitor editor = new ExprAtomizeVisitor();
        editor.atomize(expression,allXLet,this.algebra);
        if (editor.isChanged) {
          // Unlike XEvaluate, XSelect binds the new variables at once. Example: a select on $a =
          // 3, where $a is a node sequence, ends up filtering a join of its old child with an XLet
          // that computes a new variable from $a.
          XOperator xOperatorVarQfy = this.joinAllXLet();
          XJoinOperator xJoinOperator = AlgebraUtil.createXJoinOperatorVarQfyCal(xSelect.getChild(),xOperatorVarQfy,this.algebra);
          xSelect.setExpression(expression);
          xSelect.setChild(xJoinOperator);
          xSelect.calculateVariables();
          this.isChanged = true;
          // Both the child and the expression changed, so all variables are recalculated and not
          // just the external ones.
          this.recalculateVariablesFlags.setRecalculateAllVariables();
        }
      }
    }
    
    public void visit(XTag xTag) throws XQueryException {  
      // XTag expressions are atomized with no source test; as with XEvaluate, the resulting XLets
      // are joined later by the enclosing XLet or XRename.
      super.visit(xTag);
      Expression expression = xTag.getExpression();
      assert expression != null;
      ExprAtomizeVisitor editor = new ExprAtomizeVisitor();
      editor.atomize(expression,allXLet,this.algebra);
      if (editor.isChanged) {
        xTag.setExpression(expression);
        xTag.calculateVariables();
        this.isChanged = true;
        this.recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }
    
    public void visit(XUpdate xUpdate) throws XQueryException {  
      super.visit(xUpdate);
      Expression expression = xUpdate.getExpression();
      assert expression != null;
      // Only replace expressions are atomized, and within them the ReplaceExpr visit walks only
      // the new value of a replace value of.
      if (expression.getExpressionKind() == Expression.REPLACE_EXPR) {
        ExprAtomizeVisitor editor = new ExprAtomizeVisitor();
        editor.atomize(expression,allXLet,this.algebra);
        if (editor.isChanged) {
          xUpdate.setExpression(expression);
          xUpdate.calculateVariables();
          this.isChanged = true;
          this.recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
      }
    }

    // ----------------------------------------------------------------------
    // Private methods
    
    private XOperator joinAllXLet() throws XQueryException {
      // The list is cleared after the join is built, so the next operator cannot join these XLets
      // a second time.
      assert ! allXLet.isEmpty();
      XOperator xOperatorVarQfy = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet,this.algebra);
      allXLet.clear();
      return xOperatorVarQfy;
    }

    /**
     * With isSupported set, the result is always false. Otherwise it is true for SQL adapter
     * extensions, SQL updates and pass-through functions, or when the arguments' common source is
     * SOURCEID_NONE, the builtin XQuery source, or a source that does not support the function. It
     * is false only when a single other source supports the call.
     */
    private boolean getAtomizedValue(XFunction xFunction) throws XQueryException {
      assert xFunction != null;
      boolean isAtomizedValue = true;

      // There is atomization => isAtomizedValue = true
      if (isSupported) {
        isAtomizedValue = false;
      } else {
        // The argument variables are copied into a new set before they are passed to
        // getCommonSourceId.
        Set sourceVariables = new HashSet();
        sourceVariables.addAll(xFunction.getArgumentVariables());
        SourceId sourceId = SourceId.getCommonSourceId(this.variableToSourceIdMap,sourceVariables);
        if ((xFunction.isSqlAdapterExtension()) ||
            (xFunction.isSqlUpdate()) ||
            (xFunction.isPassThrough()) ||
            (sourceId == SourceId.SOURCEID_NONE) ||
            (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) ||
            (! SourceId.supports(sourceId,xFunction,algebraPrepareContext))) {
          // There is atomization => isAtomizedValue = true
        } else {
          // There is no atomization => isAtomizedValue = false
          isAtomizedValue = false;
        }
      }
      return isAtomizedValue;
    }
    
    private boolean getAtomizedValue(XEvaluate xEvaluate) throws XQueryException {
      assert xEvaluate != null;
      boolean isAtomizedValue = false;

      // An XEvaluate with a mediator evaluate pragma or without variables is never atomized
      if ((xEvaluate.getExpression().hasMediatorEvaluatePragma()) || 
          (xEvaluate.getExpressionVariables().isEmpty())) {
        // There is not atomization => isAtomizedValue = false
      } else if (this.nrOfXIf > 0) {
        // There is atomization => isAtomizedValue = true
        isAtomizedValue = true;
      } else {
        // Example: an SQL common source with one variable mapped to the builtin XQuery source
        // gives true; with no builtin variable and isSupported true, every branch below gives
        // false.
        SourceId sourceId = SourceId.getCommonSourceId(this.variableToSourceIdMap,xEvaluate.getExpressionVariables());
        if (sourceId == SourceId.SOURCEID_NONE) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else if ((sourceId.isSql()) && (hasVariableFromBuiltinSource(xEvaluate.getExpressionVariables()))) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else if ((! isSupported) &&
                   (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY) &&
                   (! SourceId.supports(sourceId,xEvaluate,algebra))) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else {
          // There is not atomization => isAtomizedValue = false
        }
      }
      return isAtomizedValue;
    }

    /**
     * Same decision as for XEvaluate, except that a select whose whole expression is a bare
     * variable reference is also left alone.
     */
    private boolean getAtomizedValue(XSelect xSelect) throws XQueryException {
      assert xSelect != null;
      boolean isAtomizedValue = false;
      
      // An XSelect with a mediator evaluate pragma, without variables or with expression kind 71 is never atomized
      if ((xSelect.getExpression().hasMediatorEvaluatePragma()) || (xSelect.getExpressionVariables().isEmpty()) || (xSelect.getExpression().getExpressionKind() == Expression.VAR_NAME)) {
        // There is no atomization => isAtomizedValue = false
      } else if (this.nrOfXIf > 0) {
        // There is atomization => isAtomizedValue = true
        isAtomizedValue = true;
      } else {
        SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMap,xSelect.getExpressionVariables());
        if (sourceId == SourceId.SOURCEID_NONE) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else if ((sourceId.isSql()) && (hasVariableFromBuiltinSource(xSelect.getExpressionVariables()))) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else if ((! isSupported) &&
                   (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY) &&
                   (! SourceId.supports(sourceId,xSelect,algebra))) {
          // There is atomization => isAtomizedValue = true
          isAtomizedValue = true;
        } else {
          // There is not atomization => isAtomizedValue = false
        }
      }
      return isAtomizedValue;
    }
    
    /**
     * Stops at the first variable mapped to the builtin XQuery source; a variable missing from the
     * map yields null and does not count.
     */
    private boolean hasVariableFromBuiltinSource(Set variables) {
      assert variables != null;
      boolean hasBuiltinSource = false;
      Iterator iterator = variables.iterator();
      while ((! hasBuiltinSource) && (iterator.hasNext())) {
        String variable = (String) iterator.next();
        if ((SourceId) variableToSourceIdMap.get(variable) == SourceId.SOURCEID_BUILTIN_XQUERY) {
          hasBuiltinSource = true; 
        }
      }
      return hasBuiltinSource;
    } 
  }

  /**
   * Walks one operator expression, descending only where a variable reference may be replaced by
   * an atomized value. It rewrites VarName nodes in place and appends each new XLet to the
   * caller's list.
   */
  private static class ExprAtomizeVisitor extends ExprAllVisitor {

    private Algebra algebra;
    private ArrayList allXLet;
    private boolean isChanged;
    private AlgebraPrepareContext algebraPrepareContext;

    /**
     * The caller's list is kept by reference, so XLets added during the walk are visible to the
     * operator visitor after the call returns; the asserted kinds are the root expressions that
     * operators pass in.
     */
    private boolean atomize(Expression expression, ArrayList allXLet, Algebra algebra) throws XQueryException {      
      assert expression != null;
      assert (expression.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.DIR_COMMENT_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.DIR_PI_CONSTRUCTOR) ||
             (expression.getExpressionKind() == Expression.PATH_EXPR) ||
             (expression.getExpressionKind() == Expression.FUNCTION_CALL) ||
             (expression.getExpressionKind() == Expression.ADDITIVE_EXPR) ||
             (expression.getExpressionKind() == Expression.MULTIPLICATIVE_EXPR) ||
             (expression.getExpressionKind() == Expression.COMPARISON_EXPR) ||
             (expression.getExpressionKind() == Expression.CAST_EXPR) ||
             (expression.getExpressionKind() == Expression.CASTABLE_EXPR) ||
             (expression.getExpressionKind() == Expression.RANGE_EXPR) ||
             (expression.getExpressionKind() == Expression.AND_EXPR) ||
             (expression.getExpressionKind() == Expression.OR_EXPR) ||
             (expression.getExpressionKind() == Expression.INSTANCEOF_EXPR) ||
             (expression.getExpressionKind() == Expression.TREAT_EXPR) ||
             (expression.getExpressionKind() == Expression.UNION_EXPR) ||
             (expression.getExpressionKind() == Expression.INTERSECT_EXCEPT_EXPR) ||
             (expression.getExpressionKind() == Expression.UNARY_EXPR) ||
             (expression.getExpressionKind() == Expression.IF_EXPR) ||
             (expression.getExpressionKind() == Expression.FILTER_EXPR) ||
             (expression.getExpressionKind() == Expression.REPLACE_EXPR);
      assert allXLet != null;
      assert algebra != null;
      assert algebra.getAlgebraPrepareContext() != null;
      this.allXLet = allXLet;
      this.algebra = algebra;
      this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
      this.isChanged = false;
      expression.accept(this);
      return isChanged;
    }
    
    // ----------------------------------------------------------------------
    // Visitor methods. Only descend into subexpressions whose variables may be atomized.

    public void visit(CastableExpr castableExpr) throws XQueryException {  
      // A castable test applied directly to a variable keeps that variable unchanged; otherwise
      // the default walk descends into the operand.
      if (castableExpr.getExpression().getExpressionKind() == Expression.VAR_NAME) {
        return;
      }
      super.visit(castableExpr);
    }

    public void visit(AndExpr andExpr) throws XQueryException {  
      // A bare variable operand is skipped so it keeps its sequence; other operands are walked and
      // can still have variables atomized deeper inside.
      if (andExpr.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME) {
        andExpr.getLeftHandSide().accept(this);
      }
      if (andExpr.getRightHandSide().getExpressionKind() != Expression.VAR_NAME) {
        andExpr.getRightHandSide().accept(this);
      }
      return;
    }

    public void visit(CompDocConstructor compDocConstructor) throws XQueryException {  
      // No optimalizations
      return;
    }

    public void visit(CompElemConstructor compElemConstructor) throws XQueryException {  
      // Only the computed name is walked; the element content keeps its variables as node
      // sequences.
      compElemConstructor.getName().accept(this);
      return;
    }

    public void visit(ComparisonExpr comparisonExpr) throws XQueryException {  
      // Node comparisons work on node identity or document order, so their operands must stay
      // nodes and are not walked.
      if (comparisonExpr.isNodeComparison()) {
        // No optimalizations
      } else {
        super.visit(comparisonExpr);
      }
      return;
    }

    public void visit(DirElemConstructor dirElemConstructor) throws XQueryException {  
      // Only the attribute expressions are walked; the element content is left alone.
      if (dirElemConstructor.hasAttributes()) {
        dirElemConstructor.getAttributes().accept(this);
      }
      return;
    }

    public void visit(FunctionCall functionCall) throws XQueryException {
      // An argument is walked only when the matching declared parameter type is atomic, so
      // node-typed parameters keep their sequences; the loop assumes the declaration has at least
      // as many parameters as the call has arguments.
      FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
      if (functionCall.hasArguments()) {
        for (int i = 0; i < functionCall.getArguments().size(); i++) {
          if (functionDecl.getParameters().get(i).getXQTypeOrNone().isAtomicType()) {
            functionCall.getArguments().get(i).accept(this);
          }
        }
      }
      return;
    }

    public void visit(IntersectExceptExpr intersectExceptExpr) throws XQueryException {  
      // Bare variable operands of intersect or except keep their node sequences, since these
      // operators combine nodes.
      if (intersectExceptExpr.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME) {
        intersectExceptExpr.getLeftHandSide().accept(this);
      }
      if (intersectExceptExpr.getRightHandSide().getExpressionKind() != Expression.VAR_NAME) {
        intersectExceptExpr.getRightHandSide().accept(this);
      }
      return;
    }

    public void visit(InstanceofExpr instanceofExpr) throws XQueryException {  
      // An instance-of test applied directly to a variable must see the variable's own value, so
      // the variable is not atomized.
      if (instanceofExpr.getExpression().getExpressionKind() == Expression.VAR_NAME) {
        // No optimalizations
      } else {
        super.visit(instanceofExpr);
      }
      return;
    }

    public void visit(OrExpr orExpr) throws XQueryException {  
      if (orExpr.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME) {
        orExpr.getLeftHandSide().accept(this);
      }
      if (orExpr.getRightHandSide().getExpressionKind() != Expression.VAR_NAME) {
        orExpr.getRightHandSide().accept(this);
      }
      return;
    }

    public void visit(PathExpr pathExpr) throws XQueryException {
      // No optimalizations
      return;
    }

    public void visit(ReplaceExpr replaceExpr) throws XQueryException {
      // Only the new value of a replace value of is walked; the target expression, and every part
      // of a plain replace, are left untouched.
      if (replaceExpr.isValueOf()) {
        replaceExpr.getNewValueExpression().accept(this);
      }
    }
    
    public void visit(TreatExpr treatExpr) throws XQueryException {
      // No optimalizations
      return;
    }

    public void visit(UnionExpr unionExpr) throws XQueryException {  
      // Bare variable operands of a union keep their node sequences; only compound operands are
      // walked.
      if (unionExpr.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME) {
        unionExpr.getLeftHandSide().accept(this);
      }
      if (unionExpr.getRightHandSide().getExpressionKind() != Expression.VAR_NAME) {
        unionExpr.getRightHandSide().accept(this);
      }
      return;
    }

    // ----------------------------------------------------------------------
    // Visitor method for atomization.

    public void visit(VarName varName) throws XQueryException { 
      XQType xqType = varName.getXQType();
      if (! xqType.isAtomicType()) {
        // Atomic variables already hold single atomic values and variables of empty type have
        // nothing to atomize, so both are left as they are.
        if (! xqType.isEmpty()) {
          // fn:boolean for the condition of an if expression, fn:data otherwise
          int function = (this.isFnBoolean(varName))?50086:50098;
          // A variable already atomized with the same function code in this list reuses that XLet.
          // For example, $x occurring twice in $x + $x gives one XLet, and both references are
          // renamed to its target variable.
          XLet xLet = this.getXLet(varName.getName().getLocalPart(),function);
          FunctionCall functionCall = null;
          String targetVariable = null;
          if (xLet == null) {
            VarNameGenerator varNameGenerator = this.algebraPrepareContext.getAlgebraVarNameGenerator();
            targetVariable = varNameGenerator.newVarName();
            // The function call is built over a clone, so the reference renamed below is not
            // shared with the new XEvaluate.
            VarName varNameTmp = (VarName) varName.cloneExpression();
            functionCall = ExprUtil.createFunctionCall(function,varNameTmp,xqType,algebraPrepareContext.getTypeVisitor());
            xLet = AlgebraUtil.createXLetXEvaluateVarQfyCal(targetVariable,functionCall,varNameGenerator,this.algebra);
            this.allXLet.add(xLet);
          } else {
            targetVariable = xLet.getTargetVariable();
            functionCall = (FunctionCall) ((XEvaluate) xLet.getChild()).getExpression();
          }
          varName.setName(new QName(targetVariable));
          // Under a treat expression the reference keeps its current type; elsewhere it takes the
          // result type of the function call.
          if (varName.getParent().getExpressionKind() != Expression.TREAT_EXPR) {
            varName.setXQType(functionCall.getXQType());
          }
          // A let declaration bound to the function call is attached, so later lookups through
          // this reference find the new variable's binding and type.
          VarDecl varDecl = new VarDecl(VarDecl.LET,new QName(targetVariable),functionCall);
          varDecl.setXQType(functionCall.getXQType());
          varName.setVariableDeclaration(varDecl);
          this.isChanged = true;
        }
      }
      return;
    }
    
    private boolean isFnBoolean(VarName varName) {
      assert varName != null;
      assert varName.getParent() != null;
      boolean isFnBoolean = false;
      Expression parent = varName.getParent();
      // Only the condition of an IfExpr counts, and it is matched by object identity; a variable
      // in the then or else branch gets the other function code.
      if ((parent.getExpressionKind() == Expression.IF_EXPR) && (((IfExpr) parent).getIfExpression() == varName)) {
        isFnBoolean = true;
      }
      return isFnBoolean;
    }
    
    /**
     * Searches the pending XLets in order for one whose external variable is the given name and
     * whose XEvaluate computes the matching kind of call. It returns null when none matches, and
     * the caller then creates a new XLet.
     */
    private XLet getXLet(String variable, int function) {
      assert variable != null;
      assert (function == 50098) || (function == 50086);
      XLet xLet = null;
      Iterator iterator = this.allXLet.iterator();
      while ((iterator.hasNext()) && (xLet == null)) {
        XLet xLetIt = (XLet) iterator.next();
        Set externalVariables = xLetIt.getAllExternalVariables();
        // Each XLet created by visit(VarName) depends on exactly one variable, the cloned
        // reference.
        assert externalVariables.size() == 1;
        if (externalVariables.contains(variable)) {
          Expression expression = ((XEvaluate) xLetIt.getChild()).getExpression();
          if (function == 50098) {
            if (ExprUtil.isFnData(expression)) {
              xLet = xLetIt;
            }
          } else if (ExprUtil.isFnBoolean(expression)) {
            xLet = xLetIt;
          }
        }
      }
      return xLet;
    }
  }
}
