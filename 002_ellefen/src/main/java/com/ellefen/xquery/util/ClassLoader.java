/*
 * Loads and initialises classes by name and opens resources, choosing which class loader to use.
 * Internal classes always use the loader of this class, while external classes try the current
 * thread's context loader first and fall back to the same loader.
 */
package com.ellefen.xquery.util;

import java.io.InputStream;

public class ClassLoader {
  private ClassLoader() { }

  public static Class loadInternalClass(String className) throws ClassNotFoundException {
    return forName(className, false);
  }

  public static Class loadExternalClass(String className) throws ClassNotFoundException {
    return forName(className, true);
  }

  private static Class forName(String className, boolean isExternalClass) throws ClassNotFoundException {
    if (isExternalClass) {
      // Try the thread's context class loader first; fall back to this
      // class's loader if that fails
      try {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader()); 
      }
      catch (Exception e) {
      }
    }

    return Class.forName(className, true, getClassLoader(ClassLoader.class)); 
  }

  public static InputStream getResourceAsStream(String name) {
      return getResourceAsStream(ClassLoader.class, name);
  }

  public static InputStream getResourceAsStream(Class clazz, String name) {
      return getClassLoader(clazz).getResourceAsStream(name);
  }

  /**
   * Classes from the bootstrap loader report a null loader, so the system loader stands in and
   * lookups still have a loader.
   */
  private static java.lang.ClassLoader getClassLoader(Class clazz) {
      java.lang.ClassLoader cl = clazz.getClassLoader();
      if (cl == null) {
          cl = java.lang.ClassLoader.getSystemClassLoader();
      }
      return cl;
  }
}
