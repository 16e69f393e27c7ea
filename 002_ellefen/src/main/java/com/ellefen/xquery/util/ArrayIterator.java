/*
 * Walks an Object array as a ListIterator. Mutation is off by default: add, remove and set go
 * through protected hooks that throw UnsupportedOperationException unless a subclass overrides
 * them and returns the updated array.
 */
package com.ellefen.xquery.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements ListIterator {
    private Object[] arr;
    /**
     * Index of the element most recently returned; -1 means nothing has been returned yet.
     */
    private int arrIx;

    public ArrayIterator(Object[] arr) {
        reset(arr);
    }

    protected ArrayIterator() {
    }

    public final void add(Object o) {
        // The new element goes right after the current one and the index moves onto it, so next
        // then returns the element that followed before the insert.
        arr = addToArray(arr, arrIx + 1, o);
        arrIx++;
    }

    public final boolean hasNext() {
        return arrIx + 1 < arr.length;
    }

    /**
     * True only past the first element, because previous returns the element before the one last
     * returned. Example: after next returned index 2, previous returns index 1.
     */
    public final boolean hasPrevious() {
        return arrIx > 0;
    }

    public final Object next() {
        if (arrIx + 1 == arr.length) {
            throw new NoSuchElementException();
        }

        return arr[++arrIx];
    }

    public final int nextIndex() {
        return arrIx + 1 == arr.length ? arr.length : arrIx + 1;
    }

    public final Object previous() {
        if (arrIx <= 0) {
            throw new NoSuchElementException();
        }

        return arr[--arrIx];
    }

    public final int previousIndex() {
        return arrIx <= 0 ? -1 : arrIx - 1;
    }

    public final void remove() {
        // The index steps back after removal so that next returns the element that shifted into
        // the removed slot.
        arr = removeFromArray(arr, arrIx--);
    }

    public final void set(Object o) {
        arr = setInArray(arr, arrIx, o);
    }

    /**
     * Rewinds to before the first element; a subclass built with the no-argument constructor calls
     * this to supply its array.
     */
    protected void reset(Object[] arr) {
        assert arr != null;
        this.arr = arr;
        arrIx = -1;
    }

    protected Object[] addToArray(Object[] arr, int arrIx, Object o) {
        throw new UnsupportedOperationException();
    }

    protected Object[] removeFromArray(Object[] arr, int arrIx) {
        throw new UnsupportedOperationException();
    }

    protected Object[] setInArray(Object[] arr, int arrIx, Object o) {
        throw new UnsupportedOperationException();
    }
}
