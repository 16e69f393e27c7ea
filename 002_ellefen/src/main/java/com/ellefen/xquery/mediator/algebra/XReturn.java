/*
 * Makes the value bound to one target variable the result of a plan over a single child operator.
 * Variable sets are built in two steps: first the declared set, which holds the target only when
 * the child declares it, then the external set, which reads that declared set and so must be
 * computed second. Quantifier calculation then finds the target's type, either from the operator
 * that declares it under the algebra root or from the child. It stores a single-item or empty form
 * of that type for the getters and for cloning.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
* This operator sets the value of its target variable as the result
* of the plan.
*
* UNARY
**/
public class XReturn extends XUnaryOperator
{
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Private variables
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    private String targetVariable;
    /**
     * Stays null until calculateQuantifiers(XQType) runs; the getters and cloneOperator all expect
     * it to be set, and once set it is either empty or has quantifier ONE.
     */
    private XQType xqtypeTargetVariable = null;

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Creation
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    XReturn(String targetVariable, XOperator operator)
    {
        super(operator);

        assert targetVariable != null;

        this.targetVariable = targetVariable;
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    //
    // Get and Set values
    //
    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------

    public String getTargetVariable()
    {
        return targetVariable;
    }
    
    public void setTargetVariable(String variable)
    {
        assert variable != null;
        this.targetVariable = variable;  
    }

    /**
     * Valid only after quantifier calculation; the result is ONE unless the stored type is empty.
     */
    public int getQuantifierTargetVariable()
    {
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
               xqtypeTargetVariable.isEmpty();

        return xqtypeTargetVariable.quantifier();
    }

    public XQType getXQTypeTargetVariable()
    {
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
               xqtypeTargetVariable.isEmpty();

        return xqtypeTargetVariable;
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
        // Declared variables go first because calculateAllExternalVariables asserts the declared
        // set exists and tests whether it is empty.
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }


    public void calculateVariables(RecalculateVariablesFlags flags)
	throws XQueryException
    {
        assert flags != null;
        assert flags.isSet();

        // When only the external flag is set, the declared set from an earlier run is reused, so
        // it must already be current.
        if (flags.isAllDeclaredVariablesFlagSet())
            calculateAllDeclaredVariables();

        if (flags.isAllExternalVariablesFlagSet())
            calculateAllExternalVariables();
    }


    private void calculateAllDeclaredVariables()
	throws XQueryException
    {
        // Example: if the child declares $x and $y and the target is $x, the declared set becomes
        // just {$x}; a target of $z gives the empty set.
        if (getChild().getAllDeclaredVariables().contains(targetVariable))
        {
            allDeclaredVariables =
                new VarSingleton();
            boolean b = allDeclaredVariables.add(targetVariable);
            assert b;
        }
        else
        {
            allDeclaredVariables = Collections.EMPTY_SET;
        }
    }


    private void calculateAllExternalVariables()
	throws XQueryException
    {
        assert allDeclaredVariables != null;
        assert getChild().getAllExternalVariables() != null;

        // The declared set has at most one member, the target, so this is 0 or 1.
        int numOfDeclVars = (allDeclaredVariables.isEmpty()) ? 0 : 1;

        Set childVars = getChild().getAllExternalVariables();

        if (numOfDeclVars != 0)
        {
            // do a shortcut since we will not
            // add the target variable due to
            // name hiding 
            allExternalVariables = childVars;
        }
        else if (childVars.size() == 0)
        {
            // The target is read here but not declared, so it joins the child's external
            // variables; a singleton suffices when the child has none, so child externals {} and
            // target $z give {$z}.
            allExternalVariables =
                new VarSingleton();
            allExternalVariables.add(targetVariable);
        }
        else 
        {
            // Example: child externals {$a} and target $z give {$a, $z}, built in a new set so the
            // child's set is not modified.
            allExternalVariables =
                new HashSet();
            allExternalVariables.addAll(childVars);
            allExternalVariables.add(targetVariable);
        }
    }


    void calculateQuantifiers(Algebra algebra)
	throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;

        // CALCULATE XQTYPE
        if (allExternalVariables.contains(targetVariable))
        {
            // A target that is external here is declared elsewhere in the plan, so the search
            // starts at the algebra root and the type comes from that declaration.
            XOperator
                op = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable
                (algebra.getRoot(), targetVariable);

            assert op != null;

            calculateQuantifiers
                (AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration
                 (op, targetVariable));
        }
        else
        {
            // Otherwise the child declares the target and its type is looked up within the child
            // subtree.
            calculateQuantifiers
                (AlgebraGetXQTypeVariable.getXQTypeVariable
                 (getChild(), targetVariable));
        }
    }

    void calculateQuantifiers(XQType varType)
	throws XQueryException
    {
        assert varType != null;

        // calculate quantifier
        if (varType.isEmpty() || getChild().isVoid())
        {
            // An empty variable type or a void child leaves nothing to return, so the result is
            // marked void with quantifier ZERO_OR_ONE.
            quantifier = Quantifier.ZERO_OR_ONE;
            isVoid = true;
        }
        else
        {
            // Otherwise the result's quantifier combines the variable type's quantifier with the
            // child's quantifier through Quantifier.product.
            quantifier =
                Quantifier.product(varType.quantifier(),
                                   getChild().getQuantifier());
            assert Quantifier.debugCheck(quantifier);
        }

        // The stored target type is empty for a void result and otherwise the prime type of the
        // variable, which the assertion below expects to have quantifier ONE.
        if (isVoid)
            xqtypeTargetVariable = XQType.createEmpty();
        else
            xqtypeTargetVariable = varType.prime();

        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
               xqtypeTargetVariable.isEmpty();
    }


    public void accept(AlgebraVisitor visitor)
	throws XQueryException
    {
        visitor.visit(this);
    }


    public int getOperatorKind()
    {
        return XOperator.XRETURN;
    }


    public String toString()
    {
        return "XReturn (" + targetVariable + ")";
    }


    public XOperator cloneOperator()
	throws XQueryException
    {
        // The child subtree is cloned first and the clone becomes the new operator's child.
        XOperator clonedChild = getChild().cloneOperator();
        String newTarget = targetVariable;

        XReturn cloneOp = new XReturn(newTarget, clonedChild);

        // Needs quantifier calculation to have run, since the type field is cloned and is null
        // before then.
        cloneOp.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();

        // clone common properties
        cloneCommonProperaties(cloneOp);

        return cloneOp;
    }
}
