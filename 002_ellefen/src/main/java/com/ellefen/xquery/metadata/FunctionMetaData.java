package com.ellefen.xquery.metadata;

import java.util.Collection;

/**
 * The metadata of a function of a data source, for example an SQL table function, as returned by
 * {@link XQueryMetaData#getFunctionMetaData(String)}.
 */
public interface FunctionMetaData {

  /**
   * @return the name of the function.
   */
  public String getName();

  /**
   * @return the name of the data source holding the function.
   */
  public String getSourceName();

  /**
   * @return the PreparedSchema objects describing the function's result.
   */
  public Collection getSchemas();
}
