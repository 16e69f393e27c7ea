/*
 * Fills the static context of each XSource in the main algebra. It also adds to each source's main
 * module the user-defined functions that the source's SourceId supports. A pre-order visitor walks
 * the tree from the root. The rule reports a change whenever an XSource was visited and does not
 * request quantifier recalculation.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

public class RewriteFillStaticContext extends RewriteRule
{
  public void rewrite(Algebra algebra, int builtInModuleNameSpacesSize) throws XQueryException
  {
    assert algebra != null;
    assert algebra.getName() == ":main:";
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() == 1;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert !AlgebraUtil.isPassThroughFunctionDecl(algebra.getAlgebraPrepareContext());
    assert builtInModuleNameSpacesSize == 0;

    AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
    XOperator xOperator = algebra.getRoot();

    RewriteFillStaticContextVisitor rewriteFillStaticContextVisitor = new RewriteFillStaticContextVisitor(algebraPrepareContext);
    rewriteFillStaticContextVisitor.rewrite(xOperator);

    isChanged = rewriteFillStaticContextVisitor.isChanged;
    isCalculateQuantifiersNeeded = false;
  }

  private static class RewriteFillStaticContextVisitor extends AlgebraPreOrderVisitor
  {
    private boolean isChanged;
    private AlgebraPrepareContext algebraPrepareContext;

    private RewriteFillStaticContextVisitor(AlgebraPrepareContext algebraPrepareContext)
    {
      assert algebraPrepareContext != null;
      this.algebraPrepareContext = algebraPrepareContext;
    }

    /**
     * Resets isChanged before the walk. The operator passed in is returned because the tree is
     * only updated in place.
     */
    private XOperator rewrite(XOperator xOperator) throws XQueryException
    {
      assert xOperator != null;

      isChanged = false;
      xOperator.accept(this);
      return xOperator;
    }

    /**
     * fillStaticContext runs before the function loop. Every user-defined function is expected to
     * be external. Each one that SourceId.supports accepts for this source is added, so one
     * function can end up on several sources. isChanged becomes true even if no function was
     * added.
     */
    public void visit(XSource x) throws XQueryException
    {
      x.fillStaticContext(algebraPrepareContext);

      SourceId sourceId = x.getSourceId();

      for (Iterator iterator = algebraPrepareContext.getStaticContext().getUserDefinedFunctions();
           iterator.hasNext();)
      {
        FunctionDecl functionDecl = (FunctionDecl) iterator.next();
        assert functionDecl.isExternal();

        if (SourceId.supports(sourceId, functionDecl, algebraPrepareContext))
          x.getMainModule().addFunction(functionDecl);
      }

      isChanged = true;
    }

  }

}
