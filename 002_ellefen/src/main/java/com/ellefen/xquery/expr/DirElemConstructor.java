/*
 * Node for a direct element constructor: a required QName, optional attribute and content lists,
 * and an optional namespace map. The list setters report old and new lists through
 * expressionListPropertyChanged, while the map is stored with no notification. Cloning deep-copies
 * the name and lists but passes the same map instance to the copy.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class DirElemConstructor extends Expression {
  
  public DirElemConstructor(QName name) {
    // Attributes, content and namespace map all start as null.
    this(name, null, null);
  }
  
  public DirElemConstructor(QName name, ExpressionList attributes, ExpressionList content) {
    this(name, attributes, content, null);
  }
  
  public DirElemConstructor(QName name, ExpressionList attributes, ExpressionList content, Map nsContext) {
    setName(name);
    // The setters run even in the constructor, so the change hooks see null as the old value of
    // each property.
    setAttributes(attributes);
    setContent(content);
    setNsContext(nsContext);
  }

  public QName getName() {
    return name;
  }
  
  public void setName(QName name) {
    assert name != null;
    expressionPropertyChanged(this.name, name);
    this.name = name;
  }

  public boolean hasAttributes() {
    // Returns false for both a null and an empty list; getAttributes itself may still return null.
    return this.attributes != null && this.attributes.size() > 0;
  }

  public ExpressionList getAttributes() {
    return attributes;
  }
  
  public void setAttributes(ExpressionList attributes) {
    expressionListPropertyChanged(this.attributes, attributes);
    this.attributes = attributes;
  }

  public boolean hasContent() {
    return this.content != null && this.content.size() > 0;
  }

  public ExpressionList getContent() {
    return content;
  }
  
  public void setContent(ExpressionList content) {
    expressionListPropertyChanged(this.content, content);
    this.content = content;
  }

  public Map getNsContext() {
	return nsContext;
  }
  
  public void setNsContext(Map nsContext) {
      this.nsContext = nsContext;
  }

  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }

  public int getExpressionKind() {
    return Expression.DIR_ELEM_CONSTRUCTOR;
  }

  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    QName cloneName = name.cloneQName(cloneCtx);
    // Null lists stay null in the clone rather than becoming empty lists.
    ExpressionList cloneAttributes = attributes == null ? null : attributes.cloneExpressionList(cloneCtx);
    ExpressionList cloneContents = content == null ? null : content.cloneExpressionList(cloneCtx);
    DirElemConstructor cloneDirElemConstructor = new DirElemConstructor(cloneName, cloneAttributes, cloneContents, nsContext);
    cloneCommonExpressionProperties(cloneCtx, this, cloneDirElemConstructor);
    return cloneDirElemConstructor;
  }
  
  private QName name;
  private ExpressionList attributes;
  private ExpressionList content;
  private Map nsContext;
}
