/*
 * Marks the operators of an algebra tree with one shared SourceInfo object, walking down from a
 * given operator with a pre-order visitor. The static entry point builds a fresh visitor for each
 * call, and that visitor stores the algebra and SourceInfo in fields before the walk starts. Each
 * visit stops early when the node already holds that same SourceInfo instance, so an already
 * marked subtree is not walked again. Most visits descend through the superclass first and mark
 * the node afterwards; the XEvaluate, XFunction, XTag and XUngroup visits mark only the node
 * itself. Marking an XLet also drops its target variable from the algebra's inlining cache when a
 * cache exists.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * This class contains a visitor that assigns SourceInfo to XOperators.
 * The visitor has a single entry point, a static "setSourceInfo" method.
 */
public class AlgebraSetSourceInfo {

  /**
   * Sets SourceInfo on operators in the operator tree, starting from operator.
   *
   * @param algebra - algebra holding the InliningCache
   * @param operator - start visiting from here
   * @param info - SourceInfo to mark nodes with
   */
  public static void setSourceInfo(Algebra algebra, XOperator operator, SourceInfo info) throws XQueryException {
    assert algebra!=null;
    assert operator!=null;
    assert info!=null;

    // A new visitor per call keeps the algebra and SourceInfo of one call out of the next.
    AlgebraSetSourceInfoVisitor visitor = new AlgebraSetSourceInfoVisitor();
    visitor.setSourceInfo(algebra, operator, info);
  }

  /**
   * Pushes SourceInfo down the tree; subtrees already marked with the same SourceInfo are skipped.
   */
  private static class AlgebraSetSourceInfoVisitor extends AlgebraPreOrderVisitor {
    /**
     * Both fields are assigned in setSourceInfo before accept is called, and the visit methods
     * read them during the walk.
     */
    private Algebra algebra;
    private SourceInfo sourceInfo;

    private void setSourceInfo(Algebra algebra, XOperator operator, SourceInfo sourceInfo) throws XQueryException {
      assert algebra!=null;
      assert operator!=null;
      assert sourceInfo!=null;

      this.algebra = algebra;
      this.sourceInfo = sourceInfo;
      operator.accept(this);
    }

    public void visit(XDJoin join) throws XQueryException {
      // The test uses reference identity, so a node holding an equal but distinct SourceInfo
      // object is walked and re-marked. Because the return comes before super.visit, the children
      // are skipped as well.
      if (join.getSourceInfo() == sourceInfo) return;

      super.visit(join);

      // The node is marked only after its children are visited. If a child visit throws, this node
      // keeps its old SourceInfo and a later call will walk it again.
      join.setSourceInfo(sourceInfo);
    }

    public void visit(XEvaluate evaluate) throws XQueryException {
      if (evaluate.getSourceInfo() == sourceInfo) return;

      // There is no super.visit here, so any children of an XEvaluate keep their current
      // SourceInfo.
      evaluate.setSourceInfo(sourceInfo);
    }

    public void visit(XEvery every) throws XQueryException {
      if (every.getSourceInfo() == sourceInfo) return;

      super.visit(every);

      every.setSourceInfo(sourceInfo);
    }

    public void visit(XFunction function) throws XQueryException {
      if (function.getSourceInfo() == sourceInfo) return;

      function.setSourceInfo(sourceInfo);
    }

    public void visit(XIf xif) throws XQueryException {
      if (xif.getSourceInfo() == sourceInfo) return;

      super.visit(xif);
      xif.setSourceInfo(sourceInfo);
    }

    public void visit(XJoin join) throws XQueryException {
      if (join.getSourceInfo() == sourceInfo) return;

      super.visit(join);

      join.setSourceInfo(sourceInfo);
    }

    public void visit(XLet let) throws XQueryException {
      if (let.getSourceInfo() == sourceInfo) return;

      super.visit(let);

      // The XLet is marked before its cache entry is dropped, and its children have already been
      // visited.
      let.setSourceInfo(sourceInfo);

      // drop the inlining cache entry for this let's target variable
      AlgebraInliningCache inliningCache = algebra.getInliningCache();

      // When the algebra has no inlining cache, there is no entry to drop and the visit ends here.
      if (inliningCache!=null) {
        inliningCache.remove(let.getTargetVariable());
      }
    }

    public void visit(XProject visitProject) throws XQueryException {
      if (visitProject.getSourceInfo() == sourceInfo) return;

      super.visit(visitProject);

      visitProject.setSourceInfo(sourceInfo);
    }

    public void visit(XRename visitRename) throws XQueryException {
      if (visitRename.getSourceInfo() == sourceInfo) return;

      super.visit(visitRename);

      visitRename.setSourceInfo(sourceInfo);
    }

    public void visit(XReturn xreturn) throws XQueryException {
      if (xreturn.getSourceInfo() == sourceInfo) return;

      super.visit(xreturn);

      xreturn.setSourceInfo(sourceInfo);
    }

    public void visit(XSelect visitSelect) throws XQueryException {
      if (visitSelect.getSourceInfo() == sourceInfo) return;

      super.visit(visitSelect);

      visitSelect.setSourceInfo(sourceInfo);
    }

    public void visit(XSequence sequence) throws XQueryException {
      if (sequence.getSourceInfo() == sourceInfo) return;

      super.visit(sequence);

      sequence.setSourceInfo(sourceInfo);
    }

    public void visit(XSome some) throws XQueryException{
      if (some.getSourceInfo() == sourceInfo) return;

      super.visit(some);

      some.setSourceInfo(sourceInfo);
    }

    public void visit(XSort sort) throws XQueryException {
      if (sort.getSourceInfo() == sourceInfo) return;

      super.visit(sort);

      sort.setSourceInfo(sourceInfo);
    }

    public void visit(XSource source) throws XQueryException {
      if (source.getSourceInfo() == sourceInfo) return;

      super.visit(source);

      source.setSourceInfo(sourceInfo);
    }

    public void visit(XTag tag) throws XQueryException {
      if (tag.getSourceInfo() == sourceInfo) return;

      // As with XEvaluate, the children of an XTag are not visited here.
      tag.setSourceInfo(sourceInfo);
    }

    public void visit(XUngroup ungroup) throws XQueryException {
      if (ungroup.getSourceInfo() == sourceInfo) return;

      ungroup.setSourceInfo(sourceInfo);
    }
  }
}
