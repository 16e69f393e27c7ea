/*
 * Finds the type attached to the declaration of a variable in a FLWOR's clause list, matching on
 * local name and checking positional variables as well. Unlike the declaration search, it does not
 * descend into bound expressions, so only the given FLWOR's own clauses are seen. Under assertions
 * a missing declaration fails; otherwise the result is null.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class ExprGetXQTypeVarDecl {
    private ExprGetXQTypeVarDecl() {
    }
    
    public static XQType getXQTypeVarDecl(FLWORExpr expr, String variable) throws XQueryException {
        return new ExprGetXQTypeVarDeclVisitor().getXQTypeVarDecl(expr, variable);
    }
    
    private static class ExprGetXQTypeVarDeclVisitor extends ExprAllVisitor {
        private String variable;
        private XQType xqtype;
    
        private XQType getXQTypeVarDecl(FLWORExpr expr, String variable2) throws XQueryException {
            xqtype = null;
            this.variable = variable2;

            expr.accept(this);

            assert xqtype != null;

            return xqtype;
        }
          
        public void visit(ExpressionList expressionList) throws XQueryException {
            assert xqtype == null;

            int size = expressionList.size();

            // Stops at the first clause whose main or positional name matches.
            for (int i = 0; xqtype == null && i < size; i++) {
                expressionList.get(i).accept(this);
            }
        }

        public void visit(FLWORExpr flworExpr) throws XQueryException {
            assert xqtype == null;

            ExpressionList expressionList = flworExpr.getVariables();
            expressionList.accept(this);
        }

        public void visit(VarDecl varDecl) throws XQueryException {
            assert xqtype == null;

            // Example: in for $x at $i, searching x returns the type from the main declaration,
            // and searching i the one from the positional declaration.
            if (varDecl.getName().getLocalPart().compareTo(this.variable) == 0) {
                xqtype = varDecl.getXQTypeOrNone();
                // getXQTypeOrNone must not yield null here; both branches assert it.
                assert xqtype != null;
            }
            else if (varDecl.hasPositionalVar()) {
                VarDecl positionalVarDecl = varDecl.getPositionalVar();
                
                if (positionalVarDecl.getName().getLocalPart().compareTo(this.variable) == 0) {
                    xqtype = positionalVarDecl.getXQTypeOrNone();
                    assert xqtype != null;
                }
            }
        }
    }
}
