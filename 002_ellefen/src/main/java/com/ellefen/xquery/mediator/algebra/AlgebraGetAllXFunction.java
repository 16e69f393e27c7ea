package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Extract the list of descendants of function type (recursively)
 * The operator is not modified
 */
public class AlgebraGetAllXFunction {
    /**
     * Returns every XFunction the pre-order visitor reaches from the root, in visiting order.
     * Returns an empty list when there is none. The algebra itself is left unchanged.
     */
    public static ArrayList getAllXFunction(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getType() != Algebra.TYPE_VIEW;
        assert algebra.getRoot() != null;

    	ArrayList ret = new AlgebraGetAllXFunctionVisitor().getAllXFunction(algebra);

    	assert ret != null;
        return ret;
    }

    /*
     * Internal class
     * Extract all descendants of function type (recursively)
	 */
    private static class AlgebraGetAllXFunctionVisitor extends AlgebraPreOrderVisitor {
    	private ArrayList allXFunction;

        private ArrayList getAllXFunction(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getType() != Algebra.TYPE_VIEW;
            assert algebra.getRoot() != null;

            XOperator root = algebra.getRoot();

            // Initialization
            allXFunction = new ArrayList();

            // Visit all child operator
            root.accept(this);

            return allXFunction;
        }

        public void visit(XFunction function) throws XQueryException {
            allXFunction.add(function);
        }
    }
}
