/*
 * Holds a notation declaration's name code and its optional public and system identifiers, and
 * writes them out as a "notation" element of a serialized schema model. Name and target namespace
 * are looked up in the configuration's name pool, so the name code must be set before getName,
 * getTargetNamespace or serialize are called. Validation and fixup do no checking.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * An object representing a notation declaration in a schema document.
 *
 */

public class Notation extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Name-pool code; getFingerprint keeps only its low 20 bits.
     */
    private int nameCode;
    private String notationSystemId;
    private String notationPublicId;

    public Notation(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        // Example: a name code of 0x00300012 masked with 0xfffff gives the fingerprint 0x00012.
        return nameCode & 0xfffff;
    }

    public void setNotationSystemId(String notationSystemId) {
        this.notationSystemId = notationSystemId;
    }

    public void setNotationPublicId(String notationPublicId) {
        this.notationPublicId = notationPublicId;
    }

    public String getNotationSystemId() {
        return notationSystemId;
    }

    public String getNotationPublicId() {
        return notationPublicId;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Check constraints. No action needed here.
     * @param compiler
     */
    public boolean validate(SchemaCompiler compiler) {
        return true;
    }

    /**
     * Resolve references to schema components
     *
     * @return true
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A notation refers to no other component, so fixup sets status 3 at once, the same value
        // ModelGroup sets when its own fixup ends.
        setFixupStatus(3);
        return true;
    }

    /**
     * Anything that can be checked once the schema is completely loaded is handled here.
     * Not needed for notations.
     * @param compiler
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Serialize this notation declaration
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        // Uses the true flag, as ModelGroupDefinition does when writing its own definition
        // element.
        String id = out.getId(this, true);
        out.startElement("notation");
        out.emitAttribute("id", id);
        out.emitAttribute("name", getName());
        // A null or empty namespace produces no targetNamespace attribute.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            out.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // Each identifier is optional; a null one is not emitted.
        if (notationPublicId != null) {
            out.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            out.emitAttribute("systemId", notationSystemId);
        }
        out.endElement();
    }

}
