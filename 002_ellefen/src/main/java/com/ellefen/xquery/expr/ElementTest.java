/*
 * Represents an element kind test in the expression tree. It holds an optional element name, where
 * null or a local part of "*" means any name, an optional type name and a boolean kept in nilled.
 * The name setters go through expressionPropertyChanged, so each QName child points back to this
 * test as its parent. Visitors dispatch through accept, and cloning builds a new test from cloned
 * names.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Implementation of KindTest for element tests.
 * 
 * <p>Example: <code>element()</code>, <code>element(*, foo:bar)</code>, <code>element(foo:bar)?</code></p>
 * <p>Grammar:<br><code>
 * ElementTest ::= "element" "(" (ElementNameOrWildcard ("," TypeName)? "?"?)? ")"<br>
 * ElementNameOrWildcard ::= ElementName | "*"<br>
 * </code></p>
 * @see KindTest
 *
 */
public class ElementTest
        extends KindTest {

    private QName elementName;
    private QName typeName;
    private boolean nilled;

    /**
     * Leaves both names null, so the test counts as a wildcard with no type name and nilled false.
     */
    public ElementTest() {
        super();
        setNilled(false);
    }

    /**
     * Goes through the setters so each non-null QName gets this test as its parent.
     */
    public ElementTest(QName elementName, QName typeName, boolean isNillable) {
        super();
        setElementName(elementName);
        setTypeName(typeName);
        setNilled(isNillable);
    }

    public QName getElementName() {
        return elementName;
    }

    public boolean hasElementName() {
        return elementName != null;
    }

    public boolean isElementNameWildcard() {
        // Both element(), with a null name, and element(*, foo:bar), with local part "*", count as
        // wildcards, so hasElementName can be true while this also returns true.
        return elementName == null || elementName.getLocalPart().equals("*");
    }

    public void setElementName(QName elementName) {
        // Unlinks the previous QName if it still points here and makes this test the new one's
        // parent. It must run before the field is overwritten because it needs the old value.
        expressionPropertyChanged(this.elementName, elementName);
        this.elementName = elementName;
    }

    public QName getTypeName() {
        return typeName;
    }

    public boolean hasTypeName() {
        return typeName != null;
    }

    public void setTypeName(QName typeName) {
        expressionPropertyChanged(this.typeName, typeName);
        this.typeName = typeName;
    }

    public boolean isNilled() {
        return nilled;
    }

    public void setNilled(boolean nilled) {
        this.nilled = nilled;
    }

    public void accept(ExpressionVisitor visitor)
            throws XQueryException {
        visitor.visit(this);
    }

    // node kind code for elements
    public byte getNodeKind() {
        return NodeKind.ELEMENT;
    }

    public int getExpressionKind() {
        return Expression.ELEMENT_TEST;
    }

    public Expression _cloneExpression(CloneContext context)
            throws XQueryException {
        // Null names stay null, and present ones are cloned with the same context, so the copy
        // shares no QName node with this test.
        QName elementName = this.elementName == null ? null :
                this.elementName.cloneQName(context);
        QName typeName = this.typeName == null ? null :
                this.typeName.cloneQName(context);
        ElementTest expr =
                new ElementTest(elementName, typeName, nilled);
        cloneCommonExpressionProperties(context, this, expr);
        return expr;
    }
}
