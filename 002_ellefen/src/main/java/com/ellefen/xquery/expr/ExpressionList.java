/*
 * Declares the list contract for child expressions in the expression tree, with list-style insert,
 * remove, search, iteration and sub-list views typed to Expression. It adds a link to an owning
 * expression, deep cloning, and visitor acceptance through ExpressionVisitable. ExpressionSubList
 * implements it as a window over a backing list, and FLWORExpr and FilterExpr clone their child
 * lists through cloneExpressionList(context).
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;

public interface ExpressionList extends ExpressionVisitable {

  public Expression getOwningExpression();

  public void setOwningExpression(Expression owningExpression);

  public void add(int index, Expression expression);

  public void add(Expression expression);

  public boolean addAll(ExpressionList c);

  public boolean addAll(int index, ExpressionList c);

  public boolean addAll(Collection c);

  public boolean addAll(int index, Collection c);

  public void clear();

  public boolean contains(Expression expression);

  public boolean containsAll(ExpressionList c);

  public boolean equals(Object o);

  public int hashCode();

  public Expression get(int index);

  public int indexOf(Expression expression);

  public boolean isEmpty();

  public ExpressionIterator iterator();

  public int lastIndexOf(Expression expression);

  public ExpressionListIterator listIterator();

  public ExpressionListIterator listIterator(int index);

  public Expression remove(int index);

  public boolean remove(Expression expression);

  public Expression set(int index, Expression expression);

  public int size();

  public ExpressionList subList(int fromIndex, int toIndex);

  public Expression[] toArray();

  public ExpressionList cloneExpressionList() throws XQueryException;

  /**
   * Takes a CloneContext so that one clone pass hands the same context to every child, as
   * FLWORExpr._cloneExpression does. The no-argument form in ExpressionSubList starts with a fresh
   * context instead.
   */
  public ExpressionList cloneExpressionList(Expression.CloneContext context) throws XQueryException;
}
