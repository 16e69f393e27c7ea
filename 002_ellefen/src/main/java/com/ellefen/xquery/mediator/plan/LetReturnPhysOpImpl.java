/*
 * Wraps one child operator so that each execution yields a single XTuple. That tuple holds a
 * LetReturnSequence over the child's output, using the column at projectIndex. execute runs the
 * child, builds the sequence, checks its occurrence against occurrence and typeName (reporting
 * errors at loc), and stores the tuple in a LetReturnContext. next hands that tuple out once and
 * returns null after that. A null context passed to execute is replaced by a new one, and the
 * caller must keep it and pass it to next.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.xtuple.LetReturnSequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

/**
 * Special Let operator used internally (on top of the plan) by the rewriter
 * to handle letReturn situations.
 */
public class LetReturnPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp
{
    private String       name;
    private PhysicalOperator child;
    private int          projectIndex;
    private boolean      isReferencedOnce;
    private final int occurrence;
    private final String typeName;
    private final MappedExpressionLocation loc;

    /**
     * The quantifier passes straight through, and the superclass is told this operator exposes
     * exactly one variable. The assertions require projectIndex to be at least 0 and no greater
     * than the child's variable count.
     */
    LetReturnPhysOpImpl(String name, int quantifier, PhysicalOperator child, int projectIndex, boolean isReferencedOnce, int occurrence, String typeName, MappedExpressionLocation loc)
    {
        super(quantifier, 1);
        assert projectIndex >= 0;
        assert child.getVariablesSize() >= projectIndex;

        this.name                =  name;
        this.child               =  child;
        this.projectIndex        =  projectIndex;
        this.isReferencedOnce = isReferencedOnce;
        this.occurrence = occurrence;
        this.typeName = typeName;
        this.loc = loc;
    }

    int getProjectIndex()
    {
        return this.projectIndex;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException
    {
        assert epc != null;

        LetReturnContext context = (LetReturnContext)poc;
        if (context == null)
            context = new LetReturnContext();

        // On the first call context.child is null, which lets the child create its own context.
        // Later executions hand back the context the child returned before, so its state object is
        // reused.
        context.child = child.execute(epc, context.child);
        LetReturnSequence sequence = new LetReturnSequence(this, epc, context.child, projectIndex, isReferencedOnce);
        // The occurrence check runs before the tuple is stored. A failing check throws
        // XQueryException and leaves context.xtuple untouched.
        Utils.checkOccurrence(occurrence, sequence, typeName, loc);
        context.xtuple = new XTuple(sequence, this);
        return context;
    }

    public XTuple next(ExecutionPlanContext epc, PhysicalOperatorContext poc) throws XQueryException
    {
        assert epc != null;
        assert poc != null;

        LetReturnContext context = (LetReturnContext)poc;
        XTuple xtuple = context.xtuple;
        // Clearing the field makes the first next after execute return the tuple and every later
        // call return null, which marks the end of output.
        context.xtuple = null;
        return xtuple;
    }

    class LetReturnContext implements PhysicalOperatorContext
    {
        PhysicalOperatorContext child;
        private XTuple xtuple;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public PhysicalOperator getChild()
    {
        return this.child;
    }

    public String getName()
    {
        return this.name;
    }
}
