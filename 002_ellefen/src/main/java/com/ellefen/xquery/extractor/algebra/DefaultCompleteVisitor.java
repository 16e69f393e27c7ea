package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.util.XQueryException;

/**
 * <p/>
 * This is a default visitor extending the DefaultSimpleVisitor. Besides the children it also visits the
 * predicates of joins and outer joins and the parameters of unary algebra nodes.
 * It overrides the following methods:
 * public void visit(BinOpOuterJoin)
 * public void visit(Join)
 * public void visit(UnaryAlgebra)
 * <p/>
 */

public abstract class DefaultCompleteVisitor extends DefaultSimpleVisitor {

    public void visit(BinOpOuterJoin boj) throws XQueryException {
        // The cast selects the operand walk in DefaultSimpleVisitor. The left and right operands
        // are visited before the join predicates.
        super.visit((BinaryOperator) boj);
        visitExprList(boj, boj.getPredicateList());
    }

    public void visit(Join j) throws XQueryException {
        // All Children :
        super.visit(j);
        // Operands are visited first, then predicates. A null predicate list is skipped.
        visitExprList(j, j.getPredicateList());
    }

    public void visit(UnaryAlgebra ua) throws XQueryException {
        // The single operand is visited first, then the parameters, such as restrict predicates or
        // sort specifications.
        super.visit((UnaryOperator) ua);
        visitExprList(ua, ua.getParameterList());
    }

}
