package com.ellefen.xml.schema;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.type.SchemaType;

/**
 * Base for element and attribute declarations. Subclasses fix the node kind, and equals compares
 * it.
 */
public abstract class Declaration {
	
	/**
	 * Returns the QName of the component.
	 * @return the QName
	 */
	public abstract QName getQName();
	
	/**
	 * Returns the data type associated with the component.
	 * @return the data type
	 */
	public abstract SchemaType getSchemaType();
	
	/**
	 * Returns the node kind of the component, for example 6 for an element or 5 for an attribute.
	 * @return the node kind
	 */
	public abstract int getNodekind();

	/**
	 * Checks if this <code>Declaration</code> object is equal to another
	 * <code>Declaration</code> object.
	 * The two <code>Declaration</code> objects are considered equal if they have the same
	 * namespace URI, local name, schema type and node kind.
	 * 
	 * @return true if the objects are equal, false otherwise
	 */
	public boolean equals(Declaration obj) {

		// This overloads equals(Object) rather than overriding it, so it is chosen only when the
		// argument's static type is Declaration. obj must not be null.
		Declaration d1 = this;
		Declaration d2 = obj;
		
		QName qn1 = d1.getQName();
		QName qn2 = d2.getQName();

		SchemaType st1 = d1.getSchemaType();
		SchemaType st2 = d2.getSchemaType();
		
		int kind1 = d1.getNodekind();
		int kind2 = d2.getNodekind();

		String nsuri1 = qn1.getNamespaceURI();
		String nsuri2 = qn2.getNamespaceURI();

		String lp1 = qn1.getLocalPart();
		String lp2 = qn2.getLocalPart();


		// Schema types are compared by identity, and a null namespace or local name matches only
		// null, so null and "" count as different.
		return ((nsuri1 == null && nsuri2 == null) || (nsuri1 != null && nsuri2 != null && nsuri1.equals(nsuri2)))
				&& ((lp1 == null && lp2 == null) || (lp1 != null && lp2 != null && lp1.equals(lp2)))
				&& (st1 == st2) && (kind1 == kind2);
	}
}
