/*
 * A resource that is released by a close call, which may throw XQueryException.
 */
package com.ellefen.xquery.util;

public interface ClosableResource {
  public void close() throws XQueryException;
}
