/*
 * Holds a fixed source position (line, column and location URI), taken either from explicit
 * numbers or from an expression's own line and column getters.
 */
package com.ellefen.xquery.expr;

public class ExpressionLocation {
  public final int lineNumber;
  public final int columnNumber;
  public final String locationUri;

  public ExpressionLocation(int lineNumber, int columnNumber, String locationUri) {
    this.lineNumber = lineNumber;
    this.columnNumber = columnNumber;
    this.locationUri = locationUri;
  }

  public ExpressionLocation(Expression expression, String locationUri) {
    this.lineNumber = expression.getLineNumber();
    this.columnNumber = expression.getColumnNumber();
    this.locationUri = locationUri;
  }

  public String toString() {
    return "line "+lineNumber+", column "+columnNumber+" in "+locationUri;
  }
}
