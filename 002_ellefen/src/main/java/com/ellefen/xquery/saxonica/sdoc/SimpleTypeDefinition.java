/*
 * Holds a simple type definition read from a schema document while the schema is being compiled.
 * Setters collect its base, list item and union member references, and fixup turns them into a
 * compiled UserListType, UserUnionType or UserAtomicType. fixup resolves each reference and fixes
 * up referenced definitions before this one, then calls makeSimpleTypeObject. That method picks
 * the variety from the derivation method and the base type, and checks which facets are allowed.
 * The inherited fixup and validation statuses are shared state: a definition already in progress
 * or finished is not processed again, and a failure sticks as status 4. Once compiled, validation
 * and typed-value calls are passed to the compiled type; before that, several run-time methods
 * throw UnsupportedOperationException.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.ListType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxonica.schema.Facet;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserAtomicType;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.UserListType;
import com.ellefen.xquery.saxonica.schema.UserSchemaComponent;
import com.ellefen.xquery.saxonica.schema.UserSimpleType;
import com.ellefen.xquery.saxonica.schema.UserUnionType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * Defines a simple type as written in a schema document.
 */

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {

    // Fixup status codes used here: 0 = not yet fixed up, 2 = fixup in progress,
    // 3 = fixed up, 4 = invalid.
    // Derivation methods: 1 = restriction, 4 = union, 8 = list.

    private boolean isSimpleContent = false;
    /**
     * Reference to the item type; makeSimpleTypeObject reads its target when the derivation method
     * is list, so it must be set and resolved for a list definition.
     */
    private TypeReference itemTypeReference = null;
    /**
     * TypeReference entries for union members, in the order they were added; stays null until the
     * first addMemberType call.
     */
    private List members = null;
    /**
     * The compiled type built by makeSimpleTypeObject; null until fixup succeeds, and every
     * delegating method below checks it before use.
     */
    private UserSimpleType simpleType = null;

    /**
     * Constructor. Note that a SimpleTypeDefinition is normally only used during schema
     * loading; it is converted to a compiled list, union or atomic type during fixup.
     */

    public SimpleTypeDefinition(SchemaAwareConfiguration config) {
        // Only the configuration is stored here; all references and facets arrive later through
        // setters and inherited methods.
        setConfiguration(config);
    }

    /**
     * Read by fixup and by the list branch of makeSimpleTypeObject.
     */
    public void setItemTypeReference(TypeReference itemType) {
        this.itemTypeReference = itemType;
    }

    /**
     * When true, a complex base type is accepted by fixup, provided that base has simple content
     * itself.
     */
    public void setIsSimpleContent(boolean simpleContent) {
        this.isSimpleContent = simpleContent;
    }

    /**
     * The list is created lazily with room for five entries, so members stays null for definitions
     * that never add one.
     */
    public void addMemberType(TypeReference member) {
        if (members==null) {
            members = new ArrayList(5);
        }
        members.add(member);
    }

    /**
     * Returns null before a successful fixup; fixup reads this from referenced definitions to
     * retarget its own references at their compiled types.
     */
    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * Always throws, even after fixup; callers must use the compiled type from getSimpleType
     * instead.
     */
    public AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException("Type is not compiled");
    }

    /**
     * Fix up the internal references to components within this simpleType.
     * @return true if the simpleType has a valid base type
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Any status other than 0 returns at once, false after an earlier failure. So a re-entrant
        // call made while this type is still being fixed up (status 2) does not recurse again.
        if (getFixupStatus() != 0) {
            // For example, a re-entrant call during status 2 returns true, and a call after a
            // failure (status 4) returns false without reporting the error again.
            return getFixupStatus() != 4;
        }

        // Marking the type as in progress before following any reference is what stops a cycle of
        // definitions from recursing forever.
        setFixupStatus(2);

        // When no base was written, a reference whose target is already the AnySimpleType instance
        // is installed, so getBaseTypeReference is non-null from here on.
        if (getBaseTypeReference()==null) {
            // default base type is xs:anySimpleType
            TypeReference ref = new TypeReference(573, null, this);
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        }
        TypeReference baseTypeRef = getBaseTypeReference();
        if (baseTypeRef != null && !baseTypeRef.isResolved()) {
            // A null result means the base name could not be resolved; this definition is then
            // marked invalid.
            SchemaType baseType = (SchemaType)PreparedSchema.validateReference(baseTypeRef, compiler);
            if (baseType == null) {
                setFixupStatus(4);
                return false;
            }
            if (baseType instanceof UserSchemaComponent) {
                // The base is fixed up before this type so that its compiled form is available to
                // the checks and to makeSimpleTypeObject.
                if (!((UserSchemaComponent)baseType).fixup(compiler)) {
                    // error message already output
                    setFixupStatus(4);
                    return false;
                }
                if (baseType instanceof SimpleTypeDefinition) {
                    // The reference is retargeted from the definition to its compiled type only
                    // when one exists, so later casts to SimpleType see the compiled object.
                    UserSimpleType sType = ((SimpleTypeDefinition)baseType).getSimpleType();
                    if (sType != null) {
                        baseTypeRef.setTarget(sType);
                    }
                } else if (baseType.isComplexType()) {
                    // only allowed if this simple type is the base type of a complex type
                    // with simpleContent
                    if (!isSimpleContent) {
                        // Reached for a complex base when this definition is not the content type
                        // of a complex type with simple content.
                        compiler.error("A simple type cannot have a complex type " +
                                Err.wrap(baseType.getDescription()) +
                                " as its base type", this);
                        setFixupStatus(4);
                        return false;
                    }
                    // Even when a complex base is allowed, its own content must be simple.
                    if (!((ComplexType)baseType).isSimpleContent()) {
                        compiler.error("A complex type with simple content " +
                                Err.wrap(baseType.getDescription()) +
                                " cannot have a type with complex content as its base type", this);
                        setFixupStatus(4);
                        return false;
                    }
                    // a user-defined complex type with simple content gives us the
                    // pointer to the simple base type
                    if (baseType instanceof UserComplexType) {
                        // The simple content type of a user complex base becomes this type's base
                        // reference; it is validated here and must resolve, or the definition
                        // fails.
                        TypeReference ref2 = ((UserComplexType)baseType).getSimpleContentTypeReference();
                        if (ref2 != null) {
                            PreparedSchema.validateReference(ref2, compiler);
                            if (!ref2.isResolved()) {
                            	setFixupStatus(4);
                            	return false;
                            }
                        }
                        setBaseTypeReference(ref2);
                    }
                } else {
                    // Reached for a user component base that is neither a SimpleTypeDefinition nor
                    // a complex type; a simple-content restriction of such a base is rejected.
                    if (isSimpleContent && getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        compiler.error("A complex type with simple content " +
                            Err.wrap(baseType.getDescription()) +
                            " cannot be derived by restriction from a simple type", this);
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
        }

        if (itemTypeReference != null) {
            // The item type goes through the same steps as the base: resolve it, fix it up if it
            // is a user component, then retarget the reference at the compiled type.
            SchemaType itemType = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
            if (itemType == null) {
                setFixupStatus(4);
                return false;
            }
            if (itemType instanceof UserSchemaComponent) {
                if (!((UserSchemaComponent)itemType).fixup(compiler)) {
                    // error message already output
                    setFixupStatus(4);
                    return false;
                }
                if (itemType instanceof SimpleTypeDefinition) {
                    UserSimpleType t = ((SimpleTypeDefinition)itemType).getSimpleType();
                    if (t != null) {
                        itemTypeReference.setTarget(t);
                    }
                } else if (itemType.isComplexType()) {
                    compiler.error("A list type cannot have a complex type " +
                            Err.wrap(itemType.getDescription()) + " as its item type", this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }

        if (members != null) {
            // Members are checked in order and the first failure stops the loop; only
            // SimpleTypeDefinition members are fixed up recursively here.
            for (int m=0; m<members.size(); m++) {
            	Object obj = members.get(m);
                TypeReference ref = (TypeReference)obj;
                SchemaType member = (SchemaType)PreparedSchema.validateReference(ref, compiler);
                if (member == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (member instanceof SimpleTypeDefinition) {
                    if (!((SimpleTypeDefinition)member).fixup(compiler)) {
                        // error message already output
                        setFixupStatus(4);
                        return false;
                    }
                    UserSimpleType t = ((SimpleTypeDefinition)member).getSimpleType();
                    if (t != null) {
                        ref.setTarget(t);
                    }
                } else if (member.isComplexType()) {
                    // Any complex member type makes the whole union invalid.
                    compiler.error("A member of a union type cannot be a complex type " +
                            member.getDescription(), this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }

        // check whether the definition is a restriction or extension of a cycle
        // of definitions

        Stack list = new Stack();

        // Cycle detection starts with a fresh empty stack on every fixup.
        lookForCycles(list, compiler);

        // On failure the validation status is also set to INVALID, which lets validateContent
        // return a ValidationFailure instead of throwing.
        if (makeSimpleTypeObject(compiler)) {
            setFixupStatus(3);
            return true;
        } else {
            setFixupStatus(4);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

    }

    /**
     * Create the compiled simpleType object for this definition
     */
    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {
        // The list branch checks facets first, then requires an item type that allows derivation
        // by list and is not itself a list type; for example, an item type that is a list of
        // integers fails with "is itself a list type".
        if (getDerivationMethod() == SchemaType.DERIVATION_LIST) {
            if (!checkFacetsForListType(compiler)) {
                setFixupStatus(4);
                return false;
            }
            // The cast relies on fixup having resolved itemTypeReference.
            SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(8)) {
                compiler.error("The item type of the list type " + getDescription() +
                                " disallows derivation by list", this);
                setFixupStatus(4);
                return false;
            }
            if (itemType instanceof ListType) {
                compiler.error("The item type of the list type " + getDescription() +
                                " is itself a list type", this);
                setFixupStatus(4);
                return false;
            }
            // Each compiled variety receives the same name, facets, final prohibitions, location
            // and containing declaration from this definition; convertFacetValues is called only
            // after setFacetList.
            UserListType ust = new UserListType(getConfiguration());
            ust.setBaseTypeReference(getBaseTypeReference());
            ust.setItemTypeReference(itemTypeReference);
            ust.setDerivationMethod(getDerivationMethod());
            ust.setNameCode(getNameCode());
            ust.setFacetList(getLocalFacetList());
            ust.convertFacetValues();
            ust.setFinalProhibitions(finalProhibitions);
            ust.setSystemId(getSystemId());
            ust.setLineNumber(getLineNumber());
            ust.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            ust.setExtendedTypes(extendedTypes);
            simpleType = ust;

        } else if (getDerivationMethod() == SchemaType.DERIVATION_UNION) {
            // An empty member list is reported as an error, just like a missing one.
            if (members == null || members.isEmpty()) {
                compiler.error("The union type " + getDescription() +
                                " has no members", this);
                setFixupStatus(4);
                return false;
            }
            // check that no member type disallows union
            for (int m=0; m<members.size(); m++) {
                // Members whose reference has no target yet are skipped by the derivation check.
                SimpleType member = (SimpleType)((TypeReference)members.get(m)).getTarget();
                if (member != null) {
                    if (!member.allowsDerivation(4)) {
                        compiler.error("The member type " + member.getDescription() + " of the type " +
                                getDescription() + " disallows derivation by union", this);
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
            if (!checkFacetsForUnionType(compiler)) {
                // The status is not set here; fixup sets status 4 and INVALID when this method
                // returns false.
                return false;
            }
            UserUnionType ust = new UserUnionType(getConfiguration());
            ust.setBaseTypeReference(getBaseTypeReference());
            ust.setMemberTypeReferences(members);
            ust.setDerivationMethod(getDerivationMethod());
            ust.setNameCode(getNameCode());
            ust.setFacetList(getLocalFacetList());
            ust.convertFacetValues();
            ust.setFinalProhibitions(finalProhibitions);
            ust.setSystemId(getSystemId());
            ust.setLineNumber(getLineNumber());
            ust.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            ust.setExtendedTypes(extendedTypes);
            simpleType = ust;

        } else {
            // Any derivation method other than list or union is handled as restriction, and the
            // base must allow derivation by restriction.
            SchemaType baseType = getBaseType();
            if (baseType != null && !baseType.allowsDerivation(1)) {
                compiler.error("The base type of the type " + getDescription() +
                                " disallows derivation by restriction", this);
                setFixupStatus(4);
                return false;
            }
            // A base that is still a definition is replaced by its compiled type, so the
            // instanceof tests below see a ListType or UserUnionType.
            if (baseType instanceof SimpleTypeDefinition && (((SimpleTypeDefinition)baseType).simpleType != null)) {
                baseType = ((SimpleTypeDefinition)baseType).simpleType;
            }

            // only types in the XML Schema namespace may restrict xs:anySimpleType or xs:anyAtomicType
            if (baseType != null &&
                    baseType.getFingerprint() == StandardNames.XS_ANY_SIMPLE_TYPE &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                // Only a type whose own name is in the XML Schema namespace may restrict
                // xs:anySimpleType directly; the same rule applies to xs:anyAtomicType below.
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(4);
                return false;
            }
            if (baseType != null &&
                    baseType.getFingerprint() == StandardNames.XS_ANY_ATOMIC_TYPE &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                setFixupStatus(4);
                return false;
            }
            if (baseType instanceof SimpleType) {
                try {
                    // Both exception types are reported through compiler.error, and either one
                    // makes the definition invalid.
                    checkFacetsForRestrictedType((SimpleType)baseType);
                } catch (SchemaException err1) {
                    compiler.error(err1.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                } catch (ValidationException err2) {
                    compiler.error(err2.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                }
                // Restricting a list type yields a list type: the item reference is reused from a
                // user list base, or built from the fingerprint of a built-in list's item type.
                if (baseType instanceof ListType) {
                    if (!checkFacetsForListType(compiler)) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserListType ust = new UserListType(getConfiguration());
                    ust.setBaseTypeReference(getBaseTypeReference());
                    if (baseType instanceof UserListType) {
                        ust.setItemTypeReference(((UserListType)baseType).getItemTypeReference());
                    } else {
                        ust.setItemTypeReference(new TypeReference(((ListType)baseType).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }
                    ust.setDerivationMethod(getDerivationMethod());
                    ust.setNameCode(getNameCode());
                    ust.setFacetList(getLocalFacetList());
                    ust.convertFacetValues();
                    ust.setFinalProhibitions(finalProhibitions);
                    ust.setSystemId(getSystemId());
                    ust.setLineNumber(getLineNumber());
                    ust.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    ust.setExtendedTypes(extendedTypes);
                    simpleType = ust;
                } else if (baseType instanceof UserUnionType) {
                    if (!checkFacetsForUnionType(compiler)) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserUnionType ust = new UserUnionType(getConfiguration());
                    ust.setBaseTypeReference(getBaseTypeReference());
                    ust.setMemberTypeReferences(((UserUnionType)baseType).getMemberTypeReferences());
                    ust.setDerivationMethod(getDerivationMethod());
                    ust.setNameCode(getNameCode());
                    ust.setFacetList(getLocalFacetList());
                    ust.convertFacetValues();
                    ust.setFinalProhibitions(finalProhibitions);
                    ust.setSystemId(getSystemId());
                    ust.setLineNumber(getLineNumber());
                    ust.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    ust.setExtendedTypes(extendedTypes);
                    simpleType = ust;
                }
            }
            // Reached when neither branch above assigned simpleType, so a base that is neither a
            // ListType nor a UserUnionType yields an atomic type.
            if (simpleType == null) {
                UserAtomicType ust = new UserAtomicType(getConfiguration());
                ust.setBaseTypeReference(getBaseTypeReference());
                ust.setDerivationMethod(getDerivationMethod());
                ust.setNameCode(getNameCode());
                ust.setFacetList(getLocalFacetList());
                ust.convertFacetValues();
                ust.setFinalProhibitions(finalProhibitions);
                ust.setSystemId(getSystemId());
                ust.setLineNumber(getLineNumber());
                ust.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                ust.setExtendedTypes(extendedTypes);
                simpleType = ust;
            }
        }
        // Enumeration facets are merged for every variety before the compiled type's validation
        // status is checked.
        simpleType.mergeEnumerationFacets(compiler);
        simpleType.getExtendedFacetList();

        if (simpleType.getValidationStatus() == SchemaComponent.INVALID) {
            setFixupStatus(4);
            return false;
        } else {
            setFixupStatus(3);
            // Types without a name are registered with the configuration's super schema as
            // anonymous types.
            if (getName() == null) {
                getConfiguration().getSuperSchema().addAnonymousType(simpleType);
            }
            return true;
        }
    }


    /**
     * Check that none of the prohibited facets for a list type are present in the facet list
     * @param compiler the schema compiler, used to report errors
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        // Only the six listed facets are rejected; for example, a length or pattern facet passes,
        // while minInclusive fails with one error, and the scan stops there.
        List facets = getLocalFacetList();
        for (int f=0; f<facets.size(); f++) {
            Facet facet = (Facet)facets.get(f);
            String str = facet.getName();
            if (str.equals("maxExclusive") ||
                    str.equals("maxInclusive") ||
                    str.equals("minExclusive") ||
                    str.equals("minInclusive") ||
                    str.equals("totalDigits") ||
                    str.equals("fractionDigits")) {
                compiler.error("The " + str + " facet is not allowed on the list type "  + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that only the facets permitted for a union type are present in the facet list
     * @param compiler the schema compiler, used to report errors
     */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        // Only pattern, enumeration and assert pass; for example, a length facet produces "The
        // length facet is not allowed on the union type" and stops the scan.
        List facets = getLocalFacetList();
        for (int f=0; f<facets.size(); f++) {
            Facet facet = (Facet)facets.get(f);
            String str = facet.getName();
            if (!(str.equals("pattern") ||
                    str.equals("enumeration") ||
                    str.equals("assert"))) {
                compiler.error("The " + str + " facet is not allowed on the union type "  + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that the facets present on a restriction follow the rules
     * @param baseType   the base type
     */

    private void checkFacetsForRestrictedType(SimpleType baseType) throws SchemaException, ValidationException {
        // Each facet checks itself against the base; the first failure throws out of the loop and
        // is caught in makeSimpleTypeObject.
        List facets = getLocalFacetList();
        for (int f=0; f<facets.size(); f++) {
            Facet facet = (Facet)facets.get(f);
            facet.checkFacetRestriction(this, baseType);
        }
    }

    /**
     * Validate the compiled simple type, if one has been created
     * @return false if there is no compiled type
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Delegates to the compiled type; returns false when fixup has not produced one.
        if (simpleType != null) {
            return simpleType.validate(compiler);
        } else {
            return false;
        }
    }

    /**
     * Return an iteration of the atomic values corresponding with a given string value
     * @param value a string that matches this simple type
     * @param resolver a NamespaceResolver used for resolving any in-scope namespace
     * prefixes that appear within the value
     * @param checker the NameChecker used for checking names in the value
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver,
                                             NameChecker checker)
                throws ValidationException {
        // Works only after a successful fixup; otherwise it throws instead of returning an empty
        // iteration.
        if (simpleType != null) {
            return simpleType.getTypedValue(value, resolver, checker);
        } else {
            throw new UnsupportedOperationException(
            "Can't use a SimpleTypeDefinition at run-time");
        }
    }

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Always throws, even after fixup.
     */
    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException(
                "Can't use a SimpleTypeDefinition at run-time");
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver,
                                              NameChecker checker) {
        // An invalid definition gives a ValidationFailure rather than an exception; a definition
        // that is not yet compiled and not marked invalid throws.
        if (simpleType != null) {
            return simpleType.validateContent(value, resolver, checker);
        } else if (getValidationStatus() == SchemaComponent.INVALID) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException(
                "Can't use a SimpleTypeDefinition at run-time");
        }
    }

    /**
     * Not supported: a SimpleTypeDefinition must be replaced by its compiled type before serialization
     * @param out the receiver of the output
     */

    public void serialize(SchemaModelSerializer out) {
        // Always throws; only the compiled type from getSimpleType can be serialized.
        throw new UnsupportedOperationException(
                "SimpleTypeDefinition should have been resolved by now");
    }

    /**
     * Always throws, for the same reason as serialize.
     */
    protected void serializeVariety(SchemaModelSerializer out) throws XPathException {
        throw new UnsupportedOperationException(
                "SimpleTypeDefinition should have been resolved by now");
        }

}
