package com.ellefen.xquery.util;

/**
 * Small Object helpers.
 */
public class ObjectUtility {
  private ObjectUtility() {
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean equals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }
}
