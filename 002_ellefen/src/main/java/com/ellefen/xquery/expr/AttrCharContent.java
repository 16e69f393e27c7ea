/*
 * Character content inside an attribute value, tagged with one of two quote-style codes. It can
 * carry the raw unparsed text alongside the characters kept by RequiredCharacters. Cloning copies
 * the type and both strings into a new instance.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AttrCharContent extends RequiredCharacters {

    /**
     * These are the only two values setType accepts; any other int fails its assertion when
     * assertions are enabled.
     */
    public final static int QUOT_ATTR_VALUE_CONTENT = 1900;
    public final static int APOS_ATTR_VALUE_CONTENT = 1901;

    private int type;
    private String unparsedCharacters;
    
    public AttrCharContent(int type_, String charValue_) {
        // Leaves the unparsed text null.
        this(type_, charValue_, null);
    }    

    public AttrCharContent(int type_, String charValue_, String unparsedCharContent) {
        super(charValue_);
        setType(type_);
        setUnparsedCharacters(unparsedCharContent);
    }

    public int getType() {
        return type;
    }

    public void setType(int value_) {
        assert(value_ == QUOT_ATTR_VALUE_CONTENT || value_ == APOS_ATTR_VALUE_CONTENT);

        type = value_;
    }

    /**
     * Accepts null, which the two-argument constructor passes, and the change is not reported
     * through expressionPropertyChanged.
     */
    public void setUnparsedCharacters(String value_) {
        unparsedCharacters = value_;
    }

    public String getUnparsedCharacters() {
        return unparsedCharacters;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.ATTR_CHAR_CONTENT;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        AttrCharContent retValue = new AttrCharContent(this.type, this.getCharacters(), this.getUnparsedCharacters());
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
