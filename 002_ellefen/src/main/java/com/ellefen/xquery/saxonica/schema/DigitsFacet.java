package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.IntegerValue;

/**
 * Class representing the totalDigits and fractionDigits facets
 */
public class DigitsFacet extends Facet {

    public static final int TOTAL_DIGITS = 0;
    public static final int FRACTION_DIGITS = 1;
    private int facet;
    private int requiredValue;

    /**
     * The facet argument is TOTAL_DIGITS or FRACTION_DIGITS; any other value makes getName return
     * null.
     */
    public DigitsFacet(int facet) {
        this.facet = facet;
    }

    public String getName() {
        switch (facet) {
            case TOTAL_DIGITS:
                return "totalDigits";
            case FRACTION_DIGITS:
                return "fractionDigits";
            default:
                return null;
        }
    }

    public String getValue() {
        // Reads "0" until setValue has been called.
        return requiredValue + "";
    }

    public void setValue(String value) throws SchemaException {
        try {
            // requiredValue already holds the parsed number when a range check below throws.
            requiredValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        switch (facet) {
            case TOTAL_DIGITS:
                // Falls through to the fractionDigits check, which any positive value passes.
                if (requiredValue <= 0) {
                    throw new SchemaException("Value of totalDigits must be greater than zero");
                }
            case FRACTION_DIGITS:
                if (requiredValue < 0) {
                    throw new SchemaException("Value of fractionDigits must not be negative");
                }
        }
    }

    /**
     * Check permitted values and legal restrictions
     * @param baseType
     */

    public void checkFacetRestriction(UserSimpleType user, SimpleType baseType) throws SchemaException, ValidationException {
        if (baseType.isAtomicType()) {
            int prim = ((AtomicType) baseType).getPrimitiveType();
           // Only base types with one of these two primitive codes accept digit facets; every
           // other atomic base is rejected.
           if (prim == 532 || prim == 515) {
               // OK
            } else {
                throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                        baseType.getDescription());
            }

            if (facet == FRACTION_DIGITS) {
                // "the facet value, if present, must be 0"
                if (prim == 532 && requiredValue != 0) {
                    throw new SchemaException("The fractionDigits facet on an integer type must be zero");
                }
                // "if there is a totalDigits facet, then the fractionDigits value is must be less than or equal
                // to the totalDigits value"
               Facet total = user.getFacet("totalDigits");
                if (total != null) {
                    if (total.toLong() < requiredValue) {
                        throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
                    }
                }
                // "if the base type has a fractionDigit facet, the value must not exceed the value of the base"
                if (baseType instanceof UserSimpleType) {
                    DigitsFacet fbase = (DigitsFacet)((UserSimpleType)baseType).getFacet("fractionDigits");
                    if (fbase != null) {
                        if (requiredValue > fbase.requiredValue) {
                            throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                        }
                        // A fixed base facet requires an exactly equal value, not just one that
                        // does not exceed it.
                        if (fbase.isFixed() && requiredValue != fbase.requiredValue) {
                            throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                        }
                    }
                }
            }

            // "if the base type has a totalDigits facet, the value must not exceed the value of the base"

            if (facet == TOTAL_DIGITS && (baseType instanceof UserSimpleType)) {
                DigitsFacet tbase = (DigitsFacet)((UserSimpleType)baseType).getFacet("totalDigits");
                if (tbase != null) {
                    if (requiredValue > tbase.requiredValue) {
                        throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                    }
                    if (tbase.isFixed() && requiredValue != tbase.requiredValue) {
                        throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                    }
                }
            }

        } else {
            // non-atomic (list or union) type
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    user.getDescription());
        }
    }

    /**
     * Test whether a given atomic value matches this facet
     * @param value the value to be matched
     * @return true if the value matches the facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Values that are neither decimal nor integer never match.
        AtomicValue val = value;
        if (val instanceof DecimalValue || val instanceof IntegerValue) {
            // fine
        } else {
            // cannot happen
            return false;
        }

        // Let s, n, (fracdig), (totdig) be defined as follows:
        //   s = 0 if the number is positive, 1 if negative
        //   n = number of digits after the decimal point
        //   fracdig = number of digits before the decimal point but after any leading zeros
        //   totdig = fracdig + n

        String str = value.getStringValue();
        int s, n, fracdig, totdig;
        // Worked example: "-0.250" gives s=1, str "0.250", point=1, fracdig=1-1=0, n=3, totdig=3.
        // "123" gives fracdig=3, n=0, totdig=3.
        s = (str.charAt(0) == '-' ? 1 : 0);
        if (s == 1) {
            str = str.substring(1);
        }
        int point = str.indexOf('.');
        if (point < 0) {
            fracdig = str.length();
            n = 0;
            // Only one leading zero is discounted, so "0" counts as zero digits. Trailing zeros
            // after the point still count toward n.
            if (str.charAt(0) == '0') {
                fracdig--;
            }
        } else {
            fracdig = point;
            n = str.length() - point - 1;
            if (str.charAt(0) == '0') {
                fracdig--;
            }
        }
        totdig = fracdig + n;

        if (facet == TOTAL_DIGITS) {
            return totdig <= requiredValue;
        } else {
            return n <= requiredValue;
        }
    }

}
