/*
 * Represents the module declaration of a library module: a namespace prefix bound to a URI given
 * as a string literal. The constructor goes through the setters, which assert that both parts are
 * present. Cloning produces a new declaration with the same prefix and a cloned URI literal.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ModuleDecl extends Expression
{
   private String prefix;
   private Literal URI;
   
   public ModuleDecl(String prefix, Literal URI)
   {
      setPrefix(prefix);
      setURI(URI);
   }
   
   public String getPrefix()
   {
      return prefix;
   }
   
   public void setPrefix(String value)
   {
      assert value != null;
      
      prefix = value;
   }

   public Literal getURI()
   {
      return URI;
   }
   
   public void setURI(Literal value)
   {
      // The assertion also requires a string literal, so a numeric literal is rejected when
      // assertions are enabled.
      assert value != null && value.isString();
      
      expressionPropertyChanged(URI, value);
      URI = value;
   }
   
   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }
   
   public int getExpressionKind()
   {
      return Expression.MODULE_DECL;
   }

   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      Literal copyURI = (Literal) URI._cloneExpression(context);

      ModuleDecl copy = new ModuleDecl(prefix, copyURI);
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }

}
