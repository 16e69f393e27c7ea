package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
* Value of an event, providing the object, the text and the atomic type of the event.
* Values that are not statically calculated are evaluated at runtime
* through doRuntimeStuff().
*/
public interface EventValue
{
  /**
  * Mark the eventChain if the value is used only as text.
  */
  public void setStringOnly(EventChain eventChain);
 
  /**
  * Mark the eventChain if the value is used as an object.
  */
  public void setObjectUsed(EventChain eventChain);

  /**
  * Returns the atomic type of the object.
  */
  public int getObjectAtomicType() throws XQueryException;

  /**
  * This method is applied at runtime to evaluate the value.
  */
  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException;

  /**
   * Calculate the string value.
   */
  public String computeString(EventGenerator eventGenerator) throws XQueryException;


  /**
  * Returns the object of the value.
  */
  public Object getObject();

  /**
  * Returns the text of the value.
  */
  public String getText();

  /**
  * Returns true if the value is statically calculated.
  */
  public boolean isStaticallyCalculated() throws XQueryException;
  public int getTopLevelValues() throws XQueryException;

} //EventValue
