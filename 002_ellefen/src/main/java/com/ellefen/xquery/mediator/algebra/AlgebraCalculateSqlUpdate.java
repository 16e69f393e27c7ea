package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * Utility class to set the algebra field sql update.
 * <p>
 * The algebra field sql update type is true if the algebra contains a sql update directly or indirectly.
 * An algebra contains a sql update directly if it contains at least one sql delete, insert or update.
 * An algebra contains a sql update indirectly if it contains at least one function to another algebra that contains a sql update directly or indirectly.
 * Note that a recursive function call that recursively calls another function containing any sql update has a sql update.
 * It also means that a recursive function calling itself (fibonacci("10")) may contain a sql update.
 * <p>
 * sql update true means that at least one update is required to run when generating sql for the algebra
 * sql update false means that no update is required to run when generating sql for the algebra
 */
public class AlgebraCalculateSqlUpdate {

    /**
     * Sets sql update for every algebra.
     *
     * @param aPC any algebra preperation context, may not be <code>null</code>
     * @throws AssertionError if the algebra preperation context is <code>null</code>
     */
    public static void calculateSqlUpdate(AlgebraPrepareContext aPC) throws XQueryException {
        assert aPC != null;
        // full algebra
        boolean isAnySqlUpdate = false;
        int nrOfAlgebrasAndFunctions = 0;
        // for all algebras
        for (Iterator a = aPC.getAlgebras(); a.hasNext(); ) {
            final String name = (String)a.next();
            final Algebra algebra = aPC.getAlgebra(name);
            // set direct sql update
            setSqlUpdate(algebra);
            // Direct updates are marked first, for every algebra. setSqlUpdate(Algebra) asserts
            // that the flag is still false, so this calculation may only run once per context.
            if (algebra.isSqlUpdate() ) {
                isAnySqlUpdate = true;
            }
            ++nrOfAlgebrasAndFunctions;
        }
        // check for indirect sql update function call
        if (isAnySqlUpdate && nrOfAlgebrasAndFunctions > 1) {
            // Indirect updates need a call to another algebra, so a single algebra cannot have
            // one. Propagation is a fixed point: flags only change from false to true, and a
            // caller visited before its callee is picked up on a later pass. Example: for main ->
            // f -> g with g direct and order main, f, g, pass 1 marks f, pass 2 marks main, and
            // pass 3 stops.
            boolean isDone = false;
            // loop until no more algebra is marked with a sql update
            for ( ; ! isDone; ) {
                isDone = true;
                for (Iterator a = aPC.getAlgebras(); a.hasNext(); ) {
                    final String name = (String)a.next();
                    // This guard must match the preconditions asserted by setSqlUpdate(Algebra,
                    // AlgebraPrepareContext). Algebras with direct deletes, inserts or updates are
                    // already marked. Algebras without function calls cannot inherit an update.
                    final Algebra algebra = aPC.getAlgebra(name);
                    // only try if not already has sql update
                    if (!algebra.isSqlUpdate() &&
                        algebra.getNrOfSqlDelete() == 0 &&
                        algebra.getNrOfSqlInsert() == 0 &&
                        algebra.getNrOfSqlUpdate() == 0 &&
                        algebra.getNrOfFunctionCalls() > 0) { // only algebras with function calls can have an indirect sql update
                        // This call also writes the flag when it is false, which leaves the
                        // algebra unchanged for the next pass.
                        final boolean isSqlUpdate = setSqlUpdate(algebra, aPC);
                        // sql update found
                        if ( isSqlUpdate ) {
                            isDone = false; // iterate once more through the loop
                        }
                    }
                }
            }
        }
        // create the update batch context if sql update is used
        if (isAnySqlUpdate) {
            ((PrepareContextImpl)aPC).setSqlUpdate(isAnySqlUpdate);
            // The context-level flag and a new batch context are set only when some algebra
            // updates directly. Without a direct update, no indirect one can exist. This step
            // requires the context to be a PrepareContextImpl.
            final UpdateBatchContext batchContext = new UpdateBatchContext();
            ((PrepareContextImpl)aPC).setUpdateBatchContext(batchContext);
        }
    }

    /**
     * Set sql update for one algebra using the information of the algebra itself.
     *
     * @param algebra any algebra, may not be <code>null</code>
     * @throws AssertionError if the algebra is <code>null</code>
     * @throws AssertionError if the algebra is already sql update
     */
    private static void setSqlUpdate(Algebra algebra) {
        assert algebra != null;
        assert !algebra.isSqlUpdate();
        // algebra is sql update if it contains any sql delete, insert or update
        if (algebra.getNrOfSqlDelete() > 0) {
            algebra.setSqlUpdate(true);
        } else if (algebra.getNrOfSqlInsert() > 0) {
            algebra.setSqlUpdate(true);
        } else if (algebra.getNrOfSqlUpdate() > 0) {
            algebra.setSqlUpdate(true);
        }
    }

    /**
     *  Returns <code>true</code> if an algebra calls any other algebra already marked with a sql update, and sets sql update in the algebra accordingly.
     *
     * @param algebra any algebra, may not be <code>null</code>
     * @param aPC any algebra preperation context, may not be <code>null</code>
     * @return <code>true</code> if an algebra calls any other algebra already marked with a sql update
     * @throws AssertionError if any parameter is <code>null</code>
     */
    private static boolean setSqlUpdate(Algebra algebra, AlgebraPrepareContext aPC) throws XQueryException {
        assert algebra != null;
        assert !algebra.isSqlUpdate();
        assert algebra.getNrOfFunctionCalls() > 0;
        assert algebra.getNrOfSqlDelete() == 0;
        assert algebra.getNrOfSqlInsert() == 0;
        assert algebra.getNrOfSqlUpdate() == 0;
        assert aPC != null;
        final XOperator op = algebra.getRoot();
        final boolean sqlUpdate = (new AlgebraCalculateSqlUpdateVisitor()).calculateSqlUpdate(op, aPC);
        algebra.setSqlUpdate(sqlUpdate);
        return sqlUpdate;
    }

    /**
     * Test if an algebra contains a sql update by checking the algebra for XFunction nodes and reading the sql update
     * (calling isSqlUpdate()) of every called algebra, return <code>true</code> if any called algebra has a sql update.
     */
    private static class AlgebraCalculateSqlUpdateVisitor extends AlgebraPreOrderVisitor {

        private AlgebraPrepareContext aPC;
        /**
         * Starts false. A new visitor is created for every algebra tested, so no reset is needed.
         */
        private boolean isSqlUpdate;

        /**
         * Test if an algebra has a sql update by checking the algebra for XFunction nodes and reading the sql update
         * (calling isSqlUpdate()) of every called algebra.
         *
         * @param op the operator representing the any algebra to be tested for a sql update, may not be <code>null</code>
         * @param aPC the algebra prepare context, may not be <code>null</code>
         * @throws AssertionError if any parameter is <code>null</code>
         */
        private boolean calculateSqlUpdate(XOperator op, AlgebraPrepareContext aPC) throws XQueryException {
            assert op != null;
            assert aPC != null;
            this.aPC = aPC;
            op.accept(this);
            return isSqlUpdate;
        }

        /** Check both children **/
        public void visit(XDJoin xDJoin) throws XQueryException {
            // The right child is skipped once the left child has already found a called algebra
            // with an update.
            xDJoin.getLeftChild().accept(this);
            if (!isSqlUpdate) {
                xDJoin.getRightChild().accept(this);
            }
        }

        /** Check both children **/
        public void visit(XJoin xJoin) throws XQueryException {
            xJoin.getLeftChild().accept(this);
            if (!isSqlUpdate) {
                xJoin.getRightChild().accept(this);
            }
        }

        public void visit(XFunction xFunction) throws XQueryException {
            // External functions have no algebra whose flag could be read. Function nodes are not
            // descended into.
            if (!isSqlUpdate && !xFunction.isExternal()) { // ignore external functions
                // the called algebra sql update value
                final String calledAlgebraName = xFunction.getName();
                final Algebra calledAlgebra = aPC.getAlgebra(calledAlgebraName);
                // set sql update to true if called algebra has sql update
                if (calledAlgebra.isSqlUpdate()) {
                    isSqlUpdate = true;
                }
            }
        }

    } // class

} // class
