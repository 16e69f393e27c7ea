/*
 * An attribute value made of an optional list of content expressions plus a quote-style code. The
 * content accessors simply forward to the OptionalExpressionList list methods. Cloning deep-clones
 * the list only when hasExpressions reports one; otherwise it passes null.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AttributeValue extends OptionalExpressionList {

    public final static int QUOT_ATTR_VALUE = 1800;
    public final static int APOS_ATTR_VALUE = 1801;

    private int type;

    /**
     * Uses the superclass no-argument constructor for the list; the type code is then checked by
     * setType.
     */
    public AttributeValue(int type_) {
        super();
        setType(type_);
    }

    public AttributeValue(int type_, ExpressionList expressionList_) {
        super(expressionList_);
        setType(type_);
    }

    public int getType() {
        return type;
    }

    public void setType(int value_) {
        // Only 1800 or 1801 pass; the AttrCharContent codes 1900 and 1901 would fail this
        // assertion.
        assert(value_ == QUOT_ATTR_VALUE || value_ == APOS_ATTR_VALUE);

        type = value_;
    }

    public boolean hasContent() {
        return hasExpressions();
    }

    public ExpressionList getContent() {
        return getExpressionList();
    }

    public void setContent(ExpressionList value_) {
        setExpressionList(value_);
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.ATTRIBUTE_VALUE;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // When there is no content, null goes to the two-argument constructor and on to the
        // superclass constructor.
        ExpressionList cloneContent = hasExpressions() ? getExpressionList().cloneExpressionList(cloneContext) : null;
        AttributeValue retValue = new AttributeValue(type, cloneContent);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
