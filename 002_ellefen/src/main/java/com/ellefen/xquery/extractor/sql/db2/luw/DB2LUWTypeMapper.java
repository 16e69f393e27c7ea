/*
 * Binds the DB2 type mapping to a session for DB2 LUW and leaves every mapping rule to the DB2
 * base mapper.
 */
package com.ellefen.xquery.extractor.sql.db2.luw;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2TypeMapper;

/**
 * DB2LUWTypeMapper
 *
 */
public class DB2LUWTypeMapper extends DB2TypeMapper
{
  public DB2LUWTypeMapper(ExtractorSession sess)
  {
    super(sess);
  }

  // nothing else to do
}
