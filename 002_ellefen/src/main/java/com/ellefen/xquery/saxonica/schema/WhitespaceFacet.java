/*
 * Parses a whiteSpace facet value into an action code, reports it back as a string, and checks
 * during schema compilation whether the facet may appear on a given base type. testAtomicValue
 * accepts every value, so this facet rejects nothing at validation time.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.om.StandardNames;

public class WhitespaceFacet extends Facet {

    /**
     * The codes rise with strength of normalization, which lets checkFacetRestriction compare this
     * action numerically with the base type's action.
     */
    int action;         // 0 = preserve, 1 = replace, 2 = collapse

    public WhitespaceFacet() {
    }
    
    public String getName() {
        return "whiteSpace";
    }

    /**
     * Matching is exact and case-sensitive, so "Collapse" throws and leaves action unchanged.
     */
    public void setValue(String value) throws SchemaException {
        if (value.equals("preserve")) {
            action = 0;
        } else if (value.equals("replace")) {
            action = 1;
        } else if (value.equals("collapse")) {
            action = 2;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);        
        }    
    }

        /**
         * Before setValue is called, action holds 0 and this reports "preserve"; any code outside
         * 0 to 2 gives null.
         */
        public String getValue() {
        switch(action) {
            case 0: return "preserve";
            case 1: return "replace";
            case 2: return "collapse";
        }
        return null;
    }

    public int getWhitespaceAction() {
        return action;
    }

    public void checkFacetRestriction(UserSimpleType userType, SimpleType baseType)
    throws SchemaException, ValidationException {
        // The checks run in order: list bases need collapse, union bases are refused,
        // AnySimpleType passes, and everything else is treated as atomic.
        if (baseType.isListType()) {
            if (action != 2) {
                throw new SchemaException(
                        "The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (baseType.isUnionType()) {
            throw new SchemaException(
                    "The whiteSpace facet is not applicable to a union type");

        } else if (baseType instanceof AnySimpleType) {
            // nothing to check

        } else {
            // The cast means any other base type must be atomic, or a ClassCastException follows.
            int baseFingerprint = ((AtomicType)baseType).getPrimitiveType();
            if (userType.getFingerprint() == StandardNames.XS_STRING) {
                // always OK for xs:string itself
            } else if (baseFingerprint == 513) {
                // facet cannot be weaker than the base type
                TypeHierarchy th = userType.getConfiguration().getTypeHierarchy();
                // Example: base action replace (1) with this facet preserve (0) gives 0 < 1 and
                // throws; collapse (2) passes.
                if (action < baseType.getWhitespaceAction(th)) {
                    throw new SchemaException(
                                "The whiteSpace normalization must not be weaker than that of the base type");
                }
            } else {
                // action can only be "collapse"
                if (action != 2) {
                    throw new SchemaException(
                            "The whiteSpace facet must be {collapse} unless the type is derived from string");
                }
            }

        }

    }

    /**
     * Test an atomic value to see if it satisfies this facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

}
