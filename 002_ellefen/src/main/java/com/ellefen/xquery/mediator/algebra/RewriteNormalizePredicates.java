/*
 * Rewrites qualifying predicate subplans of an algebra plan so that their work is folded back into
 * the main operator tree. rewrite first collects predicates over variables used only once, then
 * RewriteGetAllPredicatesToHandleVisitor keeps the XLet predicates whose body is a single-variable
 * path XEvaluate, a matching XReturn or a matching XUngroup. RewriteNormalizePredicatesVisitor
 * then walks the tree, consuming those XLets in list order. It either removes each XLet or
 * substitutes the child of its XReturn, and carries a pending variable name to the next XEvaluate,
 * XReturn or XUngroup it reaches. The rule's change flags are set only when at least one predicate
 * was rewritten.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

public class RewriteNormalizePredicates extends RewriteRule {
	/**
	 * Each early return leaves every flag untouched, so an empty set of used-once variables, no
	 * predicates, or no qualifying predicates all report the plan as unchanged; mode must be 0.
	 */
	public void rewrite (Algebra algebra, int mode) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getRoot () != null);
		assert (algebra.getAlgebraPrepareContext () != null);
		assert (algebra.getAlgebraPrepareContext ().getAlgebraVarNameGenerator () != null);
		assert (algebra.getAlgebraPrepareContext ().getStaticContext () != null);
		assert (algebra.getAlgebraPrepareContext ().getTypeVisitor () != null);
		assert (mode == 0);

		Set allVariablesUsedOnce = algebra.getAllVariablesUsedOnce ();

		if (allVariablesUsedOnce.isEmpty ()) {
			return;
		}

		XOperator root = algebra.getRoot ();

		ArrayList allPredicates = AlgebraGetAllPredicates.getAllPredicates (root, allVariablesUsedOnce);

		if (allPredicates.isEmpty ()) {
			return;
		}

		// The selecting visitor also removes from allPredicates any operator that is the right
		// child of an XJoin, so this list is changed in place.
		ArrayList allPredicatesToHandle = getAllPredicatesToHandle (root, allVariablesUsedOnce, allPredicates);

		if (allPredicatesToHandle.isEmpty ()) {
			return;
		}

		normalizePredicates (algebra, allPredicatesToHandle);
		isChanged = true;
		// Rewriting moves operators and renames variables, so quantifiers are recomputed and
		// statistics follow isChanged, which is true here.
		isCalculateQuantifiersNeeded = true;
		isUpdateStatisticsNeeded = isChanged;
	}

	private static ArrayList getAllPredicatesToHandle (XOperator root,
		Set allVariablesUsedOnce,
		ArrayList allPredicates) throws XQueryException {
		assert (root != null);
		assert (allVariablesUsedOnce != null);
		assert (!allVariablesUsedOnce.isEmpty ());
		assert (allPredicates != null);
		assert (!allPredicates.isEmpty ());

		return (new RewriteGetAllPredicatesToHandleVisitor ()).getAllPredicatesToHandle (
			root, allVariablesUsedOnce, allPredicates);
	}

	private static void normalizePredicates (Algebra algebra, ArrayList allPredicatesToHandle) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getRoot () != null);
		assert (algebra.getAlgebraPrepareContext () != null);
		assert (allPredicatesToHandle != null);
		assert (!allPredicatesToHandle.isEmpty ());

		(new RewriteNormalizePredicatesVisitor ()).rewrite (algebra, allPredicatesToHandle);
	}

	/**
	 * Walks the plan once, using index to consume the handled XLets in list order, and shares
	 * state across visits. leaf holds the last XEvaluate or XUngroup, allXSelect the current run
	 * of XSelects, and newTargetvariable a rename waiting for the next operator that takes it.
	 */
	private static class RewriteNormalizePredicatesVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * All state is reset here except leaf, targetVariable and sourceVariable, so one instance
		 * is meant for one call.
		 */
		private void rewrite (Algebra algebra, ArrayList allPredicatesToHandle) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot () != null);
			assert (algebra.getAlgebraPrepareContext () != null);
			assert (allPredicatesToHandle != null);
			assert (!allPredicatesToHandle.isEmpty ());

			this.algebra = algebra;
			varNameGenerator = algebra.getAlgebraPrepareContext ().getAlgebraVarNameGenerator ();
			index = 0;
			this.allPredicatesToHandle = allPredicatesToHandle;
			algebra.getRoot ().accept (this);
		}

		public void visit (XDJoin operator) throws XQueryException {
			assert (operator.getExpression () == null);

			super.visit (operator);

			// Only acts when the substitute produced below is this join's left child; it then
			// rebuilds the saved XSelects on top of that substitute.
			if (substitute == null || substitute != operator.getLeftChild ()) {
				return;
			}

			assert (allXSelect != null);
			assert (!allXSelect.isEmpty ());
			assert (newTargetvariable != null);
			substitute = addAllXSelect (substitute, allXSelect);

			// The variables used in some where-expressions have been replaced
			recalculateVariablesFlags.setRecalculateAllExternalVariables ();

			allXSelect = null;
		}

		public void visit (XEvaluate operator) throws XQueryException {
			// Consumes a pending rename by rewriting this evaluate's only external variable to the
			// new name and then clearing it, so each rename is applied once.
			if (newTargetvariable != null) {
				assert (operator.getAllExternalVariables ().size () == 1);
				String sourceVariable = (String)operator.getAllExternalVariables ().iterator ().next ();
				Expression expression = operator.getExpression ();
				boolean isOK = ExprReplaceVarName.replace (expression, sourceVariable, newTargetvariable);
				assert (isOK);

				operator.setExpression (expression);
				operator.calculateVariables ();
				recalculateVariablesFlags.setRecalculateAllExternalVariables ();
				newTargetvariable = null;
			}

			leaf = operator;
		}

		public void visit (XLet operator) throws XQueryException {
			super.visit (operator);

			// For an ordinary XLet, once a predicate has been rewritten, an XReturn child may
			// carry a new target name, so the XLet's source is realigned to it.
			if (!isPredicateToHandle (operator)) {
				XOperator child = operator.getChild ();

				// Operator kind 9 is an XReturn
				if (index > 0 && child.getOperatorKind () == XOperator.XRETURN) {
					String targetVariable = ((XReturn)child).getTargetVariable ();

					if (targetVariable.compareTo (operator.getSourceVariable ()) != 0) {
						operator.setSourceVariable (targetVariable);
						recalculateVariablesFlags.setRecalculateAllVariables ();
					}
				}
			} else {
				// leaf is the XEvaluate or XUngroup reached while visiting this XLet's subtree.
				assert (leaf != null);

				// Handles quantified predicates
				if (isXUngroupNotUngrouping (leaf)) {
					// The XUngroup operator does not ungroup so does not have to be executed. Its contents must be
					// inserted above the parent join
					remove = true;
					// targetVariable here is the value left by the most recently finished XLet or
					// XRename, not this XLet, and in the saved selects it is replaced by the
					// ungroup's source variable.
					assert (allXSelect != null);
					assert (!allXSelect.isEmpty ());
					assert (sourceVariable != null);
					assert (targetVariable != null);
					replace (allXSelect, targetVariable, sourceVariable);
					assert (newTargetvariable == null);
					// The ungroup's source name becomes pending and is applied by the next
					// XEvaluate, XReturn or XUngroup visited.
					newTargetvariable = sourceVariable;
				} else { // Handles overall grouped predicates
					// The XReturn operator will be removed
					XReturn returnOperator = (XReturn) operator.getChild ();
					substitute = returnOperator.getChild ();

					// All variables changed
					recalculateVariablesFlags.setRecalculateAllVariables ();

					assert (newTargetvariable == null);
					newTargetvariable = returnOperator.getTargetVariable ();
				}

				// The predicates will be replaced
				++index;
			}

			targetVariable = operator.getTargetVariable ();
		}

		public void visit (XRename operator) throws XQueryException {
			super.visit (operator);

			// Same realignment as for an unhandled XLet: after any rewrite, an XRename reading
			// from an XReturn follows that XReturn's possibly renamed target.
			XOperator child = operator.getChild ();

			// Operator kind 9 is an XReturn
			if (index > 0 && child.getOperatorKind () == XOperator.XRETURN) {
				String targetVariable = ((XReturn)child).getTargetVariable ();

				if (targetVariable.compareTo (operator.getSourceVariable ()) != 0) {
					operator.setSourceVariable (targetVariable);
					recalculateVariablesFlags.setRecalculateAllVariables ();
				}
			}

			targetVariable = operator.getTargetVariable ();
		}

		public void visit (XReturn operator) throws XQueryException {
			super.visit (operator);

			// A pending rename reaching an XReturn becomes its new target variable, and the
			// variable sets above it are marked for recalculation.
			if (newTargetvariable != null) {
				operator.setTargetVariable (newTargetvariable);
				operator.calculateVariables ();

				recalculateVariablesFlags.setRecalculateAllVariables ();

				newTargetvariable = null;
			}
		}

		public void visit (XSelect operator) throws XQueryException {
			super.visit (operator);

			// A new list starts at the bottom of each run of consecutive XSelects, so a chain of
			// selects shares one list and an unrelated select later starts afresh.
			if (operator.getChild ().getOperatorKind () != XOperator.XSELECT) {
				allXSelect = new ArrayList ();
			}

			allXSelect.add (operator);
		}

		public void visit (XUngroup operator) throws XQueryException {
			// Unlike XEvaluate, the ungroup takes a pending name as its source variable and only
			// needs external variables recalculated.
			if (newTargetvariable != null) {
				operator.setSourceVariable (newTargetvariable);
				operator.calculateVariables ();
				recalculateVariablesFlags.setRecalculateAllExternalVariables ();
				newTargetvariable = null;
			}

			sourceVariable = operator.getSourceVariable ();
			leaf = operator;
		}

		/**
		 * True only for an XUngroup whose quantifier is 0 or 1; any other operator or quantifier
		 * gives false.
		 */
		private boolean isXUngroupNotUngrouping (XOperator operator) {
			assert (operator != null);

			// Operator kind 16 is an XUngroup
			if (operator.getOperatorKind () == XOperator.XUNGROUP) {
				XUngroup ungroup = (XUngroup)operator;
				int quantifier = ungroup.getQuantifier ();

				if (quantifier == 0 ||
					quantifier == 1) {
					return (true);
				}
			}

			return (false);
		}

		/**
		 * Builds the chain from the list's last entry upward; for the list [a, b], b gets
		 * substitute as its child, a gets b, and a is returned as the new top.
		 */
		private XOperator addAllXSelect (XOperator substitute, ArrayList allXSelect) throws XQueryException {
			assert (substitute != null);
			assert (allXSelect != null);
			assert (!allXSelect.isEmpty ());

			XOperator root = substitute;

			for (int i = allXSelect.size () - 1; i >= 0; --i) {
				XSelect operator = (XSelect)allXSelect.get (i);
				operator.setChild (root);
				operator.calculateVariables ();
				root = operator;
			}

			return (root);
		}

		/**
		 * Applies the rename to every select in the run; selects whose expression does not use
		 * oldValue are left as they are.
		 */
		private static void replace (ArrayList allXSelect, String oldValue, String newValue) throws XQueryException {
			assert (allXSelect != null);
			assert (!allXSelect.isEmpty ());
			assert (oldValue != null);
			assert (newValue != null);

			for (Iterator iterator = allXSelect.iterator (); iterator.hasNext ();) {
				XSelect operator = (XSelect)iterator.next ();
				replace (operator, oldValue, newValue);
			}
		}

		private static void replace (XSelect operator, String oldValue, String newValue) throws XQueryException {
			assert (operator != null);
			assert (oldValue != null);
			assert (newValue != null);

			// Replaces the variable with a new value
			if (operator.getExpressionVariables ().contains (oldValue)) {
				Expression expression = operator.getExpression ();
				boolean isOK = ExprReplaceVarName.replace (expression, oldValue, newValue, true);
				assert (isOK);

				operator.setExpression (expression);
			}
		}

		private boolean isPredicateToHandle (XLet operator) {
			assert (operator != null);

			// Matches by identity against the entry at index only, so a handled XLet is recognised
			// only when reached in the order it was collected; past the end of the list nothing
			// matches.
			return (allPredicatesToHandle.size () > index && allPredicatesToHandle.get (index) == operator);
		}

		private ArrayList allPredicatesToHandle;
		private int index;
		private String targetVariable;
		private String sourceVariable;
		private String newTargetvariable;
		private XOperator leaf;
		private ArrayList allXSelect;
	}

	/**
	 * Tracks in previous the last operator it recorded, so that a leaf can see whether the
	 * operator just before it is a predicate XLet and whether that XLet's variables line up with
	 * it.
	 */
	private static class RewriteGetAllPredicatesToHandleVisitor extends AlgebraPreOrderVisitor {
		private ArrayList getAllPredicatesToHandle (XOperator root, Set allVariablesUsedOnce, ArrayList allPredicates) throws XQueryException {
			assert (root != null);
			assert (allVariablesUsedOnce != null);
			assert (!allVariablesUsedOnce.isEmpty ());
			assert (allPredicates != null);
			assert (!allPredicates.isEmpty ());

			this.allVariablesUsedOnce = allVariablesUsedOnce;
			this.allPredicates = allPredicates;
			allPredicatesToHandle = new ArrayList ();

			root.accept (this);
			return (allPredicatesToHandle);
		}

		public void visit (XDeclare operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XDJoin operator) throws XQueryException {
			assert (operator.getExpression () == null);
			super.visit (operator);
		}

		public void visit (XEvaluate operator) throws XQueryException {
			if (isPredicate ()) {
				XLet xlet = (XLet)previous;

				// Qualifies only a path expression with exactly one external variable; that
				// variable must be used once, and either the evaluate's quantifier or the XLet's
				// target quantifier must limit the result to at most one item.
				if (operator.getExpression ().getExpressionKind () == Expression.PATH_EXPR &&
					operator.getAllExternalVariables ().size () == 1) {
					String sourceVariable = (String)operator.getExpressionVariables ().iterator ().next ();

					if (allVariablesUsedOnce.contains (sourceVariable) &&
						(operator.getQuantifier () == Quantifier.ONE ||
						operator.getQuantifier () == Quantifier.ZERO_OR_ONE ||
						xlet.getQuantifierTargetVariable () == 0 ||
						xlet.getQuantifierTargetVariable () == 1)) {
						allPredicatesToHandle.add (previous);
					}
				}
			}

			previous = operator;
		}

		public void visit (XEvery operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XFunction operator) throws XQueryException {
			previous = operator;
		}

		/**
		 * previous is reset to the XIf before each branch, so the else branch never sees the last
		 * operator of the then branch.
		 */
		public void visit (XIf operator) throws XQueryException {
			previous = operator;
			operator.getThenChild ().accept (this);

			previous = operator;
			operator.getElseChild ().accept (this);
		}

		public void visit (XJoin operator) throws XQueryException {
			assert (operator.getExpression () == null);

			// A predicate that is the right child of an XJoin is dropped from consideration before
			// the join is traversed.
			if (allPredicates.contains (operator.getRightChild ())) {
				allPredicates.remove (operator.getRightChild ());
			}

			super.visit (operator);
		}

		public void visit (XLet operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XProject operator) throws XQueryException {
			// Reaching an XProject fails when assertions are enabled.
			assert (false);
		}

		public void visit (XRename operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XReturn operator) throws XQueryException {
			super.visit (operator);
			String targetVariable = operator.getTargetVariable ();

			// Adds the XLet only when its target variable and the XReturn's target are the same
			// used-once variable.
			if (allVariablesUsedOnce.contains (targetVariable) && isPredicate ()) {
				XLet xlet = (XLet)previous;

				if (xlet.getTargetVariable ().compareTo (targetVariable) == 0) {
					allPredicatesToHandle.add (xlet);
				}
			}

			previous = operator;
		}

		public void visit (XSelect operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XSequence operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XSome operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XSort operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XSource operator) throws XQueryException {
			previous = operator;
		}

		public void visit (XTag operator) throws XQueryException {
			previous = operator;
		}

		public void visit (XTransform operator) throws XQueryException {
			super.visit (operator);
			previous = operator;
		}

		public void visit (XUngroup operator) throws XQueryException {
			assert (previous != null);

			// Only an ungroup that yields at most one item qualifies, and only when it reads
			// exactly the XLet's used-once target variable.
			if (isPredicate () &&
				(operator.getQuantifier () == Quantifier.ONE ||
				operator.getQuantifier () == Quantifier.ZERO_OR_ONE)) {
				XLet xlet = (XLet)previous;
				String sourceVariable = operator.getSourceVariable ();

				if (allVariablesUsedOnce.contains (sourceVariable) &&
					xlet.getTargetVariable ().compareTo (sourceVariable) == 0) {
					allPredicatesToHandle.add (previous);
				}
			}

			previous = operator;
		}

		public void visit (XUpdate operator) throws XQueryException {
			previous = operator;
		}

		/**
		 * Casts elsewhere rely on every entry of allPredicates being an XLet once this returns
		 * true.
		 */
		private boolean isPredicate () {
			if (previous != null && allPredicates.contains (previous)) {
				return (true);
			}

			return (false);
		}

		private Set allVariablesUsedOnce;
		private ArrayList allPredicatesToHandle;
		private ArrayList allPredicates;
		private XOperator previous;
	}
}
