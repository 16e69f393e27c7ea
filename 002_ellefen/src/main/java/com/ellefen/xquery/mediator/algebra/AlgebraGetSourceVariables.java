/*
 * Lists the variables produced by the direct children of an XSequence or XIf. Each entry point
 * records the root in the operator field, starts an empty list and is accepted at the root. Only
 * the root XSequence or XIf is passed to the inherited visit. Every other operator reached that
 * has an override here adds its target variable, and an XSource adds its declared variable.
 * Declarations, joins, outer joins, selects and sorts assert false if reached.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

public class AlgebraGetSourceVariables {

  private static class AlgebraGetSourceVariablesVisitor extends AlgebraPreOrderVisitor {

    /**
     * Root of the current call; an identity comparison with it tells the root apart from nested
     * XSequence or XIf children.
     */
    private XOperator operator;
    private ArrayList variables;

    /**
     * Both overloads do the same work; they differ only in restricting the root to an XSequence or
     * an XIf.
     */
    private ArrayList getSourceVariables(XSequence operator) throws XQueryException {
      this.operator = operator;
      variables = new ArrayList();
      operator.accept(this);
      return variables; }

    private ArrayList getSourceVariables(XIf operator) throws XQueryException {
      this.operator = operator;
      variables = new ArrayList();
      operator.accept(this);
      return variables; }

    @Override
    public void visit(XDeclare operator) throws XQueryException {
      assert false; }

    @Override
    public void visit(XDJoin operator) throws XQueryException {
      assert false; }

    @Override
    public void visit(XEvaluate operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XEvery operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    /**
     * A nested XIf is not descended into; it adds its result variable as a whole.
     */
    @Override
    public void visit(XIf operator) throws XQueryException {
      if (this.operator == operator) {
        super.visit(operator); }
      else {
        variables.add(operator.getTargetVariable()); } }

    @Override
    public void visit(XJoin operator) throws XQueryException {
      assert false; }

    @Override
    public void visit(XLet operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XOuterJoin operator) throws XQueryException {
      assert false; }

    @Override
    public void visit(XRename operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XReturn operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XSelect operator) throws XQueryException {
      assert false; }

    @Override
    public void visit(XSequence operator) throws XQueryException {
      if (this.operator == operator) {
        super.visit(operator); }
      else {
        variables.add(operator.getTargetVariable()); } }

    @Override
    public void visit(XSome operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XSort operator) throws XQueryException {
      assert false; }

    /**
     * The assertion requires exactly one declared variable, which is added as the source's result.
     */
    @Override
    public void visit(XSource operator) throws XQueryException {
      assert operator.getAllDeclaredVariables().size() == 1;
      variables.addAll(operator.getAllDeclaredVariables()); }

    @Override
    public void visit(XTag operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); }

    @Override
    public void visit(XUngroup operator) throws XQueryException {
      variables.add(operator.getTargetVariable()); } }

  private AlgebraGetSourceVariables() {}

  /**
   * A fresh visitor per call keeps the root and the list from carrying over between calls.
   */
  public static ArrayList getSourceVariables(XSequence operator) throws XQueryException {
    return new AlgebraGetSourceVariablesVisitor().getSourceVariables(operator); }

  public static ArrayList getSourceVariables(XIf operator) throws XQueryException {
    return new AlgebraGetSourceVariablesVisitor().getSourceVariables(operator); }
}
