package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Interface that extends XQueryStreamReader to provide XML event streaming,
 * with the methods needed to chain and initialize event producers.
 * 
 */
public interface EventProducer extends XQueryStreamReader {

   /**
    * Links producers into a chain; nextEventProducer walks it.
    */
   void setNextEventProducer(EventProducer p);

   EventProducer nextEventProducer() throws XQueryException;

   /**
    * True when initialize already advanced into a following producer, which then holds a pending
    * event.
    */
   boolean lookedAhead();

   /**
    * The flags come from the previous producer: whether it ended on an atomic value, and whether a
    * default namespace is in scope.
    */
   void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared)
         throws XQueryException;

   boolean lastWasAtomicValue() throws XQueryException;
   
   boolean isDefaultNSDeclared() throws XQueryException;

   /**
    * Set to false for producers that a start element consumes during its look-ahead.
    */
   void setStreamEventAllowed(boolean b);
}
