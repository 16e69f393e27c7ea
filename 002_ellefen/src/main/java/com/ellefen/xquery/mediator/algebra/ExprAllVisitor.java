/*
 * Checks, through assertions, that an XQuery expression tree has a restricted shape. Axis steps
 * must have no predicates, update and FLWOR operands must be variable references, and function
 * arguments are limited to variable names or literals. Prolog declarations, modules, typeswitch
 * and validate forms are not allowed. Each allowed override asserts its rule and then calls the
 * superclass visit, so the walk continues into children; forbidden nodes instead stop with assert
 * false or throw UnsupportedOperationException. Helper checks are called inside assert statements,
 * so they run only when assertions are enabled.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Visitor that asserts the expression tree only contains the forms it expects.
 */
public abstract class ExprAllVisitor extends AllExpressionVisitor {

    /**
     * Not final, so subclasses can add handling; an axis step carrying any predicate fails here,
     * and otherwise the superclass visit continues the walk.
     */
    @Override
    public void visit(AxisStep step) throws XQueryException {
        assert !step.hasPredicates();
        super.visit(step);
    }

    @Override
    public final void visit(BaseURIDecl expr) throws XQueryException {
        // Like the other assert false visits, this never calls super, so with assertions disabled
        // the declaration and its children are skipped silently rather than rejected.
        assert false;
    }

    @Override
    public final void visit(BoundarySpaceDecl expr) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(CaseClause clause) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(ContextItemExpr expr) throws XQueryException {
        // A context item is allowed only as a step of its parent path, and never as its first
        // step; indexOf returns -1 for a missing step, which also fails. For example steps [a, .]
        // pass at index 1, while [., a] fails at index 0.
        assert expr.getParent().getExpressionKind() == Expression.PATH_EXPR;
        assert ((PathExpr) expr.getParent()).getSteps().indexOf(expr) > 0;
        super.visit(expr);
    }

    @Override
    public void visit(ConstructionDecl expr) throws XQueryException {
        assert false;
    }

    @Override
    public void visit(CopyNamespacesDecl expr) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(DefaultCollationDecl expr) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(DefaultNamespaceDecl decl) throws XQueryException {
        assert false;
    }

    @Override
    public void visit(DeleteExpr expr) throws XQueryException {
        // A delete is accepted only when its target is a variable reference.
        assert expr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
        super.visit(expr);
    }
    
    @Override
    public void visit(FilterExpr expr) throws XQueryException {
        // ExprUtil.isFilterAtomicType decides which filters are permitted; any other filter fails
        // before its children are visited.
        assert ExprUtil.isFilterAtomicType(expr);
        super.visit(expr);
    }
    
    @Override
    public void visit(FLWORExpr expr) throws XQueryException {
        // checkFlworExpr sits inside the assert, so it is not evaluated at all when assertions are
        // off.
        assert checkFlworExpr(expr);
        super.visit(expr);
    }

    /**
     * Returns true on every path; the real checks are the inner asserts, so a bad return clause
     * raises AssertionError from here rather than yielding false.
     */
    private boolean checkFlworExpr(final FLWORExpr expr) {
    	final Expression ret = expr.getReturnExpression();
        if (ret.getExpressionKind() == Expression.EXPR) {
        	final Expr seq = (Expr)ret;
        	// A return sequence of exactly one item trips the nested assertion, so a sequence must
        	// be empty or hold two or more entries, each a variable reference; a single variable
        	// is accepted only unwrapped, through the else branch.
        	if (seq.getSequence().size() == 1) {
        		assert (seq.getSequence().size() > 1);
        	}
        	for (final ExpressionIterator i = seq.getSequence().iterator(); i.hasNext();) {
        		assert (i.next()).getExpressionKind() == Expression.VAR_NAME;
        	}
        } else {
        	assert expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME;
        }
    	return true;
    }

	@Override
    public void visit(FunctionCall fc) throws XQueryException {
        // Both checks run only with assertions enabled; checkFunctionCall reports false instead of
        // asserting, so the outer assert carries its failure.
        assert checkFunctionCall(fc);
        assert checkFunctionArguments(fc);
        super.visit(fc);
    }

    @Override
    public void visit(InsertExpr expr) throws XQueryException {
        assert expr.getSourceExpression().getExpressionKind() == Expression.VAR_NAME;
        // Both operands of an insert must be variable references.
        assert expr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
        super.visit(expr);
    }
    
    /**
     * A file collection with no parent passes without any check.
     */
    private boolean checkFunctionCall(final FunctionCall fc) {
        // a file collection that has a parent must sit directly in an expression of kind 70
        if (fc.isFileCollection() && fc.getParent() != null) {
            final Expression parent = fc.getParent();
            return parent.getExpressionKind() == Expression.VAR_DECL;
        } else {
        	return true;
        }
    }

    /**
     * Branches are tried in order and only the first match applies: SQL updates, then non-built-in
     * calls that are not pass-through and take arguments, then calls matching isFnDoc or
     * isFileCollection, database collections and isFnPut; any other call passes. A failing
     * argument triggers assert false, then returns false.
     */
    private boolean checkFunctionArguments(final FunctionCall fc) {
    	if (fc.isSQLUpdate()) {
    		for (final ExpressionIterator i = fc.getArguments().iterator(); i.hasNext();) {
        		final Expression arg = i.next();
        		// either an expression of kind 71 or a literal / sequence of literals
        		if (arg.getExpressionKind() == Expression.VAR_NAME
        		|| ExprUtil.isLiteralOrSequenceOfLiterals(arg)) {
        			// A literal sequence argument to an SQL update passes only when its XQType
        			// reports empty; single literals and variable references need nothing more.
        			if (arg.getExpressionKind() == Expression.EXPR) {
        				assert arg.getXQType().isEmpty();
        			}
        		} else {
        			assert false;
        			return false;
        		}
        	}
    	} else if (!fc.isBuiltInFunction() && !ExprUtil.isPassThrough(fc) && fc.hasArguments()) {
            // must be expressions of kind 71 or literals
            for (final ExpressionIterator i = fc.getArguments().iterator(); i.hasNext();) {
                final Expression arg = i.next();
                // The if-body is empty: the condition alone decides, and only the else branch
                // acts.
                if (arg.getExpressionKind() == Expression.VAR_NAME
                || ExprUtil.isLiteralOrSequenceOfLiterals(arg)) {
                } else {
                    assert false;
                    return false;
                }
            }
        } else if (ExprUtil.isFnDoc(fc) || ExprUtil.isFileCollection(fc)) {
            // With no arguments only the built-in collection function is allowed, so a
            // zero-argument doc call fails.
            if (!fc.hasArguments()) {
                assert fc.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION;
            } else {
                assert fc.hasArguments();
                assert fc.getArguments().size() == 1;
                // Exactly one argument, of kind 71 or 79 or a concat accepted by
                // isFnConcatWithElleFenUpdate; anything else fails.
                final Expression arg = fc.getArguments().get(0);
                if (arg.getExpressionKind() == Expression.VAR_NAME
                || arg.getExpressionKind() == Expression.LITERAL
                || ExprUtil.isFnConcatWithElleFenUpdate(arg)) {
                } else {
                    assert false;
                    return false;
                }
            }
        } else if (ExprUtil.isDatabaseCollection(fc)) {
            // exactly one argument, of expression kind 79
            assert fc.hasArguments();
            assert fc.getArguments().size() == 1;
            final Expression arg = fc.getArguments().get(0);
            // The database collection name must be a literal; a variable or computed name fails.
            if (arg.getExpressionKind() == Expression.LITERAL) {
            } else {
                assert false;
                return false;
            }
        } else if (ExprUtil.isFnPut(fc)) {
            assert fc.hasArguments();
            assert fc.getArguments().size() == 2;
            // The first argument must be a variable reference and the second a variable or
            // literal; either failing returns false after the assert.
            final Expression a1 = fc.getArguments().get(0);
            if (a1.getExpressionKind() == Expression.VAR_NAME) {
            } else {
                assert false;
                return false;
            }

            final Expression a2 = fc.getArguments().get(1);
            if (a2.getExpressionKind() == Expression.VAR_NAME
            || a2.getExpressionKind() == Expression.LITERAL) {
            } else {
                assert false;
                return false;
            }
        }
        return true;
    }

    @Override
    public final void visit(LibraryModule module) throws XQueryException {
        // Unlike assert false, the thrown exception fires even with assertions disabled, so
        // library modules are always rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void visit(ModuleDecl decl) throws XQueryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void visit(ModuleImport mi) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(NamespaceDecl decl) throws XQueryException {
        assert false;
    }

    @Override
    public void visit(OptionDecl decl) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(Param param) throws XQueryException {
        throw new UnsupportedOperationException();
    }

    public void visit(Pragma pragma) throws XQueryException {
        assert false;
    }

    /**
     * Final and empty, so no subclass walks into the prolog, and the declaration visits above are
     * not reached through it.
     */
    @Override
    public final void visit(Prolog prolog) throws XQueryException {
        // no-op
    }

    @Override
    public void visit(RenameExpr expr) throws XQueryException {

        // Both the new name and the target must be variable references; any other form fails
        // before the children are visited.
        assert expr.getNewNameExpression().getExpressionKind() == Expression.VAR_NAME;
        assert expr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
        super.visit(expr);

    }

    @Override
    public void visit(ReplaceExpr expr) throws XQueryException {

        assert expr.getNewValueExpression().getExpressionKind() == Expression.VAR_NAME;
        assert expr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
        super.visit(expr);

    }

    @Override
    public final void visit(SchemaImport si) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(TypeswitchExpr expr) throws XQueryException {
        assert false;
    }

    @Override
    public final void visit(ValidateExpr expr) throws XQueryException {
        // Validate expressions always throw, whatever the assertion setting.
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(VarDecl decl) throws XQueryException {
        // these declaration types are not expected here
        assert decl.getType() != VarDecl.PROLOG;
        assert decl.getType() != VarDecl.PARAM;
        assert decl.getType() != VarDecl.TYPESWITCH;
        // A declaration that passes is walked by the superclass, so its bound expression is
        // checked as well.
        super.visit(decl);
    }

    @Override
    public final void visit(VersionDecl decl) throws XQueryException {
        assert false;
    }

    @Override
    public void visit(WindowClause clause) throws XQueryException {
        // A window clause must range over a variable reference rather than an inline expression.
        assert clause.getExpression().getExpressionKind() == Expression.VAR_NAME;
        super.visit(clause);
    }

}
