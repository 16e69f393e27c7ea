/*
 * A physical operator that evaluates the expression chosen by functionIndex into a sequence and
 * returns one tuple for each item of that sequence. execute() must run before next(), because
 * next() reads the ungrouper that execute() stores in the operator context.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class EvaluateExpressionPhysOpImpl extends PhysicalOperatorImpl {
  ExecutionPlanImpl plan;

  /**
   * Tells the expression evaluator which compiled expression to run.
   */
  private int functionIndex;

  EvaluateExpressionPhysOpImpl(int operatorId, ExecutionPlanImpl plan, int functionIndex) {
    super(operatorId, 1);
    this.plan = plan;
    this.functionIndex = functionIndex;
  }

  class EvaluateExpressionContext implements PhysicalOperatorContext {
    /**
     * Holds the state between next() calls: the position in the evaluated sequence.
     */
    private SequenceUngrouper sequenceUngrouper = null;
  }

  public PhysicalOperatorContext execute(ExecutionPlanContext executionPlanContext, 
					 PhysicalOperatorContext context)
    throws XQueryException {
    assert executionPlanContext != null;

    // A context passed back in is reused, but the expression is evaluated again anyway, so running
    // execute() again starts from the first item.
    EvaluateExpressionContext c = (EvaluateExpressionContext)context;
    if (c == null)
      c = new EvaluateExpressionContext();

    c.sequenceUngrouper = executionPlanContext.getExecutionContext().getExpressionEvaluator().
      evaluateExpressionToSequence(functionIndex, executionPlanContext).getSequenceUngrouper();
    return c;
  }

  public XTuple next(ExecutionPlanContext executionPlanContext, 
		      PhysicalOperatorContext context)
    throws XQueryException {
    assert executionPlanContext != null;
    assert context != null;

    EvaluateExpressionContext c = (EvaluateExpressionContext)context;
    XTuple result = null;

    // Returns null once the ungrouper is used up; for example, a three-item result gives three
    // tuples, then null.
    if (c.sequenceUngrouper.hasNext())
      result = new XTuple(c.sequenceUngrouper.next(), this);

    return result;
  }

  int getFunctionIndex() {
    return functionIndex;
  }

  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);

  }
}
