/*
 * Represents a revalidation declaration whose mode is one of three integer codes, shown as the
 * words lax, strict and skip. The setter asserts that the code is one of the three. Cloning builds
 * a new declaration with the same mode and then copies the common properties.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class RevalidationDecl extends Expression
{
   private int mode;

   public RevalidationDecl(int mode)
   {
      setMode(mode);
   }

   public int getMode()
   {
      return mode;
   }

   public String getModeAsString()
   {
      return getModeAsString(getMode());
   }

   /**
    * Maps 2200 to lax, 2201 to strict and 2202 to skip. Any other code fails the assertion when
    * assertions are enabled, and otherwise returns UnknownMode.
    */
   public static String getModeAsString(int mode)
   {
      switch (mode)
      {
         case 2200:
            return "lax";
         case 2201:
            return "strict";
         case 2202:
            return "skip";
      }
      assert(false);
      return "UnknownMode";
   }

   public void setMode(int mode)
   {
      // This is checked only with assertions enabled; an unlisted code is stored and later prints
      // as UnknownMode.
      assert((mode == 2201) ||
             (mode == 2200) ||
             (mode == 2202));

      this.mode = mode;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.REVALIDATE_DECL;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      RevalidationDecl clone = new RevalidationDecl(this.mode);
      cloneCommonExpressionProperties(cloneContext, this, clone);
      return clone;
   }

}
