/*
 * Prolog node for a default namespace declaration, holding an int kind limited to ELEMENT or
 * FUNCTION and a URI given as a string Literal, both checked by assertions in their setters.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class DefaultNamespaceDecl extends Expression {

  public final static int ELEMENT = 2100;
  public final static int FUNCTION = 2101;

  public DefaultNamespaceDecl(int namespaceType, Literal URI) {
    setType(namespaceType);
    setURI(URI);
  }

  public int getType() {
    return type;
  }

  public String getTypeAsString() {
    switch(getType()) {
      case ELEMENT:
        return "element";
      case FUNCTION:
        return "function";
    }
    // Not reached for values setType accepts; with assertions disabled, an unchecked kind falls
    // through to "UnknownType".
    assert false;
    return "UnknownType";
  }

  public void setType(int type) {
    assert (type == ELEMENT) || (type == FUNCTION);
    this.type = type;
  }

  public Literal getURI() {
    return URI;
  }

  public void setURI(Literal URI) {
    assert URI != null && URI.isString();
    // The old URI is reported before the field is overwritten; during construction that old value
    // is null.
    expressionPropertyChanged(this.URI, URI);
    this.URI = URI;
  }

  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.DEFAULT_NAMESPACE_DECL;
  }

  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    DefaultNamespaceDecl cloneDefaultNamespace = new DefaultNamespaceDecl(type, (Literal) this.URI._cloneExpression(cloneCtx));
    cloneCommonExpressionProperties(cloneCtx, this, cloneDefaultNamespace);
    return cloneDefaultNamespace;
  }

    private int type;
  private Literal URI;
}
