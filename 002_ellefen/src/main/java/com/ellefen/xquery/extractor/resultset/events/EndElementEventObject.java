/*
 * End-element event that keeps no name of its own. Every name, prefix and namespace query is
 * forwarded to the start element event given at construction, so the answers are whatever that
 * start event holds when asked. The two events therefore share one set of names, and the start
 * event must stay in the chain for as long as this one is read.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * An <code>EndElementEventObject</code> takes its name and namespace information from
 * the corresponding start element event.
 */
public class EndElementEventObject extends EventObject {

  /*** Names and namespaces informations rely on this corresponding startElem ***/
  private final StartElementEventObject _correspondingStartElementEventObject;

 
  public EndElementEventObject(StartElementEventObject correspondingStartElementEventObject) {
    super(2);
    assert correspondingStartElementEventObject != null;
    _correspondingStartElementEventObject = correspondingStartElementEventObject;
  }


  /**
   * Returning null keeps this event; unlike the base method it does not refresh a node id.
   */
  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException
  {
    // Everything about this element is summarized in the _correspondingStartElementEventObject 
    return null;
  }

  public String getLocalName()
  {
    return _correspondingStartElementEventObject.getLocalName();
  }

  public String getNamespaceURI()
  {
    return _correspondingStartElementEventObject.getNamespaceURI();
  }

  public String getPrefix() {
      return _correspondingStartElementEventObject.getPrefix();
  }

  /**
   * The namespace count and the indexed prefix and URI getters all read the start event, so an
   * index valid for the start event is valid here too.
   */
  public int getNamespaceCount()
  {
    return _correspondingStartElementEventObject.getNamespaceCount();
  }

  public String getNamespacePrefix(int i)
  {
    return _correspondingStartElementEventObject.getNamespacePrefix(i);
  }

  public String getNamespaceURI(int i)
  {
    return _correspondingStartElementEventObject.getNamespaceURI(i);
  }

  /**
   * Uses the start event's local name, so its getLocalName must work when the chain is printed.
   */
  public String toStringShort() {
      return "END_ELEMENT name=" + _correspondingStartElementEventObject.getLocalName();
  }

}
