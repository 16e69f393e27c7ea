package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an <code>OrderingModeDecl</code> expression.
 * 
 * @see Expression
 */
public class OrderingModeDecl extends Expression
{
    public static final int ORDERED                 = 2210;
    /**
     * Unlike OrderSpec there is no -1 "not specified" code; a declaration always carries one of
     * these two modes.
     */
    public static final int UNORDERED               = 2211;


    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with the given <em>mode</em>.
     * 
     * @param	mode the mode (<i>ORDERED</i> | <i>UNORDERED</i>)
     */
    public OrderingModeDecl(int mode)
    {
        // The only constructor, so every instance passes through the setMode assertion.
        this.setMode(mode);
    }

    
    // ------
    // MODE

    /**
     * Returns the mode for this object.
     * 
     * @return	the mode (<i>ORDERED</i> | <i>UNORDERED</i>)
     * @see	#setMode
     */
    public int getMode()
    {
        return (this.mode);
    }

    /**
     * Returns the mode for this object as a string.
     * 
     * @return	the mode string ("ordered" | "unordered" | "UnknownMode")
     * @see	#getMode
     */
    public String getModeAsString()
    {
        switch (getMode())
        {
            case ORDERED :
                return "ordered";
            case UNORDERED :
                return "unordered";
        }

        // Reachable only if a mode other than the two constants was stored while assertions were
        // off.
        assert false;
        return "UnknownMode";
    }

     /**
     * Sets the mode for this object to the given <em>mode</em>.
     * 
     * @param	mode the mode (<i>ORDERED</i> | <i>UNORDERED</i>)
     * @see	#getMode
     */
    public void setMode(int mode)
    {
        assert mode == ORDERED || mode == UNORDERED;
        this.mode = mode;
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
     * @return	the expression kind of an <code>OrderingModeDecl</code>
     */
    public int getExpressionKind()
    {
        return (Expression.ORDERING_MODE_DECL);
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
        // The mode is copied as is; the declaration has no child expressions to clone.
        OrderingModeDecl clone = new OrderingModeDecl(this.mode);
        this.cloneCommonExpressionProperties(context, this, clone);
        return (clone);
    }


    // members
    
    private int mode;
    

    // java.lang.Class

    static Class classForName(String className) {
        // A ClassNotFoundException is wrapped in NoClassDefFoundError with the original as cause;
        // any other Throwable is rethrown unchanged.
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
        // The cast to a type variable is erased, so a checked Throwable is thrown without being
        // declared; the RuntimeException return type lets callers write "throw rethrow(th)".
        throw (T) th;
    }
}
