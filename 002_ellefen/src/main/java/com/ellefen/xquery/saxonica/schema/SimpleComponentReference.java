package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * An unresolved symbolic reference to an element declaration or attribute declaration
 */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    /**
     * -1 marks a reference built without a name code. getFingerprint on it yields 0xfffff, since
     * -1 & 0x000fffff = 1048575.
     */
    protected int nameCode = -1;
    protected int symbolSpace;
    protected SchemaComponent target;

    protected SimpleComponentReference() {
    }

    public SimpleComponentReference(int symbolSpace, int nameCode, SchemaAwareConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    /**
	 * Determine whether the target of the reference has been located
	 */

    public boolean isResolved() {
        return target != null;
	}

    /**
     * Set the name code in the fixup.
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
    * Get the fingerprint code in the fixup
    */

    public int getFingerprint() {
        // Keeps the low 20 bits of the name code, so 0x00300005 gives fingerprint 5. Schema
        // lookups use this value, not the full name code.
        return (nameCode & 0x000fffff);
    }

    /**
    * Get the name code in the fixup
    */

    public int getNameCode() {
        return nameCode;
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the target of the reference, if it has already been resolved.
     * @throws UnresolvedReferenceException if the target is not currently available
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target that the reference resolves to
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
    * Try to find the referenced component in the schema being compiled. If not found there,
    * try the super schema of the configuration.
    */

    public void tryToResolve(SchemaCompiler compiler) {

        // The prepared schema is searched first, and the super schema only if that found nothing.
        // An already resolved reference is left as it is.
        if (target == null) {
            tryToResolve(compiler.getPreparedSchema());
        }
        if (target == null) {
            // if not found in prepared schema, search the super schema
            tryToResolve(compiler.getConfiguration().getSuperSchema());
        }

    }

    private void tryToResolve(PreparedSchema schema) {
        // Overwrites the target, with null if the schema has no matching declaration. Only the
        // element and attribute symbol spaces are supported; any other value throws an
        // IllegalStateException.
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                target = schema.getElementDecl(getFingerprint());
                break;
            case SymbolSpace.ATTRIBUTE:
                target = schema.getAttributeDecl(getFingerprint());
                break;
            default:
                throw new IllegalStateException();
        }
    }

}
