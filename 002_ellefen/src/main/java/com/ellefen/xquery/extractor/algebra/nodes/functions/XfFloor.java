/*
 * Models fn:floor as a one-argument expression node; XFunction stores the argument under the
 * FN_FLOOR id and sets this node as its father, and accept dispatches to the XfFloor visitor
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

public final class XfFloor extends XFunction {

  public XfFloor(Expression expr) {
    super(BuiltInFunctions.FN_FLOOR, expr);
  }

  /**
   * With assertions on, XFunction accepts this list only if it holds exactly one argument.
   */
  public XfFloor(List args) {
    super(BuiltInFunctions.FN_FLOOR, args);
  }

  public int getExpressionKind() {
    return Expression.XF_FLOOR;
  }

  public String getFunctionName() {
    return "fn:floor";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
