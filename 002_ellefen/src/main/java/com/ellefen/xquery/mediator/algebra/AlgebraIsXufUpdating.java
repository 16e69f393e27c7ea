package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * A utility that can determine whether a given algebra root operator is the root of an XQuery Update
 * Facility expression tree.
 */
public class AlgebraIsXufUpdating {
    /**
     * Determine whether the given algebra root operator is the root of an XQuery Update Facility expression tree.
     *
     * @param context           the algebra prepare context containing this algebra
     * @return                  <code>true</code> if the algebra root operator is the root of an XQuery Update
     *                          Facility expression tree; <code>false</code> if not.
     * @throws XQueryException  if a dynamic error occurs (pushed through from a visitor)
     */
    public static boolean isXufUpdating(AlgebraPrepareContext context) throws XQueryException {
        assert(context != null);
        // When the static context is not marked as updating, the tree is never visited and the
        // result is false.
        if (context.getStaticContext().isXufUpdating()) {
            // The visitor asserts that this algebra has type 0 and a non-null root.
            Algebra algebra = context.getAlgebra(":main:");
            return new AlgebraIsXufUpdatingVisitor().isXufUpdating(algebra);
        } else {
            return false;
        }
    }


    /**
     * Visitor that can determine whether a given algebra root operator is the root of an XQuery
     * Update Facility expression tree.
     */
    private static class AlgebraIsXufUpdatingVisitor extends AlgebraPreOrderVisitor {
        /** Used to determine whether an XQuery Update Facility expression is written. */
        private boolean isXufUpdating;

        /**
         * Initializes variables used by this visitor.
         */
        private AlgebraIsXufUpdatingVisitor() {
            isXufUpdating = false;
        }

        /**
         * Determine whether the given algebra root operator is the root of an XQuery Update Facility expression tree.
         *
         * @param algebra           the algebra containing the root
         * @return                  <code>true</code> if the algebra root operator is the root of an XQuery Update
         *                          Facility expression tree; <code>false</code> if not.
         * @throws XQueryException  if a dynamic error occurs (pushed through from a visitor)
         */
        private boolean isXufUpdating(Algebra algebra) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getType() == Algebra.TYPE_MAIN);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext().getStaticContext().isXufUpdating());
            // The walk is pre-order. After any visit sets the flag, nothing in this visitor clears
            // it.
            algebra.getRoot().accept(this);
            return isXufUpdating;
        }

        /**
         * A call to an updating function makes the expression updating.
         *
         * @param function              the <code>XFunction</code> operator visited
         * @throws XQueryException      if a dynamic error occurs (pushed through from other visitor(s))
         */
        public void visit(XFunction function) throws XQueryException {
            // Calls to non-updating functions leave the flag unchanged. There is no super call, so
            // operators below a function call are not searched.
            if (function.isUpdating()) {
                isXufUpdating = true;
            }
        }

        /**
         * The children of XTransform are not visited, so updates inside a transform are not counted.
         *
         * @param transform             the <code>XTransform</code> operator visited
         * @throws XQueryException      if a dynamic error occurs (pushed through from other visitor(s))
         */
        public void visit(XTransform transform) throws XQueryException {
        }

        /**
         * As soon as we find an updating expression in the XUF expression tree, we need to actually perform an
         * update.
         *
         * @param update                the <code>XUpdate</code> operator visited
         * @throws XQueryException      if a dynamic error occurs (pushed through from other visitor(s))
         */
        public void visit(XUpdate update) throws XQueryException {
            // Any update operator decides the result. Its children are not visited.
            isXufUpdating = true;
        }
    }
}
