/*
 * Wraps one child expression with a target JdbcType and a flag marking casts that yield a boolean
 * expression; unlike the function nodes it extends Expression directly and holds its single child
 * in its own field, which setExpression, clone and replaceChild keep parented to this node.
 */
package com.ellefen.xquery.extractor.algebra.nodes.functions;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * A wrapper for an expression cast to a target JdbcType.
 */
final public class XfCast extends Expression {

  public XfCast(Expression expr, JdbcType type) {
    super();
    setExpression(expr);
    setTargetType(type);
  }

  protected synchronized Object clone(Map cloneMap)
          throws CloneNotSupportedException {
    XfCast cloned = (XfCast) super.clone(cloneMap);
    // Gives the cloned cast its own clone of the child, made through cloneMap, and setExpression
    // then makes the cloned cast that child's father.
    cloned.setExpression((getExpression() == null) ? null : (Expression) clone(
            getExpression(), cloneMap));
    return cloned;
  }

  public Expression getExpression() {
    return _expression;
  }

  /**
   * Makes this node the father of the new child, so passing null throws NullPointerException here.
   */
  public void setExpression(Expression expr) {
    _expression = expr;
    _expression.setFather(this);
  }

  public JdbcType getTargetType() {
    return _targetType;
  }

  public void setTargetType(JdbcType type) {
    _targetType = type;
  }

  public void setCastToBooleanExpression(boolean forIf) {
    _castToBooleanExpression = forIf;
  }

  public boolean castToBooleanExpression() {
    return _castToBooleanExpression;
  }

  public String getName() {
    return null;
  }

  /**
   * Matches the current child by equals; on a match the new child is installed and parented to
   * this node, otherwise nothing changes and false is returned.
   */
  public boolean replaceChild(Expression childToReplace, Expression newChild) {
    boolean replaced = false;
    if (getExpression().equals(childToReplace)) {
      setExpression(newChild);
      replaced = true;
    }
    return replaced;
  }

  public int getExpressionKind() {
    return Expression.XF_CAST;
  }

  private Expression _expression = null;
  private JdbcType _targetType = null;
  // --- true when this cast produces a boolean expression
  private boolean _castToBooleanExpression = false;

  public void accept(SqlFragment ret, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(ret, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
