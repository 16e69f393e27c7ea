/*
 * Flags algebras as called once by walking operator trees outward from the ":main:" algebra, then
 * walking each newly flagged algebra in turn, so the flag spreads level by level through calls. A
 * pre-order visitor checks each user function call and each use of a prolog variable that has its
 * own algebra, and flags the target only when it is neither recursive nor referenced multiple
 * times and the quantifier carried along the path is 0 or 1. The quantifier is combined with
 * Quantifier.product at joins and selections and restored between sibling subtrees. Each walk
 * requires that its starting algebra is already flagged.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculateNrOfCalls {
    /**
     * The visitor asserts that the algebra it walks is already called once, so ":main:" must be
     * flagged before this entry point runs.
     */
    public static void calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getNrOfAlgebras() > 0;

        Set startAlgebra = new HashSet();
        startAlgebra.add(":main:"); 

        calculateNrOfCalls(algebraPrepareContext, startAlgebra);
    }

    /**
     * Performs one walk of the named algebra without descending further; the returned names are
     * the algebras flagged during that walk, which a caller can pass back in to continue.
     */
    public static Set calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, String algebraName) throws XQueryException {
        assert algebraPrepareContext != null;
        assert algebraName != null;

        AlgebraCalculateNrOfCallsVisitor visitor = new AlgebraCalculateNrOfCallsVisitor();
        return visitor.calculateNrOfCalls(algebraPrepareContext, algebraName);
    }

    /**
     * Depth-first over the call graph: if main flags f and g, f is walked next and anything it
     * flags is processed before g is walked; a branch ends when a walk flags nothing.
     */
    private static void calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, Set algebraNames) throws XQueryException {
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getNrOfAlgebras() > 1;
        assert algebraNames != null;
        assert !algebraNames.isEmpty();

        // One visitor serves this loop and its nested calls, which works because each walk assigns
        // a new algebras set, so the set being iterated here is never changed by deeper walks.
        AlgebraCalculateNrOfCallsVisitor visitor = new AlgebraCalculateNrOfCallsVisitor();

        Iterator nextAlgebraNames = algebraNames.iterator();
        while (nextAlgebraNames.hasNext()) {
            String algebraName = (String)nextAlgebraNames.next();
            Set nextResult = visitor.calculateNrOfCalls(algebraPrepareContext, algebraName);
            if (!nextResult.isEmpty()) {
                calculateNrOfCalls(algebraPrepareContext, nextResult);
            }
        }
    }

    private static class AlgebraCalculateNrOfCallsVisitor extends AlgebraPreOrderVisitor {
        private AlgebraCalculateNrOfCallsVisitor() {
            super();
        }

        /**
         * Resets every per-walk field before visiting so the same instance can be reused across
         * walks.
         */
        private Set calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, String algebraName) throws XQueryException {
            assert algebraPrepareContext != null;
            assert algebraName != null;

            Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
            assert algebra != null;
            assert algebra.isCalledOnce();

            XOperator root = algebra.getRoot();
            assert root != null;

            this.algebraPrepareContext = algebraPrepareContext;
            // Walking starts at 0, a value handleAlgebra accepts, so calls at the top of the tree
            // can qualify unless a join or select changes the value.
            this.quantifier = 0;
            this.algebras = new HashSet();
            // Filled only when XDeclare nodes are reached; until then no variable reference is
            // followed.
            this.globalVariables = new HashSet();
            // Only variables in this set can cause their algebra to be flagged.
            this.allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            assert allVariablesUsedOnce != null;

            root.accept(this);

            return algebras;
        }

        public void visit(XSequence expr) throws XQueryException {
            // Each child starts from the value in force at the sequence, so one child's changes
            // cannot leak into the next.
            int savedQuantifier = quantifier;

            int nrOfChildren = expr.size();
            for (int i = 0; i < nrOfChildren; i++) {
                expr.getChild(i).accept(this);
                // Restore quantifier for each child
                quantifier = savedQuantifier; 
            }
        }

        public void visit(XJoin expr) throws XQueryException {
            int savedQuantifier = quantifier;

            expr.getLeftChild().accept(this);

            // Multiply quantifiers for right child
            int leftQuantifier = expr.getLeftChild().getQuantifier();
            // Only the right child sees the multiplied value; because it is not restored
            // afterwards, the join expression's variables are also handled under it.
            quantifier = Quantifier.product(savedQuantifier, leftQuantifier);

            expr.getRightChild().accept(this);

            if (!globalVariables.isEmpty()) {
                // Only if a global variable is referenced within the Expression the subtree need to be visited.
                if (expr.getExpression() != null) {
                    Set variables = expr.getExpressionVariables();
                    handleVariables(variables);
                }
            }
        }

        /**
         * Quantifier handling matches XJoin: left child under the incoming value, right child and
         * expression under the product.
         */
        public void visit(XDJoin expr) throws XQueryException {
            int savedQuantifier = quantifier;

            expr.getLeftChild().accept(this);

            // Multiply quantifiers for right child
            int leftQuantifier = expr.getLeftChild().getQuantifier();
            quantifier = Quantifier.product(savedQuantifier, leftQuantifier);

            expr.getRightChild().accept(this);

            if (!globalVariables.isEmpty()) {
                // Only if a global variable is referenced within the Expression the subtree need to be visited.
                if (expr.getExpression() != null) {
                    Set variables = expr.getExpressionVariables();
                    handleVariables(variables);
                }
            }
        }

        public void visit(XIf expr) throws XQueryException {
            // The condition's variables are handled under the incoming quantifier before either
            // branch is visited.
            if (!globalVariables.isEmpty()) {
                // Only if a global variable is referenced within the condition the subtree need to be visited.
                Set variables = expr.getExpressionVariables();
                handleVariables(variables);
            }

            int savedQuantifier = quantifier;

            expr.getThenChild().accept(this);

            // Restore quantifier for second child
            quantifier = savedQuantifier;

            expr.getElseChild().accept(this);
        }

        public void visit(XSome expr) throws XQueryException {
            // The quantified expression's variables are handled before the children, under the
            // incoming quantifier.
            if (!globalVariables.isEmpty()) {
                // Only if a global variable is referenced within the Expression the subtree need to be visited.
                Set variables = expr.getExpressionVariables();
                handleVariables(variables);
            }

            int savedQuantifier = quantifier;

            int nrOfChildren = expr.size();
            for (int i = 0; i < nrOfChildren; i++) {
                expr.getChild(i).accept(this);
                // Restore quantifier for each child
                quantifier = savedQuantifier;
            }
        }

        public void visit(XEvery expr) throws XQueryException {
            // Same handling as XSome: variables first, then each child from the incoming
            // quantifier.
            if (!globalVariables.isEmpty()) {
                // Only if a global variable is referenced within the Expression the subtree need to be visited.
                Set variables = expr.getExpressionVariables();
                handleVariables(variables);
            }

            int savedQuantifier = quantifier;

            int nrOfChildren = expr.size();
            for (int i = 0; i < nrOfChildren; i++) {
                expr.getChild(i).accept(this);
                // Restore quantifier for each child
                quantifier = savedQuantifier;
            }
        }

        public void visit(XSort expr) throws XQueryException {
            expr.getChild().accept(this);

            // The sort expression's variables are handled after the child, under whatever
            // quantifier the child's visit left.
            if (!globalVariables.isEmpty()) {
                Set variables = expr.getExpressionVariables();
                handleVariables(variables);
            }
        }

        public void visit(XUngroup expr) throws XQueryException {
            // Only the source variable is checked; no child is visited here.
            if (!globalVariables.isEmpty()) {
                // Only if a global is referenced within the BindingSequence the subtree need to be visited.
                String variableName = expr.getSourceVariable();
                handleVariable(variableName);
            }
        }

        public void visit(XSelect expr) throws XQueryException {
            expr.getChild().accept(this);

            // The quantifier is multiplied only when globals are known and stays multiplied on
            // return; enclosing operators that save and restore it undo the change.
            if (!globalVariables.isEmpty()) {
                // Multiply quantifiers
                int selectQuantifier = expr.getQuantifier();
                quantifier = Quantifier.product(quantifier, selectQuantifier);

                Set variables = expr.getExpressionVariables();
                handleVariables(variables);
            }
        }

        /**
         * Records the local part of each prolog variable name, which handleVariable later compares
         * against.
         */
        public void visit(XDeclare expr) throws XQueryException {
            Collection vars = expr.getVariables().values();
            Iterator iter = vars.iterator();
            while (iter.hasNext()) {
                XDeclare.Var var = (XDeclare.Var)iter.next();
                if (var.getVarDecl().isProlog()) {
                    String variableName = var.getVarDecl().getName().getLocalPart();
                    globalVariables.add(variableName);
                }
            }
        }

        public void visit(XTransform expr) throws XQueryException {
            // All three children start from the incoming quantifier, which is restored again on
            // exit.
            assert !stopAtLabeledSubtree || expr.getSourceInfo() == null;

            int savedQuantifier = quantifier;

            expr.getVariablesChild().accept(this);

            // Restore quantifier for second child
            quantifier = savedQuantifier;
            expr.getModifyChild().accept(this);

            // Restore quantifier for third child
            quantifier = savedQuantifier;
            expr.getReturnChild().accept(this);

            quantifier = savedQuantifier;
        }

        public void visit(XFunction expr) throws XQueryException {
            String functionName = expr.getName();

            if (!expr.isExternal() && !expr.isPassThrough()) {
                // The function's algebra is looked up by the function name; the assertion requires
                // one to exist for every such call.
                Algebra algebra = algebraPrepareContext.getAlgebra(functionName);
                assert algebra != null;
                handleAlgebra(algebra);
            }
            // else: An external or pass through function will not be visited.
        }

        public void visit(XWindow expr) throws XQueryException {
            assert !stopAtLabeledSubtree || expr.getSourceInfo() == null;

            // The input, the start condition and the optional end condition each start from the
            // incoming quantifier.
            int savedQuantifier = quantifier;

            expr.getChild().accept(this);

            // Restore quantifier for the start condition
            quantifier = savedQuantifier;
            expr.getStartConditionChild().accept(this);
            quantifier = savedQuantifier;

            if (expr.hasEndConditionChild()) {
                expr.getEndConditionChild().accept(this);
                quantifier = savedQuantifier;
            }
        }

        private void handleVariables(Set variables) {
            // Callers test globalVariables for emptiness before calling, as this assertion
            // demands.
            assert !globalVariables.isEmpty();

            Iterator iter = variables.iterator();
            while (iter.hasNext()) {
                String variableName = (String)iter.next();
                handleVariable(variableName);
            }
        }

        private void handleVariable(String variableName) {
            assert variableName != null;
            assert !globalVariables.isEmpty();

            // The variable must be a prolog global and also used once in the algebra being walked;
            // its algebra is looked up under the variable's name, and a name without one is
            // skipped.
            if (globalVariables.contains(variableName) && allVariablesUsedOnce.contains(variableName)) {
                // Only if the variableName is for a global variable the subtree need to be visited.
                Algebra algebra = algebraPrepareContext.getAlgebra(variableName);
                if (algebra != null) {
                    handleAlgebra(algebra);
                }
            }
        }

        private void handleAlgebra(Algebra algebra) {
            assert algebra != null;

            // The assertion on add requires that no algebra is flagged twice within one walk.
            if (!algebra.isReferencedMultipleTimes() 
            &&  !algebra.isRecursive() 
            &&  (quantifier == 0 || quantifier == 1)) {
                algebra.setCalledOnce();
                boolean added = algebras.add(algebra.getName());
                assert added;
            }
        }

        private AlgebraPrepareContext algebraPrepareContext;
        /**
         * Quantifier accumulated along the current path, saved and restored around sibling
         * subtrees.
         */
        private int quantifier;
        /**
         * Names flagged during the current walk; a new set is assigned at each walk, not cleared.
         */
        private Set algebras;
        /**
         * Local names of prolog variables seen so far in the current walk.
         */
        private Set globalVariables;
        private Set allVariablesUsedOnce;
    }
}
