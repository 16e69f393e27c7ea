package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

/**
 * Represents a keyref element.
 */


public class KeyRef extends IdentityConstraint implements ComponentReference {

    /**
     * With this constructor the referenced fingerprint stays 0 until setReferFingerprint is
     * called.
     */
    public KeyRef() {}


    /**
     * Create a KeyRef, with an unresolved reference to the key it refers to.
     * @param fingerprint identifies the name of the key or unique element being referred to
     */

    public KeyRef(int fingerprint) {
        setReferFingerprint(fingerprint);
    }

    /**
     * Get the fingerprint of the key being referenced
     */

    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the fingerprint of the key being referenced
     */

    public void setReferFingerprint(int referFingerprint) {
        this.referFingerprint = referFingerprint;
    }

  /**
    * Set the identity constraint (key or unique element) being referenced
    */

    public void setTargetKey(IdentityConstraint target) {
        this.target = target;
    }

    /**
    * Try to resolve the key reference
    */

    public void tryToResolve(SchemaCompiler schemaCompiler) {
        // Looks in the schema being compiled first, then in the configuration's super schema. The
        // target stays null if neither one declares the constraint.
        target = schemaCompiler.getPreparedSchema().getIdentityConstraint(referFingerprint);
        if (target==null) {
            target = schemaCompiler.getConfiguration().getSuperSchema().getIdentityConstraint(referFingerprint);
        }
    }

    /**
    * Method to determine whether this symbol is now fully resolved.
    * Returns false if there is an outstanding forward reference.
    */

    public boolean isResolved() {
        return (target != null);
    }

    /**
    * Method to obtain the declaration to which this symbol refers.
    * @return the referenced Identity Constraint
    */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // Throws rather than returning null, so callers such as serialize cannot silently write a
        // missing key id.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Get the symbol space of the referenced component
     */

    public int getSymbolSpace() {
        return 807;
    }

    /**
     * Resolve all references within this schema component.
     */

    public boolean fixup(SchemaCompiler schemaCompiler) throws SchemaException {
        // The work is done only when the status is 0. The status is changed before the reference
        // is resolved, so a re-entrant call skips this block and returns true.
        if (getFixupStatus()==0) {
            setFixupStatus(2);
            IdentityConstraint k =
                    (IdentityConstraint)
                    PreparedSchema.validateReference(this, schemaCompiler);
            // An unresolved reference leaves this keyref failed; fixup returns false.
            if (k==null) {
                setFixupStatus(4);
                return false;
            }
            // A keyref must refer to a key or a unique constraint. The target is cleared so that
            // isResolved reports false.
            if (k instanceof KeyRef) {
                schemaCompiler.error("The key reference " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(4);
                return false;
            }
            // The referenced constraint is fixed up as well; its return value is not checked.
            k.fixup(schemaCompiler);
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this schema component and each of its descendants
     * @param schemaCompiler the schema compiler invoking this method (if any)
     * @return true if this element is valid, false if invalid
     */

    public boolean validate(SchemaCompiler schemaCompiler) throws SchemaException {
        // The base checks run first and their result is kept. The reference is resolved again here
        // whatever fixup did. At most one of the three reference errors below is added to any base
        // error.
        boolean  valid = super.validate(schemaCompiler);
        tryToResolve(schemaCompiler);
        if (target==null) {
            schemaCompiler.error("Identity constraint " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " is referenced, but has not been declared", this);
            valid = false;
        } else if (target instanceof KeyRef) {
            schemaCompiler.error("The key reference " +
                Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                " refers to a key reference, not to a key or unique constraint", this);
            valid = false;
        } else if (getFields().size() != target.getFields().size()) {
            schemaCompiler.error("The key reference " +
                Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                " has a different number of fields from the identity constraint that it references", this);
            valid = false;            
        }
        return valid;
    }


    private int referFingerprint;

    // The key definition being referenced

    private IdentityConstraint target = null;
}
