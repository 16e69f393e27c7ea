/*
 * Searches a FLWOR expression for the declaration that binds a variable, comparing local names
 * only, and returns it or null. The search walks the clause list in order and stops at the first
 * match. It descends into each non-matching clause's bound expression, so nested FLWORs there are
 * searched too. Other parts of a FLWOR are not visited by this override.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;

public class ExprGetVarDecl {
    private ExprGetVarDecl() {
    }
    
    public static VarDecl getVarDecl(FLWORExpr flworExpr, String variable) throws XQueryException {
        return new ExprGetVarDeclVisitor().getVarDecl(flworExpr, variable);
    }
    
    private static class ExprGetVarDeclVisitor extends ExprAllVisitor {
        private String variable;
        private VarDecl varDecl;
    
        private VarDecl getVarDecl(FLWORExpr flworExpr, String variable2) throws XQueryException {
            assert variable2 != null;

            this.variable = variable2;
            varDecl = null;

            flworExpr.accept(this);

            return varDecl;
        }
        
        public void visit(ExpressionList expressionList) throws XQueryException {
            assert varDecl == null;

            int size = expressionList.size();

            // The varDecl check ends the loop at the first match, which keeps the assertion at the
            // top of each visit true.
            for (int i = 0; varDecl == null && i < size; i++) {
                expressionList.get(i).accept(this);
            }
        }

        public void visit(FLWORExpr flworExpr) throws XQueryException {
            assert varDecl == null;

            ExpressionList expressionList = flworExpr.getVariables();
            expressionList.accept(this);
        }

        public void visit(VarDecl varDecl2) throws XQueryException {
            assert varDecl == null;

            if (isVarDecl(varDecl2)) {
                varDecl = varDecl2;
                return;
            }

            // A positional variable is checked after the main one: searching i in for $x at $i
            // returns the positional declaration.
            if (varDecl2.hasPositionalVar()) {
                VarDecl positionalVarDecl2 = varDecl2.getPositionalVar();

                if (isVarDecl(positionalVarDecl2)) {
                    varDecl = positionalVarDecl2;
                    return;
                }
            }

            // Only reached when neither name matched; searching the bound expression lets clauses
            // nested inside it be found.
            varDecl2.getExpression().accept(this);
        }
        
        private boolean isVarDecl(VarDecl varDecl) {
            if (varDecl.getName().getLocalPart().compareTo(this.variable) == 0) {
                return true;
            }
            
            return false;
        }
     }
}
