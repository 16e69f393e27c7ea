/*
 * Document-node kind test that may wrap one inner KindTest; it reports NodeKind.ROOT as its node
 * kind, and an absent inner test is held as null.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class DocumentTest extends KindTest {

  // These are the DocumentTest constructors.
  public DocumentTest() {
    // null means no inner test, so hasElementTest returns false.
    this(null);
  }

  public DocumentTest(KindTest kindTest) {
    setElementTest(kindTest);
  }

  // Access methods (only for document tests)
  public KindTest getElementTest()   { return this.elementTest; }
  public boolean  hasElementTest() { return this.elementTest != null; }
  
  // Mutator methods (only for document tests)
  public void setElementTest(KindTest elementTest) {
    // The old and new inner tests are reported before the field changes.
    expressionPropertyChanged(this.elementTest, elementTest);
    this.elementTest = elementTest; 
  }

  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }

  public byte getNodeKind() {
    return NodeKind.ROOT;
  }

  public int getExpressionKind() {
    return Expression.DOCUMENT_TEST;
  }

  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    // A null inner test stays null in the clone; otherwise it is cloned with the shared context
    // and cast back to KindTest.
    KindTest clonedElementTest = (KindTest) (elementTest == null ? null : this.elementTest._cloneExpression(cloneCtx));
    DocumentTest cloneDocumentTest = new DocumentTest(clonedElementTest);
    cloneCommonExpressionProperties(cloneCtx, this, cloneDocumentTest);
    return cloneDocumentTest;
  }

  private KindTest elementTest;
}
