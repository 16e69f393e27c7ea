/*
 * Collects the source id strings of every SQL insert, delete and update found in every algebra of
 * a prepare context, then passes that set to `AlgebraUtil.createAllXMLUpdateBatch`. The entry
 * point requires a SQL-update context that already has an update batch context. One pre-order
 * visitor walks each algebra root in turn, with the same result set passed in and handed back so
 * findings accumulate across algebras. At least one source must be found.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Aggregates all XML updates batches.
 */
public class AlgebraCalculateAllXMLUpdateBatch {
  /**
   * Walks the full algebra to calculate the set of source id strings that represents all SQL update posts.
   */
  public static void calculateAllXMLUpdateBatch(AlgebraPrepareContext context) throws XQueryException {
    assert (context != null);
    assert (context.isSqlUpdate());
    assert (context.getUpdateBatchContext() != null);

    // Duplicate sources from different algebras or operators collapse because the result is a set
    // of strings.
    Set allSqlUpdateSources = getAllSqlUpdateSource(context);
    assert (allSqlUpdateSources != null);
    assert (!allSqlUpdateSources.isEmpty());

    AlgebraUtil.createAllXMLUpdateBatch(context, allSqlUpdateSources);
  }

  private static Set getAllSqlUpdateSource(AlgebraPrepareContext context) throws XQueryException {
    assert (context != null);
    assert (context.isSqlUpdate());

    AlgebraAddAllSqlUpdateSourceVisitor visitor = new AlgebraAddAllSqlUpdateSourceVisitor();
    Set result = new HashSet(); // Set<String>

    // Fold operation for algebras
    Iterator iter = context.getAlgebras();
    while (iter.hasNext()) {
      Algebra algebra = context.getAlgebra((String) iter.next());
      assert (algebra != null);
      XOperator root = algebra.getRoot();
      assert (root != null);
      result = visitor.addAllSqlUpdateSource(root, context, result);
    }

    assert (!result.isEmpty());
    return result;
  }

  /**
   * The visitor keeps the context and result set in fields that each `addAllSqlUpdateSource` call
   * overwrites, so one instance serves one walk at a time.
   */
  private static class AlgebraAddAllSqlUpdateSourceVisitor extends AlgebraPreOrderVisitor {
    private AlgebraPrepareContext algebraPrepareContext;
    private Set allSqlUpdateSource;

    private Set addAllSqlUpdateSource(XOperator op, AlgebraPrepareContext algebraPrepareContext, Set allSqlUpdateSource)
            throws XQueryException {
      assert (op != null);
      assert (algebraPrepareContext != null);
      assert (allSqlUpdateSource != null);
      this.algebraPrepareContext = algebraPrepareContext;
      this.allSqlUpdateSource = allSqlUpdateSource;

      op.accept(this);
      return this.allSqlUpdateSource;
    }

    public void visit(XFunction op) throws XQueryException {
      Expression expr = op.getExpression();
      // Every `XFunction` expression is cast to `FunctionCall`; only SQL insert, delete and update
      // calls contribute a source, resolved from the call through the context.
      FunctionCall functionExpr = (FunctionCall) expr;

      if (ExprUtil.isSqlInsert(functionExpr) || ExprUtil.isSqlDelete(functionExpr)
              || ExprUtil.isSqlUpdate(functionExpr)) {
        String source = SourceId.getSourceFromSqlUpdate(functionExpr, algebraPrepareContext);
        assert (source != null);
        allSqlUpdateSource.add(source);
      }
    }

    public void visit(XSource op) throws XQueryException {
      // A source operator contributes only when it is itself flagged as a SQL update; its
      // `SourceId` string is added to the shared set.
      if (op.isSqlUpdate()) {
        String source = op.getSourceId().getSourceId();
        assert (source != null);
        allSqlUpdateSource.add(source);
      }
    }
  }
}
