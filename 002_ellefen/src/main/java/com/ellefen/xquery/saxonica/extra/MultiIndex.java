package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.LastPositionFinder;
import com.ellefen.xquery.saxon.expr.SequenceIterable;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.EmptyIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.LookaheadIterator;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.sort.ComparisonKey;
import com.ellefen.xquery.saxon.sort.IntArraySet;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.sort.IntSet;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.BuiltInType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A MultiIndex represents an index on a sequence. It is not created in the first instance;
 * rather, it is built incrementally as requests are made using different types of search key.
 */
public class MultiIndex {

    /**
     * Items are addressed by their 0-based position through itemAt, which is what the index
     * stores.
     */
    private Value indexedValue;

    /**
     * Raises an XPTY0004 type error when a primitive type found in the sequence cannot be compared
     * with the sought type.
     */
    private interface PrimitiveTypeTester {
        public void test(BuiltInAtomicType soughtType) throws XPathException;
    }

    /**
     * typesPresent holds the primitive type fingerprints seen while building; typesChecked records
     * sought types already validated against them, so that check runs once per type.
     */
    private static class ValueIndex {
        public BuiltInAtomicType untypedType;
        public IntSet typesPresent;
        public IntSet typesChecked;
        public HashMap index;

        public ValueIndex(BuiltInAtomicType type, HashMap index) {
            this.untypedType = type;
            typesPresent = new IntArraySet();
            typesChecked = new IntArraySet();
            this.index = index;
        }
    }

    private List indexList;   // a list of ValueIndex objects. Each is a subindex used to find items that match a
                              // particular type of key value; untypedAtomic values in the sequence are converted
                              // to that type before indexing.
                              // Each index maps the comparison key of an atomic value to the set of positions of
                              // the items having that value. Note that an item may appear under more than one key
                              // because it has more than one atomized value.

    /**
     * Constructor
     */

    public MultiIndex(Value indexedValue) {
        indexList = new ArrayList(4);
        this.indexedValue = indexedValue;
    }

    /**
     * Build an index for one particular type, for example values of type xs:string
     * @param use an expression that evaluates the "use" subexpression for the value. It is evaluated
     * with each item of the indexed sequence in turn as the context item; the item's position (from 0)
     * is recorded in the index.
     * @param untypedType the type to which untypedAtomic values are converted before indexing
     *
     * @param typeTester a callback to determine whether each type found in the sequence
     * is comparable with the type being looked up
     * @param context the XPath dynamic evaluation context
     * @return the index
     */

    private ValueIndex buildIndex(SequenceIterable use,
                                      BuiltInAtomicType untypedType,
                                   PrimitiveTypeTester typeTester, XPathContext context,
                                   AtomicComparer comparer)
            throws XPathException {

        HashMap thisIndex = new HashMap(100);
        ValueIndex index = new ValueIndex(untypedType, thisIndex);
        IntHashSet typesFound = new IntHashSet(4);
        int i = 0;

        SequenceIterator iter = indexedValue.iterate();
        // A new context whose current iterator is the sequence, so "use" sees each item in turn as
        // the context item without disturbing the caller's focus.
        XPathContext c2 = context.newContext();
        c2.setCurrentIterator(iter);
        while (true) {
            Item node = iter.next();
            if (node == null) {
                break;
            }
            // Must come after iter.next(): the use expression reads the item just advanced to.
            SequenceIterator evalIter = use.iterate(c2);
            while (true) {
                AtomicValue item = (AtomicValue)evalIter.next();
                if (item == null) break;
                AtomicValue value = item;

                // if the value is untypedAtomic, first convert it untypedType
                if (item instanceof UntypedAtomicValue) {
                    // An untypedAtomic value that cannot be converted fails the whole build with
                    // FORG0001 rather than being skipped.
                    ConversionResult result = item.convert(untypedType, true, context);
                    if (result instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " + untypedType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException e = new XPathException(message);
                        e.setErrorCode("FORG0001");
                        e.setXPathContext(context);
                        throw e;
                    }
                    value = (AtomicValue)result;
                }

                // check that this type can be compared with other comparable types of values that need indexing,
                // by calling the type-checker function
                if (typesFound.add(value.getPrimitiveType().getFingerprint())) {
                    typeTester.test(item.getPrimitiveType());
                }

                // Add this value to the index

                ComparisonKey key = comparer.getComparisonKey(value);
                IntArraySet entries = (IntArraySet)thisIndex.get(key);
                if (entries == null) {
                    entries = new IntArraySet();
                    thisIndex.put(key, entries);
                }
                // A set, so an item whose atomized values repeat the same key is recorded once
                // under it.
                entries.add(i);
            }

            // Counts items, not atomized values, so positions match itemAt even when one item
            // yields several values.
            i++;
        }
        index.typesPresent = new IntArraySet(typesFound);
        return index;
    }

    private ValueIndex findIndex(BuiltInAtomicType untypedType) {
        // At most one subindex exists per untypedType, because one is added only when this search
        // finds none.
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex index = (ValueIndex)indexList.get(i);
            if (index.untypedType.equals(untypedType)) {
                return index;
            }
        }
        return null;
    }

    /**
     * Return an iterator over the nodes in the base sequence whose atomized content matches any of the keys
     * in a supplied iterator.
     * @param use the expression used to build an index when none exists yet for the key's type
     * @param keyIter an iterator over the keys to be looked up
     * @param generalComparison true for general comparison rules, false for value comparison rules
     * @param comparer for comparing atomic values
     * @param context  the XPath dynamic evaluation context
     * @return a SequenceIterator that returns the values in the base sequence that match any of the keys in the supplied
     *         sequence using the "=" operator in general comparison
     */

    public SequenceIterator findItems(SequenceIterable use,
                                      SequenceIterator keyIter,
                                      boolean generalComparison,
                                      AtomicComparer comparer,
                                      XPathContext context) throws XPathException {

        // Stays null until some key matches; results from several keys are merged so each item
        // appears once.
        IntArraySet selectedEntries = null;
        while (true) {

            AtomicValue key = (AtomicValue)keyIter.next();
            if (key == null) {
                break;
            }

            final BuiltInAtomicType soughtType = key.getPrimitiveType();
            final BuiltInAtomicType untypedType;   // the type we will use to index the values we are going to look for
            if (generalComparison) {
                // Integer keys use the double subindex, so untypedAtomic items are indexed as
                // doubles for them.
                untypedType = (soughtType.equals(BuiltInAtomicType.INTEGER)
                        ? BuiltInAtomicType.DOUBLE
                        : soughtType);

            } else {
                // Under value-comparison rules untypedAtomic items are always indexed as strings,
                // whatever the key type.
                untypedType = BuiltInAtomicType.STRING;
            }

            ValueIndex index = findIndex(untypedType);
            if (index == null) {
                PrimitiveTypeTester tester;
                if (generalComparison) {
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType itemType)
                                throws XPathException {
                            if (itemType != BuiltInAtomicType.UNTYPED_ATOMIC
                                    && soughtType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                                if (!Type.isComparable(itemType, soughtType, false)) {
                                    String message = "General comparison: cannot compare " + itemType +
                                            " to " + soughtType;
                                    XPathException err = new XPathException(message);
                                    err.setErrorCode("XPTY0004");
                                    err.setIsTypeError(true);
                                    throw err;
                                }
                            }
                        }
                    };
                } else {
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType itemType)
                                throws XPathException {
                            BuiltInAtomicType target =
                                    (soughtType == BuiltInAtomicType.UNTYPED_ATOMIC ? BuiltInAtomicType.STRING : soughtType);
                            BuiltInAtomicType targetItem =
                                    (itemType == BuiltInAtomicType.UNTYPED_ATOMIC ? BuiltInAtomicType.STRING : itemType);
                            if (!Type.isComparable(targetItem, target, false)) {
                                String message = "Value comparison: cannot compare " + itemType +
                                        " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                }

                index = buildIndex(use, untypedType, tester, context, comparer);
                indexList.add(index);
            } else if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC &&
                    !index.typesChecked.contains(soughtType.getFingerprint())) {
                // Check that the type we are looking for is comparable with the types in the index
                for (IntIterator iter = index.typesPresent.iterator(); iter.hasNext();) {
                    BuiltInAtomicType itemType = (BuiltInAtomicType)BuiltInType.getSchemaType(iter.next());
                    if (!Type.isComparable(soughtType, itemType, false)) {
                        String message = "Cannot compare " + itemType + " to " + soughtType;
                        XPathException err = new XPathException(message);
                        err.setErrorCode("XPTY0004");
                        err.setIsTypeError(true);
                        throw err;
                    }
                }
                index.typesChecked.add(soughtType.getFingerprint());
            }

            // Reached only for an untypedAtomic key under general comparison: the key is converted
            // to each type present and looked up under each, so one key can match items of several
            // types.
            if (untypedType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                for (IntIterator iter = index.typesPresent.iterator(); iter.hasNext();) {
                    BuiltInAtomicType itemType = (BuiltInAtomicType)BuiltInType.getSchemaType(iter.next());
                    ConversionResult result = key.convert(itemType, true, context);
                    if (result instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " + itemType.getDisplayName() +
                            " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException e = new XPathException(message);
                        e.setErrorCode("FORG0001");
                        e.setXPathContext(context);
                        throw e;
                    }
                    AtomicValue keyItem = (AtomicValue) result;
                    IntArraySet entries = (IntArraySet)index.index.get(comparer.getComparisonKey(keyItem));
                    if (entries != null) {
                        // If this is the first key to match the current node, we can use the set of nodes
                        // from the index directly. Otherwise we must return a list that doesn't contain the node twice
                        if (selectedEntries == null) {
                            // The first match is wrapped in a new set instead of handing out the
                            // index's own set object.
                            selectedEntries = new IntArraySet(entries);
                        } else {
                            selectedEntries = selectedEntries.union(entries);
                        }
                    }

                }
            } else {
                IntArraySet entries = (IntArraySet)index.index.get(comparer.getComparisonKey(key));
                if (entries != null) {
                    // If this is the first key to match the current node, we can use the set of nodes
                    // from the index directly. Otherwise we must return a list that doesn't contain the node twice
                    if (selectedEntries == null) {
                        selectedEntries = new IntArraySet(entries);
                    } else {
                        selectedEntries = selectedEntries.union(entries);
                    }
                }
            }
        }

        // Covers an empty key sequence as well as keys that matched nothing.
        if (selectedEntries == null) {
            return EmptyIterator.getInstance();
        }

        int nselected = selectedEntries.size();
        if (nselected == 0) {
            return EmptyIterator.getInstance();
        } else if (nselected == 1) {
            // A single match avoids creating a SelectedItemsIterator.
            return SingletonIterator.makeIterator(indexedValue.itemAt(selectedEntries.getFirst()));
        } else {
            // iterate over the items at the selected positions
            return new SelectedItemsIterator(selectedEntries);
        }
    }

    /**
     * Iterates the selected positions; position() is 1-based and counts items returned, while
     * current holds the index position of the last item returned.
     */
    private class SelectedItemsIterator
            implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        IntSet selection;
        IntIterator iter;
        int position = 0;
        int current = 0;

        public SelectedItemsIterator(IntSet selection) {
            this.selection = selection;
            iter = selection.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Item next() throws XPathException {
            if (iter.hasNext()) {
                position++;
                current = iter.next();
                return indexedValue.itemAt(current);
            } else {
                return null;
            }
        }

        public Item current() {
            try {
                return indexedValue.itemAt(current);
            } catch (XPathException e) {
                // A checked exception cannot escape current(), so a failure rereading an item is
                // turned into an error.
                throw new AssertionError("Rereading an item failed");
            }
        }

        public int position() {
            return position;
        }

        public void close() {

        }

        /**
         * Restarts from the first selected position, sharing the same selection set.
         */
        public SequenceIterator getAnother() throws XPathException {
            return new SelectedItemsIterator(selection);
        }

        public int getLastPosition() throws XPathException {
            // The count is known without reading, which backs the LAST_POSITION_FINDER property.
            return selection.size();
        }

        public int getProperties() {
            return LAST_POSITION_FINDER | LOOKAHEAD;
        }
    }

}
