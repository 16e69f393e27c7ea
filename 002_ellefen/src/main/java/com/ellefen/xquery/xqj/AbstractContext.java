/*
 * Links closeable contexts into a chain in which each context has at most one open child. Building
 * a context with a parent registers it as that parent's child. Closing marks it closed, unlinks it
 * from its parent, and closes its child in turn. After that, checkClosed throws using the
 * subclass's error identifier. getExecutionContext walks up the parents to the nearest enclosing
 * expression.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.mediator.plan.ExecutionContext;

import javax.xml.xquery.XQException;

abstract class AbstractContext extends Context {
    protected AbstractContext parent;
    protected AbstractContext child;

    protected AbstractContext(AbstractContext parent) {
        if (parent != null) {
            this.parent = parent;
            parent.addChild(this);
        }
    }

    public AbstractContext getParentContext() {
        return this.parent;
    }

    protected abstract String getClosedErrorIdentifier();

    public final void clearWarnings() throws XQException {
        checkClosed();
    }

    protected final void doClose() {
        doClose(true);
    }

    /**
     * A repeat call on a closed context returns at once. The cascade passes false so the child
     * skips removeChild on this context, since this context clears its own child field right
     * after.
     */
    public void doClose(boolean bool) {
        if (this.isClosed) {
            return;
        } else {
            this.isClosed = true;
            if (this.parent != null && bool) {
                this.parent.removeChild(this);
            }

            if (this.child != null) {
                this.child.doClose(false);
                this.child = null;
            }

        }
    }

    protected void addChild(AbstractContext childContext) {
        // Only one child is held at a time, so a second child registered while the first is still
        // linked fails this assertion when assertions are enabled.
        assert this.child == null;

        this.child = childContext;
    }

    public void removeChild(AbstractContext childContext) {
        assert this.child != null;

        assert this.child == childContext;

        this.child = null;
    }

    protected void checkClosed() throws XQException {
        if (this.isClosed) {
            throw Util.createXQException(getClosedErrorIdentifier());
        } else {
            return;
        }
    }

    ExecutionContext getExecutionContext() {
        AbstractContext context;
        // walk up to the nearest enclosing expression
        for (context = this; context != null && !(context instanceof DDXQAbstractExpression); context = context.getParentContext())
            ;
        // Null means no ancestor, including this context, is a DDXQAbstractExpression.
        if (context == null)
            return null;
        return ((DDXQAbstractExpression) context).getExecutionContext();
    }

}
