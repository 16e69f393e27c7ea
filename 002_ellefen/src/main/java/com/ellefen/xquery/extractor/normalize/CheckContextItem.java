package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * This visitor implements the rules that a context item can be normalized if
 * 1) it is only used in "single-shot" mode, i.e. it is not repetitively used
 *    in predicates or later path steps
 * 2) it does not contain references to any of the blocking variables.
 */
class CheckContextItem extends AllExpressionVisitor {

    /* The context item which we are checking for validity of substitution. */
    final Expression toBeContextualized;

    /* The variable names whose references block the substitution. */
    private final List blockingVarNames;

    private final Denormalize denormalize; // parent normalizer

    /* If true, the expression currently visited is in a non-singular
       context, so the context item can not be contextualized here. */
    boolean notAllowed;
    
    /* Set to true if the context item is found. */
    boolean found;

    /* Set to true if the context item is found in a non-singular context
       or a blocking variable is referenced. */
    boolean foundNotAllowed;

    public CheckContextItem(Denormalize denormalize,
                            Expression toBeContextualized,
                            List blockingVarNames) {
        this.denormalize = denormalize;
        this.toBeContextualized = toBeContextualized;
        this.blockingVarNames = blockingVarNames;

        setPrePostFunction(new CheckObject(this));
    }

    /*
     * @param expr a non-null VarName expression.
     */
    public void visit(VarName expr) throws XQueryException {
        super.visit(expr);

        // A blocking reference marks the check failed whether or not the context item itself is
        // ever found.
        if(blockingVarNames.contains(expr.getValueKey()))
            foundNotAllowed = true;
    }

    /**
     * Here we visit the node test and the predicates if present.
     */
    public void visit(AxisStep expr) throws XQueryException {
        // The pre function is called by hand because this override replaces the default walk;
        // without it an AxisStep equal to the context item would never be matched.
        prePostFunction.fPre (expr);
        expr.getNodeTest().accept(this);
        final ExpressionList predicates = expr.getPredicates();
        if (predicates != null) {
            // The flag is saved and restored so that leaving a predicate restores the enclosing
            // state; otherwise siblings visited later would wrongly count as non-singular.
            boolean saveNotAllowed = notAllowed;
            //predicates come in non-singular context
            notAllowed = true;
            predicates.accept(this);
            notAllowed = saveNotAllowed;
        }
    }

    /**
     * Here we visit the filtered expression and the predicates if present.
     */
    public void visit(FilterExpr expr) throws XQueryException {
        prePostFunction.fPre(expr);

        expr.getExpression().accept(this);
        final ExpressionList predicates = expr.getPredicates();
        if (predicates != null) {
            boolean saveNotAllowed = notAllowed;

            //predicate are in non-singular context
            notAllowed = true;
            predicates.accept(this);
            notAllowed = saveNotAllowed;
        }
    }

    /**
     * Visit the steps of a PathExpr.
     */
    public void visit(PathExpr expr) throws XQueryException {
        prePostFunction.fPre(expr);
        final ExpressionList steps = expr.getSteps();

        // Assumes at least one step. The first step keeps the caller's context, so a match there
        // can still be allowed.
        steps.get(0).accept(this);
        if (steps.size() > 1) {
            boolean saveNotAllowed = notAllowed;
            //all steps after the first step are in a non-singular context
            notAllowed = true;

            int nSteps = steps.size();
            // Each later step runs once per item of the step before it, so a match here is a
            // repeated use.
            for (int step = 1; step < nSteps; step++) {
                steps.get(step).accept(this);
            }

            notAllowed = saveNotAllowed;
        }

    }
}
