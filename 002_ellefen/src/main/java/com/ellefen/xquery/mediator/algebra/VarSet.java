/*
 * Implements Set over an ArrayList kept in insertion order, with add rejecting an object already
 * present by reference identity. Bulk adds into an empty set skip the uniqueness test. contains
 * uses identity, while containsAll, remove, removeAll and retainAll delegate to the list and so
 * compare with equals. Iteration, toArray and toString come straight from the list.
 */
package com.ellefen.xquery.mediator.algebra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class VarSet implements Set
{
	private ArrayList variables;
	
	public VarSet ()
	{
		variables = new ArrayList(); 
	}
	
    public boolean add (Object o)
	{
		assert (o != null);

		// With no elements the identity scan cannot find a match, so it is skipped.
		if (variables.size() == 0)
		{
			return addUnique(o);
		}		
		return addCheckUnique(o);
	}
	
	// Adds the object unless the identical object is already present.
	//
    private boolean addCheckUnique (Object o)
	{
		assert (o != null);

		for (Object element:variables)
		{
			if (element == o)
			{
				return false;
			}
		}
		variables.add(o);
		return true;		
	}
	
	// Adds without duplicate check; used while the set is still empty.
	//
    private boolean addUnique (Object o)
	{
		assert (o != null);
		variables.add(o);
		return true;		
	}

    public boolean addAll (Collection c)
	{
		assert (c != null);

		if (variables.size() == 0)
		{
			// Into an empty set every element of c is appended as given, repeats included;
			// otherwise each element goes through add and its identity check.
			return addAllUnique(c);
		}	
		return addAllCheckUnique(c);
	}
	
	private boolean addAllCheckUnique(Collection c)
	{
		assert (c != null);
		boolean result = false;
		for (Object element:c)
		{
			boolean ok = add(element);
			// Result becomes true once any element is added and stays true; adding [x, y] where
			// only x is present gives false then true, so true.
			result = result?result:ok;	
		}
		return result;
	}
	
	private boolean addAllUnique(Collection c)
	{
		assert (c != null);
		for (Object element:c)
		{
			variables.add(element);		
		}
		return true;
	}
	
    public void clear()
	{
		variables.clear();
	}
	
    public boolean contains (Object o)
	{
		assert (o != null);
	
		for (Object element:variables)
		{
			if (element == o)
			{
				return true;
			}	
		}
		return false;
	}
	
    public boolean containsAll (Collection c)
	{
		assert (c != null);
		return this.variables.containsAll(c);
	}
	
	public int hashCode()
	{
		int hash = 0;
		for (Object element:variables)
		{
			// Null-safe sum of element hashes, independent of order.
			hash += (element == null) ? 0 : element.hashCode();
		}
		return hash;
	}
	
    public boolean isEmpty()
	{
		return variables.isEmpty();	
	}
	
    public Iterator iterator()
	{
		// The list's own iterator, so its remove changes this set.
		return variables.iterator();
	}
	
    public boolean remove (Object o)
	{
		assert (o != null);
		return variables.remove(o);
	}
	
    public boolean removeAll (Collection c)
	{
		assert (c != null);
		return variables.removeAll(c);
    }
	
    public boolean retainAll (Collection c)
	{
		assert (c != null);
		return variables.retainAll(c);
    }
	
    public int size()
	{
		return variables.size();
	}
	
    public Object[] toArray()
	{
		return variables.toArray();
	}
	
    public Object[] toArray (Object[] a)
	{
		return variables.toArray(a);
	}
	
	public String toString()
	{
		return variables.toString();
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
		VarSet newSet = new VarSet();
		// Copies the element references into a fresh list; the elements are shared.
		newSet.variables.addAll(variables);
		return newSet;
	}
}
