package com.ellefen.xquery.saxonica.schema;

/**
 * The SymbolSpace class is notional, it is used to qualify names of global schema components
 * when these are referenced from elsewhere in the schema. The constants define symbol spaces
 * for different kinds of schema component.
 */

public abstract class SymbolSpace {

    /**
     * The codes are distinct consecutive values from 801 to 807, and getSymbolSpaceName relies on
     * each one being different.
     */
    public static final int ELEMENT = 801;
    public static final int ATTRIBUTE = 802;
    public static final int TYPE = 803;
    public static final int GROUP = 804;
    public static final int ATTRIBUTE_GROUP = 805;
    public static final int NOTATION = 806;
    public static final int IDENTITY_CONSTRAINT = 807;

    private SymbolSpace() {
        // prevent instantiation
    }

    /**
     * Returns the schema keyword for a symbol space, or null for any code outside the constants
     * above. Messages built from it then contain the text "null".
     */
    public static String getSymbolSpaceName(int symbolSpace) {
        switch (symbolSpace) {
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attributeGroup";
            case TYPE:
                return "type";
            case ATTRIBUTE:
                return "attribute";
            case ELEMENT:
                return "element";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identityConstraint";
        }
        return null;
    }


}
