package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * A physical operator that caches the materialized XTuples of its child,
 * so that they can be read again after a reset without re-executing the child.
 */

class CachePhysOpImpl 
  extends PhysicalOperatorImpl
  implements ReseteablePhysOp, OneChildPhysOp {
    
    private PhysicalOperator child;

    // ============
    // Constructors
    // ============
    
    CachePhysOpImpl (PhysicalOperator childOp) {
        // Quantifier and variable count are taken from the child, since the cache returns the
        // child's XTuples unchanged.
        super(childOp.getQuantifier(), childOp.getVariablesSize());
        child = childOp;
    }
    
    // =====================
    // Evaluation Protocol
    // =====================
    
    public PhysicalOperatorContext execute(ExecutionPlanContext execCtx,
                                           PhysicalOperatorContext opCtx) 
      throws XQueryException {
    
        assert(execCtx != null);

        CacheContext cacheCtx = (CacheContext)opCtx;

        // alloc opCtx and execute child
        if (cacheCtx == null) cacheCtx = new CacheContext();
        // Every execute runs the child again and starts a new, empty cache; only reset replays
        // cached XTuples.
        cacheCtx.child = child.execute(execCtx, cacheCtx.child);
        
        cacheCtx.cache = new ArrayList();
        cacheCtx.cursor = 0;
        cacheCtx.childMightHaveNext = true;
        return cacheCtx;
    }

    public XTuple next(ExecutionPlanContext execCtx,
                       PhysicalOperatorContext opCtx) 
      throws XQueryException {

        assert(execCtx != null);
        assert(opCtx != null);
        
        CacheContext cacheCtx = (CacheContext)opCtx;
        
        // return what is already cached first:
        if (cacheCtx.cursor < cacheCtx.cache.size())
            return (XTuple)cacheCtx.cache.get(cacheCtx.cursor++);
        
        // here cacheCtx.cursor == cache.size invariant
        assert(cacheCtx.cursor == cacheCtx.cache.size());

        // here we know that cache does not contain result but child may still
        // have nexts:
        if (cacheCtx.childMightHaveNext) {
            // XTuples are materialized before caching so they can be returned again after a reset.
            XTuple next = child.next(execCtx, cacheCtx.child);
            if (next == null) {
                // After the child ends, it is not called again in this execution; later calls
                // return null once the cache is used up.
                cacheCtx.childMightHaveNext = false;
                return null;
            }

            // cache and return:
            next.materialize();
            cacheCtx.cache.add(next);
            
            // after caching need to update the cursor:
            cacheCtx.cursor++;
            return next;
        } else {
            return null;
        }
    }
    
    public void reset(ExecutionPlanContext execCtx, 
                      PhysicalOperatorContext opCtx) 
      throws XQueryException {
        CacheContext cacheCtx = (CacheContext)opCtx;
        // Reset only rewinds the cursor; the cached XTuples and the child's state are kept.
        cacheCtx.cursor = 0;
    }
    
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
    public PhysicalOperator getChild() {
        return child;
    }
    
    
    class CacheContext implements PhysicalOperatorContext  {
        private List cache;
        private PhysicalOperatorContext child;
        private int cursor;
        private boolean childMightHaveNext;
    }
}
