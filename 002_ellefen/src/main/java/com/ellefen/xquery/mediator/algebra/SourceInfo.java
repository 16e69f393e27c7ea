/*
 * Holds one source id plus two flags for a subexpression, and keeps the rule that the SQL-update
 * flag may be true only when the id is an SQL source or SOURCEID_NONE. An instance starts at
 * SOURCEID_NONE with both flags false. The set and copy methods overwrite that state, while merge
 * folds in another part's information, so several subexpressions can be combined into one record.
 */
package com.ellefen.xquery.mediator.algebra;

/**
 *  Contains info about the various source ids that a subexpression can use to access data.
 *  This class can be annotated as a child of an Expression node in the tree, Trees that
 *  only use one source can be optimized easier. 
 *
 */
public class SourceInfo
{
  private SourceId sourceId;     // source id
  private boolean  isSqlUpdate;  // if true, used in an sql update 
  private boolean  isScopeSensitive;  // if true, it is sensitive to the scoping of variables
  
  public SourceInfo ()
  {
    sourceId        = SourceId.SOURCEID_NONE;
    isSqlUpdate     = false;
    isScopeSensitive = false;
  }
  
  public SourceInfo (final SourceId sourceId)
  {
    assert(sourceId != null);
    
    // Goes through the one-argument set, so both flags start out false.
    set (sourceId);
  }
  
  public SourceInfo (final SourceId sourceId, final boolean isSqlUpdate, final boolean isScopeSensitive)
  {
    assert (sourceId != null);
     
    set (sourceId, isSqlUpdate, isScopeSensitive);
  }
  
  public void reset ()
  {
    this.sourceId        = SourceId.SOURCEID_NONE;
    this.isSqlUpdate     = false;
    this.isScopeSensitive = false;
  }
  
  public void set (final SourceId sourceId, final boolean isSqlUpdate, final boolean isScopeSensitive)
  {
    assert (sourceId != null);
    // Checks that an SQL update is marked only for an SQL source or for SOURCEID_NONE; when
    // isSqlUpdate is false, any id passes.
    assert ( (isSqlUpdate && sourceId.isSql()) || (isSqlUpdate && sourceId == SourceId.SOURCEID_NONE) || !isSqlUpdate);

    this.sourceId     = sourceId;
    this.isSqlUpdate  = isSqlUpdate;
    this.isScopeSensitive = isScopeSensitive;
  }
  
  public void set (final SourceId sourceId)
  {
    assert (sourceId != null);
    
    this.sourceId        = sourceId;
    this.isSqlUpdate     = false;
    this.isScopeSensitive = false;
  }
  
  public void setScopeSensitive (final boolean isScopeSensitive)
  {
    this.isScopeSensitive = isScopeSensitive;
  }
  
  public void setSqlUpdate (final boolean isSqlUpdate)
  {
    // Checked against the current sourceId, so when both change, set the id first or use the
    // three-argument set.
    assert ( (isSqlUpdate && sourceId.isSql()) || (isSqlUpdate && sourceId == SourceId.SOURCEID_NONE) || !isSqlUpdate);
    
    this.isSqlUpdate = isSqlUpdate;
  }
  
  public void copy (final SourceInfo other)
  {
    assert (other != null);
    
    this.sourceId        = other.getSourceId ();
    this.isSqlUpdate     = other.isSqlUpdate ();
    this.isScopeSensitive = other.isScopeSensitive ();
  }
  
  public void merge (final SourceInfo other)
  {
    assert (other != null);
    
    // The id becomes whatever SourceId.getCommonSourceId returns for the two ids, while each flag
    // ends up true if either side had it true.
    this.sourceId        = SourceId.getCommonSourceId(this.sourceId, other.sourceId);
    this.isSqlUpdate     = this.isSqlUpdate || other.isSqlUpdate;
    this.isScopeSensitive = this.isScopeSensitive || other.isScopeSensitive;
    
    assert ( (isSqlUpdate && sourceId.isSql()) || (isSqlUpdate && sourceId == SourceId.SOURCEID_NONE) || !isSqlUpdate);
  }
  
  public SourceId getSourceId ()
  {
    return sourceId;
  }
  
  public boolean isSourceIdBuiltin ()
  {
    return sourceId == SourceId.SOURCEID_BUILTIN_XQUERY;
  }
  
  /**
   * True for every id but SOURCEID_NONE, the builtin XQuery id included.
   */
  public boolean isSingleSource ()
  {
    return sourceId != SourceId.SOURCEID_NONE;
  }
  
  public boolean isSqlUpdate ()
  {
    return isSqlUpdate;
  }
  
  public boolean isScopeSensitive ()
  {
    return isScopeSensitive;
  }
  
  /**
   * Builds a new SourceInfo from the three fields through the checking constructor, not through
   * Object.clone.
   */
  public Object clone ()
  {
    SourceInfo other;
    
    other = new SourceInfo(sourceId, isSqlUpdate, isScopeSensitive);
    return other;
  }
  
}
