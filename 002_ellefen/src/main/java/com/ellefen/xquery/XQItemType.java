package com.ellefen.xquery;

/**
 * The type of one item. As a sequence type it stands for exactly one item of this type.
 */
public interface XQItemType extends XQSequenceType {

	/** Returns the kind of base item: document, element, attribute, atomic value or other node. */
	int getBaseItemType();

	boolean exactlyMatches(XQItemType type);

	boolean isOfType(XQItemType type);
}
