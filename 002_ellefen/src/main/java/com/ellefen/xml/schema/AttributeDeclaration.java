package com.ellefen.xml.schema;

/**
 * Node kind is fixed at 5 here, so Declaration.equals never matches an attribute with an element.
 */
public abstract class AttributeDeclaration extends Declaration {

	/**
	 * Returns the node kind.
	 * @return 5, the node kind of an attribute
	 */
	public int getNodekind() {
		return 5;
	}
}
