package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

/**
 * Text event whose value is computed on initialize. It may produce no event at all (type 0).
 */
class EventProducer_Text extends AbstractEventProducer {

   private ContentProvider content;
   String value;
   boolean addSpace;
   boolean isAtomic;

   /**
    * Constructor taking a reader, which is not used.
    * @param template
    * @param cp
    */
   EventProducer_Text(ExpressionToXQueryStreamReader template, ContentProvider cp) {
      // The reader argument is ignored; text made this way is never atomic and never gets a
      // separator.
      this(cp, false, false);
   }

   /**
    * Constructor with the addSpace and isAtomic settings.
    */
   EventProducer_Text(ContentProvider cp, boolean addSpace, boolean isAtomic) {
      this.content = cp;
      this.addSpace = addSpace;
      this.isAtomic = isAtomic;
   }

   protected void doValidation() throws XQueryException {
   }

   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      // getStringValueOrNull keeps absent content distinct from empty content
      this.value = this.content.getStringValueOrNull();
      // Separate adjacent atomic values with a space
      if (this.addSpace && lastWasAtomicValue) {
         // Even absent content becomes a single space, so adjacent atomic values stay separated.
         // For example, "1" followed by "2" yields " 2".
         if (this.value == null) {
            this.value = " ";
         }
         else {
            this.value = " " + this.value;
         }
      }
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

   /**
    * Reports whether this text is an atomic value, which tells the following producer whether to
    * add a separator.
    */
   public boolean lastWasAtomicValue() throws XQueryException {
      return this.isAtomic;
   }

   // 0 when no event is produced, otherwise the characters event
   public int getEventType() {
      // An atomic value with no content, empty or null, produces no event.
      if (this.isAtomic) {
         if (("".equals(this.value)) || (this.value == null)) {
            return 0;
         }
      }
      // Absent content never produces an event.
      if (this.value == null) {
         return 0;
      }
      // Empty text is dropped when a producer follows it; it is emitted only as the last producer
      // in the chain.
      if ((this.nextEventProducer != null) && ("".equals(this.value))) {
         return 0;
      }
      return 4;
   }

   public String getText() {
      return this.value;
   }

}
