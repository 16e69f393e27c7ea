package com.ellefen.xquery.extractor.sql.db2.luw;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.sql.db2.DB2SqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.metadata.JdbcType;

/**
 * DB2LUWSqlVisitor
 *
 */
public class DB2LUWSqlVisitor extends DB2SqlVisitor
{
  public DB2LUWSqlVisitor(ExtractorSession sess) throws XQueryException
  {
    super(sess);
  }

  /* Appends the argument, followed by "AS name" when a name is given,
   * and "BY REF" for arguments of JDBC type code 4000.
   */
  protected void appendXMLFunctionArg(SqlFragment result, Expression arg, LitGeneric name) throws XQueryException
  {
    appendSql(result, arg);
    if (name != null)
    {
      result.append(" AS ");
      appendIdentifier(result, name.getValue());
      // BY REF is only emitted after an AS name, so an unnamed argument of type code 4000 gets
      // neither clause.
      if (arg.getJdbcTypeCode() == JdbcType.XML)
        result.append(" BY REF");
    }
  }
}
