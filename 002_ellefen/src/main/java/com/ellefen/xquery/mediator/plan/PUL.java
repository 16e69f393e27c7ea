/*
 * Collects pending update primitives into five buckets and hands them back in bucket order. add
 * routes each PULEntry by its primitive. Insert-into, insert-attributes, replace-value and rename
 * share the first bucket, positional inserts go to the second, replace-node to the third,
 * replace-element-content to the fourth, and delete to the fifth. For the replace and rename
 * primitives, add first scans the destination bucket and throws an XUDY0015, XUDY0016 or XUDY0017
 * exception when an entry with the same primitive already targets the same node. The iterator
 * captures bucket sizes when it is created.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;


/**
 * Collection of primitives to be executed in a batch
 */
class PUL {
    public PUL() {
    }

    public void add(PULEntry entry) throws XQueryException {
        // A primitive matched by no case only trips the assertion. With assertions disabled, the
        // entry is not stored.
        switch(entry.primitive)
        {
            case UpdatePrimitive.INSERT_INTO:
            case UpdatePrimitive.INSERT_ATTRIBUTES:
                collection1_.add(entry);
                break;
            case UpdatePrimitive.INSERT_BEFORE:
            case UpdatePrimitive.INSERT_AFTER:
            case UpdatePrimitive.INSERT_INTO_AS_FIRST:
            case UpdatePrimitive.INSERT_INTO_AS_LAST:
                collection2_.add(entry);
                break;
            case UpdatePrimitive.DELETE:
                collection5_.add(entry);
                break;
            case UpdatePrimitive.REPLACE_NODE:    //need to check if merge can be done
                if
                (
                    !checkMerge(collection3_, entry)
                )
                    throw MediatorMessage.createException("XUDY0016");
                collection3_.add(entry);
                break;
            case UpdatePrimitive.REPLACE_ELEMENT_CONTENT:    //need to check if merge can be done
                if
                (
                    !checkMerge(collection4_, entry)
                )
                    throw MediatorMessage.createException("XUDY0017");
                collection4_.add(entry);
                break;
            case UpdatePrimitive.REPLACE_VALUE:    //need to check if merge can be done
                // Replace-value and rename are checked against the first bucket, which also holds
                // inserts. Because checkMerge compares primitives as well, only an earlier entry
                // with the same primitive on the same node causes rejection.
                if
                (
                    !checkMerge(collection1_, entry)
                )
                    throw MediatorMessage.createException("XUDY0017");
                collection1_.add(entry);
                break;
            case UpdatePrimitive.RENAME:   //need to check if merge can be done
                if
                (
                    !checkMerge(collection1_, entry)
                )
                    throw MediatorMessage.createException("XUDY0015");
                collection1_.add(entry);
                break;
            default:
                assert false;
                break;
        };
    }

    public boolean isEmpty() {
        // True only when all five buckets are empty.
        return collection1_.isEmpty() &&  collection2_.isEmpty() && collection3_.isEmpty() && collection4_.isEmpty() && collection5_.isEmpty();
    }

    public Iterator iterator() {
        return new PULIterator();
    }

	public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Entries are joined in the same bucket order the iterator uses, separated by a comma and
        // a newline. An empty list gives an empty string.
        ArrayList[] cols = new ArrayList[] { collection1_, collection2_, collection3_, collection4_, collection5_};
        boolean first = true;
        for (int i = 0; i < cols.length; i++)
        {
            for(int j = 0; j < cols[i].size(); j++)
            {
               if (!first) sb.append(", \n");
               first = false;
               sb.append(cols[i].get(j).toString());
            }
        }
        return sb.toString();
	}

    /**
	 * @param list
	 * @param entry to be merged
	 * @return true if entry can be added to list without violating rules
	 */
	private static boolean checkMerge(ArrayList list, PULEntry entry)
    {
		// Linear scan that returns false at the first entry with an equal primitive whose target
		// is the same node according to isSameNodeInfo. An empty list always returns true.
		for (Iterator it = list.iterator(); it.hasNext();)
        {
			PULEntry ple = (PULEntry) it.next();
            if (entry.primitive == ple.primitive && entry.targetId.isSameNodeInfo(ple.targetId))
                return false;
        }
        return true;
	}

    private ArrayList collection1_ = new ArrayList();
    private ArrayList collection2_ = new ArrayList();
    private ArrayList collection3_ = new ArrayList();
    private ArrayList collection4_ = new ArrayList();
    private ArrayList collection5_ = new ArrayList();
    private class PULIterator implements Iterator
    {
        private int[] sizes;
        private int index;

        {
            // sizes holds cumulative end offsets, so sizes[k] counts all entries in buckets 0
            // through k.
            sizes =  new int[5];
            index = 0;
        }

        public PULIterator()
        {
            // Example: bucket sizes 2, 0, 3, 1, 0 give sizes {2, 2, 5, 6, 6}, so hasNext is true
            // while index runs from 0 to 5.
            sizes[0] = collection1_.size();
            sizes[1] = sizes[0] + collection2_.size();
            sizes[2] = sizes[1] + collection3_.size();
            sizes[3] = sizes[2] + collection4_.size();
            sizes[4] = sizes[3] + collection5_.size();
        }

        public boolean hasNext()
        {
            return index < sizes[4];
        }

        public Object next()
        {
            int i = 0;
            // Finds the first bucket whose cumulative end exceeds index, skipping empty buckets.
            // With sizes {2, 2, 5, 6, 6} and index 3, i passes 0 and 1 because 3 >= 2, then stops
            // at 2 because 3 < 5.
            for(; i < sizes.length && index >= sizes[i]; i++);
            ArrayList[] cols = new ArrayList[] { collection1_, collection2_, collection3_, collection4_, collection5_};
            // Continuing that example, the local offset is 3 - sizes[1] = 1, so the result is the
            // second entry of the third bucket.
            Object o = cols[i].get(index - (i > 0 ? sizes[i - 1]: 0));
            index++;
            return o;
        }

        //remove is not supported
        public void remove()
        {
            // Removal only trips the assertion and otherwise leaves the buckets unchanged.
            assert false;
        }
    }

}
