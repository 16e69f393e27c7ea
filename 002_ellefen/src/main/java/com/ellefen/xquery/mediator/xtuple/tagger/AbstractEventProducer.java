package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xml.schema.BuiltInType;

/**
 * Base of the event producers. A producer reports one event: after initialize, the first next()
 * returns getEventType() and every later next() returns 0, the end of this producer's sub-stream.
 * Producers with more events (EventProducer_Variable) override next(). The accessors answer for
 * an event without names, attributes or values; subclasses override those their event has.
 */
abstract class AbstractEventProducer implements EventProducer
{
   /** The producer that follows this one in the chain, or null. */
   protected EventProducer nextEventProducer;

   /** Whether a default namespace is in scope, as passed to initialize. */
   protected boolean defaultNSDeclared;

   /** False for producers that a start element drains during its look-ahead. */
   protected boolean streamEventAllowed = true;

   /** When set, initialize calls doValidation once the event's data is known. */
   protected boolean validate;

   private boolean eventReported;

   /** Checks the event's data; called from initialize when validate is set. */
   protected abstract void doValidation() throws XQueryException;

   public void setNextEventProducer(EventProducer p)
   {
      nextEventProducer = p;
   }

   public EventProducer nextEventProducer() throws XQueryException
   {
      return nextEventProducer;
   }

   public boolean lookedAhead()
   {
      return false;
   }

   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException
   {
      this.defaultNSDeclared = defaultNSDeclared;
      this.eventReported = false;
      if (validate)
         doValidation();
   }

   public boolean lastWasAtomicValue() throws XQueryException
   {
      return false;
   }

   public boolean isDefaultNSDeclared() throws XQueryException
   {
      return defaultNSDeclared;
   }

   public void setStreamEventAllowed(boolean b)
   {
      streamEventAllowed = b;
   }

   // XQueryStreamReader methods

   public int next() throws XQueryException
   {
      if (eventReported)
         return 0;
      eventReported = true;
      return getEventType();
   }

   public void close() throws XQueryException
   {
   }

   /** Only producers that report stream events (13) have a stream. */
   public XQueryStreamReader getStream()
   {
      return null;
   }

   /** A producer without stream events has nothing to resume into. */
   public void setResumeStream(XQueryStreamReader xqsr)
   {
   }

   public int getAttributeCount()
   {
      return 0;
   }

   public String getAttributeNamespace(int index)
   {
      return null;
   }

   public String getAttributeLocalName(int index)
   {
      return null;
   }

   public String getAttributePrefix(int index)
   {
      return null;
   }

   public String getAttributeValue(int index)
   {
      return null;
   }

   public int getAttributeAtomicType(int index)
   {
      return -1;
   }

   /** Attribute values are reported in their string form. */
   public Object getAttributeObject(int index)
   {
      return getAttributeValue(index);
   }

   public Comparable getAttributeNodeId(int index)
   {
      return null;
   }

   public int getNamespaceCount()
   {
      return 0;
   }

   public String getNamespacePrefix(int index)
   {
      return null;
   }

   public String getNamespaceURI(int index)
   {
      return null;
   }

   public String getNamespaceURI()
   {
      return null;
   }

   public String getLocalName()
   {
      return null;
   }

   public String getPrefix()
   {
      return null;
   }

   public String getText()
   {
      return null;
   }

   public CharSlice getCharactersArray()
   {
      String text = getText();
      return text == null ? null : new CharSlice(text.toCharArray());
   }

   public String getPITarget()
   {
      return null;
   }

   public String getPIData()
   {
      return null;
   }

   public int getObjectAtomicType()
   {
      return BuiltInType.XS_ANYTYPE;
   }

   public Object getObject()
   {
      return null;
   }

   public Comparable getNodeId()
   {
      return null;
   }
}
