package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.XQueryException;

/**
 * A mix-in for projecting (stream) readers and parsers.
 */
public abstract class AbstractProjectingImpl {

    /**
     * The value 10 is 8 | 2. A next step stays active for the children when its axis has bit 2 or
     * bit 8 set. Bit 1 is tested on its own in evaluateNext.
     */
    private final static short NEXT_STEP_MASK = 10;
    
    /**
     * The context node that defines the shape of the XML that needs to be extracted.
     */
    protected final Tree tree;
    
    protected final DepthContext depthContext;
    
    /**
     * The evaluators are inner classes. They read this instance's depthContext, so one parser's
     * evaluators cannot serve another.
     */
    final NodeEvaluator startNodeEvaluator = new StartNodeEvaluator();
    final NodeEvaluator endNodeEvaluator = new EndNodeEvaluator();
    final NodeEvaluator leafNodeEvaluator = new LeafNodeEvaluator();
    
    /**
     * A flag that indicates that the processing of the current events can be suspended.
     */
    boolean suspend;
 
    /**
     * The tree must be assigned before createDepthContext is called, because subclasses may build
     * their context from it. The override runs before any subclass field initializers.
     */
    protected AbstractProjectingImpl(Tree tree, StepListenerContext stepContext) {
        assert tree != null;

        this.tree = tree;
        
        depthContext = createDepthContext(stepContext);
    }
    
    protected StepListenerContext getStepListenerContext() {
        return depthContext.stepContext;
    }

    /**
     * This returns the reader to the root, with only the tree's first steps active at depth 0. The
     * steps at depth 0 must be emptied before firstSteps is added; otherwise they would be
     * appended to the steps left from the previous run.
     */
    void reset() 
        throws XQueryException {
        
        depthContext.reset();
        
        suspend = false;
        depthContext.currentSteps[depthContext.stepContext.currentDepth].addAll(tree.firstSteps);
            
    }
    
    DepthContext createDepthContext(StepListenerContext stepContext) {
        return new DepthContext(tree, stepContext);
    }
    
    /**
     * This is true only when at least one step is active and every active step has axis exactly 8,
     * a node type mask of exactly 255, no next steps and no listeners. An empty step list gives
     * false.
     */
    boolean canSuspend() {
        final CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
        if (currentSteps.size == 0) {
            return false;
        }
        for (int i = 0; i < currentSteps.size; i++) {
            final Step step = currentSteps.steps[i];
            if (Step.BITMASK_DESCENDANT != step.axis) {
                return false;
            } else if (NodeTest.BITMASK_ANY_KIND != step.nodeTest.nodeTypeMask ||
                       step.nextSteps.length != 0 ||
                       step.listeners != null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * This collects, in order, every next step whose axis equals type exactly (not a bit test) and
     * that matches the context. A step reachable from two current steps appears twice. With no
     * hits the shared Step.EMPTY_ARRAY is returned, so callers must not write into the result.
     */
    static Step[] evaluateNextSteps(final short type,
                                    final NodeTest.MatchContext context,
                                    final Step[] currentSteps) {
        
        Step[] nextSteps = Step.EMPTY_ARRAY;
        
        for (int i = 0; i < currentSteps.length; i++) {
            Step currentStep = currentSteps[i];
            for (int j = 0; j < currentStep.nextSteps.length; j++) {
                final Step candidateStep = currentStep.nextSteps[j]; 
                if (type == candidateStep.axis &&
                    evaluate(context, candidateStep)) {
                    Step[] newNextSteps = new Step[nextSteps.length + 1];
                    newNextSteps[nextSteps.length] = candidateStep;
                    System.arraycopy(nextSteps, 0, newNextSteps, 0, nextSteps.length);
                    nextSteps = newNextSteps;
                }
            }
        }
    
        return nextSteps;
    }

    /**
     * This keeps, in the same order, the steps that match the context. With no matches it returns
     * the shared Step.EMPTY_ARRAY.
     */
    static Step[] evaluate(final NodeTest.MatchContext context, final Step[] currentSteps) {
        Step[] nextSteps = Step.EMPTY_ARRAY;
        for (int i = 0; i < currentSteps.length; i++) {
            Step currentStep = currentSteps[i];
            if (evaluate(context, currentStep)) {
                Step[] newNextSteps = new Step[nextSteps.length + 1];
                newNextSteps[nextSteps.length] = currentStep;
                System.arraycopy(nextSteps, 0, newNextSteps, 0, nextSteps.length);
                nextSteps = newNextSteps;
            }
        }
        return nextSteps;
    }

    /**
     * A step matches when its type mask shares a bit with the node type and its matcher is absent
     * or accepts the context. The evaluators below repeat this test inline.
     */
    static boolean evaluate(final NodeTest.MatchContext context, final Step currentStep) {
        return ((currentStep.nodeTest.nodeTypeMask & context.nodeType) != 0 &&
                (currentStep.nodeTest.matcher == null ||
                 currentStep.nodeTest.matcher.matcher.matches(context)));
    }

    /**
     * This is a growable list of steps. Entries past size may still hold old references and must
     * not be read.
     */
    static class CurrentSteps {
        /**
         * List of current steps evaluated.
         */
        public Step[] steps;
        /**
         * The number of assigned steps.
         */
        public int size;
        
        public CurrentSteps(final int capacity) {
            assert capacity >= 0;
            steps = new Step[capacity];
            size = 0;
        }
        
        /**
         * Capacity grows to 2n + 1, so an empty list grows 0, 1, 3, 7.
         */
        public void add(final Step step) {
            assert step != null;
            if (size == steps.length) {
                Step[] tmp = steps;
                steps = new Step[tmp.length * 2 + 1];
                System.arraycopy(tmp, 0, steps, 0, tmp.length);
            }
            steps[size++] = step;
        }
        
        /**
         * Growing to length + stepsArr.length always suffices because size <= length. For example,
         * length 4 and size 3 plus 2 steps gives 6, and 5 are needed.
         */
        public void addAll(final Step[] stepsArr) {
            assert stepsArr != null;
            if (steps.length < size + stepsArr.length) {
                final Step[] tmp = steps;
                steps = new Step[steps.length + stepsArr.length];
                System.arraycopy(tmp, 0, steps, 0, tmp.length);
            }
            System.arraycopy(stepsArr, 0, steps, size, stepsArr.length);
            size += stepsArr.length;
        }
        
        /**
         * Returns a string representation of the group.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (int j = 0; j < size; j++) {
                if (j > 0) {
                    buf.append(", ");
                }
                buf.append(steps[j].toString());
            }
            buf.append("]");
            return buf.toString();
        }
    }
    
    /**
     * currentSteps, match and ns are parallel arrays indexed by depth and always have the same
     * length. Each ns entry is laid out as [reported flag, prefix, uri, prefix, uri, ...].
     */
    public static class DepthContext {
        
        /**
         * These flags are compared by reference, so the entries must hold these constants and not
         * equal strings.
         */
        public static final String NsReportedTrue = "true";
        
        public static final String NsReportedFalse = "false";
        
        /**
         * A convenience final zero length array of current steps.
         */
        private final static CurrentSteps[] EMPTY_CURRENTSTEPS_ARR = new CurrentSteps[0];

        /**
         * A convenience final zero length array of booleans.
         */
        protected final static boolean[] EMPTY_BOOLEAN_ARR = new boolean[0];

        /**
         * A convenience final zero length array of namespace prefix/namespace uri tuples.
         */
        protected final static String[][] EMPTY_NS_ARR = new String[0][];

        protected final static int DEPTH_DELTA = 5;
        
        protected final Tree tree;

        public final StepListenerContext stepContext;

        /**
         * Defines the current depth relative to the context node. The array index
         * equals the relative depth offset. The array value equals the list of context
         * node steps that are at the associated depth and match the current XML fragment.
         * A context node step can be:
         *   <ul>
         *   <li>the return step or not</li>
         *   <li>define a variable or not</li>
         *   <li>an absolute or a relative step</li>
         *   <li>an axis or a node test</li>
         *   <li>part of an expression or not.</li>
         *   </ul> 
         */
        protected CurrentSteps[] currentSteps = EMPTY_CURRENTSTEPS_ARR;
        
        /**
         * Defines per relative depth whether the current XML fragment matches a
         * context node step. A match indicates that the context node step is part
         * of the projected XML that needs to be returned.
         */
        protected boolean[] match = EMPTY_BOOLEAN_ARR;
        
        /**
         * Defines per depth the list of defined namespace prefixes and namespace uris.
         */
        public String[][] ns = EMPTY_NS_ARR;
        
        protected DepthContext(final Tree tree, final StepListenerContext stepContext) {
            assert tree != null;
            this.tree = tree;
            assert stepContext != null;
            this.stepContext = stepContext;
        }
        
        /**
         * Only depth 0 is cleared. Deeper entries are cleared when startDepth enters them, and ns
         * is left unchanged.
         */
        CurrentSteps reset() {
            stepContext.currentDepth = 0;
            final int nrOfSteps = 5;
            
            if (currentSteps.length < nrOfSteps + 1) {
                ensureDepth(nrOfSteps);
            }

            currentSteps[stepContext.currentDepth].size = 0;
            match[stepContext.currentDepth] = false;
            return currentSteps[stepContext.currentDepth];
        }

        /**
         * Increment the depth and ensure enough memory is allocated if the current depth 
         * exceeds the allocated memory. The allocated memory is expanded per 
         * <code>DEPTH_DELTA</code>.
         */
        void startDepth() {
            // One growth step of DEPTH_DELTA is enough here because the depth rises by one at a
            // time.
            stepContext.currentDepth++;
            
            if (currentSteps.length < stepContext.currentDepth + 1) {
                ensureDepth(stepContext.currentDepth);
            }

            // A previous sibling at this depth may have left steps and a match flag behind.
            currentSteps[stepContext.currentDepth].size = 0;
            match[stepContext.currentDepth] = false;
        }

        /**
         * Decrement the depth and remove all namespace definitions associated with
         * the previous depth.
         */
        void endDepth() {
            // A sibling opened later at this depth must not inherit these declarations.
            ns[stepContext.currentDepth] = null;
            stepContext.currentDepth--;
            assert stepContext.currentDepth >= 0;
        }
    
        /**
         * Add a namespace prefix/namespace uri tuple to the list of namespace
         * prefix definitions.
         * 
         * @param prefix a namespace prefix; can be null indicating that the 
         * default namespace was defined
         * @param uri a namespace uri
         */
        void addNamespace(final String prefix, final String uri, final int depth) {
            // ensureDepth grows only once by DEPTH_DELTA, so depth must be below the current
            // length plus 5.
            if (ns.length < depth + 1) {
                ensureDepth(depth);
            }
            assert ns.length == match.length;

            // A new list starts unreported. Appending always builds a new array, so any other
            // depth holding the old array keeps seeing the old contents.
            if (ns[depth] == null) {
                ns[depth] = new String[] { NsReportedFalse, prefix, uri };
            } else {
                final String[] namespaces = ns[depth];
                ns[depth] = new String[namespaces.length + 2];
                System.arraycopy(namespaces, 0, ns[depth], 0, namespaces.length);
                ns[depth][namespaces.length] = prefix;
                ns[depth][namespaces.length + 1] = uri;
            }
        }

        /**
         * An open tag was seen that exceeds the current memory allocation of
         * the depth context objects. Expand the memory by
         * <code>DEPTH_DELTA</code> entries.
         */
        protected void ensureDepth(final int depth) {
            // The caller must check that growth is needed, and the assertion enforces this. New
            // depths get an empty step list sized to tree.nrOfSteps, a false match flag and a null
            // ns entry.
            assert depth >= 0;
            assert currentSteps.length < depth + 1; 
            assert currentSteps.length == match.length;
            assert currentSteps.length == ns.length;
            
            final CurrentSteps[] tmp = currentSteps;
            currentSteps = new CurrentSteps[tmp.length + DEPTH_DELTA];
            System.arraycopy(tmp, 0, currentSteps, 0, tmp.length);
            for (int i = 0; i < DEPTH_DELTA; i++) {
                currentSteps[tmp.length + i] = new CurrentSteps(tree.nrOfSteps);
            }
                
            final boolean[] tmpMatch = match;
            match = new boolean[tmpMatch.length + DEPTH_DELTA];
            System.arraycopy(tmpMatch, 0, match, 0, tmpMatch.length);
            
            final String[][] tmpNs = ns;
            ns = new String[tmpNs.length + DEPTH_DELTA][];
            System.arraycopy(tmpNs, 0, ns, 0, tmpNs.length);
        }

        /**
         * This prints every allocated depth, including stale entries below the current depth.
         */
        public String toString() {
            final String n = System.getProperty("line.separator");
            final StringBuffer buf = new StringBuffer();
            buf.append("Current depth: ").append(stepContext.currentDepth).append(n);
            buf.append("Depth state:").append(n);
            for (int i = 0; i < currentSteps.length; i++) {
                buf.append('[').append(i).append(']');
                buf.append(" - ").append(match[i]);
                buf.append(" - ").append(currentSteps[i].toString());
                buf.append(n);
            }
            return buf.toString();
        }
    }
    
    interface NodeEvaluator {
        
        boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException;
        
    }
    
    /**
     * This reads the stored match for the current depth and leaves the depth unchanged.
     */
    protected final class CurrentEndNodeEvaluator implements NodeEvaluator {
        
        public boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException {
            return depthContext.match[depthContext.stepContext.currentDepth];
        }
        
    }
    
    /**
     * This tests the active steps at the current depth without moving the depth. No early exit, so
     * the listeners of every matching step fire.
     */
    protected final class CurrentStartLeafNodeEvaluator implements NodeEvaluator {
        
        public boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException {
            final CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
            boolean match = false;
            for (int i = 0; i < currentSteps.size; i++) {
                final Step currentStep = currentSteps.steps[i];
                assert 0 == (currentStep.axis & 0x10);
                if ((currentStep.nodeTest.nodeTypeMask & context.nodeType) != 0 &&
                        (currentStep.nodeTest.matcher == null ||
                         currentStep.nodeTest.matcher.matcher.matches(context))) {
                    match = true;
                    
                    // set variable if needed
                    if (currentStep.listeners != null) {
                        for (int j = 0; j < currentStep.listeners.length; j++) {     
                            currentStep.listeners[j].match(depthContext.stepContext);
                        }
                    }
                }
            }
            return match;
        }
    }
    
    protected final class LeafNodeEvaluator implements NodeEvaluator {

        /**
         * The depth is raised only while the listeners run, so they see the leaf one level below
         * its parent. The finally restores it even if a listener throws. No step list is used at
         * the raised depth, so no growth is needed.
         */
        public boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException {
            final CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
            depthContext.stepContext.currentDepth++;
            try {
                boolean match = false;

                // evaluate all current steps
                for (int i = 0; i < currentSteps.size; i++) {
                    final Step currentStep = currentSteps.steps[i];
                    assert 0 == (currentStep.axis & 0x10);
                    if ((currentStep.nodeTest.nodeTypeMask & context.nodeType) != 0 &&
                            (currentStep.nodeTest.matcher == null ||
                             currentStep.nodeTest.matcher.matcher.matches(context))) {
                        match = true;
                        
                        // set variable if needed
                        if (currentStep.listeners != null) {
                            for (int j = 0; j < currentStep.listeners.length; j++) {     
                                currentStep.listeners[j].match(depthContext.stepContext);
                            }
                        }
                    }
                }
                return match;
            } finally {
                depthContext.stepContext.currentDepth--;    
            }
        }
        
    }
    
    protected final class EndNodeEvaluator implements NodeEvaluator {

        /**
         * The match must be read before endDepth, because endDepth lowers the depth.
         */
        public boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException {
            // Evaluate the node at hand
            boolean match = depthContext.match[depthContext.stepContext.currentDepth];

            // Cleanup after evaluation
            depthContext.endDepth();

            return match;
        }
        
    }
    
    protected final class StartNodeEvaluator implements NodeEvaluator {
        
        public boolean evaluateNode(NodeTest.MatchContext context) throws XQueryException {
            assert context != null;

            // Evaluate the node at hand
            final CurrentSteps prevSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];

            // Prepare the in scope namespaces and the match array for the next step
            depthContext.startDepth();

            final CurrentSteps nextSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
            boolean match = false;

            // Evaluate the node at hand
            for (int i = 0; i < prevSteps.size; i++) {
                final Step prevStep = prevSteps.steps[i];
                assert 0 == (prevStep.axis & 0x10);
                // Bit-8 steps are passed to every child whether or not this node matches.
                if ((prevStep.axis & 8) != 0) {
                    // Pass current descendant-or-self step to the children to find matches 
                    // for the child steps
                    nextSteps.add(prevStep);
                }
                
                if ((prevStep.nodeTest.nodeTypeMask & context.nodeType) != 0 &&
                        (prevStep.nodeTest.matcher == null ||
                         prevStep.nodeTest.matcher.matcher.matches(context))) {
                    match = true;
                    
                    // set variable if needed
                    if (prevStep.listeners != null) {
                        for (int j = 0; j < prevStep.listeners.length; j++) {     
                            prevStep.listeners[j].match(depthContext.stepContext);
                        }
                    }
                    match |= evaluateNext(context, prevStep, nextSteps);
                }
            }

            // Preserve whether there was a match
            depthContext.match[depthContext.stepContext.currentDepth] = match;

            return match;
        }

        /**
         * Next steps with bit 2 or 8 are queued for the children. Steps with bit 1 are tested
         * against this same node and followed recursively, so chains of self steps resolve on one
         * event.
         */
        private boolean evaluateNext(final NodeTest.MatchContext context, final Step prevStep, CurrentSteps nextSteps) 
            throws XQueryException {
                
            boolean match = false;
            
            for (int i = 0; i < prevStep.nextSteps.length; i++) {
                final Step nextStep = prevStep.nextSteps[i];
                
                if ((nextStep.axis & NEXT_STEP_MASK) != 0) {
                    // add the step to the list of active evaluable steps
                    nextSteps.add(nextStep);
                }
                
                if ((nextStep.axis & 1) != 0) {
                    // test self
                    if ((nextStep.nodeTest.nodeTypeMask & context.nodeType) != 0 &&
                            (nextStep.nodeTest.matcher == null ||
                             nextStep.nodeTest.matcher.matcher.matches(context))) {

                        // set variable if needed
                        if (nextStep.listeners != null) {
                            for (int j = 0; j < nextStep.listeners.length; j++) {     
                                nextStep.listeners[j].match(depthContext.stepContext);
                            }
                        }
                        
                        match |= evaluateNext(context, nextStep, nextSteps);
                    }
                }
            }
            return match;
        }
        
    }
    
}
