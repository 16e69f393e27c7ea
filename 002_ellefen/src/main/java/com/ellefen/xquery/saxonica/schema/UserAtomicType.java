package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.QNameException;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.NotationValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.QualifiedNameValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;

/**
 * User-defined atomic type, that is, an atomic type defined in a user-written schema.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    /*@Nullable*/ private Boolean namespaceSensitive = null;

    public UserAtomicType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public boolean isAtomicType() {
        return true;
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isPrimitiveType() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    /**
     * Check whether the type is ordered, that is, whether it supports the operators lt, gt, le, ge
     * @return true if the type is an ordered type, false if not
     */

    public boolean isOrdered() {
        // Ordering is decided by the primitive item type, not by this type.
        return ((AtomicType)getPrimitiveItemType()).isOrdered();
    }

    /**
     * Determine whether the type is abstract, that is, whether it cannot have instances that are not also
     * instances of some concrete subtype
     *
     * @return true if the type cannot have direct instances
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Validate the component after it has been built. Checks that the facets
     * supplied for this type are permitted for its primitive type
     * @param compiler compiler object holding the Prepared Schema in the process of construction
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Stops before checking facets if the inherited checks have already failed.
        if (!super.validate(compiler)) return false;

        // if the base type was defined in an inline simpleType, it must be registered
        if (getBaseType() instanceof SimpleTypeDefinition) {
            // An inline simpleType base is replaced in the base reference by the UserSimpleType it
            // defines, so later lookups of the base see the compiled type.
            UserSimpleType base = ((SimpleTypeDefinition)getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(base);
        }

        int primitiveType = getPrimitiveType();

        // Primitive types not listed in the switch keep this empty list, so any facet on them is
        // rejected.
        String[] allowedFacets = {};
        switch (primitiveType) {
            case 513:
            case 527:
            case 528:
            case 529:
            case 530:
            case 531:
                allowedFacets = new String[] {
                    "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace", "assert"};
                break;
            case 514:
                allowedFacets = new String[] {
                    "pattern", "whiteSpace", "assert"};
                break;
            case 515:
            case 532:
                allowedFacets = new String[] {
                    "totalDigits", "fractionDigits", "pattern", "enumeration", "whiteSpace",
                    "minInclusive", "maxInclusive", "minExclusive", "maxExclusive", "assert"
                };
                break;
            case 516:
            case 517:
            case 518:
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                allowedFacets = new String[] {
                    "pattern", "enumeration", "whiteSpace",
                    "minInclusive", "maxInclusive", "minExclusive", "maxExclusive", "assert"};
                break;
            default:
        }

        // Each facet name must appear in the allowed list. The first one that does not is reported
        // once and validation stops, leaving later facets unchecked.
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet facet = (Facet)iter.next();
            boolean ok = false;
            String facetName = facet.getName();
            for (int i=0; i<allowedFacets.length; i++) {
                if (facetName.equals(allowedFacets[i])) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                compiler.error("The " + facet.getName() + " facet is not applicable to types derived from " +
                        getNamePool().getDisplayName(primitiveType), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether a value conforms to this simple type
     *
     * @param item    the value to be tested
     * @param defaultItem not used
     * @param config the configuration (for access to type-hierarchy information)
     * @return true if the value is valid, false otherwise
     */

    public boolean matchesItem(Item item, boolean defaultItem, Configuration config) {
        // Accepts values labelled with this exact type or with any subtype of it. Non-atomic items
        // never match.
        if (item instanceof AtomicValue) {
            AtomicValue av = (AtomicValue)item;
            TypeHierarchy th = config.getTypeHierarchy();
            AtomicType type = (AtomicType)av.getItemType(th);
            return type.getFingerprint() == getFingerprint() || th.isSubType(type, this);
        } else {
            return false;
        }
    }


    /**
     * Validate an atomic value.
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker checker) {

        // special handling for namespace-sensitive content
        if (isNamespaceSensitive()) {
            // Namespace-sensitive content cannot be checked without a resolver, so this case
            // throws an unchecked exception rather than returning a validation failure.
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }

            try {
                // Whitespace is trimmed before the lexical QName check, but the messages quote the
                // value as supplied.
                CharSequence val2 = Whitespace.trimWhitespace(value);
                if (!checker.isQName(val2.toString())) {
                    return new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
                }
                String[] parts = checker.getQNameParts(val2);
                // An undeclared prefix yields a failure rather than falling back to no namespace.
                String uri = nsResolver.getURIForPrefix(parts[0], true);
                if (uri == null) {
                    return new ValidationFailure("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
                }
                // The QName primitive builds a QNameValue, and anything else reaching here builds
                // a NotationValue. The value is labelled with this type before the facets are
                // applied.
                QualifiedNameValue qv = getPrimitiveItemType().equals(BuiltInAtomicType.QNAME) ?
                    new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker) :
                    new NotationValue(parts[0], uri, parts[1], checker);
                qv.setTypeLabel(this);
                return validate(qv, val2, checker);
            } catch (QNameException err) {
                return new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
            } catch (XPathException err2) {
                return new ValidationFailure(err2.getMessage());
            }
        } else {
            // Other types go through the generic string conversion. Only a failure result is
            // returned, and null means the value is valid.
            ConversionResult result = StringValue.convertStringToAtomicType(value, this, checker);
            return (result instanceof ValidationFailure ? (ValidationFailure)result : null);
        }
    }

    /**
     * Get the typed value
     *
     * @param value      the literal form of the value
     * @param nsResolver resolve lexical QName in content
     * @param checker    not used
     * @return the typed value
     * @throws ValidationException if the value is not valid against this type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver nsResolver,
                                          NameChecker checker) throws ValidationException {
        if (isNamespaceSensitive()) {
            try {
                SchemaAwareConfiguration sconfig = getConfiguration();
                // The prefix is split with the configuration's name checker, so the checker
                // argument is ignored, and the value is trimmed first. QName and XPath errors
                // both become the same ValidationException.
                CharSequence val2 = Whitespace.trimWhitespace(value);
                String[] parts = sconfig.getNameChecker().getQNameParts(val2.toString());
                // look for defined prefix in the supplied namespace resolver
                String uri = nsResolver.getURIForPrefix(parts[0], true);
                if (uri == null) {
                    throw new ValidationException("No namespace binding for prefix in QName value " +
                            Err.wrap(value));
                }
                AtomicValue val = QualifiedNameValue.makeQName(parts[0], uri, parts[1], this, val2, sconfig);
                return SingletonIterator.makeIterator(val);
            } catch (QNameException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            } catch (XPathException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            }
        } else {
            return SingletonIterator.makeIterator(
                StringValue.convertStringToAtomicType(value, this, null).asAtomic());
        }
    }

    /**
     * Determine whether this type is namespace-sensitive (that is, whether it is derived from QName or NOTATION)
     *
     * @return true if this type is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        // The answer is computed once and cached in namespaceSensitive.
        if (namespaceSensitive == null) {
            SimpleType t = this;
            int f = t.getFingerprint();
            // Walks up the base types until it reaches a fingerprint of 1023 or below, stepping
            // through a complex base to its simple content type.
            while (f > 1023) {
                SchemaType st = t.getBaseType();
                if (st instanceof ComplexType) {
                    t = ((ComplexType)st).getSimpleContentType();
                } else {
                    t = (SimpleType)st;
                }
                f = t.getFingerprint();
            }
            // Only the two fingerprints tested here make the type namespace-sensitive.
            namespaceSensitive = (f == 530 || f == 531);
        }
        return namespaceSensitive;
    }

    /**
     * Get the base type of this atomic type.
     *
     * @return the base type of this type, as an item type
     */

    public ItemType getSuperType(TypeHierarchy th) {
        try {
            // A base type that is not an ItemType is logged to standard error, and the
            // ClassCastException is rethrown.
            return (ItemType)getBaseType();
        } catch (ClassCastException err) {
            System.err.println("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the primitive (built-in) item type that this item type inherits from.
     *
     * @return the corresponding primitive type.
     */

    public ItemType getPrimitiveItemType() {
        try {
            // If the base is not atomic, this type is treated as its own primitive. If the base is
            // not an ItemType at all, this type is returned only when its own fingerprint is
            // primitive; otherwise the cast failure is logged and rethrown.
            ItemType base = (ItemType)getBaseType();
            if (!base.isAtomicType()) {
                return this;
            }
            return base.getPrimitiveItemType();
        } catch (ClassCastException err) {
            if (Type.isPrimitiveType(getFingerprint())) {
                return this;
            }
            System.err.println("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the primitive type that this item type inherits from, as a fingerprint.
     */

    public int getPrimitiveType() {
        // Mirrors getPrimitiveItemType as a fingerprint: with a non-atomic base, this type's own
        // fingerprint is the answer.
        SchemaType base = getBaseType();
        if (base.isAtomicType()) {
            return ((AtomicType)base).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Return the result of atomizing a value of this type.
     * @return the type to which values of this type will be atomized. For atomic
     * types this is always the type itself
     */

    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Return a string representing the type.
     *
     * @return a string representing the type.
     */

    public String toString() {
        return getNamePool().getDisplayName(getFingerprint());
    }

    public String toString(NamePool pool) {
        return toString();
    }

    /**
     * Get the hashcode.
     */

    public int hashCode() {
        // Types hash by fingerprint, so two objects with the same fingerprint share a hash code.
        return getFingerprint();
    }

    public ValidationFailure validate(AtomicValue av, CharSequence value, NameChecker checker) {
        // Only the facets are consulted; the NameChecker argument is not used.
        return checkAgainstFacets(av, value, getFacets());
    }

    public void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "atomic");
        // The primitive type is written as its name prefixed with "#".
        out.emitAttribute("primitiveType", "#" + ((AtomicType)getPrimitiveItemType()).getName());
    }

    /**
     * If a facet list is available in a form such that substituting values for enumerated strings is possible, do so.
     *
     * @param value the intended value
     * @return the same value, or one that is guaranteed identical
     */

    public String getSharedInstance(String value) {
        // Without an enumeration facet the value is returned unchanged. Otherwise the enumeration
        // may substitute an identical stored string.
        EnumerationFacetSet enumeration = (EnumerationFacetSet)getFacet("enumeration");
        if (enumeration == null) {
            return value;
        } else {
            return enumeration.getSharedInstance(value);
        }
    }
}
