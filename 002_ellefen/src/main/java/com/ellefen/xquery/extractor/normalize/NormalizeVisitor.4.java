package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * Normalization visitor.
 */
public class NormalizeVisitor  extends TomBaseSubstitutionVisitor {

    /**
     * util class with helper functions
     */
    protected NormalizeVisitorUtil nvu;

    /**
     * Indicates whether this is an updating query
     */
    protected boolean isUpdatingQuery;

    /** A possible switch to enable normalization on sub expressions of an expression that was normalized */
    private boolean localNormalizeOptimization;

    private AssignExprId assignExprId =null;

    /** Used to identify (log) nested expressions */
    private int neIndent =-1, neCnt =0, exprChangedCnt =0;

    /**
     * The main normalization function for normalization of an Expression.
     * The sub expressions are visited before the expression itself is normalized.
     * @param expr The expression to normalize
     *
     * @exception XQueryException if an error occurs
     */
    public void normalizeExpression (Expression expr) throws XQueryException {
        assert (NormalizeVisitorUtil.isExprWithNormRules(expr));
        if (expr.isUpdating()) {
            isUpdatingQuery =true;
        }

        // An expression whose flag was cleared earlier is skipped entirely. Its sub expressions
        // are not visited either.
        if (!expr.getTryNormalization()) return;
        assert CheckParentsVisitor.checkExpression(expr);

        long start =0, now, threshold;
        // journalSize records the change count on entry. Comparing it at the end tells whether any
        // nested normalization changed something, even when this expression itself was left alone.
        int myId =neCnt++, journalSize =exprChangedCnt;
        neIndent++;
        log(neIndent *2,">" +myId +":",expr);

        // The flag is cleared before the sub expressions are visited, so nothing reached during
        // this visit normalizes this expression again. Rewrite rules set it back to true to ask
        // for another pass over the result.
        expr.setTryNormalization(false);
        // The old expression, its parent and its type are taken before any rewrite, because
        // exprWasNormalized needs the state from before the replacement.
        Expression exprOld =expr,
            parentExpr =expr.getParent();
        XQType exprType =nvu.getExprType(exprOld);
        Expression exprRefNew =null;

        switch (expr.getExpressionKind()) {
        case 0 : {  // additive expression
            AdditiveExpr exprTemp =(AdditiveExpr) expr;
            super.visit(exprTemp);
            // Left/right normalization runs first, and the additive rules then work on its result
            // when there is one. If the additive rules return null, the left/right result stands,
            // and that can also be null.
            Expression lr =normalizeLRExpr(exprTemp, false);
            Expression n =lr ==null ?normalizeAdditiveExpr(exprTemp)
                :normalizeAdditiveExpr((AdditiveExpr) lr);
            exprRefNew =n !=null ?n :lr;
            break;
        } case 1 : {  // and expression
            AndExpr exprTemp =(AndExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeAndExpr(exprTemp);
            break;
        } case 9 : {  // cast expression
            CastExpr exprTemp =(CastExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCastExpr(exprTemp);
            break;
        } case 12 : {  // computed attribute constructor
            CompAttrConstructor exprTemp =(CompAttrConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompAttrConstructor(exprTemp);
            break;
        } case 13 : {  // computed comment constructor
            CompCommentConstructor exprTemp =(CompCommentConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompXmlComment(exprTemp);
            break;
        } case 14 : {  // computed document constructor
            CompDocConstructor exprTemp =(CompDocConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompDocConstructor(exprTemp);
            break;
        } case 15 : {  // computed element constructor
            CompElemConstructor exprTemp =(CompElemConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompElemConstructor(exprTemp);
            break;
        } case 16 : {  // computed text constructor
            CompTextConstructor exprTemp =(CompTextConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompTextConstructor(exprTemp);
            break;
        } case 17 : {  // computed processing instruction constructor
            CompPIConstructor exprTemp =(CompPIConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompXmlPI(exprTemp);
            break;
        } case 18 : {  // comparison expression
            ComparisonExpr exprTemp =(ComparisonExpr) expr;
            super.visit(exprTemp);
            Expression n;
            // Node comparisons skip left/right normalization. General comparisons pass true to it,
            // value comparisons pass false.
            exprRefNew =exprTemp.isNodeComparison() ? null
                                                    : normalizeLRExpr(exprTemp, exprTemp.isGeneralComparison());
            n =exprRefNew ==null
                ?normalizeComparisonExpr(exprTemp)
                :normalizeComparisonExpr((ComparisonExpr) exprRefNew);
            exprRefNew =n !=null ?n :exprRefNew;
            break;
        } case 24 : {  // direct comment constructor
            DirCommentConstructor exprTemp =(DirCommentConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeXmlComment(exprTemp);
            break;
        } case 25 : {  // direct element constructor
            DirElemConstructor exprTemp =(DirElemConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeDirElemConstructor(exprTemp);
            break;
        } case 26 : {  // direct processing instruction constructor
            DirPIConstructor exprTemp =(DirPIConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeXmlPI(exprTemp);
            break;
        } case 29 : {  // expression sequence
            Expr exprTemp =(Expr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeExpr(exprTemp);
            break;
        } case 30 : {  // FLWOR expression
            FLWORExpr exprTemp =(FLWORExpr) expr;
            // Unlike the other kinds, the sub expressions of a FLWOR are not visited here before
            // it is normalized.
            exprRefNew =normalizeFLWORExpression(exprTemp);
            break;
        } case 31 : {  // filter expression
            FilterExpr exprTemp =(FilterExpr) expr;
            super.visit(exprTemp);
            //a filter expression inside a path expression is left to the path expression
            if (exprTemp.getParent() !=null
                    && exprTemp.getParent().getExpressionKind() ==53) {
                // This is left to the enclosing path expression, whose predicate normalization
                // handles the filter. The return skips the logging and bookkeeping below.
                return;
            }
            // The filter is wrapped in a one-step path expression so that the path predicate rules
            // apply to it. That rewrite is expected always to produce a result.
            exprRefNew =normalizePathExprPreds((PathExpr) tom_make_PathExpr(tom_cons_list_ExpressionList(exprTemp,
                    tom_empty_list_ExpressionList())));
            assert exprRefNew !=null;
            break;
        } case 32 : {  // function call
            FunctionCall exprTemp =(FunctionCall) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeFunctionCall(exprTemp);
            break;
        } case 34 : {  // if expression
            IfExpr exprTemp =(IfExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeIfExpr(exprTemp);
            break;
        } case 37 : {  // intersect/except expression
            IntersectExceptExpr exprTemp =(IntersectExceptExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeIntersectExceptExpr(exprTemp);
            break;
        } case 39 : {  // main module
            MainModule exprTemp =(MainModule) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeMainModule(exprTemp);
            break;
        } case 42 : {  // multiplicative expression
            MultiplicativeExpr exprTemp =(MultiplicativeExpr) expr;
            super.visit(exprTemp);
            Expression lr =normalizeLRExpr(exprTemp, false);
            Expression n =lr ==null ?normalizeMultiplicativeExpr(exprTemp)
                :normalizeMultiplicativeExpr((MultiplicativeExpr) lr);
            exprRefNew =n !=null ?n :lr;
            break;
        } case 45 : {  // or expression
            OrExpr exprTemp =(OrExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeOrExpr(exprTemp);
            break;
        } case 53 : {  // path expression
            PathExpr exprTemp =(PathExpr) expr;
            super.visit(exprTemp);

            Expression pathPred =normalizePathExprPreds(exprTemp);
            // Step normalization runs only when predicate normalization returned nothing, so at
            // most one of the two applies in a visit.
            exprRefNew =pathPred !=null ?pathPred :normalizePathExprSteps(exprTemp);
            break;
        } case 56 : {  // quantified expression
            QuantifiedExpr exprTemp =(QuantifiedExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeQuantifiedExpression(exprTemp);
            break;
        } case 64 : {  // treat expression
            TreatExpr exprTemp =(TreatExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeTreatExpr(exprTemp);
            break;
        } case 66 : {  // unary expression
            UnaryExpr exprTemp =(UnaryExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeUnaryExpr(exprTemp);
            break;
        } case 67 : {  // union expression
            UnionExpr exprTemp =(UnionExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeUnionExpr(exprTemp);
            break;
        } default:
            assert (false);
        }

        // With start, now and threshold all 0, the elapsed time test is 0 > 0, so the timing
        // suffix never appears in the log lines.
        now =0; threshold =0;
        if (exprRefNew !=null) {
            assert CheckParentsVisitor.checkExpression(exprRefNew);

            exprChangedCnt++;
            log(neIndent *2,
                "<"+myId +
                ((now -start >threshold) 
                        ? "("+new Long(now -start).toString() + "ms)" : "")+":",
                exprRefNew);
            neIndent--;
            exprWasNormalized(parentExpr,exprOld,exprType,exprRefNew );
            exprChanged =true;

            // When enabled, the replacement is visited again at once, instead of waiting for a
            // later pass.
            if (localNormalizeOptimization) {
                exprRefNew.accept(this);
            }
            return;
        } else {
            // An unchanged updating expression marks its parent as updating. A replaced one is
            // left to exprWasNormalized.
            if (parentExpr !=null && expr.isUpdating()) {
                parentExpr.setUpdating(true);
                isUpdatingQuery =true;
            }
            if (journalSize <exprChangedCnt) {
                log(neIndent *2,
                    "<"+myId +
                    ((now -start >threshold) 
                            ? "("+new Long(now -start).toString() + "ms)" : "")+
                    "=" +
                    expr);
                neIndent--;
            } else {
                // After nested changes the flag keeps whatever the rewrites below set. Only a
                // fully unchanged subtree is marked not to be tried again.
                expr.setTryNormalization(false);
                log(neIndent *2,
                    "<"+myId +
                    ((now -start >threshold) 
                            ? "("+new Long(now -start).toString() + "ms)" : "")+
                    "=not changed");
                neIndent--;
            }
        }
        assert (neIndent >=-1);
    }

    /**
     * Normalizes a quantified expression.
     *   every: rewritten into not(some ... satisfies not(...))
     *   some ... satisfies false() returns false()
     *   the satisfies clause is replaced by its effective boolean value
     *   nested some expressions in the satisfies clause are flattened
     *   a FLWOR in-expression without let clauses: its for variables are moved into the
     *   quantified expression and its where clause is and-ed to the satisfies clause
     *   a sequence in-expression is expanded into an or of quantified expressions, an empty one returns false()
     *   a single valued in-expression is substituted into the satisfies clause
     */
    private Expression normalizeQuantifiedExpression(QuantifiedExpr exprTemp) throws XQueryException {
        int qt =exprTemp.getType();
        ExpressionList al =exprTemp.getVariables();
        Expression e =exprTemp.getSatisfiesExpression(),
        exprNew =null;

        //every: not(some ... satisfies not(...))
        if (qt ==1601) {
            // every $x in E satisfies P becomes not(some $x in E satisfies not(P)). The inner some
            // is flagged so the some rules run on it next.
            exprTemp.setType(1600);
            exprTemp.setSatisfiesExpression(tom_make_FnNot(e));
            exprTemp.setTryNormalization(true);
            exprNew =tom_make_FnNot(exprTemp);
            assert (CheckParentsVisitor.checkExpression(exprNew));
            return exprNew;
        } 
        assert (qt ==1600);

        //rewrite xmlquery nested in some-expression into FLWOR-exists() expressions
        exprNew =nvu.rewriteSomeXmlqueryIntoExistsFLWOR(exprTemp);
        if (exprNew !=null) return exprNew;

        //some constant false returns constant false
        if (e !=null && tom_is_fun_sym_FnFalse(e)) {
            return e;
        }

        // A satisfies clause that changes under effective boolean value is replaced, and this
        // expression is returned for another pass before the other rules are tried.
        exprNew =effectiveBoolean(e,false,false);
        if (exprNew !=null) {
            exprTemp.setSatisfiesExpression(exprNew);
            exprTemp.setTryNormalization(true);
            return exprTemp;
        } 

        //some flatten QuantifiedExpr(SOME, vars1, QuantifiedExpr(SOME,vars2, B)) -> QuantifiedExpr(SOME, vars1+vars2,B)
        if (e !=null && tom_is_fun_sym_QuantifiedExpr(e)) {
            int innerType =tom_get_slot_QuantifiedExpr_type(e);
            ExpressionList innerVars =tom_get_slot_QuantifiedExpr_variables(e);
            Expression innerSatisfies =tom_get_slot_QuantifiedExpr_satisfiesExpression(e);
            // Only a nested some is merged. The outer variables come first in the list, so inner
            // bindings can still refer to them.
            if (innerType ==1600) {
                al.addAll(innerVars);
                exprTemp.setSatisfiesExpression(innerSatisfies);
                exprTemp.setTryNormalization(true);
                return exprTemp;
            }
        }

        //rl collects the variables of the rewritten expression once a variable was rewritten,
        //al2 the variables seen before that
        ExpressionList rl =null, al2 =new DefaultExpressionList();

        ExpressionListIterator vi =al.listIterator();
        while (vi.hasNext()) {
            boolean isFlwor =false;
            VarDecl vd =(VarDecl) vi.next();
            Expression expr2 =vd.getExpression();

            esac: {
                if (expr2 !=null) {
                    if (tom_is_fun_sym_FLWORExpr(expr2)) {
                        ExpressionList flworVars =tom_get_slot_FLWORExpr_vars(expr2);
                        Expression whereExpr =tom_get_slot_FLWORExpr_whereExpr(expr2);
                        Expression returnExpr =tom_get_slot_FLWORExpr_returnExpr(expr2);
                        if (tom_is_fun_sym_ExpressionList(flworVars)) {
                            isFlwor =true;
                            boolean hasLetVar =false;
                            if (flworVars !=null) {
                                for (ExpressionList li =flworVars; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                    if (tom_is_fun_sym_LetVar(tom_get_head_ExpressionList_jtExpressionList(li))) {
                                        hasLetVar =true;
                                        break;
                                    }
                                }
                            }
                            // A FLWOR with any let clause is not merged. Its declaration is kept
                            // as it is.
                            if (!hasLetVar) {
                                if (rl ==null) {
                                    rl =new DefaultExpressionList();

                                    if (al2.size() !=0) rl =al2;
                                }
                                //set vars to for variables
                                if (flworVars !=null) {
                                    // The FLWOR's for variables go into rl ahead of vd, so vd's
                                    // new expression, the former return clause, can still refer to
                                    // them.
                                    for (ExpressionList li =flworVars; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                        Expression e1 =tom_get_head_ExpressionList_jtExpressionList(li);
                                        if (tom_is_fun_sym_ForVar(e1)) {
                                            ((VarDecl) e1).setType(2303);
                                            rl.add(e1);
                                        }
                                    }
                                }
                                vd.setExpression(returnExpr);
                                // The type is cleared because the bound expression changed.
                                vd.setXQType(null);
                                rl.add(vd);

                                //where clause becomes an and expression in the satisfies clause
                                if (whereExpr !=null) {
                                    // The where clause must hold for the same bindings, so it is
                                    // and-ed with the satisfies clause.
                                    e =tom_make_AndExpr(e, whereExpr);
                                    exprTemp.setSatisfiesExpression(e);
                                    exprTemp.setTryNormalization(true);
                                }
                            } else if (rl !=null) {
                                rl.add(vd);    //save this variable since possible dependencies may exist
                            }
                        }
                    }
                    if (tom_is_fun_sym_Expr(expr2)) {
                        ExpressionList seq =tom_get_slot_Expr_sequence(expr2);
                        if (seq.size() ==0) {
                            // A some expression over an empty sequence is always false.
                            return tom_make_FnFalse();
                        }
                        //one quantified expression per sequence item, combined with or
                        Expression orExpr =null;
                        // newVars lists the declarations before vd, then vd, then the ones after
                        // it. varIndex is vd's position in that list. For example, $a, $b in (1,
                        // 2), $c gives varIndex 1. That becomes some $a, $b in 1, $c satisfies P
                        // or some $a, $b in 2, $c satisfies P.
                        ExpressionList newVars =new DefaultExpressionList();
                        if (rl !=null) {
                            newVars.addAll(rl);
                        } else if (al2.size() >0) {
                            newVars.addAll(al2);
                        }
                        newVars.add(vd);
                        int varIndex =newVars.size() -1;
                        if (vi.nextIndex() < al.size()) {
                            ExpressionListIterator li =al.listIterator(vi.nextIndex());
                            while (li.hasNext()) {
                                newVars.add((VarDecl) li.next());
                            }
                        }
                        if (seq !=null) {
                            for (ExpressionList li =seq; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                Expression item =tom_get_head_ExpressionList_jtExpressionList(li);
                                if (orExpr ==null) {
                                    // The first item reuses vd, newVars and e as they are. Every
                                    // later item works on clones, with the declaration at varIndex
                                    // rebound, so no node is shared between branches.
                                    vd.setExpression(item);
                                    orExpr =tom_make_QuantifiedExpr(1600, newVars, e);
                                    nvu.clearXQType(vd);
                                    e.setTryNormalization(true);
                                } else {
                                    QuantifiedExpr quantCopy =(QuantifiedExpr) tom_make_QuantifiedExpr(1600,
                                            cloneExpressionList(newVars),
                                            cloneExpression(e));
                                    ((VarDecl) quantCopy.getVariables().get(varIndex)).setExpression(item);
                                    nvu.clearXQType((VarDecl) quantCopy.getVariables().get(varIndex));
                                    quantCopy.getSatisfiesExpression().setTryNormalization(true);
                                    orExpr =tom_make_OrExpr(orExpr, quantCopy);
                                }
                            }
                        }
                        VariableContext context =new VariableContext();
                        context.restoreDefaults();
                        // The cloned branches declare the same variable names, so all variables
                        // are renamed to be unique before the or expression is returned.
                        new UniqueVariableNameVisitor().makeUniqueVariables(orExpr, context, vng);
                        return orExpr;
                    }
                    if (!isFlwor) {
                        int qc =nvu.exprQuantifier(expr2);
                        //variable in expression has to be atomic constant, a variable reference or a singleton sequence
                        if ((qc ==0 || qc ==1) &&
                                (nvu.isAtomic(expr2) || assignExprId(expr2,1) ==1)) {
                            // Table expressions and xmlquery expressions are never substituted.
                            // Their declaration is kept.
                            if (!NormalizeVisitorUtil.isSaTable(expr2) && !nvu.isXMLQuery(expr2)) {
                                SubstituteVarNameVisitor aSubst =new SubstituteVarNameVisitor(vd.createVarName(),
                                        expr2, this);
                                e =aSubst.substitute(e);
                                if (aSubst.getSubstCounter() !=0) exprTemp.setTryNormalization(true);

                                // If the whole satisfies clause became expr2 itself, it is cloned
                                // so that one node does not sit under two parents.
                                if (e ==expr2)
                                    e =cloneAndMakeUnique(e);

                                // For quantifier result 1, fn:exists over the bound expression is
                                // and-ed to the condition, unless the predicate already contains
                                // such a call.
                                if (qc ==1) {
                                    //insert fn:exists(var)
                                    Expression parent =expr2.getParent();
                                    FunctionCall andFnExists =(FunctionCall) tom_make_FnExists(expr2);
                                    if (!predIncludesFnExistsOnCol(e,andFnExists)) {
                                        e =tom_make_AndExpr(e, cloneAndMakeUnique(andFnExists));
                                    }
                                    // expr2's parent is put back to what it was before the
                                    // fn:exists node was built around it.
                                    expr2.setParent(parent);
                                }

                                //after pushing the expression we substitute it in all other variable declarations
                                if (vi.nextIndex() < al.size()) {
                                    ExpressionListIterator li =al.listIterator(vi.nextIndex());
                                    while (li.hasNext()) {
                                        VarDecl vd2 =(VarDecl) li.next();
                                        int vsc =aSubst.getSubstCounter();
                                        aSubst.substitute(vd2);
                                        if (aSubst.getSubstCounter() !=vsc) exprTemp.setTryNormalization(true);
                                    }
                                }
                                if (rl ==null) {
                                    rl =new DefaultExpressionList();

                                    // vd is not added to rl, which drops the substituted variable.
                                    // Creating rl here makes the remaining declarations be
                                    // collected in it.
                                    if (al2.size() !=0) rl =al2;
                                }
                                break esac;
                            }
                        }
                        // A declaration that was not substituted is kept once rewriting has begun.
                        if (rl !=null) rl.add(vd);    //save this variable
                    }
                }
            }
            if (rl ==null) {
                al2.add(vd);
            }
        }

        if (rl !=null) {
            // Every variable was substituted away, so only the condition is left. Its effective
            // boolean value is returned, or the condition itself when that gives nothing new.
            if (rl.size() ==0) {
                assert (CheckParentsVisitor.checkExpression(e));
                exprNew =effectiveBoolean(e,false,isNullSensitiveFnBoolean(exprTemp));
                return exprNew !=null ?exprNew :e;
            }
            exprTemp.setVariables(rl);
            exprTemp.setSatisfiesExpression(e);
            exprTemp.setTryNormalization(true);
            assert (CheckParentsVisitor.checkExpression(exprTemp));

            // The xmlquery rewrite is tried again, because the variables and condition now have a
            // new shape.
            exprNew =nvu.rewriteSomeXmlqueryIntoExistsFLWOR(exprTemp);
            if (exprNew !=null) return exprNew;

            return exprTemp;
        }

        // null means the expression was not changed.
        return null;
    }
}
