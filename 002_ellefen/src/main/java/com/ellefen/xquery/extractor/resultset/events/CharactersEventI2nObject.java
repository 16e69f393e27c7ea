package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * Internal representation of a characters event for i2n implicit expressions.
 * It concatenates the text of consecutive i2n argument events.
 */

public class CharactersEventI2nObject extends EventObject {

  private int _segmentCount = 0;
  private StringBuffer _objectString = new StringBuffer();

  public CharactersEventI2nObject() {
    super(4);
  }

  /**
   * Returns true if the event is an i2n argument whose text can be concatenated, that is
   * a runtime computed string segment, a characters event, or an event of type 11 or 12.
   */
  
  public static boolean concatI2NEvent(EventObject event) {
    if(event == null) return false;
    if (event.isI2nArgument) {
      switch (event.getEventType()) {
        case RTCOMPUTEDSTRINGSEGMENT_VARNAME:
      
        case 4:
      
        case 11:

        case 12:

          return true;

        default:
          return false;
      }
    }
    return false;
  }

  public boolean isActiveI2N() {
    // True once a segment has been collected, until getNext resets the count.
    return _segmentCount != 0;
  }

  public EventObject addEventData(EventObject eventPassedIn, EventGenerator sSplitter) throws XQueryException
  {
    // A string already collected is kept until getNext is called.
    if (isActiveI2N()) // already collecting: do nothing
      return null;
    EventObject event = eventPassedIn;
    int prevLevel = 0;

    while( concatI2NEvent(event) )
    {
      // A space separates two segments only when both are at text node level 0: "a" and "b" at
      // level 0 give "a b"; if either is at level 1 they give "ab".
      if( _segmentCount > 0 && prevLevel == 0 && event.getTextNodeLevel() == 0 )
        // implicit concatenation with spaces
        _objectString.append( ' ' );
      _objectString.append(event.getText());
      prevLevel = event.getTextNodeLevel();
      _segmentCount++;
      event = event.getNext();
      // Runs the following events; a non-null result skips that event, and the loop stops at the
      // first event that stands.
      while (event != null)
      {
        EventObject aux = event;
        event = event.doRuntimeStuff(sSplitter);

        if (event == null)
        {
          event = aux;
          break;
        }
      } 
    }


    // The loop above has already run its doRuntimeStuff, so its next call is skipped.
    if( event instanceof XMLTypeEventObject)
      ((XMLTypeEventObject)event).skipNextDoRuntimeStuff();


    // The chain must not run out here: some event that cannot be concatenated has to follow the
    // segments.
    assert event != null;

    _next = event;


    // Nothing was collected: skip this event.
    if(_objectString.length() == 0)
      return getNext();
 
    return null;
  }

  /**
   * Clears the string, count and node id, so the text has to be read before the chain moves on.
   */
  public EventObject getNext() throws XQueryException{
    _segmentCount = 0;
    _nodeId = null;
    _objectString.setLength( 0 );
    return _next;
  }

  public EventObject doRuntimeStuff(EventGenerator generator) throws XQueryException
  {
    // For an I2n event the work was done in addEventData. Therefore
    // no further work needs to be done here.
    return null;
  }
 

  public String getText()
  {
    // addEventData builds the string.
    return _objectString.toString();
  }

  public String toStringShort() {
    return "CHARACTERS_I2N_EVENT=" + (_objectString);
  }

}
