package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Substitution of ContextItem occurrences with a VarName of a VarDecl.
 */
public class SubstituteContextItemVisitor extends SubstituteVisitor
{
    private VarDecl varDecl;

    // startAt is set by substitute(), normalizeVisitor through the ctor.
    private Expression startAt = null;
    private NormalizeVisitor normalizeVisitor = null;

    /**
     * Constructor
     * @param varDecl A VarDecl that will be referenced as VarName in place of a
     *                ContextItem.
     * @param normalizeVisitor A normalizeVisitor object, needed for type
     *                         calculations.
     */
    SubstituteContextItemVisitor(VarDecl varDecl, NormalizeVisitor normalizeVisitor)
    {
        assert varDecl != null;
        assert normalizeVisitor != null;
        this.varDecl = varDecl;
        this.normalizeVisitor = normalizeVisitor;
    }

    /**
     * Substitutes ContextItem occurrences in d_startAt or below d_startAt with a VarName of a VarDecl.
     *
     * @param d_startAt The expression to be searched for ContextItem occurrences.
     *
     * @return The result of the substitution starting at <code>d_startAt</code>.
     *         
     * @throws XQueryException
     */
    public Expression substitute(Expression d_startAt)
        throws com.ellefen.xquery.util.XQueryException
    {
        // Must be set before the traversal. The visit methods compare nodes against startAt to
        // decide which parent is passed to the type reset.
        startAt = d_startAt;
        return super.substitute(startAt);
    }


    /**
     * Replaces a ContextItemExpr with a VarName.
     *
     * @param d_anode The expression to be replaced.
     */
    public void visit(ContextItemExpr d_anode)
        throws com.ellefen.xquery.util.XQueryException
    {
        setSubstituteExpression(varDecl.createVarName());
        
        // When the start itself is the context item, it has no parent inside the searched subtree.
        // It is then passed as its own parent.
        Expression parentOfSubst = d_anode != startAt ? d_anode.getParent() : d_anode;

        normalizeVisitor.nvu.resetTryNormAndXQType(startAt, parentOfSubst, d_anode,
                normalizeVisitor.nvu.getExprType(d_anode), getSubstituteExpression());
    }


    /**
     * Introduces a PathExpr to prepend an AxisStep with a VarName.
     *
     * @param d_anode The AxisStep expression for which to prepend a VarName.
     */
    public void visit(AxisStep d_anode)
        throws com.ellefen.xquery.util.XQueryException
    {
        // An axis step implicitly reads the context item, so it is rewritten as a path whose first
        // step is the variable. For example, child step a becomes $v/a.
        PathExpr pathExpr = new PathExpr();
        ExpressionList stepsOfPathExpr = pathExpr.getSteps();
        stepsOfPathExpr.add(varDecl.createVarName());

        // Read the original parent before the step is moved into the new path. The type reset
        // needs that parent.
        Expression parentOfSubst = d_anode.getParent();
        stepsOfPathExpr.add(d_anode);
        setSubstituteExpression(pathExpr);
        
        // The type reset is skipped when the step has no parent, when the step is the start, or
        // when it is a direct child of the start.
        if (parentOfSubst != null && parentOfSubst != startAt && d_anode != startAt) {
            normalizeVisitor.nvu.resetTryNormAndXQType(startAt, parentOfSubst, d_anode,
                    normalizeVisitor.nvu.getExprType(d_anode), getSubstituteExpression());
        }
    }


    /**
     * Substitutes the first step of the path, e.g. when the path starts with a "." or "./".
     *
     * This method currently does not suppress the "." or "./".
     *
     * @param d_anode The PathExpr expression whose first step is substituted.
     */
    public void visit(PathExpr d_anode)
        throws com.ellefen.xquery.util.XQueryException
    {
        // Only the first step reads the context item. Each later step is evaluated against the
        // previous step's result, so it is left alone. The path must have at least one step.
        d_anode.getSteps().get(0).accept(this);
        if (isSubstitutionRegistered()) {
            Expression substitute = getSubstituteExpression();
            d_anode.getSteps().set(0, substitute);
            // Clearing the registration keeps the whole PathExpr from being replaced as well.
            resetSubstitution();
        }
    }


    /**
     * For built-in functions called without arguments, supplies the VarName
     * (or fn:string of it) as explicit argument.
     *
     * @param d_anode The function call to be completed.
     */
    public void visit(FunctionCall d_anode)
        throws com.ellefen.xquery.util.XQueryException
    {
        // Arguments are handled first. A call to one of the listed built-ins with no arguments
        // then gets the variable as an explicit argument.
        super.visit(d_anode);

        int fnId = d_anode.getBuiltInFunction();
        if (!d_anode.hasArguments()) {
            ExpressionList args = null;
            switch (fnId) {
            case 50130:
            case 50142:
            case 50143:
            case 50148:
            case 50151:
            case 50161:
            case 50169:
                // use a varName for expression replacement
                args = DefaultExpressionList.create(varDecl.createVarName());
                break;
            // A non-string variable is first wrapped in a call to built-in 50169 and then passed.
            case 50171:
                // add a fn:string function call with 'external-var' as argument
                if (normalizeVisitor.nvu.isString(varDecl)) {
                    args = DefaultExpressionList.create(varDecl.createVarName());
                } else {
                    ExpressionList argStringFunc = DefaultExpressionList.create(varDecl.createVarName());
                    FunctionCall fc = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_STRING, argStringFunc);
                    args = DefaultExpressionList.create(fc);
                }
                break;
            }

            // Other built-ins, and calls that already have arguments, stay unchanged.
            if (args != null) {
                // Take over the function declarations matching the new arguments
                FunctionCall normalizedFctCall
                        = StaticContext.createBuiltInFunctionCall(
                                fnId,
                                args);
                // The temporary call exists only to supply the declarations that match the new
                // arguments. The original node is kept and updated in place.
                d_anode.setArguments(args);
                d_anode.setFunctionDeclarations(normalizedFctCall.getFunctionDeclarations());
                setSubstituteExpression(d_anode);
                
                normalizeVisitor.nvu.resetTryNormAndXQType(startAt, d_anode, d_anode,
                        normalizeVisitor.nvu.getExprType(d_anode), getSubstituteExpression());
            }
        }
    }
}
