package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
* A simple type that is a union of other simple types. This class is specific to user-defined
 * union types, that is, union types whose member types are explicitly specified.
 */

public class UserUnionType extends UserSimpleType {

    /**
     * Member type references in declaration order. Order matters: validateContent and
     * getTypedValue try members first to last.
     */
    private List<TypeReference> memberTypeReferences = null;

    /**
     * The constructor installs an empty list, so the list is null only if null is later passed to
     * setMemberTypeReferences.
     */
    public UserUnionType(SchemaAwareConfiguration config) {
        super();
        setConfiguration(config);
        memberTypeReferences = new ArrayList<TypeReference>(3);
    }

    /**
    * Get the common atomic supertype of the union
    */

    public AtomicType getCommonAtomicType() {
        // This folds the members' common atomic types pairwise, left to right. It needs at least
        // one member, because get(0) fails on an empty list. Example: members based on xs:integer
        // and xs:decimal give xs:decimal.
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        AtomicType commonAtomicType = ((SimpleType)memberTypeReferences.get(0).getTarget()).getCommonAtomicType();
        int len = memberTypeReferences.size();
        for (int i=1; i<len; i++) {
            AtomicType m = ((SimpleType)memberTypeReferences.get(i).getTarget()).getCommonAtomicType();
            ItemType t = Type.getCommonSuperType(commonAtomicType, m, th);
            // Once the running result is anyAtomicType, no later member can narrow it, so the loop
            // can stop.
            if (t.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                return (AtomicType)t;    // short cut
            }
            // A non-atomic common supertype means no atomic type covers both members, so the
            // result falls back to anyAtomicType.
            if (t.isAtomicType()) {
                commonAtomicType = (AtomicType)t;
            } else {
                return BuiltInAtomicType.ANY_ATOMIC;
            }
        }
        return commonAtomicType;
    }

    /**
    * Set the references to the member types
    */

    public void setMemberTypeReferences(List<TypeReference> list) {
        // The list is stored as given, not copied. Later changes to the caller's list change this
        // type's members.
        memberTypeReferences = list;
    }

    /**
    * Add one reference to a member type
    */

    public void addMemberTypeReference(TypeReference ref) {
        // Reached only after null was passed to setMemberTypeReferences.
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<TypeReference>(5);
        }
        memberTypeReferences.add(ref);
    }

    /**
    * Get the references to the member types
    */

    public List<TypeReference> getMemberTypeReferences() {
        // This returns the live list. A derived union that inherits its members in validate shares
        // this same object.
        return memberTypeReferences;
    }

    /**
     * Get an iterator over all the member types
     */

    public Iterator<TypeReference> iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }

    /**
     * Determine if this is an atomic type
     * @return true if this is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
    * Test whether this is a built-in type
    */

    public boolean isBuiltInType() {
        return false;
    }

    /**
    * Test whether this SchemaType is a list type
    */

    public boolean isListType() {
        return false;
    }

    /**
    * Test whether this SchemaType is a union type
    */

    public boolean isUnionType() {
        return true;
    }

    /**
    * Determine whether this simple type is namespace-sensitive, that is, if validation of the
    * type requires namespace bindings to be available. This is true if any member type is
    * namespace-sensitive
    * @return true if the type is namespace-sensitive
    */

    public boolean isNamespaceSensitive() {
        // The result is true as soon as one member is namespace-sensitive.
        for (int i=0; i<memberTypeReferences.size(); i++) {
            if (((SimpleType)memberTypeReferences.get(i).getTarget()).isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    /**
    * Check that the Simple Type is valid
    * @param compiler the schema compiler used to report errors
    * @return true if the type is valid, false if not
    * @throws SchemaException
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        // Status 2 is set before the member walk and 3 after it. Re-entering while the status is 2
        // therefore means the type depends on itself.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING: // validation in progress; circularity is an error
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                ok = false;
                break;
            case SchemaComponent.VALIDATED:
            case SchemaComponent.INVALID: // already done
                break;
          default:
            super.validate(compiler);
            setValidationStatus(SchemaComponent.VALIDATING);
            // inherit the member types from a union base type if none were given
            if (memberTypeReferences==null) {
                if (getBaseType() instanceof UserUnionType) {
                    // The base type's list object is shared, not copied.
                    memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
                } else {
                    // EMPTY_LIST is immutable, so addMemberTypeReference fails on this type from
                    // here on.
                    memberTypeReferences = Collections.EMPTY_LIST;
                }
            }
            // Each top-level call starts a fresh stack. lookForCycles throws after reporting a
            // cycle, so status 3 is set only when no cycle is found.
            lookForCycles(new Stack(), compiler);
            setValidationStatus(SchemaComponent.VALIDATED);
        }
        return ok;
    }

    /**
    * Elaborate the type, elaborating the user-defined member types first
    * @param compiler the schema compiler
    * @throws SchemaException
    */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {

        // Only user-defined members are elaborated, and all of them before the union itself.
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            SimpleType obj = (SimpleType)((TypeReference)iter.next()).getTarget();
            if (obj instanceof UserSimpleType) {
                ((UserSimpleType)obj).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
    * Check for circularities
    * @param stack contains previously visited types that we reached this one from
    * @param compiler the schema compiler used to report errors
    * @throws SchemaException if there is a circularity
    * @throws UnresolvedReferenceException
    */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The stack holds the chain of unions that led here. Finding this type on it means the
        // chain loops back.
        int s = stack.size();
        for (int i=0; i<s; i++) {
            if (((SchemaType)stack.get(i)).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                // The error is reported to the compiler first; the throw then aborts the whole
                // walk.
                throw new SchemaException("Circular definition found");
            }
        }
        // The type is popped again after its members are walked. Only a type on the current path
        // counts as a cycle, so two siblings sharing a member are not flagged.
        stack.push(this);
        int r = memberTypeReferences.size();
        for (int i=0; i<r; i++) {
            TypeReference ref = memberTypeReferences.get(i);
            ref.tryToResolve(compiler);
            // Unresolved references are skipped rather than treated as errors here.
            if (ref.isResolved()) {
                        SchemaType type = (SchemaType)ref.getTarget();
                        // A definition wrapper is fixed up and replaced by the type it defines, so
                        // a union reached through one is still walked.
                        if (type instanceof SimpleTypeDefinition) {
                            ((SimpleTypeDefinition)type).fixup(compiler);
                            type = ((SimpleTypeDefinition)type).getSimpleType();
                        }
                // Only union members are followed; other member kinds end this branch of the walk.
                if (type instanceof UserUnionType) {
                    ((UserUnionType)type).lookForCycles(stack, compiler);
                }
            }
        }
        stack.pop();
    }

    /**
     * Determine whether a string is valid against this SimpleType: it must match at least one
     * member type, and if the base type is a union type, it must also satisfy the facets
     * defined on this type.
     * @param value the string value to be checked
     * @param nsResolver the namespace resolver
     * @param checker A name checker used to test whether XML names are valid
     * (null may be supplied if the type does not use names)
     * @return null if the value is valid; a ValidationFailure if the value is invalid
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        boolean ok = false;
        // Members are tried in order, and the first one that accepts the string ends the search.
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            SimpleType s = (SimpleType)((TypeReference)iter.next()).getTarget();
            ValidationFailure err = s.validateContent(value, nsResolver, checker);
            if (err == null) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            return new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                    " does not match any member of union type " + getDescription());
        }

        // now test any facets defined on the union type itself

        SchemaType baseType = getBaseType();
        // Facets on this type are checked only when the base is itself a user union. Otherwise
        // matching a member is enough.
        if (baseType instanceof UserUnionType) {
        try {
            // The typed value comes from the base union, that is, from the first base member that
            // accepts the string.
            Value typedValue = (Value)SequenceExtent.makeSequenceExtent(
                ((UserUnionType)baseType).getTypedValue(value, nsResolver, checker));
            ValidationFailure f;
            // A typed value that is not an AtomicValue is tested against the facets as a string.
            if (typedValue instanceof AtomicValue) {
                f = checkAgainstFacets((AtomicValue)typedValue, value, getFacets());
            } else {
                f = checkAgainstFacets(new StringValue(value), value, getFacets());
            }
            return f;
        } catch (XPathException e) {
            return new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
            " does not match base type of union type " + getDescription());
        }
        }
        return null;    // success
    }

    /**
     * Get the typed value of a node that is annotated with this schema type. The value is
     * converted using the first member type against which it is valid.
     * @param value the string value of the node
     * @param nsResolver a namespace resolver used for resolving namespace prefixes appearing
     * in the content of the value
     * @param checker A name checker used to test whether XML names are valid
     * @return an iterator over the items in the typed value
     * @throws ValidationException if the value matches no member type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver nsResolver, NameChecker checker)
            throws ValidationException {
        // Member order decides the result type. A string valid for several members is converted by
        // the first of them, and a member throwing ValidationException counts as no match.
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            SimpleType s = (SimpleType)((TypeReference)iter.next()).getTarget();
            try {
                if (s.validateContent(value, nsResolver, checker) == null) {
                    // returns the value converted to the type that first matches
                    return s.getTypedValue(value, nsResolver, getConfiguration().getNameChecker());
                }
            } catch (ValidationException err) {
                // move on to the next member type
            }
        }
        throw new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
                " does not match any member of union type " + getName());
    }

    public void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "union");
        // Member links are joined with single spaces, with none before the first. 100 is only an
        // initial capacity.
        FastStringBuffer sb = new FastStringBuffer(100);
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            Object target = ((TypeReference)iter.next()).getTarget();
            if (sb.length()!=0) {
                sb.append(" ");
            }
            sb.append(out.getTypeLink((SimpleType)target));
        }
        out.emitAttribute("memberTypes", sb.toString());
    }

}
