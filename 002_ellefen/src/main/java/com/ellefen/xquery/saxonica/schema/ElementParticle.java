package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * A ElementParticle is a reference to an element declaration in a complex type content model.
 * The element might be a member of a substitution group
 */

public class ElementParticle extends Particle implements UserSchemaComponent {

    /**
     * New particles start with minOccurs and maxOccurs of 1, the XSD default when a reference
     * gives neither attribute.
     */
    public ElementParticle(SchemaAwareConfiguration config, SourceLocator loc) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(loc);
        setConfiguration(config);
        // symbol space of element declaration references
        symbolSpace = 801;
    }

    /**
     * Get the display name of the element
     * @return the name as a lexical QName (prefix:local-name)
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the namespace URI
     * @return the namespace URI part of the element name
     */

    public String getNamespaceURI() {
        // Unlike getName and getDisplayName, which read the name pool, this needs the resolved
        // declaration and throws if the reference is still unresolved.
        return getDeclaration().getTargetNamespace();
    }

    /**
     * Get the local name of the element
     * @return the local part of the element name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the ElementDecl that this particle refers to
     * @throws UnresolvedReferenceException if the element declaration has not yet been defined,
     * which might occur as a result of forward references in XSD input
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    public void setReference(ElementDecl elementDecl) {
        // The particle takes its name code from the declaration, so the names it reports match the
        // referenced element.
        setNameCode(elementDecl.getNameCode());
        setTarget(elementDecl);
    }

    /**
     * Return true if the particle can be absent, that is, if minOccurs is zero
     */

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Determine whether the particle is pointless, that is, whether it can be eliminated while
     * leaving the effective content model unchanged
     * @param parent the ModelGroup of which this particle is a child
     * @return true if the particle is pointless
     */

    public boolean isPointless(ModelGroup parent) {
        return false;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean ok = true;
        // 0 = not fixed up, 2 = being fixed up, 3 = fixed up, 4 = fixup failed
        if (getFixupStatus() == 0) {
            // Marked as in progress before resolving, so a cyclic reference that leads back here
            // skips resolution instead of recursing without end.
            setFixupStatus(2);
            ElementDecl match = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            if (match == null) {
                // a forward reference to an element was not resolved.
                // We can't throw any exception now, because it might be a reference in an unused
                // element declaration. The check has to be done at runtime
                setFixupStatus(4);
                return false;
            }
            // The referenced declaration is fixed up too; the result is false if its fixup fails,
            // even though this particle's status becomes 3.
            ok &= match.fixup(compiler);
        }
        // Also reached when the status was already nonzero on entry, in which case true is
        // returned without further work.
        setFixupStatus(3);
        return ok;
    }

    /**
     * Check that the ElementParticle is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch(getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                // being validated: recursion has occurred. This is not an error, it simply means the
                // particle is actually to be found at this point in the cycle
                return true;
            case SchemaComponent.VALIDATED:
                // already validated
                return true;
            case SchemaComponent.INVALID:
            case SchemaComponent.INCOMPLETE:
                // validation failed, or invalid
                return false;
            default:
                // fall through and validate this particle
                break;
        }

        // detect the case where a forward reference to a component of the schema could not be resolved
        if (!isResolved()) {
            tryToResolve(compiler);
            if (!isResolved()) {
                compiler.error("Element " + Err.wrap(getDisplayName()) + " is referenced, but has not been declared", this);
                // Status 5 marks an undeclared reference, distinct from 4, which marks a
                // declaration that failed validation; both return false on later calls.
                setValidationStatus(SchemaComponent.INCOMPLETE);
                return false;
            }
        }

        // Set before validating the declaration so that a recursive content model reaching this
        // particle again hits case 2 and returns true.
        setValidationStatus(SchemaComponent.VALIDATING);
        boolean ok = getDeclaration().validate(compiler);

        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Anything other than a successful validation (status 3) skips compilation, including
        // particles never validated.
        if (getValidationStatus() != SchemaComponent.VALIDATED) {
            // element declaration is not valid
            return;
        }
        SchemaType type = getDeclaration().getType();
        // Only complex types are compiled from here; a simple element type needs nothing from this
        // method.
        if (type instanceof UserComplexType) {
            ((UserComplexType)type).compile(compiler);
        }
    }

    /**
     * Return the term contained in this particle, that is, the element declaration
     */

    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * Get the type of the element that this particle matches, if it matches a particular element
     * name
     * @param nameCode the element name
     * @return the type if it can be determined, otherwise null.
     */

    public SchemaType getElementParticleType(int nameCode) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // Masking to the low 20 bits drops the prefix part of the name code, so the comparison
            // is by fingerprint, the same key used by getFingerprint() below.
            if (nameCode == (this.nameCode & 0xfffff)) {
                return decl.getType();
            }
            // the requested element is not the head of the substitution group.
            // See if any element in the substitution group has the requested name
            Set group = decl.getSubstitutionGroupMembers();
            for (Iterator iter = group.iterator(); iter.hasNext();) {
                ElementDecl sg = (ElementDecl)iter.next();
                if (sg.getFingerprint() == nameCode) {
                    return sg.getType();
                }
            }
            return null;
        } catch (UnresolvedReferenceException e) {
            // Rethrown unchecked because the method declares no exceptions; only the message is
            // carried over, not the original exception.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Get the cardinality of the element that this particle matches, if it matches a particular element
     * name
     * @param nameCode the element name
     * @return the cardinality constraints in the relevant bits of the result.
     */

    public int getElementParticleCardinality(int nameCode) {
        if (nameCode == (this.nameCode & 0xfffff)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        // the requested element is not the head of the substitution group.
        // See if any element in the substitution group has the requested name
        Set group = getDeclaration().getSubstitutionGroupMembers();
        for (Iterator iter = group.iterator(); iter.hasNext();) {
            ElementDecl sg = (ElementDecl)iter.next();
            if (sg.getFingerprint() == nameCode) {
                // A substitution group member matches with the head particle's own minOccurs and
                // maxOccurs.
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        // cardinality allowing zero occurrences only
        return 8192;
    }

    /**
     * Get a list of all the element names defined by this particle
     * @param set the set to which the fingerprints are to be added
     * @param includeWildcards true if this function should add a special entry to indicate
     * that at least one wildcard was present in the content model
     * @throws SchemaException
     *
     */

    public void gatherAllPermittedElements(IntHashSet set, boolean includeWildcards) throws SchemaException {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // Both the head and every substitution group member are added as fingerprints;
            // includeWildcards plays no part for an element particle.
            set.add(nameCode & 0xfffff);
            Set group = decl.getSubstitutionGroupMembers();
            for (Iterator iter = group.iterator(); iter.hasNext();) {
                ElementDecl sg = (ElementDecl)iter.next();
                set.add(sg.getNameCode() & 0xfffff);
            }
        } catch (UnresolvedReferenceException e) {
            throw new IllegalStateException(e.getMessage());
        }

    }


    public String toString() {
        return "ElementParticle " + getName();
    }

    public void serializeParticle(SchemaModelSerializer out) throws XPathException {
        out.startElement("elementParticle");
        out.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is written as "unbounded".
        out.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        String id = out.getId(getTarget(), false);
        out.emitAttribute("ref", id);
        out.endElement();
    }

}
