/*
 * Decides whether exactly one file-collection call over a given directory occurs across all
 * algebras of a prepare context. One post-order algebra visitor is reused for every algebra root,
 * and its counter is reset on each call. For each source operator bound to a file source, it runs
 * a fresh expression visitor that counts matching collection calls in that source's expression.
 * The loop adds up the per-root counts.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraIsDirectoryCalledOnce {

  public static boolean isDirectoryCalledOnce(AlgebraPrepareContext apc, String directoryName) throws XQueryException {
    assert apc != null;

    AlgebraGetNrOfDirCallsVisitor algebraVisitor = new AlgebraGetNrOfDirCallsVisitor();
    int totalNrOfDirCalls = 0;
    // The loop stops once the running total passes 1, since the answer can then only be false. For
    // example, per-algebra counts of 1 and then 1 give 2 after the second algebra, and the
    // remaining algebras are skipped.
    for (Iterator sourceIds = apc.getAlgebras(); sourceIds.hasNext()
        && totalNrOfDirCalls <= 1;) {
      String algebraName = (String) sourceIds.next();
      Algebra algebra = apc.getAlgebra(algebraName);
      assert algebra != null;
      XOperator root = algebra.getRoot();
      assert root != null;

      totalNrOfDirCalls += algebraVisitor.getNrOfDirCalls(root, directoryName);
    }

    // If no algebra contains a match, the result is also false.
    return totalNrOfDirCalls == 1;
  }

  private static class AlgebraGetNrOfDirCallsVisitor extends AlgebraPostOrderVisitor {

    private String directoryName;
    private int nrOfDirCalls;

    private AlgebraGetNrOfDirCallsVisitor() {
    }

    private int getNrOfDirCalls(XOperator operator, String directoryName) throws XQueryException {
      assert operator != null;

      this.directoryName = directoryName;
      nrOfDirCalls = 0;

      operator.accept(this);

      return nrOfDirCalls;
    }

    public void visit(XSource operator) throws XQueryException {
      SourceId sourceId = operator.getSourceId();
      // Only file-backed sources are searched; other source operators add nothing to the count.
      if (sourceId.isFile()) {
        Expression expr = operator.getExpression();
        ExprGetNrOfDirCallsVisitor exprVisitor = new ExprGetNrOfDirCallsVisitor();
        int currentNrOfDirCalls = exprVisitor.getNrOfDirCalls(expr, directoryName);
        nrOfDirCalls += currentNrOfDirCalls;
      }
    }
  }
  
  private static class ExprGetNrOfDirCallsVisitor extends ExprAllVisitor {

    private String directoryName;
    private int nrOfDirCalls;

    private ExprGetNrOfDirCallsVisitor() {
    }

    private int getNrOfDirCalls(Expression expr, String directoryName) throws XQueryException {
      assert expr != null;

      this.nrOfDirCalls = 0;
      this.directoryName = directoryName;
      expr.accept(this);

      return nrOfDirCalls;
    }

    public void visit(FunctionCall expr) throws XQueryException {
      if (expr.isFileCollection()) {
        // A call without arguments matches only when directoryName is null. A call with a literal
        // first argument matches only a non-null directoryName equal to that literal. A
        // non-literal first argument never matches.
        if (!expr.hasArguments()) {
          if (directoryName == null) {
            nrOfDirCalls++;
          }
        }
        else {
          // 79 is the expression kind of a literal
          if (expr.getArguments().get(0).getExpressionKind() == Expression.LITERAL) {
            Literal literal = (Literal) expr.getArguments().get(0);
            String path = literal.getCharacters();
            if (directoryName != null && directoryName.compareTo(path) == 0) {
              nrOfDirCalls++;
            }
          }
        }
      }
    }
  }
}
