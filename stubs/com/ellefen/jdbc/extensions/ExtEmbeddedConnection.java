/*
 * Stand-in for the interface of the maker's own JDBC drivers (com.ellefen.jdbc.extensions), which cannot be had.
 * Only the member that ExtractorDataSource calls. No served driver implements it, so the unlock call is never made.
 */
package com.ellefen.jdbc.extensions;

public interface ExtEmbeddedConnection
{
  void unlock(String lock);
}
