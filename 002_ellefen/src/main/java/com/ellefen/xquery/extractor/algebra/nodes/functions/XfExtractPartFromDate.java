/*
 * Models extraction of one part of a date value as a single-argument function node, the part being
 * selected by the function id the caller supplies.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class XfExtractPartFromDate extends XFunction {

  /**
   * Constructor taking the function Id of the part to extract
   */
  public XfExtractPartFromDate(int fn, Expression expr) {
    super(fn, expr);
  }

  public int getExpressionKind() {
    return Expression.XF_EXTRACT_PART_FROM_DATE;
  }

  public String getFunctionName() {
    // The same name is returned for every part, so code that must tell parts apart has to read
    // getXQueryFunctionId instead.
    return "extract-part";
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);

  }
}
