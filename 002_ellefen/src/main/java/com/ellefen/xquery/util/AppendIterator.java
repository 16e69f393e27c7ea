package com.ellefen.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the constructor's iterator, then each iterator from nextIterator() until that returns
 * null. Empty iterators are skipped.
 */
public abstract class AppendIterator implements Iterator {
    private Iterator iter;
    /**
     * Caches the answer so repeated hasNext calls don't move on to further iterators.
     */
    private byte hasNext = FilterIterator.HAS_UNKNOWN;

    public AppendIterator() {
        this(null);
    }

    /**
     * null starts empty, so the first hasNext goes straight to nextIterator().
     */
    protected AppendIterator(Iterator iter) {
        if (iter == null) {
            iter = EmptyIterator.Instance;
        }

        this.iter = iter;
    }

    public final boolean hasNext() {
        // If we don't have an iterator then we don't have any more
        // iterators so there is no point in going any farther.
        if (iter == null) {
            // iter is null only once nextIterator() has returned null, and it is not called again
            // after that.
            return false;
        }

        // Trust what we already know
        if (hasNext != FilterIterator.HAS_UNKNOWN) {
            return FilterIterator.HasToBoolean[hasNext];
        }

        // Move on to the following iterators once the current one is exhausted
        if (iter.hasNext()) {
            hasNext = FilterIterator.HAS_TRUE;
        }
        else {
            iter = nextIterator();
            while (iter != null) {
                if (iter.hasNext()) {
                    hasNext = FilterIterator.HAS_TRUE;
                    return FilterIterator.HasToBoolean[hasNext];
                }
                iter = nextIterator();
            }

            hasNext = FilterIterator.HAS_FALSE;
        }

        return FilterIterator.HasToBoolean[hasNext];
    }

    public final Object next() {
        if (iter == null) {
            throw new NoSuchElementException();
        }

        if (hasNext == FilterIterator.HAS_UNKNOWN) {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
        }

        // Reset so that the next hasNext looks again at the current iterator.
        hasNext = FilterIterator.HAS_UNKNOWN;
        return iter.next();
    }

    public final void remove() {
        if (iter == null) {
            throw new UnsupportedOperationException();
        }
        iter.remove();
    }

    /**
     * The next iterator to use to dereference in case we get to the end
     * of the iterator with which we're constructed.
     *
     * @return The next iterator to use.
     */
    protected abstract Iterator nextIterator();
}
