/*
 * Wraps an iterator and yields only the items for which the subclass's accept returns true,
 * reading one item ahead. hasNext pulls from the source until accept passes, then caches that item
 * and a three-state flag. next returns the cached item, calling hasNext first when nothing is
 * cached, and then resets the flag to unknown.
 */
package com.ellefen.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract public class FilterIterator implements Iterator {

  static byte HAS_FALSE = 0;
  static byte HAS_TRUE = 1;
  static byte HAS_UNKNOWN = 2;

  /**
   * Indexed by HAS_FALSE or HAS_TRUE to turn the cached flag into a boolean.
   */
  static final boolean HasToBoolean[] = { false, true };

  private final Iterator iter;
  private byte hasNext = HAS_UNKNOWN;
  private Object nextItem = null;

  protected FilterIterator(Iterator iter) {
    assert iter != null;
    this.iter = iter;
  }

  abstract protected boolean accept(Object item);

  public final boolean hasNext() {

    if (hasNext == HAS_UNKNOWN) {
      while (iter.hasNext()) {
        Object o = iter.next();
        if (accept(o)) {
          hasNext = HAS_TRUE;
          nextItem = o;
          return HasToBoolean[hasNext];
        }
      }
      hasNext = HAS_FALSE;
      nextItem = null;
    }

    return HasToBoolean[hasNext];
  }

  public final Object next() {

    Object o = null;

    if (hasNext == HAS_UNKNOWN) {

      assert nextItem == null;

      if (hasNext() == false) {
        throw new NoSuchElementException();
      }

      assert nextItem != null;

      o = nextItem;

    } else {

      assert nextItem != null;

      o = nextItem;
    }

    hasNext = HAS_UNKNOWN;
    nextItem = null;

    return o;
  }

  public final void remove() {
    iter.remove();
    hasNext = HAS_UNKNOWN;
    nextItem = null;
  }
}
