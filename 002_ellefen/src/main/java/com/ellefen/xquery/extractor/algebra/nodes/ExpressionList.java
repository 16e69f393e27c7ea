/*
 * Wraps an ordered list of operands as one node of kind EXPRESSION_LIST, so a list of scalar
 * expressions or one-column queries can sit where a single expression is expected. Every path that
 * installs or adds elements makes this node their father, and cloning deep-copies the list through
 * the shared clone map. Validity of elements is checked by assertion on add and on demand through
 * isValidList.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * 
 * an expession type to hold a list of expressions inside an expression
 * 
 */
public class ExpressionList extends Expression {
  private List _exprList = null;

  public ExpressionList() {
    this.checkExprListExists();
  }

  public ExpressionList(int initialSize) {
    this.checkExprListExists(initialSize);
  }

  public ExpressionList(List exprList) {
    setExpressionList(exprList);
  }

  protected synchronized Object clone(Map clones) throws CloneNotSupportedException {
    // The base clone shares the original's list, so a cloned list replaces it here and
    // setExpressionList points the cloned children's fathers at the clone.
    ExpressionList clone = (ExpressionList) super.clone(clones);

    if(_exprList!=null){
      clone.setExpressionList(cloneExprList(_exprList, clones));
    }

    return clone;

  }

  public boolean replaceChild(Expression oldExpr, Expression newExpr){
    return replaceChildInList(_exprList, oldExpr, newExpr);
  }

  /**
   * Keeps the caller's list as it is, not a copy, and reparents every element; a null list is kept
   * as null.
   */
  private void setExpressionList(List exprList) {
    this._exprList = exprList;
    setThisAsFather(_exprList);
  }

  public void addExpression(Expression expr) {
    // With assertions on, only non-null scalar expressions or one-column queries may be added; the
    // list is created lazily if a null list was given.
    assert(this.isValidListItem(expr));

    this.checkExprListExists();

    this._exprList.add(expr);
    expr.setFather(this);
  }

  public List getExprList() {
    return this._exprList;
  }

  private void checkExprListExists() {
    if (null == this._exprList) {
      this._exprList = AlgebraTools.CreateList();
    }
  }

  private void checkExprListExists(int initSize) {
    if (null == this._exprList) {
      this._exprList = AlgebraTools.CreateList(initSize);
    }
  }

  public boolean isValidList()
  {
    // A null list or an empty list counts as valid; otherwise every element must pass
    // isValidListItem.
    if(this._exprList!=null)
    {
      int i, count = this._exprList.size();
      for(i=0; i < count; i++)
      {
        Expression expr = (Expression)this._exprList.get(i);
        if(!this.isValidListItem(expr))
          return false;
      }
    }
    return true;
  }

  public boolean isValidListItem(Expression expr)
  {
    if(expr==null)
      return false;

    if(IsExpression(expr)|| IsOneColumnQuery(expr))
      return true;
    else
      return false;
  }

  public int getExpressionKind() {
    return Expression.EXPRESSION_LIST;
  }

  public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
    visitor.visit(sql, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
}
