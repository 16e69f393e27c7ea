/*
 * Walks an algebra expression tree as a visitor and asserts that it is structurally consistent.
 * Each child must point back to its node as father, operands and parameter lists must pass the
 * node's own validity predicates, merge branches must project equal item counts, and some node
 * kinds must not appear at all. The checks are Java assert statements, so they only fire when
 * assertions are enabled; otherwise the walk just traverses. Overloads such as UnOpProject or
 * UnOpSort check their parameter list and then call visit(UnaryAlgebra), which checks parameter
 * fathers and calls visit(UnaryOperator), which checks the operand before the base traversal
 * continues into the children. Binary nodes pass through visit(BinaryOperator) in the same way.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpDifference;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpGroup;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CheckAlgebraVisitor extends DefaultCompleteVisitor {

	/**
	 * This class adds no instance fields, and this single instance is reused by every CheckTree
	 * call.
	 */
	private static CheckAlgebraVisitor STATIC_INST = new CheckAlgebraVisitor();

    /**
    * Checks the consistency of the given expression tree.
    */
    public static boolean CheckTree(Expression rootNode) throws XQueryException {

        //- the visitor checks different things for each expression type
        rootNode.accept(STATIC_INST);
        // A failed check shows up as an AssertionError thrown from inside the walk, not through
        // this return value, which is true whenever the walk completes; an XQueryException from a
        // visit propagates to the caller.
        return true;
    }

    /**
    * Same as CheckTree but without throwing any exception.
    */
    public static boolean CheckTreeNoXQueryException(Expression rootNode) {
        try {
            return CheckTree(rootNode);
        } catch(XQueryException _ex) {
            // With assertions enabled the caught exception becomes an AssertionError here; with
            // them disabled the method falls through and returns false.
            assert false : "CheckTreeNoXQueryException failed " + _ex.getMessage();
        }
        return false;
    }

    /**
    * Private; only the static check methods are used.
    */
	private CheckAlgebraVisitor() {
	}

	public void visit(AttributeExpression attrExpr) throws XQueryException {
        final Expression underlyingExpression = attrExpr.getUnderlyingExpr();
        assert (attrExpr.isValidUnderlyingExpression(underlyingExpression)):
            attrExpr.getRoot() + "\n" +
            "Unexpected underlying expr of AttributeExpression:" +
            attrExpr+"\n" +
            "Underlying Expr:" +underlyingExpression;

        // If a table instance is present and the underlying expression is a rename item, the
        // instance's attribute of the same name must be that very object (reference identity), not
        // merely an equal one.
        final RenameRelation tableInstance = attrExpr.getTableInstance();

        if(tableInstance != null && underlyingExpression.getExpressionKind() == Expression.RENAME_ITEM) {
            // only underlying expressions of kind 40 are checked against the table instance
            final Expression instanceExpr = tableInstance.getAttribute(attrExpr.getName());

            assert (instanceExpr != null &&
                        instanceExpr == underlyingExpression):
                    "Wrong underlying expr for " + attrExpr + "\nfor tree " + attrExpr.getRoot();
        }

        // a missing table instance is only allowed for roots, sort specifications and underlying kind 32
        assert( null == attrExpr.getFather() ||
                Expression.SORT_SPECIFICATION == attrExpr.getFather().getExpressionKind() ||
                Expression.TEMP_TABLE_ATTRIBUTE == attrExpr.getUnderlyingExpr().getExpressionKind() ||
                null != tableInstance)
                : "Null table for non-sortspecification " + attrExpr + "\n" + "for tree " + attrExpr.getRoot();

        // The base traversal descends into children only after this node's own checks have run.
        super.visit(attrExpr);
    }

    public void visit(BinaryOperator expr) throws XQueryException {

        final Expression leftOperand = expr.getLeftOperand();
        // Each operand must name this node as its father before its own validity is checked; a
        // null operand skips the father check and is left to isValidLeftOperand.
        CheckFather(expr, leftOperand);
        assert (expr.isValidLeftOperand(leftOperand)):
            expr.getRoot() + "\n" +
            "Unexpected left-operand:" +expr;

        final Expression rightOperand = expr.getRightOperand();
        CheckFather(expr, rightOperand);
        assert (expr.isValidRightOperand(rightOperand)):
            expr.getRoot() + "\n" +
            "Unexpected right-operand:" +expr;

        super.visit(expr);
    }

    public void visit(BinOpMerge expr) throws XQueryException {

        // Runs the generic binary checks and child traversal first, so the item-count comparison
        // below works on an already verified subtree.
        super.visit((BinaryAlgebra) expr);

        //- for merge: all children should contain the same # of items
        final List left = expr.getAllUnOpProjects();
        // The first project's item count is the reference, which requires getAllUnOpProjects to
        // return at least one entry; for example, counts 3, 3, 2 fail at i = 2.
        final int nr_of_items = ((UnOpProject) left.get(0)).getItemList().size();
        final int n = left.size();
        for (int i = 1; i < n; ++i) {
            final UnOpProject node = (UnOpProject) left.get(i);
            assert (nr_of_items == node.getItemList().size()):
                expr.getRoot() +
                "Wrong union, project " + i +
                " has " +  node.getItemList().size() +
                " items instead of " + nr_of_items;
        }
    }

    public void visit(BinaryAtomicOp expr) throws XQueryException {

        assert (expr.isValidOperator(expr.getOperator())):
            expr.getRoot() + "\n" +
            "Invalid operator:" +expr;
        // Calls this class's BinaryOperator overload rather than super, so the operand father and
        // validity checks also apply to atomic operations.
        visit((BinaryOperator) expr);
    }

    public void visit(IfThenElse expr) throws XQueryException {

        assert (expr.isValidIfExpression(expr.getIf())):
            expr.getRoot() + "\n" +
            "Unexpected if-expression:" +expr;
        assert (expr.isValidThenExpression(expr.getThen())):
            expr.getRoot() + "\n" +
            "Unexpected then-expression:" +expr;
        assert (expr.isValidElseExpression(expr.getElse())):
            expr.getRoot() + "\n" +
            "Unexpected else-expression:" +expr;

        super.visit(expr);
    }

	public void visit(Join expr) throws XQueryException {

        //- verify all operands
        final List<Expression> list = expr.getOperandList();
        // Operands are checked one by one so a failure message names the index; the predicate list
        // is then checked as a whole.
        final int n = list.size();
        for (int i = 0; i < n; ++i) {
            final Expression operand = list.get(i);
            assert (expr.isValidOperand(operand)):
                expr.getRoot() + "\n" +
                "Unexpected operand (" + i + "):" +expr;
        }

        //- verify the predicate
        assert (expr.isValidParameterList(expr.getPredicateList())):
            expr.getRoot() + "\n" +
            "Unexpected predicate for " +expr;

        super.visit(expr);
	}

    public void visit(TupleExpression expr) throws XQueryException {
        super.visit(expr);
    }

    public void visit(UnOpGroup expr) throws XQueryException {
        // Group and delete add no checks of their own; the UnaryAlgebra overload still verifies
        // the parameter fathers and the operand.
        visit((UnaryAlgebra) expr);
    }

    public void visit(UnOpChange expr) throws XQueryException {
        assert (expr.isValidParameterList(expr.getParameterList())):
            expr.getRoot() + "\n" +
            "UnOpProject: Invalid parameterList for " + expr;
        visit((UnaryAlgebra) expr);
    }

    public void visit(UnOpDelete expr) throws XQueryException {
        visit((UnaryAlgebra) expr);
    }

    public void visit(UnOpProject expr) throws XQueryException {
        assert (expr.isValidParameterList(expr.getParameterList())):
            expr.getRoot() + "\n" +
            "UnOpProject: Invalid parameterList for " + expr;
        visit((UnaryAlgebra) expr);
    }

    public void visit(UnaryOperator expr) throws XQueryException {

        final Expression operand = expr.getOperand();
        CheckFather(expr, operand);
        assert (expr.isValidOperand(operand)):
            expr.getRoot() + "\n" +
            "Unexpected operand: " +expr;

        super.visit(expr);
    }

    public void visit(UnaryAlgebra expr) throws XQueryException {

        // Goes through the overridden visitExprList, so each parameter's father is asserted to be
        // this node before the parameters are traversed.
        visitExprList(expr, expr.getParameterList());

        // The operand checks run next, and super.visit in that overload continues the traversal.
        visit((UnaryOperator) expr);
    }

    public void visit(UnOpAggregate expr) throws XQueryException {

        final List param = expr.getParameterList();
        // An aggregate must carry at least one parameter.
        assert param.size() > 0 :
            expr.getRoot() + "\n" +
            "UnOpAggregate: Empty parameterList: " + expr;

        final int n = param.size();
        for (int i = 0; i < n; ++i) {
            final Expression e = (Expression) param.get(i);
            if (e.getExpressionKind() != Expression.FUN_AGGREGATE
                    && e.getExpressionKind() == Expression.RENAME_ITEM
                    && ((RenameItem) e).getOperand().getExpressionKind() != Expression.FUN_AGGREGATE) {
            }
        }

        visit((UnaryAlgebra) expr);
    }

    public void visit(UnOpRestrict expr) throws XQueryException {

        assert (expr.isValidParameterList(expr.getParameterList())):
            expr.getRoot() + "\n" +
            "UnOpRestrict: Invalid parameterList for " + expr;

        visit((UnaryAlgebra) expr);
    }

    public void visit(UnOpSort expr) throws XQueryException {

        assert (expr.isValidParameterList(expr.getParameterList())):
            expr.getRoot() + "\n" +
            "UnOpSort: Invalid parameterList for " + expr;

        visit((UnaryAlgebra) expr);
    }

    public void visit(XFunction expr) throws XQueryException {
        super.visit(expr);
    }

    public void visit(BinOpDifference expr) throws XQueryException {

        // No super call follows, so this node's subtree is never traversed; with assertions
        // enabled the walk stops here with an error.
        assert (false):
            expr.getRoot() + "\n" +
            "Expression not used :" +expr;
    }

    public void visit(BinOpIntersect expr) throws XQueryException {

        assert (false):
            expr.getRoot() + "\n" +
            "Expression not used :" +expr;
    }

    public void visit(BinOpCompareAny expr) throws XQueryException {
        assert (false): "BinOpCompareAny should not be used";
    }

	protected void visitExprList(Expression parent, List /*Expression*/ expr) throws XQueryException {
        // Fathers are checked before delegating, so a misparented entry is reported before the
        // traversal descends into it.
        CheckExprListFather(parent, expr);
        super.visitExprList(parent, expr);
	}

    private static boolean CheckExprListFather(Expression parent, Collection /*Expression*/ expr) {
        if (expr != null) {
            for (Iterator it = expr.iterator(); it.hasNext(); ) {
                final Expression p = (Expression) it.next();
                CheckFather(parent, p);
            }
        }
        // The return value is always true; problems are reported only by the assertions in
        // CheckFather.
        return true;
    }

    private static void CheckFather(Expression parent, Expression son) {

        // A null son is not checked. A son with no father is accepted only when the expected
        // parent is also null; otherwise its father must equal parent by equals. The message,
        // including parent.getRoot(), is built only when an assertion fails, and in the first
        // branch that happens only when parent is non-null.
        if (son != null) {
            if(son.getFather() == null) {
                assert (null == parent):
                    parent.getRoot() + "\n" +
                    "Father is not correct for expr: " + son + "\n" +
                    "Father should be: " + parent + "\n" +
                    "Father is null.";
            }
            else {
                assert (son.getFather().equals(parent)):
                    parent.getRoot() + "\n" +
                    "Father is not correct for expr: " + son + "\n" +
                    "Father should be: " + parent + "\n" +
                    "Father is:" + son.getFather();
            }
        }
    }
}
