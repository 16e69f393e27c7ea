/*
 * Wraps a Wildcard as the attribute wildcard of a schema component, checking it during schema
 * compilation and writing it out by reference. Validation first defers to the wildcard itself,
 * then rejects it if combining it with other wildcards proved inexpressible; serialization emits
 * only an id for the wildcard.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;

public class AttributeWildcard extends SchemaStructure
implements SchemaComponent {

    private Wildcard wildcard;

    /**
     * Starts with a fresh Wildcard, so validate and serialize have one to use until setWildcard
     * replaces it.
     */
    public AttributeWildcard() {
        wildcard = new Wildcard();
    }

    public AttributeWildcard(Wildcard w) {
        wildcard = w;
    }


    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean valid = wildcard.validate(compiler);
        if (!valid) {
            return false;
        }
        // Checked only once the wildcard itself is valid; the error goes through the compiler and
        // this component reports false.
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard " +
                            "with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    /**
     * Serialize the attribute wildcard
     * @param serializer SchemaModelSerializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    /**
     * Always zero, whether or not validate has run.
     */
    public int getValidationStatus() {
        return 0;
    }
}
