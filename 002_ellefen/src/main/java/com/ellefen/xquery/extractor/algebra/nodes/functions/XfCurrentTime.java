/*
 * Models fn:current-time as an expression node with no arguments, dispatched to the SQL-generation
 * and algebra visitors via accept.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;

public final class XfCurrentTime extends XFunction {

  public XfCurrentTime() {
    // The id-only constructor leaves the argument list null, so getArgument fails its assertion
    // and getArgumentNumber gives 0.
    super(50097);
  }

  public int getExpressionKind() {
    return Expression.XF_CURRENT_TIME;
  }

  public String getFunctionName() {
    return "fn:current-time";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
