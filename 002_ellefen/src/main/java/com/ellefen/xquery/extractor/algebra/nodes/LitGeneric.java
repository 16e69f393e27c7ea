package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
* This class represents various literals.
*
* <p>
* This is the class hierarchy:<br>
* Expression > Literal > LitGeneric
* </p>
*
* @see AlgebraVisitor
*/
public final class LitGeneric extends Literal
{

    /**
    * Constants corresponding to various types
    * of literals. 
    */
   
   public static final int INTEGER   = 1; 
   /**
    * The type codes run from 1 to 7 without gaps, and isValidType accepts exactly these codes. A
    * new code has to be added there as well.
    */
   public static final int DECIMAL   = 2; 
   public static final int DOUBLE    = 3; 
   public static final int STRING    = 4; 
   public static final int TIMESTAMP = 5;      
   public static final int DATE      = 6;
   public static final int TIME      = 7;
  
    /**
    * Value of the literal.
    */

    private String _value;

    /**
    * Kind of the literal.
    */

    private int _literalType;
   
    /**
    * Whether the original type of the string is unicode.
    */

    private boolean _unicodeString;

    /**
    * Constructor. 
    * 
    * @param value is the literal value.
    * @param literalType is the literal kind.
    *  
    */
  
  public LitGeneric( String value, int literalType)
    {
     // The value is set before the type. Both setters check their argument only when assertions
     // are enabled.
     setValue(value);
     setLiteralType(literalType);
    }
    
   
    /**
    * Constructor. 
    * 
    * @param value is the literal value.
    *  
    */
  
  public LitGeneric( String value)
    {
     // A literal built from a String alone is always typed STRING.
     setValue(value);
     setLiteralType(STRING);
    }
   
    /**
    * Constructor. 
    * 
    * @param value is the value of the integer.
    *  
    */
  
  public LitGeneric( int value)
    {
     // Stores the decimal text of the int, typed INTEGER. For example, -42 is stored as "-42".
     setValue(String.valueOf(value));
     setLiteralType(INTEGER);
    }
        
  /**
    * Sets the value  of the literal.
    * 
    * @param value is the new value.
    *  
    */   
         
  public void setValue(String value)
   {
    // A null value would later make isEmptyString throw.
    assert (value != null);
    _value = value;
   }
    
    /**
    * Returns the actual value associated to this literal.
    * 
    * @return the literal value.
    *  
    */
   
  public String getValue()
   {
     return _value;
   }
    
    /**
    * Sets the type of the literal. 
    * 
    * @param literalType is the new literal type.
    *  
    */
   
  public void setLiteralType(int literalType)
   {
     assert (isValidType(literalType)): "Invalid type:" + literalType;
     _literalType = literalType;
   }
       
  /**
    * Returns the type of the literal. 
    * 
    * @return the literalType.
    *  
    */
   
  public int getLiteralType()
   {
     return  _literalType ;
   }
    
    /**
    * Sets the original type: unicode or not. 
    * 
    * @param unicodeString mark the original type of the string.
    *  
    */
   
  public void setUnicode(boolean unicodeString )
   {
     // The flag is only recorded here; it does not change the stored value.
     _unicodeString = unicodeString;
   }

    /**
    * Returns if the orignal type of the string is unicode or not. 
    * 
    * @return boolean <code>true</code> if unicode <code>false</code> otherwise.
    *  
    */

   public boolean isUnicode()
   {
     return  _unicodeString;
   }

   public boolean isEmptyString()
   {
	 // True only for a STRING literal whose text has length zero. A literal of any other type
	 // returns false whatever its text.
	 boolean isEmpty = ( (_literalType == STRING) && (_value.length() == 0) );

	 return isEmpty;
   }

  /**
    * Checks if the specified type is a valid value.
    * 
    * @param type the literal type to valdiate.
    * 
    * @return <code>true</code> if <code>type</code> is 
    * a valid literal type; <code>false</code> otherwise.
    *  
    */
   
    public boolean isValidType(int type)
    {
     boolean validity = false;  
     
     switch (type)
        {
          case INTEGER:
          case DECIMAL: 
          case DOUBLE:  
          case STRING:  
          case TIMESTAMP:
          case DATE: 
          case TIME:
              validity = true;
              break;
          default:
              break;
        }
     return validity;
    }
    
   /**
    * Returns the type constant for the expression.
    * 
    * @return the type constant for the expression.
    *  
    */
   
  public int getExpressionKind()
   {
    // Kind 18 covers every LitGeneric. getLiteralType tells its value types apart.
    return Expression.LIT_GENERIC; 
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
