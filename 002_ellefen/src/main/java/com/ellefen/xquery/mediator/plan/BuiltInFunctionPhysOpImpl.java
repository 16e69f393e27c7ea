/*
 * Physical plan operators for built-in functions that reach outside the query: HTTP requests,
 * serializing a sequence to a string, to base64 bytes or to a URL, and deferred writes of a node
 * to a URI. The abstract base keeps each call's arguments as parallel arrays of variable slots,
 * constant values, declared types and source locations. Its getArgumentAs helpers use the constant
 * when one is present and otherwise read the current variable from the plan context, checking the
 * item count against the declared type. Each operator gets a fresh one-flag context from execute,
 * and its next does its work only on the first call, then returns null. Failures in the
 * serializing operators are rewrapped by handleError with the function name and call location;
 * fn:put only queues a PutEntry, which the static putEntry, putToUrl and putToResult methods later
 * resolve and write.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.URIResolverImpl;
import com.ellefen.xquery.UpdatingURIResolverImpl;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.MediatorUtil;
import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XQueryStreamReaderSequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.pull.UnconstructedParent;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/** Implementation of Built-in Function PhysicalOperator. */
public abstract class BuiltInFunctionPhysOpImpl extends PhysicalOperatorImpl
{
  /**
   * Per-execution state used by every operator here: next checks and sets atEnd, so one execution
   * does its work at most once.
   */
  private static class FunctionOperatorContext implements PhysicalOperatorContext
  {
    boolean atEnd = false;
  }

  /**
   * Position of the whole call; handleError and queued put entries attach it to the errors they
   * raise.
   */
  protected final ExpressionLocation location;
  /**
   * Per argument, the slot of the plan variable holding its value. Slots added by
   * ensureIndexArguments hold -1 and are never read, because the matching argumentValues entry is
   * then non-null.
   */
  protected final int[] argumentIndices;
  /**
   * Per argument, a constant value; a non-null entry takes precedence over argumentIndices in
   * every getArgumentAs helper.
   */
  protected final Value[] argumentValues;
  /**
   * Declared argument types, read by checkQuantifier and by the assertion in
   * getArgumentAsXQueryStreamReader.
   */
  protected final XQType[] argumentTypes;
  /**
   * Per-argument source locations; checkQuantifier indexes this array with the argument number, so
   * it must cover every argument that is checked.
   */
  protected final MappedExpressionLocation[] argumentLoc;
  
  /**
   * Plan-explain labels set by setPlanExplainInformation and only handed back by the getters;
   * letVarName may stay null, while the other three are asserted non-null.
   */
  private String letVarName;
  private String targetVarName;
  private String[] argumentsForExplain;
  private String[] externalVariablesForExplain;
  
  /**
   * Adds to usedVariables the local name of each argument that is a bare variable reference, so
   * the planner knows which variables the call reads; arguments that are other expressions add
   * nothing. Only serialize, serialize-to-base64, serialize-to-url and fn:put calls are handled.
   * Any other function trips the assertion in the default branch or, with assertions off, adds
   * nothing. A variable passed twice is added twice, which a Set absorbs but a List keeps.
   */
  public static void processUsedVariables (final FunctionCall functionCall, final Collection usedVariables)
  {
    assert functionCall != null;
    assert usedVariables != null;
    Expression arg;
    
    // expression kind 71 is a variable reference
    switch (functionCall.getBuiltInFunction ()) {
      case BuiltInFunctions.ELLEFEN_SERIALIZE:
      case BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64:
        // Both serialize variants take the options string at index 1 and the sequence at index 0,
        // so both indexes are inspected.
        arg = functionCall.getArguments ().get (1);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());

        arg = functionCall.getArguments ().get (0);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());
        break;

      // serialize-to-url has three arguments, so index 1 (link), index 2 (options) and index 0
      // (sequence) are all inspected.
      case BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL:
        arg = functionCall.getArguments ().get (1);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());

        arg = functionCall.getArguments ().get (2);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());

        arg = functionCall.getArguments ().get (0);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());
        break;

      // fn:put takes the node at index 0 and the target URI at index 1, matching
      // FnPutArgumentTypes.
      case BuiltInFunctions.FN_PUT:
        arg = functionCall.getArguments ().get (1);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());

        arg = functionCall.getArguments ().get (0);
        if (arg.getExpressionKind () == Expression.VAR_NAME)
          usedVariables.add (((VarName) arg).getName ().getLocalPart ());
        break;
      default:
        assert false;
    }
  }
  
  /**
   * mode is passed on to PhysicalOperatorImpl together with a fixed 1. The assertion accepts
   * either types with no index and value arrays, or three arrays of equal length. All arrays are
   * stored by reference, so later changes made by the caller show through.
   */
  protected BuiltInFunctionPhysOpImpl (int mode, ExpressionLocation location, XQType[] argumentTypes,  MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues)
  {
    super (mode, 1);
    
    assert location != null;
    this.location = location;
    assert ((argumentTypes != null && argumentIndices == null && argumentValues == null)
           || (argumentTypes.length == argumentIndices.length && argumentTypes.length == argumentValues.length));
    this.argumentTypes = argumentTypes;
    this.argumentLoc = argumentLoc;
    this.argumentIndices = argumentIndices;
    this.argumentValues = argumentValues;
  }
  
  public abstract String getName ();
  public abstract boolean isStreaming ();

  /**
   * Counts arguments by the index array, giving 0 when the operator was built without one.
   */
  public final int nrOfArgument ()
  {
    return argumentIndices == null ? 0 : argumentIndices.length;
  }
  
  public final int getArgumentIndex (int arg)
  {
    return argumentIndices[arg];
  }

  public final Value getArgumentValue (int arg)
  {
    return argumentValues[arg];
  }
  
  /**
   * Stores labels used only when the plan is explained; the arrays are kept by reference.
   */
  public final void setPlanExplainInformation (String letVarName, String targetVarName, String[] argumentsForExplain, String[] externalVariablesForExplain)
  {
    this.letVarName = letVarName;
    assert targetVarName != null;
    this.targetVarName = targetVarName;
    assert argumentsForExplain != null;
    this.argumentsForExplain = argumentsForExplain;
    assert externalVariablesForExplain != null;
    this.externalVariablesForExplain = externalVariablesForExplain;
  }
  public final String getLetVarName ()
  {
    return letVarName;
  }
  public final String getTargetVarName ()
  {
    return targetVarName;
  }
  public final String getArgumentForExplain (int arg)
  {
    return argumentsForExplain[arg];
  }
  public final String[] getExternalVariablesForExplain ()
  {
    return externalVariablesForExplain;
  }
  
  /**
   * Double dispatch: the compiler picks the visitor's overload for BuiltInFunctionPhysOpImpl, so a
   * subclass is visited through that one method unless it overrides accept.
   */
  public void accept (ExecutionPlanVisitor visitor) throws XQueryException
  {
    visitor.visit (this);
  }

  /**
   * The previous context is ignored; each execution gets a new FunctionOperatorContext with atEnd
   * false, which lets next do its work again when the plan is re-executed.
   */
  public PhysicalOperatorContext execute (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext old)
                                          throws XQueryException
  {
    return new FunctionOperatorContext ();
  }

  /**
   * Returns the argument's constant if one was given, else the value of the current variable in
   * the indexed slot, after checking its item count against the declared type. For example, with
   * argumentValues[1] null and argumentIndices[1] equal to 4, the value comes from current
   * variable 4 of the plan context.
   */
  protected Value getArgumentAsValue (int arg, ExecutionPlanContext executionPlanContext)
    throws XQueryException
  {
    assert arg >= 0 && argumentIndices != null && arg < argumentIndices.length;
    assert executionPlanContext != null;
    Value val = argumentValues[arg] != null ? argumentValues[arg]
        : executionPlanContext.getCurrentVariable (argumentIndices[arg]).getValue();
    checkQuantifier (arg, val);
    return val;
  }

  /**
   * Same lookup and count check as getArgumentAsValue, then narrows the value with asItem; the
   * http operators cast the result to NodeInfo for their header argument.
   */
  protected Item getArgumentAsItem (int arg, ExecutionPlanContext executionPlanContext)
                           throws XQueryException
  {
    assert arg >= 0 && argumentIndices != null && arg < argumentIndices.length;
    assert executionPlanContext != null;
    Value val = argumentValues[arg] != null ? argumentValues[arg]
        : executionPlanContext.getCurrentVariable (argumentIndices[arg]).getValue();
    checkQuantifier (arg, val);
    return val.asItem ();
  }
  
  /**
   * Same lookup and count check, then returns the string value of the first item of the value.
   */
  protected String getArgumentAsString (int arg, ExecutionPlanContext executionPlanContext)
                           throws XQueryException
  {
    assert arg >= 0 && argumentIndices != null && arg < argumentIndices.length;
    assert executionPlanContext != null;
    Value val = argumentValues[arg] != null ? argumentValues[arg]
        : executionPlanContext.getCurrentVariable (argumentIndices[arg]).getValue();
    checkQuantifier (arg, val);
    return val.itemAt (0).getStringValue();
  }
  
  /**
   * Streams an argument whose declared type allows any number of items, as the assertion requires,
   * so no count check is made. A constant is wrapped in a SaxonToXQueryStreamReader; otherwise the
   * current variable supplies its own stream reader, so serialization can read the sequence
   * without building it first.
   */
  protected XQueryStreamReader getArgumentAsXQueryStreamReader (int arg, ExecutionPlanContext executionPlanContext)
                           throws XQueryException
  {
    assert arg >= 0 && argumentIndices != null && arg < argumentIndices.length;
    assert executionPlanContext != null;
    assert argumentTypes[arg].quantifier () == Quantifier.ZERO_OR_MORE;
    
    if (argumentValues[arg] != null)
      return new SaxonToXQueryStreamReader (argumentValues[arg]);
    
    return executionPlanContext.getCurrentVariable (argumentIndices[arg]).getStreamReader();
  }
  
  /**
   * Checks an argument's item count against the quantifier code of its declared type, using the
   * codes as they stand: code 3 skips every check. Otherwise zero items with code 0 or 2 raises
   * the zero-quantifier error, a type whose isEmpty is true raises the one-or-more error, and more
   * than one item with code 0 or 1 raises the more-than-one error. Each error carries the display
   * type and the argument's location. For example, two items against code 1 with a non-empty type
   * pass the first two tests and fail the third.
   */
  private void checkQuantifier (int arg, Value arguments)  throws XQueryException
  {
    assert arguments != null;
    int quantifier = argumentTypes[arg].quantifier ();
    if (quantifier != 3)
    {
      int nrOfItem = arguments.getLength ();
      if (nrOfItem == 0 && (quantifier == 0 || quantifier == 2))
        throw MediatorMessage.createZeroQuantifierException (argumentTypes[arg].toDisplayType ().toString (), argumentLoc[arg]);
      else if (argumentTypes[arg].isEmpty ())
        throw MediatorMessage.createOneOrMoreQuantifierException (argumentTypes[arg].toDisplayType ().toString (), argumentLoc[arg]);
      else if (nrOfItem > 1 && (quantifier == 0 || quantifier == 1))
        throw MediatorMessage.createMoreThanOneQuantifierException (argumentTypes[arg].toDisplayType ().toString (), argumentLoc[arg]);
    }
  }

  /**
   * Pads the variable-slot array to nrArguments, copying the old entries and filling new ones with
   * -1; an array that is already long enough is returned unchanged. For example, null with 2 gives
   * {-1, -1}, and {5} with 2 gives {5, -1}.
   */
  private static int[] ensureIndexArguments (int[] indexArguments, int nrArguments)
  {
    if (indexArguments == null || indexArguments.length < nrArguments)
    {
      int newIndexArguments[] = indexArguments;
      int oldLength = newIndexArguments == null ? 0 : newIndexArguments.length;
      indexArguments = new int[nrArguments];
      if (newIndexArguments != null)
        System.arraycopy (newIndexArguments, 0, indexArguments, 0, oldLength);
      for (int i = oldLength; i < nrArguments; ++i)
        indexArguments[i] = -1;
    }
    return indexArguments;
  }

  /**
   * Pads the constant array the same way but fills new entries with the empty sequence, so an
   * omitted trailing argument reads as empty instead of from slot -1. For example, {v} with 2
   * gives {v, empty}, and argument 1 then resolves to the empty sequence.
   */
  private static Value[] ensureValueArguments (Value[] valueArguments, int nrArguments)
  {
    if (valueArguments == null || valueArguments.length < nrArguments)
    {
      Value newValueArguments[] = valueArguments;
      int oldLength = newValueArguments == null ? 0 : newValueArguments.length;
      valueArguments = new Value[nrArguments];
      if (newValueArguments != null)
        System.arraycopy (newValueArguments, 0, valueArguments, 0, oldLength);
      for (int i = oldLength; i < nrArguments; ++i)
        valueArguments[i] = EmptySequence.getInstance ();
    }
    return valueArguments;
  }
  
  /**
   * Turns any failure into an XQueryException located at this call. An XQueryException whose error
   * code has local part XPTY0004 is returned untouched, so type errors keep their own code.
   * Otherwise the raw message, or the Throwable's message, is set into message ME0510 with the
   * function name, prefixed with the original error code when there is one, and raised as ME0100
   * with the original as cause.
   */
  protected XQueryException handleError (Throwable t)
  {
    XQueryException xqe = t instanceof XQueryException ? (XQueryException) t : null;
    if (xqe != null && xqe.getXQueryErrorCode () != null && StringUtility.equals ("XPTY0004", xqe.getXQueryErrorCode ().getLocalPart ()))
      return xqe;

    String msg = xqe != null ? xqe.getRawMessage () : t.getMessage ();
    // getName comes from the subclass, so the text names the function that failed, for example
    // "ellefen:serialize()".
    msg = MediatorMessage.Messages.getMessageWithoutPrefix ("ME0510", new String[]{getName()+"()", msg});
    // For example, a code whose text is X turns the message into "[X]" followed by the ME0510
    // text.
    if (xqe != null && xqe.getXQueryErrorCode () != null)
    {
      StringBuffer buf = new StringBuffer ();
      buf.append ('[');
      buf.append (xqe.getXQueryErrorCode ().toString ());
      buf.append (']');
      buf.append (msg);
      msg = buf.toString ();
    }

    return new XQueryException ("ME0100", MediatorMessage.Messages, msg, t, location.lineNumber, location.columnNumber, location.locationUri);
  }
  
  /**
   * Argument types for http-trace: the href string and an optional header node; options, head, get
   * and delete use the same two-argument shape.
   */
  private static final XQType[] HTTPTraceArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-trace. Trailing arguments the plan did not supply are padded, so an
   * absent header node reads as the empty sequence.
   */
  public static class HTTPTrace extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    /**
     * Created once per operator and reused by every execution; next reads its isUrlUpdated and
     * isStreaming state right after the request.
     */
    private HTTPClient httpClient;

    /**
     * isReferencedOnce is passed on to every result sequence this operator builds.
     */
    public HTTPTrace (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPTraceArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPTraceArgumentTypes.length), ensureValueArguments (argumentValues, HTTPTraceArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-trace";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * Sends the request only on the first call; atEnd is set before the arguments are read, so a
     * failure also ends the operator. The response reader is wrapped in an
     * XQueryStreamReaderSequence. When the client streams, the tuple holds that sequence directly;
     * otherwise getValue materializes the response into a plain Sequence first.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      // Whatever asItem returns for the header argument is cast to NodeInfo, so a bound value must
      // be a node.
      NodeInfo headers = (NodeInfo)getArgumentAsItem (1, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.trace (href, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  /**
   * Argument types for http-put: href string, optional payload node and optional header node, in
   * that order; http-post uses the same layout.
   */
  private static final XQType[] HTTPPutArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-put, with the same single-call, padding and wrapping rules as
   * HTTPTrace, plus a payload between href and headers.
   */
  public static class HTTPPut extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPPut (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPPutArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPPutArgumentTypes.length), ensureValueArguments (argumentValues, HTTPPutArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 3;
      assert this.argumentValues != null && this.argumentValues.length == 3;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-put";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * The payload goes to the client as a plain Item with no cast, unlike the headers, which must
     * be a NodeInfo.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      Item payload = getArgumentAsItem (1, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (2, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.put (href, payload, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  
  private static final XQType[] HTTPPostArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-post; identical to HTTPPut except for the client method called.
   */
  public static class HTTPPost extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPPost (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPPostArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPPostArgumentTypes.length), ensureValueArguments (argumentValues, HTTPPostArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 3;
      assert this.argumentValues != null && this.argumentValues.length == 3;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-post";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * All three arguments are read in order (href, payload, headers) before the client is called,
     * so a count error stops the call before any request is sent.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      Item payload = getArgumentAsItem (1, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (2, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.post (href, payload, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  private static final XQType[] HTTPOptionsArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-options, following the two-argument HTTPTrace pattern.
   */
  public static class HTTPOptions extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPOptions (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPOptionsArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPOptionsArgumentTypes.length), ensureValueArguments (argumentValues, HTTPOptionsArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-options";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * The request goes out on the first call of an execution; later calls return null without
     * contacting the server.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (1, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.options (href, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  private static final XQType[] HTTPHeadArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-head, following the two-argument HTTPTrace pattern.
   */
  public static class HTTPHead extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPHead (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPHeadArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPHeadArgumentTypes.length), ensureValueArguments (argumentValues, HTTPHeadArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-head";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * Only the client method differs from the other two-argument operators; the wrapping of the
     * response is the same.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (1, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.head (href, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  private static final XQType[] HTTPGetArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-get, following the two-argument HTTPTrace pattern.
   */
  public static class HTTPGet extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPGet (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPGetArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPGetArgumentTypes.length), ensureValueArguments (argumentValues, HTTPGetArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-get";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * On a non-streaming client, getValue reads the whole response before the tuple is returned.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (1, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.get (href, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  private static final XQType[] HTTPDeleteArgumentTypes = new XQType[]{XQType.string, XQType.nodeQM};
  
  /**
   * Operator for ellefen:http-delete, following the two-argument HTTPTrace pattern.
   */
  public static class HTTPDelete extends BuiltInFunctionPhysOpImpl
  {
    private final boolean isReferencedOnce;
    private HTTPClient httpClient;

    public HTTPDelete (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues, boolean isReferencedOnce)
    {
      super (0, location, HTTPDeleteArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, HTTPDeleteArgumentTypes.length), ensureValueArguments (argumentValues, HTTPDeleteArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      this.isReferencedOnce = isReferencedOnce;
      this.httpClient = new HTTPClient (true);
    }
    
    public String getName ()
    {
      return "ellefen:http-delete";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * Same single-call flow as HTTPGet, with the delete method of the client.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (0, executionPlanContext);
      NodeInfo headers = (NodeInfo)getArgumentAsItem (1, executionPlanContext);
      XMLStreamReaderToXQueryStreamReader r = httpClient.delete (href, headers, executionPlanContext.getExecutionContext ());
      XQueryStreamReaderSequence xqStream = new XQueryStreamReaderSequence (r, isReferencedOnce, httpClient.isUrlUpdated);
      
      if (httpClient.isStreaming ())
        return new XTuple (xqStream, this);
      else    
        return new XTuple (new Sequence (xqStream.getValue(), isReferencedOnce), this);
    }
  }
  
  /**
   * Argument types for fn:put: the node first and the target URI string second, the reverse of the
   * href-first order of the http functions.
   */
  private static final XQType[] FnPutArgumentTypes = new XQType[]{XQType.node, XQType.string};
  
  /**
   * Operator for fn:put. It writes nothing itself; it queues a PutEntry on the execution context,
   * which putEntry later turns into an actual write.
   */
  public static class FnPut extends BuiltInFunctionPhysOpImpl
  {
    /**
     * Unlike the http operators, the argument arrays are not padded, so the caller must supply
     * both entries, as the assertions require.
     */
    protected FnPut (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues)
    {
      super (1, location, FnPutArgumentTypes, argumentLoc, argumentIndices, argumentValues);
      assert argumentIndices != null && argumentIndices.length == 2;
      assert argumentValues != null && argumentValues.length == 2;
    }

    public String getName ()
    {
      return "fn:put";
    }
    
    public boolean isStreaming ()
    {
      return false;
    }
    
    /**
     * Reads the href before the node, forces a node still waiting for its parent to be built, and
     * appends a PutEntry holding the node, URI and call location to the put list. Returns null
     * even on the first call, so the call adds no tuple; the flag only keeps one execution from
     * queueing twice.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
      if (functionContext.atEnd)
        return null;
      functionContext.atEnd = true;
      
      String href = getArgumentAsString (1, executionPlanContext);
      Item arg1 = getArgumentAsItem (0, executionPlanContext);

      // fix up the parent of root.
      if (arg1 instanceof UnconstructedParent)
        ((UnconstructedParent) arg1).iterateAxis ((byte) 12); // constructs the node
      // The call location travels with the entry so putEntry can report FOUP0001 and FOUP0002 at
      // this call.
      executionPlanContext.getExecutionContext ().getPutList ().add (new PutEntry (arg1, href, location));
      
      return null;
    }
    
    /**
     * Performs one queued put: rejects nodes that are neither element nor document with FOUP0001,
     * strips the update marker from the URI, and serializes with the context's serialization
     * parameters.
     */
    public static void putEntry (ExecutionPlanContext executionPlanContext, PutEntry putEntry)
      throws XQueryException
    {
      assert executionPlanContext != null;
      assert putEntry != null;
      // The queued item is cast to NodeInfo, so only node items may be put on the list.
      NodeInfo node = (NodeInfo) putEntry.item;
      int kind = node.getNodeKind (); 
      // only element (1) and document (9) nodes can be put
      if (kind != 1 && kind != 9)
        throw MediatorMessage.createException ("FOUP0001", putEntry.location.lineNumber, putEntry.location.columnNumber, putEntry.location.locationUri);
      // Strips the "ellefen-update:" marker so the resolver sees the plain URI. For example,
      // "ellefen-update:file:/a.xml" becomes "file:/a.xml".
      String href = MediatorUtil.isUriUpdated (putEntry.uri) ?
        putEntry.uri.substring ("ellefen-update:".length (), putEntry.uri.length ()) : putEntry.uri;
      // No per-call options exist for fn:put, so only the context's parameters apply, and an empty
      // Properties replaces a missing set so the serializer always gets one.
      Properties properties = executionPlanContext.getExecutionContext ().getSerializationParameters ();
      if (properties == null)
        properties = new Properties ();
      putToUrl (executionPlanContext.getExecutionContext (), node, href, properties, putEntry.location);
    }
    
    /**
     * Public entry without a source location, so resolver failures reached through it are reported
     * without line and column.
     */
    public static void putToUrl (ExecutionContext ec, Item node, String href, Properties properties)
      throws XQueryException
    {
      putToUrl (ec, node, href, properties, null);
    }    
    
    /**
     * Resolves href against the context's base URI with the context's updating resolver, falls
     * back to the UpdatingURIResolverImpl singleton when that returns null, then hands the Result
     * to putToResult.
     */
    private static void putToUrl (ExecutionContext ec, Item node, String href, Properties properties, ExpressionLocation location)
      throws XQueryException
    {
      final String baseUri = ec.getBaseURI ();
                      
      Result result = null;
      try {
        result = ec.getUpdatingURIResolver ().resolve (href, baseUri);
        if (result == null)
          result = UpdatingURIResolverImpl.Singleton.resolve (href, baseUri);
      } catch (TransformerException xe) {
        // A malformed URL or a URI syntax error behind the resolver failure is reported as
        // FOUP0002 at the put's location, or without one when there is none. Any other failure is
        // wrapped as is.
        if (xe.getCause() != null &&
            (xe.getCause() instanceof MalformedURLException ||
             xe.getCause() instanceof URISyntaxException))
          throw location == null ? new XQueryException ("FOUP0002", MediatorMessage.Messages, xe) :
                                   new XQueryException ("FOUP0002", MediatorMessage.Messages, 
                                     xe, location.lineNumber, location.columnNumber, location.locationUri);
        else
          throw new XQueryException (xe);
      }

      assert result != null;
      putToResult (ec, node, result, properties);
    }
    
    /**
     * Writes the node into a StreamResult. One without an OutputStream is resolved again from its
     * system id through putToUrl; one with a stream is serialized into it, and the stream is
     * closed afterwards in every case. Any other Result kind raises a bare XQueryException.
     */
    public static void putToResult (ExecutionContext ec, Item node, Result result, Properties properties)
      throws XQueryException
    {
      if (result instanceof StreamResult)
      {
        StreamResult sr = (StreamResult) result;
        OutputStream os = sr.getOutputStream ();
        if (os == null)
        {
          putToUrl (ec, node, sr.getSystemId (), properties);
        }
        else
        {
          // written records success, so a close failure is reported only when serialization
          // succeeded; otherwise the serialization error propagates and the close error is
          // dropped.
          boolean written = false;
          try {
            putToOutputStream (node, os, properties);
            written = true;
          } finally {
            try {
              os.close ();
            } catch (IOException e) {
              if (written)
                throw new XQueryException (e);
            }
          }
        }
      }
      else
      {
        throw new XQueryException (); // only stream results are supported
      }
    }
    
    /**
     * Serializes one item by streaming it through a SaxonToXQueryStreamReader; the stream is left
     * open for the caller to close.
     */
    public static void putToOutputStream (Item node, OutputStream stream, Properties properties)
      throws XQueryException
    {
      Serializer.serialize (new SaxonToXQueryStreamReader (node), stream, properties);
    }
  }
  
  
  //ellefen:serialize-to-url($sequence as item()*, $link as xs:string, $serialization as xs:string) as empty-sequence()
  //this is a streaming function that doesn't return anything
  private static final XQType[] SerializeToUrlArgumentTypes = new XQType[]{XQType.itemStar, XQType.string, XQType.string};

  /**
   * Operator for ellefen:serialize-to-url. It streams its sequence argument to the resource named
   * by the link, resolved against the base URI, using the options string merged with the context's
   * serialization parameters, and yields one empty-sequence tuple.
   */
  static class SerializeToUrl extends BuiltInFunctionPhysOpImpl
  {
    /**
     * Arrays are used as passed, so all three argument entries must be present.
     */
    protected SerializeToUrl (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues)
    {
      super (1, location, SerializeToUrlArgumentTypes, argumentLoc, argumentIndices, argumentValues);
      assert argumentIndices != null && argumentIndices.length == 3;
      assert argumentValues != null && argumentValues.length == 3;
    }
    
    public String getName ()
    {
      return "ellefen:serialize-to-url";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * Opens the output stream first, then reads the options and streams argument 0 into it. Any
     * failure is rewrapped by handleError. The finally block closes the stream when it was opened,
     * and ex keeps a close failure from replacing an error already being thrown.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      boolean ex = false;
      OutputStream ostream = null;
      try
      {
        FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
        // A second call returns null from inside the try; the finally block still runs but finds
        // ostream null.
        if (functionContext.atEnd)
          return null;
        functionContext.atEnd = true;
  
        ostream = URIResolverImpl.getOutputStream (URIResolverImpl.toURL (getArgumentAsString (1, executionPlanContext), 
                                                        executionPlanContext.getExecutionContext ().getBaseURI ()));
        String settings = getArgumentAsString (2, executionPlanContext);
        Properties properties = Serialize.optionsStringToProperties (executionPlanContext.getExecutionContext(), settings);
  
        XQueryStreamReader stream = getArgumentAsXQueryStreamReader (0, executionPlanContext);
        Serializer.serialize (stream, ostream, properties);
  
        // The output went to the URL, so the single result tuple carries no items.
        return new XTuple (Sequence.getEmptySequence (), this);
      }
      catch (Throwable t)
      {
        ex = true;
        throw handleError (t);
      }
      finally
      {
        try
        {
          if (ostream != null)
            ostream.close ();
        }
        catch (IOException e)
        {
          if (!ex)
            throw handleError (e);
        }
      }
    }  
  }
  
  
  // ellefen:serialize-to-base64($sequence as item()*, $serialization as xs:string) as xs:base64Binary
  private static final XQType[] SerializeToBase64ArgumentTypes = new XQType[]{XQType.itemStar, XQType.string};
  
  /**
   * Operator for ellefen:serialize-to-base64: serializes its sequence into memory and returns the
   * bytes as one xs:base64Binary value.
   */
  static class SerializeToBase64 extends BuiltInFunctionPhysOpImpl
  {
    public SerializeToBase64 (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues)
    {
      // Unlike Serialize, the arrays are padded here, so a missing options argument reads as the
      // empty sequence.
      super (0, location, SerializeToBase64ArgumentTypes, argumentLoc, ensureIndexArguments (argumentIndices, SerializeToBase64ArgumentTypes.length), ensureValueArguments (argumentValues, SerializeToBase64ArgumentTypes.length));
      assert this.argumentIndices != null && this.argumentIndices.length == 2;
      assert this.argumentValues != null && this.argumentValues.length == 2;
      assert argumentLoc != null &&  argumentLoc.length == 2;
    }
    
    public String getName ()
    {
      return "ellefen:serialize-to-base64";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    /**
     * Reads the options before streaming argument 0 and buffers the whole serializer output in a
     * ByteArrayOutputStream before wrapping it; any failure goes through handleError.
     */
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      try
      {
        FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
        if (functionContext.atEnd)
          return null;
        functionContext.atEnd = true;
        
        String settings = getArgumentAsString (1, executionPlanContext);
        Properties properties = Serialize.optionsStringToProperties (executionPlanContext.getExecutionContext(), settings);

        XQueryStreamReader stream = getArgumentAsXQueryStreamReader (0, executionPlanContext);
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        Serializer.serialize (stream, os, properties);
        
        // The false fills the same Sequence constructor parameter that the http operators set from
        // isReferencedOnce.
        return new XTuple (new Sequence (new Base64BinaryValue (os.toByteArray ()), false), this);
      }
      catch (Throwable t)
      {
        throw handleError (t);
      }
    }
  }
  
  
  // ellefen:serialize($sequence as item()*, $serialization as xs:string) as xs:string
  private static final XQType[] SerializeArgumentTypes = new XQType[]{XQType.itemStar, XQType.string};
  
  /**
   * Operator for ellefen:serialize: same flow as SerializeToBase64, but the output is collected in
   * a StringWriter and returned as one xs:string.
   */
  static class Serialize extends BuiltInFunctionPhysOpImpl
  {
    /**
     * Arrays are used as passed, with both entries required.
     */
    protected Serialize (ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues)
    {
      super (0, location, SerializeArgumentTypes, argumentLoc, argumentIndices, argumentValues);
      assert argumentIndices != null && argumentIndices.length == 2;
      assert argumentValues != null && argumentValues.length == 2;
    }
    
    public String getName ()
    {
      return "ellefen:serialize";
    }
    
    public boolean isStreaming ()
    {
      return true;
    }
    
    public XTuple next (ExecutionPlanContext executionPlanContext, PhysicalOperatorContext context) throws XQueryException
    {
      try
      {
        FunctionOperatorContext functionContext = (FunctionOperatorContext) context;
        if (functionContext.atEnd)
          return null;
        functionContext.atEnd = true;
        
        String settings = getArgumentAsString (1, executionPlanContext);
        Properties properties = optionsStringToProperties (executionPlanContext.getExecutionContext(), settings);

        XQueryStreamReader stream = getArgumentAsXQueryStreamReader (0, executionPlanContext);
        StringWriter stringWriter = new StringWriter ();
        Serializer.serialize (stream, stringWriter, properties);
        
        return new XTuple (new Sequence (new StringValue (stringWriter.getBuffer ()), false), this);
      }
      catch (Throwable t)
      {
        throw handleError (t);
      }
    }
    
    /**
     * Builds the serialization parameters for one call: the options string is parsed by
     * StaticContext.convertToProperties and laid over the context's parameters, with options
     * winning on equal keys. The context set is cloned before putAll so it stays unchanged. With
     * no context parameters the parsed options are returned; with null or empty parsed options the
     * context set itself is returned, shared rather than copied. For example, context {method=xml,
     * indent=no} plus parsed {indent=yes} gives {method=xml, indent=yes}.
     */
    public static Properties optionsStringToProperties (ExecutionContext executionContext, String options)
      throws XQueryException
    {
      Properties serializationParameters = StaticContext.convertToProperties (options);
      Properties contextParameters = executionContext.getSerializationParameters ();
      if (contextParameters == null)
        contextParameters = serializationParameters;
      else
      {
        if (serializationParameters != null && !serializationParameters.isEmpty ())
        {
          contextParameters = (Properties) contextParameters.clone ();
          contextParameters.putAll (serializationParameters);
        }
      }
      
      return contextParameters;
    }
  }

}
