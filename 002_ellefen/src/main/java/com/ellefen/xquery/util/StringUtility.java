package com.ellefen.xquery.util;

/**
 * Small String helpers.
 */
public class StringUtility {
  private StringUtility() {
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean equals(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  /**
   * Returns s, or "" for null.
   */
  public static String noNullString(String s) {
    return s == null ? "" : s;
  }

  /**
   * The elements' string forms, one per line; "null" for a null array or element.
   */
  public static String toString(Object[] objects) {
    if (objects == null) {
      return "null";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < objects.length; i++) {
      if (i > 0) {
        sb.append('\n');
      }
      sb.append(objects[i]);
    }
    return sb.toString();
  }
}
