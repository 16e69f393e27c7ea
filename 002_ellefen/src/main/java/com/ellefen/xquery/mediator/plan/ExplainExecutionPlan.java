/*
 * Wraps the main execution plan so that running a query yields a description of that plan instead
 * of its results. installExplain replaces the context's main plan with this wrapper, and every
 * variable lookup or binding is forwarded to the wrapped plan. Executing it returns an iterator
 * holding one item. ExplainPlanVisitor walks the plan and writes events into a tree builder.
 * Unless the options ask for XML, the built tree is then passed through a bundled XQuery that
 * turns it into XHTML.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ReceivingContentHandler;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.query.DynamicQueryContext;
import com.ellefen.xquery.saxon.query.StaticQueryContext;
import com.ellefen.xquery.saxon.query.XQueryExpression;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ExplainExecutionPlan extends ExecutionPlanImpl {

  public static final String OPTION_FORMAT = "format";
  public static final String VALUE_FORMAT_XML = "xml";
  public static final String VALUE_FORMAT_XHTML = "xhtml";
  public static final String VALUE_FORMAT_HTML = "html";
  public static final String OPTION_RESOURCE_LOCATION = "resourceLocation";
  public static final String VALUE_RESOURCE_LOCATION_DEFAULT = "http://resources.example/planExplain3";
  public static final String XQUERY_RESOURCE_LOCATION = "/com/ellefen/xquery/mediator/plan/plan.xquery";
  
  /**
   * Shared converter that turns the explain item into a stream reader in getAsXQueryStreamReader.
   */
  static final Converter XQRSConverter = ItemConverterFactory.getInstance().getXQueryStreamReaderConverter();
  
  /**
   * The wrapper keeps the previous main plan as its delegate, so the context must already hold a
   * plan under the main key; the constructor asserts that it is non-null.
   */
  public static void installExplain(PlanPrepareContext context) {
    assert context != null;
    context.addPlan(":main:", new ExplainExecutionPlan(context.getPlan(":main:"), context.getConnection(), context.getExplainOptions()));
  }
  
  public PlanIterator executeQuery(ExecutionContext context) throws XQueryException {
    return new ExplainPlanIterator(context);
  }
  
  /**
   * Variable indexes, maps, order and bindings all come from the wrapped plan, so values bound
   * through this wrapper reach the plan being explained.
   */
  public int getIndexForVariable(String var) {
    return delegate.getIndexForVariable(var);
  }
  
  protected Map getVariableToIndexMap() {
    return delegate.getVariableToIndexMap();
  }
  
  protected Map getVariableReferenceCount() {
    return delegate.getVariableReferenceCount();
  }
  
  protected List getVariableOrder() {
    return delegate.getVariableOrder();
  }

  public void bindGlobalVariable(String var, Sequence value) {
    delegate.bindGlobalVariable(var, value);
  }
  
  public void clearExternalVariableBindings() {
    delegate.clearExternalVariableBindings();
  }

  PhysicalOperator getRoot() {
    return delegate.getRoot();
  }

  public void close() throws XQueryException {
  }

  /**
   * Builds output properties that match the format getExplainResult produces. The format key is
   * also matched ignoring case, so an entry under "Format" replaces the default that getProperty's
   * exact-case lookup missed. Any value other than xml, including html, gets the XHTML settings
   * here without being checked.
   */
  public static Properties getSerializationProperties(Properties options) {
    Properties props = new Properties();
    String format = options.getProperty(OPTION_FORMAT, VALUE_FORMAT_XHTML);
    for (Iterator it = options.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      if (((String)e.getKey()).equalsIgnoreCase(OPTION_FORMAT)) format = (String)e.getValue();
    }
    if (format.equalsIgnoreCase(VALUE_FORMAT_XML)) {
      props.put("method", "xml");
      props.put("indent", "yes");
      props.put("omit-xml-declaration", "no");
      // Each element that carries text becomes a CDATA entry ending in a semicolon, written as
      // {uri}local when it has a namespace URI and as local alone otherwise; e.g. URI u and local
      // name n give "{u}n;".
      QName[] elementsWithCDATAs = ExplainPlanVisitor.getElementsWithTextContent();
      String cdatas = "";
      for (int i = 0; i < elementsWithCDATAs.length; i++) {
	String uri = elementsWithCDATAs[i].getNamespaceURI();
	if (uri != null) {
	  cdatas = cdatas + "{"+uri+"}" + elementsWithCDATAs[i].getLocalPart() + ";";
	} else {
	  cdatas = cdatas + elementsWithCDATAs[i].getLocalPart() + ";";
	}
      }
      props.put("cdata-section-elements", cdatas);
    } else {
      props.put("method", "xhtml");
      props.put("indent", "no");
    }
    return props;
  }
  
  /**
   * Yields the explanation as a single item: the first next() builds it and returns true, and
   * every later call returns false.
   */
  private class ExplainPlanIterator implements PlanIterator {

    public ExplainPlanIterator(ExecutionContext executionContext) {
      assert executionContext != null;
      this.executionContext = executionContext;
    }

    public void close() throws XQueryException {
      // Clearing beforeFirst makes next() return false after close, and dropping the item makes
      // getItem return null.
      beforeFirst = false; item = null;
    }

    /**
     * Builds a fresh explanation on each call, independent of next() and of the cached item.
     */
    public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
      Item item = explain();
      return (XQueryStreamReader)XQRSConverter.convert(executionContext.getDefaultObjectModelFactory(), item);
    }

    public int getBuiltInAtomicType() throws XQueryException {
      // The item is a node, so there is no built-in atomic type to report.
      return Integer.MIN_VALUE;
    }

    public Object getItem(Converter converter) throws XQueryException {
      // Before next() or after close there is no item, and null is returned without calling the
      // converter.
      if (item == null) return null;
      return converter.convert(executionContext.getDefaultObjectModelFactory(), item);
    }

    public int getItemKind() throws XQueryException {
      // Same kind code that ExtractorPlanIterator assigns to START_DOCUMENT events.
      return 1;
    }

    public Object getName() throws XQueryException {
      return null;
    }

    public boolean next() throws XQueryException {
      if (beforeFirst) {
	item = explain();
	beforeFirst = false; 
	return true;
      }
      return false;
    }

    /**
     * The builder and the content handler share one pipeline configuration built from the
     * evaluator's configuration and controller. The handler forwards the visitor's SAX events into
     * the builder, whose current root is the finished plan tree.
     */
    private Item explain() throws XQueryException {
      ExpressionEvaluator expressionEvaluator = executionContext.getExpressionEvaluator();
      Builder builder = expressionEvaluator.getController().makeBuilder();
      PipelineConfiguration pipe = new PipelineConfiguration();
      pipe.setConfiguration(expressionEvaluator.getConfiguration());
      pipe.setController(expressionEvaluator.getController());
      builder.setPipelineConfiguration(pipe);
      ReceivingContentHandler handler = new ReceivingContentHandler();
      handler.setPipelineConfiguration(pipe);
      handler.setReceiver(builder);
      ExplainPlanVisitor planVisitor = new ExplainPlanVisitor(
	  handler, handler, executionContext, delegate, conn);
      // The visitor is given this wrapper, while the delegate and the connection are passed to it
      // separately.
      planVisitor.explain(ExplainExecutionPlan.this);
      return getExplainResult(builder.getCurrentRoot());
    }

    /**
     * Keys and values are compared ignoring case. A key other than format or resourceLocation, or
     * a format other than xml, xhtml or html, throws the exception built by MediatorMessage before
     * any transformation. E.g. {FORMAT=Html} gives code 1 and the XHTML path with the default
     * resource location, while {format=xml} gives code 0 and returns the built tree unchanged.
     */
    private Item getExplainResult(Item item) throws XQueryException {
      int format;
      String resourceLocation;
      // parse options
      resourceLocation = VALUE_RESOURCE_LOCATION_DEFAULT;
      format = 1; // default XHTML format
      Iterator opt = explainOptions.entrySet().iterator();
      while (opt.hasNext()) {
	Map.Entry e = (Map.Entry)opt.next();
	if (((String)e.getKey()).equalsIgnoreCase(OPTION_FORMAT)) {
	  String value =  (String)e.getValue();
	  if (value.equalsIgnoreCase(VALUE_FORMAT_XML)) {
	    format = 0;
	  } else if (value.equalsIgnoreCase(VALUE_FORMAT_XHTML)) {
	    format = 1;
	  } else if (value.equalsIgnoreCase(VALUE_FORMAT_HTML)) {
	    format = 1;
	  } else {
	    throw MediatorMessage.createException("ME0053", new Object[] {value});
	  }
	} else if (((String)e.getKey()).equalsIgnoreCase(OPTION_RESOURCE_LOCATION)) {
	  resourceLocation = (String)e.getValue();
	} else {
	  throw MediatorMessage.createException("ME0052", new Object[] {e.getKey()});
	}	        
      }
      if (format == 0) { // XML
	return item;
      }
      return explainAsXHTML(item, resourceLocation);
    }

    /**
     * Runs the bundled plan.xquery over the plan tree. The tree is serialized to an XML string and
     * passed in as the planExplainDoc parameter, resourceLocation is passed as a second parameter,
     * and the single item the query evaluates to is returned.
     */
    private Item explainAsXHTML(Item item, String resourceLocation) throws XQueryException {
      try {
	Configuration config = executionContext.getExpressionEvaluator().getConfiguration();
	// compile plan xquery
	StaticQueryContext staticContext = new StaticQueryContext(config);
	// The class used to find the query resource is loaded once and cached in the static field, but
	// the query itself is read and compiled again on every call.
	InputStream in = (explainPlanClass != null ? explainPlanClass : (
		explainPlanClass = loadClass("com.ellefen.xquery.mediator.plan.ExplainExecutionPlan"))).getResourceAsStream(XQUERY_RESOURCE_LOCATION);
	XQueryExpression expr;
	try {
	  expr = staticContext.compileQuery(in, null);
	} finally {
	  // The stream is closed even when compilation fails; an IOException from reading or closing
	  // is rethrown as a mediator exception below.
	  if (in != null) in.close();
	}
	// set query parameters
	DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
	dynamicContext.setParameter("resourceLocation", resourceLocation);
	NodeInfo info = (NodeInfo)item;
	Properties props = new Properties();
	props.setProperty("method", "xml");
	StringWriter w = new StringWriter();
	info.copy(
	    info.getConfiguration().getSerializerFactory().getReceiver(
		new StreamResult(w), config.makePipelineConfiguration(), props),
		2, true, 0);
	dynamicContext.setParameter("planExplainDoc", new StreamSource(new StringReader(w.toString())));
	return (Item)expr.evaluateSingle(dynamicContext);
      } catch (IOException ioe) {
	throw MediatorMessage.createException(ioe);
      }
    }
    
    private boolean beforeFirst = true;
    private Item item;
    private final ExecutionContext executionContext; 

  }

  /**
   * Private, so instances come only from installExplain. The fixed name passed to the superclass
   * identifies this plan.
   */
  private ExplainExecutionPlan(ExecutionPlanImpl delegate, MediatorConnection conn, Properties explainOptions) {
    super("#explain#");
    assert delegate != null;
    assert conn != null;
    this.delegate = delegate;
    this.conn = conn;
    this.explainOptions = explainOptions;
  }
  
  private final ExecutionPlanImpl delegate;
  private final MediatorConnection conn;
  private final Properties explainOptions;
  /**
   * Set lazily by explainAsXHTML on first use.
   */
  static Class explainPlanClass;
  /**
   * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
   * cause, so callers need not handle a checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
