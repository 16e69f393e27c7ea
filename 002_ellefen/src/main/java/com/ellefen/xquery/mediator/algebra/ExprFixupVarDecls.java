/*
 * Binds every variable reference in a tree to its declaration by local name. A visitor preloads
 * outer declarations from an iterator, adds each declaration met during the walk, and points each
 * VarName at the current entry for its name.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;

public class ExprFixupVarDecls
{
    private ExprFixupVarDecls()
    {
    }
    
    public static void fixupVarDecls(Expression expr, Iterator varDeclIter) throws XQueryException
    {
        assert expr != null;
        assert varDeclIter != null;
        expr.accept(new ExprFixupVarDeclsVisitor(varDeclIter));
    }
    
    private static class ExprFixupVarDeclsVisitor extends ExprAllVisitor
    {
        ExprFixupVarDeclsVisitor(Iterator varDeclIter)
        {
            assert varDeclIter != null;
            while (varDeclIter.hasNext()) {
                VarDecl varDecl = (VarDecl)varDeclIter.next();
                varDecls.put(varDecl.getName().getLocalPart(), varDecl);
            }
        }
        
        /**
         * Registered before super.visit, so the declaration is found while its own parts are
         * walked. Entries are never removed, so reusing a local name anywhere in one walk trips
         * the assertion.
         */
        public void visit(VarDecl varDecl) throws XQueryException
        {
            assert !varDecls.containsKey(varDecl.getName().getLocalPart());
            varDecls.put(varDecl.getName().getLocalPart(), varDecl);
            super.visit(varDecl);
        }
        
        /**
         * An undeclared name trips the assertion; with assertions off, HashMap.get yields null and
         * null is stored.
         */
        public void visit(VarName varName) throws XQueryException
        {
            assert varDecls.containsKey(varName.getName().getLocalPart());
            varName.setVariableDeclaration((VarDecl)varDecls.get(varName.getName().getLocalPart()));
        }
        
        /**
         * Keyed by local part only, so names differing only in namespace share an entry.
         */
        private HashMap varDecls = new HashMap();
    }
}
