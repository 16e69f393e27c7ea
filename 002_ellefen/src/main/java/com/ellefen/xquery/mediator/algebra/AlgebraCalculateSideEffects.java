package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * Utility class to set the algebra side effect.
 * <p>
 * The algebra side effect type is true if the algebra has a side effect directly or indirectly.
 * An algebra has a direct side effect if it contains any expression with a side effect.
 * An algebra has an indirect side effect if it contains a function call to any other algebra with side effect.
 * Note that a recursive function call that recursively calls another function containing side effect has side effect. It also means that
 * a recursive function calling itself (fibonacci("10")) may have a side effect.
 */
public class AlgebraCalculateSideEffects {

    /**
     * Sets side effect for every algebra.
     *
     * @param aPC any algebra preperation context, may not be <code>null</code>
     * @throws AssertionError if any parameter is <code>null</code>
     */
    public static void calculateSideEffects(AlgebraPrepareContext aPC) throws XQueryException {
        assert aPC != null;
        // full algebra
        boolean isAnySideEffect = false;
        // Algebras with side-effect expressions are marked first. This marking also decides
        // whether any propagation is needed at all.
        int nrOfAlgebrasAndFunctions = 0;
        // for all algebras
        for (Iterator a = aPC.getAlgebras(); a.hasNext(); ) {
            final String name = (String)a.next();
            final Algebra algebra = aPC.getAlgebra(name);
            // set direct side effect
            if (algebra.getNrOfSideEffectExpressions() > 0) {
                algebra.setSideEffect(true);
                isAnySideEffect = true;
            }
            ++nrOfAlgebrasAndFunctions;
        }
        // check for indirect side effect function call
        if (nrOfAlgebrasAndFunctions > 0 && isAnySideEffect) {
            // Propagation runs as a fixed point, because a caller can be visited before its callee
            // is marked. Flags only change from false to true, so at most one pass per algebra
            // plus a final pass is needed. Example: for main -> f -> g with g direct and iteration
            // order main, f, g, pass 1 marks f, pass 2 marks main, and pass 3 changes nothing.
            boolean isDone = false;
            // loop until no more algebra is marked with a side effect
            for ( ; ! isDone; ) {
                isDone = true;
                for (Iterator a = aPC.getAlgebras(); a.hasNext(); ) {
                    final String name = (String)a.next();
                    final Algebra algebra = aPC.getAlgebra(name);
                    if (!algebra.isSideEffect()) { // only try if not already true
                        // find out if this algebra calls an algebra with a side effect
                        if (isSideEffect(algebra, aPC)) {
                            algebra.setSideEffect(true); // side effect found
                            isDone = false; // to iterate once more through the loop
                        }
                    }
                }
            }
        }
    }

    /**
     *  Returns <code>true</code> if an algebra calls any other algebra already marked with a side effect.
     *
     * @param algebra any algebra, may not be <code>null</code>
     * @param aPC any algebra preperation context, may not be <code>null</code>
     * @return <code>true</code> if an algebra calls any other algebra already marked with a side effect
     * @throws AssertionError if any parameter is <code>null</code>
     */
    private static boolean isSideEffect(Algebra algebra, AlgebraPrepareContext aPC) throws XQueryException {
        assert algebra != null;
        // Only algebras without a side effect of their own reach this check, because those were
        // already marked in the first loop.
        assert !algebra.isSideEffect();
        assert algebra.getNrOfSideEffectExpressions() == 0;
        assert aPC != null;
        return new AlgebraIsSideEffectVisitor().isSideEffect(algebra, aPC);
    }

    /**
     * Test if an algebra has a side effect by checking the algebra for XFunction nodes and reading the side effect
     * (calling isSideEffect()) of every called algebra, return <code>true</code> if any called algebra has a side effect.
     */
    private static class AlgebraIsSideEffectVisitor extends AlgebraPreOrderVisitor {

        private AlgebraPrepareContext aPC;
        private boolean isSideEffect;

        /**
         * Test if an algebra has a side effect by checking the algebra for XFunction nodes and reading the side effect
         * (calling isSideEffect()) of every called algebra.
         *
         * @param algebra the algebra to be tested for side effects, may not be <code>null</code>
         * @param aPC the algebra prepare context, may not be <code>null</code>
         * @throws AssertionError if any parameter is <code>null</code>
         */
        private boolean isSideEffect(Algebra algebra, AlgebraPrepareContext aPC) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getNrOfSideEffectExpressions() == 0;
            assert !algebra.isSideEffect();
            assert aPC != null;
            this.aPC = aPC;
            // Reset so the result only reflects this algebra's function calls.
            isSideEffect = false;
            algebra.getRoot().accept(this);
            return isSideEffect;
        }

        /** Check both children **/
        public void visit(XDJoin xDJoin) throws XQueryException {
            // Both children are visited explicitly. The right child is skipped once the left one
            // has already found a side effect.
            xDJoin.getLeftChild().accept(this);
            if (!isSideEffect) {
                xDJoin.getRightChild().accept(this);
            }
        }

        /** Check both children **/
        public void visit(XJoin xJoin) throws XQueryException {
            xJoin.getLeftChild().accept(this);
            if (!isSideEffect) {
                xJoin.getRightChild().accept(this);
            }
        }

        public void visit(XFunction xFunction) throws XQueryException {
            // External functions have no algebra of their own to read a side effect from. Function
            // nodes are not descended into. Only the flag of the called algebra is read.
            if (!isSideEffect && !xFunction.isExternal()) { // ignore external functions
                // the called algebra side effect value
                final String calledAlgebraName = xFunction.getName();
                final Algebra calledAlgebra = aPC.getAlgebra(calledAlgebraName);
                // set side effect to true if called algebra has side effect
                if (calledAlgebra.isSideEffect()) {
                    isSideEffect = true;
                }
            }
        }

    } // class

} // class
