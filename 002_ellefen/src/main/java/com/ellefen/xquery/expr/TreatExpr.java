/*
 * Represents a treat expression: an operand held by the unary base class and a required target
 * SequenceType. Cloning copies both parts with the same context, casts the cloned sequence type
 * back, and then copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class TreatExpr extends UnaryExpression
{
   private SequenceType sequenceType;

   public TreatExpr(Expression expression, SequenceType sequenceType)
   {
      // The operand goes to UnaryExpression first, as Java requires, before the sequence type is
      // set and asserted non-null.
      super(expression);
      setSequenceType(sequenceType);
   }

   public SequenceType getSequenceType()
   {
      return this.sequenceType;
   }

   public void setSequenceType(SequenceType sequenceType)
   {
      assert (sequenceType != null);

      expressionPropertyChanged(this.sequenceType, sequenceType);
      this.sequenceType = sequenceType;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.TREAT_EXPR;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      Expression expression = getExpression()._cloneExpression(cloneContext);
      // The cast relies on SequenceType's own clone method, which always builds a SequenceType.
      SequenceType sequenceType = (SequenceType) this.sequenceType._cloneExpression(cloneContext);

      TreatExpr result =
              new TreatExpr(expression, sequenceType);
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }

}
