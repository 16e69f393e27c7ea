/*
 * Rewrites a normalized XQuery expression tree into a flatter form, visiting bottom-up: each visit
 * first calls super.visit and then either mutates the node in place or registers a substitute
 * through SubstituteVisitor. FLWOR expressions are merged with nested ones, their where-clause
 * conjuncts are pushed into filter predicates of the for-bindings, and trailing for-bindings are
 * folded into the returned path. Filter predicates are inlined into the last path step, and
 * FN_EXISTS calls over a path or FLWOR have their last predicate turned into a general comparison.
 * Value comparisons lose constructor casts made redundant by the other operand, two or-ed
 * comparisons sharing a side become one comparison against a sequence, and nested sequence
 * expressions are flattened.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.StepExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import com.ellefen.xquery.BuiltInFunctions;

class DenormalizeVisitor
    extends SubstituteVisitor
{
	/**
	 * Read for databaseType and databaseMajor, which decide whether comparisons with function-call
	 * operands are converted and whether casts are removed after conversion.
	 */
	private ExtractorSession _session;
	/**
	 * Supplies expression types and the CheckContextItem visitor; its static isXMLCol and
	 * willBeAtomized are called through the class name.
	 */
	private final NormalizeVisitorUtil normalizeVisitorUtil;

    public DenormalizeVisitor(NormalizeVisitorUtil aNormalizeVisitorUtil, ExtractorSession aSession)
    {
		normalizeVisitorUtil = aNormalizeVisitorUtil;
		_session = aSession;
    }

    /**
     * The tree is changed in place, but the root itself may be replaced, for example by a FLWOR
     * whose bindings were all removed, so callers must use the returned expression rather than the
     * argument.
     */
    public Expression denormalize(Expression expr) throws XQueryException
    {
        expr.accept(this);

        if (isSubstitutionRegistered())
            return getSubstituteExpression();

        return expr;
    }

    public void visit(FLWORExpr expr) throws XQueryException
    {
		// Children are denormalized first, so a FLWOR in the return clause has already absorbed
		// its own nested FLWOR and dropped what it could before being merged here.
		super.visit(expr);
        assert (expr.getVariables() != null);

		// merge a nested FLWOR without where- and orderby-clause into this one:
		// for $d in ... return for $x in ... return xxx 
        if (expr.getWhereClause() == null && expr.getOrderByClause() == null &&
			(expr.getReturnExpression().getExpressionKind() == Expression.FLWOR_EXPR))
		{
			// One nesting level is merged per visit. Because the outer FLWOR has no where or
			// order-by, the child's clauses can take their place: for $d in A return for $x in
			// $d/b where C return $x becomes for $d in A, $x in $d/b where C return $x.
			FLWORExpr childExpr = (FLWORExpr) expr.getReturnExpression();

			expr.getVariables().addAll(childExpr.getVariables());
			expr.setWhereClause(childExpr.getWhereClause());
			expr.setOrderByClause(childExpr.getOrderByClause());
			expr.setReturnExpression(childExpr.getReturnExpression());
		}

		// avoid orderby in xmlexists-calls
		if ((expr.getParent().getExpressionKind() == Expression.FUNCTION_CALL) &&
			((FunctionCall) expr.getParent()).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
		{
			// orderby doesn't make xmlexists-result different
			expr.setOrderByClause(null);

			// change returnclause: only "$d" allowed (will be erased later) or literals
			if (expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME)
			{
				// Returning this FLWOR's own for-variable is replaced by the literal 1; the
				// binding stays, so each tuple still yields exactly one item and the existence
				// result is unchanged.
				if ((expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME) &&
					(((VarName) expr.getReturnExpression()).getVariableDeclaration().getType() == VarDecl.FOR) &&
					(((VarName) expr.getReturnExpression()).getVariableDeclaration().getParent() == expr))
				{
					// $d -> 1
					expr.setReturnExpression(new Literal(Literal.INTEGER, "1"));
				}
			}
			else
				if (expr.getReturnExpression().getExpressionKind() != Expression.LITERAL)
				{
					// replace with a FOR which will be replaced later
					VarDecl newDeclaration = new VarDecl(VarDecl.FOR,
							new QName("d"), expr.getReturnExpression());
					// Any other non-literal return is bound by a new for-variable named d and
					// replaced by 1: a tuple then yields output exactly when the old return
					// expression was non-empty.
					expr.getVariables().add(newDeclaration);
					expr.setReturnExpression(new Literal(Literal.INTEGER, "1"));
				}
		}

		// Runs before the removal loop because moving every conjunct into predicates clears the
		// where-clause, which the loop below requires.
		moveWhereClauseToFilterPredicates(expr);

		// for-clauses can only be removed without where- and orderby-clause
		if (expr.getWhereClause() != null || expr.getOrderByClause() != null)
		    return;

		// remove trailing for-clauses whose variable is returned directly
		// or is the first step of the returned path
		boolean forRemoved;

		// Each pass only inspects the last binding; removing it makes the previous binding last,
		// so passes repeat until one removes nothing or no binding remains. Example: for $x in E
		// return $x turns into return E with no bindings left.
		do
		{
			forRemoved = false;

			// The first pass assumes at least one binding; later passes are guarded by the loop
			// condition.
			VarDecl lastDeclaration = (VarDecl) expr.getVariables().get(expr.getVariables().size() - 1);

			if (lastDeclaration.getType() == VarDecl.FOR)
			{
				// for $x
				if ((expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME) &&
					(((VarName) expr.getReturnExpression()).getVariableDeclaration() == lastDeclaration))
				{
					// return $x
					expr.getVariables().remove(expr.getVariables().size() - 1);
					forRemoved = true;
					// The return expression becomes the bound expression itself.
					expr.setReturnExpression(lastDeclaration.getExpression());
				}
				else if (expr.getReturnExpression().getExpressionKind() == Expression.PATH_EXPR)
				{
					PathExpr pathExpr = (PathExpr) expr.getReturnExpression();
					// Example: for $x in doc/a return $x/b/c drops $x and prepends doc/a's steps,
					// giving doc/a/b/c; a bound expression that is not a path is inserted whole as
					// the new first step.
					Expression firstStep = pathExpr.getSteps().get(0);

					// return $x/...
					if (firstStep.getExpressionKind() == Expression.VAR_NAME &&
						((VarName) firstStep).getVariableDeclaration() == lastDeclaration &&
						canMergeForForPaths(lastDeclaration.getExpression(), pathExpr))
					{
						// remove firstStep
						pathExpr.getSteps().remove(0);
						// add nested PathExpr, if any
						if (lastDeclaration.getExpression().getExpressionKind() == Expression.PATH_EXPR)
							pathExpr.getSteps().addAll(0,
								((PathExpr) lastDeclaration.getExpression()).getSteps());
						else
							// add PathExpr
							pathExpr.getSteps().add(0, lastDeclaration.getExpression());
						expr.getVariables().remove(expr.getVariables().size() - 1);
						forRemoved = true;
					}
				}
			}
		} while (forRemoved && !expr.getVariables().isEmpty());

		// With no bindings left, the FLWOR is equivalent to its return expression, which replaces
		// it in the parent.
		if (expr.getVariables().isEmpty())
			setSubstituteExpression(expr.getReturnExpression());
    }

    /**
     * Decides whether the bound expression var may be spliced in front of path's remaining steps.
     * Index 0 is the variable being replaced, so scanning starts at 1; the first descendant or
     * descendant-or-self axis step defers to isOneLevel(var), the first sibling, following,
     * preceding, parent or ancestor axis step refuses, and non-axis steps and other axes are
     * skipped. Returns true if no step decides.
     */
    private boolean canMergeForForPaths(Expression var, PathExpr path) throws XQueryException
    {
		// the axes of the steps after the first one decide whether the
		// variable's path can be put in front of them; the first step is omitted
		ExpressionList steps = path.getSteps();

		for (int ind = 1; ind < steps.size(); ind++)
		{
			Expression step = steps.get(ind);

			if (step.getExpressionKind() == Expression.AXIS_STEP)
			{
				AxisStep asStep = (AxisStep) step;

				switch (asStep.getAxis())
				{
					case AxisStep.DESCENDANT:
					case AxisStep.DESCENDANT_OR_SELF:
						// The answer is returned here, so steps after this one are not examined.
						return isOneLevel(var);

					case AxisStep.FOLLOWING_SIBLING:
					case AxisStep.FOLLOWING:
					case AxisStep.PARENT:
					case AxisStep.ANCESTOR:
					case AxisStep.PRECEDING_SIBLING:
					case AxisStep.PRECEDING:
					case AxisStep.ANCESTOR_OR_SELF:
						return false;

					default:
						// OK
						continue;
				}
			}
		}
		return true;
	}

	/**
	 * Walks path steps from last to first: a variable bound to an expression accepted by isXMLCol,
	 * or a function call accepted by it, gives true; a descendant, descendant-or-self, following,
	 * ancestor, preceding or ancestor-or-self axis step gives false; other steps are passed over.
	 * Non-path expressions, and paths where neither case occurs, give false.
	 */
	private boolean isOneLevel(Expression expr) throws XQueryException
	{
		// walk the steps from the last one backwards
		if (expr.getExpressionKind() == Expression.PATH_EXPR)
		{
			PathExpr pathExpr = (PathExpr) expr;

			for (int ind = pathExpr.getSteps().size() - 1; ind >= 0; ind--)
			{
				Expression step = pathExpr.getSteps().get(ind);

				switch (step.getExpressionKind())
				{
					case Expression.VAR_NAME:
							if (NormalizeVisitorUtil.isXMLCol(((VarName) step).getVariableDeclaration().getExpression()))
							return true;
						break;

					case Expression.FUNCTION_CALL:
							if (NormalizeVisitorUtil.isXMLCol(step))
						return true;
						break;

					case Expression.AXIS_STEP:
						{
							AxisStep asStep = (AxisStep) step;

							switch (asStep.getAxis())
							{
								case AxisStep.DESCENDANT:
								case AxisStep.DESCENDANT_OR_SELF:
								case AxisStep.FOLLOWING:
								case AxisStep.ANCESTOR:
								case AxisStep.PRECEDING:
								case AxisStep.ANCESTOR_OR_SELF:
									return false;
							}
						}
				}
			}
		}
		return false;
	}

	private void moveWhereClauseToFilterPredicates(FLWORExpr flworExpr) throws XQueryException
	{
		// inline the where-clause in the variable expressions:
		if (flworExpr.getWhereClause() == null)
			return;

		// Holds names of bindings already passed over (all later ones, for-bindings or not) and is
		// handed to the check for each earlier binding.
		List varNames = new ArrayList();
		ExpressionList andOperands=new DefaultExpressionList();
		boolean removedAndOperand = false;
		getAndOperandList(andOperands, flworExpr.getWhereClause());

		for (int varInd = flworExpr.getVariables().size() - 1; varInd >= 0; varInd--)
		{
			VarDecl decl = (VarDecl) flworExpr.getVariables().get(varInd);
			if (decl.getType() != VarDecl.FOR)
			{
				// can't handle
				varNames.add(decl.getName().getValueKey());
				continue;
			}

			ExpressionList exprPredicates = new DefaultExpressionList();

			// Scanning from the end keeps removal by index from shifting unvisited entries, and
			// inserting at 0 keeps the conjuncts' original order in the predicate list.
			for (int ind2 = andOperands.size() - 1; ind2 >= 0; ind2--)
			{
				Expression expr2 = andOperands.get(ind2);

				// check that all relative paths point to $var
				if (isContextualizable(expr2, decl.createVarName(), varNames))
				{
					andOperands.remove(ind2);
					contextualize(expr2, decl.getName());
					exprPredicates.add(0, expr2);
				}
			}

			// Added after this binding's conjuncts are tested, so when earlier bindings are
			// checked the list holds every binding that follows them.
			varNames.add(decl.getName().getValueKey());

			//denormalize filters with a path-expr as base, before adding
			if (!exprPredicates.isEmpty())
			{
				FilterExpr filterNew = new FilterExpr(decl.getExpression(), exprPredicates);

				// inlineFilterPredicates returns null when the binding expression is neither a
				// path nor a filter; the new FilterExpr is then kept unchanged.
				Expression denorm = inlineFilterPredicates(filterNew);
				decl.setExpression(denorm!=null ? denorm : filterNew);

				removedAndOperand = true;
			}
		}

		// last step: adjust where-clause
		if (removedAndOperand)
		{
			// Remaining conjuncts are rejoined left-nested in original order: [p, q, r] becomes (p
			// and q) and r. If nothing moved, the where-clause is left as it was.
			if (!andOperands.isEmpty())
			{
				Expression newVal = andOperands.get(0);
				for (int ind=1; ind< andOperands.size();ind++) {
					newVal = new AndExpr(newVal,andOperands.get(ind));
				}
				flworExpr.setWhereClause(newVal);
			}
			else
				flworExpr.setWhereClause(null);
		}
	}

	/**
	 * Flattens a tree of and-expressions left to right: (a and b) and c gives [a, b, c]; any other
	 * expression, including an or, is added as a single operand.
	 */
	public void getAndOperandList(ExpressionList andOperands, Expression expr) throws XQueryException
	{
		switch (expr.getExpressionKind())
		{
			case Expression.AND_EXPR:
				getAndOperandList(andOperands, ((AndExpr) expr).getLeftHandSide());
				getAndOperandList(andOperands, ((AndExpr) expr).getRightHandSide());
				break;

			default:
				andOperands.add(expr);
		}
	}

	/**
	 * Children are visited first, so items of this sequence are already flat and a single level of
	 * unnesting is enough here.
	 */
	public void visit(Expr expr) throws XQueryException
	{
		super.visit(expr);

		unnestExpr(expr);
	}

	/**
	 * Replaces each item that is itself a sequence expression by that sequence's items, e.g. (a,
	 * (b, c), d) becomes (a, b, c, d). A copy is started only at the first nested item, with the
	 * preceding items copied over; if none is found the original list is kept.
	 */
	private void unnestExpr(Expr expr) throws XQueryException
	{
		// start with normal Seq
		ExpressionList newSeq = null;
		ExpressionList oldSeq;
		oldSeq = expr.getSequence();

		int size = oldSeq.size();
		for (int ind = 0; ind < size; ind++)
		{
		    if (oldSeq.get(ind).getExpressionKind() == Expression.EXPR)
			{
				if (newSeq == null)
				{
					// start copying
					newSeq = new DefaultExpressionList();
					for (int ind2 = 0; ind2 < ind; ind2++)
						newSeq.add(oldSeq.get(ind2));
				}

				// unnest seq-expr
				newSeq.addAll(((Expr) oldSeq.get(ind)).getSequence());
			}
			else
			{
				if (newSeq != null)
					newSeq.add(oldSeq.get(ind));
			}
		}

		if (newSeq != null)
			expr.setSequence(newSeq);
	}

	/**
	 * A non-null result replaces the filter in the parent; null, when the base is neither a path
	 * nor a filter, leaves the filter in place.
	 */
	public void visit(FilterExpr expr) throws XQueryException
	{
		super.visit(expr);

		Expression newExpr = inlineFilterPredicates(expr);

		if (newExpr != null)
			setSubstituteExpression(newExpr);
	}

	/**
	 * Moves the predicates onto the base and returns the base, so the caller's filter node is
	 * dropped. Examples: (a/b)[p] becomes a/b[p]; a/f()[p] gets a FilterExpr wrapping its last
	 * step; (E[p])[q] becomes E[p, q]. With no predicates the bare base is returned; any other
	 * base gives null.
	 */
	private Expression inlineFilterPredicates(FilterExpr expr) throws XQueryException
	{
		// optimize filterexpr: inline the predicates in the last step of the path
		if (expr.getPredicates() == null || expr.getPredicates().isEmpty())
			return expr.getExpression();

		if (expr.getExpression().getExpressionKind() == Expression.PATH_EXPR)
		{
			ExpressionList preds = expr.getPredicates();
			ExpressionList steps = (((PathExpr) expr.getExpression()).getSteps());
			Expression lastStep = steps.get(steps.size() - 1);

			switch (lastStep.getExpressionKind())
			{
				case Expression.AXIS_STEP:
				case Expression.FILTER_EXPR:
					// inline filter
					if (((StepExpr) lastStep).getPredicates() == null)
						((StepExpr) lastStep).setPredicates(preds);
					else
						((StepExpr) lastStep).getPredicates().addAll(preds);
					break;

				default:
					// add filter
					steps.set(steps.size() - 1,
					new FilterExpr(lastStep, expr.getPredicates()));
			}
			return expr.getExpression();
		}

		if (expr.getExpression().getExpressionKind() == Expression.FILTER_EXPR)
		{
			FilterExpr childExpr = (FilterExpr) expr.getExpression();

			if (childExpr.getPredicates() == null)
				childExpr.setPredicates(expr.getPredicates());
			else
				childExpr.getPredicates().addAll(expr.getPredicates());
			return childExpr;
		}
		
		return null;
	}

    /**
     * An FN_DATA call is replaced by its first argument when
     * NormalizeVisitorUtil.willBeAtomized(expr, false) holds.
     */
    public void visit(FunctionCall expr) throws XQueryException
    {
        super.visit(expr);

		if (expr.getBuiltInFunction() == BuiltInFunctions.FN_DATA &&
			NormalizeVisitorUtil.willBeAtomized(expr, false))
		{
			setSubstituteExpression(expr.getArguments().get(0));
			return;
		}

		if (expr.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
		{
			Expression firstArg = expr.getArguments().get(0);

			if (firstArg.getExpressionKind() == Expression.PATH_EXPR)
			{
				// As in exists(a[@a eq b]) -> a/@a = b: the comparison replaces the call and takes
				// over the call's type; if conversion fails the call is kept.
				ComparisonExpr compExpr = pathToGeneralComparison(firstArg);

				if (compExpr != null)
				{
					compExpr.setXQType(expr.getXQType());
					setSubstituteExpression(compExpr);
				}
			}
			else if (firstArg.getExpressionKind() == Expression.FLWOR_EXPR)
			{
				FLWORExpr flwor = (FLWORExpr) firstArg;

				// remove orderby from xmlexists calls
				flwor.setOrderByClause(null);

				boolean compFound;

				// Each pass tries to turn the last binding's expression into a comparison; on
				// success the binding is dropped and the comparison is and-ed into the
				// where-clause, which moveWhereClauseToFilterPredicates then tries to push into
				// the remaining bindings. Passes stop at the first binding that does not convert
				// or when none is left.
				do
				{
					compFound = false;
					VarDecl decl = (VarDecl) flwor.getVariables().get(flwor.getVariables().size() - 1);
					ComparisonExpr compExpr = pathToGeneralComparison(decl.getExpression());

					if (compExpr != null)
					{
						compFound = true;
						flwor.getVariables().remove(flwor.getVariables().size() - 1);
						if (flwor.getWhereClause() != null)
							flwor.setWhereClause(new AndExpr(flwor.getWhereClause(), compExpr));
						else
							flwor.setWhereClause(compExpr);
					}
					// Runs on every pass, including one where no comparison was found, so
					// conjuncts added earlier still get a chance to move.
					moveWhereClauseToFilterPredicates((FLWORExpr) firstArg);
				} while (flwor.getVariables().size() > 0 && compFound);

				// Reaching zero bindings means the last pass added a comparison, so the
				// where-clause is non-null here and alone replaces the FN_EXISTS call.
				if (flwor.getVariables().size() == 0)
					setSubstituteExpression(flwor.getWhereClause());
			}
		}
    }

	/**
	 * Each side is checked with the other side as its reference type; node comparisons are left
	 * alone.
	 */
	private void removeUnneededCastsGeneralComparison(ComparisonExpr expr) throws XQueryException
	{
		// drop unneeded constructor casts on both sides of the comparison
		if (expr.isGeneralComparison() || expr.isValueComparison())
		{
			removeUnneededCastsComparison(expr, expr.getLeftHandSide(), expr.getRightHandSide());
			removeUnneededCastsComparison(expr, expr.getRightHandSide(), expr.getLeftHandSide());
		}
	}

	private void removeUnneededCastsComparison(ComparisonExpr expr, Expression exprCastVal,
		Expression exprOtherVal) throws XQueryException
	{
		// xmlquery("/@a eq xs:decimal($b)")
		switch (exprCastVal.getExpressionKind())
		{
			case Expression.PATH_EXPR:
			{
				ExpressionList steps = (((PathExpr) exprCastVal).getSteps());
				Expression castStep = steps.get(steps.size() - 1);
				if (castStep.getExpressionKind() == Expression.FUNCTION_CALL &&
					((FunctionCall) castStep).isConstructorFunction() &&
					((FunctionCall) castStep).getArguments().get(0).getExpressionKind() == Expression.CONTEXT_ITEM_EXPR &&
					normalizeVisitorUtil.getExprType(((FunctionCall) castStep).
						getArguments().get(0)) != null)
				{
					boolean removeCstr = false;

					if (((FunctionCall) castStep).getArguments().get(0).getXQType().isUntyped())
					{
						XQType otherType = normalizeVisitorUtil.getExprType(exprOtherVal);

						if (expr.isValueComparison())
						{
							removeCstr =
								((FunctionCall) castStep).getBuiltInFunction() == BuiltInFunctions.XS_STRING;
						}
						else if (otherType != null)
						{
							if (otherType.isNumeric())
							{
								removeCstr = ((FunctionCall) castStep).getBuiltInFunction() == BuiltInFunctions.XS_DOUBLE;
							}
							else if (otherType.isXsString() || otherType.isUntyped())
							{
								removeCstr = ((FunctionCall) castStep).getBuiltInFunction() == BuiltInFunctions.XS_STRING;
							}
							else
								if (normalizeVisitorUtil.getExprType(exprCastVal) != null)
							{
								removeCstr = otherType.getBaseBuiltInTypeId() ==
								    normalizeVisitorUtil.getExprType(exprCastVal).getBaseBuiltInTypeId();
							}
						}
					}

					// Only the constructor step is removed; the earlier steps of the path stay.
					if (removeCstr)
					{
						// remove only the constructor step
						steps.remove(steps.size() - 1);
					}
				}
				break;
			}
		}
	}

	/**
	 * Operands are visited first, so their paths already have their final shape before casts are
	 * examined.
	 */
	public void visit(ComparisonExpr expr) throws XQueryException
	{
		super.visit(expr);

		removeUnneededCastsGeneralComparison(expr);
	}

	/**
	 * Accepts a path, using its last step, or a bare axis step. That step's last predicate must be
	 * a non-node comparison with exactly one context-insensitive side; the predicate is removed
	 * from the step, the other side's steps are appended to the path, the path becomes that
	 * operand, and the operator is switched to its general form. Mutates the argument in place;
	 * returns null when any condition fails.
	 */
	public ComparisonExpr pathToGeneralComparison(Expression firstArg) throws XQueryException
	{
		PathExpr pathArg = null;

		Expression firstArgExp = null;

		switch (firstArg.getExpressionKind())
		{
			case Expression.PATH_EXPR:
					pathArg = (PathExpr) firstArg;
					ExpressionList steps = (pathArg.getSteps());
					firstArgExp = steps.get(steps.size() - 1);
				break;
			case Expression.AXIS_STEP:
				firstArgExp = firstArg;
		}

		if (firstArgExp != null && firstArgExp.getExpressionKind() == Expression.AXIS_STEP &&
			((AxisStep) firstArgExp).getPredicates() != null)
		{
			// only the last predicate of the last axis step is converted:
			// a[@a eq b] -> a/@a = b

			ExpressionList preds = ((AxisStep) firstArgExp).getPredicates();
			Expression pred = preds.get(preds.size() - 1);

			if (pred.getExpressionKind() == Expression.COMPARISON_EXPR)
			{
				ComparisonExpr compExpr = (ComparisonExpr) pred;

				if (!compExpr.isNodeComparison())
				{
					// function-call operands are not converted for database type 1
					if (_session.databaseType == ExtractorSession.SQLSERVER && (
						compExpr.getLeftHandSide().getExpressionKind() == Expression.FUNCTION_CALL ||
						compExpr.getRightHandSide().getExpressionKind() == Expression.FUNCTION_CALL))
						return null;

				    // a[.op1 xxx] (op1= eq, ge, g< le) ->
				    // a op2/.* xxx (op2= =, >=, >,=<) [or vice versa]
					boolean leftContextInsensitive = isContextInsensitive(compExpr.getLeftHandSide());
					// Exactly one side must be context-insensitive: that side stays as is, the
					// other is moved out of the predicate onto the path.
					boolean rightContextInsensitive =
						isContextInsensitive(compExpr.getRightHandSide());

					if (leftContextInsensitive && rightContextInsensitive)
					{
						// 1 eq 2 ==> shouldn't occur with xmlquery-calls
						assert false : "shouldn't occur with xmlquery-calls";
					}
					else if (leftContextInsensitive || rightContextInsensitive)
					{

						// A bare axis step gets a clone of itself wrapped in a new one-step path
						// to carry the moved operand.
						if (pathArg == null)
						    pathArg= new PathExpr(DefaultExpressionList.create(firstArg.cloneExpression()));
						
						// replace context-sensitive part to sibling
						// remove pred from predlist
						preds.remove(pred);
						
						// Example: a[5 eq @x] appends @x to give 5 = a/@x; a["v" eq .] appends
						// nothing since the context item is skipped, giving "v" = a.
						if (leftContextInsensitive)
						{
							addSteps(pathArg,compExpr.getRightHandSide());
							compExpr.setRightHandSide(pathArg);
						}
						else
						{
							assert rightContextInsensitive;

							addSteps(pathArg,compExpr.getLeftHandSide());
							compExpr.setLeftHandSide(pathArg);
						}
						// The type computed for the path no longer applies once steps were
						// appended.
						pathArg.setXQType(null);

						// change operator
						compExpr.setOperator(valueToGeneralCompOp(compExpr.getOperator()));
						// remove casts in general comparisons, except for database type 2, major version 10
						if (_session.databaseType!=ExtractorSession.ORACLE || _session.databaseMajor!=10)
							removeUnneededCastsGeneralComparison(compExpr);

						return compExpr;

					}
				}
			}
		}
		return null;
	}

	public void visit(OrExpr expr) throws XQueryException
	{
		super.visit(expr);

		// change a eq 1 or a eq 2 --> a =(1,2)
		// 2: compare to same left/rightvalue
		if (expr.getLeftHandSide().getExpressionKind() == Expression.COMPARISON_EXPR &&
			expr.getRightHandSide().getExpressionKind() == Expression.COMPARISON_EXPR)
		{
			ComparisonExpr compLeft = (ComparisonExpr) expr.getLeftHandSide();
			ComparisonExpr compRight = (ComparisonExpr) expr.getRightHandSide();
			int op = valueToGeneralCompOp(compLeft.getOperator());
			if (valueToGeneralCompOp(compRight.getOperator()) == op)
			{
				// change value eq "a" or value eq "b" --> value =("a",b")
				if (compLeft.getLeftHandSide().equalsExpression(
					compRight.getLeftHandSide(), true))
				{
					compLeft.setOperator(op);
					Expr rightExpr = new Expr(DefaultExpressionList.create(compLeft.getRightHandSide(),
						compRight.getRightHandSide()));
								// When the left comparison came from an earlier merge its operand
								// is already a sequence, so flattening gives @a = (1, 2, 3) rather
								// than a nested sequence.
								unnestExpr(rightExpr);
					compLeft.setRightHandSide(rightExpr);
					setSubstituteExpression(compLeft);
				}
				else if (compLeft.getRightHandSide().equalsExpression(
					compRight.getRightHandSide(), true))
				{
					compRight.setOperator(op);
					Expr leftExpr = new Expr(DefaultExpressionList.create(compLeft.getLeftHandSide(),
						compRight.getLeftHandSide()));
								unnestExpr(leftExpr);
					compRight.setLeftHandSide(leftExpr);
					setSubstituteExpression(compRight);
				}
			}
		}
	}

	/**
	 * A bare context item contributes no step, a path contributes each of its steps, and any other
	 * expression is appended as a single step.
	 */
	private void addSteps(PathExpr dest, Expression source) throws XQueryException
	{
		if (source.getExpressionKind() != Expression.CONTEXT_ITEM_EXPR)
		{
		    if (source.getExpressionKind()==Expression.PATH_EXPR)
				dest.getSteps().addAll(((PathExpr) source).getSteps());
		    else dest.getSteps().add(source);
		}
	}

	/**
	 * True only if the helper's visitor found an allowed reference for var and nothing disallowed,
	 * given the names in varNames.
	 */
	private boolean isContextualizable(Expression expr2, Expression var, final List varNames)
		throws XQueryException 
	{
		NormalizeVisitorUtil.CheckContextItem ciVisitor= normalizeVisitorUtil.new CheckContextItem(var, varNames);
		expr2.accept(ciVisitor);
		return !ciVisitor.foundNotAllowed && ciVisitor.found;
	}

	private void contextualize(Expression expr, final QName vn) throws XQueryException {
		class CheckContextItem extends SubstituteVisitor {
			Object vn_valueKey;

			boolean notAllowed;

			public void visit(VarName varName) throws XQueryException {
				if (varName.getName().getValueKey().equals(vn_valueKey)) {
					// replace the variable with the context item
					assert !notAllowed;
					ContextItemExpr cie = new ContextItemExpr();
					if (varName.getXQType() != null)
						cie.setXQType((XQType) varName.getXQType().clone());
					setSubstituteExpression(cie);
				}
			}

			public void visit(AxisStep axisStep) throws XQueryException {
				// Only the node test and predicates are visited; the old flag is saved and
				// restored so nested predicates leave the outer setting intact.
				axisStep.getNodeTest().accept(this);

				if (axisStep.getPredicates() != null) {
					boolean oldValue = notAllowed;
					notAllowed = true; //"/" context of predicates is not allowed to change.. so no "/@x" inside axisstep[@z=1]
					axisStep.getPredicates().accept(this);
					notAllowed = oldValue;
				}
			}

			public void visit(FilterExpr expr) throws XQueryException {
				expr.getExpression().accept(this);

				if (expr.getPredicates() != null) {
					boolean oldValue = notAllowed;
					notAllowed = true;
					expr.getPredicates().accept(this);
					notAllowed = oldValue;
				}
			}

			public void visit(PathExpr expr) throws XQueryException {
				super.visit(expr);

				ExpressionList steps = expr.getSteps();
				for (int ind = steps.size() - 1; ind >= 0; ind--) {
					if (steps.get(ind).getExpressionKind() == Expression.CONTEXT_ITEM_EXPR)
						steps.remove(ind);
				}

				// A single remaining step replaces the path itself, so a rewritten $b/@x ends up
				// as the bare @x step.
				if (steps.size() == 1)
					setSubstituteExpression(steps.get(0));
			}
		}
		CheckContextItem ciVisitor = new CheckContextItem();
		ciVisitor.vn_valueKey = vn.getValueKey();
		expr.accept(ciVisitor);
	}

	private boolean isContextInsensitive(Expression arg) throws XQueryException
	{
		class CheckContextItem extends AllExpressionVisitor
		{
			boolean foundContextItemSensitive;

			public void visit(ContextItemExpr contextItem) throws XQueryException
			{
				foundContextItemSensitive = true;
			}

			// an axis step always depends on the context item
			public void visit(AxisStep axisStep) throws XQueryException {
				foundContextItemSensitive = true;
			}

			// in a path only the first step decides
			public void visit(PathExpr pathExpr) throws XQueryException
			{
				pathExpr.getSteps().get(0).accept(this);
			}

			public void visit(FunctionCall functionCall) throws XQueryException
			{
				if (functionCall.isContextItemFunction())
					foundContextItemSensitive = true;
				else
					super.visit(functionCall);
			}
		}

		CheckContextItem visitor = new CheckContextItem();
		arg.accept(visitor);
		return !visitor.foundContextItemSensitive;
	}

	/**
	 * Maps codes 200 to 205 to the code 100 higher and returns 300 to 305 unchanged, so two
	 * comparisons using either form of the same operator compare equal in visit(OrExpr). Any other
	 * code fails the assert, or yields -1 with assertions off.
	 */
	private int valueToGeneralCompOp(int op)
	{
		switch (op)
		{
		case 200:
			return 300;
		case 201:
			return 301;
		case 202:
			return 302;
		case 203:
			return 303;
		case 204:
			return 304;
		case 205:
			return 305;
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
			return op;
		}
		assert false;
		return -1;
	}
}
