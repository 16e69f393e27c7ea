/*
 * Builds a comment producer whose text is computed from a content provider on each initialize,
 * with validation enabled. The superclass starts with null text.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

class EventProducer_ComplexComment extends EventProducer_Comment {
   
   protected ContentProvider content;

   public EventProducer_ComplexComment(ContentProvider content) {
      super(null);
      this.validate = true;
      this.content = content;
   }
   
   protected void doValidation() throws XQueryException {
      Validator.validateComment(this);
   }

   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      // The text is filled in before the base initialize. It is read through getStringValue rather
      // than the nullable variant.
      value = content.getStringValue();
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

}
