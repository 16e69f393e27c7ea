/*
 * Implements for-iteration in a streaming plan. Each value from the child is flattened into single
 * items, returned one per next call, and an optional positional operator is advanced once for each
 * item returned. The partly consumed child sequence lives in this operator's slot of the execution
 * context. There, null means the next child value must be fetched, and AtEnd means the child is
 * exhausted.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

class ForSPhysOpImpl extends SPhysicalOperatorImpl implements STypeChecker.STypeChecking {
  private final SPhysicalOperator child;
  private final PositionalSPhysOpImpl positional;

  public ForSPhysOpImpl(int l, String name, SPhysicalOperator ch, PositionalSPhysOpImpl pos) {
    super(l, name, null);
    assert(ch != null);
    child = ch;
    positional = pos;
  }

  // -----------------------------------
  // Type check support
  // -----------------------------------

  public void setTypeCheck(STypeChecker.SType stype)
  { if (child instanceof PathSPhysOpImpl) ((PathSPhysOpImpl)child).setTypeCheck(stype); }
  
  /**
   * Type checks apply only when the child is a path operator; otherwise setting one does nothing
   * and none is reported.
   */
  public boolean hasTypeCheck() 
  { return (child instanceof PathSPhysOpImpl) ? ((PathSPhysOpImpl)child).hasTypeCheck() : false; }

  public void notifyFixedResultFalse(SExecutionContext sec)
  { if (child instanceof PathSPhysOpImpl) ((PathSPhysOpImpl)child).notifyFixedResultFalse(sec); }

  // -----------------------------------
 
  public void execute(SExecutionContext sec) throws XQueryException {
    child.execute(sec); 
    // Clears the iteration state so that the first next call pulls a fresh value from the child.
    sec.operatorContext[contextIndex] = null;
    if (positional != null)
      positional.execute(sec);
  }

  public boolean applyXmlProjection() { return false; }
  public void streamableSourceChanged(SExecutionContext sec) throws XQueryException {
    // A changed source discards any partly consumed child sequence.
    sec.operatorContext[contextIndex] = null;
  }


  public SValueRepresentation next(SExecutionContext sec) throws XQueryException {
    Object ctx = sec.operatorContext[contextIndex];
    if (ctx == AtEnd) return null;
    
    // Note: Not (ctx instanceof SSequence). Null means end of child seq.
    SSequence childSeq = (SSequence)ctx;

    SItem res = null;
    while (res == null) {

      if (childSeq == null) {

        SValueRepresentation svr = child.next(sec);
        if (svr == null) {
          sec.operatorContext[contextIndex] = AtEnd;
          return null; 
        }
        // A singleton is returned directly, without storing a sequence in the slot.
        res = svr.trySingleton();
        if (res != null) {
          // done: return iter var
          if (positional != null) {
            positional.next(sec); }
          return res;
        }
        
        childSeq = svr.iterate();
        sec.operatorContext[contextIndex] = childSeq;
      }

      assert(sec.operatorContext[contextIndex] == childSeq);

      res = childSeq.nextItem();
      if (res == null) {
        // The current child value is exhausted, so the slot is cleared and the loop pulls the next
        // value.
        sec.operatorContext[contextIndex] = childSeq = null; 
        continue; 
      }
      
      // done: return iter var
      if (positional != null) {
        positional.next(sec); }
      return res;

    }

    // why are we here?
    throw sec.plan.planExceptionFactory.createIntenalError();
  }

  public String getOperatorName() {
    return "ForSPhysOpImpl";
  }
  
  public void log(LoggerContext lc) throws XQueryException {
    addCommonLoggingAttributes(lc);
    lc.beginOperator(getOperatorName());
    if( positional != null) {
      positional.log(lc);
    }
    child.log(lc);
    lc.endOperator();
  }
}
