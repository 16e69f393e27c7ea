package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a <code>QuantifiedExpr</code> expression.
 * 
 * @see Expression
 */
public class QuantifiedExpr extends RequiredExpressionList
{
    public static final int SOME                    = 1600;
    /**
     * setType accepts only SOME and EVERY; there is no "not specified" value.
     */
    public static final int EVERY                   = 1601;


    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with the given type, variables and satisfies expression.
     * 
     * @param	type the type (<i>SOME</i> | <i>EVERY</i>)
     * @param	variables the list of {@link QuantifierBinding}s
     * @param	satisfiesExpression the satisfiesExpression
     */
    public QuantifiedExpr(int type, ExpressionList variables, Expression satisfiesExpression)
    {
        // The bindings go to the base constructor; type and satisfies expression are then checked
        // by their setters.
        super(variables);
        this.setType(type);
        this.setSatisfiesExpression(satisfiesExpression);
    }

    
    // ------
    // QUANTIFIER
    
    /**
     * Sets the quantifier type for this object.
     * 
     * @param	type the type (<i>SOME</i> | <i>EVERY</i>)
     * @see	#getType
     */
    public void setType(int type)
    {
        // Checked only with assertions on; getTypeAsString returns "UnknownType" for any other
        // value.
        assert type == SOME || type == EVERY;
        this.type = type;
    }

    /**
     * Returns the quantifier type for this object.
     * 
     * @return	the type (<i>SOME</i> | <i>EVERY</i>)
     * @see	#setType
     */
    public int getType()
    {
        return (this.type);
    }

    /**
     * Returns the quantifier type for this object as a string.
     * 
     * @return	the type string ("some" | "every" | "UnknownType")
     * @see	#getType
     */
    public String getTypeAsString()
    {
        switch (getType())
        {
            case SOME :
                return "some";
            case EVERY :
                return "every";
        }

        assert false;
        return "UnknownType";
    }

    
    // ---------
    // VARIABLE DECLARATIONS

    /**
     * Returns the list of variables for this object.
     * 
     * @return the list of {@link QuantifierBinding}s
     * @see	#setVariables
     */
    public ExpressionList getVariables()
    {
        return (this.getExpressionList());
    }

    /**
     * Sets the list of variables for this object.
     * 
     * @param	variables the list of {@link QuantifierBinding}s
     * @see	#getVariables
     */
    public void setVariables(ExpressionList variables)
    {
        this.setExpressionList(variables);
    }

    
    // --------------------
    // SATISFIES EXPRESSION

    /**
     * Returns the satisfies expression for this object.
     * 
     * @return the satisfies expression
     * @see	#setSatisfiesExpression
     */
    public Expression getSatisfiesExpression()
    {
        return (this.satisfiesExpression);
    }

    
    /**
     * Sets the satisfies expression for this object to the given <em>satisfiesExpression</em>.
     * 
     * @param	satisfiesExpression the satisfies expression
     * @see	#getSatisfiesExpression
     */
    public void setSatisfiesExpression(Expression satisfiesExpression)
    {
        // Required, and cloned later without a null test.
        assert satisfiesExpression != null;
        this.expressionPropertyChanged(this.satisfiesExpression, satisfiesExpression);
        this.satisfiesExpression = satisfiesExpression;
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
     * @return	the expression kind of a <code>QuantifiedExpr</code>
     */
    public int getExpressionKind()
    {
        return (Expression.QUANTIFIED_EXPR);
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
        // these methods are as if cloned *prior* visiting this quantifiedExpr expression
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.preVisitor.visit((QuantifiedExpr)null);
        
        // Arguments are evaluated left to right, so the bindings are cloned before the satisfies
        // expression, all between the pre-visit and post-visit calls. Moving these clones outside
        // that window changes what the unique-variable-name context sees.
        QuantifiedExpr quantifiedExpr = new QuantifiedExpr(this.type,
                this.getExpressionList().cloneExpressionList(context),
                this.satisfiesExpression._cloneExpression(context));
        // Common properties are copied before the post-visit call, so the context receives the
        // complete clone.
        this.cloneCommonExpressionProperties(context, this, quantifiedExpr);
        
        // these methods are as if cloned *following* visiting this quantifiedExpr expression
        if (context.uniqueVariableNameContext != null)
            context.uniqueVariableNameContext.postVisitor.visit(quantifiedExpr);
        
        return (quantifiedExpr);
    }


    // members
    
    private int        type;
    private Expression satisfiesExpression;

    
    // java.lang.Class

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
