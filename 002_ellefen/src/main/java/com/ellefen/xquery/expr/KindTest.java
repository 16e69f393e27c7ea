/*
 * Abstract base for node-kind tests; each subclass reports the node kind it matches.
 */
package com.ellefen.xquery.expr;

public abstract class KindTest extends Expression
{
  public abstract byte getNodeKind();
}
