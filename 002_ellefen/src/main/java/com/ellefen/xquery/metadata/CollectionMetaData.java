package com.ellefen.xquery.metadata;

import java.util.Collection;

/**
 * The metadata of one collection of a data source, as returned by
 * {@link XQueryMetaData#getCollectionMetaData(String)}.
 */
public interface CollectionMetaData {

  /**
   * @return the name of the collection.
   */
  public String getName();

  /**
   * @return the name of the data source holding the collection.
   */
  public String getSourceName();

  /**
   * @return the PreparedSchema objects describing the collection.
   */
  public Collection getSchemas();
}
