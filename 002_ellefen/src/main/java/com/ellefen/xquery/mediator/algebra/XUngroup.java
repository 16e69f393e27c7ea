/*
 * Types a target variable as one item of a source variable's type. Its variable sets are
 * singletons: it declares only the target variable and depends externally only on the source
 * variable. calculateQuantifiers finds the operator that declares the source variable, starting at
 * the algebra root, and takes that declaration's type and void flag. From these it derives the
 * operator's quantifier, the target type and its own void flag. The type getters and cloneOperator
 * read the types set there, so that step must come first.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class XUngroup extends XOperator
{
    /** 
     * the source variable 
     */
    private String sourceVariable;
    /** 
     * the target variable 
     */
    private String targetVariable;
    /** the XQType of the target variable */
    private XQType xqtypeTargetVariable = null;
    /** the XQType of the source variable */
    private XQType xqtypeSourceVariable = null;

    /**
     * Package-private. Both names are asserted non-null, and both types stay null until
     * calculateQuantifiers runs.
     */
    XUngroup(String sourceVariable, String targetVariable)
    {
        assert
            sourceVariable != null;
        assert
            targetVariable != null;

        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
    }

    public String getSourceVariable()
    {
        return sourceVariable;
    }

    public void setSourceVariable(String sourceVariable)
    {
        assert
            sourceVariable != null;
        this.sourceVariable = sourceVariable;
    }

    public String getTargetVariable()
    {
        return targetVariable;
    }

    public void setTargetVariable(String targetVariable)
    {
        assert
            targetVariable != null;
        this.targetVariable = targetVariable;
    }

    /**
     * Requires calculateQuantifiers to have run; the target type is asserted to be single-item or
     * empty, so the result is ONE or the empty type's quantifier.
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
     * Returns the clone of the source type made in calculateQuantifiers, not the declaring
     * operator's own instance.
     */
    public XQType getXQTypeSourceVariable()
    {
        assert xqtypeSourceVariable
        != null;

        return xqtypeSourceVariable;
    }

    void calculateVariables()
        throws XQueryException
    {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    /**
     * Clears and reuses an existing set; adding to the emptied set must succeed, leaving exactly
     * the target variable.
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

    /**
     * Follows the same pattern as the declared set, so the only external variable is the source
     * variable.
     */
    private void calculateAllExternalVariables()
        throws XQueryException
    {
        if (allExternalVariables == null)
        {
            allExternalVariables = new VarSingleton();
        }
        else
        {
            allExternalVariables.clear();
        }
        boolean success = allExternalVariables.add(sourceVariable);
        assert success
        == true;
    }

    void calculateQuantifiers(Algebra algebra)
        throws XQueryException
    {
        assert algebra
        != null;

        assert algebra.getRoot()
        != null;

        // Searches the whole tree from the root, so the root must be set and the source variable
        // must be declared somewhere in it.
        XOperator XOperatorDeclaringVariable = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(algebra.getRoot(), sourceVariable);

        XQType xqtypeSourceVariable = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(XOperatorDeclaringVariable, sourceVariable);
        boolean sourceVariableIsVoid = XOperatorDeclaringVariable.isVoid();

        // Delegates to the overload, which callers in the package can also call directly with a
        // known type and void flag.
        calculateQuantifiers(xqtypeSourceVariable, sourceVariableIsVoid);
    }

    /**
     * Example: a source typed as a sequence of elements gives the operator that sequence's
     * quantifier and a target typed as one element. An empty source type gives an empty target
     * type and makes the operator void, whatever the source's void flag is.
     */
    void calculateQuantifiers(XQType xqtypeSourceVariable,
                              boolean isVoidSourceVariable)
        throws XQueryException
    {

        // calculate xqtypeSourceVariable
        this.xqtypeSourceVariable = (XQType)xqtypeSourceVariable.clone();
        assert this.xqtypeSourceVariable
        != null;

        // calculate quantifier and check for correctness
        this.quantifier = this.xqtypeSourceVariable.quantifier();

        assert
            Quantifier.debugCheck(this.quantifier);

        // calculate xqtypeTargetVariable
        this.xqtypeTargetVariable = this.xqtypeSourceVariable.isEmpty() ?
            XQType.createEmpty() : this.xqtypeSourceVariable.prime();

        // Both branches must pass this check: prime() must give a type whose quantifier is ONE,
        // and the other branch is the empty type.
        assert
            (this.xqtypeTargetVariable.quantifier() == Quantifier.ONE) ||
            (this.xqtypeTargetVariable.isEmpty());

        // determine if the operator will always be void (even the children of the expression were not void):
        this.isVoid = (this.xqtypeTargetVariable.isEmpty()) || (isVoidSourceVariable);
    }

    public void accept(AlgebraVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

    public int getOperatorKind()
    {
        return XOperator.XUNGROUP;
    }

    public String toString()
    {
        // Renders, for example, as "XUngroup (a->b)" for source a and target b.
        return "XUngroup (" + sourceVariable + "->" + targetVariable + ")";
    }

    /**
     * The name strings are reused as they are, and both types are cloned, so calculateQuantifiers
     * must have run before cloning.
     */
    public XOperator cloneOperator()
        throws XQueryException
    {
        String newSourceVariable = sourceVariable;
        String newTargetVariable = targetVariable;

        XUngroup newOperator = new XUngroup(newSourceVariable, newTargetVariable);

        // only a very shallow clone here...

        // copy variable stuff...
        newOperator.xqtypeSourceVariable = (XQType)xqtypeSourceVariable.clone();
        newOperator.xqtypeTargetVariable = (XQType)xqtypeTargetVariable.clone();

        cloneCommonProperaties(newOperator);
        return newOperator;
    }
}
