package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Removes unused XOperator algebra's, main is always preserved. Search function body's independent of
 * the XOperator algebra tree.
 */
public class RewriteRemoveUnusedAlgebras
{
	private final static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

	private RewriteRemoveUnusedAlgebras()
	{
	}

	public static void rewrite(AlgebraPrepareContext algebraPrepareContext) throws XQueryException
	{
		assert (algebraPrepareContext != null);

		// Collect algebra references
		Set referencedAlgebras =
			RewriteRemoveUnusedAlgebrasVisitor.collectReferencesAlgebras(algebraPrepareContext);
		assert (referencedAlgebras != null);

		// Collect all algebra's that must be removed
		Set removeAlgebras = new HashSet();
		// Starts with every algebra name; the referenced ones are then subtracted.
		for (Iterator i = algebraPrepareContext.getAlgebras(); i.hasNext(); )
		{
			removeAlgebras.add((String) i.next());
		}
		removeAlgebras.removeAll(referencedAlgebras);

		// Remove all algebra's from the context
		for (Iterator i = removeAlgebras.iterator(); i.hasNext(); )
		{
			// Removal runs after the name iteration, so the context is not modified while its
			// names are being iterated.
			algebraPrepareContext.removeAlgebra((String) i.next());
		}

		// Show debug information
		if (logger.isLoggable())
		{
			logger.log("Removed unused algebra's: " + removeAlgebras.toString());
		}
	}

	private static class RewriteRemoveUnusedAlgebrasVisitor extends AlgebraPreOrderVisitor
	{
		private AlgebraPrepareContext algebraPrepareContext;
		private Set referencedAlgebras;
		private Set visitedAlgebras;

		/**
		 * Collects the names of all algebra's referenced from main, main included. Function body's are searched
		 * independent of the XOperator algebra tree.
		 */
		public static Set collectReferencesAlgebras(AlgebraPrepareContext algebraPrepareContext) throws XQueryException
		{
			assert (algebraPrepareContext != null);

			// Create optimizer visitor
			RewriteRemoveUnusedAlgebrasVisitor rewriteRemoveUnusedAlgebras =
				new RewriteRemoveUnusedAlgebrasVisitor(algebraPrepareContext);

			// Always preserve algebra for main
			rewriteRemoveUnusedAlgebras.referencedAlgebras.add(":main:");

			// Collect references for main
			rewriteRemoveUnusedAlgebras.collectReferences(":main:");

			return rewriteRemoveUnusedAlgebras.referencedAlgebras;
		}

		private RewriteRemoveUnusedAlgebrasVisitor(AlgebraPrepareContext algebraPrepareContext)
		{
			assert (algebraPrepareContext != null);
			this.algebraPrepareContext = algebraPrepareContext;
			referencedAlgebras = new HashSet();
			visitedAlgebras = new HashSet();
		}

		public void collectReferences(String functionName) throws XQueryException
		{
			assert (functionName != null);

			// Return if visited before
			if (visitedAlgebras.contains(functionName))
			{
				return;
			}

			// Set this function to visited
			visitedAlgebras.add(functionName);

			// Search references
			Algebra algebra = algebraPrepareContext.getAlgebra(functionName);
			algebra.getRoot().accept(this);
		}

		public void visit(XDeclare xdeclare) throws XQueryException
		{
			// Search for all variables in prolog variables
			for (Iterator i = xdeclare.getVariables().values().iterator(); i.hasNext(); )
			{
				XDeclare.Var var = (XDeclare.Var) i.next();

				// Only prolog variables that have their own algebra
				String varTargetVariable = var.getTargetVariable();
				// Prolog variables without their own algebra have nothing to keep or search.
				if (var.isProlog() && (algebraPrepareContext.getAlgebra(varTargetVariable) != null))
				{
					// Add the variable's algebra reference and collect its references
					referencedAlgebras.add(varTargetVariable);
					collectReferences(varTargetVariable);
				}
			}

			// Visit child nodes
			super.visit(xdeclare);
		}

		public void visit(XFunction xfunction) throws XQueryException
		{
			String xfunctionName = xfunction.getName();

			// Mark User defined function as referenced
			referencedAlgebras.add(xfunctionName);

			// Collect the references
			if (!xfunction.isExternal())
			{
				collectReferences(xfunctionName);
			}

			// Continues into the function's children, whose arguments may reference further
			// algebras.
			super.visit(xfunction);
		}
	}
}
