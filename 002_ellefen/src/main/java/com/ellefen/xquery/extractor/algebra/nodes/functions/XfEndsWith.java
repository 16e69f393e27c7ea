/*
 * Models fn:ends-with as a two-argument expression node: XFunction keeps arg0 and arg1 in order
 * under the FN_ENDS_WITH id and parents them to this node, and each accept method dispatches to
 * the XfEndsWith overload of its visitor.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfEndsWith extends XFunction {

  public XfEndsWith(Expression arg0, Expression arg1) {
    super(BuiltInFunctions.FN_ENDS_WITH, arg0, arg1);
  }

  /**
   * Constructor from a list of arguments
   *
   * @param args
   *          the list of arguments
   */
  public XfEndsWith(List args) {
    // The list becomes the argument list itself; with assertions on, any size other than two fails
    // XFunction's XF_ENDS_WITH check.
    super(BuiltInFunctions.FN_ENDS_WITH, args);
  }

  public int getExpressionKind() {
    return Expression.XF_ENDS_WITH;
  }

  public String getFunctionName() {
    return "fn:ends-with";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
