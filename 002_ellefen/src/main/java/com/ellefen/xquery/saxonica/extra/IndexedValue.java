package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.LastPositionFinder;
import com.ellefen.xquery.saxon.expr.SequenceIterable;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.ArrayIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequence held fully in memory that caches one MultiIndex per distinct "use" expression for as
 * long as the value lives.
 */
public class IndexedValue extends Value {

    /**
     * The wrapped list of item holding values found from the source sequence
     */
    private Item[] value = null;

    /**
     * Number of valid items; the array may be longer, and slots from end onwards are unused.
     */
    private int end;

    /**
     * Parallel to indexes: the expression at position i owns the MultiIndex at position i.
     */
    private List indexedExpressions = new ArrayList(3);
    private List indexes = new ArrayList(3);

    /**
     * Constructor using an iterator to supply the items in the sequence. Note that this function loads
     * the entire value into an in-memory list.
     *
     * @param iter an iterator over the items in the sequence. Note that the IndexedValue object
     * contains the result of reading this iterator; it is not necessary to read the iterator after
     * creating the IndexedValue
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     *          if a failure occurs reading the input iterator
     */

    public IndexedValue(SequenceIterator iter) throws XPathException {
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            Item[] array = new Item[20];
            int i = 0;
            while (true) {
                Item next = iter.next();
                if (next == null) {
                    break;
                }
                // Grows while one slot is still spare, doubling the count read so far: with the
                // initial 20 slots, reaching i = 19 gives a 38-slot array.
                if (i >= array.length - 1) {
                    Item[] array2 = new Item[i * 2];
                    System.arraycopy(array, 0, array2, 0, i);
                    array = array2;
                }
                array[i++] = next;
            }
            // Trims only when more than 2000 slots would be wasted; smaller slack is kept to avoid
            // another copy.
            if (array.length - i > 2000) {
                Item[] array2 = new Item[i];
                System.arraycopy(array, 0, array2, 0, i);
                array = array2;
            }
            value = array;
            end = i;

        } else {
            // the number of items is known in advance
            end = ((LastPositionFinder)iter).getLastPosition();
            // Sized from the reported last position; the loop fills it in iteration order.
            value = new Item[end];
            int i = 0;
            while (true) {
                Item next = iter.next();
                if (next == null) {
                    break;
                }
                value[i++] = next;
            }
        }

    }



    /**
     * Iterate over the items making up this IndexedValue. Note that there must be a separate iterator for each
     * invocation of this method; however, it is not advisable to perform other operations on this IndexedValue
     * while an iteration is in progress.
     *
     * @return a newly created iterator over the items in the sequence
     */

    public SequenceIterator iterate() throws XPathException {
        // Bounded by end, so the unused tail of the array is never returned.
        return new ArrayIterator(value, 0, end);
    }

    /**
     * Get the n'th item in the sequence (starting from 0). This is defined only
     * for a fixed list.
     *
     * @param n the index of the Item to retrieve, starting from 0
     * @return the n'th Item if it exists, or null otherwise
     */

    public Item itemAt(int n) throws XPathException {
        if (n < 0 || n >= end) {
            return null;
        }
        return value[n];
    }

    public int getLength() throws XPathException {
        return end;
    }

    /**
     * Return the items of this sequence whose "use" value matches any of the supplied keys. The argument to this
     * method is a SequenceIterable that returns the atomized "use" value of an item; these values are compared
     * with the keys using the supplied comparer. An index is built for each distinct "use" expression on first
     * request. The response is a SequenceIterator over items from the indexed sequence (in their original order)
     * whose atomized value matches.
     *
     * @param iterable       this is a SequenceIterable that can provide the key values to be looked up
     * @param keyIter        an iterator over the keys to be looked up
     * @param generalComparison indicates which types of comparison to allow
     * @param context        the XPathContext
     * @param comparer       for comparing atomic values
     * @return a SequenceIterator that returns the nodes in the indexed list that match any of the keys in the supplied
     *         sequence using the "=" operator in general comparison
     */

    public SequenceIterator findItems(SequenceIterable iterable, SequenceIterator keyIter, boolean generalComparison, AtomicComparer comparer, XPathContext context) throws XPathException {
        MultiIndex index = null;
        for (int i=0; i < indexedExpressions.size(); i++) {
            // An identity match is checked first; equals() lets an equal but distinct expression
            // share the cached index.
            if (indexedExpressions.get(i) == iterable || (indexedExpressions.get(i)).equals(iterable)) {
                index = (MultiIndex) indexes.get(i);
                break;
            }
        }
        if (index == null) {
            // The MultiIndex starts empty and builds subindexes lazily as keys of new types are
            // requested.
            index = new MultiIndex(this);
            indexedExpressions.add(iterable);
            indexes.add(index);
        }
        return index.findItems(iterable, keyIter, generalComparison, comparer, context);
    }

}
