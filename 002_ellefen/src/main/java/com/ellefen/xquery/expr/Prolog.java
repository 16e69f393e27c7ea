package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a <code>Prolog</code> expression.
 * 
 * @see Expression
 */
public class Prolog extends OptionalExpressionList
{

    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with a <i>null</i> list of declarations.
     */
    public Prolog()
    {
        // The cast selects the ExpressionList constructor; a prolog with no declarations is
        // allowed.
        this((ExpressionList) null);
    }

    /**
     * Constructs an object for the given list of declarations.
     *
     * @param	declarations the list of declarations
     */
    public Prolog(ExpressionList declarations)
    {
        super(declarations);
    }

    
    // -------------
    // DECLARATIONS

    /**
     * Returns true if this object has at least one declaration.
     * 
     * @return true if this object has at least one declaration
     * @see	#getDeclarations
     */
    public boolean hasDeclarations()
    {
        // False for a null list and for an empty one.
        return (this.hasExpressions());
    }

    /**
     * Returns the list of declarations for this object <em>(possibly null)</em>.
     * 
     * @return the list of declarations for this object <em>(possibly null)</em>
     * @see	#hasDeclarations
     * @see	#setDeclarations
     */
    public ExpressionList getDeclarations()
    {
        return (this.getExpressionList());
    }

    /**
     * Sets the list of declarations for this object.
     * 
     * @param	declarations the list of declarations for this object <em>(possibly null)</em>
     * @see	#getDeclarations
     */
    public void setDeclarations(ExpressionList declarations)
    {
        this.setExpressionList(declarations);
    }

    
    // --------------
    // ACCEPT METHOD

    /**
     * Accept a visitor.
     * 
     * @param	visitor the visitor
     * @throws	XQueryException if the visitor fails
     */
    public void accept(ExpressionVisitor visitor)
            throws XQueryException
    {
        visitor.visit(this);
    }

    
    // ----------------
    // EXPRESSION KIND

    /**
     * Returns the reified type of this expression.
     * 
     * @return	the expression kind of a <code>Prolog</code>
     */
    public int getExpressionKind()
    {
        return (Expression.PROLOG);
    }

    
    // ------------------
    // CLONE EXPRESSION

    /**
     * [<em>high-level method</em>] Clones this expression.
     * Each property of the clone is correctly set without regard to container (parent).
     * 
     * @param	context	the context for clone expression
     * @return	the clone expression
     * @throws	XQueryException if cloning fails
     */
    public Expression _cloneExpression(Expression.CloneContext context)
            throws XQueryException
    {
        // A null and an empty declaration list both give the clone a null list, so an empty list
        // is not carried over.
        ExpressionList cloneExpressionList = (this.hasExpressions())
                ? this.getExpressionList().cloneExpressionList(context)
                : null;
        
        // Passing null is valid because the expression list of this class is optional.
        Prolog prolog = new Prolog(cloneExpressionList);
        this.cloneCommonExpressionProperties(context, this, prolog);
        
        return (prolog);
    }

}
