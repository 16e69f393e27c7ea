package com.ellefen.xquery.extractor;

import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class allows to store information rights that a query has on a table.
 *
 */
class TableInfo implements Cloneable {
    
	/** This query has only read access on a table */
    final static int READ   = (1<<0);
    /** This query has only update access on a table */
    final static int UPDATE	= (1<<4);
    /** This query has delete access on a table */
    final static int DELETE	= (1<<8);
    /** This query has insert access on a table */
    final static int INSERT	= (1<<12);


    private final TableCollectionMetaData _table;			// Table info is about

    protected int _action;// READ, UPDATE, DELETE or INSERT

    /** The set of locked columns in the query ot <code>null</code> if no column is locked.
     *  This set of column is not used for table that are updated or deleted or inserted.
     */
    protected Set/*<string>*/ _columnsReadLocked = null;
    /** True if a full row is lock. Only when the table is used in the query and no specific column locked are given.
     *  False if only the columns in <code>_columnsReadLocked</code> are locked.
     */
    protected boolean _lockedRow = false;

    /** The set of locked columns in the query. Only used for UPDATE.
     *
     */
    protected Set/*<string>*/ _columnsUpdateLocked = null;


    /**
     * Both asserts hold only with assertions enabled. Otherwise a null table or an action outside
     * isValidAction is stored as given.
     */
    public TableInfo( TableCollectionMetaData oTab , int oAction ) {
        assert oTab!=null;
        assert isValidAction(oAction);

        _table = oTab;
        _action = oAction;
    }


    /**
     * Cloning the object will make a shallowClone and then clone the _columnsLocked fields.
     * @throws XQueryException
     */
    public TableInfo cloneTableInfo() throws XQueryException {
        try {
            TableInfo ti = (TableInfo) clone();
            // The clone starts with the same set objects as this instance. Copying them keeps
            // later addReadColumn or addUpdateColumn calls on the clone from changing the
            // original.
            if( _columnsReadLocked!=null && !_lockedRow ) {
                // If Table rows are locked then there columns are null and the _lockedRows is true
                // so there is no need to copy.
                ti._columnsReadLocked =  new HashSet/*<String>*/(_columnsReadLocked );
            }
            if( _columnsUpdateLocked!=null ) {
                ti._columnsUpdateLocked =  new HashSet/*<String>*/(_columnsUpdateLocked );
            }

            return ti;
        } catch (CloneNotSupportedException e) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "clone of TableInfoNode failed",
                                      e);
        }
    }

    protected TableCollectionMetaData getTable() {
        return _table;
    }

    public void addAction( int oAction ) {
        assert isValidAction(oAction);
        // The flags are 4 bits apart (READ=1, UPDATE=16, DELETE=256, INSERT=4096), so OR-ing
        // combines them. Only READ may join UPDATE or DELETE. For example, READ|UPDATE = 17 passes
        // the check after it, but UPDATE|DELETE = 272 does not.
        _action |= oAction;
        assert isValidAction(_action);
    }

    public void addUpdateColumn( String oColumnName ) {
        // Update columns may only be recorded when the action is exactly READ|UPDATE (17).
        assert _action==(TableInfo.UPDATE|TableInfo.READ);

        if( _columnsUpdateLocked==null ) _columnsUpdateLocked =  new HashSet/*<String>*/();
        _columnsUpdateLocked.add(oColumnName);
    }

    public void addReadColumn( String oColumnName ) {
        assert _action==(TableInfo.READ) || _action==(TableInfo.UPDATE|TableInfo.READ);

        if( _columnsReadLocked==null ) _columnsReadLocked =  new HashSet/*<String>*/();
        _columnsReadLocked.add(oColumnName);
    }

    protected void setLockedRow() {
        assert _action==(TableInfo.READ) || _action==(TableInfo.UPDATE|TableInfo.READ);
        _lockedRow = true;
    }

    /**
     * Each entry of oThisCollection must be an update, because the instance hasConflict asserts
     * isUpdate. A null collection on either side means no conflict.
     */
    public static boolean hasConflict( final Collection/*<TableInfo>*/ oThisCollection
                                      , final Collection/*<TableInfo>*/ oOtherCollection
                                     ) throws XQueryException {
        if( oThisCollection==null || oOtherCollection==null ) return false;

        for( Iterator it1 = oThisCollection.iterator() ; it1.hasNext() ; ) {
            final TableInfo info1 = (TableInfo)it1.next();

            // Column distinction is always on here, so updates and reads of disjoint columns do
            // not conflict.
            if( info1.hasConflict(oOtherCollection,true) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only if this an Update. Tells if this updates a row of a table that is used some where in the query and if
     * the columns also matches.
     * @param oOtherCollection the other table infos to check against
     * @param bEnableColumnDistinction whether locked columns are compared instead of whole rows
     * @throws XQueryException
     */
    public boolean hasConflict( final Collection/*<TableInfo>*/ oOtherCollection , boolean bEnableColumnDistinction) throws XQueryException {
        assert isUpdate();

        if( oOtherCollection==null ) return false;

        for( Iterator it2 = oOtherCollection.iterator() ; it2.hasNext() ; ) {
            final TableInfo info2 = (TableInfo)it2.next();

            // Tables are compared by identity. Only the same instance is skipped, so a distinct
            // but equal TableInfo is still checked.
            if(    info2._table==_table
                && this!=info2
                && hasConflictAction(this,info2,bEnableColumnDistinction)
               ) return true;
        }
        return false;
    }

    private static boolean hasConflictAction( final TableInfo oInfoU, final TableInfo oInfoOth , boolean bEnableColumnDistinction ) throws XQueryException {
        assert oInfoU._table==oInfoOth._table;
        assert oInfoU.isUpdate();

        final int oUpdAction = oInfoU._action;
        final int oOthAction = oInfoOth._action;

        // Only a reading TableInfo can conflict. An update against a non-reading entry never does.
        if( (oOthAction & TableInfo.READ) == TableInfo.READ ) {
            // An insert conflicts with any read of the same table.
            if( (oUpdAction & TableInfo.INSERT) == TableInfo.INSERT ) return true;
            if( (oUpdAction & TableInfo.DELETE) == TableInfo.DELETE ) {
                // Two entries that both delete (DELETE|READ) do not conflict when column
                // distinction is on. Every other reader of a deleted table does.
                if( !bEnableColumnDistinction
                    || (oOthAction & TableInfo.DELETE) != TableInfo.DELETE ) {
                    return true;
                }
            }
            if( (oUpdAction & TableInfo.UPDATE) == TableInfo.UPDATE ) {
                // A reader with neither a locked row nor read columns does not conflict with a
                // column-level update.
                if(    !bEnableColumnDistinction
                    || oInfoOth._lockedRow || containsOneOf( oInfoU._columnsUpdateLocked , oInfoOth._columnsReadLocked )
                  ) {
                  return true;
                }
            }
        }

        return false;
    }

    /**
     * Equality uses only the table identity and the action flags. Locked columns and _lockedRow
     * are ignored.
     */
    public boolean equals( Object oObj ) {
        if( oObj==null || !(oObj instanceof TableInfo) ) return false;

        final TableInfo tiObj = (TableInfo)oObj;

        if( tiObj._table != _table ) return false;
        if( tiObj._action != _action ) return false;

        return true;
    }

    public String toString() {
        // Example output for READ|UPDATE with read column A and update column B is "T=R{A}U{B}".
        // Column order follows HashSet iteration and is not fixed.
        String ret = _table.getName();

        ret = ret+"=";

        if( (_action&READ)==READ ) {
            ret = ret+"R";
            if( _lockedRow ) {
                ret += "{row}";
            } else if( _columnsReadLocked!=null && !_columnsReadLocked.isEmpty() ) {
                ret += "{";
                for( Iterator it1 = _columnsReadLocked.iterator() ; it1.hasNext() ; ) {
                    ret += it1.next();
                    if( it1.hasNext() ) ret += ",";
                }
                ret += "}";
            }
        }
        if( (_action&UPDATE)==UPDATE ) {
            ret = ret+"U";
            if( _columnsUpdateLocked!=null && !_columnsUpdateLocked.isEmpty() ) {
                ret += "{";
                for( Iterator it1 = _columnsUpdateLocked.iterator() ; it1.hasNext() ; ) {
                    ret += it1.next();
                    if( it1.hasNext() ) ret += ",";
                }
                ret += "}";
            }
        }
        if( (_action&DELETE)==DELETE ) {
            ret = ret+"D";
        }
        if( (_action&INSERT)==INSERT ) {
            ret = ret+"I";
        }
        return ret;
    }

    private static boolean containsOneOf(Set oSet1, Set oSet2) {
        if(oSet1==null || oSet2==null) return false;
        for(Iterator it2=oSet2.iterator() ; it2.hasNext() ; ) {
            if(oSet1.contains(it2.next())) return true;
        }
        return false;
    }

    /**
     * The precondition is exactly one update entry in the collection. The first entry with any of
     * the DELETE, UPDATE or INSERT bits set is returned. Null is returned only when assertions are
     * disabled and there is none.
     */
    protected static TableInfo GetUpdateCollection(Collection/*<TableInfo>*/ oCollection) {
        assert ContainsOneUpdate(oCollection);
        for(Iterator it1=oCollection.iterator() ; it1.hasNext() ; ) {
            final TableInfo ti = (TableInfo)it1.next();
            if(ti.isUpdate()) return ti;
        }
        assert false;
        return null;
    }

    private boolean isUpdate() {
        return (_action&(TableInfo.DELETE|TableInfo.UPDATE|TableInfo.INSERT)) != 0;
    }

    /**
     * Returns false for zero updates and also as soon as a second update is found.
     */
    private static boolean ContainsOneUpdate(Collection/*<TableInfo>*/ oCollection) {
        boolean bOneUpdate = false;
        for(Iterator it1=oCollection.iterator() ; it1.hasNext() ; ) {
            final TableInfo ti = (TableInfo)it1.next();
            if(ti.isUpdate()) {
                if(bOneUpdate) return false;
                bOneUpdate = true;
            }
        }
        return bOneUpdate;
    }

    private boolean isValidAction(int oAction) {
        switch(oAction) {
        case TableInfo.READ:
        case TableInfo.UPDATE:
        case TableInfo.DELETE:
        case TableInfo.INSERT:
        case TableInfo.UPDATE|TableInfo.READ:
        case TableInfo.DELETE|TableInfo.READ:
            return true;
        }
        return false;
    }

}
