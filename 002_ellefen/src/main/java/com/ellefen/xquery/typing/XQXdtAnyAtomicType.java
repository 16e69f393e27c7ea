/*
 * Represents the abstract any-atomic schema type. isSubType returns true only for an argument of
 * this class, an XQXsAnyType, or a schema type whose underlying type equals anySimpleTypeType.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;

class XQXdtAnyAtomicType
extends XQSchemaType
{  
	XQXdtAnyAtomicType()
	{
		super(SchemaManager.anyAtomicTypeType);
	}

	public boolean isAbstractType()    { return true; }
	public boolean isXdtAnyAtomicType() { return true; }  

	public boolean isSubType(XQType type) 
	{
		return (type instanceof XQXdtAnyAtomicType) ||
			(type instanceof XQXsAnyType) ||
			(type instanceof XQSchemaType && 
			((XQSchemaType) type).getType().equals(SchemaManager.anySimpleTypeType));
	} 	
}
