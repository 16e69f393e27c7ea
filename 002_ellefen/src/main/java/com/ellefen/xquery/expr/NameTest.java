/*
 * Represents a name test whose QName may hold a "*" wildcard in its prefix or its local part. The
 * three is methods classify the wildcard form by comparing each part with Star.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class NameTest extends Expression
{
   public static final String Star = "*"; 

   private QName name;   // "*" means wildcard.
   
   public NameTest(QName name)
   {
      setName(name);
   }
   
   public QName getName()
   {
      return name;
   }
   
   public void setName(QName value)
   {
      assert value != null;
      
      expressionPropertyChanged(name, value);
      name = value;
   }
   
   public boolean isAnyQName()
   {
      // A bare * has a null prefix. Such a name also satisfies isAnyLocalPart, because a null
      // prefix is not equal to Star.
      return name.getPrefix() == null && Star.equals(name.getLocalPart()); 
   }
      
   public boolean isAnyPrefix()
   {
      // This matches *:local. The name *:* makes all three methods return false.
      return Star.equals(name.getPrefix()) && !Star.equals(name.getLocalPart()); 
   }
      
   public boolean isAnyLocalPart()
   {
      return !Star.equals(name.getPrefix()) && Star.equals(name.getLocalPart()); 
   }
      
   public void accept(ExpressionVisitor v) throws XQueryException
   {
      v.visit(this);
   }
     
   public int getExpressionKind()
   {
      return Expression.NAME_TEST;
   } 
   
   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      QName copyName = name.cloneQName(context);

      NameTest copy = new NameTest(copyName);
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }
   
}
