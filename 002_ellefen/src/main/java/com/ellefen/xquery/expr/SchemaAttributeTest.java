/*
 * A kind test that matches attribute nodes by a schema attribute name and reports the attribute
 * node kind. The name is required and is set through a setter that notifies the base class.
 * Cloning goes through the QName's own cloneQName method with the shared clone context, then
 * copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class SchemaAttributeTest extends KindTest
{
   private QName attributeName;

   public SchemaAttributeTest(QName attributeName)
   {
      setAttributeName(attributeName);
   }

   public QName getAttributeName()
   {
      return this.attributeName;
   }

   public void setAttributeName(QName attributeName)
   {
      assert (attributeName != null);

      // Receives the previous name, which is null during construction, so it has to come before
      // the assignment.
      expressionPropertyChanged(this.attributeName, attributeName);
      this.attributeName = attributeName;
   }

   public byte getNodeKind()
   {
      return NodeKind.ATTRIBUTE;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.SCHEMA_ATTRIBUTE_TEST;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // The name is cloned before the new test is built, so the constructor's assertion and
      // notification apply to the copy.
      SchemaAttributeTest result =
         new SchemaAttributeTest(attributeName.cloneQName(cloneContext));
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }
}
