/*
 * Unary operator that binds each value of a source variable from its child to a target variable,
 * optionally with a positional variable, and may carry a declared sequence type. Its declared
 * variables are the target plus the positional variable when one exists. Its external variables,
 * quantifier and void flag come from the child. calculateQuantifiers copies the source variable's
 * type from the child for the target and sets the positional type to integer, and the type getters
 * assert that this has happened. Cloning rebuilds the operator from a cloned child and copies each
 * field.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * Rename operator.
 *
 */

public class XRename extends XUnaryOperator {

    private String sourceVariable;
    private String targetVariable;
    /**
     * Null until calculateQuantifiers runs; after that it must hold a single item or be empty.
     */
    private XQType xqtypeTargetVariable = null;
    private String positionalVariable;
    private XQType xqtypePositionalVariable = null;
    /**
     * Toggled by setChildOfXQuantify and setNotChildOfXQuantify, both of which require that no
     * positional variable exists.
     */
    private boolean isChildOfXQuantify;
    private SequenceType typeDeclaration = null;
    /**
     * Set together with typeDeclaration by setTypeDeclaration; getTypeDeclaration asserts both.
     */
    private boolean hasTypeDeclaration;
    private boolean isScopeSensitive;

    // Rename: sourceVariable -> targetVariable
    XRename(String sourceVariable, String targetVariable, XOperator input) {
        // Without a positional variable, the operator declares only the target variable.
        super(input);
        assert sourceVariable != null;
        assert targetVariable != null;

        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
        this.positionalVariable = null;
        this.isChildOfXQuantify = false;
        this.typeDeclaration = null;
        this.hasTypeDeclaration = false;
    }

    // Rename: sourceVariable -> targetVariable @ positionalVariable
    XRename(String sourceVariable, String targetVariable,
            String positionalVariable, XOperator input) {
        // isChildOfXQuantify keeps its default false here, and its setters refuse to change it
        // while a positional variable exists.
        super(input);
        assert sourceVariable != null;
        assert targetVariable != null;
        assert positionalVariable != null;

        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
        this.positionalVariable = positionalVariable;
        this.typeDeclaration = null;
        this.hasTypeDeclaration = false;
    }

    public String getSourceVariable() {
        return sourceVariable;
    }

    public void setSourceVariable(String sourceVariable) {
        assert sourceVariable != null;
        this.sourceVariable = sourceVariable;
    }

    public String getTargetVariable() {
        return this.targetVariable;
    }

    public void setTargetVariable(String targetVariable) {
        assert targetVariable != null;
        this.targetVariable = targetVariable;
    }

    public int getQuantifierTargetVariable() {
        assert xqtypeTargetVariable != null;
        // Only ONE or an empty type is accepted, which matches the check calculateQuantifiers
        // makes when it copies the source variable's type.
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.isEmpty();
        return xqtypeTargetVariable.quantifier();
    }

    public XQType getXQTypeTargetVariable() {
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.isEmpty();
        return xqtypeTargetVariable;
    }

    public int getQuantifierPositionalVariable() {
        assert hasPositionalVariable();
        assert xqtypePositionalVariable != null;
        assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
        return xqtypePositionalVariable.quantifier();
    }

    public XQType getXQTypePositionalVariable() {
        assert hasPositionalVariable();
        assert xqtypePositionalVariable != null;
        assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
        return xqtypePositionalVariable;
    }

    public String getPositionalVariable() {
        return this.positionalVariable;
    }

    /**
     * Only renames an existing positional variable; the assertion requires one to be present, so a
     * positional variable cannot be added this way.
     */
    public void setPositionalVariable(String positionalVariable) {
        assert positionalVariable != null;
        assert this.hasPositionalVariable();
        this.positionalVariable = positionalVariable;
    }

    public boolean hasPositionalVariable() {
        return this.positionalVariable != null;
    }

    public void setTypeDeclaration(SequenceType typeDeclaration) {
        assert typeDeclaration != null;
        // A declaration may be set only once, and only before calculateQuantifiers has computed
        // the target type.
        assert this.xqtypeTargetVariable == null;
        assert this.typeDeclaration == null;
        assert this.hasTypeDeclaration == false;

        this.typeDeclaration = typeDeclaration;
        this.hasTypeDeclaration = true;
    }

    public SequenceType getTypeDeclaration() {
        assert this.hasTypeDeclaration;
        assert this.typeDeclaration != null;
        return this.typeDeclaration;
    }

    public boolean hasTypeDeclaration() {
        return this.hasTypeDeclaration;
    }

    protected void setChildOfXQuantify() {
        assert !hasPositionalVariable();
        assert !isChildOfXQuantify;
        isChildOfXQuantify = true;
    }

    protected void setNotChildOfXQuantify() {
        assert !hasPositionalVariable();
        assert isChildOfXQuantify;
        isChildOfXQuantify = false;
    }

    public void setScopeSensitive(boolean scopeSensitive) {
        isScopeSensitive = scopeSensitive;
    }

    protected boolean isChildOfXQuantify() {
        return isChildOfXQuantify;
    }

    public boolean isScopeSensitive() {
        return isScopeSensitive;
    }

    void calculateVariables() throws XQueryException {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    public void calculateVariables(RecalculateVariablesFlags possibleChanges)
            throws XQueryException {
        assert possibleChanges != null;
        assert possibleChanges.isSet();

        if (possibleChanges.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();
        }
        if (possibleChanges.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();
        }
    }

    private void calculateAllDeclaredVariables() throws XQueryException {
        // Sizes the set for the target plus the optional positional variable. For example, a -> b
        // @ i yields {b, i} with count 2. The add assertions require the target and positional
        // names to differ.
        int count = positionalVariable != null ? 2 : 1;
        allDeclaredVariables = AlgebraUtil.getVarSet(count);
        boolean added = allDeclaredVariables.add(targetVariable);
        assert added;
        if (positionalVariable != null) {
            added = allDeclaredVariables.add(positionalVariable);
            assert added;
        }
        assert allDeclaredVariables.size() == count;
    }

    private void calculateAllExternalVariables() throws XQueryException {
        assert this.getChild().getAllExternalVariables() != null;
        // Shares the child's set by reference, so the child must have computed its variables
        // first.
        allExternalVariables = this.getChild().getAllExternalVariables();
    }

    void calculateQuantifiers(Algebra parentAlgebra) throws XQueryException {
        quantifier = this.getChild().getQuantifier();
        assert Quantifier.debugCheck(quantifier);
        isVoid = this.getChild().isVoid();

        // The child's type for the source variable is cloned rather than shared.
        xqtypeTargetVariable = (XQType) AlgebraGetXQTypeVariable
                .getXQTypeVariable(this.getChild(), this.sourceVariable)
                .clone();
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
                || xqtypeTargetVariable.isEmpty();

        // The positional type is set to integer even when no positional variable exists.
        xqtypePositionalVariable = XQType.createXsInteger();
        assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getOperatorKind() {
        return XRENAME;
    }

    public String toString() {
        if (this.positionalVariable == null) {
            return "XRename (" + this.sourceVariable + " -> "
                    + this.targetVariable + ")";
        }
        return "XRename (" + this.sourceVariable + " -> " + this.targetVariable
                + " @ " + this.positionalVariable + ")";
    }

    public XOperator cloneOperator() throws XQueryException {
        XOperator clonedChild = this.getChild().cloneOperator();
        String sourceVar = this.sourceVariable;
        String targetVar = this.targetVariable;
        // Built with the three-argument constructor, and the positional variable is assigned
        // directly, which also covers operators that have one. The declared type and both computed
        // types are cloned only when present. cloneCommonProperaties runs last to copy the shared
        // state, so calculateVariables must have run on this operator.
        XRename clone = new XRename(sourceVar, targetVar, clonedChild);
        clone.positionalVariable = this.positionalVariable;
        clone.isChildOfXQuantify = this.isChildOfXQuantify;
        clone.hasTypeDeclaration = this.hasTypeDeclaration;
        clone.isScopeSensitive = this.isScopeSensitive;
        if (clone.hasTypeDeclaration) {
            clone.typeDeclaration = (SequenceType) this.typeDeclaration
                    .cloneExpression();
        }

        if (this.xqtypeTargetVariable != null)
            clone.xqtypeTargetVariable = (XQType) this.xqtypeTargetVariable
                    .clone();

        if (this.xqtypePositionalVariable != null) {
            clone.xqtypePositionalVariable = (XQType) this.xqtypePositionalVariable
                    .clone();
        }
        cloneCommonProperaties(clone);
        return clone;
    }
}
