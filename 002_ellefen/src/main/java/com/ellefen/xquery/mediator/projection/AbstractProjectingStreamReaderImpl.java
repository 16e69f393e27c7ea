package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.XQueryException;

/**
 * A non-validating stream reader.
 */
abstract class AbstractProjectingStreamReaderImpl extends AbstractProjectingImpl {

    final NodeEvaluator[] eventType2NodeEvaluator;
    final NodeEvaluator[] currentNodeEvaluator;

    final NodeTest.MatchContext[] eventType2MatchContext;

    /**
     * This initializer runs after the super constructor returns. An override of
     * createElementMatchContext therefore sees subclass fields still unset.
     */
    final NodeTest.MatchContext elementContext = createElementMatchContext();
    final NodeTest.MatchContext piContext;

    protected AbstractProjectingStreamReaderImpl(final Tree node, StepListenerContext stepContext) 
                                                      throws XQueryException {
        super(node, stepContext);
        assert elementContext != null;
        piContext = createPIMatchContext();
        assert piContext != null;
        eventType2NodeEvaluator = createEventType2NodeEvaluator();
        eventType2MatchContext = createEventType2MatchContext();
        currentNodeEvaluator = createEventType2CurrentNodeEvaluator();
        // reset runs last, once every table and context exists.
        reset();
   }

    DepthContext createDepthContext(StepListenerContext stepContext) {
        return new StreamingDepthContext(tree, stepContext);
    }

    abstract NodeTest.MatchContext createElementMatchContext();

    abstract NodeTest.MatchContext createPIMatchContext();

    abstract NodeTest.MatchContext[] createEventType2MatchContext();
    
    abstract NodeEvaluator[] createEventType2NodeEvaluator();

    abstract NodeEvaluator[] createEventType2CurrentNodeEvaluator();

    static class StreamingDepthContext extends DepthContext {

        public StreamingDepthContext(final Tree tree, StepListenerContext stepContext) {
            super(tree, stepContext);
        }
        
        /**
         * Increment the depth and ensure enough memory is allocated if the current depth 
         * exceeds the allocated memory. The allocated memory is expanded per 
         * <code>DEPTH_DELTA</code>.
         */
        public void startDepth() {
            // The parent's list is read before super.startDepth raises the depth. The child shares
            // it by reference until it adds its own declarations.
            final String[] ns = this.ns[stepContext.currentDepth];
            super.startDepth();
            // Carry the namespaces over only if they were not reported yet.
            if (ns != null && ns[0] == NsReportedTrue) {
                this.ns[stepContext.currentDepth] = null;
            } else {
                this.ns[stepContext.currentDepth] = ns; 
            }
        }

        /**
         * Decrement the depth and remove all namespace definitions associated with
         * the previous depth.
         */
        public void endDepth() {
            // Restore only if namespaces were reported.
            final String[] ns = this.ns[stepContext.currentDepth];
            super.endDepth();
            if (ns != null && ns[0] == NsReportedTrue) {
                this.ns[stepContext.currentDepth + 1] = ns; 
            }
        }

        /**
         * Adds a namespace definition, replacing the uri of an already defined prefix.
         * 
         * @param prefix the namespace prefix
         * @param uri the namespace URI
         */
        public void addNamespace(final String prefix, final String uri,
                final int depth) {
            if (ns[depth] == null) {
                // No namespaces defined yet at this depth
                super.addNamespace(prefix, uri, stepContext.currentDepth);
            } else {
                // The list shared with the parent is copied first so the parent's declarations
                // stay unchanged. The copy keeps the reported flag.
                if (ns[depth] == ns[depth - 1]) {
                    // Copy the array shared with the parent depth before modifying it
                    final String[] parentNs = ns[depth];
                    this.ns[depth] = new String[parentNs.length];
                    System.arraycopy(parentNs, 0, this.ns[depth], 0, parentNs.length);
                } 

                int idx = -1;
                // Prefixes sit at odd indices. A null prefix matches only null.
                for (int j = 1; j < ns[depth].length; j += 2) {
                    final String p = ns[depth][j];
                    if (p == prefix || 
                        p != null && prefix != null && p.equals(prefix)) {
                        idx = j;
                        break;
                    }
                }
                if (idx == -1) {
                    super.addNamespace(prefix, uri, depth);
                } else {
                    ns[depth][idx + 1] = uri;
                }
            }
        }
    }
}
