/*
 * Emits a comment event whose text is the string given at construction. No validation is
 * performed.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

class EventProducer_Comment extends AbstractEventProducer {
   
   /**
    * Subclasses may construct with null and fill this in during initialize.
    */
   protected String value;
   
   EventProducer_Comment(String value) {
      this.value = value;
   }
   
   protected void doValidation() throws XQueryException {
   }
 
   // comment event
   public int getEventType() {
      return 5;
   }

   public String getText() {
      return value;
   }

}
