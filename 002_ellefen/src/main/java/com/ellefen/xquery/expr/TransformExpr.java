/*
 * Represents a transform expression built from three parts: a required list of transform variables
 * kept in the inherited expression list, a modify expression and a return expression. The variable
 * list goes through the base-class setter, and the two expressions go through setters that assert
 * non-null and notify the base class. Cloning deep-copies the list and both expressions with one
 * clone context before copying the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class TransformExpr extends RequiredExpressionList
{
   private Expression modifyExpression;
   private Expression returnExpression;

   public TransformExpr(ExpressionList transformVariables,
                        Expression modifyExpression,
                        Expression returnExpression)
   {
      // Java requires the superclass call first, so the variable list is stored and asserted
      // non-null before the other two setters run.
      super(transformVariables);
      setModifyExpression(modifyExpression);
      setReturnExpression(returnExpression);
   }

   // transformVariables
   public ExpressionList getVariables()
   {
      return getExpressionList();
   }

   public void setVariables(ExpressionList transformVariables)
   {
      setExpressionList(transformVariables);
   }

   // modifyExpression
   public Expression getModifyExpression()
   {
      return this.modifyExpression;
   }

   public void setModifyExpression(Expression modifyExpression)
   {
      assert (modifyExpression != null);

      // Receives the old modify expression (null on construction), so it must come before the
      // assignment.
      expressionPropertyChanged(this.modifyExpression, modifyExpression);
      this.modifyExpression = modifyExpression;
   }

   // returnExpression
   public Expression getReturnExpression()
   {
      return this.returnExpression;
   }

   public void setReturnExpression(Expression returnExpression)
   {
      assert (returnExpression != null);

      expressionPropertyChanged(this.returnExpression, returnExpression);
      this.returnExpression = returnExpression;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // The inherited list is asserted non-null each time it is set, so it is cloned here without
      // a null test.
      ExpressionList transformVariables = getExpressionList().cloneExpressionList(cloneContext);

      TransformExpr result =
              new TransformExpr(transformVariables,
                      modifyExpression._cloneExpression(cloneContext),
                      returnExpression._cloneExpression(cloneContext));
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }

   public int getExpressionKind()
   {
      return Expression.TRANSFORM_EXPR;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }
}
