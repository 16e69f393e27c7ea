package com.ellefen.xquery.mediator.algebra;

/**
 * Additional information that is associated with a given expression.
 */
public class ExprInfo
{
  // Tells if an expression is supported by specific SQL adaptors or by the mediator.
  // An expression may be supported by several SQL adaptors but at most by one mediator module instance.
  private java.util.ArrayList sourcesSupportingExpression;
  /**
   * A source is recorded in at most one of the two lists; the asserts in setSupportedBySource keep
   * them disjoint.
   */
  private java.util.ArrayList sourcesNotSupportingExpression = new java.util.ArrayList(1);

  public ExprInfo()
  {
    sourcesSupportingExpression = new java.util.ArrayList(1);
  }

  /**
   * @param mci
   * @return TRUE if the expression is supported by the source,
   * FALSE if the expression is NOT supported by the source, 
   * NULL if unknown if the expression is supported by the source
   */
  public Boolean getSupportedBySource(SourceId mci)
  {
    assert mci != null;
    // The supporting list is checked first, so it wins if a source ever ended up in both lists.
    // Null means no decision has been recorded yet.
    Boolean r;
    if (sourcesSupportingExpression.contains(mci))
      r = Boolean.TRUE;
    else if (sourcesNotSupportingExpression.contains(mci))
      r = Boolean.FALSE;
    else
      r = null;    
    return r;
  }
  
  /**
   * @param b TRUE if the expression is supported by the source,
   * FALSE if the expression is NOT supported by the source.
   * Use getSupportedBySource before in order to not use this function twice with the same expression and mci.
   */
  public void setSupportedBySource(boolean b, SourceId mci)
  {
    assert mci != null;
    // Each source may be decided only once per expression, which is why callers query
    // getSupportedBySource first.
    assert !sourcesSupportingExpression.contains(mci);
    assert !sourcesNotSupportingExpression.contains(mci);
    
    if (b)
      sourcesSupportingExpression.add(mci);
    else 
      sourcesNotSupportingExpression.add(mci);
  }
  
  /**
   * @return Iterator of SourceId instances
   */
  public java.util.Iterator getSourcesNotSupportingExpression()
  {
    return sourcesNotSupportingExpression.iterator();
  }
  
  public Object clone()
  {
    // The lists are copied shallowly: the SourceId elements are shared, but recording a source on
    // the clone does not change this instance.
    ExprInfo newExprInfo = new ExprInfo();
    newExprInfo.sourcesNotSupportingExpression = (java.util.ArrayList)sourcesNotSupportingExpression.clone();    
    newExprInfo.sourcesSupportingExpression = (java.util.ArrayList)sourcesSupportingExpression.clone();    
    return newExprInfo;
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("Expression supported by "); 
    buff.append(sourcesSupportingExpression.toString());
    buff.append(" : ");
    buff.append("Expression not supported by "); 
    buff.append(sourcesNotSupportingExpression.toString());
    return buff.toString();
  }  
}
