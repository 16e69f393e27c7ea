package com.ellefen.xquery;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.DefaultExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionVisitor;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * Renames every declared variable to a generated name and links each variable reference to its
 * declaration. Scopes are tracked in a VariableContext. Each override calls preVisitor, then
 * visits the children, then calls postVisitor, so scopes open and close around the child visits.
 */
public class UniqueVariableNameVisitor extends AllExpressionVisitor {
  private final UniqueVariableNameContext context;  

  public UniqueVariableNameVisitor() {
    this(null);
  }
  public UniqueVariableNameVisitor(UniqueVariableNameContext.RenameListener renameListener) {
    this.context = new UniqueVariableNameContext(
      UniqueVariableNameContext.UnknownVariableHandler.DefaultUnknownVariableHandlerInstance, 
      renameListener);
  }
  protected UniqueVariableNameVisitor(
      UniqueVariableNameContext.UnknownVariableHandler unknownVariableHandler, 
      UniqueVariableNameContext.RenameListener renameListener) {
    this.context = new UniqueVariableNameContext(unknownVariableHandler, renameListener);    
  }  
  
  /**
   * The renaming is done on a clone, so the expression passed in is left unchanged.
   */
  public Expression cloneAndMakeUniqueVariables(Expression expressionToClone,
      VariableContext variableContext, VarNameGenerator varNameGenerator) throws XQueryException {
    assert expressionToClone != null;
    Expression clonedExpressionList = expressionToClone.cloneExpression();
    makeUniqueVariables(clonedExpressionList, variableContext, varNameGenerator);
    return clonedExpressionList;
  }

  public ExpressionList cloneAndMakeUniqueVariables(ExpressionList expressionListToClone,
      VariableContext variableContext, VarNameGenerator varNameGenerator) throws XQueryException {
    assert expressionListToClone != null;
    ExpressionList clonedExpressionList = expressionListToClone.cloneExpressionList();
    makeUniqueVariables(clonedExpressionList, variableContext, varNameGenerator);
    return clonedExpressionList;    
  }

  /**
   * Make all variables in the expression distinct, and build the list of variable declarations.
   */
  public void makeUniqueVariables(Expression expression, 
      VariableContext variableContext, VarNameGenerator varNameGenerator) throws XQueryException {
    // By default the variable context is reset but the name generator is not, so generated names
    // carry on from earlier calls.
    makeUniqueVariables(expression, variableContext, varNameGenerator, true, false);
  }
  
  /**
   * Make all variables in the expression distinct, and build the list of variable declarations.
   * If <code>restoreVariableContext</code> is true then the variable context is restored to
   * it's default state before building the variable declaration list.
   * If <code>restoreVarNameGenerator</code> is true then the variable name generator is restored to
   * it's default state before building the variable declaration list.
   */
  public void makeUniqueVariables(Expression expression, 
      VariableContext variableContext, VarNameGenerator varNameGenerator, 
      boolean restoreVariableContext, boolean restoreVarNameGenerator) throws XQueryException {
    if (restoreVariableContext) {
      variableContext.restoreDefaults();
    }
    if (restoreVarNameGenerator) {
      varNameGenerator.restoreDefaults();
    }
    // The context and generator are held only for this call. Clearing them in finally means a
    // later call that skips the setup trips the asserts instead of reusing stale state.
    setVariableContext(variableContext);
    setVarNameGenerator(varNameGenerator);
    try {
      makeUniqueVariables(expression);
    } finally {
      setVariableContext(null);
      setVarNameGenerator(null);
    }
  }

  /**
   * Make all variables in the expression list distinct.
   */
  public void makeUniqueVariables(ExpressionList expressionList, 
      VariableContext variableContext, VarNameGenerator varNameGenerator) throws XQueryException {
    makeUniqueVariables(expressionList, variableContext, varNameGenerator, true, false);    
  }
  
  /**
   * Make all variables in the expression list distinct.
   * If <code>restoreVariableContext</code> is true then the variable context is restored to
   * it's default state before building the variable declaration list.
   * If <code>restoreVarNameGenerator</code> is true then the variable name generator is restored to
   * it's default state before building the variable declaration list.
   */  
  public void makeUniqueVariables(ExpressionList expressionList, 
      VariableContext variableContext, VarNameGenerator varNameGenerator,
      boolean restoreVariableContext, boolean restoreVarNameGenerator) throws XQueryException {
    if (restoreVariableContext) {
      variableContext.restoreDefaults();
    }
    if (restoreVarNameGenerator) {
      varNameGenerator.restoreDefaults();
    }
    setVariableContext(variableContext);
    setVarNameGenerator(varNameGenerator);
    try {
      makeUniqueVariables(expressionList);
    } finally {
      setVariableContext(null);
      setVarNameGenerator(null);
    }
  }

  /**
   * The context and generator must already be set, as the public overloads do.
   */
  protected void makeUniqueVariables(Expression expression) throws XQueryException {
    assert expression != null; 
    assert context.variableContext != null;
    assert context.varNameGenerator != null;
    expression.accept(this);
  }
  
  protected void makeUniqueVariables(ExpressionList expressionList) throws XQueryException {
    assert expressionList != null; 
    assert context.variableContext != null;
    assert context.varNameGenerator != null;
    expressionList.accept(this);
  }

  protected VariableContext getVariableContext() {
    return context.variableContext;
  }

  protected void setVariableContext(VariableContext variableContext) {
    context.variableContext = variableContext;
  }

  protected VarNameGenerator getVarNameGenerator() {
    return context.varNameGenerator;
  }

  protected void setVarNameGenerator(VarNameGenerator varNameGenerator) {
    context.varNameGenerator = varNameGenerator;
  }
  
  protected UniqueVariableNameContext.UnknownVariableHandler getUnknownVariableHandler() {
    return context.unknownVariableHandler;
  }
  
  protected void setUnknownVariableHandler(UniqueVariableNameContext.UnknownVariableHandler unknownVariableHandler) {
    context.unknownVariableHandler = unknownVariableHandler;
  }
  
  protected void setRenameListener(UniqueVariableNameContext.RenameListener renameListener) {
    context.renameListener = renameListener;
  }

  // Override each visit method so that each visited type is called by each of the context visitors.
  @Override
  public void visit(VarDecl varDecl) throws XQueryException {
    // This must be first so that the current VarDecl will not be in it's scope.
    context.preVisitor.visit(varDecl);
    // Don't visit the variable in a TypeswitchExpr.
    if (!varDecl.isTypeswitch()) {
      // This must be second so that the variable name is processed before the current VarDecl is put in the scope.
      super.visit(varDecl);
    }
    // This must be third so that the current VarDecl will be in it's scope.
    context.postVisitor.visit(varDecl);
  }
  
  @Override
  public void visit(VarName varName) throws XQueryException {
    // The preVisitor adds no handling for a variable reference here. The postVisitor looks the
    // reference up in the scopes open at this point.
    context.preVisitor.visit(varName);
    super.visit(varName);
    context.postVisitor.visit(varName);
  }

  @Override
  public void visit(CaseClause caseClause) throws XQueryException {
    // A case variable is declared in a scope of its own, opened by preVisitor and closed by
    // postVisitor, so it is visible only inside that clause.
    context.preVisitor.visit(caseClause);
    super.visit(caseClause);
    context.postVisitor.visit(caseClause);
  }
  
  /**
   * Visit the typeswitch expression and the case clauses first.  Then declare
   * any default case clause variable, which is in scope only for the default
   * return expression.
   */
  @Override
  public void visit(TypeswitchExpr typeswitchExpr) throws XQueryException {
    // The operand is visited first, outside every case scope. The default variable is declared
    // only after the case clauses, so none of them can see it.
    processTypeswitchTypeswitchExpression(typeswitchExpr);
    processTypeswitchCaseClauses(typeswitchExpr);
    context.preVisitor.visit(typeswitchExpr);
    processTypeswitchDefaultVarName(typeswitchExpr);
    processTypeswitchReturnExpression(typeswitchExpr);
    context.postVisitor.visit(typeswitchExpr);
  }

  @Override
  public void visit(Param param) throws XQueryException {
    // The parameter is declared and renamed before its children are visited. It goes into the
    // scope opened for its FunctionDecl.
    context.preVisitor.visit(param);
    super.visit(param);
    context.postVisitor.visit(param);    
  }

  @Override
  public void visit(WindowClause windowClause) throws XQueryException {
    // The cast to VarDecl in both context visitors relies on a WindowClause being a VarDecl. It is
    // renamed only after its children are visited.
    context.preVisitor.visit(windowClause);
    super.visit(windowClause);
    context.postVisitor.visit(windowClause);    
  }

  @Override
  public void visit(FLWORExpr flworExpr) throws XQueryException {
    // One scope covers all clauses of the FLWOR expression and its return.
    context.preVisitor.visit(flworExpr);
    super.visit(flworExpr);
    context.postVisitor.visit(flworExpr);    
  }

  @Override
  public void visit(FunctionDecl functionDecl) throws XQueryException{
    // The pre and post visitors open and close a scope only when the function has parameters; both
    // sides must test the same condition.
    context.preVisitor.visit(functionDecl);
    super.visit(functionDecl);
    context.postVisitor.visit(functionDecl);    
  }

  @Override
  public void visit(LibraryModule libraryModule) throws XQueryException {
    context.preVisitor.visit(libraryModule);
    super.visit(libraryModule);
    context.postVisitor.visit(libraryModule);    
  }

  @Override
  public void visit(MainModule mainModule) throws XQueryException {
    context.preVisitor.visit(mainModule);
    super.visit(mainModule);
    context.postVisitor.visit(mainModule);    
  }

  @Override
  public void visit(QuantifiedExpr quantifiedExpr) throws XQueryException {
    context.preVisitor.visit(quantifiedExpr);
    super.visit(quantifiedExpr);
    context.postVisitor.visit(quantifiedExpr);    
  }

  @Override
  public void visit(TransformExpr transformExpr) throws XQueryException {
    context.preVisitor.visit(transformExpr);
    super.visit(transformExpr);
    context.postVisitor.visit(transformExpr);    
  }
  
  /**
   * Shared state for one renaming pass. Every beginVariableScope in PreVisitor must be matched by
   * an endVariableScope in PostVisitor under the same condition.
   */
  public static class UniqueVariableNameContext {
    public interface UnknownVariableHandler {
      public static final UnknownVariableHandler DefaultUnknownVariableHandlerInstance = 
        new DefaultUnknownVariableHandler();
      
      /**
       * Handle an unknown variable reference.  In other words, a variable reference
       * does not match any variable declaration.
       */
      public void unknownVariable(VarName currentVarName) throws XQueryException;
      
      /**
       * The default UnknownVariableHandler ignores unknown variable references.
       */
      public static class DefaultUnknownVariableHandler implements UnknownVariableHandler {
        public void unknownVariable(VarName currentVarName) throws XQueryException {
        }
      }
    }
    public interface RenameListener {
      public void rename(VarDecl varDecl) throws XQueryException;
    }

    /**
     * Build the list of variable declarations, and fully resolve the variable references.
     * Keep track of the scope of variables.  Use VariableContext to map the original variable name
     * to the new variable name.  The preVisitor will be called before child visits are made and the
     * postVisitor will be called after child visist are made.  
     */
    private VariableContext variableContext;
    private VarNameGenerator varNameGenerator;
    private UnknownVariableHandler unknownVariableHandler;
    private RenameListener renameListener;
    public final ExpressionVisitor preVisitor;
    public final ExpressionVisitor postVisitor;
    
    public UniqueVariableNameContext() {
      this(UnknownVariableHandler.DefaultUnknownVariableHandlerInstance, null);
    }
    /**
     * The no-argument constructor uses the default handler, so any reference that then fails to
     * resolve is ignored by visit(VarName).
     */
    public UniqueVariableNameContext(UnknownVariableHandler unknownVariableHandler, RenameListener renameListener) {
      this.preVisitor = new PreVisitor();
      this.postVisitor = new PostVisitor();
      setUnknownVariableHandler(unknownVariableHandler);
      setRenameListener(renameListener);
    }
    
    /**
     * Only the variable context is reset; the name generator keeps its state.
     */
    public void reset() {
      if (variableContext != null) {
        variableContext.restoreDefaults();
      }
    }
    
    public final VariableContext getVariableContext() {
      return variableContext;
    }

    public final void setVariableContext(VariableContext variableContext) {
      this.variableContext = variableContext;
    }

    public final void setRenameListener(RenameListener renameListener) {
      this.renameListener = renameListener;
    }

    public final VarNameGenerator getVarNameGenerator() {
      return varNameGenerator;
    }

    public final void setVarNameGenerator(VarNameGenerator varNameGenerator) {
      this.varNameGenerator = varNameGenerator;
    }
    
    public UnknownVariableHandler getUnknownVariableHandler() {
      return unknownVariableHandler;
    }
    
    public void setUnknownVariableHandler(UnknownVariableHandler unknownVariableHandler) {
      this.unknownVariableHandler = unknownVariableHandler;
    }    

    private final class PreVisitor extends DefaultExpressionVisitor {
      public void visit(CaseClause caseClause) throws XQueryException {
        VarName currentVarName = caseClause.getVarName();
        if (currentVarName != null) {
          variableContext.beginVariableScope();
          // The cast requires a case clause's parent to be a TypeswitchExpr. The case variable is
          // bound to the typeswitch operand.
          TypeswitchExpr typeswitchExpr = (TypeswitchExpr)caseClause.getParent();
          // 2304: typeswitch variable declaration kind
          VarDecl varDecl = new VarDecl(VarDecl.TYPESWITCH, 
              currentVarName.getName().cloneQName(),
              typeswitchExpr.getTypeswitchExpression());
          postVisitor.visit(varDecl);          
        }
      }
      
      /**
       * Declare the default case clause variable, if any, in its own scope.
       */
      public void visit(TypeswitchExpr typeswitchExpr) throws XQueryException {
        // The default variable gets its own scope, which PostVisitor.visit(TypeswitchExpr) closes.
        VarName defaultVarName = typeswitchExpr.getDefaultVarName();
        if (defaultVarName != null) {
          variableContext.beginVariableScope();
          VarDecl varDecl = new VarDecl(VarDecl.TYPESWITCH,
              defaultVarName.getName().cloneQName(),
              typeswitchExpr.getTypeswitchExpression());
          postVisitor.visit(varDecl);
          visit(defaultVarName);
        }
      }

      @Override
      public void visit(Param param) throws XQueryException {
        QName paramName = param.getName().getName();
        QName varName = paramName.cloneQName();
        // The clone is given the parameter's source position, so the declaration can be traced
        // back to the parameter. The Param's own QName is not changed.
        varName.setLineNumber(paramName.getLineNumber());
        varName.setColumnNumber(paramName.getColumnNumber());
        // 2306: parameter variable declaration kind
        VarDecl varDecl = new VarDecl(
            VarDecl.PARAM, 
            varName, 
            (SequenceType)(param.hasTypeDeclaration()? param.getTypeDeclaration().cloneExpression(true): null), 
            null);
        postVisitor.visit(varDecl);
      }

      @Override
      public void visit(WindowClause windowClause) throws XQueryException {
        visit((VarDecl)windowClause);
      }

      @Override
      public void visit(FLWORExpr flworExpr) throws XQueryException {
        variableContext.beginVariableScope();
      }

      @Override
      public void visit(FunctionDecl functionDecl) throws XQueryException {
        if (functionDecl.hasParameters()) {
          variableContext.beginVariableScope();
        }
      }

      @Override
      public void visit(LibraryModule libraryModule) throws XQueryException {
        if (libraryModule.hasProlog()) {
          variableContext.beginVariableScope();
        }
      }

      @Override
      public void visit(MainModule mainModule) throws XQueryException {
        if (mainModule.hasProlog()) {
          variableContext.beginVariableScope();
        }
      }

      @Override
      public void visit(QuantifiedExpr quantifiedExpr) throws XQueryException {
        variableContext.beginVariableScope();
      }

      @Override
      public void visit(TransformExpr transformExpr) throws XQueryException {
        variableContext.beginVariableScope();
      }      
    }

    private final class PostVisitor extends DefaultExpressionVisitor {
      /**
       * The declaration is added while it still carries its source name, and references are looked
       * up by their source name. The rename comes afterwards.
       */
      public void visit(VarDecl varDecl) throws XQueryException {
        // Add the variable to the context.
        variableContext.addVariable(varDecl);
        // Make the variable name distinct.
        QName oldVarName = varDecl.getName();
        // The generated name has no namespace or prefix. The source name is kept as the original
        // name, so the rename listener can see both.
        QName newVarName = new QName(null, varNameGenerator.newVarName(), null);
        varDecl.setOriginalName(oldVarName);
        varDecl.setName(newVarName);
        if (renameListener != null) {
          renameListener.rename(varDecl);
        }
      }

      @Override
      public void visit(CaseClause caseClause) throws XQueryException {
        if (caseClause.getVarName() != null) {
          variableContext.endVariableScope();
        }
      }

      @Override
      public void visit(TypeswitchExpr typeswitchExpr) throws XQueryException {
        if (typeswitchExpr.getDefaultVarName() != null) {
          variableContext.endVariableScope();
        }
      }
      
      public void visit(VarName varName) throws XQueryException {
        // Unresolved references go to the handler. The default handler ignores them, which leaves
        // the reference unlinked.
        VarDecl varDecl = variableContext.getVariable(varName.getName());
        if (varDecl == null) {
          unknownVariableHandler.unknownVariable(varName);
        } else {
          varName.setVariableDeclaration(varDecl);
        }
      }

      @Override
      public void visit(WindowClause windowClause) throws XQueryException {
        visit((VarDecl)windowClause);
      }

      @Override
      public void visit(FLWORExpr flworExpr) throws XQueryException {
        variableContext.endVariableScope();
      }

      @Override
      public void visit(FunctionDecl functionDecl) throws XQueryException {
        if (functionDecl.hasParameters()) {
          variableContext.endVariableScope();
        }
      }

      @Override
      public void visit(LibraryModule libraryModule) throws XQueryException {
        if (libraryModule.hasProlog()) {
          variableContext.endVariableScope();
        }
      }

      @Override
      public void visit(MainModule mainModule) throws XQueryException {
        if (mainModule.hasProlog()) {
          variableContext.endVariableScope();
        }
      }

      @Override
      public void visit(QuantifiedExpr quantifiedExpr) throws XQueryException {
        variableContext.endVariableScope();
      }

      @Override
      public void visit(TransformExpr transformExpr) throws XQueryException {
        variableContext.endVariableScope();
      }      
    }
  }
}
