package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.om.EmptyIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.Untyped;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Cardinality;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.fsa.AutomatonState;
import com.ellefen.xquery.saxonica.fsa.CountingState;
import com.ellefen.xquery.saxonica.fsa.FiniteStateMachine;
import com.ellefen.xquery.saxonica.fsa.NonDeterminizedState;
import com.ellefen.xquery.saxonica.fsa.State;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

/**
 * Represents the internal representation of a user-defined complex type in a schema.
 */
public class UserComplexType extends UserDefinedType implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    private boolean debug = false;
    private boolean isAbstract = false;
    private boolean allContent = false;
    private AttributeGroupDecl attributes = null;
    private AttributeGroupDecl extendedAttributes = null;
    private int block = 0;
    private boolean complexContent = false;
    private boolean mixed = false;
    private TypeReference simpleContentTypeRef = null;
    private Particle particle;
    private Particle extendedParticle = null;
    private boolean restricted = false;
    private boolean simpleContent = false;
    private boolean isEmpty = false;
    private FiniteStateMachine machine = new FiniteStateMachine(false);
    private boolean compiled = false;
    private Set assertions;



    /**
     * Create a ComplexType
     *
     * @param config       The configuration containing the type
     * @param locator      Location of the construct defining this type in the schema document
     */

    public UserComplexType(SchemaAwareConfiguration config, SourceLocator locator) {
        // The local attribute group shares this type's locator. The combined group stays null
        // until it is computed.
        setConfiguration(config);
        setLocator(locator);
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }

    /**
     * Set debugging mode on
     * @param debug - true if debugging is to be allowed
     */
    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Set the compiled finite state machine for this complex type.
     * @param machine the finite state machine.
     */

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    /**
     * Add an attribute use to the attribute group of this complex type
     * @param attr the AttributeUse object representing the attribute use
     */

    public void addAttributeUse(AttributeUse attr) {
        attributes.addAttributeUse(attr);
    }

    /**
     * Indicate that this type has no (explicitly or implicitly) inherited attribute group
     */

    public void setEmptyCombinedAttributeGroup() {
        // This must be called before addNonInheritedAttributeUse or setNonInheritedAnyAttribute,
        // which both write to the combined group.
        extendedAttributes = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * Add an attribute use to both the local and the combined attribute group of this complex type
     * @param attr the AttributeUse object representing the attribute use
     */

    public void addNonInheritedAttributeUse(AttributeUse attr) {
        attributes.addAttributeUse(attr);
        extendedAttributes.addAttributeUse(attr);
    }

    /**
     * Add an attribute group reference to this complex type
     * @param ref the AttributeGroupReference object representing the reference
     */
    public void addAttributeGroupReference(AttributeGroupReference ref) {
        attributes.addAttributeGroupReference(ref);
    }

    /**
     * Get the attribute group
     * @return the AttributeGroup
     */

    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    /**
     * Get the combined attribute group, created by combining the attributes and attribute group references
     * belonging to this type definition, and to its base type(s)
     * @return the combined AttributeGroup
     */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        // Valid only after makeCombinedAttributeGroup, setEmptyCombinedAttributeGroup or elaborate
        // has run.
        if (extendedAttributes == null) throw new IllegalStateException("Extended attribute group has not been computed");
        return extendedAttributes;
    }

    /**
     * Compute the extended attribute group
     * @param compiler the schema compiler, or null if errors are not to be reported
     * @return false if the combined attribute group could not be computed
     */

    private boolean makeCombinedAttributeGroup(SchemaCompiler compiler) throws SchemaException {
        // Computed only once. Later calls, including those with a different compiler, return true
        // without further checks.
        if (extendedAttributes != null) return true;
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
            // A null compiler skips validating the local attributes and suppresses error reports,
            // though an inexpressible wildcard union still returns false.
            if (compiler != null) {
                if (!attributes.validate(compiler)) return false;
            }
            SchemaType base = getBaseType();
            if (base == null) {
                extendedAttributes = attributes;
            } else if (base.isSimpleType()) {
                extendedAttributes = attributes;
            } else if (base instanceof UserComplexType) {
                if (!((UserComplexType)base).makeCombinedAttributeGroup(compiler)) {
                    return false;
                }
                extendedAttributes = new AttributeGroupDecl(getConfiguration());
                extendedAttributes.setLocator(this);
                // Local attribute uses are added before the base's combined uses.
                Iterator atts = getAttributeGroup().getAttributeUses();
                while (atts.hasNext()) {
                    AttributeUse att = (AttributeUse)atts.next();
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                atts = baseAtts.getAttributeUses();
                while (atts.hasNext()) {
                    AttributeUse att = (AttributeUse)atts.next();
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeWildcard awild1 = baseAtts.getAttributeWildcard(compiler);
                AttributeWildcard awild2 = attributes.getAttributeWildcard(compiler);
                if (awild1 != null) {
                    if (awild2!=null) {
                        // both have a wildcard
                        Wildcard wc = Wildcard.makeUnion(awild2.getWildcard(), awild1.getWildcard());
                        if (wc.isInexpressible()) {
                            if (compiler != null) {
                                compiler.error("The union of this type's attribute wildcard " +
                                            "with that of the base type is inexpressible", this);
                            }
                            return false;
                        }
                        AttributeWildcard att = new AttributeWildcard(wc);
                        extendedAttributes.setAnyAttribute(att);
                    } else {
                        // only the base type has a wildcard
                        extendedAttributes.setAnyAttribute(awild1);
                    }
                } else {
                    // only the derived type has a wildcard (or neither has)
                    extendedAttributes.setAnyAttribute(awild2);
                }
            } else {
                extendedAttributes = attributes;
            }
            return true;
        } else {
            if (compiler != null) {
                if (!attributes.validate(compiler)) return false;
            }
            SchemaType base = getBaseType();
            if (base == null) {
                extendedAttributes = attributes;
                return true;
            }
            extendedAttributes = new AttributeGroupDecl(getConfiguration());
            extendedAttributes.setLocator(this);
            IntHashMap baseAtts = new IntHashMap(20);
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                Iterator baseAttIter = ((UserComplexType)base).getCombinedAttributeGroup().getAttributeUses();
                while (baseAttIter.hasNext()) {
                    AttributeUse att = (AttributeUse)baseAttIter.next();
                    // Prohibited base uses are left out at the start. A local use with the same
                    // name then replaces the base use, and a local prohibited use removes it.
                    if (!att.isProhibited()) {
                        baseAtts.put(att.getFingerprint(), att);
                    }
                }
                Iterator attIter = getAttributeGroup().getAttributeUses();
                while (attIter.hasNext()) {
                    AttributeUse newAtt = (AttributeUse)attIter.next();
                    int f = newAtt.getFingerprint();
                    AttributeUse oldAtt = (AttributeUse)baseAtts.get(f);
                    if (oldAtt == null) {
                        baseAtts.put(f, newAtt);
                    } else {
                        if (newAtt.isProhibited()) {
                            baseAtts.remove(f);
                        } else {
                            baseAtts.put(f, newAtt);
                        }
                    }
                }
                // The order comes from the hash map, so the combined uses need not follow
                // declaration order.
                Iterator remainingAtts = baseAtts.valueIterator();
                while (remainingAtts.hasNext()) {
                    AttributeUse att = (AttributeUse)remainingAtts.next();
                    extendedAttributes.addAttributeUse(att);
                }
                // Under restriction, only the local wildcard carries over. A base wildcard that is
                // not restated is not inherited.
                AttributeWildcard awild = getAttributeGroup().getAttributeWildcard(compiler);
                if (awild != null) {
                    extendedAttributes.setAnyAttribute(awild);
                }
            } else {
                extendedAttributes = attributes;
            }
            return true;
        }
    }

    /**
     * Get the block attribute for values of "substitution", "extension", and "restriction"
     * @return the value of the block attribute for values of "substitution", "extension", and "restriction"
     */

    public int getBlock() {
        return block;
    }

    /**
     * Ask whether this complexType is marked abstract
     * @return true if the complex type is abstract, false otherwise
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Ask whether this type has complex content
     * @return true if this type has complex content, false otherwise
     */

    public boolean isComplexContent() {
        return complexContent;
    }

    /**
     * Ask whether this type has simple content
     * @return true if this type has simple content, false otherwise
     */

    public boolean isSimpleContent() {
        return simpleContent;
    }

    /**
     * Indicate whether the complex type has simple content
     * @param simpleContent true if the complex type has simple content.
     */

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    /**
     * Ask whether this complex type requires all the permitted children to be present in any order
     * @return boolean
     */

    public boolean isAllContent() {
        return allContent;
    }

    /**
     * Ask whether this complex type requires all the permitted children to be present in any order
     * @return boolean
     * @throws com.ellefen.xquery.saxon.type.SchemaException if the complex type is invalid
     */

    public boolean computeIsAllContent() throws SchemaException {
        if (isSimpleContent()) {
            return false;
        }
        if ((particle instanceof ModelGroupParticle) &&
                  ((ModelGroupParticle)particle).getGroup().containsAll(true)) {
            allContent = true;
            return true;
        }

        // An extension that adds no particle keeps the xs:all content of its base.
        if (particle==null && getDerivationMethod()==SchemaType.DERIVATION_EXTENSION &&
                getBaseType() instanceof ComplexType &&
                ((ComplexType)getBaseType()).isAllContent()) {
            allContent = true;
            return true;
        }

        allContent = false;
        return false;
    }

    /**
     * Get the ModelGroupParticle that represents the xs:all compositor
     * Return the particle that contains the AllModelGroup.
     * @return the compositor, if this is defined as a compositor; null otherwise
     * @throws IllegalStateException if the all compositor is malformed (it should be defined as a model group
     * containing a single model group whose compositor is xs:all)
     */

    public ModelGroupParticle getAllCompositor() {
        // The xs:all group is found by following the first particle of each nested group. If any
        // group on the way is empty or starts with a non-group particle, that is an error.
        if (particle instanceof ModelGroupParticle) {
           ModelGroup subgroup = ((ModelGroupParticle)particle).getGroup();
            if (subgroup instanceof AllModelGroup){
                return (ModelGroupParticle)particle;
            } else if (subgroup.containsAll(true)) {
                ModelGroup group = subgroup;
                ModelGroupParticle part = (ModelGroupParticle)particle;
                while (true) {
                    Iterator iterator = group.iterateParticles();
                    if (iterator.hasNext()) {
                        Particle p = (Particle)iterator.next();
                        if (p instanceof ModelGroupParticle) {
                            // This detects a group whose first particle is the particle just
                            // visited.
                            if (p==part) {
                                throw new IllegalStateException("Circular group");
                            }
                            part = (ModelGroupParticle)p;
                            group = part.getGroup();
                        } else {
                            throw new IllegalStateException("Failure finding xs:all model group");
                        }
                        if (group instanceof AllModelGroup) {
                            return part;
                        }
                    } else {
                        throw new IllegalStateException("Empty group");
                    }
                }

            }
        } else if (particle==null && getDerivationMethod()==SchemaType.DERIVATION_EXTENSION &&
                getBaseType() instanceof ComplexType &&
                ((ComplexType)getBaseType()).isAllContent()) {
            // An extension that adds no particle borrows the xs:all compositor of its base.
            return ((UserComplexType)getBaseType()).getAllCompositor();
        }
        return null;
    }

    /**
     * Set a reference to the Simple Content Type
     * @param ref the Simple Content Type
     */

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeRef = ref;
    }

    /**
     * Get the reference to the Simple Content Type, taking it from the base type if it is not defined locally
     * @return the reference to the Simple Content Type, or null if there is none
     */

     public TypeReference getSimpleContentTypeReference() {
        // The reference is taken from the base the first time and cached. A type with simple
        // content must have a base type here.
        if (simpleContentTypeRef==null && isSimpleContent()) {
            final SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base instanceof UserComplexType){
                simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
            }
        }
        return simpleContentTypeRef;
    }

    /**
     * Get the Simple Content Type defined using the simpleType attribute
     * @return the Simple Content Type
     */
    public SimpleType getSimpleContentType() {
        TypeReference ref = getSimpleContentTypeReference();
        if (ref==null) {
            return null;
        }
        SimpleType type = (SimpleType)ref.getTarget();
        // a SimpleTypeDefinition is replaced by the simple type it defines
        if (type instanceof SimpleTypeDefinition) {
            type = ((SimpleTypeDefinition)type).getSimpleType();
        }
        return type;
    }

    /**
     * Ask whether this type is a restriction of its base type
     * @return true if this is a restriction of its base type, false if it is an extension
     */

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Ask whether the content model of this complex type is such that every
     * element must be empty.
     *
     * @return true of this element must be empty
     */
    public boolean isEmptyContent() {
        return isEmpty;
    }

    /**
     * Ask whether this type is a simple type. A complex type always returns "false"
     * @return false
     */

    public boolean isSimpleType() {
        return false;
    }

    /**
     * Ask whether or not this is an atomic type
     * @return true if this is an atomic type, false if it is list or union or complex
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Set abstract = "true" or "false"
     * @param abstractt true if this complexType is abstract, false otherwise
     */

    public void setAbstract(boolean abstractt) {
        this.isAbstract = abstractt;
    }

    /**
     * Set the anyAttribute wildcard for this complex type
     * @param attributeWildcard the anyAttribute wildcard
     */
    public void setAnyAttribute(AttributeWildcard attributeWildcard) {
        attributes.setAnyAttribute(attributeWildcard);
    }

    /**
     * Set the anyAttribute wildcard for both the local and the combined attribute group of this complex type
     * @param attributeWildcard the anyAttribute wildcard
     */

    public void setNonInheritedAnyAttribute(AttributeWildcard attributeWildcard) {
        attributes.setAnyAttribute(attributeWildcard);
        extendedAttributes.setAnyAttribute(attributeWildcard);
    }

    /**
     * Set the block attributes for values of "substitution", "extension" and "restriction"
     * @param b the value of the block attribute for values of "substitution", "extension" and "restriction"
     */

    public void setBlock(int b) {
        block = b;
    }

    /**
     * Indicate whether the complex type has complex content
     * @param complexContent true if the complex type has complex content.
     */

    public void setComplexContent(boolean complexContent) {
        this.complexContent = complexContent;
    }

    /**
     * Indicate whether the complexType has mixed content
     * @param mixed true if the complexType has mixed content
     */

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    /**
     * Ask whether the complexType has mixed content
     * @return true if the complexType has mixed content
     */
    public boolean isMixedContent() {
        return mixed;
    }


    /**
     * Indicate whether this type is a restriction of its base type
     * @param restricted true if this type is a restriction of its base type.
     * Otherwise it is an extension of the base type
     */

    public void setRestriction(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Set a particle representing the content model of this complexType
     * @param particle The particle
     */
    public void setParticle(Particle particle) throws SchemaException {
        this.particle = particle;
    }


    /**
     * Add a constraining XPath expression to this complex type
     * @param assertion the assertion
     */

    public void addAssertion(Assertion assertion) {
        // The set is created on first use. Being a set, a base assertion inherited more than once
        // is stored only once.
        if (assertions==null) {
            assertions = new HashSet(4);
        }
        assertions.add(assertion);
    }

    public boolean hasAssertions() {
        return (assertions!=null && !assertions.isEmpty());
    }

    /**
     * Get an iterator over all assertions defined on this type, including inherited assertions
     * @return an iterator: the objects thus returned will always be instances of Assertion
     */

    public Iterator iterateAssertions() {
        return (assertions==null ? Collections.EMPTY_LIST.iterator() : assertions.iterator());
    }

    /**
     * Get the set of assertions for this complex type
     * @return the set of Assertion objects
     */

     public Set getAssertions() {
        // When assertions exist, the live set is returned. Otherwise an immutable empty set is
        // returned.
        return (assertions==null ? Collections.EMPTY_SET : assertions);
    }

    /**
     * Check that the chain of base types of this type is not circular.
     * @param compiler the schema compiler
     * @param stack a stack containing the types currently being checked. This is used to detect
     * attempts to define types circularly.
     * @throws com.ellefen.xquery.saxon.type.SchemaException if a circular definition is found
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Types are compared with isSameType, not identity, so a distinct object describing the
        // same type still counts as a cycle.
        for (int i=0; i<stack.size(); i++) {
            final SchemaType ancestor = (SchemaType)stack.get(i);
            if (ancestor.isSameType(this)) {
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                // The stack is left unpopped when this throws, so each top-level call should start
                // with a fresh Stack, as the callers here do.
                throw new SchemaException("Circular definition found");
            }
        }
        stack.push(this);
        // The base type reference must be non-null here. An unresolved base ends the walk without
        // error.
        getBaseTypeReference().tryToResolve(compiler);
        if (getBaseTypeReference().isResolved()) {
            SchemaType base = (SchemaType)getBaseTypeReference().getTarget();
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent)base).lookForCycles(stack, compiler);
            }
        }
        stack.pop();
    }

    /**
     * Resolve all references from this object to other schema objects. (This has already been done for
     * particles representing references to element and attribute declarations.)
     * @param compiler the schema compiler
     * @return true if successful, false if errors have been reported
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // fixup status: 0 = not started, 2 = in progress, 3 = done, 4 = failed
        if (getFixupStatus()==0) {
            setFixupStatus(2);

            if (attributes != null) {
                if (!attributes.fixup(compiler)) {
                    setFixupStatus(4);
                    return false;
                }
            }
            if (simpleContentTypeRef!=null) {
                SchemaType ref = (SchemaType)PreparedSchema.validateReference(simpleContentTypeRef, compiler);
                if (ref==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (ref instanceof UserSchemaComponent) {
                    if (!((UserSchemaComponent)ref).fixup(compiler)) {
                        setFixupStatus(4);
                        return false;
                    }
                }
            }


            if (getBaseTypeReference() != null) {
                SchemaType base = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                if (base==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (base instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)base).fixup(compiler);
                }
            }
        }
        // Reached whenever the status was not 0 on entry, as well as after a successful first
        // pass. A reentrant call that comes back through a cycle of references while the status is
        // 2 returns true here without redoing the work, and that ends the recursion. An earlier
        // failed fixup still reports failure.
        if (getFixupStatus() == 4) {
            return false;
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this schema component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        if (getFixupStatus() == 4) {
            return false;
        }

        switch (getValidationStatus()) {
            case VALIDATED:
                return true;

            case VALIDATING:
                // A type already being validated counts as valid here so that recursion through
                // base types or content models stops. The outer call sets the final status.
                return true;

            case INVALID:
                return false;

            default:
                setValidationStatus(VALIDATING);
                // The particle is validated before the base reference, and a failure stops
                // validation at once without looking at the base.
                if (particle != null) {
                    ok &= particle.validate(compiler);
                    if (!ok) {
                        setValidationStatus(INVALID);
                        return false;
                    }
                }
                if (getBaseTypeReference() != null) {
                    PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                    if (!getBaseTypeReference().isResolved()) {
                        setValidationStatus(INVALID);
                        return false;
                    }
                }

                // The base is validated first, and its assertions are copied in, so this type
                // carries all inherited assertions before any subsumption check compares assertion
                // sets.
                SchemaType base = getBaseType();
                if (base instanceof UserComplexType) {
                    // Checked here before the recursive validate of the base, so a circular chain
                    // is reported instead of recursing.
                    lookForCycles(new Stack(), compiler);
                    ok &= ((UserComplexType)base).validate(compiler);
                    // ensure that all assertions on the base types are inherited by the derived type
                    Iterator old = ((UserComplexType)base).iterateAssertions();
                    while (old.hasNext()) {
                        addAssertion((Assertion)old.next());
                    }
                }


                // Without a local simpleType, the simple content type comes from a simple base or
                // from a simple-content complex base. A complex-content base leaves nothing to
                // inherit.
                if (isSimpleContent()) {
                    if (simpleContentTypeRef==null) {
                        if (base.isSimpleType()) {
                            simpleContentTypeRef = getBaseTypeReference();
                        } else if (base.isComplexType() && ((ComplexType)base).isSimpleContent()) {
                            simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
                        } else {
                            String msg = "The complex type " + getDescription();
                            compiler.error(msg + " has simple content but its base type has complex content",
                                    this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                    }
                    SimpleType st = (SimpleType)PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler);

                    // A reference resolved to a SimpleTypeDefinition is retargeted to the
                    // registered type of that name. A complex type under that name is an error.
                    if (st instanceof SimpleTypeDefinition) {
                        int nameCode = st.getFingerprint();
                        SchemaType simpleType = compiler.getPreparedSchema().getSchemaType(nameCode);
                        if (simpleType != null) {
                            if (simpleType.isSimpleType()) {
                                if (simpleType instanceof SimpleTypeDefinition) {
                                    simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
                                }
                                getSimpleContentTypeReference().setTarget(simpleType);
                            } else {
                                String msg = "The complex type " + getDescription();
                                compiler.error(msg + " has simple content that references a complex type", this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        }
                        if (ok && getSimpleContentType() instanceof UserSimpleType) {
                            ok &= ((UserSimpleType)getSimpleContentType()).validate(compiler);
                        }
                    }
                }

                // The combined attribute group depends on the base having been validated, so it is
                // built only after the steps above succeed.
                if (ok) {
                    ok &= makeCombinedAttributeGroup(compiler);
                }
                if (ok) {
                    ok &= extendedAttributes.validate(compiler);
                }

                if (getDerivationMethod()==SchemaType.DERIVATION_EXTENSION) {

                    SchemaAwareConfiguration config = getConfiguration();
                    // A type whose namespace has already been used for validation or compilation
                    // may not gain new extensions. Registering one would change the results
                    // already produced.
                    if (config.isSealedNamespace(config.getNamePool().getURI(base.getNameCode()))) {
                        compiler.error("It is not possible to extend type " + base.getDescription() +
                                " because that type has already been used for validating instance documents" +
                                " or for compiling queries or stylesheets", this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    if (!base.allowsDerivation(SchemaType.DERIVATION_EXTENSION)) {
                        compiler.error("The complex type " + getDescription() +
                                " is derived by extension, but the base type prohibits extension", this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    // Both locally empty and inheriting empty content means the whole type is
                    // empty. The empty local particle is discarded so that compile takes the
                    // empty-content path.
                    if (isLocallyEmpty() && isEmptyContent(base)) {
                        isEmpty = true;
                        particle = null;
                    }

                    // xs:all may only be used by extension when the base contributes no content,
                    // because xs:all cannot be placed in a sequence after base content.
                    if (isAllParticle(particle) && !isEmptyContent(base)) {
                        compiler.error("The type " + getDescription() + " is defined with xs:all so it " +
                                "cannot be derived by extension from a non-empty type",this);
                                setValidationStatus(INVALID);
                                return false;
                    }
                    // A type whose own particle is xs:all can only be extended without adding
                    // content.
                    if (!isLocallyEmpty() && (base instanceof UserComplexType) && isAllParticle(((UserComplexType)base).particle)) {
                        compiler.error("A type cannot be derived by extension from a type defined using xs:all",this);
                        setValidationStatus(INVALID);
                        return false;
                    }


                    if (isComplexContent() && base instanceof UserComplexType && ((UserComplexType)base).isSimpleContent()) {
                        if (isLocallyEmpty()) {
                            // a locally empty extension of a simple-content type is treated as simple content
                            setSimpleContent(true);
                            setComplexContent(false);
                            setValidationStatus(UNVALIDATED);
                            // The simple-content branch above was skipped for this type, so the
                            // status goes back to UNVALIDATED and the recursive call runs that
                            // branch as simple content. Base assertions added again collapse in
                            // the HashSet, and the combined attribute group built earlier is
                            // reused.
                            return validate(compiler);
                        } else {
                            compiler.error("The type " + getDescription() + " has complex content so it " +
                                "cannot be derived by extension from the complex type " + base.getDescription() +
                                    " which has simple content",this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                    }
                    if (isComplexContent() && base.isSimpleType()) {
                        compiler.error("The type " + getDescription() + " has complex content so it " +
                                "cannot be based on the simple type " + base.getDescription(),this);
                        setValidationStatus(INVALID);
                        return false;
                    }
                    if (isSimpleContent() && !base.isSimpleType()) {
                        if (base instanceof AnyType) {
                            compiler.error("The type " + getDescription() + " has simple content so it " +
                                "cannot be derived by extension from xs:anyType",this);
                            setValidationStatus(INVALID);
                            return false;
                        } else if (!((ComplexType)base).isSimpleContent()) {
                            compiler.error("The type " + getDescription() + " has simple content so it " +
                                "cannot be derived by extension from the type " + base.getDescription() +
                                " which has complex content",this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                    }
                    if (base.isComplexType()) {
                        if (isMixedContent()) {
                            if (!(base instanceof AnyType) && !((ComplexType)base).isMixedContent() &&
                                    !((ComplexType)base).isEmptyContent()) {
                                compiler.error("The type " + getDescription() + " has mixed content, " +
                                "so its base type must have mixed or empty content",this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        } else if (particle != null) {
                            if (base instanceof ComplexType && ((ComplexType)base).isMixedContent()) {
                                compiler.error("The type " + getDescription() + " has element-only content, " +
                                "so it cannot be derived by extension from a type with mixed content", this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        }
                        else if (isLocallyEmpty()) {
                            // A locally empty extension of a mixed type inherits the mixed flag,
                            // so the base's text content stays allowed.
                            if (base instanceof ComplexType && ((ComplexType)base).isMixedContent()) {
                                setMixed(true);
                            }
                        }


                        // For each attribute declared locally, the ancestor chain is walked. At
                        // every restriction step the attribute must have a type derived from the
                        // one the parent's combined group gave it. Block 0 means no derivation
                        // method is excluded.
                        Iterator atts = attributes.getAttributeUses();
                        while (atts.hasNext()) {
                            AttributeUse att = (AttributeUse)atts.next();
                            int f = att.getFingerprint();
                            if (base instanceof UserComplexType) {
                                SchemaType b = base;
                                while (b instanceof UserComplexType) {
                                    int method = b.getDerivationMethod();
                                    SchemaType parentType = b.getBaseType();
                                    if (parentType != null && parentType instanceof UserComplexType &&
                                            method == SchemaType.DERIVATION_RESTRICTION) {
                                        AttributeUse matchingAtt = ((UserComplexType)parentType).getCombinedAttributeGroup()
                                                .getAttributeUse(f);
                                        if (matchingAtt != null) {
                                            SchemaType baseAttType =
                                                    matchingAtt.getAttributeDeclaration().getType();
                                            if (baseAttType != null) {
                                                SchemaType sType =
                                                    att.getAttributeDeclaration().getType();
                                                try {
                                                    sType.checkTypeDerivationIsOK(baseAttType, 0);
                                                } catch (SchemaException e) {
                                                    compiler.error("The type " + getDescription() +
                                                            " is derived by extension, and reintroduces" +
                                                            " attribute " + compiler.getNamePool().getClarkName(f) +
                                                            " which was defined in the content model of the ancestor" +
                                                            " type " + parentType.getDescription() + " with an incompatible type. " +
                                                            e.getMessage(), this);
                                                    setValidationStatus(INVALID);
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                    b = parentType;
                                }
                            }
                        }
                        if (particle != null) {
                            IntHashSet elementSet = new IntHashSet(10);
                            // The same ancestor walk is done for every element the local particle
                            // permits, comparing with the element type the restricted parent
                            // allowed.
                            particle.gatherAllPermittedElements(elementSet, true);
                            IntIterator iter = elementSet.iterator();
                            while (iter.hasNext()) {
                                int f = iter.next();
                                if (base instanceof UserComplexType) {
                                    SchemaType b = base;
                                    while (b instanceof UserComplexType) {
                                        int method = b.getDerivationMethod();
                                        SchemaType parentType = b.getBaseType();
                                        if (parentType instanceof UserComplexType &&
                                                method == SchemaType.DERIVATION_RESTRICTION) {

                                            SchemaType baseElemType =
                                                ((UserComplexType)parentType).getElementParticleType(f);
                                            if (baseElemType !=null) {
                                                SchemaType extElemType =
                                                    particle.getElementParticleType(f);
                                                try {
                                                    extElemType.checkTypeDerivationIsOK(baseElemType, 0);
                                                } catch (SchemaException e) {
                                                                        compiler.error("The type " + getDescription() +
                                                                        " is derived by extension, and reintroduces" +
                                                                        " element " + compiler.getNamePool().getClarkName(f) +
                                                            " which was defined in the content model of the ancestor" +
                                                            " type " + parentType.getDescription() + " with an incompatible type. " +
                                                            e.getMessage(), this);
                                                    setValidationStatus(INVALID);
                                                    return false;
                                                }
                                            }
                                        }
                                        b = parentType;
                                    }
                                }
                            }
                        }
                    }

                    // register this type as an extension of each of its ancestor types

                    SchemaType aType = base;
                    // This type is registered as an extension of every user-defined ancestor, so
                    // lookups such as getElementParticleType and allowsAttributes on an ancestor
                    // can reach it. A SimpleTypeDefinition is first replaced by the type it
                    // defines.
                    while (aType instanceof UserDefinedType) {
                        if (aType instanceof SimpleTypeDefinition) {
                            aType = ((SimpleTypeDefinition)aType).getSimpleType();
                        }

                        ((UserDefinedType)aType).registerExtensionType(this);
                        aType = aType.getBaseType();
                    }
                    // Built-in simple ancestors are registered with the prepared schema by
                    // fingerprint, since they are not user-defined types that can hold the
                    // registration.
                    while (aType instanceof SimpleType && ((SimpleType)aType).isBuiltInType()) {
                        compiler.getPreparedSchema().registerExtensionOfBuiltInType(
                                    aType.getFingerprint(), this);
                        aType = aType.getBaseType();
                    }

                }

                if (getDerivationMethod()==SchemaType.DERIVATION_RESTRICTION) {
                    if (!base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
                        compiler.error("The complex type " + getDescription() +
                                " is derived by restriction, but the base type prohibits restriction",this);
                        setValidationStatus(INVALID);
                        return false;
                    }
                    if (isLocallyEmpty()) {
                        isEmpty = true;
                    }
                    if (base.isSimpleType()) {
                        String msg = "The complex type " + getDescription();
                        compiler.error(msg + " is defined as a restriction of the simple type " +
                                base.getDescription(),this);
                        setValidationStatus(INVALID);
                        return false;
                    } else if (base.isComplexType()) {
                        boolean simpleContentChecked = false;
                        ComplexType complexBase = (ComplexType)base;
                        if (isSimpleContent()) {
                            // When the base also has simple content, only the simple content types
                            // need comparing. The mixed and emptiable checks below apply to
                            // complex bases only.
                            if (complexBase.isSimpleContent()){
                                // the simple content type must be validly derived from that of the base type
                                SimpleType mySimpleType = getSimpleContentType();
                                SimpleType baseSimpleType = complexBase.getSimpleContentType();
                                String msg;
                                if (mySimpleType!=null && baseSimpleType!=null) {
                                    msg = UserSimpleType.isTypeDerivationOK(
                                        mySimpleType,
                                        baseSimpleType,
                                        0);
                                } else {
                                    msg = "Cannot establish the simple content type";
                                }
                                if (msg != null) {
                                    compiler.error("The complex type " + getDescription() +
                                        " has simple content of a type that is not validly derived from that of" +
                                        " the base type. " + msg, this);
                                    setValidationStatus(SchemaType.INVALID);
                                    return false;
                                }
                                simpleContentChecked = true;
                            }
                            if (!simpleContentChecked) {
                                // the base type has complex content: it must be mixed and emptiable

                                String msg;
                                if (!complexBase.isMixedContent()) {
                                    msg = "The complex type " + getDescription();
                                    compiler.error(msg + " has simple content so its base type, if complex, must have mixed content", this);
                                    setValidationStatus(SchemaType.INVALID);
                                    return false;
                                }
                                if (!complexBase.isEmptiable()) {
                                    msg = "The complex type " + getDescription();
                                    compiler.error(msg + " has simple content so its base type, if complex, must allow empty content", this);
                                    setValidationStatus(SchemaType.INVALID);
                                    return false;
                                }
                                // A simple-content restriction of a mixed base must name its own
                                // simple type. A content type whose base is missing or
                                // anySimpleType shows that none was given.
                                SchemaType mySimpleContentType = getSimpleContentType().getBaseType();
                                if (mySimpleContentType==null || (mySimpleContentType instanceof AnySimpleType)) {
                                    msg = "The complex type " + getDescription();
                                    compiler.error(msg + " has simple content and its base type is a mixed complex type," +
                                            " so it must specify a simpleType", this);
                                    setValidationStatus(SchemaType.INVALID);
                                    return false;
                                }
                            }
                        } else if (complexBase.isSimpleContent()) {
                            String msg = "The complex type " + getDescription();
                            compiler.error(msg + " has complex content, but is derived by restriction from " +
                                "a base type that has simple content", this);
                            setValidationStatus(SchemaType.INVALID);
                            return false;
                        }
                        if (isMixedContent() && !(base instanceof AnyType) && !((ComplexType)base).isMixedContent()) {
                            String msg = "The complex type " + getDescription();
                            compiler.error(msg +
                                    " has mixed content so its base type must also have mixed content", this);
                            setValidationStatus(SchemaType.INVALID);
                            return false;
                        }
                        if (particle != null) {
                            // check the content model
                            if (particle.isPointless(null)) {
                                // When restriction leaves no child particles the type becomes
                                // empty, and a single child replaces its redundant wrapper group.
                                List children = ((ModelGroupParticle)particle).getGroup().getListOfParticles(true);
                                if (children.isEmpty()) {
                                    // if child particles have been eliminated, this type is empty
                                    particle = null;
                                    isEmpty = true;
                                } else if (children.size() == 1){
                                    // A model group containing only a single particle is redundant
                                    particle = (Particle)children.get(0);
                                } else {
                                    SequenceModelGroup seq = new SequenceModelGroup();
                                    seq.setContentModel(children);
                                }
                            } else if (particle instanceof ModelGroupParticle &&
                                    particle.getMinOccurs()==1 && particle.getMaxOccurs()==1) {
                                ((ModelGroupParticle)particle).getGroup().getSimplifiedContentModel();
                            }
                        }
                        ok &= isValidRestriction(base, compiler);
                    }
                }
                // Recomputed after the particle may have been replaced or removed above.
                allContent = computeIsAllContent();
                if (ok) {
                    // Only a type that passed every check gets an automaton.
                    compile(compiler);
                }
                // Reached by both derivation methods. Any failure after VALIDATING that did not
                // return early ends up as INVALID here.
                setValidationStatus(ok ? SchemaType.VALIDATED : SchemaType.INVALID);
                return ok;
        }
    }

    /**
     * Ask whether a particle represents an xs:all compositor
     * @param particle the particle to be tested
     * @return true if the particle is an xs:all model group
     */

    private static boolean isAllParticle(Particle particle) {
        return particle instanceof ModelGroupParticle
            && ((ModelGroupParticle)particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * Ask whether the type is "locally empty", that is, whether it has been defined with empty content
     * @return whether its content is empty other than through inheritance
     */

    private boolean isLocallyEmpty() {
        // Simple content never counts as locally empty.
        if (!isSimpleContent()) {
            if (particle == null) {
                return true;
            }
            if (particle instanceof ModelGroupParticle) {
                ModelGroup group = ((ModelGroupParticle)particle).getGroup();
                if (group instanceof AllModelGroup || group instanceof SequenceModelGroup) {
                    return group.isEmpty();
                } else if (group instanceof ChoiceModelGroup) {
                    // An empty choice can only match nothing when it is optional. With minOccurs
                    // of 1 or more it matches no content at all, so it is not treated as empty.
                    return group.isEmpty() && particle.getMinOccurs()==0;
                }
            }
        }
        return false;
    }

    /**
     * Ask whether a type is (known to be) empty
     * @param type the type to be tested
     * @return true  if the type is known to have empty content
     */

    private boolean isEmptyContent(SchemaType type) {
        // Only complex types can report empty content. Simple types always give false.
        return type instanceof ComplexType && ((ComplexType)type).isEmptyContent();
    }

    /**
     * Test whether this type is a valid restriction of another complex type
     * @param type the complexType from which this one is derived
     * @param compiler the schema compiler, used to report errors
     * @return true if the type is validly derived
     */

    public boolean isValidRestriction(SchemaType type, SchemaCompiler compiler) throws SchemaException {
        // Every complex type is a valid restriction of xs:anyType, so no attribute or content
        // checks are needed.
        if (type instanceof AnyType) {
            return true;
        }
        if (this == type) {
            return true;
        }

        // Either side already marked invalid fails at once, without reporting another error.
        if (getValidationStatus()==INVALID || type.getValidationStatus() == INVALID) {
            return false;
        }

        ComplexType baseType = (ComplexType)type;

        // check the attributes

        makeCombinedAttributeGroup(compiler);
        if (baseType instanceof UserComplexType) {
            ((UserComplexType)baseType).makeCombinedAttributeGroup(compiler);
            // The base's automaton must exist before isSubsumedBy compares machines, so the base
            // is compiled here if validation has not already done it.
            if (!((UserComplexType)baseType).compiled) {
                ((UserComplexType)baseType).compile(compiler);
            }
        }

        if (baseType instanceof UserComplexType) {
            if (!getCombinedAttributeGroup().isValidRestriction(((UserComplexType)baseType).getCombinedAttributeGroup(), compiler)) {
                compiler.error("The attributes of complex type " + getDescription() +
                        " are not a restricted subset of the attributes of the type " + type.getDescription(), this);
                return false;
            }
        }

        // check the content model

        if (!compiled) {
            compile(compiler);
        }

        String reason = isSubsumedBy(baseType, compiler);
        if (reason != null) {
            // A reason that starts with "?" means subsumption could not be decided. The marker is
            // stripped and a different message is reported.
            if (reason.startsWith("?")) {
                compiler.error("Saxon is unable to determine whether or not the content model of the complex type " +
                        getDescription() + " is a valid restriction of the content model of the type " +
                        type.getDescription() + ". " + reason.substring(1), this);
            } else {
                compiler.error("The content model of the complex type " +
                        getDescription() + " is not a valid restriction of the content model of the type " +
                        type.getDescription() + ". " + reason, this);
            }
            return false;
        }
        return true;
    }

    /**
     * Compile this complex type
     * @param compiler - the schema compiler
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // if already compiled, no need to do it again
        if (compiled) return;
        if (debug) {
            System.err.println("==== Compiling complex type " + getDescription());
            System.err.println("  simple content: " + isSimpleContent());
            System.err.println("  complex content: " + isComplexContent());
            System.err.println("  all content: " + isAllContent());
            System.err.println("  empty content: " + isEmptyContent());
            System.err.println("  emptiable: " + isEmptiable());
            System.err.println("  mixed content: " + isMixedContent());
            System.err.println("  base type: " + getBaseType().getDescription());
        }
        // Set before the work starts, so a reentrant call through the content model returns at
        // once instead of compiling twice.
        compiled = true;
        // Simple or empty content allows no child elements, so the automaton is a single initial
        // state that is also final and accepts only the empty sequence of children.
        if (isSimpleContent() || isEmptyContent()) {
            machine.getInitialState().setFinalState(true);
        } else if (isAllContent()) {
            makeExtendedParticle(compiler);
        } else {
            Particle particle = makeExtendedParticle(compiler);
            if (particle==null) {
                // A null extended particle means the type turned out empty, so it gets the same
                // single final state as empty content.
                machine.getInitialState().setFinalState(true);
                return;
            }
            NonDeterminizedState finalState = new NonDeterminizedState(machine);
            finalState.setFinalState(true);
            try {
                NonDeterminizedState s0 = FiniteStateMachine.compileParticle(compiler, particle, finalState, this, machine);
                machine.setInitialState(s0);
                if (debug) {
                    System.err.println("==== NFSA for complex type " + getDescription());
                    machine.display();
                }
                // The nondeterministic machine built above is replaced by its determinized form.
                // That form is the one that validation and subsumption use.
                machine = FiniteStateMachine.determinize(machine);
                if (debug) {
                    System.err.println("==== DFSA for complex type " + getDescription());
                    machine.display();
                }
            } catch (SchemaException e) {
                // The error is reported against this type's location and then rethrown, so the
                // caller still stops.
                compiler.error("Error in complex type " + getDescription() + ": " + e.getMessage(), this);
                throw e;
            }
            // also compile the locally declared particle
            if (this.particle != null) {
                this.particle.compile(compiler);
            }
        }

    }

    /**
     * Recompile this complex type, discarding the result of any previous compilation.
     * @param compiler - the schema compiler
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     * @throws com.ellefen.xquery.saxon.type.ValidationException
     */

    public void recompile(SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (debug) {
            System.err.println("Recompiling type " + getDescription());
        }
        compiled = false;
        // compile returns at once while the flag is set, so the flag is cleared first to force a
        // new build.
        compile(compiler);
    }

    /**
     * Reset the validation status back to its original (not yet attempted) state,
     * so that validate can be called another time.
     */
    public void cancelValidation() {
        setValidationStatus(UNVALIDATED);
        // The flag is cleared so that the next validate compiles again. The extended particle and
        // combined attribute group are kept.
        compiled = false;
    }

    /**
     * Get the initial state
     * @return the initial state of this complex type automaton
     */

    public State getInitialState() {
        AutomatonState st = machine.getInitialState();
        if (st.requiresCounter()) {
            // Counted states start their counter at 0. A new CountingState is made on every call,
            // so each caller advances its own count.
            return new CountingState(st, 0);
        } else {
            return st;
        }
    }

    /**
     * Make a particle which extends some other particle defined by this complex type's base type.
     * @param compiler - the schema compiler
     * @return - the extended particle: null if the type is empty.
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException {
        // Only a non-null result is cached, so for a type whose extended particle is null this
        // method does the work again on every call.
        if (extendedParticle!=null) return extendedParticle;
        if (compiler != null) {
            lookForCycles(new Stack(), compiler);
        }
        if (getDerivationMethod()==SchemaType.DERIVATION_EXTENSION) {
            final ComplexType complexBase = (ComplexType)getBaseType();
            if (complexBase instanceof UserComplexType) {
                // Extension content is the base type's extended particle followed by the local
                // particle, inside a sequence, so base content always comes first.
                ModelGroup group = new SequenceModelGroup();
                Particle basePart =
                    ((UserComplexType)complexBase).makeExtendedParticle(compiler);
                if (basePart!=null) {
                    group.addParticle(basePart);
                }
                if (particle != null) {
                    group.addParticle(particle);
                }
                // A pointless wrapper group is dropped. No parts makes the type empty, and a
                // single part is used directly.
                if (group.isPointless(null)) {
                    List parts = group.getSimplifiedContentModel();
                    if (parts.isEmpty()) {
                        extendedParticle = null;
                        isEmpty = true;
                    } else if (parts.size() == 1) {
                        extendedParticle = (Particle)parts.get(0);
                    } else {
                        ModelGroupParticle part = new ModelGroupParticle(getConfiguration(), this);
                        part.setTarget(group);
                        extendedParticle = part;
                    }
                } else {
                    ModelGroupParticle part = new ModelGroupParticle(getConfiguration(), this);
                    part.setTarget(group);
                    extendedParticle = part;
                }
                if (extendedParticle != null) {
                    extendedParticle.markVulnerableSubParticles();
                }
            } else if (complexBase instanceof AnyType) {
                // An empty extension of anyType keeps anyType's content. That content is a lax
                // element wildcard with minOccurs 0 and maxOccurs -1, meaning unbounded.
                if (isLocallyEmpty()) {
                    ElementWildcard wc = new ElementWildcard();
                    wc.setMinOccurs(0);
                    wc.setMaxOccurs(-1);
                    wc.getWildcard().setProcessContents("lax");
                    extendedParticle = wc;
                } else {
                    setValidationStatus(INVALID);
                    String msg = "xs:anyType cannot be extended, because any non-empty extension creates an ambiguity";
                    // With no compiler to report through, the failure must surface as an
                    // exception.
                    if (compiler==null) throw new IllegalStateException(msg);
                    compiler.error(msg, this);
                    extendedParticle = particle;
                }
            } else {
                throw new IllegalStateException("Unknown implementation of ComplexType: "
                        + complexBase.getClass());
            }
        } else {
            if (particle == null) {
                extendedParticle = null;
            } else {
                Particle part = particle;
                // A 1..1 group that simplifies to a single particle is replaced by that particle
                // before the pointless check.
                if (part instanceof ModelGroupParticle && part.getMinOccurs()==1 && part.getMaxOccurs()==1) {
                    ModelGroup group = ((ModelGroupParticle)part).getGroup();
                    if (group.getSimplifiedContentModel().size()==1) {
                        part = (Particle)group.getSimplifiedContentModel().get(0);
                    }
                }
                if (part.isPointless(null) && part instanceof ModelGroupParticle) {
                    List children = ((ModelGroupParticle)part).getGroup().getSimplifiedContentModel();
                    if (children.isEmpty()) {
                        // if child particles have been eliminated, this type is empty
                        extendedParticle = null;
                        isEmpty = true;
                    } else if (children.size() == 1) {
                        extendedParticle = (Particle)children.get(0);
                    } else {
                        extendedParticle = part;
                    }
                } else {
                    extendedParticle = part;
                }
                if (extendedParticle != null) {
                    extendedParticle.markVulnerableSubParticles();
                }
            }
        }
        return extendedParticle;
    }

    /**
     * Get the extended particle defined by this complex type
     * @return the extended particle: that is, the particle for this complex type including
     * those of its base type
     */

    public Particle getParticle() {
        // Null until makeExtendedParticle or elaborate has run, and also null for an empty type.
        // Until then isEmptiable reports true.
        return extendedParticle;
    }

    /**
     * Ask whether this type is empty (that is, whether the containing element can be empty)
     * @return true if the content model can be empty
     */

    public boolean isEmptiable() {
        // No extended particle means there is no content to require, so the type counts as
        // emptiable.
        Particle part = getParticle();
        return part == null || part.isEmptiable();
    }

    /**
     * Ask what type is part way down a hierarchical path.
     * @param fingerprint Identifies the element name of interest
     * @return one of:<br>
     * the elementType if that is unambiguous<br>
     * null if there is no such element
     * anyType if there are several with the same name but different types.
     */

    public SchemaType getElementParticleType(int fingerprint) {
        Particle part = getParticle();
        SchemaType st = (part==null ? null : part.getElementParticleType(fingerprint));
        if (st!=null) return st;
        Iterator types = iterateExtensionTypes();
        while (types.hasNext()) {
            SchemaType extType = ((UserComplexType)types.next()).getElementParticleType(fingerprint);
            if (extType!=null) {
                if (st==null) {
                    st = extType;
                    continue;
                }
                if (st==extType) continue;
                // Types are compared by identity. Two different SchemaType objects found for the
                // same element name give anyType, even if they describe the same content.
                return AnyType.getInstance();   // ambiguous result
            }
        }
        return st;
    }

    /**
     * Ask what kind of element occurrence is allowed at a given level
     * @param fingerprint Identifies the element name of interest
     * @return the permitted cardinality of the element, as a combination of cardinality bits
     */

    public SchemaType getElementParticleType(int fingerprint, boolean considerExtensions) {
        return considerExtensions ? getElementParticleType(fingerprint) :
                (getParticle()==null ? null : getParticle().getElementParticleType(fingerprint));
    }

    public int getElementParticleCardinality(int fingerprint, boolean considerExtensions) {
        return considerExtensions ? getElementParticleCardinality(fingerprint) :
                (getParticle()==null ? 8192 : getParticle().getElementParticleCardinality(fingerprint));
    }

    public int getElementParticleCardinality(int fingerprint) {
        Particle part = getParticle();
        // 8192 allows zero occurrences only; 57344 allows any number of occurrences
        int card = (part==null ? 8192 : part.getElementParticleCardinality(fingerprint));
        Iterator types = iterateExtensionTypes();
        // Once the union reaches 57344 no later union can widen it, so the remaining extension
        // types are not visited.
        while (types.hasNext() && card!=57344) {
            card = Cardinality.union(card, ((UserComplexType)types.next()).getElementParticleCardinality(fingerprint));
        }
        return card;
    }

    /**
     * Ask the type of a given attribute use
     * @param fingerprint Identifies the attribute name of interest
     * @return null of no such attribute is allowed, anySimpleType if it is part of
     * an open content model, the Simple Type otherwise
     */

    public SchemaType getAttributeUseType(int fingerprint)
            throws SchemaException, ValidationException {
        AttributeGroupDecl attributes = getCombinedAttributeGroup();
        final AttributeUse use = attributes.getAttributeUse(fingerprint);
        if (use != null) {
            return ((AttributeDecl)use.getTarget()).getType();
        }
        SchemaType found = null;
        Iterator types = iterateExtensionTypes();
        while (types.hasNext()) {
            SchemaType st = ((UserComplexType)types.next()).getAttributeUseType(fingerprint);
            if (st != null) {
                if (found == null) {
                    found = st;
                } else {
                    if (found==st) continue;
                    // As for elements, two different attribute types found through extension types
                    // give anySimpleType rather than either one.
                    return AnySimpleType.getInstance();   // ambiguous result
                }
            }
        }
        if (found != null) {
            return found;
        }

        // Otherwise, see whether the attribute wildcard of the combined attribute group allows it

        AttributeWildcard wc = attributes.getAttributeWildcard(null);
        if (wc == null) {
            // nothing found, and no open content
            return null;
        }
        Wildcard w = wc.getWildcard();
        if (w.matches(getConfiguration().getNamePool().getURI(fingerprint))) {
            // processContents "skip" accepts the attribute without typing it. "strict" needs a
            // global declaration and otherwise gives null. "lax" uses a global declaration if
            // there is one and otherwise anySimpleType.
            if (w.getProcessContents().equals("skip")) {
                return AnySimpleType.getInstance();
            } else if (w.getProcessContents().equals("strict")) {
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if (decl != null) {
                    return decl.getType();
                } else {
                    return null;
                }
            } else {
                // must be lax
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if (decl != null) {
                    return decl.getType();
                } else {
                    return AnySimpleType.getInstance();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Ask whether the complexType allows attributes
     * @return true if the combined attribute group contains at least one attribute use or an
     * attribute wildcard, or if a type extending this one allows attributes
     */

    public boolean allowsAttributes() {
        AttributeGroupDecl combined = getCombinedAttributeGroup();
        if (combined.getAttributeUses().hasNext()) {
            return true;
        }
        if (combined.getAttributeWildcard(null) != null) {
            return true;
        }
        Iterator types = iterateExtensionTypes();
        while (types.hasNext()) {
            if (((UserComplexType)types.next()).allowsAttributes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the set of element numbers of permitted element children. This method
     * is intended primarily for generating finite state machines for testing
     * structured queries. The value returned should be the set of child elements
     * that are <b>explicitly</b> allowed by the type definition.
     *
     * @param children an empty IntHashSet, which is filled in as a result of the
     * operation.
     */

    public void gatherAllPermittedChildren(IntHashSet children)
            throws SchemaException {
        Particle particle = getParticle();
        if (particle == null) return;
        particle.gatherAllPermittedElements(children, false);
        if (extendedTypes != null) {
            Iterator extendingTypes = extendedTypes.iterator();
            while (extendingTypes.hasNext()) {
                UserComplexType c = (UserComplexType)extendingTypes.next();
                c.gatherAllPermittedChildren(children);
            }
        }
    }

    /**
     * Get the set of element numbers of permitted element descendants at any level.
     * This is similar to {@link #gatherAllPermittedChildren(com.ellefen.xquery.saxon.sort.IntHashSet)}, but
     * whereas that method returns only those children of the specific element that
     * are given in the content model of the complex type, this method returns
     * all allowable descendants. The fingerprint value -1 is included in the set
     * if there is an element wildcard or an "open content" type definition
     * that allows unspecified elements to appear.
     * @param descendants an empty IntHashSet, which is filled in as a result of the
     * operation.
     */

    public void gatherAllPermittedDescendants(IntHashSet descendants)
            throws SchemaException {
        Particle particle = getParticle();
        if (particle == null)
            return;              // the set returned will be empty
        IntHashSet children = new IntHashSet(16);
        gatherAllPermittedChildren(children);
        // A wildcard child (-1) already allows any element at any depth, so the explicit children
        // need not be followed.
        if (children.contains(-1)) {
            descendants.add(-1);
        } else {
            IntIterator iter = children.iterator();
            while (iter.hasNext()) {
                final int child = iter.next();
                // add returns true only for a fingerprint not seen before. This keeps recursive
                // content models, such as an element that may contain itself, from recursing
                // without end.
                if (descendants.add(child)) {
                    SchemaType type = getElementParticleType(child);
                    if (type == null) {
                        throw new AssertionError("Child particle " + child + " not found");
                    }
                    if (type instanceof ComplexType) {
                        if (type instanceof UserComplexType) {
                            ((UserComplexType)type).gatherAllPermittedDescendants(descendants);
                        } else {
                            // for anyType, we don't know what the descendants are
                            descendants.add(-1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ask whether the content model of this complex type is subsumed by that of a given
     * complex type (the base type).
     * @param type the given complexType
     * @param compiler the schema compiler
     * @return null if this complex type is subsumed by the other complex type, otherwise
     * a message giving the reason why not
     */

    public String isSubsumedBy(ComplexType type, SchemaCompiler compiler) throws SchemaException {
        if (type instanceof AnyType) {
            return null;
        }
        if (type instanceof Untyped) {
            return "Untyped does not subsume any other type";
        }
        return ((UserComplexType)type).subsumes(this, compiler);
    }

    /**
     * Ask whether this complex type (the base type) subsumes a type derived from it.
     * @param type2 the derived complex type
     * @param compiler the schema compiler
     * @return null if the derived type is subsumed by this complex type, otherwise
     * a message giving the reason why not
     */

    private String subsumes(UserComplexType type2, SchemaCompiler compiler) throws SchemaException {

        // Determine if the possible restricted type has at least the constraining type's assertions

        computeIsAllContent();

        Set assertions1 = getAssertions();
        Set assertions2 = type2.getAssertions();
        // The derived type must keep every assertion of the base type. Because validate copies
        // base assertions into the derived type, this holds unless the base gained assertions
        // later.
        if (!assertions2.containsAll(assertions1)) {
            return "The assertions defined on complex type " + getDescription() +
                    " are not a subset of the assertions defined on the type " + type2.getDescription();
        }

        type2.computeIsAllContent();

        // The checks are tried in this order. An xs:all base is handled by AllModelGroup, an
        // xs:all derived type needs a wildcard in the base, a derived type with empty content only
        // needs the base to be emptiable, and all other cases compare the two compiled automata.
        if (isAllContent()) {
            return AllModelGroup.allSubsumes(this, type2, compiler);
        } else if (type2.isAllContent()) {
            return subsumesAll(type2, compiler);
        } else if (type2.isEmptyContent()) {
            if (isEmptiable()) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        } else {
            return FiniteStateMachine.subsumesMachine(machine, type2.machine, compiler);
        }
    }

    protected static String elementParticleMatches(ElementDecl basePart, ElementDecl derivedPart, SchemaCompiler compiler) {
        SchemaType baseType = basePart.getType();
        SchemaType derivedType = derivedPart.getType();
        // A derived element may only be nillable if the base element is.
        if (derivedPart.isNillable() && !basePart.isNillable()) {
            return "Element " + eName(derivedPart) + " in derived type is nillable but element "
                    + eName(basePart) + " in base type is not";
        }
        // A fixed value in the base must be kept with an equal value in the derived element.
        if (basePart.getFixedValue() != null) {
            if (derivedPart.getFixedValue() == null) {
                return "Element " + eName(basePart) + " in base type has a fixed value, but element "
                        + eName(derivedPart) + " in derived type does not";
            }
            if (!derivedPart.getFixedValue().getSchemaComparable().equals(basePart.getFixedValue().getSchemaComparable())) {
                return "Element " + eName(derivedPart) + " in derived type has a different fixed value from element "
                        + eName(basePart) + " in base type";
            }
        }

        boolean baseDerives = false;
        // A simple type is checked with the simple-type derivation rules. A complex type must
        // reach the base type by following only restriction steps.
        if (derivedType.isSimpleType()) {
                baseDerives = (UserSimpleType.isTypeDerivationOK(
                    (SimpleType)derivedType, baseType, 0) == null);
        } else {
            while (true) {
                if (baseType.isSameType(derivedType)) {
                    baseDerives = true;
                    break;
                }
                if (derivedType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                    break;
                }
                derivedType = derivedType.getBaseType();
                if (derivedType == null) break;
            }
        }

         if (!baseDerives) {
            return "Type of element " + eName(derivedPart) + " in restricted content model is not derived by " +
                    "restriction from the type of the corresponding element "
                    + eName(derivedPart) + " in base content model";
        }
        if (basePart.getFixedValue() != null &&
                !basePart.getFixedValue().getSchemaComparable().equals(derivedPart.getFixedValue().getSchemaComparable())) {
            return "Fixed value of element " + eName(derivedPart) + " in base content model is not reflected " +
                    "in the corresponding element " + eName(derivedPart) + " of the restricted content model";
        }

        HashSet baseUnique = new HashSet(4);
        HashSet baseKey = new HashSet(4);
        HashSet baseKeyRef = new HashSet(4);
        Iterator baseICs = basePart.getIdentityConstraints();
        while (baseICs.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)baseICs.next();
            if (ic instanceof Unique) {
                baseUnique.add(ic);
            } else if (ic instanceof Key) {
                baseKey.add(ic);
            } else if (ic instanceof KeyRef) {
                baseKeyRef.add(ic);
            }
        }

        HashSet newUnique = new HashSet(4);
        HashSet newKey = new HashSet(4);
        HashSet newKeyRef = new HashSet(4);
        Iterator newICs = derivedPart.getIdentityConstraints();
        while (newICs.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)newICs.next();
            if (ic instanceof Unique) {
                newUnique.add(ic);
            } else if (ic instanceof Key) {
                newKey.add(ic);
            } else if (ic instanceof KeyRef) {
                newKeyRef.add(ic);
            }
        }

        // Identity constraints are only counted by kind, and the derived element needs at least as
        // many of each kind. The warning below says that matching them in detail is not attempted.
        if (baseUnique.size() > newUnique.size()) {
            return "Element " + eName(basePart) + "in the base type has an xs:unique constraint that " +
                    "is not present in the restricted type";

         }
        if (baseKey.size() > newKey.size()) {
            return "Element " + eName(derivedPart) + " in the base type has an xs:key constraint that is not present " +
            "in the restricted type";
        }
        if (baseKeyRef.size() > newKeyRef.size()) {
            return "Element " + eName(derivedPart) + " in the base type has an xs:keyref constraint that is not present " +
            "in the restricted type";
        }
        if (baseUnique.size() + baseKey.size() +baseKeyRef.size() > 0) {
            compiler.warning(
                    "Saxon is not able to verify that the identity constraints in element " + eName(derivedPart) +
                    " are compatible with those in the the base type", derivedPart);
        }

        // Every substitution the base element blocks must also be blocked by the derived element.
        // Any bit set in the base and clear in the derived fails. Example: base block 3 and
        // derived block 1 give 3 & ~1 = 2, which is non-zero, so the restriction is rejected.
        if ((basePart.getBlock() & (~derivedPart.getBlock())) != 0) {
            return "Disallowed substitutions of element " + eName(derivedPart) + "in restricted content model (@block) must be " +
                "a superset of those in the base content model";
        }
        return null;
    }

    private static String eName(ElementDecl derivedPart) {
        return Err.wrap(derivedPart.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Ask whether this type (the base type) subsumes a derived type that uses an xs:all model group.
     * This is only possible if the content model of this type is an element wildcard.
     * @param baseType the derived type, whose content is defined using xs:all
     * @param compiler the schema compiler
     * @return null if the derived type is subsumed by this complex type, otherwise
     * a message giving the reason why not
     */

    public String subsumesAll(UserComplexType baseType, SchemaCompiler compiler)
            throws SchemaException {

        // Despite its name, baseType is the derived type whose content uses xs:all. This type, the
        // actual base, must then have an element wildcard as its extended particle.
        AllModelGroup baseGroup = (AllModelGroup)baseType.getAllCompositor().getGroup();
        Particle particle = makeExtendedParticle(compiler);
        if (particle instanceof ElementWildcard) {
            // check that the wildcard matches the elements of the xs:all group
            int minOccurs = 0;
            int maxOccurs = 0;
            Iterator particles = baseGroup.iterateParticles();
            while (particles.hasNext()) {
                Particle p = (Particle)particles.next();
                // The xs:all particles are summed to bound how many elements can appear in total.
                // Example: particles (1,1) and (0,2) give minOccurs 1 and maxOccurs 3, so the
                // wildcard needs minOccurs at most 1 and maxOccurs at least 3 or unbounded.
                minOccurs += p.getMinOccurs();
                maxOccurs += p.getMaxOccurs();
                String uri = compiler.getNamePool().getURI(p.getFingerprint());
                if (!((ElementWildcard)particle).getWildcard().matches(uri)) {
                    return "The base type does not allow elements in " +
                            ("".equals(uri) ? "no namespace" : "namespace " + uri);
                }
            }
            if (minOccurs < particle.getMinOccurs()) {
                return "The derived type allows fewer elements to appear than the base type requires in its minOccurs";
            }
            // A negative maxOccurs on the wildcard means unbounded, and then no upper limit
            // applies.
            if (particle.getMaxOccurs() >= 0 && maxOccurs > particle.getMaxOccurs()) {
                return "The derived type allows more elements to appear than the base type permits in its maxOccurs";
            }
            return null;
        } else {
            return "A type using xs:all cannot be validly derived from this base type";
        }
    }

    /**
     * Analyze an expression to see if contains any constraints on the permitted content of
     * the context item
     */

    public void analyzeContentExpression(Expression exp, int kind, StaticContext env) throws XPathException {
        exp.checkPermittedContents(this, env, false);
    }

    /**
     * Get the typed value of an element node that is annotated with this
     * complex type.
     * @param node the node being queried (used to get the string value)
     */

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            try {
                return getSimpleContentType().getTypedValue(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            // Mixed content is tested before empty content, so a mixed element with no text still
            // yields an untypedAtomic value of the empty string.
            return SingletonIterator.makeIterator(new UntypedAtomicValue(node.getStringValueCS()));
        } else {
            if (isEmptyContent()) {
                return EmptyIterator.getInstance();
            } else {
                XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
                // Element-only content has no typed value. This is raised as a type error under
                // the code FOTY0012.
                err.setErrorCode("FOTY0012");
                err.setIsTypeError(true);
                throw err;
            }
        }
    }

    /**
     * Get the typed value of an element node that is annotated with this
     * complex type.
     * @param node the node being queried (used to get the string value)
     */

    public Value atomize(NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            try {
                return getSimpleContentType().atomize(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            // Same order as getTypedValue: simple content, then mixed, then empty, and otherwise
            // the element-only type error.
            return new UntypedAtomicValue(node.getStringValueCS());
        } else {
            if (isEmptyContent()) {
                return EmptySequence.getInstance();
            } else {
                XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
                err.setErrorCode("FOTY0012");
                err.setIsTypeError(true);
                throw err;
            }
        }
    }


    /**
     * Static method to check if it is OK to treat a particular complex type as extending
     * or restricting another complex type
     * @param type1 the derived complexType
     * @param type2 the base complexType
     * @param block the derivation methods that are blocked
     * @throws com.ellefen.xquery.saxon.type.SchemaException if the derivation is not permitted
     */

    public static void checkTypeDerivation(ComplexType type1, SchemaType type2, int block)
            throws SchemaException {
        boolean same = type1.isSameType(type2);
        if (!same) {
            // The block mask is tested against the derivation method of each step as the chain is
            // walked toward type2.
            if ((type1.getDerivationMethod() & block) != 0) {
                throw new SchemaException(
                        "Derivation of the requested type " + type1.getDescription() +
                        " is blocked either by the base type " + type1.getDescription() +
                        " or by the element declaration");
            }
        }
        if (same) {
            // ok
        } else {
            SchemaType base1 = type1.getBaseType();
            if (base1 == null) {
                // A type with no base is treated as derived from anyType.
                base1 = AnyType.getInstance();
            }
            if (type2.isSameType(base1)) {
                // Present type derived by one step from required type
                return;
            }
            // Reaching anyType without meeting type2 means type2 is not an ancestor.
            if (base1 == AnyType.getInstance()) {
                throw new SchemaException(
                                    "The requested type " + type1.getDescription() +
                                    " is not derived from the declared type " + type2.getDescription());
            }
            if (base1.isComplexType()) {
                try {
                    checkTypeDerivation((ComplexType)base1, type2, block);
                } catch (SchemaException e) {
                    // An error from further up the chain is replaced by one that names the
                    // original pair of types.
                    throw new SchemaException("The requested type " + type1.getDescription() +
                        " is not validly derived from the declared type " + type2.getDescription());
                }
            } else {
                String msg = UserSimpleType.isTypeDerivationOK(
                    (SimpleType)base1,
                    type2, block);
                if (msg != null) {
                    throw new SchemaException("The requested type " + type1.getDescription() +
                        " is not validly derived from the declared type "
                        + type2.getDescription() + ". " + msg);
                }
            }
        }
    }

    /**
     * Perform any necessary final preparations to prepare this complex type for use.
     * @param compiler - the schema compiler
     * @throws com.ellefen.xquery.saxon.type.SchemaException if errors are found
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The extended particle is set to the local particle directly, without merging in the
        // base's content.
        extendedParticle = particle;
        if (particle != null) {
            particle.elaborate(compiler);
        }
        // A null compiler means no errors are reported while the combined group is built. The
        // group must exist before buildCounterMap and the attribute elaboration below.
        makeCombinedAttributeGroup(null);
        computeIsAllContent();
        extendedAttributes.buildCounterMap();
        Iterator iter = extendedAttributes.getAttributeUses();
        while (iter.hasNext()) {
            ((AttributeUse)iter.next()).elaborate(compiler);
        }
    }


    public void serialize(SchemaModelSerializer out) throws XPathException {
        String id = out.getId(this, true);

        out.startElement("complexType");
        out.emitAttribute("id", id);
        if (!isAnonymousType()) {
            out.emitAttribute("name", getName());
            if (getTargetNamespace()!=null && getTargetNamespace().length()!=0) {
                out.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        out.emitAttribute("base", out.getTypeLink(getBaseType()));
        // Both bits set give "extension restriction". Each token appears only for its own bit.
        if (finalProhibitions != 0) {
            String f = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) f = "extension";
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) f += (f.length() == 0 ? "" : " ") + "restriction";
            out.emitAttribute("final", f);
        }
        if (block != 0) {
            String f = "";
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0) f = "extension";
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) f += (f.length() == 0 ? "" : " ") + "restriction";
            out.emitAttribute("block", f);
        }
        out.emitAttribute("derivationMethod", getDerivationMethod() == SchemaType.DERIVATION_EXTENSION ? "extension" : "restriction");
        out.emitAttribute("abstract", (isAbstract() ? "true" : "false"));

        String v;
        // Empty content is tested first, so an empty mixed type serializes as "mixed".
        if (isEmptyContent()) {
            v = isMixedContent() ? "mixed" : "empty";
        } else if (isSimpleContent()) {
            v = "simple";
        } else if (isComplexContent()) {
            v = isMixedContent() ? "mixed" : "element-only";
        } else {
            System.err.println("** No known variety for type " + getDescription());
            v = "unknown";
        }
        out.emitAttribute("variety", v);
        if (isSimpleContent()) {
            out.emitAttribute("simpleType", out.getTypeLink(getSimpleContentType()));
        }
        // The combined group is written, not the local one, so it must already have been computed.
        getCombinedAttributeGroup().serializeContents(out);
        if (isComplexContent()) {
            Particle p = getParticle();
            if (p != null) {
                p.serializeParticle(out);
            }
            // The automaton is only written for complex content, and only once an initial state
            // exists.
            if (machine.getInitialState() != null) {
                machine.serialize(out);
            }
        }
        if (hasAssertions()) {
            Iterator iter = iterateAssertions();
            while (iter.hasNext()) {
                ((Assertion)iter.next()).serialize(out);
            }
        }

        out.endElement();

    }


}
