/*
 * Rewrite rule that gives every XSource the visitor reaches a static context holding the user
 * function and variable declarations its expression needs, directly or through other algebras.
 * RewriteRule.rewrite hands the work to a post-order visitor. The visitor first makes sure the
 * root has an XDeclare joined under an XReturn, then walks the tree. Each XSource visit gathers
 * the referenced declarations, rebuilds referenced function and variable algebras as declarations
 * from their bodies, follows their algebra references recursively, and queues external variables
 * that must also appear in the shared XDeclare. If a variable is added to that XDeclare during an
 * XSource visit, a later XDeclare visit substitutes the updated XDeclare.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adds to the static context of every XSource the variable and function declarations
 * it refers to, directly or indirectly.
 *
 */
public class RewriteFinalizeSources extends RewriteRule {

  // -----------------------------------------------------------------------------------
  // RewriteRule methods
  // -----------------------------------------------------------------------------------

  /** {@inheritDoc} */
  public void rewrite(Algebra thisAlgebra, int pos) throws XQueryException {
    // The rule runs once on the whole algebra at position 0. It needs a root and a prepare context
    // with a name generator, a static context and a type visitor, plus at least one algebra unless
    // the prepared declaration is a pass-through function.
    assert (thisAlgebra != null);
    assert (thisAlgebra.getRoot() != null);
    assert (thisAlgebra.getAlgebraPrepareContext() != null);
    assert (thisAlgebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
    assert (thisAlgebra.getAlgebraPrepareContext().getStaticContext() != null);
    assert (thisAlgebra.getAlgebraPrepareContext().getTypeVisitor() != null);
    assert ((thisAlgebra.getAlgebraPrepareContext().getNrOfAlgebras() > 0) ||
            (AlgebraUtil.isPassThroughFunctionDecl(thisAlgebra.getAlgebraPrepareContext())));
    assert (pos == 0);

    // The visitor holds per-run state (the shared XDeclare and the queued extra variables), so a
    // fresh one is built for each call.
    AlgebraPrepareContext algebraPrepareContext = thisAlgebra.getAlgebraPrepareContext();
    RewriteFinalizeSourcesVisitor finalizeSourcesVisitor =
      new RewriteFinalizeSourcesVisitor(algebraPrepareContext);
    finalizeSourcesVisitor.rewrite(thisAlgebra);

    // The algebra is always reported as changed, so statistics are always updated; quantifiers are
    // not requested because the visitor already computes them for the XDeclare and XReturn it
    // inserts.
    this.isChanged              = true;
    this.isCalculateQuantifiersNeeded = false;
    this.isUpdateStatisticsNeeded     = this.isChanged;
  }


  // -----------------------------------------------------------------------------------
  // Inner class
  // -----------------------------------------------------------------------------------

  private static class RewriteFinalizeSourcesVisitor
    extends AlgebraPostOrderSubstituteRemoveVisitor {

    // constructor

    private RewriteFinalizeSourcesVisitor(AlgebraPrepareContext algebraPrepareContext) {
      // Caches the global static context and the name generator. isPassThrough is fixed for the
      // visitor's lifetime and decides whether pass-through functions reached through variable
      // algebras are pushed to sources.
      super();

      assert (algebraPrepareContext != null);
      this.algebraPrepareContext = algebraPrepareContext;
      this.globalStaticContext   = algebraPrepareContext.getStaticContext();
      this.varNameGenerator      = algebraPrepareContext.getAlgebraVarNameGenerator();
      this.extraXDeclareVariables = new HashSet();
      this.isPassThrough =
        AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext);
    }

    // rewrite

    /**
     * Adds to every XSource of the algebra the declarations it refers to.
     *
     * @param thisAlgebra an algebra
     * @throws XQueryException in case of an error
     */
    public void rewrite(Algebra thisAlgebra) throws XQueryException {
      assert (thisAlgebra != null);

      // Module URI, location and prefix of the algebra are kept in fields because every XSource
      // visit creates or switches its main module with them.
      this.algebra = thisAlgebra;
      this.algebraModuleURI   = algebra.getModuleURI();
      this.algebraLocationURI = algebra.getLocationURI();
      ModuleStaticContext algebraModule =
        this.globalStaticContext.getModule(algebraModuleURI, algebraLocationURI);
      assert (algebraModule != null);
      this.algebraModulePrefix = algebraModule.getModulePrefix();

      // Both collections are reset so a visitor used for another algebra starts with no leftover
      // variables or recalculation requests.
      this.extraXDeclareVariables.clear();
      this.recalculateVariablesFlags.clear();


      // Add an XDeclare and calculate quantifiers, if necessary.

      this.root = thisAlgebra.getRoot();
      this.calculateQuantifiers = true;
      this.isAdded              = false;

      // An XDeclare already under the root is reused; otherwise one is created and wired in, so
      // that later XSource visits have a place to register external variables.
      this.xdeclare = XDeclare.findXDeclare(this.root);
      if (this.xdeclare == null) {
        this.xdeclare = new XDeclare();
        this.xdeclare.calculateQuantifiers(this.algebra);

        // 9 is the operator kind of an XReturn
        if (this.root.getOperatorKind() == XOperator.XRETURN) {
          // Root is an XReturn: the new XDeclare is joined with its former child, giving
          // XReturn(XJoin(XDeclare, child)), and the XReturn's variables and quantifiers are
          // recomputed for the new child.
          XReturn xreturn = (XReturn) this.root;
          XOperator child = xreturn.getChild();
          XJoin xjoin     = AlgebraUtil.createXJoinVarQfyCal(this.xdeclare, child, this.algebra);
          xreturn.setChild(xjoin);
          xreturn.calculateVariables();
          xreturn.calculateQuantifiers(this.algebra);
          this.root = xreturn;
        } else {
          // Any other root must declare exactly one variable. It is wrapped as XReturn(var,
          // XJoin(XDeclare, root)), so the same variable is still returned.
          assert (this.root.getAllDeclaredVariables().size() == 1);
          String returnVar = (String) this.root.getAllDeclaredVariables().iterator().next();
          XJoin xjoin    = AlgebraUtil.createXJoinVarQfyCal(this.xdeclare, this.root, this.algebra);
          XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(returnVar, xjoin, this.algebra);
          this.root = xreturn;
        }
        // The algebra itself gets the new root, so later rules see the inserted operators.
        thisAlgebra.setRoot(this.root);
      }

      assert (this.xdeclare != null);
      // Traversal starts at the possibly new root, so the XDeclare inserted above is visited too.
      this.root.accept(this);
    }

    // public visit methods

    /** {@inheritDoc} */
    public void visit(XDeclare thisXDeclare) throws XQueryException {
      super.visit(thisXDeclare);

      // isAdded is only set by XSource visits. Substitution therefore happens only if some XSource
      // visited before this point added a variable to the shared XDeclare; all declared variables
      // are then recalculated because the variable set changed.
      if (this.isAdded) {
        this.substitute = this.xdeclare;
        this.recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }

    /** {@inheritDoc} */
    public void visit(XSource thisXSource) throws XQueryException {
      // A source without a static context gets a new one whose main module carries the algebra's
      // module URI, location and prefix. An existing main module is switched to that module
      // instead, so both paths end with the same main module identity.
      StaticContext staticContext    = thisXSource.getStaticContext();
      ModuleStaticContext mainModule = thisXSource.getMainModule();
      if (staticContext == null) {
        staticContext = new StaticContext();
        mainModule = new ModuleStaticContext(this.algebraModuleURI,
                                             this.algebraLocationURI,
                                             this.algebraModulePrefix);
        staticContext.addModule(mainModule);
        thisXSource.setStaticContext(staticContext, mainModule);
      } else {
        mainModule.changeModule(this.algebraModuleURI, this.algebraLocationURI, this.algebraModulePrefix);
      }

      // Add only the necessary dependencies.

      SourceId sourceId = thisXSource.getSourceId();
      // declarations holds the user function and variable declarations the source refers to.
      // externalVariablesSqlUpdate names external variables marked for SQL update; a name is
      // removed from it once that variable is declared with its body.
      Set       declarations = thisXSource.collectReferencedUserDeclarations(this.algebraPrepareContext);
      Set externalVariablesSqlUpdate = thisXSource.getAllExternalVariablesSqlUpdate();
      assert (externalVariablesSqlUpdate != null);

      // reachedAlgebras starts with the algebra being rewritten, so the else branch below never
      // marks it as a dependency. expandedAlgebras records algebras whose declarations were added,
      // and passThroughDecls keeps a pass-through function from being added twice.
      Set reachedAlgebras  = new HashSet();
      reachedAlgebras.add(this.algebra);

      Set expandedAlgebras = new HashSet();
      Set passThroughDecls = new HashSet();
      for (Iterator iterDeclarations = declarations.iterator(); iterDeclarations.hasNext(); ) {
        Expression expression = (Expression) iterDeclarations.next();

        String              name   = null;
        switch (expression.getExpressionKind()) {
          case Expression.FUNCTION_DECL : {
            FunctionDecl functionDecl = (FunctionDecl) expression;
            name                      = XFunction.getAlgebraName(functionDecl);
            // The source's own algebra function is skipped when already in scope; otherwise it
            // falls through and is added like any other function algebra.
            if (name.equals(this.algebra.getName())) {
              // skip the function of this algebra if it is already in scope
              if (staticContext.isInScopeFunction(functionDecl.getName())) {
                continue;
              }
              break;
            } else if (functionDecl.isExternal()) {
              // Push external function declarations to the XSource.
              if (functionDecl.isUserDefined()) {
                // Non-user-defined external functions are dropped; in both cases external
                // functions never reach the algebra lookup below.
                this.addDeclaration(functionDecl, thisXSource, mainModule, false);
              }
              continue;
            }

            // A pass-through function is added as a cloned declaration, together with the
            // pass-through functions it refers to and their external prolog variables, rather than
            // through an algebra.
            if (functionDecl.isPassThrough()) {
              if (! passThroughDecls.contains(functionDecl)) {
                this.addPassThroughFunctionDecl(functionDecl, thisXSource, mainModule, passThroughDecls);
              }
              continue;
            }
            break;
          }
          case Expression.VAR_DECL : {
            VarDecl varDecl = (VarDecl) expression;
            // Function algebras are keyed by XFunction.getAlgebraName and variable algebras by the
            // local part of the variable name; either key feeds getAlgebra below.
            name = varDecl.getName().getLocalPart();
            break;
          }
          default: {
            assert (false);
          }
        }

        Algebra declAlgebra = algebraPrepareContext.getAlgebra(name);
        assert (declAlgebra != null) : name;

        // A declaration algebra is expanded at most once per source. The first time, its
        // declaration is added; its own references are then followed through
        // addAlgebraDependencies when addDependency is set.
        boolean addDependency = false;
        if (! expandedAlgebras.contains(declAlgebra)) {
          expandedAlgebras.add(declAlgebra);

          switch (declAlgebra.getType()) {
            case Algebra.TYPE_FUNCTION : {
              // The function is rebuilt from the algebra body, and the source becomes an SQL
              // update source if the function algebra is an SQL update.
              FunctionDecl functionDecl = this.algebraToFunctionDecl(declAlgebra);
              this.addDeclaration(functionDecl,
                                  thisXSource,
                                  mainModule,
                                  declAlgebra.isSqlUpdate());
              addDependency = true;
              break;
            }
            case Algebra.TYPE_VARIABLE : {
              // The variable is declared with its initializer only when isAddVarDeclAllowed
              // accepts it; otherwise nothing is added here and its references are not followed.
              boolean isAddVarDeclAllowed =
                isAddVarDeclAllowed(sourceId, declAlgebra, this.algebraPrepareContext);
              if (isAddVarDeclAllowed) {
                VarDecl varDecl = algebraToVarDecl(declAlgebra);
                this.addDeclaration(varDecl,
                                    thisXSource,
                                    mainModule);
                addDependency = true;

                if (externalVariablesSqlUpdate.contains(name)) {
                  externalVariablesSqlUpdate.remove(name);
                }

                // Only in pass-through mode are the pass-through functions used by the variable
                // pushed along with it.
                if (this.isPassThrough && (! declAlgebra.getAllPassThrough().isEmpty())) {
                  this.addAllPassThroughFunctionDecl(declAlgebra,
                                                     thisXSource,
                                                     mainModule,
                                                     passThroughDecls);
                }

                // A new prolog variable changes what the source binds, so the source's variables
                // are recomputed after the loop.
                this.recalculateVariablesFlags.setRecalculateAllVariables();
              }
              break;
            }
            default : {
              // Only function and variable algebras are expected; any other type aborts the
              // rewrite.
              throw new XQueryException();
            }
          } // end switch
        } else if (! reachedAlgebras.contains(declAlgebra)) {
          addDependency = true;
        }

        if (addDependency) {
          this.addAlgebraDependencies(thisXSource,
                                      declAlgebra,
                                      reachedAlgebras,
                                      expandedAlgebras,
                                      passThroughDecls);

          // For file sources and the built-in XQuery source, adding a dependency resets the
          // algebra's supported-by-source information.
          if (sourceId.isFile() || (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY)) {
            this.algebra.resetSupportedBySource();
          }
        }
      } // end for


      // Recalculate algebra variables, if necessary.

      if (this.recalculateVariablesFlags.isSet()) {
        // This block runs only if some added declaration, here or in the helper methods, requested
        // a recalculation.
        thisXSource.calculateVariables();

        if (! this.extraXDeclareVariables.isEmpty()) {
          boolean isDependencyAdded = false;

          for (Iterator iterVariables = this.extraXDeclareVariables.iterator();
               iterVariables.hasNext(); )
          {
            VarDecl varDecl = (VarDecl) iterVariables.next();
            String varName  = varDecl.getName().getLocalPart();

            // Queued variables are registered in the shared XDeclare under their local name unless
            // already present. For example, if $a and $b are queued and the XDeclare already has
            // a, only b is added and isDependencyAdded becomes true.
            XDeclare.Var variable = this.xdeclare.getVariable(varName);
            if (variable == null) {
              XDeclare.Var newVariable = new XDeclare.Var(varDecl);
              this.xdeclare.addVariable(newVariable);
              isDependencyAdded = true;
            }
          }

          if (isDependencyAdded) {
            this.xdeclare.calculateVariables();
            // isAdded makes the later visit of the XDeclare substitute this updated XDeclare.
            this.isAdded = true;
          }

          // Cleared here so the next XSource registers only its own variables.
          this.extraXDeclareVariables.clear();
        }

        AlgebraUtil.fixVarDecls(thisXSource);
      }

      // fillStaticContext runs for every source, whether or not any declaration was added.
      thisXSource.fillStaticContext(this.algebraPrepareContext);
    }

    // private methods


    /**
     * Adds the declarations referred to (directly or indirectly) by this algebra operator
     * to the XSource.
     *
     * @param newXSource the new XSource
     * @param thisAlgebra an algebra
     * @param expandedAlgebras set of algebras already expanded
     * @param reachedAlgebras set of algebras already reached, but not necessarily expanded
     * @param passThroughDecls pass through function declarations to be pushed together with the source
     * @throws XQueryException in case of an error
     */
    private void addAlgebraDependencies(XSource newXSource,
                                        Algebra   thisAlgebra,
                                        Set       expandedAlgebras,
                                        Set       reachedAlgebras,
                                        Set       passThroughDecls)
      throws XQueryException
    {
      assert (newXSource != null);
      assert (newXSource.hasStaticContext());
      assert (thisAlgebra != null);
      assert (expandedAlgebras != null);
      assert (reachedAlgebras != null);
      assert (! reachedAlgebras.isEmpty());
      assert (reachedAlgebras.contains(thisAlgebra));
      assert (passThroughDecls != null);

      // Each algebra is expanded at most once per source, which also ends the recursion on cyclic
      // references such as mutually recursive functions.
      if (expandedAlgebras.contains(thisAlgebra)) {
        return;
      }
      expandedAlgebras.add(thisAlgebra);

      StaticContext newStaticContext = newXSource.getStaticContext();
      // The assert requires that thisAlgebra's module already exists in the source's static
      // context.
      ModuleStaticContext module =
        newStaticContext.getModule(thisAlgebra.getModuleURI(), thisAlgebra.getLocationURI());
      assert (module != null);

      SourceId sourceId = newXSource.getSourceId();
      Collection references = thisAlgebra.getAllAlgebraReferences();
      for (Iterator iterReferences = references.iterator(); iterReferences.hasNext(); ) {
        Algebra ref = (Algebra) iterReferences.next();

        // References are marked as reached before being handled, so each is declared once even
        // when several algebras refer to it.
        if (reachedAlgebras.contains(ref)) {
          continue;
        }
        reachedAlgebras.add(ref);

        switch (ref.getType()) {
          case Algebra.TYPE_FUNCTION : {
            FunctionDecl functionDecl = this.algebraToFunctionDecl(ref);
            // Function references are rebuilt from their algebra bodies and followed recursively,
            // depth first.
            this.addDeclaration(functionDecl,
                                newXSource,
                                module,
                                ref.isSqlUpdate());
            this.addAlgebraDependencies(newXSource,
                                        ref,
                                        expandedAlgebras,
                                        reachedAlgebras,
                                        passThroughDecls);
            break;
          }
          case Algebra.TYPE_VARIABLE : {
            boolean isAddVarDeclAllowed =
              isAddVarDeclAllowed(sourceId, ref, this.algebraPrepareContext);
            // Allowed variables get their full declaration and their own references followed, like
            // functions.
            if (isAddVarDeclAllowed) {
              VarDecl varDecl = this.algebraToVarDecl(ref);
              this.addDeclaration(varDecl,
                                  newXSource,
                                  module);

              this.addAlgebraDependencies(newXSource,
                                          ref,
                                          expandedAlgebras,
                                          reachedAlgebras,
                                          passThroughDecls);

              if (this.isPassThrough && (! ref.getAllPassThrough().isEmpty())) {
                this.addAllPassThroughFunctionDecl(ref,
                                                   newXSource,
                                                   module,
                                                   passThroughDecls);
              }

              this.recalculateVariablesFlags.setRecalculateAllVariables();

            } else {
              // External variable declaration.
              String name = ref.getName();
              // A variable that may not carry its body is added as an external declaration. Its
              // form depends on whether the source is SQL and whether the variable is marked for
              // SQL update, and its references are not followed.
              boolean isExternalSqlUpdate =
                newXSource.getAllExternalVariablesSqlUpdate().contains(name);
              
              VarDecl varDecl = this.algebraToExternalVarDecl(ref,
                                                              sourceId.isSql(),
                                                              isExternalSqlUpdate);
              this.addDeclaration(varDecl,
                                  newXSource,
                                  module);

              // Remember the variable, so that it is added to the XDeclare later.
              this.extraXDeclareVariables.add(this.algebraToVarDecl(ref));
              this.recalculateVariablesFlags.setRecalculateAllVariables();
            }
            break;
          }
          default : {
            throw new XQueryException();
          }
        } // end switch
      } // end for

      // Add the external prolog variables declared in the original XDeclare that are not
      // yet in scope of the module.

      XDeclare xdeclare = XDeclare.findXDeclare(thisAlgebra.getRoot());
      if (xdeclare != null) {
        Map variables = xdeclare.getVariables();
        for (Iterator iterVariables = variables.values().iterator(); iterVariables.hasNext(); ) {
          XDeclare.Var var    = (XDeclare.Var) iterVariables.next();
          VarDecl      varDecl = var.getVarDecl();

          if (varDecl.isProlog() &&
              varDecl.isExternal() &&
              (! module.isInScopeVariable(varDecl.getName())))
          {
            // A clone of the declaration goes into the module and is also queued for the shared
            // XDeclare, and the source's variables are marked for recalculation.
            varDecl = (VarDecl) varDecl.cloneExpression();
            module.addVariable(varDecl);

            this.extraXDeclareVariables.add(varDecl);
            this.recalculateVariablesFlags.setRecalculateAllVariables();
          }
        }
      }
    }


    /**
     * Adds a function declaration to the XSource.
     *
     * @param functionDecl a function declaration
     * @param newXSource the new XSource
     */
    private void addDeclaration(FunctionDecl     functionDecl,
                                XSource          newXSource,
                                ModuleStaticContext context,
                                boolean          isSqlUpdate)
    {
      assert (functionDecl != null);
      assert (functionDecl.isUserDefined());
      assert (newXSource != null);
      assert (newXSource.hasStaticContext());
      assert (context != null);

      // The declaring module is found in the global static context by name and arity, so
      // same-named functions with different parameter counts may sit in different modules. A
      // module with the same URI and location is reused in the source's context, or created with
      // the same prefix.
      ModuleStaticContext module =
        this.globalStaticContext.getModuleOfFunction(functionDecl.getName(),
                                                     functionDecl.nrOfParameters());
      assert (module != null);

      String moduleURI    = module.getModuleURI();
      String locationURI = module.getLocationURI();

      StaticContext newStaticContext = newXSource.getStaticContext();
      ModuleStaticContext newModule  = newStaticContext.getModule(moduleURI, locationURI);
      if (newModule == null) {
        String modulePrefix = module.getModulePrefix();
        newModule = new ModuleStaticContext(moduleURI, locationURI, modulePrefix);
        newStaticContext.addModule(newModule);
      } else {
        String newModulePrefix = newModule.getModulePrefix();
      }
      assert (newModule != null);
      newModule.addFunction(functionDecl);

      // The flag can only switch the source's SQL update state on; it is never cleared here.
      if (isSqlUpdate && (! newXSource.isSqlUpdate())) {
        newXSource.setSqlUpdate(true);
      }
    }

    /**
     * Adds a variable declaration to the XSource.
     *
     * @param varDecl a variable declaration
     * @param newXSource the new XSource
     */
    private void addDeclaration(VarDecl varDecl,
                                XSource newXSource,
                                ModuleStaticContext context)
    {
      assert (varDecl != null);
      assert (varDecl.isProlog());
      assert (newXSource != null);
      assert (newXSource.hasStaticContext());
      assert (context != null);

      // Variables are located in the global static context by name alone; the matching module in
      // the source's context is reused or created as for functions.
      ModuleStaticContext module =
        this.globalStaticContext.getModuleOfVariable(varDecl.getName());
      assert (module != null);

      String moduleURI    = module.getModuleURI();
      String locationURI = module.getLocationURI();

      StaticContext newStaticContext = newXSource.getStaticContext();
      ModuleStaticContext newModule  = newStaticContext.getModule(moduleURI, locationURI);
      if (newModule == null) {
        String modulePrefix = module.getModulePrefix();
        newModule = new ModuleStaticContext(moduleURI, locationURI, modulePrefix);
        newStaticContext.addModule(newModule);
      } else {
        String newModulePrefix = newModule.getModulePrefix();
      }
      assert (newModule != null);

      // The variable is first removed from the source's main module, so it is declared only in its
      // declaring module. If that module is the main module itself, the net effect is replacing
      // the old declaration.
      newXSource.getMainModule().removeVariable(varDecl.getName());
      newModule.addVariable(varDecl);
    }

    /**
     * Adds a clone of a pass-through function without the SQL update flag, then every external
     * prolog variable recorded in its PassThroughInfo, each also queued for the shared XDeclare.
     * The PassThroughInfo is keyed by the original declaration, not the clone, and the cast
     * requires the prepare context to be a PrepareContextImpl.
     */
    private void addPassThroughFunctionDecl(FunctionDecl functionDecl,
                                            XSource newXSource,
                                            ModuleStaticContext context)
      throws XQueryException
    {
      assert (functionDecl != null);
      assert (functionDecl.isPassThrough());
      assert (newXSource != null);
      assert (context != null);


      // Clone the function declaration and add the external prolog variable
      // declarations collected for it in its PassThroughInfo.

      FunctionDecl newFunctionDecl = (FunctionDecl) functionDecl.cloneExpression();
      addDeclaration(newFunctionDecl,
                     newXSource,
                     context,
                     false);

      PassThroughInfo passThroughInfo =
        (PassThroughInfo) ((PrepareContextImpl) this.algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl);
      Set prologVariableDecls = passThroughInfo.getAllPrologVarDecl();
      for (Iterator iterVars = prologVariableDecls.iterator(); iterVars.hasNext(); ) {
        VarDecl prologVariableDecl = (VarDecl) iterVars.next();
        assert (prologVariableDecl != null);
        assert (prologVariableDecl.isProlog());
        assert (prologVariableDecl.isExternal());

        addDeclaration(prologVariableDecl,
                       newXSource,
                       context);

        this.extraXDeclareVariables.add(prologVariableDecl);
        this.recalculateVariablesFlags.setRecalculateAllVariables();
      }
    }

    /**
     * Marks the function in passThroughDecls before adding it, then adds each pass-through
     * function that ExprUtil reports for it if not yet marked. Those are added through the
     * three-argument overload, so their own references are not followed from here.
     */
    private void addPassThroughFunctionDecl(FunctionDecl functionDecl,
                                            XSource newXSource,
                                            ModuleStaticContext context,
                                            Set passThroughDecls)
      throws XQueryException
    {
      assert (functionDecl != null);
      assert (functionDecl.isPassThrough());
      assert (newXSource != null);
      assert (context != null);
      assert (passThroughDecls != null);
      assert (! passThroughDecls.contains(functionDecl));

      passThroughDecls.add(functionDecl);
      this.addPassThroughFunctionDecl(functionDecl,
                                      newXSource,
                                      context);

      Collection referredPassThroughDecls =
        ExprUtil.getAllPassThroughFunctionDecl(functionDecl, this.algebraPrepareContext);
      Iterator iterDecls = referredPassThroughDecls.iterator();
      while (iterDecls.hasNext()) {
        FunctionDecl passThroughDecl = (FunctionDecl) iterDecls.next();
        assert (passThroughDecl.isPassThrough());

        if (! passThroughDecls.contains(passThroughDecl)) {
          passThroughDecls.add(passThroughDecl);
          this.addPassThroughFunctionDecl(passThroughDecl,
                                          newXSource,
                                          context);
        }
      }
    }

    /**
     * Pushes each pass-through function recorded on the variable algebra through the four-argument
     * overload, sharing passThroughDecls with the caller.
     */
    private void addAllPassThroughFunctionDecl(Algebra varAlgebra,
                                               XSource newXSource,
                                               ModuleStaticContext context,
                                               Set passThroughDecls)
      throws XQueryException
    {
      assert (varAlgebra != null);
      assert (varAlgebra.getType() == Algebra.TYPE_VARIABLE);
      assert (! varAlgebra.getAllPassThrough().isEmpty());
      assert (newXSource != null);
      assert (context != null);
      assert (passThroughDecls != null);

      Iterator iterDecls = varAlgebra.getAllPassThrough().iterator();
      while (iterDecls.hasNext()) {
        FunctionDecl functionDecl = (FunctionDecl) iterDecls.next();
        this.addPassThroughFunctionDecl(functionDecl,
                                        newXSource,
                                        context,
                                        passThroughDecls);
      }
    }

    /**
     * Rebuilds a function declaration. Name, parameters and result type are cloned from the
     * original declaration, while the body comes from AlgebraUtil.getAlgebraBody for the algebra's
     * name. The XQuery type is copied and the updating flag follows the algebra's SQL update flag.
     */
    private FunctionDecl algebraToFunctionDecl(Algebra functionAlgebra)
      throws XQueryException
    {
      assert (functionAlgebra != null);
      assert (functionAlgebra.getType() == Algebra.TYPE_FUNCTION);
      FunctionDecl algebraFunctionDecl = (FunctionDecl) functionAlgebra.getOriginalExpression();
      assert (algebraFunctionDecl != null);

      QName signature          = algebraFunctionDecl.getName().cloneQName();
      ExpressionList params    = algebraFunctionDecl.getParameters().cloneExpressionList();
      SequenceType resultType  = null;
      if (algebraFunctionDecl.hasResultType()) {
        resultType =
          (SequenceType) algebraFunctionDecl.getResultType().cloneExpression();
      }
      Expression body =
        AlgebraUtil.getAlgebraBody(this.algebraPrepareContext, functionAlgebra.getName());

      FunctionDecl functionDecl = new FunctionDecl(signature, params, resultType, body);
      functionDecl.setXQType(algebraFunctionDecl.getXQType());
      functionDecl.setUpdatingFunction(functionAlgebra.isSqlUpdate());

      return functionDecl;
    }

    /**
     * Rebuilds a non-external prolog variable declaration the same way: cloned name and type,
     * initializer taken from the algebra body, XQuery type copied.
     */
    private VarDecl algebraToVarDecl(Algebra varAlgebra)
      throws XQueryException
    {
      assert (varAlgebra != null);
      assert (varAlgebra.getType() == Algebra.TYPE_VARIABLE);
      VarDecl algebraVarDecl = (VarDecl) varAlgebra.getOriginalExpression();
      assert (algebraVarDecl != null);
      assert (algebraVarDecl.isProlog());
      assert (! algebraVarDecl.isExternal());

      QName name              = algebraVarDecl.getName().cloneQName();
      SequenceType declType = null;
      if (algebraVarDecl.hasTypeDeclaration()) {
        declType = (SequenceType) algebraVarDecl.getTypeDeclaration().cloneExpression();
      }
      Expression initExpr =
        AlgebraUtil.getAlgebraBody(this.algebraPrepareContext, varAlgebra.getName());
      VarDecl varDecl = new VarDecl(VarDecl.PROLOG,
                                    name,
                                    declType,
                                    initExpr);
      varDecl.setXQType(algebraVarDecl.getXQType());

      return varDecl;
    }

    /**
     * The external declaration placed in the source is produced by ExprUtil from the original
     * non-external prolog declaration and the two flags.
     */
    private VarDecl algebraToExternalVarDecl(Algebra    varAlgebra,
                                             boolean isSql,
                                             boolean isExternalSqlUpdate)
      throws XQueryException
    {
      assert (varAlgebra != null);
      assert (varAlgebra.getType() == Algebra.TYPE_VARIABLE);
      VarDecl algebraVarDecl = (VarDecl) varAlgebra.getOriginalExpression();
      assert (algebraVarDecl != null);
      assert (algebraVarDecl.isProlog());
      assert (! algebraVarDecl.isExternal());

      return ExprUtil.createXSourceVarDeclFromXDeclareVarDecl(algebraVarDecl,
                                                              isSql,
                                                              isExternalSqlUpdate);
    }

    /**
     * Allowed only when the variable is not scope sensitive or is called once, the source is not a
     * stream, and SourceId.supports accepts the variable algebra. For example, a scope-sensitive
     * variable called twice is refused for every source, and any variable is refused for a stream
     * source.
     */
    private static boolean isAddVarDeclAllowed(SourceId sourceId,
                                               Algebra    varDeclAlgebra,
                                               AlgebraPrepareContext algebraPrepareContext)
      throws XQueryException
    {
      assert (sourceId != null);
      assert (varDeclAlgebra != null);
      assert (varDeclAlgebra.getType() == Algebra.TYPE_VARIABLE);
      assert (algebraPrepareContext != null);

      boolean isAddVarDeclAllowed = false;
      if (! varDeclAlgebra.isScopeSensitive() || varDeclAlgebra.isCalledOnce()) {
        if (! sourceId.isStream()) {
          isAddVarDeclAllowed = SourceId.supports(sourceId, varDeclAlgebra);
        }
      }

      return isAddVarDeclAllowed;
    }


    // fields

    private AlgebraPrepareContext algebraPrepareContext;
    /**
     * Global static context, where the declaring module of each function and variable is looked
     * up.
     */
    private StaticContext globalStaticContext;

    /**
     * Current root, which rewrite may replace with an inserted XReturn.
     */
    private XOperator  root;

    /**
     * Module identity of the algebra being rewritten, applied to each XSource's main module.
     */
    private String  algebraModuleURI;
    private String  algebraLocationURI;
    private String  algebraModulePrefix;

    /**
     * XDeclare found under, or inserted at, the root; external variables from all sources are
     * registered in it.
     */
    private XDeclare xdeclare;
    /**
     * VarDecls queued by the helper methods during one XSource visit; they are moved into xdeclare
     * and cleared when that visit recalculates variables.
     */
    private Set       extraXDeclareVariables;
    /**
     * Set once any source has added a variable to xdeclare; read by visit(XDeclare).
     */
    private boolean   isAdded;
    /**
     * Whether the prepared declaration is a pass-through function; fixed at construction.
     */
    private boolean   isPassThrough;
  } // end class 
  
}
