package com.ellefen.xquery;

/**
 * Represents and provides access to a DataDirect XQuery SequenceType information:
 * its item type and the occurrence of its items.
 */

public interface XQSequenceType {

	/**
	 * Get the type of occurrence(ZeroOrOne, ExactlyOne, ZeroOrMore, OneOrMore) of the
	 * items that satisfy the specified sequence type.
	 * 
	 * @param sequenceType the sequence type to be checked against for occurrence.
	 * 
	 * @return one of the OCC_ZERO_OR_ONE, OCC_EXACTLY_ONE,OCC_ZERO_OR_MORE,OCC_ONE_OR_MORE
	 */
	int getItemOccurence(XQSequenceType sequenceType);

	/**
	 * Get the XQItemType associated with this sequence type.
	 * 
	 * @return The associated XQItemType.
	 */

	XQItemType getItemType();

	/**
	 * Get the string representation of sequence type.
	 * 
	 * @return String representation of sequenceType. e.g. xs:int?, element()+ .
	 * 
	 * @throws XQException when the string representation cannot be produced.
	 */

	String getString() throws XQException;
	
	/**
	 * Checks if this SequenceType exactly matches passed SequenceType. 
	 * 
	 * @param sequenceType Sequence Type to be tested for 'exactly matches'
	 * with this SequenceType.
	 * 
	 * @return true if this sequence type is an exact match of passed type. false otherwise.
	 */
	boolean exactlyMatches(XQSequenceType sequenceType);
	
	/**
	 * Checks if this SequenceType conforms to the passed sequence type.
	 * 
	 * @param sequenceType provided sequence type to match with.
	 * 
	 * @return true if this sequence type conforms passed type. false otherwise.
	 */

	boolean isOfType(XQSequenceType sequenceType);

	/**
	 * Some constants that can be returned by getItemOccurence.
	 */

	public static final int OCC_ZERO_OR_ONE = 1;

	/**
	 * Codes run 1 to 4 and none is 0, so an int left at its default of 0 matches no occurrence.
	 * OCC_ZERO_OR_ONE and OCC_EXACTLY_ONE cap a sequence at one item; the two codes below allow
	 * any number.
	 */
	public static final int OCC_EXACTLY_ONE = 2;

	/**
	 * Zero or more admits the empty sequence; OCC_ONE_OR_MORE does not.
	 */
	public static final int OCC_ZERO_OR_MORE = 3;

	public static final int OCC_ONE_OR_MORE = 4;
}
