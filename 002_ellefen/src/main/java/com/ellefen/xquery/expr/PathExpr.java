package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a <code>PathExpr</code> expression, a list of steps
 * which may start from the "document root."
 *
 * @see Expression
 */
public class PathExpr extends RequiredExpressionList
{

    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object that is not <i>absolute</i>
     * and has no given list of steps.
     */
    public PathExpr()
    {
        // A relative path with no given steps.
        this(false);
    }

    /**
     * Constructs an object with the given <em>absolute</em>
     * and no given list of steps.
     *
     * @param	absolute whether the expression starts from the "document root."
     */
    public PathExpr(boolean absolute)
    {
        // The steps are left as the base class constructor sets them.
        this.absolute = absolute;
    }

    /**
     * Constructs an object with the given list of {@link Expression}s
     * that is not <i>absolute</i>.
     *
     * @param	steps the list of {@link Expression}s
     */
    public PathExpr(ExpressionList steps)
    {
        this(steps, false);
    }

    /**
     * Constructs an object with the given <em>absolute</em> and <em>steps</em>.
     *
     * @param 	steps the list of steps
     * @param 	absolute whether the expression starts from the "document root."
     */
    public PathExpr(ExpressionList steps, boolean absolute)
    {
        // absolute is assigned directly rather than through setAbsolute; both only store the flag.
        super(steps);
        this.absolute = absolute;
    }

    
    // -----
    // STEPS

    /**
     * Returns the steps for this path expression.
     * 
     * @return	the <i>steps</i>
     */
    public ExpressionList getSteps()
    {
        return (this.getExpressionList());
    }

    /**
     * Sets the steps for this path expression to the given <em>steps</em>.
     * 
     * @param steps the <i>steps</i>
     */
    public void setSteps(ExpressionList steps)
    {
        // Steps are the inherited expression list, so the change is reported through
        // setExpressionList.
        this.setExpressionList(steps);
    }

    /**
     * Returns whether the expression starts from the "document root."
     * 
     * @return true if the expression starts from the "document root"
     * @see	#setAbsolute
     */
    public boolean isAbsolute()
    {
        return (this.absolute);
    }

    /**
     * Sets whether the expression starts from the "document root."
     * 
     * @param absolute whether the expression starts from the "document root."
     * @see	#isAbsolute
     */
    public void setAbsolute(boolean absolute)
    {
        // A primitive flag, so no property change is reported.
        this.absolute = absolute;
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
     * @return	the expression kind of a <code>PathExpr</code>
     */
    public int getExpressionKind()
    {
        return (Expression.PATH_EXPR);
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
        // The absolute flag is copied as is; the steps are cloned through cloneExpressionList with
        // the same context.
        PathExpr pathExpr = new PathExpr(this.getExpressionList().cloneExpressionList(context), this.absolute);
        this.cloneCommonExpressionProperties(context, this, pathExpr);
        
        return (pathExpr);
    }


    // members
    
    private boolean absolute;
    
}
