/*
 * Supplies the text of a characters event from an EventValue that the constructor marks as needed
 * only as a string. doRuntimeStuff refreshes the node id and evaluates the value, unless isNull
 * has just done so, in which case it reuses that result once. It returns _next to skip this event
 * when the text is null, or empty and not top level.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * Internal representation of a event for characters. The text is taken from
 * the associated EventValue.
 */

public class CharactersEventObject extends EventObject {
  private final EventValue _ev;
  private String _charactersEventString;
  private boolean _evCalculated = false;
  /**
   * When true, an empty string still yields an event and only a null string skips it.
   */
  private boolean _isTopLevel = false;

  public CharactersEventObject(EventChain eventChain, EventValue ev) {
    super(4);
    assert ev != null;
    _ev = ev;
    _ev.setStringOnly(eventChain);
  }

  public void setIsTopLevel(boolean value) {
    _isTopLevel = value;
  }

  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException
  {
    super.doRuntimeStuff(parser); // updates the node id
    if(!_evCalculated && _ev != null) {
      _ev.doRuntimeStuff(parser);
      _charactersEventString = _ev.getText();
    }
    // Clearing the flag means only the first doRuntimeStuff after isNull reuses its result; later
    // calls evaluate again.
    _evCalculated = false;
    // Example: text "" with _isTopLevel false returns _next so the caller moves past this event;
    // returning null keeps it.
    if( _charactersEventString == null || (_charactersEventString.length() == 0 && !_isTopLevel))
      return _next;
    return null;
  }

  public boolean isNull(EventGenerator parser) throws XQueryException
  {
    if(_ev != null)
    {
      _ev.doRuntimeStuff(parser);
      _evCalculated = true;
      // The null test rests on the object, not the text, so a null object gives a null string
      // whatever getText would return.
      _charactersEventString = _ev.getObject() == null ? null : _ev.getText();
    }
    return _charactersEventString == null;
  }

  public String getText()
  {
    return _charactersEventString;
  }

  public String toStringShort() {
    String value = _charactersEventString;
    if (    value ==  null 
         && _ev != null
       )
       value = _ev.toString().replaceAll("\n", "\n       ");
    return "CHARACTERS_EVENT=" + value;
  }

}
