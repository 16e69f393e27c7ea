/*
 * Walks upward from a start node along getFather links, and at each node it passes it runs a
 * separate visitor over that node's parameter list (unary algebra) or predicate list (join, outer
 * join). The climb stops after the end node, or at the root when none is set. _previousExpr names
 * the child the climb just came from, so treat can skip it.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public class BottomUpTractor extends DefaultAlgebraVisitor {
  private Expression _endNode = null;
  private AlgebraVisitor _visitor = null;
  private Expression _previousExpr = null;
  
  public BottomUpTractor() {}
  
  public BottomUpTractor(AlgebraVisitor visitor) {
    setVisitor(visitor);
  }

  public BottomUpTractor(AlgebraVisitor visitor, Expression endNode) {
    setEndNode(endNode);
    setVisitor(visitor);
  }
  
  public void setEndNode(Expression endNode) {
    _endNode = endNode;
  }
  
  public Expression getEndNode() {  
    return _endNode;
  }
  
  public void setVisitor(AlgebraVisitor visitor) {
    _visitor = visitor;
  }
  
  public AlgebraVisitor getVisitor() {
    return _visitor;
  }
  
  /**
   * Nodes with no list to scan just pass the climb on to their father.
   */
  public void visit(Expression t) throws XQueryException {
    visitFather(t);
  }
  
  public void visit(UnaryAlgebra t) throws XQueryException {
    treat(t.getParameterList());
    visitFather(t);
  }

  public void visit(Join t) throws XQueryException {
    treat(t.getPredicateList());
    visitFather(t);
  }
  
  public void visit(BinOpOuterJoin t) throws XQueryException {
    treat(t.getPredicateList());
    visitFather(t);
  }

  /**
   * Returns at once for a null or empty list or when no visitor is set; the upward climb still
   * continues in visitFather.
   */
  protected void treat(List list) throws XQueryException {
    if ((null == list) ||(list.isEmpty()) || (_visitor == null)) {
      return;
    }
    int size = list.size();
    for (int i = 0; i < size; i++) {
      Expression expr = (Expression)list.get(i);
        
      /* Do not visit _previousExpr, since we would go to the node although */
      /* we just had visited it */  
      if (expr != _previousExpr) {
        expr.accept(_visitor);
      }
     }
  }
  
  protected void visitFather(Expression expr) throws XQueryException {
    Expression father = expr.getFather();
    // The end node's own list is scanned before this check, so the end node is processed but its
    // father is not.
    if ((father != null) && (getEndNode() != expr)) {
      // Saved and restored around the recursive call so that each level skips only its own child.
      Expression theOldPreviousExpr = _previousExpr;
      _previousExpr = expr;
      father.accept(this);
      _previousExpr = theOldPreviousExpr;
    }
  }  
}
