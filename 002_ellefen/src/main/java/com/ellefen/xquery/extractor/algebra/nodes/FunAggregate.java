/*
 * Aggregate function node over a single operand, holding an int operator code and a distinct flag.
 * The constructor passes the operand to UnaryOperator and checks the code by assertion. Cloning
 * registers the copy in the shared clone map, so other nodes cloned in the same pass can find it.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * An aggregate expression
 */
public final class FunAggregate extends UnaryOperator {

  private boolean _distinct;
  private int _operator;

  public FunAggregate(int operator, Expression operand, boolean distinct) {
    super(operand);
    this.setDistinct(distinct);
    this.setOperator(operator);
  }

  protected synchronized Object clone(Map clones) throws CloneNotSupportedException {

    FunAggregate clone = (FunAggregate) super.clone(clones);

    // Records original-to-clone in the pass-wide map, so later lookups of this aggregate during
    // the same clone pass resolve to this copy.
    clones.put(this, clone);

    return clone;
  }

  public boolean getDistinct() {
    return _distinct;
  }

  public void setDistinct(boolean distinct) {
    this._distinct = distinct;
  }

  public void setOperator(int op) {
    // Checked only when assertions are enabled; otherwise any int is stored.
    assert(this.isValidOperator(op));
    this._operator = op;
  }

  public int getOperator() {
    return _operator;
  }

  public int getExpressionKind() {
    return Expression.FUN_AGGREGATE;
  }

  public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(sql, this);
  }

  public void accept(AlgebraVisitor algVisitor) throws XQueryException {
    algVisitor.visit(this);
  }

  /**
   * Accepts exactly the codes 0 through 5; anything else is invalid.
   */
  protected boolean isValidOperator(int op) {

    boolean valid = true;

    switch (op) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        break;

      default:
        valid = false;
    }
    return valid;
  }

  /**
   * A null operand is rejected; otherwise the operand must be a scalar value as judged by
   * IsExpression, so relations are not accepted.
   */
  public boolean isValidOperand(Expression expr) {
    if(expr!=null)
    {
      return Expression.IsExpression(expr);
    }
    return false;
  }
  
}
