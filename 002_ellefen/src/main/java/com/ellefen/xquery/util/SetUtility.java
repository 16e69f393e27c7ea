package com.ellefen.xquery.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Set helpers for collections of variables and the like.
 */
public class SetUtility {
  private SetUtility() {
  }

  /**
   * True if no element of s1 is contained in s2.
   */
  public static boolean intersectIsEmpty(Collection s1, Collection s2) {
    return getNrOfCommonElements(s1, s2) == 0;
  }

  /**
   * The number of elements of s1 that are contained in s2.
   */
  public static int getNrOfCommonElements(Collection s1, Collection s2) {
    // Iterate over the smaller collection and look up in the larger one.
    if (s1.size() > s2.size()) {
      Collection t = s1;
      s1 = s2;
      s2 = t;
    }
    int n = 0;
    for (Iterator it = s1.iterator(); it.hasNext();) {
      if (s2.contains(it.next())) {
        n++;
      }
    }
    return n;
  }
}
