/*
 * Element declaration built from a caller-given QName and type rather than from a compiled schema;
 * the name is kept as returned by cloneQName and its fingerprint is looked up in the default name
 * pool on every call.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.SchemaType;

public class SchemalessElementDeclaration extends ElementDeclaration {

    private QName      name_;
    private SchemaType type_;

    public SchemalessElementDeclaration(QName qname, SchemaType type) {
        assert (qname != null);
        assert (type != null);

        name_ = qname.cloneQName();
        type_ = type;
    }


    public int getFingerprint() {
        // Only the namespace URI and local part are used, so the prefix has no effect on the
        // fingerprint.
        return NamePool.getDefaultNamePool().getFingerprint(name_.getNamespaceURI(), name_.getLocalPart());
    }

    public QName getQName() {
        return name_;
    }

    public SchemaType getSchemaType() {
        return type_;
    }

}
