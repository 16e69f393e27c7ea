/*
 * Removes variable declarations from XDeclare operators in an algebra tree when no operator the
 * visitor has reached uses them. Both rewrite entry points build a fresh visitor, run it over the
 * root and copy its change flag back, and both require iteration zero. The visitor gathers
 * referenced variable names into one set as it handles each operator kind. At each XDeclare it
 * drops declared names missing from that set, keeping parameters, and flags the declare for
 * removal once it declares nothing.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RewriteRemoveUnusedDeclares extends RewriteRule {
    public RewriteRemoveUnusedDeclares() {
    }

    public void rewrite(Algebra algebra,
                        int iteration) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert iteration == 0;

        AlgebraPrepareContext apc = algebra.getAlgebraPrepareContext();
        // Skips the visitor when the tree holds no XDeclare; on this path neither isChanged nor
        // isCalculateQuantifiersNeeded is assigned.
        if (XDeclare.findXDeclare(algebra.getRoot()) == null) {
            return;
        }

        RewriteRemoveUnusedXDeclaresVisitor ruv = new RewriteRemoveUnusedXDeclaresVisitor();
        ruv.rewrite(algebra, apc.getAlgebraVarNameGenerator());

        isChanged = ruv.isChanged;
        // Quantifier recalculation is never requested by this rule, whether or not anything
        // changed.
        isCalculateQuantifiersNeeded = false;
    }

    /**
     * Unlike the overload above, this one takes the context separately and runs the visitor even
     * when the tree has no XDeclare.
     */
    public void rewrite(AlgebraPrepareContext apc, Algebra algebra,
                        int iteration) throws XQueryException {
        assert apc != null;
        assert apc.getAlgebraVarNameGenerator() != null;
        assert apc.getStaticContext() != null;
        assert apc.getTypeVisitor() != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert iteration == 0;

        RewriteRemoveUnusedXDeclaresVisitor ruv = new RewriteRemoveUnusedXDeclaresVisitor();
        ruv.rewrite(algebra, apc.getAlgebraVarNameGenerator());

        isChanged = ruv.isChanged;
        isCalculateQuantifiersNeeded = false;
    }

    private static class RewriteRemoveUnusedXDeclaresVisitor extends AlgebraPostOrderSubstituteRemoveVisitor {
        /**
         * Shared by every XDeclare visit in one run and never cleared, so a name used anywhere
         * already visited keeps a matching declared variable alive.
         */
        private Set usedVariables = new HashSet();
        private boolean isChanged;

        /**
         * Stores the algebra and name generator in inherited fields before accept so that
         * substitutions made during the walk can use them.
         */
        private XOperator rewrite(Algebra algebra, VarNameGenerator varNameGenerator) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert varNameGenerator != null;

            this.algebra = algebra;
            this.varNameGenerator = varNameGenerator;

            // Reset so the flag reports only changes from this walk.
            isChanged = false;
            calculateQuantifiers = true;
            XOperator root = algebra.getRoot();
            root.accept(this);
            return root;
        }

        public void visit(XDeclare xdeclare) throws XQueryException {
            // Remove unused variables
            assert substitute == null;
            assert !remove;
            assert recalculateVariablesFlags.isEmpty();

            // Copy so removeAll does not alter the declare's own set; e.g. declared {a,b,c} and
            // used {b} leave {a,c}.
            Set unused = new HashSet(xdeclare.getAllDeclaredVariables());
            unused.removeAll(usedVariables);
            // The empty-declaration case also enters so a declare with no variables still gets
            // removed.
            if (unused.size() > 0 || xdeclare.getAllDeclaredVariables().isEmpty()) {
                for (Iterator ii = unused.iterator(); ii.hasNext();) {
                    String varName = (String) ii.next();
                    // Parameters stay even when unused; with a as a parameter in the example, only
                    // c is removed.
                    if (!xdeclare.getVariable(varName).getVarDecl().isParam()) {
                        xdeclare.removeVariable(varName);
                    }
                }
                // Recomputed before the emptiness check so it sees the variables left after
                // removal.
                xdeclare.calculateVariables();
                if (xdeclare.getAllDeclaredVariables().isEmpty()) {
                    remove = true;
                }
                // Removing variables or the declare changes variable sets above it, so all are
                // recalculated.
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
        }

        public void visit(XDJoin xdjoin) throws XQueryException {
            visitXJoinOperator(xdjoin);
            super.visit(xdjoin);
        }

        public void visit(XEvaluate xevaluate) throws XQueryException {
            usedVariables.addAll(xevaluate.getAllExternalVariables());
            super.visit(xevaluate);
        }

        public void visit(XFunction xfunction) throws XQueryException {
            usedVariables.addAll(xfunction.getAllExternalVariables());
            super.visit(xfunction);
        }

        public void visit(XIf xif) throws XQueryException {
            usedVariables.addAll(xif.getAllExternalVariables());
            super.visit(xif);
        }

        public void visit(XJoin xjoin) throws XQueryException {
            visitXJoinOperator(xjoin);
            super.visit(xjoin);
        }

        public void visit(XReturn xreturn) throws XQueryException {
            // A return contributes only its target variable, not its other external variables.
            usedVariables.add(xreturn.getTargetVariable());
            super.visit(xreturn);
        }

        public void visit(XSelect xselect) throws XQueryException {
            usedVariables.addAll(xselect.getExpressionVariables());
            super.visit(xselect);
        }

        public void visit(XSort xsort) throws XQueryException {
            // Names come straight from the sort expression rather than from an external-variable
            // list.
            usedVariables.addAll(ExprGetAllVariableNames.getVariableNames(xsort.getExpression()));
            super.visit(xsort);
        }

        public void visit(XSource xsource) throws XQueryException {
            usedVariables.addAll(xsource.getAllExternalVariables());
            super.visit(xsource);
        }

        public void visit(XTag xtag) throws XQueryException {
            usedVariables.addAll(xtag.getAllExternalVariables());
            super.visit(xtag);
        }

        public void visit(XUngroup xungroup) throws XQueryException {
            usedVariables.addAll(xungroup.getAllExternalVariables());
            super.visit(xungroup);
        }

        public void visit(XUpdate xupdate) throws XQueryException {
            usedVariables.addAll(xupdate.getAllExternalVariables());
            super.visit(xupdate);
        }

        private void visitXJoinOperator(XJoinOperator xjop) throws XQueryException {
            // A join without an expression adds no names; its children are still visited through
            // super.
            if (xjop.getExpression() != null) {
                usedVariables.addAll(xjop.getExpressionVariables());
            }
        }
    }
}
