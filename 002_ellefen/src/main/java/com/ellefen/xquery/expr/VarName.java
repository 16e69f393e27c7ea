package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * A VarName.
 */
public class VarName
    extends Expression
{
    private QName name;

    /**
     * Declaration of this variable. Subject to fixup during cloning.
     */
    private VarDecl variableDeclaration;

    /**
     * VarName Constructor.
     *
     * @param name The name
     */
    public VarName(QName name) {
        setName(name);
    }

    /**
     * Cloning constructor for VarNames.
     * This is different than other visitors because we don't clone VarDecls;
     * rather we are cloned along with the containing clauses and an Expression.
     * When we are cloned we try to match our VarDecl against the cloned tree.
     * <UL>
     * <LI> If we were renamed, that is reflected in our new name
     * <LI> If we were normalized, our new VarDecl is the cloned one
     * <LI> If we are referencing an outer scope, our clone is setup in the same manner
     * </UL>
     * <P>
     * If the Context is renaming variables, we obtain the right VarDecl
     * by looking up a VarDecl that matches our name in the Context's
     * VariableContext. If none is found there, the default VarDecl is kept.
     * </P>
     */
    VarName(VarName varName, CloneContext context) throws XQueryException {
        // The name is cloned first, because the renaming lookup below uses the clone's name, not
        // the original's.
        setName(varName.name.cloneQName(context));
        cloneCommonExpressionProperties(context, varName, this);

        // the default cloned VarDecl
        VarDecl varDecl = (VarDecl) context.clonedVarDecls.get(varName.variableDeclaration);

        // A declaration outside the cloned subtree has no entry in clonedVarDecls, so the clone
        // keeps pointing at the original declaration.
        if (varDecl == null)
            varDecl = varName.variableDeclaration;
        if (context.uniqueVariableNameContext != null) {
            // get the *new* name (could be different), then use the new name
            // to access the VariableContext to obtain the VarDecl for that name
            // (which could be the same as the default declared above)
            VarDecl renamedVarDecl = context.uniqueVariableNameContext.getVariableContext()
                .getVariable(name);
            // A renamed declaration overrides the default. If the variable context has none, the
            // cloned or original declaration stays.
            if (renamedVarDecl != null)
                varDecl = renamedVarDecl;
        }
        // This overwrites the name with the declaration's name and registers this VarName in its
        // references, so it must come after all lookups.
        setVariableDeclaration(varDecl);   // do this last so it is consistent
    }

    /**
     * Get the name.
     *
     * @return QName The name
     */
    public QName getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param name The name
     */
    public void setName(QName name) {
        assert(name != null);

        expressionPropertyChanged(this.name, name);
        this.name = name;
    }

    /**
     * Get the variableDeclaration.
     *
     * @return VarDecl The variableDeclaration
     */
    public VarDecl getVariableDeclaration() {
        return variableDeclaration;
    }

    /**
     * Set the variableDeclaration.
     *
     * @param variableDeclaration The variableDeclaration
     */
    public void setVariableDeclaration(VarDecl variableDeclaration) {
        // first, remove ourself (have to do it manually since we can't touch
        // this.variableDeclaration in VarDecl.removeReference())
        if (this.variableDeclaration != null) {
            // The old declaration must drop this VarName before the field is overwritten, or it
            // would keep a stale reference.
            this.variableDeclaration.removeReference(this);
        }

        // then, add ourselves (w/ the updated name)
        if (variableDeclaration != null) {
            // make ourselves equal to the VarDecl's name
            name.setName(variableDeclaration.getName());

            // The name is aligned with the declaration first, so the name-key assertion in
            // addReference holds.
            variableDeclaration.addReference(this);
        }

        // finally, set the instance variable
        this.variableDeclaration = variableDeclaration;
    }

    /**
     * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
     */
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Equal names give equal value keys, regardless of which declaration they point to.
     */
    public Object getValueKey() {
        return getName().getValueKey();
    }

    public int getExpressionKind() {
        return Expression.VAR_NAME;
    }

    /**
     * The cloning constructor also copies common properties and resolves the declaration.
     */
    public Expression _cloneExpression(CloneContext context) throws XQueryException {
        // common properties are cloned in the constructor
        return new VarName(this, context);
    }

    public VarName cloneVarName(CloneContext context) throws XQueryException {
        return new VarName(this, context);
    }
}
