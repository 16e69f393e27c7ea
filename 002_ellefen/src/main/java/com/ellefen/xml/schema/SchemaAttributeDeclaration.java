/*
 * Wraps a compiled AttributeDecl so it can be used as an AttributeDeclaration; the name and type
 * are read from the wrapped declaration on each call, with the name resolved through the default
 * name pool from the declaration's fingerprint.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;

public class SchemaAttributeDeclaration extends AttributeDeclaration {
    private AttributeDecl declaration_;

    public SchemaAttributeDeclaration(AttributeDecl declaration) {
        assert (declaration != null);

        declaration_ = declaration;
    }

    public QName getQName() {
        int fp = declaration_.getFingerprint();
        String prefix = NamePool.getDefaultNamePool().getPrefix(fp);
        String localPart = NamePool.getDefaultNamePool().getLocalName(fp);
        String namespace = NamePool.getDefaultNamePool().getURI(fp);
        // An empty prefix from the pool becomes null here, so an unprefixed attribute yields a
        // QName whose prefix is null.
        prefix = SchemaManager.saxon2ddtekNamespace(prefix);
        return new QName(prefix, localPart, namespace);
    }

    public AttributeDecl getAttributeDecl() {
        return declaration_;
    }

    public SchemaType getSchemaType() {
        return declaration_.getType();
    }

}
