/*
 * Ties the common DB2 algebra rewriting to a session for DB2 LUW and adds no rewrites of its own.
 */
package com.ellefen.xquery.extractor.sql.db2.luw;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2AlgebraVisitor;

/**
 * DB2LUWAlgebraVisitor
 *
 */
public class DB2LUWAlgebraVisitor extends DB2AlgebraVisitor
{

  public DB2LUWAlgebraVisitor(ExtractorSession sess)
  {
    super(sess);
  }


}
