package com.ellefen.xml.schema;

/**
 * Node kind is fixed at 6, which separates elements from attributes in Declaration.equals.
 */
public abstract class ElementDeclaration extends Declaration {
	
	/**
	 * Returns the node kind.
	 * @return 6, the node kind of an element
	 */
	public int getNodekind() {
		return 6;
	}
}
