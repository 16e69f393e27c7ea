package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.QualifiedNameValue;
import com.ellefen.xquery.saxon.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
* A set of allowed values.
*/

public class EnumerationFacetSet extends Facet {

    /**
     * allowedValues holds comparison keys for membership tests; the two lists keep the typed and
     * string forms in insertion order, with duplicates kept.
     */
    HashSet allowedValues = new HashSet(20);
    List allowedTypedValues = new ArrayList(20);
    List stringValues = new ArrayList(20);

    /**
     * Get the name of this facet
     */

    public String getName() {
        return "enumeration";
    }

    /**
     * Not supported: values are added using addEnumerationValue.
     *
     * @throws UnsupportedOperationException always
     */

    public void setValue(String value) throws SchemaException {
        throw new UnsupportedOperationException("setValue");
    }

    public void addEnumerationValue(Value typedValue, String stringValue) {
        allowedTypedValues.add(typedValue);
        // Values with equal comparison keys collapse to one entry in the set but stay separate in
        // both lists.
        allowedValues.add(typedValue.getSchemaComparable());
        stringValues.add(stringValue);
    }

    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(80);
        for (Iterator iter = allowedTypedValues.iterator(); iter.hasNext();) {
            Value val = (Value)iter.next();
            try {
                sb.append(val.getStringValue());
            } catch (XPathException e) {
                sb.append("**ERROR-VALUE**");
            }
            sb.append(", ");
        }
        // Removes the ", " after the last value; for values a and b the result is "a, b".
        sb.setLength(sb.length()-2);
        return sb.toString();
    }


    /**
     * Check that the facet is valid against its base type. No check is made here.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType) throws SchemaException {
    }

    /**
     * Test an atomic value against this facet. The value will have whitespace already
     * collapsed if the whiteSpace facet has a value of collapse.
     * @param value the atomic value to be tested
     * @return true if the item is valid; false if invalid
     */

    public boolean testAtomicValue(AtomicValue value) {
        // assume the schemas been validated, so the syntax is correct
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Test a Value (an atomic value or sequence of atomic values) against this facet.
     * Used to test whether the facets of a UnionType or ListType are valid. The value
     * will have whitespace already collapsed if the whiteSpace facet has a value of collapse.
     * @param value the atomic value(s) to be tested
     * @return true if the item is valid; false if invalid
     */

    public boolean testListValue(Value value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Linear scan: returns the stored string equal to the argument so equal strings can share one
     * instance, or the argument itself when none is stored.
     */
    public String getSharedInstance(String value) {
        for (Iterator iter = stringValues.iterator(); iter.hasNext();) {
            String next = (String)iter.next();
            if (next.equals(value)) {
                return next;
            }
        }
        return value;
    }

    public void serializeFacet(SchemaModelSerializer out) throws XPathException {
        for (Iterator iter = allowedTypedValues.iterator(); iter.hasNext();) {
            Value value = (Value)iter.next();
            out.startElement("enumeration");
            boolean namespaceSensitive = false;
            SequenceIterator ui = value.iterate();
            // The loop ends when the iterator returns null; the value attribute and end tag are
            // written only then, so every QName namespace is declared before them.
            while (true) {
                AtomicValue av = (AtomicValue)ui.next();
                if (av == null) {
                    out.emitAttribute("value", value.getStringValue());
                    if (namespaceSensitive) {
                        out.emitAttribute("namespaceSensitive", "true");
                    }
                    out.endElement();
                    break;
                }
                if (av instanceof QualifiedNameValue) {
                    out.declareNamespace(
                            ((QualifiedNameValue)av).getPrefix(),
                            ((QualifiedNameValue)av).getNamespaceURI());
                    // Flags the element so the written value is read back with its prefixes
                    // resolved against the declared namespaces.
                    namespaceSensitive = true;
                }
            }
        }
    }
}
