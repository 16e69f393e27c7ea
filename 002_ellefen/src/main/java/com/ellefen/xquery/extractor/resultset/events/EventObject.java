/*
 * Base of the event chain: each event holds a type code, next and previous links, an optional node
 * id, a text level and concat settings. Subclasses override only the reader accessors that their
 * event type supports; the others here fail. doRuntimeStuff evaluates an event's runtime parts
 * before it is read, and in the subclasses returns null to keep the event or another event to
 * continue from. toString walks the chain from this event to its end.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 *  This class represents internal events that actually are represented as objects.
 * Every event has an event type: in cases of atoms, elements and attributes, event values
 * are represented as a separated class, EventValue, which may be shared between
 * other event objects.
 */
public class EventObject implements XQueryStreamReader
{
    /* Internal dummy event types */
    /** header of the resultset */
    public static final int HEADER_DUMMY_EVENT = -2;
    /** start of quote dir block */
    public static final int QDBSTART_DUMMY_EVENT = -3;
    /** end of quote dir block */
    public static final int QDBEND_DUMMY_EVENT = -4;
    /** RTComputedStringSegment--Variable EventObject */
    public static final int RTCOMPUTEDSTRINGSEGMENT_VARNAME = -6;
    /** "if" condition internal event */
    public static final int IF_DUMMY_EVENT = -8;

    /**  "conditional branch ends"(if/else/then) internal event */
    public static final int ENDIF_DUMMY_EVENT = -9;
    /** nested xmltype item internal event */
    public static final int XMLTYPE_DUMMY = -10;
    /** event type */
    protected int event = 0;

    /** text node level, 0 or 1 */
    private int _textNodeLevel = 0;
    /** True if the event is an argument for an i2n expression. */
    public boolean isI2nArgument;   

    /** next event */
    protected EventObject _next = null;
    /** previous event */
    protected EventObject _previous = null;

    /** NodeId in case of document events */
    protected NodeId _nodeId;


    /**
     * Set only together with _isTopLevelValue through setconcatMode and read back through
     * getconcatMode.
     */
    private int _concatMode;

    /* if the value of the event is a top level value. */
    private boolean _isTopLevelValue;

    
    /**
    * Create a header event.
    */
    public EventObject() {
      this(HEADER_DUMMY_EVENT);
    }
     
    public EventObject(int event) {
      this.event = event;
    }
    
    public final int getEventType(){
        return event;
    }

    /**
     * Only the quote-block start and end and the if and endif markers count here; the header,
     * runtime string segment and xmltype types are negative too but are not treated as dummies.
     */
    public final boolean isDummyEvent(){
       switch (getEventType()){
          case QDBSTART_DUMMY_EVENT:
          case QDBEND_DUMMY_EVENT:
          case IF_DUMMY_EVENT:
          case ENDIF_DUMMY_EVENT:
              return true;
          default:
              return false;
       }
    }

    public void setTextNodeLevel( int l )
    {
       // Only 0 and 1 are meant; the assert does not reject negative values and is skipped when
       // assertions are off.
       assert l <= 1;
       _textNodeLevel = l;
    }

    public int getTextNodeLevel( )
    {
       return _textNodeLevel;
    }

    /**
     * An event object cannot be closed; with assertions off the call does nothing.
     */
    public final void close() { 
      assert false;
    }

    /**
     * Returns the stored type without moving anywhere; with assertions on it fails first.
     */
    public int next() {  
      //super method really never used
      assert false;
      return event;
    }
    
    /**
     * Subclasses such as the end-if and i2n events override this to jump elsewhere or clear state,
     * whereas toString reads _next directly.
     */
    public EventObject getNext() throws XQueryException {
      return _next;
    }
  
    public EventObject getPrevious() {
      return _previous;
    }
      
    /**
     * Clears only the forward link; the old next event keeps its _previous pointing here.
     */
    public void removeNext() {
       _next = null;
    }

    /**
     * Links both ways and returns the argument so calls can chain, e.g. a.setNext(b).setNext(c)
     * builds a, b, c; passing null clears only the forward link.
     */
    public EventObject setNext( EventObject next )
    {
       _next = next;
       if( next != null )
       {
          next._previous = this; 
       }
       return next;
    }


    /**
     * The node id may be replaced by the one it computes for this run; events without a node id do
     * nothing here.
     */
    public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException {
      //snippet to do evaluation of runtime event stuff
      if (_nodeId != null)
        _nodeId = _nodeId.doRuntimeStuff(parser);
      return null;
    }

    /**
     * This and the base accessors below are reached only on events that do not support them: with
     * assertions on they fail at the assert, otherwise they throw RuntimeException.
     */
    public boolean isNull(EventGenerator parser) throws XQueryException {
      assert false;
      throw new RuntimeException("isNull not allowed on this event or object closed.");
    }
    
    public int getAttributeCount() {
      assert false;
      throw new RuntimeException("getAttributeCount not allowed on this event or object closed.");
    }
      
    public String getAttributeNamespace(int i) {
      assert false;
      throw new RuntimeException("getAttributeNamespace not allowed on this event or object closed.");
    }

    public String getAttributeLocalName(int i) {
      assert false;
      throw new RuntimeException("getAttributeLocalName not allowed on this event or object closed.");
    }

    public String getAttributePrefix(int i) {
      assert false;
      throw new RuntimeException("getAttributePrefix not allowed on this event or object closed.");
    }
      
    public String getAttributeValue(int i) {
      assert false;
      throw new RuntimeException("getAttributeValue not allowed on this event or object closed.");
    }
    public int getAttributeAtomicType(int i) {
       assert false;
       throw new RuntimeException("getAttributeAtomicType not allowed on this event or object closed.");
    }

    public Object getAttributeObject(int i) {
      assert false;
      throw new RuntimeException("getAttributeObject not allowed on this event or object closed.");
    }
    /**
     * Unlike the other attribute getters this one is allowed on any event and reports no node id.
     */
    public Comparable getAttributeNodeId(int i) {
      return null;
    }

    public int getNamespaceCount() {
      assert false;
      throw new RuntimeException("getNamespaceCount not allowed on this event or object closed.");
    }
      
    public String getNamespacePrefix(int i) {
      assert false;
      throw new RuntimeException("getNamespacePrefix not allowed on this event or object closed.");
    }
  
    public String getNamespaceURI(int i) {
      assert false;
      throw new RuntimeException("getNamespaceURI not allowed on this event or object closed.");
    }
    public int getObjectAtomicType() {
      assert false;
      throw new RuntimeException("getObjectAtomicType not allowed on this event or object closed.");
    }

    public Object getObject() {
      assert false;
      throw new RuntimeException("getObject not allowed on this event or object closed.");
    }
  
    public String getText() {
      assert false;
      throw new RuntimeException("getText not allowed on this event or object closed.");
    }
    
    public CharSlice getCharactersArray() {
      assert false;
      throw new RuntimeException("getCharactersArray not allowed on this event or object closed.");
    }

    public String getLocalName() {
      assert false;
      throw new RuntimeException("getLocalName not allowed on this event or object closed.");
    }   
    public String getNamespaceURI() {
      assert false;
      throw new RuntimeException("getNamespaceURI not allowed on this event or object closed.");
    }
    public String getPrefix() {
      assert false;
      throw new RuntimeException("getPrefix not allowed on this event or object closed.");
    }
    public String getPITarget() {
      assert false;
      throw new RuntimeException("getPITarget not allowed on this event or object closed.");
    }
    public String getPIData() {
      assert false;
      throw new RuntimeException("getPIData not allowed on this event or object closed.");
    }
    public XQueryStreamReader getStream() {
        assert false;
        throw new RuntimeException("getStream not allowed on this event or object closed.");
    }
    public void setResumeStream( XQueryStreamReader resumeTuple) {
        assert false;
        throw new RuntimeException("setResumeStream not allowed on this event or object closed.");
    }

    /**
     * Null when the event has no node id; attribute events also return this from
     * getAttributeNodeId.
     */
    public final Comparable getNodeId()
    {
      return _nodeId;
    }

    public final void setNodeId(NodeId nodeId) 
    {
      _nodeId = nodeId;
    }


    /**
     * Maps both null and "" to null, e.g. "" becomes null and "a" stays "a".
     */
    public static String checkNotEmptyString(String s) { 
      return (s != null && s.length()>0) ? s :null;
    }

    /**
     * The reverse mapping: null becomes "" and any other string is returned unchanged.
     */
    public static String checkNotNullString(String s) {    
      return (s==null ? "" :s);
    }

    /**
     * Only the header, no-event and document start and end codes get names here; subclasses
     * override this for their own types.
     */
    public String toStringShort() {
      switch (event) {
        case HEADER_DUMMY_EVENT:           return "HEADER";
        case 0:                            return "NO_EVENT";
  
        case 7:                            return "START_DOCUMENT";
        case 8:                            return "END_DOCUMENT";
        default:               return "EVENTOBJECT";
      }
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();
      EventObject eventx = this;

      // Appends one line per event, with the node id when present, following _next until the end
      // of the chain.
      while (eventx != null) {
    	if(eventx != this) sb.append("\n");
        sb.append(eventx.toStringShort());
        if (eventx._nodeId!= null) {sb.append(" NodeId"); sb.append(eventx._nodeId.toStringShort());}
        // A type 0 event ends the walk even when it links to itself, which would otherwise loop
        // forever; the assert allows only a self link or null after it.
        if (eventx.getEventType()==0) {
           assert eventx._next==eventx || eventx._next==null;
           eventx = null;
        }
        else eventx=eventx._next;
        
      }
      return sb.toString();
    }

    public int getconcatMode(){
        return _concatMode;
    }

    /**
     * The concat mode and the top-level flag are always set together through this one call.
     */
    public void setconcatMode(int concatMode, boolean isTopLevelValue){
        _concatMode = concatMode;
        _isTopLevelValue = isTopLevelValue;
    }
    public boolean isTopLevelValue(){
        return _isTopLevelValue;
    }


}
