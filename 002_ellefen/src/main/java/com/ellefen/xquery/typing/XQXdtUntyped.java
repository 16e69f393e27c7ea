/*
 * Represents the untyped schema type, which reports itself as untyped. isSubType returns true only
 * for another XQXdtUntyped or an XQXsAnyType.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;

class XQXdtUntyped
extends XQSchemaType
{  
	XQXdtUntyped()
	{ 	
		super(SchemaManager.untypedType);
	}

	public boolean isXdtUntyped() { return true; } 

	public boolean isSubType(XQType type) 
	{
		return (type instanceof XQXdtUntyped) || 
			(type instanceof XQXsAnyType);
	} 

	public boolean isUntyped()
	{
		return true;
	}
}
