/*
 * Marks the end of a conditional block; it has no successor of its own, and both calls below
 * continue after the matching if event instead of at this event's _next.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * End of <code>if</code> dummy event
 */
public class EndIfDummyEventObject extends EventObject {
  
  private final IfDummyEventObject _correspondingIfDummyEventObject;

  public EndIfDummyEventObject(IfDummyEventObject ifDummyEvent) throws XQueryException {
    super(ENDIF_DUMMY_EVENT);

    _correspondingIfDummyEventObject = ifDummyEvent;
  }



  public EventObject doRuntimeStuff(EventGenerator seg) throws XQueryException
  {
    // A non-null return tells the caller to move on to that event rather than stop here.
    return _correspondingIfDummyEventObject.getNext();
  }

  public EventObject getNext() throws XQueryException { 
  // Continues from the next event of the corresponding "if" event object.
    return _correspondingIfDummyEventObject.getNext();
  }

  public String toStringShort() {
    // Reads the if event's condition name field directly; a null name there would throw here.
    return "ENDIF(" + _correspondingIfDummyEventObject._conditionVarName.toString() + ")";
  }

}
