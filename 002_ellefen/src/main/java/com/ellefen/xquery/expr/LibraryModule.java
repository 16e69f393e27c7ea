/*
 * Represents a library module built from an optional version declaration, a required module
 * declaration and an optional prolog, the first and last being stored through setters inherited
 * from Module. Cloning copies each present part through the clone context and brackets the copy
 * with the unique-variable-name pre- and post-visitors when that context is present.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class LibraryModule extends Module
{
  /**
   * Loads a class by name; a failure becomes a NoClassDefFoundError carrying the original
   * exception as its cause.
   */
  static Class class$ (String s) {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  protected ModuleDecl moduleDecl;
    
  public LibraryModule(VersionDecl versionDecl, ModuleDecl moduleDecl, Prolog prolog) {	
    this.setVersionDecl(versionDecl);
    this.setModuleDecl(moduleDecl);
    this.setProlog(prolog);
  }
  
  public ModuleDecl getModuleDecl() {
    return moduleDecl;
  }
  
  public void setModuleDecl(ModuleDecl newModuleDecl) {
    // A library module always has a module declaration; null fails the assertion.
    assert newModuleDecl != null;
    expressionPropertyChanged(moduleDecl, newModuleDecl);
    moduleDecl = newModuleDecl;
  }
  
  public void accept(ExpressionVisitor visitor) throws XQueryException {
	visitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.LIBRARY_MODULE;
  }
  
  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
    if (cloneContext.uniqueVariableNameContext != null) {
      // The pre-visitor sees the original module before any part is cloned.
      cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
    }
    
    // The version declaration and the prolog may be absent and stay null in the clone; the module
    // declaration is always cloned.
    VersionDecl versionDecl     = this.versionDecl ==  null ? null : 
                                  (VersionDecl)this.versionDecl._cloneExpression(cloneContext);
    
    ModuleDecl  moduleDecl      = (ModuleDecl) this.moduleDecl._cloneExpression(cloneContext);
    Prolog      prolog          = this.prolog ==  null ? null : (Prolog)this.prolog._cloneExpression(cloneContext);

    LibraryModule clonedExpr      = new LibraryModule(versionDecl, moduleDecl, prolog);
    
    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);
    
    // The post-visitor receives the finished clone after its common properties have been copied.
    if (cloneContext.uniqueVariableNameContext != null) {
      cloneContext.uniqueVariableNameContext.postVisitor.visit(clonedExpr);
    }
    return clonedExpr;
  }

}
