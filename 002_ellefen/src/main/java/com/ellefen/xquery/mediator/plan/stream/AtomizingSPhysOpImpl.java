/*
 * Turns each value produced by a child operator into atomic values. A single item is atomized
 * straight into a new SItem, while a multi-item value is wrapped in a lazy sequence that atomizes
 * one item per nextItem call. An item backed by an in-memory Item goes through the shared
 * atomizer. An item positioned on a stream reader is instead atomized by reading events up to the
 * end of the current node and concatenating their character content into an untyped atomic value.
 * The static helpers can be called without an operator instance, and execute only forwards to the
 * child.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

class AtomizingSPhysOpImpl extends SPhysicalOperatorImpl {
  private final SPhysicalOperator child;
  /**
   * One atomizer instance, shared by every operator and helper in this class.
   */
  private final static Atomizer.AtomizingFunction atomizer = Atomizer.AtomizingFunction.getInstance();  
  /**
   * Sentinel that atomizeStream returns for null or empty content; callers compare against it by
   * reference, so the same object must be returned every time.
   */
  protected static CharSequence ZERO_LENGTH = "";

  public AtomizingSPhysOpImpl(int l, String name, SPhysicalOperator ch) {
    super(l, name, null);
    assert(ch != null);
    child = ch;
  }

  public void execute(SExecutionContext sec) throws XQueryException {
    child.execute(sec); 
  }

  public boolean applyXmlProjection() { return false; }
  public void streamableSourceChanged(SExecutionContext sec) throws XQueryException {}

  public SValueRepresentation next(SExecutionContext sec) throws XQueryException {
    SValueRepresentation svr = child.next(sec);
    if (svr == null)
      return null;
    SItem si = svr.trySingleton();
    if (si != null) {
      // Singleton fast path: the result is atomized at once and no sequence wrapper is created.
      return new SItem(atomizeSItem(si, sec.plan.planExceptionFactory));
    }
    // Multi-item values are atomized lazily, one item per nextItem call on the wrapper.
    return new AtomizingSSequence(svr.iterate(), sec.plan.planExceptionFactory);
  }

  public String getOperatorName() {
    return "AtomizingSPhysOpImpl";
  }
  
  public void log(LoggerContext lc) throws XQueryException {
    addCommonLoggingAttributes(lc);
    lc.beginOperator(getOperatorName());
    child.log(lc);
    lc.endOperator();
  }
  
  // -----------------------------------------------------
  // Atomization helpers
  // -----------------------------------------------------

  static Item atomizeSItem(SItem si, SExecutionContext.PlanExceptionFactory ec) throws XQueryException {
    assert(si != null);
    if (si.item != null) {
      assert(si.xsr == null);
      return atomizeItem(si.item, ec);
    } else {
      assert(si.xsr != null);
      CharSequence res = atomizeStream(si, ec, null);
      // The reference comparison with ZERO_LENGTH maps every empty stream result to the shared
      // zero-length untyped value instead of allocating a new one.
      return res == ZERO_LENGTH ? UntypedAtomicValue.ZERO_LENGTH_UNTYPED : new UntypedAtomicValue(res);
    }
  }

  /**
   * Returns the string value of the atomized item. For a stream-backed item the text is collected
   * into fsb, which is cleared first and may itself be the returned object, so the result is valid
   * only until fsb is reused.
   */
  static CharSequence atomizeSItemCS(SExecutionContext sec, SItem si, FastStringBuffer fsb) throws XQueryException {
    if (si.item != null) {
      Item res = atomizeItem(si.item, sec.plan.planExceptionFactory);
      assert(res instanceof AtomicValue);
      return res.getStringValueCS();
    } else {
      fsb.clear();
      return atomizeStream(si, sec.plan.planExceptionFactory, fsb);
    }
  }

  static Item atomizeItem(Item i, SExecutionContext.PlanExceptionFactory ec) throws XQueryException {
    assert(i != null);
    // The atomizer yields an iterator; a singleton is unwrapped, and any other result is cast to
    // Item, so it must already be one.
    SequenceIterator iter = atomizer.map(i);
    if (iter instanceof SingletonIterator) {
      return ((SingletonIterator)iter).next();
    }
    return (Item)iter;
  }
  
  static CharSequence atomizeStream(SItem si, SExecutionContext.PlanExceptionFactory ec) throws XQueryException {
    return atomizeStream(si, ec, null);
  }

  /**
   * Reads from the current event of si.xsr. For the start kinds it consumes the stream up to the
   * matching end, leaving the reader there. When fsb is null and the node has exactly one content
   * event, that event's text is returned without being copied into a buffer.
   */
  static CharSequence atomizeStream(SItem si, SExecutionContext.PlanExceptionFactory ec, FastStringBuffer fsb) throws XQueryException {
    assert((si.xsr != null) && (si.item == null));
    
    CharSequence res;
    int startType = si.xsr.getEventType();
    switch (startType) {
    case 1:
    case 7:
      {
        // -------------------------------------------------
        // Algorithm:
        // -------------------------------------------------
        // o  we get the first event after the START_* event.
        // o  if it is followed by the END_ELEMENT or END_DOCUMENT event
        //    on the level of START_*, the result is the text of that
        //    first event and we are done.
        // o  in other case read all events until we hit END_* event
        //    on the level of START_*: the content of all char
        //    events is appended to the result
        // -------------------------------------------------

        int depth = XQueryStreamReader.LevelModifier[startType];
        String text = null;
        FastStringBuffer localFsb = fsb;

        int evType = si.xsr.next();
        // Depth starts at the start event's modifier and returns to 0 at its matching end. For
        // example, with a start modifier of 1, a first event that keeps depth at 1 is content,
        // while one that brings it to 0 means the node is empty.
        depth += XQueryStreamReader.LevelModifier[evType];
        // depth == 0 means we are on level of START_*
        if (depth != 0) {
          switch (evType) {
          case 1:
          case 2:
            // Without a caller buffer, a non-text first event contributes an empty string, which
            // seeds the buffer if more events follow.
            if (localFsb == null) {
              text = "";
            }
            break;
          case 3:
          case 5:
            if (localFsb == null) {
              text = "";
            }
            break;
          case 4:
            if (localFsb == null) {
              text = si.xsr.getText();
            } else {
              localFsb.append(si.xsr.getText());              
            }
            break;
          case 12:
            if (localFsb == null) {
              text = si.xsr.getText();
            } else {
              localFsb.append(si.xsr.getCharactersArray());              
            }
            break;
          default: throw ec.createIntenalError();
          }

          evType = si.xsr.next();
          depth += XQueryStreamReader.LevelModifier[evType];
          if (depth != 0) {
            // more content follows: collect everything in a buffer
            if (localFsb == null) {
              // A second content event exists, so the single-text shortcut is abandoned in favour
              // of a buffer seeded with the first event's text.
              localFsb = new FastStringBuffer(text);
              text = null;
            } else {
              assert(text == null);
            }
            do {
              switch (evType) {
              case 1:
              case 2:
              case 3:
              case 5:
                // Nested start, end and other non-text events add nothing; only events 4 and 12
                // contribute characters, so text inside nested elements is still collected.
                break;
              case 4:
                localFsb.append(si.xsr.getText());
                break;
              case 12:
                localFsb.append(si.xsr.getCharactersArray());
                break;
              default: throw ec.createIntenalError();
              }
              evType = si.xsr.next();
              depth += XQueryStreamReader.LevelModifier[evType];
            } while (depth != 0);
          }
        }

        if (localFsb != null) {
          res = localFsb;
        } else {
          res = text;
        }
        break;
      }
    case 3: 
      res = si.xsr.getPIData(); break;
    case 4:
      res = si.xsr.getText(); break;
    case 5:
      res = si.xsr.getText(); break;
    case 10: 
      // The first attribute's value is taken as the content.
      res = si.xsr.getAttributeValue(0); break;
    case 11:
      res = (CharSequence)si.xsr.getObject(); break;
    case 12: 
      res = si.xsr.getText(); break;
    default:
      throw ec.createIntenalError();
    }

    // Null and empty content both collapse to the ZERO_LENGTH sentinel.
    return (res == null || res.length() == 0) ? ZERO_LENGTH : res;
  }

  static class AtomizingSSequence extends AbstractSSequence {
    private SSequence seq;
    /**
     * A single SItem is reused for every result: each call overwrites it, so callers must consume
     * an item before asking for the next one.
     */
    private SItem atomizedItem;
    private SExecutionContext.PlanExceptionFactory planExceptionFactory;

    public AtomizingSSequence(SSequence seq, SExecutionContext.PlanExceptionFactory planExceptionFactory) {
      assert(seq != null);
      this.seq = seq;
      this.atomizedItem = new SItem();
      assert(planExceptionFactory != null);
      this.planExceptionFactory = planExceptionFactory;
    }
    
    public SItem nextItem() throws XQueryException {
      if (seq == null) 
        return null;
      
      SItem next = seq.nextItem();
      
      if (next == null) {
        // Dropping the source marks exhaustion, so later calls return null without touching it
        // again.
        seq = null; 
        return null; }
      
      atomizedItem.item = atomizeSItem(next, planExceptionFactory);
      return atomizedItem;
    }
  }

}
