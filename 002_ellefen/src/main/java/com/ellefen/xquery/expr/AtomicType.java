/*
 * Holds a required QName naming an atomic type. The setter asserts the name is not null and
 * reports the old and new values through expressionPropertyChanged before storing it. Cloning
 * copies the name through cloneQName.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AtomicType extends Expression {

    private QName name;

    public AtomicType(QName name_) {
        super();
        setName(name_);
    }

    public QName getName() {
        return name;
    }

    public void setName(QName value_) {
        assert value_ != null;

        // When called from the constructor, the old value passed here is still null.
        expressionPropertyChanged(name, value_);

        name = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.ATOMIC_TYPE;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        AtomicType retValue = new AtomicType(name.cloneQName(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
