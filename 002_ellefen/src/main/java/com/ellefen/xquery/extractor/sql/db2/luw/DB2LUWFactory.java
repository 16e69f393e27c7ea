/*
 * Builds the DB2 LUW versions of three per-session helpers: the SQL generating visitor, the
 * database specific algebra visitor and the type mapper. Each call makes a new instance bound to
 * the given session, and all other factory behaviour comes from the DB2 base factory.
 */
package com.ellefen.xquery.extractor.sql.db2.luw;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2Factory;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

/**
 * DB2LUWFactory
 *
 */
public class DB2LUWFactory extends DB2Factory
{
  public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession sess) throws XQueryException
  {
    return new DB2LUWSqlVisitor(sess);
  }

  public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession sess)
  {
    return new DB2LUWAlgebraVisitor(sess);
  }

  public TypeMapper createTypeMapper(ExtractorSession sess)
  {
    return new DB2LUWTypeMapper(sess);
  }
}
