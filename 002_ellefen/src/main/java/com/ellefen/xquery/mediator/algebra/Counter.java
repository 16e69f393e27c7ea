/*
 * Keeps a mutable occurrence count for each key in a Map owned by the caller, with static helpers
 * that bump a count, read it, and find the keys seen exactly once. Every value in the map must be
 * a Counter: increase stores them, and the other helpers cast each value back.
 */
package com.ellefen.xquery.mediator.algebra;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Counter {

    /**
     * Starts at 1 because a Counter is created only on a key's first occurrence.
     */
    public int counter = 1;

    public String toString() {
        return Integer.toString(counter);
    }

    /**
     * Returns the count after the call: three calls with the same key return 1, 2 and 3.
     */
    public static int increase(Map map, Object object) {
        assert (map != null);
        assert (object != null);
        if (map.containsKey(object)) {
            return ++((Counter) map.get(object)).counter;
        } else {
            Counter counter = new Counter();
            map.put(object, counter);
            return counter.counter;
        }
    }

    /**
     * The key must already be present; with assertions off, a missing key makes the cast value
     * null and the field read throws NullPointerException.
     */
    public static int getCounter(Map map, Object object) {
        assert (map != null);
        assert (!map.isEmpty());
        assert (object != null);
        assert (map.containsKey(object));
        return ((Counter) map.get(object)).counter;
    }

    /**
     * Each key is cast, so all keys must be Strings; with assertions off an empty map gives an
     * empty set. For {a=1, b=2, c=1} the result is {a, c}.
     */
    public static Set getAllKeyWithCounterOne(Map map) {
        assert (map != null);
        assert (!map.isEmpty());
        Set columns = new HashSet();
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String column = (String) entry.getKey();
            Counter counter = (Counter) entry.getValue();
            if (counter.counter == 1) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Applies the same test as getAllKeyWithCounterOne but returns only how many keys pass; for
     * {a=1, b=2, c=1} it returns 2.
     */
    public static int getNrOfKeyWithCounterOne(Map map) {
        assert (map != null);
        assert (!map.isEmpty());
        int nrOfKeys = 0;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Counter counter = (Counter) entry.getValue();
            if (counter.counter == 1) {
                nrOfKeys++;
            }
        }
        return nrOfKeys;
    }
}
