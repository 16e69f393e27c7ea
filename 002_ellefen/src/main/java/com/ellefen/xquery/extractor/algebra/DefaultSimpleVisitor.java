package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.ExpressionList;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.util.XQueryException;

/**
 * <p/>
 * This is a default visitor walking down the algebra tree. For every node it visits the children: the
 * left and right operands (for binary operations), the operand (for unary operations), the operands of joins,
 * and the arguments of functions.
 * <p/>
 * This simple visitor does not visit the predicates of joins or the parameters of unary algebra nodes. For a
 * visitor that includes them look at the DefaultCompleteVisitor class, which is one possible extension of
 * this class.
 * <p/>
 * Any derived visitor can override the default visitors to enable or disable visiting children nodes.
 */

public class DefaultSimpleVisitor extends DefaultAlgebraVisitor {

    /**
     * Binary algebra and binary atomic nodes both end in visit(BinaryOperator), so their operands
     * are always walked.
     */
    public void visit(BinaryAlgebra bi) throws XQueryException {
        visit((BinaryOperator) bi);
    }

    public void visit(BinaryAtomicOp bao) throws XQueryException {
        visit((BinaryOperator) bao);
    }

    public void visit(BinaryOperator bo) throws XQueryException {
        // Left is visited before right. Both operands must be non-null, because accept is called
        // on them directly.
        bo.getLeftOperand().accept(this);
        bo.getRightOperand().accept(this);
    }

    public void visit(FunAggregate fa) throws XQueryException {
        // Only the aggregated operand is a child here.
        fa.getOperand().accept(this);
    }

    public void visit(IfThenElse ite) throws XQueryException {
        // The condition, then-branch and else-branch are visited in that order. All three must be
        // non-null.
        ite.getIf().accept(this);
        ite.getThen().accept(this);
        ite.getElse().accept(this);
    }

    public void visit(Switch s) throws XQueryException {
        // The switch expression is visited before the values. A null values list is skipped.
        s.getSwitchExpr().accept(this);
        visitExprList(s, s.getValues());
    }

    /**
     * Only the operands are walked. Join predicates are visited by DefaultCompleteVisitor.
     */
    public void visit(Join j) throws XQueryException {
        // all operands :
        visitExprList(j, j.getOperandList());
    }

    public void visit(SortSpecification ss) throws XQueryException {
        ss.getSortExpression().accept(this);
    }

    /**
     * Both unary kinds end in visit(UnaryOperator), which walks the single operand.
     */
    public void visit(UnaryAtomicOp uao) throws XQueryException {
        visit((UnaryOperator) uao);
    }

    public void visit(UnaryAlgebra ua) throws XQueryException {
        visit((UnaryOperator) ua);
    }

    public void visit(UnaryOperator uo) throws XQueryException {
        // The operand must be non-null. Parameters of unary algebra nodes are not visited at this
        // level.
        uo.getOperand().accept(this);
    }

    public void visit(XfCast cast) throws XQueryException {
        // Needed because XfCast is not routed through visit(XFunction) by the base class. Without
        // this, its expression would not be visited.
        cast.getExpression().accept(this);
    }

    public void visit(XFunction af) throws XQueryException {
        // A function with a null argument list has no children to visit.
        visitExprList(af, af.getArguments());
    }

    public void visit(TableFunction tf) throws XQueryException {
        visitExprList(tf, tf.getArguments());
    }

    public void visit(XMLQueryTable af) throws XQueryException {
        // Only the query is visited here. XMLQueryTableAttribute nodes reach the no-op default.
        af.getQuery().accept(this);
    }

    public void visit(ExpressionList af) throws XQueryException {
        visitExprList(af, af.getExprList());
    }

}
