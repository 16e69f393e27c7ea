/*
 * Models fn:dateTime as a two-argument expression node; the constructors give XFunction the
 * FN_DATETIME id with the two operands in order, and the accept methods dispatch to the XfDateTime
 * visitor overloads.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfDateTime extends XFunction {

  public XfDateTime(Expression arg0, Expression arg1) {
    super(BuiltInFunctions.FN_DATETIME, arg0, arg1);
  }

  /**
   * Constructor from a list of arguments
   *
   * @param args
   *          the list of arguments
   */
  public XfDateTime(List args) {
    // Uses the list as given; with assertions on, XFunction requires exactly two entries because
    // XF_DATETIME expects 2.
    super(BuiltInFunctions.FN_DATETIME, args);
  }

  @Override
  public int getExpressionKind() {
    return Expression.XF_DATETIME;
  }

  @Override
  public String getFunctionName() {
    return "fn:dateTime";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
