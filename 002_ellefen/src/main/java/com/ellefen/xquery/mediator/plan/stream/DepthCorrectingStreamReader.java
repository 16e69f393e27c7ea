/*
 * Supplies synthetic start events for the levels lying between a base depth and a target depth.
 * Each level's name, namespace URI and prefix come from a shared TripleStack, and afterwards
 * control passes back to the wrapped reader set as the resume stream. Only the name accessors
 * answer. All other queries ask about content these synthetic events never carry, so they throw
 * IllegalStateException or report zero counts.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.stream.AbstractXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

class DepthCorrectingStreamReader extends AbstractXQueryStreamReader implements SXQueryStreamReader, MaterializingSXQueryStreamReader {
  private int nrOfLevels;
  private final TripleStack nameStack;
  private int nameStackIx;


  public DepthCorrectingStreamReader(int baseLvl, int targetLvl, SXQueryStreamReader msxr, TripleStack nameStack) {
    setResumeStream(msxr);

    assert((baseLvl >= 0) && (targetLvl >= baseLvl));
    assert(nameStack != null);
    // The wrapped reader must be on an event that does not decrease depth.
    assert(LevelModifier[msxr.getEventType()] >= 0);
 
    this.nameStack = nameStack;
    this.nrOfLevels = targetLvl - baseLvl;
    // If the wrapped reader already sits on a depth-increasing event, that event supplies the
    // deepest level, so one fewer is synthesized. Example: base 1 and target 3 on a non-start
    // event give two synthetic levels, with nameStackIx starting at 0.
    if (LevelModifier[msxr.getEventType()] > 0)
      --nrOfLevels;
    this.nameStackIx = baseLvl - 1;
    assert(nameStack.size >= nameStackIx + nrOfLevels);
    
    // start document at the root level, start element otherwise
    this.eventType = (nameStackIx == 0) 
      ? 7 
      : 1;
  }
  
  protected int _next() throws XQueryException {
    // Each call emits one synthetic start element and moves to the next name-stack entry; in the
    // example above, two calls reach index 2.
    if (nrOfLevels != 0) {
      assert((eventType == 1) || (eventType == 7));
      eventType = 1;
      --nrOfLevels;
      ++nameStackIx;
      return eventType;
    }

    final XQueryStreamReader msxr = getResumeStream();
    // Once all levels are emitted, a wrapped event that leaves depth unchanged is stepped past
    // before 13 is returned, while a depth-increasing event is kept in place.
    if (LevelModifier[msxr.getEventType()] == 0) {
      msxr.next();
    }
    return 13;
  }

  public int getAttributeAtomicType(int index)  { throw new IllegalStateException(); }
  public int getAttributeCount()  { return 0; }
  public String getAttributeLocalName(int i) { throw new IllegalStateException(); }
  public String getAttributeNamespace(int i) { throw new IllegalStateException(); }
  public Object getAttributeObject(int i)    { throw new IllegalStateException(); }
  public String getAttributePrefix(int i)    { throw new IllegalStateException(); }
  public String getAttributeValue(int i)     { throw new IllegalStateException(); }
  public Comparable getAttributeNodeId(int i) { throw new IllegalStateException(); }

  public CharSlice getCharactersArray() { throw new IllegalStateException(); }
  /**
   * Names come from the name-stack entry of the level emitted last.
   */
  public String getLocalName()          { return nameStack.localName[nameStackIx]; }
  public int getNamespaceCount()        { return 0; }
  public String getNamespacePrefix(int i) { throw new IllegalStateException(); }
  public String getNamespaceURI(int i)    { throw new IllegalStateException(); }

  public String getNamespaceURI() { return nameStack.uri[nameStackIx]; }
  public Comparable getNodeId() { throw new IllegalStateException(); }
  public Object getObject() { throw new IllegalStateException(); }
  public int getObjectAtomicType() { throw new IllegalStateException(); }
  public String getPIData() { throw new IllegalStateException(); }
  public String getPITarget() { throw new IllegalStateException(); }
  public String getPrefix() { return nameStack.prefix[nameStackIx]; }
  public String getText() { throw new IllegalStateException(); }

  public void preserveNamespaces() throws XQueryException { throw new IllegalStateException(); }

  public boolean supportsSkipElement() { return false; }
  public void skipElement() throws XQueryException { throw new IllegalStateException(); }

  public int getCurrentDepth() { throw new IllegalStateException(); }
  public boolean isStreamingSubview() { throw new IllegalStateException(); }
  
  
  // -- Materializing stream methods - only the flag queries are supported
  
  public boolean isDepthCorrecting()           { return true; }
  /**
   * Reports this reader as depth-correcting but not materializing; every materialization operation
   * throws.
   */
  public boolean isMaterializing()             { return false; }
  public Item startMaterialization(boolean d, NamespaceContext nsc) throws XQueryException { throw new IllegalStateException(); }
  public int getCurrentMaterializedEventAsNodeNumber() { throw new IllegalStateException(); }
  public Item getCurrentMaterializedEventAsItem() { throw new IllegalStateException(); }
  public void materializeCurrentEvent() throws XQueryException { throw new IllegalStateException(); }
  public void endMaterialization(boolean d) throws XQueryException { throw new IllegalStateException(); }
  public boolean isPartiallyMaterialized() { throw new IllegalStateException(); }
}
