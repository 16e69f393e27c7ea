package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.CollectionURIResolver;
import com.ellefen.xquery.Platform;
import com.ellefen.xquery.UpdatingURIResolver;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.projection.ProjectionRepository;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

/**
 * Per-query state shared by the plans and operators of one query, closed as a resource.
 */
public interface ExecutionContext extends ClosableResource {

    /**
     * To execute the main query for this ExecutionContext.
     *
     * @return The result value as a PlanIterator.
     * @exception XQueryException
     */
    public PlanIterator executeQuery() throws XQueryException;

    /**
     * To return the MediatorConnection associated with this ExecutionContext.
     *
     * @return Return the connection.
     */

    public MediatorConnection getConnection();

    /**
     * To get the base URI associated with this ExecutionContext.
     *
     * @return The base URI.
     */
    public String getBaseURI();


    /**
     * To get a ExecutionPlanImpl that is associated with this ExecutionContext.
     *
     * @param description The execution plan identifier.
     *
     * @return The execution plan associated with the description.
     */
    public ExecutionPlanImpl getPlan(String description);

    /**
     * To get the main ExecutionPlan associated with this ExecutionContext.
     * 
     *
     * @return The execution plan associated with this ExecutionContext.
     */
    public ExecutionPlan getMainPlan();
    
    /**
     * To get an Iterator on all the ExecutionPlan associated with this ExecutionContext.
     *
     * @return Iterator on items of type ExecutionPlan.
     */
    public Iterator getPlans();
    
    /**
     * To know if the context has an expression evaluator.
     *
     * @return True if yes, else false.
     */
    public boolean hasExpressionEvaluator();

  /**
   * Operators such as EvaluateExpressionPhysOpImpl evaluate their compiled expressions through
   * this evaluator by function index.
   */
  public ExpressionEvaluator getExpressionEvaluator();

  /**
   * DefaultPlanIterator passes this factory to its converters for every item it returns.
   */
  public ObjectModelFactory getDefaultObjectModelFactory() throws XQueryException ;


    /**
     * To get the serialization parameters associated with this ExecutionContext.
     *
     * @return Parameters.
     */
    public Properties getSerializationParameters();

    /**
     * To cache a PreparedXMLStatement with a key.
     *
     * @param key
     * @param value A PreparedXMLStatement.
     * @exception XQueryException
     */
    public void addCachedStatement(Object key, PreparedXMLStatement value) throws XQueryException;

    /**
     * To get a cached PreparedXMLStatement.
     *
     * @param key
     * @return A Prepared XML statement.
     */
    public PreparedXMLStatement getCachedStatement(Object key);

    /**
     * To get a map containing the global variable declarations.
     *
     * @return A map containing the names and types of all global variables.
     */
    public Map getVariableDeclarations();

  /**
   * Binds a value under the external variable's name.
   */
  public void bindExternalVariable(String name, Sequence value) throws XQueryException;

  public void clearExternalVariableBindings();

  /**
   * Returns the value of the global variable with the given name.
   */
  public Sequence getGlobalVariableValue(String name);

    /**
     * To clear the context.
     *
     * @exception XQueryException
     */
    public void clear() throws XQueryException;

    /**
     * To add a closable output resource associated with this ExecutionContext.
     *
     */
    public void addClosableResource(ClosableResource resource);

    /**
     * To return the builder size associated with this ExecutionContext.
     *
     * @return The size of the builder.
     */
    int getBuilderSize();

    public XMLInputFactory getXMLStreamingFactory() throws XQueryException;
  public DDXQCustomURIResolver getDocumentURIResolver ();
  public CollectionURIResolver getCollectionURIResolver ();
  public UpdatingURIResolver getUpdatingURIResolver ();
  public Platform getPlatform() throws XQueryException;

    /** 
     * To get the ProjectionRepository. 
     */
  public ProjectionRepository getProjectionRepository () throws XQueryException; 

  public boolean isSqlUpdate();
  public UpdateBatchContext getUpdateBatchContext(); 
  public XQType getStaticType (); 

  public boolean isStableFileCollection(); 

  void startCopy();
  void endCopy();
  void addCopyValue(Value value);
  boolean isCopy(NodeInfo node);

  public boolean isValidTargetValue(Value value) throws XQueryException;

  /**
   * Returned as an UnsynchronizedStack, so callers on different threads must coordinate access
   * themselves.
   */
  public UnsynchronizedStack getPULStack();
  public List getPutList();

  public Set getAllDocumentInfo();

  public boolean isXufUpdatingBody();

  public Map getExpressionLocationMapping();
}
