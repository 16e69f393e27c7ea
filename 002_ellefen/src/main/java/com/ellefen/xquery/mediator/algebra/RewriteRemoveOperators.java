/*
 * Removes redundant operators from an XQuery algebra tree in one of four passes chosen by an
 * option: XRename over XReturn, XLet over XUngroup whose ungroup source is used once, any
 * removable XLet over XUngroup, and XProject links without source information. rewrite dispatches
 * to a private method that builds the matching nested visitor and runs it from the algebra root.
 * That method then sets the inherited isChanged, isCalculateQuantifiersNeeded and
 * isUpdateStatisticsNeeded flags from the visitor's result. The used-once pass needs two visitors
 * in order: a read-only one collects a map from ungroup source to XLet target, then a rewriting
 * one applies that map. The general XLet/XUngroup pass repeats its visitor until a pass changes
 * nothing.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;


public class RewriteRemoveOperators extends RewriteRule {

	/**
	 * Option values accepted by rewrite; any other value fails its assertion and, with assertions
	 * disabled, matches no case, so nothing is rewritten.
	 */
	public static final int REMOVE_XRETURN_XRENAME = 1;

	public static final int REMOVE_XLET_XUNGROUP_USED_ONCE = 2;

	public static final int REMOVE_XLET_XUNGROUP = 3;

	public static final int REMOVE_XPROJECT = 4;


	public void rewrite(Algebra algebra, int option)
	throws XQueryException {
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert (option == REMOVE_XRETURN_XRENAME || option == REMOVE_XLET_XUNGROUP_USED_ONCE || option == REMOVE_XLET_XUNGROUP || option == REMOVE_XPROJECT);

		switch (option) {
			case REMOVE_XRETURN_XRENAME:
				removeXRenameXReturn(algebra);
				break;
			case REMOVE_XLET_XUNGROUP_USED_ONCE:
				// The used-once pass is skipped when the algebra reports no ungroup operators,
				// leaving the change flags as they were.
				if (algebra.getNrOfUngroup() > 0) {
					removeXLetXUngroupUsedOnce(algebra);
				}
				break;
			case REMOVE_XLET_XUNGROUP:
				removeXLetXUngroup(algebra);
				break;
			case REMOVE_XPROJECT:
				// Views are only removed when the algebra has a view list; removeXProject also
				// asserts that the list is non-empty and that the algebra is not itself a view.
				if (algebra.getAllAlgebraViews() != null) {
					removeXProject(algebra);
				}
				break;
		}
	}


	private void removeXRenameXReturn(Algebra algebra)
	throws XQueryException {
		assert (algebra != null);

		RewriteRemoveXReturnXRenameVisitor rewriteRemoveXReturnXRenameVisitor = new RewriteRemoveXReturnXRenameVisitor();
		isChanged = rewriteRemoveXReturnXRenameVisitor.rewrite(algebra);
		// A changed tree needs both quantifiers and statistics recomputed; an unchanged one needs
		// neither.
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}


	private void removeXLetXUngroupUsedOnce(Algebra algebra)
	throws XQueryException {
		assert (algebra != null);

		// Map keys are XUngroup source variables and values are the target of the XLet above that
		// ungroup.
		HashMap variables = new AlgebraGetAllXLetXUngroupUsedOnceVisitor().getAllXLetXUngroupUsedOnce(algebra);

		// With nothing to collapse, the rewriting visitor is not run and the flags are left
		// untouched.
		if (!variables.isEmpty()) {
			RewriteRemoveXLetXUngroupUsedOnceVisitor rewriteRemoveXLetXUngroupUsedOnceVisitor = new RewriteRemoveXLetXUngroupUsedOnceVisitor();

			rewriteRemoveXLetXUngroupUsedOnceVisitor.rewrite(algebra, variables);
			isChanged = rewriteRemoveXLetXUngroupUsedOnceVisitor.isChanged;
			// The visitor runs with its own calculateQuantifiers set, and this method never asks
			// the caller for a quantifier recalculation.
			isCalculateQuantifiersNeeded = false;
			isUpdateStatisticsNeeded = rewriteRemoveXLetXUngroupUsedOnceVisitor.isChanged;
		}
	}

	private void removeXLetXUngroup(Algebra algebra)
	throws XQueryException {
		assert (algebra != null);

		RewriteRemoveXLetXUngroupVisitor rewriteRemoveXLetXUngroupVisitor = new RewriteRemoveXLetXUngroupVisitor();
		rewriteRemoveXLetXUngroupVisitor.rewrite(algebra);
		// Only the first pass sets the reported flags; the loop runs only when that first pass
		// already changed the tree.
		isChanged = rewriteRemoveXLetXUngroupVisitor.isChanged;
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = rewriteRemoveXLetXUngroupVisitor.isChanged;
		// A pass refuses to remove a pair whose ungroup had a variable renamed in that same pass,
		// so a chain of pairs feeding each other loses one link per pass; each new pass uses a
		// fresh visitor and the loop ends once a pass changes nothing.
		while (rewriteRemoveXLetXUngroupVisitor.isChanged) {
			rewriteRemoveXLetXUngroupVisitor = new RewriteRemoveXLetXUngroupVisitor();
			rewriteRemoveXLetXUngroupVisitor.rewrite(algebra);
		}
	}

	private void removeXProject(Algebra algebra)
	throws XQueryException {
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getType() != Algebra.TYPE_VIEW);
		assert (algebra.getAllAlgebraViews() != null);
		assert (!algebra.getAllAlgebraViews().isEmpty());

		RewriteRemoveXProjectVisitor rewriteRemoveXProjectVisitor = new RewriteRemoveXProjectVisitor();
		isChanged = rewriteRemoveXProjectVisitor.rewrite(algebra);
		isUpdateStatisticsNeeded = isChanged;
		// The view list is reset after the pass whether or not an XProject was removed.
		algebra.resetAllAlgebraViews();
	}


	/**
	 * Collapses each mapped pair: the operator that defined the ungroup's source is made to define
	 * the XLet's target instead, and the now redundant XLet/XUngroup pair is dropped.
	 */
	private static class RewriteRemoveXLetXUngroupUsedOnceVisitor
	extends AlgebraPreOrderSubstituteRemoveVisitor {

		private XOperator root;
		private HashMap variables;
		private Set variablesToRemove;
		private boolean isChanged;

		private XOperator rewrite(Algebra algebra, HashMap variables)
		throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
			assert (variables != null);
			assert (!variables.isEmpty());
			assert (substitute == null);
			assert (recalculateVariablesFlags.isEmpty());
			assert (!remove);

			this.algebra = algebra;
			root = algebra.getRoot();
			varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			this.variables = variables;
			variablesToRemove = new HashSet();
			isChanged = false;
			calculateQuantifiers = true;

			root.accept(this);
			
			assert (substitute == null);

			return root;
		}

		public void visit(XLet operator)
		throws XQueryException {
			super.visit(operator);

			String targetVariable = operator.getTargetVariable();

			// A target recorded by an earlier retargeting marks the XLet of a collapsed pair,
			// which the base visitor removes through the remove flag; only XLets reached after
			// that retargeting are removed.
			if (variablesToRemove.contains(targetVariable)) {
				// child must be an XUngroup
				assert (operator.getChild().getOperatorKind() == XOperator.XUNGROUP);

				remove = true;
			} else if (variables.containsKey(targetVariable)) {
				String sourceVariable = (String) variables.get(targetVariable);
				operator.setTargetVariable(sourceVariable);
				operator.calculateVariables();
				// Type-declared operators also have an expression location mapping keyed by
				// variable name, so the mapping is renamed along with the variable.
				if (operator.hasTypeDeclaration()) {
					AlgebraUtil.renameExpressionLocationMapping(algebra, targetVariable, sourceVariable);
				}
				recalculateVariablesFlags.setRecalculateAllVariables();
				variablesToRemove.add(sourceVariable);
				isChanged = true;
			}
		}

		public void visit(XRename operator)
		throws XQueryException {
			super.visit(operator);

			String targetVariable = operator.getTargetVariable();
			// An XRename that defines S is replaced, through the base visitor's substitute, by a
			// new XRename targeting T; renames under an XQuantify are left alone.
			if (!operator.isChildOfXQuantify() && variables.containsKey(targetVariable)) {
				String sourceVariable = (String) variables.get(targetVariable);
				XRename rename = AlgebraUtil.createXRenameVarQfyCal(operator, sourceVariable, algebra);
				if (operator.hasTypeDeclaration()) {
					AlgebraUtil.renameExpressionLocationMapping(algebra, targetVariable, sourceVariable);
				}
				substitute = rename;
				recalculateVariablesFlags.setRecalculateAllVariables();
				variablesToRemove.add(sourceVariable);
				isChanged = true;
			}
		}

	}

	/**
	 * Removes XLet/XUngroup pairs and renames each use of the removed XLet target to the ungroup
	 * source in operators visited afterwards. The enclosing XReturn, XProject and XDeclare are
	 * tracked because the removal test consults their declared and external variables.
	 */
	private static class RewriteRemoveXLetXUngroupVisitor
	extends AlgebraPreOrderSubstituteRemoveVisitor {

		/**
		 * Removed pairs, keyed by XLet target with the ungroup source as value; replace renames
		 * each key to its value.
		 */
		private HashMap variables;
		private boolean isChanged;
		/**
		 * XUngroups whose pair must survive this pass, filled by the parent checks below and by
		 * renamed XUngroups.
		 */
		private ArrayList allXUngroupNotToRemove;
		/**
		 * Innermost enclosing XReturn, saved and restored in visit(XReturn).
		 */
		private XReturn xreturn;
		/**
		 * Last XDeclare whose subtree has been visited; it is not cleared when the traversal
		 * leaves it.
		 */
		private XDeclare xdeclare;
		/**
		 * Most recent XProject entered; unlike xreturn it is not restored on leaving.
		 */
		private XProject xproject;
		private XOperator root;

		private XOperator rewrite(Algebra algebra)
		throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
			assert (substitute == null);
			assert (recalculateVariablesFlags.isEmpty());
			assert (!remove);

			this.algebra = algebra;
			varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			isChanged = false;
			calculateQuantifiers = true;
			variables = new HashMap();
			allXUngroupNotToRemove = new ArrayList();
			xreturn = null;
			xdeclare = null;
			root = algebra.getRoot();

			root.accept(this);
			
			assert (substitute == null);

			return root;
		}

		public void visit(XDeclare operator)
		throws XQueryException {
			super.visit(operator);

			xdeclare = operator;
		}

		public void visit(XDJoin operator)
		throws XQueryException {

			// A pair sitting directly as the right child of a join whose left child is an XDeclare
			// is kept.
			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE
			&&  AlgebraUtil.isXLetXUngroup(operator.getRightChild())) {
				addXUngroupNotToRemove((XLet) operator.getRightChild());
			}

			// The join expression is detached while the children are visited and reattached
			// afterwards, so its variables are renamed once, using the removals recorded in the
			// children.
			Expression expression = operator.getExpression();
			if (expression != null) {
				operator.setExpression(null);
			}
			super.visit(operator);
			if (expression != null) {
				operator.setExpression(expression);

				replace(operator, operator.getExpressionVariables());
			}
		}

		public void visit(XEvaluate operator)
		throws XQueryException {
			// No children are visited here; only the operator's own expression variables are
			// renamed.
			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XEvery operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XFunction operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XIf operator)
		throws XQueryException {
			XOperator child;

			// A pair below an XReturn that forms the then or else branch is kept.
			child = operator.getThenChild();
			if (AlgebraUtil.isXReturnXLetXUngroup(child)) {
				addXUngroupNotToRemove((XReturn) child);
			}
			child = operator.getElseChild();
			if (AlgebraUtil.isXReturnXLetXUngroup(child)) {
				addXUngroupNotToRemove((XReturn) child);
			}

			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XJoin operator)
		throws XQueryException {
			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE
			&&  AlgebraUtil.isXLetXUngroup(operator.getRightChild())) {
				addXUngroupNotToRemove((XLet) operator.getRightChild());
			}

			Expression expression = operator.getExpression();
			if (expression != null) {
				operator.setExpression(null);
			}
			super.visit(operator);
			if (expression != null) {
				operator.setExpression(expression);

				replace(operator, operator.getExpressionVariables());
			}
		}

		public void visit(XLet operator)
		throws XQueryException {
			// In a view algebra, a pair whose XLet target the root declares is kept.
			if (algebra.getType() == Algebra.TYPE_VIEW
			&&  operator.getChild().getOperatorKind() == XOperator.XUNGROUP
			&&  root.getAllDeclaredVariables().contains(operator.getTargetVariable())) {
				addXUngroupNotToRemove(operator);
			}

			super.visit(operator);

			// Every XLet is expected to lie below an XReturn or an XProject.
			assert (xreturn != null || xproject != null);

			// Removal requires no type declaration, no copy, an XUngroup child and no protection
			// recorded for that ungroup.
			if (!operator.hasTypeDeclaration() && !operator.isCopy() &&
			    operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
			    !allXUngroupNotToRemove.contains(operator.getChild())) {
				XUngroup ungroup = (XUngroup) operator.getChild();
				String ungroupTargetVariable = operator.getTargetVariable();
				String ungroupSourceVariable = ungroup.getSourceVariable();

				// Each tracked operator may veto: an XReturn or XProject vetoes when it declares
				// the XLet target and has the ungroup source as an external variable, an XDeclare
				// when it declares the ungroup source. A null tracker never vetoes.
				if ((xreturn == null ||
					 !xreturn.getAllDeclaredVariables().contains(ungroupTargetVariable) ||
					 !xreturn.getAllExternalVariables().contains(ungroupSourceVariable)) &&
					(xproject == null ||
		             !xproject.getAllDeclaredVariables().contains(ungroupTargetVariable) ||
		             !xproject.getAllExternalVariables().contains(ungroupSourceVariable)) &&
		             (xdeclare == null ||
		              !xdeclare.getAllDeclaredVariables().contains(ungroupSourceVariable)))
				{
					// Recording T -> S makes later replace calls rename T to S; the base visitor
					// then removes this XLet through the remove flag.
					variables.put(ungroupTargetVariable, ungroupSourceVariable);
					remove = true;
					isChanged = true;
					recalculateVariablesFlags.setRecalculateAllVariables();
				}
			} else {
				// A kept XLet still has its source variable renamed when that variable is a
				// removed target.
				Set variablesUsed = new VarSingleton();
				variablesUsed.add(operator.getSourceVariable());
				replace(operator, variablesUsed);
			}
		}

		public void visit(XProject operator)
		throws XQueryException {
			// Recorded before the children are visited, so XLets below consult this XProject.
			xproject = operator;
			super.visit(operator);
			replace(operator, operator.getVariables());
		}

		public void visit(XRename operator)
		throws XQueryException {
			super.visit(operator);

			Set variablesUsed = new VarSingleton();
			variablesUsed.add(operator.getSourceVariable());
			replace(operator, variablesUsed);
		}

		public void visit(XReturn operator)
		throws XQueryException {
			// The enclosing XReturn is saved and restored around the children, so each XLet
			// consults only its innermost XReturn.
			XReturn parent = xreturn;
			xreturn = operator;
			super.visit(operator);
			xreturn = parent;

			Set variablesUsed = new VarSingleton();
			// Only the XReturn's target variable is a candidate for renaming.
			variablesUsed.add(operator.getTargetVariable());
			replace(operator, variablesUsed);
		}

		public void visit(XSelect operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XSequence operator)
		throws XQueryException {
			XReturn xreturn;
			// Sequence children that are an XReturn over an XLet/XUngroup pair keep their pair.
			for (Iterator iterator = operator.iterator(); iterator.hasNext();) {
				XOperator child = (XOperator) iterator.next();
				if (AlgebraUtil.isXReturnXLetXUngroup(child)) {
					xreturn = (XReturn) child;
					addXUngroupNotToRemove(xreturn);
				}
			}

			super.visit(operator);
		}

		public void visit(XSome operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XSort operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XSource operator)
		throws XQueryException {
			super.visit(operator);

			// For XSource, all external variables are candidates for renaming.
			replace(operator, operator.getAllExternalVariables());
		}

		public void visit(XTag operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		public void visit(XUngroup operator)
		throws XQueryException {
			super.visit(operator);

			Set variablesUsed = new VarSingleton();
			variablesUsed.add(operator.getSourceVariable());
			// An XUngroup whose source was renamed in this pass is protected, so its parent XLet
			// is left for the next pass of the loop in removeXLetXUngroup.
			if (replace(operator, variablesUsed)) {
				allXUngroupNotToRemove.add(operator);
			}
		}

		public void visit(XUpdate operator)
		throws XQueryException {
			super.visit(operator);

			replace(operator, operator.getExpressionVariables());
		}

		/**
		 * Renames, in one operator, each removed target found in variablesUsed to its ungroup
		 * source, recalculating the operator's variables after each rename. Returns false for an
		 * empty map or empty set. Example: map {t -> s} with variablesUsed {t, u} renames t to s
		 * and returns true.
		 */
		private boolean replace(XOperator operator, Set variablesUsed)
		throws XQueryException {
			assert (operator != null);
			assert (variablesUsed != null);
			assert (variables != null);

			boolean xungroupReplaced = false;

			if (!variables.isEmpty() && !variablesUsed.isEmpty()) {
				for (Iterator i = variables.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					String sourceVariable = (String) entry.getKey();
					String targetVariable = (String) entry.getValue();

					if (variablesUsed.contains(sourceVariable)) {
						replace(operator, sourceVariable, targetVariable);
						recalculateVariablesFlags.setRecalculateAllVariables();
						operator.calculateVariables();

						xungroupReplaced = true;
					}
				}
			}

			return xungroupReplaced; 
		}

		/**
		 * Dispatches to the AlgebraUtil.replaceVariable overload for the operator's kind; joins
		 * and XSelect pass true as an extra argument. Unlisted kinds fail the default assertion
		 * and are otherwise ignored.
		 */
		private void replace(XOperator operator, String oldName, String newName)
		throws XQueryException {
			assert (operator != null);
			assert (oldName != null);
			assert (newName != null);

			switch (operator.getOperatorKind()) {
				case XOperator.XDJOIN: // XDJoin
					AlgebraUtil.replaceVariable((XDJoin) operator, oldName, newName, true);
					break;
				case XOperator.XEVALUATE: // XEvaluate
					AlgebraUtil.replaceVariable((XEvaluate) operator, oldName, newName);
					break;
				case XOperator.XEVERY: // XEvery
					AlgebraUtil.replaceVariable((XEvery) operator, oldName, newName);
					break;
				case XOperator.XIF: // XIf
					AlgebraUtil.replaceVariable((XIf) operator, oldName, newName);
					break;
				case XOperator.XJOIN: // XJoin
					AlgebraUtil.replaceVariable((XJoin) operator, oldName, newName, true);
					break;
				case XOperator.XLET: // XLet
					// For XLet and XRename only uses are renamed; their own target must never be a
					// removed name.
					assert (((XLet) operator).getTargetVariable().compareTo(oldName) != 0);
					AlgebraUtil.replaceVariable((XLet) operator, oldName, newName);
					break;
				case XOperator.XRENAME: // XRename
					assert (((XRename) operator).getTargetVariable().compareTo(oldName) != 0);
					AlgebraUtil.replaceVariable((XRename) operator, oldName, newName);
					break;
				case XOperator.XRETURN: // XReturn
					AlgebraUtil.replaceVariable((XReturn) operator, oldName, newName);
					break;
				case XOperator.XSELECT: // XSelect
					AlgebraUtil.replaceVariable((XSelect) operator, oldName, newName, true);
					break;
				case XOperator.XSOME: // XSome
					AlgebraUtil.replaceVariable((XSome) operator, oldName, newName);
					break;
				case XOperator.XSORT: // XSort
					AlgebraUtil.replaceVariable((XSort) operator, oldName, newName);
					break;
				case XOperator.XSOURCE: // XSource
					AlgebraUtil.replaceVariable((XSource) operator, oldName, newName);
					break;
				case XOperator.XTAG: // XTag
					AlgebraUtil.replaceVariable((XTag) operator, oldName, newName);
					break;
				case XOperator.XUNGROUP: // XUngroup
					AlgebraUtil.replaceVariable((XUngroup) operator, oldName, newName);
					break;
				case XOperator.XFUNCTION: // XFunction
					AlgebraUtil.replaceVariable((XFunction) operator, oldName, newName);
					break;
				case XOperator.XPROJECT: // XProject
					AlgebraUtil.replaceVariable((XProject) operator, oldName, newName);
					break;
				case XOperator.XUPDATE: // XUpdate
					AlgebraUtil.replaceVariable((XUpdate) operator, oldName, newName);
					break;
				default:
					assert (false);
					break;
			}
		}

		/**
		 * Protects the XUngroup directly below the given XLet.
		 */
		private void addXUngroupNotToRemove(XLet operator) {
			assert (operator != null);
			assert (operator.getChild().getOperatorKind() == XOperator.XUNGROUP);

			XUngroup ungroup = (XUngroup) operator.getChild();

			boolean added = allXUngroupNotToRemove.add(ungroup);

			assert (added);
		}

		/**
		 * Protects the XUngroup of the XLet directly below the given XReturn.
		 */
		private void addXUngroupNotToRemove(XReturn operator) {
			assert (operator != null);
			assert (AlgebraUtil.isXLetXUngroup(operator.getChild()));

			XLet xlet = (XLet) operator.getChild();
			
			addXUngroupNotToRemove(xlet);
		}

	}

	/**
	 * Collects, without changing the tree, the XLet/XUngroup pairs whose ungroup source the
	 * algebra lists as used once, as a map from ungroup source to XLet target.
	 */
	private static class AlgebraGetAllXLetXUngroupUsedOnceVisitor
	extends AlgebraPreOrderVisitor {

		private XOperator root;
		private HashMap variables;
		private Set allVariablesUsedOnce;
		/**
		 * Targets of XReturns visited so far; an XLet defining one of these is not collected.
		 */
		private Set allTargetVariablesXReturn;

		private HashMap getAllXLetXUngroupUsedOnce(Algebra algebra) 
		throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAllVariablesUsedOnce() != null);

			root = algebra.getRoot();

			variables = new HashMap();

			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			allTargetVariablesXReturn = new HashSet();

			root.accept(this);

			return variables;
		}

		public void visit(XDJoin operator)
		throws XQueryException {
			// A pair that is the left child of a join is not visited, so it is never collected;
			// the right child is always visited.
			XOperator child = operator.getLeftChild();
			if (!AlgebraUtil.isXLetXUngroup(child)) {	
				child.accept(this);
			}
			operator.getRightChild().accept(this);
		}

		public void visit(XJoin operator)
		throws XQueryException {
			XOperator child = operator.getLeftChild();
			if (!AlgebraUtil.isXLetXUngroup(child)) {	
				child.accept(this);
			}
			operator.getRightChild().accept(this);
		}

		public void visit(XLet operator)
		throws XQueryException {
			super.visit(operator);

			String targetVariable = operator.getTargetVariable();

			// An XLet qualifies when its target is not a recorded XReturn target, it has no type
			// declaration, it is not a copy and its child is an XUngroup.
			if (!allTargetVariablesXReturn.contains(targetVariable) && !operator.hasTypeDeclaration()
			&&  !operator.isCopy() && operator.getChild().getOperatorKind() == XOperator.XUNGROUP)
			{
				XUngroup child = (XUngroup) operator.getChild();
				String sourceVariable = child.getSourceVariable();

				// Only sources in the used-once set qualify; a later pair with the same source
				// overwrites the earlier entry.
				if (allVariablesUsedOnce.contains(sourceVariable)) {
					variables.put(sourceVariable, targetVariable);
				}
			}
		}

		public void visit(XReturn operator)
		throws XQueryException {
			// The XReturn target is recorded before its subtree is visited; a child that is itself
			// an XLet/XUngroup pair is skipped entirely.
			String variable = operator.getTargetVariable();
			allTargetVariablesXReturn.add(variable);

			if (!AlgebraUtil.isXLetXUngroup(operator.getChild())) {
				super.visit(operator);
			}
		}

	}

	/**
	 * Removes an XRename whose child is an XReturn by renaming the rename's source to its target
	 * inside the XReturn's child and substituting that child for the XRename, so both operators
	 * disappear.
	 */
	private static class RewriteRemoveXReturnXRenameVisitor
	extends AlgebraPreOrderSubstituteVisitor {

		private Algebra algebra;
		private XOperator root;
		private boolean isChanged;
		/**
		 * The algebra's own used-once set, updated in place as renames happen.
		 */
		private Set allVariablesUsedOnce;

		private boolean rewrite(Algebra algebra) 
		throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAllVariablesUsedOnce() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
			assert (substitute == null);
			assert (recalculateVariablesFlags.isEmpty());

			this.algebra = algebra;
			root = algebra.getRoot();
			isChanged = false;
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();

			stopAtLabeledSubtree = true;

			root.accept(this);

			assert (substitute == null);

			return isChanged;
		}

		public void visit(XRename operator)
		throws XQueryException {
			super.visit(operator);

			// Renames under an XQuantify, with a positional variable or with a type declaration
			// are kept.
			if (operator.getChild().getOperatorKind() == XOperator.XRETURN
			&&  !operator.isChildOfXQuantify() && !operator.hasPositionalVariable() && !operator.hasTypeDeclaration()) {
				XReturn xreturn = (XReturn) operator.getChild();
				// An XReturn whose child, after any XSelects, is an XSort is kept.
				if (!isXSort(xreturn)) {
					// The quantifier of the XReturn target's type, computed over the XReturn's
					// child, must equal 0 for the rewrite to go ahead.
					int occurrence = AlgebraGetXQTypeVariable.getXQTypeVariable(xreturn.getChild(), xreturn.getTargetVariable()).quantifier();
					assert (Quantifier.debugCheck(occurrence));

					if (occurrence == 0) {
						String sourceVariable = operator.getSourceVariable();
						String targetVariable = operator.getTargetVariable();

						XOperator child = AlgebraReplaceVariable.replace(xreturn.getChild(), sourceVariable, targetVariable);
						if (operator.hasTypeDeclaration()) {
							AlgebraUtil.renameExpressionLocationMapping(algebra, sourceVariable, targetVariable);
						}

						// The source name disappears, so it leaves the used-once set; the target
						// leaves it only when the target alone was used once. Example: source not
						// used once and target used once leaves neither in the set, while both
						// used once keeps the target.
						boolean usedOnceSource = allVariablesUsedOnce.contains(sourceVariable);
						boolean usedOnceTarget = allVariablesUsedOnce.contains(targetVariable);

						allVariablesUsedOnce.remove(sourceVariable);
						if (!usedOnceSource && usedOnceTarget) {
							allVariablesUsedOnce.remove(targetVariable);
						}

						// Declared variables are recalculated, and the substitute takes the
						// XRename's place in its parent.
						recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

						substitute = child;

						isChanged = true;
					}
				}
			}
		}

		/**
		 * Follows XSelect children down from the XReturn's child and reports whether the first
		 * other operator is an XSort. Example: XSelect, XSelect, XSort gives true; XSelect then
		 * XJoin gives false.
		 */
		private boolean isXSort(XReturn operator) {
			assert (operator != null);

			boolean searchingForXSort = true;
			boolean IsXSort = false;
			XOperator child = operator.getChild();
			assert (child != null);

			// skip XSelect operators until an XSort or another operator is found
			while (searchingForXSort && !IsXSort) {
				switch (child.getOperatorKind()) {
					case XOperator.XSELECT: // XSelect
						child = ((XSelect) child).getChild();
						assert (child != null);
						break;
					case XOperator.XSORT: // XSort
						IsXSort = true;
						break;
					default:
						searchingForXSort = false;
						break;
				}
			}

			return IsXSort; 
		}

	}

	/**
	 * Replaces each XProject without source information, which is asserted to be a link, by its
	 * child.
	 */
	private static class RewriteRemoveXProjectVisitor
	extends AlgebraPreOrderSubstituteVisitor {	

		private Algebra algebra;
		private boolean isChanged;

		private boolean rewrite(Algebra algebra) 
		throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getType() != Algebra.TYPE_VIEW);
			assert (algebra.getAllAlgebraViews() != null);
			assert (!algebra.getAllAlgebraViews().isEmpty());

			this.algebra = algebra;
			isChanged = false;

			algebra.getRoot().accept(this);

			// A substitute still pending after the traversal is installed as the new root.
			if (substitute != null) {
				algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XProject operator)
		throws XQueryException {
			// This override does not call super.visit, so nothing below an XProject is visited; an
			// XProject with source information is left as it is.
			if (operator.getSourceInfo() == null) {
				assert (AlgebraUtil.isLink(algebra, operator));

				substitute = operator.getChild();

				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

				isChanged = true;
			}
		}

	}

}
