/*
 * Builds an attribute producer whose name comes from a NameProvider and is resolved on every
 * initialize. Validation is switched on so that the Validator checks the attribute.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

/**
 *
 * Attribute event producer. The attribute name is set by nameProvider, specified in the constructor.
 * 
 *
 */
class EventProducer_ComplexAttribute extends EventProducer_Attribute {

   protected NameProvider nameProvider;

   EventProducer_ComplexAttribute(NameProvider nameProvider, ContentProvider contentProvider) {
      super(contentProvider);
      validate = true;
      this.nameProvider = nameProvider;
   }

   protected void doValidation() throws XQueryException {
      Validator.validateAttribute(this);
   }

   /**
    * The name is resolved before super.initialize, so the name fields are already set when the
    * inherited initialize reads the value and the base initialization runs.
    */
   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      Triple resolved = nameProvider.getName();
      this.localName = resolved.localName;
      this.prefix = resolved.prefix;
      this.uri = resolved.uri;
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

}
