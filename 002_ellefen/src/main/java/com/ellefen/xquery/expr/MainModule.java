/*
 * Represents a main query module: an optional version declaration and prolog, held by Module, plus
 * a required query body. Cloning copies each part in order. When the clone context carries a
 * unique-variable-name context, its pre visitor runs over the original before copying and its post
 * visitor runs over the finished copy.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class MainModule extends Module
{
   private Expression queryBody;
   
   public MainModule(VersionDecl versionDecl, Prolog prolog, Expression queryBody)
   {
      setVersionDecl(versionDecl);
      setProlog(prolog);
      setQueryBody(queryBody);
   }
   
   public Expression getQueryBody()
   {
      return queryBody;
   }
   
   public void setQueryBody(Expression queryBody)
   {
      assert queryBody != null;
      
      // The old body is passed before the field is overwritten, so the change notification sees
      // both the old and the new value.
      expressionPropertyChanged(this.queryBody, queryBody);
      
      this.queryBody = queryBody;
   }
   
   public void accept(ExpressionVisitor visitor) throws XQueryException
   {
      visitor.visit(this);
   }
   
   public int getExpressionKind()
   {
      return Expression.MAIN_MODULE;
   }
   
   public Expression _cloneExpression(CloneContext context) throws XQueryException
   {
      if (context.uniqueVariableNameContext != null)
         context.uniqueVariableNameContext.preVisitor.visit(this);
         
      VersionDecl copyVersionDecl = versionDecl != null ? (VersionDecl) versionDecl._cloneExpression(context) : null;
      Prolog copyProlog = prolog == null ? null : (Prolog) prolog._cloneExpression(context);
      // The body is never null because setQueryBody asserts it, so it is cloned without a null
      // check, unlike the version declaration and prolog.
      Expression copyQueryBody = queryBody._cloneExpression(context);

      MainModule copy = new MainModule(copyVersionDecl, copyProlog, copyQueryBody);
      
      cloneCommonExpressionProperties(context, this, copy);

      if (context.uniqueVariableNameContext != null)
         context.uniqueVariableNameContext.postVisitor.visit(copy);

      return copy;
   }

}
