package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.CombinedMapper;
import com.ellefen.xquery.extractor.algebra.MapItem;
import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * base-class for all resultsets (leaves, nodes and trees of resultsets). To
 * store mapping-information from xqname to valuePos, and to access values
 * for an xqname quickly.
 */
public abstract class TreeResultSetImpl implements TreeResultSet {

	/** cursor or resultset are in undefined state */
	protected static final int CURSOR_BEFORE_EXECUTE = 1;

	/** cursor or resultset are before first row */
	protected static final int CURSOR_BEFORE_FIRST_ROW = 2;

	/** cursor or resultset are on current row */
	protected static final int CURSOR_ON_CURRENT_ROW = 3;

	/** cursor or resultset are on next row */
	protected static final int CURSOR_ON_NEXT_ROW = 4;

	/** cursor or resultset are on next row, but have read an empty row */
	protected static final int CURSOR_ON_NEXT_ROW_EMPTY = 5;

	/** cursor or resultset are empty */
	protected static final int CURSOR_EMPTY = 6;

    /** global valuearray */
	protected Object[] _globalValueArray;
	
	/** for leaves, their own mapper; for levels, combined mapper */
	protected CombinedMapper _mapper = null;

	/** for leaves, their father */
	protected TreeResultSetImpl _father = null;

	/**
	 * constructor with the mapper of this resultset
	 * 
	 * @param mapper
	 *            mapper of this resultset
	 */
	public TreeResultSetImpl(CombinedMapper mapper) throws XQueryException {
		_mapper = mapper;
		// This calls the overridable resetResultSet before subclass field initializers run.
		// Overrides see those fields at their defaults, and anything they set there may be
		// overwritten.
		resetResultSet();
	}

	/**
     * dummy constructor
     */
    public TreeResultSetImpl() {
    }

    /**
     * The default does nothing. Subclasses that need setup override it.
     */
    public void freeze(TreeResultSetImpl father) throws XQueryException {		
	}

	public Object[] getValueArray() {
        return _globalValueArray;
    }

    /**
     * get position of a value in a (multinode) resultset
     * 
     * @param xqName
     *            XML Query name
     * @return pos valueposition of XML Query name
     */
    public int[] getValuePos(String xqName) throws XQueryException {
        // Returns null, not an empty array, when the name is unknown. Otherwise it returns one
        // position per map item with that name.
        int[] posList=null;
        List mapItemList = _mapper.findAllXQName(xqName);
        if (mapItemList != null && !mapItemList.isEmpty()) {
        	posList= new int[mapItemList.size()];
        	for (int index=0,max=mapItemList.size();index<max;index++) {
        		MapItem mapItem = (MapItem) mapItemList.get(index);
	            int pos = mapItem.getValueArrPos();
	            posList[index]=pos;
        	}
        }
        return posList;
    }
    
    public boolean setFetchType(String xqName, int atomicType) throws XQueryException {
        boolean success=false;
        List mapItemList = _mapper.findAllXQName(xqName);
        // Returns false when no map item has the name, so a union can try its next member.
        if (mapItemList != null && !mapItemList.isEmpty()) {
        	success=true;
        	for (int index=0,max=mapItemList.size();index<max;index++) {
        		MapItem mapItem = (MapItem) mapItemList.get(index);
	            mapItem.setFetchJdbcType(SqlUtil.MapAtomic2JDBCType(atomicType));
        	}
        }
        return success;
    }

    
    /**
     * reset resultset.
     * 
     * @exception XQueryException
     *                database access error
     */
    public void resetResultSet() throws XQueryException {
    }

    /**
     * getMapItem get map item and throw exception if name not found.
     * 
     * @param mapper
     *            this parameter is either (this._mapper) or one of mappers from
     *            NestedLoopWrapper
     * @param xqName
     *            xquery name
     * @param qDbNr
     *            qDB number
     * @return MapItem
     * @exception XQueryException
     *                if the name is not found
     */
    protected final MapItem getMapItem(Mapper mapper, String xqName, int qDbNr)
			throws XQueryException {
		MapItem mapItem = mapper.findXQName(xqName, qDbNr);
		// An unknown name is an error here, not a null result.
		if (mapItem == null) {
			throw new XQueryException("EX0005", ExtractorMessage.Messages, xqName);
		}
		return mapItem;
	}

	/**
     * getJdbcType get JDBC type.
     * 
     * @param mapper
     *            this parameter is either (this._mapper) or one of mappers from
     *            NestedLoopWrapper
     * @param sqlresultSet
     *            vendor resultset
     * @param xqName
     *            xquery name
     * @param qDbNr
     *            qDB number
     * @return JdbcType
     * @exception XQueryException
     *                SQL Exception
     */
    protected final JdbcType getJdbcType(Mapper mapper, JdbcStatement sqlresultSet, String xqName, int qDbNr)
			throws XQueryException {

        JdbcType jdbcType;
        MapItem mapItem = getMapItem(mapper, xqName, qDbNr);
        int jdbcType2 = mapItem.getFetchJdbcType();
        // Types.OTHER means no fetch conversion was requested, so the column's own type is used.
        if (jdbcType2 != Types.OTHER) {
            // return the JDBC Type overriden by the fetch() conversion
			jdbcType = new JdbcType(jdbcType2);
        } else {
            // get the type of the mapped JDBC column from the statement
            jdbcType = sqlresultSet.getSqlType(mapItem.getPos());
        }
		return jdbcType;
	}
	
    /**
     * save in a leaf its id's for later reference
     * 
     * @param idList
     *            list of MapItems
     */
    protected abstract void setIdList(MapItem[] idList)
					throws XQueryException;

	/**
	 * get in a leaf its id's for later reference
	 * 
	 * @return list of MapItems
	 */
    protected abstract MapItem[] getIdList()
	        throws XQueryException;

	/**
	 * Get the ID values of this treeResult set.
	 * @return get all id values for extracted node
	 */
	protected abstract Object[] getIdValues() throws XQueryException;
	
	/**
	 * internal function; store all idXQNames __1 for within this resultset as
	 * cached variables, so a re-execute can be done.
	 */
	protected abstract void setCachedVariables() throws XQueryException;

    /**
     * check if 2 sets of node id's match
     * 
     * @param idList
     *            which id's
     * @param valArr1
     *            values 1
     * @param valArr2
     *            values 2
     * @return true id values do match
     */
    protected static boolean IdsMatch(MapItem[] idList, Object[] valArr1, Object[] valArr2) {
        // Two nulls count as equal, and null against non-null does not. The first mismatch returns
        // false. An empty idList matches.
        boolean idsMatch = true;
        int valArrPos;
        
        assert(valArr1!=null);
        assert(valArr2!=null);

        // loop over all columns in list
	    for (int ix=0; ix < idList.length; ix++) {
            valArrPos = idList[ix].getValueArrPos();
			// Both arrays are indexed by the same value-array positions.
			if (valArr1[valArrPos] != null ) {
                idsMatch = valArr1[valArrPos].equals(valArr2[valArrPos]);
            }else if(valArr2[valArrPos] != null) {
                idsMatch = false;
            }
		    if (!idsMatch) {
				return false;
			}
		}

        // return match
        return idsMatch;
	}
	

    /**
     * copy values from one array to another array, based on a list of position
     * in array
     * 
     * @param idList
     *            list of columns for which copy must be done
     * @param valArrSource
     *            source array
     * @param valArrDest
     *            dest array
     */
	protected static void CopyValues(MapItem[] idList, Object[] valArrSource, Object[] valArrDest) {
        assert(idList!=null);
        assert(valArrSource!=null);
        assert(valArrDest!=null);

		// loop over all columns in list
		for (int ix=0; ix < idList.length; ix++) {

			// copy value
	        assert(idList[ix].getValueArrPos() != -1);
	        // Only the listed positions are copied. Every other slot of valArrDest is left as it
	        // is.
	        final int pos=idList[ix].getValueArrPos();
            valArrDest[pos]=valArrSource[pos];
		}

	}

	/**
     * fill passed array with nulls.
     * 
     * @param valArr
     *            array which must be cleared
     */
	protected static void ClearArray(Object[] valArr) {
		// A null array is allowed and left alone.
		if (valArr != null) {
			Arrays.fill(valArr, null);
		}
	}

    /**
     * fill passed array with 0s
     * 
     * @param posArr
     *            array which must be cleared
     */
    protected static void ClearArray(int[] posArr) {
        if (posArr != null) {
			Arrays.fill(posArr, 0);
		}
	}

    /**
     * create a list of lists.
     * 
     * @param size
     *            number of sub lists to be created
     */
	protected static List CreateListOfLists(int size) {
		List valueArrays = new ArrayList(size);
		for (int ix=0; ix < size; ix++) {
            valueArrays.add(new ArrayList());
		}
		return valueArrays;
	}

    /**
     * convert a list of MapItems to an array
     * 
     * @param mapItems
     *            list of mapItems
     * @return array of the MapItems
     */
    protected static MapItem[] MapItemListToArray(List mapItems) {
        assert(mapItems!=null);
		// Returns a typed MapItem array. An empty list gives a length-0 array.
		return (MapItem[]) mapItems.toArray(new MapItem[0]);
	}

	/**
	 * Always throws EX0063. The fake key list must not be empty.
	 */
	protected void createDuplicateRowException(Mapper mapper) throws XQueryException {

		List fakeKeyList = mapper.getFakeKeyList();
		assert(fakeKeyList != null && fakeKeyList.size()>0);
								
		String errorMsg ="";
		int listSize = fakeKeyList.size();
		for(int ix=0; ix<listSize; ix++) {
			String curMapItem = (String)fakeKeyList.get(ix);
			// One key gives "table A". Keys A and B give "join A, B".
			errorMsg += ix>0 ? ", " : (listSize==1 ? "table ":"join ");
			errorMsg += curMapItem;
		}
		throw new XQueryException("EX0063",ExtractorMessage.Messages, errorMsg);
	}

	public void toStringResultSetStructure(StringBuffer sb) {
		// print level
		sb.append("=============================== QDB ");
		// This uses _mapper, so a TreeOfTreeResultSets overrides it and uses its root's mapper
		// instead.
		sb.append(_mapper.getQdbNr());
		sb.append(" ");
		String tName= this._mapper.getTypeName();
		sb.append(tName);
		sb.append(" ===============================");
	}

	protected void printMapItems(StringBuffer sb, String name, MapItem[] valArr) {
		if (valArr != null && valArr.length >0 ) {
			sb.append(SqlConstants.EOL);
			sb.append("=== ");
			sb.append(name);
			sb.append(" ===");		
			for ( int ix = 0; ix<valArr.length; ix++) {
				sb.append(SqlConstants.EOL);
				sb.append(valArr[ix]);
			}
		}		
	}
}
