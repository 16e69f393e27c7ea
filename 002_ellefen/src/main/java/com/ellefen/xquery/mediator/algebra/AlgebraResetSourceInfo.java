/*
 * Clears source information from operator trees and turns affected projections into views.
 * resetSourceInfoAddViews walks an algebra looking for projections whose sourceInfo is in a given
 * list. It resets the sourceInfo of the operators beneath each one through resetSourceInfo, and
 * then either drops the projection in favour of its child or narrows it to still-used variables
 * and records it as a new view. Views collected during the walk are placed ahead of the algebra's
 * existing views, and the walk's substitute, if any, becomes the algebra's new root.
 * resetSourceInfo uses a second visitor that resets each handled operator after super.visit
 * returns and gives each XSource a clone of its sourceInfo.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Resets sourceInfo for operators.
 */
public class AlgebraResetSourceInfo {

    /**
     * Resets sourceInfo for projections containing given sourceInfos. Also adds views.
     * 
     * @param algebra a non-null algebra with a root and with additional algebra prepare context information.
     * @param allSourceInfoToRemove a non-null non-empty list of sourceInfos to reset.
     * @return whether any views were added.
     */
    public static boolean resetSourceInfoAddViews(final Algebra algebra, final ArrayList/*<SourceInfo>*/allSourceInfoToRemove) throws XQueryException {
        assert (algebra != null);
        // The algebra passed in must not itself be of view type; views are what this method
        // produces from it.
        assert (algebra.getType() != Algebra.TYPE_VIEW);
        assert (algebra.getRoot() != null);
        assert (allSourceInfoToRemove != null);
        assert (!allSourceInfoToRemove.isEmpty());

        final AlgebraResetSourceInfoAddViewsVisitor algebraResetSourceInfoVisitor = new AlgebraResetSourceInfoAddViewsVisitor();

        // Returns true exactly when at least one projection was turned into a view.
        return algebraResetSourceInfoVisitor.resetSourceInfoAddViews(algebra, allSourceInfoToRemove);
    }

    /**
     * Resets all sourceInfos for operators in a given projection.
     * 
     * @param root a non-null root of the projection.
     */
    public static void resetSourceInfo(final XProject root) throws XQueryException {
        assert (root != null);
        assert (root.getSourceInfo() != null);

        final AlgebraResetSourceInfoVisitor algebraResetSourceInfoVisitor = new AlgebraResetSourceInfoVisitor();

        algebraResetSourceInfoVisitor.resetSourceInfo(root);
    }

    /**
     * Resets sourceInfo for all operators of a projection; sources get a copy of their sourceInfo.
     */
    private static class AlgebraResetSourceInfoVisitor extends AlgebraPreOrderVisitor {

        private void resetSourceInfo(final XProject root) throws XQueryException {
            assert (root != null);
            assert (root.getSourceInfo() != null);

            root.accept(this);
        }

        // XDJoin
        public void visit(final XDJoin op) throws XQueryException {
            // super.visit runs before handle, so an operator's sourceInfo is reset only after the
            // superclass has finished with it; the visits below use the same order.
            super.visit(op);

            handle(op);
        }

        // XEvaluate
        public void visit(final XEvaluate op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XEvery
        public void visit(final XEvery op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XFunction
        public void visit(final XFunction op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XIf
        public void visit(final XIf op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XJoin
        public void visit(final XJoin op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XLet
        public void visit(final XLet op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XProject
        public void visit(final XProject op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XRename
        public void visit(final XRename op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XReturn
        public void visit(final XReturn op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XSelect
        public void visit(final XSelect op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XSequence
        public void visit(final XSequence op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XSome
        public void visit(final XSome op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XSource
        public void visit(final XSource op) throws XQueryException {
            assert (op.getSourceInfo() != null);

            // A source is not reset: the object returned by clone replaces the SourceInfo the
            // source held, and no super.visit call is made for it.
            op.setSourceInfo((SourceInfo) op.getSourceInfo().clone());
        }

        // XSort
        public void visit(final XSort op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XTag
        public void visit(final XTag op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XTransform
        public void visit(final XTransform op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XUngroup
        public void visit(final XUngroup op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        // XUpdate
        public void visit(final XUpdate op) throws XQueryException {
            super.visit(op);

            handle(op);
        }

        /**
         * Each reset operator must still carry a non-null sourceInfo, so resetting one whose
         * sourceInfo is already null trips the assertion when assertions are enabled.
         */
        private void handle(final XOperator op) {
            assert (op != null);
            assert (op.getSourceInfo() != null);

            op.resetSourceInfo();
        }
    }

    /**
     * Resets sourceInfo for projections containing given sourceInfos. Also adds views.
     */
    private static class AlgebraResetSourceInfoAddViewsVisitor extends AlgebraPreOrderSubstituteVisitor {

        private AlgebraPrepareContext algebraPrepareContext;

        private Algebra algebra;

        private XOperator root;

        private ArrayList/*<SourceInfo>*/allSourceInfoToRemove;

        /**
         * Views created in this walk, in the order their projections were visited.
         */
        private ArrayList/*<Algebra>*/allAlgebraViews;

        /**
         * Becomes true once an XDeclare is visited; isViewNeeded then also exempts the projection
         * that is the right child of the join directly under the root XReturn, so the declare must
         * be reached before that projection.
         */
        private boolean isXDeclare;

        private boolean resetSourceInfoAddViews(final Algebra algebra, final ArrayList/*<SourceInfo>*/allSourceInfoToRemove) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (algebra.getAlgebraPrepareContext() != null);
            assert (allSourceInfoToRemove != null);
            assert (!allSourceInfoToRemove.isEmpty());

            this.algebra = algebra;
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.root = algebra.getRoot();
            this.allSourceInfoToRemove = allSourceInfoToRemove;
            this.allAlgebraViews = new ArrayList/*<Algebra>*/();
            // All per-call state is set here, so the walk starts with no XDeclare seen and with an
            // empty view list.
            this.isXDeclare = false;

            root.accept(this);

            // A substitute left by the walk replaces the root. For example, when the root
            // projection itself matched, it needs no view, so its child becomes the new root.
            if (substitute != null) {
                algebra.setRoot(substitute);
            }

            final boolean changedViews = !allAlgebraViews.isEmpty();

            if (changedViews) {
                final ArrayList/*<Algebra>*/existingAllAlgebraViews = algebra.getAllAlgebraViews();

                if (existingAllAlgebraViews != null) {
                    // The new views come first, followed by the existing ones.
                    algebra.resetAllAlgebraViews();

                    allAlgebraViews.addAll(existingAllAlgebraViews);

                    this.algebra.setAllAlgebraViews(allAlgebraViews);
                } else {
                    this.algebra.setAllAlgebraViews(allAlgebraViews);
                }
            }

            return changedViews;
        }

        // XDeclare
        public void visit(final XDeclare op) throws XQueryException {
            // Only records that a declare was seen; no super.visit call is made, so the walk does
            // not descend below the declare from here.
            isXDeclare = true;
        }

        // XProject
        public void visit(final XProject op) throws XQueryException {
            final SourceInfo sourceInfo = op.getSourceInfo();

            // A projection without sourceInfo is passed through to its children, while one whose
            // sourceInfo is present but not listed is left as is and its children are not visited
            // by this method.
            if (sourceInfo == null) {
                super.visit(op);
            } else {
                // ArrayList.contains compares with equals, so a listed SourceInfo equal to this
                // one also matches.
                if (allSourceInfoToRemove.contains(sourceInfo)) {
                    // reset the sourceInfo of the whole projection
                    AlgebraResetSourceInfo.resetSourceInfo(op);

                    // when no view is needed, the projection is replaced by its child
                    if (isViewNeeded(op)) {
                        final Set/*<String>*/newVariables = getAllVariablesToRetain(op);
                        final XProject newProjectOp;

                        // newVariables holds only variables of op, so equal sizes mean every
                        // variable is still used and op is kept. Example: variables {a, b, c} with
                        // counters a=2, b=0 and no counter for c leave {a}, so a new projection of
                        // a over op's child replaces op.
                        if (newVariables.size() == op.getVariables().size()) {
                            newProjectOp = op;
                        } else {
                            newProjectOp = createXProjectVarQfyCal(op.getChild(), newVariables);
                        }

                        // Replacing the projection narrows the variables visible above it, so
                        // declared variables are flagged for recalculation.
                        if (op != newProjectOp) {
                            substitute = newProjectOp;
                            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                        }

                        // The view is built from the projection that remains in the tree, whether
                        // that is op itself or its narrowed replacement.
                        final Algebra view = AlgebraUtil.getView(algebra, newProjectOp);
                        allAlgebraViews.add(view);
                    } else {
                        // A projection that needs no view is dropped, and its child takes its
                        // place through substitute.
                        substitute = op.getChild();
                    }
                }
            }
        }

        private boolean isViewNeeded(final XProject op) {
            assert (op != null);

            boolean viewNeeded = true;

            // The root projection never gets a view. After an XDeclare, the cast below requires
            // that the root is an XReturn whose child is a join operator, and a projection that is
            // that join's right child is also exempt.
            if (root == op) {
                viewNeeded = false;
            } else if (isXDeclare && ((XJoinOperator) ((XReturn) root).getChild()).getRightChild() == op) {
                viewNeeded = false;
            }

            return viewNeeded;
        }

        /**
         * Builds a fresh set and leaves op's own variable set untouched, so the caller can compare
         * sizes and may later add to it.
         */
        private Set/*<String>*/getAllVariablesToRetain(final XProject op) {
            assert (op != null);

            final Map/*<String, Counter>*/variableToCounterMapping = algebra.getVariableToCounterMapping();
            final Set/*<String>*/newVariables = new HashSet/*<String>*/();

            final Iterator/*<String>*/it = op.getVariables().iterator();

            while (it.hasNext()) {
                final String variable = (String) it.next();

                final Counter counter = (Counter) variableToCounterMapping.get(variable);

                // Only variables with a known counter of at least one are retained.
                if (counter != null) {
                    if (counter.counter >= 1) {
                        newVariables.add(variable);
                    }
                }
            }

            return newVariables;
        }

        private XProject createXProjectVarQfyCal(final XOperator child, final Set/*<String>*/variables) throws XQueryException {
            assert (child != null);
            assert (variables != null);

            final XProject newXProject;

            if (variables.size() > 0) {
                newXProject = AlgebraUtil.createXProjectVarQfyCal(variables, child, algebra);
            } else {
                // No variable is left: join the child with a dummy let and
                // project that let's variable instead.
                final XLet dummyXLet = AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(algebraPrepareContext.getAlgebraVarNameGenerator(),
                        algebra);
                final XJoin dummyXJoin = AlgebraUtil.createXJoinVarQfyCal(child, dummyXLet, algebra);

                // The variables set was empty here, so after this addition the new projection
                // carries exactly the one dummy variable.
                variables.add(dummyXLet.getTargetVariable());

                newXProject = AlgebraUtil.createXProjectVarQfyCal(variables, dummyXJoin, algebra);
            }

            return newXProject;
        }
    }
}
