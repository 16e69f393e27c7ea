/*
 * Rewrites algebra trees by moving the XLet operators that bind variables next to the operator
 * that uses them, so one source can evaluate both together; it also turns prolog variable algebras
 * into XLet chains inside the main algebra. The rule id passed to rewrite selects one of five
 * private visitors, each created fresh per call; the visitor's rewrite returns whether the tree
 * changed, and rewrite copies that result, plus the visitor's isCloned and isToRemove, into the
 * inherited flags that tell the caller to recompute quantifiers or statistics. The XSelect,
 * XProject and XRename/XLet visitors share static helpers that choose between two strategies: if
 * any target variable of the XLets to inline is missing from the algebra's used-once set, the
 * XLets are cloned and given fresh names; otherwise they are copied under their own names and the
 * originals are flagged toRemove. The root must already carry quantifiers before rewrite is
 * called.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.MediatorUtil;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

// implements the variable inlining rewrite rules. these rules calculate replacements and on the fly algebra trees.
public class RewriteVariableInlining extends RewriteRule {

	/**
	 * Rule ids passed to rewrite as rewriteRuleId; any other value fails the assertion at the top
	 * of rewrite and reaches the default case, which asserts false.
	 */
	public static final int INLINE_XRENAME_XLET = 1;
	public static final int INLINE_XPROJECT = 2;
	public static final int INLINE_XSELECTSQL = 3;
	public static final int INLINE_XSELECT = 4;
	public static final int INLINE_XDECLARE = 5;

	// this method implements the the INLINE_XRENAME_XLET, INLINE_XPROJECT, INLINE_XSELECTSQL, INLINE_XSELECT and INLINE_XDECLARE rewrite rules.
	public void rewrite(Algebra algebra, int rewriteRuleId) throws XQueryException {
		// Precondition chain: the algebra, its root, its prepare context and that context's name
		// generator, static context and type visitor must all exist before any visitor runs.
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert    ((rewriteRuleId == INLINE_XRENAME_XLET)
					|| (rewriteRuleId == INLINE_XPROJECT)
					|| (rewriteRuleId == INLINE_XSELECT)
					|| (rewriteRuleId == INLINE_XSELECTSQL)
					|| (rewriteRuleId == INLINE_XDECLARE));

		AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
		XOperator root = algebra.getRoot();

		// The XRename/XLet visitor reads quantifiers of XRename operators, so they must already be
		// calculated when the rule starts.
		assert (root.quantifierIsSet());
		
		// These two flags are reset on every call, so a case that breaks early reports no change;
		// isCloned, isToRemove and isUpdateStatisticsNeeded are not reset here and only the helper
		// that runs writes them.
		isChanged = false;
		isCalculateQuantifiersNeeded = false;
		
		switch (rewriteRuleId) {
			case INLINE_XRENAME_XLET: { 

				// builtin XQuery algebras are only rewritten when they contain a sequence
				if ((algebra.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY) && (algebra.getNrOfSequence() <= 0)) break;

				inlineXRenameXLet(algebra);
				break;
			}
			case INLINE_XPROJECT: { 
				// XProject inlining runs for every source except the builtin XQuery one.
				if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
					inlineXProject(algebra);
				}
				break;
			}
			case INLINE_XSELECTSQL: { 
				// Both guards must pass: at least one SQL source or SQL adapter extension, and at
				// least one select; with no selects there is no XSelect for the visitor to
				// rewrite.
				if ((algebra.getNrOfSqlSources() <= 0) && (algebra.getNrOfSqlAdapterExtension() <= 0)) break;
				if (algebra.getNrOfSelects() <= 0) break;

				inlineXSelectSql(algebra);
				break;
			}
			case INLINE_XSELECT: {
				// Non-collection XSelect inlining needs a non-builtin source and at least one
				// select in the algebra.
				if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
					if (algebra.getNrOfSelects() > 0) {
						inlineXSelect(algebra);
					}
				}
				break;
			}
			case INLINE_XDECLARE: { 
				// Precondition: function inlining is enabled on the prepare context, which is cast
				// to its implementation class to read that setting.
				assert (((PrepareContextImpl)algebraPrepareContext).getInlineFunctions());
				// Only the main algebra is rewritten, and only when the context holds other
				// algebras besides it, such as the variable algebras whose roots are moved into
				// the main tree.
				if    ((algebra.getType() == Algebra.TYPE_MAIN)
						&& (algebraPrepareContext.getNrOfAlgebras() > 1)) {
					inlineXDeclare(algebra);
				}
				break;
			}
			default: {
				assert (false);
			}
		}
	}

	// this methods implements the INLINE_XRENAME_XLET rewrite rule.
	private void inlineXRenameXLet(Algebra algebra) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// A new visitor per call means its mappings, loop counters and pending lists start empty
		// each time.
		RewriteXRenameXLetVariableInliningVisitor visitor = new RewriteXRenameXLetVariableInliningVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;

		isCloned = visitor.isCloned;
		// Cloning happens only inside an actual inlining, so isCloned without isChanged would mean
		// a broken visitor.
		assert (isCloned && isChanged || !isCloned);

		// On change, quantifiers must be recomputed; statistics are updated only when cloned
		// operators were added, and the toRemove result is taken only here, so an unchanged run
		// leaves isToRemove as it was.
		if (isChanged) {
			isCalculateQuantifiersNeeded = true;
			isUpdateStatisticsNeeded = isCloned;
			isToRemove = visitor.isToRemove;
		}
	}

	// this methods implements the INLINE_XSELECT rewrite rule.
	private void inlineXSelect(Algebra algebra) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		RewriteXSelectVariableInliningVisitor visitor = new RewriteXSelectVariableInliningVisitor();

		// false selects the general mode, in which any single common source is accepted rather
		// than SQL only.
		isChanged = visitor.rewrite(algebra, false);
		isCalculateQuantifiersNeeded = false;
		
		isCloned = visitor.isCloned;
		assert (isCloned && isChanged || !isCloned);

		// Unlike the XRename path these flags are written even when nothing changed; quantifier
		// recalculation is left to the visitor, which sets calculateQuantifiers itself.
		isUpdateStatisticsNeeded = isCloned;
		isToRemove = visitor.isToRemove;
		assert (isToRemove && isChanged || !isToRemove);
	}

	// this methods implements the INLINE_XSELECTSQL rewrite rule.
	private void inlineXSelectSql(Algebra algebra) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		RewriteXSelectVariableInliningVisitor visitor = new RewriteXSelectVariableInliningVisitor();

		// true restricts the visitor to selections whose common source is SQL.
		isChanged = visitor.rewrite(algebra, true);
		isCalculateQuantifiersNeeded = false;
		
		isCloned = visitor.isCloned;
		assert (isCloned && isChanged || !isCloned);

		isUpdateStatisticsNeeded = isCloned;
		isToRemove = visitor.isToRemove;
		assert (isToRemove && isChanged || !isToRemove);
	}

	// this methods implements the INLINE_XPROJECT rewrite rule.
	private void inlineXProject(Algebra algebra) throws XQueryException {
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		RewriteXProjectVariableInliningVisitor visitor = new RewriteXProjectVariableInliningVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;

		isCloned = visitor.isCloned;
		assert (isCloned && isChanged || !isCloned);

		// XProject inlining requests a statistics update on any change, not only when cloning.
		isUpdateStatisticsNeeded = isChanged;
		isToRemove = visitor.isToRemove;
		assert (isToRemove && isChanged || !isToRemove);
	}

	// this methods implements the INLINE_XDECLARE rewrite rule.
	private void inlineXDeclare(Algebra algebra) throws XQueryException {
		assert (algebra != null);

		RewriteXDeclareVariableInliningVisitor visitor = new RewriteXDeclareVariableInliningVisitor();

		// Every flag follows the single change result; isToRemove is not touched by this rule.
		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
		isCloned = isChanged;
	}

	// cleanup method. if a XLet is inlined and it was a XLet that corresponds to a prolog variable then the XDeclare operator should be removed.
	// the removed XDeclare operator is returned.
	private static XDeclare removeXDeclare(Algebra algebra, XOperator operator, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		// Precondition: the subtree below operator holds an XDeclare; the visitor unlinks it and
		// hands it back so its external variables can be merged elsewhere.
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (operator != null);
		assert (XDeclare.findXDeclare(operator) != null);

		return new AlgebraRemoveXDeclareVisitor().removeXDeclare(algebra, operator, algebraPrepareContext);
	}

	// this method walks over the given ArrayList of XLet operators and returns a cloned ArrayList of XLet operators.
	private static ArrayList cloneAllXLet(ArrayList allXLet) throws XQueryException {
		// Order is preserved, one cloneOperator result per input XLet, so the list can be joined
		// in the same order as the original.
		assert (allXLet != null);
		assert (!allXLet.isEmpty());

		ArrayList allClonedXLet = new ArrayList();

		Iterator allXLetIter = allXLet.iterator();

		while (allXLetIter.hasNext()) {
			XLet xlet = (XLet)allXLetIter.next();

			allClonedXLet.add(xlet.cloneOperator());
		}

		return allClonedXLet;
	}

	 // this method walks over the given ArrayList of XLet operators and returns a new ArrayList of copied XLet operators.
	private static ArrayList copyAllXLet(ArrayList allXLet, Algebra algebra) throws XQueryException {
		// Each new XLet keeps the target variable name of its source, so no renaming of references
		// is needed on this path.
		assert (allXLet != null);
		assert (!allXLet.isEmpty());
		
		ArrayList allCopiedXLet = new ArrayList();

		Iterator allXLetIter = allXLet.iterator();

		while (allXLetIter.hasNext()) {
			XLet xlet = (XLet)allXLetIter.next();

			// Each new XLet is built from the source XLet and its own target variable, with
			// variables and quantifiers calculated against this algebra.
			allCopiedXLet.add(AlgebraUtil.createXLetVarQfyCal(xlet, xlet.getTargetVariable(), algebra));
		}

		return allCopiedXLet;
	}
	
	// true: if one of the target variables of the given ArrayList of XLet operators is used more than once. false:otherwise
	private static boolean isToClone(ArrayList allXLet, Set allVariablesUsedOnce) {
		// The scan stops at the first XLet whose target variable is not in the used-once set.
		// Example: targets [a, b] with used-once {a} gives true once b is reached; with used-once
		// {a, b} it gives false. An empty used-once set always yields true for a non-empty list.
		assert (allXLet != null);
		assert (!allXLet.isEmpty());
		assert (allVariablesUsedOnce != null);

		boolean isToClone = false;

		Iterator allXLetIter = allXLet.iterator();

		while (allXLetIter.hasNext() && !isToClone) {
			XLet xlet = (XLet)allXLetIter.next();

			isToClone = !allVariablesUsedOnce.contains(xlet.getTargetVariable());
		}

		return isToClone;
	}

	// a XLet operator can be copied instead of cloned if it is not marked scope sensitive.
	// this method sets the push allowed flag of a XLet operator that can safely be copied.
	private static void setPushAllowedFlag(ArrayList allXLet) {
		// Only sets the flag; an XLet that is scope sensitive keeps whatever push allowed value it
		// already had.
		assert (allXLet != null);

		Iterator allXLetIter = allXLet.iterator();

		while (allXLetIter.hasNext()) {
			XLet xlet = (XLet)allXLetIter.next(); 

			if  (!xlet.isScopeSensitive()) {
				xlet.setPushAllowed(true);
			}
		}
	}

	// this method sets the toRemove flag of a XLet operator that can be physically removed from the algebra tree.
	private static void setToRemoveFlag(ArrayList allXLet) {
		// Called on the original XLets after they have been copied, so the originals can later be
		// removed from the tree; callers report this through isToRemove.
		assert (allXLet != null);

		Iterator allXLetIter = allXLet.iterator();

		while (allXLetIter.hasNext()) {
			XLet xlet = (XLet)allXLetIter.next(); 
			xlet.setToRemove(true);
		}
	}

	// this method calculates all the XLet operators that have to be inlined for a given set of variables. this is done transitively:
	// all external variables of a XLet operator that has to be inlined have to be inlined as well.
	private static ArrayList getAllXLetToInline(XOperator root, Set variablesToInline) throws XQueryException {
		assert (root != null);
		assert (variablesToInline != null);
		assert (!variablesToInline.isEmpty());
		
		// The visitor copies variablesToInline before working, so the caller's set is left
		// unchanged.
		return new AlgebraGetAllXLetToInlineVisitor().getAllXLetToInline(variablesToInline, root);
	}

	// this visitor removes the XDeclare operators from the given algebra tree and returns the removed XDeclare operator.
	private static class AlgebraRemoveXDeclareVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * The last XDeclare reached in the walk; null if none was visited.
		 */
		private XDeclare xdeclare;

		private XDeclare removeXDeclare(Algebra algebra, XOperator root, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (root != null);
			assert (XDeclare.findXDeclare(root) != null);
			assert (algebraPrepareContext != null);

			// The inherited algebra and name generator fields must be set before accept because
			// the base substitute/remove visitor works with them during the walk.
			this.algebra = algebra;
			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();

			root.accept(this);

			return xdeclare;
		}

		public void visit(XDeclare xdeclare) throws XQueryException {
			// Setting remove tells the base visitor to unlink the visited XDeclare from its
			// parent.
			remove = true;
			this.xdeclare = xdeclare;
		}
	}

	// this visitor walks over the given algebra tree and returns true if there is an XFunction operator or XSource operator present. false:otherwise.
	private static class AlgebraHasXSourceXFunctionVisitor extends AlgebraPreOrderVisitor {
		/**
		 * Only ever set to true during a walk; reset at the start of each call so an instance can
		 * be reused.
		 */
		private boolean hasXSourceXFunction = false;

		private boolean hasXSourceXFunction(XOperator root) throws XQueryException {
			assert (root != null);

			hasXSourceXFunction = false;

			root.accept(this);

			return hasXSourceXFunction;
		}

		public void visit(XFunction xfunction) throws XQueryException {
			// super.visit runs first so the walk still reaches operators below an XFunction or
			// XSource.
			super.visit(xfunction);
			hasXSourceXFunction = true;
		}

		public void visit(XSource xsource) throws XQueryException {
			super.visit(xsource);
			hasXSourceXFunction = true;
		}
	}

	// this visitor walks over the given algebra tree and calculates the given set of variables by replacing a XLet operator
	// that corresponds to a variable by the external variables the XLet operator.
	// Finally, an ArrayList is returned that contains all the XLet operators that have to be inlined.
	private static class AlgebraGetAllXLetToInlineVisitor extends AlgebraPostOrderVisitor {
		/**
		 * Variables still waiting for their XLet; it grows with the external variables of each
		 * XLet found.
		 */
		private Set variablesToInline;
		/**
		 * Collected XLets, newest first, because each match is inserted at index 0.
		 */
		private ArrayList operatorsToInline;

		private ArrayList getAllXLetToInline(Set externalVariables, XOperator root) throws XQueryException {
			assert (externalVariables != null);
			assert (!externalVariables.isEmpty());
			assert (root != null);

			// copy the given external variables.
			variablesToInline = new HashSet();
			variablesToInline.addAll(externalVariables);
			operatorsToInline = new ArrayList();

			root.accept(this);

			return operatorsToInline;
		}

		public void visit(XLet xlet) throws XQueryException { 
			// A matching XLet's own subtree is not walked further. Example: pending {x}; XLet $x
			// with externals {y} gives list [x] and pending {y}; a later XLet $y gives [y, x], so
			// a dependency found after its dependent comes first in the list.
			if (variablesToInline.contains(xlet.getTargetVariable())) {
				// replace the visited target variable by the set of external variables.
				operatorsToInline.add(0, xlet);
				variablesToInline.remove(xlet.getTargetVariable());
				variablesToInline.addAll(xlet.getAllExternalVariables());
			}
			else {
				super.visit(xlet);
			}
		}
	}

	// implements the INLINE_XDECLARE algebra rewrite rule.
	// inlines the prolog variables as XLet operators.
	private static class RewriteXDeclareVariableInliningVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * Read once per rewrite and used for variable algebras, module contexts and the algebra
		 * list.
		 */
		private AlgebraPrepareContext algebraPrepareContext;
		/**
		 * Starts false on each new visitor and becomes true only after one XDJoin has been
		 * rewritten.
		 */
		private boolean isChanged;

		private boolean rewrite(Algebra algebra) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getType() == Algebra.TYPE_MAIN);
			assert (algebra.getRoot() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
			assert (algebra.getAllAlgebraReferences() != null);

			// algebra and varNameGenerator are inherited fields that removeXDeclare and the XLet
			// factories use.
			this.algebra = algebra;
			algebraPrepareContext = this.algebra.getAlgebraPrepareContext();

			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
			assert (varNameGenerator != null);

			XOperator root = algebra.getRoot();

			// Without an XDeclare or without any referenced prolog variable the walk is skipped
			// and false is returned.
			if (XDeclare.findXDeclare(root) != null && hasPrologVariables(algebra)) { 
				root.accept(this);
			}

			return isChanged;
		}

		// only a XDJoin operator with a XDeclare operator as left child is rewritten.
		public void visit(XDJoin xdjoin) throws XQueryException {
			
			// Any other XDJoin is left as is; this override does not call super.visit, so the walk
			// does not go below an XDJoin.
			if (xdjoin.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
				XDeclare xdeclare = (XDeclare)xdjoin.getLeftChild();

				// One failing check leaves the whole XDJoin unchanged, with no partial inlining.
				if (isInliningAllowed()) {
					ArrayList allXLetOperators = new ArrayList();

					// sort all the "XQuery" prolog variables in dependency order
					Set allSortedPrologVariables = getAllSortedPrologVariables(algebra, algebraPrepareContext);

					// The set is a LinkedHashSet filled in dependency order, so each XLet created
					// here follows the XLets of the variables it reads.
					Iterator allSortedPrologVariablesIter = allSortedPrologVariables.iterator();
					
					while (allSortedPrologVariablesIter.hasNext()) {
						String variable = (String)allSortedPrologVariablesIter.next();

						// get the algebra of the prolog variable
						Algebra anonymousFunctionAlgebra = algebraPrepareContext.getAlgebra(variable);

						assert (anonymousFunctionAlgebra != null);
						assert (anonymousFunctionAlgebra.getType() == Algebra.TYPE_VARIABLE);
						assert (anonymousFunctionAlgebra.getOriginalExpression() != null);
						
						// each prolog variable is represented by a variable declaration expression.
						assert (anonymousFunctionAlgebra.getOriginalExpression().getExpressionKind() == Expression.VAR_DECL);

						// Each variable algebra has an XReturn root declaring exactly one
						// variable, as the assertions below require.
						XOperator child = anonymousFunctionAlgebra.getRoot();

						assert (child != null);
						assert (child.getOperatorKind() == XOperator.XRETURN);
						assert (child.getAllDeclaredVariables().size() == 1);

						XOperator childToUse = null;

						// When the XReturn just returns the target of an XLet below it, that
						// XLet's child is used directly and not cloned; otherwise the whole
						// XReturn tree is cloned.
						if (AlgebraUtil.isXReturnXLetWithTargetVariableReturned((XReturn)child)) {
							childToUse = getLeaf((XReturn)child);
						}
						else {
							childToUse = child.cloneOperator();
						}

						// The single declared variable of the chosen subtree is the value the new
						// XLet binds to the prolog variable name.
						String targetVariable = (String)(childToUse.getAllDeclaredVariables().iterator().next());

						assert (targetVariable != null);

						// the prolog variable algebra can itself contain again a XDeclare operator
						if (XDeclare.findXDeclare(childToUse) != null) {
							// A nested XDeclare is removed from the inlined subtree so that only
							// the outer XDeclare declares variables in the main tree.
							XDeclare xdeclare1 = removeXDeclare(algebra, childToUse, algebraPrepareContext);

							// remove operator should have worked
							assert (xdeclare1 != null);
							assert (XDeclare.findXDeclare(childToUse) == null);

							// copy the external variables
							addExternalVariables(xdeclare1, xdeclare);
						}

						// The original expression is a VarDecl, as asserted above; its optional
						// type declaration is carried onto the XLet.
						VarDecl varDecl = (VarDecl)(anonymousFunctionAlgebra.getOriginalExpression());

						XLet xlet = null;

						if (varDecl.hasTypeDeclaration()) {
							xlet = AlgebraUtil.createXLetVarQfyCal(targetVariable, variable, varDecl.getTypeDeclaration(), childToUse, algebra);
						}
						else {
							xlet = AlgebraUtil.createXLetVarQfyCal(targetVariable, variable, childToUse, algebra);
						}
							
						allXLetOperators.add(xlet);

						// remove the variable that corresponds to the "XQuery prolog" variable from the XDeclare operator
						if (xdeclare.getVariable(variable) != null) {
							xdeclare.removeVariable(variable);
						}
					}

					// chain all the XLet operators
					if (xdeclare.getVariables().isEmpty()) {
						xdjoin.setLeftChild(AlgebraUtil.getJoinAllOperators(allXLetOperators));
						xdjoin.calculateVariables();
					}
					else {
						xdeclare.calculateVariables();
						xdjoin.setRightChild(AlgebraUtil.createXDJoinVarQfyCal(AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLetOperators, algebra), xdjoin.getRightChild(), algebra));
						xdjoin.calculateVariables();
					}

					// Merging is done only after inlining succeeded; isInliningAllowed has already
					// ruled out conflicting module settings.
					mergeAllModules();
	
					isChanged = true;
					
					// The tree shape changed above the right child, so variable sets are
					// recalculated for the whole algebra.
					recalculateVariablesFlags.setRecalculateAllVariables();
				}
			}
		}

		public void visit(XJoin xjoin) throws XQueryException {
			// This rule expects no XJoin here; with assertions off the override does nothing and
			// does not descend.
			assert (false);
		}

		// inlining is not allowed if some function algebra references prolog variables or if two modules conflict.
		private boolean isInliningAllowed() throws XQueryException {
			// The loop ends at the first function algebra that references a prolog variable;
			// function algebras without references are skipped.
			boolean isInliningAllowed = true;

			for (Iterator i = algebraPrepareContext.getAlgebras(); isInliningAllowed && i.hasNext(); ) {
				String operatorID = (String)i.next();
				Algebra algebra = algebraPrepareContext.getAlgebra(operatorID);

				if    ((algebra.getType() == Algebra.TYPE_FUNCTION)
					&& (algebra.getAllAlgebraReferences() != null)
					&& !getAllPrologVariables(algebra).isEmpty()) {
					isInliningAllowed = false;
				}
			}
			
			// every pair of modules has to be compatible
			if (isInliningAllowed) {
				isInliningAllowed = !isModuleConflict();
			}

			return isInliningAllowed;
		}

		// precondition: staticContext1 != staticContext2!
		private static boolean isModuleConflict(ModuleStaticContext staticContext1, ModuleStaticContext staticContext2) {
			// Any one of six differences between the two module contexts (namespaces, base URI,
			// default collation, default element type namespace, default function namespace,
			// ordering mode) counts as a conflict.
			assert (staticContext1 != null);
			assert (staticContext2 != null);
			assert (staticContext1 != staticContext2);

			boolean isConflict = false;

			// check if the 2 module are incompatible => in that case no inlining can be done.
			if (MediatorUtil.isNamespaceConflict(staticContext1, staticContext2)
				|| MediatorUtil.isBaseUriConflict(staticContext1, staticContext2)
				|| MediatorUtil.isDefaultCollationConflict(staticContext1, staticContext2)
				|| MediatorUtil.isDefaultElementTypeNamespaceConflict(staticContext1, staticContext2)
				|| MediatorUtil.isDefaultFunctionNamespaceConflict(staticContext1, staticContext2)
				|| MediatorUtil.isOrderingModeConflict(staticContext1, staticContext2)) { 
				isConflict = true;
			}
			
			return isConflict;
		}
	
		// check for each pair of ModuleStaticContext's belonging to the prolog of this XQuery query, if the modules are compatible.
		private boolean isModuleConflict() {
			boolean isConflict = false;
			
			// Compares every ordered pair of distinct modules, so each pair is checked in both
			// orders; the first conflict ends both loops.
			for(Iterator staticContextIter1 = algebraPrepareContext.getStaticContext().getModules(); !isConflict && staticContextIter1.hasNext(); ) {
				ModuleStaticContext staticContext1 = (ModuleStaticContext)staticContextIter1.next();

				for (Iterator staticContextIter2 = algebraPrepareContext.getStaticContext().getModules(); !isConflict && staticContextIter2.hasNext(); ) {
					ModuleStaticContext staticContext2 = (ModuleStaticContext)staticContextIter2.next();
					if (staticContext1 != staticContext2) {
						isConflict = isModuleConflict(staticContext1, staticContext2);
					}
				}
			}

			return isConflict;
		}

		// merge the ModuleStaticContext's into the main module.
		private void mergeAllModules() throws XQueryException {
			// Every module other than the main one is merged into the main module's static
			// context.
			ModuleStaticContext mainModuleStaticContext = algebraPrepareContext.getStaticContext().getMainModule();

			for(Iterator moduleStaticContextIter = algebraPrepareContext.getStaticContext().getModules(); moduleStaticContextIter.hasNext(); ) {
				ModuleStaticContext moduleStaticContext = (ModuleStaticContext)moduleStaticContextIter.next();
				if (mainModuleStaticContext != moduleStaticContext) {
					MediatorUtil.merge(mainModuleStaticContext, moduleStaticContext);
				}
			}
		}

		// returns the prolog variables of the given algebra in dependency order
		private static Set getAllSortedPrologVariables(Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getAllAlgebraReferences() != null);
			assert (algebraPrepareContext != null);

			// Precondition: the algebra references at least one prolog variable, since
			// sortPrologVariables asserts a non-empty set.
			return sortPrologVariables(getAllPrologVariables(algebra), algebraPrepareContext);
		}

		// calculate all prolog variables that are referenced in this algebra
		private static Set getAllPrologVariables(Algebra algebra) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getAllAlgebraReferences() != null);

			// Returns an empty set when no referenced algebra is a variable algebra.
			Set allPrologVariables = new HashSet();

			for (Iterator i = algebra.getAllAlgebraReferences().iterator(); i.hasNext(); ) {
				Algebra a = (Algebra)i.next();

				assert (a!= null);

				if (a.getType() == Algebra.TYPE_VARIABLE) {
					String variable = a.getName();

					assert (variable != null);

					// The assertion requires each variable algebra to be referenced only once in
					// the reference list.
					boolean b = allPrologVariables.add(variable);
					
					assert (b);
				}
			}

			return allPrologVariables;
		}

		// true: if the given algebra references a prolog variable. false:otherwise
		private static boolean hasPrologVariables(Algebra algebra) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getAllAlgebraReferences() != null);

			boolean hasPrologVariables = false;

			// Stops at the first referenced variable algebra; the name is read only for the
			// assertion.
			for (Iterator i = algebra.getAllAlgebraReferences().iterator(); !hasPrologVariables && i.hasNext(); ) {
				Algebra a = (Algebra)i.next();

				assert (a!= null);

				if (a.getType() == Algebra.TYPE_VARIABLE) {
					String variable = a.getName();

					assert (variable != null);

					hasPrologVariables = true;
				}
			}

			return hasPrologVariables;
		}
	
		// sort the prolog variables in increasing dependency order
		private static Set sortPrologVariables(Set allPrologVariables, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
			assert (allPrologVariables != null);
			assert (!allPrologVariables.isEmpty());
			assert (algebraPrepareContext != null);

			// The input set is emptied by this method, since each helper pass removes the
			// variables it has sorted.
			Set allSortedPrologVariables = new LinkedHashSet();

			while (!allPrologVariables.isEmpty()) {
				// Each pass moves every variable whose own prolog references are already sorted.
				// Example: a reads b, b reads nothing; pass one moves b, pass two moves a, giving
				// the order b, a.
				sortPrologVariablesHelper(allPrologVariables, allSortedPrologVariables, algebraPrepareContext);
			}

			assert (!allSortedPrologVariables.isEmpty());

			return allSortedPrologVariables;
		}
	
		// moves the prolog variables whose dependencies are already sorted to the sorted set
		private static Set sortPrologVariablesHelper(Set allPrologVariables, Set allSortedPrologVariables, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
			assert (allPrologVariables != null);
			assert (!allPrologVariables.isEmpty());
			assert (allSortedPrologVariables != null);
			assert (SetUtility.intersectIsEmpty(allPrologVariables, allSortedPrologVariables));
			assert (algebraPrepareContext != null);

			ArrayList removeVector = new ArrayList();

			// Variables added earlier in the same pass already count as sorted for later ones, so
			// the order within a pass follows HashSet iteration.
			for (Iterator i = allPrologVariables.iterator(); i.hasNext(); ) { 
				String variable = (String)i.next();
				Algebra algebra = algebraPrepareContext.getAlgebra(variable);
				
				assert (algebra != null); 
				assert (algebra.getType() == Algebra.TYPE_VARIABLE);
				assert (algebra.getAllAlgebraReferences() != null); 

				if (allSortedPrologVariables.containsAll(getAllPrologVariables(algebra))) {
					boolean b1 = allSortedPrologVariables.add(variable);
					
					assert (b1);

					boolean b2 = removeVector.add(variable);
			
					assert (b2);
				}
			}

			// Removal waits until after the loop because removing from allPrologVariables while
			// iterating it would throw ConcurrentModificationException.
			allPrologVariables.removeAll(removeVector);

			assert (SetUtility.intersectIsEmpty(allPrologVariables, allSortedPrologVariables));

			return allSortedPrologVariables;
		}

		// add all of the XDeclare.Var external variables of the source XDeclare operator to the target XDeclare operator.
		private void addExternalVariables(XDeclare source, XDeclare target) {
			assert (source != null);
			assert (target != null);
			assert (source != target);

			// Only entries marked external are copied, and a name the target already declares
			// keeps its existing entry.
			for (Iterator i = source.getVariables().entrySet().iterator(); i.hasNext(); ) { 
				Map.Entry entry = (Map.Entry)i.next();
				String variable = (String)entry.getKey();
				XDeclare.Var var = (XDeclare.Var)entry.getValue();

				if (var.isExternal()) {
					if (target.getVariable(variable) == null) {
						target.addVariable(var);
					}
				}
            }
		}

		// assume root is the root XReturn operator
		private XOperator getLeaf(XReturn root) {
			assert (root != null);

			assert (AlgebraUtil.isXReturnXLetWithTargetVariableReturned(root));

			// Returns the child of the XLet that sits directly under the XReturn, dropping both
			// wrapper operators.
			return ((XLet)root.getChild()).getChild();
		}
	}

	// implements the INLINE_XSELECT and INLINE_XSELECTSQL algebra rewrite rules.
	// try to inline the XLet operators of the external variables used in the expression of a XSelect operator.
	private static class RewriteXSelectVariableInliningVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * The algebra root at the start of the walk; getAllXLetToInline searches it for the XLets
		 * to move.
		 */
		private XOperator root;
		/**
		 * Maps each variable to its SourceId; updateMappings adds the fresh names of cloned
		 * variables.
		 */
		private Map variableToSourceMapping;
		private AlgebraPrepareContext algebraPrepareContext;
		private boolean isChanged;
		private boolean isCloned;
		/**
		 * Maps each variable to the operator declaring it; the checks cast entries to XLet, so
		 * variables reached there must be XLet targets.
		 */
		private Map variableToOperatorMapping;
		private boolean inlineCollectionOnly;
		private Set allVariablesUsedOnce;
		/**
		 * The XDeclare met during the walk; null until one is visited, so external declarations
		 * are recognised only once it has been seen.
		 */
		private XDeclare xdeclare;
		private boolean isToRemove;

		private boolean rewrite(Algebra algebra, boolean inlineCollectionOnly) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAllVariablesUsedOnce() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);

			this.algebra = algebra;
			root = algebra.getRoot();
			algebraPrepareContext = algebra.getAlgebraPrepareContext();
			this.inlineCollectionOnly = inlineCollectionOnly;

			// Inherited flag that asks the base visitor to compute quantifiers of the operators it
			// creates or substitutes.
			calculateQuantifiers = true;

			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
			assert (varNameGenerator != null);

			isChanged = false;
			isCloned = false;

			// Both maps are computed once from the original tree and then kept current by
			// updateMappings while renaming.
			variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
			variableToOperatorMapping = AlgebraCalculateVariableDecl.calculateVariableDecl(root);
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			xdeclare = null;
			isToRemove = false;

			root.accept(this);

			// Any substitution must have been applied by the base visitor by the time the walk
			// returns to the root.
			assert (substitute == null);

			return isChanged;
		}

		public void visit(XDeclare xdeclare) throws XQueryException {
			// At most one XDeclare is expected; this override does not call super.visit.
			assert (this.xdeclare == null);

			this.xdeclare = xdeclare;
		}

		public void visit(XSelect xselect) throws XQueryException {
			// super.visit runs before the selection is examined.
			super.visit(xselect);

			// the external variables that are used in the selection expression
			Set expressionVariables = new HashSet();
			// Intersection of variables from outside the select and variables in its expression.
			// Example: externals {a, b}, expression {b, c} give {b}.
			expressionVariables.addAll(xselect.getAllExternalVariables());
			expressionVariables.retainAll(xselect.getExpressionVariables());

			if (!expressionVariables.isEmpty()) {
				SourceId commonSourceId = SourceId.getCommonSourceId(variableToSourceMapping, expressionVariables);

				// SQL mode needs a SQL common source; general mode needs any single source. Both
				// need every candidate variable to pass isInliningAllowed and at least one
				// quantifier check to fail in isAllQuantifierZeroOne.
				if ((inlineCollectionOnly && commonSourceId.isSql())
					|| (!inlineCollectionOnly && AlgebraUtil.isSingleSource(commonSourceId))) {
					Set allVariablesToInline = new HashSet();

					if (isInliningAllowed(commonSourceId, expressionVariables, allVariablesToInline) && !isAllQuantifierZeroOne(expressionVariables)) {
						// The base visitor puts this new XSelect in place of the visited one.
						substitute = inline(xselect, getAllXLetToInline(root, allVariablesToInline));

						recalculateVariablesFlags.setRecalculateAllVariables();

						isChanged = true;
					}
				}
			}
		}

		// false: if the XLet operator of one of the given variables has target variable quantifier 2 or 3. true:otherwise
		private boolean isAllQuantifierZeroOne(Set variables) {
			assert (variables != null);
			assert (!variables.isEmpty());

			for (Iterator i = variables.iterator(); i.hasNext(); ) {
				String variable = (String)i.next();
				// Each variable here must be declared by an XLet, as the cast requires.
				int quantifier = ((XLet)variableToOperatorMapping.get(variable)).getQuantifierTargetVariable();

				if (quantifier == 2 || quantifier == 3) {
					return false;
				}
			}

			return true;
		}

		// true: if all of the given variables can be inlined. the variables to inline are collected in allVariablesToInline.
		private boolean isInliningAllowed(SourceId sourceId, Set variables, Set allVariablesToInline) throws XQueryException {
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE && sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
			assert (variables != null);
			assert (!variables.isEmpty());
			assert (allVariablesToInline != null);
			assert (allVariablesToInline.isEmpty());

			// Stops at the first variable that fails; allVariablesToInline may then hold part of
			// the result, and the caller discards it.
			for (Iterator i = variables.iterator(); i.hasNext(); ) {
				String variable = (String)i.next();

				if (!isInliningAllowed(sourceId, variable, allVariablesToInline)) {
					return false;
				}
			}

			assert (allVariablesToInline.containsAll(variables));

			return true;
		}

		// true: if the given variable and, transitively, its external variables can be inlined.
		private boolean isInliningAllowed(SourceId sourceId, String variable, Set allVariablesToInline) throws XQueryException {
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE && sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
			assert (variable != null);
			assert (allVariablesToInline != null);

			// Checks run in this order: common source with the select, loop invariance, support of
			// the operator by the source, then each external variable of the operator.
			XOperator xoperator = (XOperator)variableToOperatorMapping.get(variable);

			if (SourceId.getCommonSourceId(sourceId, SourceId.getCommonSourceId(algebraPrepareContext, xoperator)) == SourceId.SOURCEID_NONE) {
				return false;
			}

			if (!AlgebraUtil.isLoopInvariant(xoperator)) {
				return false;
			}

			if (!SourceId.isAlgebraSupportedBySource(sourceId, xoperator, algebra)) {
				return false;
			}

			for (Iterator i = xoperator.getAllExternalVariables().iterator(); i.hasNext(); ) {
				String externalVariable = (String)i.next();

				// External variables declared external in the XDeclare, and those already
				// collected, need no further check.
				if (!isExternalVariable(externalVariable)
					&& !allVariablesToInline.contains(externalVariable)
					&& !isInliningAllowed(sourceId, externalVariable, allVariablesToInline)) {
					return false;
				}
			}

			// A variable is added only after all its dependencies. Example: $s reads $t, so $t is
			// added before $s.
			allVariablesToInline.add(variable);

			return true;
		}

		private XSelect inline(XSelect xselect, ArrayList allXLetToInline) throws XQueryException {
			assert (xselect != null);
			assert (allXLetToInline != null);
			assert (!allXLetToInline.isEmpty());

			// Clone path: the XLets stay in place for other users, and the copies and expression
			// get fresh variable names.
			if (isToClone(allXLetToInline, allVariablesUsedOnce)) {
				isCloned = true;

				ArrayList allClonedXLet = cloneAllXLet(allXLetToInline);
				XOperator child = xselect.getChild();
				XOperator allXLetToInlineJoined = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allClonedXLet, algebra);
				// The expression is cloned so renaming it does not touch the original select's
				// expression.
				Expression expression = xselect.getExpression().cloneExpression();
				Set allDeclaredVariables = AlgebraGetAllDeclaredVariables.getAllDeclaredVariables(allXLetToInlineJoined);

				assert (!allDeclaredVariables.isEmpty());

				// rename the variables of the cloned XLet operators
				for (Iterator i = allDeclaredVariables.iterator(); i.hasNext(); ) {
					String originalVariable = (String)i.next();
					String newVariable = varNameGenerator.newVarName();

					// replace can return a new root, so the joined tree is reassigned on each
					// rename.
					allXLetToInlineJoined = AlgebraReplaceVariable.replace(allXLetToInlineJoined, originalVariable, newVariable);

					ExprReplaceVarName.replace(expression, originalVariable, newVariable);

					XOperator xleaf = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(allXLetToInlineJoined, newVariable);

					assert (xleaf != null);

					// The fresh name must become visible to the maps, so later checks in the same
					// walk can resolve it.
					updateMappings(originalVariable, newVariable, xleaf);
				}

				// The new select evaluates over the original child joined with the renamed XLet
				// chain.
				return AlgebraUtil.createXSelectVarQfyCal(expression, AlgebraUtil.createXJoinOperatorVarQfyCal(child, allXLetToInlineJoined, algebra), algebra);
			}

			// Copy path: every target variable is used once, so the copies keep their names and
			// the originals are flagged for removal.
			isToRemove = true;

			ArrayList allCopiedXLet = copyAllXLet(allXLetToInline, algebra);

			setPushAllowedFlag(allCopiedXLet);

			XOperator child = xselect.getChild();
			XOperator allXLetToInlineJoined = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allCopiedXLet, algebra);

			setToRemoveFlag(allXLetToInline);

			XJoinOperator xjoin = AlgebraUtil.createXJoinOperatorVarQfyCal(child, allXLetToInlineJoined, algebra);

			// The expression is cloned unchanged, since names are the same on this path.
			return AlgebraUtil.createXSelectVarQfyCal(xselect.getExpression().cloneExpression(), xjoin, algebra);
		}

		// true: if the given variable is declared external in the XDeclare operator. false:otherwise
		private boolean isExternalVariable(String variable) {
			assert (variable != null);

			if (xdeclare != null) {
				XDeclare.Var var = xdeclare.getVariable(variable);

				// Only a variable whose declaration is marked external counts; other XDeclare
				// entries return false.
				if (var != null && var.getVarDecl().isExternal()) {
					return true;
				}
			}

			return false;
		}

		private void updateMappings(String variableToVisit, String newVariable, XOperator xoperator) {
			assert (variableToVisit != null);
			assert (newVariable != null);
			assert (variableToVisit != newVariable);
			assert (xoperator != null);

			// The assertion requires the fresh name to be new to the map.
			Object object = variableToOperatorMapping.put(newVariable, xoperator);

			assert (object == null);

			// The renamed variable inherits the SourceId of the original, which must be present.
			SourceId variableSourceId = (SourceId)variableToSourceMapping.get(variableToVisit);

			assert (variableSourceId != null);

			variableToSourceMapping.put(newVariable, variableSourceId);

			// Records that the new variable stands for the old one, for expression locations.
			AlgebraUtil.addExpressionLocationMapping(variableToVisit, newVariable, algebra);
		}
	}

	// implements the INLINE_XPROJECT algebra rewrite rule.
	// try to inline all the external variables from the XProject source info.
	private static class RewriteXProjectVariableInliningVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		private XOperator root;
		/**
		 * Variable to SourceId map computed once per walk from the original tree.
		 */
		private Map variableToSourceMapping;
		private AlgebraPrepareContext algebraPrepareContext;
		private boolean isChanged;
		/**
		 * Found once before the walk; its declared variables are never inlined.
		 */
		private XDeclare xdeclare;
		private Set allVariablesUsedOnce;
		private boolean isCloned;
		/**
		 * Start and end variables of every XWindow visited so far; it only grows during a walk.
		 */
		private Set allStartEndVariablesXWindow;
		private boolean isToRemove;

		private boolean rewrite(Algebra algebra) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAlgebraPrepareContext() != null);

			this.algebra = algebra;
			root = algebra.getRoot();
			algebraPrepareContext = algebra.getAlgebraPrepareContext();

			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
			assert (varNameGenerator != null);

			isChanged = false;
			variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
			// Unlike the XSelect visitor, the XDeclare is located before the walk, so it is known
			// at every XProject.
			xdeclare = XDeclare.findXDeclare(root);
			calculateQuantifiers = true;

			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			assert (allVariablesUsedOnce != null);

			isCloned = false;
			allStartEndVariablesXWindow = new HashSet();
			// Inherited flag for the base visitor, set before the walk together with
			// calculateQuantifiers.
			stopAtLabeledSubtree = true;
			isToRemove = false;

			root.accept(this);

			return isChanged;
		}

		public void visit(XLet xlet) throws XQueryException {
			// An XLet over an XProject is not descended into unless it is marked push allowed, as
			// copies made by earlier inlining can be.
			if (!xlet.isPushAllowed() && xlet.getChild().getOperatorKind() == XOperator.XPROJECT) {
				return;
			}

			super.visit(xlet);
		}
			
		public void visit(XProject xproject) throws XQueryException { 
			assert (xproject.sourceInfo != null);

			// This override does not call super.visit, so operators below an XProject are not
			// visited here.
			if (!xproject.getAllExternalVariables().isEmpty()) {
				Set variablesToInline = getVariablesToInline(xproject);

				if (!variablesToInline.isEmpty()) {
					inline(xproject, variablesToInline);
				}
			}
		}

		public void visit(XWindow xwindow) throws XQueryException {
			// Collected before descending, so XProjects inside or after this window skip these
			// variables.
			allStartEndVariablesXWindow.addAll(xwindow.getAllDeclaredStartVariables());
			allStartEndVariablesXWindow.addAll(xwindow.getAllDeclaredEndVariables());

			super.visit(xwindow);
		}
		
		private Set getVariablesToInline(XProject xproject) throws XQueryException { 
			assert (xproject != null);
			assert (xproject.getSourceInfo() != null);
			assert (!xproject.getAllExternalVariables().isEmpty());

			SourceId sourceId = xproject.getSourceInfo().getSourceId();
			Set variablesToInline = new HashSet();
			// With no XDeclare an empty set is used, so no variable is excluded on that ground.
			Set allXDeclareVariables = (xdeclare == null) ? Collections.EMPTY_SET : xdeclare.getAllDeclaredVariables();

			for (Iterator i = xproject.getAllExternalVariables().iterator(); i.hasNext(); ) {
				String externalVariable = (String)i.next();

				// excluding the variables declared by the XDeclare operator
				if (allXDeclareVariables.contains(externalVariable)) continue;

				// excluding the start and end variables of XWindow operators
				if (allStartEndVariablesXWindow.contains(externalVariable)) continue;
				
				// The check is made against the XProject's own source.
				if (AlgebraIsInliningAllowed.isInliningAllowed(externalVariable, sourceId, algebra, algebraPrepareContext, variableToSourceMapping)) {
					variablesToInline.add(externalVariable);
				}
			}

			return variablesToInline;
		}

		private void inline(XProject xproject, Set variablesToInline) throws XQueryException {
			assert (xproject != null);
			assert (xproject.getSourceInfo() != null);
			assert (variablesToInline != null);
			assert (!variablesToInline.isEmpty());
			assert (xproject.getAllExternalVariables().containsAll(variablesToInline));

			// Found transitively from the root, with dependencies before the variables that read
			// them.
			ArrayList allXLetToInline = getAllXLetToInline(root, variablesToInline);
			XUnaryOperator xgroundOperatorToUse = xproject;
			String externalVariable = null;

			// When the XProject returns a value through an XReturn, it is wrapped in an XLet
			// binding a fresh variable, so it can sit on the right of an XDJoin.
			if (xproject.getChild().getOperatorKind() == XOperator.XRETURN) {
				// bind the result of the XProject operator to a new variable
				XReturn xreturn = (XReturn)xproject.getChild();
			
				externalVariable = varNameGenerator.newVarName();
			
				xgroundOperatorToUse = AlgebraUtil.createXLetVarQfyCal(xreturn.getTargetVariable(), externalVariable, xproject, algebra);
			}

			// Copy path: all target variables are used once, so the XLets move with their own
			// names and the originals are flagged for removal.
			if (!isToClone(allXLetToInline, allVariablesUsedOnce)) { 
				isToRemove = true;
				setToRemoveFlag(allXLetToInline);
				
				// simply move the XLET operator in the right hierarchy
				substitute = AlgebraUtil.createXDJoinVarQfyCal(AlgebraUtil.getJoinAllOperatorsVarQfyCal(copyAllXLet(allXLetToInline, algebra), algebra), xgroundOperatorToUse, algebra);

				recalculateVariablesFlags.setRecalculateAllVariables();

				isChanged = true;
			}
			else {
				isCloned = true;
				
				XOperator allXLetToInlineJoined = AlgebraUtil.getJoinAllOperatorsVarQfyCal(cloneAllXLet(allXLetToInline), algebra);

				// Clone path: every variable declared by the cloned chain is renamed throughout
				// the new XDJoin, including references in the XProject side.
				substitute = replaceVariableNames(AlgebraUtil.createXDJoinVarQfyCal(allXLetToInlineJoined, xgroundOperatorToUse, algebra), AlgebraGetAllDeclaredVariables.getAllDeclaredVariables(allXLetToInlineJoined));

				recalculateVariablesFlags.setRecalculateAllVariables();

				isChanged = true;
			}

			// Wrapping in an XReturn of the fresh variable makes the substitute return the same
			// value the original XReturn/XProject did.
			if (externalVariable != null) {
				// return the new variable
				substitute = AlgebraUtil.createXReturnVarQfyCal(externalVariable, substitute, algebra);
			}
		}

		private XOperator replaceVariableNames(XOperator child, Set variableNames) throws XQueryException {
			assert (child != null);
			assert (variableNames != null);
			assert (!variableNames.isEmpty());

			// replace may return a new root, so result is reassigned after each rename.
			XOperator result = child;
			
			// replace the given variable names by new ones
			for (Iterator i = variableNames.iterator(); i.hasNext(); ) {
				String variableName = (String)i.next();
				String newVariableName = varNameGenerator.newVarName();

				result = AlgebraReplaceVariable.replace(result, variableName, newVariableName); 
				
				// Each old name is mapped to its fresh name for expression locations; the variable
				// maps are not updated on this path.
				AlgebraUtil.addExpressionLocationMapping(variableName, newVariableName, algebra);
			}

			return result;
		}
	}

	// implements the INLINE_XRENAME_XLET algebra rewrite rule.
	private static class RewriteXRenameXLetVariableInliningVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * Variable to SourceId map computed once per walk; updateMappings adds renamed variables.
		 */
		private Map variableToSourceMapping;
		private AlgebraPrepareContext algebraPrepareContext;
		private boolean isChanged;
		private boolean isCloned;
		private Map variableToLoopMapping; // maps a variable to its loop level
		/**
		 * Counts XRename operators not under an XQuantify that have been passed; XLet and XReturn
		 * visits restore their saved value afterwards.
		 */
		private int loopCount = 0;
		private Set allVariablesUsedOnce;
		/**
		 * Variable to declaring operator map; the sequence checks expect XLet, XRename, XWindow or
		 * XDeclare entries.
		 */
		private Map variableToOperatorMapping;
		/**
		 * XLet or XRename operators under an XReturn child of an XSequence still waiting to be
		 * handled; each is removed when its visit handles it.
		 */
		private ArrayList allXUngroupChildrenOfSequence;
		/**
		 * Every XLet visited, in visit order; getAllXLet picks the ones to inline from it.
		 */
		private ArrayList allXLet;
		private boolean isToRemove;
		private Set allVariablesNotAllowedToInline; // variables of enclosing typeswitch operators that must not be inlined

		private boolean rewrite(Algebra algebra) throws XQueryException {
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAllVariablesUsedOnce() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);

			this.algebra = algebra;
			XOperator root = algebra.getRoot();
			algebraPrepareContext = algebra.getAlgebraPrepareContext();

			calculateQuantifiers = true;

			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
			assert (varNameGenerator != null);

			isChanged = false;
			isCloned = false;

			variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
			variableToLoopMapping = new HashMap();
			loopCount = 0;
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();

			variableToOperatorMapping = AlgebraCalculateVariableDecl.calculateVariableDecl(root);
			allXUngroupChildrenOfSequence = new ArrayList();
			allXLet = new ArrayList();
			isToRemove = false;
			allVariablesNotAllowedToInline = new HashSet();

			root.accept(this);

			// A substitute left over after the walk belongs to the root, so it becomes the new
			// root of the algebra.
			if (substitute != null) {  
				assert (isChanged);

				this.algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XIf xi) throws XQueryException {
			boolean addedVariable = false;
			
			// A typeswitch blocks inlining of its single expression variable while its subtree is
			// visited.
			if (AlgebraUtil.isTypeSwitch(xi) 
				&& !xi.getExpressionVariables().isEmpty()) {
				assert (xi.getExpressionVariables().size() == 1);

				String variableToAvoidInlining = (String)xi.getExpressionVariables().iterator().next();

				addedVariable = allVariablesNotAllowedToInline.add(variableToAvoidInlining);
			}

			super.visit(xi);

			// Only the visit that added the variable removes it, so a nested typeswitch on the
			// same variable does not unblock it early.
			if (addedVariable) {
				String variableToAvoidInlining = (String)xi.getExpressionVariables().iterator().next();
				
				boolean b = allVariablesNotAllowedToInline.remove(variableToAvoidInlining);
				
				assert (b);
			}
		}
		
		public void visit(XLet xlet) throws XQueryException {
			// Registered before the subtree visit, so XLets below can be found by getAllXLet
			// during the walk.
			allXLet.add(xlet);

			int cachedLoopCount = loopCount;

			// The loop level at which this target variable is declared; isInliningAllowed and
			// isCurrentLoop compare it with loopCount.
			variableToLoopMapping.put(xlet.getTargetVariable(), new Integer(loopCount));

			super.visit(xlet);

			// XRename visits inside the subtree raise loopCount; restoring it keeps levels correct
			// for later siblings.
			loopCount = cachedLoopCount;

			// for a SQL delete or update the first argument of the XFunction operator is inlined
			if (AlgebraUtil.isXFunctionWithSqlUpdate(xlet.getChild())) {
				XFunction xfunction = (XFunction)xlet.getChild();
				FunctionCall functionCall = (FunctionCall)xfunction.getExpression();
				
				if (ExprUtil.isSqlDelete(functionCall)
					|| ExprUtil.isSqlUpdate(functionCall)) {
					// The first argument must be a variable, and that variable is what gets
					// inlined into this XLet.
					assert (xfunction.nrOfArguments() > 0);
					assert (xfunction.isVariable(0));
					
					String externalVariable = (String)xfunction.getArguments().get(0);
					
					assert (externalVariable != null);

					tryToInline(xlet, externalVariable);
				}
			}
			// XLet XUngroup child of a XSequence operator
			else if (allXUngroupChildrenOfSequence.contains(xlet)) {
				// A pending sequence child is handled here, with its XUngroup's source variable as
				// the variable to inline.
				tryToInlineForSequence(xlet, ((XUngroup)xlet.getChild()).getSourceVariable());

				boolean b = allXUngroupChildrenOfSequence.remove(xlet);

				assert (b);
			}
		}

		public void visit(XRename xrename) throws XQueryException {
			assert (xrename.quantifierIsSet());

			// The subtree is handled first; the XRename is examined afterwards.
			super.visit(xrename);
			
			// Only XRename operators not under an XQuantify and with quantifier zero-or-more,
			// one-or-more or zero-or-one are candidates.
			if (!xrename.isChildOfXQuantify() 
				&& ((xrename.getQuantifier() == Quantifier.ZERO_OR_MORE)
					|| (xrename.getQuantifier() == Quantifier.ONE_OR_MORE)
					|| (xrename.getQuantifier() == Quantifier.ZERO_OR_ONE))) {
				Set externalVariables = xrename.getAllExternalVariables();
				
				if (!externalVariables.isEmpty()) {
					// A sequence child uses the stricter sequence check on its XUngroup source
					// variable instead of the general external variable check.
					if (!allXUngroupChildrenOfSequence.contains(xrename)) {
						tryToInline(xrename, externalVariables);
					}
					else {
						tryToInlineForSequence(xrename, ((XUngroup)xrename.getChild()).getSourceVariable());

						boolean b = allXUngroupChildrenOfSequence.remove(xrename);

						assert (b);
					}
				}
			}
			
			// do not count the operators that are child of a XQUANTIFY operator
			if (!xrename.isChildOfXQuantify()) {
				// The increment comes after the XRename's own handling; enclosing XLet and XReturn
				// visits restore the saved count when they finish.
				loopCount++;
			}
		}

		// restore the loop count after visiting the subtree
		public void visit(XReturn xreturn) throws XQueryException {
			// Save and restore keeps XRename increments inside this return from changing the level
			// seen after it.
			int cachedLoopCount = loopCount;

			super.visit(xreturn);

			loopCount = cachedLoopCount;
		}

		// collect the XLet XUngroup and XRename XUngroup children of the XSequence operator
		public void visit(XSequence xsequence) throws XQueryException {
			// The registered operator is the XReturn's child; XLet and XRename visits later find
			// it by contains and handle it as a sequence child.
			for (Iterator xsequenceIter = xsequence.iterator(); xsequenceIter.hasNext(); ) {
				XOperator xsequenceChild = (XOperator)xsequenceIter.next();

				if (AlgebraUtil.isXReturnXLetXUngroup(xsequenceChild)) {
					XReturn xreturn = (XReturn)xsequenceChild;

					allXUngroupChildrenOfSequence.add(xreturn.getChild());
				}
				else if(AlgebraUtil.isXReturnXRenameXUngroup(xsequenceChild)) { 
					XReturn xreturn = (XReturn)xsequenceChild;

					allXUngroupChildrenOfSequence.add(xreturn.getChild());
				}
			}
		
			super.visit(xsequence);
		}
			
		private boolean isInliningAllowed(XOperator xoperator) throws XQueryException {
			assert (xoperator != null);
			
			boolean isAllowed = false;
					
			// loop invariant operators can be inlined; a XLet operator only if it is declared at the current loop level
			if (AlgebraUtil.isLoopInvariant(xoperator)) {
				isAllowed = true;
			}
			else if (xoperator.getOperatorKind() == XOperator.XLET) {
				XLet xlet = (XLet)xoperator;
				String variableName = xlet.getTargetVariable();
				
				assert (variableToLoopMapping.containsKey(variableName));

				// The XLet must be declared at the current loop level and be either not scope
				// sensitive or used once. Example: declared at level 1 with loopCount 1 passes;
				// with loopCount 2 it fails.
				if ((!xlet.isScopeSensitive() || allVariablesUsedOnce.contains(variableName))
					&& (((Integer)variableToLoopMapping.get(variableName)).intValue() == loopCount)) {
					isAllowed = true;
				}
			}

			return isAllowed;
		}
					
		private boolean isInliningAllowed(String joinVariable, Set externalVariables) throws XQueryException {
			assert (joinVariable != null);
			assert (externalVariables != null);
			assert (!externalVariables.contains(joinVariable));

			boolean isAllowed = true;

			// variables of an enclosing typeswitch are not inlined
			if (allVariablesNotAllowedToInline.contains(joinVariable)) {
				isAllowed = false;
			}
			else {
				SourceId sourceId = ((SourceId)variableToSourceMapping.get(joinVariable));

				// the variable is defined by a single source; a file source only if the variable is used once
				if  (AlgebraUtil.isSingleSource(sourceId)
					&& (!sourceId.isFile() || allVariablesUsedOnce.contains(joinVariable))) { 
					assert (variableToOperatorMapping.containsKey(joinVariable));

					XOperator xoperator = (XOperator)variableToOperatorMapping.get(joinVariable);
					
					assert (xoperator != null);

					isAllowed = isInliningAllowed(joinVariable, xoperator, sourceId, externalVariables);
				}
				else {
					isAllowed = false;
				}
			}

			return isAllowed;
		}

		private boolean isInliningAllowed(String joinVariable, SourceId sourceId, Set externalVariables) throws XQueryException {
			assert (joinVariable != null);
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE);
			assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
			assert (externalVariables != null);
			assert (!externalVariables.contains(joinVariable));

			boolean isAllowed = true;

			// Called for dependencies: the dependency's own source must be single, and its common
			// source with the requesting source must also be single.
			SourceId joinVariableSourceId = ((SourceId)variableToSourceMapping.get(joinVariable));

			if  (AlgebraUtil.isSingleSource(joinVariableSourceId)) { 
				SourceId commonSourceId = SourceId.getCommonSourceId(joinVariableSourceId, sourceId);

				// the common source is a single source; a file source only if the variable is used once
				if  (AlgebraUtil.isSingleSource(commonSourceId)
					&& (!commonSourceId.isFile() || allVariablesUsedOnce.contains(joinVariable))) {
					assert (variableToOperatorMapping.containsKey(joinVariable));

					XOperator xoperator = (XOperator)variableToOperatorMapping.get(joinVariable);

					assert (xoperator != null);

					isAllowed = isInliningAllowed(joinVariable, xoperator, sourceId, externalVariables);
				}
				else {
					isAllowed = false;
				}
			}
			else {
				isAllowed = false;
			}

			return isAllowed;
		}

		// find all the external variables that have to be inlined together with the given variable.
		private boolean isInliningAllowed(String externalVariable, XOperator xoperator, SourceId sourceId, Set externalVariables) throws XQueryException {
			assert (externalVariable != null);
			assert (xoperator != null);
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE);
			assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
			assert (externalVariables != null);

			boolean isAllowed = true;

			// The declaring operator must pass the loop level check before any source check is
			// done.
			if (!isInliningAllowed(xoperator)) { 
				isAllowed = false;
			}
			else {
				// The requesting source must share a single common source with the operator's
				// sources and must support the operator's algebra.
				SourceId commonSourceID = SourceId.getCommonSourceId(sourceId, SourceId.getCommonSourceId(algebraPrepareContext, xoperator));

				if  (AlgebraUtil.isSingleSource(commonSourceID)
					&& SourceId.isAlgebraSupportedBySource(sourceId, xoperator, algebra)) { 

					// An operator without external variables can be inlined on its own.
					if (xoperator.getAllExternalVariables().isEmpty()) {
						isAllowed = true;
					}
					else {
						boolean hasXSourceXFunction = hasXSourceXFunction(xoperator);

						int externalVariablesToSkip = 0;

						Set allExternalVariables = new HashSet();

						// Works on a copy, so a failed check leaves the caller's set unchanged;
						// the copy is merged back only on success.
						allExternalVariables.addAll(externalVariables);
	
						for (Iterator i = xoperator.getAllExternalVariables().iterator(); isAllowed && i.hasNext(); ) {
							String nextExternalVariable = (String)i.next();

							// Counts externals that are already collected or that can be inlined
							// themselves; a successful recursive check also adds that variable's
							// own dependencies to the copy.
							if (allExternalVariables.contains(nextExternalVariable)) {
								externalVariablesToSkip += 1;
							}
							else if (isInliningAllowed(nextExternalVariable, sourceId, allExternalVariables)) {
								allExternalVariables.add(nextExternalVariable);
								externalVariablesToSkip += 1;
							}
						}

						// If no external variable can go along and the subtree has no XSource or
						// XFunction, inlining is refused.
						if (externalVariablesToSkip == 0 && !hasXSourceXFunction) {
							isAllowed = false;
						}

						// the remaining external variables must be of a type supported by the source
						if (isAllowed) {
							// Externals left behind stay as references, so the source must support
							// their declared types. Example: externals {p, q} with only p
							// inlinable means q's type is checked with supports.
							for (Iterator i = xoperator.getAllExternalVariables().iterator(); isAllowed && i.hasNext(); ) {
								String nextExternalVariable = (String)i.next();

								if (!allExternalVariables.contains(nextExternalVariable)) {
									assert (variableToOperatorMapping.containsKey(nextExternalVariable));

									XOperator xoperatorToBeInlined = (XOperator)variableToOperatorMapping.get(nextExternalVariable);

									assert (xoperatorToBeInlined != null);

									isAllowed = SourceId.supports(sourceId, AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(xoperatorToBeInlined, nextExternalVariable), algebraPrepareContext);
								}
							}
						}
						
						if (isAllowed) {							
							externalVariables.addAll(allExternalVariables);
						}
					}
				}
				else {
					isAllowed = false;
				}
			}

			return isAllowed;
		}

		// this methods calculates if a XSource operator or XFunction operator is present in the given algebra tree.
		private boolean hasXSourceXFunction(XOperator xoperator) throws XQueryException {
			assert (xoperator != null);

			// A fresh visitor is created per call, so no state carries over between checks.
			return new AlgebraHasXSourceXFunctionVisitor().hasXSourceXFunction(xoperator);
		}
		
		private ArrayList getAllXLet(Set allVariablesToInline) throws XQueryException {
			assert (allVariablesToInline != null);
			assert (!allVariablesToInline.isEmpty());

			assert (allXLet != null);
			assert (!allXLet.isEmpty());

			ArrayList allXLetToInline = new ArrayList();

			// Keeps visit order and includes only XLets already visited in this walk.
			for (Iterator i = allXLet.iterator(); i.hasNext(); ) {
				XLet xlet = (XLet)i.next();

				if (allVariablesToInline.contains(xlet.getTargetVariable())) {
					allXLetToInline.add(xlet);
				}
			}

			return allXLetToInline;
		}

		private XDJoin inline(XOperator xgroundOperator, ArrayList allXLetToInline) throws XQueryException {
			assert (xgroundOperator != null);
			// The operator receiving the XLets is either an XRename or an XLet.
			assert (xgroundOperator.getOperatorKind() == XOperator.XRENAME
					|| xgroundOperator.getOperatorKind() == XOperator.XLET);
			assert (allXLetToInline != null);
			assert (!allXLetToInline.isEmpty());

			// Copy path: the copies keep their names and are marked push allowed where not scope
			// sensitive; the originals are flagged for removal.
			if (!isToClone(allXLetToInline, allVariablesUsedOnce)) {
				isToRemove = true;

				ArrayList allCopiedXLet = copyAllXLet(allXLetToInline, algebra);

				setPushAllowedFlag(allCopiedXLet);

				// simply move the XLET operator in the right hierarchy
				XOperator allXLetToInlineJoined = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allCopiedXLet, algebra);

				setToRemoveFlag(allXLetToInline);

				// The XLet chain goes on the left of an XDJoin with the receiving operator on the
				// right.
				return AlgebraUtil.createXDJoinVarQfyCal(allXLetToInlineJoined, xgroundOperator, algebra);
			}
			else {
				// Clone path: the chain gets fresh names, and the receiving operator is renamed
				// only where it refers to a renamed variable.
				isCloned = true;
				
				XOperator allXLetToInlineJoined = AlgebraUtil.getJoinAllOperatorsVarQfyCal(cloneAllXLet(allXLetToInline), algebra);

				XOperator result = xgroundOperator;

				Set allDeclaredVariables = AlgebraGetAllDeclaredVariables.getAllDeclaredVariables(allXLetToInlineJoined);

				assert (!allDeclaredVariables.isEmpty());
				
				for (Iterator i = allDeclaredVariables.iterator(); i.hasNext(); ) {  
					String originalVariable = (String)i.next();
					String newVariable = varNameGenerator.newVarName();

					allXLetToInlineJoined = AlgebraReplaceVariable.replace(allXLetToInlineJoined, originalVariable, newVariable);
					
					if (result.getAllExternalVariables().contains(originalVariable)) {
						result = AlgebraReplaceVariable.replace(result, originalVariable, newVariable);
					}
					
					XOperator xleaf = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(allXLetToInlineJoined, newVariable);

					assert (xleaf != null);

					// The maps learn the fresh name, so later checks in the same walk resolve it.
					updateMappings(originalVariable, newVariable, xleaf);
				}
            
				return AlgebraUtil.createXDJoinVarQfyCal(allXLetToInlineJoined, result, algebra);
			}
		}
		
		private void updateMappings(String variableToVisit, String newVariable, XOperator xoperator) {
			assert (variableToVisit != null);
			assert (newVariable != null);
			assert (variableToVisit != newVariable);
			assert (xoperator != null);

			// The assertion requires the new name to be absent from the operator map.
			Object object = variableToOperatorMapping.put(newVariable, xoperator);

			assert (object == null);
            
			// The renamed variable inherits the original's SourceId, which must be present.
			SourceId variableSourceId = (SourceId)variableToSourceMapping.get(variableToVisit);
            
			assert (variableSourceId != null);
            
			variableToSourceMapping.put(newVariable, variableSourceId);

			AlgebraUtil.addExpressionLocationMapping(variableToVisit, newVariable, algebra);
		}

		// implement the INLINE_XRENAME_XLET algebra rewrite rule

		private void tryToInline(XRename xrename, Set externalVariables) throws XQueryException {
			assert (xrename != null);
			assert (externalVariables != null);
			assert (!externalVariables.isEmpty());
			
			Set allVariablesToInline = new HashSet();
			
			for (Iterator i = externalVariables.iterator(); i.hasNext(); ) {
				String externalVariable = (String)i.next();

				// skip the external variables that are already to be inlined!
				if (!allVariablesToInline.contains(externalVariable) && isInliningAllowed(externalVariable, allVariablesToInline)) {
					allVariablesToInline.add(externalVariable);
				}
			}

			if (!allVariablesToInline.isEmpty()) {
				// At least one of the XRename's own external variables must be among those to
				// inline.
				assert (!SetUtility.intersectIsEmpty(allVariablesToInline, externalVariables));

				substitute = inline(xrename, getAllXLet(allVariablesToInline));
	
				recalculateVariablesFlags.setRecalculateAllVariables();

				isChanged = true;
			}
		}

		// assume that the XFunction operator in the child of the XLet is the function that performs updates to the SQL source! 
		private void tryToInline(XLet xlet, String externalVariable) throws XQueryException {
			assert (xlet != null);
			assert (AlgebraUtil.isXLetXFunctionWithSqlUpdate(xlet));
			assert (externalVariable != null);

			Set allVariablesToInline = new HashSet();
			
			// Dependencies found during the check are already in the set; the variable itself is
			// added after them.
			if (isInliningAllowed(externalVariable, allVariablesToInline)) {
				allVariablesToInline.add(externalVariable);
			}

			if (!allVariablesToInline.isEmpty()) {
				substitute = inline(xlet, getAllXLet(allVariablesToInline));

				recalculateVariablesFlags.setRecalculateAllVariables();

				isChanged = true;
			}
		}

		// assume that the XUngroup source variable is the external variable
		private void tryToInlineForSequence(XOperator xleafOperator, String externalVariable) throws XQueryException {
			assert (xleafOperator != null);
			assert (AlgebraUtil.isXLetXUngroup(xleafOperator) || AlgebraUtil.isXRenameXUngroup(xleafOperator));
			assert (externalVariable != null);
			assert (xleafOperator.getAllExternalVariables().size() == 1);
			assert (xleafOperator.getAllExternalVariables().contains(externalVariable));
			
			Set allVariablesToInline = new HashSet();
			
			// Inlining happens only if the check passes; the source variable is added after the
			// dependencies the check collected.
			if (isInliningAllowedForSequence(externalVariable, allVariablesToInline)) {
				allVariablesToInline.add(externalVariable);
				 
				substitute = inline(xleafOperator, getAllXLet(allVariablesToInline));

				recalculateVariablesFlags.setRecalculateAllVariables();

				isChanged = true;
			}
		}

		// collect all associated dependent inlined XLet target variables
		private boolean isInliningAllowedForSequence(String variableName, Set allVariablesToInline) throws XQueryException {
			assert (variableName != null);
			assert (allVariablesToInline != null);

			XOperator xoperator = (XOperator)variableToOperatorMapping.get(variableName);
					
			assert (xoperator != null);
			assert (xoperator.getOperatorKind() == XOperator.XLET
						|| xoperator.getOperatorKind() == XOperator.XRENAME
						|| xoperator.getOperatorKind() == XOperator.XWINDOW
						|| xoperator.getOperatorKind() == XOperator.XDECLARE
					);
			
			// The variable must be used once and declared by an XLet; XRename, XWindow and
			// XDeclare declarations return false.
			return (allVariablesUsedOnce.contains(variableName) && xoperator.getOperatorKind() == XOperator.XLET && isInliningAllowedForSequence((XLet)xoperator, allVariablesToInline));
		}

		// this method recursively collects all dependent XLet target variables that have to be inlined together with the given XLet operator
		private boolean isInliningAllowedForSequence(XLet xlet, Set allVariablesToInline) throws XQueryException {
			assert (xlet != null);
			assert (allVariablesToInline != null);

			boolean isLoopInvariant = xlet.isLoopInvariant();
			boolean isBuiltinSource = isBuiltinSource(xlet);
			// At loop level 0 the XLet always passes this step; otherwise it must be loop
			// invariant or not from the builtin source, and also a literal evaluation or declared
			// at the current loop level.
			boolean isAtCurrentLoop = loopCount == 0 || ((isLoopInvariant || !isBuiltinSource) && (isLiteral(xlet) || isCurrentLoop(xlet.getTargetVariable())));

			Iterator allExternalVariablesIter = xlet.getAllExternalVariables().iterator();

			// allVariablesToInline param not required to be an empty set!
			Set tmp = new HashSet(allVariablesToInline);

			if (allExternalVariablesIter.hasNext()) {
				tmp = new HashSet();
				tmp.addAll(allVariablesToInline);
			}

			while (allExternalVariablesIter.hasNext() && isAtCurrentLoop) {
				String externalVariableToInline = (String)allExternalVariablesIter.next();

				XOperator xoperatorToInline = (XOperator)variableToOperatorMapping.get(externalVariableToInline); 

				assert (xoperatorToInline != null);

				// A dependency that is an XLet and used once is checked recursively and, if it
				// passes, collected; XDeclare variables are accepted without collecting; any other
				// declaration stops the loop.
				if (xoperatorToInline.getOperatorKind() == XOperator.XLET
					&& allVariablesUsedOnce.contains(externalVariableToInline)) {
					isAtCurrentLoop = isInliningAllowedForSequence((XLet)xoperatorToInline, allVariablesToInline);

					if (isAtCurrentLoop) {
						allVariablesToInline.add(externalVariableToInline);
					}
				}
				else if (xoperatorToInline.getOperatorKind() == XOperator.XDECLARE) {
					// accept variables declared by the XDeclare operator
				}
				else {
					isAtCurrentLoop = false;
				}
			}

			// For a non-builtin source a failure is turned into success after rolling back to the
			// snapshot, so this XLet is still accepted without its dependencies; a builtin source
			// failure is returned as is.
			if (!isBuiltinSource && !isAtCurrentLoop) {
				isAtCurrentLoop = true;

				// restore the variables collected before this call
				assert (tmp.size() <= allVariablesToInline.size());

				if (tmp.size() < allVariablesToInline.size()) {
					allVariablesToInline.clear();
					allVariablesToInline.addAll(tmp);
				}
			}

			return isAtCurrentLoop;
		}

		// determine if the given target variable is declared at the current loop level.
		private boolean isCurrentLoop(String targetVariableName) {
			assert (targetVariableName != null);

			// The target variable must already have been recorded by visit(XLet); its saved level
			// is compared with the current loopCount.
			int loopID = ((Integer)variableToLoopMapping.get(targetVariableName)).intValue();
			
			if (loopCount == loopID) {
				return true;
			}
			else {
				return false;
			}
		}
		
		private boolean isLiteral(XLet xlet) {
			assert (xlet != null);

			// True when the XLet's child is an evaluation of a literal, which
			// isInliningAllowedForSequence accepts at any loop level.
			if (AlgebraUtil.isXEvaluateWithLiteral(xlet.getChild())) {
				return true;
			}
			else {
				return false;
			}
		}

		// true: if the common source of the given XLet operator is the builtin XQuery source
		private boolean isBuiltinSource(XLet xlet) throws XQueryException {
			assert (xlet != null);

			// Compares the common source of the XLet's tree with the builtin XQuery source by
			// identity.
			SourceId sourceId = SourceId.getCommonSourceId(algebraPrepareContext, xlet);

			return (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY);
		}
	}
}
