/*
 * Supplies the DB2 for z/OS helpers and settings: its own visitors and type mapper, two fixed
 * option defaults, integer columns for two temp-table column types, and the statement that
 * declares the session's global temporary table. Everything else falls through to the DB2 base
 * factory.
 */
package com.ellefen.xquery.extractor.sql.db2.zos;

import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2Factory;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

/**
 * DB2zOSFactory
 *
 */
public class DB2zOSFactory extends DB2Factory
{

  public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession sess) throws XQueryException
  {
    return new DB2zOSSqlVisitor(sess);
  }

  public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession sess)
  {
    return new DB2zOSAlgebraVisitor(sess);
  }

  public Object getOptionDefault(ExtractorSession sess, int type)
  {
    switch (type)
    {
      case 32:
        return new Integer(2);

      case 52:
        return new Integer(1);
    }

    // Every other option type keeps the base factory's default.
    return super.getOptionDefault(sess, type);
  }

  /**
   * Create a Type Mapper
   */
  public TypeMapper createTypeMapper(ExtractorSession sess)
  {
    return new DB2zOSTypeMapper(sess);
  }

  protected String getTempTableColumnType(ExtractorSession sess, ExtractorPragma pragma, int type, boolean isUnicode)
      throws XQueryException
  {
    // Types 15 and 18 become integer columns, and all other types use the base mapping.
    switch (type)
    {
      case 15:
      case 18:
        return "integer";

      default:
        return super.getTempTableColumnType(sess, pragma, type, isUnicode);
    }
  }

  public String[] getTempTableCreateStmt(ExtractorSession sess, ExtractorPragma pragma) throws XQueryException
  {
    StringBuffer sql = new StringBuffer("DECLARE GLOBAL TEMPORARY TABLE ");
    sql.append(getTempTableName(sess));
    sql.append(" (");
    sql.append(getTempTableVarCol());
    sql.append(" int NOT NULL,");
    sql.append(getTempTableInstCol());
    sql.append(" int,");
    sql.append(getTempTableKeyCol());
    sql.append(" int ");

    // The three fixed int columns come first, then getColumnTypes writes into the same buffer
    // before the closing parenthesis is added.
    getColumnTypes(sess, pragma, sql);
    sql.append(") ");

    // A configured suffix replaces the default entirely. Only null falls back to ON COMMIT
    // PRESERVE ROWS, which keeps the rows after each commit.
    String addonSffx = sess.configFile.getTempTableCreateSuffix();
    if (addonSffx == null)
      addonSffx = "ON COMMIT PRESERVE ROWS";

    sql.append(addonSffx);
    // Returns one statement in a one-element array, for example DECLARE GLOBAL TEMPORARY TABLE t
    // (v int NOT NULL,i int,k int ...) ON COMMIT PRESERVE ROWS.
    return new String[]{sql.toString()};
  }
}
