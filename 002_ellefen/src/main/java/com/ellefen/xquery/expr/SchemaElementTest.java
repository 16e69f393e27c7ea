/*
 * A kind test that matches element nodes by a schema element name and reports the element node
 * kind. The name is required and is stored through a notifying setter. Cloning uses the QName's
 * cloneQName method with the same clone context, then copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class SchemaElementTest extends KindTest
{
   private QName elementName;

   public SchemaElementTest(QName elementName)
   {
      setElementName(elementName);
   }

   public QName getElementName()
   {
      return this.elementName;
   }

   public void setElementName(QName elementName)
   {
      assert (elementName != null);

      // Receives the previous name (null on construction), so it must run before the field
      // changes.
      expressionPropertyChanged(this.elementName, elementName);
      this.elementName = elementName;
   }

   public byte getNodeKind()
   {
      return NodeKind.ELEMENT;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.SCHEMA_ELEMENT_TEST;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      SchemaElementTest result =
         new SchemaElementTest(elementName.cloneQName(cloneContext));
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }
}
