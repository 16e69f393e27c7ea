package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * XQuery Algebra rewrite optimization that removes XLet nodes binding an XEvaluate with a principal node
 * and replaces the let variable by the principal node variable in the SQL update and delete XFunction
 * nodes that use it.
 */
public class RewriteRemovePkNode extends RewriteRule
{
	public void rewrite(Algebra algebra, int algebraPrepareContextIndex) throws XQueryException
	{
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert (algebraPrepareContextIndex == 0);

		AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

		// Rewrite algebra
		if (algebra.getNrOfPkNode() > 0)
		{
			// Runs only when principal nodes exist; otherwise the flags are left untouched.
			isChanged = new	RewriteRemovePkNodeVisitor().rewrite(algebra, algebraPrepareContext.getAlgebraVarNameGenerator());
			// Removing lets and renaming variables never requires new quantifiers.
			isCalculateQuantifiersNeeded = false;
			isUpdateStatisticsNeeded = isChanged;
		}
	}

	private static class RewriteRemovePkNodeVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		private Map allVariablesToReplace;
		private boolean isChanged;

		private boolean rewrite(
			Algebra algebra,
			VarNameGenerator varNameGenerator) throws XQueryException
		{
			assert (algebra != null);
			assert (algebra.getRoot() != null);

			// Initialize
			this.algebra = algebra;
			// Maps each removed let's target variable to the principal node variable that replaces
			// it.
			allVariablesToReplace = new HashMap();
			this.varNameGenerator = varNameGenerator;
			isChanged = false;

			// Optimize root visitor
			algebra.getRoot().accept(this);

			return isChanged;
		}

		public void visit(XFunction xfunction) throws XQueryException
		{
			// Children are visited first, so XLets below this function have registered their
			// replacements before its expression is rewritten.
			super.visit(xfunction);

			// Replace all relevant variables with real names by visit all relevant expression tree VarName's
			if (!allVariablesToReplace.isEmpty())
			{
				// Call replaceVariables if there are XEvaluate's with variable that need to be changed
				if (replaceVariables(xfunction, allVariablesToReplace))
				{
					// Renamed variables change the external variables seen by the operators above.
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				}
			}
		}

		public void visit(XIf xif) throws XQueryException
		{
			super.visit(xif);

			// Replaced variables may only be used by the SQL update and delete functions that are
			// rewritten here.
			assert (SetUtility.intersectIsEmpty(xif.getAllExternalVariables(), allVariablesToReplace.keySet()));
		}

		public void visit(XLet xlet) throws XQueryException
		{
			super.visit(xlet);

			// The removed let's variable must not feed another let. Such a use would be left
			// without a binding.
			assert (!allVariablesToReplace.keySet().contains(xlet.getSourceVariable()));

			XOperator childOperator = xlet.getChild();

			// Only rewrite ungrouped XEvaluate let's
			if ((xlet.getSourceInfo() == null) && AlgebraUtil.isXEvaluateWithPkNode(childOperator))
			{
				// XEvaluate variables
				XEvaluate childEvaluate = (XEvaluate) childOperator;
				String xletTargetVariable = xlet.getTargetVariable();

				// Get XEvaluate variables
				assert (childEvaluate.getAllExternalVariables().size() == 1);
				String pkVariable = (String) childEvaluate.getAllExternalVariables().iterator().next();
				assert (pkVariable != null);

				// Handle all external variables that are replaced by another variable
				allVariablesToReplace.put(xletTargetVariable, pkVariable);

				// Remove XLet node from mediator engine
				remove = true;

				// Update rewrite rule
				isChanged = true;

				// After removing an XLet operator the variables must be recalculated
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
			}
		}

		public void visit(XRename xrename) throws XQueryException
		{
			super.visit(xrename);

			assert (!allVariablesToReplace.keySet().contains(xrename.getSourceVariable()));
		}

		public void visit(XSequence xsequence) throws XQueryException
		{
			// Visit child nodes
			super.visit(xsequence);

			assert (SetUtility.intersectIsEmpty(xsequence.getAllExternalVariables(), allVariablesToReplace.keySet()));
		}

		private static boolean replaceVariables(XFunction xfunction, Map allVariablesToReplace) throws XQueryException
		{
			assert (xfunction != null);
			assert (allVariablesToReplace != null);
			assert (!allVariablesToReplace.isEmpty());

			boolean isChanged = false;

			// Only SQL update functions whose call is a delete or an update are rewritten. Any
			// other use of the variable is left as it is.
			if (xfunction.isSqlUpdate())
			{
				// Get (part of) expression to determine mediator engine expression
				FunctionCall functionCall = (FunctionCall) xfunction.getExpression();

				if (ExprUtil.isSqlDelete(functionCall) || ExprUtil.isSqlUpdate(functionCall))
				{
					// Replace the variable names
					if (exprReplaceVarNames(functionCall, allVariablesToReplace))
					{
						// Store the new expression and recalculate the new variables
						xfunction.setExpression(functionCall);
						xfunction.calculateVariables();

						isChanged = true;
					}
				}
			}
			return isChanged;
		}

		private static boolean exprReplaceVarNames(
			Expression expression,
			Map allVariablesToReplace) throws XQueryException
		{
			assert (expression != null);
			assert (allVariablesToReplace != null);
			return new ExprReplaceVarNamesVisitor().replace(expression, allVariablesToReplace);
		}
	}

	private static class ExprReplaceVarNamesVisitor extends ExprAllVisitor
	{
		private Map allVariablesToReplace;
		private boolean isReplaced;

		/**
		 * VarDecl names are never replaced, otherwise in expressions like
		 * "let $x := 1 let $x1 := $x let $x := 2 return $x" the
		 * last variable would also be replaced.
		 */
		private boolean replace(Expression expression, Map allVariablesToReplace) throws XQueryException
		{
			assert (expression != null);
			assert (allVariablesToReplace != null);
			assert (!allVariablesToReplace.isEmpty());

			// Initialize
			this.allVariablesToReplace = allVariablesToReplace;
			isReplaced = false;

			// Visit child expressions
			expression.accept(this);

			return isReplaced;
		}

		public void visit(VarName varName) throws XQueryException
		{
			super.visit(varName);

			String localVarName = varName.getName().getLocalPart();
			// Lookup uses only the local part, so the namespace of the name plays no part.
			String newLocalVarName = (String) allVariablesToReplace.get(localVarName);
			if (newLocalVarName != null)
			{
				varName.setName(new QName(newLocalVarName));
				// The old declaration belonged to the removed let variable, so the link is
				// cleared.
				varName.setVariableDeclaration(null);
				isReplaced = true;
			}
		}

		public void visit(VarDecl varDecl) throws XQueryException
		{
			super.visit(varDecl);

			// A declared variable must not be one of the replaced variables
			String localVarName = varDecl.getName().getLocalPart();
			// A declaration with a replaced name would make later references ambiguous.
			assert (allVariablesToReplace.get(localVarName) == null);
		}
	}
}
