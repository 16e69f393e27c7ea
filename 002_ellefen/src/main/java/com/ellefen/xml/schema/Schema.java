package com.ellefen.xml.schema;

import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.util.SaxonConfiguration;

/**
 * The Schema class provides a simpler getType api.
 */
public class Schema {
    /**
     * Returns the SchemaType with the specified name in the specified schema, or
     * <code>null</code> if such declaration does not exist.
     */
    public static SchemaType getType(PreparedSchema schema, String name) {
        // The cast requires a SingleNamespaceSchema, and the name is resolved only in that
        // schema's target namespace. A name from any other namespace yields no match here.
        assert (schema != null);
        assert (schema instanceof com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema);
        String targetNamespace = ((com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema)schema).getTargetNamespace();
        // The lookup key is a fingerprint from the default name pool, not the name string.
        int fingerprint = com.ellefen.xquery.saxon.om.NamePool.getDefaultNamePool().getFingerprint(targetNamespace, name);
        return schema.getType(fingerprint);
    }

    /**
     * Returns the ElementDecl with the specified name in the specified schema, or
     * <code>null</code> if such declaration does not exist.
     */
    public static ElementDecl getElementDecl(PreparedSchema schema, String name) {
        assert (schema != null);
        assert (schema instanceof com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema);
        String targetNamespace = ((com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema)schema).getTargetNamespace();
        int fingerprint = com.ellefen.xquery.saxon.om.NamePool.getDefaultNamePool().getFingerprint(targetNamespace, name);
        return schema.getElementDecl(fingerprint);
    }

    /**
     * Creates a new instance of a Schema without any imports.
     */
    public static PreparedSchema newInstance() {
        // Each new schema gets its own fresh configuration, so instances share no configuration
        // state.
        SchemaAwareConfiguration config = SaxonConfiguration.createSaxonConfiguration();
        return new PreparedSchema(config);
    }

    /**
     * Throwing here blocks instantiation even through reflection. The class only holds static
     * helpers.
     */
    private Schema() {
        throw new RuntimeException("Intstantiation not allowed.");
    }

}
