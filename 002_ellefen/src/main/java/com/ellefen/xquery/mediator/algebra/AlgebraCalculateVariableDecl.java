package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that maps operators by having the variable name that an operator declares as key.
 */
public class AlgebraCalculateVariableDecl {

    /**
     * Collects all declared variables in a given algebra.
     *
     * @param root any algebra root operator, may not be <code>null</code>
     * @return the map from a variable name to the declaring operators
     * @throws AssertionError if the operator is <code>null</code>
     */
    public static Map calculateVariableDecl(XOperator root) throws XQueryException {
        assert root != null;
        final AlgebraCalculateVariableDeclVisitor visitor = new AlgebraCalculateVariableDeclVisitor();
        root.accept(visitor);
        // The returned map is the visitor's own HashMap, built fresh for each call. Each variable
        // name maps to exactly one declaring operator.
        return visitor.map;
    }

    private static class AlgebraCalculateVariableDeclVisitor extends AlgebraPreOrderVisitor {

        // map from declared variable name to operator that declares the variable
        private Map map = new HashMap();

        public void visit(XDeclare op) throws XQueryException {
            // Declarations are recorded before the node's children are visited. Since duplicates
            // are rejected, the order does not change the map's content.
            handleDeclaredVariables(op.getAllDeclaredVariables(), op);
            super.visit(op);
        }

        public void visit(XEvaluate op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XEvery op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XIf op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XLet op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XRename op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            if (op.hasPositionalVariable()) {
                // The positional variable is recorded only when present. Both names then map to
                // the same rename operator.
                handleDeclaredVariable(op.getPositionalVariable(), op);
            }
            super.visit(op);
        }

        public void visit(XSequence op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XSome op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XSource op) throws XQueryException {
            handleDeclaredVariables(op.getAllDeclaredVariables(), op);
            super.visit(op);
        }

        public void visit(XTag op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XTransform op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XUngroup op) throws XQueryException {
            handleDeclaredVariable(op.getTargetVariable(), op);
            super.visit(op);
        }

        public void visit(XWindow op) throws XQueryException {
            handleDeclaredVariables(op.getAllDeclaredVariables(), op);
            super.visit(op);
        }

        /**
         * Put all variables into the map as keys and the corresponding operator as value.
         *
         * @param variables the Set of all variables, may not be <code>null</code>
         * @param op the XOperator that declares the variable, may not be <code>null</code>
         * @exception AssertionError if variables or op is <code>null</code>
         */
        private void handleDeclaredVariables(Set variables, XOperator op) {
            assert variables != null;
            assert op != null;
            for (Iterator var = variables.iterator(); var.hasNext(); ) {
                final String name = (String)var.next();
                handleDeclaredVariable(name, op);
            }
        }

        /**
         * Put the variable into the map as keys and the corresponding operator as value.
         *
         * @param name the variable name, may not be <code>null</code>
         * @param op the XOperator that declares the variable, may not be <code>null</code>
         * @exception AssertionError if name or op is <code>null</code>
         */
        private void handleDeclaredVariable(String name, XOperator op) {
            assert name != null;
            assert op != null;
            // Every variable name must be declared only once in an algebra. With assertions
            // disabled, a second declaration replaces the first operator in the map without
            // notice.
            assert !map.containsKey(name); // should not be possible
            map.put(name, op);
        }

    } // class

} // class
