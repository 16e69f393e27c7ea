/*
 * Finds the XQuery type of a named variable by walking an algebra operator tree in pre-order and
 * stopping at the first operator that binds that name. The two static entry points each build a
 * fresh visitor, store the name and a flag in its fields, and start it at the root. Each visit
 * method either matches the name against the variables its operator binds and records that
 * binding's type, or passes control on to its children. The recorded type doubles as the stop
 * signal: child traversals check it and skip the remaining subtrees once it is set, and every
 * visit asserts it is still unset on entry.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.Set;

public class AlgebraGetXQTypeVariable {

	/**
	 * Holds the state of a single lookup; a new instance is created per public call, so these
	 * fields never carry over from one search to the next.
	 */
	private static class AlgebraGetXQTypeVariableVisitor 
	extends AlgebraPreOrderVisitor {
		/**
		 * Name being searched for, compared by exact string equality against operator variables
		 * and declared-variable sets.
		 */
		private String variable;
		/**
		 * Stays null until a binding is found; a non-null value both carries the result and halts
		 * further descent.
		 */
		private XQType xqtype = null;
		/**
		 * When true, an XReturn's own target variable is not accepted as a match, so the search
		 * goes on below it toward the operator that first declared the name.
		 */
		private boolean ignoreXReturn = false;

		/**
		 * Sets the search state, runs the visitor from op and asserts that a type was found, so
		 * callers are expected to pass a name that is bound somewhere under op.
		 */
		private XQType getXQTypeVariable(XOperator op, String v,
				boolean ignoreReturnVariableOfXReturn)
		throws XQueryException {
			variable = v;
			ignoreXReturn = ignoreReturnVariableOfXReturn;
			op.accept(this);
			assert xqtype != null;
			return xqtype;
		}

		@Override
		public void visit(XDeclare op) throws XQueryException {
			assert xqtype == null;
			// The first declared variable whose target name matches supplies the type, and the
			// operator's subtree is then not entered.
			for (XDeclare.Var var : (Collection<XDeclare.Var>) op.getVariables().values()) {
				if (var.getTargetVariable().compareTo(variable) == 0) {
					xqtype = var.getXQTypeTargetVariable();
					return;
				}
			}
			super.visit(op);
		}
		
		@Override
		public void visit(XDJoin op) throws XQueryException {
			assert xqtype == null;
			// Both join kinds share one strategy that descends only into the side declaring the
			// variable when that side is known.
			visitXJoinOperator(op);
		}

		@Override
		public void visit(XEvaluate op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XEvery op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			visitXMultiAryOperator(op);
		}

		@Override
		public void visit(XFunction op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XIf op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			// The then branch is searched first; the else branch is searched only when the then
			// branch left the type unset.
			op.getThenChild().accept(this);
			if (xqtype == null) {
				op.getElseChild().accept(this);
			}
		}
		
		@Override
		public void visit(XJoin op) throws XQueryException {
			assert xqtype == null;
			visitXJoinOperator(op);
		}

		@Override
		public void visit(XLet op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XOuterJoin op)
		throws XQueryException
		{
			assert xqtype == null;
			super.visit(op);
		}

		@Override
		public void visit(XRename op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			// The optional positional variable is checked only after the target variable fails to
			// match.
			if (op.hasPositionalVariable() && 
					isTargetVariable(op.getPositionalVariable())) 
			{
				xqtype = op.getXQTypePositionalVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XReturn op)
		throws XQueryException
		{
			assert xqtype == null;
			if (!ignoreXReturn && isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XSequence op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			visitXMultiAryOperator(op);
		}

		@Override
		public void visit(XSelect op)
		throws XQueryException
		{
			assert xqtype == null;
			super.visit(op);
		}

		@Override
		public void visit(XSome op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			visitXMultiAryOperator(op);
		}

		@Override
		public void visit(XSource op) 
		throws XQueryException
		{
			assert xqtype == null;
			// A source can declare several variables; without a target variable each one is typed
			// individually, otherwise the single declared variable is the target variable and
			// takes its type.
			Set allVariables = op.getAllDeclaredVariables();
			if (allVariables.contains(variable)) {
				if (!op.hasTargetVariable()) {
					xqtype = op.getXQTypeVariable(variable);
				} else {
					assert allVariables.size() == 1;
					xqtype = op.getXQTypeTargetVariable();
				}
			}
			super.visit(op);
		}

		@Override
		public void visit(XSort op)
		throws XQueryException
		{
			assert xqtype == null;
			super.visit(op);
		}

		@Override
		public void visit(XTag op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XTransform op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			// Children are searched in the order variables, modify, return, each one only if the
			// earlier ones found nothing.
			op.getVariablesChild().accept(this);
			if (xqtype == null) {
				op.getModifyChild().accept(this);
				if (xqtype == null) {
					op.getReturnChild().accept(this);
				}
			}
		}

		public void visit(XUngroup op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XUpdate op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			super.visit(op);
		}

		@Override
		public void visit(XWindow op)
		throws XQueryException
		{
			assert xqtype == null;
			if (isTargetVariable(op.getTargetVariable())) {
				xqtype = op.getXQTypeTargetVariable();
				return;
			}
			// The eight optional window variables are tested in a fixed order, each only when the
			// window has it; a name equal to the end item, for example, is reached only after all
			// four start variables miss.
			if (op.hasStartItem() && 
					isTargetVariable(op.getStartItem()))
			{
				xqtype = op.getXQTypeStartItem();
				return;
			}
			if (op.hasStartItemPosition() && 
					isTargetVariable(op.getStartItemPosition()))
			{
				xqtype = op.getXQTypeStartItemPosition();
				return;
			}
			if (op.hasStartNextItem() && 
					isTargetVariable(op.getStartNextItem()))
			{
				xqtype = op.getXQTypeStartNextItem();
				return;
			}
			if (op.hasStartPreviousItem() && 
					isTargetVariable(op.getStartPreviousItem()))
			{
				xqtype = op.getXQTypeStartPreviousItem();
				return;
			}
			if (op.hasEndItem() && 
					isTargetVariable(op.getEndItem()))
			{
				xqtype = op.getXQTypeEndItem();
				return;
			}
			if (op.hasEndItemPosition() && 
					isTargetVariable(op.getEndItemPosition()))
			{
				xqtype = op.getXQTypeEndItemPosition();
				return;
			}
			if (op.hasEndNextItem() && 
					isTargetVariable(op.getEndNextItem()))
			{
				xqtype = op.getXQTypeEndNextItem();
				return;
			}
			if (op.hasEndPreviousItem() && 
					isTargetVariable(op.getEndPreviousItem()))
			{
				xqtype = op.getXQTypeEndPreviousItem();
				return;
			}
			// The input child is searched first, then the start condition, then the end condition
			// when one exists.
			op.getChild().accept(this);
			if (xqtype == null) {
				op.getStartConditionChild().accept(this);
			}
			if (xqtype == null && op.hasEndConditionChild()) {
				op.getEndConditionChild().accept(this);
			}
		}

		// Class specific methods

		private AlgebraGetXQTypeVariableVisitor() {
		}

		/**
		 * If the variable is in the left child's declared set, only the left child is visited; if
		 * it is in neither set, the left child is tried first and the right one only while the
		 * type is still null.
		 */
		private void visitXJoinOperator(XJoinOperator op)
		throws XQueryException
		{
			if (isDeclaredLeftSubtree(op)) {
				op.getLeftChild().accept(this);
			} else if (isDeclaredRightSubtree(op)) {
				op.getRightChild().accept(this);
			} else {
				op.getLeftChild().accept(this);
				if (xqtype == null) {
					op.getRightChild().accept(this);
				}
			}
		}

		private void visitXMultiAryOperator(XMultiAryOperator op) 
		throws XQueryException
		{
			assert xqtype == null;

			int childrenSize = op.size();
			for (int i=0; i<childrenSize; ++i) {
				// Stops before the next child once an earlier child has recorded a type, which
				// keeps the entry assert of each visit method valid.
				if (xqtype != null) break;
				op.getChild(i).accept(this);
			}
		}

		private boolean isDeclaredLeftSubtree(XBinaryOperator op) {
			return op.getAllLeftDeclaredVariables().contains(variable);
		}

		private boolean isDeclaredRightSubtree(XBinaryOperator op) {
			return op.getAllRightDeclaredVariables().contains(variable);
		}

		/**
		 * Exact, case-sensitive string equality, since compareTo returns zero only for identical
		 * character sequences.
		 */
		private boolean isTargetVariable(String targetVariable) {
			return variable.compareTo(targetVariable) == 0;
		}
	}

	// Class specific methods

	private AlgebraGetXQTypeVariable() {
	}

	public static XQType getXQTypeVariable(XOperator root, String v)
	throws XQueryException
	{
		// Passes false, so an XReturn whose target variable matches the name supplies the type
		// directly.
		return (new AlgebraGetXQTypeVariableVisitor()).getXQTypeVariable(
				root, v, false);
	}

	// This method allows callers to ignore the XReturn target variable when searching
	// for the declaration of the variable.
	public static XQType getXQTypeVariableDeclaration(XOperator root, String v)
	throws XQueryException
	{
		// Passes true; for a name bound by an XReturn, the type then comes from the operator below
		// that declares the same name.
		return (new AlgebraGetXQTypeVariableVisitor()).getXQTypeVariable(
				root, v, true);
	}

}
