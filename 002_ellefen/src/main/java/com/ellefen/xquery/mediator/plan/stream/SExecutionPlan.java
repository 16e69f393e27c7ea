/*
 * Runs one streaming plan built by a generator: the constructor copies the generator's results,
 * prepareForExecution finishes the operator tree and drops the generator, and execute followed by
 * repeated next calls pulls result tuples. On the first next call the source operator decides
 * whether the input streams; if it does, the root operator tree runs and each value it yields is
 * wrapped and spread over the tuple constructors, otherwise the source hands over whole tuples
 * that are split by index. Foreign step listeners are told after each returned tuple. Methods that
 * use the generator work only before prepareForExecution, and execute only after it.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanSerializer;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.Location;

/**
 * This class represents a stream execution plan.
 * <p>
 * It is executed by creating an execution context with execute() and then calling next()
 * until it returns null.
 * </p>
 */
public final class SExecutionPlan
{
    public static final String NativePrefix = "ellefen-stream";
    public static final String NativeUri = "ddtekjava:com.ellefen.xquery.mediator.plan.StreamingSourcePhysOpImpl";

    static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlanStream;

    // only valid until prepareForExecution() has been called
    SExecutionPlanGenerator.GeneratorVisitor generator;

    /**
     * Copied from the generator id and written as the "pId" attribute by log and toString.
     */
    final short pId;
    /**
     * Stream tree id; prepareForExecution uses it to ask the mediator plan how many streaming
     * plans share this tree.
     */
    final short stId;
    /**
     * Set only in prepareForExecution and asserted to be at least 1.
     */
    int nrOfPlansInStreamTree;
    final String name;
    final String queryForLogging;
    final String queryForExplain;
    final SExecutionContext.PlanExceptionFactory planExceptionFactory;
    final String baseURI;
    final String projectionId;
    /**
     * Maps variable names to integer indexes; its size gives nrOfCurrentValues and log prints it
     * sorted by name.
     */
    final Map variableToIndex;
    final String[] returnVariables;
    /**
     * One constructor per output slot, at least one, so each array that next returns has this
     * length.
     */
    final ReturnVariableConstructor[] tupleConstructor;
    final boolean isStreamingVariableReferencedOnce;
    final boolean isIntermediate;
    final boolean isHeaderBody;
    /**
     * Not final because prepareForExecution replaces it with the generator's operator after
     * preparation.
     */
    SPhysicalOperator root;
    /**
     * Decides on the first next call whether input streams, and supplies tuples when it does not.
     */
    SourceRefSPhysOpImpl sourceSPhysOpImpl;
    final int nrOfOperators;
    final int nrOfCurrentValues;
    /**
     * True when the root is a let operator, directly or as the child of an XML projection; next
     * then returns one tuple and stops.
     */
    final boolean isLet;
    /**
     * Starts as the shared empty array and is replaced, never written in place, on each add.
     */
    public SourceListener[] sourceListeners;
    /**
     * Only meaningful on the topmost plan of the parent chain, where
     * ensureLevelCorrectingNameStack sets it.
     */
    boolean ensureLevelCorrectingNameStack;
    boolean ensureHeaderBodyValues;
    /**
     * Null when no listener was added; otherwise filled from the generator's set in
     * prepareForExecution.
     */
    SPhysicalOperatorImpl.SForeignStepListener[] foreignListeners;

    /**
     * Reports -1 for line, column and offset and null for both ids, for use where no source
     * position exists.
     */
    static final LocationProvider NoLocation = new SourceRefSPhysOpImpl.Location2LocationProvider(new Location()
    {
        public int getLineNumber()
        {
            return -1;
        }

        public int getColumnNumber()
        {
            return -1;
        }

        public int getCharacterOffset()
        {
            return -1;
        }

        public String getPublicId()
        {
            return null;
        }

        public String getSystemId()
        {
            return null;
        }
    });

    /**
     * Copies everything the plan needs from the generator, asserting the parts that must be
     * present: a name, the variable map, return variables, at least one tuple constructor, a root
     * operator, a source operator and at least one operator.
     */
    SExecutionPlan(SExecutionPlanGenerator.GeneratorVisitor generator, SExecutionContext.PlanExceptionFactory planExceptionFactory)
    {
        assert generator != null;
        this.generator = generator;
        pId = generator.id;
        stId = generator.stId;
        assert generator.name != null;
        name = generator.name;
        queryForLogging = generator.queryForLogging;
        queryForExplain = generator.queryForExplain;
        projectionId = generator.projectionId;
        baseURI = generator.mainModuleStaticContext.getBaseURI();
        assert generator.variableToIndex != null;
        variableToIndex = generator.variableToIndex;
        assert generator.returnVariables != null;
        returnVariables = generator.returnVariables;
        assert generator.tupleConstructor != null && generator.tupleConstructor.length >= 1;
        tupleConstructor = generator.tupleConstructor;
        isStreamingVariableReferencedOnce = generator.isStreamingVariableReferencedOnce;
        assert generator.sPhysOp != null;
        isIntermediate = generator.streamInfo.isIntermediate();
        isHeaderBody = generator.isHeaderBody;
        this.root = generator.sPhysOp;
        sourceSPhysOpImpl = generator.sourceSPhysOpImpl;
        assert sourceSPhysOpImpl != null;
        assert generator.nrOfOperators >= 1;
        nrOfOperators = generator.nrOfOperators;
        nrOfCurrentValues = generator.variableToIndex.size();
        assert planExceptionFactory != null;
        this.planExceptionFactory = planExceptionFactory;
        final SPhysicalOperator root = this.root;
        // For example a root that is an XML projection whose child is a let operator still counts
        // as a let plan; a projection over any other operator does not.
        isLet = root instanceof LetSPhysOpImpl
            || root instanceof XmlProjectSPhysOpImpl && ((XmlProjectSPhysOpImpl)root).getChild() instanceof LetSPhysOpImpl;
        sourceListeners = SourceListener.EmptySourceListenerArray;
        // The array is still empty here, so the generator's array is adopted as it is rather than
        // copied.
        addSourceListener(generator.sourceListeners);
        ensureHeaderBodyValues = false;
    }

    /**
     * Can run only once, because it nulls the generator that its first lines read.
     */
    public void prepareForExecution() throws XQueryException
    {
        assert root == generator.sPhysOp;
        nrOfPlansInStreamTree = generator.mediatorPlan.getNrOfStreamingPlans(stId);
        assert nrOfPlansInStreamTree >= 1;
        generator.prepareForExecution();
        // Re-read after generator preparation so that root is the operator the generator ends
        // with.
        root = generator.sPhysOp;
        // Foreign listeners are expected only on intermediate plans.
        assert isIntermediate || foreignListeners == null;
        // The set becomes an array so next can loop over it by index; no listeners leaves it null.
        foreignListeners = generator.foreignListeners == null
            ? null
            : (SPhysicalOperatorImpl.SForeignStepListener[])generator.foreignListeners.toArray(new SPhysicalOperatorImpl.SForeignStepListener[generator.foreignListeners.size()]);
        generator = null;
    }

    public int getVariablesSize()
    {
        // Equals the length of every array that next returns.
        return tupleConstructor.length;
    }

    public String[] getVariables()
    {
        return returnVariables;
    }

    public short getStreamTreeId()
    {
        return stId;
    }

    /**
     * Example: with two listeners, a new array of three is made and the listener goes at index 2,
     * so arrays handed out earlier keep their contents.
     */
    void addSourceListener(SourceListener listener)
    {
        assert listener != null;
        final SourceListener[] oldSourceListeners = this.sourceListeners;
        this.sourceListeners = new SourceListener[oldSourceListeners.length + 1];
        System.arraycopy(oldSourceListeners, 0, this.sourceListeners, 0, oldSourceListeners.length);
        this.sourceListeners[oldSourceListeners.length] = listener;
    }

    void addSourceListener(SourceListener[] sourceListeners)
    {
        assert sourceListeners != null;
        // When nothing is held yet, the caller's array is kept without copying; later adds copy
        // into new arrays, so that array is not altered by this class.
        if (this.sourceListeners.length == 0)
        {
            this.sourceListeners = sourceListeners;
        }
        else
        {
            final SourceListener[] oldSourceListeners = this.sourceListeners;
            this.sourceListeners = new SourceListener[oldSourceListeners.length + sourceListeners.length];
            System.arraycopy(oldSourceListeners, 0, this.sourceListeners, 0, oldSourceListeners.length);
            System.arraycopy(sourceListeners, 0, this.sourceListeners, oldSourceListeners.length, sourceListeners.length);
        }
    }

    /**
     * Listeners go into a hash set on the generator, so adding the same listener twice keeps one;
     * valid only before prepareForExecution.
     */
    void addForeignListener(SPhysicalOperatorImpl.SForeignStepListener listener)
    {
        assert listener != null;
        assert generator != null;
        if (generator.foreignListeners == null)
        {
            generator.foreignListeners = new HashSet<>();
        }
        generator.foreignListeners.add(listener);
    }

    void ensureLevelCorrectingNameStack()
    {
        // Walks up the parent plans so the flag is set only on the topmost one, which
        // isEnsureLevelCorrectingNameStack reads the same way.
        if (generator.parentPlan != null)
        {
            generator.parentPlan.ensureLevelCorrectingNameStack();
        }
        else
        {
            ensureLevelCorrectingNameStack = true;
        }
    }

    boolean isEnsureLevelCorrectingNameStack()
    {
        if (generator.parentPlan != null)
        {
            return generator.parentPlan.isEnsureLevelCorrectingNameStack();
        }
        return ensureLevelCorrectingNameStack;
    }

    /**
     * Sets its own flag on this plan but the level-correcting flag on the topmost plan, since
     * header/body values rely on it.
     */
    void ensureHeaderBodyValues()
    {
        ensureHeaderBodyValues = true;
        ensureLevelCorrectingNameStack();
    }

    boolean isEnsureHeaderBodyValues()
    {
        return ensureHeaderBodyValues;
    }

    /** Reuses the given execution context if it belongs to the same plan context, otherwise creates a new one. */
    public SExecutionContext execute(ExecutionPlanContext context, SExecutionContext reusableContext) throws XQueryException
    {
        assert generator == null;
        // A context is reused only when it was made for the very same plan context object; any
        // other case, including null, builds a new context for this plan.
        if (reusableContext != null && reusableContext.shared.executionPlanContext == context)
        {
            reusableContext.reset();
        }
        else
        {
            reusableContext = new SExecutionContext(this, context);
        }
        return reusableContext;
    }

    /**
     * Returns one array of sequences per tuple, indexed like tupleConstructor, or null at the end;
     * a null or finished context gives null at once.
     */
    public Sequence[] next(SExecutionContext context) throws XQueryException
    {
        if (context != null && !context.atEnd)
        {
            Sequence[] sequences = null;
            // Runs only on the first call: the source chooses streaming or not, and the root tree
            // is started once only when streaming.
            if (context.beforeFirst)
            {
                context.beforeFirst = false;
                context.isStreaming = sourceSPhysOpImpl.executeSource(context);
                if (context.isStreaming)
                {
                    root.execute(context);
                }
            }
            // Non-streaming path: each constructor picks its slot from the source tuple by its own
            // index.
            if (!context.isStreaming)
            {
                final XTuple tuple = sourceSPhysOpImpl.nextNonStreaming(context);
                // A null tuple ends the input, so the context is closed before returning null.
                if (tuple == null)
                {
                    context.close();
                    return null;
                }
                final Sequence[] tupleSequences = new Sequence[tupleConstructor.length];
                for (int i = 0; i < tupleConstructor.length; i++)
                {
                    tupleSequences[i] = tupleConstructor[i].getSequence(tuple);
                    assert tupleSequences[i] != null;
                }
                // Listeners are notified after each tuple on both paths, before it is returned.
                if (context.plan.foreignListeners != null)
                {
                    for (int i = 0; i < context.plan.foreignListeners.length; i++)
                    {
                        context.plan.foreignListeners[i].nextForeignResult(context);
                    }
                }
                return tupleSequences;
            }
            final SValueRepresentation representation = nextStreamingValue(context);
            // A null value from the root means the stream is exhausted.
            Sequence sequence = representation == null
                ? null
                : new SXTupleSequence(context, representation, isStreamingVariableReferencedOnce);
            if (isLet)
            {
                // a let plan always returns exactly one tuple
                context.atEnd = true;
                if (sequence == null)
                {
                    sequence = Sequence.getEmptySequence();
                }
                sequences = new Sequence[tupleConstructor.length];
                for (int i = 0; i < tupleConstructor.length; i++)
                {
                    sequences[i] = tupleConstructor[i].createSequence(context, sequence);
                    assert sequences[i] != null;
                }
            }
            else if (sequence != null)
            {
                sequences = new Sequence[tupleConstructor.length];
                for (int i = 0; i < tupleConstructor.length; i++)
                {
                    sequences[i] = tupleConstructor[i].createSequence(context, sequence);
                    assert sequences[i] != null;
                }
            }
            // Reached when a non-let plan has run out of values, so the context is closed.
            if (sequences == null)
            {
                context.close();
                return null;
            }
            if (context.plan.foreignListeners != null)
            {
                for (int i = 0; i < context.plan.foreignListeners.length; i++)
                {
                    context.plan.foreignListeners[i].nextForeignResult(context);
                }
            }
            return sequences;
        }
        return null;
    }

    SValueRepresentation nextStreamingValue(SExecutionContext context) throws XQueryException
    {
        // Once atEnd is set the root is not asked again.
        if (context.atEnd)
        {
            return null;
        }
        return root.next(context);
    }

    /**
     * Writes an SExecutionPlan node holding a Variables node, a TupleConstructor node and the root
     * operator tree; one attribute map is reused and emptied after each node is opened, and a
     * caller's map is used directly and left empty.
     */
    public void log(ExecutionPlanSerializer serializer, Map map) throws XQueryException
    {
        final Map attributes = map == null ? new TreeMap<>() : map;
        final SPhysicalOperator.LoggerContext context = new SPhysicalOperator.LoggerContext(serializer, attributes);
        attributes.put("pId", Short.toString(pId));
        attributes.put("name", name);
        attributes.put("expression", queryForLogging);
        if (foreignListeners != null && foreignListeners.length > 0)
        {
            context.attributes.put("foreignListeners", Boolean.toString(true));
        }
        context.treeSerializer.beginNode("SExecutionPlan", attributes);
        attributes.clear();

        final StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        boolean first = true;
        // Copying into a tree map sorts by variable name, giving output such as "[a=0, b=1]".
        for (Iterator iterator = new TreeMap<>(variableToIndex).entrySet().iterator(); iterator.hasNext();)
        {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final String key = (String)entry.getKey();
            final Integer value = (Integer)entry.getValue();
            if (!first)
            {
                buffer.append(", ");
            }
            first = false;
            buffer.append(key).append("=").append(value.toString());
        }
        buffer.append("]");
        attributes.put("indexMap", buffer.toString());
        context.treeSerializer.beginNode("Variables", attributes);
        attributes.clear();
        context.treeSerializer.endNode();

        context.treeSerializer.beginNode("TupleConstructor", attributes);
        for (int i = 0; i < tupleConstructor.length; i++)
        {
            tupleConstructor[i].log(context);
        }
        context.treeSerializer.endNode();

        root.log(context);
        context.treeSerializer.endNode();
    }

    public String getQueryForLogging()
    {
        return queryForLogging;
    }

    public String getExplain()
    {
        return queryForExplain;
    }

    public String toString()
    {
        return new StringBuffer().append(name).append(" (pId = ").append(pId).append(")").toString();
    }

    /**
     * Takes its value not from the streamed sequence but from the positional operator state held
     * in context.operatorContext at contextIndex.
     */
    static class PositionalVariableConstructor extends ReturnVariableConstructor
    {
        private final int contextIndex;

        public PositionalVariableConstructor(String name, boolean isReferencedOnce, int index, int contextIndex)
        {
            super(name, isReferencedOnce, index);
            assert contextIndex != -1;
            this.contextIndex = contextIndex;
        }

        public Sequence createSequence(SExecutionContext context, Sequence sequence) throws XQueryException
        {
            // The cast requires that slot to hold a positional item; the incoming sequence is
            // ignored.
            final PositionalSPhysOpImpl.PositionalSItem item = (PositionalSPhysOpImpl.PositionalSItem)context.operatorContext[contextIndex];
            return new Sequence(item.asItem(), isReferencedOnce);
        }

        public void log(SPhysicalOperator.LoggerContext context) throws XQueryException
        {
            context.attributes.put("name", name);
            context.attributes.put("isReferencedOnce", Boolean.toString(isReferencedOnce));
            context.attributes.put("opId", Integer.toString(contextIndex));
            context.beginOperator("PositionalVariableConstructor");
            context.endOperator();
        }
    }

    /**
     * Passes the streamed sequence through unchanged, so several slots may get the same sequence
     * object.
     */
    static class StreamingVariableConstructor extends ReturnVariableConstructor
    {
        protected StreamingVariableConstructor(String name, boolean isReferencedOnce, int index)
        {
            super(name, isReferencedOnce, index);
        }

        public Sequence createSequence(SExecutionContext context, Sequence sequence) throws XQueryException
        {
            return sequence;
        }

        public void log(SPhysicalOperator.LoggerContext context) throws XQueryException
        {
            context.attributes.put("name", name);
            context.attributes.put("isReferencedOnce", Boolean.toString(isReferencedOnce));
            context.beginOperator("StreamingVariableConstructor");
            context.endOperator();
        }
    }

    /**
     * Builds one output slot of a tuple: createSequence on the streaming path, getSequence on the
     * non-streaming path.
     */
    abstract static class ReturnVariableConstructor
    {
        public final String name;
        public final boolean isReferencedOnce;
        public final int index;

        protected ReturnVariableConstructor(String name, boolean isReferencedOnce, int index)
        {
            assert name != null;
            this.name = name;
            this.isReferencedOnce = isReferencedOnce;
            assert index >= 0;
            this.index = index;
        }

        public abstract Sequence createSequence(SExecutionContext context, Sequence sequence) throws XQueryException;

        public Sequence getSequence(XTuple tuple)
        {
            assert tuple != null;
            // Reads the slot at this constructor's index, which is asserted to be zero or more.
            return tuple.getSequenceAtIndex(index);
        }

        public abstract void log(SPhysicalOperator.LoggerContext context) throws XQueryException;
    }
}
