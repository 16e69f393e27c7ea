/*
 * Reads the one argument of an fn:doc call: either the document name given as a literal or the
 * local name of the variable passed instead. Unlike the file collection reader there is no
 * default. The call must carry exactly one argument, and under assertions both lookups refuse to
 * return null. Each static method builds a new visitor, so no result leaks between calls.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

public class ExprGetDocName {
    public static String getDocName(Expression expr) throws XQueryException {
        assert expr != null;
        assert ExprUtil.isFnDoc(expr);

        return new ExprGetDocNameVisitor().getDocName(expr);
    }
    
    public static String getVarName(Expression expr) throws XQueryException {
        assert expr != null;
        assert ExprUtil.isFnDoc(expr);

        return new ExprGetVarNameVisitor().getVarName(expr);
    }
    
    private static class ExprGetDocNameVisitor extends ExprAllVisitor {
        private String docName;
    
        private String getDocName(Expression expr) throws XQueryException {
            assert expr != null;
            assert ExprUtil.isFnDoc(expr);
            
            docName = null;
    
            expr.accept(this);
    
            // Fails if the walk never reached an fn:doc call, since only the function call visit
            // assigns the name.
            assert docName != null;
    
            return docName;
        }
        
        /**
         * Reads the argument without passing the call on to the base visitor; a later fn:doc call
         * in the same walk would overwrite the earlier result.
         */
        public void visit(FunctionCall functionCall) throws XQueryException {
            // 50106: fn:doc
            assert functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOC;
        
            assert functionCall.getArguments().size() == 1;
            // 79: literal expression kind
            assert functionCall.getArguments().get(0).getExpressionKind() == Expression.LITERAL;
            Literal literal = (Literal)functionCall.getArguments().get(0);
            docName = literal.getCharacters();
        }
     }
    
    private static class ExprGetVarNameVisitor extends ExprAllVisitor {
        private String variable;
    
        private String getVarName(Expression expr) throws XQueryException {
            assert expr != null;
            assert ExprUtil.isFnDoc(expr);
            
            variable = null;
    
            expr.accept(this);
    
            assert variable != null;
    
            return variable;
        }
        
        public void visit(FunctionCall functionCall) throws XQueryException {
            // 50106: fn:doc
            assert functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOC;
        
            // The argument must be a variable reference; with assertions off, a literal here fails
            // at the cast.
            assert functionCall.getArguments().size() == 1;
            // 71: variable reference expression kind
            assert functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
            VarName varName = (VarName)functionCall.getArguments().get(0);
            variable = varName.getName().getLocalPart();
         }
     }
}
