/*
 * Finds the user-defined function declarations and non-external prolog variable declarations that
 * an expression uses, directly or through the bodies of those declarations. A visitor gathers one
 * expression's direct references. getAllReferencedDecl recurses into each declaration not yet
 * seen, using a shared visited list to stop at cycles, and appends the indirect results without
 * duplicates.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExprGetAllReferencedDecl
{
    /**
     * Direct references only, in first-seen order, without duplicates.
     */
    public static List getAllDirectlyReferencedDecl(Expression expr) throws XQueryException
    {
        assert expr != null;
        return (new ExprGetAllDirectlyReferencedDeclVisitor()).getAllDirectlyReferencedDecl(expr);
    }
    
    /**
     * The assertions require the visited list to hold exactly the result plus expr. Example: A
     * calls B and C, and both read prolog variable $v. The visited list becomes A, B, $v, C and
     * the result is [B, C, $v]; 4 equals 3 + 1.
     */
    public static List getAllReferencedDecl(Expression expr) throws XQueryException
    {
        assert expr != null;
        
        List allReferencedDecl = new ArrayList();
        List result = getAllReferencedDecl(expr, allReferencedDecl);
        assert allReferencedDecl.containsAll(result);
        assert allReferencedDecl.contains(expr);
        assert allReferencedDecl.size() == (result.size() + 1);
        
        return result;
    }
    
    /**
     * expr is marked visited before recursing so that cycles end. Results come out as direct
     * declarations first, then indirect ones not already listed.
     */
    private static List getAllReferencedDecl(Expression expr, List allReferencedDecl) throws XQueryException
    {
        assert expr != null;
        assert allReferencedDecl != null;
        assert !allReferencedDecl.contains(expr);
        
        allReferencedDecl.add(expr);
        
        List directDecl = getAllDirectlyReferencedDecl(expr);
        List indirectDecl = new ArrayList();
        Iterator it = directDecl.iterator();
        while (it.hasNext()) {
            expr = (Expression)it.next();
            if (!allReferencedDecl.contains(expr)) {
                addAll(indirectDecl, getAllReferencedDecl(expr, allReferencedDecl));
            }
        }

        addAll(directDecl, indirectDecl);
        return directDecl;
    }
    
    /**
     * Appends in order and skips entries already present, using List.contains.
     */
    private static void addAll(List allDecl, List decl)
    {
        assert allDecl != null;
        assert decl != null;
        assert allDecl != decl;
        
        Iterator it = decl.iterator();
        while (it.hasNext()) {
            Expression expr = (Expression)it.next();
            if (!allDecl.contains(expr)) {
                allDecl.add(expr);
            }
        }
    }
    
    private static class ExprGetAllDirectlyReferencedDeclVisitor extends AllExpressionVisitor
    {
        private List getAllDirectlyReferencedDecl(Expression expr) throws XQueryException
        {
            assert expr != null;
            this.expression = expr;
            this.allReferencedDecl = new ArrayList();
            expr.accept(this);
            return this.allReferencedDecl;
        }

        public void visit(FunctionCall functionCall) throws XQueryException
        {
            super.visit(functionCall);
            // Only the first declaration of the call is considered. Built-in functions are
            // skipped, and so is a call to the declaration being scanned, so a recursive function
            // does not list itself.
            FunctionDecl functionDecl = functionCall.getFunctionDeclarations()[0];
            if (functionDecl.isUserDefined() &&
                expression != functionDecl &&
                !allReferencedDecl.contains(functionDecl)) {
                allReferencedDecl.add(functionDecl);
            }
        }
        
        public void visit(VarName varName) throws XQueryException
        {
            super.visit(varName);
            VarDecl varDecl = varName.getVariableDeclaration();
            // Only prolog variables with an initializer count; local for/let bindings and external
            // variables are left out.
            if (varDecl.isProlog() && !varDecl.isExternal() && !allReferencedDecl.contains(varDecl)) {
                allReferencedDecl.add(varDecl);
            }
        }
        
        /**
         * The declaration being scanned, used to skip self-calls.
         */
        private Expression expression;
        
        private List allReferencedDecl;
    }
}
