/*
 * Represents a schema import: the inherited prefix, the target namespace literal and an optional
 * location list, plus a defaultElementNamespace flag that starts as false. The one-argument
 * constructor passes only the namespace to the superclass and leaves the flag false. Cloning
 * deep-copies the namespace literal, copies the locations only when they are present, reuses the
 * prefix string, and rebuilds the import through the four-argument constructor.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class SchemaImport extends Import
{
   private boolean defaultElementNamespace = false;

   public SchemaImport(Literal targetNamespace)
   {
      super(targetNamespace);
   }

   public SchemaImport(String prefix,
                       Literal targetNamespace,
                       ExpressionList locations,
                       boolean defaultElementNamespace)
   {
      super(prefix, targetNamespace, locations);

      setDefaultElementNamespace(defaultElementNamespace);
   }

   public boolean isDefaultElementNamespace()
   {
      return this.defaultElementNamespace;
   }

   public void setDefaultElementNamespace(boolean defaultElementNamespace)
   {
      this.defaultElementNamespace = defaultElementNamespace;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.SCHEMA_IMPORT;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // The cast is needed because _cloneExpression returns a plain Expression, and it relies on a
      // Literal cloning to a Literal.
      Literal targetNamespace = (Literal) getTargetNamespace()._cloneExpression(cloneContext);
      // Locations are optional, so a missing list stays null in the clone instead of being cloned.
      ExpressionList locations = (hasLocations()) ? getLocations().cloneExpressionList(cloneContext) : null;

      SchemaImport result =
         new SchemaImport(getPrefix(), targetNamespace, locations, defaultElementNamespace);
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }
}
