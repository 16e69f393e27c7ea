package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

/**
 * Exception representing an unresolved reference to a schema component.
 * This is thrown when resolution fails.
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    /**
     * Create an exception about a particular reference
     */

    public UnresolvedReferenceExceptionImpl(ComponentReference reference) {
        super("Unresolved reference to schema component");
        this.reference = reference;
    }

    /**
     * Get the erroneous reference
     */

    public ComponentReference getComponentReference() {
        return reference;
    }

    /**
     * Get the message
     */

    public String getMessage() {
        // The message is rebuilt on each call from the reference's current state. The name pool of
        // the reference's configuration turns the fingerprint into a Clark name, and an unknown
        // symbol space appears as "null".
        String symbolSpace = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
        NamePool namePool = reference.getConfiguration().getNamePool();
        String name = namePool.getClarkName(reference.getFingerprint());
        return "The schema contains an unresolved reference to "
            + symbolSpace + ' ' + name + " at line " +
            reference.getLineNumber() + " in " + reference.getSystemId();
    }

}
