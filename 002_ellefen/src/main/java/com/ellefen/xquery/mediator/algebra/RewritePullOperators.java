package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class RewritePullOperators extends RewriteRule {

	public static final int PULL_XLET = 1;

	public static final int PULL_SELECTS = 2;

	public static final int PULL_XDJOIN = 3;

	public static final int PULL_XDJOIN_SINGLESOURCE = 4;

	public static final int PULL_SELECTS_FOR_STREAM = 5;

	/**
	 * Runs one pull variant on the algebra root. The change and quantifier flags are reset first
	 * so they describe only this call. The root is always stored back; when nothing was rewritten
	 * that is the same operator.
	 */
	public void rewrite(Algebra algebra, int method) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;

		assert method == PULL_XLET || method == PULL_SELECTS
				|| method == PULL_XDJOIN || method == PULL_XDJOIN_SINGLESOURCE
				|| method == PULL_SELECTS_FOR_STREAM;

        XOperator operator = algebra.getRoot();
		isChanged = false;
		isCalculateQuantifiersNeeded = false;

		switch (method) {
		case PULL_XLET:
			operator = pullXLet(algebra);
			break;
		// Skipped when there are no selects, leaving the root and isChanged untouched.
		case PULL_SELECTS:
			if (algebra.getNrOfSelects() > 0) {
				Set allLoopInvariantVariables = AlgebraGetAllLoopInvariant
						.getAllLoopInvariant(algebra, false);
				operator = pullSelects(operator, allLoopInvariantVariables,
						false);
			}
			break;
		case PULL_XDJOIN:
			pullXDJoin(algebra);
			break;
		case PULL_XDJOIN_SINGLESOURCE:
			pullXDJoinSingleSource(algebra);
			break;
		// The streaming variant also needs at least one stream source.
		case PULL_SELECTS_FOR_STREAM:
			if (algebra.getNrOfSelects() > 0
					&& algebra.getNrOfStreamSources() > 0) {
				Set allLoopInvariantVariables = AlgebraGetAllLoopInvariant
						.getAllLoopInvariant(algebra, true);
				operator = pullSelects(operator, allLoopInvariantVariables,
						true);
			}
			break;
		default:
			assert false;
			break;
		}

		//
		// Store the new operator
		//
        algebra.setRoot(operator);
	}

	// --------------- Private Methods ------------------

	private XOperator pullXLet(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;

		AlgebraPrepareContext apc = algebra.getAlgebraPrepareContext();

		boolean conditionalPathEvaluation = ((PrepareContextImpl) apc)
				.getConditionalPathEvaluation();

		RewritePullXLetVisitor rpxv = new RewritePullXLetVisitor(apc);
		XOperator newOperator = rpxv.rewrite(algebra,
				conditionalPathEvaluation);

		isChanged = true;
		isCalculateQuantifiersNeeded = true;
		isUpdateStatisticsNeeded = true;

		return newOperator;
	}

	/**
	 * Always reports a change, even when no select moved.
	 */
	private XOperator pullSelects(XOperator operator, Set allLoopInvariants,
			boolean isStream) throws XQueryException {
		assert operator != null;
		assert allLoopInvariants != null;

		//
		// Pull up all selects
		//
		RewritePullXSelectVisitor rpxsv = new RewritePullXSelectVisitor();
		XOperator newOperator = rpxsv.rewrite(operator, allLoopInvariants,
				isStream);
		//
		// Indicate changes performed
		//
		isChanged = true;
		isCalculateQuantifiersNeeded = true;

		return newOperator;
	}

	private void pullXDJoin(Algebra algebra) throws XQueryException {
		assert algebra != null;

		//
		// Create a pre-order visitor for this rewrite rule
		//
		RewritePullXDJoinVisitor rdpxdjv = new RewritePullXDJoinVisitor();

		//
		// Rewrite XDJoin operators. Do this as long as we have replaced some
		// XDJoins for a correlated expression.
		//
		boolean hasChanged;
		// Repeats until a pass replaces nothing, because one replacement can expose another nested
		// XDJoin. The last pass always returns false, so isChanged is only ever set to true here;
		// otherwise that final pass would erase earlier changes.
		do {
			hasChanged = rdpxdjv.rewrite(algebra);
			if (hasChanged) {
				isChanged = hasChanged;
			}
		} while (hasChanged);

		//
		// No need to determine the quantifiers when this rule is applied
		//
		isCalculateQuantifiersNeeded = false;
	}

	/**
	 * A single pass, unlike pullXDJoin.
	 */
	private void pullXDJoinSingleSource(Algebra algebra) throws XQueryException {
		assert algebra != null;

		RewritePullXDJoinSingleSourceVisitor rdpxdjssv = new RewritePullXDJoinSingleSourceVisitor();

		//
		// Rewrite XDJoin operators
		//
		isChanged = rdpxdjssv.rewrite(algebra);

		//
		// No need to determine the quantifiers when this rule is applied
		//
		isCalculateQuantifiersNeeded = false;
	}

	// ----------------------------------------------------------------------
	// Inner Classes
	// ----------------------------------------------------------------------

	private static class AlgebraGetAllXRenameVisitor extends
			AlgebraPreOrderVisitor {

		private ArrayList allXRename;

		private ArrayList getAllXRename(XOperator operator)
				throws XQueryException {
			assert operator != null;

			allXRename = new ArrayList();
			operator.accept(this);
			return allXRename;
		}

		//
		// Do not descend into XLet operators
		//
		public void visit(XLet xlet) throws XQueryException {
		}

		public void visit(XRename xrename) throws XQueryException {
			allXRename.add(xrename);
		}
	}

	private static class RewritePullXLetVisitor extends
			AlgebraPreOrderSubstituteRemoveVisitor {

		public RewritePullXLetVisitor(AlgebraPrepareContext apc) {
			assert apc != null;
			algebraPrepareContext = apc;
			varNameGenerator = apc.getAlgebraVarNameGenerator();
		}

		private XOperator rewrite(Algebra algebra,
				boolean conditionalPathEvaluation) throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert pullList.isEmpty();

			//
			// Determine the source Id for each relevant variable
			//
			Map internalVariableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping
					.getVariableToSourceIdMapping(algebra.getRoot(),
							algebraPrepareContext);

			//
			// Pull the XLets starting at the root of the tree
			//
			XOperator newOperator = pull(algebra, algebra.getRoot(), null,
					new HashSet(), 0, internalVariableToSourceIdMapping,
					conditionalPathEvaluation);

			//
			// Safety checks
			//
			assert pullList.isEmpty();
			assert joinLevel == 0;

			//
			// Return the new operator
			//
			return newOperator;
		}

		private XOperator pull(Algebra algebra, XOperator tree,
				XOperator parent, Set declaredVariables, int joinLevel,
				Map variableToSourceIdMapping, boolean conditionalPathEvaluation)
				throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert tree != null;
			assert declaredVariables != null;
			assert joinLevel >= 0;
			assert variableToSourceIdMapping != null;
			assert !variableToSourceIdMapping.isEmpty();

			assert this.algebra == null;
			assert this.root == null;
			assert this.tree == null;
			assert this.parent == null;
			assert recalculateVariablesFlags.isEmpty();
			assert substitute == null;
			assert pullList.isEmpty();
			assert variables == null;
			assert this.joinLevel == 0;

			//
			// Initialize member variables
			//
			this.algebra = algebra;
			this.root = this.algebra.getRoot();
			this.tree = tree;
			this.parent = parent;
			this.variables = declaredVariables;
			this.joinLevel = joinLevel;
			this.isChildOfXIf = (parent != null && parent.getOperatorKind() == XOperator.XIF);
			this.isReturnChildOfXTransform = (parent != null
					&& parent.getOperatorKind() == XOperator.XTRANSFORM && ((XTransform) parent)
					.getReturnChild() == tree);
			this.isConditionChildOfXWindow = (parent != null && parent
					.getOperatorKind() == XOperator.XWINDOW);
			this.variableToSourceIdMapping = variableToSourceIdMapping;
			this.conditionalPathEvaluation = conditionalPathEvaluation;
			this.allXLetNotToPull = new ArrayList();
			this.variableToCounterMapping = algebra
					.getVariableToCounterMapping();

			//
			// Pull up all XLet operators
			//
			tree.accept(this);

			//
			// Which operator is left?
			//
			XOperator newOperator;

			if (substitute != null) {
				assert !remove;
				//
				// Does the root need to be removed or substituted?
				//
				newOperator = substitute;
			} else if (remove) {
				newOperator = addAllXLets();
			} else {
				newOperator = tree;
			}

			return newOperator;
		}

		private XOperator pullAddAllLoopInvariants(Algebra algebra,
				XOperator tree, XOperator parent, VarNameGenerator varNameGenerator,
				Set declaredVariables, int joinLevel, Map variableToSourceIdMapping,
				boolean conditionalPathEvaluation) throws XQueryException {

			assert algebra != null;
			assert algebra.getRoot() != null;
			assert tree != null;
			assert varNameGenerator != null;
			assert declaredVariables != null;
			assert joinLevel >= 0;
			assert variableToSourceIdMapping != null;
			assert !variableToSourceIdMapping.isEmpty();

			XOperator newTree = pull(algebra, tree, parent,
											 declaredVariables, joinLevel, variableToSourceIdMapping, conditionalPathEvaluation);

			//
			// Substitute tree with xrename operator(s), but only if we have not
			// pulled the
			// entire subtree
			//
			if (!pullList.isEmpty() && !isChildOfXIf) {
				newTree = addAllXLets(newTree);
			}

			return newTree;
		}

		//
		// Handle XDeclare operators
		// variables.add new variables to variables
		public void visit(XDeclare xdeclare) throws XQueryException {
			variables.addAll(xdeclare.getAllDeclaredVariables());
			super.visit(xdeclare);
		}

		public void visit(XDJoin xdjoin) throws XQueryException {
			assert xdjoin.getExpression() == null;

			if (xdjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				//
				// Increase join level
				//
				joinLevel++;

				//
				// Pull up all XLet operators
				//
				xdjoin.getLeftChild().accept(this);

				//
				// Pull up the loop invariants of the right child
				//
				RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(algebraPrepareContext);
				XOperator newRightChild = rpxlv.pullAddAllLoopInvariants(algebra,
												xdjoin.getRightChild(), xdjoin, varNameGenerator,
												variables, joinLevel, variableToSourceIdMapping, conditionalPathEvaluation);
				xdjoin.setRightChild(newRightChild);
				xdjoin.calculateVariables();

				//
				// Decrease join level
				//
				joinLevel--;
			} else {

				//
				// Increase join level
				//
				joinLevel++;

				//
				// Does the right operator of this XDJoin needs to be protected?
				//
				if (isXRenameXLetWithLeaf(xdjoin)) {
					XLet child = (XLet) xdjoin.getRightChild();
					boolean added = allXLetNotToPull.add(child);
					assert added;
				}

				//
				// Visit the children
				//
				super.visit(xdjoin);

				//
				// Decrease join level
				//
				joinLevel--;

				if (!pullList.isEmpty()) {
					if (substitute != null) {
						// A substitute of kind 1 or 5 is split into its two children so the XLets
						// can be placed between them.
						if (substitute.getOperatorKind() == XOperator.XDJOIN
								|| substitute.getOperatorKind() == XOperator.XJOIN) {
							substitute = addXLets(
									((XJoinOperator) substitute).getLeftChild(),
									((XJoinOperator) substitute).getRightChild());
							recalculateVariablesFlags
									.setRecalculateAllVariables();
						} else {
							substitute = addXLets(substitute);
							recalculateVariablesFlags
									.setRecalculateAllVariables();
						}
					} else if (!remove) {
						substitute = addXLets(xdjoin.getLeftChild(), xdjoin
								.getRightChild());
						recalculateVariablesFlags.setRecalculateAllVariables();
					}
				}
			}

		}

		/**
		 * Post-order, so XLets deeper in the tree enter pullList before their ancestors. The root
		 * XLet of the tree, scope-sensitive XLets and copy XLets are never pulled.
		 */
		public void visit(XLet xlet) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xlet);

			//
			// Handle XLet
			//
			if (tree != xlet && !xlet.isScopeSensitive() && !xlet.isCopy()) {
				// Mark loop invariant. First check if we have zero external
				// dependencies. Add
				// the target variable to variables even when the XLet itself is
				// not
				// loop invariant, to ensure that possible subsequent XLet
				// operator are
				// rewritten correctly (removal of these XLet operators).
				if (xlet.getAllExternalVariables().isEmpty()) {
					xlet.setLoopInvariant(true);

					variables.add(xlet.getTargetVariable());
				} else if (variables.containsAll(xlet.getAllExternalVariables())) {
					xlet.setLoopInvariant(true);
					variables.add(xlet.getTargetVariable());
				}

				// Is this a join subtree containing both left as well right
				// XLet's we are seeking?

				if (joinLevel > 0 && !allXLetNotToPull.contains(xlet)) {
					remove = true;
					recalculateVariablesFlags.setRecalculateAllVariables();
					pullList.add(xlet);
				}
			}
		}

		public void visit(XIf xif) throws XQueryException {
			assert substitute == null;
			assert recalculateVariablesFlags.isEmpty();

			//
			// Pull up all XLet operators if the 'Then' child is an XReturn
			//
			if (xif.getThenChild().getOperatorKind() == XOperator.XRETURN) {
				handleChildXIf(xif, true);
			}

			//
			// Pull up all XLet operators if the 'Else' child is an XReturn
			//
			if (xif.getElseChild().getOperatorKind() == XOperator.XRETURN) {
				handleChildXIf(xif, false);
			}
		}

		public void visit(XJoin xjoin) throws XQueryException {
			assert xjoin.getExpression() == null;

			if (xjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				//
				// Increase join level
				//
				joinLevel++;

				//
				// Pull up all XLet operators
				//
				xjoin.getLeftChild().accept(this);

				//
				// Pull up the loop invariants of the right child
				//
				RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(
						algebraPrepareContext);
				XOperator newRightChild = rpxlv.pullAddAllLoopInvariants(
						algebra, xjoin.getRightChild(), xjoin,
						varNameGenerator, variables, joinLevel,
						variableToSourceIdMapping, conditionalPathEvaluation);
				xjoin.setRightChild(newRightChild);
				xjoin.calculateVariables();

				//
				// Decrease join level
				//
				joinLevel--;
			} else {
				//
				// Increase join level
				//
				joinLevel++;

				//
				// Visit the children
				//
				super.visit(xjoin);

				//
				// Decrease join level
				//
				joinLevel--;
			}
		}

		public void visit(XReturn xreturn) throws XQueryException {
			//
			// Does the child of this XReturn needs to be protected?
			//
			XOperator child = xreturn.getChild();
			if (isXLetXUngroupWithTargetVariable(child, xreturn
					.getTargetVariable())) {
				allXLetNotToPull.add(child);
			}

			//
			// Visit the child
			//
			super.visit(xreturn);

			if (tree == xreturn && !pullList.isEmpty()) {

				if (isChildOfXIf) {
					//
					// Extract all XLet's that may be pulled past this XIf
					//
					ArrayList xletNotToPull = getAllXLetXIf();

					//
					// Remove allowed XLetXEvaluate operators
					//
					boolean removed = pullList.removeAll(xletNotToPull);
					assert removed == true || xletNotToPull.isEmpty();

					//
					// Add all remaining XLets in one time to this tree
					//
					if (!pullList.isEmpty()) {
						XOperator newXOperator = addAllXLets(xreturn.getChild());
						xreturn.setChild(newXOperator);
					}

					//
					// Add all allowed XLetXEvaluate operators to the pull list
					//
					boolean added = pullList.addAll(xletNotToPull);
					assert added == true || xletNotToPull.isEmpty();
				} else if (isReturnChildOfXTransform) {
					//
					// Extract all XLet's that do not use the variables of this
					// XTransform, nor those of sibling XLet's that do
					//
					ArrayList xletXTransform = getAllXLetXTransform();

					//
					// Remove allowed XLetXEvaluate operators
					//
					boolean removed = pullList.removeAll(xletXTransform);
					assert removed == true || xletXTransform.isEmpty();

					//
					// Add all remaining XLets in one time to this tree
					//
					if (!pullList.isEmpty()) {
						XOperator newXOperator = addAllXLets(xreturn.getChild());
						xreturn.setChild(newXOperator);
					}

					//
					// Add all allowed XLetXEvaluate operators to the pull list
					//
					boolean added = pullList.addAll(xletXTransform);
					assert added == true || xletXTransform.isEmpty();
				} else if (isConditionChildOfXWindow) {
					//
					// Extract all XLet's that do not use the variables of this
					// XWindow, nor those of sibling XLet's that do
					//
					ArrayList xletXWindow = getAllXLetXWindow();

					//
					// Remove allowed XLetXEvaluate operators
					//
					boolean removed = pullList.removeAll(xletXWindow);
					assert removed == true || xletXWindow.isEmpty();

					//
					// Add all remaining XLets in one time to this tree
					//
					if (!pullList.isEmpty()) {
						XOperator newXOperator = addAllXLets(xreturn.getChild());
						xreturn.setChild(newXOperator);
					}

					//
					// Add all allowed XLetXEvaluate operators to the pull list
					//
					boolean added = pullList.addAll(xletXWindow);
					assert added == true || xletXWindow.isEmpty();
				} else {
					xreturn.setChild(addAllXLets(xreturn.getChild()));
				}

				xreturn.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		public void visit(XSequence xsequence) throws XQueryException {
			//
			// Skip sequences whose children all consist of
			// XReturn(XLet(, XEvaluate(ELit))).
			//
			if (isAllXLetXEvaluateWithLiteral(xsequence)) {
				return;
			}
			super.visit(xsequence);
		}

		public void visit(XWindow xwindow) throws XQueryException {
			//
			// Conditions of the form xreturn/xlet(fn:true()) are left alone.
			//
			assert xwindow.getStartConditionChild().getOperatorKind() == XOperator.XRETURN;
			if (!AlgebraUtil.isXLetXEvaluateWithFnTrue(((XReturn) xwindow
					.getStartConditionChild()).getChild())) {
				handleConditionChildXWindow(xwindow, true);
			}
			if (xwindow.hasEndConditionChild()) {
				if (!AlgebraUtil.isXLetXEvaluateWithFnTrue(((XReturn) xwindow
						.getEndConditionChild()).getChild())) {
					handleConditionChildXWindow(xwindow, false);
				}
			}
		}

		public void visit(XTransform xtransform) throws XQueryException {
			//
			// Handle modify child tree
			//
			handleModifyChildXTransform(xtransform);

			//
			// Handle variables child
			//
			xtransform.getVariablesChild().accept(this);
			assert !remove;
			if (substitute != null) {
				xtransform.setVariablesChild(substitute);
				substitute = null;
			}

			//
			// Handle return child
			//
			assert xtransform.getReturnChild().getOperatorKind() == XOperator.XUNGROUP
					|| xtransform.getReturnChild().getOperatorKind() == XOperator.XRETURN;

			if (xtransform.getReturnChild().getOperatorKind() == XOperator.XRETURN) {
				handleReturnChildXTransform(xtransform);
			}

			xtransform.calculateVariables();
		}

		private boolean handleModifyChildXTransform(XTransform xtransform)
				throws XQueryException {
			assert xtransform != null;
			assert xtransform.getModifyChild().getOperatorKind() == XOperator.XRETURN;

			boolean modifyChildModified = false;
			XReturn modifyChild = (XReturn) xtransform.getModifyChild();

			RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(
					algebraPrepareContext);
			XOperator newModifyChild = rpxlv.pull(algebra, modifyChild
					.getChild(), modifyChild, variables, joinLevel,
					variableToSourceIdMapping, conditionalPathEvaluation);
			modifyChild.setChild(newModifyChild);
			modifyChild.calculateVariables();

			if (!rpxlv.pullList.isEmpty()) {
				XOperator allXLets = AlgebraUtil
						.getJoinAllOperators(rpxlv.pullList);
				XOperator newVariablesChild = AlgebraUtil
						.createXJoinOperatorVarCal(xtransform
								.getVariablesChild(), allXLets);
				xtransform.setVariablesChild(newVariablesChild);
				modifyChildModified = true;
			}

			return modifyChildModified;
		}

		private void handleReturnChildXTransform(XTransform xtransform)
				throws XQueryException {
			assert xtransform != null;
			assert xtransform.getReturnChild().getOperatorKind() == XOperator.XRETURN;

			XReturn returnChild = (XReturn) xtransform.getReturnChild();

			RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(
					algebraPrepareContext);
			XOperator newReturnChild = rpxlv.pull(algebra, returnChild,
					xtransform, variables, joinLevel,
					variableToSourceIdMapping, conditionalPathEvaluation);
			xtransform.setReturnChild(newReturnChild);
			xtransform.calculateVariables();

			if (!rpxlv.pullList.isEmpty()) {
				pullList.addAll(rpxlv.pullList);
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		private void handleChildXIf(XIf xif, boolean thenBranch)
				throws XQueryException {
			assert xif != null;

			//
			// Get next tree
			//
			XOperator nextTree = thenBranch ? xif.getThenChild() : xif
					.getElseChild();

			//
			// Visit tree
			//
			RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(
					algebraPrepareContext);
			XOperator newTree = rpxlv.pullAddAllLoopInvariants(algebra,
					nextTree, xif, varNameGenerator, variables, joinLevel,
					variableToSourceIdMapping, conditionalPathEvaluation);

			//
			// Set tree
			//
			if (thenBranch) {
				xif.setThenChild(newTree);
			} else {
				xif.setElseChild(newTree);
			}

			//
			// Merge all pull lists, but only if we have found XLet operators to
			// pull.
			//
			ArrayList treePullList = rpxlv.pullList;
			if (!treePullList.isEmpty()) {
				pullList.addAll(treePullList);
				xif.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		private void handleConditionChildXWindow(XWindow xwindow,
				boolean isStartCondition) throws XQueryException {
			assert xwindow != null;
			assert isStartCondition || xwindow.hasEndConditionChild();
			assert isStartCondition == false || !AlgebraUtil.isXLetXEvaluateWithFnTrue(
					((XReturn) xwindow.getStartConditionChild()).getChild());

			//
			// Get next tree
			//
			XOperator newTree = isStartCondition ? xwindow
					.getStartConditionChild() : xwindow.getEndConditionChild();

			//
			// Visit tree
			//
			RewritePullXLetVisitor rpxlv = new RewritePullXLetVisitor(
					algebraPrepareContext);
			XOperator newTree2 = rpxlv.pull(algebra, newTree, xwindow,
					variables, joinLevel, variableToSourceIdMapping,
					conditionalPathEvaluation);

			if (isStartCondition) {
				xwindow.setStartConditionChild(newTree2);
			} else {
				xwindow.setEndConditionChild(newTree2);
			}

			xwindow.calculateVariables();

			//
			// Merge all pull lists, but only if we have found XLet operators to
			// pull.
			//
			ArrayList treePullList = rpxlv.pullList;
			if (!treePullList.isEmpty()) {
				pullList.addAll(treePullList);
			}
		}

		private XOperator addAllXLets() throws XQueryException {
			assert !pullList.isEmpty();

			// Get all XLet operators and connect them to each other
			XOperator allOperators = AlgebraUtil.getJoinAllOperators(pullList);

			// Clear the list
			pullList.clear();

			return allOperators;
		}

		private XOperator addAllXLets(XOperator treeOperator)
				throws XQueryException {
			assert treeOperator != null;
			assert !pullList.isEmpty();

			// Get all XLet operators and connect them to each other
			XOperator allOperators = addAllXLets();

			// Connect to this treeOperator
			XOperator newTreeOperator = isXLetXEvaluateWithDummyExpression(treeOperator) ? allOperators
					: AlgebraUtil.createXJoinOperatorVarCal(allOperators,
							treeOperator);

			return newTreeOperator;
		}

		private XOperator addXLets(XOperator parent) throws XQueryException {
			assert parent != null;
			assert !pullList.isEmpty();

			XOperator child = parent;
			for (Iterator iter = pullList.iterator(); iter.hasNext();) {
				XOperator xlet = (XOperator) iter.next();
				if (!SetUtility.intersectIsEmpty(
						parent.getAllDeclaredVariables(), xlet
								.getAllExternalVariables())) {
					XOperator newXDJoin = AlgebraUtil.createXDJoinVarCal(
							parent, xlet);
					parent = newXDJoin;
					child = newXDJoin;
					iter.remove();
				}
			}

			parent = child;

			return parent;
		}

		private XOperator addXLets(XOperator xleftChild, XOperator xrightChild)
				throws XQueryException {
			assert xleftChild != null;
			assert xrightChild != null;
			assert xleftChild != xrightChild;
			assert !pullList.isEmpty();

			XOperator xnewChild = null;

			//
			// Check if the right tree only depends on variables declared in the
			// left tree or in the current scope
			//
			Set leftDeclaredVariables = new HashSet();
			leftDeclaredVariables.addAll(xleftChild.getAllDeclaredVariables());
			leftDeclaredVariables.addAll(variables);

			if (xrightChild.getAllExternalVariables().isEmpty()
					|| leftDeclaredVariables.containsAll(xrightChild
							.getAllExternalVariables())) {
				XOperator xnew = addXLets(AlgebraUtil
						.createXJoinOperatorVarCal(xleftChild, xrightChild));

				xnewChild = xnew;
			} else {
				XOperator xleftDJoinNew = xleftChild;
				Set tmpVariables = new HashSet();
				tmpVariables
						.addAll(xrightChild.getAllDeclaredVariables());
				for (Iterator iter = pullList.iterator(); iter.hasNext();) {
					XLet xlet = (XLet) iter.next();
					if (xlet.isLoopInvariant()) {
						continue;
					}

					boolean isLeftEmpty = SetUtility.intersectIsEmpty(
							xleftDJoinNew.getAllDeclaredVariables(), xlet
									.getAllExternalVariables());
					boolean isRightEmpty = SetUtility.intersectIsEmpty(
							tmpVariables, xlet.getAllExternalVariables());
					if (!isLeftEmpty && isRightEmpty) {
						xleftDJoinNew = AlgebraUtil.createXDJoinVarCal(
								xleftDJoinNew, xlet);
						iter.remove();
					} else if (!isRightEmpty) {
						tmpVariables.addAll(xlet.getAllDeclaredVariables());
					}
				}

				XOperator xnew = AlgebraUtil.createXJoinOperatorVarCal(
						xleftDJoinNew, xrightChild);
				//
				// Add remaining operators
				//
				if (!pullList.isEmpty()) {
					xnew = addXLets(xnew);
				}

				xnewChild = xnew;
			}

			return xnewChild;
		}

		private ArrayList getAllXLetXTransform() {
			assert isReturnChildOfXTransform;
			assert parent != null;
			assert parent.getOperatorKind() == XOperator.XTRANSFORM;

			XTransform parentXTransform = (XTransform) parent;

			//
			// Add declared variables of XTransform operator
			//
			Set allVariables = new HashSet();
			allVariables.addAll(parentXTransform.getVariablesChild()
					.getAllDeclaredVariables());

			//
			// Add allowed XLetXEvaluate operators
			//
			ArrayList allAllowedXLetXTransformChild = new ArrayList();
			for (Iterator itr = pullList.iterator(); itr.hasNext();) {
				XLet xlet = (XLet) itr.next();

				//
				// Is XLet variable used
				//
				if (SetUtility.intersectIsEmpty(allVariables, xlet
						.getAllExternalVariables())) {
					allAllowedXLetXTransformChild.add(xlet);
				} else {
					allVariables.add(xlet.getTargetVariable());
				}
			}

			return allAllowedXLetXTransformChild;
		}

		private ArrayList getAllXLetXWindow() {
			assert isConditionChildOfXWindow;
			assert parent != null;
			assert parent.getOperatorKind() == XOperator.XWINDOW;

			XWindow parentXWindow = (XWindow) parent;

			//
			// Add declared variables of XWindow operator
			//
			Set allVariables = new HashSet();
			allVariables.addAll(parentXWindow.getAllDeclaredVariables());

			//
			// Add allowed XLetXEvaluate operators
			//
			ArrayList allAllowedXLetXWindowChild = new ArrayList();
			for (Iterator itr = pullList.iterator(); itr.hasNext();) {
				XLet xlet = (XLet) itr.next();

				//
				// Is XLet variable used
				//
				if (SetUtility.intersectIsEmpty(allVariables, xlet
						.getAllExternalVariables())) {
					allAllowedXLetXWindowChild.add(xlet);
				} else {
					allVariables.add(xlet.getTargetVariable());
				}
			}

			return allAllowedXLetXWindowChild;
		}

		private ArrayList getAllXLetXIf() {
			assert isChildOfXIf;
			assert pullList != null;
			assert !pullList.isEmpty();

			//
			// Check if all unused XLetXEvaluate operators can be pulled
			//
			ArrayList allAllowedXLetXIfChild = new ArrayList();
			for (Iterator itr = pullList.iterator(); itr.hasNext();) {
				XLet xlet = (XLet) itr.next();
				//
				// Is this the XEvaluate child contained in the XLet operator
				//
				if (isPullAllowed(xlet, allAllowedXLetXIfChild)) {
					//
					// Mark that this XLet variable is not used
					//
					boolean added = allAllowedXLetXIfChild.add(xlet);

					assert added;
				}
			}

			return allAllowedXLetXIfChild;
		}

		private boolean isPullAllowed(XLet xlet, ArrayList alreadyAddedXLets) {
			assert xlet != null;
			assert pullList != null;
			assert !pullList.isEmpty();

			boolean result = false;

			//
			// Check if this an unused XLetXEvaluate operator
			//
			if (AlgebraUtil.isXEvaluateWithPkNode(xlet.getChild())) {
				XEvaluate xevaluate = (XEvaluate) xlet.getChild();

				assert xevaluate.getExpressionVariables().size() == 1;

				String varName = (String) xevaluate.getExpressionVariables()
						.iterator().next();
				assert varName != null;

				if (!isPulled(varName)) {
					result = true;
				}
			} else if (AlgebraUtil.isXEvaluateWithFnData(xlet.getChild())) {
				FunctionCall fcCall = (FunctionCall) ((XEvaluate) xlet
						.getChild()).getExpression();
				assert fcCall.nrOfArguments() == 1;
				Expression expr = fcCall.getArguments().get(0);

				if (expr.getExpressionKind() == Expression.VAR_NAME) {
					String varName = ((VarName) expr).getName().getLocalPart();
					if (!isPulled(varName)
							|| (!alreadyAddedXLets.isEmpty() && isPulled(
									varName, alreadyAddedXLets))) {
						result = true;
					}
				} else if (expr.getExpressionKind() == Expression.PATH_EXPR) {
					String varName = ExprUtil.getVarName((PathExpr) expr)
							.getName().getLocalPart();
					if (((SourceId) this.variableToSourceIdMapping
							.get(varName)).isSql()
							|| !conditionalPathEvaluation) {
						if (!isPulled(varName)
								|| (!alreadyAddedXLets.isEmpty() && isPulled(
										varName, alreadyAddedXLets))) {
							result = true;
						}
					}
				}
			} else if (AlgebraUtil.isXEvaluateWithPathExpr(xlet.getChild())) {
				PathExpr pathExpr = (PathExpr) ((XEvaluate) xlet.getChild())
						.getExpression();
				String varName = ExprUtil.getVarName(pathExpr).getName()
						.getLocalPart();
				if (((SourceId) this.variableToSourceIdMapping.get(varName))
						.isSql()
						|| !conditionalPathEvaluation) {
					if (!isPulled(varName)
							|| (!alreadyAddedXLets.isEmpty() && isPulled(
									varName, alreadyAddedXLets))) {
						result = true;
					}
				}
			}

			return result;
		}

		private boolean isPulled(String varName) {
			assert varName != null;
			assert pullList != null;
			assert !pullList.isEmpty();

			return isPulled(varName, pullList);
		}

		private boolean isPulled(String varName, ArrayList localPullList) {
			assert varName != null;
			assert localPullList != null;
			assert !localPullList.isEmpty();

			boolean result = false;

			//
			// Search for varName in the pull list
			//
			for (Iterator itr = localPullList.iterator(); itr.hasNext()
					&& !result;) {
				XOperator xlet = (XOperator) itr.next();
				if (((XLet) xlet).getTargetVariable().compareTo(
						varName) == 0) {
					result = true;
				}
			}

			return result;
		}

		private boolean isXRenameXLetWithLeaf(XDJoin xdjoin)
				throws XQueryException {
			assert xdjoin != null;

			XOperator xdleftChild = xdjoin.getLeftChild();
			XOperator xdrightChild = xdjoin.getRightChild();

			//
			// The right child must be an XLet with a leaf; the left child must
			// be an XRename or contain an XRename declaring a variable used by
			// the right child.
			//
			if (AlgebraUtil.isXLetWithLeaf(xdrightChild)) {
				if (xdleftChild.getOperatorKind() == XOperator.XRENAME) {
					return true;
				}

				ArrayList allXRename;
				allXRename = getAllXRename(xdleftChild);
				for (Iterator itr = allXRename.iterator(); itr.hasNext();) {
					XRename xrename = (XRename) itr.next();
					if (!SetUtility.intersectIsEmpty(xrename
							.getAllDeclaredVariables(), xdrightChild
							.getAllExternalVariables())) {
						return true;
					}
				}
			}

			return false;
		}

		private boolean isXLetXUngroupWithTargetVariable(XOperator xoperator,
				String variable) {
			assert xoperator != null;
			assert variable != null;

			if (xoperator.getOperatorKind() == XOperator.XLET) {
				XLet xlet = (XLet) xoperator;

				XOperator child = xlet.getChild();
				String targetVariable = xlet.getTargetVariable();

				if (child.getOperatorKind() == XOperator.XUNGROUP
						&& targetVariable.equals(variable)) {
					return true;
				}
			}
			return false;
		}

		private boolean isXLetXEvaluateWithDummyExpression(
				XOperator treeOperator) {
			assert treeOperator != null;

			if (AlgebraUtil
					.isXLetXEvaluateWithDummyExpression(treeOperator)) {
				XLet xlet = (XLet) treeOperator;

				String var = xlet.getTargetVariable();

				if (!variableToCounterMapping.containsKey(var)) {
					return true;
				}
			}
			return false;
		}

		private ArrayList getAllXRename(XOperator operator)
				throws XQueryException {
			ArrayList allXRename = new AlgebraGetAllXRenameVisitor()
					.getAllXRename(operator);
			return allXRename;
		}

		private boolean isAllXLetXEvaluateWithLiteral(XSequence xsequence) {
			assert xsequence != null;

			boolean isAllXLetXEvaluateWithLiteral = true;

			if (!xsequence.getAllExternalVariables().isEmpty()) {
				isAllXLetXEvaluateWithLiteral = false;
			} else {
				for (Iterator iter = xsequence.iterator(); iter.hasNext()
						&& isAllXLetXEvaluateWithLiteral;) {
					XReturn xreturn = (XReturn) iter.next();
					XOperator xlet = xreturn.getChild();
					isAllXLetXEvaluateWithLiteral = AlgebraUtil
							.isXLetXEvaluateWithLiteral(xlet);
				}
			}

			return isAllXLetXEvaluateWithLiteral;
		}

		// --------------- Private Members ------------------

		private AlgebraPrepareContext algebraPrepareContext;

		private ArrayList pullList = new ArrayList();

		private XOperator tree;

		private XOperator parent;

		// variables declared in the tree as well as those passed in from the
		// enclosing scope
		private Set variables;

		private int joinLevel = 0;

		private boolean isChildOfXIf;

		private boolean isReturnChildOfXTransform;

		private boolean isConditionChildOfXWindow;

		private Map variableToSourceIdMapping;

		private boolean conditionalPathEvaluation;

		private ArrayList allXLetNotToPull;

		private XOperator root;

		private Map variableToCounterMapping;
	}

	private static class RewritePullXDJoinVisitor extends
			AlgebraPreOrderSubstituteVisitor {

		private boolean rewrite(Algebra algebra) throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;

			// A replacement at the root would leave substitute set, which the check after the walk
			// forbids.
			assert !(algebra.getRoot().getOperatorKind() == XOperator.XDJOIN);

			//
			// Initialize the member variables
			//
			this.algebra = algebra;
			isChanged = false;

			//
			// Stop at labeled subtrees
			//
			stopAtLabeledSubtree = true;

			//
			// Visit the tree to replace nested XDJoin operators
			//
			this.algebra.getRoot().accept(this);

			//
			// No substitute tree
			//
			assert substitute == null;

			return isChanged;
		}

		public void visit(XDJoin xdjoin) throws XQueryException {
			super.visit(xdjoin);
			replace(xdjoin);
		}

		private void replace(XDJoin xdjoin) throws XQueryException {
			assert xdjoin != null;

			if (xdjoin.getExpression() != null || xdjoin.getSourceInfo() != null) {
				return;
			}

			XOperator left = xdjoin.getLeftChild();
			XOperator right = xdjoin.getRightChild();

			//
			// Is left child sensitive and right child of type XDJoin(,
			// XOperator(Leaf))
			//
			if (left.getOperatorKind() != XOperator.XDECLARE
					&& right.getOperatorKind() == XOperator.XDJOIN
					&& right.getSourceInfo() == null) {
				boolean leftChildSensitive = true;
				XDJoin rightXDJoin = (XDJoin) right;

				//
				// Do the left child of both XDJoin operators intersect?
				//
				if (rightXDJoin.getExpression() == null
						&& !SetUtility.intersectIsEmpty(xdjoin.getLeftChild()
								.getAllDeclaredVariables(), rightXDJoin
								.getLeftChild().getAllExternalVariables())) {
					leftChildSensitive = true;
				} else {
					leftChildSensitive = false;
				}

				//
				// Is left child sensitive?
				//
				if (leftChildSensitive) {
					XOperator leftXDJoin = AlgebraUtil
							.createXDJoinVarQfyCal(xdjoin.getLeftChild(),
									rightXDJoin.getLeftChild(),algebra);

					XOperator rootNew = AlgebraUtil
							.createXJoinOperatorVarQfyCal(leftXDJoin,
									rightXDJoin.getRightChild(),algebra);

					//
					// Prepare for next rewrite
					//
					substitute = rootNew;
					isChanged = true;
				}
			}
		}

		// ---------- PRIVATE MEMBERS ----------

		private Algebra algebra;

		private boolean isChanged;
	}

	private static class RewritePullXDJoinSingleSourceVisitor extends
			AlgebraPreOrderSubstituteVisitor {

		private boolean rewrite(Algebra algebra) throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;

			assert !(algebra.getRoot().getOperatorKind() == XOperator.XDJOIN);

			//
			// Initialize the member variables
			//
			this.algebra = algebra;
			isChanged = false;

			//
			// Visit the tree to replace nested XDJoin operators
			//
			this.algebra.getRoot().accept(this);

			//
			// No substitute tree
			//
			assert substitute == null;

			return isChanged;
		}

		public void visit(XProject xproject) throws XQueryException {
			//
			// Only visit children when there is no source info
			//
			if (xproject.getSourceInfo() == null) {
				super.visit(xproject);
			}
		}

		public void visit(XDJoin xdjoin) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xdjoin);

			//
			// Replace the odd join
			//
			replace(xdjoin);
		}

		private void replace(XDJoin xdjoin) throws XQueryException {
			if (xdjoin.getExpression() != null) {
				return;
			}

			XOperator left = xdjoin.getLeftChild();
			XOperator right = xdjoin.getRightChild();

			//
			// Is right child of type XDJoin?
			//
			if (left.getOperatorKind() == XOperator.XPROJECT
					&& right.getOperatorKind() == XOperator.XDJOIN) {
				XDJoin rightXDJoin = (XDJoin) right;

				XOperator xleftMatchingChild = left;

				SourceInfo xleftSourceInfo = xleftMatchingChild
						.getSourceInfo();
				SourceId xleftSourceId = xleftSourceInfo.getSourceId();

				//
				// Is this an odd join?
				//
				if (rightXDJoin.getExpression() == null
						&& rightXDJoin.getLeftChild().getOperatorKind() == XOperator.XPROJECT
						&& !SetUtility.intersectIsEmpty(xdjoin.getLeftChild()
								.getAllDeclaredVariables(), rightXDJoin
								.getLeftChild().getAllExternalVariables())) {
					SourceInfo rightSourceInfo = rightXDJoin.getLeftChild()
							.getSourceInfo();
					SourceId commonSourceId = SourceId.getCommonSourceId(
							xleftSourceId, rightSourceInfo.getSourceId());

					if (commonSourceId != SourceId.SOURCEID_NONE) {
						//
						// Get left and right nested join operators
						//
						XOperator leftXDJoinNew = AlgebraUtil
								.createXDJoinVarQfyCal(xdjoin.getLeftChild(),
										rightXDJoin.getLeftChild(),algebra);

						XOperator rootNew = AlgebraUtil
								.createXJoinOperatorVarQfyCal(leftXDJoinNew,
										rightXDJoin.getRightChild(),algebra);

						//
						// Prepare for next rewrite
						//
						substitute = rootNew;
						isChanged = true;

						return;
					}
				}
			}
		}

		// ---------- PRIVATE MEMBERS ----------

		private Algebra algebra;

		private boolean isChanged;
	}

	private static class RewritePullXSelectVisitor extends
			AlgebraPreOrderSubstituteVisitor {

		private LinkedList pullList = new LinkedList();

		private Set allStreamedVariables;

		private boolean isStream;

		private Set allLoopInvariant;

		private XOperator rewrite(XOperator rootOperator,
				Set allLoopInvariant, boolean isStream) throws XQueryException {
			assert pullList.isEmpty();
			assert allLoopInvariant != null;

			//
			// Only the streaming case collects the streamed variables
			//
			XOperator newOperator = pull(rootOperator, isStream,
					isStream ? new HashSet() : null, allLoopInvariant);

			assert pullList.isEmpty();

			return newOperator;
		}

		private XOperator pull(XOperator rootOperator, boolean isStream,
				Set allStreamedVariables, Set allLoopInvariant)
				throws XQueryException {
			assert rootOperator != null;
			assert allLoopInvariant != null;

			assert recalculateVariablesFlags.isEmpty();
			assert substitute == null;
			assert pullList.isEmpty();

			assert this.allStreamedVariables != null || !this.isStream;

			this.isStream = isStream;
			stopAtLabeledSubtree = true;
			this.allStreamedVariables = allStreamedVariables;
			this.allLoopInvariant = allLoopInvariant;

			rootOperator.accept(this);

			XOperator newOperator = (substitute != null ? substitute
					: rootOperator);

			return newOperator;
		}

		private XOperator pullAddAllXSelect(XOperator rootOperator,
				boolean isStream, Set allStreamedVariables,
				Set allLoopInvariant) throws XQueryException {
			assert rootOperator != null;
			assert allLoopInvariant != null;

			assert recalculateVariablesFlags.isEmpty();
			assert substitute == null;
			assert pullList.isEmpty();

			assert allStreamedVariables != null || !isStream;

			XOperator newOperator = pull(rootOperator, isStream,
					allStreamedVariables, allLoopInvariant);

			if (pullList.isEmpty()) {
				return newOperator;
			}

			newOperator = addAllXSelect(newOperator);
			return newOperator;
		}

		public void visit(XDJoin xdjoin) throws XQueryException {
			if (xdjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				RewritePullXSelectVisitor rpxsv = new RewritePullXSelectVisitor();
				XOperator newRightChild = rpxsv.pullAddAllXSelect(
						xdjoin.getRightChild(), isStream, allStreamedVariables,
						allLoopInvariant);
				xdjoin.setRightChild(newRightChild);
			} else if (isAllLoopInvariant(xdjoin.getLeftChild())) {
				RewritePullXSelectVisitor rpxsvLeft = new RewritePullXSelectVisitor();
				XOperator newLeftChild = rpxsvLeft.pullAddAllXSelect(xdjoin.getLeftChild(),
						isStream, allStreamedVariables, allLoopInvariant);
				xdjoin.setLeftChild(newLeftChild);

				RewritePullXSelectVisitor rpxsvRight = new RewritePullXSelectVisitor();
				XOperator newRightChild = rpxsvRight.pullAddAllXSelect(
						xdjoin.getRightChild(), isStream, allStreamedVariables,
						allLoopInvariant);
				xdjoin.setRightChild(newRightChild);
			} else {
				visitXJoinOperator(xdjoin);
			}

			if (SetUtility.intersectIsEmpty(xdjoin.getLeftChild()
					.getAllDeclaredVariables(), xdjoin.getRightChild()
					.getAllExternalVariables())) {
				XJoin newXJoin = new XJoin(xdjoin.getLeftChild(), xdjoin
						.getRightChild());

				Expression orgExpr = xdjoin.getExpression();

				if (orgExpr != null) {
					newXJoin.setExpression(orgExpr);
				}

				newXJoin.calculateVariables();

				substitute = newXJoin;
				recalculateVariablesFlags.setRecalculateAllVariables();
			} else if (recalculateVariablesFlags.isSet()) {
				xdjoin.calculateVariables();
			}
		}

		public void visit(XEvery xevery) throws XQueryException {
			visitXMultiAryOperator(xevery);
		}

		public void visit(XIf xif) throws XQueryException {
			assert substitute == null;
			assert recalculateVariablesFlags.isEmpty();

			//
			// Visit left child
			//
			RewritePullXSelectVisitor rpxsvLeft = new RewritePullXSelectVisitor();
			XOperator newLeftChild = rpxsvLeft.pullAddAllXSelect(xif
					.getThenChild(), isStream, allStreamedVariables,
					allLoopInvariant);
			xif.setThenChild(newLeftChild);

			//
			// Visit right child
			//
			RewritePullXSelectVisitor rpxsvRight = new RewritePullXSelectVisitor();
			XOperator newRightChild = rpxsvRight.pullAddAllXSelect(xif
					.getElseChild(), isStream, allStreamedVariables,
					allLoopInvariant);
			xif.setElseChild(newRightChild);
		}

		public void visit(XJoin xjoin) throws XQueryException {
			if (xjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				RewritePullXSelectVisitor rpxsv = new RewritePullXSelectVisitor();
				XOperator newRightChild = rpxsv.pullAddAllXSelect(
						xjoin.getRightChild(), isStream, allStreamedVariables,
						allLoopInvariant);
				xjoin.setRightChild(newRightChild);
			} else if (isAllLoopInvariant(xjoin.getLeftChild())) {
				RewritePullXSelectVisitor rpxsvLeft = new RewritePullXSelectVisitor();
				XOperator newLeftChild = rpxsvLeft.pullAddAllXSelect(xjoin.getLeftChild(),
						isStream, allStreamedVariables, allLoopInvariant);
				xjoin.setLeftChild(newLeftChild);

				RewritePullXSelectVisitor rpxsvRight = new RewritePullXSelectVisitor();
				XOperator newRightChild = rpxsvRight.pullAddAllXSelect(
						xjoin.getRightChild(), isStream, allStreamedVariables,
						allLoopInvariant);
				xjoin.setRightChild(newRightChild);
			} else {
				visitXJoinOperator(xjoin);
			}

			if (recalculateVariablesFlags.isSet()) {
				xjoin.calculateVariables();
			}
		}

		public void visit(XLet xlet) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xlet);

			//
			// Add the pulled selects on top of the child
			//
			if (!pullList.isEmpty()) {
				XOperator newChild = addAllXSelect(xlet.getChild());
				xlet.setChild(newChild);
				xlet.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		public void visit(XOuterJoin xouterjoin) throws XQueryException {
			//
			// Outer join operators cannot occur in this stage of the algebra
			//
			assert false;
		}

		public void visit(XProject xproject) throws XQueryException {
			//
			// Always stop at labeled subtrees
			//
			assert stopAtLabeledSubtree;

			//
			// When we are stripping of operators in the streaming case,
			// construct set of streamed variables
			//
			if (isStream) {
				SourceInfo sourceInfo = xproject.getSourceInfo();
				if (sourceInfo != null) {
					if (sourceInfo.getSourceId().isStream()) {
						boolean changed = allStreamedVariables.addAll(xproject
								.getVariables());
						assert changed;
					}
				}
			}
		}

		public void visit(XRename xrename) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xrename);

			//
			// Add the pulled selects on top of the child
			//
			if (!pullList.isEmpty()) {
				XOperator newChild = addAllXSelect(xrename.getChild());
				xrename.setChild(newChild);
				xrename.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		public void visit(XReturn xreturn) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xreturn);

			//
			// Add the pulled selects on top of the child
			//
			if (!pullList.isEmpty()) {
				XOperator newChild = addAllXSelect(xreturn.getChild());
				xreturn.setChild(newChild);
				xreturn.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		public void visit(XSequence xsequence) throws XQueryException {
			visitXMultiAryOperator(xsequence);
		}

		public void visit(XSelect xselect) throws XQueryException {
			//
			// Visit child
			//
			super.visit(xselect);

			//
			// When processing for streams, selects which do not use a
			// streamed variable or have no external variables are not pulled up
			//
			boolean canBePulled = true;
			if (isStream
					&& (SetUtility.intersectIsEmpty(allStreamedVariables,
							xselect.getExpressionVariables()) || xselect
							.getAllExternalVariables().isEmpty())) {
				canBePulled = false;
			}

			//
			// Is this a select which can be pulled up?
			//
			if (canBePulled) {

				//
				// Add select to pull list
				//
				pullList.add(xselect);

				//
				// Subsitute the select with it's child
				//
				substitute = xselect.getChild();
				recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		public void visit(XSome xsome) throws XQueryException {
			visitXMultiAryOperator(xsome);
		}

		// --- PRIVATE METHODS ---

		private void visitXJoinOperator(XJoinOperator xoperator)
				throws XQueryException {
			assert substitute == null;
			assert recalculateVariablesFlags.isEmpty();

			//
			// Visit left child
			//
			RewritePullXSelectVisitor rpsvLeft = new RewritePullXSelectVisitor();
			XOperator newLeftChild = rpsvLeft.pull(xoperator.getLeftChild(),
					isStream, allStreamedVariables, allLoopInvariant);
			xoperator.setLeftChild(newLeftChild);
			pullList.addAll(rpsvLeft.pullList);
			RecalculateVariablesFlags leftRecalculateVariablesFlags = rpsvLeft.recalculateVariablesFlags;

			//
			// Visit right child
			//
			RewritePullXSelectVisitor rpsvRight = new RewritePullXSelectVisitor();
			XOperator newRightChild = rpsvRight.pull(xoperator.getRightChild(),
					isStream, allStreamedVariables, allLoopInvariant);
			xoperator.setRightChild(newRightChild);
			pullList.addAll(rpsvRight.pullList);
			RecalculateVariablesFlags rightRecalculateVariablesFlags = rpsvRight.recalculateVariablesFlags;

			//
			// Merge recalculate flags object
			//
			this.recalculateVariablesFlags.or(leftRecalculateVariablesFlags);
			this.recalculateVariablesFlags.or(rightRecalculateVariablesFlags);
		}

		private void visitXMultiAryOperator(XMultiAryOperator xoperator)
				throws XQueryException {
			assert substitute == null;
			assert recalculateVariablesFlags.isEmpty();

			for (int i = 0, size = xoperator.size(); i < size; i++) {
				XOperator newOperator = new RewritePullXSelectVisitor()
						.pullAddAllXSelect(xoperator.getChild(i), isStream,
								allStreamedVariables, allLoopInvariant);
				xoperator.setChild(i, newOperator);
			}
		}

		private XOperator addAllXSelect(XOperator treeOperator)
				throws XQueryException {
			//
			// Iterate through all XSelect operators and add them as parent of
			// the current tree
			//
			XOperator parent = treeOperator;
			XSelect select;
			for (ListIterator itr = pullList.listIterator(); itr.hasNext();) {
				select = (XSelect) itr.next();

				//
				// Connect this to the tree
				//
				select.setChild(parent);
				select.calculateVariables();

				parent = select;
			}

			//
			// Clear the pull list
			//
			pullList.clear();

			return parent;
		}

		private boolean isAllLoopInvariant(XOperator operator) {
			assert operator != null;

			return allLoopInvariant.containsAll(operator
					.getAllDeclaredVariables());
		}
	}
}
