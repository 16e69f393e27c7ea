package com.ellefen.xquery.expr;

public abstract class Module extends Expression
{
   protected VersionDecl versionDecl;
   protected Prolog prolog;
   protected ExpressionList allPragmas;
   
   protected Module()
   {
      this((VersionDecl)null);
   }
   
   protected Module(VersionDecl versionDecl)
   {
      setVersionDecl(versionDecl);
   }
   
   public VersionDecl getVersionDecl()
   {
      return versionDecl;
   }
   
   public boolean hasVersionDecl()
   {
      return versionDecl != null;
   }
   
   public void setVersionDecl(VersionDecl value)
   {
      expressionPropertyChanged(versionDecl, value);
      versionDecl = value;
   }
   
   public Prolog getProlog()
   {
      return prolog;
   }

   public boolean hasProlog()
   {
      return prolog != null;
   }

   public void setProlog(Prolog value)
   {
      expressionPropertyChanged(prolog, value);
      prolog = value;
   }
   
   public ExpressionList getAllPragmas()
   {
      return allPragmas;
   }

   public boolean hasAllPragmas()
   {
      return allPragmas != null;
   }

   public void setPragmas(ExpressionList pragmas)
   {
      // Stores the list as given, without the change notification that the other setters make.
      this.allPragmas = pragmas;
   }

}
