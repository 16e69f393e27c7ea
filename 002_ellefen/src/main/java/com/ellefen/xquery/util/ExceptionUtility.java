package com.ellefen.xquery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtility {
  private ExceptionUtility() {
  }

  /**
   * The stack trace of t as printed by printStackTrace.
   */
  public static String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}
