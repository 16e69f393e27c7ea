/*
 * Represents a transform operator in the algebra tree that has three required children (variables,
 * modify and return) and one target variable. Its variable sets come from the children: it
 * declares only its target variable, and its external variables are those the children use, minus
 * the ones the variables child declares. calculateQuantifiers copies the quantifier, the void flag
 * and the target type from the return child. It must run before the target-type getters or
 * cloneOperator, because they read the type it sets. The setters replace children or the variable,
 * and each asserts that the new value is not null.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

public class XTransform extends XOperator
{
    /** 
     * @supplierCardinality 1 
     */
    private XOperator variablesChild;
    /** 
     * @supplierCardinality 1 
     */
    private XOperator modifyChild;
    /** 
     * @supplierCardinality 1 
     */
    private XOperator returnChild;
    /** 
     * the target variable 
     */
    private String targetVariable;
    /** the XQType of the target variable */
    private XQType xqtypeTargetVariable = null;

    /**
     * Package-private. All four arguments are asserted non-null and stored as given, and the
     * target type stays null until calculateQuantifiers runs.
     */
    XTransform(String targetVariable,
               XOperator variablesChild,
               XOperator modifyChild,
               XOperator returnChild)
    {
        assert targetVariable
        != null;

        assert variablesChild
        != null;

        assert modifyChild
        != null;

        assert returnChild
        != null;

        this.targetVariable = targetVariable;
        this.variablesChild = variablesChild;
        this.modifyChild = modifyChild;
        this.returnChild = returnChild;
    }

    public XOperator getVariablesChild()
    {
        return variablesChild;
    }

    public void setVariablesChild(XOperator variablesChild)
    {
        assert variablesChild
        != null;
        this.variablesChild = variablesChild;
    }

    public XOperator getModifyChild()
    {
        return modifyChild;
    }

    public void setModifyChild(XOperator modifyChild)
    {
        assert modifyChild
        != null;
        this.modifyChild = modifyChild;
    }

    public XOperator getReturnChild()
    {
        return returnChild;
    }

    public void setReturnChild(XOperator returnChild)
    {
        assert returnChild
        != null;
        this.returnChild = returnChild;
    }

    public String getTargetVariable()
    {
        return targetVariable;
    }

    public void setTargetVariable(String targetVariable)
    {
        assert targetVariable
        != null;
        this.targetVariable = targetVariable;
    }

    /**
     * The assertions require calculateQuantifiers to have run and the target type to be a single
     * item or empty, so the value returned is ONE or the empty type's quantifier.
     */
    public int getQuantifierTargetVariable()
    {
        assert xqtypeTargetVariable
        != null;

        assert
            (xqtypeTargetVariable.quantifier() == Quantifier.ONE) ||
            (xqtypeTargetVariable.isEmpty());

        return xqtypeTargetVariable.quantifier();
    }

    public XQType getXQTypeTargetVariable()
    {
        assert xqtypeTargetVariable
        != null;

        assert
            (xqtypeTargetVariable.quantifier() == Quantifier.ONE) ||
            (xqtypeTargetVariable.isEmpty());

        return xqtypeTargetVariable;
    }

    /**
     * Recomputes both variable sets in full, declared before external, unlike the flag-driven
     * overload below.
     */
    void calculateVariables()
        throws XQueryException
    {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    /**
     * Recomputes only the sets whose flags are set, in the same order; callers must set at least
     * one flag, as the second assertion checks.
     */
    public void calculateVariables(RecalculateVariablesFlags flags)
        throws XQueryException
    {
        assert flags
        != null;
        assert flags.isSet();

        if (flags.isAllDeclaredVariablesFlagSet())
        {
            calculateAllDeclaredVariables();
        }
        if (flags.isAllExternalVariablesFlagSet())
        {
            calculateAllExternalVariables();
        }
    }

    /**
     * Reuses the existing set when there is one, clearing it first, so afterwards it holds exactly
     * the target variable; adding to the emptied set returns true, which the assertion checks.
     */
    private void calculateAllDeclaredVariables()
        throws XQueryException
    {
        if (allDeclaredVariables == null)
        {
            allDeclaredVariables = new VarSingleton();
        }
        else
        {
            allDeclaredVariables.clear();
        }
        boolean success = allDeclaredVariables.add(targetVariable);
        assert success
        == true;
    }

    private void calculateAllExternalVariables()
        throws XQueryException
    {
        Set variablesExternal = getVariablesChild().getAllExternalVariables();
        Set modifyExternal = getModifyChild().getAllExternalVariables();
        Set returnExternal = getReturnChild().getAllExternalVariables();

        // A fresh set is built on each call rather than cleared. Example: if the variables child
        // declares $a and uses $x, and the modify child uses $a and $b, the union {$x, $a, $b}
        // loses $a and leaves {$x, $b}.
        this.allExternalVariables = new HashSet();

        this.allExternalVariables.addAll(variablesExternal);
        this.allExternalVariables.addAll(modifyExternal);
        this.allExternalVariables.addAll(returnExternal);
        this.allExternalVariables.removeAll(getVariablesChild().getAllDeclaredVariables());
    }

    void calculateQuantifiers(Algebra algebra)
        throws XQueryException
    {
        // The transform's cardinality and void flag follow its return child; the algebra argument
        // is not read here.
        this.quantifier = getReturnChild().getQuantifier();
        assert
            Quantifier.debugCheck(this.quantifier);

        this.isVoid = getReturnChild().isVoid();

        // The target type is computed from the return child, and the getters later assert that it
        // is a single item or empty.
        this.xqtypeTargetVariable = AlgebraGetXQType.getXQType(getReturnChild());
    }

    public void accept(AlgebraVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

    public int getOperatorKind()
    {
        return XOperator.XTRANSFORM;
    }

    public String toString()
    {
        return "XTransform";
    }

    /**
     * Clones the three children recursively, reuses the target name string and copies the computed
     * target type; the modify child's clone is cast to XReturn, so the modify child must be an
     * XReturn.
     */
    public XOperator cloneOperator()
        throws XQueryException
    {
        XOperator newVariablesChild = variablesChild.cloneOperator();
        XReturn newModifyChild = (XReturn)modifyChild.cloneOperator();
        XOperator newReturnChild = returnChild.cloneOperator();

        String newTargetVariable = targetVariable;

        XTransform cloneOperator = new XTransform(newTargetVariable, newVariablesChild, newModifyChild, newReturnChild);

        // only a very shallow clone here
        // copy variable stuff...
        cloneOperator.xqtypeTargetVariable = (XQType)xqtypeTargetVariable.clone();

        cloneCommonProperaties(cloneOperator);
        return cloneOperator;
    }

}
