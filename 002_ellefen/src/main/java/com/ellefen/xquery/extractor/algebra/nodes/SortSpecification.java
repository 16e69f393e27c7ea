package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
* The class represents the classification data
* used by the 'sort' operator.
*
* <p>
* The <CODE>SortExpression</CODE> is the expression used as the
* value describing the data to be sorted.
* A sort specification also provides two criteria for sorting:
* a sort direction and a NULL's position
* which can be set after construction with access functions
* to the respective properties..
* </p>
*
* @see Expression
* @see AlgebraVisitor
*
*/

public final class SortSpecification extends UnaryOperator 
{

  /**
   * The sort property.
   */
    
 private int _sortDirection;

   /**
    * The NULLSPos property.
    */

 private int _nullsPos;
   

   /**
    * optimization property
    * if the destination is a group-by operator
    */

 private boolean _sortgroupCreated = false;
   
    /**
    * Constructor with a NULLS position of 0.
    * 
    * @param operand the expression of this object.
    * @param sortDirection is the sort direction property.
    * @see #setSortDirection(int)
    */
    
    public SortSpecification(Expression operand, int sortDirection)
     {
      // With two arguments, the NULLS position defaults to 0.
      super(operand);
      // The direction is stored as given. The setter does not call isValidSortDirection.
      setSortDirection(sortDirection);
      setNullsPosition(0);
     }
   
    /**
    * Constructor. It is possible to set the 
    * NULL position after construction with access functions.
    * 
    * @param operand the expression of this object.
    * @param sortDirection is the sort direction property.
    * @param nullsPosition is the NULL position  property.
    *  
    */
   
   public SortSpecification(Expression operand, int sortDirection, int nullsPosition)
    {
     // The delegated constructor sets the NULLS position to 0 first; this call then overwrites it.
     this(operand, sortDirection);
     setNullsPosition(nullsPosition);
    }
   
    /**
    * Returns the expression used to evaluate the sort criterion.
    * 
    * @return the sort expression.
    *  
    */
    
    public Expression getSortExpression()
     {
      // The sort expression is the single operand of the unary operator, so this returns the same
      // node as getOperand.
      return getOperand();
     }
    
    /**
    * Sets the sort criterion expression.
    * 
    * @param expression is the sort criterion expression.
    *  
    */
    
    public void setSortExpression(Expression expression)
     {
      // Goes through setOperand, so the operand checks and parent handling of the base class
      // apply.
      setOperand(expression);
     }
    
    /**
    * Returns the sort direction.
    * 
    * @return the sort direction.
    *  
    */
    
    public int getSortDirection()
     {
      return _sortDirection;
    }
    
    /**
    * Sets the sort direction.
    * 
    * @param sortDirection the new sort direction.
    *  
    */
    
    public void setSortDirection(int sortDirection)
    {
            _sortDirection = sortDirection;
    }
    
    /**
    * Returns the NULL position associated to this sort
    * specification.
    * 
    * @return the NULL position.
    *  
    */
    
    public int getNullsPosition()
     {
      return _nullsPos;
     }
    
    /**
    * Sets the NULL position property.
    * 
    * @param nullsPosition is the new NULL position.
    *  
    */    
    public void setNullsPosition(int nullsPosition)
     {
       _nullsPos = nullsPosition;
     }
    
    /**
    * Returns the type information associated to this
    * object.
    * <p>
    * The type information correspond to the type of
    * the sort expression.
    * </p>
    * 
    * @return the type associated.
    *  
    */
    
    public JdbcType getJdbcType()
     {
      // The type follows the sort expression. A null operand throws here.
      return getOperand().getJdbcType();
     }

   /**
    * Returns the type constant for the expression.
    * 
    * @return the type constant for the expression.
    *  
    */
   
    public int getExpressionKind()
     {
      return Expression.SORT_SPECIFICATION;
     }
    
    /**
    * Calls the <code>visit</code> method in the
    * visitor used to generate a simple form of SQL for debugging purposes.   
    * 
    * @param sqlTree the representation of the current SQL variant.
    * @param visitor is the abstract visitor called.
    *  
    */
    
    public void accept(SqlFragment sqlTree, GenerateSqlVisitor visitor)
        throws XQueryException
    {
        visitor.visit(sqlTree, this);
    }

    /**
    * Calls the <code>visit</code> method of the Expression Visitor objects.
    * 
    * @param visitor an Expression Visitor object.
    *  
    */
    
    public void accept(AlgebraVisitor visitor) throws XQueryException
     {
      visitor.visit(this);
     }
    
   /**
    * Checks that the input operand is a valid expression. 
    * In other words, it is a non-null expression or a one-column query. 
    * 
    * @param operand to validate.
    * 
    * @return <code>true</code>
    * if the operand is a valid expression; <code>false</code> otherwise.
    *  
    */    
    public boolean isValidOperand(Expression operand)
     {
     boolean validity = false;  
     
     // The same rule as RenameItem.isValidOperand, without the restriction on nesting.
     if ((null != operand) && 
         ( Expression.IsExpression(operand) || Expression.IsOneColumnQuery(operand)))
        validity = true;
     
     return validity; 
     }

   /**
    * Checks that the input integer is a valid sort direction.
    * <br> i.e. 0 or 1.
    * 
    * @param sortDirection to validate.
    * 
    * @return <code>true</code>
    * if the operand is a valid value; <code>false</code> otherwise.
    * 
    */    

    protected boolean isValidSortDirection(int sortDirection)
     { 
      // Only 0 and 1 are valid directions.
      switch (sortDirection)
       {
	    case 0:
        case 1:
            return true; 
        default: 
            return false;
       }
	 }						 

   /**
    * Checks that the input integer corresponds is a valid value 
    * for the null position, i.e. {0,1,2}.
    * 
    * @param nullsPosition to validate.
    * 
    * @return <code>true</code>
    * if the operand is a valid value; <code>false</code> otherwise.
    *  
    */	 
	
    protected boolean isValidNullPosition(int nullsPosition)
     {
	  // Only 0, 1 and 2 are valid NULLS positions. The default is 0.
	  switch (nullsPosition)
       {
        case 0:
        case 1:
		case 2: 
		 return true;
        default: 
	       return false;
       }
	 }	
			
     public boolean isSortgroupCreated()
     {
        // False until setSortgroupCreated is called.
        return _sortgroupCreated;
     }

	 public void setSortgroupCreated(boolean sortgroupCreated)
     {
        _sortgroupCreated = sortgroupCreated;
     }
}
