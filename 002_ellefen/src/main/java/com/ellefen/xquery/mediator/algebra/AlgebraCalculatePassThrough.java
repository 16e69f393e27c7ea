/*
 * Stores on each algebra the declarations of the pass-through functions its operator tree calls,
 * using setAllPassThrough. A pre-order visitor walks the tree and adds the FunctionDecl behind
 * every XFunction node marked pass-through. Algebras whose getNrOfPassThrough is 0 get the shared
 * empty set without a walk. Nothing is stored when the context has no pass-through function
 * declaration.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculatePassThrough {
    public static void calculateAllPassThrough(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
        assert algebraPrepareContext != null;

        // Returning here means this method sets no pass-through set on any algebra.
        if (! AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext)) {
            return;
        }

        Iterator iter = algebraPrepareContext.getAlgebras();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            Algebra algebra = algebraPrepareContext.getAlgebra(name);
            assert algebra != null;

            calculateAllPassThrough(algebra);
        }
    }

    private static void calculateAllPassThrough(Algebra algebra) throws XQueryException {
        assert algebra != null;

        if (algebra.getNrOfPassThrough() > 0) {
            Set allPassThrough = getAllPassThrough(algebra);
            algebra.setAllPassThrough(allPassThrough);
        }
        else {
            // Collections.EMPTY_SET is immutable and shared, so the set stored here cannot be
            // modified.
            algebra.setAllPassThrough(Collections.EMPTY_SET);
        }
    }

    private static Set getAllPassThrough(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getNrOfPassThrough() > 0;

        AlgebraGetAllPassThroughVisitor visitor = new AlgebraGetAllPassThroughVisitor();
        Set allPassThrough = visitor.getAllPassThrough(algebra);
        assert allPassThrough != null;

        return allPassThrough;
    }

    private static class AlgebraGetAllPassThroughVisitor extends AlgebraPreOrderVisitor {
        AlgebraGetAllPassThroughVisitor () {
            super();
        }

        private Set getAllPassThrough(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getNrOfPassThrough() > 0;

            // A HashSet keeps one entry per equal FunctionDecl, so repeated calls to the same
            // function are stored once.
            this.allPassThrough = new HashSet();

            XOperator root = algebra.getRoot();
            root.accept(this);

            return allPassThrough;
        }

        public void visit(XFunction expr) throws XQueryException {
            if (expr.isPassThrough()) {
                // The expression of a pass-through node is cast to FunctionCall, so it must be
                // one; the declaration is resolved from that call.
                FunctionCall functionCall = (FunctionCall)expr.getExpression();

                FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
                assert functionDecl.isPassThrough();

                allPassThrough.add(functionDecl);
            }
        }

        private Set allPassThrough;
    }
}
