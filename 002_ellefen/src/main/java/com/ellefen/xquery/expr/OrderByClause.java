package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an <code>OrderByClause</code> expression.
 * 
 * @see Expression
 */
public class OrderByClause extends RequiredExpressionList
{

    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object without a given order spec list.
     * The object is <em>not</em> {@link #isStable}.
     */
    public OrderByClause()
    {
        // The default is not stable, so equal ordering keys need not keep their relative order.
        this(false);
    }

    /**
     * Constructs an object without a given order spec list.
     * 
     * @param	stable indicates whether the order by expression retains
     *		the relative order of equal ordering keys 
     */
    public OrderByClause(boolean stable)
    {
        // No order spec list is given here; the list is left as the base class constructor sets
        // it.
        this.setStable(stable);
    }

    /**
     * Constructs an object for the given <em>stable</em> and <em>orderSpecs</em>.
     * 
     * @param	stable indicates whether the order by expression retains
     *		the relative order of equal ordering keys
     * @param	orderSpecList the list of {@link OrderSpec}s
     */
    public OrderByClause(boolean stable, ExpressionList orderSpecList)
    {
        super(orderSpecList);
        this.setStable(stable);
        this.setOrderSpecList(orderSpecList);
    }

    
    // ----------------
    // STABLE PROPERTY

    /**
     * Returns true if this object is "stable".
     * 
     * @return	true if this object is "stable".
     * @see	#setStable
     */
    public boolean isStable()
    {
        return (this.stable);
    }

    /**
     * Set whether this object is "stable" ("position-preserving").
     * 
     * @param	stable whether this object is "stable" ("position-preserving")
     * @see	#isStable
     */
    public void setStable(boolean stable)
    {
        // A primitive flag, so unlike the list setter no property change is reported.
        this.stable = stable;
    }

    /**
     * Returns the list of order specs for this object.
     * 
     * @return the list of order specs
     * @see	#setOrderSpecList
     */
    public ExpressionList getOrderSpecList()
    {
        // Order specs are stored as the inherited expression list; this method and
        // getExpressionList return the same object.
        return (this.getExpressionList());
    }

    /**
     * Sets the list of order specs for this object to the given <em>orderSpecList</em>.
     * 
     * @param	orderSpecList the list of order specs
     * @see	#getOrderSpecList
     */
    public void setOrderSpecList(ExpressionList orderSpecList)
    {
        this.setExpressionList(orderSpecList);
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
     * @return	the expression kind of an <code>OrderByClause</code>
     */
    public int getExpressionKind()
    {
        return (Expression.ORDER_BY_CLAUSE);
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
        // The stable flag is copied as is; the order specs are cloned through the list's
        // cloneExpressionList with the same context.
        OrderByClause orderByClause = new OrderByClause(this.stable, this.getExpressionList().cloneExpressionList(context));
        this.cloneCommonExpressionProperties(context, this, orderByClause);
        
        return (orderByClause);
    }


    // members
    
    private boolean stable;

}
