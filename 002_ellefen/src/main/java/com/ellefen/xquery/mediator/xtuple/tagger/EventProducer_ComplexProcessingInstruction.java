/*
 * Builds a processing-instruction producer whose target and data are computed from two content
 * providers on each initialize, with Validator checking enabled. Both strings are set before the
 * base initialize runs, and both are read through getStringValue rather than the nullable variant.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

class EventProducer_ComplexProcessingInstruction extends EventProducer_ProcessingInstruction {

   ContentProvider targetProvider;
   ContentProvider dataProvider;

   EventProducer_ComplexProcessingInstruction(ContentProvider targetProvider, ContentProvider dataProvider) {
      super(null, null);
      this.validate = true;
      this.targetProvider = targetProvider;
      this.dataProvider = dataProvider;
   }

   protected void doValidation() throws XQueryException {
      Validator.validateProcessingInstruction(this);
   }
   
   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      target = targetProvider.getStringValue();
      data = dataProvider.getStringValue();
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

}
