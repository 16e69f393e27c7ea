package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility visitor over a branch of the Expression tree. It 
 * <ul>
 * <li>finds all in-scope VarDecls</li>
 * <li>collects all references to those VarDecls and stores them with the
 *     VarDecl</li>
 * </ul>
 */

public class VarDeclReferencesVisitor extends AllExpressionVisitor {
    // The set of embedded variable declarations
    protected Set inScopeVarDecls = new HashSet();
    /**
     * When false, declarations keep their existing references and every VarName visited is
     * recorded, whatever its scope.
     */
    protected boolean onlyInScopeVariables;

    /**
     * <P>
     * This method has sideeffects!
     * </P>
     * <P>
     * Visiting the subtree rooted at <CODE>expression</CODE> collects all
     * the VarDecl and VarName referencing a VarDecl, while maintaining scope.
     * References to out-of-scope VarDecls are not entered.
     * </P>
     *
     * @param expression The root of the subtree
     */
    public static void collectVarDeclReferences(Expression expression) throws XQueryException
    {
        collectVarDeclReferences(expression, true);
    }

    /**
     * Passing false records every reference, including those to declarations outside the subtree.
     */
    public static void collectVarDeclReferences(Expression expression, boolean onlyInScopeVariables)
                            throws XQueryException
    {
        assert(expression != null);

        // The visitor is fresh for each call, so its scope set starts empty.
        ExpressionVisitor visitor = new VarDeclReferencesVisitor(onlyInScopeVariables);
        expression.accept(visitor);
    }

    protected VarDeclReferencesVisitor() {
        this(true);
    }

    protected VarDeclReferencesVisitor(boolean onlyInScopeVariables) {
        this.onlyInScopeVariables = onlyInScopeVariables;
    }

    public void visit(VarDecl v) throws XQueryException {
        // The declaration joins the scope set only after super.visit returns. VarNames reached
        // during that call are not recorded against it.
        super.visit(v);
        if( onlyInScopeVariables ) {
            // This drops references recorded earlier, including any from outside this subtree.
            v.clearReferences();        // clear list of *current* references
            // update list of *embedded* references
            inScopeVarDecls.add(v);
        }
    }

    public void visit(VarName v) throws XQueryException {
        VarDecl varDecl = v.getVariableDeclaration();
        if( onlyInScopeVariables) {
            // In this class the set only grows. Any declaration seen earlier in the walk counts as
            // in scope.
            if( inScopeVarDecls.contains(varDecl) )
                varDecl.addReference(v);
        }
        else {
            // In this mode every visited VarName must have a declaration, or this call throws
            // NullPointerException.
            varDecl.addReference(v);
        }
        super.visit(v);
    }
}
