/*
 * Finds the operator reached by repeatedly taking the right child of XJoin and XDJoin operators,
 * starting at the given root. The visitor stores the first non-join operator it reaches in its
 * operator field. Each of those visits asserts that the field is still empty before storing
 * itself. For example, for XJoin(A, XDJoin(B, XSelect)) the walk goes right twice and returns the
 * XSelect. An XOuterJoin on the path fails its assertion instead of being crossed.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public class AlgebraGetRightMostNonJoinOperator {

  private static class AlgebraGetRightMostNonJoinOperatorVisitor extends AlgebraDefaultVisitor {

    /**
     * Result of the current call, cleared at the start of each call to get.
     */
    XOperator operator;

    private AlgebraGetRightMostNonJoinOperatorVisitor() {}

    /**
     * Clears the result, walks from the root, then asserts that something was found and that it is
     * not a join.
     */
    private XOperator get(XOperator operator) throws XQueryException {

      assert operator != null;

      this.operator = null;
      operator.accept(this);

      assert this.operator != null;

      assert this.operator.getOperatorKind() != XOperator.XDJOIN && this.operator.getOperatorKind() != XOperator.XJOIN;

      return this.operator; }

    /**
     * Every non-join operator handled here ends the walk by becoming the result, without visiting
     * its children.
     */
    @Override
    public void visit(XDeclare operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    /**
     * Descends only into the right child; the left subtree is never visited.
     */
    @Override
    public void visit(XDJoin operator) throws XQueryException {

      assert this.operator == null;
      operator.getRightChild().accept(this); }

    @Override
    public void visit(XEvaluate operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XEvery operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XFunction operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XIf operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    /**
     * Same as XDJoin: only the right side is followed.
     */
    @Override
    public void visit(XJoin operator) throws XQueryException {

      assert this.operator == null;
      operator.getRightChild().accept(this); }

    @Override
    public void visit(XLet operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XOuterJoin operator) throws XQueryException {

      // outer joins are not expected here
      assert false; }

    @Override
    public void visit(XProject operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XRename operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XReturn operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XSelect operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XSequence operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XSome operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XSort operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XSource operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XTag operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XTransform operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XUngroup operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XUpdate operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; }

    @Override
    public void visit(XWindow operator) throws XQueryException {

      assert this.operator == null;
      this.operator = operator; } }

  /**
   * A fresh visitor per call keeps the result field from being shared between callers.
   */
  public static XOperator getRightMostNonJoinOperator(XOperator operator) throws XQueryException {

    assert operator != null;
    return new AlgebraGetRightMostNonJoinOperatorVisitor().get(operator); }
}
