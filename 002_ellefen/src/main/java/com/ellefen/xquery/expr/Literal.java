/*
 * Represents an XQuery literal in the expression tree as one of four kinds (decimal, double,
 * integer or string), with its character value and, optionally, the source text it was parsed
 * from. The kind queries and both toString methods decide how the literal is printed: numeric
 * kinds print their characters, while string kinds prefer the stored source text and otherwise
 * fall back to SerializeExpressionVisitor.printStringLiteral. getUnparsedCharacters rewrites
 * single-quoted source text into double-quoted form and stores the result, so later printing and
 * cloning see the rewritten text.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

public class Literal extends RequiredCharacters
{
   /**
    * The four kind codes are consecutive, so subtracting DECIMAL gives 0 to 3, which
    * getExpressionDescriptionKey relies on.
    */
   public static final int DECIMAL = 1700;
   public static final int DOUBLE = 1701;
   public static final int INTEGER = 1702;
   public static final int STRING = 1703;
   
   private int type;
   private String unparsedCharacters;

   // When set, string literals are always printed with double quotes.
   private static boolean PrintDoubleQuotes = Boolean.getBoolean("com.ellefen.xquery.expr.Literal.doubleQuotes");
   
   /**
    * The kind is checked before the cast, so any other expression returns false instead of
    * throwing ClassCastException.
    */
   public static boolean isStringLiteral(Expression e)
   {
      return (e.getExpressionKind() == Expression.LITERAL) && ((Literal)e).type == STRING;
   }
   
   public Literal(int type, String charactersValue)
   {
      // With no source text, toString prints a string literal through printStringLiteral.
      this(type, charactersValue, null);
   }
   
   public Literal(int type, String charactersValue, String unparsedCharactersValue)
   {
      super(charactersValue);
      setType(type);
      setUnparsedCharacters(unparsedCharactersValue);
   }
         
   public int getType()
   {
      return type;
   }
   
   public String getTypeAsString()
   {
      String typeString;
      
      switch(getType())
      {
      case(DECIMAL):
         typeString = "DecimalLiteral";
         break;
      case(DOUBLE):
         typeString = "DoubleLiteral";
         break;
      case(INTEGER):
         typeString = "IntegerLiteral";
         break;
      case(STRING):
         typeString = "StringLiteral";
         break;
      default:
         assert (false);
         typeString = "UnknownType";
      }
         
      return typeString;
   }
   
   
   public void setType(int value)
   {
      // This is checked only when assertions are enabled; otherwise an unknown code is stored and
      // later falls into the default branches.
      assert (value == DECIMAL || value == DOUBLE || value == INTEGER || value == STRING);
      type = value;
   }

   public boolean isDecimal()
   {
      return type == DECIMAL;
   }
   
   public boolean isDouble()
   {
      return type == DOUBLE;
   }

   public boolean isInteger()
   {
      return type == INTEGER;
   }
   
   public boolean isNumeric()
   {
      return type != STRING;
   }
   
   public boolean isString()
   {
      return type == STRING;
   }
   
   public void setUnparsedCharacters(String value)
   {
      unparsedCharacters = value;
   }
   
   public String getUnparsedCharacters()
   {
      if (unparsedCharacters != null)
      {
         // A non-null value must be non-empty because its first character is read here; text that
         // already starts with a double quote is returned unchanged.
         if (unparsedCharacters.charAt(0) != '\"')
         {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append('\"');
      
            // The loop skips the first and last characters, which are the quote delimiters. For
            // 'it''s "x"' it yields "it's ""x""": each " is written twice, and the second ' of a
            // doubled pair is skipped.
            for (int i = 1; i < unparsedCharacters.length() - 1; i++)
            {
               char ch = unparsedCharacters.charAt(i);
      
               buffer.append(ch);
               
               // Double embedded " and collapse doubled '.
               if (ch == '\"')
                  buffer.append(ch);
               else 
                  if (ch == '\'')
                     i++;
            }
            
            buffer.append('\"');
            
            // The rewritten text replaces the stored value, so the conversion happens once and
            // toString afterwards prints the double-quoted form.
            unparsedCharacters = buffer.toString();
         }
         
      }
      
      return unparsedCharacters;
   }
   
   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }

   protected String getExpressionDescriptionKey()
   {
      String key = super.getExpressionDescriptionKey();
      // For example, STRING gives 1703 - 1700 = 3, which appends "_3" to the base key.
      key = key + '_' + Integer.toString(type - DECIMAL);
      return key;
   }
   
   public int getExpressionKind()
   {
      return Expression.LITERAL;
   }

   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      // Calling the getter here also rewrites the original's source text as a side effect, and the
      // copy receives the same double-quoted text.
      Literal copy = new Literal(type, getCharacters(), getUnparsedCharacters());
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }
   
   public String toString()
   {
      String result;
      
      switch(type)
      {
      case(DECIMAL):
      case(DOUBLE):
      case(INTEGER):
         result = getCharacters();
         break;
         
      case(STRING):
         
         // This reads the field directly, so single-quoted source text is printed as written
         // unless getUnparsedCharacters has already rewritten it.
         if (unparsedCharacters != null && !PrintDoubleQuotes)
            result = unparsedCharacters;
         else
         {
            FastStringBuffer buffer = new FastStringBuffer();
            SerializeExpressionVisitor.printStringLiteral(getCharacters(), buffer);
            result = buffer.toString();
         }
         
         break;

      default:
         assert(false);
         result = null;
      }
      
      return result;
   }

   public FastStringBuffer toString(FastStringBuffer buffer)
   {
      assert(buffer != null);
      
      switch(type)
      {
      case(DECIMAL):
      case(DOUBLE):
      case(INTEGER):
         
         buffer = buffer.append(getCharacters());
         break;
         
      case(STRING):

         // This makes the same choice as toString(), but it appends into the caller's buffer and
         // returns the buffer that append produced.
         if (unparsedCharacters != null && !PrintDoubleQuotes)
         {
            buffer = buffer.append(unparsedCharacters);
         }
         else
         {
            SerializeExpressionVisitor.printStringLiteral(getCharacters(), buffer);
         }
         
         break;

      default:
      
         assert(false);
      }
      
      return buffer;
   }
}
