/*
 * Represents a replace expression as a tree node that holds the target expression, the expression
 * giving the replacement, and the valueOf flag. Both child expressions are required and are stored
 * through setters that pass the old and new values to the base class, while the flag is a plain
 * field. Cloning deep-copies the two children and copies the flag unchanged.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ReplaceExpr extends Expression
{
   private Expression targetExpression;
   private Expression newValueExpression;
   private boolean valueOf;

   public ReplaceExpr(Expression targetExpression, Expression newValueExpression, boolean valueOf)
   {
      setTargetExpression(targetExpression);
      setNewValueExpression(newValueExpression);
      setValueOf(valueOf);
   }


   // targetExpression
   public void setTargetExpression(Expression targetExpression)
   {
      // This is checked only when assertions are enabled; otherwise a null target is stored.
      assert(targetExpression != null);

      // Gets the previous target, which is null during construction, so this call has to come
      // before the assignment.
      expressionPropertyChanged(this.targetExpression, targetExpression);
      this.targetExpression = targetExpression;
   }

   public Expression getTargetExpression()
   {
      return targetExpression;
   }


   // newValueExpression
   public void setNewValueExpression(Expression newValueExpression)
   {
      assert(newValueExpression != null);

      expressionPropertyChanged(this.newValueExpression, newValueExpression);
      this.newValueExpression = newValueExpression;
   }

   public Expression getNewValueExpression()
   {
      return newValueExpression;
   }


   // valueOf
   public void setValueOf(boolean valueOf)
   {
      this.valueOf = valueOf;
   }

   public boolean isValueOf()
   {
      return valueOf;
   }


   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // Both children are cloned with the same clone context that was passed in, and the flag is
      // copied as it is.
      ReplaceExpr clone =
         new ReplaceExpr(this.targetExpression._cloneExpression(cloneContext),
                         this.newValueExpression._cloneExpression(cloneContext),
                         this.valueOf);
      cloneCommonExpressionProperties(cloneContext, this, clone);

      return clone;
   }

   public int getExpressionKind()
   {
      return Expression.REPLACE_EXPR;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

}
