/*
 * Holds at most one element as a Set, in a single field where null means empty. add and addAll
 * require the set to be empty, membership and removal compare by reference identity, and retainAll
 * is unsupported. iterator returns one cached iterator per set, rewound on each call, which yields
 * the element once when present.
 */
package com.ellefen.xquery.mediator.algebra;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class VarSingleton implements Set
{
	private Object variable;
	private SingletonIterator iterator;
	
    public boolean add (Object obj)
	{
		assert (obj != null);
		// Under assertions a second add before remove or clear fails; no duplicate check is made.
		assert (variable == null);
		
		variable = obj;
		return true;
	}
	
    public boolean addAll (Collection c)
	{
		//
		// No uniqueness check here.
		//
		assert (variable == null);
		assert (c != null);
		assert (c.size() <= 1);

		// A one-element collection supplies the value; an empty one leaves the set empty and
		// returns false.
		if (c.size() == 1)
		{
			Iterator it = c.iterator();
			variable = it.next();
			return true;
		}
		return false;
	}
	
    public boolean contains (Object obj)
	{
		assert (obj != null);
		return variable == obj;
	}
	
    public boolean containsAll (Collection c)
	{
		assert (c != null);
		if (c.size() == 1)
		{
			Iterator it = c.iterator();
			return contains (it.next());
		}
		// A collection of two or more elements is never contained; an empty one always is.
		return c.isEmpty();
	}
	
	public int hashCode()
	{
		return variable != null ? variable.hashCode() : 0;
	}
	
    public boolean isEmpty()
	{
		return variable == null;
	}
	
    public boolean remove (Object obj)
	{
		assert (obj != null);
		if (variable == obj)
		{
			variable = null;
			return true;
		}
		return false;
	}
	
    public boolean removeAll (Collection c)
	{
		assert (c != null);
		// Stops at the first element that removes the held value, since nothing else is left to
		// remove; returns false if none matches.
		for (Object element:c)
		{
			if (this.remove(element))
			{
				return true;
			}
		}
		return false;		
    }
	
    public boolean retainAll (Collection c)
	{
		// Unsupported: assertion failure, or false with no change when assertions are off.
		assert (false);
		return false;
    }
	
	public int size()
	{
		return variable != null ? 1 : 0;
	}
	
    public Object[] toArray()
	{
		if (variable != null) 
		{		
			Object[] rslt = new Object [1];
			rslt[0] = variable;
			return rslt;
		}       
		else
		{
			return new Object[] {};
		}
	}
	
    public Object[] toArray (Object[] a)
	{
		if (variable != null)
		{
			// Writes only slot 0, so when the set is non-empty a must have length at least 1.
			a[0] = variable;       
		}
		return a;
	}
	
    public Iterator iterator()
	{
		if (iterator == null)
		{
			iterator = new SingletonIterator(this);
		}
		else
		{
			// Rewinding the shared iterator restarts it for every caller holding it.
			iterator.countNext = 0;
		}
		return iterator;	
	}
	
    public void clear()
	{
		variable = null;
	}
	
	public String toString()
	{
		StringBuffer string = new StringBuffer ();
		string.append("[");
		
		if (variable != null)
		{
			string.append(variable.toString());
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
		VarSingleton newSet = new VarSingleton();
		// The clone shares the same element reference.
		newSet.variable = variable;
		return newSet;
	}
	
	private class SingletonIterator implements Iterator
	{
		private VarSingleton singleton;
		private int countNext;
		
		private SingletonIterator(VarSingleton set)
		{
			assert (set != null);
			singleton = set;
			countNext = 0;
		}
		
        public boolean hasNext()
		{
			// True only before the first next and while an element is held, so at most one element
			// is returned.
			return countNext == 0 && singleton.variable != null;
		}
		
        public Object next() throws NoSuchElementException
		{
			assert (countNext == 0 && singleton.variable != null);
			countNext++;
			return singleton.variable;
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
