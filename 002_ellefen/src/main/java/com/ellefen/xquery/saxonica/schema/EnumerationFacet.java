package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;

/**
* Enumeration facet
*/

public class EnumerationFacet extends Facet {

    private String value;
    /**
     * Stays null until setNamespaceContext is called; QName and NOTATION values cannot be checked
     * or typed without it.
     */
    NamespaceResolver namespaceContext = null;

    /**
     * Get the name of this facet
     */

    public String getName() {
        return "enumeration";
    }

    /**
     * Get the value of the facet - that is, the value of the "value" attribute
     * in the XSD schema containing the facet definition
     */

    public String getValue() {
        return value;
    }

    /**
     * Get the namespace context of the enumeration facet. Used for namespace-sensitive
     * (QName, NOTATION) enumerations values.
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the value of the "value" attribute of this facet element
     */

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the typed value of the facet. The type of the resulting value will be consistent
     * with the ItemType of the atomic type against which the facet applies. The resulting
     * value is an object of the class value, rather than the lighter-weight AtomicValue.
     * @param type The simple type to which the facet is to be applied
     * @param config The configuration in use
     * @return the typed value.
     */

    public Value getTypedValue(SimpleType type, Configuration config) throws SchemaException, UnresolvedReferenceException {
        try {
            NameChecker checker = config.getNameChecker();
            // The typed value may be a sequence rather than a single item, so it is wrapped as a
            // SequenceExtent; a conversion failure surfaces as a SchemaException.
            return Value.asValue(SequenceExtent.makeSequenceExtent(
                    type.getTypedValue(getValue(), namespaceContext, checker)));
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Check that the facet is valid against its base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType) throws SchemaException, UnresolvedReferenceException {
        // For a user atomic base type, validity is tested by converting the string; any failure
        // propagates as an exception.
        if (baseType instanceof UserAtomicType) {
            getTypedValue((UserAtomicType)baseType, type.getConfiguration());
            // if no exception is thrown, the value is valid.
        } else {
            // for QName and NOTATION the check requires a namespace context
            if (namespaceContext==null && baseType.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking " +
                        "enumeration QName");
            }
            ValidationFailure err = baseType.validateContent(getValue(), namespaceContext, type.getConfiguration().getNameChecker());
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) + " is not permitted by the base type " + baseType.getDescription() + ": " + err.getMessage());
            }
        }
    }

    /**
     * Set the namespace context to be used for computing typed enumeration values
     */

    public void setNamespaceContext(NamespaceResolver env) {
        namespaceContext = env;
    }

    /**
     * Test an atomic value against this facet. Always returns true.
     * @param value the atomic value to be tested
     * @return true
     */

    public boolean testAtomicValue(AtomicValue value) {
            // Accepts every value, including null, so this facet never rejects anything on its
            // own.
            return true;
    }
}
