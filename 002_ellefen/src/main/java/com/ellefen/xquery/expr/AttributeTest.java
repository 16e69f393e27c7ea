/*
 * Kind test for attribute nodes, with an attribute name and a type name that may each be null. A
 * null name, or a name whose local part is "*", counts as a wildcard. Cloning clones only the
 * names that are not null and passes them to the two-argument constructor, which accepts nulls.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AttributeTest extends KindTest {

    private QName attributeName;
    private QName typeName;
    
    /**
     * Leaves both names null, so the test is a wildcard with no type name.
     */
    public AttributeTest() {
        super();
    }

    public AttributeTest(QName attributeName_, QName typeName_) {
        super();
        setAttributeName(attributeName_);
        setTypeName(typeName_);
    }

    public QName getAttributeName() {
        return attributeName;
    }

    public boolean hasAttributeName() {
        return attributeName != null;
    }

    public boolean isAttributeNameWildcard() {
        // Example: a name with local part "*" makes this return true even though hasAttributeName
        // also returns true.
        return attributeName == null || attributeName.getLocalPart().equals("*");
    }

    public void setAttributeName(QName value_) {
        // There is no null assertion here, because a missing name is a valid state that
        // isAttributeNameWildcard treats as a wildcard.
        expressionPropertyChanged(attributeName, value_);

        attributeName = value_;
    }

    public QName getTypeName() {
        return typeName;
    }
    
    public boolean hasTypeName() {
        return typeName != null;
    }

    public void setTypeName(QName value_) {
        expressionPropertyChanged(typeName, value_);

        typeName = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public byte getNodeKind() {
        return NodeKind.ATTRIBUTE;
    }

    public int getExpressionKind() {
        return Expression.ATTRIBUTE_TEST;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        QName cloneAttributeName = attributeName == null ? null : attributeName.cloneQName(cloneContext);
        QName cloneTypeName = typeName == null ? null : typeName.cloneQName(cloneContext);
        AttributeTest retValue = new AttributeTest(cloneAttributeName, cloneTypeName);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
