package com.ellefen.xquery.expr;

/**
 * Iterator abstraction for ExpressionList.
 * <p>This interface is very similar to java.util.Iterator.</p>
 *
 * @see ExpressionList
 *
 */
public interface ExpressionIterator {

    public boolean hasNext();

    public Expression next();

    /**
     * Removes the element last returned by next(), which lets callers drop entries during a scan.
     */
    public void remove();
}
