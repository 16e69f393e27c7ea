/*
 * Models fn:compare as a two-argument expression node; XFunction keeps the operands in order, so
 * getArgument(0) is the first, under the FN_COMPARE id, and accept dispatches to the XfCompare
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

public final class XfCompare extends XFunction {

  public XfCompare(Expression expr1, Expression expr2) {
    super(BuiltInFunctions.FN_COMPARE, expr1, expr2);
  }

  /**
   * With assertions on, a list of any size but two fails XFunction's XF_COMPARE check.
   */
  public XfCompare(List args) {
    super(BuiltInFunctions.FN_COMPARE, args);
  }

  public int getExpressionKind() {
    return Expression.XF_COMPARE;
  }

  public String getFunctionName() {
    return "fn:compare";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
