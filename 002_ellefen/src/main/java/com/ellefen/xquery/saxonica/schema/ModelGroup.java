package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.value.Cardinality;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * Base for compositor groups and named group definitions. It holds the particles as declared in
 * contentModel, plus a flattened copy built on demand in which pointless nested groups are
 * replaced by their own particles.
 */
public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term {

    /**
     * This is the raw particle list in declaration order. Subclasses read and replace it directly,
     * and setContentModel installs the caller's list without copying it.
     */
    protected List contentModel = new ArrayList(20);
    /*@Nullable*/ private List simplifiedContentModel;

    /**
     * Return the name to be used to represent the compositor. This is used as the
     * element name when the group is serialized.
     *
     * @return the compositor name
     */

    public abstract String getCompositorName();

    /**
     * Add a particle to the model group. Particles with minOccurs and maxOccurs both zero are ignored.
     *
     * @param particle the particle to be added
     */

    public void addParticle(Particle particle) {
        // Null particles are dropped. So are particles whose minOccurs and maxOccurs are both
        // zero, since they add nothing to the content, so every stored particle may occur at least
        // once.
        if (particle==null) return;
        if (particle.getMinOccurs()==0 && particle.getMaxOccurs()==0) return;
        contentModel.add(particle);
    }

    /**
     * Replace the content model with a different content model
     * @param list the replacement content model
     */

    public void setContentModel(List list) {
        // The list is used as given, and a simplified model that was already built is left
        // unchanged.
        contentModel = list;
    }

    /**
     * Determine whether the group is empty - that is, whether it admits the empty sequence
     * @return true if the group admits the empty sequence
     * @throws UnresolvedReferenceException for an unresolved schema component reference
     */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Test whether the group is pointless
     *
     * @param parent not used for a modelGroup
     * @return true if the simplified content model of this group is empty
     */

    public boolean isPointless(ModelGroup parent) {
        // This is judged on the simplified model, so a group whose only contents are pointless,
        // empty nested groups also counts as pointless.
        return getSimplifiedContentModel().isEmpty();
    }

    /**
     * Get an iterator over all the particles in the group
     *
     * @return an iterator. Note that this iterator returns the Particle objects, not the Terms
     *         to which the particles point
     */

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Get the contained particles
     * @param simplified indicates whether the "simplified" version of the content model is required
     * @return the list of contained particles. This should be regarded as read-only
     */

    public List getListOfParticles(boolean simplified) {
        // Both lists are returned as held, not copied, so callers must not modify them.
        return (simplified ? getSimplifiedContentModel() : contentModel);
    }

    /**
     * Get the size of the content model (the number of particles)
     *
     * @return the number of particles
     */

    public int getContentModelSize() {
        return contentModel.size();
    }

    /**
     * Check whether the group contains no particles
     */

    public boolean isEmpty() {
        return !iterateParticles().hasNext();
    }


    /**
     * Test whether any nested group contains an "all" compositor
     * @param includeSelf set to true to examine the simplified content model rather than the original one
     *
     * @return true if a contained group reports that it contains xs:all
     * @throws UnresolvedReferenceException for an unresolved schema component reference
     */

    public boolean containsAll(boolean includeSelf) throws UnresolvedReferenceException {
        // With includeSelf false the raw list is walked, and nested groups receive the same flag.
        // This base version only recurses, so a true result can come only from an overriding
        // subclass.
        for (Iterator iter = (includeSelf ? getSimplifiedContentModel().iterator() : contentModel.iterator()); iter.hasNext(); ) {
            Particle p = (Particle)iter.next();
            if (p instanceof ModelGroupParticle) {
                ModelGroup mg = ((ModelGroupParticle)p).getGroup();
                if (mg.containsAll(includeSelf)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the content model of the group in "simplified" form, that is, with
     * any pointless model group particles replaced by the term they contain, recursively
     *
     * @return the simplified content model
     */

    public List getSimplifiedContentModel() {
        // The model is built on the first call and reused afterwards. Every group reference must
        // already be resolved, because isPointless dereferences the target. Each inlined group is
        // simplified first, so the flattening is recursive.
        if (simplifiedContentModel == null) {

            simplifiedContentModel = new ArrayList(contentModel.size());
            for (int i = 0; i < contentModel.size(); i++) {
                Particle p = (Particle)contentModel.get(i);
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mg = ((ModelGroupParticle)p).getGroup();
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mg.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
     * Mark all sub-particles within this particle that are vulnerable to being repeated.
     *
     * @param repeated true if this group is repeated
     */

    public void markVulnerableSubParticles(boolean repeated) {
        // When the group repeats, a particle is vulnerable if the rest of the group can be skipped
        // around it. For example, in a repeated (A?, B, C?) two of the three particles are
        // optional, so only B is marked. If all particles are optional or emptiable, all are
        // marked; if two or more are required, none are. An empty group falls into the first case
        // and marks nothing.
        if (repeated) {
            int emptyOrOptional = 0;
            for (int i = 0; i< contentModel.size(); i++) {
                Particle p = (Particle)contentModel.get(i);
                if (p.getMinOccurs()==0 || p.isEmptiable()) {
                    emptyOrOptional++;
                }
            }
            if (emptyOrOptional == contentModel.size()) {
                // Every sub-particle is optional or emptiable, so every one is vulnerable to repetition.
                for (int i = 0; i< contentModel.size(); i++) {
                    ((Particle)contentModel.get(i)).setVulnerable(true);
                }
            } else if (emptyOrOptional == contentModel.size()-1) {
                // Only the single required particle is vulnerable
                for (int i = 0; i < contentModel.size(); i++) {
                    Particle p = (Particle)contentModel.get(i);
                    if (p.getMinOccurs() != 0 && !p.isEmptiable()) {
                        p.setVulnerable(true);
                        break;
                    }
                }
            }
        }
        // For each group particle within this group, recursively perform the same operation
        for (int i = 0; i< contentModel.size(); i++) {
            Particle p = (Particle)contentModel.get(i);
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    /**
     * Check for circular definitions of model groups: circularity can occur only when the
     * groups are references to named model groups, not when they are nested groups defined
     * inline.
     *
     * @param stack used to detect circularities
     * @param compiler object used to access schema components
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        // The group stays on the stack only while its particles are explored. The stack therefore
        // holds just the current path, and sibling references to the same group are not reported
        // as cycles.
        stack.push(this);
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            p.lookForCycles(stack, compiler);
        }
        stack.pop();
    }


    /**
     * Check constraints.
     *
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler)throws SchemaException {
        // All particles are checked before returning. A group reference that cannot be resolved
        // stops validation at once with status 5; any other failure sets status 4 after the loop.
        boolean ok = true;
        final Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            final Particle p = (Particle)iterator.next();
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle)p;
                mgp.tryToResolve(compiler);
                if (mgp.isResolved()) {
                    ModelGroup mg = mgp.getGroup();
                    ok &= mg.validate(compiler);
                } else {
                    compiler.error("Group " + compiler.getNamePool().getDisplayName(mgp.getFingerprint()) +
                            " is referenced, but has not been declared", this);
                    setValidationStatus(SchemaComponent.INCOMPLETE);
                    return false;
                }
            } else {
                ok &= p.validate(compiler);
            }
        }
        if (!ok) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // Elements with the same name in the content model must have the same type

        final IntHashMap localElementDecls = new IntHashMap(20);
        ok &= checkElements(localElementDecls, compiler);
        if (!ok) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // An element in the substitution group of another element in the same content model must have the same type
        for (final Iterator elements = localElementDecls.valueIterator(); elements.hasNext();) {
            final ElementDecl childElement = (ElementDecl)elements.next();
            ElementDecl head = childElement;
            while (head != null) {
                head = head.getSubstitutionGroupOwner();
                if (head == null) {
                    break;
                }
                final int headNameCode = head.getFingerprint();
                if (headNameCode == -1) {
                    break;
                }
                ElementDecl matchedHead = (ElementDecl)localElementDecls.get(headNameCode);
                if (matchedHead != null) {
                    if (matchedHead.getSubstitutionGroupMembers().contains(childElement)) {
                        if (!childElement.getType().isSameType(matchedHead.getType())) {
                            compiler.error("An element " + Err.wrap(childElement.getDisplayName(), 1) +
                                    " in the content model is in the substitution group of another element " +
                                    Err.wrap(matchedHead.getDisplayName(), 1) +
                                    " that is also in the content model, but has a different type", this);
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // ok is always true at this point.
        return ok;

    }

    /**
     * Check that elements in the content model do not have the same name but a different type
     * @param elementDeclarations a table of the element declarations found so far, keyed by fingerprint
     * @throws SchemaException
     */
    protected boolean checkElements(IntHashMap elementDeclarations, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // The same table is passed into nested groups, so a name clash is found across nesting
        // levels, e.g. (A, (B, A)) with two different types for A. Only the first clash is
        // reported.
        final Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            final Particle p = (Particle)iterator.next();
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle)p;
                ModelGroup mg = mgp.getGroup();
                if (!mg.checkElements(elementDeclarations, compiler)) {
                    return false;
                }
            } else if (p instanceof ElementParticle) {
                ElementDecl e = ((ElementParticle)p).getDeclaration();
                // A null declaration is an element reference left unresolved. It is reported here
                // and stops the check.
                if (e == null) {
                    compiler.error("Unresolved reference to element " + Err.wrap(compiler.getNamePool().getDisplayName(p.getNameCode()), 1), this);
                    return false;
                } else {
                    int fingerprint = e.getFingerprint();
                    ElementDecl previous = (ElementDecl)elementDeclarations.get(fingerprint);
                    if (previous == null) {
                        elementDeclarations.put(fingerprint, e);
                    } else {
                        if (!e.getType().equals(previous.getType())) {
                            compiler.error("Two elements with the same name " + Err.wrap(e.getDisplayName(), 1) + " but different types appear in the content model", this);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the schema type associated with an element having a given name. If there are several
     * element particles having the same name, the type of the first one found is returned.
     * @param fingerprint the name fingerprint of the element particle in question
     * @return the corresponding type if found; null if none found.
     */

    /*@Nullable*/ public SchemaType getElementParticleType(int fingerprint) {
        // The search is depth-first in declaration order, so in (A, (A)) the outer A's type is
        // returned.
        Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            Particle p = (Particle)iterator.next();
            SchemaType type = p.getElementParticleType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * Get the cardinality of the element particle with a given name. This may be invoked
     * if there are two element particles having the same name, in which case it is possible for the
     * two particles to have a different cardinality. For example (A?, B?, A?) or (A?, (A | B)).
     * The cardinalities are added for a sequence and combined as a union otherwise.
     * @param fingerprint the name fingerprint of the element particle in question
     * @return the cardinality of the specified element particle: the empty cardinality
     *         if there are no element particles having the indicated fingerprint
     */

    public int getElementParticleCardinality(int fingerprint) {
        Iterator iterator = iterateParticles();
        // 8192 is both the start value and the value a particle returns when nothing matches, so a
        // group with no matching particle returns it unchanged. In a sequence such as (A?, B?, A?)
        // the cardinalities of the two optional As are summed. In other compositors they are
        // combined as a union.
        int result = 8192;
        while (iterator.hasNext()) {
            Particle p = (Particle)iterator.next();
            int card = p.getElementParticleCardinality(fingerprint);
            if (card != 8192) {
                if (this instanceof SequenceModelGroup) {
                    result = Cardinality.sum(result, card);
                } else {
                    result = Cardinality.union(result, card);
                }
            }
        }
        return result;
    }

    /**
     * Get the set of permitted element particles, recursively including those in nested groups.
     * @param result The permitted element particles are added to this result set
     * @param allContent passed on to each particle
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean allContent)
    throws SchemaException {
        Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            Particle p = (Particle)iterator.next();
            p.gatherAllPermittedElements(result, allContent);
        }
    }

    /**
     * Compile the model group by compiling each of its particles.
     */

    public void compile(SchemaCompiler compiler) throws SchemaException  {
        final Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            ((Particle)iterator.next()).compile(compiler);
        }
    }

    /**
     * Resolve references to model groups
     *
     * @return true
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The status is set to 2 before the particles are fixed up, so a call that reaches this
        // group again during the recursion skips the body instead of looping. Both paths end at
        // status 3.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);

            // Start by fixing any particles that are subordinate to this one

            for (Iterator iter = contentModel.iterator(); iter.hasNext();) {
                Particle p = (Particle)iter.next();
                p.fixup(compiler);
            }

            // This runs after the particles are fixed up, so references can be resolved during the
            // walk.
            lookForCycles(new Stack(), compiler);
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Get the Term corresponding to this particle
     *
     * @return the associated model group term
     */

    public Term getTerm() {
        return this;
    }

    /**
     * Serialize this model group
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement(getCompositorName());
        Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            Particle p = (Particle)iterator.next();
            p.serializeParticle(out);
        }
        out.endElement();
    }
}
