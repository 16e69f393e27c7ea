/*
 * Models fn:round as a one-argument expression node; XFunction stores the argument under the
 * FN_ROUND id and makes this node its father, and accept dispatches to the XfRound visitor
 * overloads.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfRound extends XFunction {

  public XfRound(Expression expr) {
    super(BuiltInFunctions.FN_ROUND, expr);
  }

  /**
   * The list is used as the argument list itself; with assertions on, its size must be one.
   */
  public XfRound(List args) {
    super(BuiltInFunctions.FN_ROUND, args);
  }

  public int getExpressionKind() {
    return Expression.XF_ROUND;
  }

  public String getFunctionName() {
    return "fn:round";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
