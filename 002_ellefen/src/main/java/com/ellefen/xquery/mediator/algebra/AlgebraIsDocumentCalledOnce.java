/*
 * Decides whether exactly one fn:doc call with a given literal URI occurs across all algebras of a
 * prepare context. Each algebra root is walked post-order by one reused algebra visitor, whose
 * counter is reset for each root. For every source operator bound to a file source, it runs a
 * fresh expression visitor that counts fn:doc calls whose first argument is a literal equal to
 * docUri. The loop adds up the per-algebra counts.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import com.ellefen.xquery.BuiltInFunctions;

public class AlgebraIsDocumentCalledOnce {

  public static boolean isDocumentCalledOnce(AlgebraPrepareContext apc, String docUri) throws XQueryException {
    assert apc != null;
    assert docUri != null;

    AlgebraGetNrOfDocCallsVisitor algebraVisitor = new AlgebraGetNrOfDocCallsVisitor();
    int totalNrOfDocCalls = 0;
    // The loop ends early once the total passes 1. For example, per-algebra counts of 0 and then 2
    // stop the loop after the second algebra, and the result is false.
    for (Iterator sourceIds = apc.getAlgebras(); sourceIds.hasNext()
        && totalNrOfDocCalls <= 1;) {
      String algebraName = (String) sourceIds.next();
      Algebra algebra = apc.getAlgebra(algebraName);
      assert algebra != null;
      XOperator root = algebra.getRoot();
      assert root != null;

      totalNrOfDocCalls += algebraVisitor.getNrOfDocCalls(root, docUri);
    }

    return totalNrOfDocCalls == 1;
  }

  private static class AlgebraGetNrOfDocCallsVisitor extends AlgebraPostOrderVisitor {

    private String docUri;
    private int nrOfDocCalls;

    private AlgebraGetNrOfDocCallsVisitor() {
    }

    private int getNrOfDocCalls(XOperator operator, String docUri) throws XQueryException {
      assert operator != null;
      assert docUri != null;

      this.docUri = docUri;
      nrOfDocCalls = 0;

      operator.accept(this);

      return nrOfDocCalls;
    }

    public void visit(XSource operator) throws XQueryException {
      SourceId sourceId = operator.getSourceId();
      // Sources that are not file-backed are not searched for fn:doc calls.
      if (sourceId.isFile()) {
        Expression expr = operator.getExpression();
        ExprGetNrOfDocCallsVisitor exprVisitor = new ExprGetNrOfDocCallsVisitor();
        int currentNrOfDocCalls = exprVisitor.getNrOfDocCalls(expr, docUri);
        nrOfDocCalls += currentNrOfDocCalls;
      }
    }
  }
  
  private static class ExprGetNrOfDocCallsVisitor extends ExprAllVisitor {

    private String docUri;
    private int nrOfDocCalls;

    private ExprGetNrOfDocCallsVisitor() {
    }

    private int getNrOfDocCalls(Expression expr, String docUri) throws XQueryException {
      assert expr != null;
      assert docUri != null;

      this.nrOfDocCalls = 0;
      this.docUri = docUri;
      expr.accept(this);

      return nrOfDocCalls;
    }

    public void visit(FunctionCall expr) throws XQueryException {
      // 50106 is the built-in fn:doc function, 79 the expression kind of a literal
      if (expr.getBuiltInFunction() == BuiltInFunctions.FN_DOC) {
        // A non-literal URI argument, such as a variable reference, is never counted.
        if (expr.getArguments().get(0).getExpressionKind() == Expression.LITERAL) {
          Literal literal = (Literal) expr.getArguments().get(0);
          String uri = literal.getCharacters();
          // The match is exact and case-sensitive, because compareTo returns 0 only for identical
          // character sequences.
          if (docUri.compareTo(uri) == 0) {
            nrOfDocCalls++;
          }
        }
      }
    }
  }
}
