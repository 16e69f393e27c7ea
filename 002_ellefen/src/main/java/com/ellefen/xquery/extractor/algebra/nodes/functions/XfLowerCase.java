/*
 * Models fn:lower-case as a one-argument expression node: the constructors pass the FN_LOWER_CASE
 * id and the argument to XFunction, which makes this node its father, and the accept methods
 * dispatch to the XfLowerCase visitor overloads.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

public final class XfLowerCase extends XFunction {

  public XfLowerCase(Expression arg) {
    super(BuiltInFunctions.FN_LOWER_CASE, arg);
  }

  /**
   * The list is stored as given; with assertions on, a size other than one fails XFunction's
   * check.
   */
  public XfLowerCase(List args) {
    super(BuiltInFunctions.FN_LOWER_CASE, args);
  }

  public int getExpressionKind() {
    return Expression.XF_LOWER_CASE;
  }

  public String getFunctionName() {
    return "fn:lower-case";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

}
