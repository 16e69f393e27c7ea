package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.CollectionURIResolver;
import com.ellefen.xquery.Constants;
import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.Platform;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.UpdatingURIResolver;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.projection.ProjectionRepository;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ExecutionPlanSequence;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SourceSequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResourceManager;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

/**
 * Implementation of the ExecutionContext
 *
 */
public class ExecutionContextImpl extends ClosableResourceManager implements ExecutionContext {

   /**
    * Connection that owns this context.
    */
   private MediatorConnection connection;

   /**
    * The baseURI for this execution context.
    */
   private String baseURI;


   /**
    * Map, id to ExecutionPlanImpl
    */
   private Map plans;

   /**
    * Plan of main expression
    */
   private ExecutionPlan mainPlan;

   /**
    * The expression evaluator for this execution context.
    */
   private ExpressionEvaluator expressionEvaluator;

   /**
    * Map, value keys of the external variables, to the VarDecl taken from static context
    */
   private Map variableDeclarations;

   /**
    * Map, name of global variables, to Sequence
    */
   private Map globalVariableValues;

   /**
    * Map, id to Expression.Location
    */
   private Map expressionLocationMapping;

   /**
    * Cache used to store prepared statements.
    */
   private Map preparedStatementCache;
   
   /**
    * The default ObjectModelFactory, created lazily.
    */
   private ObjectModelFactory defaultOMF;
   
   /**
    * The serialization parameters to use with any query result.
    */
   private Properties serializationParameters;

   /**
    * The builder size taken from the prepare context.
    */
   private final int builderSize;
   
   /**
    * Identifier for the XMLStreaming factory
    */
   private final String xmlStreamingFactoryId;

   /**
    * The factory identified by xmlStreamingFactoryId, created lazily
    */
   private XMLInputFactory xmlStreamingFactory = null;

   /**
    * The document resolver for this execution context
    */
   private DDXQCustomURIResolver documentURIResolver;

   /**
    * The collection resolver for this execution context
    */
   private CollectionURIResolver collectionURIResolver;

   /**
    * The updating URI resolver
    */
   private UpdatingURIResolver updatingURIResolver;

   /**
    * The platform for this context
    */
   private Platform platform;

   /**
    * The projection repository taken from the prepare context.
    */
   private ProjectionRepository projectionRepository;

   /**
    * True if this is plan for  an <code>sql:update</code> expression
    */
   private boolean isSqlUpdate;

   /**
    * The <code>UpdateBatchContext</code> for this execution context. Set only for a query containing an <code>sql:update</code> expression
    */
   private UpdateBatchContext updateBatchContext;

   /**
    * Static type of the query
    */
   private XQType staticType;

   /**
    * Specifies if the file collection is a stable collection
    */
   private boolean stableFileCollection;
   
   /**
    * The pending update lists
    */
   private UnsynchronizedStack pullStack = new UnsynchronizedStack();
   
   /**
    * The put list
    */
   private ArrayList putList = new ArrayList();
   
   /**
    * Names of the XUF variables
    */
   private Set xufVariables;

   /**
    * Stack of HashSets indicating what is a copy by containing the root node
    */
   private UnsynchronizedStack copyStack = new UnsynchronizedStack();

   /**
    * Set of all the document nodes for this execution context
    */
   private Set allDocumentInfo;
   
   /**
    * True if the query has a XUF updating body
    */
   private boolean isXufUpdatingBody;
   
   /**
    * Context for HTTP source 
    */
   private HTTPContext httpContext;

   /**
    * Constructor used for query evaluation.
    */
   public ExecutionContextImpl(MediatorConnection connection, PrepareContextImpl prepareContext, XQType type) throws XQueryException {

      assert connection != null;
      assert prepareContext != null;
      assert type != null;

      // The plans map must be set before the getPlan calls below, which resolve the main plan and
      // the per-variable plans.
      plans = prepareContext.getPlans();
      StaticContext staticContext = prepareContext.getStaticContext();

      this.connection = connection;

      this.staticType = type;

      // static context
      baseURI = staticContext.getBaseURI();
         
      builderSize = prepareContext.getBuilderSize();
      xmlStreamingFactoryId = prepareContext.getXMLStreamingFactory();
      
      // expression evaluator
      expressionEvaluator = prepareContext.getExpressionEvaluator();
      
      // projection repository
      projectionRepository = prepareContext.getProjectionRepository();

      // expression-location mapping
      expressionLocationMapping = staticContext.getExpressionLocationMapping();

      // document resolver
      documentURIResolver =new DDXQCustomURIResolver(connection.getMediatorConfig().getDocumentUriResolver(),getPlatform());
 
      // collection resolver
      collectionURIResolver = staticContext.getCollectionURIResolver();
      
      // updating resolver
      updatingURIResolver = staticContext.getUpdatingURIResolver();

      // get the main plan
      mainPlan = getPlan(":main:");

      // transfer prepared closable resources to execution context
      setClosableResources(prepareContext.getExecutionContextResources());
      
      this.isSqlUpdate = prepareContext.isSqlUpdate();
      // Kept only for sql:update queries. close() closes its update batches only when it is
      // non-null.
      this.updateBatchContext =isSqlUpdate? prepareContext.getUpdateBatchContext(): null;

      this.stableFileCollection = prepareContext.isStableFileCollection();

      this.xufVariables = prepareContext.getAllXufVariables();

      // if automatic update is on create the HashSet            
       this.allDocumentInfo = prepareContext.getAutomaticUpdate() ? new HashSet() : null;

      // isXufUpdatingBody 
      this.isXufUpdatingBody = prepareContext.isXufUpdatingBody();
      
      // Created only for HTTP queries, so getHTTPContext may return null. close() releases it only
      // when it is present.
      if (AlgebraUtil.isHttp((prepareContext))) {
         httpContext =new HTTPContext();
      }
      
      // global variables
      Iterator prologVars = staticContext.getPrologVariables();

      // With no prolog variables, both maps are shared immutable empty maps. No external
      // declaration exists, so bindExternalVariable has nothing valid to bind.
      if (!prologVars.hasNext()) {

         // There are no variables to look at
         // Do not allocate unnecessary objects
         variableDeclarations = Collections.EMPTY_MAP;
         globalVariableValues = Collections.EMPTY_MAP;

      } else {

         variableDeclarations = new HashMap();
         globalVariableValues = new HashMap();

         while (prologVars.hasNext()) {
            VarDecl varDecl = (VarDecl) prologVars.next();

            String name = (varDecl).getName().getLocalPart();

            if (varDecl.isExternal()) {
               variableDeclarations.put(varDecl.getOriginalName().getValueKey(), varDecl);

               // An external variable starts with a null value under its local name until
               // bindExternalVariable supplies one. Its declaration is keyed by value key instead.
               globalVariableValues.put(name, null);
            } else {

               ExecutionPlanImpl execPlan = getPlan(name);
               // A non-external variable without its own plan is skipped. It gets no entry in
               // globalVariableValues, so getGlobalVariableValue returns null for it.
               if (execPlan == null) {
                  continue;
               }

               prepareContext.getReferenceCount(name);

               boolean addToCollection = false;
               XQType varType = varDecl.getXQTypeOrNone();
               int card = Utils.getOccurrence(varType);

               final MappedExpressionLocation location = new MappedExpressionLocation(varDecl, staticContext.getModuleOfVariable(varDecl.getName()).getLocationURI(), MappedExpressionLocation.VARIABLE, name, -1);

               // This single sequence instance is bound into every plan, stored in
               // globalVariableValues and handed to the evaluator. All of them therefore share one
               // value.
               ExecutionPlanSequence queryVar = new ExecutionPlanSequence(this, execPlan, addToCollection, card, varType.toDisplayType().toString(), location);

               // This local iterator shadows the plans field for the rest of the loop body.
               Iterator plans = getPlans();
               while (plans.hasNext()) {
                  ExecutionPlanImpl plan = (ExecutionPlanImpl) plans.next();
                  plan.bindGlobalVariable(name, queryVar);
               }

               globalVariableValues.put(name, queryVar);

               // the expression evaluator binds module variables under their module-qualified name
               name = varDecl.getName().getLocalPart();
               ModuleStaticContext sctx = staticContext.getModuleOfVariable(varDecl.getName());

               String uri = sctx.getModuleURI();

               // The evaluator needs module-qualified names. A module URI of "urn:m" and local
               // name "x" gives "{urn:m}x". When the module has no URI, the plain local name is
               // kept.
               if (uri != null) {
                  StringBuffer fullName = new StringBuffer();
                  fullName.append('{').append(sctx.getModuleURI()).append('}').append(name);
                  name = fullName.toString();
               }

               expressionEvaluator.bindGlobalVariable(name, queryVar, false);
            }
         }

         // Only the declarations are frozen. globalVariableValues must stay mutable because
         // bindExternalVariable writes into it.
         variableDeclarations = Collections.unmodifiableMap(variableDeclarations);
      }

      prepareContext.finishUp();
      // The evaluator receives this context only after every global variable has been bound.
      expressionEvaluator.setExecutionContext(this);

      LogManager manager;
      Logger logger = null;
      Iterator i;

      manager = LogManager.getInstance();

      logger = manager.comEllefenXqueryMediatorPlan;
      // The logger is kept only when it is loggable, so plans are serialized only if the output
      // will be logged.
      if (logger.isLoggable()) {
         logger = logger;
      } else {
         logger = null;
      }

       // Prepare each plan for execution
      PrepareForExecutionPlanVisitor visitor = new PrepareForExecutionPlanVisitor(this);

      // Every plan is visited, not only the main one. This happens after all global variables are
      // bound and the evaluator holds this context.
      i = this.plans.values().iterator();
      while (i.hasNext()) {
         ExecutionPlanImpl plan = (ExecutionPlanImpl) i.next();
         plan.getRoot().accept(visitor);

         if (logger != null) {
            logger.log(ExecutionPlanSerializer.GetString(plan, "EXECUTIONPLAN"));
         }
      }
      
   }

   /**
    * Constructor used with prepared queries.
    */
   public ExecutionContextImpl(MediatorConnection connection, ExecutionPlan mainPlan, XQType type) {

      // A prepared-query context has no plans map contents, no evaluator, base URI or resolvers.
      // getPlan returns null, getPlans is empty, and getPlatform builds its own configuration.
      assert connection != null;
      assert mainPlan != null;
      assert type != null;

      this.connection = connection;

      this.staticType = type;

      //
      // The plans map is empty, variable declarations are empty, ...
      //
      this.plans = Collections.EMPTY_MAP;
      this.mainPlan = mainPlan;
      // Registering the main plan means clear() and close() also close it.
      addClosableResource(mainPlan);

      variableDeclarations = Collections.EMPTY_MAP;
      // No prepare context exists here, so a fixed builder size of 100 is used.
      builderSize = 100;
      xmlStreamingFactoryId = null;
       
   }

   /*--------------------------------
    * interface ExecutionContext methods
    --------------------------------*/

   /**
    * Execute the this ExecutionContext's query execution plan.
    */
   public PlanIterator executeQuery()  throws XQueryException {
      assert mainPlan != null;

      try {
         return mainPlan.executeQuery(this);
      } catch (XQueryException xqe) {
         // On failure, evaluator state, pending lists and closable resources are released before
         // rethrowing.
         clear();
         throw xqe;
      }
   }
   
   /**
    * @see ExecutionContext#getConnection
    */
   public MediatorConnection getConnection() {
      return connection;
   }

   /**
    * @see ExecutionContext#getBaseURI
    */
   public String getBaseURI() {
      return baseURI;
   }

   /**
    * @see ExecutionContext#getPlan
    */
   public ExecutionPlanImpl getPlan(String id) {
      return (ExecutionPlanImpl) plans.get(id);
   }

   /**
    * Get the ExecutionPlan for this main query
    * @return ExecutionPlan of mainPlan
    */
   public ExecutionPlan getMainPlan() {
      return mainPlan;
   }

   /**
    * @see ExecutionContext#getPlans
    */
   public Iterator getPlans() {
      return plans.values().iterator();
   }

   /**
    * Get the PULSTACK for this ExecutionContext
    * @return UnsynchronizedStack this the PULSTACK for this ExecutionContext
    */
   public UnsynchronizedStack getPULStack() {
      return pullStack;
   }

   /**
    * Get the allDocumentInfo for this ExecutionContext
    * @return HashSet.  Will return null if automatic update is off
    */
   public Set getAllDocumentInfo () {
      return allDocumentInfo;
   }

   /**
    * Add a Value to the list of current copiedValues.
    * This methods keeps track of the root Node
    *
    * @param value to add.
    */
   public void addCopyValue(Value value) {

      UnsynchronizedStack stack = getCopyStack();
      NodeInfo node;

      try {
         // The value is taken as a single node, and the root of its tree is recorded. A scope must
         // have been opened with startCopy first, since the top set is peeked.
         node = getRoot((NodeInfo)value.asItem());
         HashSet set = (HashSet)stack.peek();
         set.add(node);
      } catch (XPathException e) {
         // This should never happen!
         assert false;
         // Hmm, don't track the value
      }
   }

   /**
    * Determine if the given node is a copy
    *
    * @param info the node to test
    * @return true if the node is a copy
    */
   public boolean isCopy(NodeInfo info) {
      assert info != null;

      boolean isCopy = false;

      UnsynchronizedStack stack = getCopyStack();

      // Outside any copy scope, nothing counts as a copy.
      if (!(stack.empty())) {

         NodeInfo node = getRoot(info);
         HashSet set = (HashSet)stack.peek();
         isCopy = set.contains(node);
      }
      return isCopy;
   }

   /**
    * Gets the root node for the node info.
    *
    * @param info node for which to find the Root Node
    * @return the Root of the XML Node Tree
    */
   private NodeInfo getRoot(NodeInfo info) {
      assert info != null;

      NodeInfo root = info;
      // Walks up to the topmost ancestor. A node without a parent is its own root.
      NodeInfo parent = info.getParent();

      while (parent != null) {
         root = parent;
         parent = parent.getParent();
      }
      return root;
   }

   /**
    * validate that value destination is valid
    */
   public boolean isValidTargetValue(Value value) throws XQueryException {

      boolean isValid = true;

      UnsynchronizedStack stack = getCopyStack();

      // Outside any copy scope every target is valid. Inside one, every node in the value must
      // belong to a tree recorded in the innermost scope. An empty value is valid.
      if (stack.size() > 0) {

         HashSet set = (HashSet)stack.peek();

         SequenceIterator i = value.iterate();

         Item item = i.next();

         while (item != null) {
            NodeInfo node = (NodeInfo)item;

            if (node != null) {
               isValid = set.contains(getRoot(node));
               if (!isValid) {
                  break;
               }
            }
            item = i.next();
         }
      }

      return isValid;
   }

   public void endCopy() {
      // Pop the top level element
      getCopyStack().pop();
   }

   /**
    * startCopy and endCopy must be paired. Only the innermost set is consulted, so roots recorded
    * in outer scopes are not seen as copies.
    */
   public void startCopy() {
      // Push on a clean set
      getCopyStack().push(new HashSet());
   }

   /**
    * Get the copy Stack for this ExecutionContext
    * @return UnsynchronizedStack this the COPYLIST for this ExecutionContext
    */
   public UnsynchronizedStack getCopyStack() {
      return copyStack;
   }

   /**
    * Get the putList for this ExecutionContext
    * @return List the PUTList for this ExecutionContext
    */
   public List getPutList() {
      return putList;
   }
   
   public boolean hasExpressionEvaluator() {
      return expressionEvaluator != null;
   }

   /**
    * @see ExecutionContext#getExpressionEvaluator
    */
   public ExpressionEvaluator getExpressionEvaluator() {
      assert expressionEvaluator != null;
      return expressionEvaluator;
   }
   
   public ObjectModelFactory getDefaultObjectModelFactory() throws XQueryException {
      // Created on first use and reset by clear(), so the next execution gets a new factory.
      if (defaultOMF == null) {
                     defaultOMF = expressionEvaluator.makeNewObjectModelFactory(this);
                  }
            
      return defaultOMF;
 
   }
   /**
    * Set the serialization parameters to use with any queryResult.
    * @param serializationParameters the appropriate serialization parameters
    */
    public void setSerializationParameters(Properties serializationParameters) {
       this.serializationParameters = serializationParameters;
    }

    /**
     * @see ExecutionContext#getSerializationParameters
     */
    public Properties getSerializationParameters() {
       return serializationParameters;
    }


   /**
    * @see ExecutionContext#addCachedStatement
    */
   public void addCachedStatement(Object uuid, PreparedXMLStatement pxs) throws XQueryException {

      // The first statement cached under a uuid wins. A duplicate is closed at once, so the caller
      // must not use it afterwards.
      if (preparedStatementCache == null) {
         preparedStatementCache = new HashMap();
      }

      if (preparedStatementCache.get(uuid) == null) {
         preparedStatementCache.put(uuid, pxs);
      } else {
         // The ExecutionContext already has a prepared statement
         // with this uuid.  Close this one.
         pxs.close();
      }
   }

   /**
    * @see ExecutionContext#getCachedStatement
    */
   public PreparedXMLStatement getCachedStatement(Object uuid) {
      
      PreparedXMLStatement pxs;
      
      if (preparedStatementCache != null) {
         // Removing hands the statement to the caller, so each cached entry is returned at most
         // once. A second call gets null until it is cached again.
         pxs = (PreparedXMLStatement) preparedStatementCache.remove(uuid);
      } else {
         // No cached statements
         pxs = null;
      }
      
      return pxs;
   }

   /**
    * Get the declarations of the external variables.
    * @return map of the variable value keys to the corresponding VarDecl
    */
   public Map getVariableDeclarations() {

      return variableDeclarations;
   }

   /**
    * @see ExecutionContext#bindExternalVariable
    */
   public void bindExternalVariable(String name, Sequence queryVar) throws XQueryException {

      // The name is a value key, as stored in variableDeclarations. Every binding below uses the
      // declaration's local name instead.
      VarDecl decl = (VarDecl) variableDeclarations.get(name);
      assert decl != null;
      String localName = decl.getName().getLocalPart();

      // For a XUF variable, the value bound everywhere is the result of ExecutionPlanImpl.copy,
      // not the sequence passed in. A SourceSequence has its projection identifier cleared before
      // that copy is made.
      if (isXufVariable(localName)) {
         if (queryVar instanceof SourceSequence)                 
           ((SourceSequence) queryVar).setProjectionIdentifier(null);           
         queryVar = ExecutionPlanImpl.copy(expressionEvaluator.getConfiguration(), queryVar);
      }
      
      Iterator plans = getPlans();
      while (plans.hasNext()) {
         ExecutionPlanImpl plan = (ExecutionPlanImpl) plans.next();
         plan.bindGlobalVariable(localName, queryVar);
      }
      globalVariableValues.put(localName, queryVar);
      // Null for contexts built from a prepared main plan.
      if (expressionEvaluator != null) {
         expressionEvaluator.bindGlobalVariable(localName, queryVar, true);
      }
   }

   /**
    * @see ExecutionContext#getDocumentURIResolver
    */
   public DDXQCustomURIResolver getDocumentURIResolver() {
      return documentURIResolver;
   }

   /**
    * @see ExecutionContext#getCollectionURIResolver
    */
   public CollectionURIResolver getCollectionURIResolver() {
      return collectionURIResolver;
   }

   /**
    * Get the updating URI resolver
    * @return the updating URI resolver
    */
   public UpdatingURIResolver getUpdatingURIResolver() {
      return updatingURIResolver;
   }

    /**
     * @see ExecutionContext#clearExternalVariableBindings
     */
    public void clearExternalVariableBindings() {

       Iterator plans = getPlans();
       while (plans.hasNext()) {

          ExecutionPlanImpl plan = (ExecutionPlanImpl) plans.next();
          plan.clearExternalVariableBindings();
       }
    }

    /**
     * @see ExecutionContext#getGlobalVariableValue
     */
    public Sequence getGlobalVariableValue(String name) {

       assert name != null;

       return (Sequence) globalVariableValues.get(name);
    }

    /**
     * Get the builder size.
     * @return The builder size
     */
    public int getBuilderSize() {

       return builderSize;
    }

   public XMLInputFactory getXMLStreamingFactory() throws XQueryException {
      // Created on first use from the platform field, which the evaluation constructor fills
      // through getPlatform() when building the document resolver.
      if (xmlStreamingFactory == null) {
         xmlStreamingFactory = platform.getXMLInputFactory(xmlStreamingFactoryId);
         assert xmlStreamingFactory != null;

         try {
             // Namespace awareness is always switched on. A factory that rejects the property
             // surfaces the error as an XQueryException.
             xmlStreamingFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
         } catch (IllegalArgumentException ex) {
             throw MediatorMessage.createException(ex);
         }
      }

      return xmlStreamingFactory;
   }

    /**
     * @see ExecutionContext#clear
     */
    public void clear() throws XQueryException {

       // Resets per-execution state so the context can run again. super.close() closes the
       // registered resources, including each plan context registered at construction.
       if (expressionEvaluator != null) {
          expressionEvaluator.clear();
       }

       defaultOMF = null;
       
       pullStack.clear();
       putList.clear();
       super.close();
    }

    /**
     * @see ExecutionContext#close
     */
    public void close() throws XQueryException {

       try {
          // Every prepared statement and update batch gets a close attempt even if an earlier
          // close fails. Only the first exception is rethrown; later ones are dropped.
          XQueryException savedException = null;

          // We want all closable components closed, even
          // if an exception occurs on earlier close(s)
          // so save and rethrow the first exception which occurs
          // after all items to be closed have had close called.
          try {
             clear();
          } catch (XQueryException mex) {
             savedException = mex;
          }

          if (preparedStatementCache != null) {
             Iterator i = preparedStatementCache.keySet().iterator();
             while (i.hasNext()) {
                try {
                   PreparedXMLStatement pxs = (PreparedXMLStatement) preparedStatementCache.get(i.next());
                   pxs.close();
                } catch (XQueryException mex) {
                   if (savedException == null) {
                      savedException = mex;
                   }
                }
             }
          }

          if (updateBatchContext != null) {
             Set keys = updateBatchContext.getAllSqlUpdateSource();
             Iterator i = keys.iterator();
             while (i.hasNext()) {
                String connectionURI = (String) i.next();
                XMLUpdateBatch xubatch = updateBatchContext.getXMLUpdateBatch(connectionURI);
                assert xubatch != null;
                try {
                   xubatch.close();
                } catch (XQueryException mex) {
                   if (savedException == null) {
                      savedException = mex;
                   }
                }
             }
          }

          if (savedException != null) {
             throw savedException;
          }

       } finally {
          
          // Reached even when clear() or a close call throws. clear() may throw before it empties
          // these lists, so they are cleared again here. The dropped references leave the context
          // unusable after close.
          pullStack.clear();
          putList.clear();
          connection = null;
          plans = null;
          expressionEvaluator  = null;
          preparedStatementCache = null;
          if (httpContext != null)
            httpContext.release();
       }          
    }

    /**
     * @see ExecutionContext#getPlatform
     */
    public Platform getPlatform() throws XQueryException {
       // Created once. It uses the evaluator's configuration when there is one, otherwise a fresh
       // configuration, as in a prepared-query context.
       if (platform == null) {

          Configuration config = null;
          if (expressionEvaluator != null) {
             config = expressionEvaluator.getConfiguration();
          } else {
             config = ObjectModelFactory.MakeConfiguration(false);
          }

          // The Platform is always obtained through the PlatformFactory.
          platform = Constants.PlatformFactory.newPlatform(config);
         
       }
       return platform;
    }

    /**
     * @see ExecutionContext#getProjectionRepository
     */
    public ProjectionRepository getProjectionRepository() throws XQueryException{
       return projectionRepository;
    }
    /**
     * Returns the expression-location mapping
     * @return The expression-location mapping
     */
    public Map getExpressionLocationMapping() {
       return expressionLocationMapping;
   }
   
   /**
    * Check if given variable is a XUF variable 
    *
    * @param localName - variable name
    * @return true if the variable is a XUF variable
    */
   public boolean isXufVariable(String localName) {
      return xufVariables.contains(localName);
   }

    /**
     * Does the plan contain an <code>sql:update</code> expression
     * @return True if the plan contains an <code>sql:update</code> expression
     */
    public boolean isSqlUpdate() {
        return isSqlUpdate;
    }
    
    public UpdateBatchContext getUpdateBatchContext() {
        return updateBatchContext;
    }
     
    
    public XQType getStaticType() {
        return staticType;
    }
    

    /**
     * Does the plan refer to a stable file collection
     * @return True if the plan refers to a stable file collection 
     */
    public boolean isStableFileCollection() {
        return stableFileCollection;
    }
    
    /**
     * Does the query have a XUF updating body
     * @return True if the query has a XUF updating body
     */
    public boolean isXufUpdatingBody() {
        return isXufUpdatingBody;
    }
    
    /**
     * Returns the HTTPContext associated with this execution
     * @return the HTTPContext associated with this execution
     */
    public HTTPContext getHTTPContext() {
       return httpContext;
    }
 
}
