/*
 * Searches an operator tree for the first operator that declares a given variable name and returns
 * it, or null when no operator matches. A fresh visitor stores the name and a result field. Each
 * visit method first checks its own operator, by target variable or declared-variable set. If that
 * does not match, it visits the children and stops as soon as the result is set. Binary operators
 * use their left and right declared-variable sets to pick the one side that can hold the
 * declaration.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * Algebra utility
 */
public class AlgebraGetOperatorDeclaringVariable {

    /**
     * The class is only used through its static method, so it is never instantiated.
     */
    private AlgebraGetOperatorDeclaringVariable() {
    }

    /**
     * Search an operation declaring a variable in an algebra
     *
     * @param operator Operator where to search operator
     * @param declaredVariable Name of the variable to search its operator
     * @return The operator, null otherwise
     * @throws XQueryException
     */
    public static XOperator getOperatorDeclaringVariable(XOperator operator, String declaredVariable) throws XQueryException {
        // The starting operator must be non-null, because accept is called on it directly.
        return new AlgebraGetOperatorDeclaringVariableVisitor().getOperatorDeclaringVariable(operator, declaredVariable);
    }

    /*
     * Internal class that traverses an operator tree in a depth first order and searches
     * the operator declaring the given variable.
     */
    private static class AlgebraGetOperatorDeclaringVariableVisitor extends AlgebraPreOrderVisitor {
        private XOperator operator;
        private String   variable;
        
        /**
         * Get the operator that declares variable
         */
        private XOperator getOperatorDeclaringVariable(XOperator operator, String variable) throws XQueryException {
            // The name is stored before the traversal so that every visit method can compare
            // against it. The result is reset so that a match is detectable.
            this.variable = variable;
            this.operator      = null;
            operator.accept(this);

            return this.operator;
        }

        /**
         * Visit the tree and get the first operator that declares variable
         */ 
        @Override
        public void visit(XDeclare operator) throws XQueryException {
            // XDeclare, XSource and XWindow match against their whole declared-variable set, not a
            // single target variable. Each visit asserts that the result is unset, because every
            // parent stops visiting children once a match is found.
            assert this.operator == null;
            if (operator.getAllDeclaredVariables().contains(variable))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XDJoin join) throws XQueryException {
            assert operator == null;
            visitXBinaryOperator(join);
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XEvery operator) throws XQueryException {
            // XEvery, XSome and XSequence walk their children through the multi-ary loop, so the
            // search stops at the first child subtree that contains the declaration.
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(XFunction operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else {
                // The then branch is searched before the else branch. The else branch is skipped
                // if the then branch already produced the result.
                operator.getThenChild().accept(this);
                if (this.operator == null)
                    operator.getElseChild().accept(this);
            }                
        }

        @Override
        public void visit(XJoin join) throws XQueryException {
            assert operator == null;
            visitXBinaryOperator(join);
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XOuterJoin join) throws XQueryException {
            assert operator == null;
            visitXBinaryOperator(join);
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else if (operator.hasPositionalVariable() && isTargetVariable(operator.getPositionalVariable()))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XReturn xr) throws XQueryException {
            // A return operator declares no variable here. It only delegates to the base pre-order
            // visit.
            assert operator == null;
            super.visit(xr);
        }    

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                visitXMultiAryOperator(operator);
        }


        @Override
        public void visit(XSelect select) throws XQueryException {
            assert operator == null;
            super.visit(select);
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert this.operator == null;
            if (operator.getAllDeclaredVariables().contains(variable))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XSort sort) throws XQueryException {
            assert operator == null;
            super.visit(sort);
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);

        }

        /**
         * If the operator transform is not the operator declaring
         * the variable, we need to manually visit the children
         */
        @Override
        public void visit(XTransform operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else{
                // Children are searched in the order variables, modify, then return. Each later
                // child is visited only while nothing has been found.
                operator.getVariablesChild().accept(this);
	        if(this.operator == null){
	            operator.getModifyChild().accept(this);
	            if(this.operator == null)
	                operator.getReturnChild().accept(this);
	        }
  	    }
	}

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);
        }

        @Override
        public void visit(XUpdate operator) throws XQueryException {
            assert this.operator == null;
            if (isTargetVariable(operator.getTargetVariable()))
                this.operator = operator;
            else
                super.visit(operator);    
        }

	@Override
        public void visit(XWindow operator) throws XQueryException {
            assert this.operator == null;
            if (operator.getAllDeclaredVariables().contains(variable))
                this.operator = operator;
            else {
                // The main child is searched first, then the start condition. The end condition is
                // searched only if it exists and nothing has been found yet.
                operator.getChild().accept(this);
                if (this.operator == null)
                    operator.getStartConditionChild().accept(this);
                if (this.operator == null && operator.hasEndConditionChild())
                    operator.getEndConditionChild().accept(this);
            }
        }


        /**
         * Default method for binary operator
         * - Visits the two child operator, visiting first the one declaring the variable
         */
        private void visitXBinaryOperator(XBinaryOperator operator) throws XQueryException {
            assert this.operator == null;

            // If the left declared set contains the name, only the left child is visited, even
            // when the right set contains it too. Otherwise the right set is checked. If neither
            // set has it, both sides are visited left first: for example, a join declaring "a" on
            // the left and "b" on the right, searched for "b", descends only to the right.
            if (isDeclaredLeftSubtree(operator))
                operator.getLeftChild().accept(this);
            else if (isDeclaredRightSubtree(operator))
                operator.getRightChild().accept(this);
            else { // target variable is not on this subtree
                operator.getLeftChild().accept(this);
                if (this.operator == null)
                    operator.getRightChild().accept(this);
            }
        }
        
        /**
         * Default method for multiaryoperator
         * - Visits the child operator while not found
         */
        private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException {
            assert this.operator == null;

            // The loop condition checks the result before each child, so the remaining children
            // are skipped after the first match.
            int size = operator.size();
            for (int i = 0; i < size && this.operator == null; i++)
                operator.getChild(i).accept(this);            
        }

        private boolean isTargetVariable(String variable) {
            // compareTo returning 0 means the two names are equal character for character, so the
            // match is case-sensitive.
            return this.variable.compareTo(variable) == 0;             
        }

        private boolean isDeclaredLeftSubtree(XBinaryOperator operator) {
           // Relies on the operator reporting every variable declared under its left child.
           return operator.getAllLeftDeclaredVariables().contains(variable);
        }

        private boolean isDeclaredRightSubtree(XBinaryOperator operator) {
            return operator.getAllRightDeclaredVariables().contains(variable);
        }
    }
}
