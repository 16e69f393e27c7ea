package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * Pool of prepared queries of a legacy connection, keyed by the query text alone.
 * Access to the pool is synchronized on the pool.
 */
class LegacyPool
{
   LegacyPool( int maxQueries ) {
       assert maxQueries > 0;
       this.maxPooledQueries = maxQueries;
       this.pool = new ArrayList( maxQueries );
   }

   int getMaxPooledQueries() {
       return maxPooledQueries;
   }

   /**
    * A full pool closes and drops its oldest entry first.
    */
   void add( String query, ExecutionContext execCtx ) throws XQueryException {
       synchronized ( this ) {
           if ( pool.size() == maxPooledQueries ) {
               ((Node)pool.get(0)).executionContext.close();
               pool.remove(0);
           }
           pool.add( new Node( query, execCtx ) );
       }
   }

   /**
    * Removes and returns the oldest context prepared for the same query text, or null.
    */
   ExecutionContext get( String query ) {
       synchronized ( this ) {
           Iterator it = pool.iterator();
           while ( it.hasNext() ) {
               Node node = (Node)it.next();
               if ( node.query.equals( query ) ) {
                   it.remove();
                   return node.executionContext;
               }
           }
       }
       return null;
   }

   int size() {
       return pool.size();
   }

   private static class Node
   {
      private Node( String q, ExecutionContext execCtx )
      {
         query = q;
         executionContext = execCtx;
      }

      private String query;
      private ExecutionContext executionContext;
   }

   private ArrayList pool;
   private int maxPooledQueries;
}
