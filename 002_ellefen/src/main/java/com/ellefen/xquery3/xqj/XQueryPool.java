/*
 * Bounded cache of execution contexts keyed by query text together with its static context. add
 * stores an entry, first evicting and closing the oldest when the pool is full. get hands out the
 * first matching context and removes it from the pool, so one pooled context is never returned
 * twice. The entry list is shared state, guarded by the pool object itself in add and get.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

class XQueryPool
{
    /**
     * One pooled entry: the key pair of query text and static context, plus the execution context
     * handed back on a match.
     */
    private class XQueryPoolNode
    {
        private String query;
        private DDXQStaticContext staticContext;
        private ExecutionContext executionContext;
        
        private XQueryPoolNode(final String query, final DDXQStaticContext staticContext, final ExecutionContext executionContext) {
            this.query = query;
            this.staticContext = staticContext;
            this.executionContext = executionContext;
        }
    }
    
    /**
     * Capacity, fixed at construction and expected to be positive.
     */
    private int maxPooledQueries;
    /**
     * Entries oldest first: add appends at the end and eviction takes index 0.
     */
    private ArrayList pool;
    /**
     * The lock is the pool itself, so code synchronizing on the pool instance also excludes add
     * and get.
     */
    private Object mutex;
    static Class xQueryPoolClass;
    
    /**
     * The positive size is only checked by an assertion, and the list is presized to the capacity.
     */
    public XQueryPool(final int maxPooledQueries) {
        assert maxPooledQueries > 0;
        this.maxPooledQueries = maxPooledQueries;
        this.pool = new ArrayList(maxPooledQueries);
        this.mutex = this;
    }
    
    public int getMaxPooledQueries() {
        return this.maxPooledQueries;
    }
    
    /**
     * Evicting before appending keeps the size at or below the maximum. If closing the evicted
     * context throws, the new entry is not added. Adding the same query and context twice leaves
     * two entries.
     */
    public void add(final String s, final DDXQStaticContext ddxqStaticContext, final ExecutionContext executionContext) throws XQueryException {
        synchronized (this.mutex) {
            if (this.pool.size() == this.maxPooledQueries) {
                this.remove();
            }
            this.pool.add(new XQueryPoolNode(s, ddxqStaticContext, executionContext));
        }
    }
    
    /**
     * Scans oldest first and returns the earliest match, removing it; returns null when nothing
     * matches. query must not be null because of compareTo.
     */
    public ExecutionContext get(final String query, final DDXQStaticContext staticContext) {
        synchronized (this.mutex) {
            final Iterator iterator = this.pool.iterator();
            while (iterator.hasNext()) {
                final XQueryPoolNode xQueryPoolNode = (XQueryPoolNode)iterator.next();
                if (xQueryPoolNode.query.compareTo(query) == 0 && xQueryPoolNode.staticContext.equals(staticContext)) {
                    iterator.remove();
                    return xQueryPoolNode.executionContext;
                }
            }
            return null;
        }
    }
    
    /**
     * Reads the size without taking the lock.
     */
    public int size() {
        return this.pool.size();
    }
    
    // Evicts the oldest pooled query, closing its execution context.
    private void remove() throws XQueryException {
        ((XQueryPoolNode)this.pool.get(0)).executionContext.close();
        // Dropped only after its context is closed; if close throws, the entry stays.
        this.pool.remove(0);
    }
    
    /**
     * Loads a class by name and turns a ClassNotFoundException into NoClassDefFoundError with the
     * original as cause.
     */
    static Class class$(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
}
