package com.ellefen.xquery.mediator.plan;

/**
 * The codes of the update primitives held in a pending update list (see PUL, PULEntry and
 * ExecutionPlanImpl.updApplyUpdates).
 */
final class UpdatePrimitive
{
    static final int INSERT_BEFORE = 0;
    static final int INSERT_AFTER = 1;
    static final int INSERT_INTO = 2;
    static final int INSERT_INTO_AS_FIRST = 3;
    static final int INSERT_INTO_AS_LAST = 4;
    static final int INSERT_ATTRIBUTES = 5;
    static final int DELETE = 6;
    static final int REPLACE_NODE = 7;
    static final int REPLACE_VALUE = 8;
    static final int REPLACE_ELEMENT_CONTENT = 9;
    static final int RENAME = 10;

    private static final String[] NAMES = {
        "insertBefore", "insertAfter", "insertInto", "insertIntoAsFirst", "insertIntoAsLast",
        "insertAttributes", "delete", "replaceNode", "replaceValue", "replaceElementContent", "rename" };

    private UpdatePrimitive()
    {
    }

    /** True for a known primitive code; meant for asserts. */
    static boolean debugCheckPrimitive(int primitive)
    {
        return primitive >= INSERT_BEFORE && primitive <= RENAME;
    }

    /** The name of the primitive in the XQuery Update Facility, e.g. "insertBefore" for 0. */
    static String toString(int primitive)
    {
        return debugCheckPrimitive(primitive) ? NAMES[primitive] : "unknown(" + primitive + ")";
    }
}
