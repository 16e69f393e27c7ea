/*
 * Provides a live window onto a range of another AbstractExpressionList, where index i of the view
 * maps to index i+offset of the backing list l. Reads, writes and iteration are forwarded to l.
 * Each structural change made through the view updates the view's own size, bumps its modCount and
 * copies l's new modCount into expectedModCount. A change made to l by any other route leaves the
 * two counts unequal, so the next checked call throws ConcurrentModificationException. Views can
 * nest, because subList builds a new view whose backing list is this one.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

class ExpressionSubList extends AbstractExpressionList
{
  private AbstractExpressionList l;
  private int offset;
  /**
   * Kept locally rather than read from l, so every add or remove made through the view must adjust
   * it.
   */
  private int size;
  /**
   * The modCount of l as last seen; checkForComodification compares it with l's current value.
   */
  private int expectedModCount;

  /**
   * Bounds are checked against the backing list, and equal indices give an empty view. For
   * example, a list of size 5 with (1,4) gives offset 1 and size 3.
   */
  public ExpressionSubList(AbstractExpressionList list, int fromIndex, int toIndex) {
    if (fromIndex < 0)
      throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
    if (toIndex > list.size())
      throw new IndexOutOfBoundsException("toIndex = " + toIndex);
    if (fromIndex > toIndex)
      throw new IndexOutOfBoundsException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
    l = list;
    offset = fromIndex;
    size = toIndex - fromIndex;
    this.expectedModCount = l.modCount;	
  }

  public void add(int index, Expression Expression) {
    checkForComodification();
    l.add(index+offset, Expression);
    // The backing add changes l.modCount, so without this resync the view would reject its own
    // next call.
    this.expectedModCount = l.modCount;	
    size++;
    modCount++;
  }

  public boolean addAll(ExpressionList c) {
    return addAll(size, c);
  }

  /**
   * Returns false when c is empty, leaving every count unchanged. Otherwise it inserts at
   * offset+index, so with offset 2 and index 1, three items land at backing indices 3 to 5.
   */
  public boolean addAll(int index, ExpressionList c) {
    if (index<0 || index>size) 
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
    int cSize = c.size();
    if (cSize==0)
      return false;

    checkForComodification();
    l.addAll(offset+index, c);
    this.expectedModCount = l.modCount;	
    size += cSize;
    modCount++;
    return true;
  }

  public boolean addAll(Collection c) {
    return addAll(size, c);
  }

  public boolean addAll(int index, Collection c) {
    if (index<0 || index>size) 
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
    int cSize = c.size();
    if (cSize==0)
      return false;

    checkForComodification();
    l.addAll(offset+index, c);
    this.expectedModCount = l.modCount;	
    size += cSize;
    modCount++;
    return true;
  }

  public Expression get(int index) {
    rangeCheck(index);
    checkForComodification();
    return l.get(index+offset);
  }

  public Expression getOwningExpression() {
    checkForComodification();
    return l.getOwningExpression();
  }

  public boolean isEmpty() {
    checkForComodification();
    return (size==0);
  }

  public ExpressionIterator iterator() {
    return listIterator();
  }

  /**
   * Wraps a backing iterator that starts at index+offset and shifts its indices back by offset.
   * hasNext and hasPrevious stop at the view's edges even when the backing list holds more
   * elements.
   */
  public ExpressionListIterator listIterator(final int index) {
    checkForComodification();
    if (index<0 || index>size) 
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);

    return new ExpressionListIterator() {
      private ExpressionListIterator i = l.listIterator(index+offset);
		    
      public boolean hasNext() {
        return nextIndex() < size;
      }
		    
      public Expression next() {
        if (hasNext())
          return i.next();
        else
          throw new NoSuchElementException();
      }
		    
      public boolean hasPrevious() {
        return previousIndex() >= 0;
      }
		    
      public Expression previous() {
        if (hasPrevious())
          return i.previous();
        else
          throw new NoSuchElementException();
      }
		    
      public int nextIndex() {
        return i.nextIndex() - offset;
      }
		    
      public int previousIndex() {
        return i.previousIndex() - offset;
      }
		    
      // In this anonymous class, size, modCount and expectedModCount are the enclosing view's
      // fields, so removing through the iterator keeps the view consistent.
      public void remove() {
        i.remove();
        expectedModCount = l.modCount;
        size--;
        modCount++;
      }
		    
      // Leaves the view's size and counts as they are.
      public void set(Expression o) {
        i.set(o);
      }
		    
      public void add(Expression o) {
        i.add(o);
        expectedModCount = l.modCount;
        size++;
        modCount++;
      }
    };
  }

  public Expression remove(int index) {
    rangeCheck(index);
    checkForComodification();
    Expression result = l.remove(index+offset);
    this.expectedModCount = l.modCount;
    size--;
    modCount++;
    return result;
  }

  public Expression set(int index, Expression Expression) {
    rangeCheck(index);
    checkForComodification();
    return l.set(index+offset, Expression);
  }

  public void setOwningExpression(Expression expression) {
    checkForComodification();
    l.setOwningExpression(expression);
  }

  public int size() {
    checkForComodification();
    return size;
  }

  public ExpressionList subList(int fromIndex, int toIndex) {
    // The new view is built on this one, so its edits pass through here and keep this view's size
    // and modCount in step. For example, offset 2 and subList(1,3) cover backing [3,5).
    if (toIndex > size())
      throw new IndexOutOfBoundsException("toIndex = " + toIndex);
    return new ExpressionSubList(this, fromIndex, toIndex);
  }

  public Expression[] toArray() {
    checkForComodification();
    return super.toArray();
  }

  public ExpressionList cloneExpressionList() throws XQueryException {
    return cloneExpressionList(new Expression.CloneContext());
  }

  /**
   * Copies only the elements inside the window into a new DefaultExpressionList sized to the view,
   * cloning each through the shared context. No owning expression is set on the copy here.
   */
  public ExpressionList cloneExpressionList(Expression.CloneContext context) throws XQueryException {
    ExpressionList cloned = new DefaultExpressionList(size());
    for (ExpressionIterator iter = iterator() ; iter.hasNext() ; ) {
      cloned.add(iter.next()._cloneExpression(context));
    }
    return cloned;
  }

  /**
   * The overload is chosen from this class's static type, so the visitor receives the view as an
   * ExpressionList.
   */
  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  private void checkForComodification() {
    if (l.modCount != this.expectedModCount)
      throw new ConcurrentModificationException();
  }

  /**
   * Valid indices run from 0 to size-1, measured against the view rather than the backing list.
   */
  private void rangeCheck(int index) {
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
  }
}
