/*
 * Turns XQuery text into a prepared execution context for a mediator connection. prepareQuery
 * builds or takes a static context, then parses and statically analyzes the query, types it with
 * MediatorTypeVisitor and may compile document-projection trees. It then either wraps the query
 * body in an extractor plan (forced passthrough) or calls prepare, which builds the algebras, one
 * ExecutionPlanImpl per algebra key and, for SQL updates, the update batches. All of this runs
 * while holding the connection's monitor. During the first typing pass MediatorTypeVisitor records
 * calls to inlined user functions and clones a renamed declaration whenever a call's argument
 * types differ from every earlier call; CheckXQType asserts that typed expression kinds carry a
 * type.
 */
package com.ellefen.xquery.mediator;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticAnalyzer;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.StaticXufSourceAnalyzer;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.algebra.AlgebraCalculateAllXMLUpdateBatch;
import com.ellefen.xquery.mediator.algebra.AlgebraGenerator;
import com.ellefen.xquery.mediator.algebra.AlgebraRewrite;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.algebra.ExprIsSupportedBySource;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.XFunction;
import com.ellefen.xquery.mediator.metadata.MediatorMetaData;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionContextImpl;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.ExplainExecutionPlan;
import com.ellefen.xquery.mediator.plan.ExtractorExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.SourcePhysOpImpl;
import com.ellefen.xquery.mediator.plan.UpdateBatchGenerator;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.mediator.projection.ProjectionRepository;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQSingleType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;
import com.ellefen.xquery.xdbc.XMLUpdateNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** 
 * Component to prepare query for execution. 
 */
public class ContextFactory {

  /**
   * Shared by every method here; callers test isLoggable before building log text so message
   * assembly costs nothing when logging is off.
   */
  private static Logger            logger    = LogManager.getInstance().comEllefenXqueryMediator;
  /**
   * Separates the pass-through modules in the forced-passthrough log message.
   */
  private static final String      eol       = System.getProperty("line.separator");

  // Don't allow a context factory to be instantiated
  private ContextFactory() {
  }

  /**
   * Builds a new StaticContext on each call from the connection's metadata and configuration. Each
   * resolver, the base URI and the collation are set only when configured, so a null setting
   * leaves the context's own default in place.
   */
  public static StaticContext getDefaultStaticContext(MediatorConnection conn) throws XQueryException
  {
    StaticContext staticContext = new StaticContext();
    MediatorMetaData metaData = conn.getMediatorMetaData();
    // Picks one of two fixed empty-order codes depending on whether the metadata reports that
    // empty sorts as least.
    staticContext.getModuleDefaults().setDefaultEmptyOrder(metaData.emptyIsLeast() ? 1501 : 1500);
    String str = conn.getMediatorConfig().getModuleUriResolver();
    if (str != null) { 
      // Each resolver kind is loaded from its own configured name by the matching
      // DDXQCustomURIResolver loader.
      staticContext.setModuleURIResolver(DDXQCustomURIResolver.loadModuleURIResolver(str));
    }
      
    str = conn.getMediatorConfig().getCollectionUriResolver();
    if (str != null) { 
        staticContext.setCollectionURIResolver(DDXQCustomURIResolver.loadCollectionURIResolver(str));
    }
    
    str = conn.getMediatorConfig().getUpdatingUriResolver();
    if (str != null) { 
        staticContext.setUpdatingURIResolver(DDXQCustomURIResolver.loadUpdatingURIResolver(str));
    }

    if (conn.getMediatorConfig().getBaseUri() != null)
      staticContext.getModuleDefaults().setBaseURI(conn.getMediatorConfig().getBaseUri());
    
    // Unlike the settings above, this flag is copied even when it is false.
    staticContext.setAllowJavaFunctions(conn.getMediatorConfig().isAllowJavaFunctions());

    str = conn.getMediatorConfig().getCollation();
    if (str != null) {
      staticContext.getModuleDefaults().setDefaultCollation(str);
    }
    
    OptionDecls optionDecls = conn.getMediatorConfig().getOptionDecls();
    if (optionDecls != null) {
      // Each configured option is stored at the index looked up from the local part of its name
      // alone; the namespace of the name plays no part in choosing the slot.
      Iterator it = optionDecls.getAllOptionDecls();
      while (it.hasNext()) {
        OptionDecl optionDecl = (OptionDecl)it.next();
        staticContext.setOption(StaticContext.getOptionIndexFromName(optionDecl.getName().getLocalPart()), optionDecl);
      }
    }

    return staticContext;
  }


  /**
   * Convenience overload: each call gets a freshly built default context, so options changed while
   * preparing one query do not carry into the next.
   */
  public static ExecutionContext prepareQuery(MediatorConnection conn, String queryText, boolean bScrollable) throws XQueryException {
    StaticContext staticContext = getDefaultStaticContext(conn);
    return prepareQuery(conn, queryText, bScrollable, staticContext);
  }

  /**
   * The supplied static context is changed in place by the analysis, the option handling and the
   * typing below, and it ends up shared with the returned execution context through
   * prepareContext.
   */
  public static ExecutionContext prepareQuery(MediatorConnection conn, String queryText, boolean bScrollable, StaticContext staticContext) throws XQueryException {
    // Preparation of queries on the same connection is serialized; a null conn throws
    // NullPointerException here, before the asserts run.
    synchronized(conn)
    {
        assert conn != null;
        assert queryText != null;
        
        // Use a local reference to the connection so we don't have everything prefixed.
        MediatorConnection connection = conn;
        
        /* *********************************************************************************
        ********************* 1. Check license against application profile ***************** 
        ************************************************************************************ */
        connection.license.validateLicense();


        /* *********************************************************************************
        *******************************  2. Query parsing      *****************************
        ************************************************************************************ */
        Parser parser = new Parser();
        Module module = parser.parse(queryText);  

        // only a main module can be prepared
        if (module.getExpressionKind() == Expression.LIBRARY_MODULE) {
            // Only a main module has a query body to execute, so a library module is rejected with
            // a mediator message code.
            throw new XQueryException("ME0017", MediatorMessage.Messages);
        }
        MainModule mainModule = (MainModule) module;


        /* *********************************************************************************
        ****************   3. Static Analyzer   (Name and type resolution)  ****************
        ************************************************************************************ */
        MediatorMetaData metadata = connection.getMediatorMetaData();


        // Keep the typed value of option 28 so it can be restored after the static analysis
        Properties xtupleProperties = null;
        // When the option is absent, xtupleProperties stays null and the restore step after
        // analysis is skipped.
        OptionDecl xtupleOptionDecl = staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
        if (xtupleOptionDecl != null)
          xtupleProperties = (Properties)xtupleOptionDecl.getTypedValue();

        StaticAnalyzer analyzer = new StaticAnalyzer();
        analyzer.setParser(parser);
        analyzer.setSaveNsContextRenameOnly(true);
        // Analysis resolves names against staticContext and fills it with the prolog variables,
        // user functions and modules that the later steps iterate over.
        analyzer.analyze(staticContext, module);
        
        // Force the same boundary-space policy on every module
        Iterator modIt = staticContext.getModules();
        while (modIt.hasNext()) {
          ModuleStaticContext module2 = (ModuleStaticContext)modIt.next(); 
          module2.setBoundarySpacePolicy(2000);
        }
        
        if (xtupleProperties != null) 
          staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN).setTypedValue(xtupleProperties);

        // Set up the ellefen serialization option with all serialization values filled in
        OptionDecl serializationDecl = staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
        // Only when the plan-explain option carries a typed value is a mediator option stored at
        // index 23; its typed value is the complete set of serialization properties that
        // ExplainExecutionPlan derives from those properties.
        if (serializationDecl != null && serializationDecl.getTypedValue() != null) {
          OptionDecl newOptionDecl = new OptionDecl(OptionDecl.MEDIATOR,
                                                new QName("ellefen", StaticContext.getOptionNameFromIndex(23), "http://www.datadirect.com/xquery"), "", null);
          newOptionDecl.setTypedValue(ExplainExecutionPlan.getSerializationProperties((Properties)serializationDecl.getTypedValue()));
          staticContext.setOption(23, newOptionDecl);
        }
      
        // Logs every analyzed prolog variable, then every user function, then the query body, so
        // the tree can be compared with the typed tree logged later.
        if (logger.isLoggable())
        {
          for (Iterator it = staticContext.getPrologVariables(); it.hasNext(); ) 
          {
            VarDecl varDecl = (VarDecl) it.next();
            varDecl.log(logger, "Static analyzed prolog variable expression");
          }
          for (Iterator it = staticContext.getUserDefinedFunctions(); it.hasNext(); ) 
          {
            FunctionDecl funcDecl = (FunctionDecl) it.next();
            funcDecl.log(logger, "Static analyzed user-defined function expression");
          }
  
          module.log(logger, "Static analyzed query body expression");
        }

        // Make sure that the static context is up to date with the metadata
        metadata.syncStaticContext(staticContext, false);

        /* *********************************************************************************
        *************************  4. Type expressions assign types           **************** 
        ************************************************************************************ */
        MediatorTypeVisitor typeVisitor = createTypeVisitor(metadata, staticContext, analyzer);
        
        // prepareContext bundles the connection, static context and type visitor and carries them
        // through the projection, algebra and plan steps; the source identifier must be set before
        // pre-normalization and typing use it.
        PrepareContextImpl prepareContext = new PrepareContextImpl(connection, staticContext, typeVisitor);
        prepareContext.setSourceIdentifier(new MediatorSourceIdentifier(metadata));

        MediatorUtil.preNormalizeDefaultVariableDeclarations(prepareContext);

        // The body is typed before the prolog declarations; postVisitFunctionCall relies on this
        // order to give the parameters of functions called from the body their declared types on
        // first use.
        typeVisitor.typeExpression(module);
        // Types prolog variables and user functions (including aliases created while typing the
        // body), then applies the argument types of each first recorded call to its declaration.
        typeVisitor.typeStaticContext();
        typeVisitor.skipXufAnalysis();

        // Updates may not target relational rows (SA0083): flags are derived children first
        if (staticContext.isXufUpdating()) {
          // The functor does its work in fPost, so each expression is analyzed only after all its
          // children have been, matching the children-first rule in the comment above.
          final StaticXufSourceAnalyzer xufAnalyzer = new StaticXufSourceAnalyzer(staticContext);
          mainModule.accept(new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression e) {}
            public void fPost(Expression e) throws XQueryException { e.accept(xufAnalyzer); }
          }));
        }
        
        if (logger.isLoggable())
          logTypedQuery(staticContext, module, "Expression tree after first type visitor invocation");
      
        // Later typing with this visitor no longer records or aliases function calls: with
        // inlining off, postVisitFunctionCall always sees isInlined as false.
        typeVisitor.setMediatorFunctionInlining(false);
        typeVisitor.setXP0005Flag(false);

        // Save the type of the query body
        XQType returnValue = mainModule.getQueryBody().getXQType();
        
        ProjectionRepository projectionRepository = null;
        boolean optimizeTree = false;
        boolean bDocumentProjection = prepareContext.getDocumentProjection();

        // Projection trees are compiled only when the query reads documents, external variables,
        // native functions or HTTP and either document projection or XML streaming is on.
        // optimizeTree follows document projection alone, so with only streaming on, trees are
        // compiled and optimized but no projection URI resolver is installed.
        if ((staticContext.hasDocFunction() ||
             staticContext.hasExternalVariable() ||
             staticContext.hasNativeFunction() ||
             staticContext.hasHttp()) &&
            (bDocumentProjection || prepareContext.getXMLStream())) {
          // Initial tree generation.
          projectionRepository = ProjectionFactory.compile(prepareContext, mainModule, prepareContext.getDocumentProjectionInterning());
          projectionRepository.log(logger, "Initial tree generation.");
          optimizeTree = bDocumentProjection;
        }
        // Set even when null so later steps can test for the absence of projection.
        prepareContext.setProjectionRepository(projectionRepository);

        /* *********************************************************************************
        ********************   5. Build the execution plans    ****************************** 
        ************************************************************************************ */


        ExecutionContextImpl execContext = null;

        // An explain request always goes through prepare, even with forced passthrough, so that
        // the explain plan can be installed.
        if ( prepareContext.getForcedPassthrough() && !prepareContext.isExplain() ) 
        {
            if (logger.isLoggable()) 
              logger.log("ContextFactory", "prepareQuery", "Force passthrough");
            
            String firstSqlStoreName = connection.getNameFirstSqlAdapter();

            // Wraps the query body in modules for the first SQL adapter; the prolog filter decides
            // which prolog parts go along with the body.
            Module[] passModules = staticContext.createQueryModules(((MainModule)module).getQueryBody(), SourcePhysOpImpl.PrologFilter.Singleton);

            if (logger.isLoggable()) 
            {
                FastStringBuffer msg = new FastStringBuffer();
                // Modules are appended to the log message in reverse array order, the last one
                // first.
                for (int i = (passModules.length - 1); i >= 0; i--)
                {
                    msg.append(passModules[i]);
                    msg.append(eol);
                }
                logger.log("ContextFactory", "prepareQuery", "Pass-through query: " + msg.toString()); 
            }
            
            ExtractorExecutionPlanImpl plan = new ExtractorExecutionPlanImpl(connection, 
                                                                firstSqlStoreName, 
                                                                passModules, 
                                                                bScrollable);
            // The forced-passthrough plan is built directly from the modules, skipping algebra
            // generation and rewriting.
            execContext = new ExecutionContextImpl(connection, plan, returnValue);
        } 
        else 
        {
          // Fills prepareContext with the algebras, their plans and any update batches; the
          // execution context built next reads them from it.
          prepare(prepareContext, (MainModule)module, bScrollable);

          if (prepareContext.isExplain())
          {
            ExplainExecutionPlan.installExplain(prepareContext);
            // An explained query returns the plan as a document, so the saved body type no longer
            // describes the result.
            returnValue = XQType.createDocument();
          } 
          
          execContext = new ExecutionContextImpl(connection, prepareContext, returnValue);
        }

        assert execContext != null;
        
        // Optimization runs after plan generation on both branches, so it sees the repository
        // after the plans have used it.
        if (projectionRepository != null)
        {
          // Tree optimization.
          ProjectionFactory.optimize(projectionRepository);
          projectionRepository.log(logger, "Tree optimization.");
        }
        
        if (optimizeTree)
          ProjectionFactory.installURIResolver (execContext);
        
        // Serialization parameters are copied last, after any explain installation may have
        // changed the prepare context.
        execContext.setSerializationParameters(prepareContext.getSerializationParameters());
        return execContext;
    }
  }

  /**
   * Decides whether the whole query can be sent to one source, generates and rewrites the algebras
   * accordingly, builds one execution plan per algebra key and, for SQL updates, calculates,
   * generates and prepares the update batches.
   */
  private static void prepare(PrepareContextImpl prepareContext,
                              MainModule     toplevelExpr,
                              boolean        bScrollable
                              ) throws XQueryException
  {
      assert prepareContext != null;
      assert toplevelExpr != null;

      // True if the query in one source can be executed in passthrough mode.
      boolean supported = false;
      SourceId srcId = SourceId.SOURCEID_NONE;
      
      // Passthrough is ruled out when it is disabled or the query uses mediator evaluation, native
      // functions or HTTP, since those need the mediator.
      if ( !prepareContext.getPassthrough() ||
            prepareContext.getStaticContext().hasMediatorEvaluate() ||
            prepareContext.getStaticContext().hasNativeFunction() ||
            prepareContext.getStaticContext().hasHttp() )
      {
        srcId = SourceId.SOURCEID_NONE;
        supported = false;
      }
      else
      {
        // A common source exists only when all data comes from one source; even then the query
        // passes through only if every expression is supported by that source.
        srcId = SourceId.getCommonSourceId(prepareContext);
        if ( srcId != SourceId.SOURCEID_NONE )
        {
            supported = ExprIsSupportedBySource.isAllSupportedBySource(toplevelExpr, srcId, prepareContext);
        }
      }

      prepareContext.setSourceId(srcId);
      prepareContext.setSupported(supported);
      
      // Streaming applies to file sources, or to the built-in XQuery source when external
      // variables exist, and only when XML streaming is enabled in the prepare context.
      boolean isXMLStreamEnabled = 
        ((( srcId.isFile() ) ||
          ( srcId == SourceId.SOURCEID_BUILTIN_XQUERY &&
            prepareContext.getStaticContext().hasExternalVariable()))) && 
        prepareContext.getXMLStream() ? true : false;

      if (logger.isLoggable()) {
        if ( !srcId.equals(SourceId.SOURCEID_NONE) )
        {
            logger.log("ContextFactory", "prepareQuery",  "Prepare query in passthrough");
        }
      }

      // Create the algebra
      if (prepareContext.getNoRewriteRules())
      {
         // With rewrite rules disabled, the algebras get the unoptimized rewrite and scrolling is
         // turned off, because only the passthrough branch keeps the caller's bScrollable.
         AlgebraUtil.generateInitialAlgebras(prepareContext, toplevelExpr.getQueryBody(), true);
         AlgebraRewrite.rewriteNotOptimized(prepareContext);
         bScrollable = false;
      }
      else if (( srcId != SourceId.SOURCEID_NONE ) &&
          ( supported ) && 
          ( isXMLStreamEnabled == false ))
      {
        // Generate a single plan consisting of one SourcePhysOp if we are able to 
        // pass the query through to the source directly.
        AlgebraGenerator.generateForPassThrough(toplevelExpr.getQueryBody(), prepareContext, srcId);
      }
      else
      {    
         AlgebraUtil.generateInitialAlgebras(prepareContext, toplevelExpr.getQueryBody(), true);
         AlgebraRewrite.rewrite(prepareContext);
         bScrollable = false;
      }

      // The update batches are calculated from the rewritten algebras before any plan exists, and
      // generated after the plans below.
      boolean isSqlUpdate = prepareContext.isSqlUpdate();

      if (isSqlUpdate)
      {
          AlgebraCalculateAllXMLUpdateBatch.calculateAllXMLUpdateBatch(prepareContext);
      }

      // Create the execution plan 
      Iterator it = prepareContext.getAlgebras();
      // Every branch above is expected to have produced at least one algebra.
      assert it.hasNext();
      
      while (it.hasNext())
      {
          String algebraKey = (String)it.next();
          // Each plan is named after its algebra key and stored under the same key, so plans and
          // algebras pair one to one.
          ExecutionPlanImpl execPlan = new ExecutionPlanImpl(algebraKey);
          execPlan.generate(prepareContext, prepareContext.getAlgebra(algebraKey), bScrollable);
          prepareContext.addPlan(algebraKey, execPlan);
      }

      if (isSqlUpdate)
      {
          UpdateBatchContext updBatchCtx = prepareContext.getUpdateBatchContext();

          UpdateBatchGenerator.generate(prepareContext);

          // Prepares each source's batch with its update node, after UpdateBatchGenerator has run.
          prepare(updBatchCtx);

          if (logger.isLoggable()) 
            logger.log(updBatchCtx.toString());
      }
  }


  /** 
   * Prepares the update batch of each SQL update source with its update node.
   */
  private static void prepare(UpdateBatchContext updBatchCtx) throws XQueryException
  {
      assert updBatchCtx != null;

      // Every source name in the set must have both a batch and an update node, as the asserts
      // below require; batches are prepared in the set's iteration order.
      Set sourceSet = updBatchCtx.getAllSqlUpdateSource();
      Iterator iter = sourceSet.iterator();

      while (iter.hasNext())
      {
          String sourceName = (String)iter.next();
        
          XMLUpdateBatch batch = updBatchCtx.getXMLUpdateBatch(sourceName);
        
          assert batch != null;

          XMLUpdateNode node = updBatchCtx.getXMLUpdateNode(sourceName);

          assert node != null;
      
          batch.prepare(node);
      }
  }

    /**
     * Returns a visitor bound to the metadata and static context that starts with function
     * inlining on.
     */
    public static MediatorTypeVisitor createTypeVisitor(XQueryMetaData metadata, StaticContext staticContext, StaticAnalyzer analyzer)
    {
      return new MediatorTypeVisitor(metadata, staticContext);
    }

    /**
     * Logs every user-defined declaration reached through the static context first, then the main
     * body, each with the same prefix.
     */
    public static void logTypedQuery(StaticContext staticContext, final Expression expr, final String msgPrefix) throws XQueryException
    {
      StaticContext.VisitFunctor visit = new StaticContext.VisitFunctor()
      {
        public void visit(Expression e) throws XQueryException
        {
          e.log(logger, msgPrefix + " user-defined declaration");
        }
      };
      staticContext.visit(visit);
      expr.log(logger, msgPrefix + " main query body");
    }
    
    /**
     * During the first typing pass, records every call to an inlined user function, grouped by
     * algebra name. A call whose inlined parameters get the same effective types as an earlier
     * call of the same group is pointed at that call's declaration. Otherwise a renamed clone of
     * the declaration is created, typed with this call's arguments, and registered. All recorded
     * state is reset by typeExpression.
     */
    public static final class MediatorTypeVisitor extends com.ellefen.xquery.typing.TypeVisitor
    {

      private final StaticContext staticContext;
      private boolean mediatorFunctionInlining;
      /**
       * Maps algebra name to the calls that define distinct declarations: the first entry keeps
       * the original declaration, later ones are alias calls. Insertion order keeps
       * typeStaticContext's final pass deterministic.
       */
      private LinkedHashMap functionCalls = new LinkedHashMap();
      /**
       * Declaration whose body is being typed inline, or null at top level; declarations that
       * calls are redirected to are added to its dependencies.
       */
      private FunctionDecl currentDecl;
      /**
       * Set when an alias is created inside the current body; it triggers dependency pruning in
       * typeFunctionCallInlined.
       */
      private boolean functionConflict;
      private final Set visitedDecls = new HashSet(); // no need to visit multiple times.

      public MediatorTypeVisitor(XQueryMetaData metadata, StaticContext staticContext)
      {
        super(metadata, staticContext);
        assert staticContext != null;
        this.staticContext = staticContext;
        setMediatorFunctionInlining(true);
      }

      public void setMediatorFunctionInlining(boolean mediatorFunctionInlining)
      {
        this.mediatorFunctionInlining = mediatorFunctionInlining;
      }

      /**
       * Clears all recorded calls and nesting state, so calls from an earlier typing run are never
       * matched or aliased again.
       */
      public void typeExpression(Expression e) throws XQueryException
      {
        functionCalls.clear();
        currentDecl = null;
        functionConflict = false;
        visitedDecls.clear();
        super.typeExpression(e);
      }

      public void typeStaticContext() throws XQueryException
      {
        Iterator it = null;
        for (it = staticContext.getPrologVariables(); it.hasNext(); )
          ((VarDecl)it.next()).accept(this);
        // Find all alias functions created by postVisitFunctionCall()
        for (it = staticContext.getUserDefinedFunctions(true); it.hasNext(); )
          ((FunctionDecl)it.next()).accept(this);
        // Apply the parameter types to *all* alias functions after visiting it
        // Note: not possible to apply parameter types to alias functions before visiting it due
        //       postVisitFunctionCall will not be called *after* it is created (present at start) 
        //       and as consequence new alias functions will not be applied.
        for (it = functionCalls.values().iterator(); it.hasNext(); ) 
        {
          // Only the first recorded call of each group gives its argument types to its
          // declaration; alias declarations already received theirs when they were created.
          FunctionCall fn = (FunctionCall)((List)it.next()).get(0);
          applyParameterTypes(fn.getFunctionDeclarations()[0], fn);
        }
      }

      public void postVisitFunctionCall(FunctionCall fn) throws XQueryException
      {
        // Built-in and pass-through calls need no alias, and a call reached while its function is
        // already being inlined, such as a recursive call, is left unchanged.
        if (fn.isBuiltInFunction() || ExprUtil.isPassThrough(fn) || isBusyInliningFunction(fn)) {
          // Nothing to do for these calls.
          return;
        }

        // determine algebra-id and find all the occurrences
        assert fn.getFunctionDeclarations().length == 1;
        final FunctionDecl decl = fn.getFunctionDeclarations()[0];
        
        // Decided per declaration: a call to a function that is not inlined is never recorded or
        // aliased.
        boolean isInlined = mediatorFunctionInlining ? isFunctionInlined(decl) : false;

        if (isInlined)
        { 
          // With no recorded calls the loop below never runs and match stays true; that case is
          // handled first. When no parameter is inlined, match also stays true and the first
          // recorded call is reused.
          // The query body is typed before the declarations, so the parameters of a function
          // called from it get their declared types here, before the argument types are compared.
          for (int i = 0; i < decl.nrOfParameters(); ++i)
            if (decl.getParameters().get(i).getXQType() == null)
              decl.getParameters().get(i).accept(this);
          boolean match = true;
          List fnCalls = getFunctionCalls(fn);
          FunctionCall aliasFunctionCall = null;

          // match is reset for each recorded call and only inlined parameters can clear it.
          // Example: calls f(1), f(2), f('a') with integer, integer and string effective types:
          // f(2) matches f(1); f('a') matches nothing and gets alias f_0; a later f('b') fails
          // against f(1), then matches the f_0 call and is renamed to f_0.
          for (Iterator fnIt = fnCalls.iterator(); fnIt.hasNext(); )
          {
            match = true;
            FunctionCall occur = (FunctionCall)fnIt.next();
            assert fn.nrOfArguments() == occur.nrOfArguments();
            assert fn.nrOfArguments() == decl.nrOfParameters();
            
            if (fn.hasArguments()) 
            {
              final ExpressionList params = decl.getParameters();
              final ExpressionList fnArgs = fn.getArguments();
              final ExpressionList occurArgs = occur.getArguments();
             
              for (int i = 0; i < params.size(); ++i)
              {
                final Param p = (Param)params.get(i);
                XQType paramType = p.getXQTypeOrNone();
                if (isParameterInlined(p))
                { 
                  final XQType fnType = fnArgs.get(i).getXQTypeOrNone();
                  final XQType occurType = occurArgs.get(i).getXQTypeOrNone();
                  final XQType fn2 = calculateEffectiveType(paramType, fnType);
                  final XQType occur2 = calculateEffectiveType(paramType, occurType);
                  // Element and attribute types are compared through the Comparator below; all
                  // others must be equal apart from occurrence.
                  match = fn2.equalsIgnoreOccurrence(occur2, new Comparator());
                }
                
                if (!match)
                  break; //nothing further to do here wrt this invocation
              }
            }

            if (match)
            {
              aliasFunctionCall = occur;
              break; //at least one exact match detected
            }
          }

          // The first call only records itself and keeps the original name and declaration.
          if (fnCalls.isEmpty())
          {
            fnCalls.add(fn); //keep track of the first function here
          }
          else if (match)
          { 
            // the function invocation of this function matches exactly all the parameters,
            // so the function call is replaced with the occurrence
            assert aliasFunctionCall != null;

            // A match with the first recorded call leaves the call unchanged; only a match with an
            // alias call renames the call and rebinds it to the alias declaration.
            if (!fn.getName().getValueKey().equals(aliasFunctionCall.getName().getValueKey()))
            {
              fn.setName((QName)aliasFunctionCall.getName().cloneExpression(true));

              assert aliasFunctionCall.getFunctionDeclarations().length == 1;
              final FunctionDecl alias = aliasFunctionCall.getFunctionDeclarations()[0];

              fn.setFunctionDeclarations(new FunctionDecl[] { alias });
              
              // The body being typed now calls the alias, so it becomes a dependency of that body.
              fixFunctionDependencies(alias);
            }
          }
          else if (!match)
          {
            //need to create an alias
            functionConflict = true;

            // alias gets the new local part; originalAlias keeps the original name for the module
            // lookup and the alias's original-name link.
            final QName alias = decl.getName().cloneQName();
            final QName originalAlias = alias.cloneQName();
            int i = 0;
            String aliasLocalPart = alias.getLocalPart();
            
            // Tries localPart_0, localPart_1 and so on until no in-scope function has the name;
            // with f_0 already defined, the new alias is f_1.
            do
            { alias.setLocalPart(new StringBuffer().append(aliasLocalPart).append('_').append(i++).toString()); }
            while (staticContext.isInScopeFunction(alias));
           
            fn.setName((QName)alias.cloneExpression(true));

            // The alias is a deep clone of the original declaration, so typing it does not change
            // the original's body or parameters.
            final FunctionDecl aliasFn = (FunctionDecl)decl.cloneExpression(true);
            aliasFn.setName(alias);
            aliasFn.setOriginalName(originalAlias);

            // A separate set lets dependency pruning on one declaration leave the other's set
            // unchanged.
            if (decl.getFunctionDependencies() != null) {
              // Give the alias its own copy of the dependencies.
              aliasFn.setFunctionDependencies(new HashSet(decl.getFunctionDependencies()));
            }

            // Apply the parameter types of this call to the alias right away.
            applyParameterTypes(aliasFn, fn);

            // The alias is added to the module that declares the original function with this
            // arity, so the in-scope check above sees it on the next conflict.
            ModuleStaticContext m = staticContext.getModuleOfFunction(originalAlias, fn.nrOfArguments());
            assert m != null;
            m.addFunction(aliasFn);

            aliasFunctionCall = fn;
            aliasFunctionCall.setFunctionDeclarations(new FunctionDecl[] { aliasFn });

            // Recorded in the original function's group so that later calls with the same argument
            // types reuse this alias.
            fnCalls.add(aliasFunctionCall); 
            fixFunctionDependencies(aliasFn);

            if (logger.isLoggable()) 
            {
              StringBuffer sb = new StringBuffer();
              sb.append(decl.getName());
              sb.append('(');
              for (int i2 = 0; i2 < decl.getParameters().size(); i2++) {
                if (i2 > 0) sb.append(',');
                sb.append(decl.getParameters().get(i2));
              }
              sb.append(')');
              String original = sb.toString();
              sb = new StringBuffer();
              sb.append(aliasFn.getName());
              sb.append('(');
              for (int i2 = 0; i2 < aliasFn.getParameters().size(); i2++) {
                if (i2 > 0) sb.append(',');
                sb.append(aliasFn.getParameters().get(i2));
              }
              sb.append(')');
              String alias2 = sb.toString();
              logger.log(new StringBuffer().append("Created for function ").append(original).append(" the alias function ").append(alias2).toString());
            }
          }
        }
      }

      /**
       * Wraps the inherited inline typing: currentDecl and functionConflict are saved and restored
       * around the body so that nested inlined calls track their own state. After the body, if an
       * alias was created, each dependency that no recorded call inside this declaration still
       * names is removed.
       */
      protected XQType typeFunctionCallInlined(FunctionCall fn, FunctionDecl decl, ArrayList stack) 
      throws XQueryException
      {
        final FunctionDecl saveCurrentDecl = currentDecl;
        currentDecl = decl;

        // each function body tracks its own conflicts; the outer state is restored afterwards
        final boolean saveFunctionConflict = functionConflict;
        functionConflict = false;

        visitedDecls.add(decl);
        XQType returnType = super.typeFunctionCallInlined(fn, decl, stack);

        if (functionConflict)
        {
          // drop dependencies that are no longer called from this declaration
          final HashSet s = new HashSet(currentDecl.getFunctionDependencies());

          final Iterator it = s.iterator();
          while (it.hasNext()) 
          {
            boolean keep = false;
            final FunctionDecl d = (FunctionDecl)it.next();

            // A dependency is kept if any call recorded under its algebra name has the same name
            // key and has the current declaration as its getAncestor(33) result.
            final List l = (List)functionCalls.get(XFunction.getAlgebraName(d));
            if (l != null) 
            {
              int i = 0;
              for (final int iterations = l.size(); i < iterations; ++i) 
              {
                final FunctionCall dcall = (FunctionCall)l.get(i);
                if (dcall.getName().getValueKey().equals(d.getName().getValueKey()) &&
                    dcall.getAncestor(33) == currentDecl)
                { 
                  keep = true; 
                  break; 
                }
              }
            }
  
            if (!keep)
              currentDecl.getFunctionDependencies().remove(d); 
          }
        }

        currentDecl = saveCurrentDecl;
        functionConflict = saveFunctionConflict;

        return returnType;
      }

      /**
       * For each parameter that has a non-empty declared type and is inlined, replaces the type
       * declaration with the effective type computed from the call's argument. The call must have
       * at least as many arguments as the declaration has parameters.
       */
      private void applyParameterTypes(FunctionDecl decl, FunctionCall fn) throws XQueryException
      {
        assert decl != null;
        assert fn != null;
        
        final ExpressionList params = decl.getParameters();
        final ExpressionList fnArgs = fn.getArguments();
        
        for (int i = 0; i < params.size(); ++i)
        {
          final Param p = (Param)params.get(i);
          XQType paramType = p.getXQTypeOrNone();
          if (!paramType.isEmpty())
          {
            final XQType fnType = fnArgs.get(i).getXQTypeOrNone();
            if (isParameterInlined(p))
            {
              final XQType fn2 = calculateEffectiveType(paramType, fnType);
              
              // keep the declared occurrence indicator
              SequenceType st = ExprUtil.createSequenceType(fn2);
              SequenceType std = ((Param)params.get(i)).getTypeDeclaration();

              // A non-empty effective type keeps the declared occurrence indicator; with an empty
              // one, the new sequence type keeps whatever occurrence indicator createSequenceType
              // gave it.
              if (!fn2.isEmpty())
                st.setOccurrenceIndicator(std.getOccurrenceIndicator());

              //type information from arguments must be copied over, top-down propagate with new type
              p.setTypeDeclaration(st);
            }
          }
        }
      }

      /**
       * At top level there is no enclosing declaration, so nothing is recorded.
       */
      private void fixFunctionDependencies(FunctionDecl d)
      {
        if (currentDecl != null)
        { 
          final Set deps = currentDecl.getFunctionDependencies();
          assert deps != null; 
          deps.add(d);
        }
      }
        
      /**
       * Atomizes the argument type when the parameter is atomic, then keeps the argument type only
       * if it is non-empty and typeMatch accepts it against the parameter type; otherwise the
       * declared type is returned. Example: an atomic parameter and an element argument are
       * compared after fn_data, and an empty argument type yields the declared type.
       */
      private XQType calculateEffectiveType(XQType paramType, XQType fnType) throws XQueryException
      {
        assert paramType != null;
        assert fnType != null;
        
        if (paramType.isAtomicType()) 
        {
          fnType = fn_data(fnType);
        }

        if ( fnType.isEmpty() )
          return paramType;
        
        if ( XQType.typeMatch(fnType, paramType))
        {
          return fnType;
        } else {
          return paramType;
        }
    }

      /**
       * Returns the existing group for the call's algebra name or creates and registers an empty
       * one, so callers can append to the result.
       */
      private List getFunctionCalls(FunctionCall fn) throws XQueryException
      {
        assert fn != null;
        final String algebraName = XFunction.getAlgebraName(fn);
        List list = (List)functionCalls.get(algebraName);
        if (list == null)
        {
          list = new ArrayList();
          functionCalls.put(algebraName, list);
        }
        return list;
      }
      
      /**
       * Used by equalsIgnoreOccurrence on single item types: two elements or two attributes match
       * when one base built-in schema type matches the other in either direction; all other pairs
       * must be equal apart from occurrence.
       */
      class Comparator implements XQType.BinaryBooleanFunction
      {
        public boolean f(XQType x, XQType y)
        {
          assert x instanceof XQSingleType;
          assert y instanceof XQSingleType;

          if ((x.isElement() && y.isElement() || x.isAttribute() && y.isAttribute()))
          { 
            // for elements and attributes only the base built-in types are compared, in either direction
            XQSchemaType ux = ((XQElemuteType) x).getSchemaType();
                  
            XQSchemaType uy = ((XQElemuteType) y).getSchemaType();
            
            ux = ux.getBaseBuiltInType(); 
            uy = uy.getBaseBuiltInType();
            
            return XQType.typeMatch(ux, uy) || XQType.typeMatch(uy, ux);
          }
          else
          { 
            return x.equalsIgnoreOccurrence(y, false);
            
          }
        }
      }
     }

    /**
     * Walks an expression tree and, after visiting each node's children, asserts that every kind
     * that TypeVisitor says carries a type has one. The check methods return true, so they can be
     * used inside an assert statement and then cost nothing when assertions are off.
     */
    public static class CheckXQType extends AllExpressionVisitor implements AllExpressionVisitor.Functor
    {
      public static boolean checkXQType(StaticContext sc, Expression expr) throws XQueryException
      {
        // Covers the declarations reached through the static context as well as the given
        // expression.
        sc.visit(new StaticContext.DefaultVisitFunctor(new CheckXQType()), expr);
        return true;
      }
 
      public static boolean checkXQType(Expression expr) throws XQueryException
      {
        expr.accept(new CheckXQType());
        return true;
      }

      /**
       * Construction goes through the static check methods; the instance acts as its own pre/post
       * functor.
       */
      private CheckXQType()
      {
        setPrePostFunction(this);
      }
      
      public void fPre(Expression expr) throws XQueryException 
      {
      }


      public void fPost(Expression expr) throws XQueryException
      {
        if (TypeVisitor.exprHasXQType(expr.getExpressionKind())) {
          assert expr.getXQType() != null
              : new StringBuffer().append("Expression kind ").append(expr.getExpressionName()).append(" has no XQType attached.").toString();
        }
      }
    
      /**
       * For a non-external user-defined function only the body is checked, skipping the parameters
       * and declaration node; other declarations get the default traversal.
       */
      public void visit(FunctionDecl decl) throws XQueryException
      {
        // Visit only the body of user-defined, non-external functions
        if (! decl.isUserDefined() || decl.isExternal())
          super.visit(decl);
        else 
          decl.getBody().accept(this);
      }

    }

}
