/*
 * Abstract base for path steps that keeps their predicates in the inherited optional expression
 * list; the no-argument constructor starts with a null list.
 */
package com.ellefen.xquery.expr;

public abstract class StepExpr extends OptionalExpressionList
{
   protected StepExpr()
   {
      this(null);
   }

   protected StepExpr(ExpressionList predicateList)
   {
      setPredicates(predicateList);
   }

   public boolean hasPredicates()
   {
      return hasExpressions();
   }

   public ExpressionList getPredicates()
   {
      return getExpressionList();
   }

   public void setPredicates(ExpressionList predicateList)
   {
      setExpressionList(predicateList);
   }
}
