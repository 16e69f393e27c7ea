/*
 * Represents a module import: a target namespace literal plus an optional prefix and location
 * hints, all held by Import. This class adds visitor dispatch, its expression kind and cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ModuleImport extends Import
{
   public ModuleImport(Literal targetNamespace)
   {
      super(targetNamespace);
   }
   
   public ModuleImport(String prefix, Literal targetNamespace, ExpressionList locations)

   {
      super(prefix, targetNamespace, locations);
   }
   
   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }
   
   public int getExpressionKind()
   {
      return Expression.MODULE_IMPORT;
   }

   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      Literal copyURI = (Literal) getTargetNamespace()._cloneExpression(context);

      // The location list is deep-cloned only when it is present; otherwise the copy gets null,
      // matching the original.
      ExpressionList copyLocations = hasLocations() ? getLocations().cloneExpressionList(context) : null;

      ModuleImport copy = new ModuleImport(getPrefix(), copyURI, copyLocations);
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }

}
