/*
 * Static helpers for normalization: two of them rewrite a FLWOR expression in place and return
 * true only when they changed it, and the rest inspect an expression's parent or its relation to a
 * clause. Another one picks a variable that can stand in for an fn:root call, returning null when
 * none qualifies. The parent tests return false when the expression has no parent.
 */
package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.typing.XQType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

public class NormalizeUtil {

    /**
     * Removes out all let clauses that are bound to constants unless they are used.
     * 
     * @param expr
     *            (FLWORExpr) in
     * @param dependants
     *            set of strings identifying used dependencies
     */
    public static boolean removeUnusedConstantDecls(FLWORExpr expr, final Set dependants) {
        assert expr != null;
        assert dependants != null;

        boolean hasChanged = false;
        
        // Candidates are collected first and removed in a second pass, so the variable list is not
        // modified while its iterator is still walking it.
        final ArrayList removed = new ArrayList();
        final ExpressionList varDecls = expr.getVariables();
        for (final ExpressionIterator i = varDecls.iterator(); i.hasNext();) {
            final VarDecl varDecl = (VarDecl) i.next();
            if (varDecl.isLet()) {
                final Expression clauseRHS = varDecl.getExpression();
                if (ExprUtil.isLiteralOrSequenceOfLiterals(clauseRHS)) {
                    final String varName = varDecl.getName().getLocalPart();
                    // Dependants are matched by local name only; for example a let $x := 5 is a
                    // candidate when "x" is absent from the set.
                    if (!dependants.contains(varName)) {
                        final boolean inserted = removed.add(varDecl); assert inserted != false;
                    }
                }
            }
        }
        
        if (!removed.isEmpty()) {
            // Make sure that if all bindings are removed that there is at least one bindings left.
            int nrOfBindingsLeft = varDecls.size();
            
            // The loop stops before the last binding would go. With three bindings that are all
            // removable, the first two are removed as the counter drops from 3 to 1, and the third
            // stays so the FLWOR keeps a clause.
            for (final Iterator i = removed.iterator(); i.hasNext() && nrOfBindingsLeft > 1;) {
                final VarDecl varDecl = (VarDecl)i.next();
                final boolean removedOk = varDecls.remove(varDecl); assert removedOk != false;
                nrOfBindingsLeft--;
                hasChanged = true;
            }
        }
        
        // Sanity check
        assert varDecls.isEmpty() == false;
        
        return hasChanged;
    }

    public static boolean isParentPathExpr(Expression expression) {
        assert expression != null;
        final Expression parent = expression.getParent();
        return (parent != null) && (parent.getExpressionKind() == Expression.PATH_EXPR);
    }

    public static boolean isParentExpr(Expression expression) {
        assert expression != null;
        final Expression parent = expression.getParent();
        return (parent != null) && (parent.getExpressionKind() == Expression.EXPR);
    }

    public static boolean isParentIfExpr(Expression expression) {
        assert expression != null;
        final Expression parent = expression.getParent();
        return (parent != null) && (parent.getExpressionKind() == Expression.IF_EXPR);
    }

    public static boolean isParentFilterExpr(Expression expression) {
        assert expression != null;
        final Expression parent = expression.getParent();
        return (parent != null) && (parent.getExpressionKind() == Expression.FILTER_EXPR);
    }

    public static boolean isVariableFromTransformExpr(TransformExpr parent, Expression element) {
        assert parent != null;
        assert element != null;
        assert parent != element;
        return parent.getVariables().indexOf(element) != -1;
    }

    public static VarName getSubstituteFnRoot(FunctionCall fnCall) {
        assert fnCall != null;
        assert fnCall.getBuiltInFunction() == BuiltInFunctions.FN_ROOT;
        assert fnCall.nrOfArguments() == 0 || fnCall.nrOfArguments() == 1;
        
        // The result stays null when fn:root has no argument or the argument is not a self-axis
        // path over a variable.
        VarName varName = null;
        if (fnCall.nrOfArguments() != 0) {
            final Expression argument = fnCall.getArguments().get(0);
            if (ExprUtil.isPathExprWithVarNameSelfAxis(argument)) {
                varName = ExprUtil.getVarName((PathExpr)argument);
                final VarDecl varDecl = varName.getVariableDeclaration();
                // A non-external variable qualifies only if it is bound directly to an fn:doc
                // call; an external one qualifies only if its static type is a node type.
                if (!varDecl.isExternal()) {
                    if (!ExprUtil.isFnDocFunctionCall(varDecl.getExpression())) {
                        varName = null;
                    }
                } else {
                    if (!varName.getXQTypeOrNone().isNode()) {
                        varName = null;
                    }
                }
            }
        }
        return varName;
    }

    public static boolean isExpressionChild(WindowClause windowClause, Expression expression) {
        assert windowClause != null;
        assert expression != null;
        // Compares by identity, so a clone of the window expression gives false.
        return windowClause.getExpression() == expression;
    }

    public static boolean removeUselessNumericPredicate(FLWORExpr expr) {
        assert expr != null;
        
        boolean hasChanged = false;
        
        // Only a FLWOR with exactly one binding and a where clause is examined; any other shape is
        // returned unchanged with false.
        if (expr.getVariables().size() == 1 && expr.hasWhereClause()) {
            // A single binding with a where clause
            final VarDecl varDecl = (VarDecl)expr.getVariables().get(0);
            if (varDecl.isFor() && varDecl.hasPositionalVar()) {
                final VarDecl posVarDecl = varDecl.getPositionalVar();
                final XQType inXQType = varDecl.getExpression().getXQType();
                
                // For this input quantifier a where clause of the form $pos = 1 is removed
                if (inXQType.quantifier() == Quantifier.ONE) {
                    final Expression whereClause = expr.getWhereClause();
                    
                    if (ExprUtil.isComparisonExprEQ(whereClause)) {
                        final ComparisonExpr comparisonExpr = (ComparisonExpr)whereClause;
                        final Expression lhs = comparisonExpr.getLeftHandSide();
                        final Expression rhs = comparisonExpr.getRightHandSide();
                        if (ExprUtil.isIntegerLiteralOne(rhs)) {
                            // The left side must refer to this binding's own positional variable
                            // by declaration identity; the reversed form 1 = $pos is not matched
                            // and stays in place.
                            if (lhs.getExpressionKind() == Expression.VAR_NAME && ((VarName)lhs).getVariableDeclaration() == posVarDecl) {
                                expr.setWhereClause(null);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
        }
        
        return hasChanged;
    }
}
