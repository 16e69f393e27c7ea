/*
 * Lets a node pass itself to the matching ExpressionVisitor overload.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public interface ExpressionVisitable {
  public void accept(ExpressionVisitor visitor) throws XQueryException;
}
