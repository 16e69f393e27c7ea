/*
 * Emits the start-document event, which carries no data and is not validated.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

class EventProducer_StartDocument extends AbstractEventProducer {

   protected void doValidation() throws XQueryException {
   }
 
   // start document event
   public int getEventType() {
      return 7;
   }

}
