/*
 * Adapts a compiled ElementDecl to the ElementDeclaration type, answering name and type queries by
 * delegating to the wrapped declaration and to the default name pool on each call instead of
 * keeping its own name or type.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.ElementDecl;

/**
 * This class represents an element declaration which is derived from
 * a Saxon schema.
 */

public class SchemaElementDeclaration extends ElementDeclaration {

    private ElementDecl declaration_;

    
    
    public SchemaElementDeclaration(ElementDecl declaration) {
        assert (declaration != null);
        declaration_ = declaration;
    }

    /**
     * Two wrappers match only when they hold the very same ElementDecl instance, not merely an
     * equal one; any other kind of declaration falls back to the superclass comparison.
     */
    public boolean equals(Declaration other) {
        if (other instanceof SchemaElementDeclaration) {
            return declaration_ == ((SchemaElementDeclaration)other).declaration_;
        }
        return super.equals(other);
    }
    
    public QName getQName() {
        int fp = declaration_.getFingerprint();
        String prefix = NamePool.getDefaultNamePool().getPrefix(fp);
        String localPart = NamePool.getDefaultNamePool().getLocalName(fp);
        String namespace = NamePool.getDefaultNamePool().getURI(fp);
        // An empty prefix becomes null, the same mapping SchemaAttributeDeclaration applies to
        // attribute names.
        prefix = SchemaManager.saxon2ddtekNamespace(prefix);
        return new QName(prefix, localPart, namespace);
    }
    
    public ElementDecl getElementDecl() {
        return declaration_;
    }

    public SchemaType getSchemaType() {
        return declaration_.getType();
    }

}
