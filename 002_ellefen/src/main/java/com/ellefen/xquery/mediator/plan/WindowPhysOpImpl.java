package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Physical operator for a window clause over the sequence in variable bindingSequenceIndex. Each
 * next() yields one window as a tuple of its items plus the bound start and end variables.
 * Tumbling windows reuse one WindowContext; overlapping sliding windows wait in a queue ordered by
 * start.
 */
public class WindowPhysOpImpl extends PhysicalOperatorImpl
{
  private final int bindingSequenceIndex;
  /** Is it a sliding (true) or a tumbling (false) window? */
  private final boolean isSliding;
  private final int windowVariableIndex;
  private final boolean windowVariableReferencedOnce;
  /** Start condition. */
  private final Condition startCondition;
  /** End condition. */
  private final Condition endCondition;
  /** Are windows returned only when their end condition holds? */
  private final boolean onlyEnd;
  /** Is there no end condition (neither an operator nor a constant)? */
  private final boolean streamingStartOnly;
  /** Do we need previous (a condition uses it)? */
  private final boolean needPrevious;
  /** Do we need next (a condition uses it)? */
  private final boolean needNext;

  /**
   * Shared empty value. nextItem is compared with it by reference to mark a lookahead past the end
   * of input.
   */
  private static final Sequence EMPTY_SEQUENCE =
    new Sequence(EmptySequence.getInstance(), false);

  WindowPhysOpImpl(
    int operatorId,

    // window node.
    int windowType,
    int bindingSequenceIndex,
    int windowVariableIndex,
    boolean windowVariableReferencedOnce,

    // start condition.
    PhysicalOperator startOperator,
    int[] startCurrentIndices,
    Boolean startFixedResult,
    int startCurrentIndex,
    int startPositionIndex,
    int startPreviousIndex,
    int startNextIndex,

    // end condition.
    PhysicalOperator endOperator,
    int[] endCurrentIndices,
    Boolean endFixedResult,
    boolean onlyEnd,
    int endCurrentIndex,
    int endPositionIndex,
    int endPreviousIndex,
    int endNextIndex)
    throws XQueryException
  {
    super(3, operatorId);

    // 0: tumbling, 1: sliding.
    assert (windowType == 0 ||
            windowType == 1);
    this.isSliding = windowType == 1;
    this.bindingSequenceIndex = bindingSequenceIndex;
    this.windowVariableIndex = windowVariableIndex;
    this.windowVariableReferencedOnce = windowVariableReferencedOnce;
    this.startCondition =
      new Condition(startOperator,
                    startCurrentIndices,
                    startFixedResult,
                    startCurrentIndex,
                    startPositionIndex,
                    startPreviousIndex,
                    startNextIndex);
    this.endCondition =
      new Condition(endOperator,
                    endCurrentIndices,
                    endFixedResult,
                    endCurrentIndex,
                    endPositionIndex,
                    endPreviousIndex,
                    endNextIndex);
    this.onlyEnd = onlyEnd;
    // With neither an end operator nor a constant end result, windows are streamed lazily, which
    // next() allows only for tumbling windows.
    this.streamingStartOnly = (endCondition.operator == null &&
                               endCondition.fixedResult == null);
    // An index of -1 means the variable is not bound. Lookahead and keeping the previous item are
    // done only when some condition binds them.
    this.needPrevious = startPreviousIndex!=-1 || endPreviousIndex!=-1;
    this.needNext = startNextIndex!=-1 || endNextIndex!=-1;
  }

  //
  // Public methods.
  //

  public int getWindowType()
  {
    return (isSliding ?
            1 :
            0);
  }

  public int getBindingSequenceIndex()
  {
    return bindingSequenceIndex;
  }

  public int getWindowVariableIndex()
  {
    return windowVariableIndex;
  }

  public boolean hasStartCondition()
  {
    return startCondition.operator != null;
  }

  public PhysicalOperator getStartCondition()
  {
    return startCondition.operator;
  }

  public Boolean getFixedStartConditionResult()
  {
    return startCondition.fixedResult;
  }

  public int getStartItemIndex()
  {
    return startCondition.currentIndex;
  }

  public int getStartItemPositionIndex()
  {
    return startCondition.positionIndex;
  }

  public int getStartNextItemIndex()
  {
    return startCondition.nextIndex;
  }

  public int getStartPreviousItemIndex()
  {
    return startCondition.previousIndex;
  }

  public boolean hasEndCondition()
  {
    return endCondition.operator != null;
  }

  public boolean isOnlyEnd()
  {
    return onlyEnd;
  }

  public PhysicalOperator getEndCondition()
  {
    return endCondition.operator;
  }

  public boolean hasFixedEndConditionResult()
  {
    return endCondition.fixedResult != null;
  }

  public Boolean getFixedEndConditionResult()
  {
    return endCondition.fixedResult;
  }

  public int getEndItemIndex()
  {
    return endCondition.currentIndex;
  }

  public int getEndItemPositionIndex()
  {
    return endCondition.positionIndex;
  }

  public int getEndNextItemIndex()
  {
    return endCondition.nextIndex;
  }

  public int getEndPreviousItemIndex()
  {
    return endCondition.previousIndex;
  }

  /**
   * The first call creates the context; later calls reset and reuse it.
   */
  public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
                                          PhysicalOperatorContext operatorContext)
    throws XQueryException
  {
    WindowOperatorContext windowOperatorContext =
      (WindowOperatorContext)operatorContext;
    if (windowOperatorContext == null)
      operatorContext = windowOperatorContext =
        new WindowOperatorContext((ExecutionPlanContextImpl)planContext);
    else
      windowOperatorContext.reset((ExecutionPlanContextImpl)planContext);
    return operatorContext;
  }


  /**
   * Returns one window per call, or null once all windows have been returned.
   */
  public XTuple next(ExecutionPlanContext ctx,
                     PhysicalOperatorContext operatorContext)
    throws XQueryException
  {
    WindowOperatorContext opCtx = (WindowOperatorContext)operatorContext;
    // if true, we need to evaluate the current start condition with the
    // item in opCtx.currentItem.
    boolean needStart = true;
    // if true, we need to evaluate the current end condition with the
    // item in opCtx.currentItem.
    boolean needEnd = true;

    // get the binding sequence if not done yet.
    if (!opCtx.atEnd && opCtx.bindingSequence == null)
      opCtx.bindingSequence =
        ctx.getCurrentVariable(bindingSequenceIndex).getSequenceUngrouper();

    if (isSliding)
    {
      // An empty queue means either the input is exhausted or a new window must be searched for
      // from the next item.
      if (opCtx.slidingWindowLength == 0)
      {
        // the sliding window is empty: either we have already read the
        // binding sequence or we don't have read any tuples yet.
        if (opCtx.atEnd)
          return null;
        else
        {
          assert opCtx.currentWindow == null;
          opCtx.currentWindow = new WindowContext();
        }
      }
      else
      {
        // return the first of the sliding windows...
        WindowContext window = opCtx.slidingWindow[0];
        // Windows are queued in start order, so shifting left keeps the oldest at index 0; it is
        // returned or resumed first.
        System.arraycopy(opCtx.slidingWindow,
                         1,
                         opCtx.slidingWindow,
                         0,
                         opCtx.slidingWindowLength-1);
        // release the last window (it has been copied over to the next to last.)
        opCtx.slidingWindow[--opCtx.slidingWindowLength] = null;

        // This window ended while it was queued, so it is returned without reading more input.
        if (window.atEnd)
          // there is no more tuples to fill this window in.
          return createReturnTuple(
                   window,
                   new Sequence(window.endOfWindow(),
                                 windowVariableReferencedOnce));
        else
        {
          opCtx.currentWindow = window; // the sliding window to continue.
          needStart = false;            // we already evaluated the start cond.
        }
      }
    }
    else
    {
      if (opCtx.streamingStartOnlySequence != null)
      {
        opCtx.streamingStartOnlySequence =
          opCtx.streamingStartOnlySequence.nextSequence();
        // nextSequence() runs before the check because draining the previous window is what sets
        // atEnd when the input is exhausted.
        if (opCtx.atEnd)
          return null;
        else
          return createReturnTuple(opCtx.currentWindow,
                                   opCtx.streamingStartOnlySequence);
      }
      else if (opCtx.atEnd)
      {
        assert opCtx.currentWindow == null;
        return null;
      }
      else
        opCtx.currentWindow.reset();
    }

    assert opCtx.currentWindow != null;
    assert !opCtx.currentWindow.atEnd;
    Sequence result = null; // a non-null result triggers the return at the end.
    if (needStart)
    {
      Boolean sr;
      // Items are skipped until one satisfies the start condition. If the input runs out first,
      // any remaining window is returned through endOfResults().
      do
      {
        if (nextBinding(opCtx))
        {
          sr = evaluateCondition(opCtx,
                                 opCtx.currentWindow,
                                 startCondition,
                                 opCtx.currentWindow.startCondition);
          if (isSliding)
            for (int i=0; i<opCtx.slidingWindowLength; i++)
            {
              WindowContext cw = opCtx.slidingWindow[i];
              if (!cw.atEnd)
                if (evaluateCondition(opCtx,
                                      cw,
                                      endCondition,
                                      cw.endCondition) ==
                    Boolean.TRUE)
                  cw.add(opCtx.currentItem);
                else
                  cw.atEnd = true;
            }
        }
        else
        {
          int i=0;
          WindowContext window = endOfResults(opCtx);
          if (window == null)
            return null;
          else
            return
              createReturnTuple(window,
                                new Sequence(window.endOfWindow(),
                                             windowVariableReferencedOnce));
        }
      }
      while (sr != Boolean.TRUE);

      // opCtx.currentItem starts the current window.
      opCtx.currentWindow.add(opCtx.currentItem);
    }

    if (needEnd)
    {
      // Without an end condition a tumbling window runs until the next start. Its items are read
      // lazily by a sequence object instead of being buffered here.
      if (streamingStartOnly)
      {
        assert !isSliding;
        opCtx.streamingStartOnlySequence =
          new StreamingStartOnlyWindowSequence(opCtx);
        return createReturnTuple(opCtx.currentWindow,
                                 opCtx.streamingStartOnlySequence);
      }

      // The opening item is also tested against the end condition, so a window can end on its own
      // first item.
      if (needStart)
      {
        Boolean er =
          evaluateCondition(opCtx,
                            opCtx.currentWindow,
                            endCondition,
                            opCtx.currentWindow.endCondition);
        if (isSliding)
          for (int i=0; i<opCtx.slidingWindowLength; i++)
            {
              WindowContext cw = opCtx.slidingWindow[i];
              if (!cw.atEnd)
              {
                cw.add(opCtx.currentItem);
                cw.atEnd =
                    evaluateCondition(opCtx,
                                      cw,
                                      endCondition,
                                      cw.endCondition) ==
                  Boolean.TRUE;
              }
            }

        if (er == Boolean.TRUE)
        {
          // tumbling or sliding window returns this result.
          result =
            new Sequence(opCtx.currentWindow.endOfWindow(),
                         windowVariableReferencedOnce);
        }
      }

      // the current window has not ended yet: read items until the end
      // condition holds.
      if (result == null)
      {
        Boolean er;
        do
        {
          if (nextBinding(opCtx))
          {
            // The end condition is evaluated before the item is added, but the item is added
            // either way. The item that ends the window is therefore its last member.
            er = evaluateCondition(opCtx,
                                   opCtx.currentWindow,
                                   endCondition,
                                   opCtx.currentWindow.endCondition);
            if (isSliding)
              for (int i=0; i<opCtx.slidingWindowLength; i++)
              {
                WindowContext cw = opCtx.slidingWindow[i];
                if (!cw.atEnd)
                {
                  cw.add(opCtx.currentItem);
                  cw.atEnd =
                    evaluateCondition(opCtx,
                                      cw,
                                      endCondition,
                                      cw.endCondition) ==
                   Boolean.TRUE;
                }
              }

            // have we generated a next sliding window?
            if (isSliding &&
                evaluateCondition(opCtx,
                                  opCtx.nextSlidingWindow,
                                  startCondition,
                                  opCtx.nextSlidingWindow.startCondition) ==
                Boolean.TRUE)
            {
              // A window that starts here is queued with this item. If its end condition holds at
              // once, it is already complete.
              opCtx.nextSlidingWindow.add(opCtx.currentItem);
              opCtx.nextSlidingWindow.atEnd =
                evaluateCondition(opCtx,
                                  opCtx.nextSlidingWindow,
                                  endCondition,
                                  opCtx.nextSlidingWindow.endCondition) ==
                Boolean.TRUE;

              // push the next sliding window to the sliding windows.
              if (opCtx.slidingWindow.length == opCtx.slidingWindowLength)
              {
                WindowContext[] tmp = opCtx.slidingWindow;
                // grow by at least one...
                opCtx.slidingWindow = new WindowContext[tmp.length*2+1];
                System.arraycopy(tmp, 0, opCtx.slidingWindow, 0, tmp.length);
              }
              opCtx.slidingWindow[opCtx.slidingWindowLength++] =
                opCtx.nextSlidingWindow;
              // A fresh candidate is needed because the previous one now belongs to the queue.
              opCtx.nextSlidingWindow = new WindowContext();
            }
            else if (isSliding)
            {
                // no window starts here; reset the start condition of the
                // next sliding window.
                opCtx.nextSlidingWindow.startCondition.reset();
            }

            // push this item to the current window.
            opCtx.currentWindow.add(opCtx.currentItem);
          }
          else
          {
            WindowContext window = endOfResults(opCtx);
            if (window == null)
              return null;
            else
              return
                createReturnTuple(window,
                                  new Sequence(window.endOfWindow(),
                                               windowVariableReferencedOnce));
          }
        }
        while (er != Boolean.TRUE);

        // tumbling or sliding window returns this result.
        result =
          new Sequence(opCtx.currentWindow.endOfWindow(),
                       windowVariableReferencedOnce);
      }
    }

    assert result != null;
    XTuple tuple = createReturnTuple(opCtx.currentWindow, result);
    // After a sliding window is returned, currentWindow is cleared so the next call takes a queued
    // window or makes a new one. A tumbling window stays for reuse.
    if (isSliding)
      opCtx.currentWindow = null;
    return tuple;
  }

  // Call this when there are no more binding sequence items.
  // If onlyEnd, returns the first remaining sliding window that has ended.
  // Otherwise returns the current window, or null if it is empty.
  // Returns null if there are no more results.
  private WindowContext endOfResults(WindowOperatorContext opCtx)
  {
    assert opCtx != null;
    assert opCtx.currentWindow != null;

    // Once this is set, later calls only drain queued sliding windows and then return null.
    opCtx.atEnd = true;
    // close all open windows.
    for (int i=0; i<opCtx.slidingWindowLength; i++)
    {
        WindowContext cw = opCtx.slidingWindow[i];
        if (!cw.atEnd)
          if (onlyEnd)
          {
            // the windows that are not at their end at the stream's end
            // are removed.
            System.arraycopy(opCtx.slidingWindow,
                             i+1,
                             opCtx.slidingWindow,
                             i,
                             opCtx.slidingWindowLength-i-1);
            // The removed slot is filled by the next window, so the same index is checked again.
            --i;
            --opCtx.slidingWindowLength;
          }
          else
          {
            // Fill the end condition with the last read variables.
            Condition oc = endCondition;    // operator context.
            ConditionContext cc = cw.endCondition; // context
            if (oc.positionIndex != -1)
              cc.position = new Sequence(opCtx.position);
            if (oc.previousIndex != -1)
              cc.previousItem = opCtx.previousItem;
            if (oc.currentIndex != -1)
              cc.currentItem = opCtx.currentItem;
            if (oc.nextIndex != -1)
              cc.nextItem = opCtx.nextItem;
            // the window ends with the last item of the binding sequence.
            cw.atEnd = true;
          }
    }

    if (onlyEnd)
    {
      // The current window never met its end condition, so with onlyEnd it is dropped.
      opCtx.currentWindow = null;
      if (opCtx.slidingWindowLength == 0)
        return null;

      // return the first of the sliding windows...
      WindowContext window = opCtx.slidingWindow[0];
      assert window.atEnd;
      System.arraycopy(opCtx.slidingWindow,
                       1,
                       opCtx.slidingWindow,
                       0,
                       --opCtx.slidingWindowLength);
      return window;
    }
    else
    {
      WindowContext window = opCtx.currentWindow;
      opCtx.currentWindow = null;
      // do we have anything to return?
      if (window.arrLength == 0)
        window = null;
      return window;
    }
  }

  
  // (Re-)fill opCtx.currentItem (opCtx.previousItem if needed)
  // from the binding sequence. Set opCtx.position.
  private boolean nextBinding(WindowOperatorContext opCtx)
    throws XQueryException
  {
    assert opCtx != null;

    if (needPrevious)
    {
      // currentItem starts as EMPTY_SEQUENCE after reset, so on the first call the previous item
      // becomes the empty sequence.
      assert opCtx.currentItem != null;
      // the current item is kept as previous item, so materialize it.
      opCtx.currentItem.materialize();

      opCtx.previousItem = opCtx.currentItem;
      // don't set to null; opCtx.currentItem will be replaced by
      // opCtx.nextItem or opCtx.bindingSequence.next().
    }

    // logically, copy the content of opCtx.nextItem to opCtx.currentItem.
    // Optimization: swap instead.
    if (opCtx.nextItem == null || opCtx.nextItem == EMPTY_SEQUENCE)
    {
      if (!opCtx.bindingSequence.hasNext())
        return false;

      // copy the item value to avoid messing up with multiple bindings.
      opCtx.currentItem = opCtx.bindingSequence.next();
      opCtx.currentItem =
        new Sequence(opCtx.currentItem.getValue(), // to remove references to a variable.
                      false);
    }
    else
    {
      // just advance (without copying the next item to current item).
      opCtx.currentItem = opCtx.nextItem;
      opCtx.nextItem = null;
    }

    // At the end of input the next variable is bound to the empty sequence.
    if (needNext)
    {
        // materialize the current item before reading ahead in the
        // binding sequence.
        opCtx.currentItem.materialize();

        // read the next item in the binding sequence.
        if (opCtx.bindingSequence.hasNext())
        {
          // read the next item of the binding sequence into the nextItem.
          opCtx.nextItem = opCtx.bindingSequence.next();
          opCtx.nextItem =
            new Sequence(opCtx.nextItem.getValue(), // to remove references to a variable.
                          false);
        }
        else
          opCtx.nextItem = EMPTY_SEQUENCE;
    }

    // finally update position...
    opCtx.position++;
    return true;
  }

  // evaluate the condition using (when needed) the tuple.
  private Boolean evaluateCondition(WindowOperatorContext opCtx,
                                    WindowContext window,
                                    Condition oc,   // operator context.
                                    ConditionContext cc   // context
                                    )
    throws XQueryException
  {
    assert opCtx != null;
    assert window != null;
    assert oc != null;
    assert cc != null;

    // fill the condition context with read variables.
    if (oc.positionIndex != -1)
      cc.position = new Sequence(opCtx.position);
    if (oc.previousIndex != -1)
      cc.previousItem = opCtx.previousItem;
    if (oc.currentIndex != -1)
      cc.currentItem = opCtx.currentItem;
    if (oc.nextIndex != -1)
      cc.nextItem = opCtx.nextItem;

    Boolean result = null;
    // A constant condition skips the operator and the variable binding. Its current, position,
    // previous and next values are still recorded above for the output tuple.
    if (oc.fixedResult != null)
      // we have a constant condition...
      result = oc.fixedResult;
    else
    {
      // Each variable the condition operator reads is bound before it runs. The window variable
      // index gets the condition's current item, and start and end variables come from this
      // window's own contexts. Any other variable must already be set in the plan context.
      for (int i=0; i<oc.currentIndices.length; i++)
      {
        int idx = oc.currentIndices[i];
        assert idx != -1;
        if (idx == windowVariableIndex)
          opCtx.planContext.setCurrentVariable(idx, cc.currentItem);
        else if (idx == startCondition.currentIndex)
          opCtx.planContext.setCurrentVariable(idx, window.startCondition.currentItem);
        else if (idx == startCondition.positionIndex)
          opCtx.planContext.setCurrentVariable(idx, window.startCondition.position);
        else if (idx == startCondition.previousIndex)
          opCtx.planContext.setCurrentVariable(idx, window.startCondition.previousItem);
        else if (idx == startCondition.nextIndex)
          opCtx.planContext.setCurrentVariable(idx, window.startCondition.nextItem);
        else if (idx == endCondition.currentIndex)
          opCtx.planContext.setCurrentVariable(idx, window.endCondition.currentItem);
        else if (idx == endCondition.positionIndex)
          opCtx.planContext.setCurrentVariable(idx, window.endCondition.position);
        else if (idx == endCondition.previousIndex)
          opCtx.planContext.setCurrentVariable(idx, window.endCondition.previousItem);
        else if (idx == endCondition.nextIndex)
          opCtx.planContext.setCurrentVariable(idx, window.endCondition.nextItem);
        else
          assert opCtx.planContext.getCurrentVariable(idx) != null;
      }

      // The operator context is kept per ConditionContext, so each window reuses its own context
      // across evaluations.
      cc.conditionOperatorContext =
        oc.operator.execute(opCtx.planContext, cc.conditionOperatorContext);
      // evaluate the operator.
      XTuple t = oc.operator.next(opCtx.planContext, cc.conditionOperatorContext);
      // No tuple counts as false. Otherwise the effective boolean value of the first sequence
      // decides.
      if (t == null)
        result = Boolean.FALSE;
      else
      {
        Sequence s = t.getSequenceAtIndex(0);
        result =
          (s.getValue().effectiveBooleanValue() ?
           Boolean.TRUE : Boolean.FALSE);
      }
    }

    // Callers compare the result with Boolean.TRUE by reference, so only the canonical constants
    // may be returned.
    assert result == Boolean.TRUE || result == Boolean.FALSE;
    return result;
  }

  private XTuple createReturnTuple(WindowContext window,
                                   Sequence sequence)
  {
    assert window != null;
    assert window.atEnd;
    assert sequence != null;

    // Slot 0 holds the window. Then come the start item, position, previous and next, then the
    // same four for the end, each only if bound. For example, with only the start position and the
    // end item bound the tuple is [window, start position, end item].
    Sequence[] seqs =  new Sequence[nrVariables];
    int idx = 0;
    seqs[idx] = sequence;
    if (startCondition.currentIndex != -1)
      seqs[++idx] = window.startCondition.currentItem;
    if (startCondition.positionIndex != -1)
      seqs[++idx] = window.startCondition.position;
    if (startCondition.previousIndex != -1)
      seqs[++idx] = window.startCondition.previousItem;
    if (startCondition.nextIndex != -1)
      seqs[++idx] = window.startCondition.nextItem;
    if (endCondition.currentIndex != -1)
      seqs[++idx] = window.endCondition.currentItem;
    if (endCondition.positionIndex!= -1)
      seqs[++idx] = window.endCondition.position;
    if (endCondition.previousIndex != -1)
      seqs[++idx] = window.endCondition.previousItem;
    if (endCondition.nextIndex != -1)
      seqs[++idx] = window.endCondition.nextItem;
    return new XTuple(seqs, this);
  }

  public void accept(ExecutionPlanVisitor v) throws XQueryException
  {
    v.visit(this);
  }

  /** Condition. */
  private static class Condition
  {
    public final PhysicalOperator operator;
    public final int [] currentIndices;
    // Fixed result for the condition if possible.
    public final Boolean fixedResult;
    public final int currentIndex; // start/end item
    public final int positionIndex; // start/end position
    public final int previousIndex; // start/end previous
    public final int nextIndex; // start/end next

    public Condition(PhysicalOperator operator,
                     int [] currentIndices,
                     Boolean fixedResult,
                     int currentIndex,  // start/end item
                     int positionIndex, // start/end position
                     int previousIndex, // start/end previous
                     int nextIndex      // start/end next
                     )
    {
      this.operator = operator;
      this.currentIndices = currentIndices;
      this.fixedResult = fixedResult;
      this.currentIndex = currentIndex;
      this.positionIndex = positionIndex;
      this.previousIndex = previousIndex;
      this.nextIndex = nextIndex;
    }
  }

  private static class ConditionContext
  {
    PhysicalOperatorContext conditionOperatorContext;

    Sequence position;
    Sequence currentItem;
    Sequence previousItem;
    Sequence nextItem;

    public ConditionContext()
    {
      reset();
    }

    public void reset()
    {
      position = null;
      currentItem = EMPTY_SEQUENCE;
      previousItem = null;
      nextItem = null;
    }
  }

  /**
   * Buffer for one window's items plus the variables captured at its start and end.
   */
  private static class WindowContext
  {
    // True once the window is complete.
    boolean atEnd = false;
    public ConditionContext startCondition = new ConditionContext();
    public ConditionContext endCondition = new ConditionContext();

    public Item[] arr = new Item[10];
    public int arrLength = 0;

    public WindowContext()
    {
    }

    public void reset()
    {
      atEnd = false;
      startCondition.reset();
      endCondition.reset();
      // reset arrays; don't allocate new if allocated.
      if (arr == null)
        arr = new Item[10];
      else
        for (int i=0; i<arrLength; i++)
          arr[i] = null;
      arrLength = 0;
    }

    /** 
     * Add the item to this window.
     *
     * @param sequence the item to add; a single item.
     *
     * @throws XQueryException if reading the item fails.
     */
    public void add(Sequence sequence)
      throws XQueryException
    {
      assert sequence != null;

      if (arr.length == arrLength)
      {
        // grow by at least one...
        Item [] tmp = arr;
        // Capacity grows 10, 21, 43.
        arr = new Item[tmp.length*2+1];
        System.arraycopy(tmp, 0, arr, 0, tmp.length);
      }
      // The sequence must hold exactly one item.
      arr[arrLength++] = sequence.getValue().asItem();
    }

    // Empty this window and return a Value that contains all its items.
    public Value endOfWindow()
    {
      // Callers must not end an empty window; endOfResults() checks arrLength first.
      assert arrLength > 0;
      assert arr != null;

      atEnd = true;

      Value value;

      if (arrLength == 1)
      {
        // A single item is returned as its own value; the array is kept and only its slot cleared.
        value = Value.asValue(arr[0]);
        arr[0] = null;
      }
      else
      {
        value = new SequenceExtent(arr, 0, arrLength);
        // The array is passed to the SequenceExtent and the window drops its reference instead of
        // clearing it. reset() then allocates a new one.
        arr = null;
      }

      arrLength = 0;
      return value;
    }
  }

  /**
   * WindowPhysOpImpl operator context.
   */
  private class WindowOperatorContext implements PhysicalOperatorContext
  {
    ExecutionPlanContextImpl planContext;

    // at end
    boolean atEnd;

    // binding sequence to consume.
    SequenceUngrouper bindingSequence;
    // the position of the current item in the binding sequence.
    long position;
    // the previous, current, next binding sequence item.
    Sequence previousItem;
    Sequence currentItem;
    Sequence nextItem;
    
    // the variable that collect the current sequence.
    WindowContext currentWindow;

    // sliding windows.
    WindowContext [] slidingWindow;
    int slidingWindowLength;
    // the candidate next sliding window; it is added to the sliding windows
    // when the start condition is true.
    WindowContext nextSlidingWindow;

    StreamingStartOnlyWindowSequence streamingStartOnlySequence;

    public WindowOperatorContext(ExecutionPlanContextImpl planContext)
    {
      if (isSliding)
      {
        slidingWindowLength = 0;
        // The queue starts empty and grows on the first push.
        slidingWindow = new WindowContext[slidingWindowLength];
        nextSlidingWindow = new WindowContext();
      }
      reset(planContext);
    }

    public void reset(ExecutionPlanContextImpl planContext)
    {
      assert planContext != null;
      // reset must reset the planContext.
      this.planContext = new ExecutionPlanContextImpl(planContext);
      // evaluateCondition() writes condition variables into this copy, which starts with the
      // caller's current variables.
      this.planContext.setCurrentVariables(planContext);
      this.atEnd = false;
      this.bindingSequence = null;
      // Sliding windows are created on demand in next(). A tumbling window is allocated once here
      // and cleared for each window.
      this.currentWindow = (isSliding ? null : new WindowContext());
      // position starts at 0 and nextBinding() increments it after each item, so the first item
      // has position 1, matching XQuery's 1-based window positions.
      this.position = 0;
      this.previousItem = null;
      this.currentItem = EMPTY_SEQUENCE;
      this.nextItem = null;
      for (int i=0; i<slidingWindowLength; i++)
        this.slidingWindow[i] = null;
      this.slidingWindowLength = 0;
      this.streamingStartOnlySequence = null;
    }
  }

  /**
   * A window sequence of a window without end condition. Its items are
   * read from the binding sequence of the operator context on demand,
   * until an item satisfies the start condition again.
   */
  private class StreamingStartOnlyWindowSequence extends Sequence
    implements SubXQueryStreamReaderProducer
  {
    private WindowOperatorContext operatorCntxt;
    private boolean atFirst;
    private ConditionContext startConditionContext;
    // true if there are no more items in this window.
    boolean atEnd;

    StreamingStartOnlyWindowSequence(WindowOperatorContext opCtx)
      throws XQueryException
    {
      super(null, windowVariableReferencedOnce);
      assert opCtx != null;

      this.operatorCntxt = opCtx;
      this.atFirst = true;
      this.startConditionContext = new ConditionContext();
      this.atEnd = opCtx.atEnd;
      ensureConstantStartCondition();
    }

    // creates the sequence following the given sequence; shares the operator
    // context and allocates a new start condition context.
    private StreamingStartOnlyWindowSequence(StreamingStartOnlyWindowSequence s)
      throws XQueryException
    {
      // The start context filled by the previous sequence, when it found this window's opening
      // item, becomes the window's start context. A fresh context is used to find the next opening
      // item.
      super(null, windowVariableReferencedOnce);
      this.operatorCntxt = s.operatorCntxt;
      this.atFirst = s.atFirst;
      this.atEnd = operatorCntxt.atEnd;

      // shift the start condition context: it contains the variables of
      // the item that started this window.
      operatorCntxt.currentWindow.startCondition = s.startConditionContext;
      // allocate  new Condition Context
      startConditionContext = new ConditionContext();
      // finally, remove references in the start condition that is
      // shifted...
      ensureConstantStartCondition();
    }

    /**
     * Draining the unread rest of this window leaves the binding sequence just past the next
     * window's opening item, which nextInWindow() stored in the window buffer. If the input runs
     * out while draining, operatorCntxt.atEnd is set.
     */
    public StreamingStartOnlyWindowSequence nextSequence()
      throws XQueryException
    {
      // skip the rest of this window
      while (!atEnd)
        nextInWindow();

      // return a new sequence.
      return new StreamingStartOnlyWindowSequence(this);
    }

    // read the next item in the current window, setting atEnd to true when
    // there are no more items in the current window. An item that starts
    // the next window is kept in the current window context for it.
    private Sequence nextInWindow()
      throws XQueryException
    {
      if (operatorCntxt.atEnd)
        return null;

      if (atFirst)
      {
        atFirst = false;
        // The window buffer holds exactly the opening item, added by next() or by the previous
        // sequence. It is taken out so the window holds no items while streaming.
        assert operatorCntxt.currentWindow.arrLength == 1;
        Sequence s = new Sequence(Value.asValue(operatorCntxt.currentWindow.arr[0]), false);
        operatorCntxt.currentWindow.arr[0] = null;
        operatorCntxt.currentWindow.arrLength = 0;
        return s;
      }
      else
      {
        if (nextBinding(operatorCntxt))
        {
          // Evaluate the start condition with this sequence's start condition
          // context, so that the start variables of the current window are
          // kept until the next sequence takes them over.
          ConditionContext prevCollectorContext =
            operatorCntxt.currentWindow.startCondition;
          assert operatorCntxt.currentWindow.startCondition !=
            startConditionContext;
          // The start condition is evaluated with this sequence's own context swapped in as the
          // window's start context. Start-variable references inside the condition then see the
          // values of the item under test, not those of the item that opened the current window.
          operatorCntxt.currentWindow.startCondition = startConditionContext;
          Boolean sr =
            evaluateCondition(operatorCntxt,
                              operatorCntxt.currentWindow,
                              startCondition,
                              startConditionContext);
          if (sr == Boolean.TRUE)
          {
            // Prepare for next sequence.
            ensureConstantStartCondition();
            
            // Restore the old item collector context, put this item in the
            // current window and return null to stop reading items in this
            // window.
            operatorCntxt.currentWindow.startCondition = prevCollectorContext;
            // The opening item of the next window is parked in the window buffer. With atFirst
            // set, the following sequence returns it first from arr[0].
            operatorCntxt.currentWindow.add(operatorCntxt.currentItem);
            atFirst = true;
            atEnd = true;
            return null;
          }
          else
          {
            // restore the previous context.
            operatorCntxt.currentWindow.startCondition = prevCollectorContext;
            return operatorCntxt.currentItem;
          }
        }
        else
        {
          // Exhausting the binding sequence ends both this window and the operator.
          atEnd = true;
          operatorCntxt.atEnd = true;
          return null;
        }
      }
    }

    // Materializes the start condition variables so that they no longer
    // refer to the stream, and marks the current window as ended.
    private void ensureConstantStartCondition() throws XQueryException
    {
      WindowContext currentWindow = operatorCntxt.currentWindow;
      // When next is bound, nextBinding() has already materialized the current item before reading
      // ahead, so only the next item needs it. Otherwise the current item is materialized.
      if (startCondition.nextIndex != -1)
      {
        assert currentWindow.startCondition.currentItem.isMaterialized();
        assert currentWindow.startCondition.nextItem != null;
        currentWindow.startCondition.nextItem.materialize(); // remove references
      }
      else if (startCondition.currentIndex != -1)
      {
        currentWindow.startCondition.currentItem.materialize(); // remove references
      }
      // createReturnTuple() asserts the window is ended, so the streamed window is marked ended
      // before it is returned.
      currentWindow.atEnd = true;
    }

    /**
     * The first nextInWindow() call returns the opening item, so the array always gets at least
     * one item. Capacity grows 3, 7, 15.
     */
    protected void _materialize()
      throws XQueryException
    {
      assert value == null;
      Item [] arr = new Item[3];
      int i = 0;

      // must run at least once.
      Sequence seq = nextInWindow();
      arr[i++] = seq.getValue().asItem();
      while ((seq = nextInWindow()) != null)
      {
        if (arr.length == i)
        {
          Item [] tmp = arr;
          // grow by at least one...
          arr = new Item[tmp.length*2+1];
          System.arraycopy(tmp, 0, arr, 0, tmp.length);
        }
        arr[i++] = seq.getValue().asItem();
      }
      value = new SequenceExtent(arr, 0, i);
    }

    public SequenceUngrouper getSequenceUngrouper()
      throws XQueryException
    {
      // With a single reference, items are streamed from the binding sequence as they are read,
      // without materializing the window.
      if (isReferencedOnce)
        return new SequenceUngrouperImpl();
      else
        return super.getSequenceUngrouper();
    }

    public XQueryStreamReader getStreamReader() throws XQueryException
    {
      if (isReferencedOnce)
        return new AppendXQueryStreamReader(this);
      else
        return super.getStreamReader();
    }

    /**
     * Each call yields a reader for one more item of the window; null ends the append.
     */
    public XQueryStreamReader getNextSubXQueryStreamReader()
      throws XQueryException
    {
      Sequence seq = nextInWindow();
      if (seq != null)
        return seq.getStreamReader();
      else
        return null;
    }

    /**
     * Ungroups the items of the current window as they are read.
     */
    private class SequenceUngrouperImpl implements SequenceUngrouper
    {
      private Boolean hasNext;
      private Sequence next;

      public SequenceUngrouperImpl()
      {
        this.hasNext = null;
        // The initial current item is replaced by hasNext() before next() may be called.
        this.next = operatorCntxt.currentItem;
      }

      public boolean hasNext()
        throws XQueryException
      {
        if (hasNext == null)
        {
          next = nextInWindow();
          hasNext = (next != null);
        }
        return hasNext.booleanValue();
      }

      /**
       * next() must follow a hasNext() that returned true. Each hasNext() after a next() reads one
       * more item.
       */
      public Sequence next()
      {
        assert hasNext != null && hasNext == Boolean.TRUE;
        hasNext = null; // consume
        return next;
      }
    }
  }
}
