/*
 * Emits a processing-instruction event from a target and data fixed at construction.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.util.XQueryException;

class EventProducer_ProcessingInstruction extends AbstractEventProducer {

   String target;
   String data;
   
   EventProducer_ProcessingInstruction(String target, String data) {
      this.target = target;
      this.data = data;
   }
   
   protected void doValidation() throws XQueryException {
   }

   // processing instruction event
   public int getEventType() {
      return 3;
   }

   /**
    * Leading whitespace is stripped on each read, while the stored data is kept as given.
    */
   public String getPIData() {
      return Whitespace.removeLeadingWhitespace(data).toString();
   }

   public String getPITarget() {
      return this.target;
   }

}
