/*
 * Extends a source location (line, column and module URI) with a role, a name and a position,
 * recording whether the location belongs to an expression, a function or a variable.
 * getRoleDescription turns these into a localized message, and toString appends that message to
 * the base location text.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.XQXMLMessage;

public class MappedExpressionLocation extends ExpressionLocation
{
   public static final int EXPRESSION = 0;
   public static final int FUNCTION = 1;
   public static final int VARIABLE = 2;

   /**
    * A shared placeholder for no location: line, column and position are -1, the role is
    * EXPRESSION, and both the URI and the name are null.
    */
   public final static MappedExpressionLocation NoLocation = new MappedExpressionLocation(-1, -1, null, EXPRESSION, null, -1);

   public final int role;
   public final String name;
   /**
    * The position is read only for the FUNCTION role, where 0 selects the message that omits a
    * position.
    */
   public final int position;
   
   public MappedExpressionLocation(Expression expression,
                                   String moduleURI,
                                   int role,
                                   String name,
                                   int position)
   {
      // The expression must be non-null, because its line and column are read here.
      this(expression.getLineNumber(), 
           expression.getColumnNumber(), 
           moduleURI, 
           role,
           name,
           position);
   }
                                   
   public MappedExpressionLocation(int line,
                                   int column,
                                   String moduleURI,
                                   int role,
                                   String name,
                                   int position)
   {
      super(line, column, moduleURI);
      
      assert (role == EXPRESSION || role == FUNCTION || role == VARIABLE);
      
      this.role = role;
      this.name = name;
      this.position = position;
   }
   
   public String getRoleDescription()
   {
      String message;
      
      switch (role)
      {
      case (EXPRESSION):
         message = XQXMLMessage.Messages.getMessageWithoutPrefix("U0009", new String[] {name});
         break;

      case (FUNCTION):
         
         if (position == 0)
            message = XQXMLMessage.Messages.getMessageWithoutPrefix("U0010", new String[] {name});
         else
            message = XQXMLMessage.Messages.getMessageWithoutPrefix("U0011", new String[] {Integer.toString(position), name});

         break;
         
      case (VARIABLE):
         message = XQXMLMessage.Messages.getMessageWithoutPrefix("U0012", new String[] {name});
         break;
         
      default:
         assert(false);
         message = "";
      }
      
      return message;
   }
   
   public String toString()
   {
      return super.toString() + " for " + getRoleDescription();
   }

}
