/*
 * Assigns each query a hierarchical number from a tree of Qdb nodes and turns those numbers into a
 * sort order. The constructor sizes an integer matrix with one row per query and one column per
 * tree level. It then fills the matrix in a depth-first walk, where each numbered node copies the
 * prefix of the row above and bumps its last column. createSortBy and getNumbersForQuery only read
 * the finished matrix.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.util.SqlConstants;

import java.util.List;

public final class NumberingSOU {
	
	private int _maxRow = 0;
	private int _maxCol = 0;
	private int _matrix[][];

	public NumberingSOU(int maxQueries, Qdb root) {
		_maxRow = maxQueries;
		// Starting at depth -1 and level 0 makes the root count as one column.
		_maxCol = calculateMaxDepth(root, -1, 0);
		_matrix = new int[_maxRow][_maxCol];
		populateMatrix (root);
	}

	/**
	 * Returns the deepest level reached; sort group members count as one level below their parent,
	 * and their own children are not walked.
	 */
	private int calculateMaxDepth (Qdb root, int depth, int level) {
		level++;
		if (level > depth)
			depth = level;
		
		List qdbs = root.getChildren();
		if (qdbs == null || qdbs.isEmpty())
			return depth;
		
		int qdbLen=qdbs.size();
		for (int i=0; i < qdbLen; i++) {
			Qdb qdb = (Qdb)qdbs.get (i);
			int newDepth=0;
			// members of a sort group add a single level
			if (qdb.partOfSortGroup() == Qdb.SORTGROUP_START || 
				qdb.partOfSortGroup() == Qdb.PART_OF_SORTGROUP) {
				newDepth = level+1;
			} else {
				newDepth =  calculateMaxDepth(qdb, depth, level);
			}

			if (newDepth > depth)
				depth = newDepth;
		}

		return depth;
	}
	
	
	private void populateMatrix(Qdb root) {
		_matrix[0][0] = 1;
		populateMatrix(root, 0, 0);
	}

	/**
	 * Returns the next free row: each call takes one row on entry, so after a recursive call the
	 * caller's row already points past the whole subtree.
	 */
	private int populateMatrix(Qdb root, int level, int row) {
		row++;

		List qdbs = root.getChildren();
		if (qdbs == null || qdbs.isEmpty())
			return row;
		else
			level++;
		
		int qdbLen=qdbs.size();
		for (int i=0; i < qdbLen; i++) {
			Qdb qdb = (Qdb)qdbs.get (i);
			switch (qdb.partOfSortGroup()) {
				case Qdb.SORTGROUP_START:
					next (row, level);
					row++;
					break;
				// Later members of a sort group share the row taken by its start and take none of
				// their own.
				case Qdb.PART_OF_SORTGROUP:
					break;
				default:
					// Nodes with any other rewrite algorithm take no row, and their subtree is not
					// numbered.
					if (qdb.getRewriteAlgorithm()== 1) {
						next (row, level);
						row = populateMatrix (qdb, level, row);
					}
					break;
			}
		}
		return row;
	}

	// Position ourself in the new position
	private void next(int row, int level) {
		assert (row >= 1 && row < _maxRow);
		assert (level >= 1 && level < _maxCol);
		// Example: with row 0 = [1,0], next(1,1) copies column 0 from row 0, bumps it to 2 and
		// sets column 1, giving [2,1].
		copyRow (row, level -1);
		_matrix[row][level-1]++;
		_matrix[row][level] = 1;
	}

	private void copyRow(int destRow, int lastCol) {
		assert (destRow >= 1 && destRow < _maxRow);
		assert (lastCol >= 0 && lastCol < _maxCol);
		for (int i=0; i <= lastCol; i++) {
			_matrix[destRow][i] = _matrix[destRow -1 ][i];
		}
	}

	public List createSortBy (List partList, CombinedMapper mapper) {
		List orderSpecs = AlgebraTools.CreateList();
		List mapItemList = mapper._mapItemList;
		
		for (int j=0; j < _maxCol; j++) {
			for (int  i=0; i < _maxRow; i++) {
				if (_matrix[i][j] == 1) {
					List sortList = (List)partList.get (i);
					if (sortList != null)
						orderSpecs.addAll(sortList);
				}
			}

			// The numbering attributes follow the partition attribute in the mapper's item list,
			// one per column except the last.
			if (j < _maxCol -1) {
				// Don't add the last col. It's done
				MapItem mi = (MapItem)mapItemList.get (mapper.getPartAttributeListPos() + j + 1);
				AttributeExpression ref =  new AttributeExpression (null, mi.getRelatedExpression());
				SortSpecification sortSec = new SortSpecification (ref, 0);
				orderSpecs.add (sortSec);
			}
		}
		
		return orderSpecs;
	}
	
	public int[] getNumbersForQuery (int queryPos) {
		int[] number = new int[_maxCol];
		for (int i=0; i < _maxCol; i++) {
			number[i]  = _matrix[queryPos][i];
		}
		return number;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = SqlConstants.EOL;

		for (int j=0; j < _maxRow; j++) {
			for (int i=0; i < _maxCol; i++) {
				buf.append(_matrix[j][i]);
				buf.append("\t");
			}
			buf.append(nl);
		}
		
		return buf.toString();
	}

}
