package com.ellefen.xquery.mediator.algebra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class caches, per SQL data source, which variables are known to be
 * inlinable and which are not.
 */
public class AlgebraInliningCache {

	/**
	 * Both maps go from SourceId to a Set of variable names. For a given source a variable is
	 * recorded in at most one of the two, and each verdict is recorded once.
	 */
	private HashMap isInliningAllowed;
	private HashMap isInliningNotAllowed;
	
	/**
	 * size is the initial capacity of both maps and must be positive.
	 */
	AlgebraInliningCache(int size) {
		assert size > 0;
		isInliningAllowed = new HashMap(size);
		isInliningNotAllowed = new HashMap(size);
	}
	
	/**
	 * Returns <code>true</code> if the cache indicates that the specified
	 * variable is known to be inlinable at the specified data source;
	 * <code>false</code> otherwise.
	 */
	public boolean isInliningAllowed(String variable, SourceId sourceId) {
		assert variable != null;
		assert sourceId != null;
		assert sourceId.isSql();
		
		if (isInliningAllowed.containsKey(sourceId)) {
			Set set = (Set)isInliningAllowed.get(sourceId);
			if (set.contains(variable)) return true;
		}
		// False only means no positive verdict is cached; it does not imply inlining is
		// disallowed, so isInliningNotAllowed must be checked separately.
		return false;
	}
	
	/**
	 * Returns <code>true</code> if the cache indicates that it is not
	 * appropriate to inline the specified variable at the specified
	 * data source; <code>false</code> otherwise.
	 */
	public boolean isInliningNotAllowed(String variable, SourceId sourceId) {
		assert variable != null;
		assert sourceId != null;
		assert sourceId.isSql();

		if (isInliningNotAllowed.containsKey(sourceId)) {
			Set set = (Set)isInliningNotAllowed.get(sourceId);
			if (set.contains(variable)) return true;
		}
		return false;
	}
	
	/**
	 * Updates the cache to indicate that the specified variable is known
	 * to be inlinable at the specified data source.
	 */
	public void setInliningAllowed(
		String variable,
		SourceId sourceId)
	{
		assert variable != null;
		assert sourceId != null;
		assert sourceId.isSql();
		// A variable may get a verdict only once per source; to change it, remove it first.
		assert !isInliningAllowed(variable, sourceId);
		assert !isInliningNotAllowed(variable, sourceId);
		// The per-source set is created when the first variable for that source is recorded.
		if (isInliningAllowed.containsKey(sourceId)) {
			boolean added = ((Set)isInliningAllowed.get(sourceId)).add(variable);
			assert added;
		} else {
			HashSet set = new HashSet();
			set.add(variable);
			Object previousValue = isInliningAllowed.put(sourceId, set);
			assert previousValue == null;
		}
	}
	
	/**
	 * Updates the cache to indicate that it is not appropriate to inline
	 * the specified variable at the specified data source.
	 */
	public void setInliningNotAllowed(
		String variable,
		SourceId sourceId)
	{
		assert variable != null;
		assert sourceId != null;
		assert sourceId.isSql();
		assert !isInliningAllowed(variable, sourceId);
		assert !isInliningNotAllowed(variable, sourceId);
		if (isInliningNotAllowed.containsKey(sourceId)) {
			boolean added = ((Set)isInliningNotAllowed.get(sourceId)).add(variable);
			assert added;
		} else {
			HashSet set = new HashSet();
			set.add(variable);
			Object previousValue = isInliningNotAllowed.put(sourceId, set);
			assert previousValue == null;
		}
	}
	
	/**
	 * Removes the specified variable from all sets of data sources to
	 * which it was previously added.
	 */
	public void remove(String variable) {
		// Sets left empty by the removal stay in the maps, so containsKey can be true for a source
		// that has no variables.
		assert variable != null;
		
		{
			Set keys = isInliningAllowed.keySet();
			for (Iterator iter=keys.iterator(); iter.hasNext();) {
				SourceId sourceId = (SourceId)iter.next();
				Set variables = (Set)isInliningAllowed.get(sourceId);
				variables.remove(variable);
			}
		}
		
		{
			Set keys = isInliningNotAllowed.keySet();
			for (Iterator iter=keys.iterator(); iter.hasNext();) {
				SourceId sourceId = (SourceId)iter.next();
				Set variables = (Set)isInliningNotAllowed.get(sourceId);
				variables.remove(variable);
			}
		}
	}
}
