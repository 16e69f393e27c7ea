/*
 * Contexts form a chain in which each one holds one parent link and at most one child. Closing a
 * context marks it closed, unhooks it from its parent and closes its child in turn. After that,
 * checkClosed raises an error using the identifier the subclass supplies. getExecutionContext
 * walks up the parents to the nearest expression context.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.xqj.Context;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQWarning;

abstract class AbstractContext extends Context
{
    protected AbstractContext parent;
    protected AbstractContext child;

    /**
     * A null parent makes this a root context that is registered with no one.
     */
    protected AbstractContext(AbstractContext parent)
    {
        if (parent != null)
        {
            this.parent = parent;
            parent.addChild(this);
        }
    }

    public AbstractContext getParentContext()
    {
        return parent;
    }

    protected abstract String getClosedErrorIdentifier();

    public final void clearWarnings() throws XQException
    {
        checkClosed();
    }

    public final XQWarning getWarnings() throws XQException
    {
        checkClosed();
        return null;
    }

    protected final void doClose()
    {
        doClose(true);
    }

    public void doClose(boolean removeFromParent)
    {

        // Closing twice does nothing, so a child already closed is not closed again.
        if (this.isClosed)
        {
            return;
        }

        this.isClosed = true;

        if (this.parent != null && removeFromParent)
        {
            this.parent.removeChild(this);
        }

        if (this.child != null)
        {
            // False is passed because the child field is cleared right here, so the child need not
            // call back into removeChild.
            this.child.doClose(false);
            this.child = null;
        }
    }

    protected void addChild(AbstractContext child)
    {
        // Only one child may be registered at a time; this rule is checked only when assertions
        // are enabled.
        assert (this.child == null);
        this.child = child;
    }

    public void removeChild(AbstractContext child)
    {
        assert (this.child != null);
        assert (this.child == child);
        this.child = null;
    }

    protected void checkClosed() throws XQException
    {
        if (this.isClosed)
        {
            throw Util.createXQException(getClosedErrorIdentifier());
        }
    }

    ExecutionContext getExecutionContext()
    {
        AbstractContext context = this;
        // Climbs until it finds an expression context; if it reaches the root without one, the
        // result is null.
        while (context != null && !(context instanceof DDXQAbstractExpression))
            context = context.getParentContext();
        if (context == null)
            return null;
        return ((DDXQAbstractExpression)context).getExecutionContext();
    }    
}
