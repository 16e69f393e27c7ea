/*
 * Holds a prepared schema bound to one target namespace, which is never null because the
 * constructor rejects null and the setter replaces it.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * This class represents a PreparedSchema within a specified target namespace.
 */

public class SingleNamespaceSchema extends PreparedSchema {

    private String targetNamespace;

    public SingleNamespaceSchema(SchemaAwareConfiguration config, String targetNamespace) {
        super(config);
        // The constructor throws on null and stores the value untrimmed, unlike
        // setTargetNamespace.
        if (targetNamespace == null) {
            throw new NullPointerException("targetNamespace");
        }
        this.targetNamespace = targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        if (targetNamespace == null) {
            // Null becomes the empty string, and surrounding whitespace is then trimmed, so "
            // urn:x " is stored as "urn:x".
            targetNamespace = "";
        }
        this.targetNamespace = Whitespace.trim(targetNamespace);
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

}
