/*
 * Rewrites a distinct-document-order call over a normalized argument. When the argument is a
 * single-variable FLWOR whose result is already in key order, it is returned unchanged. Otherwise
 * a helper analyses the argument into sorted parts, a new expression is built from them, and its
 * variables and sort groups are renamed. The helper and the result builder are created once from
 * the same normalizer and reused on every call.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.SortedMap;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

public class NormalizeDistinctDocOrder {
    /**
     * Shared with the helper and the result builder; also supplies the variable name generator and
     * utilities used after the rebuild.
     */
    NormalizeVisitor normalizeVisitor = null;

    DdoArgInfoHelper argInfoHelper = null;

    ResultConstructor resCons = null;

    public NormalizeDistinctDocOrder(NormalizeVisitor normalizeVisitor) {
        super();
        this.normalizeVisitor = normalizeVisitor;
        argInfoHelper = new DdoArgInfoHelper(this.normalizeVisitor);
        resCons = new ResultConstructor(this.normalizeVisitor);
    }

    /**
     * Expects exactly one argument. The parent-link assertions after each step check that
     * rewriting kept the tree consistent.
     */
    public Expression normalizeDdo(FunctionCall functionCall)
            throws XQueryException
    {
        ExpressionList exprList = functionCall.getArguments();
        assert (exprList.size() == 1);
        Expression arg = exprList.get(0);
        if (canOptimize(arg)) {
            // the argument can be returned unchanged
            return arg;
        }
        // hasXMLTypeKey is read right after getArgInfo has analysed this argument. When it is set,
        // the argument is returned as it is and no result is built.
        SortedMap sortedInfos = argInfoHelper.getArgInfo(arg);
        if (argInfoHelper.hasXMLTypeKey) {
            return exprList.get(0);
        }
        final Expression res = resCons.getResult(sortedInfos);
        assert (CheckParentsVisitor.checkExpression(res));
        // Variables in the built result are made unique against a fresh context reset to defaults,
        // using the normalizer's name generator. Sort groups are renamed only after that.
        VariableContext vg = new VariableContext();
        UniqueVariableNameVisitor uvar = new UniqueVariableNameVisitor();
        vg.restoreDefaults();
        uvar.makeUniqueVariables(res, vg, normalizeVisitor.vng);
        assert (CheckParentsVisitor.checkExpression(res));
        normalizeVisitor.nvu.renameSortGroups(res);
        assert (CheckParentsVisitor.checkExpression(res));
        assert (CheckParentsVisitor.checkExpression(res));
        return res;
    }

    private boolean isSaTable(Expression expr) {
        return NormalizeVisitorUtil.isSaTable(expr);
    }

    /**
     * True only for a single-variable FLWOR in one of two shapes. Without order by, the bound
     * value must be typed and be either an SA table or hold zero or one item, and the return must
     * not be typed as empty. With order by, it must sort by exactly one keyval of the bound
     * variable. It must also return an element whose normalization context has that key as its
     * only key, either directly or inside a dummy FLWOR.
     */
    private boolean canOptimize(Expression expr) throws XQueryException {
        if (expr.getExpressionKind() != Expression.FLWOR_EXPR) {
            return false;
        }
        // the FLWOR expression should bind only one variable
        FLWORExpr flwor = (FLWORExpr)expr;
        if (flwor.getVariables().size() != 1) {
            return false;
        }
        QName var = ((VarDecl)flwor.getVariables().get(0)).getName();

        // There should no order by clause
        if (flwor.hasOrderByClause() == false) {
            // This bind expression should be a SA table
            Expression bindVal = ((VarDecl)flwor.getVariables().get(0))
                    .getExpression();
            // A bound value with no type fails both alternatives, so an untyped binding is never
            // optimized.
            if (!((isSaTable(bindVal) && bindVal.getXQType() != null)
                    || (bindVal.getXQType() != null
                            && bindVal.getXQType().getOccurrence() == Quantifier.ZERO_OR_ONE)))
                return false;
            // the return expression should not be a empty row
            return !flwor.getReturnExpression().getXQTypeOrNone().isEmpty();
        }

        // There should be a ORDER BY clause that only sorts by one column
        final OrderByClause orderBy = flwor.getOrderByClause();
        if (orderBy.getOrderSpecList().size() != 1)
            return false;
        // The order by expression should be exactly the key of the table
        OrderSpec spec = (OrderSpec)orderBy.getOrderSpecList().get(0);
        if (spec.getExpression().getExpressionKind() != Expression.FUNCTION_CALL)
            return false;
        FunctionCall fun = (FunctionCall)spec.getExpression();
        if (!fun.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
            return false;
        if (!((VarName)fun.getArguments().get(0)).getName()
                .equalsExpression(var))
            return false;

        // The return expression should be a dummy element
        // whose normalization context is the key
        if (flwor.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
            CompElemConstructor elem = (CompElemConstructor)flwor
                    .getReturnExpression();
            // The element's normalization context is cast to ExprId and must hold exactly one key.
            // The keyval variable is extracted from that key and compared with the bound variable.
            ExprId nc = (ExprId)elem.getNormalizationContext();
            if (nc.getKeys().size() == 1) {
                Expression key = (Expression)nc.getKeys().get(0);
                if (AssignExprId.extractKeyValVarName(key).getName()
                        .equalsExpression(var)) {
                    return true;
                }
            }
        } else if (flwor.getReturnExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
            FLWORExpr inner = (FLWORExpr)flwor.getReturnExpression();
            // A wrapping dummy FLWOR is looked through once, and its own return must be the
            // element constructor, checked the same way as above.
            if (isDummyFlwor(inner)
                    && ((FLWORExpr)flwor.getReturnExpression())
                            .getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
                CompElemConstructor elem = (CompElemConstructor)inner
                        .getReturnExpression();
                ExprId nc = (ExprId)elem.getNormalizationContext();
                if (nc.getKeys().size() == 1) {
                    Expression key = (Expression)nc.getKeys().get(0);
                    if (AssignExprId.extractKeyValVarName(key).getName()
                            .equalsExpression(var)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Recognizes a wrapper FLWOR that binds one variable to the literal "0", filters with
     * fn:exists over a single col or xmlcol call, and returns an element constructor. Any other
     * shape returns false.
     */
    static boolean isDummyFlwor(FLWORExpr expr) {
        // the FLWOR expression should bind only one variable
        if (expr.getVariables().size() != 1)
            return false;
        VarDecl var = (VarDecl)expr.getVariables().get(0);
        if (var.getExpression().getExpressionKind() != Expression.LITERAL)
            return false;
        if (!((Literal)var.getExpression()).getCharacters().equals("0"))
            return false;
        if (expr.getWhereClause() == null
                || expr.getWhereClause().getExpressionKind() != Expression.FUNCTION_CALL
                || ((FunctionCall)expr.getWhereClause()).getBuiltInFunction() != BuiltInFunctions.FN_EXISTS)
            return false;
        FunctionCall fun = (FunctionCall)expr.getWhereClause();

        // Because && binds tighter than ||, the last two tests together reject an argument call
        // named neither col nor xmlcol, while either name passes.
        if (!fun.hasArguments() || fun.getArguments().size() != 1
                || fun.getArguments().get(0).getExpressionKind() != Expression.FUNCTION_CALL
                || !((FunctionCall)fun.getArguments().get(0)).getName()
                        .equalsIgnorePrefix(SqlConstants.QN_COL) &&
                !((FunctionCall)fun.getArguments().get(0)).getName()
                        .equalsIgnorePrefix(SqlConstants.QN_XMLCOL))
            return false;

        if (expr.getReturnExpression().getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR)
            return false;
        return true;
    }

}
