/*
 * Carries an XQuery expression tree as an xmlquery function node with id -1 and the given
 * arguments. The imported Expression is the XQuery one, so getExpressionKind names the algebra
 * Expression class in full.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

public class DfXMLQuery extends XFunction {

  /**
   * Set through setXQuery, which asserts non-null; clone gives each copy its own tree.
   */
  private Expression _xquery = null;

  public DfXMLQuery(Expression xquery, List args) throws XQueryException {
    super(-1, args);
    setXQuery(xquery);
  } // DfXMLQuery

  public int getExpressionKind() {
    return com.ellefen.xquery.extractor.algebra.nodes.Expression.DF_XMLQUERY;
  } // getExpressionKind

  public String getFunctionName() {
    return "xmlquery";
  } // getFunctionName

  /**
   * Copies the XQuery tree with cloneExpression and turns its XQueryException into a
   * CloneNotSupportedException carrying the same message.
   */
  public synchronized Object clone(Map refs)
      throws CloneNotSupportedException {
    DfXMLQuery result = (DfXMLQuery) super.clone(refs);
    try {
      result._xquery = _xquery.cloneExpression();
    }
    catch (XQueryException e) {
      throw new CloneNotSupportedException(e.getMessage());
    }
    return result;
  } // clone

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  } // accept

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  } // accept

  /**
   * Builds the text from the stored tree on each call with toString(false, true).
   */
  public String getSerializedXQuery() throws XQueryException {
    return _xquery.toString(false, true);
  } // getSerializedXQuery

  public Expression getXQuery() throws XQueryException {
    return _xquery;
  } // getXQuery

  public void setXQuery(Expression xquery) throws XQueryException {
    assert (xquery != null);
    _xquery = xquery;
  } // setXQuery

} // DfXMLQuery
