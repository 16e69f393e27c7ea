/*
 * Passes the child's tuples through unchanged and runs all recorded fn:put calls once the child is
 * exhausted. The put list is read from the execution context. It is first checked for duplicate
 * URIs, and only if that check passes is each entry handed to FnPut.putEntry in list order. A done
 * flag in the context makes the puts run only on the first exhausted next after each execute.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PutExecPhysOpImpl extends PhysicalOperatorImpl
{
    static class PutExecContext implements PhysicalOperatorContext
    {
        /**
         * Context returned by the child's execute; it is reused when this operator is executed
         * again.
         */
        public PhysicalOperatorContext childContext;

        /**
         * Set only after every put has run, so if the check or a put throws, it stays false.
         */
        public boolean done;
    }

    public PutExecPhysOpImpl(PhysicalOperator child)
    {
        super(3, 1);
        child_ = child;
    }

    public PhysicalOperator getChild()
    {
        return child_;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException
    {
        PutExecContext putContext = (context == null ? new PutExecContext()
                : (PutExecContext) context);
        putContext.childContext = child_.execute(planContext, putContext.childContext);
        // Clearing the flag lets a re-executed plan run its puts again.
        putContext.done = false;
        return putContext;
    }

    public XTuple next(ExecutionPlanContext planContext,
            PhysicalOperatorContext context) throws XQueryException
    {
        XTuple tuple = child_.next(planContext,
                ((PutExecContext) context).childContext);
        if (tuple == null && !((PutExecContext) context).done)
        {
            List putList = planContext.getExecutionContext().getPutList();
            // Validating the whole list before executing any entry means that, when a URI is
            // duplicated, none of the puts are performed.
            checkXUDY0031(putList);
            executePutList(planContext, putList);
            ((PutExecContext) context).done = true;
        }
        return tuple;
    }

    /**
     * Check for err:XUDY0031 in the puts. That is, an XUDY0031 error will be
     * raised if more than one output is written to the same URI.
     */
    private static void checkXUDY0031(List putList) throws XQueryException
    {
        if (putList != null)
        {
            // For example, URIs a, b, a: the second add of a returns false and raises the error,
            // using the location of that second entry.
            Set putURIs = new HashSet();
            for (Iterator iter = putList.iterator(); iter.hasNext();)
            {
                PutEntry putEntry = (PutEntry) iter.next();
                String uri = putEntry.uri;
                if (!putURIs.add(uri))
                {
                    // err:XUDY0031
                    throw MediatorMessage.createException("XUDY0031",
                            new String[] { uri }, putEntry.location);
                }
            }
        }
    }

    /**
     * Iterate the PUT list calling fn:put for each entry
     */
    public void executePutList(ExecutionPlanContext planContext, List putList)
            throws XQueryException
    {
        final Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
        // The buffer is created only when logging is enabled, and entries are appended to it only
        // under the same condition.
        StringBuffer b = null;
        if (logger.isLoggable())
        {
            b = new StringBuffer();
            b.append("EXECUTING PUT\r\n");
        }
        if (putList != null)
        {
            for (Iterator iter = putList.iterator(); iter.hasNext();)
            {
                PutEntry putEntry = (PutEntry) iter.next();
                if (logger.isLoggable())
                {
                    // log
                    b.append("- ");
                    b.append(putEntry.toString());
                    b.append("\r\n");
                }
                BuiltInFunctionPhysOpImpl.FnPut.putEntry(planContext, putEntry);
            }
        }
        if (logger.isLoggable())
        {
            logger.log(b.toString());
        }
    }

    private PhysicalOperator child_;

}
