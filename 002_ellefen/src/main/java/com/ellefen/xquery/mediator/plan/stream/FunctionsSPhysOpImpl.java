/*
 * Streaming operators for fn:min, fn:max, fn:sum, fn:avg, fn:count and fn:document-uri, each built
 * over one child operator. In each one, execute runs the child and clears this operator's slot in
 * context.operatorContext. Then next pulls a value from the child, reduces it to one result, and
 * stores AtEnd in the slot once the child returns null, so later calls return null at once. The
 * numeric aggregates atomize each item into a FastStringBuffer cached in that slot and convert it
 * with stringToDouble, rewrapping conversion errors with the function's name and location.
 * fn:document-uri can also run in a header-body mode, where a step listener records the URI into a
 * Context shared per plan id.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.projection.Step;
import com.ellefen.xquery.mediator.projection.StepListenerContext;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.mediator.xtuple.AtomizingSequence;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.saxon.type.Type;

public abstract class FunctionsSPhysOpImpl extends SPhysicalOperatorImpl 
{
  public boolean applyXmlProjection() { return false; }

  protected final SPhysicalOperator child; 
  protected final String name;     // name, location used when an error is raised
  protected final ExpressionLocation location;

  /**
   * Leaves the error name and location null; only Count and DocumentUri use it, and neither of
   * them reads those fields.
   */
  private FunctionsSPhysOpImpl(int planId, String name, SPhysicalOperator child)
  {
    this (planId, name, child, null, null);
  }

  private FunctionsSPhysOpImpl(
      int planId, 
      String name, 
      SPhysicalOperator child, 
      String idiomName,
      ExpressionLocation location)
  {
    super(planId, name, null);

    assert child != null;
    this.child = child;

    // The error name is the idiom name, while the operator name is what goes to the superclass.
    this.name = idiomName;
    this.location = location;
  }

  public void streamableSourceChanged(SExecutionContext context) throws XQueryException { }

  /**
   * Writes this operator as an element that encloses the child's own log output, so the plan is
   * logged as a nested tree.
   */
  public void log(SPhysicalOperator.LoggerContext context) throws XQueryException
  {
    addCommonLoggingAttributes(context);
    context.beginOperator(getOperatorName());
    child.log(context);
    context.endOperator();
  }

  /**
   * Converts through Value.stringToNumber and turns a NumberFormatException into error ME1503
   * carrying the offending text.
   */
  protected static double stringToDouble(CharSequence s) throws XQueryException
  {
    try {
      return Value.stringToNumber (s);
    }
    catch (NumberFormatException _ex) {
      // Shorten the string if necessary
      if  (s.length () > 30) {
        // Keeps the last 30 characters: a 40-character string keeps characters 10 to 39 and, with
        // the "...", becomes 33 characters long.
        s = s.toString().substring(s.length() - 30) + "...";          
      }
      throw new XQueryException("ME1503", MediatorMessage.Messages, 
          s.toString());
    }
  }
  
  /**
   * Reduces each child value to a single double, with type selecting whether the smaller or the
   * larger item wins.
   */
  public static final class MiniMax extends FunctionsSPhysOpImpl
  {
    public static final short MIN = 0;
    public static final short MAX = 1;

    protected final short type; // MIN or MAX

    public MiniMax(
        int planId, 
        String name, 
        SPhysicalOperator child, 
        short type,
        String idiomName,
        ExpressionLocation location)
    {
      super (planId, name, child, idiomName, location);
      assert (idiomName != null && location != null);
      assert type == MIN || type == MAX;
      this.type=type;      
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
      child.execute(context);
      // The slot starts null; next fills it with a reusable buffer and later replaces it with
      // AtEnd when the child is exhausted.
      context.operatorContext[contextIndex] = null;
    }

    public SValueRepresentation next(SExecutionContext context) throws XQueryException
    {
      if (context.operatorContext[contextIndex] == AtEnd) return null;

      SValueRepresentation vr = child.next(context);
      if (vr == null) {
        context.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      // The buffer survives between calls and is reused as scratch space for atomizing every item.
      FastStringBuffer fsb = (FastStringBuffer)context.operatorContext[contextIndex];
      if (fsb == null) context.operatorContext[contextIndex] = fsb = new FastStringBuffer();
      // Holds the running result for both MIN and MAX.
      double min = 0;
      SSequence seq = vr.iterate();
      SItem item = seq.nextItem();
      // An empty argument returns the empty sequence and does not set AtEnd.
      if (item == null) {
        return EmptySSequence.Instance;
      }
      try {
        // A NaN item decides the result at once, without reading the rest of the sequence.
        min = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
        if (Double.isNaN(min)) {
          return new SItem(DoubleValue.NaN);
        }
        do {
          item = seq.nextItem();
          if (item == null) {
            break;
          }
          double next = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
          if (Double.isNaN(next)) {
            return new SItem(DoubleValue.NaN);
          }
          // For items "3", "1", "2" under MIN: the value starts at 3, then min(1, 3) gives 1, then
          // min(2, 1) stays 1, so the result is 1.0.
          min = type == MIN ? Math.min(next, min) : Math.max (next, min);
        } while (true);
      }
      // A conversion failure of an item is reported as an error of the
      // function, at the function's location.
      catch (XQueryException e) {
        throw new XQueryException("ME1504", MediatorMessage.Messages, 
            new String[] { name, e.getRawMessage () },
            location.lineNumber, location.columnNumber, location.locationUri);
      }
      return new SItem(new DoubleValue(min));      
    }

    public String getOperatorName() { return type == MIN ? "fn:min()" : "fn:max()"; }
  }

  /**
   * Computes fn:sum of each child value as a double, with a configurable result for an empty
   * argument.
   */
  public static final class Sum extends FunctionsSPhysOpImpl
  {
    /**
     * The empty-argument fallback is either the constant zeroArgumentValue or, when that is null,
     * the variable at zeroArgumentIndex; zeroArgumentLocation is where a cardinality error for
     * that fallback is reported.
     */
    private final MappedExpressionLocation zeroArgumentLocation;
    private final int zeroArgumentIndex;
    private final Value zeroArgumentValue;    
    
    public Sum(
        int planId, 
        String name, 
        SPhysicalOperator child, 
        String idiomName, 
        ExpressionLocation idiomLoc,
        MappedExpressionLocation zeroArgumentLocation,
        int zeroArgumentIndex,
        Value zeroArgumentValue)
    {
      super (planId, name, child, idiomName, idiomLoc);

      assert (idiomName != null && idiomLoc != null);
      this.zeroArgumentLocation = zeroArgumentLocation;
      this.zeroArgumentIndex = zeroArgumentIndex;
      // With neither a variable index (-1) nor a value given, an empty sum yields double zero.
      this.zeroArgumentValue = (zeroArgumentIndex == -1 && zeroArgumentValue == null) ? DoubleValue.ZERO : zeroArgumentValue;
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
      child.execute(context);
      context.operatorContext[contextIndex] = null;
    }

    public SValueRepresentation next(SExecutionContext context) throws XQueryException
    {
      if (context.operatorContext[contextIndex] == AtEnd) return null;

      SValueRepresentation vr = child.next(context);
      if (vr == null) {
        context.operatorContext[contextIndex] = AtEnd;
        return null;
      }

      FastStringBuffer fsb = (FastStringBuffer)context.operatorContext[contextIndex];
      if (fsb == null) {
        context.operatorContext[contextIndex] = fsb = new FastStringBuffer();
      }

      double sum = 0.0;

      SSequence seq = vr.iterate();
      SItem item = seq.nextItem();
      // An empty argument returns the fallback as it is, without converting it to a double.
      if (item == null) {
        if (zeroArgumentValue != null) {
          return asSValue(zeroArgumentValue);
        }
        else {
          // Reaching here means a variable index was supplied; the variable's current value is
          // atomized before it is returned.
          assert (zeroArgumentIndex != -1);
          return asSValue(new AtomizingSequence(
                context.shared.executionPlanContext.getCurrentVariable(zeroArgumentIndex),
                null).getValue());
        }
      }
      try {
        double summand = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
        if (summand == Double.NaN) {
          return new SItem(DoubleValue.NaN);
        }     
        sum = summand;
        // For items "1" and "2.5", the sum starts at 1.0 and becomes 3.5.
        while ((item = seq.nextItem()) != null) {
          summand = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
          if (summand == Double.NaN) {
            return new SItem(DoubleValue.NaN);
          }
          sum += summand;
        }
      }
      catch (XQueryException e) {
        throw new XQueryException("ME1504", MediatorMessage.Messages, 
                new String[] { name, e.getRawMessage () },
                location.lineNumber, location.columnNumber,
                location.locationUri);
      }
      return new SItem(new DoubleValue(sum));
    }

    /**
     * Turns the fallback into a stream value: a single Item is wrapped directly, an empty value
     * gives the empty sequence, and a value of two or more items raises a cardinality error
     * against xs:anyAtomicType?.
     */
    private SValueRepresentation asSValue(Value value) throws XQueryException {
      if (value instanceof Item) {
        return new SItem((Item)value);        
      }
      else {
        SequenceIterator iter = value.iterate();
        Item first = iter.next();
        if (first == null) {
         return EmptySSequence.Instance; 
        }
        if (iter.next() != null) {
         throw MediatorMessage.createMoreThanOneQuantifierException("xs:anyAtomicType?", zeroArgumentLocation);
        }
        return new SItem(first);        
      }
    }
    
    public String getOperatorName() { return "fn:sum()"; }
  }

  /**
   * Streaming fn:avg(), computed as a running mean over the items of the
   * argument sequence.
   */
  public static final class Avg extends FunctionsSPhysOpImpl
  {
    public Avg(
        int planId, 
        String name, 
        SPhysicalOperator child,
        String idiomName,
        ExpressionLocation location)
    {
      super (planId, name, child, idiomName, location);
      assert (idiomName != null && location != null);
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
      child.execute(context);
      context.operatorContext[contextIndex] = null;
    }

    public SValueRepresentation next(SExecutionContext context) throws XQueryException
    {
      if (context.operatorContext[contextIndex] == AtEnd) return null;

      SValueRepresentation vr = child.next(context);
      if (vr == null) {
        context.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      FastStringBuffer fsb = (FastStringBuffer)context.operatorContext[contextIndex];
      if (fsb == null) context.operatorContext[contextIndex] = fsb = new FastStringBuffer();
      double avg = 0;
      // n counts the items seen so far and is the divisor for the running mean.
      long n = 0;
      SSequence seq = vr.iterate();
      SItem item = seq.nextItem();
      // An empty argument returns the empty sequence and does not set AtEnd.
      if (item == null) {
        return EmptySSequence.Instance;
      }
      try {
        double next = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
        if (next == Double.NaN) {
          return new SItem(DoubleValue.NaN);
        }    
        n++;
        avg = next;              
        while ((item = seq.nextItem()) != null) {
          next = stringToDouble(AtomizingSPhysOpImpl.atomizeSItemCS(context, item, fsb));
          if (next == Double.NaN) {
            return new SItem(DoubleValue.NaN);
          }
          n++;
          // For items 2, 4, 9: avg is 2, then 2 + (4 - 2) / 2 = 3, then 3 + (9 - 3) / 3 = 5. No
          // total is accumulated along the way.
          avg += (next - avg) / n;           
        }
      }
      catch (XQueryException e) {
        throw new XQueryException("ME1504", MediatorMessage.Messages, 
            new String[] {name, e.getRawMessage ()},
            location.lineNumber, location.columnNumber,
            location.locationUri);
      }
      return new SItem(new DoubleValue(avg));      
    }

    public String getOperatorName() { return "fn:avg()"; }
  }

  /**
   * Computes fn:document-uri of a node() argument, raising a cardinality error when the argument
   * yields more than one item. It is a step listener so that, in header-body mode, the URI can be
   * captured while the document streams.
   */
  public static final class DocumentUri extends FunctionsSPhysOpImpl
  implements SPhysicalOperatorImpl.SStepListener,  SPhysicalOperatorImpl.SForeignStepListener
  {
    final SExecutionContext.PlanExceptionFactory planExceptionFactory;
    private final STypeChecker.SType argType;
    /**
     * The plan id, stored as a short, indexes this operator's Context in
     * context.shared.headerBodyContext.
     */
    private final short planId;

    /**
     * Set only by prepareHeaderBody; it selects which branch of next runs.
     */
    private boolean isHeaderBody = false;

    public DocumentUri(
        int planId, 
        String name, 
        SPhysicalOperator child,
        MappedExpressionLocation location,
        SExecutionContext.PlanExceptionFactory planExceptionFactory)
    {
      super (planId, name, child);

      this.planId=getPlanId();
      assert planExceptionFactory != null;
      this.planExceptionFactory = planExceptionFactory;
      // Describes the argument as node()? so that checkQuantifier can report a second argument
      // item.
      this.argType = new STypeChecker.SType(
          -2147483647,
          1, "node()?", location);
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
      // Ensures the shared Context exists before the child runs, in case match has not yet created
      // it.
      if (isHeaderBody && context.shared.headerBodyContext[planId]==null) {
        context.shared.headerBodyContext[planId] = new Context();
      }
      child.execute (context);
      context.operatorContext[contextIndex] = null;      
    }

    /**
     * Slot marker meaning that an argument item has already produced a result.
     */
    public static final Object One = "One";

    public SValueRepresentation next(SExecutionContext context) throws XQueryException
    {
      if (context.operatorContext[contextIndex] == AtEnd) return null;

      SValueRepresentation vr = child.next(context);
      if (vr == null) {
        context.operatorContext[contextIndex] = AtEnd;
        return null;
      }

      // In header-body mode, a URI already captured by match is returned as it is.
      if (isHeaderBody) {
        Context c = (Context)context.shared.headerBodyContext[planId];
        
        // From here on, further step matches are ignored until nextForeignResult re-enables them.
        c.foreignEnabled=false;
        if (c.uri != null){
          return new SItem(new StringValue(c.uri));
        }
        else {
          if (c.quantifier == 1) {
            argType.checkQuantifier(context.plan.planExceptionFactory, Integer.MAX_VALUE);
            assert (false);
            return null;            
          }
          // Setting AtEnd first makes this call's result the last one.
          context.operatorContext[contextIndex] = AtEnd;
          SItem item = vr.trySingleton ();
          if (item == null) {
            item = vr.iterate ().nextItem ();
          }
          if (item == null) {
            return EmptySSequence.Instance;
          }
          c.quantifier = 1;
          return documentUri (context, item);
        }
      }
      else {
        SItem item = vr.trySingleton ();
        // A singleton arriving after an earlier result breaks the node()? cardinality.
        if (item != null && context.operatorContext[contextIndex] == One){
          argType.checkQuantifier(context.plan.planExceptionFactory, Integer.MAX_VALUE);
          assert (false);
          return null;
        }
        if (item != null) {
          context.operatorContext[contextIndex] = One;
          return documentUri (context, item);
        }      
        else {
          SSequence seq = vr.iterate ();
          item = seq.nextItem ();
          if (item == null) {          
            context.operatorContext[contextIndex] = One;
            return EmptySSequence.Instance;            
          }
          else {
            // A sequence arriving after an earlier result is also a cardinality error, and so is a
            // second item within the same sequence.
            if (context.operatorContext[contextIndex] == One) {
              argType.checkQuantifier(context.plan.planExceptionFactory, Integer.MAX_VALUE);
            }
            SValueRepresentation result = documentUri(context, item);
            if (seq.nextItem() != null) {
              argType.checkQuantifier(context.plan.planExceptionFactory,
                                        Integer.MAX_VALUE);
            }
            context.operatorContext[contextIndex] = One;
            return result;            
          }
        }          
      }
    }

    /**
     * A materialized item gives the system id of its document node. A streamed item gives the
     * location provider's system id when the reader is at a document start. Anything else yields
     * the empty sequence.
     */
    static SValueRepresentation documentUri(SExecutionContext context, SItem item) throws XQueryException
    {
      assert context != null;
      assert item != null;

      if (item.item != null) {
        assert (item.item instanceof NodeInfo);
        NodeInfo nodeInfo = (NodeInfo)item.item;
        // 9: document node
        if (nodeInfo.getNodeKind() == Type.DOCUMENT) {
          return new SItem(new StringValue(nodeInfo.getSystemId()));
        }
      }
      else {
        // 7: start of document event
        if (item.xsr.getEventType() == 7) {
          return new SItem(new StringValue(
              context.shared.locationProvider.getSystemId(-1L)));            
        }          
      }
      return EmptySSequence.Instance;
    }


    public String getOperatorName() { return "fn:document-uri()"; }

    /**
     * Registers this operator as a listener on the first step and switches next to header-body
     * mode.
     */
    void prepareHeaderBody(Tree root, Step[] steps)
    {
      steps[0].addListener (this);
      isHeaderBody = true;
    }

    public SPhysicalOperatorImpl.SForeignStepListener asForeignStepListener(){
      return this;
    }
    /**
     * Per-plan state shared between match and next: quantifier becomes 1 once a document has been
     * seen, foreignEnabled gates match, and uri is the captured system id.
     */
    private static final class Context {
      int quantifier;
      boolean foreignEnabled=true;
      String uri;
    }
    /**
     * Called when the first step matches; records the current document's system id and raises a
     * cardinality error on a second match within the same foreign result.
     */
    public void match(StepListenerContext ctx) throws XQueryException
    {
      assert (ctx instanceof PathSPhysOpImpl.PathContext);
      PathSPhysOpImpl.PathContext context=(PathSPhysOpImpl.PathContext)ctx;
      Context c=(Context)context.shared.headerBodyContext[planId];
      if (c==null){
        context.shared.headerBodyContext[planId]=c=new Context();
      }
      if (!c.foreignEnabled){
        return;
      }
      
      // Matches reported while the reader is correcting depth are skipped.
      if (context.projectingReader.isDepthCorrecting()){
        return;
      }
      if (c.quantifier == 1) {
        argType.checkQuantifier(planExceptionFactory, Integer.MAX_VALUE);
         // this does not return: a second match raises the quantifier error
      }
      c.quantifier = 1;
      c.uri=context.shared.locationProvider.getSystemId(-1L);
    }
    /**
     * Clears the captured URI and count and re-enables matching, so that the next foreign result
     * starts fresh.
     */
    public void nextForeignResult(SExecutionContext context){
      Context c=(Context)context.shared.headerBodyContext[planId];
      if (c==null) return;
      c.foreignEnabled = true;
      c.quantifier = 0;
      c.uri=null;
    }
  };

  /**
   * Counts all items the child produces, in one call.
   */
  public static final class Count extends FunctionsSPhysOpImpl 
  {
    public Count(
        int planId, 
        String name, 
        SPhysicalOperator child)
    {
      super (planId, name, child);
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
      child.execute (context);
      context.operatorContext[contextIndex] = null;      
    }

    public SValueRepresentation next(SExecutionContext context) throws XQueryException
    {
      if (context.operatorContext[contextIndex] == AtEnd) return null;

      SValueRepresentation vr = child.next(context);
      if (vr == null) {
        context.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      long count = 0;
      // Drains the child within this call, adding one per singleton and one per item of each
      // sequence. A singleton followed by a three-item sequence gives 4. If the first child call
      // returns null, the result is null, not 0.
      do {
        if (vr.trySingleton() != null) {
          count++;
        }
        else {
          SSequence seq = vr.iterate ();
          while (seq.nextItem () != null) {
            count ++;
          }
        }
      } while ((vr = child.next(context)) != null);
      return new SItem(new Int64Value(count));
    }

    public String getOperatorName() { return "fn:count()"; }
  }
};
