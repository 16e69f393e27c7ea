package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.om.InscopeNamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.SchemaComponent;

public abstract class UserSimpleType
    extends UserDefinedType
    implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Set of local facet definitions applicable to this simple type.
     */

    private List facetList = new ArrayList(10);
    /**
     * Built on the first call to getExtendedFacetList and returned unchanged by every later call.
     */
    private List extendedFacetList;     // set of facets including inherited

    /**
     * Determine whether this is a simple type
     * @return true for a simple type; false for a complex type
     */

    public final boolean isSimpleType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the set of facet definitions applicable to this simple type,
     * including those inherited from the base type
     * @return a list of objects of type Facet
     */

    public List getExtendedFacetList() {
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            extendedFacetList = new ArrayList(10);
            Set names = new HashSet();
            for (int i=0; i<facetList.size(); i++) {
                Facet facet = (Facet)facetList.get(i);
                // Local facets go first, so getFacet returns a local facet over an inherited one
                // of the same name.
                extendedFacetList.add(facet);
                names.add(facet.getName());
            }
            // Recursion builds and caches the base's extended list first.
            List baseFacetList = ((UserSimpleType)baseType).getExtendedFacetList();
            for (int i=0; i<baseFacetList.size(); i++) {
                String name = ((Facet)baseFacetList.get(i)).getName();
                // Pattern and assert facets are inherited even when this type declares its own,
                // because a value must satisfy those at every level of derivation. Any other base
                // facet is dropped when a local facet of the same name exists.
                if (name.equals("pattern")  || name.equals("assert") || !names.contains(name) ) {
                    extendedFacetList.add(baseFacetList.get(i));
                    names.add(name);
                }
            }
        } else {
            // Here the extended list is the same object as facetList, so later changes to
            // facetList show through it.
            extendedFacetList = facetList;
        }
        return extendedFacetList;
    }

    /**
     * Add a local facet definition to this simple type
     * @param c The facet to be added
     */

    public void addFacet(Facet c) {
        facetList.add(c);
    }

    /**
     * Merge all enumeration facets into one, and all mergeable pattern facets into one.
     * @param compiler The schema compiler
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        boolean foundEnumeration = false;
        EnumerationFacetSet enums = new EnumerationFacetSet();
        PatternFacet pf = null;
        // The last pattern facet in list order becomes the survivor. Each earlier mergeable
        // pattern is added to it as a branch and then removed.
        for (int i=facetList.size()-1; i >= 0; i--) {
            // note, must scan in reverse order because the code may delete list entries
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet f = (EnumerationFacet)facetList.get(i);
                // perform checks
                Value enumValue;
                SchemaType base = getBaseType();
                if (base instanceof SimpleType) {
                    try {
                        enumValue = f.getTypedValue((SimpleType)base, getConfiguration());
                    } catch (SchemaException e) {
                        compiler.error("Enumeration value does not match base type. " + e.getMessage(), this);
                        // Failure stops the scan at once; the remaining facets and the base type
                        // are not merged.
                        setValidationStatus(SchemaComponent.INVALID);
                        return;
                    }
                } else  {
                    // can't validate at this stage
                    enumValue = new StringValue(f.getValue());
                }
                // check that it's in the value space for all facets defined so far
                if (enumValue instanceof AtomicValue) {
                    // This tests against every facet still in the local list, including ones the
                    // reverse scan has not reached. A mismatch is only a warning.
                    for (int j=0; j<facetList.size(); j++) {
                        Facet otherFacet = (Facet)facetList.get(j);
                        if ( !(otherFacet instanceof EnumerationFacet ||
                                 otherFacet instanceof EnumerationFacetSet ||
                                 otherFacet instanceof WhitespaceFacet ||
                                 otherFacet.testAtomicValue((AtomicValue)enumValue))) {
                            compiler.warning("Enumeration value is not a valid instance of the type: it contravenes the " +
                                             otherFacet.getName() + " facet", this);
                        }
                    }
                }
                // Both the typed value and the original lexical string are kept in the merged set.
                enums.addEnumerationValue(enumValue, f.getValue());
                facetList.remove(i);
                foundEnumeration = true;
            } else if (facetList.get(i) instanceof PatternFacet && !((PatternFacet)facetList.get(i)).isDoNotMerge()) {
                if (pf == null) {
                    pf = (PatternFacet)facetList.get(i);
                } else {
                    pf.addBranch(((PatternFacet)facetList.get(i)).getValue());
                    facetList.remove(i);
                }
            }
        }
        if (foundEnumeration) {
            // All enumeration facets become one EnumerationFacetSet appended at the end of the
            // local list.
            facetList.add(enums);
        }

        // The base type is merged after this type's own facets.
        SchemaType base = getBaseType();
        if (base instanceof UserSimpleType) {
            ((UserSimpleType)base).mergeEnumerationFacets(compiler);
        }

    }

    /**
     * Get the facet with a given name
     * @param name The name of the facet required
     * @return The facet with a given name or null if the name is not present in the type
     */

    public Facet getFacet(String name) {
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();
            // The first match wins, so a local facet shadows an inherited one.
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public void setFacetList(List list) {
        // The given list is used directly, not copied.
        facetList = list;
    }

    /**
     * Convert all locally defined value range facet values to the required type. For example,
     * if the base type is xs:integer and the facet value is "45", convert it to an xs:integer.
     */

    public void convertFacetValues() throws SchemaException {
        for (Iterator iter = facetList.iterator(); iter.hasNext();) {
            Facet f = (Facet)iter.next();
            if (f instanceof ValueRangeFacet) {
                ((ValueRangeFacet)f).convertToTargetType(this, getConfiguration());
            }
        }
    }

    /**
     * Get an iterator to enumerate all the facets relevant to this simple type, that is,
     * all the constraining facets declared on this type or a base type.
     *
     * @return an iterator the items in the list are of type {@link Facet}
     */

    public Iterator getFacets() {
        return getExtendedFacetList().iterator();
    }

    /**
     * Get the whitespace normalization required for this type
     * @param th the type hierarchy cache
     * @return one of PRESERVE, COLLAPSE, REPLACE
     */

    public int getWhitespaceAction(TypeHierarchy th) {
        // -1 means no whiteSpace facet gave an action, so the defaults below apply.
        int value = -1;
        Facet whiteSpace = getFacet("whiteSpace");
        if (whiteSpace != null) {
            value = whiteSpace.getWhitespaceAction();
        }
        if (value == -1) {
            // 513 is the fingerprint of xs:string
            if (this instanceof UserAtomicType &&
                ((UserAtomicType)this).getPrimitiveType() == StandardNames.XS_STRING) {
                // A null hierarchy falls back to the configuration's own.
                if (th == null) {
                    th = getConfiguration().getTypeHierarchy();
                }
                // Token is tested before normalizedString because token derives from
                // normalizedString. In the other order, every token subtype would get REPLACE
                // instead of COLLAPSE.
                if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.TOKEN)) {
                    return Whitespace.COLLAPSE;
                } else if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    return Whitespace.REPLACE;
                } else {
                    return Whitespace.PRESERVE;
                }
            } else if (isUnionType()) {
                return Whitespace.PRESERVE;
            }
            // Every other type without a whiteSpace facet collapses.
            return Whitespace.COLLAPSE;
        }
        return value;
    }

    /**
     * Apply whitespace normalization to a string according to the rules defined by this type
     * in the case of a simple content type
     *
     * @param value the value to be normalized
     * @return the normalized string
     */

    public CharSequence applyWhitespaceNormalization(CharSequence value) {
        // Always uses the configuration's type hierarchy.
        return Whitespace.applyWhitespaceNormalization(getWhitespaceAction(getConfiguration().getTypeHierarchy()), value);
    }

    /**
     * Get the nearest built-in type in the chain of base types of this type.
     * @return the first type (starting from this one) whose fingerprint is not above 1023,
     * or null if there is none
     */

    public SchemaType getBuiltInBaseType() {
        SchemaType type = this;
        // Walks up the base chain from this type. Returns null if the chain ends before a
        // fingerprint of 1023 or less is reached.
        while (type != null && type.getFingerprint() > 1023) {
            type = type.getBaseType();
        }
        return type;
    }

    /**
     * Check that type derivation is allowed. If not, throws a SchemaException.
     * @param base the base type in the derivation
     * @param derivationCode the kind of derivation (restriction, list, extension, etc)
     * @throws SchemaException if derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType base, int derivationCode)
            throws SchemaException {
        String msg = isTypeDerivationOK(this, base, derivationCode);
        if (msg != null) {
            throw new SchemaException(msg);
        }
    }

    /**
     * Validate this type definition, validating a user-defined base type first.
     * A missing base type is set to xs:anySimpleType.
     *
     * @param compiler the schema compiler, used to report errors
     * @return false if the base type is not a simple type, otherwise true
     * @throws UnresolvedReferenceException in the case of a forward reference to a type
     *                                      that cannot be resolved
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Status 2 is set on entry, 3 on success and 4 on error. Re-entering while 2 returns at
        // once, so a cycle in the base chain cannot recurse forever. A type already marked 4
        // returns false; its error was reported when 4 was set.
        switch (getValidationStatus()) {
        case SchemaComponent.VALIDATING:
        case SchemaComponent.VALIDATED:
            return true;
        case SchemaComponent.INVALID:
            return false;
        default:
            setValidationStatus(SchemaComponent.VALIDATING);

            // Types with fingerprints below 1023 are marked valid without checking a base.
            if (getFingerprint() < 1023) {
                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
            	if (getBaseType() == null) {
            		// 573 is the fingerprint of xs:anySimpleType
            		TypeReference refType = new TypeReference(573, getConfiguration(), this);
            		refType.setTarget(AnySimpleType.getInstance());
            		this.setBaseTypeReference(refType);
            	} else if (getBaseType() instanceof UserSimpleType) {
                    ((UserSimpleType)getBaseType()).validate(compiler);
                } else if (!getBaseType().isSimpleType()) {
                    compiler.error("The base type of the simple type " + getDescription() + " is not a simple type", this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }

                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            }
        }
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
            throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    /**
     * Get the typed value of a node that is annotated with this schema type.
     * @param node The node whose typed value is required
     *
     * @return the typed value.
     * @throws XPathException if the string value of the node does not match the type
     */

    public final SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        try {
            return getTypedValue(
                    node.getStringValueCS(),
                    isNamespaceSensitive() ? new InscopeNamespaceResolver(node) : null,
                    getConfiguration().getNameChecker());
        } catch (ValidationException err) {
            // The node already carries this type's annotation, so a value that fails here is
            // reported as an internal error, not a validation error.
            throw new XPathException(
                    "Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    /**
     * Get the typed value of a node that is annotated with this schema type.
     * @param node The node whose typed value is required
     *
     * @return The typed value, as a SequenceExtent built from the atomic values.
     * @throws XPathException if the string value of the node does not match the type
     */

    public Value atomize(NodeInfo node) throws XPathException {
        return (Value)SequenceExtent.makeSequenceExtent(getTypedValue(node));
    }

    /**
     * Check whether derivation of one simple type from another is allowed.
     * @param derived: The newly create type (the one that we are checking)
     * @param base: The type from which the parent type is derived
     * @param derivationCode: the set of disallowed derivation methods
     * @return the diagnostics if the type derivation is not allowed, null if it is allowed
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int derivationCode) {
        if (derived.isExternalType()) {
            return "External types cannot be used in schema validation";
        }

        // Identity is checked before the disallowed-derivation bits, so a type always counts as
        // derived from itself.
        if (derived==base) {
            return null;
        }

        // Check that the method of derivation is allowable
        if ((derivationCode & 1) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }

        SchemaType theBase = derived.getBaseType();

        // check that the base type is not final w.r.t. the desired derivation method
        if (theBase!=null && !theBase.allowsDerivation(1)) {
            return "Simple type derivation is not OK: the base type of type " + derived.getDescription() +
                " does not allow derivation by restriction";
        }

        // A match by identity or by fingerprint both count as the immediate base.
        if (theBase == base || theBase.getFingerprint()==base.getFingerprint()) {
            // base is immediate base of derived
            return null;
        }

        String msg = null;

        // The check walks up the base chain recursively and stops at anyType. A complex base is
        // checked with the complex type rules.
        if (theBase != AnyType.getInstance() ) {
            if (!(theBase instanceof SimpleType)) {
                try {
                    UserComplexType.checkTypeDerivation((ComplexType)theBase, base, derivationCode);
                    return null;
                } catch (SchemaException e) {
                    msg = e.getMessage();
                }
            } else {
                msg = isTypeDerivationOK((SimpleType)theBase, base, derivationCode);
                if (msg==null) {
                    return null;
                }
            }
        }

        // Types list and union may be derived by restriction from anySimpleType
        if ((derived.isListType() || derived.isUnionType()) && base==AnySimpleType.getInstance()) {
            return null;
        }

        // A type is also accepted if it is validly derived from a member type of a union
        // that has no facets.
        if (base.isSimpleType() && ((SimpleType)base).isUnionType() && !((UserUnionType)base).getFacets().hasNext()) {
            for (Iterator i = ((UserUnionType)base).iterateMemberTypeReferences(); i.hasNext();) {
                SimpleType mtt = (SimpleType)((TypeReference)i.next()).getTarget();
                if (isTypeDerivationOK(derived, mtt, derivationCode) == null) {
                    return null;
                }
            }
        }

        // Construct an expanded diagnostic. If the message already includes an
        // expanded diagnostic, don't expand it further.
        return "Type " + derived.getDescription() +
        " is not validly derived from type " + base.getDescription() +
        (msg != null  && msg.indexOf(" is not validly derived from type ") < 0 ? (". " + msg) : "");
    }

    /**
     * Get the facets defined on this type only (excluding inherited facets)
     * @return a List containing the facets defined locally
     */

    public List getLocalFacetList() {
        // Returns the live list; changes made through it alter this type.
        return this.facetList;
    }

    /**
     * Check a value that is known to match the lexical space of the type against the
     * facets defined on this type
     * @param av the value to be checked
     * @param normalizedValue if the caller has already applied whitespace normalization (via the
     * applyWhitespaceNormalization method), then the normalized value is supplied. If not, this
     * argument must be null.
     * @param facets the facets to be checked
     * @return null if the value is valid,
     *         or a ValidationFailure completely populated with details of the error
     *         if the value is not valid
     */

    public ValidationFailure checkAgainstFacets(AtomicValue av, CharSequence normalizedValue, Iterator facets) {
        // The string form used for pattern tests is built at most once and shared by every pattern
        // facet in the iterator.
        StringValue sv = null;
        while (facets.hasNext()) {
            Facet f = (Facet)facets.next();
            if (f.getName().equals("pattern")) {
                if (sv == null) {
                    if (normalizedValue == null) {
                        sv = StringValue.makeStringValue(av.getStringValueCS());
                    } else {
                        // A supplied normalized value is normalized again with this type's
                        // whitespace action. A StringValue argument is updated in place to the
                        // result.
                        sv = StringValue.makeStringValue(applyWhitespaceNormalization(normalizedValue));
                        if (av instanceof StringValue) {
                            ((StringValue)av).setStringValueCS(sv.getStringValueCS());
                        }
                    }
                }

                if (!f.testAtomicValue(sv)) {
                    ValidationFailure err =
                            new ValidationFailure("Value " + Err.wrap(sv.getStringValue(), Err.VALUE) +
                                    " contravenes the pattern facet " +
                                    (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                                    "of the type " + getDescription());
                    // Pattern failures cite cvc-pattern-valid; other facet failures cite
                    // cvc-simple-type.
                    err.setConstraintReference(1, "cvc-pattern-valid", "1");
                    err.setErrorCode("FORG0001");
                    return err;
                }
            } else {
                if (!f.testAtomicValue(av)) {
                    ValidationFailure err =
                            new ValidationFailure("Value " + Err.wrap(displayValue(av), Err.VALUE) +
                                    " contravenes the " + f.getName() + " facet " +
                                    (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                                    "of the type " + getDescription());
                    err.setConstraintReference(1, "cvc-simple-type", "1");
                    err.setErrorCode("FORG0001");
                    return err;
                }
            }
        }


        return null;
    }

    private static String displayValue(AtomicValue av) {
        String s = av.getStringValue();
        // For example, a 45-character value is shown as its first 30 characters plus "...", 33
        // characters in all.
        if (s.length() > 30) {
            s = s.substring(0, 30) + "...";
        }
        return s;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Only status 0 is elaborated, so repeated calls do nothing once the status has moved on.
        if (getValidationStatus() == SchemaComponent.UNVALIDATED) {
            // The base type is elaborated first, so its facets are converted and merged before
            // this type's are.
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent)getBaseType()).elaborate(compiler);
            }
            // Range facet values are converted before merging, so the enumeration checks in
            // mergeEnumerationFacets test against typed range values.
            convertFacetValues();
            mergeEnumerationFacets(compiler);
            setValidationStatus(SchemaComponent.VALIDATED);
        }
    }

    /**
     * Serialize the ComponentModel for this component.
     * @param serializer the serializer doing the work.
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            // targetNamespace is omitted when it is null or empty.
            if (getTargetNamespace()!= null && !getTargetNamespace().equals("")) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        if (finalProhibitions!=0) {
            String f = "";
            // 1 = restriction, 8 = list, 4 = union
            if ((finalProhibitions&1)!=0) {
                f += (f.length() == 0 ? "" : " ") + "restriction";
            }
            if ((finalProhibitions&8)!=0) {
                f += (f.length() == 0 ? "" : " ") + "list";
            }
            if ((finalProhibitions&4)!=0) {
                f += (f.length() == 0 ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", f);
        }
        serializeVariety(serializer);
        // Local facets come before inherited ones in the extended list, so only this type's
        // EnumerationFacetSet is written. A set inherited from a base type is skipped.
        boolean outputEnumFacets = false;
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();
            if (f instanceof EnumerationFacetSet) {
                if (outputEnumFacets) {
                    // already written it
                    continue;
                } else {
                    outputEnumFacets = true;
                }
            }
            f.serializeFacet(serializer);
        }
        serializer.endElement();
    }

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

}
