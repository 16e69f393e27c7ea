/*
 * Holds a rename expression as a node in an expression tree: an expression that selects the
 * target, an expression that yields the new name, and an optional namespace map. Both child
 * expressions go through setters that report the change to the base class before they are stored,
 * so the constructors call the setters rather than assigning the fields. Cloning deep-copies both
 * children with one clone context, passes the same namespace map reference to the clone, and then
 * copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class RenameExpr extends Expression
{
   private Expression targetExpression;
   private Expression newNameExpression;
   /**
    * Optional, and left null by the two-argument constructor; neither the setter nor the clone
    * step rejects null.
    */
   private Map nsContext;

   public RenameExpr(Expression targetExpression, Expression newNameExpression)
   {
      setTargetExpression(targetExpression);
      setNewNameExpression(newNameExpression);
   }

   public RenameExpr(Expression targetExpression, Expression newNameExpression, Map nsContext)
   {
      setTargetExpression(targetExpression);
      setNewNameExpression(newNameExpression);
      setNsContext(nsContext);
   }


   // targetExpression
   public void setTargetExpression(Expression targetExpression)
   {
      assert(targetExpression != null);

      // Receives the old child (null on the first call from a constructor) and the new one, so it
      // must run before the field is overwritten.
      expressionPropertyChanged(this.targetExpression, targetExpression);
      this.targetExpression = targetExpression;
   }

   public Expression getTargetExpression()
   {
      return targetExpression;
   }


   // newNameExpression
   public void setNewNameExpression(Expression newNameExpression)
   {
      assert(newNameExpression != null);

      expressionPropertyChanged(this.newNameExpression, newNameExpression);
      this.newNameExpression = newNameExpression;
   }

   public Expression getNewNameExpression()
   {
      return newNameExpression;
   }


   // nsContext
   public Map getNsContext()
   {
      return nsContext;
   }

   public void setNsContext(Map nsContext)
   {
      this.nsContext = nsContext;
   }


   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // The children are cloned before construction so that the constructor's setters store the
      // copies; the common properties are applied afterwards to the finished clone.
      RenameExpr clone =
         new RenameExpr(this.targetExpression._cloneExpression(cloneContext),
                        this.newNameExpression._cloneExpression(cloneContext),
                        this.nsContext);
      cloneCommonExpressionProperties(cloneContext, this, clone);

      return clone;
   }

   public int getExpressionKind()
   {
      return Expression.RENAME_EXPR;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

}
