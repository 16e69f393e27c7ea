package com.ellefen.xquery.util;

/**
 * Generates names made of a fixed prefix and a running number, e.g. "nrm15".
 * The number is written after its count of digits ("nrm215" for 15), so that the names of one
 * generator compare as Strings in the order they were made; they also serve as node ids.
 */
public class VarNameGenerator {
  private final String prefix;
  private long counter;

  public VarNameGenerator(String prefix) {
    this.prefix = prefix;
  }

  public String newVarName() {
    String nr = Long.toString(++counter);
    return prefix + nr.length() + nr;
  }

  /**
   * Starts the numbering anew.
   */
  public void restoreDefaults() {
    counter = 0;
  }
}
