package com.ellefen.xquery3;

/**
 * A sequence type: an item type and the occurrence of its items.
 */
public interface XQSequenceType {

    public static final int OCC_ZERO_OR_ONE = 1;
    public static final int OCC_EXACTLY_ONE = 2;
    public static final int OCC_ZERO_OR_MORE = 3;
    public static final int OCC_ONE_OR_MORE = 4;
    public static final int OCC_EMPTY = 5;

    XQItemType getItemType();

    /** Returns one of the OCC_ constants. */
    int getItemOccurrence();
}
