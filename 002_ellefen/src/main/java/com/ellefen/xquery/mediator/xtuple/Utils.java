package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.expr.MappingFunction;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.NumericValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * a class full of utility methods that are quite useful for the Tuple2xml operator implementations.
 */
public class Utils
{

	/**
	 * Static helpers only; no instances.
	 */
	private Utils()
	{
	}

	/**
	 * get the occurrence of the static type
	 * 
	 * @param sType
	 *            a non-null static type
	 * @return -1 if the type is empty, otherwise Quantifier.[ ONE | ONE_OR_MORE | ZERO_OR_MORE |
	 *         ZERO_OR_ONE ]
	 */
	public static int getOccurrence(XQType sType)
	{
		assert sType != null;

		// The codes as checkOccurrence reads them: 0 and 2 need at least one item, 0 and 1 allow
		// at most one, and 3 allows any number.
		return (sType.isEmpty() ? -1 : sType.quantifier());
	}

	/**
	 * check sequence to see if it fulfills the occurrence quantifier
	 * 
	 * @param occurrence
	 *            a valid occurrence (i.e. -1, or 0-3)
	 * @param sequence
	 *            a non-null sequence
	 * @param fName
	 *            a string representing the source name of the field to be populated
	 * @param fMLocation
	 *            a non-null location to be associated with an exception if one is thrown
	 * @throws XQueryException
	 */
	static public void checkOccurrence(int occurrence, Sequence sequence, String fName,
			MappedExpressionLocation fMLocation) throws XQueryException
	{
		assert (sequence != null);
		assert (occurrence == -1) || Quantifier.debugCheck(occurrence) : "Unknown occurrence "
				+ occurrence;

		// Returning early also avoids fetching the sequence's value at all.
		if (occurrence == 3) // zero or more, nothing to check
			return;
		
		Value value = sequence.getValueForOccurenceCheck();

		 checkOccurrence(occurrence, value, fName, fMLocation);

	}

	/**
	 * check the value to see if it fulfills the occurrence quantifier
	 * 
	 * @param occurrence
	 *            a valid occurrence (i.e. -1, or 0-3)
	 * @param value
	 *            a non-null value
	 * @param fName
	 *            a string representing the source name of the field to be populated
	 * @param fMLocation
	 *            a non-null location to be associated with an exception if one is thrown
	 * @throws XQueryException
	 */
	static public void checkOccurrence(int occurrence, Value value, String fName,
			MappedExpressionLocation fMLocation) throws XQueryException
	{
		assert (value != null);
		assert (occurrence == -1) || Quantifier.debugCheck(occurrence) : "Unknown occurrence "
				+ occurrence;

		if (occurrence == 3) // zero or more, nothing to check
			return;

		// At most two items are pulled, so a long lazy sequence is never read in full.
		SequenceIterator iterator = value.iterate();

		if (iterator.next() == null)
		{// the sequence is empty

			// only one and one or more require at least one item
			if (occurrence == 0 || occurrence == 2)
				throw MediatorMessage.createZeroQuantifierException(fName, fMLocation);

			// An empty sequence satisfies -1, 1 and 3.
			return;
		}

		// For the empty type any item is an error.
		if (occurrence == -1) // empty type
			throw MediatorMessage.createOneOrMoreQuantifierException(fName, fMLocation);

			// the sequence is NOT empty
		if (occurrence == 2)
			return; // valid
		
		// the iterator has already been incremented once, hence
		// if we call another next() it would mean we have atleast a two item sequence
		if ((occurrence == 0 || occurrence == 1)
				&& iterator.next() != null)
			throw MediatorMessage.createMoreThanOneQuantifierException(fName, fMLocation);
	}

	/**
	 * get the type of the atom or return -1 if the type is not an atom type
	 * 
	 * @param type
	 *            the sequence type
	 * @return -1 if not an atom otherwise the built-in atomic type id
	 */
	public static int getAtomicType(XQType type)
	{
		assert type != null;

		if (type.isAtomicType())
			return type.getBuiltInAtomicTypeId();

		return -1;
	}

	/**
	 * return true if typeValue requires numeric promotion
	 * 
	 * @param sType
	 *            one of the ddxq types
	 * @return true if sType is one of the numeric type ids 12 or 13
	 */
	static public boolean requiresNumericPromotion(int sType)
	{
		// Only the two ids 12 and 13 need numeric promotion.
		return (sType == 13) || (sType == 12);
	}

	/**
	 * @param requiredType
	 *            one of the BuiltInType final values
	 * @param xpc
	 *            the evaluation context
	 * @return a mapping function that will convert the value to the requiredType
	 */
	static public MappingFunction getAtomizationMappingFunction(int requiredType, XPathContext xpc)
	{
		// -1 is what getAtomicType returns for a non-atomic type, so plain atomization is used
		// with no conversion.
		if (requiredType == -1)
			return TheAtomizer;
		else
			return new AtomizerWithTypeConversion(requiredType, xpc);
	}

	/**
	 * The singleton instance of the {@link Atomizer.AtomizingFunction}
	 */
	static private final MappingFunction TheAtomizer = Atomizer.AtomizingFunction.getInstance();

	/***
	 * responsible for atomizing an item and converting an untyped atomic result to the required
	 * type passed in.
	 */
	static private class AtomizerWithTypeConversion implements MappingFunction
	{
		private int requiredType;

		private XPathContext context;

		public AtomizerWithTypeConversion(int requiredType, XPathContext xpc)
		{
			this.requiredType = requiredType;
			this.context = xpc;
		}

		public SequenceIterator map(Item item) throws XPathException
		{
			// atomize the item
			SequenceIterator iter = TheAtomizer.map(item);

			// Only the first atomized value is kept; the assert requires that there is no second.
			item = iter.next();
			assert iter.next() == null;

			// do the conversion
			if (item instanceof UntypedAtomicValue)
				item = ((UntypedAtomicValue) item).convert(
						BuiltInType.ellefen2saxonatomictype(requiredType), false, context).asAtomic();

			return SingletonIterator.makeIterator(item);
		}
	}

	/**
	 * responsible for promoting numeric values to the required numeric type
	 * 
	 * @param requiredType
	 *            required type, one of the numeric type ids 12 or 13
	 * @return a mapping function that will convert the given Value to the passed-in type
	 */
	static public MappingFunction getNumericPromoterMappingFunction(int requiredType)
	{
		// The promoter accepts only the two numeric ids 12 and 13.
		assert requiredType == 13 || requiredType == 12;

		return new NumericPromoter(requiredType);
	}

	static private final class NumericPromoter implements MappingFunction
	{
		private int requiredType;

		public NumericPromoter(int requiredType)
		{
			this.requiredType = requiredType;
		}

		/**
		 * Map an item to zero, one, or more items. Used to map one sequence to another. The mapping
		 * converts the numeric item to the required type
		 * 
		 * @param item
		 *            The item to be mapped
		 * @return an iterator over the mapped sequence, containing zero, one, or more items.
		 */
		public SequenceIterator map(Item item) throws XPathException
		{
			assert item instanceof NumericValue;

			// do the conversion
			return SingletonIterator.makeIterator(((AtomicValue) item).convert(
					BuiltInType.ellefen2saxonatomictype(requiredType), false, null).asAtomic());
		}
	}
}
