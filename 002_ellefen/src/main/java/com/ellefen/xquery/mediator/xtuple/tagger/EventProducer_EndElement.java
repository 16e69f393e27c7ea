/*
 * Emits the end-element event for a paired start element and answers every name and namespace
 * query by delegating to it. Each answer reflects whatever that producer holds at the time of the
 * call, including changes made by its latest initialize.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

/**
 * 
 * End element event producer, uses startElement reference to get qname.
 * 
 * 
 */
class EventProducer_EndElement extends AbstractEventProducer {
   
   /**
    * This must be non-null, since every getter dereferences it.
    */
   EventProducer_StartElement startElement;
   
   EventProducer_EndElement(EventProducer_StartElement startElement) {
      this.startElement = startElement;
   }

   protected void doValidation() throws XQueryException {
   }

   // end element event
   public int getEventType() {
      return 2;
   }

   public String getLocalName() {
      return startElement.getLocalName();
   }

   public int getNamespaceCount() {
      return startElement.getNamespaceCount();
   }

   public String getNamespacePrefix(int i) {
      return startElement.getNamespacePrefix(i);
   }

   public String getNamespaceURI() {
      return startElement.getNamespaceURI();
   }

   public String getNamespaceURI(int i) {
      return startElement.getNamespaceURI(i);
   }

   public String getPrefix() {
      return startElement.getPrefix();
   }

}
