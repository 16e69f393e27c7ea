package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
* This class represents the null value for SQL.
*
* <p>
* This is the class hierarchy:<br>
* Expression > Literal > LitNull   
* </p>
*
* @see AlgebraVisitor
*/

public final class LitNull extends Literal
{

  /**
    * Returns the type constant for the expression.
    * 
    * @return the type constant for the expression.
    *  
    */
   
 public int getExpressionKind()
  {
   // LitNull holds no value, so kind 23 is the only thing that separates it from the other
   // literals.
   return Expression.LIT_NULL;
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
