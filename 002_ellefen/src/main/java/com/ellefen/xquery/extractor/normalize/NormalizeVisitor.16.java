package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * Visitor that normalizes a query.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	/** If true, if expressions may be kept instead of being rewritten into FLWOR expressions */
	boolean keepIfExpr;

    protected NormalizeVisitorUtil nvu;

    /**
     * Normalize If Expression
     * <ol>
     * <li>If the condition is true/false, inline the then/else expression</li>
     * <li>If both then and else are empty, return an empty expression</li>
     * <li>If the else is empty, create a FLWORExpr where cond return exprThen</li>
     * <li>If the then is empty, create a FLWORExpr where not(cond) return exprElse</li>
	 * <li>If the if expression is kept, normalize its condition to an effective boolean value</li>
	 * <li>Otherwise rewrite it into a sequence of two FLWOR expressions</li>
	 * </ol>
	 */
	private Expression normalizeIfExpr(IfExpr e) throws XQueryException {
        boolean modified = false;
        Expression ifExpr=e.getIfExpression();
        {
            if((ifExpr instanceof Expression)) {
              Expression tmpExpr = (Expression)ifExpr;
              // A literal true or false condition selects its branch directly. The other branch is
              // discarded unevaluated.
              if(tom_is_fun_sym_FnTrue(tmpExpr)) { return e.getThenExpression(); }
              if(tom_is_fun_sym_FnFalse(tmpExpr)) { return e.getElseExpression(); }
            }
          }
        {
            Expression thenExpr=e.getThenExpression();
            Expression elseExpr=e.getElseExpression();
            if((thenExpr instanceof Expression)) {
              if((elseExpr instanceof Expression)) {
                Expression etThen = (Expression)thenExpr;
                Expression etElse = (Expression)elseExpr;
                if((tom_is_fun_sym_EmptyExpr(etThen) && tom_is_fun_sym_EmptyExpr(etElse))) { return tom_make_EmptyExpr(); }
                if(tom_is_fun_sym_EmptyExpr(etElse)) {
                  // The single-item loop over 0 binds a fresh variable that is never read. The
                  // where clause then yields the then branch or the empty sequence, which matches
                  // the empty else.
                  return tom_make_FLWORExpr(tom_cons_list_ExpressionList((VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),ifExpr,null,e.getThenExpression());
                }
                if(tom_is_fun_sym_EmptyExpr(etThen)) {
                  // Same loop with the negated condition, because only the else branch can produce
                  // items.
                  return tom_make_FLWORExpr(tom_cons_list_ExpressionList((VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),tom_make_FnNot(ifExpr),null,e.getElseExpression());
                }
              }
            }
          }
        // Checks if the IfExpression should be kept or not
        if(keepIfExpr(e)) {
            // Normalizes the test expression
        	Expression newCondition = effectiveBoolean(ifExpr, false, false);
            // if a non null expression is returned, the condition was normalized
            if (newCondition != null) {
                modified = true;
                ifExpr = newCondition;
                e.setIfExpression(newCondition);
                // Set XQType to NULL so it forces new computing of XQType
                e.getIfExpression().setXQType(null);
                e.getIfExpression().setTryNormalization(true);
            }
            // Removes useless order by
            Expression toUnordered = nvu.removeOrderBy(ifExpr);
            if(toUnordered != null) {
                modified = true;
                Expression ifExpr1 = toUnordered;
            }

            int exprQuantifier = nvu.exprQuantifier(e);
            if(exprQuantifier==0 || exprQuantifier==1) {
                XQType type = nvu.getExprType(e);
                // A kept if expression whose result is at most one item, and whose type is unknown
                // or non-empty, stays an if. Null tells the caller that nothing changed.
                if(type==null || !type.isEmpty()) { return modified ? e : null; }
            }
        }
        // The rewriting rule is:
        // if(cond) then Ex1 else Ex2 => (for $v1 in 0 where cond return Ex1, for $v2 in 0 where not(cond) return Ex2)
        VarDecl vdThen = (VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0"));
        // Each branch gets its own fresh variable name.
        VarDecl vdElse = (VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0"));
        Expression flworThen = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vdThen,tom_empty_list_ExpressionList()),e.getIfExpression(),null,e.getThenExpression());
        flworThen.setUpdating(e.getThenExpression().isUpdating());
        // The then branch takes the original condition node and the else branch takes a clone, so
        // no node gets two parents. The parent check below relies on each node having exactly one
        // parent.
        Expression flworElse = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vdElse,tom_empty_list_ExpressionList()),tom_make_FnNot(cloneAndMakeUnique(e.getIfExpression())),null,e.getElseExpression());
        flworElse.setUpdating(e.getElseExpression().isUpdating());
        Expression res=tom_make_Expr(tom_cons_list_ExpressionList(flworThen,tom_cons_list_ExpressionList(flworElse,tom_empty_list_ExpressionList())));
        // The sequence counts as updating if either branch is updating.
        res.setUpdating(flworThen.isUpdating() || flworElse.isUpdating());
        if (!$assertionsOff && !CheckParentsVisitor.checkExpression(res)) {
            throw new AssertionError();
        }
        return res;
    }

    /**
     * Whether the given if expression may be kept.
     */
    private boolean keepIfExpr(IfExpr e) {
      return keepIfExpr;
    }

	/**
	 * If the FLWOR iterates over an XML query and returns an XML query over its variable,
	 * moves the iteration into the returned XML query.
	 * @param e the original FLWOR expression
	 * @param doit whether the constructor functions around the returned XML query are pushed into it
	 * @return the return expression of the rewritten FLWOR, or null if it was not rewritten
	 */
	public Expression moveSequenceIntoXMLQuery(Expression e, boolean doit) throws XQueryException {
        if((e instanceof Expression)) {
          if(tom_is_fun_sym_FLWORExpr(e)) {
            ExpressionList variable = tom_get_slot_FLWORExpr_vars(e);
            Expression whereClause = tom_get_slot_FLWORExpr_whereExpr(e);
            tom_get_slot_FLWORExpr_orderby(e);
            Expression returnClause = tom_get_slot_FLWORExpr_returnExpr(e);
            if(tom_is_fun_sym_ExpressionList(variable)) {
              if(!tom_is_empty_ExpressionList_jtExpressionList(variable)) {
                Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(variable);
                ExpressionList otherVars = tom_get_tail_ExpressionList_jtExpressionList(variable);
                if(tom_is_fun_sym_ForVar(firstVar)) {
                  tom_get_slot_ForVar_name(firstVar);
                  Expression expr = tom_get_slot_ForVar_expr(firstVar);
                  if(tom_is_fun_sym_SaXmlQuery(expr)) {
                    Expression subExpression = tom_get_slot_SaXmlQuery_arg1(expr);
                    // Only a FLWOR with exactly one for variable and no where clause is rewritten.
                    if(tom_is_empty_ExpressionList_jtExpressionList(otherVars) && tom_is_fun_sym_NullExpr(whereClause)) {
                      Expression cur=returnClause;
                      // Constructor function wrappers around the return clause are skipped to
                      // reach the XML query.
                      while(NormalizeVisitorUtil.isConstructorFunction(cur)){
                        cur = ((FunctionCall)cur).getArguments().get(0);
                      }
                      if(nvu.isXMLQuery(cur)) {
                        // This cast requires the SaXmlQuery argument to be a FLWOR expression.
                        FLWORExpr innerFlworArg = (FLWORExpr)subExpression;
                        FLWORExpr queryArg = nvu.getXMLQueryArg(cur);

                        // queryArg must declare exactly one variable, so that index 0 below is its
                        // only loop.
                        if(queryArg.getVariables().size()==1){
                          Expression nestedExpr = ((VarDecl)queryArg.getVariables().get(0)).getExpression();
                          // The rewriting is only applicable when the queryArg consists of one for loop on a variable declared in the enclosing query's
                          // for loop (71 is the variable reference kind)
                          if(nestedExpr.getExpressionKind()==71
                                  && ((VarName)nestedExpr).getVariableDeclaration().getParent()==e){
                            if (doit) {
                              // Each constructor function from cur upward is pushed into the
                              // SaXmlQuery. When the next ancestor is also a constructor function,
                              // its first argument is replaced by the pushed result.
                              Expression parent = cur.getParent();
                              while(parent!=null && NormalizeVisitorUtil.isConstructorFunction(parent)) {
                                Expression pt2 = parent.getParent();
                                Expression pushed=nvu.pushInSaXmlQuery((FunctionCall)parent, false);
                                if (!$assertionsOff && pushed == null) {
                                  throw new AssertionError();
                                }
                                // 32 is the function call kind
                                if(pt2.getExpressionKind()==32) {
                                  if (!$assertionsOff && !((FunctionCall)pt2).isConstructorFunction()) {
                                    throw new AssertionError();
                                  }
                                  ((FunctionCall)pt2).getArguments().set(0, pushed);
                                }
                                parent = pt2;
                              }
                              ((FLWORExpr)e).setReturnExpression(cur);
                            }
                            // The new loop iterates over the inner FLWOR's return expression.
                            VarDecl newFor = nvu.newForVar(innerFlworArg.getReturnExpression());

                            // The substitution visitor has to be built here because it reads the
                            // for variable that queryArg declares now. The next step replaces that
                            // variable list.
                            SubstituteVarNameVisitor sv = new SubstituteVarNameVisitor(((VarDecl)queryArg.getVariables().get(0)).createVarName(), newFor.createVarName(), this);

                            queryArg.setVariables(innerFlworArg.getVariables());
                            // Worked example: for $x in SaXmlQuery(for $a in A return R) return
                            // SaXmlQuery(for $y in $x return B) becomes SaXmlQuery(for $a in A
                            // return for $n in R return B), with $y replaced by the fresh $n in B.
                            Expression newExpr = new FLWORExpr(DefaultExpressionList.create(newFor), null, null, sv.substitute(queryArg.getReturnExpression()));
                            queryArg.setReturnExpression(newExpr);

                            queryArg.setXQType(null);
                            // Clear the types so they get recomputed
                            Expression ret = ((FLWORExpr)e).getReturnExpression();
                            while(NormalizeVisitorUtil.isConstructorFunction(ret)){
                              ret.setXQType(null);
                              ret = ((FunctionCall)ret).getArguments().get(0);
                            }
                            ret.setXQType(null);
                            return ((FLWORExpr)e).getReturnExpression();
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Null means the expression was left unchanged.
        return null;
    }

}
