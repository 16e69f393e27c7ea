/*
 * Walks an expression tree and raises the public flag isScopeSensitive when it meets any computed
 * or direct node constructor, or a built-in, non-input function call whose static type is a node.
 * Each override first calls the superclass visit and then sets the flag, so the flag only ever
 * goes from false to true during a walk. The constructor calls reset, and reset is the only place
 * that clears the flag. User-defined function calls are handed to the subclass through
 * visitUserDefined.
 */
package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.util.XQueryException;

/**
 * <code>AbstractIsScopeSensitiveVisitor</code> is a base class for
 * visitors checking whether an expression is scope sensitive or not.
 */
public abstract class AbstractIsScopeSensitiveVisitor extends AllExpressionVisitor
{

    // --- Internal methods.

    protected AbstractIsScopeSensitiveVisitor()
    {
        super();
        reset();
    }

    /**
     * Call this before reusing one visitor on another expression, because no visit method ever
     * sets the flag back to false.
     */
    protected void reset()
    {
        isScopeSensitive = false;
    }

    // --- Overwriting of visit methods.

    public void visit(CompAttrConstructor expr) throws XQueryException
    {
        // The flag is set after the superclass visit returns; once true, it stays true for the
        // rest of the walk.
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(CompCommentConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(CompDocConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(CompElemConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(CompPIConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(CompTextConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(DirCommentConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(DirElemConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(DirPIConstructor expr) throws XQueryException
    {
        super.visit(expr);
        isScopeSensitive = true;
    }

    public void visit(com.ellefen.xquery.expr.FunctionCall expr)
        throws XQueryException
    {
        super.visit(expr);
        // For a built-in call, both tests must pass: an input function that returns nodes leaves
        // the flag unchanged, while any other built-in whose type is a node sets it.
        if (expr.isBuiltInFunction()) {
            // Input functions return a node but are not scope sensitive.
            if (!expr.isInputFunction()) {
                if (expr.getXQTypeOrNone().isNode()) {
                    isScopeSensitive = true;
                }
            }
        } else {
            visitUserDefined(expr);
        }
    }

    /**
     * Subclasses decide how a user-defined call affects isScopeSensitive; this class never sets
     * the flag for such calls itself.
     */
    protected abstract void visitUserDefined(FunctionCall expr)
        throws XQueryException;

    // --- Instance variables.

    public boolean isScopeSensitive;

}
