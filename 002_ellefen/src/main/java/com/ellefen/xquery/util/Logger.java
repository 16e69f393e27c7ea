/*
 * Wraps a java.util.logging logger and writes every message at FINE; isLoggable lets callers skip
 * building messages when FINE is off.
 */
package com.ellefen.xquery.util;

import java.util.logging.Level;

public class Logger {
  private static final Level jdkLevel = Level.FINE;

  private java.util.logging.Logger jdkLogger;

  public Logger(String loggerName) {
    jdkLogger = java.util.logging.Logger.getLogger(loggerName);
  }

  public java.util.logging.Logger getJdkLogger() {
    return jdkLogger;
  }

  public boolean isLoggable() {
    return jdkLogger.isLoggable(jdkLevel);
  }

  public void log(String msg) {
    // Fixed class and method names are passed to logp, so these records do not show the real
    // caller.
    jdkLogger.logp(jdkLevel, "unknownClass", "unknownMethod", msg);
  }

  public void log(String sourceClass, String sourceMethod, String msg) {
    jdkLogger.logp(jdkLevel, sourceClass, sourceMethod, msg);
  }
}
