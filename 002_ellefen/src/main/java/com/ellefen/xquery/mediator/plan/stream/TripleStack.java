/*
 * Keeps a stack of element names as three parallel arrays, where index i across localName, prefix
 * and uri forms one entry and size counts the live entries. push grows all three arrays together
 * when they are full, while pop and clear only move the size counter. toString prints the three
 * arrays on separate lines.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.FastStringBuffer;

/**
 * This stack is used to keep track of element names
 * (local name, prefix, namespace) in three parallel arrays.
 * It is used in the same way as a Deque<Triple> where a triple
 * is a String[3].
 */
class TripleStack
{
    /**
     * Only indices below size are live, and slots at size or above still hold references from
     * earlier pushes.
     */
    public String[] localName;
    public String[] prefix;
    public String[] uri;
    public int size = 0;

    public TripleStack()
    {
        this.localName = new String[10];
        this.prefix = new String[10];
        this.uri = new String[10];
    }

    public void clear()
    {
        size = 0;
    }

    public void push(String localName, String prefix, String uri)
    {
        // When full, each array grows to 2n+1 slots, so 10 becomes 21 and then 43, and the three
        // lengths stay equal.
        if(this.localName.length == size)
        {
            String[] localNameNew = new String[2*this.localName.length + 1];
            System.arraycopy(this.localName, 0, localNameNew, 0, this.localName.length);
            this.localName = localNameNew;
            String[] prefixNew = new String[2*this.prefix.length + 1];
            System.arraycopy(this.prefix, 0, prefixNew, 0, this.prefix.length);
            this.prefix = prefixNew;
            String[] uriNew = new String[2*this.uri.length + 1];
            System.arraycopy(this.uri, 0, uriNew, 0, this.uri.length);
            this.uri = uriNew;
        }

        this.localName[size] = localName;
        this.prefix[size] = prefix;
        this.uri[size] = uri;
        ++size;
    }

    public void pop()
    {
        assert size >=0;
        --size;
    }

    public String toString()
    {
        String sep = System.getProperty("line.separator");
        // Each array is printed up to size entries, as in "[a, b]", with null entries shown as
        // "null".
        return toString(localName, size) + sep + toString(prefix, size) + sep + toString(uri, size);
    }

    private static String toString(Object[] arr, int size)
    {
        FastStringBuffer fsb = new FastStringBuffer();
        fsb.append('[');
        for(int i = 0; i < size; ++i)
        {
            if(i > 0)
                fsb.append(", ");
            fsb.append(arr[i] == null ? "null" : arr[i].toString());
        }
        fsb.append(']');
        return fsb.toString();
    }
}
