package com.ellefen.xquery.expr;

/**
 * Base class (abstract) for an <em>optional</em> list of <code>Expression</code>s.
 * 
 * @see Expression
 */
abstract class OptionalExpressionList extends Expression
{

    /**
     * Returns true if this object has a list of expressions.
     * 
     * @return	true if this object has a list of expressions
     * @see	#getExpressionList
     */
    boolean hasExpressions()
    {
        // False both when no list is set and when the list is empty, so callers need not test for
        // null first.
        return (this.expressionList != null && this.expressionList.size() > 0);
    }

    /**
     * Constructs an object with no expressions.
     */
    OptionalExpressionList()
    {
        // The cast selects the ExpressionList overload; the object starts with no list and
        // hasExpressions returns false.
        this((ExpressionList) null);
    }

    /**
     * Constructs an object for a given <em>expressionList</em>.
     * 
     * @param	expressionList the list of expressions
     */
    OptionalExpressionList(ExpressionList expressionList)
    {
        this.setExpressionList(expressionList);
    }

    // -----------------
    // EXPRESSION LIST

    /**
     * Returns the list of expressions for this object.
     * 
     * @return the list of expressions <em>(possibly null)</em>
     * @see	#hasExpressions
     */
    ExpressionList getExpressionList()
    {
        return (this.expressionList);
    }

    /**
     * Sets the list of expressions for this object to the given <em>expressionList</em>.
     * 
     * @param expressionList the list of expressions (possibly null)
     * @see #getExpressionList
     */
    void setExpressionList(ExpressionList expressionList)
    {
        // The change is reported while the field still holds the old list, with both the old and
        // the new value passed; either may be null.
        this.expressionListPropertyChanged(this.expressionList, expressionList);
        this.expressionList = expressionList;
    }

    /**
     * [<em>low-level method</em>] Assigns the owning expression of the <em>expressionList</em>
     * to this object without regard to correct location in the containment hierarchy.
     *
     * @param	expressionList	the list of expressions
     * @see Expression#setOwningExpression
     */
    void setExpressionList2(ExpressionList expressionList)
    {
        // Unlike setExpressionList, this reports no property change and does nothing with the
        // previous list; it only sets the new list's owner and stores it.
        assert expressionList != null;
        if (expressionList != null)
            expressionList.setOwningExpression(this);

        this.expressionList = expressionList;
    }

    // members

    private ExpressionList expressionList;

    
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
