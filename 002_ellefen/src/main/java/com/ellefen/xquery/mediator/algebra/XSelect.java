package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
*
* UNARY
**/
public class XSelect extends XUnaryOperator
{
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Private variables
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /** Must not be null */
    private Expression expression;

    /** Must not be null */
    private Set expressionVariables;

    /** Null once removed with removeExprInfo() */
    private ExprInfo exprInfo;

    /**
     * Both constructors start this as true. Only setPushAllowed changes it.
     */
    private boolean isPushAllowed;
    /**
     * Defaults to false. When true, a non-void select gets quantifier 1 whatever the child's
     * quantifier is.
     */
    private boolean is01Filter;


    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Creation
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /**
	 * Create new XSelect operator.
     *
     *
     * @param expression Expression to be applied to the select
     * operator. Must not be null.
     *
     * @param operator Must not be null. The supplied op
     * will be stored as the only child.
     */
    XSelect(Expression expression,
                   XOperator operator)
        throws XQueryException
    {
        super(operator);

        assert expression != null;

        this.expression = expression;

        // calculate the variables in the expression
        expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);

        isPushAllowed = true;
        // The constructor without an ExprInfo pairs the expression with a fresh one.
        exprInfo = new ExprInfo();
    }

    XSelect(Expression expression,
		    XOperator operator, ExprInfo exprInfo)
	throws XQueryException
    {
        super(operator);

        assert expression != null;
        assert exprInfo != null;

        this.expression = expression;

        // calculate the variables in the expression
        expressionVariables =
			ExprGetAllVariableNames.getVariableNames(expression);

        isPushAllowed = true;
        this.exprInfo = exprInfo;
    }


    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Get and Set methods on this operator
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    /**
     * Get the expression of the select operator.
     *
     * @return Never null.
     */
    public Expression getExpression()
    {
        return expression;
    }


    /**
     * Set the expression of the select operator.
     *
     * @param expression Expression to be applied to the select
     * operator. Must not be null.
     */
    public void setExpression(Expression expression)
        throws XQueryException
    {
        assert expression != null;
        this.expression = expression;
        this.expressionVariables =
            ExprGetAllVariableNames.getVariableNames(expression);

        // A fresh ExprInfo replaces the old one whenever the expression is set without one, so the
        // info never outlives the expression it was paired with.
        exprInfo = new ExprInfo();
    }

    /**
     * Set the expression of the select operator.
     *
     * @param expression Expression to be applied to the select
     * operator. Must not be null.
     */
    public void setExpression(Expression expression, ExprInfo exprInfo)
        throws XQueryException
    {
        assert expression != null;
        assert exprInfo != null;
        this.expression = expression;
        this.expressionVariables =
            ExprGetAllVariableNames.getVariableNames(expression);

        this.exprInfo = exprInfo;
    }

    /**
     * Get all the expressionVariables of the expression associated with
     * this select
     *
     * @return Never null.
     */
    public Set getExpressionVariables()
    {
        return expressionVariables;
    }

    /**
     * Sets whether the select predicate may be pushed further down.
     */
    public void setPushAllowed(boolean b)
    {
        this.isPushAllowed = b;
    }

    /**
     * Returns whether the select predicate may be pushed further down.
     */
    public boolean isPushAllowed()
    {
        return isPushAllowed;
    }

    /**
     * Marks this select as a 0/1 filter; its quantifier is then
     * calculated as 1.
     */
    public void set01Filter(boolean is01Filter)
    {
        this.is01Filter = is01Filter;
    }

    /**
     * @see set01Filter
     */
    public boolean is01Filter()
    {
        return is01Filter;
    }

    /**
     * Returns the expression info of this operator.
     */
    public ExprInfo getExprInfo()
    {
        // This assertion fails after removeExprInfo, so callers should check hasExprInfo first.
        assert exprInfo != null;
        return exprInfo;
    }

    /**
     * Remove exprInfo.
     */
    public void removeExprInfo()
    {
        assert exprInfo != null;
        // Removal requires sourceInfo to be set and not to be a builtin source.
        assert sourceInfo != null && !sourceInfo.isSourceIdBuiltin();
        exprInfo = null;
    }


    public boolean hasExprInfo()
    {
        return exprInfo != null;
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // From XOperator
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    void calculateVariables() throws XQueryException
    {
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
        // A select declares nothing itself. It shares the child's declared set without copying it.
        allDeclaredVariables = getChild().getAllDeclaredVariables();
    }


    private void calculateAllExternalVariables()
	throws XQueryException
    {
        assert getChild().getAllDeclaredVariables() != null;
        assert getChild().getAllExternalVariables() != null;
        Set childVars = getChild().getAllExternalVariables();
        // A new set leaves the child's set untouched. Variables the child declares are removed:
        // child externals {a}, child declares {x}, expression uses {x, b} gives {a, b}.
        allExternalVariables = new HashSet();
        allExternalVariables.addAll(childVars);
        allExternalVariables.addAll(expressionVariables);
        allExternalVariables.removeAll(getChild().getAllDeclaredVariables());
    }


    void calculateQuantifiers(Algebra algebra)
	throws XQueryException
    {
        // The select is void when the child is void or when the expression's type is empty.
        isVoid = getChild().isVoid() ||
	         expression.getXQTypeOrNone().isEmpty();

        if (!isVoid)
        {
            if (!is01Filter)
            {
                // The child's quantifier is mapped as follows: 0 becomes 1, 2 becomes 3, and 1 and
                // 3 are kept.
                int quant = getChild().getQuantifier();
                switch (quant)
                {
                case 0:
                    quantifier = Quantifier.ZERO_OR_ONE;
                    break;

                case 1:
                case 3:
                    quantifier = quant;
                    break;

                case 2:
                    quantifier = Quantifier.ZERO_OR_MORE;
                    break;

                default:
                    assert false;
                }
            }
            else
            {
                quantifier = Quantifier.ZERO_OR_ONE;
            }
        }
        else
        {
            // A void select always carries quantifier 1, as the assertion below requires.
            quantifier = Quantifier.ZERO_OR_ONE;
        }

        assert Quantifier.debugCheck(quantifier);
        assert (isVoid && quantifier == Quantifier.ZERO_OR_ONE) || !isVoid;
    }

    public void accept(AlgebraVisitor visitor)
	throws XQueryException
    {
        visitor.visit(this);
    }


    public int getOperatorKind()
    {
        return XOperator.XSELECT;
    }


    public String toString()
    {
        return "XSelect (" + expression.toString() + ")";
    }


    public XOperator cloneOperator()
	throws XQueryException
    {
        XOperator clonedChild = getChild().cloneOperator();
        Expression newExpression = expression.cloneExpression();

        // The constructor recomputes the variables and creates a fresh ExprInfo. Both are then
        // replaced with copies of this operator's state.
        XSelect op = new XSelect(newExpression, clonedChild);

        // clone expression variables
        op.expressionVariables = new HashSet(expressionVariables.size());
        op.expressionVariables.addAll(expressionVariables);

        // clone expression info, which may already have been removed
        op.exprInfo = (exprInfo != null) ?
                      (ExprInfo) exprInfo.clone() : null;

        // The constructor takes no filter flag, so the flag is copied here.
        op.is01Filter = is01Filter;
        op.setPushAllowed(isPushAllowed);

        // clone common properties
        cloneCommonProperaties(op);

        return op;
    }

}
