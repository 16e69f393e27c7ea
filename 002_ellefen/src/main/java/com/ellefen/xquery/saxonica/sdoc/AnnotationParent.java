package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

/**
 * An abstract superclass common to schema elements whose only permitted
 * child is an xs:annotation
 */

public abstract class AnnotationParent extends SchemaElement {

    /**
     * Subclasses get this as their whole structural check; an override must still make it to keep
     * the annotation-only rule.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkOnlyChildIsAnnotation();
    }
}
