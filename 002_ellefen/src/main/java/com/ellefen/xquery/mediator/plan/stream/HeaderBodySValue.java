/*
 * Presents the items of an SXTupleSequence as a value whose every item is read through a stream
 * reader. Each call to iterate creates a new HeaderBodySSequence, but all of them share the
 * current item and its start depth kept in this object. A new iteration therefore first resumes
 * the item that the previous one left, skipping the item's remaining closing events through
 * depthCorrected, before it pulls fresh items from the tuple sequence.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

class HeaderBodySValue implements SValueRepresentation {
  
  private SXTupleSequence seq;
  
  private SItem current;
  private int currentStartDepth;
      
  HeaderBodySValue(SXTupleSequence seq) {
    assert (seq != null);
    
    this.seq = seq;
    this.currentStartDepth = -1;    
    assert seq.scontext.shared.levelCorrectingNameStack != null; 
  }

  public int getQuantifier() {
    // The result depends only on whether the plan is a let plan.
    return seq.scontext.plan.isLet ? 3 : 1;
  }

  /**
   * Always null, so callers must go through iterate.
   */
  public SItem trySingleton() throws XQueryException {
    return null;
  }

  public SSequence iterate() {
    return new HeaderBodySSequence();
  }

  // Skips closing events of the item until the given start depth is reached;
  // wraps the reader in a depth-correcting reader where the depth differs.
  private SItem depthCorrected(SItem item, int depth) throws XQueryException  {
    assert (item.xsr != null && item.item == null);
    assert depth >= 0;
      
    int type = item.xsr.getEventType();
    boolean adjust = XQueryStreamReader.LevelModifier[type] < 0;
    int d = item.xsr.getCurrentDepth();

    // With start depth 3 and the reader on a closing event at depth 4, events are advanced until
    // the depth reaches 2 or a non-closing event appears. Stopping on a closing event at depth 2
    // means the item is finished, and null is returned.
    while (XQueryStreamReader.LevelModifier[type] < 0 && d+1 != depth) {        
      type = item.xsr.next ();
      d = item.xsr.getCurrentDepth();
    }
      
    assert d + 1 >= depth;
    
    if (type == 0) {
      return null;
    }
    // If the item is not finished, it is wrapped when the reader stands deeper than the start
    // depth.
    if (!adjust || d + 1 != depth) {
      if (d > depth || adjust && d == depth) {
        item = new SItem(new DepthCorrectingStreamReader(
            depth, d, item.xsr, 
                seq.scontext.shared.levelCorrectingNameStack));
      }
      return item;
    }
    return null;
  } 
     
  class HeaderBodySSequence extends AbstractSSequence {
     private boolean beforeFirst = true;    
    
    public SItem nextItem() throws XQueryException  {
      if (beforeFirst) {
        beforeFirst = false;
        if (current != null) {
          if (current.xsr == null){
            return current;
          }
          else {
            SItem item = depthCorrected(current, currentStartDepth);
            if (item != null) {
              return item;
            }
          }
        }
      }
      current = seq.nextItem();
      if (current == null) {
        return null;
      }
      if (current.xsr == null) {
        assert current.item != null;
        
        // Materialized items are turned into a stream reader, so every item returned has xsr set.
        current = new SItem (seq.scontext.shared.materializingContext.createSaxonToSXQueryStreamReader(current.item));
      }
      assert current.xsr != null;
      // This depth is what depthCorrected later uses to find where this item ends.
      currentStartDepth = current.xsr.getCurrentDepth();
      return current;
    }
  }
};
