/*
 * Stores up to a fixed capacity of elements as a Set, in insertion order, in an array whose first
 * currentSize slots are live. add and addAll append at currentSize, while remove shifts later
 * elements left so those live slots stay packed, and clear only resets the count. contains
 * compares by reference identity, and containsAll and equals reach members through it. iterator
 * hands out one cached iterator per set, rewound on each call, which reads the set's array and
 * count directly.
 */
package com.ellefen.xquery.mediator.algebra;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class VarFixedSizedSet implements Set
{
	/**
	 * Capacity of the array; add asserts the count stays below it.
	 */
	private int totalSize;
	private int currentSize;
	private Object[] variables;
	private FixedSizedSetIterator iterator;
	
	public VarFixedSizedSet (int size)
	{
		// Under assertions the capacity must be at least 2.
		assert (size > 1);
		variables = new Object[size];
		totalSize = size;
		currentSize = 0;
	}
	
    public boolean add (Object obj)
	{
		assert (obj != null);
		// No duplicate check is made: add always appends and returns true, so callers must not add
		// an object already present.
		assert (currentSize < totalSize);
		variables[currentSize] = obj;		
		currentSize++;
		return true;
	}
	
    public boolean addAll (Collection c)
	{
		//
		// No uniqueness check here.
		//
		assert (c != null);
		
		// Elements are copied with no duplicate or capacity check; if currentSize plus c.size()
		// exceeds the capacity, the array write throws ArrayIndexOutOfBoundsException partway,
		// keeping the elements already copied.
		for (Object element:c)
		{
			variables[currentSize] = element;		
			currentSize++;
		}
		return true;
	}
	
    public boolean contains (Object obj)
	{
		assert (obj != null);
		int i;

		for (i=0; i<currentSize; i++)
		{		
			// TODO: Use == or equals here?
			if (variables[i] == obj) 
			{
				return true;
			}
		}
		return false;
	}
	
    public boolean containsAll (Collection c)
	{
		assert (c != null);

		for (Object element:c)
		{
			if (!contains(element))
			{
				return false;
			}
		}
		return true;
	}
	
	public int hashCode()
	{
		int code=0, idx;
		
		for (idx=0; idx < currentSize; idx++)
		{
			// Sum of element hash codes, so order does not matter; elements hashing to 3 and 5
			// give 8.
			code += variables[idx].hashCode();
		}
		
		return code;
	}
	
    public boolean isEmpty()
	{
		return (currentSize == 0);
	}
	
    public Iterator iterator()
	{
		if (iterator == null)
		{
			iterator = new FixedSizedSetIterator(this);
		}
		else
		{
			// The cached iterator is rewound to element 0, so any earlier caller still holding it
			// also restarts.
			iterator.countNext = 0;
		}
		return iterator;	
	}
	
    public boolean remove (Object obj)
	{
		assert (obj != null);
		int i,j;

		if (currentSize == 0)
		{
			return false;
		}

		for (i=0; i<currentSize; i++)
		{		
			// TODO: Use == or equals here?
			if (variables[i] == obj) 
			{
				// Removing the last live element needs only the count decrement; otherwise later
				// elements move down one, e.g. removing b from [a,b,c] copies c into slot 1 and
				// leaves [a,c] with size 2.
				if (i == (currentSize -1))
				{
					currentSize--;
				}
				else
				{
					for (j=i; j<(currentSize -1); j++)
					{
						variables[j] = variables[j+1];
					}
					currentSize--;
				}
				return true;
			}
		}
		return false;
	}
	
    public boolean removeAll (Collection c)
	{
		// Unsupported: trips the assertion, and with assertions off returns false leaving the set
		// unchanged.
		assert (false);
		return false;
    }
	
    public boolean retainAll (Collection c)
	{
		assert (false);
		return false;
    }
	
    public void clear()
	{
		// Only the count is reset; old references stay in the array until later adds overwrite
		// them.
		currentSize = 0;
	}
	
    public int size()
	{
		return currentSize;
	}
	
    public Object[] toArray()
	{
		if (currentSize > 0) 
		{		
			Object[] rslt = new Object [currentSize];
			for (int i=0; i<currentSize; i++)
			{
				rslt[i] = variables[i];
			}       
			return rslt;
		}       
		else
		{
			return new Object[] {};
		}
	}
	
    /**
     * Fills a from index 0 and returns it as given, so a must hold at least size() elements; it is
     * never replaced by a larger array.
     */
    public Object[] toArray (Object[] a)
	{
		for (int i=0; i<currentSize; i++)
		{
			a[i] = variables[i];
		}       
		return a;
	}
	
	public String toString()
	{
		StringBuffer string = new StringBuffer ();
		string.append("[");
		
		for (int i=0; i<currentSize; i++)
		{
			string.append(variables[i].toString());
			if (i < (currentSize - 1))
			{
				string.append(",");
			}
		}
		
		string.append("]");
		return string.toString();
	}

	public boolean equals(Object obj)
	{
		assert (obj != null);
		
		if (obj instanceof Set)
		{			
			Set set = (Set) obj;
			// Equal when sizes match and the other set contains each of these elements, tested
			// with that set's own contains.
			if ((set.size()) == this.size())
			{
				for (Object element:this)
				{
					if (!set.contains(element))
					{
						return false;
					}
				}
			}
			else
			{
				return false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Object clone()
	{
		// Same capacity, with the live element references copied into the new array; the elements
		// themselves are shared.
		VarFixedSizedSet newSet = new VarFixedSizedSet(this.totalSize);
		System.arraycopy(this.variables, 0, newSet.variables, 0, this.currentSize);
		newSet.currentSize = this.currentSize;
		return newSet;
	}
	
	private class FixedSizedSetIterator implements Iterator
	{
		private VarFixedSizedSet varFixedSizedSet;
		private int countNext;
		
		private FixedSizedSetIterator(VarFixedSizedSet set)
		{
			assert (set != null);
			varFixedSizedSet = set;
			countNext = 0;
		}
		
        public boolean hasNext()
		{
			// Reads the owning set's current count on each call, so adds made during iteration are
			// seen.
			return (countNext < varFixedSizedSet.currentSize);
		}
		
        public Object next() throws NoSuchElementException
		{
			assert (countNext < varFixedSizedSet.currentSize);
			return varFixedSizedSet.variables[countNext++];
		}
		
        public void remove()
		{
			//
			// Not supported.
			//			
			throw new UnsupportedOperationException();
		}
	}
}
