/*
 * Algebra node for the right-trim function: the constructors hand its function id and arguments to
 * XFunction, and each accept method calls the visitor overload for this class so both passes can
 * treat it on its own.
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
 * ellefen:rtrim function, id 50024. Its kind 136 must stay distinct from DfLTrim's 137 so the two
 * are told apart by kind.
 */
public class DfRTrim extends XFunction {

  /**
   * Wraps one argument; the list constructor accepts any number.
   */
  public DfRTrim(Expression oneArgument) {
    super(BuiltInFunctions.ELLEFEN_RTRIM, oneArgument);
  }

  public DfRTrim(List arguments) {
    super(BuiltInFunctions.ELLEFEN_RTRIM, arguments);
  }

  public String getFunctionName() {
    return "ellefen:rtrim";
  }

  public int getExpressionKind() {
    return Expression.DF_RTRIM;
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

}
