package com.ellefen.xquery.expr;

/**
 * <code>ExpressionListIterator</code> is an iterator for Lists that allows
 * the programmer to traverse the list in the forward or backward directions.
 */
public interface ExpressionListIterator extends ExpressionIterator {

  public void add(Expression e);

  public boolean hasNext();

  public boolean hasPrevious();

  public Expression next();

  public int nextIndex();

  public Expression previous();

  public int previousIndex();

  /**
   * remove and set act on the element last returned by next or previous, as in
   * java.util.ListIterator.
   */
  public void remove();

  public void set(Expression e);
}
