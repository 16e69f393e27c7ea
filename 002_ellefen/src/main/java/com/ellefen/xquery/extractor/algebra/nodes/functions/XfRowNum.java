/*
 * Models a row-number value as a leaf expression with no child expressions, so it has no name and
 * no child replacement, and the visitors reach it through the accept methods.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public final class XfRowNum extends Expression {

  public XfRowNum() {
  }

  public String getName() {
    return null;
  }

  /**
   * Always false because this node has no children to match.
   */
  public boolean replaceChild(Expression oldChild, Expression newChild) {
    return false;
  }

  public int getExpressionKind() {
    return Expression.XF_ROWNUM;
  }

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
