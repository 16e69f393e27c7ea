/*
 * Models fn:abs as a one-argument expression node; the constructors give XFunction the FN_ABS id
 * and the argument, and both accept methods hand this node to the matching visitor overload.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfAbs extends XFunction {

  public XfAbs(Expression expr) {
    super(BuiltInFunctions.FN_ABS, expr);
  }

  /**
   * Keeps the given list itself as the argument list; with assertions on, XFunction requires
   * exactly one element for XF_ABS.
   */
  public XfAbs(List exprList) {
    super(BuiltInFunctions.FN_ABS, exprList);
  }

  public int getExpressionKind() {
    return Expression.XF_ABS;
  }

  public String getFunctionName() {
    return "fn:abs";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

}
