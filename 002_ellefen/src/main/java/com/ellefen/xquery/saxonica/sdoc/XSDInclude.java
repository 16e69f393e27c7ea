/*
 * Resolves the schemaLocation of an include element to a Source and stores the resulting schema in
 * includedSchema, which getIncludedSchema returns once prepareAttributes has run. A schema
 * document already compiled for the same system ID and target namespace is reused. A document
 * still being read is only warned about as recursive. Otherwise the document is read through
 * SchemaReader and registered with the compiler. A location that cannot be resolved, or a read
 * that fails with an IOException, yields an empty schema so that the include has no effect.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;

/**
 * An xsd:include element in the schema document
 */

public class XSDInclude extends AnnotationParent {

    /**
     * Stays null when schemaLocation is missing or when the include is recursive, so callers of
     * getIncludedSchema must allow for null.
     */
    private PreparedSchema includedSchema;


    public XSDInclude() {
    }

    /**
     * Process the attributes of this element
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "schemaLocation"});
        processId();

        // The lookup uses an empty namespace URI, so only an unprefixed schemaLocation attribute
        // counts.
        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }

        SchemaCompiler sc = getXSDSchema().getSchemaCompiler();
        Source source;
        try {
            source = SchemaReader.getSource(getBaseURI(), schemaLocation, sc.getPipelineConfiguration(), null);
        } catch (SchemaException err) {
            // Setting this element as the locator makes the reported error point at the include
            // element.
            err.setLocator(this);
            error(err);
            // act as if it is a null schema - it has no effect
            includedSchema = new SingleNamespaceSchema((SchemaAwareConfiguration)getConfiguration(),"");
            return;
        }

        // The lookup is keyed on both the system ID and the including document's target namespace,
        // so the same file included under another namespace is not reused here.
        XSDSchema ds = sc.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace());

        if (ds != null) {
            includedSchema = ds.getSchema();
        } else if (sc.isBeingRead(source.getSystemId())) {
            // No schema is assigned in this branch, so includedSchema stays null.
            warning("Module " + source.getSystemId() + " includes itself recursively");
        } else {
            try {
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                ds = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), pipe, this).getXSDSchema();
                ds.setReferrer(this);
                includedSchema = ds.getSchema();
                // Registering the document after a successful read lets later includes of the same
                // system ID take the reuse branch above.
                sc.markAsRead(source.getSystemId(), ds);
            } catch (SchemaException err) {
                Throwable cause = err.getException();
                // Only an I/O cause is downgraded to a warning; any other failure is reported and
                // then rethrown, abandoning this element.
                if (!(cause instanceof IOException)) {
                    error("Failed to process included schema document " + schemaLocation);
                    throw err;
                } else {
                    warning("Included schema document " + schemaLocation + " cannot be located: " +
                            cause.getClass().getName() + " (" + cause.getMessage() + ")");
                    // act as if it is a null schema - it has no effect
                    includedSchema = new SingleNamespaceSchema((SchemaAwareConfiguration)getConfiguration(),"");
                }
            }
        }
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }

}
