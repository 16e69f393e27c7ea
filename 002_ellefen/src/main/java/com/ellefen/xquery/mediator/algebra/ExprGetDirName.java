/*
 * Reads the single argument of a file collection call: either its directory as literal text or the
 * local name of the variable passed in its place. The expression must already satisfy
 * ExprUtil.isFileCollection. Each static method runs a new visitor over it and returns whatever
 * the function call visit stored, with null meaning the call had no argument.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

public class ExprGetDirName {
    public static String getDirName(Expression expr) throws XQueryException {
        assert expr != null;
        assert ExprUtil.isFileCollection(expr);

        return new ExprGetDirNameVisitor().getDirName(expr);
    }
    
    public static String getVarName(Expression expr) throws XQueryException {
        assert expr != null;
        assert ExprUtil.isFileCollection(expr);

        return new ExprGetVarNameVisitor().getVarName(expr);
    }
    
    private static class ExprGetDirNameVisitor extends ExprAllVisitor {
        private String dirName;
    
        private String getDirName(Expression expr) throws XQueryException {
            assert expr != null;
            assert ExprUtil.isFileCollection(expr);
            
            dirName = null;
    
            expr.accept(this);
    
            return dirName;
        }
        
        /**
         * Does not hand the call to the base visitor, so the argument is read directly instead of
         * walked. If the walk reaches several function calls, the last one visited sets the
         * result.
         */
        public void visit(FunctionCall functionCall) throws XQueryException {
            assert functionCall.isFileCollection();
        
            if (! functionCall.hasArguments()) {
                // Default value
                dirName = null;
            }
            else {
                // The argument must be a Literal; any other kind fails the assertion or, with
                // assertions off, the cast.
                assert functionCall.getArguments().size() == 1;
                // 79: literal expression kind
                assert functionCall.getArguments().get(0).getExpressionKind() == Expression.LITERAL;
                Literal literal = (Literal)functionCall.getArguments().get(0);
                dirName = literal.getCharacters();
            }
        }
     }
    
    private static class ExprGetVarNameVisitor extends ExprAllVisitor {
        private String variable;
    
        private String getVarName(Expression expr) throws XQueryException {
            assert expr != null;
            assert ExprUtil.isFileCollection(expr);
            
            variable = null;
    
            expr.accept(this);
    
            return variable;
        }
        
        /**
         * Mirrors the directory visitor, but expects a variable reference where that one expects a
         * literal; the no-argument case again yields null.
         */
        public void visit(FunctionCall functionCall) throws XQueryException {
            assert functionCall.isFileCollection();
    
            if (! functionCall.hasArguments()) {
                // Default value
                variable = null;
            }
            else {
                assert functionCall.getArguments().size() == 1;
                // 71: variable reference expression kind
                assert functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
                // Only the local part of the variable's name is kept; the rest of the name is not
                // returned.
                VarName varName = (VarName)functionCall.getArguments().get(0);
                variable = varName.getName().getLocalPart();
            }
         }
     }
}
