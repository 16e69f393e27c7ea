package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;

/**
* This class represents the root of the tree representing a schema document. It is in fact
* a wrapper round a Saxon DocumentInfo object.
*/


public class SchemaDocument {

    private DocumentInfo document;

    public SchemaDocument(DocumentInfo doc) {
        this.document = doc;
    }

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * The cast assumes the document element was built as an XSDSchema node; any other element
     * class raises ClassCastException.
     */
    public XSDSchema getXSDSchema() {
        // first element child of the document node
        return (XSDSchema)document.iterateAxis((byte) 3, NodeKindTest.makeNodeKindTest(1)).next();
    }

    /**
     * Looks up the xs:schema element again on each call; nothing is cached.
     */
    public String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }
}
