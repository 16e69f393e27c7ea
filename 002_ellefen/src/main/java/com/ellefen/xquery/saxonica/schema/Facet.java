package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;

import java.io.Serializable;

/**
 * Base class of the constraining facets of a user-defined simple type (length, pattern,
 * enumeration, whiteSpace, value ranges, digits and the XSD 1.1 assert).
 */

public abstract class Facet implements Serializable {

    private static final String[] FACET_NAMES = {
        "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
        "minInclusive", "maxInclusive", "minExclusive", "maxExclusive",
        "totalDigits", "fractionDigits", "assert"};

    private boolean fixed = false;

    /**
     * Test whether a local name in the XML Schema namespace is the name of a facet
     */

    public static boolean isFacetName(String name) {
        for (int i=0; i<FACET_NAMES.length; i++) {
            if (FACET_NAMES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a facet from its name and the lexical form of its value
     * @param name the local name of the facet element, e.g. "maxLength"
     * @param value the value attribute
     * @param config the configuration (needed to compile patterns)
     * @param nsContext namespace context for QName/NOTATION enumeration values; may be null
     */

    public static Facet makeFacet(String name, String value, Configuration config, NamespaceResolver nsContext)
            throws SchemaException {
        Facet facet;
        if (name.equals("length")) {
            facet = new LengthFacet();
        } else if (name.equals("minLength")) {
            facet = new MinLengthFacet();
        } else if (name.equals("maxLength")) {
            facet = new MaxLengthFacet();
        } else if (name.equals("pattern")) {
            facet = new PatternFacet(config);
        } else if (name.equals("enumeration")) {
            EnumerationFacet ef = new EnumerationFacet();
            ef.setNamespaceContext(nsContext);
            facet = ef;
        } else if (name.equals("whiteSpace")) {
            facet = new WhitespaceFacet();
        } else if (name.equals("minInclusive")) {
            facet = new ValueRangeFacet(ValueRangeFacet.MIN_INCLUSIVE);
        } else if (name.equals("maxInclusive")) {
            facet = new ValueRangeFacet(ValueRangeFacet.MAX_INCLUSIVE);
        } else if (name.equals("minExclusive")) {
            facet = new ValueRangeFacet(ValueRangeFacet.MIN_EXCLUSIVE);
        } else if (name.equals("maxExclusive")) {
            facet = new ValueRangeFacet(ValueRangeFacet.MAX_EXCLUSIVE);
        } else if (name.equals("totalDigits")) {
            facet = new DigitsFacet(DigitsFacet.TOTAL_DIGITS);
        } else if (name.equals("fractionDigits")) {
            facet = new DigitsFacet(DigitsFacet.FRACTION_DIGITS);
        } else {
            throw new SchemaException("Unknown facet " + name);
        }
        facet.setValue(value);
        return facet;
    }

    public abstract String getName();

    public abstract String getValue();

    public abstract void setValue(String value) throws SchemaException;

    /**
     * Check that this facet is legal on a type derived by restriction from the given base type
     */

    public abstract void checkFacetRestriction(UserSimpleType type, SimpleType baseType)
            throws SchemaException, ValidationException;

    /**
     * Test whether an atomic value satisfies this facet
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test a value (an atomic value or a sequence of atomic values, as for a list type):
     * by default every item must satisfy the facet
     */

    public boolean testListValue(Value value) {
        try {
            SequenceIterator iter = value.iterate();
            while (true) {
                Item item = iter.next();
                if (item == null) {
                    return true;
                }
                if (!testAtomicValue((AtomicValue)item)) {
                    return false;
                }
            }
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * Test the length of a list against this facet; only the length facets constrain it
     */

    public boolean testLength(int length) {
        return true;
    }

    /**
     * Get the value of the facet as a long (for the numeric facets)
     */

    public long toLong() {
        return Long.parseLong(getValue());
    }

    /**
     * Test whether this facet is set on the type being defined rather than inherited from the base type
     */

    public boolean isNewlyIntroduced(SimpleType baseType) {
        return !(baseType instanceof UserSimpleType) || ((UserSimpleType)baseType).getFacet(getName()) != this;
    }

    /**
     * @return the whitespace action (0 preserve, 1 replace, 2 collapse) of a whiteSpace facet; -1 for other facets
     */

    public int getWhitespaceAction() {
        return -1;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Write the facet to the schema component model
     */

    public void serializeFacet(SchemaModelSerializer out) throws XPathException {
        out.startElement(getName());
        out.emitAttribute("value", getValue());
        if (fixed) {
            out.emitAttribute("fixed", "true");
        }
        out.endElement();
    }
}
