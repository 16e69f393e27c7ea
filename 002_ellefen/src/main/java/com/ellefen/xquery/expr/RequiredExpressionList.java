/*
 * Abstract base for expressions that always own an expression list, and creates a new
 * DefaultExpressionList when none is given.
 */
package com.ellefen.xquery.expr;

abstract class RequiredExpressionList extends Expression
{
   private ExpressionList expressionList;

   RequiredExpressionList()
   {
      this(new DefaultExpressionList());
   }

   RequiredExpressionList(ExpressionList list)
   {
      setExpressionList(list);
   }

   ExpressionList getExpressionList()
   {
      return this.expressionList;
   }

   void setExpressionList(ExpressionList list)
   {
      assert (list != null);

      // Passes the old list (null during construction) and the new list to the base class before
      // the field is replaced.
      expressionListPropertyChanged(this.expressionList, list);
      this.expressionList = list;
   }

   // Sets the list and its owner without firing a property change
   void setExpressionList2(ExpressionList list)
   {
      assert (list != null);

      // Unlike setExpressionList, this marks this expression as the list's owner directly.
      if (list != null)
         list.setOwningExpression(this);
      this.expressionList = list;
   }
}
