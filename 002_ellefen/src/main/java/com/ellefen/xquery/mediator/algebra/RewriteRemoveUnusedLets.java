package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Removes unused lets
 * 
 *
 */
public class RewriteRemoveUnusedLets extends RewriteRule {

	/**
	 * Values accepted as the type argument of rewrite().
	 */
	public static final int COMPUTE = 1;
	public static final int MARKED = 2;

	/**
	 * With {@link #COMPUTE} removes all {@link XLet} operators whose
	 * targetVariable is not used, with {@link #MARKED} removes all
	 * {@link XLet} operators that are marked <code>toRemove</code>.
	 * 
	 * @param algebra
	 * @param type
	 *          {@link #COMPUTE} or {@link #MARKED}
	 * @throws XQueryException
	 * @throws AssertionError
	 */
	public void rewrite(Algebra algebra, int type) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		assert ((type == COMPUTE) || (type == MARKED));

		switch (type) {
		case COMPUTE:
			removeUnusedLets(algebra);
			break;
		case MARKED:
			removeAllXLetToRemove(algebra);
			break;
		default:
			assert false;
		}
	}

	private void removeUnusedLets(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getAlgebraPrepareContext() != null;
		AlgebraPrepareContext context = algebra.getAlgebraPrepareContext();

		RewriteRemoveUnusedLetsVisitor 
		unusedLetsVisitor = new RewriteRemoveUnusedLetsVisitor();
		// The pull pass runs only after a change, and it reuses the variables collected by the
		// first pass to spot select and sort operators over removed lets.
		if (unusedLetsVisitor.rewrite(algebra,
				context.getAlgebraVarNameGenerator())) {
			RewritePullXSelectXSortVisitor pullXSelectSortVisitor = new RewritePullXSelectXSortVisitor();
			pullXSelectSortVisitor.rewrite(algebra, context
					.getAlgebraVarNameGenerator(),
					unusedLetsVisitor.usedVariables);
			isChanged = true;
			// Quantifiers need recalculating only when a void let was seen.
			isCalculateQuantifiersNeeded = unusedLetsVisitor.hasVoid;
			isUpdateStatisticsNeeded = true;
		}
	}

	private void removeAllXLetToRemove(Algebra algebra) throws XQueryException {
		AlgebraPrepareContext context = algebra.getAlgebraPrepareContext();

		RewriteRemoveAllXLetToRemoveVisitor 
		unusedLetsToRemoveVisitor = new RewriteRemoveAllXLetToRemoveVisitor();
		isChanged = unusedLetsToRemoveVisitor.rewrite(algebra, context
				.getAlgebraVarNameGenerator());
		isCalculateQuantifiersNeeded = unusedLetsToRemoveVisitor.hasVoid;
		// Statistics need updating only when a let was actually removed.
		isUpdateStatisticsNeeded = isChanged;
	}

	/**
	 * does the real work by visiting all the {@link XLet} operators to remove
	 * all the unused lets
	 * 
	 * 
	 */
	private static class RewriteRemoveUnusedLetsVisitor extends
			AlgebraPostOrderSubstituteRemoveVisitor {
		/**
		 * used variables by the overall algebra return tree that should never be
		 * removed
		 */
		private Set usedVariables = new HashSet();

		/**
		 * The root of the algebra.
		 */
		private XOperator root;

		/**
		 * Used in case the {@link XReturn} operator contains a {@link XLet}
		 * operator that need to be removed. We than remove the operator and have
		 * no return operator at the root. To put a return operator back this field
		 * will be filled with the targetVariable of a new return that will need to
		 * be set at the root.
		 */
		private String targetVariableToSet = null;

		/**
		 * Variable set to true if something is changed during the rewrite.
		 */
		private boolean isChanged = false;

		/**
		 * Are there void's in the tree.
		 */
		private boolean hasVoid = false;

		/**
		 * The set of all removed variables
		 */
		private Set allRemovedVariables;

		/**
		 * does the real work of removing all the unused lets in the current argument
		 * {@link Algebra}.
		 * 
		 * @param algebra
		 * @return true if the algebra was changed.
		 * @throws XQueryException
		 * @throws AssertionError
		 */
		private boolean rewrite(Algebra algebra, 
				VarNameGenerator varNameGenerator)
				throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			this.root = algebra.getRoot();
			this.varNameGenerator = varNameGenerator;

			// Per-run state is reset here, but usedVariables keeps growing for the life of this
			// visitor.
			isChanged = false;
			calculateQuantifiers = true;
			allRemovedVariables = new HashSet();

			root.accept(this);

			// Set only when a join's right child was replaced. The root is cast to XReturn, which
			// the assert guards.
			if (targetVariableToSet != null) {
				assert root.getOperatorKind() == XOperator.XRETURN;

				algebra.setRoot(AlgebraUtil.createXReturnVarQfyCal(
						targetVariableToSet, ((XReturn) root).getChild(),
						this.algebra));
			}

			return isChanged;
		}

		/** {@inheritDoc} */
		public void visit(XDJoin xDJoin) throws XQueryException {
			if (xDJoin.getExpression() != null) {
				usedVariables
						.addAll(xDJoin.getExpressionVariables());
			}

			super.visit(xDJoin);
		}

		/** {@inheritDoc} */
		public void visit(XEvaluate xEvaluate) throws XQueryException {
			usedVariables.addAll(xEvaluate.getAllExternalVariables());
			super.visit(xEvaluate);
		}

		/** {@inheritDoc} */
		public void visit(XEvery xEvery) throws XQueryException {
			usedVariables.addAll(xEvery.getExpressionVariables());

			super.visit(xEvery);
		}

		/** {@inheritDoc} */
		public void visit(XFunction xFunction) throws XQueryException {
			usedVariables.addAll(xFunction.getAllExternalVariables());

			super.visit(xFunction);
		}

		/** {@inheritDoc} */
		public void visit(XIf xIf) throws XQueryException {
			usedVariables.addAll(xIf.getExpressionVariables());

			super.visit(xIf);
		}

		/** {@inheritDoc} */
		public void visit(XJoin xjoin) throws XQueryException {
			if (xjoin.getExpression() != null) {
				usedVariables
						.addAll((xjoin.getExpressionVariables()));
			}

			if (xjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				handleXJoinWithXDeclareChild(xjoin);
			} else {
				super.visit(xjoin);
			}
		}

		/**
		 * visits only the right child of an {@link XJoin} whose left child is an
		 * XDeclare. If the right child has to be removed, the join is replaced by
		 * an {@link XDJoin} of the left child and a new {@link XLet} over an
		 * {@link XUngroup} of the root's targetVariable.
		 * 
		 * @param xjoin
		 * @throws XQueryException
		 * @throws AssertionError
		 */
		private void handleXJoinWithXDeclareChild(
				XJoin xjoin) throws XQueryException {
			assert xjoin != null;
			assert xjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE;

			// Only the right child is visited, so lets under the left child are never examined
			// here. remove and substitute now describe the right child.
			xjoin.getRightChild().accept(this);
			if (substitute != null) {
				// A substitute and a removal of the same child never occur together.
				assert remove == false;
				xjoin.setRightChild(substitute);
				substitute = null;
			}

			if (recalculateVariablesFlags.isSet()) {
				xjoin.calculateVariables();
			}

			// A join cannot lose its right child outright. Instead it becomes a join of the left
			// child and a new let over an ungroup of the root's target variable, both with fresh
			// names. targetVariableToSet makes rewrite() rebuild the root return on that new
			// variable. remove is then cleared so the join itself survives.
			if (remove) {
				assert root.getOperatorKind() == XOperator.XRETURN;

				String argVariable = varNameGenerator.newVarName();
				XUngroup newXUngroup = AlgebraUtil
						.createXUngroupVarQfyCal(
								((XReturn) root).getTargetVariable(),
								argVariable, algebra);

				targetVariableToSet = varNameGenerator.newVarName();

				XLet newXLet = AlgebraUtil.createXLetVarQfyCal(
						argVariable, targetVariableToSet, newXUngroup, algebra);

				if (xjoin.getExpression() != null) {
					substitute = AlgebraUtil.createXDJoinVarQfyCal(
							xjoin.getExpression(), xjoin.getLeftChild(), newXLet, algebra);
				} else {
					substitute = AlgebraUtil.createXDJoinVarQfyCal(
							xjoin.getLeftChild(), newXLet, algebra);
				}
				recalculateVariablesFlags.setRecalculateAllVariables();

				remove = false;
			}
		}

		/** {@inheritDoc} */
		public void visit(XLet xlet) throws XQueryException {
			if (!hasVoid) {
				hasVoid = xlet.isVoid();
			}
			// usedVariables is filled by ancestors before their super call, so this check sees
			// every use from above. An unused let is not descended into, and its whole subtree
			// goes with it.
			if (!usedVariables.contains(xlet.getTargetVariable())) {
				remove = true;
				isChanged = true;

				// Each removed target variable must be new. A second let with the same target
				// variable would trip the assert.
				boolean added = allRemovedVariables.add(xlet.getTargetVariable());
				assert added;
			} else {
				super.visit(xlet);
			}
		}

		/** {@inheritDoc} */
		public void visit(XProject xproject) throws XQueryException {
			// For algebra type 3 the root is cast to XProject, so the root must be one.
			if ((algebra.getType() == Algebra.TYPE_VIEW)
					&& AlgebraUtil.isLink((XProject) root, xproject)) {
				// add all variables that are link to the usedVariable set, because we
				// don't allow the removal of a link variable.
				usedVariables.addAll(xproject.getVariables());
			}

			// Children first, so allRemovedVariables already holds the lets removed below before
			// the projection is trimmed.
			super.visit(xproject);

			int nrOfCommonElements = SetUtility.getNrOfCommonElements(xproject.getVariables(), allRemovedVariables);
			if (nrOfCommonElements > 0) {
				/*
				 * Number of elements that can be removed is > 0
				 */
				assert xproject.getSourceInfo() != null;

				assert (!((root.getOperatorKind() == XOperator.XPROJECT) 
						&& AlgebraUtil.isLink((XProject) root,
						xproject)));

				// The projection must keep at least one variable. Example: 3 variables with 1
				// removed leaves 2 for the new XProject.
				int nrOfNoneCommonElements = xproject.getVariables().size() - nrOfCommonElements;

				assert nrOfNoneCommonElements > 0;

				Set
				variables = AlgebraUtil
						.getVarSet(nrOfNoneCommonElements);
				Iterator
				variableIter = xproject.getVariables().iterator();

				while (variableIter.hasNext()) {
					String
					variable = (String) variableIter.next();
					if (!allRemovedVariables.contains(variable)) {
						variables.add(variable);
					}
				}

				assert variables.size() > 0;

				XProject
				newProject = AlgebraUtil.createXProjectVarQfyCal(
						variables, xproject.getChild(), algebra);
				newProject.setSourceInfo(xproject.getSourceInfo());
				substitute = newProject;
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
			}
		}

		/** {@inheritDoc} */
		public void visit(XRename xrename) throws XQueryException {
			// Children first. The rename is rebuilt without its positional variable only when
			// nothing recorded that variable as used.
			super.visit(xrename);

			if (xrename
					.hasPositionalVariable()) {
				if (!usedVariables.contains(xrename
						.getPositionalVariable())) {
					if (xrename.hasTypeDeclaration()) {
						substitute = AlgebraUtil
								.createXRenameVarQfyCal(
										xrename.getSourceVariable(),
										xrename.getTargetVariable(),
										xrename.getTypeDeclaration(),
										xrename.getChild(), algebra);
					} else {
						substitute = AlgebraUtil
								.createXRenameVarQfyCal(
										xrename.getSourceVariable(),
										xrename.getTargetVariable(),
										xrename.getChild(), algebra);
					}
					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
					isChanged = true;
				}
			}
		}

		/** {@inheritDoc} */
		public void visit(XReturn xreturn) throws XQueryException {
			usedVariables.add(xreturn.getTargetVariable());
			super.visit(xreturn);
		}

		/** {@inheritDoc} */
		public void visit(XSelect selectOperator) throws XQueryException {
			usedVariables.addAll(selectOperator.getExpressionVariables());
			super.visit(selectOperator);
		}

		/** {@inheritDoc} */
		public void visit(XSequence sequenceOperator) throws XQueryException {
			super.visit(sequenceOperator);
		}

		/** {@inheritDoc} */
		public void visit(XSome xSome) throws XQueryException {
			usedVariables.addAll(xSome.getExpressionVariables());

			super.visit(xSome);
		}

		/** {@inheritDoc} */
		public void visit(XSort xSortOperator) throws XQueryException {
			usedVariables.addAll(ExprGetAllVariableNames
					.getVariableNames(xSortOperator
							.getExpression()));
			super.visit(xSortOperator);
		}

		/** {@inheritDoc} */
		public void visit(XSource xsourceOperator) throws XQueryException {
			// No super call, so the inherited traversal below this operator does not run and no
			// let under it is examined. The same holds for XTag, XUngroup and XUpdate.
			usedVariables
					.addAll(xsourceOperator.getAllExternalVariables());
		}

		/** {@inheritDoc} */
		public void visit(XTag xtagOperator) throws XQueryException {
			usedVariables.addAll(xtagOperator.getAllExternalVariables());
		}

		/** {@inheritDoc} */
		public void visit(XUngroup xungroup) throws XQueryException {
			usedVariables.addAll(xungroup.getAllExternalVariables());
		}

		/** {@inheritDoc} */
		public void visit(XUpdate xupdateOperator) throws XQueryException {
			usedVariables.addAll(xupdateOperator
					.getAllExternalVariables());
		}

		/** {@inheritDoc} */
		public void visit(XWindow xwindowOperator) throws XQueryException {
			super.visit(xwindowOperator);
			// This local shadows the inherited remove flag, so the window itself is never removed
			// here. Only its unused bound variables are cleared, and then its variables are
			// recalculated.
			boolean remove = false;

			if (xwindowOperator.hasStartItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getStartItem())) {
					xwindowOperator.setStartItem(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasStartItemPosition()) {
				if (!usedVariables.contains(xwindowOperator
						.getStartItemPosition())) {
					xwindowOperator.setStartItemPosition(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasStartNextItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getStartNextItem())) {
					xwindowOperator.setStartNextItem(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasStartPreviousItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getStartPreviousItem())) {
					xwindowOperator.setStartPreviousItem(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasEndItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getEndItem())) {
					xwindowOperator.setEndItem(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasEndItemPosition()) {
				if (!usedVariables.contains(xwindowOperator
						.getEndItemPosition())) {
					xwindowOperator.setEndItemPosition(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasEndNextItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getEndNextItem())) {
					xwindowOperator.setEndNextItem(null);
					remove = true;
				}
			}
			if (xwindowOperator.hasEndPreviousItem()) {
				if (!usedVariables.contains(xwindowOperator
						.getEndPreviousItem())) {
					xwindowOperator.setEndPreviousItem(null);
					remove = true;
				}
			}

			if (remove) {
				xwindowOperator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}
	}

	/**
	 * removes the {@link XSelect} and {@link XSort} operators whose child is an
	 * {@link XLet} with an unused targetVariable and puts them on top of the
	 * substitute of the enclosing join.
	 * 
	 * 
	 */
	private static class RewritePullXSelectXSortVisitor extends
			AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * list of all {@link XOperator}s that should be pulled on top of the
		 * substitute of the enclosing join.
		 */
		private ArrayList
		pullList = null;

		/**
		 * variable set to true if something is changed during the rewrite.
		 */
		private boolean isChanged = false;

		/**
		 * set of all the used variables
		 */
		private Set allUsedVariables;

		/**
		 * does the real work by calling the visitor on its tree
		 * 
		 * @param algebra
		 * @param varNameGenerator
		 * @return true if the algebra was changed.
		 * @throws XQueryException
		 */
		private boolean rewrite(Algebra algebra, 
				VarNameGenerator varNameGenerator, Set allUsedVariables)
				throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;
			assert allUsedVariables != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			this.allUsedVariables = allUsedVariables;

			pullList = new ArrayList();
			isChanged = false;
			calculateQuantifiers = true;

			algebra.getRoot().accept(this);

			// Every queued operator must have been reattached by an enclosing join. Otherwise it
			// would be lost from the tree.
			assert pullList.isEmpty();
			assert substitute == null;

			return isChanged;
		}

		/** {@inheritDoc} */
		public void visit(XDJoin xdJoinOperator) throws XQueryException {
			super.visit(xdJoinOperator);
			// Queued selects and sorts are reattached only above a join that is kept and has a
			// substitute. If that substitute matches the kind checked by the first branch, they
			// are stacked over a dummy let/evaluate that is joined to it. Otherwise they are
			// stacked directly on it.
			if (!pullList.isEmpty() && !remove && substitute != null) {
				if (substitute.getOperatorKind() == XOperator.XDECLARE) {
					XOperator group = addOperatorsPullList(AlgebraUtil
							.createDummyXLetXEvaluateVarCal(varNameGenerator));
					substitute = AlgebraUtil
							.createXDJoinVarQfyCal(substitute, group,
									algebra);
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				} else {
					substitute = addOperatorsPullList(substitute);
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				}
			}
		}

		/** {@inheritDoc} */
		public void visit(XJoin xjoinOperator) throws XQueryException {
			super.visit(xjoinOperator);
			if (!pullList.isEmpty() && !remove && substitute != null) {
				if (substitute.getOperatorKind() == XOperator.XDECLARE) {
					XOperator
					group = addOperatorsPullList(AlgebraUtil
							.createDummyXLetXEvaluateVarCal(varNameGenerator));
					substitute = AlgebraUtil.createXJoinVarQfyCal(
							substitute, group, algebra);
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				} else {
					substitute = addOperatorsPullList(substitute);
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				}
			}
		}

		/** {@inheritDoc} */
		public void visit(XSelect selectOperator) throws XQueryException {
			super.visit(selectOperator);
			// The child is cast to XLet only after its kind has been checked.
			if (selectOperator.getChild().getOperatorKind() == XOperator.XLET) {
				String
				variableName = ((XLet)selectOperator.getChild()).getTargetVariable();
				if (!allUsedVariables.contains(variableName)) {
					remove = true;
					isChanged = true;
					pullList.add(selectOperator);
				}
			}
		}

		/** {@inheritDoc} */
		public void visit(XSort xSortOperator) throws XQueryException {
			super.visit(xSortOperator);
			if (xSortOperator.getChild().getOperatorKind() == XOperator.XLET) {
				String
				variableName = ((XLet)xSortOperator.getChild()).getTargetVariable();
				if (!allUsedVariables.contains(variableName)) {
					remove = true;
					isChanged = true;
					pullList.add(xSortOperator);
				}
			}
		}

		/**
		 * adds all the operator in the pullList to the argument {@link XOperator}.
		 * 
		 * @param operator
		 * @return the last {@link XOperator} added to the argument {@link XOperator}
		 * @throws XQueryException
		 * @throws AssertionError
		 */
		private XOperator
		addOperatorsPullList(XOperator operator) throws XQueryException {

			assert operator != null;
			assert !pullList.isEmpty();

			// Chains the queue in order: the first entry sits directly on operator and the last
			// ends up on top. Example: [s1, s2] over j gives s2(s1(j)), and s2 is returned. Each
			// link's variables and quantifiers are recomputed as it is attached.
			Iterator
			pullIter = pullList.iterator();
			XUnaryOperator
			pullOperator = (XUnaryOperator) pullIter.next();

			assert (pullOperator.getOperatorKind() == XOperator.XSELECT)
					|| (pullOperator.getOperatorKind() == XOperator.XSORT);

			pullOperator.setChild(operator);
			pullOperator.calculateVariables();
			pullOperator.calculateQuantifiers(algebra);

			while (pullIter.hasNext()) {
				operator = pullOperator;
				pullOperator = (XUnaryOperator) pullIter.next();

				assert (pullOperator.getOperatorKind() == XOperator.XSELECT)
						|| (pullOperator.getOperatorKind() == XOperator.XSORT);

				pullOperator.setChild(operator);
				pullOperator.calculateVariables();
				pullOperator.calculateQuantifiers(algebra);
			}

			// Clearing the list lets the next join start with an empty queue and keeps the final
			// assert in rewrite() true.
			pullList.clear();

			return pullOperator;
		}
	}

	/**
	 * 
	 * does the real work by visiting all the {@link XLet} operators to remove
	 * all the unused lets that are marked <code>toRemove</code>
	 * 
	 * 
	 */
	private static class RewriteRemoveAllXLetToRemoveVisitor extends
			AlgebraPreOrderSubstituteRemoveVisitor {

		private boolean isChanged;

		private boolean hasVoid = false;

		/**
		 * does the rewrite and calls the visitor on its root
		 * 
		 * @param algebra
		 *          input
		 * @return if rewrite succeeded
		 * @throws XQueryException
		 * @throws AssertionError
		 */
		private boolean rewrite(Algebra algebra, 
				VarNameGenerator varNameGenerator)
				throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;

			isChanged = false;
			// Set before traversal so the inherited visitor stops at labeled subtrees.
			stopAtLabeledSubtree = true;

			algebra.getRoot().accept(this);

			return isChanged;
		}

		/** {@inheritDoc} */
		public void visit(XLet xlet) throws XQueryException {
			// hasVoid only ever goes from false to true and stays set for the rest of the pass.
			if (!hasVoid) {
				hasVoid = xlet.isVoid();
			}

			// Children are visited before the mark is checked, so marked lets nested inside a
			// marked let are still processed.
			super.visit(xlet);

			if (xlet.isToRemove()) {
				remove = true;
				isChanged = true;
			}
		}
	}
}
