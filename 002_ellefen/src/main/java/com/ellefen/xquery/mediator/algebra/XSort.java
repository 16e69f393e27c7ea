/*
 * Applies an order-by clause to its single child without declaring new variables or changing the
 * number of results. Declared variables are taken from the child. External variables are the
 * child's externals plus the variables used in the order expressions, minus those the child
 * declares. The variable names of the clause are recomputed whenever the clause is replaced, and
 * quantifier and void state are copied from the child.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * UNARY
**/
public class XSort extends XUnaryOperator
{
    /**
     * Several order by clauses.
     */
    private OrderByClause expression;
    /**
     * Names of the variables read by the order expressions; recomputed by the constructor and
     * setExpression so they match the current clause.
     */
    private Set expressionVariables;

    XSort(OrderByClause expression,
                 XOperator operator) throws XQueryException
    {
        super(operator);

        assert expression != null;

        this.expression = expression;

        // calculate expressionVariables used in order expressions
        expressionVariables =
	    ExprGetAllVariableNames.getVariableNames(expression);
    }


    /**
     * Get the order expression of the sort operator.
     * 
     * @return Never null.
     */
    public OrderByClause getExpression()
    {
        return expression;
    }


    /**
     * Set the order expressions of the Sort operator.
     *
     * @param expression The new expression. Must not be null.
     */
    public void setExpression(OrderByClause expression)
        throws XQueryException
    {
        assert expression != null;
        this.expression = expression;
        this.expressionVariables =
            ExprGetAllVariableNames.getVariableNames(expression);
    }

    /**
     * Get all the expressionVariables of the expression associated with
     * this sort.
     *
     * @return Never null.
     */
    public Set getExpressionVariables()
    {
        return expressionVariables;
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Public methods from XOperator
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    void calculateVariables() throws XQueryException
    {
        // Declared variables first, as in the other operators; the external calculation itself
        // reads only the child's sets and the order variables.
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }


    public void calculateVariables(RecalculateVariablesFlags flags)
	throws XQueryException
    {
        assert flags != null;
        assert flags.isSet();

        if (flags.isAllDeclaredVariablesFlagSet())
            calculateAllDeclaredVariables();

        if (flags.isAllExternalVariablesFlagSet())
            calculateAllExternalVariables();
    }


    private void calculateAllDeclaredVariables()
	throws XQueryException
    {
        assert getChild().getAllDeclaredVariables() != null;
        // Sorting declares nothing new, so the child's declared set is taken over.
        allDeclaredVariables = getChild().getAllDeclaredVariables();
    }


    private void calculateAllExternalVariables()
	throws XQueryException
    {
        assert getChild().getAllDeclaredVariables() != null;
        assert getChild().getAllExternalVariables() != null;
        allExternalVariables = new VarSet();
        allExternalVariables.addAll(getChild().getAllExternalVariables());
        allExternalVariables.addAll(expressionVariables);
        // Variables the child declares are bound below this operator and so are not external.
        // Example: child externals {$a}, child declares {$b}, order expressions use $b and $c,
        // giving {$a, $c}.
        allExternalVariables.removeAll(getChild().getAllDeclaredVariables());
    }


    void calculateQuantifiers(Algebra algebra)
	throws XQueryException
    {
        // Reordering keeps the number of results, so quantifier and void state match the child's.
        quantifier = getChild().getQuantifier();
        assert Quantifier.debugCheck(quantifier);

        isVoid = getChild().isVoid;
        assert (isVoid && quantifier == Quantifier.ZERO_OR_ONE) || !isVoid;
    }


    public void accept(AlgebraVisitor visitor)
	throws XQueryException
    {
        visitor.visit(this);
    }


    public int getOperatorKind()
    {
        return XOperator.XSORT;
    }


    public String toString()
    {
        return "XSort (" + expression.toString() + ")";
    }


    public XOperator cloneOperator()
	throws XQueryException
    {
        XOperator clonedChild = getChild().cloneOperator();
        OrderByClause newExpression =
            (OrderByClause) expression.cloneExpression();

        XSort s = new XSort(newExpression, clonedChild);

        // clone expression variables
        s.expressionVariables = new HashSet(expressionVariables.size());
        // The constructor already computed these names from the cloned clause; they are replaced
        // by a copy of this operator's current set.
        s.expressionVariables.addAll(expressionVariables);

        // clone common properties
        cloneCommonProperaties(s);

        return s;
    }
    
    
}
