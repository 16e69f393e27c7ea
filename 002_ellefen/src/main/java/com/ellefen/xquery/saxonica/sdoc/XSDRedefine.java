package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * The xsd:redefine element
 */

public class XSDRedefine extends SchemaElement {

    /**
     * Stays null after a recursive or already-loaded redefinition; validate then does nothing.
     */
    private SingleNamespaceSchema externalSchema;
            // the schema loaded from the schemaLocation as written by the user
    private SingleNamespaceSchema redefinedSchema;
            // a copy of this schema, but after
            // including the redefinitions in the usual way


    public XSDRedefine() {
    }

    /**
     * Process the attributes of this element
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "schemaLocation"});
        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // Unlike include, a missing schemaLocation aborts by throwing, because there is
            // nothing to redefine.
            throw new SchemaException("Processing abandoned");
        }

        String baseURI = getBaseURI();
        PipelineConfiguration pipe = this.getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler sc = getXSDSchema().getSchemaCompiler();
        // Failures from getSource are not caught here and reach the caller, unlike in XSDInclude.
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, null);
        // The recursion check comes before the lookup. Returning leaves externalSchema null, so
        // validate skips this element.
        if (sc.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() +
                    " includes or redefines itself recursively");
            return;
        }
        XSDSchema ds = sc.getExistingSchemaDocument(schemaLocation, getXSDSchema().getTargetNamespace());
        // A document loaded by another route cannot be redefined; after the error, externalSchema
        // stays null.
        if (ds != null) {
            // Saxon can't handle redefinition of a schema document that is loaded by a different route
            error("Saxon can't handle redefinition of a schema document " +
                    "that has already been loaded by a different route");
        } else {
            try {
                externalSchema = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), pipe, this).getXSDSchema().getSchema();
            } catch (SchemaException err) {
                Throwable cause = err.getException();
                // When the document cannot be located, an empty schema with no target namespace
                // stands in, and the redefinitions then apply to nothing.
                if (cause instanceof IOException) {
                    warning("Failed to locate redefined schema document " + schemaLocation);
                    // act as if it is a null schema
                    externalSchema = new SingleNamespaceSchema((SchemaAwareConfiguration)getConfiguration(), "");
                } else {
                    throw err;
                }
            }
        }
    }

    /**
     * Get the schema to be redefined
     * @return the redefined schema
     */

    public SingleNamespaceSchema getRedefinedSchema() {
        // Null until validate has completed without returning early.
        return redefinedSchema;
    }

    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Verify that the content of the element is valid
     * @param compiler The Schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        if (externalSchema == null) {
            // there has already been an error, so do no more
            return;
        }

        // make sure there is no illegal content, and check that there are no duplicate definitions

        HashSet typeNames = new HashSet();
        HashSet attributeGroupNames = new HashSet();
        HashSet modelGroupNames = new HashSet();

        // The name code of the unprefixed "name" attribute, allocated once and used to read each
        // child's name.
        int nameCode = getNamePool().allocate("", "", "name");

        // child axis
        AxisIterator content = this.iterateAxis((byte) 3);
        while (true) {
            NodeInfo curr = (NodeInfo)content.next();
            if (curr == null) {
                break;
            }
            switch(curr.getFingerprint()) {
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                    String name = curr.getAttributeValue(nameCode);
                    // HashSet.add returns false for a name already seen. Simple and complex types
                    // share one set, so a simpleType and a complexType with the same name also
                    // count as a duplicate. Children without a name are not checked.
                    if (name != null && !typeNames.add(name)) {
                        error("Attempting to redefine the same type more than once");
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                    name = curr.getAttributeValue(nameCode);
                    if (name != null && !typeNames.add(name)) {
                        error("Attempting to redefine the same type more than once");
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP: // xs:attributeGroup
                    name = curr.getAttributeValue(nameCode);
                    if (name != null && !attributeGroupNames .add(name)) {
                        error("Attempting to redefine the same attribute group more than once");
                    }
                    break;
                case StandardNames.XS_GROUP: // xs:group
                    name = curr.getAttributeValue(nameCode);
                    if (name != null &&!modelGroupNames .add(name)) {
                        error("Attempting to redefine the same named model group more than once");
                    }
                    break;
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    break;
                // Only simpleType, complexType, attributeGroup, group and annotation children are
                // allowed.
                default:
                    illegalElement(curr);
            }
        }

        // Redefinitions go into a copy with the same configuration and target namespace, so
        // externalSchema itself is left unchanged.
        redefinedSchema = new SingleNamespaceSchema(
                    externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        externalSchema.copyTo(redefinedSchema, compiler);
    }

    /**
     * Do post_validation tasks
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Null when validate returned early, in which case nothing is merged into the containing
        // schema.
        if (redefinedSchema != null) {
            redefinedSchema.copyTo(getSchema(), compiler);
        }
    }



}
