package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

/**
 * An element whose namespace and name don't correspond to any known schema element
 */

public class UnknownElement extends SchemaElement {

    /**
     * All three hooks do nothing, so an unrecognised element is neither checked nor reported.
     */
    public void prepareAttributes() throws SchemaException {
        // no action
    }

    public void validate(SchemaCompiler compiler) {
        // no action
    }

    public void validateSubtree(SchemaCompiler compiler) {
        // no action
    }

}
