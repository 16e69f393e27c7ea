package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.sort.IntToIntArrayMap;
import com.ellefen.xquery.saxon.sort.IntToIntHashMap;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * Attribute group declaration: holds its own attribute uses, references to other groups and an
 * optional wildcard. Most queries flatten the referenced groups on demand, so they rely on
 * references being resolved and free of cycles.
 */
public final class AttributeGroupDecl extends SchemaStructure
        implements UserSchemaComponent,  SerializableSchemaComponent {

    /**
     * Stays -1 until setNameCode is called, so the name lookups below are only meaningful after
     * that.
     */
    private int nameCode;			// set either directly or through a proxy.
    private List attributes;		// a list of AttributeUse objects
    private List references;		// a list of AttributeGroupReferences
    private AttributeWildcard anyAttribute = null;
    /**
     * Lazily built cache for getDeclaredAttributes; once built, it is never rebuilt.
     */
    private IntHashMap declaredAttributes = null;


    /**
     * A map of (attribute fingerprint -> int)
     * giving the position of that attribute's slot in the expression's subexpressions list
     * (must be set at compile-time)
     */

    private IntToIntMap counterMap;


    /**
     * When set, validate also checks this group as a restriction of the group it redefines.
     */
    private AttributeGroupDecl redefinedAttributeGroup;

    public AttributeGroupDecl(SchemaAwareConfiguration config) {
        setConfiguration(config);
        nameCode = -1;
        attributes = new ArrayList(10);
        references = new ArrayList(10);
    }

    /**
     * Get the name of the attribute group
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the attribute group
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Add an attribute use to the attribute group
     */

    public void addAttributeUse(AttributeUse attributeUse) {
        if (attributeUse == null) return;
        attributes.add(attributeUse);
    }

    /**
     * Add an attribute group reference to the attribute group
     */

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        if (ref == null) return;
        references.add(ref);
    }

    /**
     * Set the attribute group that this attribute group is redefining
     */

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl a) {
        redefinedAttributeGroup = a;
    }

    /**
     * Get the attribute uses in this attribute group
     */

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    /**
     * Get the attribute group references in this attribute group
     */

    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Look for cycles in the definition of this attribute group - a group
     * must not use itself as a constituent.
     *
     * @param stack Contains a Stack<UserAtomicType/ComplexTypeDecl/AttributeGroupDecl>
     * @param compiler
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {

        if (stack.contains(this)) {
            throw new SchemaException(
                    "The definition of attribute group " +
                    Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                    " is circular",
                    this);
        }
        Iterator refs = getLocalAttributeGroupReferences();
        stack.push(this);
        while (refs.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)refs.next();
            ref.lookForCycles(stack, compiler);
        }
        stack.pop();
    }

    /**
     * Get the local attribute wildcard for this attribute group. If there is no attribute wildcard,
     * return null.
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Get the attribute wildcard for this attribute group. If there is no attribute wildcard,
     * return null. This considers also any wildcards referenced from nested attribute groups.
     * @param compiler
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler)
    throws UnresolvedReferenceException {
        AttributeWildcard localAtt = getLocalAttributeWildcard();
        Wildcard result = (localAtt == null ? null : localAtt.getWildcard());
        Iterator iter = getLocalAttributeGroupReferences();
        while (iter.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)iter.next();
            AttributeWildcard awa = ref.getAttributeWildcard(compiler);
            Wildcard w = (awa == null ? null : awa.getWildcard());
            if (w != null) {
                if (result == null) {
                    result = w;
                } else {
                    result = Wildcard.makeIntersection(result, w);
                }
            }
        }
        return result == null ? null : new AttributeWildcard(result);
    }

    /**
     * Get a list of the attributes defined in the attribute group including those defined indirectly
     * via references to other attribute groups.
     */

    public Iterator getAttributeUses() {
        List totalList = new ArrayList(20);
        gatherAttributeUses(totalList);
        return totalList.iterator();
    }

    /**
     * Gather the list of attributes defined in this attribute group, adding them to the supplied list
     */

    public void gatherAttributeUses(List totalList) {
        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            totalList.add(iter.next());
        }
        // Dive into any attribute group references and process their attribute uses
        for (int i=0; i<references.size(); i++) {
            AttributeGroupReference ref = (AttributeGroupReference)references.get(i);
            AttributeGroupDecl grp = (AttributeGroupDecl)ref.getTarget();
            grp.gatherAttributeUses(totalList);
        }
    }

    /**
     * Get the map of where each attribute declaration appears. This information is set up during
     * validation of the attribute group
     * @return a map from attribute fingerprint to an integer identifying the position where the
     * attribute usage appears in the list of attributes of this attribute group.
     */

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get a diagnostic name for the attribute group, to be used when reported so that the
     * user knows which attribute group is at fault
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the attribute wildcard to be used on this attribute group
     */

    public void setAnyAttribute(AttributeWildcard anyAttribute) {
        this.anyAttribute = anyAttribute;
    }

   /**
    * Resolve references to attributes and nested attribute groups
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            for (Iterator iter = attributes.iterator(); iter.hasNext();) {
                AttributeUse attributeUse = (AttributeUse)iter.next();
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(attributeUse, compiler);
                if (decl == null) {
                    setFixupStatus(4);
                    continue;
                } else {
                    if (!decl.fixup(compiler)) {
                        setFixupStatus(4);
                    }
                }
            }
            for (Iterator iter = references.iterator(); iter.hasNext();) {
                AttributeGroupReference ref = (AttributeGroupReference)iter.next();
                AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler);
                if (decl == null) {
                    ref.setFixupStatus(4);
                    setFixupStatus(4);
                } else {
                    if (!decl.fixup(compiler)) {
                        setFixupStatus(4);
                    }
                }
            }
            if (getFixupStatus() == 4) {
                return false;
            }
            // Throws SchemaException if this group reaches itself through references.
            lookForCycles(new Stack(), compiler);
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Check that the definition of this attribute group is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean fine = true;

        /// Check for fixup errors

        if (getFixupStatus() == 0) {
            fine = fixup(compiler);
        }
        if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        /// Check this thing for validity

        switch(getValidationStatus()) {
            case SchemaComponent.VALIDATING: // Circular attribute group
                compiler.error(
                        "The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                        " is circular",
                        this);
                return false;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID: return false;
            // Everything below runs only on the first call for this group.
            default:
                setValidationStatus(SchemaComponent.VALIDATING);

		for (Iterator n = attributes.iterator(); n.hasNext();) {
		    UserSchemaComponent ac = (UserSchemaComponent)n.next();
                    fine &= ac.validate(compiler);
                }

                for (Iterator n = references.iterator(); n.hasNext();) {
                    AttributeGroupReference ac = (AttributeGroupReference)n.next();
                    fine &= ac.validate(compiler);
                }

                if (!fine) {
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }

                // Uses the combined wildcard, so wildcards from nested groups are validated as
                // well.
                AttributeWildcard att = getAttributeWildcard(compiler);
                if (att != null) {
                    fine = att.validate(compiler);
                }

                // Check for duplicate attributes and for more than one ID attribute

                if (fine) {
                    String idAtt = null;
                    List allAtts = new ArrayList();
                    gatherAttributeUses(allAtts);
                    Iterator iter = allAtts.iterator();
                    // Sized at twice the number of uses to leave room in the hash set.
                    IntHashSet attHashSet = new IntHashSet(allAtts.size()*2);
                    TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();;

                    maybeloop:
                    while (iter.hasNext()) {
                        AttributeUse attributeUse = (AttributeUse)iter.next();
                        fine &= attributeUse.validate(compiler);
                        if (!fine) {
                            continue maybeloop;
                        }
                        AttributeDecl decl = (AttributeDecl)attributeUse.getTarget();
                        SimpleType simpleType = decl.getSimpleType();
                        if (simpleType.isAtomicType()) {
                            // Atomic types derived from ID count toward the limit of one ID
                            // attribute, except the type with fingerprint 573. idAtt is
                            // overwritten each time, so each extra ID attribute is reported
                            // together with the one found just before it.
                            if (simpleType.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE &&
                                    th.isSubType((AtomicType)simpleType, BuiltInAtomicType.ID)) {
                                if (idAtt != null) {
                                        compiler.error(
                                            "Attribute group contains more than one ID attribute (" +
                                                idAtt + ", " + attributeUse.getDisplayName() + ')',
                                            this);
                                    fine = false;
                                }
                                idAtt = attributeUse.getDisplayName();
                            }
                        }
                        int f = attributeUse.getFingerprint();
                        if (attHashSet.contains(f)) {
                            compiler.error(
                                    "Attribute " +
                                    Err.wrap(attributeUse.getDisplayName(), 2) +
                                    " appears more than once in attribute group",
                                    this);
                            fine = false;
                        }
                        // Fingerprints are the identity of an attribute here. A name that arrives
                        // a second time, directly or through another group, is reported as a
                        // duplicate.
                        attHashSet.add(f);
                    }

                    // Built only after the duplicate check, so a clean group has one distinct
                    // position per fingerprint.
                    buildCounterMap();
                }

                // The redefinition check runs even when earlier checks failed, so its errors are
                // reported too.
                if (redefinedAttributeGroup != null) {
                    fine &= isValidRestriction(redefinedAttributeGroup, compiler);
                }

                // force construction of the map from names to attributes

                getDeclaredAttributes();

                setValidationStatus(SchemaComponent.VALIDATED);
                return fine;
        }
    }

    /**
     * Build an array of the attributes in this attribute group, which will be used to construct
     * the counter map
     */

    public void buildCounterMap() {
        List allAtts = new ArrayList();
        gatherAttributeUses(allAtts);
        int n = allAtts.size();
        if (n < 8) {
            counterMap = new IntToIntArrayMap(n+2);
        } else {
            counterMap = new IntToIntHashMap(n+2);
        }
        int c = 0;
        for (Iterator iter = allAtts.iterator(); iter.hasNext();) {
            AttributeUse attributeUse = (AttributeUse)iter.next();
            int f = attributeUse.getFingerprint();
            counterMap.put(f, c++);
        }
    }



    /**
     * Check the validity of this attribute group as a restriction of another one
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler)
    throws SchemaException {
        boolean ok = true;
        for (Iterator n = getAttributeUses(); n.hasNext();) {
            AttributeUse attributeUse = (AttributeUse)n.next();
            // Prohibited uses in this group add nothing, so they impose no constraint.
            if (attributeUse.isProhibited()) {
                continue;
            }
            int fp = attributeUse.getFingerprint();
            AttributeUse baseAttributeUse = base.getAttributeUse(fp);
            // An attribute missing from the base, or prohibited there, is allowed only if the base
            // wildcard admits its namespace.
            if (baseAttributeUse == null || baseAttributeUse.isProhibited()) {
                AttributeWildcard baseAnyAttribute = base.getAttributeWildcard(compiler);
                if (baseAnyAttribute == null) {
                    compiler.error(
                             "Invalid restriction: attribute " +
                             Err.wrap(attributeUse.getDisplayName(), 2) + " is " +
                             (baseAttributeUse == null ? "not defined" : "prohibited") +
                             " in the base type",
                            this);
                    ok = false;
                } else {
                    Wildcard test = baseAnyAttribute.getWildcard();
                    String uri = compiler.getNamePool().getURI(fp);
                    if (!test.matches(uri)) {
                        compiler.error(
                                 "Invalid restriction: attribute " +
                                 Err.wrap(attributeUse.getDisplayName(), 2) + " is " +
                                 (baseAttributeUse == null ? "not defined" : "prohibited") +
                                 " in the base type",
                                this);
                        ok = false;
                    }
                }
                continue;
            } else {
                if (baseAttributeUse.isRequired() && !attributeUse.isRequired()) {
                    compiler.error(
                            "Invalid restriction: attribute " +
                            Err.wrap(attributeUse.getDisplayName(), 2) +
                            " is optional but the base attribute is required",
                            this);
                    ok = false;
                }
            }

            // check that the type of the new attribute is the same as, or derived from, the old one

            AttributeDecl newAttributeDecl = (AttributeDecl)attributeUse.getTarget();
            SimpleType newType = newAttributeDecl.getSimpleType();
            AttributeDecl oldAttributeDecl = (AttributeDecl)baseAttributeUse.getTarget();
            SimpleType oldType = oldAttributeDecl.getSimpleType();

            // The new type must equal or derive from the base attribute's type. A non-null result
            // is the reason it does not.
            String flaw = UserSimpleType.isTypeDerivationOK(
                    newType, oldType, 0);
            if (flaw != null) {
                compiler.error("Invalid restriction: attribute " +
                        Err.wrap(attributeUse.getDisplayName(), 2) +
                                " is inconsistent with the base type. " + flaw,
                        this);
                ok = false;
            }

            // The fixed value from the base attribute use takes precedence; otherwise the base
            // declaration's fixed value applies. A fixed base forbids a default here and demands
            // an equal fixed value, compared by schema equality.
            Value newFixed = baseAttributeUse.getFixedValue();
            if (newFixed == null) {
                newFixed = oldAttributeDecl.getFixedValue();
            }
            if (newFixed != null) {
                if (attributeUse.getUnderlyingDefaultValue() != null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(attributeUse.getDisplayName(), 2) +
                            " has a default value but the base attribute is fixed",
                            this);
                    ok = false;
                }

                Value oldFixed = attributeUse.getUnderlyingFixedValue();
                if (oldFixed == null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(attributeUse.getDisplayName(), 2) +
                            " must have the same fixed value as the base attribute",
                            this);
                    ok = false;
                } else if (!oldFixed.getSchemaComparable().equals(newFixed.getSchemaComparable())) {
                    compiler.error("Invalid restriction: attribute " +
                                Err.wrap(attributeUse.getDisplayName(), 2) +
                                " has a fixed value different from that of the base attribute",
                                this);
                    ok = false;
                }
            }
        }

        // check that all required attributes in the base are present

        for (Iterator n = base.getAttributeUses(); n.hasNext();) {
            AttributeUse attributeUse = (AttributeUse)n.next();
            if (attributeUse.isRequired()) {
                // A required base attribute must appear in this group under the same fingerprint.
                if (getAttributeUse(attributeUse.getFingerprint()) == null) {
                    compiler.error("Invalid restriction: base type has a required attribute " +
                            Err.wrap(attributeUse.getDisplayName(), 2), this);
                    ok = false;
                }
            }
        }

        // check that the attribute wildcard is a subset of the wildcard in the base

        AttributeWildcard anyAtt = getAttributeWildcard(compiler);
        if (anyAtt != null) {
            AttributeWildcard baseAnyAtt = base.getAttributeWildcard(compiler);
            if (baseAnyAtt == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            }
            // A wildcard listing explicit namespaces must have every one of them allowed by the
            // base. A null iterator means the negated form is used instead, where the namespace
            // excluded by the base must not be matched here.
            Iterator uris = anyAtt.getWildcard().getAllowedNamespaces();
            if (uris != null) {
                while (uris.hasNext()) {
                    String uri = (String)uris.next();
                    if (!baseAnyAtt.getWildcard().matches(uri)) {
                        compiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                                Err.wrap(uri) +
                                ", which the base type does not allow",
                                this);
                        return false;
                    }
                }
            } else {
                String uri = baseAnyAtt.getWildcard().getDisallowedNamespace();
                if (uri != null && anyAtt.getWildcard().matches(uri)) {
                    // The empty namespace is replaced in the error text only.
                    if (uri.length() == 0) {
                        uri = "##any";
                    }
                    compiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                            Err.wrap(uri) +
                            ", which the base type does not allow",
                            this);
                    return false;
                }
            }
            // processContents must be at least as strict as the base.
            if (!Wildcard.isNotStronger(baseAnyAtt.getWildcard().getProcessContents(),
                            anyAtt.getWildcard().getProcessContents())) {
                compiler.error(
                        "Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type",
                        this);
                return false;
            }

        }

        return ok;

    }

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        return this == other ||
                (getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId()));
    }

    /**
     * Get the fingerprint (symbolic name) of the attribute group in the name pool
     */

    public int getFingerprint() {
        return nameCode & 0xfffff;
    }

    /**
     * Set the name code of the attribute group in the name pool
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get a map from attribute names to the corresponding AttributeUse objects
     */

    public IntHashMap getDeclaredAttributes() {
        if (declaredAttributes == null) {
            IntHashMap map = new IntHashMap(10);

            for (Iterator iter = getAttributeUses(); iter.hasNext();) {
                AttributeUse au = (AttributeUse)iter.next();
                map.put(au.getFingerprint(), au);
            }
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Find the use of an attribute in this attribute group, given its name
     * @param fingerprint The fingerprint of the attribute name to be found
     * @return The attribute use for the attribute with this name, if found, otherwise null
     */

    public final AttributeUse getAttributeUse(int fingerprint) {
        Iterator au = getAttributeUses();
        while (au.hasNext()) {
            AttributeUse use = (AttributeUse)au.next();
            if (use.getFingerprint() == fingerprint) {
                return use;
            }
        }
        return null;

    }

    /**
     * Output diagnostic representation of the attribute group definition
     *
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        String id = out.getId(this, true);
        out.startElement("attributeGroup");
        out.emitAttribute("id", id);
        out.emitAttribute("name", getName());
        // The targetNamespace attribute is written only when the group is in a non-empty
        // namespace.
        if (getTargetNamespace()!=null && getTargetNamespace().length()>0) {
            out.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializeContents(out);
        out.endElement();
    }

    /**
     * Serialize the contents of the attribute group
     * @param out
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     */

    public void serializeContents(SchemaModelSerializer out) throws XPathException {
        Iterator iter = getAttributeUses();
        while (iter.hasNext()) {
            ((AttributeUse)iter.next()).serialize(out);
        }
        // Passing null means reference resolution falls back to the configuration's super schema.
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(out);
        }
    }

    /**
     * Elaboration only needs the counter map; the other checks belong to validate.
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        buildCounterMap();
    }
}
