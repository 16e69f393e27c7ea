/*
 * Emits the end-document event, which carries no data and is not validated.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

class EventProducer_EndDocument extends AbstractEventProducer {
   
   protected void doValidation() throws XQueryException {
   }
 
   // end document event
   public int getEventType() {
      return 8;
   }

}
