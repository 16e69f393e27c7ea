/*
 * Preserve type for an element declaration, passing null for both remaining parent arguments.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.ElementDeclaration;

class XQSimplePreserveType extends XQPreserveType
{
    XQSimplePreserveType(ElementDeclaration elementDeclaration)
    {
        super(elementDeclaration, null, null);
    }
}
