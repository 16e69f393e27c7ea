/*
 * Element text-content node that keeps its characters in the RequiredCharacters base, plus a
 * second, optional string of unparsed characters that may be null.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ElementCharContent extends RequiredCharacters {
  
  public ElementCharContent(String characters) {
    // The one-argument form leaves the unparsed characters null.
    this(characters, null);
  }
  
  public ElementCharContent(String characters, String unparsedCharacters) {
    super(characters);
    setUnparsedCharacters(unparsedCharacters);
  }
  
  public void setUnparsedCharacters(String unparsedCharacters) {
    // Stored directly, with no change hook and no null check.
    this.unparsedCharacters = unparsedCharacters;
  }
  
  public String getUnparsedCharacters() {
    return unparsedCharacters;
  }
  
  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }
  
  public int getExpressionKind() {
    return Expression.ELEMENT_CHAR_CONTENT;
  }
  
  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    // The clone copies both strings, including null unparsed characters.
    ElementCharContent cloneElementCharContent = new ElementCharContent(getCharacters(), getUnparsedCharacters());
    cloneCommonExpressionProperties(cloneCtx, this, cloneElementCharContent);
    return cloneElementCharContent;
  }
  
  private String unparsedCharacters;
}
