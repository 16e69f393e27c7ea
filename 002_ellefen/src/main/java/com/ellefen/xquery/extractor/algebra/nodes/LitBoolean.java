package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
* This class represents boolean literal.
*
* <p>
* This is the class hierarchy:<br>
* Expression > Literal > LitBoolean   
* </p>
*
* @see AlgebraVisitor
*/
public final class LitBoolean extends Literal
{
    /**
    * Value of the literal.
    */

    private boolean _value;

   /**
    * Constructor. 
    * 
    * @param value the boolean value for the literal.
    * 
    */
  
  public LitBoolean( boolean value)
    {
     // The value goes through the setter so that construction and later updates store it the same
     // way.
     setValue(value);
    }
    
    /**
    * Returns the actual value associated to this literal.
    * 
    * @return the literal value.
    *  
    */
   
  public boolean getValue()
   {
    return  _value;
   }
    
    /**
    * Sets the value for this literal.
    * 
    * @param value is the new value.
    *  
    */
   
  public void setValue( boolean value)
   {
     // No check is needed, because both true and false are valid values.
     _value = value;
   }
    
   /**
    * Returns the type constant for the expression.
    * 
    * @return the type constant for the expression.
    *  
    */
   
  public int getExpressionKind()
   {
    // Kind 17 separates boolean literals from LitGeneric (18) and LitNull (23). All three share
    // the Literal base class.
    return Expression.LIT_BOOLEAN;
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
    
   public void accept (AlgebraVisitor visitor) throws XQueryException
    {
      visitor.visit(this);
    }
}
