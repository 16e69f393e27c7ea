/*
 * Declaration that holds a required literal URI. The setter asserts non-null and reports the
 * change through expressionPropertyChanged before storing. Cloning deep-clones the literal and
 * casts it back to Literal for the new declaration.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class BaseURIDecl extends Expression {
    private Literal URI;

    public BaseURIDecl(Literal URI_) {
        super();
        setURI(URI_);
    }

    public Literal getURI() {
        return URI;
    }

    public void setURI(Literal value_) {
        assert value_ != null;

        expressionPropertyChanged(URI, value_);

        URI = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.BASE_URI_DECL;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The cast in the next statement depends on the Literal's clone being a Literal.
        Expression cloneURI = URI._cloneExpression(cloneContext);
        BaseURIDecl retValue = new BaseURIDecl((Literal) cloneURI);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
