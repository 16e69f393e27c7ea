/*
 * Returns the type recorded on references to a variable found by walking an expression, matching
 * on local name. The result is null when no reference matches.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class ExprGetXQTypeVarName {
    private ExprGetXQTypeVarName() {
    }
    
    public static XQType getXQTypeVarName(Expression expr, String variable) throws XQueryException {
        return new ExprGetXQTypeVarNameVisitor().getXQTypeVarName(expr, variable);
    }
    
    private static class ExprGetXQTypeVarNameVisitor extends ExprAllVisitor {
        private String variable;
        private XQType xqtype;
    
        private XQType getXQTypeVarName(Expression expr, String variable2) throws XQueryException {
            xqtype = null;
            this.variable = variable2;
            
            expr.accept(this);
            
            return xqtype;
        }
            
        public void visit(VarName varName) throws XQueryException {
            if (varName.getName().getLocalPart().compareTo(this.variable) == 0) {
                // Every matching reference must carry an equal type; with assertions off, the last
                // one visited wins.
                assert xqtype == null || xqtype.equals(varName.getXQType());
                this.xqtype = varName.getXQType();
                assert xqtype != null;
            }
        }
    }
}
