/*
 * Defines the four occurrence indicators as the integers 0 to 3, and combines them through fixed
 * 4x4 lookup tables indexed by those values. Callers must pass only the four constants; debugCheck
 * guards this in assertions, and an out-of-range index would throw ArrayIndexOutOfBoundsException
 * in the table methods. It also converts quantifiers to display suffixes and to an external
 * integer code set, and answers whether zero or several occurrences are allowed.
 */
package com.ellefen.xquery.typing;

public
final class Quantifier {

    public static final int ONE = 0; // occurrence == 1 (exactly one)
    public static final int ZERO_OR_ONE = 1; // occurrence == 0 or == 1
    public static final int ONE_OR_MORE = 2; // occurrence >= 1
    public static final int ZERO_OR_MORE = 3; // occurrence >= 0
    public static final int EXACTLY_ONE = ONE, QUESTION = ZERO_OR_ONE, PLUS = ONE_OR_MORE, STAR = ZERO_OR_MORE;

    /**
     * Entry [A][B] gives the occurrence of A's items followed by B's, which is the sum of the
     * counts. For example, ZERO_OR_ONE then ZERO_OR_ONE allows 0 to 2, giving ZERO_OR_MORE, and
     * ONE then ONE gives ONE_OR_MORE.
     */
    private static final int op_comma[][] = {
        {ONE_OR_MORE, ONE_OR_MORE, ONE_OR_MORE, ONE_OR_MORE},
        {ONE_OR_MORE, ZERO_OR_MORE, ONE_OR_MORE, ZERO_OR_MORE},
        {ONE_OR_MORE, ONE_OR_MORE, ONE_OR_MORE, ONE_OR_MORE},
        {ONE_OR_MORE, ZERO_OR_MORE, ONE_OR_MORE, ZERO_OR_MORE},
    };

    /**
     * Entry [A][B] covers every count either side allows. For example, ZERO_OR_ONE with
     * ONE_OR_MORE gives ZERO_OR_MORE, and ONE with ONE stays ONE.
     */
    private static final int op_bar[][] = {
        {ONE, ZERO_OR_ONE, ONE_OR_MORE, ZERO_OR_MORE},
        {ZERO_OR_ONE, ZERO_OR_ONE, ZERO_OR_MORE, ZERO_OR_MORE},
        {ONE_OR_MORE, ZERO_OR_MORE, ONE_OR_MORE, ZERO_OR_MORE},
        {ZERO_OR_MORE, ZERO_OR_MORE, ZERO_OR_MORE, ZERO_OR_MORE},
    };

    /**
     * Entry [A][B] keeps counts both sides allow. For example, ZERO_OR_ONE with ONE_OR_MORE leaves
     * only 1, giving ONE.
     */
    private static final int op_intersect[][] = {
        {ONE, ONE, ONE, ONE},
        {ONE, ZERO_OR_ONE, ONE, ZERO_OR_ONE},
        {ONE, ONE, ONE_OR_MORE, ONE_OR_MORE},
        {ONE, ZERO_OR_ONE, ONE_OR_MORE, ZERO_OR_MORE}
    };

    /**
     * Entry [first][second] is true when every count the first allows is also allowed by the
     * second. For example, match(ONE, ZERO_OR_MORE) is true, while match(ZERO_OR_MORE, ONE) is
     * false.
     */
    private static final boolean op_match[][] = { // indexed by [first][second]
        {true, true, true, true},
        {false, true, false, true},
        {false, false, true, true},
        {false, false, false, true},
    };

    /////////////////////////////////////////////
    // conversion helpers
    /////////////////////////////////////////////

    public static String toString (int quantifier) {
        // ONE has no suffix. Any value other than the first three, including an invalid one,
        // prints as "*".
        if (quantifier == ONE) {
            return "";
        } else if (quantifier == ZERO_OR_ONE) {
            return "?";
        } else if (quantifier == ONE_OR_MORE) {
            return "+";
        } else {
            return "*";
        }
    }

    /**
     * Maps each quantifier to a code in the range 100 to 103. fromSequenceTypeConstants reverses
     * the mapping for those four codes.
     */
    public static int toSequenceTypeConstants (int quantifier) {
        assert (debugCheck (quantifier));

        switch (quantifier) {
        case ONE:
            return 103;
        case ONE_OR_MORE:
            return 102;
        case ZERO_OR_ONE:
            return 100;
        case ZERO_OR_MORE:
        default:
            return 101;
        }
    }

    public static int fromSequenceTypeConstants (int constants) {
        switch (constants) {
        case 100:
            return ZERO_OR_ONE;
        case 101:
            return ZERO_OR_MORE;
        case 102:
            return ONE_OR_MORE;
        case 103:
            return ONE;
        // Code 104 also maps to ZERO_OR_ONE, so the two conversions do not round-trip for it.
        // Unknown codes assert and, with assertions off, become ZERO_OR_MORE.
        case 104:
            return ZERO_OR_ONE;
        default:
            assert (false);
            return ZERO_OR_MORE;
        }
    }

    /////////////////////////////////////////////
    // algebra
    /////////////////////////////////////////////

    public static int sequence (int A, int B) {
        // Looks up op_comma. For example, sequence(ONE, ZERO_OR_MORE) reads op_comma[0][3], which
        // is ONE_OR_MORE.
        return op_comma[A][B];
    }

    public static int choice (int A, int B) {
        return op_bar[A][B];
    }

    public static int intersect (int A, int B) {
        return op_intersect[A][B];
    }

    /**
     * Gives the same result as choice. For example, product(ONE_OR_MORE, ZERO_OR_ONE) reads
     * op_bar[2][1], which is ZERO_OR_MORE.
     */
    public static int product (int A, int B) {
        return choice (A,B);
    }

    public static boolean match (int A, int B) {
        return op_match[A][B];
    }

    /**
     * Quantifiers that guarantee at least one item map to ONE, and the others map to ZERO_OR_ONE.
     * For example, ZERO_OR_MORE becomes ZERO_OR_ONE.
     */
    public static
        int aggregate_quantifier (int quantifier) {
            assert (debugCheck (quantifier));

            switch (quantifier) {
            case ONE:
            case ONE_OR_MORE:
                return Quantifier.ONE;
            default:
                return Quantifier.ZERO_OR_ONE;
            }
        }
    /////////////////////////////////////////////
    // qualitative predicates
    /////////////////////////////////////////////
    public static boolean nillable (int quantifier) {
        assert (debugCheck (quantifier));

        // True exactly for the quantifiers that allow zero items.
        switch (quantifier) {
        case ZERO_OR_ONE:
        case ZERO_OR_MORE:
            return true;
        default:
            return false;
        }
    }

    public static boolean unbounded (int quantifier) {
        assert (debugCheck (quantifier));

        // True exactly for the quantifiers that allow more than one item.
        switch (quantifier) {
        case ONE_OR_MORE:
        case ZERO_OR_MORE:
            return true;
        default:
            return false;
        }
    }

    /////////////////////////////////////////////
    // assertion helpers
    /////////////////////////////////////////////

    public static boolean debugCheck (int q) {
        // Used inside assert statements, so the check runs only when assertions are enabled.
        return (q == ONE || q == ZERO_OR_ONE || q == ONE_OR_MORE || q == ZERO_OR_MORE);
    }
}
