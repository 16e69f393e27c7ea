package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.MappingFunction;
import com.ellefen.xquery.saxon.expr.MappingIterator;
import com.ellefen.xquery.saxon.expr.StringTokenIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.ListType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;

/**
 * An instance of this class represents a user-defined list type.
*/

public class UserListType extends UserSimpleType implements ListType {

    // Reference to the type of the items in the list

    private TypeReference itemType = null;

    /**
     * Create an empty list type
     */

    public UserListType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Returns false, since this is not an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Returns false, since this is not a built-in type
     */

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isListType() {
        return true;
    }

    /**
      * Elaborate a type reference by resolving all references to other schema components.
     * Also perform other validity checks specific to the kind of type reference.
     * This method may be called more than once.
     * @param schemaSource the schema being compiled
     */

    public void elaborate(SchemaCompiler schemaSource) throws SchemaException {
        // The item type is elaborated before this type's own elaboration. Elaboration may run more
        // than once, so reaching the same item type again is acceptable.
        SimpleType it = (SimpleType)itemType.getTarget();
        if (it instanceof UserSimpleType) {
            ((UserSimpleType)it).elaborate(schemaSource);
        }
        super.elaborate(schemaSource);
    }

    /**
     * Get the TypeReference object identifying the itemType of the list
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Get the item type of the list, as the target of the item type reference.
     */

    public SimpleType getItemType() throws UnresolvedReferenceException {
        return (SimpleType)itemType.getTarget();
    }

    /**
     * Get the common atomic type of the itemType of the list
     */

    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    /**
     * Set the item type of the list
     */

    public void setItemTypeReference(TypeReference itemType) {
        this.itemType = itemType;
    }

    /**
     * Check whether a given input string is valid according to this SimpleType
     *
     * @param value      the input string to be checked
     * @param nsResolver a resolver of namespace prefixes in case the content is a QName
     * @param nameChecker used to check names against the XML rules
     * @return null if the value is valid, otherwise a ValidationFailure describing the problem
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {

        SimpleType itemType = this.getItemType();
        int count = 0;
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        while (true) {
            StringValue tok = (StringValue)iter.next();
            if (tok == null) break;
            count++;
            // Each token is checked against the item type, and the first failure is returned
            // unchanged. An empty or all-whitespace value has no tokens and leaves count at 0.
            ValidationFailure err = itemType.validateContent(tok.getStringValueCS(), nsResolver, nameChecker);
            if (err != null) {
                return err;
            }
        }

        Iterator iter2 = getFacets();
        while (iter2.hasNext()) {
            Facet facet = (Facet)iter2.next();
            if (facet instanceof PatternFacet) {
                if (!facet.testAtomicValue(
                        StringValue.makeStringValue(Whitespace.collapseWhitespace(value)))) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                                         " contravenes the pattern facet " + Err.wrap(facet.getValue()));
                }

            } else if (facet instanceof EnumerationFacetSet) {
                try {
                    // Enumeration values are compared against the typed sequence of the whole
                    // list, not token by token.
                    if (!facet.testListValue((Value)SequenceExtent.makeSequenceExtent(
                            ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker)))) {
                        return new ValidationFailure("List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " + Err.wrap(facet.getValue()));
                    }
                } catch (XPathException e) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the enumeration facet "
                            + Err.wrap(facet.getValue()) + ": " + e.getMessage());
                }

            } else if (facet instanceof AssertionFacet) {
                try {
                    // The assertion is tested against the typed sequence of the whole list.
                    if (!facet.testListValue((Value)SequenceExtent.makeSequenceExtent(
                            ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker)))) {
                        return new ValidationFailure("List " + Err.wrap(value) +
                                " does not satisfy the assertion " + Err.wrap(facet.getValue()));
                    }
                } catch (XPathException e) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the assertion facet "
                            + Err.wrap(facet.getValue()) + ": " + e.getMessage());
                }
            }
            // Runs for every facet, including pattern, enumeration and assertion facets. It
            // compares the number of tokens, e.g. "1 2 3" gives count 3.
            if (!facet.testLength(count)) {
                return new ValidationFailure("Length of list (" + count + ") contravenes " +
                                     facet.getName() + " facet " + Err.wrap(facet.getValue()));
            }
        }
        // null means the value passed the item type and every facet.
        return null;
     }

    /**
     * Return the typed value of a node that is annotated with this schema simpleType.
     *
     * @param value      the string value of the node
     * @param nsResolver a NamespaceResolver used for resolving namespace prefixes in the
     *                   case of a value of type QName or NOTATION
     * @param nameChecker an object used to check instances of names conform to the XML rules
     * @return an Iterator over the typed values of the tokens of the list
     * @throws ValidationException if the item is not a valid instance of this type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker)
            throws ValidationException {
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction fn = new UserListMappingFunction();
        fn.resolver = nsResolver;
        fn.itemType = this.getItemType();
        fn.nameChecker = nameChecker;
        // Tokens are converted only as the iterator is consumed. An invalid token therefore
        // surfaces later as an XPathException from the mapping function, not as a
        // ValidationException from this method.
        return new MappingIterator(iter, fn);
    }

    /**
     * The caller fills in all three fields before the function is used.
     */
    private static class UserListMappingFunction implements MappingFunction {
        public NamespaceResolver resolver;
        public SimpleType itemType;
        public NameChecker nameChecker;

        public SequenceIterator map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException err) {
                // map may only throw XPathException, so the item type's ValidationException is
                // wrapped.
                throw new XPathException(err);
            }
        }
    }

    /**
     * Test whether this type (or any of the types it is derived from) has the namespace-sensitive property
     * of being derived from a QName or NOTATION
     *
     * @return true if the item type is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        // A list is namespace-sensitive exactly when its item type is.
        return getItemType().isNamespaceSensitive();
    }

    /**
     * Emit the variety and item type attributes of this list type
     */

    public void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "list");
        out.emitAttribute("itemType", out.getTypeLink(getItemType()));
    }

}
