package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a <code>PITest</code> expression.
 * 
 * @see Expression
 */
public class PITest extends KindTest
{
    // ---------------
    // CONSTRUCTORS

    /**
     * Constructs an object with a <code>null</code> target.
     */
    public PITest()
    {
        // The cast selects the String constructor; the test starts with no target.
        this((String) null);
    }

    /**
     * Constructs an object with the given target.
     * 
     * @param	target the processing instruction target (possibly null)
     */
    public PITest(String target)
    {
        // A null target is stored as is; no validation is done.
        this.setPITarget(target);
    }

    
    // ---------------------------
    // PROCESSING INSTRUCTION TARGET

    /**
     * Returns the processing instruction target for this object.
     * 
     * @return	the processing instruction target
     * @see	#setPITarget
     */
    public String getPITarget()
    {
        return (target);
    }

    /**
     * Sets the processing instruction target for this object to the given <em>target</em>.
     * 
     * @param	target the processing instruction target (possibly null)
     * @see	#getPITarget
     */
    public void setPITarget(String target)
    {
        // A plain String, not an expression, so no property change is reported, unlike the
        // expression-valued setters.
        this.target = target;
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

    
    // ----------
    // NODE KIND
    
    /**
     * Returns the reified type of the node.
     * 
     * @return	the node kind of a processing instruction
     */
    public byte getNodeKind()
    {
        return (NodeKind.PI);
    }

   
    // ----------------
    // EXPRESSION KIND

    /**
     * Returns the reified type of this expression.
     * 
     * @return	the expression kind of a <code>PITest</code>
     */
    public int getExpressionKind()
    {
        return (Expression.PI_TEST);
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
        // Only the target is carried over; Strings are immutable, so sharing the reference is
        // enough.
        PITest piTest = new PITest(this.target);
        this.cloneCommonExpressionProperties(context, this, piTest);
        
        return (piTest);
    }


    // members
    
    private String target;
    
}
