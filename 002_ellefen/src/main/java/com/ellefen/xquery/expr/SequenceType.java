/*
 * Describes a sequence type as an occurrence indicator code plus an item type, which is limited to
 * atomic types, kind tests or the any-item type. The empty-sequence code 104, named ZERO, is the
 * only code allowed without an item type. Validity is asserted in the setters, and the item-type
 * check reads the indicator that is already stored, so the order in which the constructor sets
 * them matters.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class SequenceType extends Expression
{
   public static final int ZERO_OR_ONE = 100;
   public static final int ZERO_OR_MORE = 101;
   public static final int ONE_OR_MORE = 102;
   public static final int ONE = 103;
   public static final int ZERO = 104;
   private Expression itemType;
   private int occurrenceIndicator;

   /**
    * This is valid only with ZERO; any other code fails the item-type assertion because the item
    * type is null.
    */
   public SequenceType(int occurrenceIndicator)
   {
      this(occurrenceIndicator, null);
   }

   public SequenceType(int occurrenceIndicator, Expression itemType)
   {
      // This must come first: setItemType asserts against this.occurrenceIndicator, which would
      // still be 0 if the order were swapped, so a null item type would then fail even for ZERO.
      setOccurrenceIndicator(occurrenceIndicator);
      setItemType(itemType);
   }

   public Expression getItemType()
   {
      return this.itemType;
   }

   // Only an empty sequence type may lack an item type
   public void setItemType(Expression itemType)
   {
      assert ((itemType != null) || (this.occurrenceIndicator == 104));
      assert ((itemType == null) || ((itemType instanceof AtomicType)) || ((itemType instanceof KindTest)) || ((itemType instanceof AnyItemType)));

      expressionPropertyChanged(this.itemType, itemType);
      this.itemType = itemType;
   }

   public int getOccurrenceIndicator()
   {
      return this.occurrenceIndicator;
   }

   /**
    * ONE and ZERO both produce no suffix; for example, ONE_OR_MORE gives + and ZERO_OR_ONE gives
    * ?.
    */
   public String getOccurrenceIndicatorAsString()
   {
      switch (getOccurrenceIndicator())
      {
         case ZERO_OR_ONE:
            return "?";
         case ZERO_OR_MORE:
            return "*";
         case ONE_OR_MORE:
            return "+";
         case ONE:
         case ZERO:
            return "";
      }
      assert (false);
      return "UnknownOccurrenceIndicator";
   }

   public void setOccurrenceIndicator(int occurrenceIndicator)
   {
      assert ((occurrenceIndicator == 100) || (occurrenceIndicator == 101) || (occurrenceIndicator == 102) || (occurrenceIndicator == 103) || (occurrenceIndicator == 104));

      this.occurrenceIndicator = occurrenceIndicator;
   }

   public boolean isEmpty()
   {
      return this.occurrenceIndicator == 104;
   }

   /**
    * Only the indicator changes; any existing item type is kept.
    */
   public void setEmpty()
   {
      setOccurrenceIndicator(104);
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return Expression.SEQUENCE_TYPE;
   }

   public Expression _cloneExpression(Expression.CloneContext cloneContext)
      throws XQueryException
   {
      // A null item type, which is allowed only for the empty sequence, is carried over as null
      // instead of being cloned.
      Expression itemType = (this.itemType == null) ? null : this.itemType._cloneExpression(cloneContext);

      SequenceType result =
              new SequenceType(occurrenceIndicator, itemType);
      cloneCommonExpressionProperties(cloneContext, this, result);

      return result;
   }
}
