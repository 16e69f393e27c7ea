/*
 * Describes an XQJ sequence type as an optional item type plus an occurrence code, built either
 * from an internal XQType or through the static factories. The XQType constructor maps empty or
 * none types to OCC_EMPTY with no item type; otherwise it translates the quantifier and derives
 * the item type from the built-in type with its occurrence reset to one. toString rebuilds the
 * type text by appending the occurrence indicator to the item type's text.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequenceType;
import com.ellefen.xquery.typing.Quantifier;

class DDXQSequenceType implements XQSequenceType
{
	private final XQItemType _itemType;
	private final int _occurrence;

	DDXQSequenceType(XQType _xqType)
	{
		int occurrence;
		// Empty and none are checked before the quantifier, so neither gets an item type and
		// getItemType returns null for them.
		if (_xqType.isEmpty() || _xqType.isNone())
		{
			_itemType = null;
			occurrence = XQSequenceType.OCC_EMPTY;
		}
		else
		{
			switch (_xqType.getOccurrence())
			{
				case Quantifier.ONE:
					occurrence = XQSequenceType.OCC_EXACTLY_ONE;
					break;
				case Quantifier.ZERO_OR_ONE:
					occurrence = XQSequenceType.OCC_ZERO_OR_ONE;
					break;
				case Quantifier.ONE_OR_MORE:
					occurrence = XQSequenceType.OCC_ONE_OR_MORE;
					break;
				case Quantifier.ZERO_OR_MORE:
					occurrence = XQSequenceType.OCC_ZERO_OR_MORE;
					break;
				// With assertions disabled, an unmatched quantifier leaves occurrence at -1, which
				// toString sends to its default branch.
				default:
					assert(false);
					occurrence = -1;
			}

			// The item type is the built-in type with its occurrence indicator reset
			XQType noOccurrence = ((XQType)_xqType.toBuiltInType().clone()).setOccurrence(Quantifier.ONE);

			// Now we know it is not empty, and the occurrence was found, create the _itemType object
			_itemType = new DDXQItemType(noOccurrence);
		}
		_occurrence = occurrence;
	}

	/* Constructor for empty sequences */
	private DDXQSequenceType()
	{
		_itemType = null;
		_occurrence = XQSequenceType.OCC_EMPTY;
	}

	/* Constructor for non-empty sequences */
	private DDXQSequenceType(XQItemType itemType, int occurrence)
	{
		// The occurrence must be one of the five XQJ codes; this is checked only when assertions
		// are enabled.
		assert(
			(occurrence == XQSequenceType.OCC_EMPTY) ||
			(occurrence == XQSequenceType.OCC_EXACTLY_ONE) ||
			(occurrence == XQSequenceType.OCC_ONE_OR_MORE) ||
			(occurrence == XQSequenceType.OCC_ZERO_OR_MORE) ||
			(occurrence == XQSequenceType.OCC_ZERO_OR_ONE));

		_itemType = itemType;
		_occurrence = occurrence;
	}

	static XQSequenceType createSequenceType(XQItemType itemType, int occurrence) throws XQException
	{
		// The caller's item type is passed through createDDXQItemType before it is stored.
		DDXQItemType ddItemType = DDXQItemType.createDDXQItemType(itemType);
		return new DDXQSequenceType(ddItemType, occurrence);
	}

	static XQSequenceType createEmptySequenceType()
	{
		return new DDXQSequenceType();
	}

	//
	// XQSequenceType methods
	//

	public XQItemType getItemType()
	{
		return _itemType; // this may be null for the implicit item type of the empty sequence
	}

	public int getItemOccurrence()
	{
		return _occurrence;
	}

	//
	// Object methods
	//

	public String toString()
	{
		switch (_occurrence)
		{
			case XQSequenceType.OCC_EXACTLY_ONE:
				return _itemType.toString();
			// _itemType is null here, so the text comes from XQType.empty instead.
			case XQSequenceType.OCC_EMPTY:
				return XQType.empty.toString();
			case XQSequenceType.OCC_ONE_OR_MORE:
				// For example, an item type printing as xs:integer with OCC_ONE_OR_MORE yields
				// xs:integer+.
				return new StringBuffer().append(_itemType.toString()).append('+').toString();
			case XQSequenceType.OCC_ZERO_OR_MORE:
				return new StringBuffer().append(_itemType.toString()).append('*').toString();
			case XQSequenceType.OCC_ZERO_OR_ONE:
				return new StringBuffer().append(_itemType.toString()).append('?').toString();
			default:
				return _itemType.toString();
		}
	}

}
