/*
 * Renames one variable throughout an operator tree by walking it with a single-use visitor that
 * rewrites operators in place through AlgebraUtil.replaceVariable. The static replace method
 * builds a fresh visitor per call, so the oldVar and newVar fields it fills are never shared
 * between calls. Most operator visits rename on the node first and then call super.visit.
 * Afterwards they recompute the node's variables only when it changed and no recalculation flag
 * has been raised yet, and then raise the recalculate-all flag themselves. The result is the
 * substitute the traversal leaves behind, or the original root when there is none.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * Replaces (for the whole tree) one variable with another.
 */
public class AlgebraReplaceVariable {
    /**
     * Only the static replace method is meant to be used, so the constructor is private and the
     * class cannot be instantiated from outside.
     */
    private AlgebraReplaceVariable() {
    }

    /**
     * Replaces (for the whole tree) one variable with another.
     * 
     * @param root a non-null root of the tree.
     * @param oldVar a non-empty old variable.
     * @param newVar a non-empty new variable, different from the old one.
     * @return root of the tree.
     */
    public static XOperator replace(final XOperator root, final String oldVar, final String newVar) throws XQueryException {
        // These preconditions are checked only when assertions are enabled; with them off, a null
        // root fails later at root.accept and an empty or identical name goes unchecked.
        assert (root != null);
        assert (oldVar.length() > 0);
        assert (newVar.length() > 0);
        // A non-zero compareTo means the two names differ, so renaming a variable to itself is
        // rejected.
        assert (oldVar.compareTo(newVar) != 0);

        // A new visitor per call keeps the oldVar and newVar fields from carrying over between
        // successive renames.
        final AlgebraReplaceVariableVisitor algebraReplaceVariableVisitor = new AlgebraReplaceVariableVisitor();

        return algebraReplaceVariableVisitor.replace(root, oldVar, newVar);
    }

    /**
     * Visitor that replaces (for the whole tree) one variable with another.
     */
    private static class AlgebraReplaceVariableVisitor extends AlgebraPreOrderSubstituteVisitor {

        /**
         * Name being replaced; it is set by replace before the traversal starts and is read by the
         * visit methods.
         */
        private String oldVar;

        /**
         * Replacement name; the visits that assert on it require that the operator's own target
         * variable, and for some also its source variable, differs from it, so the rename cannot
         * collide with a name the operator defines.
         */
        private String newVar;

        private XOperator replace(final XOperator root, final String oldVar, final String newVar) throws XQueryException {
            assert (root != null);
            assert (oldVar.length() > 0);
            assert (newVar.length() > 0);
            assert (oldVar.compareTo(newVar) != 0);

            // Both fields must be set before root.accept, because the visit methods read them
            // during the traversal.
            this.oldVar = oldVar;
            this.newVar = newVar;

            root.accept(this);

            // The substitute field is inherited from AlgebraPreOrderSubstituteVisitor; when the
            // traversal leaves a replacement for the root there, that replacement is returned,
            // otherwise the root rewritten in place is returned.
            if (substitute != null) {
                return substitute;
            }

            return root;
        }

        // XDeclare
        public void visit(final XDeclare op) throws XQueryException {
            // Renames on the declare node only; no super.visit call is made here, so the
            // superclass traversal does not continue beneath it from this method.
            final boolean changedDeclare = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedDeclare) {
                // The changed node recalculates at once, and raising the recalculate-all flag
                // makes operators that check the flag after their children, such as a join above,
                // see a non-empty flag set and skip their own recalculation.
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XDJoin
        public void visit(final XDJoin op) throws XQueryException {
            // The extra false argument selects the same AlgebraUtil.replaceVariable variant that
            // XJoin and XSelect use; the rename on this node happens before its children are
            // visited.
            final boolean changedDJoin = AlgebraUtil.replaceVariable(op, oldVar, newVar, false);

            super.visit(op);

            // After the children are visited, a non-empty flag set means a descendant already
            // recalculated and raised recalculate-all, so this node skips calculateVariables.
            // Example: when both this join and a child XSource contain oldVar, the source raises
            // the flag and the join does not recalculate; when only the join changed, it
            // recalculates here.
            if (recalculateVariablesFlags.isEmpty()) {
                if (changedDJoin) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XEvaluate
        public void visit(final XEvaluate op) throws XQueryException {
            // The rename must not produce a name equal to the variable this operator defines as
            // its target.
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedEvaluate = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedEvaluate) {
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XEvery
        public void visit(final XEvery op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedEvery = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedEvery) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XFunction
        public void visit(final XFunction op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedFunction = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedFunction) {
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XIf
        public void visit(final XIf op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedIf = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedIf) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XJoin
        public void visit(final XJoin op) throws XQueryException {
            final boolean changedJoin = AlgebraUtil.replaceVariable(op, oldVar, newVar, false);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedJoin) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XLet
        public void visit(final XLet op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);
            // XLet, XRename, XUngroup and XWindow also check the source variable, so neither name
            // the operator carries may already equal newVar.
            assert (op.getSourceVariable().compareTo(newVar) != 0);

            final boolean changedLet = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedLet) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XOuterJoin
        public void visit(final XOuterJoin op) throws XQueryException {
            // No replacement is made on the outer join node itself; only the superclass traversal
            // runs, so renames happen only in the operators it reaches.
            super.visit(op);
        }

        // XProject
        public void visit(final XProject op) throws XQueryException {
            final boolean changedProject = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedProject) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XRename
        public void visit(final XRename op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);
            assert (op.getSourceVariable().compareTo(newVar) != 0);

            final boolean changedRename = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedRename) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XReturn
        public void visit(final XReturn op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedReturn = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedReturn) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XSequence
        public void visit(final XSequence op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedSequence = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedSequence) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XSelect
        public void visit(final XSelect op) throws XQueryException {
            final boolean changedSelect = AlgebraUtil.replaceVariable(op, oldVar, newVar, false);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedSelect) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XSome
        public void visit(final XSome op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedSome = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedSome) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XSource
        public void visit(final XSource op) throws XQueryException {
            // Like XDeclare, XEvaluate, XFunction, XTag and XUngroup, this visit does not call
            // super.visit, so it recalculates immediately whenever the rename changed the node.
            final boolean changedSource = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedSource) {
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XSort
        public void visit(final XSort op) throws XQueryException {
            final boolean changedSort = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedSort) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        // XTag
        public void visit(final XTag op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);

            final boolean changedTag = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedTag) {
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XUngroup
        public void visit(final XUngroup op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);
            assert (op.getSourceVariable().compareTo(newVar) != 0);

            final boolean changedUnGroup = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            if (changedUnGroup) {
                op.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // XWindow
        public void visit(final XWindow op) throws XQueryException {
            assert (op.getTargetVariable().compareTo(newVar) != 0);
            assert (op.getSourceVariable().compareTo(newVar) != 0);

            // Each optional window variable is checked only when present: the has-guard
            // short-circuits the ||, so an absent variable passes the assertion.
            assert (!op.hasStartItem() || op.getStartItem().compareTo(newVar) != 0);

            assert (!op.hasStartItemPosition() || op.getStartItemPosition().compareTo(newVar) != 0);

            assert (!op.hasStartNextItem() || op.getStartNextItem().compareTo(newVar) != 0);

            assert (!op.hasStartPreviousItem() || op.getStartPreviousItem().compareTo(newVar) != 0);

            assert (!op.hasEndItem() || op.getEndItem().compareTo(newVar) != 0);

            assert (!op.hasEndItemPosition() || op.getEndItemPosition().compareTo(newVar) != 0);

            assert (!op.hasEndNextItem() || op.getEndNextItem().compareTo(newVar) != 0);

            assert (!op.hasEndPreviousItem() || op.getEndPreviousItem().compareTo(newVar) != 0);

            final boolean changedWindow = AlgebraUtil.replaceVariable(op, oldVar, newVar);

            super.visit(op);

            if (recalculateVariablesFlags.isEmpty()) {
                if (changedWindow) {
                    op.calculateVariables();
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }
    }
}
