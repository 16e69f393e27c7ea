package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.value.Cardinality;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

/**
 * Particle object representing the use of a reference to a model group.
 */
public class ModelGroupParticle extends Particle implements ComponentReference, UserSchemaComponent {

    /**
     * Fingerprint of the referenced group's name. The group is looked up by this value during
     * resolution.
     */
    private int fingerprint;

    /**
     * Constructor
     *
     * @param config
     * @param locator
     */
    public ModelGroupParticle(SchemaAwareConfiguration config, /*@Nullable*/ SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    /**
     * Ask whether the reference has been successfully resolved
     * @return true if the target of the reference has been successfully located
     */

    public boolean isResolved() {
        // Reads the field directly, so unlike getTarget it never throws.
        return target != null;
    }

    /**
     * Get the model group referenced by this particle
     *
     * @return the referenced model group.
     * @throws UnresolvedReferenceException if this group remains unresolved when it is being dereferenced
     */

    public ModelGroup getGroup() throws UnresolvedReferenceException {
        // Throws while the reference is unresolved; callers that cannot be sure check isResolved
        // first.
        return (ModelGroup)getTarget();
    }

   /**
     * Set fingerprint of the ModelGroup referenced by this particle
     *
     * @param fp fingerprint of model group being referenced
     */
    public void setFingerprint(int fp) {
        fingerprint = fp;
    }

    /**
     * Fingerprint is name of the model group being referenced
     */
    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return 804;
    }

    /**
     * Test whether the particle is empty - that is, whether it admits the empty sequence
     *
     * @return true if the particle is optional, or if the referenced group is emptiable
     * @throws UnresolvedReferenceException for an unresolved schema component reference
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // An optional occurrence is emptiable without consulting the group, so this does not need
        // the reference resolved when minOccurs is 0.
        if (getMinOccurs() == 0) {
            return true;
        }
        ModelGroup m = getGroup();
        return (m.isEmptiable());
    }

    /**
     * Resolve references to model groups.
     * <p>We need to find the model group definition referenced from this model group particle
     * and set the reference to the corresponding model group.</p>
     *
     * @param compiler
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // When validateReference returns null, fixup stops with status 4 before the cycle check.
        if (PreparedSchema.validateReference(this, compiler) == null) {
            setFixupStatus(4);
            return false;
        }
        // check for a cyclic definition of the model group
        lookForCycles(new Stack(), compiler);

        setFixupStatus(3);
        return true;
    }

    /**
     * Check for circular definitions of model groups.
     *
     * @param stack    the stack of components encountered so far
     * @param compiler
     */
    public void lookForCycles(Stack stack, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        if (stack.contains(this)) {
            String qname = getConfiguration().getNamePool().getDisplayName(getFingerprint());
            throw new SchemaException("The definition of group " + Err.wrap(qname) + " is circular");
        }
        // An unresolved reference quietly ends the cycle walk at this point; validate reports it
        // instead.
        tryToResolve(compiler);
        if (isResolved()) {
            getGroup().lookForCycles(stack, compiler);
        }
    }


    /**
     * Returns the schema component referenced by this reference.
     *
     * @return the component referred to by this component reference
     * @throws UnresolvedReferenceException if the reference has not been resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) throw new UnresolvedReferenceExceptionImpl(this);
        return target;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being compiled is searched first, then the super schema. Once a target is set
        // it is never replaced.
        if (target == null) target = compiler.getPreparedSchema().getGroup(getFingerprint());
        if (target == null) target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
    }

    /**
     * Test whether the particle is pointless: it occurs exactly once and the referenced group is pointless
     */

    public boolean isPointless(ModelGroup group) {
        // Only a reference that occurs exactly once can be inlined. getTarget throws if the
        // reference is unresolved.
        return getMinOccurs() == 1 && getMaxOccurs() == 1 && ((ModelGroup)getTarget()).isPointless(group);
    }

    public SchemaType getElementParticleType(int fingerprint) {
        return getGroup().getElementParticleType(fingerprint);
    }

    public int getElementParticleCardinality(int fingerprint) {
        // The group's count for the name is scaled by this particle's occurrence range; for
        // example, a group containing one A, referenced with maxOccurs 3, allows up to three As.
        return Cardinality.multiply(getGroup().getElementParticleCardinality(fingerprint),
                computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean allContent) throws SchemaException {
        getGroup().gatherAllPermittedElements(result, allContent);
    }

    public void markVulnerableSubParticles() {
        // maxOccurs -1 is written as unbounded in serializeParticle, so an unbounded reference and
        // one with maxOccurs above 1 both mark the group as repeated.
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == -1);
    }

    /**
     * Check constraints.
     *
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Here status 2 returns false, while statuses 3 and 4 return their cached outcome without
        // rechecking.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return false;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
            default:
                ModelGroup mg = (ModelGroup)PreparedSchema.validateReference(this, compiler);
                if (isResolved()) {
                    boolean ok = mg.validate(compiler);
                    // A repeatable reference is rejected when the group's first particle is itself
                    // a reference to an all group. This is checked only when the group validated.
                    if (ok && (getMaxOccurs()==-1 || getMaxOccurs()>1)) {
                        List childParticles = mg.getListOfParticles(false);
                        if (!childParticles.isEmpty()) {
                            Particle first = (Particle)childParticles.get(0);
                            if (first instanceof ModelGroupParticle &&
                                    (first.getTerm() instanceof AllModelGroup)) {
                                compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                                ok = false;
                            }
                        }
                    }
                    // Repetition is marked even when validation failed above.
                    if (getMaxOccurs() > 1 || getMaxOccurs() == -1) {
                        mg.markVulnerableSubParticles(true);
                    }
                    return ok;
                } else {
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
        }
    }

    /**
     * Compile the referenced model group.
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup)getTarget()).compile(compiler);
    }



    /**
     * Get the Term corresponding to this particle
     *
     * @return the referenced model group
     */
    public Term getTerm() {
        return getGroup();
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }

    /**
     * Serialize this particle
     */

    public void serializeParticle(SchemaModelSerializer out) throws XPathException {
        out.startElement("modelGroupParticle");
        out.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is written as "unbounded".
        out.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        // Named definitions are written as a reference by id; inline groups are serialized in
        // place.
        if (getGroup() instanceof ModelGroupDefinition) {
            out.emitAttribute("ref", out.getId(getGroup(), false));
        } else {
            getGroup().serialize(out);
        }
        out.endElement();
    }
}
