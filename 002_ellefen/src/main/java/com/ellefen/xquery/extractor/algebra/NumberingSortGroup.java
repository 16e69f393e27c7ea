/*
 * Numbers the queries of a partition list by the original sort groups their sort specifications
 * use, then merges every partition's specifications into one sort list. The constructor counts the
 * most distinct sort groups in any partition and sizes a matrix with one row per query and one
 * more column than that count. It fills the matrix while tracking the chain of group ids shared
 * with the previous partition. createSortBy then walks the matrix column by column, moving a
 * cursor through each partition's list. It inserts a numbering sort wherever needsNumbering flags
 * a column.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.util.SqlConstants;

import java.util.Iterator;
import java.util.List;

public final class NumberingSortGroup {

	private int _maxRow = 0;
	private int _maxCol = 0;
	private int _matrix[][];
	private int _needsNumbering[] = null;

	public NumberingSortGroup(int maxQueries, List partList) {
		_maxRow = maxQueries;
		// Only sort groups not marked as created are counted, the same test populateMatrix
		// applies.
		_maxCol = getMaxSortGroupsInAQuery (partList, true);
		// The extra column lets next mark column newQSGId + 1, one past the last group index.
		_matrix = new int [_maxRow][_maxCol+1];
		_needsNumbering = new int[_maxCol+1];
		populateMatrix (partList);
	}

	private int getMaxSortGroupsInAQuery (List orderSpecs, boolean onlyOriginal) {
		int maxSortGroups=0;
		
		if (orderSpecs == null || orderSpecs.isEmpty())
			return 0;
		
		int partLen = orderSpecs.size();
		for (int ix = 0; ix < partLen; ix++) { // iterate over all partitions
			String oldSortGroupId=null;
			List orderSpecList = (List)orderSpecs.get (ix);
			int sortGroups = 0;
			if (orderSpecList == null || orderSpecList.isEmpty())
				continue;
			
			int specLen = orderSpecList.size();
			for (int iy = 0; iy < specLen; iy++) {
				SortSpecification specification = (SortSpecification)orderSpecList.get (iy);
				String sortGroupId = specification.getOriginalSortGroup();
				boolean createdSortgroup = specification.isSortgroupCreated();
				
				// A run of specs with the same group counts once, and null or skipped ids do not
				// reset oldSortGroupId, so groups A, null, A count as one.
				if (sortGroupId != null && (!onlyOriginal || !createdSortgroup) &&
					(oldSortGroupId == null || !oldSortGroupId.equals (sortGroupId))) { //Interesting sort group
					sortGroups++;
					oldSortGroupId=sortGroupId;
				}
			}
			
			if (sortGroups > maxSortGroups)
				maxSortGroups = sortGroups;
		}
		return maxSortGroups;
	}

	private void populateMatrix(List orderSpecs) {
		
		if (orderSpecs == null || orderSpecs.isEmpty())
			return;
		
		// maxIndex is the index of the current partition's latest group; oldMaxIndex is the last
		// index in sortGroupList, which holds the group chain built from the partitions seen so
		// far.
		int maxIndex=-1, oldMaxIndex=-1;
		List sortGroupList = AlgebraTools.CreateList();
		int partListLen = orderSpecs.size();
		for (int i=0; i < partListLen; i++) {
			assert (oldMaxIndex > -1 || i == 0);
			List orderSpecList = (List)orderSpecs.get (i);
			String oldSortGroupId=null;
			// temp ends as the last column this partition shares with the previous one; it starts
			// at the previous partition's last group index.
			int temp = maxIndex;
			maxIndex = -1;
			if (orderSpecList == null || orderSpecList.isEmpty()) {
				assert (false);
			} else {
				int speclistLen=orderSpecList.size();
				for (int j=0; j < speclistLen; j++) {
					SortSpecification specification = (SortSpecification)orderSpecList.get (j);
					String sortGroupId = specification.getOriginalSortGroup();
					boolean sortGroupCreated = specification.isSortgroupCreated();
					
					if (sortGroupId != null && !sortGroupCreated &&
						(oldSortGroupId == null || !oldSortGroupId.equals (sortGroupId))) {
						// A position already in the chain either matches and stays shared, or
						// diverges: then the chain is cut after it and the new id takes its place.
						if (oldMaxIndex >= ++maxIndex) {
							if (!((String)sortGroupList.get (maxIndex)).equals (sortGroupId)){
								for (int k=sortGroupList.size()-1;
								k > maxIndex; k--) {
									sortGroupList.remove(k);
								}

								// Once the chain is cut, every later group of this partition is
								// appended, so this branch runs at most once per partition.
								temp = maxIndex-1;
								sortGroupList.set (maxIndex, sortGroupId);
								oldMaxIndex = maxIndex;
							}
						} else {
							assert (maxIndex == oldMaxIndex + 1);
							sortGroupList.add(sortGroupId);
							oldMaxIndex++;
						}
						
						oldSortGroupId = sortGroupId;
					}
				}
			}

			// temp is capped at this partition's own last group index.
			if (temp > maxIndex) {
				temp = maxIndex;
			}
			
			assert (maxIndex > -1);
			// Example: groups [A,B] and then [A,C] give row 0 = [1,1,1]; with temp 0 and maxIndex
			// 1, row 1 = [1,2,1].
			next (i, temp, maxIndex);
		}
		return;
	}
	
	private void next(int row, int lastCol, int newQSGId) {
		assert (row >= 0 && row < _maxRow);
		assert (newQSGId >= 0 && newQSGId < _maxCol);

		if (row == 0) { 
			// Initialize.
			for (int i=0; i <= newQSGId + 1 ; i++) 
				_matrix[row][i] = 1;
		} else {
			assert (lastCol > -1);
			// Later rows keep the shared prefix through column lastCol + 1, bump that column and
			// flag it for a numbering sort.
			copyRow (row, lastCol+1);
			_matrix[row][lastCol+1]++;
			_needsNumbering[lastCol+1] = 1;
			// When the partition goes deeper than the shared prefix, its last group column
			// restarts at 1.
			if (lastCol+1 != newQSGId+1) {
				//Mark that we need one less indentation
				_matrix[row][newQSGId+1] = 1;
			}
		}
		
	}
	
	/**
	 * Compares columns 0 through lastCol of a row with the row above, so callers pass row >= 1.
	 */
	private boolean differsFromPrevious(int row, int lastCol) {
		for (int k=0; k <= lastCol; k++) {
			if (_matrix[row-1][k] != _matrix[row][k])
				return true;
		}
		return false;
	}

	private void copyRow(int destRow, int lastCol) {
		assert (destRow >= 1 && destRow < _maxRow);
		assert (lastCol >= 0 && lastCol <  _maxCol + 1);
		for (int i=0; i <= lastCol; i++) {
			_matrix[destRow][i] = _matrix[destRow -1 ][i];
		}
	}

	/**
	 * Advances a cursor through sortList and returns where it stopped, or -1 once the list is
	 * exhausted; a cursor of -1 returns at once. With inGroup it consumes one run of a single
	 * original group and stops at a null or different group. Without inGroup it consumes specs
	 * with no group and stops at the first grouped one. onlyBase moves the cursor without adding
	 * the specs.
	 */
	private int addSortSpecs (List targetList, List sortList, int ix, boolean inGroup, boolean onlyBase) {
		if (ix == -1)
			return ix;
		
		String oldSortGroup = null;
		int len = sortList.size();
		for (int i=ix; i < len; i++) {
			SortSpecification spec= (SortSpecification)sortList.get (i);
			String oriSortGroup = spec.getOriginalSortGroup();

			if (inGroup) {
				if (oriSortGroup == null) {
					return i;
				} else if (oldSortGroup != null && !oldSortGroup.equals(oriSortGroup)) {
					return i;
				} else {
					oldSortGroup=oriSortGroup;
					if (!onlyBase)
						targetList.add(spec);
				}
			} else {
				// !inGroup
				if (oriSortGroup != null ) {
					return i;
				} else if (!onlyBase) {
					targetList.add (spec);
				}
			}
		}

		return -1;
	}

	/**
	 * posArray holds each partition's cursor, or -1 once done. Leading ungrouped specs come first.
	 * Then, per column, each row's group run is added only for the first row or where the row's
	 * values up to that column differ from the row above, since otherwise the group was already
	 * added. The column's numbering
	 * sort and the following ungrouped specs come next.
	 */
	public List createSortBy (List partList, CombinedMapper mapper) {
		List orderSpecs = AlgebraTools.CreateList();
		List mapItemList = mapper._mapItemList;

		int ix=0;
		int posArray[] = new int[partList.size()];
		for (int i=0 ; i < _maxRow; i++) {
			List sortList = (List)partList.get (i);
			if (sortList == null || sortList.isEmpty())
				posArray[i] = -1;
			else
				posArray[i] = 0;
		}
		
		for (int i=0; i < _maxRow; i++) { 
			List sortList = (List)partList.get (i);
			posArray[i] = addSortSpecs (orderSpecs, sortList, posArray[i], false, false);
		}
		
		if (_needsNumbering[0] ==1) {
			// ix counts the numbering sorts emitted so far, so each one takes the next numbering
			// attribute after the partition attribute.
			MapItem mi = (MapItem)mapItemList.get (mapper.getPartAttributeListPos() + ++ix);
			AttributeExpression ref =  new AttributeExpression (null, mi.getRelatedExpression());
			SortSpecification sortSec = new SortSpecification (ref, 0);
			orderSpecs.add (sortSec);
		}

		for (int j=0; j < _maxCol; j++) {
			for (int  i=0; i < _maxRow; i++) {
				// Row 0 has 0 in the columns past its last group, so isFirst is false there and
				// that row only advances its cursor.
				boolean isFirst = (_matrix[i][j] == 1 && i == 0);
				boolean isNew =  (i > 0 && differsFromPrevious (i, j));
				boolean useBaseOnly =  !(isFirst || isNew);
				List sortList = (List)partList.get (i);
				posArray[i] = addSortSpecs (orderSpecs, sortList, posArray[i], true, useBaseOnly);
			}
			if (_needsNumbering[j+1] ==1) {
				MapItem mi = (MapItem)mapItemList.get (mapper.getPartAttributeListPos() + ++ix);
				AttributeExpression ref =  new AttributeExpression (null, mi.getRelatedExpression());
				SortSpecification sortSec = new SortSpecification (ref, 0);
				orderSpecs.add (sortSec);
			}
			for (int i=0; i < _maxRow; i++) { 
				List sortList = (List)partList.get (i);
				posArray[i] = addSortSpecs (orderSpecs, sortList, posArray[i], false, false);
			}
		}

		// Copy the rest
		for (int i=0; i < _maxRow; i++) {
			List sortList = (List)partList.get (i);
			int pos = posArray[i];
			// A cursor of -1 means the loops above consumed the whole partition list.
			if (pos == -1)
				continue;
			int len = sortList.size();
			for (int j = pos; j < len; j++) {
				SortSpecification spec = (SortSpecification)sortList.get (j);
				assert (spec.getOriginalSortGroup() == null || spec.isSortgroupCreated());
				orderSpecs.add (spec);
			}
		}
		
		// This class skips specs marked as created when it counts groups and fills the matrix, so
		// a later NumberingSortGroup over this list would not count these groups again.
		Iterator it = orderSpecs.iterator();
		while (it.hasNext()) {
			SortSpecification spec = (SortSpecification)it.next();
			spec.setSortgroupCreated(true);
		}
		return orderSpecs;
	}
	
	/**
	 * Returns the field itself; a 1 at index c means column c got a numbering sort.
	 */
	public int[] needsNumbering() {
		return _needsNumbering;
	}
	
	/**
	 * Returns the matrix row itself rather than a copy; it has _maxCol + 1 entries.
	 */
	public int[] getNumberForQuery (int queryPos) {
		return _matrix[queryPos];
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = SqlConstants.EOL;

		for (int j=0; j < _maxRow; j++) {
			for (int i=0; i < _maxCol+1; i++) {
				buf.append(_matrix[j][i]);
				buf.append("\t");
			}
			buf.append(nl);
		}
		
		return buf.toString();
	}

}
