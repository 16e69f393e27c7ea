package com.ellefen.xquery.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A stack like java.util.Stack, but without synchronization. The bottom of the stack is index 0,
 * so get(i) and iterator() go from bottom to top.
 */
public class UnsynchronizedStack extends ArrayList {

  public UnsynchronizedStack() {
  }

  public Object push(Object o) {
    add(o);
    return o;
  }

  public Object pop() {
    int n = size();
    if (n == 0) {
      throw new EmptyStackException();
    }
    return remove(n - 1);
  }

  public Object peek() {
    int n = size();
    if (n == 0) {
      throw new EmptyStackException();
    }
    return get(n - 1);
  }

  public boolean empty() {
    return isEmpty();
  }

  public void pushBoolean(boolean b) {
    push(Boolean.valueOf(b));
  }

  public boolean popBoolean() {
    return ((Boolean) pop()).booleanValue();
  }
}
