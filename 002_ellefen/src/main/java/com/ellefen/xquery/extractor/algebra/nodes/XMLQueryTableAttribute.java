/*
 * Holds one column of an XMLQueryTable: its name, a JDBC type that SqlUtil.MapJDBC2AtomicType must
 * map to something other than -1, and the query string for the column. The setters check these
 * rules with assert, so the checks run only when assertions are enabled.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

public class XMLQueryTableAttribute extends Expression {
  // internal variables
  private String _columnName;
  private int _columnJdbcType;
  private String _query;

  public XMLQueryTableAttribute(String columnName, int columnJdbcType,
      String query) throws XQueryException {
    setColumnName(columnName);
    setColumnJdbcType(columnJdbcType);
    setQuery(query);
  }

  /**
   * With assertions off this does nothing, so no SQL text is produced for the column.
   */
  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    // we dont support sql for these type of expressions
    assert (false);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.XMLQUERYTABLE_ATTRIBUTE;
  }

  public void setColumnJdbcType(int columnJdbcType) throws XQueryException {
    assert (SqlUtil.MapJDBC2AtomicType(columnJdbcType) != -1);
    _columnJdbcType = columnJdbcType;
  }

  public int getColumnJdbcType() {
    return _columnJdbcType;
  }

  public void setColumnName(String columnName) {
    assert (columnName != null);
    _columnName = columnName;
  }

  public String getColumnName() {
    return _columnName;
  }

  /**
   * Returns the column name, the value that XMLQueryTable.getAttribute compares ignoring case.
   */
  public String getName() {
    return getColumnName();
  }

  public void setQuery(String query) {
    assert (query != null);
    _query = query;
  }

  public String getQuery() {
    return _query;
  }

}
