/*
 * Gives sequences of Expression objects a List-like base, building its search, comparison,
 * hashing, printing and iteration on the index access and size methods that subclasses supply. The
 * mutating methods here throw UnsupportedOperationException, so clear, remove(Expression) and
 * iterator removal work only when a subclass overrides remove(int). Iterators read elements by
 * index and compare the shared modCount against the value it had when they were created, failing
 * fast when the list changed outside them. The owning expression is kept here and copied into each
 * element's parent field by setOwningExpression.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

abstract class AbstractExpressionList implements ExpressionList
{
	Expression owningExpression;
	/**
	 * Each iterator compares this against its own copy; a mismatch makes its next call throw
	 * ConcurrentModificationException.
	 */
	int modCount = 0;


	AbstractExpressionList()
	{
		this(null);
	}


	AbstractExpressionList(Expression owningExpression)
	{
		this.owningExpression = owningExpression;
	}


	public void add(Expression e)
	{
		throw new UnsupportedOperationException();
	}


	public void clear()
	{
		// Removes through the iterator, one element at a time, so each removal keeps the
		// iterator's cursor and expected count in step with the list.
		ExpressionIterator e = iterator();
		while (e.hasNext())
		{
			e.next();
			e.remove();
		}
	}


	public boolean contains(Expression o)
	{
		ExpressionIterator e = iterator();
		while (e.hasNext())
		{
			if (o.equals(e.next()))
			{
				return true;
			}
		}
		return false;
	}


	public boolean containsAll(ExpressionList c)
	{
		// A list holds all of its own elements, so the scan is skipped.
		if (this == c)
		{
			return true;
		}

		ExpressionIterator e = c.iterator();
		while(e.hasNext())
		{
			if (!contains(e.next()))
			{
				return false;
			}
		}
		return true;
	}


	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}

		// Lists of any two AbstractExpressionList subclasses are equal when they hold equal
		// elements in the same order.
		if (!(o instanceof AbstractExpressionList))
		{
			return false;
		}

		ExpressionIterator e1 = iterator();
		ExpressionIterator e2 = ((AbstractExpressionList)o).iterator();
		while (e1.hasNext() && e2.hasNext())
		{
			Expression o1 = e1.next();
			Expression o2 = e2.next();
			if (! (o1 == null ? o2 == null : o1.equals(o2)))
			{
				return false;
			}
		}

		// Equal only if both ran out together; a longer list with an equal prefix is unequal.
		return !(e1.hasNext() || e2.hasNext());
	}


	public Expression getOwningExpression()
	{
		return owningExpression;
	}


	public int hashCode()
	{
		int hashCode = 1;
		ExpressionIterator i = iterator();
		while (i.hasNext())
		{
			Expression obj = i.next();
			// Uses the same 31-multiplier scheme as java.util.List, so lists that are equal by
			// equals get equal hashes.
			hashCode = 31*hashCode + (obj == null ? 0 : obj.hashCode());
		}
		return hashCode;
	}


	public boolean isEmpty()
	{
		return size()==0;
	}


	public int indexOf(Expression o)
	{
		ExpressionListIterator e = listIterator();
		while (e.hasNext())
		{
			if (e.next().equals(o))
			{
				// After next returned the match, the cursor is one past it, so previousIndex is
				// the match's own index.
				return e.previousIndex();
			}
		}
		return -1;
	}


	public ExpressionIterator iterator()
	{
		return new ExprItr();
	}


	public int lastIndexOf(Expression o)
	{
		// Starts after the last element and walks back; after previous, nextIndex is the index of
		// the element just returned.
		ExpressionListIterator e = listIterator(size());
		while (e.hasPrevious())
		{
			if (e.previous().equals(o))
			{
				return e.nextIndex();
			}
		}
		return -1;
	}


	public ExpressionListIterator listIterator()
	{
		return listIterator(0);
	}


	public ExpressionListIterator listIterator(int index)
	{
		// An index equal to size is allowed and puts the cursor after the last element.
		if (index<0 || index>size())
		{
			throw new IndexOutOfBoundsException("Index: "+index);
		}
		return new ExprListItr(index);
	}


	public Expression remove(int index)
	{
		throw new UnsupportedOperationException();
	}


	public boolean remove(Expression o)
	{
		ExpressionIterator e = iterator();
		while (e.hasNext())
		{
			if (e.next().equals(o))
			{
				e.remove();
				return true;
			}
		}
		return false;
	}


	public Expression set(int index, Expression element)
	{
		throw new UnsupportedOperationException();
	}


	public void setOwningExpression(Expression owningExpression)
	{
		this.owningExpression = owningExpression;
		ExpressionIterator e = iterator();
		while (e.hasNext())
		{
			Expression o = e.next();
			// Every element is pointed at the new owner, so the list and its elements agree on one
			// parent.
			o.parent = this.owningExpression;
		}
	}


	public ExpressionList subList(int fromIndex, int toIndex)
	{
		// Passes this list and the bounds to ExpressionSubList; no bounds check is made here.
		return new ExpressionSubList(this, fromIndex, toIndex);
	}


	public Expression[] toArray()
	{
		Expression[] a = new Expression[size()];
		ExpressionIterator i = iterator();
		for (int j=0; i.hasNext(); )
		{
			a[j++] = i.next();
		}
		return a;
	}


	public ExpressionList cloneExpressionList() throws XQueryException
	{
		throw new UnsupportedOperationException();
	}


	public ExpressionList cloneExpressionList(Expression.CloneContext cloneContext) throws XQueryException
	{
		throw new UnsupportedOperationException();
	}


	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("[");

		ExpressionIterator i = iterator();
		boolean hasNext = i.hasNext();
		// The separator is written only between elements, so an empty list prints [] and one
		// element prints [e].
		while (hasNext)
		{
			stringBuffer.append(i.next().toString());
			hasNext = i.hasNext();
			if (hasNext)
			{
				stringBuffer.append(", ");
			}
		}
		stringBuffer.append("]");

		return stringBuffer.toString();
	}


	private class ExprItr implements ExpressionIterator
	{
		public ExprItr()
		{
			this.cursor = 0;
			this.lastRet = -1;
			this.expectedModCount = modCount;
		}


		public boolean hasNext()
		{
			// Compares against size() on each call, so a changed size is seen at once.
			return cursor != size();
		}


		public Expression next()
		{
			checkForComodification();
			try
			{
				Expression next = get(cursor);
				// lastRet keeps the index just returned for remove and set; with cursor 0 on a
				// three-element list, next returns get(0) and leaves lastRet 0, cursor 1.
				lastRet = cursor++;
				return next;
			}
			catch(IndexOutOfBoundsException e)
			{
				// A failed get after the list changed is reported as
				// ConcurrentModificationException; otherwise the end was passed.
				checkForComodification();
				throw new NoSuchElementException();
			}
		}


		public void remove()
		{
			if (lastRet == -1)
			{
				throw new IllegalStateException();
			}
			checkForComodification();

			try
			{
				AbstractExpressionList.this.remove(lastRet);
				// After next, lastRet is cursor-1, so the cursor steps back to stay on the
				// following element; after previous, lastRet equals cursor and no shift is needed.
				if (lastRet < cursor)
				{
					cursor--;
				}
				// Resetting lastRet forbids a second remove or set until the next move.
				lastRet = -1;
				expectedModCount = modCount;
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ConcurrentModificationException();
			}
		}


		final void checkForComodification()
		{
			if (modCount != expectedModCount)
			{
				throw new ConcurrentModificationException();
			}
		}


		int cursor;
		int lastRet;
		int expectedModCount;
	}

	
	private class ExprListItr extends ExprItr implements ExpressionListIterator
	{
		ExprListItr(int index)
		{
			super();
			// Only the cursor moves; lastRet stays -1 until next or previous is called.
			cursor = index;
		}


		public boolean hasPrevious()
		{
			return cursor != 0;
		}


		public Expression previous()
		{
			checkForComodification();
			try
			{
				int i = cursor - 1;
				Expression previous = get(i);
				cursor = i;
				// Cursor and lastRet both land on the returned element, so a following next
				// returns it again.
				lastRet = i;
				return previous;
			}
			catch (IndexOutOfBoundsException e)
			{
				checkForComodification();
				throw new NoSuchElementException();
			}
		}


		public int nextIndex()
		{
			return cursor;
		}


		public int previousIndex()
		{
			return cursor-1;
		}


		public void set(Expression o)
		{
			if (lastRet == -1)
			{
				throw new IllegalStateException();	
			}

			checkForComodification();
			try
			{
				// Replacing keeps positions, so the cursor is left alone.
				AbstractExpressionList.this.set(lastRet, o);
				expectedModCount = modCount;
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ConcurrentModificationException();
			}
		}


		public void add(Expression o)
		{
			checkForComodification();
			try
			{
				// Inserts at the cursor and moves past the new element, so next returns what
				// followed the insertion point.
				AbstractExpressionList.this.add(cursor++, o);
				lastRet = -1;
				expectedModCount = modCount;
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ConcurrentModificationException();
			}
		}
	}
}
