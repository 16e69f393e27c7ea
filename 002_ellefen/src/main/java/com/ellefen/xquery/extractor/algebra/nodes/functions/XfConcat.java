/*
 * Models fn:concat over a variable list of arguments, handed to XFunction with the FN_CONCAT id
 * and dispatched to the visitors through the accept methods.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfConcat extends XFunction {

  public XfConcat(List args) {
    super(BuiltInFunctions.FN_CONCAT, args);
    // XF_CONCAT is an any-count kind in XFunction, so the minimum of two arguments is enforced
    // only here, and only with assertions on.
    assert 1 < args.size() : "1<arguments.size()";
  }

  public int getExpressionKind() {
    return Expression.XF_CONCAT;
  }

  public String getFunctionName() {
    return "fn:concat";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
