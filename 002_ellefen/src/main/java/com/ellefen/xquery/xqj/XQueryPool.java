/*
 * Keeps a bounded pool of execution contexts for prepared queries, each keyed by its query text
 * and static context, so the same query can reuse a context later. add appends at the end and,
 * when full, first closes and drops the oldest entry; get removes the first match and returns it,
 * so each pooled context goes to one caller only. All list access is locked on the pool itself.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * prepared queries pool
 * this is passive data structure
 * access to the pool is synchronized on an internal mutex
 */
class XQueryPool
{
   public XQueryPool( int maxQueries ) {
       // The size check in add depends on a positive limit; with zero, the first add would try to
       // evict from an empty list.
       assert maxQueries > 0;
       this.maxPooledQueries = maxQueries;
       this.pool = new ArrayList( maxQueries );
       this.mutex = this; // just for clarity
   }

   public int getMaxPooledQueries() {
       return maxPooledQueries;
   }

   public void add( String query, DDXQStaticContext staticContext, ExecutionContext execCtx ) throws XQueryException {
       synchronized ( mutex ) {
           // With a limit of 2 holding A and B, adding C closes A and leaves B, C. If closing A
           // throws, C is not added.
           if ( pool.size() == maxPooledQueries ) {
               remove();
           }
           XQueryPoolNode node = new XQueryPoolNode( query, staticContext, execCtx );
           pool.add( node );
       }
   }

   public ExecutionContext get( String query, DDXQStaticContext staticContext ) {
       synchronized ( mutex ) {
           Iterator it = pool.iterator();
           while ( it.hasNext() ) {
               XQueryPoolNode node = (XQueryPoolNode)it.next();
               // A match needs the same text and an equal static context; removing the node passes
               // ownership of its context to the caller.
               if ( ( node.query.compareTo( query ) == 0 ) && ( node.staticContext.equals( staticContext ) ) ) {
                   it.remove();
                   return node.executionContext;
               }
           }
       }
       // Null means no pooled context matched, so the caller must build one.
       return null;
   }

   public int size() {
       synchronized ( mutex ) {
           return pool.size();
       }
   }


   // Private class ---------------------------------

   private class XQueryPoolNode
   {
      private XQueryPoolNode( String q, DDXQStaticContext sc, ExecutionContext execCtx )
      {
         query = q;
         staticContext = sc;
         executionContext = execCtx;
      }

      private String query;
      private DDXQStaticContext staticContext;
      private com.ellefen.xquery.mediator.plan.ExecutionContext executionContext;
   }

   // Private ---------------------------------------

   // closes and drops the oldest pooled query
   private void remove() throws XQueryException {
       ((XQueryPoolNode)pool.get(0)).executionContext.close();
       pool.remove(0);
   }


   // Data members --------------------------------------

   private ArrayList pool;
   private int maxPooledQueries;
   private Object mutex;

}
