package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Stack;

/** 
* A reference to an attribute group.
* The object is a proxy, which holds a reference to the
* attribute group definition once it has been resolved.
*/

public final class AttributeGroupReference extends SchemaStructure
        implements ComponentReference, UserSchemaComponent {

    private AttributeGroupDecl target;
    private int fingerprint;

    public AttributeGroupReference(SchemaAwareConfiguration config, int fingerprint) {
        setConfiguration(config);
        setFingerprint(fingerprint);
    }

    /**
     * Test whether the reference has been resolved
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Get the symbol space of the referenced component
     */

    public int getSymbolSpace() {
        return 805;
    }

    /**
     * Set the fingerprint (symbolic name) of this attribute group in the name pool
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint (symbolic name) of this attribute group in the name pool
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the attribute wildcard contained in this attribute group
     * @param compiler
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler)
    throws UnresolvedReferenceException {
        tryToResolve(compiler);
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target.getAttributeWildcard(compiler);
    }

    /**
     * A successful fixup also marks the reference as validated, since it has nothing further to
     * check.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        AttributeGroupDecl decl = (AttributeGroupDecl)
                PreparedSchema.validateReference(this, compiler);
        if (decl == null) {
            setFixupStatus(4);
            return false;
        }
        lookForCycles(new Stack(), compiler);
        setFixupStatus(3);
        setValidationStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Fixes up lazily on first use. Afterwards it only reports the stored fixup outcome.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0) {
            if (fixup(compiler)) {
                setFixupStatus(3);
                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
                setFixupStatus(4);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        } else if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        } else {
            setValidationStatus(SchemaComponent.VALIDATED);
            return true;
        }
    }

    /**
     * Check for circularity
     * @param stack Contains a Stack<UserAtomicType/ComplexTypeDecl>
     * @param compiler
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        try {
            if (stack.contains(this)) {
                throw new SchemaException(
                        "The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                        " is circular");
            }
            int local = getFingerprint();
            // A fingerprint of -1 means a cycle through this reference was already reported, so
            // the walk stops here.
            if (local == -1) return;

            AttributeGroupDecl group = compiler.getPreparedSchema().getAttributeGroup(local);
            // Names that are not found are left for fixup to report, not treated as cycles.
            if (group != null) {
                stack.push(this);
                group.lookForCycles(stack, compiler);
                stack.pop();
            }
        } catch (SchemaException err) {
            // Don't report the same error more than once
            setFingerprint(-1);
            throw err;
        }
    }

    /**
     * Find the target attribute group if possible
     */

    public void tryToResolve(SchemaCompiler compiler) {
        if (compiler != null) {
            PreparedSchema sc = compiler.getPreparedSchema();
            if (target == null) {
                target = sc.getAttributeGroup(getFingerprint());
            }
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getAttributeGroup(getFingerprint());
        }
    }

    /**
     * Get the target of the reference
     */

    public SchemaComponent getTarget() {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Elaborate this component
     * @param compiler
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

}
