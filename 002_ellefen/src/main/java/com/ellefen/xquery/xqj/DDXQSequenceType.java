/*
 * Describes a sequence type as an item type plus an XQJ occurrence code: 1 zero-or-one, 2
 * exactly-one, 3 zero-or-more, 4 one-or-more, 5 empty. One constructor translates an internal
 * XQType's quantifier into a code. The factories take an item type and code directly, or build the
 * empty type. The empty type carries a null item type.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.typing.XQType;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;
import com.ellefen.xquery.typing.Quantifier;

//-----------------------------------------------------------
// DDXQSequenceType
//-----------------------------------------------------------
class DDXQSequenceType
	implements XQSequenceType
{
	private final XQItemType _itemType;
	private final int _occurrence;

	DDXQSequenceType(XQType rhs) {
		// Stays -1 only when the quantifier matches no case, which the assert below flags.
		int occ = -1;  // don't care
		if (rhs.isEmpty() || rhs.isNone()) {
			// detect empty or none and ignore null:
			occ = 5; // empty
			_itemType = null;
		}
		else {
			switch (rhs.getOccurrence()) {
			case Quantifier.ONE:
				occ = 2; // exactly one
				break;

			case Quantifier.ZERO_OR_ONE:
				occ = 1; // zero or one
				break;

			case Quantifier.ONE_OR_MORE:
				occ = 4; // one or more
				break;

			case Quantifier.ZERO_OR_MORE:
				occ = 3; // zero or more
				break;
				
			default:
				assert false;
				break;
			}

			// make an xsd version of item type:
			// cloned so the original type is not modified.
			XQType xsdType = ((XQType)(rhs.toBuiltInType().clone())).setOccurrence(Quantifier.ONE);
			_itemType = new DDXQItemType(xsdType);
		}
		_occurrence = occ;
	}

	private DDXQSequenceType() {
		_itemType = null;
		_occurrence = 5;
	}
	
	private DDXQSequenceType(XQItemType itemType,
							 int jdbcOcc) {
		// Only the five XQJ occurrence codes are accepted.
		assert jdbcOcc == 5
			|| jdbcOcc == 2
			|| jdbcOcc == 4
			|| jdbcOcc == 3
			|| jdbcOcc == 1;
		_itemType = itemType;
		_occurrence = jdbcOcc;
	}


	static XQSequenceType createSequenceType(XQItemType itemType, int itemOccurrence) throws XQException
    {
		// The caller's item type is converted into this package's DDXQItemType before it is
		// stored.
		XQItemType it = DDXQItemType.createDDXQItemType(itemType);
		return new DDXQSequenceType(it, itemOccurrence);
    }

	static XQSequenceType createEmptySequenceType() {
		return new DDXQSequenceType();
	}



	public XQItemType getItemType() {
		return _itemType;   // could be null
	}

	public int getItemOccurrence() {
		return _occurrence;
	}

	public String toString() {
		String retString = null;		// gets rid of pesky warning
		// A suffix follows the item type's text: with item type T, code 1 gives T?, 3 gives T*, 4
		// gives T+, and 2 gives plain T.
		switch (_occurrence) {
		case 1:
			retString = _itemType.toString() + "?";
			break;
		case 3:
			retString = _itemType.toString() + "*";
			break;
		case 4:
			retString = _itemType.toString() + "+";
			break;
		case 5:
			// The empty code prints XQType.empty, because _itemType is null in that case.
			return XQType.empty.toString();
		default:
			retString = _itemType.toString();
			break;
		}
		return retString;
	}

}
