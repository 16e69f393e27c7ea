package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents an <code>OrderSpec</code> expression.
 * 
 * @see Expression
 */
public class OrderSpec extends Expression
{

    // ------------------------
    // ORDER: ASCENDING/DESCENDING
    public static final int ASCENDING               = 1400;
    /**
     * Together with ASCENDING, the only order code setOrder accepts besides -1, which marks an
     * unspecified order; none of these codes may be -1.
     */
    public static final int DESCENDING              = 1401;


    // ---------------------------
    // EMPTY ORDER: GREATEST/LEAST
    
    public static final int GREATEST                = 1500;
    /**
     * With GREATEST, the only empty-order codes besides -1; isValidEmptyOrder accepts exactly
     * these three values.
     */
    public static final int LEAST                   = 1501;


    // ---------------
    // CONSTRUCTORS

    /**
      * Constructs an object with the given <em>expression</em> and unspecified <em>order</em>
      * and an unspecified <em>emptyOrder</em> and collation.
      * 
      * @param	expression the expression
      */
     public OrderSpec(Expression expression)
     {
         // An order and empty order of -1 and a null collation all mean "not specified"; each
         // shorter constructor ends in the four-argument one.
         this(expression, -1);
     }

     /**
      * Constructs an object with the given <em>expression</em>, <em>order</em>
      * and unspecified <em>emptyOrder</em> and collation.
      * 
      * @param	expression the expression
      * @param	order the order (<i>ASCENDING</i> | <i>DESCENDING</i> | <i>-1</i> if not specified)
      */
     public OrderSpec(Expression expression, int order)
     {
         this(expression, order, -1);
     }

     /**
      * Constructs an object with the given <em>expression</em>, <em>order</em>,
      * <em>emptyOrder</em>, and unspecified collation.
      * 
      * @param	expression the expression
      * @param	order the order (<i>ASCENDING</i> | <i>DESCENDING</i> | <i>-1</i> if not specified)
      * @param	emptyOrder the position of empty ordering keys
      *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
      */
     public OrderSpec(Expression expression, int order, int emptyOrder)
     {
         this(expression, order, emptyOrder, null);
     }

     /**
      * Constructs an object with the given <em>expression</em>, <em>order</em>,
      * <em>emptyOrder</em>, and <em>collation</em>.
      * 
      * @param	expression the expression
      * @param	order the order (<i>ASCENDING</i> | <i>DESCENDING</i> | <i>-1</i> if not specified)
      * @param	emptyOrder the position of empty ordering keys
      *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
      * @param	collation the collation (possibly null)
      */
     public OrderSpec(Expression expression, int order, int emptyOrder, Literal collation)
     {
         // Every constructor funnels here, so all values pass through the setter assertions; the
         // expression must be non-null.
         this.setExpression(expression);
         this.setOrder(order);
         this.setEmptyOrder(emptyOrder);
         this.setCollation(collation);
     }

    
    // ----------------
    // SORT EXPRESSION

    /**
     * Returns the sequence of expressions for this object.
     * 
     * @return the sequence of expressions
     * @see	#setExpression
     */
    public Expression getExpression()
    {
        return (this.expression);
    }

    /**
     * Sets the sequence of expressions for this object to the given <em>expression</em>.
     * 
     * @param	expression the sequence of expressions
     * @see	#getExpression
     */
    public void setExpression(Expression expression)
    {
        // A sort expression is required; this is checked only when assertions are enabled.
        assert expression != null;
        this.expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }

    
    // ------
    // ORDER

    /**
     * Returns the order for this object.
     * 
     * @return	the order (<i>ASCENDING</i> | <i>DESCENDING</i> | <i>-1</i> if not specified)
     * @see	#setOrder
     */
    public int getOrder()
    {
        return (this.order);
    }

    /**
     * Returns the order for this object as a string.
     * 
     * @return	the order string ("" | "ascending" | "descending" | "UnknownOperator")
     * @see	#getOrder
     */
    public String getOrderAsString()
    {
        switch (getOrder())
        {
            // An unspecified order yields an empty string rather than a keyword.
            case -1 :
                return "";
            case ASCENDING :
                return "ascending";
            case DESCENDING :
                return "descending";
        }

        // Reached only for a code outside the three accepted ones; with assertions off the marker
        // string is returned instead of failing.
        assert false;
        return "UnknownOperator";
    }

    /**
     * Sets the order for this object to the given <em>order</em>.
     * 
     * @param	order the order (<i>ASCENDING</i> | <i>DESCENDING</i> | <i>-1</i> if not specified)
     * @see	#getOrder
     */
    public void setOrder(int order)
    {
        assert order == ASCENDING
            || order == DESCENDING
            || order == -1;
        
        this.order = order;
    }

    
    // ------------
    // EMPTY ORDER
    
    /**
     * Returns the position of empty ordering keys for this object.
     * 
     * @return	the position of empty ordering keys
     *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
     * @see	#setEmptyOrder
     */
     public int getEmptyOrder()
     {
         return (this.emptyOrder);
     }

     /**
      * Returns the position of empty ordering keys for this object as a string.
      * 
      * @return	the empty order string
      *		("" | "empty greatest" | "empty least" | "UnknownEmptyOrder")
      * @see	#getEmptyOrder
      */
     public String getEmptyOrderAsString()
     {
         // Delegates to the static form so the same mapping serves callers that hold only a code.
         return (getEmptyOrderAsString(this.getEmptyOrder()));
     }

     /**
      * Returns the position of empty ordering keys as a string.
      * 
      * @param	emptyOrder the position of empty ordering keys
      *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
      * @return	the empty order string
      *		("" | "empty greatest" | "empty least" | "UnknownEmptyOrder")
      * @see	#getEmptyOrder
      */
     static String getEmptyOrderAsString(int emptyOrder)
     {
         // Example: GREATEST gives "empty greatest", LEAST gives "empty least", -1 gives "".
         switch (emptyOrder)
         {
             case -1 :
                 return "";
             case GREATEST :
                 return "empty greatest";
             case LEAST :
                 return "empty least";
         }

         assert false;
         return "UnknownEmptyOrder";
     }

     /**
      * Returns whether the given <em>emptyOrder</em> is valid.
      * 
      * @param	emptyOrder the position of empty ordering keys
      *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
      * @return	true if the given <em>emptyOrder</em> is valid
      */
     public static boolean isValidEmptyOrder(int emptyOrder)
     {
         // The check setEmptyOrder asserts; public so callers can test a code before setting it.
         return (emptyOrder == GREATEST
             || emptyOrder == LEAST
             || emptyOrder == -1);
     }
    
     /**
      * Sets the position of empty ordering keys for this object.
      * 
      * @param	emptyOrder the position of empty ordering keys
      *		(<i>GREATEST</i> | <i>LEAST</i> | <i>-1</i> if not specified)
      * @see	#getEmptyOrder
      */
     public void setEmptyOrder(int emptyOrder)
     {
         assert isValidEmptyOrder(emptyOrder);
         this.emptyOrder = emptyOrder;
     }

    
     // ----------
     // COLLATION
     
     /**
      * Returns the literal collation for this object.
      * 
      * @return	the literal collation (possibly null)
      * @see	#hasCollation
      * @see	#setCollation
      */
     public Literal getCollation()
     {
         return (this.collation);
     }

     /**
      * Returns true if this object has a {@link #getCollation literal collation}.
      * 
      * @return true if this object has a {@link #getCollation literal collation}
      */
     public boolean hasCollation()
     {
         return (this.collation != null);
     }
    
     /**
      * Sets the literal collation for this object to the given <em>collation</em>.
      * 
      * @param	collation the literal collation (possibly null)
      * @see	#getCollation
      */
      public void setCollation(Literal collation)
      {
          // Null means no collation; a non-null literal must be of the single literal type checked
          // here. Nothing is checked when assertions are off.
          assert collation == null || collation.getType() == Literal.STRING;
          this.expressionPropertyChanged(this.collation, collation);
          this.collation = collation;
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
      * @return	the expression kind of an <code>OrderSpec</code>
      */
     public int getExpressionKind()
     {
         return (Expression.ORDER_SPEC);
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
         // The sort expression is always present, so it is cloned without a null test; the
         // collation is optional and is cloned only when set.
         Expression cloneExpression = this.expression._cloneExpression(context);
         
         Literal cloneCollation = (this.collation == null) ?
                 null : (Literal) this.collation._cloneExpression(context);
         
         // Order and empty order are plain int codes and are copied unchanged, including -1.
         OrderSpec orderSpec = new OrderSpec(cloneExpression, this.order, this.emptyOrder, cloneCollation);
         this.cloneCommonExpressionProperties(context, this, orderSpec);
         
         return (orderSpec);
     }

     // members
     
     private Expression expression;
     private int        order;
     private int        emptyOrder;
     private Literal    collation;

     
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
