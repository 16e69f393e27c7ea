/*
 * Represents the abstract any-type schema type. isSubType returns true only when the argument is
 * also an XQXsAnyType.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;

class XQXsAnyType
extends XQSchemaType
{  
	XQXsAnyType() 
	{  
		super(SchemaManager.anyTypeType);
	}
	public boolean isAbstractType()     { return true; }
	public boolean isXsAnyType()        { return true; }  

	public boolean isSubType(XQType type) 
	{
		return type instanceof XQXsAnyType;
	} 
}
