/*
 * Emits an attribute event for exactly one attribute. The name is fixed at construction, and the
 * value is read from the content provider on each initialize before the base initialization runs.
 * Every indexed getter ignores its index because the count is always one.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

/**
 * 
 * Attribute event producer. Also the base class for
 * EventProducer_ComplexAttribute.
 * 
 */
class EventProducer_Attribute extends AbstractEventProducer {

   protected ContentProvider contentProvider;

   protected String localName;

   protected String prefix;
   
   protected String uri;
   
   protected String value;

   /**
    * Leaves the name fields null so that a subclass can set them during initialize.
    */
   protected EventProducer_Attribute(ContentProvider contentProvider) {
      this.contentProvider = contentProvider;
   }

   EventProducer_Attribute(QName qname, ContentProvider cp) {
      this.localName = qname.getLocalPart();
      this.prefix = qname.getPrefix();
      this.uri = qname.getNamespaceURI();
      this.contentProvider = cp;
   }
   
   protected void doValidation() throws XQueryException {
   }

   /**
    * The value is fetched again on every initialize, so a reused producer reports the provider's
    * current content. It is read through getStringValue rather than the nullable variant.
    */
   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      value = contentProvider.getStringValue();
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

   // attribute event
   public int getEventType() {
      return 10;
   }
   
   public int getAttributeAtomicType(int i) {
      return 1;
   }

   public int getAttributeCount() {
      return 1;
   }

   public String getAttributeLocalName(int i) {
      return localName;
   }
   
   public String getAttributeNamespace(int i) {
      return uri;
   }

   public String getAttributePrefix(int i) {
      return prefix;
   }

   public String getAttributeValue(int i) {
      return value;
   }

}
