/*
 * Operations that UnionResultSet passes on to each of its members, so every member must implement
 * them.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.util.XQueryException;

public interface TreeResultSetUpdate {
  public void executeDeferredUpdates() throws XQueryException; 

  public void executeDeferredCacheValues() throws XQueryException;
  
  public void commitExecutes() throws XQueryException;
}
