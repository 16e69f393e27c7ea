/*
 * Represents the untyped-atomic schema type, which reports itself as untyped. isSubType returns
 * true only for itself, the any-atomic and any-type classes, or a schema type whose underlying
 * type equals anySimpleTypeType.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;

class XQXdtUntypedAtomic
extends XQSchemaType
{  
	XQXdtUntypedAtomic()
	{  
		super(SchemaManager.untypedAtomicType);
	}

	public boolean isUntyped()    {   return true; }
      
	public boolean isXdtUntypedAtomic() { return true; } 

	public boolean isSubType(XQType type) 
	{
		return (type instanceof XQXdtUntypedAtomic) ||
			(type instanceof XQXdtAnyAtomicType) ||
			(type instanceof XQXsAnyType) ||
			(type instanceof XQSchemaType && 
			((XQSchemaType) type).getType().equals(SchemaManager.anySimpleTypeType));
	} 
}
