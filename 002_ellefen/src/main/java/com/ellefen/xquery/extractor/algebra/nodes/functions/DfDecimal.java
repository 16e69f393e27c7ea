package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

/*
 * decimal extractor function
 *
 */
public final class DfDecimal extends XFunction {
  /**
   * ellefen:decimal function, with function id 50004 and expression kind 131. The three-argument
   * constructor fixes arity at three; the list form takes any count.
   */
  public DfDecimal(List args) {
    super(BuiltInFunctions.ELLEFEN_DECIMAL, args);
  }

  public DfDecimal(Expression a, Expression b, Expression c) {
    super(BuiltInFunctions.ELLEFEN_DECIMAL, a, b, c);
  }

  public int getExpressionKind() {
    return Expression.DF_DECIMAL;
  }

  public String getFunctionName() {
    return "ellefen:decimal";
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

}
