package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * Reference is a pointer from one schema component to another. This may be resolved or unresolved.
 */

public interface ComponentReference extends SourceLocator {

    public SchemaAwareConfiguration getConfiguration();

    /**
     * Callers such as AttributeUse.validate call this before consulting isResolved or getTarget.
     */
    public void tryToResolve(SchemaCompiler compiler);

    public boolean isResolved();

    /**
     * Get the object that this reference points to. Returns null
     * if the target of the reference cannot be found.
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException;

    public int getFingerprint();

    public int getSymbolSpace();
}
