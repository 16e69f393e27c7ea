/*
 * Models fn:replace as a three-argument expression node; XFunction keeps arg0, arg1 and arg2 in
 * that order under the FN_REPLACE id, and the accept methods dispatch to the XfReplace visitor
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

public final class XfReplace extends XFunction {

  public XfReplace(Expression arg0, Expression arg1, Expression arg2) {
    super(BuiltInFunctions.FN_REPLACE, arg0, arg1, arg2);
  }

  /**
   * With assertions on, XFunction accepts this list only when it has exactly three entries,
   * matching the count it expects for XF_REPLACE.
   */
  public XfReplace(List args) {
    super(BuiltInFunctions.FN_REPLACE, args);
  }

  public int getExpressionKind() {
    return Expression.XF_REPLACE;
  }

  public String getFunctionName() {
    return "fn:replace";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
