/*
 * Streams XML source documents into the plan, and materializes any source that cannot be streamed.
 * At prepare time, SourceSubstituteVisitor rewrites the source expression so that the one matching
 * source call or external variable becomes a zero-argument nextSourceN() call in the native
 * namespace. That call is backed by a NonStreamingFunctionCall registered with the extension
 * library, and the rewritten expression feeds a non-streaming SaxonSourcePhysOpImpl. At run time
 * executeSource must be called first: it takes the source objects from the SourceExecutor and
 * tries to turn the first one into a StAX reader held in the ref value slot, after which next()
 * does the same for each later object. If the first object cannot be streamed, the iterator is
 * handed to the function call and results are pulled through nextNonStreaming instead;
 * SourceResources owns the reader and streams of the current streamed document.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.StreamInfo;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.SourceSequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.pattern.AnyNodeTest;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/** This SPhysicalOperator fetches the XML stream from a source
 * (as a single XML document). If a new document is encountered,
 * the SPhysicalOperator returns a new streaming source.
 * Sources that can't be streamed are materialized through a
 * non-streaming source.
 */

class SourceRefSPhysOpImpl extends RefSPhysOpImpl
{
  /**
   * Produces the iterator of source objects on every executeSource call; it is also written into
   * the operator's log output.
   */
  private final SourceExecutor sourceExecutor;
  /**
   * Evaluates the rewritten expression, whose nextSourceN() call reads from
   * nonStreamingFunctionCall; it is used only when the first source object cannot be streamed.
   */
  private final SaxonSourcePhysOpImpl nonStreamingSource;
  /**
   * One instance per operator, reused across executions; executeSource replaces its sourceIterator
   * and execution context before each run.
   */
  private final NonStreamingFunctionCall nonStreamingFunctionCall;  
  /**
   * Base URI of the operator's main module, not the baseUri constructor argument; it is passed to
   * the platform URI resolver when a StreamSource carries only a system ID.
   */
  private final String baseUri;
  
  /**
   * Prefix and namespace of the generated nextSourceN functions; NativeDeclaration binds this
   * prefix in the module that holds the rewritten expression.
   */
  public final static String NativePrefix = "ellefen-stream";
  public final static String NativeUri = "ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl";
  public final static NamespaceContext.NamespaceDeclaration NativeDeclaration
    = new NamespaceContext.NamespaceDeclaration(2,
                                                NativePrefix, NativeUri);

  /**
   * Builds the rewritten source and its non-streaming evaluator; the module's external variables
   * are changed while this runs and are restored before it returns.
   */
  public SourceRefSPhysOpImpl(int operatorIndex, String displayName, String baseUri,
                              int planNodeIndex,
                              Expression sourceExpr,
                              ExecutionPlanImpl plan,
                              ModuleStaticContext operatorMainModule,
                              PlanPrepareContext planPrepareContext,
                              StreamInfo streamInfo,
                              String projectionPathsIdentifier,
                              boolean fromFileCollection,
                              SourceExecutor sourceExecutor) throws XQueryException
  {
    super(operatorIndex, displayName, baseUri, planNodeIndex);
    assert sourceExecutor != null;
    this.sourceExecutor = sourceExecutor;
    // The module's base URI takes precedence here over the baseUri argument that was handed to the
    // superclass.
    this.baseUri = operatorMainModule.getBaseURI();

    // Substitute all source expressions within sourceExpr with function calls that fetch
    // values from this operator at runtime. Turns 'doc("a.xml")/xxx' into 'nextSource1()/xxx'
    SourceSubstituteVisitor substituteVisitor = new SourceSubstituteVisitor(operatorMainModule,
                                                                            planPrepareContext,
                                                                            streamInfo);
    // The cast requires the substituted result to still be a FLWORExpr; the visitor replaces only
    // the source call or variable inside it, not the top expression.
    FLWORExpr rewrittenSource = (FLWORExpr) substituteVisitor.substitute(sourceExpr);
    
    // Save and remove all external variables from the static context
    VarDecl[] oldExternalVariables = new VarDecl[operatorMainModule.nrOfExternalVariables()];
    // The array is sized by nrOfExternalVariables, so the iterator is read exactly that many times
    // to take a copy before the module's list is cleared.
    Iterator i = operatorMainModule.getExternalVariables();
    for(int j = 0; j < oldExternalVariables.length; j++)
    {
      oldExternalVariables[j] = (VarDecl) i.next();
    }
    // While the non-streaming source is built, the module declares only the external variables
    // that the rewritten expression still references.
    operatorMainModule.removeExternalVariables();    

    // Add the external variables still referenced by the rewritten source
    i = substituteVisitor.externalVariables.iterator();
    while(i.hasNext())
    {
      // These are the external variables the visitor met and did not replace; a replaced variable
      // is now read through nextSourceN() instead.
      operatorMainModule.addVariable((VarDecl) i.next());
    }
    assert !i.hasNext();
    assert oldExternalVariables.length == 0 || oldExternalVariables[oldExternalVariables.length-1] != null;

    // The same evaluator compiles the non-streaming source and receives the adaptor function and,
    // for library modules, the namespace declaration.
    ExpressionEvaluator expressionEvaluator = planPrepareContext.getExpressionEvaluator();

    // Non-streaming source evaluating the rewritten source expression
    nonStreamingSource = new SaxonSourcePhysOpImpl(3,
                                                   expressionEvaluator,
                                                   operatorMainModule.getStaticContext(),
                                                   operatorMainModule,
                                                   planPrepareContext.getStaticContext(),
                                                   plan,
                                                   rewrittenSource,
                                                   fromFileCollection);

    // Map the source quantifier to a Saxon cardinality
    int cardinality = (sourceExecutor.getQuantifier() == 0) ? 16384 :
      (sourceExecutor.getQuantifier() == 1) ? 24576 :
      57344;

    // The function's local name is the one generated by replaceSourceExpression, so runtime calls
    // to that nextSourceN() resolve to this object.
    nonStreamingFunctionCall = new NonStreamingFunctionCall(new StructuredQName("",
                                                                                NativeUri,
                                                                                substituteVisitor.name),
                                                            cardinality,
                                                            projectionPathsIdentifier,
                                                            streamInfo.isDir());
    // Registers the adaptor under the generated name, so that evaluating the rewritten expression
    // iterates this function call.
    expressionEvaluator.getExtensionLibrary().addStreamingAdaptorFunction(substituteVisitor.name, nonStreamingFunctionCall);

    // Add the namespace
    String moduleUri = operatorMainModule.getModuleURI();
    String locationUri = operatorMainModule.getLocationURI();
    
    // Neither a module URI nor a location URI means the operator belongs to the main module, whose
    // static context takes the declaration directly.
    if(moduleUri == null && locationUri == null)
    {
      // A main module
      planPrepareContext.getStaticContext().getMainModule().addNamespace(NativeDeclaration);
    }
    else
    {
      expressionEvaluator.addNamespace(moduleUri, locationUri, NativeDeclaration);
    }
    
    // Put OLD external variables back into the module
    operatorMainModule.removeExternalVariables();
    // Puts back every original declaration in its original order, including the ones removed only
    // for the duration of the rewrite.
    for(int j = 0; j < oldExternalVariables.length; j++)
    {
      operatorMainModule.addVariable(oldExternalVariables[j]);
    }
  }

  /**
   * Starts one run of the operator: returns true when a streamed value is ready or there are no
   * sources, and false when the caller must read tuples through nextNonStreaming.
   */
  boolean executeSource(SExecutionContext sContext)
    throws XQueryException
  {
    // The per-operator context is created lazily on the first run and reused afterwards; each run
    // overwrites both of its fields.
    Context context = (Context) sContext.operatorContext[contextIndex];
    if(context == null)
    {
      context = new Context();
      sContext.operatorContext[contextIndex] = context;
    }

    // A fresh source iterator per run; any non-streaming state from the previous run is dropped.
    context.documents = sourceExecutor.execute(sContext);
    context.nonStreamingContext = null;
    // Rebinds the shared function call to this run's execution context, which also registers it
    // for closing.
    nonStreamingFunctionCall.setExecutionContext(sContext.shared.executionContext); 
    
    // Fetch the first source
    try
    {
      // Null is ok
      if(!context.documents.hasNext())
      {
        // With no sources, documents is cleared so that a later next() returns null straight away;
        // the result is still true because there is nothing to materialize.
        context.documents = null;
        sContext.shared.locationProvider = SExecutionPlan.NoLocation;
        return true;
      }
      
      Object sourceObject = context.documents.next();
      if(sourceObject == null)
      {
        // A null source object is rejected rather than treated as an empty document.
        throw new XQueryException();
      }

      // Success means convertSourceObject has already stored the streamed item in currentValue,
      // and next() serves it first.
      if(convertSourceObject(sContext, context, sourceObject))
      {
        return true;
      }
    
      // Not streamable: hand the first source and the remaining ones to the non-streaming source
      nonStreamingFunctionCall.sourceIterator = new OneCacheIterator(sourceObject, context.documents);
    
      // From here on, results come from the non-streaming operator, which pulls the first source
      // again through OneCacheIterator and then the remaining ones.
      context.nonStreamingContext = nonStreamingSource.execute(sContext.shared.executionPlanContext, null);
      sContext.shared.locationProvider = SExecutionPlan.NoLocation;
      // The materializing context, when present, is told that there is no document location in
      // non-streaming mode.
      if(sContext.shared.materializingContext != null)
      {
        sContext.shared.materializingContext.setLocationProvider(sContext.shared.locationProvider);
      }      
      return false;
    }
    catch(RuntimeException ex)
    {
      // Runtime failures from the executor's iterator or from conversion are turned into the
      // plan's exception type.
      throw sContext.plan.planExceptionFactory.createException(ex);
    }
  }
  
  /**
   * Returns the next tuple of the materialized source; after the last one it marks the stream at
   * its end and drops this run's iterator and context.
   */
  XTuple nextNonStreaming(SExecutionContext sContext)
    throws XQueryException
  {
    Context context = (Context) sContext.operatorContext[contextIndex];
    XTuple xtuple = nonStreamingSource.next(sContext.shared.executionPlanContext,
                                            context.nonStreamingContext);
    if(xtuple == null)
    {
      // No more results
      sContext.atEnd = true;
      context.documents = null;
      context.nonStreamingContext = null;
    }
    return xtuple;
  }

  /**
   * Serves the streamed value that executeSource or an earlier call prepared; otherwise it
   * advances to the next source document, which must be streamable.
   */
  public SValueRepresentation next(SExecutionContext sContext)
    throws XQueryException
  {
    // A current value is already available
    if(sContext.currentValue[refValueIndex] != null)
    {
      // The value stored by convertSourceObject is returned by the superclass before any new
      // document is opened.
      return super.next(sContext);
    }
    
    // If not, get the next value    
    Context context = (Context) sContext.operatorContext[contextIndex];
    try
    {
      // Null is ok
      if(context.documents == null
         || !context.documents.hasNext())
      {
        // Once the iterator is exhausted it is dropped, so later calls return null without
        // touching it.
        context.documents = null;
        return null;
      }
      
      Object sourceObject = context.documents.next();
      if(sourceObject == null)
      {
        throw new XQueryException();
      }
      
      if(!convertSourceObject(sContext, context, sourceObject))
      {
        // Only the first source may fall back to materialization; a later source value or non-StAX
        // source here raises an error.
        throw new XQueryException();
      }
      
      // Return the new value and clear it
      SValueRepresentation vr = sContext.currentValue[refValueIndex];
      // Clearing the slot makes the next call advance to the following document instead of
      // returning this one again.
      sContext.currentValue[refValueIndex] = null;
      return vr;
    }
    catch(RuntimeException ex)
    {
      throw sContext.plan.planExceptionFactory.createException(ex);
    }
  }

  /**
   * Tries to open a StAX reader for one source object and, on success, installs it as the current
   * streamed item; false means the object must be materialized.
   */
  protected boolean convertSourceObject(SExecutionContext sContext, Context context, Object sourceObject)
    throws XQueryException
  {
    assert sContext != null;
    assert context != null;
    assert sourceObject != null;
    
    Source source = null;
    XMLStreamReader xmlStreamReader = null;
    Reader reader = null;
    InputStream is = null;
    
    if(sourceObject instanceof Source)
    {
      source = (Source) sourceObject;
      if(source instanceof SAXSource)
      {
        // A SAXSource that only wraps an InputSource is
        // converted to a StreamSource, which can be read by StAX.
        SAXSource saxSource = (SAXSource) source;
        InputSource inputSource = saxSource.getInputSource();
        
        // Only a plain InputSource qualifies: one with an explicit encoding or a custom XMLReader
        // stays a SAXSource and goes through the StAX-source path below.
        if(inputSource != null && inputSource.getEncoding() == null && saxSource.getXMLReader() == null)
        {
          StreamSource streamSource = new StreamSource();
        
          streamSource.setPublicId(inputSource.getPublicId());
          streamSource.setSystemId(inputSource.getSystemId());
          streamSource.setInputStream(inputSource.getByteStream());
          streamSource.setReader(inputSource.getCharacterStream());
                
          source = streamSource;
        }
      }
      
      try
      {
        if(source instanceof StreamSource)
        {
          String systemId = null;
          XMLInputFactory xmlif = sContext.shared.executionContext.getXMLStreamingFactory();
          StreamSource streamSource = (StreamSource) source;
          // A Reader is preferred over an InputStream. When a StreamSource has neither, the
          // resolver is asked with its system ID and the module base URI, and the loop retries
          // with the returned StreamSource.
          while(xmlStreamReader == null)
          {
            systemId = streamSource.getSystemId();
            reader = streamSource.getReader();
            if(reader != null)
            {
              xmlStreamReader = xmlif.createXMLStreamReader(systemId, reader);
              continue;
            }
            is = streamSource.getInputStream();
            if(is != null)
            {
              xmlStreamReader = xmlif.createXMLStreamReader(systemId, is);
              continue;
            }
            
            // Try the resolver
            streamSource = (StreamSource) sContext.shared.executionContext.getPlatform().getURIResolver().resolve(systemId, baseUri);
          }
        }
        else
        {
          // Returns null when the Source does not wrap a StAX reader; that null makes this method
          // return false, so the source is materialized.
          xmlStreamReader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);

          // If we didn't get back a XMLStreamReader it's
          // not a StAX source
          // Event type should be START_DOCUMENT
          if (xmlStreamReader != null && xmlStreamReader.getEventType() != XMLStreamReader.START_DOCUMENT) {
            // A wrapped reader must still be positioned at START_DOCUMENT, because the streaming
            // reader starts from the beginning of the document.
            throw new XQueryException("STR0101");
          }
        }
      }
      catch(TransformerException ex)
      {
        throw sContext.plan.planExceptionFactory.createException(ex);
      }
      catch(XMLStreamException ex)
      {
        throw sContext.plan.planExceptionFactory.createException(ex);
      }
    }
    else if(sourceObject instanceof ValueRepresentation)
    {
      // Atomic or node values are never streamed; only the non-streaming path can expand them.
      sContext.shared.locationProvider = SExecutionPlan.NoLocation;
      return false;
    }
    // Any other type?
    else
    {
      throw new XQueryException();
    }
    
    if(xmlStreamReader == null)
    {
      // Reached for a Source with no StAX reader behind it.
      return false;
    }
    
    assert source != null && xmlStreamReader != null;
    
    // Prepare for streaming
    sContext.sourceResources.reset(xmlStreamReader, reader, is);
    sContext.shared.materializingContext.streamableSourceChanged();

    // Set up the location provider for the new source
    String systemId = source.getSystemId();
    // A non-empty system ID gives a location that carries only that ID; otherwise the reader's own
    // Location is used.
    if(systemId != null && systemId.length() != 0)
    {
      sContext.shared.locationProvider = sContext.shared.materializingContext.setLocationProvider(
        new Location2LocationProvider(new BaseLocationImpl(systemId)));
    }
    else
    {
      Location location = xmlStreamReader.getLocation();
      // Fall back to an empty location
      if(location == null)
      {
        // Guarantees a non-null Location, which the Location2LocationProvider constructor asserts.
        location = new BaseLocationImpl();
      }
      
      sContext.shared.locationProvider = sContext.shared.materializingContext.setLocationProvider(
        new Location2LocationProvider(location));
    }
    
    // Notify all source listeners
    for(int i = 0; i < sContext.plan.sourceListeners.length; i++)
    {
      // Every registered listener is notified after the resources and location provider are
      // switched, so each sees the new document's state.
      sContext.plan.sourceListeners[i].streamableSourceChanged(sContext);
    }

    // We have an active streaming source, put it in the ref variable
    XMLStreamReader2XQueryStreamReader sxpath = new XMLStreamReader2XQueryStreamReader(sContext, xmlStreamReader);
    // Wrapping the reader as an SItem in refValueIndex is what next() and the superclass later
    // hand downstream.
    sContext.currentValue[refValueIndex] = new SItem(sxpath);    
    return true;
  }

  /**
   * A Location carrying only a system ID: line, column and character offset are all -1, and the
   * public ID is null.
   */
  static final class BaseLocationImpl implements Location
  {
    public BaseLocationImpl()
    {
      this(null);
    }
    
    public BaseLocationImpl(String systemId)
    {
      this.systemId = systemId;
    }
    
    public int getCharacterOffset()
    {
      return -1;
    }

    public int getColumnNumber()
    {
      return -1;
    }

    public int getLineNumber()
    {
      return -1;
    }

    public String getPublicId()
    {
      return null;
    }

    public String getSystemId()
    {
      return systemId;
    }

    private final String systemId;
  }

  /**
   * This operator never asks for XML projection; projection for materialized sources is passed to
   * the function call as an identifier instead.
   */
  public boolean applyXmlProjection()
  {
    return false;
  }

  /**
   * Adapts one fixed StAX Location to the LocationProvider interface; the locationId argument is
   * ignored, so every lookup returns the same line, column and system ID.
   */
  static final class Location2LocationProvider implements LocationProvider
  {
    public Location2LocationProvider(Location location)
    {
      assert location != null;
      this.location = location;
    }

    public int getColumnNumber(long locationId)
    {
      return location.getColumnNumber();
    }
    
    public int getLineNumber(long locationId)
    {
      return location.getLineNumber();
    }
    
    public String getSystemId(long locationId)
    {
      return location.getSystemId();
    }
    
    private final Location location;
  }

  /** Returns a cached first object, followed by the objects of the delegate. */
  private static class OneCacheIterator implements Iterator
  {
    /**
     * The first object handed to the constructor; it is returned once and then cleared.
     */
    private Object first;
    private Iterator delegate;
    /**
     * A look-ahead slot filled by hasNext and emptied by next; calling next without a preceding
     * hasNext therefore returns null.
     */
    private Object next;

    OneCacheIterator(Object first, Iterator delegate)
    {
      this.first = first;
      this.delegate = delegate;
    }

    public boolean hasNext()
    {
      if(next == null)
      {
        if(first != null)
        {
          next = first;
          first = null;
        }
        else if(delegate != null)
        {
          if(delegate.hasNext())
          {
            // A null element from the delegate leaves the slot empty, and hasNext then reports the
            // end.
            next = delegate.next();
          }
          else
          {
            delegate = null;
          }
        }
      }
      return next != null;
    }

    public Object next()
    {
      Object next = this.next;
      this.next = null;
      return next;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Per-run state kept in the operator context slot: the source iterator, and the non-streaming
   * operator's context when the run materializes.
   */
  protected static class Context
  {
    private Iterator documents;
    private PhysicalOperatorContext nonStreamingContext;
  }

  /**
   * Owns the StAX reader, Reader and InputStream of the document being streamed; reset swaps in
   * the next document's set, and close releases the current one.
   */
  public static class SourceResources implements ClosableResource
  {    
    /**
     * Closes the reader, then the Reader, then the InputStream; each field is nulled even if its
     * close fails, and only the first failure is rethrown, wrapped in an XQueryException.
     */
    public void close() throws XQueryException
    {
      Exception e = null;
      
      if(xmlr != null)
      {
        try
        {
          xmlr.close();
        }
        catch(XMLStreamException ex)
        {
          // Keep the first exception
          if(e == null)
          {
            e = ex;
          }
        }
        finally
        {
          xmlr = null;
        }
      }   
    
      if(r != null)
      {
        try
        {
          r.close();
        }
        catch(IOException ex)
        {
          // Keep the first exception
          if(e == null)
          {
            e = ex;
          }
        }
        finally
        {
          r = null;
        }
      }
      
      if(is != null)
      {
        try
        {
          is.close();
        }
        catch(IOException ex)
        {
          // Keep the first exception
          if(e == null)
          {
            e = ex;
          }
        }
        finally
        {
          is = null;
        }
      }
    
      if(e != null)
      {
        throw new XQueryException(e);
      }
    }

    /**
     * Closes the held resources and replaces them as given.
     */
    public void reset(XMLStreamReader xmlr, Reader r, InputStream is) throws XQueryException
    {
      try
      {
        // The finally block installs the new resources even when closing the old ones throws, so
        // the new document's resources are still released by a later close.
        close();
      }
      finally
      {
        this.xmlr = xmlr;
        this.r = r;
        this.is = is;
      }
    }

    private XMLStreamReader xmlr = null;
    private Reader r = null;
    private InputStream is = null;    
  }

  /**
   * A change of source needs no work in this operator; it is the one that signals the change to
   * the listeners.
   */
  public void streamableSourceChanged(SExecutionContext sContext)
    throws XQueryException
  {
    // Nothing to do
  }

  public String getOperatorName()
  {
    return "SourceRefSPhysOpImpl";
  }

  /**
   * Logs the executor inside this operator's element, followed by the non-streaming operator that
   * handles materialized sources.
   */
  public void log(SPhysicalOperator.LoggerContext sContext) throws XQueryException
  {
    addCommonLoggingAttributes(sContext);
    sContext.beginOperator(getOperatorName());
    sourceExecutor.log(sContext);
    sContext.executionPlanSerializer.visit(nonStreamingSource);
    sContext.endOperator();
  }

  /*
  Saxon function call that returns the materialized values of the
  source objects that could not be streamed.
  */
  private static class NonStreamingFunctionCall extends com.ellefen.xquery.saxon.expr.FunctionCall implements ClosableResource
  {
    static final long serialVersionUID = -8170668027710612921L;
    
    /**
     * An empty argument array: the generated nextSourceN() function takes no parameters.
     */
    static final com.ellefen.xquery.saxon.expr.Expression[] Arguments = new com.ellefen.xquery.saxon.expr.Expression[] { };
    private final int cardinality;
    private final String projectionIdentifier;
    private final boolean fromFileCollection;
    private ExecutionContext executionContext;
    private Iterator sourceIterator;
    
    public NonStreamingFunctionCall(StructuredQName name, int cardinality, String projectionIdentifier, boolean fromFileCollection)
    {
      super.setFunctionName(name);
      super.setArguments(Arguments);
      this.cardinality = cardinality;
      this.projectionIdentifier = projectionIdentifier;
      this.fromFileCollection = fromFileCollection;
    }
    
    public int getIntrinsicDependencies()
    {
      return super.getIntrinsicDependencies() | 0x1000000;
    }
    
    /**
     * Registration happens only when the context changes, so repeated runs under the same
     * execution context add this resource once; close clears both the context and the source
     * iterator.
     */
    public void setExecutionContext(ExecutionContext context)
    {
      assert context != null;
      if(this.executionContext != context)
      {
        this.executionContext = context;
        context.addClosableResource(this);
      }
    }
    
    /**
     * Drains all source objects into a list before returning: no items gives an empty iterator,
     * one item a single-item iterator, and for example three items a SequenceExtent over all
     * three.
     */
    public SequenceIterator iterate(XPathContext arg0)
      throws XPathException
    {
      SequenceIterator source = new Iter();

      ArrayList values = new ArrayList();
      for(Item item = source.next(); item != null; item = source.next())
      {
        values.add(item);
      }

      // Simple values first      
      if(values.size() == 0)
      {
        return Value.asIterator(null);
      }
      else if(values.size() == 1)
      {
        return Value.asIterator((Item) values.get(0));
      }
      else
      {
        return new SequenceExtent(values).iterate();
      }      
    }

    /**
     * The cardinality value the constructor derived from the executor's quantifier.
     */
    protected int computeCardinality()
    {
      return cardinality;
    }

    /**
     * Every item is declared as a node of any kind.
     */
    public ItemType getItemType(TypeHierarchy arg0)
    {
      return AnyNodeTest.getInstance();
    }
    
    public void close()
      throws XQueryException
    {
      this.executionContext = null;
      this.sourceIterator = null;
    }
    
    protected void checkArguments(ExpressionVisitor visitor)
      throws XPathException
    {
      // Nothing       
    }     

    /**
     * Returning this makes every copy share the same source iterator and execution context.
     */
    public com.ellefen.xquery.saxon.expr.Expression copy()
    {
      return this;
    }

    /**
     * Returning the expression itself keeps it in place, so the sources are read only at run time
     * through iterate.
     */
    public com.ellefen.xquery.saxon.expr.Expression preEvaluate(ExpressionVisitor arg0)
      throws XPathException
    {
      return this;
    }

    /**
     * Flattens the source objects into items: a Source becomes one materialized document, a value
     * is expanded item by item through delegate, and an empty value is skipped.
     */
    class Iter implements SequenceIterator
    {
      private Item current = null;
      private int position = 0;
      private SequenceIterator delegate = null;
      
      public void close()
      {
      }

      public Item current()
      {
        return current;
      }

      public SequenceIterator getAnother()
        throws XPathException
      {
        // The sources can be read only once, so a second pass over the sequence raises an error.
        throw new XPathException(XQXMLMessage.Messages.getMessage("XQ0000"));
      }

      public int getProperties()
      {
        return 0;
      }

      public Item next()
        throws XPathException
      {
        if(delegate == null)
        {
          Object sourceObject = null;
          try
          {
            // Runtime failures of the executor's iterator are wrapped as XPathException, the only
            // checked exception next may throw.
            if(!sourceIterator.hasNext())
            {
              return null;
            }
            sourceObject = sourceIterator.next();
          }
          catch(RuntimeException ex)
          {
            throw new XPathException(ex);
          }
          
          if(sourceObject instanceof Source)
          {
            Source source = (Source) sourceObject;
            try
            {
              // Materialization applies the projection identifier and the file-collection flag
              // given to the constructor.
              current = SourceSequence.materializeSource(source,
                                                         executionContext,
                                                         projectionIdentifier,
                                                         fromFileCollection);
            }
            catch(XQueryException ex)
            {
              throw new XPathException(ex);
            }
          }
          else if(sourceObject instanceof ValueRepresentation)
          {
            ValueRepresentation values = (ValueRepresentation) sourceObject;
            
            // Just expand this sequence...
            delegate = Value.getIterator(values);
            current = delegate.next();
            
            if(current == null)
            {
              // Empty value: move on to the next source object
              delegate = null;
              // Skips the empty value by recursing to the next source object; a run of empty
              // values recurses once for each of them.
              return next();
            }
          }
          else
          {
            throw new XPathException(XQXMLMessage.Messages.getMessage("XQ0000"));
          }
        }
        else
        {
          current = delegate.next();
          if(current == null)
          {
            // Back to the main loop.
            delegate = null;
            // The value is exhausted, so reading resumes with the next source object.
            return next();
          }
        }
        
        // Only items actually returned are counted; skipped empty values do not move the position.
        position++;
        return current;
      }

      public int position()
      {
        return position;
      }
    }
  }

  /**
   * Replaces the single source expression described by streamInfo with a generated nextSourceN()
   * call, and records the external variables it leaves in place.
   */
  private static class SourceSubstituteVisitor extends SubstituteVisitor
  {
    public SourceSubstituteVisitor(ModuleStaticContext operatorMainModule,
                                   PlanPrepareContext planPrepareContext,
                                   StreamInfo streamInfo)
    {
      assert operatorMainModule != null;
      this.operatorMainModule = operatorMainModule;
      
      assert planPrepareContext != null;
      this.planPrepareContext = planPrepareContext;
      
      assert streamInfo != null;
      this.streamInfo = streamInfo;
    }
    
    public void visit(FunctionCall expr)
      throws XQueryException
    {
      // Fetch functions of the wrong kind for this stream (doc versus collection) are not replaced
      // and are visited as ordinary calls.
      switch(expr.getBuiltInFunction())
      {
      case BuiltInFunctions.FN_DOC:
        if(streamInfo.isDoc()
           || streamInfo.isDocByVar())
        {
          setSubstituteExpression(replaceSourceExpression(expr));
          return;
        }
        break;
      case BuiltInFunctions.FN_COLLECTION:
        if(streamInfo.isDir()
           || streamInfo.isDirByVar())
        {
          setSubstituteExpression(replaceSourceExpression(expr));
          return;
        }
        break;
      // -1 marks a call that is not a built-in function; it is replaced only for a native function
      // whose local name matches the stream name.
      case -1:
        // External Java function source
        if(streamInfo.isEJF()
           && expr.isNative())
        {
          if(streamInfo.getName().equals(expr.getName().getLocalPart()))
          {
            setSubstituteExpression(replaceSourceExpression(expr));
            return;
          }
        }
        break;
      }
      
      // HTTP calls not handled by the switch are replaced whatever streamInfo describes.
      if(expr.isHttp())
      {
        setSubstituteExpression(replaceSourceExpression(expr));
        return;
      }

      super.visit(expr);
    }

    public void visit(VarName expr)
      throws XQueryException
    {
      VarName varName = expr;
      VarDecl varDecl = varName.getVariableDeclaration();
      // Only a prolog-declared external variable whose local name matches the stream name is
      // replaced, and only for an external-variable stream.
      if(varDecl.isProlog())
      {
        if(varDecl.isExternal())
        {
          // Only the external variable source counts
          if(streamInfo.isExtVar())
          {
            if(streamInfo.getName().equals(varName.getName().getLocalPart()))
            {
              setSubstituteExpression(replaceSourceExpression(expr));
              return;
            }
          }
        }
      }

      // Unreplaced external variables are collected so that the constructor can keep them declared
      // while building the non-streaming source.
      if(varDecl.isExternal())
      {
        // Save the variable so we can re-add it later
        externalVariables.add(varDecl);
      }

      super.visit(expr);
    }

    /**
     * Declares a zero-argument function named nextSourceN whose type is the source's type with
     * occurrence exactly one, then returns a call to it; the assertions allow one replacement per
     * visitor.
     */
    private Expression replaceSourceExpression(Expression originalSource)
      throws XQueryException
    {
      assert sourceExpression == null;
      assert name == null;

      this.sourceExpression = originalSource;      
      XQType sourceType = sourceExpression.getXQType();
      assert sourceType != null;
      
      XQType exprType = (XQType) sourceType.clone();
      // Each call yields a single source item, so, for example, a source typed as zero-or-more
      // documents becomes exactly one document.
      exprType.setOccurrence(Quantifier.ONE);
      
      // Unique function name for this source
      this.name = "nextSource" + planPrepareContext.nextStreamingAdaptorSourceIx();
      QName name = new QName(NativePrefix,
                             this.name,
                             NativeUri);
      FunctionDecl exprFunc = new FunctionDecl(name, exprType.toSequenceType());
      
      // The generated name must not already be declared with zero arguments in this module.
      assert operatorMainModule.getFunction(name, 0).length == 0;
      operatorMainModule.addFunction(exprFunc);
      
      FunctionCall functionCall = FunctionDecl.createFunctionCall(operatorMainModule.getFunction(name, 0), null);
      // The call is bound to the Context class as its Java function, and the adaptor registered
      // under the same name serves it at run time.
      functionCall.setJavaFunction(SourceRefSPhysOpImpl.Context.class, null);
      functionCall.setXQType(exprType);
      return functionCall;
    }
    
    private final ModuleStaticContext operatorMainModule;
    private final PlanPrepareContext planPrepareContext;
    private final StreamInfo streamInfo;
    /**
     * Public fields read by the constructor after substitution: the replaced expression, the
     * generated function name, and the external variables that were kept.
     */
    public Expression sourceExpression;
    public String name;
    public Set externalVariables = new HashSet();
  }
}
