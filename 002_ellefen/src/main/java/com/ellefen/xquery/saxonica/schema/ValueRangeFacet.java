package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.IntegerValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.math.BigInteger;

/**
 * A facet that represents a limit on the value of the type, for example "maxInclusive" or "minExclusive".
 */

public class ValueRangeFacet extends Facet {

    /**
     * Facet kind codes; getName and testAtomicValue switch on them.
     */
    public static final int MIN_INCLUSIVE = 0;
    public static final int MAX_INCLUSIVE = 1;
    public static final int MIN_EXCLUSIVE = 2;
    public static final int MAX_EXCLUSIVE = 3;

    int facet;
    /**
     * requiredValue holds a StringValue until convertToTargetType replaces it with the typed value
     * and sets isConverted. Conversion therefore happens at most once.
     */
    boolean isConverted = false;
    AtomicValue requiredValue;

    /**
     * Create a ValueRangeFacet
     * @param facet integer representing the kind of facet required. MAX_EXCLUSIVE, etc.
     */

    public ValueRangeFacet(int facet) {
        this.facet = facet;
    }


    /**
    * Get the name of the facet
    */

    public String getName() {
        switch (facet) {        
            case MIN_INCLUSIVE:
                return "minInclusive";
            case MAX_INCLUSIVE:
                return "maxInclusive";
            case MIN_EXCLUSIVE:
                return "minExclusive";
            case MAX_EXCLUSIVE:
                return "maxExclusive";
        }
        // An unknown kind code has no name.
        return null;
    }

        /**
     * Get the value of the facet
     */

    public String getValue() {
        // requiredValue is null until setValue is called. After conversion this is the typed
        // value's string form, which can differ from the text given.
        return requiredValue.getStringValue();
    }

    /**
     * Set the value of the facet. The value is held as a string until it is converted
     * to the target type.
     * @param value the character representation of the facet value
     * @throws SchemaException
     */

    public void setValue(String value) throws SchemaException {
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Check that this facet is applicable to the base type and compatible with the other
     * value range facets of the type.
     */

    public void checkFacetRestriction(UserSimpleType userType, SimpleType baseType)
            throws SchemaException, ValidationException {

        // check that this facet is applicable to the type

        if (!baseType.isAtomicType()) {
            throw new SchemaException("The " + getName() +
                    " facet is not available on the non-atomic type " + baseType.getDescription());
        }
        // check for clash between minInclusive and minExclusive
        if (isNewlyIntroduced(baseType)) {
            Facet f;
            // The pair is an error only when both facets are introduced on this type. Adding one
            // kind below an inherited facet of the other kind is allowed.
            if (facet==MAX_EXCLUSIVE && ( (f = userType.getFacet("maxInclusive")) != null)) {
                if (f.isNewlyIntroduced(baseType)) {
                    throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
                }
            }
            if (facet==MIN_EXCLUSIVE && ( (f = userType.getFacet("minInclusive")) != null)) {
                if (f.isNewlyIntroduced(baseType)) {
                    throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
                }
            }
        }
        // The allowed-type test works on the primitive type, so a restriction of a restriction is
        // judged by its primitive.
        int fp;
        if (baseType instanceof UserAtomicType) {
            fp = ((UserAtomicType)baseType).getPrimitiveType();
        } else if (baseType instanceof BuiltInAtomicType) {
            fp = ((BuiltInAtomicType)baseType).getPrimitiveType();
        } else {
            throw new IllegalStateException("Unknown Atomic Type representation: " +
                    baseType.getClass());
        }
        // primitive types on which value range facets are allowed
        boolean ok = (
            fp == 532 ||
            fp == 517 ||
            fp == 516 ||
            fp == 515 ||
            fp == 518 ||
            fp == 521 ||
            fp == 519 ||
            fp == 520 ||
            fp == 523 ||
            fp == 522 ||
            fp == 526 ||
            fp == 524 ||
            fp == 525 ||
            fp == 634 ||
            fp == 633 );
        // Primitive types outside the list above are rejected as unordered.
        if (!ok) {
            throw new SchemaException("The " + getName() +
                    " facet is not allowed on the unordered type " + baseType.getDescription());
        }
// Now we can convert the value to its target type.
            SchemaAwareConfiguration config = userType.getConfiguration();
            // Conversion must come first, because the compareTo calls below need typed values, not
            // strings.
            convertToTargetType(baseType, config);

        // check that a maxExclusive or maxInclusive value is not below the corresponding
        // minExclusive and minInclusive values
            if (facet==MAX_EXCLUSIVE) {
                // Each min facet is converted on demand against the same base; isConverted makes a
                // repeated call a no-op.
                ValueRangeFacet mnx = (ValueRangeFacet)userType.getFacet("minExclusive");
                if (mnx!=null) {
                    mnx.convertToTargetType(baseType, config);
                    // maxExclusive must be strictly above either minimum. Example: maxExclusive=5
                    // with minInclusive=5 compares equal and is rejected.
                    if (requiredValue.getSchemaComparable().compareTo(mnx.requiredValue.getSchemaComparable()) <= 0) {
                        throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
                    }
                }
                mnx = (ValueRangeFacet)userType.getFacet("minInclusive");
                if (mnx!=null) {
                    mnx.convertToTargetType(baseType, config);
                    if (requiredValue.getSchemaComparable().compareTo(mnx.requiredValue.getSchemaComparable()) <= 0) {
                        throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
                    }
                }
            } else if (facet==MAX_INCLUSIVE) {
                ValueRangeFacet mnx = (ValueRangeFacet)userType.getFacet("minExclusive");
                if (mnx!=null) {
                    mnx.convertToTargetType(baseType, config);
                    if (requiredValue.getSchemaComparable().compareTo(mnx.requiredValue.getSchemaComparable()) <= 0) {
                        throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
                    }
                }
                mnx = (ValueRangeFacet)userType.getFacet("minInclusive");
                if (mnx!=null) {
                    mnx.convertToTargetType(baseType, config);
                    // Equality passes here: maxInclusive=5 with minInclusive=5 allows exactly the
                    // value 5. Only a lower max fails.
                    if (requiredValue.getSchemaComparable().compareTo(mnx.requiredValue.getSchemaComparable()) < 0) {
                        throw new SchemaException("maxInclusive facet is less than or equal to minInclusive");
                    }
                }
            }

        // check that the value is within the value range of the parent type

        if (baseType instanceof UserSimpleType) {
            UserSimpleType base = (UserSimpleType)baseType;
            // The new bound must itself satisfy the base type's facets.
            ValidationFailure f2 = base.checkAgainstFacets(requiredValue, null, base.getFacets());
            if (f2 != null) {
                // it's possible that the bound is OK because it's an exclusive bound equal to
                // the same bound in the base type
                if (getName().endsWith("Exclusive")) {
                    // Example: base maxExclusive=10 and derived maxExclusive=10. The value 10
                    // fails the base's own below-10 test, but the bounds are equal, so the
                    // restriction is accepted.
                    Facet bound = base.getFacet(getName());
                    if (bound != null) {
                        ((ValueRangeFacet)bound).convertToTargetType(baseType, config);
                        if (requiredValue.getSchemaComparable().compareTo(
                                ((ValueRangeFacet)bound).requiredValue.getSchemaComparable()) == 0) {
                            f2 = null;
                        }
                    }
                }
                if (f2 != null) {
                    throw new SchemaException("In a type derived by restriction, the " + getName()
                    + " facet is not a valid value of the base type");
                }
            }
        } else if (baseType instanceof BuiltInAtomicType) {
            BuiltInAtomicType base = (BuiltInAtomicType)baseType;
            boolean b = true;
            // Only integer values get a range check against a built-in base; other value kinds
            // pass here.
            if (requiredValue instanceof Int64Value) {
                long val = ((Int64Value)requiredValue).longValue();
                b = IntegerValue.checkRange(val, base);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger val = ((BigIntegerValue)requiredValue).asBigInteger();
                b = IntegerValue.checkBigRange(val, base);
            }
            if (!b) {
                throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
            }
        }
    }

    protected void convertToTargetType (SimpleType baseType, Configuration config) throws SchemaException {

            XPathContext conversionContext = config.getConversionContext();
            if (!isConverted) {
                AtomicType primitive = (AtomicType)((AtomicType)baseType).getPrimitiveItemType();
                // The value is converted to the base's primitive type, not to the base type
                // itself.
                ConversionResult cr = requiredValue.convert(primitive, true, conversionContext);
                if (cr instanceof ValidationFailure) {
                    String message = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                    throw new SchemaException("The value " + message + " of the " + getName() +
                            " facet is not valid for the type " + baseType.getDescription() + ". " +
                            ((ValidationFailure)cr).getMessage());
                }
                requiredValue = (AtomicValue)cr;
                isConverted = true;
            }
    }

    /**
     * Test an atomic value to see if it satisfies this facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Comparisons are valid only on the converted value, which checkFacetRestriction produces.
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        Comparable val1 = value.getSchemaComparable();
        Comparable val2 = requiredValue.getSchemaComparable();
        // A value with no schema comparable never satisfies a bound.
        if (val1==null || val2==null) return false;
        int comp = val1.compareTo(val2);
        // the values are not comparable
        if (comp == Integer.MIN_VALUE) return false;
        // comp compares the value with the bound; a negative comp means the value is below the
        // bound.
        switch (facet) {
            case MAX_EXCLUSIVE:
                return comp < 0;
            case MAX_INCLUSIVE:
                return comp <= 0;
            case MIN_EXCLUSIVE:
                return comp > 0;
            case MIN_INCLUSIVE:
                return comp >= 0;
        }
        // An unknown kind code fails every value.
        return false;
    }

}
