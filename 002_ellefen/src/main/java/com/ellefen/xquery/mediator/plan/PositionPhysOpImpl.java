/*
 * Extends the rename operator to append a 1-based position to every tuple its child produces, for
 * a positional variable. execute resets the counter and executes the child. next pulls one child
 * tuple, adds a Sequence holding the incremented position, and passes null through once the child
 * is exhausted.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

class PositionPhysOpImpl extends RenamePhysOpImpl {

	private final String positionalVariable;

	PositionPhysOpImpl(String oldName, String newName, String positional, PhysicalOperator child)
	{
		//the quantifier is equal to the child quantifier and nrVariables is equal to the child's variablessize + 1
		super(oldName, newName, child, child.getQuantifier(),child.getVariablesSize()+1);
		this.positionalVariable = positional;
	}
	
	public String getPositionalVariable() {
		return positionalVariable;
	}

	public PhysicalOperator getChild() {
		return child;
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException {
		assert epc != null;

		PositionContext context = (PositionContext)poc;
        if (context == null)
            context = new PositionContext();

        //reset position
        context.position = 0;
        context.child = child.execute(epc, context.child);

        return context;
	}

	public XTuple next(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException {
        assert epc != null;
        assert poc != null;

        PositionContext context = (PositionContext)poc;

        XTuple xtuple = child.next(epc, context.child);
        if (xtuple != null)
        	//add position + 1 because XQuery positions start with 1
            xtuple.addSequence(new Sequence(++context.position), this);

        return xtuple;
	}

	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
	
	class PositionContext implements PhysicalOperatorContext
    {

        private PhysicalOperatorContext child;
        private long position;
    }
}
