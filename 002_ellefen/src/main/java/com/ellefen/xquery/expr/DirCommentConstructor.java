/*
 * Node for a direct comment constructor whose text is kept by the RequiredCharacters base; it adds
 * only visitor dispatch, a kind code and cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class DirCommentConstructor extends RequiredCharacters {
  
  public DirCommentConstructor(String characters) {
    super(characters);
  }
  
  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.DIR_COMMENT_CONSTRUCTOR;
  }

  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    // Cloning copies the text string, then the common expression properties.
    DirCommentConstructor cloneDirCommentConstructor = new DirCommentConstructor(getCharacters());
    cloneCommonExpressionProperties(cloneCtx, this, cloneDirCommentConstructor);
    return cloneDirCommentConstructor;
  }
}
