package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * SubstituteContextItemVisitor recursively descends an XQuery expression and substitutes the
 * context item with a reference to a FLWOR variable.
 * 
 * <xmp>
 * <Expression>              ::=  _
 *      | <*>                ::=  _ 
 *      | <ContextItemExpr>   ::=   [leaf]
 *      | <AxisStep>         ::=   [leaf]
 *      | <FilterExpr>       ::=   _    <Expression>
 *      | <PathExpr>         ::=   _    @Step 
 *      | <FunctionCall>     ::=   _    @Parameters 
 *      </xmp>
 */
class SubstituteContextItemVisitor extends SubstituteVisitor
{
    /**
     * Creates a new <code>SubstituteContextItemVisitor</code>.
     */
    SubstituteContextItemVisitor (NormalizeVisitor visitor)
    {
        assert visitor != null;
        this.visitor = visitor;
        // Shares the normalizer's name generator, so the variables created here do not clash with
        // names it generates elsewhere.
        this.vng = visitor.getVarNameGenerator();
    }

    
    /** 
     * This method descends recursively in <code>expr</code> in order to substitute
     * all due context item usages in this Expression with the variable reference
     * <code>var</code>.
     */
    public Expression substituteContextItem (Expression expr, VarDecl var, boolean forwardDocumentOrder) throws XQueryException
    {
        assert expr != null;
        assert var != null;
        assert var.isFor() || var.isLet();
        assert var.getParent () != null && var.getParent ().getExpressionKind () == Expression.FLWOR_EXPR;

        // The variable and the order flag are per-call state, so one instance serves only one
        // substitution at a time.
        this.flworVar = var;
        this.forwardDocumentOrder = forwardDocumentOrder;
        return substitute (expr);
    }

    
    /** 
     * This method descends recursively in all expressions of the <code>list</code> in order 
     * to substitute all due context item usages with the variable reference <code>var</code>.
     */
    public ExpressionList substituteContextItem (ExpressionList list, VarDecl var, boolean forwardDocumentOrder) throws XQueryException
    {
        assert list != null;
        assert var != null;
        assert var.isFor() || var.isLet();
        assert var.getParent () != null && var.getParent ().getExpressionKind () == Expression.FLWOR_EXPR;

        this.flworVar = var;
        this.forwardDocumentOrder = forwardDocumentOrder;
        return substitute (list);
    }
    
    
    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.SubstituteVisitor#visit(com.ellefen.xquery.expr.ContextItemExpr)
     */
    public void visit (ContextItemExpr cie) throws XQueryException
    {
        // Under a parent of kind 53 the variable reference is wrapped in a single-step path
        // expression; elsewhere a bare reference is used.
        if (cie.getParent () != null && cie.getParent ().getExpressionKind () == Expression.PATH_EXPR)
        {
            // The context item is substituted with a path expression 
            // whose only step is the variable reference.
            
            PathExpr path = new PathExpr ();
            path.getSteps ().add (flworVar.createVarName());            
            visitor.typeExpression (path);
            
            setSubstituteExpression (path);
        }
        else
            setSubstituteExpression (flworVar.createVarName());
    }


    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.SubstituteVisitor#visit(com.ellefen.xquery.expr.AxisStep)
     */
    public void visit (AxisStep as) throws XQueryException
    {
        // Create a path expression using the variable reference as
        // first step and the axis step as the second step of the new
        // path expression.

        PathExpr path = new PathExpr (DefaultExpressionList.create (flworVar.createVarName(), as));
        visitor.typeExpression (path);
        setSubstituteExpression (path);
    }


    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.SubstituteVisitor#visit(com.ellefen.xquery.expr.FilterExpr)
     */
    public void visit (FilterExpr fe) throws XQueryException
    {
        // Only the expression child node of the filter expression is checked, 
        // the predicates are not visited.
        
        fe.getExpression ().accept (this);
    }

    
    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.SubstituteVisitor#visit(com.ellefen.xquery.expr.PathExpr)
     */
    public void visit (PathExpr pe) throws XQueryException
    {
        // Only the first step of this path expression is visited.

        ExpressionList steps = pe.getSteps ();
        // Later steps are evaluated against the results of earlier steps, so only the first step
        // reads the outer context item.
        Expression firstStep = steps.get (0);
        firstStep.accept (this);
        
        if (isSubstitutionRegistered ())
        {
            // Get the substitute path expression from the last expression call
            
            Expression substituteExpr = getSubstituteExpression();
            
            // Append the remaining steps of this path expression to the substitute.
            
            if (substituteExpr instanceof PathExpr)
                ((PathExpr) substituteExpr).getSteps ().addAll (steps.subList (1, steps.size ()));
            else
            {
                PathExpr substitute = new PathExpr ();
                substitute.getSteps ().add (substituteExpr);
                substitute.getSteps ().addAll (steps.subList (1, steps.size ()));
                visitor.typeExpression (substitute);
                setSubstituteExpression (substitute);
            }
        }
        
        // The pe.setAbsolute(false) is done even if the first step has not 
        // been substituted.
        
        if (pe.isAbsolute ())
            pe.setAbsolute (false);
    }


    /* (non-Javadoc)
     * @see com.ellefen.xquery.expr.SubstituteVisitor#visit(com.ellefen.xquery.expr.FunctionCall)
     */
    public void visit (FunctionCall fc) throws XQueryException
    {
        // Visit all parameters first

        super.visit (fc);
        
        Expression substitute = null;
        
        switch (fc.getBuiltInFunction ())
        {
            case BuiltInFunctions.FN_LAST:
                    // Create a variable reference for the "let $last" variable declaration
                    substitute = createLastVarName (flworVar);
                    break;
            case BuiltInFunctions.FN_POSITION:
                    // Create a variable reference for the "let $position" variable declaration
                    substitute = createPositionVarName (flworVar);
                    break;
            default:
                    // Functions that read the context item implicitly receive the variable
                    // reference as an explicit argument.
                    if (fc.isContextItemFunction ())
                        substitute = FunctionCall.substituteContextItemFunction (fc, flworVar.createVarName(), flworVar.getExpression().getXQTypeOrNone());
                    break;
        }
        
        if (substitute != null)
        {
            visitor.typeExpression (substitute);
            setSubstituteExpression (substitute);
        }
    }
    

    /**
     * This method returns a variable reference to the position value 
     * of the current for clause item. A let clause following the for clause
     * is reused, otherwise a new let clause is appended to the FLWOR variables.
     */
    private VarName createPositionVarName (VarDecl forVar)
    {
        FLWORExpr    flworExpr = (FLWORExpr) forVar.getParent ();
        ExpressionList list;
        int            index;
        int            size; 
        
        assert flworExpr != null;
        
        list = flworExpr.getVariables ();
        size = list.size ();
        index = list.indexOf (forVar);
        
        assert index != -1;
        
        VarDecl forPositionVar = null;
        
        if (index < size - 1)
        {
            // A let clause directly after the for clause is reused, so repeated position() calls
            // do not add more position variables.
            VarDecl nextVar = (VarDecl) list.get (index + 1);
            
            // Reuse a following let var declaration.

            if (nextVar.isLet ())
                forPositionVar = nextVar;
        }

        if (forPositionVar == null)
        {
            // In forward document order the positional variable is used directly:
            //
            // let $<result-name> := <positional-variable-name>
            //
            // Otherwise the position is computed from the last value.
            
            if (forwardDocumentOrder)
            {
                VarName varName = createPositionalVarName (forVar);
                forPositionVar = new VarDecl (VarDecl.LET, NormalizeVisitor.createUniqueName (vng), varName);
            }
            else
            {
                VarName lastVarName = createLastVarName (forVar);
                VarName posVarName = createPositionalVarName (forVar);
                // In reverse order the position is computed from the last value and the positional
                // variable.
                Literal one = new Literal (Literal.INTEGER, "1");
                
                AdditiveExpr expr = new AdditiveExpr (lastVarName, 601, new AdditiveExpr (posVarName, 601, one));
                forPositionVar = new VarDecl (VarDecl.LET, NormalizeVisitor.createUniqueName (vng), expr);
            }
            
            // Add the new positional variable to the list of FLWOR variables
            list.add (forPositionVar);
        }

        return forPositionVar.createVarName();
    }
    

    /**
     * This method returns a variable reference to the last() value of the current 
     * for clause item. 
     * 
     * If not already present, a let clause binding the for expression and a let clause
     * computing its length are inserted before the for clause, which then iterates
     * over the bound variable.
     */
    private VarName createLastVarName (VarDecl forVar)
    {
        FLWORExpr    flworExpr = (FLWORExpr) forVar.getParent ();
        VarDecl        countVarDecl;
        ExpressionList list;
        int            index;
        
        assert flworExpr != null;
        
        list = flworExpr.getVariables ();
        index = list.indexOf (forVar);
        
        assert index != -1;

        VarDecl forLastVar = null;
        
        // A reusable last binding needs two let clauses before the for clause, which puts the for
        // clause at index 2 or later.
        if (index >= 2)
        {
            // Only the let created below qualifies: a call to built-in function 50094.
            VarDecl nextVar = (VarDecl) list.get (index - 1);
                    
            // Get a let var declaration and check if it equals the last value.
            
            if (nextVar.isLet () && nextVar.getExpression ().getExpressionKind () == Expression.FUNCTION_CALL &&
                ((FunctionCall) nextVar.getExpression ()).getBuiltInFunction () == BuiltInFunctions.FN_COUNT)
            {
                forLastVar = nextVar;
            }
        }

        if (forLastVar == null)
        {
            // Binds the for expression once, so the for clause and the count both read the same
            // evaluated sequence.
            countVarDecl = new VarDecl (VarDecl.LET, NormalizeVisitor.createUniqueName (vng), flworVar.getExpression());

            int forInsertionIndex = flworExpr.getVariables ().indexOf (flworVar);
            assert forInsertionIndex != -1;

            // The new let clause has to be before the for clause in order to assign
            // the count result variable before the for loop is executed.   

            flworExpr.getVariables ().add (forInsertionIndex, countVarDecl);

            // The for clause now iterates over the bound variable, not the original expression.
            flworVar.setExpression (countVarDecl.createVarName());
            
            ExpressionList args = new DefaultExpressionList ();
            args.add (countVarDecl.createVarName());
            
            FunctionCall lastCall = StaticContext.createBuiltInFunctionCall (BuiltInFunctions.FN_COUNT, args);
            lastCall.getName ().setPrefix ("ellefen-fn");
            forLastVar = new VarDecl (VarDecl.LET, NormalizeVisitor.createUniqueName (vng), lastCall);
            
            flworExpr.getVariables ().add (forInsertionIndex + 1, forLastVar);
        }            
        
        return (forLastVar.createVarName());
    }
    
    
    /** 
     * Create a VarName for the positional variable (if a declaration is 
     * not already there).
     */
    private VarName createPositionalVarName (VarDecl transformVar)
    {
        assert transformVar != null;
        assert transformVar.isFor ();
                
        VarDecl positionalVar = transformVar.getPositionalVar ();
        
        // An existing positional variable is reused, so position() and a user-declared "at"
        // variable share one binding.
        if (positionalVar == null)
        {
            // Create a new positional var
            positionalVar = new VarDecl (VarDecl.POSITIONAL, NormalizeVisitor.createUniqueName (vng), null, null);
            transformVar.setPositionalVar (positionalVar);
        }
        return positionalVar.createVarName();
    }


    private final NormalizeVisitor visitor;
    private final VarNameGenerator vng;
    
    private VarDecl flworVar;
    private boolean forwardDocumentOrder;
}
