/*
 * Gives update statements a common TreeResultSet type: two factories pick the concrete class, and
 * the read-side result-set methods are closed off as calls that must not happen for updates.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.algebra.Mapper;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

/**
 * this class takes care of XQuery update in the list of statements.
 */

public abstract class UpdateSQL 
implements TreeResultSet, TreeResultSetUpdate {

  /**
   * Returns a DirectUpdateSQL over the given statement array and update number.
   */
  public static UpdateSQL createUpdateSql (JdbcStatement stmts[], int updateNum) {
    return new DirectUpdateSQL(stmts, updateNum);
  }

  /**
   * Returns a JdbcBatchUpdate built from two statements, a hint mapper and the update number.
   */
  public static UpdateSQL createJdbcBatchUpdate (JdbcStatement stmt, JdbcStatement nullStmt, Mapper hintMapper, int updateNum) {
    return new JdbcBatchUpdate (stmt, nullStmt, hintMapper, updateNum);
  }

  // --------------------------------------------------
  // TreeResultSet methods
  // --------------------------------------------------

  public final int getFirstQdbNr()
  { assert false : "Not called for update sql"; return -1;}

  /**
   * Each read method asserts false; with assertions disabled they return -1, false or null instead
   * of failing, so callers must never reach them.
   */
  public final boolean enter (int qdb, boolean checkDuplicates)
  throws XQueryException
  { assert false : "Not called for update sql"; return false;}

  public final JdbcType getSqlType (String variable)
  throws XQueryException
  { assert false : "Not called for update sql"; return null;}

  /**
   * Unlike the other methods, reset neither asserts nor does anything, so it may be called on
   * update objects.
   */
  public final void resetResultSet ()
  throws XQueryException {}

  public final int[] getValuePos (String variable)
  throws XQueryException
  { assert false : "Not called for update sql"; return null;}

  public final boolean setFetchType (String variable, int fetchType)
  throws XQueryException
  { assert false : "Not called for update sql"; return false;}

  public final Object[] getValueArray ()
  throws XQueryException
  { assert false : "Not called for update sql"; return null;}
}
