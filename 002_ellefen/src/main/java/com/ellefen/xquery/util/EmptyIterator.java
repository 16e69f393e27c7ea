/*
 * A shared ListIterator over no elements, reached through Instance. Both directions report
 * nothing, nextIndex 0 and previousIndex -1 match an empty list, and every mutating call throws.
 */
package com.ellefen.xquery.util;

import java.util.ListIterator;

public class EmptyIterator implements ListIterator {
    public static final ListIterator Instance = new EmptyIterator();

    private EmptyIterator() {
    }

    public void add(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        return false;
    }

    public boolean hasPrevious() {
        return false;
    }

    public Object next() {
        // Calling next is a caller error: it fails the assertion when assertions are enabled and
        // otherwise returns null rather than throwing.
        assert false;
        return null;
    }

    public int nextIndex() {
        return 0;
    }

    public Object previous() {
        assert false;
        return null;
    }

    public int previousIndex() {
        return -1;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void set(Object o) {
        throw new UnsupportedOperationException();
    }
}
