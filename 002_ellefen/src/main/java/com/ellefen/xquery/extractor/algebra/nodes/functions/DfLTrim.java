/*
 * Algebra node for the left-trim function: the constructors pass its function id and arguments to
 * XFunction, and the accept methods dispatch to the matching visitor overload so SQL and algebra
 * passes can handle it apart from other functions.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * ellefen:ltrim function, id 50021. Its kind 137 must stay distinct from DfRTrim's 136 so the two
 * are told apart by kind.
 */
public class DfLTrim extends XFunction {

  /**
   * Wraps the single argument; the list form takes any count.
   */
  public DfLTrim(Expression oneArgument) {
    super(BuiltInFunctions.ELLEFEN_LTRIM, oneArgument);
  }

  public DfLTrim(List arguments) {
    super(BuiltInFunctions.ELLEFEN_LTRIM, arguments);
  }

  public String getFunctionName() {
    return "ellefen:ltrim";
  }

  public int getExpressionKind() {
    return Expression.DF_LTRIM;
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

}
