/*
 * Pairs a required attribute QName with its AttributeValue content. Both setters assert non-null
 * and notify expressionPropertyChanged with the old and new values before storing. Cloning copies
 * the name through cloneQName and deep-clones the value expression, casting the result back to
 * AttributeValue.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class Attribute extends Expression {

    private QName name;
    private AttributeValue value;

    public Attribute(QName name_, AttributeValue value_) {
        super();
        setName(name_);
        setValue(value_);
    }

    public QName getName() {
        return name;
    }

    public void setName(QName value_) {
        assert value_ != null;

        expressionPropertyChanged(name, value_);

        name = value_;
    }

    public AttributeValue getValue() {
        return value;
    }

    public void setValue(AttributeValue value_) {
        assert(value_ != null);

        expressionPropertyChanged(value, value_);

        value = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.ATTRIBUTE;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The cast holds because AttributeValue._cloneExpression builds and returns an
        // AttributeValue.
        Attribute retValue = new Attribute(name.cloneQName(cloneContext), (AttributeValue) value._cloneExpression(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
