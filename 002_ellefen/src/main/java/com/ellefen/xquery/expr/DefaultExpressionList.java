/*
 * Array-backed list of Expression nodes that keeps each element's parent link in step with the
 * list's owning expression. Insertion paths (both add forms, addAll, set) end in expressionAdded,
 * and removal paths (remove, set, clear) end in expressionRemoved, while setOwningExpression
 * rewrites the parent of every current element. The live elements occupy slots 0 to size-1 of the
 * expressions array, which grows only through ensureCapacity. cloneExpressionList deep-copies the
 * elements into a new list that has no owner.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;

@SuppressWarnings({"unchecked"})
public class DefaultExpressionList extends AbstractExpressionList {

  public DefaultExpressionList() {
    // The cast picks the Expression overload; a bare null would match both the Expression and the
    // Collection constructors and would not compile.
    this((Expression) null);
  }

  public DefaultExpressionList(Expression owningExpression) {
    this(10, owningExpression);
  }
  
  public DefaultExpressionList(int initialCapacity) {
    this(initialCapacity, null);
  }
  
  public DefaultExpressionList(Collection c) {
    this(c, null);
  }

  // Each factory sizes the array to its argument count and sets no owner, so expressionAdded
  // leaves the elements' parents unchanged.
  public static ExpressionList create(Expression expression1) {
      ExpressionList result = new DefaultExpressionList(1);
      result.add(expression1);
      return result;
  }

  public static ExpressionList create(Expression expression1, Expression expression2) {
      ExpressionList result = new DefaultExpressionList(2);
      result.add(expression1);
      result.add(expression2);
      return result;
  }

  public static ExpressionList create(Expression expression1, Expression expression2, Expression expression3) {
      ExpressionList result = new DefaultExpressionList(3);
      result.add(expression1);
      result.add(expression2);
      result.add(expression3);
      return result;
  }

  public static ExpressionList create(Expression expression1, Expression expression2, Expression expression3, Expression expression4) {
      ExpressionList result = new DefaultExpressionList(4);
      result.add(expression1);
      result.add(expression2);
      result.add(expression3);
      result.add(expression4);
      return result;
  }


  public DefaultExpressionList(int initialCapacity, Expression owningExpression) {
    super(owningExpression);
    
    // Zero is allowed; ensureCapacity then grows the array to one slot on the first add.
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Initial capacity: " + initialCapacity);
    this.expressions = new Expression[initialCapacity];
    this.size = 0;
  }
  
  public DefaultExpressionList(Collection c, Expression owningExpression) {
      // The array is sized to exactly c.size(), so the addAll below never needs to grow it.
      this(c.size(), owningExpression);
      addAll(c);
  }
  
  public void ensureCapacity(int minCapacity) {
    modCount++;
    int oldCapacity = expressions.length;
    if (minCapacity > oldCapacity) {
        Expression oldData[] = expressions;
        // Grows by half plus one: 10 slots become 16 for an eleventh element, while a request for
        // 30 slots jumps straight to 30.
        int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            expressions = new Expression[newCapacity];
            System.arraycopy(oldData, 0, expressions, 0, size);
    }
  }

  public void add(Expression element) {
    ensureCapacity(size + 1);
    expressions[size++] = element;
    expressionAdded(element);
  }

  public void add(int index, Expression element) {
    if (index > size || index < 0)
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
    if(element == null)
      throw new NullPointerException();
    ensureCapacity(size + 1);
    // Shifts the tail one slot right: [a,b,c] with index 1 moves b and c into slots 2 and 3,
    // freeing slot 1.
    System.arraycopy(expressions, index, expressions, index + 1, size - index);
    expressions[index] = element;
    size++;
    expressionAdded(element);
  }

  public boolean addAll(ExpressionList list) {
    // toArray takes a snapshot first, so adding a list to itself copies its original elements
    // once.
    return addAll(size, list.toArray());
  }

  public boolean addAll(int index, ExpressionList list) {
    return addAll(index, list.toArray());
  }

  public boolean addAll(java.util.Collection c) {
    return addAll(size, c);
  }

  public boolean addAll(int index, java.util.Collection c) {
       if (index > size || index < 0)
            throw new IndexOutOfBoundsException(
            "Index: "+index+", Size: "+size);

        int numNew = c.size();

        if ( numNew == 0 )
          return false;
      
        return addAll(index, (Expression[])c.toArray(new Expression[numNew]));
  }

  private boolean addAll(int index, Expression[] newExpressions) {
      assert newExpressions != null;
      
        if (index > size || index < 0)
            throw new IndexOutOfBoundsException(
            "Index: "+index+", Size: "+size);

        int numNew = newExpressions.length;
        if (numNew == 0) return false;
        ensureCapacity(size + numNew);

        // Example: size 3 [a,b,c] with [x,y] inserted at index 1 gives numMoved 2, shifts b and c
        // two slots right, then copies x and y into slots 1 and 2, yielding [a,x,y,b,c] and size
        // 5.
        int numMoved = size - index;
        if (numMoved > 0)
            System.arraycopy(expressions, index, expressions, index + numNew, numMoved);

        System.arraycopy(newExpressions, 0, expressions, index, numNew);
        size += numNew;

      for ( int i = 0; i < newExpressions.length; i++)
        expressionAdded(newExpressions[i]);
      
      assert numNew != 0;
        
      return numNew != 0;
  }

  public void clear() {
    modCount++;
    for ( int i = 0; i < size; i++ ) {
      Expression expression = expressions[i];
      expressions[i] = null;
      expressionRemoved(expression);
    }
    size = 0;
  }

  public boolean contains(Expression element) {
    return indexOf(element) >= 0;
  }

  public Expression get(int index) {
    // RangeCheck sits inside an assert, so it runs only when assertions are enabled; it throws
    // IndexOutOfBoundsException for an index at or beyond size.
    assert RangeCheck(index);
    return expressions[index];
  }

  // Compares using the stored element's equals and returns the first match, or -1 if none.
  public int indexOf(Expression element) {
    for (int i = 0; i < size; i++)
      if (expressions[i].equals(element))
        return i;
    return -1;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int lastIndexOf(Expression element) {
    for (int i = size-1; i >= 0; i--)
      if (expressions[i].equals(element))
        return i;
    return -1;
  }

  public Expression remove(int index) {
    assert RangeCheck(index);
        modCount++;
        Expression oldValue = expressions[index];

        int numMoved = size - index - 1;
        if (numMoved > 0)
            System.arraycopy(expressions, index+1, expressions, index, numMoved);
            expressions[--size] = null; // Let gc do its work

      expressionRemoved(oldValue);

        return oldValue;
  }

  public Expression set(int index, Expression element) {
    assert RangeCheck(index);
        Expression oldValue = expressions[index];
        expressions[index] = element;
      // Removal runs before addition, so putting the same element back still leaves its parent set
      // to a non-null owner.
      expressionRemoved(oldValue);
      expressionAdded(element);
        return oldValue;
  }

  public int size() {
    return size;
  }

  public void setOwningExpression(Expression newOwningExpression) {
    this.owningExpression = newOwningExpression;
    // Unlike expressionAdded, this assigns the owner even when it is null, which clears every
    // element's parent.
    for ( int i = 0; i < size; i++ )
      expressions[i].parent = newOwningExpression;
  }

  public Expression[] toArray() {
        Expression[] result = new Expression[size];
        System.arraycopy(expressions, 0, result, 0, size);
    return result;
  }
  
  public ExpressionList cloneExpressionList() throws XQueryException {
    return cloneExpressionList(new Expression.CloneContext());
  }
  
  public ExpressionList cloneExpressionList(Expression.CloneContext cloneCtx) throws XQueryException {
    // The copy has no owner and its slots are filled directly rather than through add, so
    // expressionAdded is not run for the cloned elements.
    DefaultExpressionList cloneExpressionList = new DefaultExpressionList(this.size);
    for ( int i = 0; i < size; i++ )
      cloneExpressionList.expressions[i] =  expressions[i]._cloneExpression(cloneCtx);
    cloneExpressionList.size = this.size;
    return cloneExpressionList;
  }

  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }
  
  // Helper methods
  
  protected void expressionAdded(Expression newExpression) {
    if ( this.owningExpression != null )
      newExpression.parent = this.owningExpression;
  }
  
  protected void expressionRemoved(Expression oldExpression) {
    // The parent is cleared only while it still points at this list's owner; an element whose
    // parent has since changed keeps it.
    if ( oldExpression.parent == this.owningExpression )
      oldExpression.parent = null;
  }

  private boolean RangeCheck(int index) {
    if (index >= size)
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
    return true;
  }

  private Expression[] expressions;
  private int size;
}
