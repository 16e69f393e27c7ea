package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * Base class of a query rewrite rule.
 *
 */
public abstract class RewriteRule
{
  
  
  /* algorithm value passed to a rewrite rule when no specific algorithm is requested
   */
  public static final int  NO_ALGORITHM = 0;
 

  /**
   * Flag if an rewrite rule has changed the query plan at least once.
   */
  protected boolean isChanged;
  
  /**
   * Flag if a rewrite rule needs an calculateQuantificatorsRewriteRule after
   * changing the query plan.
   */
  protected boolean isCalculateQuantifiersNeeded;
  
  /**
   * Flag if a rewrite rule needs updating statistics data after
   * changing the query plan.
   */
  protected boolean isUpdateStatisticsNeeded;
  
  /**
   * if true then calculateQuantifiers will clone the subtree instead of messing up the original
   */
  protected boolean isCloned;
  
  /**
   * It  specifies whether or not the rules which executes after calculate quantifiers will continue
   * to rewrite the labeled subtrees, a labeled subtree is  a subtree with an id for identifying it.  
   * 
   * if isStopAtLabeledSubtree == true then they will not look into lsbeled subtees with the Id other then -1,  Id(-1) trees need to be visited.
   * if isStopAtLabeledSubtree == false then they will visit also the labeled subtrees. 
   */
  protected boolean isStopAtLabeledSubtree = true;
  
  /**
   * Reported by isToRemove(). Nothing in this class sets it, so it stays false unless a subclass
   * assigns it.
   */
  protected boolean isToRemove;

  /**
   * Returns true if the query plan has been changed by this rewriter.
   * @return  true if the query plan has been changed by this rewriter
   */
  public boolean isChanged  ()
  {
    return isChanged;
  }
  
  /**
   * Returns calculate quantifiers flag.
   * @return  calculate quantifiers flag
   */
  public boolean isCalculateQuantifiersNeeded ()
  {
    return isCalculateQuantifiersNeeded;
  }
  
  /**
   * Returns updating statistics flag.
   * @return  updating statistics flag
   */
  public boolean isUpdateStatisticsNeeded ()
  {
    return isUpdateStatisticsNeeded;
  }
  
  /**
   * Reports isCloned. When true, calculateQuantifiers works on a clone instead of the original
   * subtree.
   */
  public boolean isCloned ()
  {
    return isCloned;
  }
  
  public boolean isStopAtLabeledSubtree ()
  {
    return isStopAtLabeledSubtree;
  }
  
  public boolean isToRemove()
  {
    return isToRemove;
  }
  
  /**
   * Looks up the tree bound to varName in the context and hands it to the abstract rewrite. The
   * asserts require the context to already hold a name generator, a static context, a type visitor
   * and a tree for varName.
   */
  public void rewrite (final AlgebraPrepareContext context, final String varName, final int algorithm) throws XQueryException
  {
    assert (context != null);
    assert (context.getAlgebraVarNameGenerator() != null);
    assert (context.getStaticContext() != null);
    assert (context.getTypeVisitor() != null);
    assert (varName != null);
    assert (context.getAlgebra(varName) != null);
    
    this.rewrite (context.getAlgebra(varName), algorithm);
  }
  
  /**
   * Rewrite operator tree. 
   * @param   algebra tree to rewrite
   * @throws  XQueryException
   */
  public abstract void rewrite (final Algebra algebra, int algorithm) throws XQueryException;

}
