package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpression;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrite rule that removes atomized variables.
 * <p>
 * With REMOVE_XLET_FNDATA, an XLet(XEvaluate(fn:data(arg))) whose target variable is only used
 * atomized is removed: if arg is a variable reference, all uses of the target variable are
 * replaced by that variable, otherwise the target variable is redeclared with arg.
 * <p>
 * With REMOVE_EXPR_FNDATA, fn:data() calls are removed from the operands of operator
 * expressions that are not evaluated by a SQL source.
 */
public class RewriteRemoveAtomizedVariables extends RewriteRule {
//
// Public constants.
//
  /** Remove XLet(XEvaluate(fndt(fn)). */
  public static final int REMOVE_XLET_FNDATA = 1;
  /** Remove fndt(fn) from the streaming expressions in the core. */
  public static final int REMOVE_EXPR_FNDATA = 2;

  /**
   * Rewrite actual implementation.
   * <p>
   * 
   * @param algebra the Algebra that we are working on.
   * @param context what we are trying to rewrite, either REMOVE_XLET_FNDATA or REMOVE_EXPR_FNDATA.
   * @exception XQueryException if an error occurs.
   */
  public void rewrite(Algebra algebra, int context) throws XQueryException {
    // Assertions only; with them disabled, any context other than REMOVE_XLET_FNDATA falls to the
    // else branch and runs the REMOVE_EXPR_FNDATA pass.
    assert (algebra != null);
    assert (algebra.getRoot() != null);
    assert (algebra.getAlgebraPrepareContext() != null);
    assert (algebra.getAlgebraPrepareContext()
                   .getAlgebraVarNameGenerator() != null);
    assert (algebra.getAlgebraPrepareContext()
                   .getStaticContext() != null);
    assert (algebra.getAlgebraPrepareContext()
                   .getTypeVisitor() != null);
    assert ((context == REMOVE_EXPR_FNDATA)
            || (context == REMOVE_XLET_FNDATA));

    if (context == REMOVE_XLET_FNDATA) {
      removeXLetXEvaluateWithFnData(algebra);
    } else {
      removeExprFnData(algebra);
    }
  }

  /**
   * Remove fndt() from streaming expressions in the core.
   * <p>
   * 
   * @param algebra the Algebra that we are working on.
   * @exception XQueryException if an error occurs.
   */
  private void removeExprFnData(Algebra algebra) throws XQueryException {
    assert (algebra != null);
    assert (algebra.getRoot() != null);

    XOperator xroot = algebra.getRoot();
    RewriteRemoveExprFnDataVisitor rwVisitor = new RewriteRemoveExprFnDataVisitor();

    isChanged = rwVisitor.removeExprFnData(xroot);
  }

  /**
   * Remove atomization and replacement of atomized variables when possible.
   * <p>
   * 
   * @param algebra a valid Algebra.
   * @exception XQueryException if an error occurs.
   */
  private void removeXLetXEvaluateWithFnData(Algebra algebra)
          throws XQueryException {
    assert (algebra != null);
    assert (algebra.getRoot() != null);
    assert (algebra.getAllVariablesUsedOnce() != null);
    assert (algebra.getAlgebraPrepareContext() != null);
    assert (algebra.getAlgebraPrepareContext()
                   .getAlgebraVarNameGenerator() != null);

    XOperator xroot = algebra.getRoot();
    Map allVariablesToReplace;
    Map allVariablesToRedeclare;

    // 1. traverse the tree and collect all atomized variable names.
    AlgebraGetAllVariablesToReplaceOrRedeclareVisitor allVarsToReplaceOrRedeclare = new AlgebraGetAllVariablesToReplaceOrRedeclareVisitor();
    if (allVarsToReplaceOrRedeclare.getAllVariablesToReplaceOrRedeclare(
                                                                        xroot,
                                                                        algebra.getAllVariablesUsedOnce())) {
      allVariablesToReplace = allVarsToReplaceOrRedeclare.allVariablesToReplace;
      allVariablesToRedeclare = allVarsToReplaceOrRedeclare.allVariablesToRedeclare;

      // 2. go though and replaced atomized variable names.
      RewriteRemoveAtomizedVariablesVisitor rwVisitor = new RewriteRemoveAtomizedVariablesVisitor();

      isChanged = rwVisitor.rewrite(algebra,
                                    algebra.getAlgebraPrepareContext()
                                           .getAlgebraVarNameGenerator(),
                                    allVariablesToReplace,
                                    allVariablesToRedeclare);
      // The collector found at least one XLet to remove or redeclare, so the rewrite must have
      // changed something.
      assert (isChanged);
      algebra.setRoot(xroot);
      // The follow-up passes are requested only by this pass; removeExprFnData sets isChanged
      // alone.
      isCalculateQuantifiersNeeded = isChanged;
      isUpdateStatisticsNeeded = isChanged;
    }
  }

  //
  // Inner classes.
  //
  /**
   * Visitor that gets all the atomized variable names associated with a XOperator.
   */
  private static class AlgebraGetAllVariablesToReplaceOrRedeclareVisitor extends
                               AlgebraPostOrderVisitor {
//
// Private data.
//
    /** All atomized Variables: VariableName -> String */
    private Map                allVariablesToReplace;
    /** All atomized and replaced variable definitions: VariableName -> Expression */
    private Map                allVariablesToRedeclare;
    /** All atomized Variables: Set of String */
    private Set                allAtomizedVariables;
    /** All variables declared/used once: Set of String */
    private Set                allVariablesUsedOnce;

    /**
     * Get all the atomized variables names associated with this XOperator.
     * <p>
     * 
     * @param xroot a valid XOperator.
     * @param allVariablesUsedOnceParam all the variables used only once.
     * @return true if some variables to replace or redeclare were found, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean getAllVariablesToReplaceOrRedeclare(XOperator xroot,
                                                        Set allVariablesUsedOnceParam)
            throws XQueryException {
      assert (xroot != null);
      assert (allVariablesUsedOnceParam != null);

      // 1. visit xroot.
      stopAtLabeledSubtree = true;
      allVariablesToReplace = new HashMap();
      allAtomizedVariables = new HashSet();
      allVariablesToRedeclare = new HashMap();
      allVariablesUsedOnce = allVariablesUsedOnceParam;
      xroot.accept(this);
      // True when at least one XLet can be removed or redeclared; the caller relies on this to run
      // the rewrite at all.
      return !(allVariablesToReplace.isEmpty())
              || !(allVariablesToRedeclare.isEmpty());
    }

    /**
     * Visit an XDJoin operator. 
     * <p>
     * 
     * @param op a valid XDJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XDJoin op) throws XQueryException {
      // Add the variables used in the join expression.
      Expression expr = op.getExpression();

      if (expr != null) {
        addAllAtomizedVariables(expr);
      }
      // Collected before descending, for the same reason as in visit(XSelect).
      super.visit(op);
    }

    /**
     * Visit an XEvaluate operator. 
     * <p>
     * 
     * @param op a valid XEvaluate operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XEvaluate op) throws XQueryException {
      // Add the variables used, unless the expression has a mediator evaluate pragma.
      Expression expr = op.getExpression();

      if (op.getExpression()
            .hasMediatorEvaluatePragma()) {
        // Nothing to collect.
      } else {
        addAllAtomizedVariables(expr);
      }
    }

    /**
     * Visit an XFunction operator. 
     * <p>
     * 
     * @param op a valid XFunction operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XFunction op) throws XQueryException {
      // No super.visit here, so the walk does not descend below an XFunction.
      addAllAtomizedVariables(op.getExpression());
    }

    /**
     * Visit an XIf operator. 
     * <p>
     * 
     * @param op a valid XIf operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XIf op) throws XQueryException {
      // Add variables used in the conditional expression.
      addAllAtomizedVariables(op.getExpression());

      // Replace the target variable by the variables declared in the children.
      Set allDeclaredVariablesChildren = AlgebraUtil.getAllDeclaredVariablesChildren(op);

      // An atomized use of the XIf result becomes an atomized use of every variable the children
      // declare. Example: set {a, t}, target t, children declaring {x, y} gives {a, x, y}. An
      // empty child set is skipped because updateAllAtomizedVariables asserts it is non-empty.
      if (!allDeclaredVariablesChildren.isEmpty()) {
        updateAllAtomizedVariables(op.getTargetVariable(),
                                   allDeclaredVariablesChildren);
      }
      super.visit(op);
    }

    /**
     * Visit an XJoin operator.
     * <p>
     * 
     * @param op a valid XJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XJoin op) throws XQueryException {
      // Add the variables used in the join expression.
      Expression expr = op.getExpression();

      if (expr != null) {
        addAllAtomizedVariables(expr);
      }
      super.visit(op);
    }

    /**
     * Visit an XLet operator. 
     * <p>
     * 
     * @param op a valid XLet operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XLet op) throws XQueryException {
      // A removable XLet's child is never visited, so no use below it is collected. Otherwise the
      // target name in the atomized set is swapped for the source name before descending, so
      // atomized uses above this XLet count as atomized uses of the variable it binds from.
      if (isXLetWithFnDataToRemove(op)) {
        assert (op.getAllExternalVariables()
                  .size() == 1);

        XEvaluate xeval = (XEvaluate) op.getChild();
        Expression fndataExprArg = getArgument(xeval);

        // A kind 71 argument maps the target to the XLet's single external variable name, which
        // the assertion above guarantees exists. Any other argument is kept whole and later
        // rebuilt as a new XLet over it, which is why the rewrite visitor asserts that redeclared
        // expressions never have kind 71.
        if (fndataExprArg.getExpressionKind() == Expression.VAR_NAME) {
          // 1. replace targetVariable by variableChild.
          String variableChild = (String) op.getAllExternalVariables()
                                            .iterator()
                                            .next();

          allVariablesToReplace.put(op.getTargetVariable(), variableChild);
        } else {
          // 2. redefine targetVariable.
          allVariablesToRedeclare.put(op.getTargetVariable(), fndataExprArg);
        }
      } else {
        // keep going.
        updateAllAtomizedVariables(op.getTargetVariable(),
                                   op.getSourceVariable());
        XOperator xchild = op.getChild();
        xchild.accept(this);
      }
    }

    /**
     * Visit an XSelect operator.
     * <p>
     * 
     * @param select select operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSelect select) throws XQueryException {
      // Add the variables used in the select expression.
      addAllAtomizedVariables(select.getExpression());
      // The expression is collected before super.visit descends, so XLets below already see this
      // operator's atomized uses when isXLetWithFnDataToRemove tests them. The same order holds
      // for XDJoin, XIf and XJoin.
      super.visit(select);
    }

    /**
     * Visit an XSequence operator. 
     * <p>
     * 
     * @param op a valid XSequence operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSequence op) throws XQueryException {
      Set allDeclaredVariablesChildren = AlgebraUtil.getAllDeclaredVariablesChildren(op);

      // Same substitution as for XIf: the sequence target is replaced by all variables the
      // children declare.
      if (!allDeclaredVariablesChildren.isEmpty()) {
        updateAllAtomizedVariables(op.getTargetVariable(),
                                   allDeclaredVariablesChildren);
      }
      super.visit(op);
    }

    /**
     * Visit an XTag operator. 
     * <p>
     * 
     * @param op a valid XTag operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XTag op) throws XQueryException {
      // No super.visit here, so the walk does not descend below an XTag.
      addAllAtomizedVariables(op.getExpression());
    }

    /**
     * Get the argument from the fn:data call child from XEvaluate.
     * <p>
     * 
     * @param xeval valid XEvaluate call.
     * @return Expression the non fn:data() argument.
     */
    private Expression getArgument(XEvaluate xeval) {
      assert (xeval != null);
      assert (ExprUtil.isFnData(xeval.getExpression()));

      FunctionCall fn = (FunctionCall) xeval.getExpression();

      assert (fn.hasArguments());
      assert (fn.getArguments()
                .size() == 1);
      // The fn:data() argument becomes the new value of the target variable, or, for kind 71,
      // picks the variable to rename to.
      return fn.getArguments().get(0);
    }

    /**
     * Add the list of variables used in expression to allAtomizedVariables. We only need to add the
     * variables that appear only once in the algebra.
     * <p>
     * 
     * @param expr the Expression to process.
     * @exception XQueryException if an error occurs.
     */
    private void addAllAtomizedVariables(Expression expr)
            throws XQueryException {
      assert (expr != null);
      assert (expr.getExpressionKind() != Expression.ORDER_BY_CLAUSE);

      // 1. get all the atomized variables used in this expression.
      Set atomizedVarsUsed = getAllAtomizedVariables(expr);

      // 2. update allAtomizedVariables.
      Iterator atoms = atomizedVarsUsed.iterator();

      while (atoms.hasNext()) {
        String atomName = (String) atoms.next();

        // A variable outside allVariablesUsedOnce never enters the set, so its XLet is never
        // removed, even when this particular use is atomized.
        if (allVariablesUsedOnce.contains(atomName)) {
          allAtomizedVariables.add(atomName);
        }
      }
    }

    /**
     * If allAtomizedVariables contains targeVariable, then replace that variable name with the set
     * of all atomized variables used in the child.
     * <p>
     * 
     * @param targetVariable the variable to replace.
     * @param allAtomizedVariablesChild the set of Strings that will be used to replace
     *          targetVariable.
     */
    private void updateAllAtomizedVariables(String targetVariable,
                                            Set allAtomizedVariablesChild) {
      assert (targetVariable != null);
      assert (allAtomizedVariablesChild != null);
      assert (!(allAtomizedVariablesChild.isEmpty()));
      // Disjointness and the absence of targetVariable from the child set are what make both
      // remove and addAll below return true.
      assert (SetUtility.intersectIsEmpty(allAtomizedVariables,
                                          allAtomizedVariablesChild));
      assert (!(allAtomizedVariablesChild.contains(targetVariable)));

      // A target that is not atomized leaves the set unchanged, so a variable that is not atomized
      // never makes its children's variables atomized.
      if (allAtomizedVariables.contains(targetVariable)) {
        boolean ret = allAtomizedVariables.remove(targetVariable);

        assert (ret);
        ret = allAtomizedVariables.addAll(allAtomizedVariablesChild);
        assert (ret);
      }
    }

    /**
     * If allAtomizedVariables contains targeVariable, then replace that variable name with
     * sourceVariable.
     * <p>
     * 
     * @param targetVariable the variable to replace.
     * @param sourceVariable the variable that will be used to replace targetVariable.
     */
    private void updateAllAtomizedVariables(String targetVariable,
                                            String sourceVariable) {
      assert (targetVariable != null);
      assert (sourceVariable != null);
      // Example: set {a, t} with target t and source s becomes {a, s}. Equal names are excluded
      // because removing and re-adding one name would make add return false.
      assert (targetVariable.compareTo(sourceVariable) != 0);

      if (allAtomizedVariables.contains(targetVariable)) {
        boolean ret = allAtomizedVariables.remove(targetVariable);

        assert (ret);
        ret = allAtomizedVariables.add(sourceVariable);
        assert (ret);
      }
    }

    /**
     * Get all the atomized variables used in an expression.
     * <p>
     * 
     * @param expr the Expression to process.
     * @exception XQueryException if an error occurs.
     * @return Set of variables used.
     */
    private Set getAllAtomizedVariables(Expression expr) throws XQueryException {
      assert (expr != null);

      ExprGetAllAtomizedVariablesVisitor atomizeVisitor = new ExprGetAllAtomizedVariablesVisitor();

      return atomizeVisitor.getAllAtomizedVariables(expr);
    }

    /**
     * Check if op is a node of form XLet(XEvaluate(fndt())) that can removed.
     * <p>
     * 
     * @param op valid XLet operator.
     * @return true if op is of the required form, false otherwise.
     */
    private boolean isXLetWithFnDataToRemove(XLet op) {
      assert (op != null);

      boolean ret = false;

      // Condition 3 only holds for a variable that is used once and whose use sits in an atomizing
      // position, since addAllAtomizedVariables admits nothing else; a variable used twice keeps
      // its XLet.
      if (!(op.hasTypeDeclaration())
              && // 1. no type declaration.
              AlgebraUtil.isXEvaluateWithFnData(op.getChild())
              && // 2. XEvaluate(fndt)
              allAtomizedVariables.contains(op.getTargetVariable())
              && // 3. the target variable is an atomized variable.
              !(((XEvaluate) op.getChild()).getExpression()
                                           .hasMediatorEvaluatePragma())) {
        // 4. no mediator evaluate pragma.
        ret = true;
      }
      return ret;
    }
  }

  /**
   * Visitor that gets all the atomized variable names associated with an Expression.
   */
  private static class ExprGetAllAtomizedVariablesVisitor extends
                               ExprAllVisitor {
//
// Private data.
//
    /** All atomized Variables: Set of String */
    private Set allAtomizedVariables;

    /**
     * Get all the atomized variables names associated with this Expression.
     * <p>
     * 
     * @param expr a valid Expression.
     * @exception XQueryException if an error occurs.
     * @return the set of atomized variables.
     */
    private Set getAllAtomizedVariables(Expression expr) throws XQueryException {
      assert (expr != null);

      allAtomizedVariables = new HashSet();

      // 1. visit expr.
      expr.accept(this);

      return allAtomizedVariables;
    }

    /**
     * Visit a CastableExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param fc a valid fn:CastableExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(CastableExpr fc) throws XQueryException {
      int operatorKind = fc.getExpression()
                           .getExpressionKind();

      // A castable operand of kind 71 is not searched; any other operand is searched through
      // super.visit.
      if (operatorKind == 71) {
        return; // skip
      }
      super.visit(fc);
    }

    /**
     * Visit an AndExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param fc a valid AndExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(AndExpr fc) throws XQueryException {
      // lhs
      int operatorKind = fc.getLeftHandSide()
                           .getExpressionKind();

      // Only the two sides are visited, and a side of kind 71 is skipped. OrExpr, UnionExpr and
      // IntersectExceptExpr follow the same rule.
      if (operatorKind != 71) {
        fc.getLeftHandSide().accept(this);
      }
      // rhs
      operatorKind = fc.getRightHandSide()
                       .getExpressionKind();

      if (operatorKind != 71) {
        fc.getRightHandSide().accept(this);
      }
    }

    /**
     * Visit an EXPR_COMPDOC.
     * <p>
     * 
     * @param fc a valid EXPR_COMPDOC.
     * @exception XQueryException if an error occurs.
     */
    public void visit(CompDocConstructor fc) throws XQueryException {
      // Nothing to collect.
    }

    /**
     * Visit an EXPR_COMPELEMCONSTRUCTOR.
     * <p>
     * 
     * @param fc a valid EXPR_COMPELEMCONSTRUCTOR.
     * @exception XQueryException if an error occurs.
     */
    public void visit(CompElemConstructor fc) throws XQueryException {
      // name.
      fc.getName()
        .accept(this);
    }

    /**
     * Visit a ComparisonExpr. Specialization to skip node comparisons.
     * <p>
     * 
     * @param fc a valid ComparisonExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(ComparisonExpr fc) throws XQueryException {
      // Node comparisons compare the nodes themselves, not atomized values, so their operands are
      // not atomized uses.
      if (fc.isNodeComparison()) {
        return; // skip
      }
      super.visit(fc);
    }

    /**
     * Visit an EXPR_DIRECTELEMENTCONSTRUCTOR.
     * <p>
     * 
     * @param fc a valid EXPR_DIRECTELEMENTCONSTRUCTOR.
     * @exception XQueryException if an error occurs.
     */
    public void visit(DirElemConstructor fc) throws XQueryException {
      // Only attributes are searched; element content is not treated as an atomized use.
      if (fc.hasAttributes()) {
        fc.getAttributes()
          .accept(this);
      }
      // Note we don't need to look at the QName.
    }

    /**
     * Visit a FunctionCall. Only arguments of atomic parameter types are visited.
     * <p>
     * 
     * @param fc a valid FunctionCall.
     * @exception XQueryException if an error occurs.
     */
    public void visit(FunctionCall fc) throws XQueryException {
      // Skip function name
      // Need to check parameter TypeDecl (atomized types only).
      FunctionDecl fd = ExprUtil.getFunctionDecl(fc);

      // Argument i is checked against parameter i of the declaration. An argument whose parameter
      // type is not atomic is not searched, and the function name is never searched.
      if (fc.hasArguments()) {
        // Visit arguments.
        for (int i = 0; i < fc.getArguments()
                              .size(); i++) {
          if (fd.getParameters()
                .get(i).getXQTypeOrNone()
                       .isAtomicType()) {
            Expression expr = fc.getArguments()
                                             .get(i);

            expr.accept(this);
          }
        }
      }
    }

    /**
     * Visit an IntersectExceptExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param op a valid IntersectExceptExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(IntersectExceptExpr op) throws XQueryException {
      // lhs
      int operatorKind = op.getLeftHandSide()
                           .getExpressionKind();

      if (operatorKind != 71) {
        op.getLeftHandSide().accept(this);
      }
      // rhs
      operatorKind = op.getRightHandSide()
                       .getExpressionKind();

      if (operatorKind != 71) {
        op.getRightHandSide().accept(this);
      }
    }

    /**
     * Visit an InstanceofExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param fc a valid InstanceofExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(InstanceofExpr fc) throws XQueryException {
      int operatorKind = fc.getExpression()
                           .getExpressionKind();

      // An instance of operand of kind 71 is skipped; any other operand is searched through
      // super.visit.
      if (operatorKind == 71) {
        return; // skip
      }
      super.visit(fc);
    }

    /**
     * Visit an OrExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param fc a valid OrExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(OrExpr fc) throws XQueryException {
      // lhs
      int operatorKind = fc.getLeftHandSide()
                           .getExpressionKind();

      if (operatorKind != 71) {
        fc.getLeftHandSide().accept(this);
      }
      // rhs
      operatorKind = fc.getRightHandSide()
                       .getExpressionKind();

      if (operatorKind != 71) {
        fc.getRightHandSide().accept(this);
      }
    }

    /**
     * Visit a PathExpr. Path expressions are skipped.
     * <p>
     * 
     * @param pathExpr a valid PathExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(PathExpr pathExpr) throws XQueryException {
      // Variables inside path expressions are never collected, so a variable used only in a path
      // keeps its XLet.
      return; // skip it
    }

    /**
     * Visit a TreatExpr. Treat expressions are skipped.
     * <p>
     * 
     * @param fc a valid TreatExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(TreatExpr fc) throws XQueryException {
      // Treat expressions are not searched.
      return; // skip it
    }

    /**
     * Visit a UnionExpr. Specialization to skip operands of expression kind 71.
     * <p>
     * 
     * @param op a valid UnionExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(UnionExpr op) throws XQueryException {
      // lhs
      int operatorKind = op.getLeftHandSide()
                           .getExpressionKind();

      if (operatorKind != 71) {
        op.getLeftHandSide().accept(this);
      }
      // rhs
      operatorKind = op.getRightHandSide()
                       .getExpressionKind();

      if (operatorKind != 71) {
        op.getRightHandSide().accept(this);
      }
    }

    /**
     * Visit a VarName.
     * <p>
     * 
     * @param varName variable.
     * @exception XQueryException if an error occurs.
     */
    public void visit(VarName varName) throws XQueryException {
      // Only the local part is kept, so two names differing only in prefix or namespace become one
      // entry.
      allAtomizedVariables.add(varName.getName()
                                      .getLocalPart());
    }
  }

  /**
   * Visitor to replace variables within an Expression.
   */
  private static class ExprReplaceVarNameVisitor extends ExprAllVisitor {
//
// Private data.
//
    /** Have we replaced variables? */
    private boolean isReplaced;
    /** All variables that need it replacement. */
    private Map     allVariablesToReplace;

    /**
     * Replace variables in the producing expr.
     * <p>
     * 
     * @param expr the Expression where the variables will be replaced.
     * @param allVarsToReplace All variables that need it replacement.
     * @return true if exp was replaced, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean replace(Expression expr, Map allVarsToReplace)
            throws XQueryException {
      assert (expr != null);
      assert (allVarsToReplace != null);

      isReplaced = false;
      allVariablesToReplace = allVarsToReplace;
      expr.accept(this);
      return isReplaced;
    }

    /**
     * Visit a VarName.
     * <p>
     * 
     * @param varName valid VarName.
     * @exception XQueryException if an error occurs.
     */
    public void visit(VarName varName) throws XQueryException {
      String nexVariable = (String) allVariablesToReplace.get(varName.getName()
                                                  .getLocalPart());

      // Names missing from the map are left as they are. The type and the declaration are cleared
      // because they belonged to the replaced variable.
      if (nexVariable != null) {
        // replaced.
        varName.setName(new QName(nexVariable));
        varName.setXQType(null);
        varName.setVariableDeclaration(null);
        isReplaced = true;
      }
    }
  }

  /**
   * Visitor to remove all variable references with the given set within an Algebra.
   */
  private static class RewriteRemoveAtomizedVariablesVisitor extends
                               AlgebraPreOrderSubstituteRemoveVisitor {
//
// Private data.
//
    /** Have we replaced variables? */
    private boolean isChanged;
    /** All atomized Variables: VariableName -> String */
    private Map     allVariablesToReplace;
    /** All atomized and replaced variable definitions: VariableName -> Expression */
    private Map     allVariablesToRedeclare;
    /** Key set suitable for use with SetUtility */
    private Set     allVariablesToReplaceKeySet;

    /**
     * Replace variables in all expressions within the Algebra.
     * <p>
     * 
     * @param algebra the Algebra to work on.
     * @param varNameGenerator used to generate new names.
     * @param allVariablesToReplaceParam the Map of variables to replace.
     * @param allVariablesToRedeclareParam the Map of variables to redeclare.
     * <p>
     * @return true if algebra was modified, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator,
                            Map allVariablesToReplaceParam,
                            Map allVariablesToRedeclareParam)
            throws XQueryException {
      assert (algebra != null);
      assert (algebra.getRoot() != null);
      assert (varNameGenerator != null);
      assert (allVariablesToReplaceParam != null);
      assert (allVariablesToRedeclareParam != null);
      assert (!(allVariablesToReplaceParam.isEmpty())
              || !(allVariablesToRedeclareParam.isEmpty()));

      this.algebra = algebra;
      this.varNameGenerator = varNameGenerator;
      isChanged = false;
      // Set as in the collector, so the rewrite does not enter labeled subtrees whose variables
      // were never collected.
      stopAtLabeledSubtree = true;
      allVariablesToReplace = allVariablesToReplaceParam;
      // A view of the map's keys, passed to SetUtility.intersectIsEmpty to test each operator's
      // expression variables.
      allVariablesToReplaceKeySet = allVariablesToReplace.keySet();
      allVariablesToRedeclare = allVariablesToRedeclareParam;
      algebra.getRoot()
             .accept(this);
      return isChanged;
    }

    /**
     * Visit an XDJoin operator.
     * <p>
     * 
     * @param op a valid XDJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XDJoin op) throws XQueryException {
      Expression expr = op.getExpression();
      boolean replacedExpr = false;

      // A shared name guarantees at least one VarName in the expression is renamed, which the
      // assertion below relies on. Operators sharing no name are left untouched and raise no flag.
      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
      }
      super.visit(op);
      if (replacedExpr) {
        // The flag is raised only after super.visit, so it is not set while this operator's
        // children are being visited. XIf, XJoin and XSelect use the same order.
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Visit an XEvaluate operator.
     * <p>
     * 
     * @param op a valid XEvaluate operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XEvaluate op) throws XQueryException {
      // Expressions with a mediator evaluate pragma are left alone.
      if (op.getExpression()
            .hasMediatorEvaluatePragma()) {
        // Nothing to do.
      } else { // Check whether there is anything to do.
        Expression expr = op.getExpression();

        if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                          op.getExpressionVariables()))) {
          boolean replacedExpr = replaceVariables(expr);
          assert (replacedExpr);
          op.setExpression(expr);
          op.calculateVariables();
          // Raised at once here because this visit does not descend further.
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }
      }
    }

    /**
     * Visit an XFunction operator.
     * <p>
     * 
     * @param op a valid XFunction operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XFunction op) throws XQueryException {
      Expression expr = op.getExpression();

      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        boolean replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Visit an XIf operator.
     * <p>
     * 
     * @param op a valid XIf operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XIf op) throws XQueryException {
      Expression expr = op.getExpression();
      boolean replacedExpr = false;

      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
      }
      super.visit(op);
      if (replacedExpr) {
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Visit an XJoin operator.
     * <p>
     * 
     * @param op a valid XJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XJoin op) throws XQueryException {
      Expression expr = op.getExpression();
      boolean replacedExpr = false;

      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
      }
      super.visit(op);
      if (replacedExpr) {
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Visit an XLet operator.
     * <p>
     * 
     * @param op XLet operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XLet op) throws XQueryException {
      // A target in the replace map has all its uses renamed to another variable, so the XLet
      // itself is dropped and its declared variable must be recalculated upward.
      if (allVariablesToReplaceKeySet.contains(op.getTargetVariable())) {
        // Delete XLet.
        remove = true;
        isChanged = true;
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      } else if (allVariablesToRedeclare.containsKey(op.getTargetVariable())) {
        Expression nexExpr = (Expression) allVariablesToRedeclare.get(op.getTargetVariable());

        assert (nexExpr != null);
        // Holds by construction: the collector puts kind 71 arguments into the replace map and
        // never into the redeclare map.
        assert (nexExpr.getExpressionKind() != Expression.VAR_NAME);
        // New XLet substitute
        substitute = AlgebraUtil.createXLetXEvaluateVarQfyCal(op.getTargetVariable(),
                                                              nexExpr,
                                                              varNameGenerator,
                                                              algebra);
        isChanged = true;
      } else {
        // 1: visit the child.
        XOperator xchild = op.getChild();

        // The child is visited first so that an XReturn substitution below can be taken over here.
        xchild.accept(this);
        // 2: Update child edge, if it has a substitute.
        if (substitute != null) {
          // Only visit(XReturn) leaves a substitute for a parent to pick up, and the cast to
          // XReturn relies on this kind check. The XLet is rebuilt over the new XReturn, using its
          // target variable.
          assert (substitute.getOperatorKind() == XOperator.XRETURN);

          XReturn xreturn = (XReturn) substitute;

          substitute = AlgebraUtil.createXLetVarQfyCal(op,
                                                       xreturn.getTargetVariable(),
                                                       xreturn,
                                                       algebra);
        }
        // 3. Recalculate XLet declared variables.
        if (recalculateVariablesFlags.isSet()) {
          // Recalculated whenever any descendant raised a flag, since removed or renamed variables
          // change what this XLet sees.
          op.calculateVariables();
        }
      }
    }

    /**
     * Visit an XRename operator.
     * <p>
     * 
     * @param op XRename operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XRename op) throws XQueryException {
      // 1: visit the child.
      XOperator xchild = op.getChild();

      xchild.accept(this);
      // 2: Update child edge, if it has a substitute.
      if (substitute != null) {
        // Same rule as in visit(XLet): the substitute must be the XReturn built below, and the
        // XRename is rebuilt over it.
        assert (substitute.getOperatorKind() == XOperator.XRETURN);

        XReturn xreturn = (XReturn) substitute;

        substitute = AlgebraUtil.createXRenameVarQfyCal(op,
                                                        xreturn.getTargetVariable(),
                                                        xreturn,
                                                        algebra);
      }
      // 3. Recalculate XRename declared variables.
      if (recalculateVariablesFlags.isSet()) {
        op.calculateVariables();
      }
    }

    /**
     * Visit an XReturn operator. If targetVariable is to be replaced, substitute an XReturn of
     * the replacing variable over the same child.
     * <p>
     * 
     * @param op XReturn operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XReturn op) throws XQueryException {
      // 1. Handle XReturn::variable replacement.
      super.visit(op);

      String targetVariable = op.getTargetVariable();
      String nexVariable = (String) allVariablesToReplace.get(targetVariable);

      if (nexVariable != null) {
        XOperator xchild = op.getChild();

        substitute = AlgebraUtil.createXReturnVarQfyCal(nexVariable,
                                                        xchild,
                                                        algebra);
      }
    }

    /**
     * Visit an XSelect operator.
     * <p>
     * 
     * @param op a valid XSelect operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSelect op) throws XQueryException {
      Expression expr = op.getExpression();
      boolean replacedExpr = false;

      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
      }
      super.visit(op);
      if (replacedExpr) {
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Visit an XTag operator.
     * <p>
     * 
     * @param op a valid XTag operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XTag op) throws XQueryException {
      Expression expr = op.getExpression();

      if (!(SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet,
                                        op.getExpressionVariables()))) {
        boolean replacedExpr = replaceVariables(expr);
        assert (replacedExpr);
        op.setExpression(expr);
        op.calculateVariables();
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }

    /**
     * Replace variables in the exp1.
     * <p>
     * 
     * @param exp1 the Expression where the variables will be replaced.
     * @return true if exp was replaced, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean replaceVariables(Expression exp1) throws XQueryException {
      assert (exp1 != null);
      assert (exp1.getExpressionKind() != Expression.ORDER_BY_CLAUSE);
      assert (allVariablesToReplace != null);
      assert (!(allVariablesToReplace.isEmpty()));

      ExprReplaceVarNameVisitor evaluator = new ExprReplaceVarNameVisitor();

      return evaluator.replace(exp1, allVariablesToReplace);
    }
  }

  /**
   * Visitor that removes fndt() from streaming expressions.
   */
  private static class RewriteRemoveExprFnDataVisitor extends
                                               AlgebraPreOrderSubstituteVisitor {
//
// Private data.
//
    /** Have we made any changes to algebra? */
    private boolean isChanged;

    /**
     * Remove from the streaming expressions in the core.
     * <p>
     * 
     * @param xroot the Algebra to work on.
     * <p>
     * @return true if algebra was modified, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean removeExprFnData(XOperator xroot) throws XQueryException {
      assert (xroot != null);
      isChanged = false;
      xroot.accept(this);
      return isChanged;
    }

    /**
     * Visit an XDJoin operator.
     * <p>
     * 
     * @param op a valid XDJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XDJoin op) throws XQueryException {
      // Children are rewritten first. Joins without an expression are skipped.
      super.visit(op);
      Expression expr = op.getExpression();

      if (expr != null) {
        if (isRemoveFnDataRequired(op)) {
          if (removeFnData(expr)) {
            op.setExpression(expr);
            isChanged = true;
          }
        }
      }
    }

    /**
     * Visit an XEvaluate operator.
     * <p>
     * 
     * @param op a valid XEvaluate operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XEvaluate op) throws XQueryException {
      super.visit(op);
      Expression expr = op.getExpression();

      if (isRemoveFnDataRequired(op)) {
        if (removeFnData(expr)) {
          op.setExpression(expr);
          isChanged = true;
        }
      }
    }

    /**
     * Visit an XEvery operator.
     * <p>
     * 
     * @param op a valid XEvery operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XEvery op) throws XQueryException {
      super.visit(op);

      Expression expr = op.getExpression();

      if (isRemoveFnDataRequired(op)) {
        if (removeFnData(expr)) {
          op.setExpression(expr);
          isChanged = true;
        }
      }
    }

    /**
     * Visit an XIf operator.
     * <p>
     * 
     * @param op a valid XIf operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XIf op) throws XQueryException {
      super.visit(op);
      Expression expr = op.getExpression();

      if (isRemoveFnDataRequired(op)) {
        if (removeFnData(expr)) {
          op.setExpression(expr);
          isChanged = true;
        }
      }
    }

    /**
     * Visit an XJoin operator.
     * <p>
     * 
     * @param op a valid XJoin operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XJoin op) throws XQueryException {
      super.visit(op);
      Expression expr = op.getExpression();

      if (expr != null) {
        if (isRemoveFnDataRequired(op)) {
          if (removeFnData(expr)) {
            op.setExpression(expr);
            isChanged = true;
          }
        }
      }
    }

    /**
     * Visit an XSelect operator.
     * <p>
     * 
     * @param op a valid XSelect operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSelect op) throws XQueryException {
      super.visit(op);
      Expression expr = op.getExpression();

      if (isRemoveFnDataRequired(op)) {
        if (removeFnData(expr)) {
          op.setExpression(expr);
          isChanged = true;
        }
      }
    }

    /**
     * Visit an XSome operator.
     * <p>
     * 
     * @param op a valid XSome operator.
     * @exception XQueryException if an error occurs.
     */
    public void visit(XSome op) throws XQueryException {
      super.visit(op);
      Expression expr = op.getExpression();

      if (isRemoveFnDataRequired(op)) {
        if (removeFnData(expr)) {
          op.setExpression(expr);
          isChanged = true;
        }
      }
    }

    /**
     * Remove fn():data() from expr child.
     * <p>
     * 
     * @param expr the Expression to remove fn():data from.
     * @return true if anything was removed, false otherwise.
     * @exception XQueryException if an error occurs.
     */
    private boolean removeFnData(Expression expr) throws XQueryException {
      assert (expr != null);

      ExprRemoveFnDataVisitor rwVisitor = new ExprRemoveFnDataVisitor();

      return rwVisitor.removeFnData(expr);
    }

    /**
     * Check if we need to remove fn:data() from this operator.
     * <p>
     * 
     * @param op input XOperator
     * @return true if fn:data() needs to be removed for this operator.
     */
    private boolean isRemoveFnDataRequired(XOperator op) {
      assert (op != null);

      boolean ret = true;
      SourceInfo si = op.getSourceInfo();

      // An operator without SourceInfo counts as not evaluated by SQL, so its fn:data() calls are
      // removed. Operators evaluated by a SQL source keep them.
      if (si != null) {
        if (si.getSourceId().isSql()) {
          ret = false;
        }
      }
      return ret;
    }
  }

  /**
   * Visitor that removes fndt() from an expression.
   */
  private static class ExprRemoveFnDataVisitor extends ExprAllVisitor {
//
// Private data.
//
    /** Have we removed any fn:data() call? */
    private boolean isChanged;

    /**
     * Remove fn:data() from this Expression.
     * <p>
     * 
     * @param expr the Expression to remove fn:data from.
     * @exception XQueryException if an error occurs.
     * @return true if anything was removed, false otherwise.
     */
    private boolean removeFnData(Expression expr) throws XQueryException {
      assert (expr != null);

      isChanged = false;
      // 1. visit expr.
      expr.accept(this);
      return isChanged;
    }

    /**
     * Visit an AdditiveExpr.
     * <p>
     * 
     * @param fc a valid AdditiveExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(AdditiveExpr fc) throws XQueryException {
      super.visit(fc);
      visitLeftRightHandSideExpression(fc);
    }

    /**
     * Visit a CastExpr.
     * <p>
     * 
     * @param fc a valid CastExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(CastExpr fc) throws XQueryException {
      super.visit(fc);
      visitUnaryExpression(fc);
    }

    /**
     * Visit a ComparisonExpr. Operands of node comparisons are left alone.
     * <p>
     * 
     * @param fc a valid ComparisonExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(ComparisonExpr fc) throws XQueryException {
      // Operands of node comparisons must stay nodes, so only value and general comparisons lose
      // fn:data().
      if (!(fc.isNodeComparison())) {
        visitLeftRightHandSideExpression(fc);
      }
      super.visit(fc);
    }

    /**
     * Visit a FunctionCall. Arguments of fn:boolean() are left alone.
     * <p>
     * 
     * @param fc a valid FunctionCall.
     * @exception XQueryException if an error occurs.
     */
    public void visit(FunctionCall fc) throws XQueryException {
      super.visit(fc);

      // Arguments of fn:boolean() keep fn:data(), because the effective boolean value of a node
      // differs from that of its atomized value. The call's argument list is changed in place.
      if (!(ExprUtil.isFnBoolean(fc)) && fc.hasArguments()) {
        // Convert all fn:data()->$n1 into $n1.
        ExpressionList eList = fc.getArguments();

        for (int i = 0; i < eList.size(); i++) {
          Expression expr = eList.get(i);

          if (ExprUtil.isFnData(expr)) {
            eList.set(i, getArgument((FunctionCall) expr));
            isChanged = true;
          }
        }
      }
    }

    /**
     * Visit a MultiplicativeExpr.
     * <p>
     * 
     * @param fc a valid MultiplicativeExpr.
     * @exception XQueryException if an error occurs.
     */
    public void visit(MultiplicativeExpr fc) throws XQueryException {
      super.visit(fc);
      visitLeftRightHandSideExpression(fc);
    }

    /**
     * Replace fn:data() operands with their arguments.
     * <p>
     * 
     * @param fc Left hand side expression.
     * @exception XQueryException if an error occurs.
     */
    private void visitLeftRightHandSideExpression(LeftRightHandSideExpression fc)
            throws XQueryException {
      assert (fc != null);

      Expression defVarName = fc.getLeftHandSide();
      Expression rightExp = fc.getRightHandSide();

      // Each side is tested and unwrapped on its own, so either one or both may change.
      if (ExprUtil.isFnData(defVarName)) {
        fc.setLeftHandSide(getArgument((FunctionCall) defVarName));
        isChanged = true;
      }
      if (ExprUtil.isFnData(rightExp)) {
        fc.setRightHandSide(getArgument((FunctionCall) rightExp));
        isChanged = true;
      }
    }

    /**
     * Replace an fn:data() operand with its argument.
     * <p>
     * 
     * @param expr the Expression to remove fn:data from.
     * @exception XQueryException if an error occurs.
     */
    private void visitUnaryExpression(UnaryExpression expr)
            throws XQueryException {
      assert (expr != null);
      Expression exprChild = expr.getExpression();

      // The operand of a cast is unwrapped in place.
      if (ExprUtil.isFnData(exprChild)) {
        expr.setExpression(getArgument((FunctionCall) exprChild));
        isChanged = true;
      }
    }

    /**
     * Get the argument from the fndt() call.
     * <p>
     * 
     * @return Expression, the argument of the fndt(arg) call.
     */
    private Expression getArgument(FunctionCall fc) {
      assert (fc != null);
      assert (ExprUtil.isFnData(fc));

      // fn:data() takes one argument, so index 0 is the whole argument being kept.
      Expression ret = fc.getArguments()
                                      .get(0);

      assert (ret != null);
      return ret;
    }
  }
}
