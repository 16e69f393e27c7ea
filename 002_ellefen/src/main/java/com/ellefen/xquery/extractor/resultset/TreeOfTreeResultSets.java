package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract tree of resultsets. After freeze, the root lists itself and all its descendants in
 * _rootAllChildren, with itself at index 0. The root also holds the CombinedMapper and the shared
 * value array for all of them.
 */
public abstract class TreeOfTreeResultSets extends TreeResultSetImpl {

	/** the root of this family tree */
	protected TreeOfTreeResultSets _root = null;

	/** all children of a father */
	protected List _children = null;

	/** current child */
	protected int _curChildIx = 0;

	/** no child is currently active */
	protected static final int NO_ACTIVE_CHILD = -1;

	/** maximum number of children */
	protected int _maxChildIx = 0;

	/** the resultset from the SQL gateway */
	JdbcStatement _sqlResultSet = null;

	/** the mapper for this leaf */
	protected Mapper _localMapper;

	protected MapItem[] _fetchValues;

	/** list of id columns for this resultset ; filled for both root and leaves */
	protected MapItem[] _idValues;

	/** the QDB (underlying function call) in which this resultset is located */
	protected int _startQdb = 0;

	/** list of 1 root and all its children */
	protected List _rootAllChildren = null;

	/** array with all qdb's from the root and all its children */
	protected int[] _qdbStarts;

    /**
     * collect a resultset and all its descendants together with their mappers
     *
     * @param rsRoot
     *            root
     * @param rsStart
     *            start searching from this resultset
     * @param curChildren
     *            current list of all children
     * @param allMappers
     *            current list of all mappers
     */
    protected void addAllChildren(TreeOfTreeResultSets rsRoot,
            TreeOfTreeResultSets rsStart, List curChildren, List allMappers) {
		assert (rsStart != null);
		assert (rsStart._localMapper != null);
		// Walks the tree depth-first in pre-order. curChildren and allMappers are appended in
		// step, so index i of both lists refers to the same resultset. createFetchValues pairs
		// entries by that index.
		curChildren.add(rsStart);
		// store mapper of current rs
		allMappers.add(rsStart._localMapper);
		// update items
		rsStart._root = rsRoot;
		// Each collected node starts with no active child, and its child count is 0 when it has no
		// child list.
		rsStart._curChildIx = NO_ACTIVE_CHILD;
		List children = rsStart._children;
		rsStart._maxChildIx = children == null ? 0 : children.size();
		// verify children
		if (children != null) {
			int max = rsStart._maxChildIx;
			for (int i = 0; i < max; i++) {
				TreeResultSet rs = (TreeResultSet) children.get(i);

				// in next level, expect TreeOfTreeResultSets
				if (rs instanceof TreeOfTreeResultSets) {
					// Only TreeOfTreeResultSets children are descended into. Other children are
					// added as single entries, and anything below them is not collected.
					addAllChildren(rsRoot, (TreeOfTreeResultSets) rs,
							curChildren, allMappers);
				} else {
					// for NestedLoopResultSets, nested loop wrapper (wraps inner
					// rs) keeps mapper

					if (rs instanceof NestedLoopWrapper) {
						// child is a NestedLoopResultSet: need to get mapper
						// through NestedLoopWrapper
						curChildren.add(rs);
						// For a NestedLoopWrapper, the mapper is taken from the wrapper, not from
						// a _mapper field.
						assert (((NestedLoopWrapper) rs).getMapper() != null);
						allMappers.add(((NestedLoopWrapper) rs).getMapper());
					} else {
						// ordinary leaf: child store itself
						curChildren.add(rs);
						// store mapper of current rs (is never in TreeResultSet
						// interface!!!)
						allMappers.add(((TreeResultSetImpl) rs)._mapper);
					}
				}
			}
		}
		return;
	} // end addAllChildren

    public TreeOfTreeResultSets(Mapper mapper, JdbcStatement sqlResultSet, int startQdb)
			throws XQueryException {
		// A non-root node keeps a null _mapper. Only the root gets one, in freeze.
		super((CombinedMapper) null);
		_startQdb=startQdb;
		_sqlResultSet = sqlResultSet;
		_localMapper = mapper;
		// The superclass constructor already calls resetResultSet, but this class's field
		// initializers run after it and set _curChildIx back to 0. This call restores
		// NO_ACTIVE_CHILD.
		resetResultSet();
	}

	/**
	 * add a child to this tree-of-resultsets
	 * 
	 * @param rs
	 *            new child
	 */
	public void addChild(TreeResultSet rs) {
		// The list is created on the first add only, because isLeaf treats a null list as "no
		// children".
		if (_children == null) {
			_children = new ArrayList();
		}
		// Only TreeOfTreeResultSets children get a father here, which makes isRoot false for them.
		if (rs instanceof TreeOfTreeResultSets) {
			((TreeOfTreeResultSets) rs)._father = this;
		}
		_children.add(rs);
	}

	public void freeze(TreeResultSetImpl father)
			throws XQueryException {
		super.freeze(father);
		
		// Only the root does the collecting. Descendants reach this method through rs.freeze(this)
		// below, and for them isRoot is false.
		if ( this.isRoot() ) {
			// if this is the root, then check
			assert(father == null);
			_rootAllChildren = new ArrayList();
	
			// collect the mappers of all children
			ArrayList allMappers = new ArrayList();
			addAllChildren(this, this, _rootAllChildren, allMappers);
			this._mapper = new CombinedMapper(allMappers, 4);
			// All members of the tree share one value array, sized with the count returned by
			// prepareToFetchValuesAndIds.
			this._globalValueArray = new Object[_mapper
					.prepareToFetchValuesAndIds(0)];
	
			int mrows = _rootAllChildren.size();
			// Starts at 1 so that the root, at index 0, is not frozen again.
			for (int ix = 1; ix < mrows; ix++) {
				TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren
						.get(ix);
				rs.freeze(this);
			}
					
			// create index in _qdbStarts
			_qdbStarts = new int[_rootAllChildren.size()];
			mrows = _rootAllChildren.size();
			for (int ix = 0; ix < mrows; ix++) {
					TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren
						.get(ix);
					_qdbStarts[ix] = rs.getFirstQdbNr();
			}
					
			// set fetch values and id lists for all children
	        createFetchValues();		
		}		
	}

	/**
	 * get SQLtype from child corresponding to qdb
	 * 
	 * @param xqName
	 *            XML Query name
	 * @return JDBC type
	 */
    public JdbcType getSqlType(String xqName)
			throws XQueryException {
		JdbcType jdbcType;
		if (isRoot()) {
			// root: get root mapItem, check query to go to
			MapItem mapItem = _mapper.findXQName(xqName, 0);
            if (mapItem != null) {
	            int queryNr = mapItem.getFirstQuery();
				if (queryNr == 1) {
					jdbcType = getSqlTypeInThis(xqName);
				} else {
					TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren
							.get(queryNr - 1);
					jdbcType = rs.getSqlType(xqName);
				}
			} else {
				// An unknown name gives null rather than an exception, so a union can try its next
				// member.
				jdbcType = null;
			}
		} else {
			// level 1 .. levels
			jdbcType = getSqlTypeInThis(xqName);
		}
		return jdbcType;
	}

	/**
	 * get SQLtype from this leaf
	 * 
	 * @param xqName
	 *            XML Query name
	 * @return JDBC type
	 */
    protected JdbcType getSqlTypeInThis(String xqName)
			throws XQueryException {
		// Column types come from the statement, so it must have been executed.
		assert (this._sqlResultSet._cursorState != CURSOR_BEFORE_EXECUTE);
		JdbcType jdbcType = getJdbcType(_localMapper, _sqlResultSet, xqName,
				0);
		if (jdbcType == null) {
			assert (jdbcType != null);
		}
		return jdbcType;
	}

	/**
	 * save in a leaf its id's for later reference
	 * 
	 * @param idList
	 *            list of MapItems
	 */
    protected final void setIdList(MapItem[] idList)
			throws XQueryException {
		_idValues = idList;
	}

	/**
	 * get in a leaf its id's for later reference
	 * 
	 * @return list of MapItems
	 */
    protected final MapItem[] getIdList()
			throws XQueryException {
		return _idValues;
	}

	/**
	 * is a resultset a root?
	 * 
	 * @return true is root, otherwise false
	 */
	protected final boolean isRoot() {
		return _father == null;
	}

	/**
	 * is a resultset a leaf?
	 * 
	 * @return true is leaf, otherwise false
	 */
	protected final boolean isLeaf() {
		return _children == null;
	}

	public void resetResultSet() throws XQueryException {
		// Only the root resets its descendants, skipping index 0 (itself). Every node then clears
		// its own state.
		if ( isRoot() && (_rootAllChildren != null) ) {
			int maxRS = _rootAllChildren.size();			
			for ( int ix = 1; ix < maxRS; ix++ ) {
				TreeResultSet rs = (TreeResultSet)_rootAllChildren.get(ix);
				rs.resetResultSet();
			}
		}
		super.resetResultSet();
        // This runs after super.resetResultSet so no child stays active.
        _curChildIx = NO_ACTIVE_CHILD;		
	}

    public void closeCurrentResultSet() throws XQueryException {
		if ( isRoot() && (_rootAllChildren != null) ) {
			int maxRS = _rootAllChildren.size();			
			for ( int ix = 1; ix < maxRS; ix++ ) {
				TreeResultSet rs = (TreeResultSet)_rootAllChildren.get(ix);
				rs.closeCurrentResultSet();
			}
			// The shared value array is cleared only by the root, after all descendants are
			// closed.
			ClearArray(_globalValueArray);
		}
		_sqlResultSet.closeResultSet();
    }
    
	/**
	 * Root only. For each merged query ix, this fills the id list of entry ix, and also its fetch
	 * values when the entry is a TreeOfTreeResultSets.
	 */
	protected void createFetchValues() throws XQueryException {

		assert(isRoot());
		
		int nrOfMergedQueries = _mapper.getNrOfMergedQueries();
		List combinedMapperList = _mapper.getMapperList();			
		List tempVals = new ArrayList();
		List tempIds = new ArrayList();
		// collect the id and value columns for every child
		for (int ix=0; ix < nrOfMergedQueries; ix++){
			if ( _rootAllChildren.get(ix) instanceof TreeOfTreeResultSets) {
				Mapper curMapper = (Mapper)combinedMapperList.get(ix);
				// get all values and ids from the mapper
				List mapItemList = curMapper.getMapItemList();				
				int nrOfItems = mapItemList.size();
				for (int iy=0; iy < nrOfItems; iy++){
					MapItem item = (MapItem)mapItemList.get(iy);
					if (item.isIdColumn()) {
						tempIds.add(item);
					} else if (item.isValueColumn()){				    
						tempVals.add(item);						
					}
				}			
				((TreeOfTreeResultSets)_rootAllChildren.get(ix))._fetchValues = MapItemListToArray(tempVals);
				tempVals.clear();
			} else {
				Mapper curMapper = (Mapper)combinedMapperList.get(ix);
				Mapper rootMapper = (Mapper)combinedMapperList.get(0);
				// get the ids of earlier queries from the root mapper
				List mapItemList = rootMapper.getMapItemList();				
				int nrOfItems = mapItemList.size();
				for (int iy=0; iy < nrOfItems; iy++){
					MapItem item = (MapItem)mapItemList.get(iy);
					// Other entries take the root's id columns from earlier queries, mapped into
					// their own mapper. Ids the mapper lacks are skipped. For example, with ix 3
					// this keeps ids whose first query is 1, 2 or 3.
					if (item.isIdColumn() && item.getFirstQuery()<=ix) {
						MapItem curItem = curMapper.findMapItem(item);
						if ( curItem != null)
							tempIds.add(curItem);
					}
				}
			}
			// store in resultset
			((TreeResultSetImpl)_rootAllChildren.get(ix)).setIdList(MapItemListToArray(tempIds));
			tempIds.clear();
		}
	}

	public final int getFirstQdbNr(){
		return _startQdb;
	}

	public boolean enter(int qdbNr,  boolean checkDuplicates)
			throws XQueryException {
		// This is valid only on a frozen root.
		assert (_rootAllChildren != null) : "Asked to enter qdb "+ qdbNr + " currentQdb " + _startQdb;
		TreeResultSet rs;
        int mrows = _qdbStarts.length;
        // This picks entry i when _qdbStarts[i] <= qdbNr < _qdbStarts[i+1], and the last entry
        // when qdbNr is at or past its start. It relies on ascending starts. With starts {1,3,7}:
        // qdbNr 5 goes to entry 1, 8 goes to entry 2, and 2 matches nothing. Index 0 (the root) is
        // never chosen.
        for ( int i = 1; i < mrows; i++ ) {
        	if ( _qdbStarts[i] <= qdbNr ) {
                if ( (i+1==mrows) || (_qdbStarts[i+1]>qdbNr) ) {
                	rs = (TreeResultSet)_rootAllChildren.get(i);
                	return rs.enter(qdbNr, checkDuplicates);
                }
        	}
        }
        assert false: "Asked to enter qdb "+ qdbNr + " currentQdb " + _startQdb;
        return false;
	}

	public void prepare()
	throws XQueryException {
		_sqlResultSet.prepare();
		// The reset follows prepare so that cursor state starts fresh. Children then prepare and
		// reset recursively.
		resetResultSet();
		if(_children == null || _children.isEmpty()) {
			return;
		} else {
			for (Iterator itr = _children.iterator(); itr.hasNext(); )	{
				TreeResultSet rs = (TreeResultSet)itr.next();	
				rs.prepare();
			}
		}
	}

	public void execute()
	throws XQueryException {
		_sqlResultSet.execute();
		resetResultSet();
		// execute the tree of children
        // but not for the deeper levels (nested loop resultsets)
        if ( _children == null || _children.isEmpty() ) {
			return;
		} else {
			for (Iterator itr = _children.iterator(); itr.hasNext(); )	{
				TreeResultSet rs = (TreeResultSet)itr.next();
                // NestedLoopResultSet children are not executed here.
                if (!(rs instanceof NestedLoopResultSet)) {
                	rs.execute();
                }
			}
		}		
	}

	public void close()
	throws XQueryException {
		_sqlResultSet.close();
		if(_children == null || _children.isEmpty()) {
			return;
		} else {
			for (Iterator itr = _children.iterator(); itr.hasNext(); )	{
				TreeResultSet rs = (TreeResultSet)itr.next();	
				rs.close();
			}
		}		
	}

    public void setExternalVariable( String name, Object value, int keyPart, boolean cacheValue )
	throws XQueryException {
		// setVariable takes the key part before the value, unlike this method.
		_sqlResultSet.setVariable(name, keyPart, value, cacheValue);
		if(_children == null || _children.isEmpty()) {
			return;
		} else {
			for (Iterator itr = _children.iterator(); itr.hasNext(); )	{
				TreeResultSet rs = (TreeResultSet)itr.next();
				rs.setExternalVariable(name, value, keyPart, cacheValue);
			}
		}
	}
	
	/** store the cached variables of this resultset and of all its children */
	public void setCachedVariables() throws XQueryException {
		// Caches this statement's variables first, then those of every direct child, each of which
		// recurses.
		_sqlResultSet.setCachedVariables();	
		if(_children == null || _children.isEmpty()) {
			return;
		} else {
			for (Iterator itr = _children.iterator(); itr.hasNext() ;)	{
				TreeResultSetImpl rs = (TreeResultSetImpl)itr.next();
				// cache variables for entire tree
				rs.setCachedVariables();
			}
		}		
	}

    public void toStringResultSetStructure(StringBuffer sb) {
		// print level 0
		sb.append("=============================== QDB ");
		sb.append(_localMapper.getQdbNr());
		sb.append(" ");
        // The type name comes from the root's mapper because non-root nodes have a null _mapper.
        // This requires freeze to have set _root.
        String tName= this._root._mapper.getTypeName();
		sb.append(tName);
		sb.append(" ===============================");
        printMapItems(sb, "idValues", _idValues);
        printMapItems(sb, "fetchValues", _fetchValues);
        if (this._children != null) {
			int mrows = this._children.size();
			for (int ix = 0; ix < mrows; ix++) {
				sb.append(SqlConstants.EOL);
				TreeResultSetImpl rs = (TreeResultSetImpl) this._children
						.get(ix);
				rs.toStringResultSetStructure(sb);
			}
		}
	}
}
