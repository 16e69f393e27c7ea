package com.ellefen.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over exactly one object.
 */
public class SingletonIterator implements Iterator {
  private Object item;
  private boolean done;

  public SingletonIterator(Object item) {
    this.item = item;
  }

  public boolean hasNext() {
    return !done;
  }

  public Object next() {
    if (done) {
      throw new NoSuchElementException();
    }
    done = true;
    Object o = item;
    // Not kept once returned.
    item = null;
    return o;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
