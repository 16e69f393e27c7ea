package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

  StaticContext staticContext = null;
  private boolean GCtoVCOccurred = false;
  protected AllExpressionVisitor setTryNormalizationVisitor = null;
  private NormalizeFlworExpr normalizeFlwor = null;
  private ReducePathExprVisitor reducePathExpr = null;
  private AssignExprId assignExprId = null;
  protected NormalizeVisitorUtil nvu;
  private int neIndent = -1;

  /**
   * Returns false when the expression is used in a boolean context of its
   * parent (predicate, where clause, if condition, satisfies clause), where
   * an empty result behaves like false.
   */
  private boolean isNullSensitiveFnBoolean(Expression expression) throws XQueryException {
    Expression parent = expression.getParent();
    if (parent == null) {
      return true;
    }
    // The kind numbers here are matched as they stand. For kinds 1 and 45 the expression is never
    // null sensitive, and for kind 29 it takes the answer of its parent.
    switch (expression.getParent().getExpressionKind()) {
      case 1:
      case 45:
        return false;
      case 6: // axis step
        // Only a predicate of the step is a boolean context. Any other child of the step, such as
        // the node test, stays null sensitive.
        return !((AxisStep) expression.getParent()).getPredicates().contains(expression);
      case 29:
        return isNullSensitiveFnBoolean(parent);
      case 30: // FLWOR
        // A where clause is a boolean context. The return expression inherits the parent's
        // context, and any other FLWOR part falls through to true.
        if (expression == ((FLWORExpr) parent).getWhereClause()) {
          return false;
        }
        if (expression == ((FLWORExpr) parent).getReturnExpression()) {
          return isNullSensitiveFnBoolean(parent);
        }
        break;
      case 34: // if
        // The if condition is a boolean context. The then and else branches inherit whatever
        // context the if itself is in.
        if (expression == ((IfExpr) parent).getIfExpression()) {
          return false;
        }
        return isNullSensitiveFnBoolean(parent);
      case 56: // quantified
        // Only the satisfies clause is a boolean context. The binding expressions fall through to
        // true.
        if (expression == ((QuantifiedExpr) parent).getSatisfiesExpression()) {
          return false;
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Rewrites a path expression whose steps carry predicates into nested
   * FLWOR expressions, one per step that needs its own variable.
   */
  private Expression normalizePathExprPreds(PathExpr expr)
      throws XQueryException {
    // steps collected since the last FLWOR was built
    ExpressionList steps = tom_empty_list_ExpressionList();

    //save the first flwor.
    FLWORExpr headFLWOR = null;

    // the innermost flwor built so far
    FLWORExpr curFLWOR = null;

    Expression lastReturnExpr = null;

     // saves the predicates in the current step.
    ExpressionList predicates = null;

    // true when the current step is an axis step or the context item
    boolean isPathStep = false;

    boolean needDDO = false;

    nvu.isNode(expr);

    if (expr != null && tom_is_fun_sym_PathExpr(expr)) {
      ExpressionList pathSteps = tom_get_slot_PathExpr_steps(expr);
      int si = 0;
      if (pathSteps != null && tom_is_fun_sym_ExpressionList(pathSteps)) {
        for (ExpressionList rest = pathSteps; !tom_is_empty_ExpressionList_jtExpressionList(rest);
             rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
          Expression e = tom_get_head_ExpressionList_jtExpressionList(rest);
          si++;
          boolean isStepNode = nvu.isNode(e);

          if (e != null) {
            if (tom_is_fun_sym_AxisStep(e)) {
              int axis = tom_get_slot_AxisStep_axis(e);
              Expression nodeTest = tom_get_slot_AxisStep_nodeTest(e);
              ExpressionList predList = tom_get_slot_AxisStep_predicates(e);

              if (predList != null) {
                predicates = predList;
                // The step is rebuilt without its predicates, because they move into the where
                // clause of a new FLWOR. Line and column are kept for error reporting.
                lastReturnExpr = tom_make_AxisStep(axis, nodeTest, null);
                lastReturnExpr.copyLineColumnNumbering(e);
              } else {
                predicates = null;
              }
              isPathStep = true;
            } else if (tom_is_fun_sym_ContextItemExpr(e)) {
              predicates = null;
              isPathStep = true;
            } else if (tom_is_fun_sym_FilterExpr(e)) {
              Expression base = tom_get_slot_FilterExpr_expression(e);
              ExpressionList predList = tom_get_slot_FilterExpr_predicates(e);

              //if this step is node, and it is not the first step, and this filter depends on context
              //then ddo is needed.
              if (needDDO == false && (si <= 1 || !isStepNode
                                    || !this.nvu.dependsOnContext(e, true))) {
                needDDO = false;
              } else {
                needDDO = true;
              }
              predicates = predList;
              lastReturnExpr = base;
              isPathStep = false;
            } else {
              if (needDDO == false && (si <= 1 || !isStepNode))
                needDDO = false;
              else
                needDDO = true;
              predicates = null;
              lastReturnExpr = e;
              isPathStep = false;
            }
          }

          // A step without predicates stays in the path, unless it is neither an
          // axis step nor the context item and is not the first step.
          if (predicates == null && (isPathStep || si <= 1)) {
            steps.add(e);
          } else {
            String name = vng.newVarName();
            if (isPathStep) {
              if (curFLWOR != null) {
                //add the previous return expression
                //to the expressions
                steps.add(0, curFLWOR.getReturnExpression());
              }
              //add the current expression to the
              //expressions
              steps.add(lastReturnExpr);
              // A single step is bound directly rather than wrapped in a one-step path.
              Expression pathExpr = (steps.size() > 1 ? tom_make_PathExpr(steps) : steps.get(0));
              VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(
                  null, name, null), pathExpr);
              // All predicates of the step become one where clause, with the context item replaced
              // by the new for variable.
              Expression where = new SubstituteContextItemVisitor(var, this).substitute(MergePredicates(predicates));
              VarName curName = var.createVarName();
              //create the new flwor
              FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(var,
                  tom_empty_list_ExpressionList()), where, null, curName);
              if (curFLWOR == null) {
                curFLWOR = flwor;
                headFLWOR = curFLWOR;
              } else {
                //connect the last return with the new flwor.
                curFLWOR.setReturnExpression(flwor);
                curFLWOR = flwor;
              }
            } else {
              // Pending plain steps get their own FLWOR first, so the filter base can refer to its
              // variable.
              if (steps.size() != 0) {
                if (curFLWOR != null) {
                  // add the previous return expression
                  // to the expressions
                  steps.add(0, curFLWOR.getReturnExpression());
                }
                Expression pathExpr = (steps.size() > 1 ? tom_make_PathExpr(steps) : steps.get(0));
                VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(null, name, null), pathExpr);
                VarName curName = var.createVarName();
                FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(var,
                    tom_empty_list_ExpressionList()), null, null, curName);
                if (curFLWOR == null) {
                  curFLWOR = flwor;
                  headFLWOR = curFLWOR;
                } else {
                  //connect the last return with the new flwor.
                  curFLWOR.setReturnExpression(flwor);
                  curFLWOR = flwor;
                }
                // The name was used by the FLWOR just built, so the filter variable needs a fresh
                // one.
                name = vng.newVarName();
              }
              //add dist-doc-order
              if (needDDO && this.nvu.isAtomic(lastReturnExpr)) {
                if (!$assertionsOff && headFLWOR == null) throw new AssertionError();
                //wrap what was built so far in a for over dist-doc-order
                FunctionCall afc = FunctionDecl.createFunctionCall(
                    staticContext.getFunction(SqlConstants.QN_DDO),
                    tom_cons_list_ExpressionList(headFLWOR, tom_empty_list_ExpressionList()));
                VarDecl ddoVar = (VarDecl) tom_make_ForVar(tom_make_QName(null,
                    vng.newVarName(), null), afc);
                headFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(ddoVar,
                    tom_empty_list_ExpressionList()), null, null, ddoVar.createVarName());
                curFLWOR = headFLWOR;
                needDDO = false;
              }
              if (curFLWOR != null) {
                // references to the context item now point at the variable
                // returned by the previous flwor
                lastReturnExpr = new SubstituteContextItemVisitor(((VarName) curFLWOR.getReturnExpression())
                    .getVariableDeclaration(), this).substitute(lastReturnExpr);
              }
              VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(
                  null, name, null), lastReturnExpr);
              Expression where;
              if (predicates != null)
                where = new SubstituteContextItemVisitor(var, this).substitute(MergePredicates(predicates));
              else
                where = null;
              VarName curName = var.createVarName();
              FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(
                  tom_cons_list_ExpressionList(var, tom_empty_list_ExpressionList()), where, null, curName);
              if (curFLWOR == null) {
                curFLWOR = flwor;
                headFLWOR = curFLWOR;
              } else {
                curFLWOR.setReturnExpression(flwor);
                curFLWOR = flwor;
              }
            }
            //reset steps
            steps = tom_empty_list_ExpressionList();
          }
        }
      }

      // Trailing steps without predicates become a path from the innermost variable in the last
      // return.
      if (headFLWOR != null && steps.size() > 0) {
        steps.add(0, curFLWOR.getReturnExpression());
        curFLWOR.setReturnExpression(tom_make_PathExpr(steps));
      }

      // The rewrite must leave every parent link consistent.
      if (!$assertionsOff && headFLWOR != null && !CheckParentsVisitor.checkExpression(headFLWOR)) throw new AssertionError();
      if (!$assertionsOff && headFLWOR == null && !CheckParentsVisitor.checkExpression(expr)) throw new AssertionError();

      if (needDDO && headFLWOR != null) {
        return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_DDO),
            tom_cons_list_ExpressionList(headFLWOR, tom_empty_list_ExpressionList()));
      }

      // Null when no step needed a FLWOR, meaning the path is left as it is. Null is also returned
      // for input that is not a path expression.
      return headFLWOR;
    }
    return null;
  }

  private Expression normalizePathExprSteps(PathExpr expr) throws XQueryException {
    if(reducePathExpr == null)
      reducePathExpr = new ReducePathExprVisitor(this);

    // A result of -1 means the path is not reduced, so nothing changes.
    int ret = assignExprId(expr.getSteps().get(0), 1);
    if (ret == -1) {
      return null;
    }

    Expression reducedExpr = reducePathExpr.substitute(expr);
    if (reducePathExpr.getExprChanged() == true) {
      if (!$assertionsOff && reducedExpr == null) throw new AssertionError();
      Expression reducedExpr2 = null;
      // 32: function call
      if (reducedExpr.getExpressionKind() == 32) {
        QName funcCallName = ((FunctionCall)reducedExpr).getName();
        if (funcCallName != null) {
          if (funcCallName.equalsIgnorePrefix(SqlConstants.QN_DDO)) {
            log(neIndent * 2, "+ddo:", reducedExpr);
            reducedExpr2 = evalDistinctDocOrder((FunctionCall)reducedExpr);
          }
        }
      }
      if (reducedExpr2 != null) {
        reducedExpr = reducedExpr2;
      }
      // Node information from the original path carries over to its replacement.
      nvu.copyNodes(expr, reducedExpr);
      return reducedExpr;
    }
    return null;
  }

  /**
   * Normalizes the FLWOR expression, then its where, order by and return
   * clauses. Returns the replacing expression, or null when nothing changed.
   */
  public Expression normalizeFLWORExpression(FLWORExpr expr) throws XQueryException {
    if(normalizeFlwor == null)
      normalizeFlwor = new NormalizeFlworExpr(this);

    // Variable bindings are normalized before the FLWOR itself, so its rewrite sees normalized
    // bindings.
    super.visit(expr.getVariables());

    Expression ret = normalizeFlwor.normalize(expr);

    // 30: FLWOR
    if (ret != null && ret.getExpressionKind() != 30) {
      if (this.nvu.isXMLQuery(ret) && expr.getParent().getExpressionKind() == 70) {
        expr.getParent().getParent().accept(setTryNormalizationVisitor);
      }
      return ret;
    }

    if (ret != null) {
      if (ret != expr) {
        // The new FLWOR is linked into the parent before its clauses are visited, so substitutions
        // made below attach to the tree in use.
        NormalizeVisitorUtil.hookUpInParent(expr.getParent(), expr, ret);
      }
      expr = (FLWORExpr) ret;
    }

    Expression whereClause = expr.getWhereClause();
    if (whereClause != null) {
      // The flag is saved and restored so a where clause reports only its own conversion, not an
      // outer one. If a conversion occurred, the FLWOR counts as changed even when normalize
      // returned null.
      boolean saveGCtoVCOccurredFlag = this.GCtoVCOccurred;
      this.GCtoVCOccurred = false;
      whereClause.accept(this);
      if (this.GCtoVCOccurred == true && ret == null) {
        ret = expr;
      }
      this.GCtoVCOccurred = saveGCtoVCOccurredFlag;

      // A registered substitution replaces the clause just visited. It is reset so that it does
      // not apply to the next clause.
      if(isSubstitutionRegistered() == true) {
        expr.setWhereClause(getSubstituteExpression());
        resetSubstitution();
      }
    }

    OrderByClause orderByClause = expr.getOrderByClause();
    if (orderByClause != null) {
      orderByClause.accept(this);
      if(isSubstitutionRegistered() == true) {
        expr.setOrderByClause((OrderByClause) getSubstituteExpression());
        resetSubstitution();
      }
    }

    expr.getReturnExpression().accept(this);
    if(isSubstitutionRegistered() == true) {
      expr.setReturnExpression(getSubstituteExpression());
      resetSubstitution();
    }

    // The FLWOR is updating exactly when its return expression is.
    expr.setUpdating(expr.getReturnExpression().isUpdating());
    return ret;
  }

  private Expression normalizeComparisonExpr(ComparisonExpr expr) throws XQueryException {
    Expression result = null;

    // Order matters here. Pushing into an XML query is tried first, then into if branches for
    // general and node comparisons only, and then kind-specific normalization.
    result = nvu.pushComparisonInXmlquery(expr);
    if (result != null) {
      return result;
    }

    if (expr.isGeneralComparison() || expr.isNodeComparison()) {
      result = pushComparsisonInIf(expr);
      if (result != null) {
        return result;
      }
    }

    if (expr.isGeneralComparison() || expr.isValueComparison()) {
      return normalizeGeneralOrValueComparisonExpr(expr);
    }

    if (expr.isNodeComparison()) {
      return normalizeNodeComparisonExpr(expr);
    }

    // Every comparison is general, value or node, so this point is never reached.
    if (!$assertionsOff) throw new AssertionError();
    return null;
  }


  /**
   * Pushes a comparison into the branches of an if expression operand:
   * (if (C) then T else E) Op R -> if (C) then T Op R else E Op R,
   * and likewise for an if expression on the right hand side or on both sides.
   */
  private Expression pushComparsisonInIf(ComparisonExpr expr) throws XQueryException {
    if (expr != null) {
      ComparisonExpr match = expr;
      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression ifexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);

          if(tom_is_fun_sym_IfExpr(rhs)) {
            Expression if2 = tom_get_slot_IfExpr_ifExpression(rhs);
            Expression then2 = tom_get_slot_IfExpr_thenExpression(rhs);
            Expression else2 = tom_get_slot_IfExpr_elseExpression(rhs);

            // With ifs on both sides, the result has all four branch pairings. Each original
            // subtree is used once and every further use is a unique clone, so that no node gets
            // two parents.
            return tom_make_IfExpr(if1,
                tom_make_IfExpr(if2,
                    //then
                    tom_make_ComparisonExpr(then1, op, then2),
                    //else
                    tom_make_ComparisonExpr(cloneAndMakeUnique(then1), op, else2)),
                    //else
                    tom_make_IfExpr(cloneAndMakeUnique(if2),
                        tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(then2)),
                        tom_make_ComparisonExpr(cloneAndMakeUnique(else1), op,
                            cloneAndMakeUnique(else2))
                    ));
          }
        }
      }

      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression ifexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);
          // 34: if
          if (ifexpr.getExpressionKind() == 34) {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(then1, op, rhs),
                //else
                tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(rhs)));
          }
          else {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(ifexpr, op, then1),
                //else
                tom_make_ComparisonExpr(cloneAndMakeUnique(ifexpr), op,
                    else1));
          }
        }
      }

      // This point is reached only when the left side is not an if, because that case has already
      // returned.
      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression leftexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression ifexpr = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);
          // 34: if
          if (leftexpr.getExpressionKind() == 34) {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(then1, op, ifexpr),
                //else
                tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(ifexpr)));
          }
          else {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(leftexpr, op, then1),
                //else
                tom_make_ComparisonExpr(cloneAndMakeUnique(leftexpr), op,
                    else1));
          }
        }
      }
      // Null means no operand is an if, so the comparison is left unchanged.
      return null;
    }

    return null;
  }
}
