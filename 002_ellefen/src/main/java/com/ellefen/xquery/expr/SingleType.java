/*
 * Represents a single type: one required atomic type and a zeroOrOne flag that defaults to false.
 * The one-argument constructor delegates with false to the two-argument one, which sets the type
 * through a notifying setter. Cloning deep-copies the atomic type, casts the result back, and
 * keeps the flag.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class SingleType extends Expression
{
   private AtomicType atomicType;
   private boolean zeroOrOne = false;

   public SingleType(AtomicType atomicType)
   {
      this(atomicType, false);
   }

   public SingleType(AtomicType atomicType, boolean zeroOrOne)
   {
      setAtomicType(atomicType);
      setZeroOrOne(zeroOrOne);
   }

   public AtomicType getAtomicType()
   {
      return this.atomicType;
   }

   public void setAtomicType(AtomicType atomicType)
   {
      // This is checked only under assertions, and the clone method dereferences this field
      // directly.
      assert (atomicType != null);

      expressionPropertyChanged(this.atomicType, atomicType);
      this.atomicType = atomicType;
   }

   public boolean isZeroOrOne()
   {
      return this.zeroOrOne;
   }

   public void setZeroOrOne(boolean zeroOrOne)
   {
      this.zeroOrOne = zeroOrOne;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.SINGLE_TYPE;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // The cast assumes that an AtomicType clones to an AtomicType, since the constructor accepts
      // nothing else.
      AtomicType atomicType = (AtomicType) this.atomicType._cloneExpression(cloneContext);

      SingleType result =
              new SingleType(atomicType, zeroOrOne);
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }

}
