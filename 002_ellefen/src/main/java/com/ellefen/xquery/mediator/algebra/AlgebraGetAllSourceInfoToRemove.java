package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * 
 * Algebra get all source info to remove visitor
 * 
 */
public class AlgebraGetAllSourceInfoToRemove
{
  /**
   * Get list of all file source info whose function does not target a file
   */
  public static ArrayList getAllSourceInfoToRemove(Algebra algInner) throws XQueryException
  {
    assert (algInner != null);
    assert (algInner.getRoot() != null);
    // Preconditions: the algebra is not of type 3, the context holds more than one algebra, and
    // XML streaming is on.
    assert (algInner.getType() != Algebra.TYPE_VIEW);

    assert (algInner.getAlgebraPrepareContext() != null);
    assert (algInner.getAlgebraPrepareContext().getNrOfAlgebras() > 1);
    assert (algInner.getAlgebraPrepareContext().getXMLStream() == true);

    AlgebraPrepareContext algebraPrepareContext = algInner
        .getAlgebraPrepareContext();
    
    AlgebraGetAllSourceInfoToRemoveVisitor v = new AlgebraGetAllSourceInfoToRemoveVisitor();
    
    return v.getAllSourceInfoToRemove(algInner,algebraPrepareContext);
  }

  // ////////////////////////
  // / Inner class
  // ////////////////////////

  /**
   * Algebra visitor to get all source info to remove
   */
  private static class AlgebraGetAllSourceInfoToRemoveVisitor extends
      AlgebraPreOrderVisitor
  {
    /**
     * The algebra prepare context.
     */
    private AlgebraPrepareContext algebraPrepareContext;

    /**
     * The resulting list of all source info to remove
     */
    private ArrayList allSourceInfoToRemove;
    
    /**
     * Get the list of all source info to remove in the algebra
     */
    private ArrayList getAllSourceInfoToRemove(Algebra algebra,
                                         AlgebraPrepareContext algebraPrepareContext)
        throws XQueryException
    {
      assert (algebra != null);
      assert (algebra.getRoot() != null);
      assert (algebra.getType() != Algebra.TYPE_VIEW);

      XOperator root = algebra.getRoot();

      allSourceInfoToRemove = new ArrayList();
      this.algebraPrepareContext = algebraPrepareContext;

      root.accept(this);

      return allSourceInfoToRemove;
    }

    /**
     * No super.visit call, so only this function operator itself is examined.
     */
    public void visit(XFunction opFunction) throws XQueryException
    {
      SourceInfo srcInfo = opFunction.getSourceInfo();
      // A function without source info is never collected.
      boolean local = srcInfo != null;

      if (local)
      {
        if (srcInfo.getSourceId().isFile())
        {
          // source is a file: remove it unless the target is a file too
          SourceId targetSrcId = AlgebraUtil.getSourceId(opFunction,
              algebraPrepareContext);
          // Collected only when the source is a file and the target is not; file-to-file is kept.
          local = !targetSrcId.isFile();
          if (local)
          {
            // The list does not filter duplicates, so a SourceInfo reached twice is added twice.
            allSourceInfoToRemove.add(srcInfo);
          }
        }
      }
    }
  }
}
