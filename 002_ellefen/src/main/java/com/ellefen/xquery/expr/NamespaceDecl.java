/*
 * Represents a namespace declaration that binds a prefix to a URI string literal. The constructor
 * goes through the setters, so the assertions for a non-null prefix and a string-literal URI
 * apply. Only the URI setter reports the change through expressionPropertyChanged, and cloning
 * copies the URI literal while reusing the prefix string.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class NamespaceDecl extends Expression
{
   private String prefix;
   private Literal URI;
   
   public NamespaceDecl(String prefix, Literal URI)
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
      // The assertion runs only when assertions are enabled; a null URI would otherwise fail later
      // in _cloneExpression.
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
      return Expression.NAMESPACE_DECL;
   }
   
   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      Literal copyURI = (Literal) URI._cloneExpression(context);

      NamespaceDecl copy = new NamespaceDecl(prefix, copyURI);
      
      cloneCommonExpressionProperties(context, this, copy);
      
      return copy;
   }

}
