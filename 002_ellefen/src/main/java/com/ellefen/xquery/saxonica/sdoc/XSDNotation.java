/*
 * Builds a Notation from a notation element's name, public and system attributes.
 * prepareAttributes creates and fills the Notation, and getNotation returns null until
 * prepareAttributes has run. A missing or unresolvable name is reported, but the notation still
 * gets a name so that processing can continue.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Notation;

/**
* Handler for xs:notation elements in a schema
*/

public class XSDNotation extends AnnotationParent {

    private Notation notation;



    public XSDNotation() {
    }

    public void prepareAttributes() throws SchemaException {

        notation = new Notation(getSchema().getConfiguration(), this);

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "name", "public", "system"});

        processId();

        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // The generated name comes from this element's hash code, so each unnamed notation
            // element gets its own name.
            name = "unnamed-notation-" + hashCode();
        }

        if (name != null) {
            int nameCode;
            try {
                nameCode = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                // When the name cannot be resolved, a fixed name code is used so that the notation
                // still has one.
                nameCode = 574;
            }

            notation.setNameCode(nameCode);
        }

        String publicid = atts.getValue("", "public");
        if (publicid != null) {
            notation.setNotationPublicId(publicid);
        }

        String systemid = atts.getValue("", "system");
        if (systemid != null) {
            notation.setNotationSystemId(systemid);
        }

        // Both identifiers missing is an error, while both present draws only a warning.
        if (publicid == null && systemid == null) {
            error("A notation must have either a public identifier or a system identifier");
        }

        if (publicid != null && systemid != null) {
            warning("For compatibility, a notation should not have both a public identifier and a system identifier");
        }

    }


    public Notation getNotation() {
        return notation;
    }

}
