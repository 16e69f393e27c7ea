/*
 * Collects, from an algebra operator tree, the operators that read a given variable, walking the
 * tree with a visitor whose state lives in per-call fields. The static entry point builds a fresh
 * visitor, which resets the result list, stores the variable and the ignoreCondition flag, and is
 * then accepted at the root. Each visit method decides whether its operator uses the variable and
 * then records its own target variable in targetVariable. XIf and XSequence read that field right
 * after visiting a child to learn what the child produced, and they assert that it was set.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class AlgebraGetOperatorsUsingVariable {

  private static class AlgebraGetOperatorsUsingVariableVisitor extends AlgebraPreOrderVisitor {

    /**
     * Target variable of the operator visited last; joins and positional renames set it to null,
     * while XSelect and XSort leave it as the inherited visit left it.
     */
    private String 		targetVariable;
    private String 		variable;
    private boolean 	ignoreCondition;
    /**
     * Result list, which can hold the same operator more than once, for example an XIf whose two
     * branches both produce the variable.
     */
    private ArrayList 	operators;

    /**
     * A new list per call keeps results from one call out of the next.
     */
    private ArrayList getOperatorsUsingVariable(final XOperator operator, String variable, boolean ignoreCondition) throws XQueryException {

      this.operators = new ArrayList();

      this.variable = variable;
      this.ignoreCondition = ignoreCondition;
      operator.accept(this);
      return operators; }

    /**
     * A join has no single target, so targetVariable is cleared after its inherited visit; only a
     * join that has an expression can count as a user.
     */
    @Override
    public void visit(XDJoin operator) throws XQueryException {

      super.visit(operator);
      if (((operator.getExpression() != null)) && operator.getExpressionVariables().contains(this.variable)) {
        operators.add(operator); }
      this.targetVariable = null; }

    /**
     * An operator whose own target is the variable is not counted, even if its expression mentions
     * it.
     */
    @Override
    public void visit(XEvaluate operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable()) && operator.getExpressionVariables().contains(this.variable)) {
        operators.add(operator); }
      this.targetVariable = operator.getTargetVariable(); }

    /**
     * Children are visited only when this operator does not itself bind the variable.
     */
    @Override
    public void visit(XEvery operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        super.visit(operator);
        if (operator.getExpressionVariables().contains(this.variable)) {
          operators.add(operator); } }

      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XFunction operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable()) && operator.getArgumentVariables().contains(this.variable)) {
        operators.add(operator); }
      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XJoin operator) throws XQueryException {

      super.visit(operator);
      if (((operator.getExpression() != null)) && operator.getExpressionVariables().contains(this.variable)) {
        operators.add(operator); }
      this.targetVariable = null; }

    /**
     * With ignoreCondition set, each branch is visited and the XIf is added once per branch whose
     * result is the variable. For example, if both branches yield $x and the condition mentions
     * $x, the XIf is added three times. Without the flag, only the condition is checked.
     */
    @Override
    public void visit(XIf operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        if (this.ignoreCondition) {

          operator.getThenChild().accept(this);
          assert this.targetVariable != null;
          if (isTargetVariable(this.targetVariable)) {
            this.operators.add(operator); }
          // Clears the then-branch result so the else-branch check cannot see it.
          this.targetVariable = null;

          operator.getElseChild().accept(this);
          assert this.targetVariable != null;
          if (isTargetVariable(this.targetVariable)) {
            this.operators.add(operator); } }

        if (operator.getExpressionVariables().contains(this.variable)) {
          operators.add(operator); } }

      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XLet operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        super.visit(operator);
        if (isSourceVariable(operator.getSourceVariable())) {
          operators.add(operator); } }

      this.targetVariable = operator.getTargetVariable(); }

    /**
     * With a positional variable the rename yields no single target, so an enclosing XSequence or
     * XIf will not match it.
     */
    @Override
    public void visit(XRename operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        super.visit(operator);
        if (isSourceVariable(operator.getSourceVariable())) {
          operators.add(operator); } }

      if (!operator.hasPositionalVariable()) {
        this.targetVariable = operator.getTargetVariable(); }
      else {
        this.targetVariable = null; } }

    /**
     * Unlike the other operators, a return is counted when its own target is the variable.
     */
    @Override
    public void visit(XReturn operator) throws XQueryException {

      super.visit(operator);
      if (isTargetVariable(operator.getTargetVariable())) {
        operators.add(operator); }
      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XSelect operator) throws XQueryException {

      super.visit(operator);
      if (operator.getExpressionVariables().contains(this.variable)) {
        this.operators.add(operator); } }

    /**
     * Adds the sequence once for each child whose result is the variable; targetVariable is
     * cleared before each child so a value left by an earlier child is never read.
     */
    @Override
    public void visit(XSequence operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        int numChildren = operator.size();
        for (int i = 0; i < numChildren; i++) {

          this.targetVariable = null;
          operator.getChild(i).accept(this);
          assert this.targetVariable != null;
          if (isTargetVariable(this.targetVariable)) {
            this.operators.add(operator); } } }

      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XSome operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        super.visit(operator);
        if (operator.getExpressionVariables().contains(this.variable)) {
          operators.add(operator); } }

      this.targetVariable = operator.getTargetVariable(); }

    @Override
    public void visit(XSort operator) throws XQueryException {

      super.visit(operator);
      if (operator.getExpressionVariables().contains(this.variable)) {
        this.operators.add(operator); } }

    /**
     * Counted when the variable is among its external variables.
     */
    @Override
    public void visit(XSource operator) throws XQueryException {

      super.visit(operator);
      if (operator.getAllExternalVariables().contains(this.variable)) {
        this.operators.add(operator); }

      if (!operator.hasTargetVariable()) {

        // a single declared variable acts as the target variable
        Set allVariables = operator.getAllDeclaredVariables();
        if (allVariables.size() == 1) {

          Iterator iterator = allVariables.iterator();
          assert iterator.hasNext();
          this.targetVariable = (String)iterator.next();

          assert !iterator.hasNext(); }

        else {
          // With zero or several declared variables there is no single target.
          this.targetVariable = null; } }

      else {
        this.targetVariable = operator.getTargetVariable(); } }

    @Override
    public void visit(XTag operator) throws XQueryException {

      if (!isTargetVariable(operator.getTargetVariable())) {

        if (operator.getExpressionVariables().contains(this.variable)) {
          operators.add(operator); } }

      this.targetVariable = operator.getTargetVariable(); }

    /**
     * Counted when it ungroups the variable; no children are visited here.
     */
    @Override
    public void visit(XUngroup operator) throws XQueryException {

      if (isSourceVariable(operator.getSourceVariable())) {
        this.operators.add(operator); }

      this.targetVariable = operator.getTargetVariable(); }

    /**
     * Plain string equality; the argument must not be null, because compareTo is called on it.
     */
    private boolean isTargetVariable(String variable) {
      return variable.compareTo(this.variable) == 0; }

    private boolean isSourceVariable(String variable) {
      return variable.compareTo(this.variable) == 0; } }

  private AlgebraGetOperatorsUsingVariable() {}

  /**
   * Each call uses a new visitor, so calls share no visitor state.
   */
  public static ArrayList getOperatorsUsingVariable(XOperator operator, String variable, boolean ignoreCondition) throws XQueryException {
    return new AlgebraGetOperatorsUsingVariableVisitor().getOperatorsUsingVariable(operator, variable, ignoreCondition);
  }
}
