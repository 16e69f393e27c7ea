/*
 * Holds the shared logic of binary join operators: an optional join expression over two child
 * operator trees, the variables that expression reads, and an ExprInfo created along with each
 * expression. calculateVariables builds the declared variables as the disjoint union of both
 * children's declared sets. It builds the external variables from the children plus the
 * expression, minus what the children bind. calculateQuantifiers combines the children's void
 * flags and quantifiers, so the children must already have theirs computed. Subclasses call
 * cloneCommonProperties to copy the variable set and ExprInfo into their clones.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class XJoinOperator
    extends XBinaryOperator
{
    /**
     * Null when the join has no expression; the constructors and setExpression keep
     * expressionVariables and exprInfo in step with it.
     */
    private Expression expression;
    private Set expressionVariables;
    private ExprInfo exprInfo;

    protected XJoinOperator(Expression expression, XOperator leftChild, XOperator rightChild)
        throws XQueryException
    {
        super(leftChild, rightChild);

        assert expression != null;
        this.expression = expression;
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
        this.exprInfo = new ExprInfo();

        // A join expression must mention more than one variable and must reach into the declared
        // variables of both children, which these asserts check.
        assert this.expressionVariables.size() > 1;
        assert ! SetUtility.intersectIsEmpty(this.expressionVariables, leftChild.getAllDeclaredVariables());
        assert ! SetUtility.intersectIsEmpty(this.expressionVariables, rightChild.getAllDeclaredVariables());
    }

    // The last child is the right one!
    protected XJoinOperator(XOperator leftChild, XOperator rightChild)
        throws XQueryException
    {
        super(leftChild, rightChild);

        // Without an expression there are no expression variables, and exprInfo keeps its default
        // null, so hasExprInfo reports false.
        this.expression = null;
        this.expressionVariables = Collections.EMPTY_SET;
    }

    public Expression getExpression()
    {
        return this.expression;
    }

    public void setExpression(Expression expression)
        throws XQueryException
    {
        // A non-null expression recomputes its variables, starts a fresh ExprInfo and must mention
        // more than one variable. Passing null clears all three fields, after which getExprInfo
        // fails its assertion.
        if (expression != null) {
            this.expression = expression;
            this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
            this.exprInfo = new ExprInfo();

            assert this.expressionVariables.size() > 1;
        }
        else {
            this.expression = null;
            this.expressionVariables = Collections.EMPTY_SET;
            this.exprInfo = null;
        }
    }

    public Set getExpressionVariables()
    {
        return this.expressionVariables;
    }

    public ExprInfo getExprInfo()
    {
        assert this.exprInfo != null;
        return this.exprInfo;
    }

    public void removeExprInfo()
    {
        assert this.exprInfo != null;
        // The info may be dropped only when sourceInfo is set and refers to a source that is not
        // builtin.
        assert sourceInfo != null && ! sourceInfo.isSourceIdBuiltin();

        this.exprInfo = null;
    }

    public boolean hasExprInfo()
    {
        return this.exprInfo != null;
    }

    public void calculateVariables()
        throws XQueryException
    {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    public void calculateVariables(RecalculateVariablesFlags flags)
        throws XQueryException
    {
        // Only the sets whose flags are set are recomputed, and at least one flag must be set.
        assert flags != null;
        assert flags.isSet();

        if (flags.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();
        }

        if (flags.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();
        }
    }

    private void calculateAllDeclaredVariables()
        throws XQueryException
    {
        // The declared set is the union of both children's declared variables, and the asserts
        // require the two sides to be disjoint. For example, left {a,b} and right {c} give size 3.
        // Left {a,b} and right {b,c} give 3 instead of 4 and fail.
        int leftSize = getAllLeftDeclaredVariables().size();
        int rightSize = getAllRightDeclaredVariables().size();
        int newSize = leftSize + rightSize;

        this.allDeclaredVariables = AlgebraUtil.getVarSet(newSize);

        if (leftSize > 0) {
            boolean b = this.allDeclaredVariables.addAll(getAllLeftDeclaredVariables());
            assert b;
        }

        if (rightSize > 0) {
            boolean b = this.allDeclaredVariables.addAll(getAllRightDeclaredVariables());
            assert b;
        }

        assert this.allDeclaredVariables.size() == newSize;
    }

    private void calculateAllExternalVariables()
        throws XQueryException
    {
        Set leftExternalVariables = getAllLeftExternalVariables();
        Set rightExternalVariables = getAllRightExternalVariables();

        int leftExternalVariablesSize = leftExternalVariables.size();
        int rightExternalVariablesSize = rightExternalVariables.size();

        // Without an expression, a right-side external variable that the left side declares is
        // bound by the join and is dropped; right-side declared variables are not subtracted on
        // this path.
        if (this.expression == null) {

            if (leftExternalVariablesSize == 0 && rightExternalVariablesSize == 0) {
                this.allExternalVariables = Collections.EMPTY_SET;
            }
            // Use the set of external variables of the previous operator,
            // if the number of variables doesn't increase.
            // It will be a recurring pattern.
            else if (rightExternalVariablesSize == 0) {
                // When the right side has no external variables, the left child's set object
                // itself is assigned, not a copy.
                this.allExternalVariables = leftExternalVariables;
            }
            else if (leftExternalVariablesSize == 0 && rightExternalVariablesSize == 1) {
                // A single right-side variable goes into a VarSingleton. For example, right
                // external {x} with the left declaring x leaves it without x; otherwise it keeps
                // x.
                this.allExternalVariables = new VarSingleton();
                this.allExternalVariables.addAll(getAllRightExternalVariables());
                this.allExternalVariables.removeAll(getAllLeftDeclaredVariables());
            }
            else {
                // General case: left external {a}, right external {x,b} and left declared {x} give
                // {a,b}.
                this.allExternalVariables = new HashSet();
                this.allExternalVariables.addAll(getAllLeftExternalVariables());
                this.allExternalVariables.addAll(getAllRightExternalVariables());
                this.allExternalVariables.removeAll(getAllLeftDeclaredVariables());
            }
        }
        else {
            // With a join expression, its variables are added as well, and anything either child
            // declares is removed. For example, no child externals, expression {l,r}, left
            // declaring l and right declaring r give an empty set.
            this.allExternalVariables = new HashSet();
            this.allExternalVariables.addAll(getAllLeftExternalVariables());
            this.allExternalVariables.addAll(getAllRightExternalVariables());

            assert this.expressionVariables.size() > 1;
            assert ! SetUtility.intersectIsEmpty(this.expressionVariables, getLeftChild().getAllDeclaredVariables());
            assert ! SetUtility.intersectIsEmpty(this.expressionVariables, getRightChild().getAllDeclaredVariables());

            this.allExternalVariables.addAll(getExpressionVariables());
            this.allExternalVariables.removeAll(getAllLeftDeclaredVariables());
            this.allExternalVariables.removeAll(getAllRightDeclaredVariables());
        }
    }

    void calculateQuantifiers(Algebra algebra)
        throws XQueryException
    {
        // The join is void when both children are void, or when a void child is not built entirely
        // of let bindings (see isAllLet); a void all-let child alone does not void the join.
        this.isVoid = (getLeftChild().isVoid() && getRightChild().isVoid()) ||
            (getLeftChild().isVoid() && ! this.isAllLet(getLeftChild())) ||
            (getRightChild().isVoid() && ! this.isAllLet(getRightChild()));

        if (! this.isVoid) {
            int quantifier;

            // If exactly one side is void, the other side's quantifier is taken unchanged;
            // otherwise Quantifier.product combines the two.
            if (getLeftChild().isVoid()) {
                quantifier = getRightChild().getQuantifier();
            }
            else if (getRightChild().isVoid()) {
                quantifier = getLeftChild().getQuantifier();
            }
            else {
                quantifier = Quantifier.product(getLeftChild().getQuantifier(),
                                                getRightChild().getQuantifier());
            }

            // With a join expression the product is remapped by the switch: 0 becomes ZERO_OR_ONE,
            // 2 becomes ZERO_OR_MORE, 1 and 3 pass through, and any other value fails the
            // assertion.
            if (this.expression != null) {
                switch (quantifier) {
                    case 0:
                        this.quantifier = Quantifier.ZERO_OR_ONE;
                        break;
                    case 1:
                    case 3:
                        this.quantifier = quantifier;
                        break;
                    case 2:
                        this.quantifier = Quantifier.ZERO_OR_MORE;
                        break;
                    default:
                        assert false;
                }
            }
            else {
                this.quantifier = quantifier;
            }

            assert Quantifier.debugCheck(this.quantifier);
        }
        else {
            this.quantifier = Quantifier.ZERO_OR_ONE;
        }
    }

    /**
     * Walks down the operator tree. A let counts as all-let, and a source counts when its
     * expression is a single-let FLWOR. An XDJOIN or XJOIN node counts when both its children do,
     * and a project follows its child. Every other kind answers false.
     */
    private boolean isAllLet(XOperator child)
        throws XQueryException
    {
        boolean result = false;

        if (child.getOperatorKind() == XOperator.XLET) {
            result = true;
        }
        else if (child.getOperatorKind() == XOperator.XSOURCE) {
            Expression expression = ((XSource)child).getExpression();
            result = ExprUtil.isOneLetFLWOR(expression);
        }
        else if (child.getOperatorKind() == XOperator.XDJOIN ||
                 child.getOperatorKind() == XOperator.XJOIN) {
            result = (isAllLet(((XJoinOperator)child).getLeftChild()) &&
                      isAllLet(((XJoinOperator)child).getRightChild()));
        }
        else if (child.getOperatorKind() == XOperator.XPROJECT) {
            XOperator projectChild = ((XProject)child).getChild();
            result = isAllLet(projectChild);
        }

        return result;
    }

    protected void cloneCommonProperties(XJoinOperator clone)
        throws XQueryException
    {
        assert clone != null;

        // The clone gets its own copy of the expression variable set and a clone of the ExprInfo,
        // or null; the expression field itself is not assigned here.
        clone.expressionVariables = new HashSet(this.expressionVariables.size());
        clone.expressionVariables.addAll(this.expressionVariables);

        clone.exprInfo = (this.exprInfo != null ? (ExprInfo)this.exprInfo.clone() : null);
    }

}
