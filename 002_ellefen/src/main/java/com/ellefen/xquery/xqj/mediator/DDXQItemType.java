package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequenceType;

/**
 * Simple {@link XQItemType} implementation holding an item kind and a
 * built-in type.
 */
public class DDXQItemType implements XQItemType {
	/**
	 * The value in type only means something when kind is 7 (atomic); DDXQResultItem passes -1 for
	 * every other kind.
	 */
	private int kind, type;

	/**
	 * Instances are created only through getXQItemType.
	 */
	private DDXQItemType() {
	}

	/**
	 * Returns an XQItemType that has given item kind and simple type
	 * 
	 * @param itemKind
	 *            The value for {@link XQItemType#getKind()}
	 * @param simpleType
	 *            The value for {@link XQItemType#getBuiltInType()}
	 * @return XQItemType The DDXQItemType object that represents just the given
	 *         item kind and simple type
	 */
	protected static XQItemType getXQItemType(int itemKind, int simpleType) {
		DDXQItemType item = new DDXQItemType();
		item.kind = itemKind;
		item.type = simpleType;
		return item;
	}

	/**
	 * This implementation returns the kind of this XQItemType
	 * 
	 * @see XQItemType#getKind()
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * This implementation returns the system built-in simple type of this
	 * XQItemType.
	 * 
	 * @see XQItemType#getBuiltInType()
	 */
	public int getBuiltInType() {
		return type;
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQItemType#exactlyMatches(XQItemType)
	 */
	public boolean exactlyMatches(XQItemType type) {
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * Maps the kind of this item type to its base item type identifier;
	 * returns -1 for an unknown kind.
	 * 
	 * @see XQItemType#getBaseItemType()
	 */
	public int getBaseItemType() {
		// Stays -1 for any kind that has no case below, for example 0 or 8.
		int baseType = -1;
		switch (kind) {
		case 7: // atomic
			baseType = 5;
			break;
		case 1: // document
			baseType = 1;
			break;
		case 6: // element
			baseType = 2;
			break;
		case 5: // attribute
			baseType = 3;
			break;
		// Processing-instruction, comment and text kinds all map to the same base item type 6.
		case 4: // processing-instruction
			baseType = 6;
			break;
		case 2: // comment
			baseType = 6;
			break;
		case 3: // text
			baseType = 6;
			break;

		}
		return baseType;
	}

	/**
	 * Always returns 2.
	 * 
	 * @see XQItemType#getItemOccurence(XQSequenceType)
	 */
	public int getItemOccurence(XQSequenceType occurence) {
		// The argument is ignored. The same value is returned for any input, including null.
		return 2;
	}

	/**
	 * Returns the name of the item kind, or the name of the built-in type for
	 * atomic items, and "unknown" for any other kind.
	 * 
	 * @see XQItemType#getString()
	 */
	public String getString() throws XQException {
		// The default case means this initial value is always overwritten.
		String type = "";

		switch (kind) {
		case 2:
			type = "comment";
			break;
		case 4:
			type = "processing-instruction";
			break;
		case 1:
			type = "document";
			break;
		case 3:
			type = "text";
			break;
		case 6:
			type = "element";
			break;
		case 7:
			// The built-in type number is rendered as a name using the "xs" and "xdt" prefixes.
			type = BuiltInType.asString(this.type, "xs", "xdt");
			break;
		case 5:
			type = "attribute";
			break;
		default:
			type = "unknown";
			break;

		}
		return type;
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQItemType#isOfType(XQSequenceType)
	 */
	public boolean isOfType(XQSequenceType type) {
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQSequenceType#exactlyMatches(XQSequenceType)
	 */
	public boolean exactlyMatches(XQSequenceType type) {
		throw LegacyUtil.unsupportedOperation();
	}

	/**
	 * Returns the XQItemType object that represents this item type.
	 * 
	 * @return XQItemType
	 */
	public XQItemType getItemType() {
		// This item type serves as the item type of its own sequence type.
		return this;
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQItemType#isOfType(XQItemType)
	 */
	public boolean isOfType(XQItemType type) {
		throw LegacyUtil.unsupportedOperation();
	}

}
