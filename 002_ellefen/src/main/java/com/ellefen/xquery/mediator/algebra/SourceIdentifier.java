/*
 * Lookups that map a name to a source name for a collection, document, SQL table function, row
 * type or directory; each may throw XQueryException.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public interface SourceIdentifier
{
  String getSourceNameCollection(String name) throws XQueryException;
  String getSourceNameDocument(String name) throws XQueryException;
  String getSourceNameSqlTableFunction(String name) throws XQueryException;
  String getSourceNameRowType(String name) throws XQueryException;
  String getSourceNameDirectory(String name) throws XQueryException;
}
