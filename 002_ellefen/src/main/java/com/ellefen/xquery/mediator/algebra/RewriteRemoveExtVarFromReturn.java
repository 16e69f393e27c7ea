/*
 * Rewrites the algebra so that an XReturn returning a variable from outside its own input instead
 * returns a fresh variable bound below it. A substituting visitor walks down from the root. At a
 * qualifying XReturn it builds a replacement that ungroups the variable into a fresh name, binds
 * that name with an XLet, joins this to the return's input and returns the let variable. XLet and
 * XRename parents rebuild around such a replacement, and one that reaches the top becomes the new
 * algebra root.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

/**
 * XQuery Algebra rewrite optimization that looks for external variable in return nodes and pushes them
 * downward.
 */
public class RewriteRemoveExtVarFromReturn extends RewriteRule
{
	public void rewrite(Algebra algebra, int algebraPrepareContextIndex) throws XQueryException
	{
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		// This rule accepts only prepare context index 0.
		assert (algebraPrepareContextIndex == 0);

		// Rewrite algebra
		isChanged = new	RewriteRemoveExtVarFromReturnVisitor().rewrite(algebra);
		// Quantifiers and statistics are recomputed only when the tree actually changed.
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}

	private static class RewriteRemoveExtVarFromReturnVisitor extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private XOperator root;
		private XDeclare xdeclare;
		private boolean isChanged;
		/**
		 * Shared with the algebra; each fresh let variable made for a non-root return is added
		 * here.
		 */
		private Set allVariablesUsedOnce;

		public boolean rewrite(Algebra algebra) throws XQueryException
		{
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAllVariablesUsedOnce() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);

			this.algebra = algebra;
			varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			root = algebra.getRoot();
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			xdeclare = null;
			isChanged = false;

			// Visiting may leave a replacement in substitute; one left after the root visit
			// replaces the root below.
			root.accept(this);

			// Algebra tree may have changed and if so the new algebra root must be set
			if (substitute != null)
			{
				assert (xdeclare != null);
				this.algebra.setRoot(substitute);
			}

			return isChanged;
		}

		/**
		 * Remember the last XDeclare node so that we know whether or not the root XReturn variable is declared.
		 */
		public void visit(XDeclare xdeclare) throws XQueryException 
		{
		    this.xdeclare = xdeclare;
		}

		public void visit(XLet xlet) throws XQueryException
		{
			xlet.getChild().accept(this);
			if (substitute != null)
			{
				// The child's replacement is taken as an XReturn whose target variable becomes the
				// source of a new XLet built from this one.
				XReturn returnChild = (XReturn) substitute;

				substitute = AlgebraUtil.createXLetVarCal(
					xlet,
					returnChild.getTargetVariable(),
					substitute);
			}

			// Rebuilding below can change the declared and external variables, so they are
			// recomputed when flagged.
			if (recalculateVariablesFlags.isSet())
			{
				xlet.calculateVariables();
			}
		}

		public void visit(XProject xProject) throws XQueryException
		{
			assert (false);
		}

		public void visit(XRename xrename) throws XQueryException
		{
			// Visit child node
			xrename.getChild().accept(this);
			if (substitute != null)
			{
				XReturn returnChild = (XReturn) substitute;

				substitute = AlgebraUtil.createXRenameVarCal(
					xrename,
					returnChild.getTargetVariable(),
					substitute);
			}

			if (recalculateVariablesFlags.isSet())
			{
				xrename.calculateVariables();
			}
		}
		public void visit(XReturn xreturn) throws XQueryException
		{
			super.visit(xreturn);

			// Case one: a non-root return whose variable is not declared in its child. With fresh
			// names g and l, return $v over C becomes return $l over join(C, let g to $l over
			// ungroup of $v into g).
			if ((xreturn != root) && !isTargetVariableDeclaredByChild(xreturn))
			{
				String groupVarName = varNameGenerator.newVarName();

				XUngroup xungroup = AlgebraUtil.createXUngroupVarCal(xreturn.getTargetVariable(), groupVarName);

				String letVarName = varNameGenerator.newVarName();
				XLet xlet = AlgebraUtil.createXLetVarCal(groupVarName, letVarName, xungroup);

				// New let variable: maintain variable statistics
				if (allVariablesUsedOnce != null)
				{
					boolean allVariablesUsedOnceAdded = allVariablesUsedOnce.add(letVarName);
					// newVarName is expected to give an unseen name, so adding it must succeed.
					assert (allVariablesUsedOnceAdded);
				}

				XJoin xjoin = AlgebraUtil.createXJoinVarCal(xreturn.getChild(), xlet);
				substitute = AlgebraUtil.createXReturnVarCal(letVarName, xjoin);
				isChanged = true;
			}
			else if (xreturn == root && xdeclare != null && xdeclare.getAllDeclaredVariables().contains(xreturn.getTargetVariable()))
			{
				// The child must be a join operator (operator kinds 1 and 5)
				assert (xreturn.getChild().getOperatorKind() == XOperator.XDJOIN || xreturn.getChild().getOperatorKind() == XOperator.XJOIN);
				// Case two is the root return of a variable declared by the remembered XDeclare.
				// Its child must be a join whose right side does not declare the variable. The
				// ungroup and let are therefore joined to the right child only, and the left child
				// is put back with an XDJoin on top.
				XJoinOperator childJoin = (XJoinOperator) xreturn.getChild();
				assert (!childJoin.getAllRightDeclaredVariables().contains(xreturn.getTargetVariable()));

				String groupVarName = varNameGenerator.newVarName();

				XUngroup xungroup = AlgebraUtil.createXUngroupVarCal(xreturn.getTargetVariable(), groupVarName);

				String letVarName = varNameGenerator.newVarName();
				XLet xlet = AlgebraUtil.createXLetVarCal(groupVarName, letVarName, xungroup);

				XJoin xjoin = AlgebraUtil.createXJoinVarCal(childJoin.getRightChild(), xlet);
				substitute = AlgebraUtil.createXReturnVarCal(
					letVarName,
					AlgebraUtil.createXDJoinVarCal(childJoin.getLeftChild(), xjoin));
				isChanged = true;
			}
		}

		/**
		 * True when the child subtree declares the return's variable, so the return does not use
		 * an external one.
		 */
		private boolean isTargetVariableDeclaredByChild(XReturn xreturn)
		{
			assert (xreturn != null);
			return xreturn.getChild().getAllDeclaredVariables().contains(xreturn.getTargetVariable());
		}
	}
}
