/*
 * Marks XLet and XRename operators, variable declarations and whole algebras of an
 * AlgebraPrepareContext as scope sensitive, in two passes that calculateScopeSensitivity runs in
 * order. The absolute pass flags a let or rename whose subtree holds fn:error, side-effect
 * expressions, updates, transforms, stream or certain HTTP file sources, or calls to
 * already-sensitive algebras. It checks referenced algebras before their callers and, when any
 * algebra is recursive, repeats until no flag changes. The relative pass collects node-typed
 * candidate variables, tracks variables derived from them, and works back from sensitive uses to
 * the lets and declarations that bind them.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.normalize.AbstractIsScopeSensitiveVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculateScopeSensitivity {

  /**
   * Static-only utility; the private constructor keeps it from being instantiated.
   */
  private AlgebraCalculateScopeSensitivity() {
  }

  /**
   * The absolute pass must run first: a let it flags is then excluded from the relative pass's
   * candidates, which matters because setScopeSensitive asserts that the operator is not yet
   * flagged. The recursion flag is computed once and shared by both passes.
   */
  public static void calculateScopeSensitivity(
        AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;
    boolean isRecursive = isRecursive(algebraPrepareContext);
    calculateAbsoluteScopeSensitivity(algebraPrepareContext, isRecursive);
    calculateRelativeScopeSensitivity(algebraPrepareContext, isRecursive);
  }

  /**
   * Entry point for callers that need only the absolute pass; the recursion check is the same as
   * in the combined entry point.
   */
  public static void calculateAbsoluteScopeSensitivity(
        AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;
    boolean isRecursive = isRecursive(algebraPrepareContext);
    calculateAbsoluteScopeSensitivity(algebraPrepareContext, isRecursive);
  }

  /**
   * Returns true as soon as one algebra reports itself recursive, since the loop condition stops
   * at the first hit; with no algebras the result is false.
   */
  private static boolean isRecursive(
        AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    boolean isRecursive = false;
    for (Iterator i = algebraPrepareContext.getAlgebras(); i.hasNext() && !isRecursive; ) {
      isRecursive = algebraPrepareContext.getAlgebra((String)i.next()).isRecursive();
    }
    return isRecursive;
  }

  /**
   * A new visitor is built for each query because the visitors keep per-run result fields.
   */
  private static boolean isFnError(Expression expr) throws XQueryException {
    assert expr != null;
    ExprIsFnErrorVisitor visitor = new ExprIsFnErrorVisitor();
    return visitor.isFnError(expr);
  }

  private static boolean isScopeSensitiveCandidate(Expression expr) throws XQueryException {
    assert expr != null;
    ExprIsScopeSensitiveVisitor visitor = new ExprIsScopeSensitiveVisitor();
    return visitor.isScopeSensitive(expr);
  }

  /**
   * Asks whether this expression uses the named variable in one of the ways listed by
   * ExprNeedScopeSensitivityVisitor.
   */
  private static boolean isScopeSensitive(String variable, Expression expr) throws XQueryException {
    assert variable != null;
    assert expr != null;
    ExprNeedScopeSensitivityVisitor visitor = new ExprNeedScopeSensitivityVisitor();
    return visitor.needScopeSensitivity(variable, expr);
  }

  /**
   * Precondition: the let is not flagged yet. The flag is mirrored onto its SourceInfo when
   * present, and pushing is disallowed for a sensitive let, unlike the rename variant below.
   */
  private static void setScopeSensitive(XLet operator) {
    assert operator != null;
    assert !operator.isScopeSensitive();
    operator.setScopeSensitive(true);
    SourceInfo si = operator.getSourceInfo();
    if (si != null) {
      si.setScopeSensitive(true);
    }
    operator.setPushAllowed(false);
  }

  /**
   * Same marking as for XLet, but the push-allowed setting of the rename is left as it is.
   */
  private static void setScopeSensitive(XRename operator) {
    assert operator != null;
    assert !operator.isScopeSensitive();
    operator.setScopeSensitive(true);
    SourceInfo si = operator.getSourceInfo();
    if (si != null) {
      si.setScopeSensitive(true);
    }
  }


  /**
   * A lone algebra is just the main one and needs one visit. Otherwise a depth-first walk from
   * main computes each referenced algebra before the one referring to it, and the assert requires
   * every algebra to be reachable from main. Example with a cycle: f calls g, g calls f, f
   * contains an update. The walk enters f, then g; g skips f (already checked) and sees f
   * unflagged, so g stays clean. Then f is flagged. The loop below then revisits g, which now sees
   * f flagged, so g is flagged and another round runs.
   */
  private static void calculateAbsoluteScopeSensitivity(AlgebraPrepareContext algebraPrepareContext,
        boolean isRecursive) throws XQueryException {
    assert algebraPrepareContext != null;
    // Recursion implies at least two algebras, because main plus a function are needed for a
    // cycle.
    assert isRecursive && algebraPrepareContext.getNrOfAlgebras() > 1 || !isRecursive;
    Algebra algebra = algebraPrepareContext.getAlgebra(":main:");
    assert algebra != null;
    assert algebra.getType() == Algebra.TYPE_MAIN;
    if (algebraPrepareContext.getNrOfAlgebras() == 1) {
      AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra);
    } else {
      Set alreadyChecked = new HashSet();
      AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra, alreadyChecked);
      assert alreadyChecked.size() == algebraPrepareContext.getNrOfAlgebras();
      if (isRecursive) {
        // repeat until no algebra changes any more
        boolean ready;
        // ready is cleared only when an algebra that was not sensitive becomes sensitive, so the
        // loop ends once a full round flags nothing new.
        do {
          ready = true;
          for (Iterator i = algebraPrepareContext.getAlgebras(); i.hasNext(); ) {
            Algebra algebra1 = algebraPrepareContext.getAlgebra((String)i.next());
            boolean isScopeSensitive1 = AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra1);
            if (isScopeSensitive1 && !algebra1.isScopeSensitive()) {
              algebra1.setScopeSensitive();
              ready = false;
            }
          }
        } while (!ready);
      }
    }
  }

  /**
   * The name is recorded before recursing into references, so a cycle back to this algebra is cut
   * off instead of recursing forever. The algebra is flagged only after all its unvisited
   * references have been handled.
   */
  private static boolean calculateAbsoluteScopeSensitivity(Algebra algebra,
        Set alreadyChecked) throws XQueryException {
    assert algebra != null;
    assert alreadyChecked != null;
    assert !alreadyChecked.contains(algebra.getName());
    boolean added = alreadyChecked.add(algebra.getName());
    assert added;

    Set allAlgebraReferences = algebra.getAllAlgebraReferences();
    for (Iterator i = allAlgebraReferences.iterator(); i.hasNext(); ) {
      Algebra algebra1 = (Algebra)i.next();
      if (!alreadyChecked.contains(algebra1.getName())) {
        AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra1, alreadyChecked);
      }
    }
    boolean isScopeSensitive = AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra);
    if (isScopeSensitive) {
      algebra.setScopeSensitive();
    }

    return isScopeSensitive;
  }

  /**
   * Besides returning the algebra-level result, the visitor marks the individual lets and renames
   * it finds sensitive as it goes.
   */
  private static boolean calculateAbsoluteScopeSensitivity(Algebra algebra) throws XQueryException {
    assert algebra != null;
    CalculateAbsoluteScopeSensitivityVisitor visitor = new CalculateAbsoluteScopeSensitivityVisitor();
    return visitor.calculateAbsoluteScopeSensitivity(algebra);
  }

  /**
   * Fills the three sets in place; the first two must be empty on entry, and allCandidateAlgebra
   * accumulates across algebras.
   */
  private static void getAllCandidateVariables(Algebra algebra, Set allCandidateVariables,
        Set allVariablesToCheck, Set allCandidateAlgebra) throws XQueryException {
    assert algebra != null;
    assert allCandidateVariables != null;
    assert allVariablesToCheck != null;
    assert allCandidateAlgebra != null;
    AlgebraGetAllCandidateVariablesVisitor visitor = new AlgebraGetAllCandidateVariablesVisitor();
    visitor.getAllCandidateVariables(algebra, allCandidateVariables, allVariablesToCheck,
          allCandidateAlgebra);
  }


  /**
   * Shared state for the relative depth-first walk. allAlgebra holds the names already entered.
   * allCandidateAlgebra holds the names of function algebras whose root return value is a tracked
   * variable, so that calls to them count as candidate sources in their callers.
   */
  private static class CalculateRelativeScopeSensitivityContext {

    private Set allCandidateAlgebra;
    private Set allAlgebra;


    private CalculateRelativeScopeSensitivityContext() {
      this.allAlgebra = new HashSet();
      this.allCandidateAlgebra = new HashSet();
    }

  }


  /**
   * With one algebra no function algebra can be a candidate, so an empty set is passed. Otherwise
   * the walk fills the shared candidate-algebra set, and with recursion every algebra is rerun
   * until no run reports a change.
   */
  private static void calculateRelativeScopeSensitivity(AlgebraPrepareContext algebraPrepareContext,
        boolean isRecursive) throws XQueryException {
    assert algebraPrepareContext != null;
    Algebra algebra = algebraPrepareContext.getAlgebra(":main:");
    if (algebraPrepareContext.getNrOfAlgebras() == 1) {
      AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, Collections.EMPTY_SET);
    } else {
      CalculateRelativeScopeSensitivityContext context = new CalculateRelativeScopeSensitivityContext();
      AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, context);
      if (isRecursive) {
        boolean ready;
        do {
          ready = true;
          for (Iterator i = algebraPrepareContext.getAlgebras(); i.hasNext(); ) {
            Algebra algebra1 = algebraPrepareContext.getAlgebra((String)i.next());
            boolean changed = AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra1, context.allCandidateAlgebra);
            if (changed) {
              ready = false;
            }
          }
        } while (!ready);
      }
    }
  }

  /**
   * Fresh variable sets are built for every run, so a repeated run in the fixpoint loop sees flags
   * set by earlier runs. When no candidate variable exists, nothing can be marked and false is
   * returned.
   */
  private static boolean calculateRelativeScopeSensitivity(Algebra algebra,
        Set algebraToCheck) throws XQueryException {
    assert algebra != null;
    boolean algebraChanged = false;
    Set allCandidateVariables = new HashSet();
    Set allVariablesToCheck = new HashSet();
    AlgebraCalculateScopeSensitivity.getAllCandidateVariables(algebra, allCandidateVariables,
          allVariablesToCheck, algebraToCheck);
    if (!allCandidateVariables.isEmpty()) {
      algebraChanged = AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, allCandidateVariables, allVariablesToCheck);
    }
    return algebraChanged;
  }

  /**
   * Referenced algebras are handled before this one, so a callee's name is already in
   * allCandidateAlgebra when the caller's calls are inspected. The assert requires each algebra to
   * be entered once.
   */
  private static void calculateRelativeScopeSensitivity(Algebra algebra,
        CalculateRelativeScopeSensitivityContext context) throws XQueryException {
    assert algebra != null;
    assert context != null;
    boolean added = context.allAlgebra.add(algebra.getName());
    assert added;

    Set allAlgebraReferences = algebra.getAllAlgebraReferences();
    for (Iterator i = allAlgebraReferences.iterator(); i.hasNext(); ) {
      Algebra algebra1 = (Algebra)i.next();
      if (!context.allAlgebra.contains(algebra1.getName())) {
        AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra1, context);
      }
    }
    AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, context.allCandidateAlgebra);
  }

  /**
   * The containsAll assert holds because the collector adds every candidate to the check set as
   * well.
   */
  private static boolean calculateRelativeScopeSensitivity(Algebra algebra, Set allCandidateVariables,
        Set allVariablesToCheck) throws XQueryException {
    assert algebra != null;
    assert allCandidateVariables != null;
    assert !allCandidateVariables.isEmpty();
    assert allVariablesToCheck != null;
    assert !allVariablesToCheck.isEmpty();
    assert allVariablesToCheck.containsAll(allCandidateVariables);
    CalculateRelativeScopeSensitivityVisitor visitor = new CalculateRelativeScopeSensitivityVisitor();
    return visitor.calculateRelativeScopeSensitivity(algebra, allCandidateVariables, allVariablesToCheck);
  }

  /**
   * Because of the break, at most one index is returned: that of the first argument that is a bare
   * variable whose local name is in the set. Example: arguments ($x, "s", $y) with variables
   * {"y"}. Index 0 is not in the set and index 1 is not a variable, so index 2 is stored, giving i
   * = 1. The array is then trimmed to [2]. With no match the result is empty.
   */
  static int[] findArgumentIndexes(FunctionCall fc, Set variables) {
    assert fc != null;
    assert fc.hasArguments();
    assert variables != null;
    ExpressionList args = fc.getArguments();
    // Sized for the worst case and trimmed below, so the returned length equals the number of
    // matches.
    int[] argIndexes = new int[args.size()];
    int i = 0;
    for (int j = 0; j < args.size(); j++) {
      Expression expr = args.get(j);
      if (expr.getExpressionKind() == Expression.VAR_NAME) {
        VarName varName = (VarName)expr;
        if (variables.contains(varName.getName().getLocalPart())) {
          argIndexes[i++] = j;
          break;
        }
      }
    }
    if (i < argIndexes.length) {
      int[] argIndexesOriginal = argIndexes;
      argIndexes = new int[i];
      System.arraycopy(argIndexesOriginal, 0, argIndexes, 0, argIndexes.length);
    }
    return argIndexes;
  }


  private static class AlgebraGetAllCandidateVariablesVisitor extends AlgebraPreOrderVisitor {

    private Algebra algebra;
    private XOperator root;
    private boolean isScopeSensitiveCandidate;
    private boolean isToFollow;
    private Set allCandidateVariables;
    private Set allVariablesToCheck;
    private Set allCandidateAlgebra;


    private AlgebraGetAllCandidateVariablesVisitor() {
    }

    public void getAllCandidateVariables(Algebra algebra, Set allCandidateVariables,
          Set allVariablesToCheck, Set allCandidateAlgebra) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert allCandidateVariables != null;
      assert allCandidateVariables.isEmpty();
      assert allVariablesToCheck != null;
      assert allVariablesToCheck.isEmpty();
      assert allCandidateAlgebra != null;
      this.algebra = algebra;
      this.isScopeSensitiveCandidate = false;
      this.isToFollow = false;
      this.allCandidateVariables = allCandidateVariables;
      this.allVariablesToCheck = allVariablesToCheck;
      this.allCandidateAlgebra = allCandidateAlgebra;
      this.root = algebra.getRoot();
      this.root.accept(this);
    }

    /**
     * Only node-typed, not-yet-flagged declarations become candidates; this override does not call
     * super.visit.
     */
    public void visit(XDeclare operator) throws XQueryException {
      Set declaredVariables = operator.getAllDeclaredVariables();
      for (Iterator i = declaredVariables.iterator(); i.hasNext(); ) {
        String declaredVariable = (String)i.next();
        XDeclare.Var var = operator.getVariable(declaredVariable);
        if (var.getXQTypeTargetVariable().isNode() && !var.isScopeSensitive()) {
          this.allCandidateVariables.add(declaredVariable);
          this.allVariablesToCheck.add(declaredVariable);
        }
      }
    }

    public void visit(XEvaluate operator) throws XQueryException {
      super.visit(operator);
      Expression expr = operator.getExpression();
      if (expr.hasMediatorEvaluatePragma()) {
        this.isScopeSensitiveCandidate = AlgebraCalculateScopeSensitivity.isScopeSensitiveCandidate(expr);
      }
    }

    /**
     * External and native functions are never candidates. A user function is a candidate only when
     * an earlier run placed its algebra in allCandidateAlgebra.
     */
    public void visit(XFunction operator) throws XQueryException {
      super.visit(operator);
      if (!operator.isExternal() && !operator.isNative()) {
        String functionName = operator.getName();
        if (this.allCandidateAlgebra.contains(functionName)) {
          this.isScopeSensitiveCandidate = true;
        }
      }
    }

    /**
     * isToFollow is reset so only this operator's subtree decides. If that subtree yields a
     * candidate or followed value, the target is tracked and the flag stays set for enclosing
     * operators. Otherwise the saved value is restored.
     */
    public void visit(XIf operator) throws XQueryException {
      boolean origIsToFollow = this.isToFollow;
      this.isToFollow = false;
      super.visit(operator);
      if (this.isScopeSensitiveCandidate || this.isToFollow) {
        this.allVariablesToCheck.add(operator.getTargetVariable());
        this.isToFollow = true;
      }
      this.isToFollow = this.isToFollow || origIsToFollow;
    }

    /**
     * The flag is reset around the walk so only this let's own subtree decides whether its target
     * is a candidate. An already-flagged let is only tracked, never a candidate, and only when its
     * source is tracked. The or-restore keeps the flag visible to enclosing operators.
     */
    public void visit(XLet operator) throws XQueryException {
      boolean origIsScopeSensitiveCandidate = this.isScopeSensitiveCandidate;
      this.isScopeSensitiveCandidate = false;
      super.visit(operator);
      if (this.isScopeSensitiveCandidate && !operator.isScopeSensitive()) {
        this.allCandidateVariables.add(operator.getTargetVariable());
        this.allVariablesToCheck.add(operator.getTargetVariable());
      } else if (this.allVariablesToCheck.contains(operator.getSourceVariable())) {
        this.allVariablesToCheck.add(operator.getTargetVariable());
      }
      this.isScopeSensitiveCandidate = this.isScopeSensitiveCandidate
            || origIsScopeSensitiveCandidate;
    }

    /**
     * A rename of a tracked variable makes its new name tracked too.
     */
    public void visit(XRename operator) throws XQueryException {
      super.visit(operator);
      if (this.allVariablesToCheck.contains(operator.getSourceVariable())) {
        this.allVariablesToCheck.add(operator.getTargetVariable());
      }
    }

    /**
     * At the root of a function algebra, returning a tracked variable makes the function itself a
     * candidate source for its callers.
     */
    public void visit(XReturn operator) throws XQueryException {
      super.visit(operator);
      if (this.root == operator && algebra.getType() == Algebra.TYPE_FUNCTION) {
        String targetVariable = operator.getTargetVariable();
        if (this.allVariablesToCheck.contains(targetVariable)) {
          this.allCandidateAlgebra.add(algebra.getName());
        }
      }
    }

    /**
     * Same handling as XIf, for the sequence's combined output.
     */
    public void visit(XSequence operator) throws XQueryException {
      boolean origIsToFollow = this.isToFollow;
      this.isToFollow = false;
      super.visit(operator);
      if (this.isScopeSensitiveCandidate || this.isToFollow) {
        this.allVariablesToCheck.add(operator.getTargetVariable());
        this.isToFollow = true;
      }
      this.isToFollow = this.isToFollow || origIsToFollow;
    }

    /**
     * Assigns the flag from the tag's expression alone.
     */
    public void visit(XTag operator) throws XQueryException {
      super.visit(operator);
      Expression expr = operator.getExpression();
      this.isScopeSensitiveCandidate = AlgebraCalculateScopeSensitivity.isScopeSensitiveCandidate(expr);
    }

    /**
     * Ungrouping a tracked variable tracks its target and sets isToFollow, so an enclosing if or
     * sequence also tracks its output.
     */
    public void visit(XUngroup operator) throws XQueryException {
      super.visit(operator);
      String sourceVariable = operator.getSourceVariable();
      if (this.allVariablesToCheck.contains(sourceVariable)) {
        String targetVariable = operator.getTargetVariable();
        this.allVariablesToCheck.add(targetVariable);
        this.isToFollow = true;
      }
    }

  }


  /**
   * Decides whether an expression uses a given variable in a way that needs scope sensitivity.
   * usesScopeSensitivity says whether the subexpression just walked referenced the variable.
   * needScopeSensitivity is the sticky result and is never cleared during one walk.
   */
  private static class ExprNeedScopeSensitivityVisitor extends AllExpressionVisitor {

    public boolean needScopeSensitivity;
    private String variable;
    protected boolean usesScopeSensitivity;


    public boolean needScopeSensitivity(String variable, Expression expr) throws XQueryException {
      assert variable != null;
      assert expr != null;
      this.variable = variable;
      this.needScopeSensitivity = false;
      this.usesScopeSensitivity = false;
      expr.accept(this);
      return this.needScopeSensitivity;
    }

    /**
     * Only the local part of the name is compared.
     */
    public void visit(VarName expr) throws XQueryException {
      if (this.variable.equals(expr.getName().getLocalPart())) {
        this.usesScopeSensitivity = true;
      }
    }

    /**
     * Children are walked first, so usesScopeSensitivity reflects the operands when the operator
     * code is tested.
     */
    public void visit(ComparisonExpr expr) throws XQueryException {
      super.visit(expr);
      int comparison = expr.getOperator();
      if (this.usesScopeSensitivity && (comparison == 400
            || comparison == 501 || comparison == 500)) {
        this.needScopeSensitivity = true;
      }
    }

    /**
     * Each item starts from the flag as it was before the list, so one item's use does not leak
     * into a sibling's test. The result is the or of all items. Example: ($v, 1) with the flag
     * false before. Item 0 sets it true, item 1 starts false and stays false, and the list ends
     * true.
     */
    public void visit(ExpressionList expr) throws XQueryException {
      boolean beforeUsesScopeSensitivity = this.usesScopeSensitivity;
      boolean usesScopeSensitivity = this.usesScopeSensitivity;
      for (int i = 0, size = expr.size(); i < size; i++) {
        this.usesScopeSensitivity = beforeUsesScopeSensitivity;
        Expression expr_i = expr.get(i);
        expr_i.accept(this);
        usesScopeSensitivity = this.usesScopeSensitivity ? this.usesScopeSensitivity
              : usesScopeSensitivity;
      }
      this.usesScopeSensitivity = usesScopeSensitivity;
    }

    /**
     * Only built-in, non-input calls with arguments and a node-typed result count; user-defined
     * calls never set the result here.
     */
    public void visit(FunctionCall expr) throws XQueryException {
      super.visit(expr);
      if (this.usesScopeSensitivity && expr.hasArguments()
            && expr.isBuiltInFunction() && !expr.isInputFunction()
            && expr.getXQTypeOrNone().isNode()) {
        this.needScopeSensitivity = true;
      }
    }

    /**
     * Any use of the variable under intersect or except counts, whatever the result type.
     */
    public void visit(IntersectExceptExpr expr) throws XQueryException {
      super.visit(expr);
      if (this.usesScopeSensitivity) {
        this.needScopeSensitivity = true;
      }
    }

    /**
     * A path counts only when its static type is node.
     */
    public void visit(PathExpr expr) throws XQueryException {
      super.visit(expr);
      if (this.usesScopeSensitivity && expr.getXQTypeOrNone().isNode()) {
        this.needScopeSensitivity = true;
      }
    }

    /**
     * Any use of the variable under a union counts, as with intersect/except.
     */
    public void visit(UnionExpr expr) throws XQueryException {
      super.visit(expr);
      if (this.usesScopeSensitivity) {
        this.needScopeSensitivity = true;
      }
    }

  }


  /**
   * Works back from sensitive uses to bindings. XSelect, XEvaluate, XFunction and a function's
   * root XReturn add tracked variables to allScopeSensitiveVariables. A let or rename binding such
   * a variable puts its child into allOperatorToFollow, and if, sequence, return and ungroup pass
   * that marking down. Candidate lets and declarations reached this way are flagged, and isChanged
   * records any flag set.
   */
  private static class CalculateRelativeScopeSensitivityVisitor extends AlgebraPostOrderVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    private Set allCandidateVariables;
    private Set allVariablesToCheck;
    private Set allScopeSensitiveVariables;
    private Set allOperatorToFollow;
    private Algebra algebra;
    private boolean isChanged;
    private XOperator root;


    private CalculateRelativeScopeSensitivityVisitor() {
    }

    public boolean calculateRelativeScopeSensitivity(Algebra algebra, Set allCandidateVariables,
          Set allVariablesToCheck) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert allCandidateVariables != null;
      assert !allCandidateVariables.isEmpty();
      assert allVariablesToCheck != null;
      assert !allVariablesToCheck.isEmpty();
      assert allVariablesToCheck.containsAll(allCandidateVariables);
      this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
      this.algebra = algebra;
      this.allCandidateVariables = allCandidateVariables;
      this.allVariablesToCheck = allVariablesToCheck;
      this.allScopeSensitiveVariables = new HashSet();
      this.allOperatorToFollow = new HashSet();
      this.isChanged = false;

      this.root = algebra.getRoot();
      this.root.accept(this);
      return this.isChanged;
    }

    /**
     * Flags a candidate declaration found sensitive. A prolog, non-external declaration also flags
     * the algebra named after the variable. This override does not call super.visit.
     */
    public void visit(XDeclare operator) throws XQueryException {
      Set declaredVariables = operator.getAllDeclaredVariables();
      for (Iterator i = declaredVariables.iterator(); i.hasNext(); ) {
        String declaredVariable = (String)i.next();
        if (this.allCandidateVariables.contains(declaredVariable)
              && this.allScopeSensitiveVariables.contains(declaredVariable)) {
          XDeclare.Var var = operator.getVariable(declaredVariable);
          var.setScopeSensitive(true);
          this.isChanged = true;
          VarDecl varDecl = var.getVarDecl();
          if (varDecl.isProlog() && !varDecl.isExternal()) {
            Algebra algebra_d = this.algebraPrepareContext.getAlgebra(declaredVariable);
            assert algebra_d != null;
            algebra_d.setScopeSensitive();
          }
        }
      }
    }

    /**
     * Only tracked external variables not yet found sensitive are tested, so each variable is
     * checked against an expression at most once per run.
     */
    public void visit(XEvaluate operator) throws XQueryException {
      Expression expr = operator.getExpression();
      Set externalVariables = operator.getAllExternalVariables();
      for (Iterator i = externalVariables.iterator(); i.hasNext(); ) {
        String externalVariable = (String)i.next();
        if (this.allVariablesToCheck.contains(externalVariable)
              && !this.allScopeSensitiveVariables.contains(externalVariable)) {
          boolean isScopeSensitiveVariable = AlgebraCalculateScopeSensitivity.isScopeSensitive(externalVariable, expr);
          if (isScopeSensitiveVariable) {
            this.allScopeSensitiveVariables.add(externalVariable);
          }
        }
      }
      super.visit(operator);
    }

    /**
     * For a call to a user function algebra with arguments, each bare-variable argument at
     * position idx becomes sensitive when the callee's idx-th parameter was flagged in the
     * callee's XDeclare. Those flags come from earlier relative runs on the callee, hence the
     * callee-first order and the fixpoint loop. Arguments are matched to parameters purely by
     * position.
     */
    public void visit(XFunction operator) throws XQueryException {
      if (!operator.isExternal() && !operator.isNative() && !operator.isPassThrough()
            && !operator.getArgumentVariables().isEmpty()) {
        String function_d = operator.getName();
        Algebra algebra_d = this.algebraPrepareContext.getAlgebra(function_d);
        XDeclare xDeclare = XDeclare.findXDeclare(algebra_d.getRoot());
        ExpressionList params = ((FunctionDecl)algebra_d.getOriginalExpression()).getParameters();
        FunctionCall df = (FunctionCall)operator.getExpression();
        for (int idx = 0; idx < df.getArguments().size(); ++idx) {
          Expression arg_idx = df.getArguments().get(idx);
          if (arg_idx.getExpressionKind() == Expression.VAR_NAME) {
            String variable_idx = ((VarName)arg_idx).getName().getLocalPart();
            if (this.allVariablesToCheck.contains(variable_idx)
                  && !this.allScopeSensitiveVariables.contains(variable_idx)
                  && xDeclare.getVariable(((Param)params.get(idx)).getName().getName().getLocalPart()).isScopeSensitive()) {
              this.allScopeSensitiveVariables.add(variable_idx);
            }
          }
        }
      }
      super.visit(operator);
    }

    /**
     * The follow marking moves from the if to both branches, since either one can produce its
     * value.
     */
    public void visit(XIf operator) throws XQueryException {
      if (this.allOperatorToFollow.contains(operator)) {
        this.allOperatorToFollow.remove(operator);
        this.allOperatorToFollow.add(operator.getThenChild());
        this.allOperatorToFollow.add(operator.getElseChild());
      }
      super.visit(operator);
    }

    /**
     * A copying let stops the backward trace. Otherwise a candidate let is flagged, and its child
     * is followed to find where the value came from. The child is added before super.visit so it
     * is recognised when it is reached.
     */
    public void visit(XLet operator) throws XQueryException {
      String targetVariable = operator.getTargetVariable();
      if (this.allScopeSensitiveVariables.contains(targetVariable)) {
        if (!operator.isCopy()) {
          if (this.allCandidateVariables.contains(targetVariable)) {
            AlgebraCalculateScopeSensitivity.setScopeSensitive(operator);
            this.isChanged = true;
          }
          this.allOperatorToFollow.add(operator.getChild());
        }
      }
      super.visit(operator);
    }

    /**
     * A rename is not flagged itself, but its child is followed so the renamed value's origin is
     * traced.
     */
    public void visit(XRename operator) throws XQueryException {
      String targetVariable = operator.getTargetVariable();
      if (this.allScopeSensitiveVariables.contains(targetVariable)) {
        this.allOperatorToFollow.add(operator.getChild());
      }
      super.visit(operator);
    }

    /**
     * A function root's tracked return variable counts as sensitive, because its algebra was a
     * candidate for callers. Elsewhere only a followed return contributes its variable, and the
     * marking is consumed.
     */
    public void visit(XReturn operator) throws XQueryException {
      if (this.root == operator && algebra.getType() == Algebra.TYPE_FUNCTION) {
        String targetVariable = operator.getTargetVariable();
        if (this.allVariablesToCheck.contains(targetVariable)) {
          this.allScopeSensitiveVariables.add(targetVariable);
        }
      } else if (this.allOperatorToFollow.contains(operator)) {
        String targetVariable = operator.getTargetVariable();
        if (this.allVariablesToCheck.contains(targetVariable)) {
          this.allScopeSensitiveVariables.add(targetVariable);
        }
        this.allOperatorToFollow.remove(operator);
      }
      super.visit(operator);
    }

    /**
     * Same test as for XEvaluate, applied to the select expression's variables.
     */
    public void visit(XSelect operator) throws XQueryException {
      Expression expr = operator.getExpression();
      Set variables = operator.getExpressionVariables();
      for (Iterator i = variables.iterator(); i.hasNext(); ) {
        String variable = (String)i.next();
        if (this.allVariablesToCheck.contains(variable)
              && !this.allScopeSensitiveVariables.contains(variable)) {
          boolean isScopeSensitiveVariable = AlgebraCalculateScopeSensitivity.isScopeSensitive(variable, expr);
          if (isScopeSensitiveVariable) {
            this.allScopeSensitiveVariables.add(variable);
          }
        }
      }
      super.visit(operator);
    }

    /**
     * Every child of a followed sequence is followed, since each contributes to its output.
     */
    public void visit(XSequence operator) throws XQueryException {
      if (this.allOperatorToFollow.contains(operator)) {
        this.allOperatorToFollow.remove(operator);
        for (int i = 0; i < operator.size(); i++) {
          this.allOperatorToFollow.add(operator.getChild(i));
        }
      }
      super.visit(operator);
    }

    /**
     * A followed ungroup marks its tracked source variable as sensitive and consumes the marking;
     * this override does not call super.visit.
     */
    public void visit(XUngroup operator) throws XQueryException {
      if (this.allOperatorToFollow.contains(operator)) {
        String sourceVariable = operator.getSourceVariable();
        if (this.allVariablesToCheck.contains(sourceVariable)) {
          this.allScopeSensitiveVariables.add(sourceVariable);
        }
        this.allOperatorToFollow.remove(operator);
      }
    }

  }


  /**
   * Computes absolute sensitivity for one algebra and flags each let or rename whose own subtree
   * is sensitive. The let and rename visits save, reset and or-restore the flag, so each binding
   * sees only its own subtree while the result still reaches enclosing operators and the return
   * value.
   */
  private static class CalculateAbsoluteScopeSensitivityVisitor extends AlgebraPreOrderVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    private boolean isScopeSensitive;


    private CalculateAbsoluteScopeSensitivityVisitor() {
    }

    public boolean calculateAbsoluteScopeSensitivity(Algebra algebra) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
      XOperator root = algebra.getRoot();
      this.isScopeSensitive = false;
      root.accept(this);
      return this.isScopeSensitive;
    }

    /**
     * Reading a prolog, non-external variable whose algebra is already flagged makes this algebra
     * sensitive. This override does not call super.visit.
     */
    public void visit(XDeclare operator) throws XQueryException {
      Set declaredVariables = operator.getAllDeclaredVariables();
      for (Iterator i = declaredVariables.iterator(); i.hasNext(); ) {
        String declaredVariable = (String)i.next();
        XDeclare.Var var = operator.getVariable(declaredVariable);
        if (var.isProlog() && !var.isExternal() && isScopeSensitiveAlgebra(declaredVariable)) {
          this.isScopeSensitive = true;
        }
      }
    }

    public void visit(XEvaluate operator) throws XQueryException {
      super.visit(operator);
      Expression expr = operator.getExpression();
      if (expr.hasMediatorEvaluatePragma()) {
        this.isScopeSensitive = AlgebraCalculateScopeSensitivity.isFnError(expr);
      } else if (AlgebraCalculateScopeSensitivity.isFnError(expr) || ExprUtil.isSideEffectExpression(expr)) {
        this.isScopeSensitive = true;
      }
    }

    /**
     * Native, SQL-update and updating calls are always sensitive. A user call takes over the
     * callee algebra's stored flag, replacing the value left by the walk. External and
     * pass-through calls leave the flag unchanged.
     */
    public void visit(XFunction operator) throws XQueryException {
      super.visit(operator);
      if (operator.isNative()) {
        this.isScopeSensitive = true;
      } else if (operator.isSqlUpdate()) {
        this.isScopeSensitive = true;
      } else if (operator.isUpdating()) {
        this.isScopeSensitive = true;
      } else if (!operator.isExternal() && !operator.isPassThrough()) {
        this.isScopeSensitive = isScopeSensitiveAlgebra(operator.getName());
      }
    }

    /**
     * Flags the let only when its own subtree set the flag; an already-flagged let is skipped,
     * which keeps setScopeSensitive's assert valid.
     */
    public void visit(XLet operator) throws XQueryException {
      boolean origIsScopeSensitive = this.isScopeSensitive;
      this.isScopeSensitive = false;
      super.visit(operator);
      if (this.isScopeSensitive && !operator.isScopeSensitive()) {
        AlgebraCalculateScopeSensitivity.setScopeSensitive(operator);
      }
      this.isScopeSensitive = this.isScopeSensitive ? this.isScopeSensitive : origIsScopeSensitive;
    }

    /**
     * Same scheme as for XLet, applied to renames.
     */
    public void visit(XRename operator) throws XQueryException {
      boolean origIsScopeSensitive = this.isScopeSensitive;
      this.isScopeSensitive = false;
      super.visit(operator);
      if (this.isScopeSensitive && !operator.isScopeSensitive()) {
        AlgebraCalculateScopeSensitivity.setScopeSensitive(operator);
      }
      this.isScopeSensitive = this.isScopeSensitive ? this.isScopeSensitive : origIsScopeSensitive;
    }

    /**
     * Stream sources are always sensitive. A file source is sensitive only when its expression
     * passes the ExprUtil HTTP check. This override does not call super.visit.
     */
    public void visit(XSource operator) throws XQueryException {
      if (operator.getSourceId().isStream()) {
        this.isScopeSensitive = true;
      } else if (operator.getSourceId().isFile()) {
        if (ExprUtil.isElleFenHttp(operator.getExpression())) {
          this.isScopeSensitive = true;
        }
      }
    }

    /**
     * Any transform makes the flag true after its children are walked.
     */
    public void visit(XTransform operator) throws XQueryException {
      super.visit(operator);
      this.isScopeSensitive = true;
    }

    /**
     * Any update makes the flag true after its children are walked.
     */
    public void visit(XUpdate operator) throws XQueryException {
      super.visit(operator);
      this.isScopeSensitive = true;
    }

    /**
     * Reads only the stored flag of the named algebra, which is why referenced algebras are
     * computed first and recursion needs the fixpoint loop.
     */
    private boolean isScopeSensitiveAlgebra(String functionName) {
      Algebra algebra = this.algebraPrepareContext.getAlgebra(functionName);
      assert algebra != null;
      return algebra.isScopeSensitive();
    }

  }


  /**
   * Reports whether any function call reached during the walk is fn:error by ExprUtil's test. The
   * FunctionCall visit does not call super.visit, so a call's arguments are not searched from
   * here.
   */
  private static class ExprIsFnErrorVisitor extends AllExpressionVisitor {

    private boolean isFnError;


    private ExprIsFnErrorVisitor() {
    }

    private boolean isFnError(Expression expr) throws XQueryException {
      assert expr != null;
      this.isFnError = false;
      expr.accept(this);
      return this.isFnError;
    }

    public void visit(FunctionCall expr) throws XQueryException {
      if (ExprUtil.isFnError(expr)) {
        this.isFnError = true;
      }
    }

  }


  /**
   * Reuses the inherited isScopeSensitive field, resetting it before each walk. With assertions
   * on, reaching a user-defined function call fails.
   */
  private static class ExprIsScopeSensitiveVisitor extends AbstractIsScopeSensitiveVisitor {

    private ExprIsScopeSensitiveVisitor() {
    }

    private boolean isScopeSensitive(Expression expr) throws XQueryException {
      assert expr != null;
      this.isScopeSensitive = false;
      expr.accept(this);
      return this.isScopeSensitive;
    }

    protected void visitUserDefined(FunctionCall expr) throws XQueryException {
      assert false;
    }

  }

}
