/*
 * Finds the first operator that is not a join by following left children down from a given
 * operator. The public static method creates a new visitor for each call, and that visitor keeps
 * one result field. Visiting an XDJoin or XJoin passes the walk to the join's left child only.
 * Visiting any other handled operator records it and ends the walk. An XOuterJoin is not expected
 * on this path, and meeting one fails an assertion. For example, an XJoin whose left child is an
 * XDJoin, whose own left child is an XSource, yields that XSource; no right child is ever visited.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public class AlgebraGetLeftMostNonJoinOperator {
    /**
     * The operator must be non-null. Building a fresh visitor here means no result is left over
     * from an earlier call.
     */
    public static XOperator getLeftMostNonJoinOperator(XOperator operator) throws XQueryException {
        assert operator != null;
        return new AlgebraGetLeftMostNonJoinOperatorVisitor().get(operator);
    }

    /*
     * Internal class that defines the implementation
     * of AlgebraGetLeftMostNonJoinOperator class.
     */
    private static class AlgebraGetLeftMostNonJoinOperatorVisitor extends AlgebraDefaultVisitor {

        /**
         * Holds the single non-join operator reached on the left spine. It stays null while the
         * walk passes through joins.
         */
        XOperator operator;

        /**
         * Clears the result before the walk. The walk follows one path, so exactly one operator
         * should be recorded, and the assertions afterwards check that.
         */
        private XOperator get(XOperator operator) throws XQueryException {
            assert operator != null;

            // Initializes instance
            this.operator = null;

            // Visits first operator
            operator.accept(this);

            assert this.operator != null;
            // Kinds 1 and 5 are the join operators
            assert !(this.operator.getOperatorKind() == XOperator.XDJOIN || this.operator.getOperatorKind() == XOperator.XJOIN);
            return this.operator;
        }

        /**
         * A non-join operator ends the walk, and its children are not visited. The assertion that
         * the result is still null confirms that nothing was recorded earlier on the path.
         */
        public void visit(XDeclare operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        /**
         * A join records nothing itself. Only its left child is visited, so anything under the
         * right side can never be the result.
         */
        public void visit(XDJoin join) throws XQueryException {
            assert operator == null;
            join.getLeftChild().accept(this);
        }

        public void visit(XEvaluate operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XEvery operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XFunction operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XIf operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XJoin join) throws XQueryException {
            assert operator == null;
            join.getLeftChild().accept(this);
        }

        public void visit(XLet operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XOuterJoin join) throws XQueryException {
            // Outer joins fall outside what this walk accepts. When assertions are enabled,
            // reaching one stops with an AssertionError.
            assert false;
        }

        public void visit(XProject operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XRename operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XReturn operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XSelect operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XSequence operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XSome operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XSort operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XSource operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XTag operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XTransform operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XUngroup operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XUpdate operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }

        public void visit(XWindow operator) throws XQueryException {
            assert this.operator == null;
            this.operator = operator;
        }
    }
}
