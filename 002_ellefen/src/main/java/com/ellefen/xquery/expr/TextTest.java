/*
 * A kind test that matches text nodes. It has no state of its own, so a clone is just a new
 * instance with the common expression properties copied over.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class TextTest extends KindTest
{
   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public byte getNodeKind()
   {
      return NodeKind.TEXT;
   }

   public int getExpressionKind()
   {
      return Expression.TEXT_TEST;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      TextTest result =
         new TextTest();

      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }
}
