/*
 * Turns the execution plans of an execution context into an XML plan document delivered through
 * SAX. Visiting an operator tree does not call the handlers directly. Each visit method goes
 * through operator, which opens a new SAXForwardContext under the current one and records start,
 * property, expression and end events into it as small SAXEvent objects numbered from the shared
 * lastId counter. explain records the main plan first and then the remaining plans, and only
 * afterwards runs the root context between startDocument and endDocument. The current field ties
 * the recursion together: operator saves it and restores it around each operator's children.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorStatement;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Describes execution plans as XML, sent as SAX events:
 * <pre>
 * &lt;plan&gt;
 *   &lt;executionPlan name=":main:" type="0"&gt;
 *     &lt;variable index="0" name="x" references="1"/&gt; ...
 *     &lt;operator name="SourcePhysOpImpl" nrVariables="1" quantifier="3"&gt;
 *       &lt;property name="source"&gt;...&lt;/property&gt; ...
 *       &lt;expression&gt;query text&lt;/expression&gt;
 *       &lt;operator .../&gt; ... (the children)
 *     &lt;/operator&gt;
 *   &lt;/executionPlan&gt;
 *   ... (the other plans of the execution context, e.g. functions)
 * &lt;/plan&gt;
 * </pre>
 * The visit methods record the events in a tree of SAX contexts, one per operator; explain then
 * replays them to the handlers.
 */
class ExplainPlanVisitor implements ExecutionPlanVisitor
{
    /**
     * Only expression elements carry query text. operator writes their content with the CDATA flag
     * set, while property values are written as plain characters.
     */
    private static final QName[] ELEMENTS_WITH_TEXT_CONTENT = { new QName("expression") };

    /**
     * Receives every replayed event: element starts and ends, and character data.
     */
    private final ContentHandler contentHandler;
    /**
     * May be null; characters then writes query text without CDATA markers.
     */
    private final LexicalHandler lexicalHandler;
    /**
     * Supplies the other plans listed after the main one, and the expression evaluator whose
     * explain text fills function-based operators.
     */
    private final ExecutionContext executionContext;
    private final ExecutionPlanImpl mainPlan;

    /**
     * The context that recorded events are added to. operator points it at each operator's own
     * context and puts the parent back once the children are done.
     */
    private SAXContext current;
    /**
     * Shared counter for the ids of contexts and events. Each id is pre-incremented, so ids rise
     * in recording order and a fresh visitor's root context gets 1.
     */
    private int lastId;

    ExplainPlanVisitor(ContentHandler contentHandler, LexicalHandler lexicalHandler,
            ExecutionContext executionContext, ExecutionPlanImpl mainPlan, MediatorConnection connection)
    {
        this.contentHandler = contentHandler;
        this.lexicalHandler = lexicalHandler;
        this.executionContext = executionContext;
        this.mainPlan = mainPlan;
    }

    /** The elements whose content is query text, to be written as CDATA in the XML format. */
    static QName[] getElementsWithTextContent()
    {
        // Returns a copy so callers cannot change the shared static array; the QName elements
        // themselves are shared.
        return ELEMENTS_WITH_TEXT_CONTENT.clone();
    }

    /**
     * Describes the plan wrapped by explainPlan and every other plan of the execution context as
     * one plan document.
     */
    void explain(ExplainExecutionPlan explainPlan) throws XQueryException
    {
        // Every later event and operator context ends up under this root, which has no parent.
        SAXForwardContext root = new SAXForwardContext(null, ++lastId);
        current = root;
        startElement("plan", null);
        // The main plan is always described first, whatever position it has among the context's
        // plans.
        explainPlan(mainPlan);
        for (Iterator plans = executionContext.getPlans(); plans.hasNext();)
        {
            Object plan = plans.next();
            // Skips the explain wrapper itself, the main plan already written, any other explain
            // plan and any object that is not an ExecutionPlanImpl, so the main plan is not
            // written twice.
            if (plan != explainPlan && plan != mainPlan && plan instanceof ExecutionPlanImpl
                    && !(plan instanceof ExplainExecutionPlan))
                explainPlan((ExecutionPlanImpl) plan);
        }
        endElement("plan");
        try
        {
            // Only now do the handlers see anything: the events recorded above are run from the
            // root context, framed by the document start and end.
            contentHandler.startDocument();
            root.run();
            contentHandler.endDocument();
        }
        catch (SAXException e)
        {
            // SAX failures from any replayed event surface as XQueryException.
            throw new XQueryException(e);
        }
    }

    /**
     * Records one executionPlan element: its name and type attributes, one variable element per
     * index, then the operator tree from the plan's root.
     */
    private void explainPlan(ExecutionPlanImpl plan) throws XQueryException
    {
        startElement("executionPlan", new String[] { "name", plan.getName(), "type", Integer.toString(plan.getType()) });
        // Inverts name-to-index into index-to-name, so the TreeMap lists the variables sorted by
        // index; if two names share an index, the one iterated later wins.
        Map variables = new TreeMap();
        Map variableToIndex = plan.getVariableToIndexMap();
        // A plan without a variable map yields a null iterator, so the loop body never runs and no
        // variable elements are written.
        for (Iterator it = variableToIndex == null ? null : variableToIndex.entrySet().iterator(); it != null && it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            variables.put(e.getValue(), e.getKey());
        }
        Map references = plan.getVariableReferenceCount();
        for (Iterator it = variables.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            // Counts are looked up by variable name. For variables {x=0, y=1} and counts {x=2}, x
            // gets references="2" and y gets no references attribute, because null attribute
            // values are dropped when the start element is replayed.
            Object count = references == null ? null : references.get(e.getValue());
            startElement("variable", new String[] { "index", String.valueOf(e.getKey()), "name", String.valueOf(e.getValue()),
                    "references", count == null ? null : count.toString() });
            endElement("variable");
        }
        // A plan with no root operator still gets its variables described.
        if (plan.getRoot() != null)
            plan.getRoot().accept(this);
        endElement("executionPlan");
    }

    // ---------------------------------------------------------------------------------------
    // Operators

    public void visit(PhysicalOperatorImpl op) throws XQueryException
    {
        // Fallback for operators without a dedicated overload. The name is the class name after
        // its last dot, so a.b.FooPhysOpImpl gives FooPhysOpImpl, and no properties, expression or
        // children are written.
        operator(op, op.getClass().getName().substring(op.getClass().getName().lastIndexOf('.') + 1), null, null);
    }

    public void visit(ApplyUpdatesPhysOpImpl op) throws XQueryException
    {
        operator(op, "ApplyUpdatesPhysOpImpl", null, null, op.getChild());
    }

    public void visit(BatchJoinPhysOpImpl op) throws XQueryException
    {
        // Index arrays appear as bracketed lists such as [0, 2]; the two children follow in left,
        // right order.
        operator(op, "BatchJoinPhysOpImpl", new String[] { "currentLeftIndices", indices(op.getLeftChildIndices()),
                "batchIndices", indices(op.getBatchIxInCurrent()), "batchSize", Integer.toString(op.getBatchSize()) }, null,
                op.getLeftChild(), op.getRightChild());
    }

    public void visit(BatchSourcePhysOpImpl op) throws XQueryException
    {
        // Takes the same properties as a plain source operator, since sourceProperties accepts it
        // as one; the logged query becomes the expression text.
        operator(op, "BatchSourcePhysOpImpl", sourceProperties(op), op.getQueryForLogging());
    }

    public void visit(CachePhysOpImpl op) throws XQueryException
    {
        operator(op, "CachePhysOpImpl", null, null, op.getChild());
    }

    public void visit(EvaluateExpressionPhysOpImpl op) throws XQueryException
    {
        // The function index names the evaluator function whose explain text becomes the
        // expression and whose external variables are listed; no children are written.
        operator(op, "EvaluateExpressionPhysOpImpl", new String[] { "functionIx", Integer.toString(op.getFunctionIndex()),
                "ExternalVars", functionExternalVars(op.getFunctionIndex()) }, function(op.getFunctionIndex()));
    }

    public void visit(EveryQuantifiedExpressionPhysOpImpl op) throws XQueryException
    {
        operator(op, "EveryQuantifiedExpressionPhysOpImpl", null, null, op.getChild());
    }

    public void visit(FunctionPhysOpImpl op) throws XQueryException
    {
        // Calls another plan by name. That plan is described on its own by explain, so only its
        // name and the index mappings appear here.
        operator(op, "FunctionPhysOpImpl", new String[] { "targetExecutionPlanName", op.getTargetExecutionPlanName(),
                "sourceIndices", indices(op.getSourceIndices()), "targetIndices", indices(op.getTargetIndices()) }, null);
    }

    public void visit(IfPhysOpImpl op) throws XQueryException
    {
        // The condition is an evaluator function shown as the expression; the left and right
        // children are the two branches.
        operator(op, "IfPhysOpImpl", new String[] { "functionIx", Integer.toString(op.getConditionIndex()),
                "ExternalVars", functionExternalVars(op.getConditionIndex()) }, function(op.getConditionIndex()),
                op.getLeftChild(), op.getRightChild());
    }

    public void visit(JoinLetEvaluateExpressionPhysOpImpl op) throws XQueryException
    {
        operator(op, "JoinLetEvaluateExpressionPhysOpImpl", new String[] { "childIndices", indices(op.getChildIndices()),
                "functionIx", Integer.toString(op.getFunctionIndex()), "ExternalVars", functionExternalVars(op.getFunctionIndex()) },
                function(op.getFunctionIndex()), op.getChild());
    }

    public void visit(JoinSaxonSourcePhysOpImpl op) throws XQueryException
    {
        // Every source detail comes from the wrapped SaxonSourcePhysOpImpl. Its external variables
        // are read from that operator, not from the evaluator as functionExternalVars does.
        operator(op, "JoinSaxonSourcePhysOpImpl", new String[] { "childIndices", indices(op.getChildIndices()),
                "source", op.getSaxonSourcePhysOpImpl().getSource(),
                "functionIx", Integer.toString(op.getSaxonSourcePhysOpImpl().getFunctionIndex()),
                "ExternalVars", indices(op.getSaxonSourcePhysOpImpl().getExternalVars()) },
                function(op.getSaxonSourcePhysOpImpl().getFunctionIndex()), op.getChild());
    }

    public void visit(JoinLetTagPhysOpImpl op) throws XQueryException
    {
        operator(op, "JoinLetTagPhysOpImpl", new String[] { "childIndices", indices(op.getChildIndices()),
                "tagExpression", Integer.toString(op.getExpressionIndex()), "ExternalVars", functionExternalVars(op.getExpressionIndex()) },
                function(op.getExpressionIndex()), op.getChild());
    }

    public void visit(JoinPhysOpImpl op) throws XQueryException
    {
        // Without a filter, functionIx and ExternalVars are null and operator leaves them out, so
        // only leftChildIndices and the children remain.
        operator(op, "JoinPhysOpImpl", new String[] { "leftChildIndices", indices(op.getLeftChildIndices()),
                "functionIx", op.hasFilter() ? Integer.toString(op.getFilterIndex()) : null,
                "ExternalVars", op.hasFilter() ? functionExternalVars(op.getFilterIndex()) : null },
                op.hasFilter() ? function(op.getFilterIndex()) : null, op.getLeftChild(), op.getRightChild());
    }

    public void visit(LeftOuterJoinPhysOpImpl op) throws XQueryException
    {
        operator(op, "LeftOuterJoinPhysOpImpl", new String[] { "currentLeftIndices", indices(op.getCurrentLeftIndices()) }, null,
                op.getLeftChild(), op.getRightChild());
    }

    public void visit(LetEvaluateExpressionPhysOpImpl op) throws XQueryException
    {
        operator(op, "LetEvaluateExpressionPhysOpImpl", new String[] { "functionIx", Integer.toString(op.getFunctionIndex()),
                "ExternalVars", functionExternalVars(op.getFunctionIndex()) }, function(op.getFunctionIndex()));
    }

    public void visit(LetPhysOpImpl op) throws XQueryException
    {
        operator(op, "LetPhysOpImpl", null, null, op.getChild());
    }

    public void visit(LetReturnPhysOpImpl op) throws XQueryException
    {
        operator(op, "LetReturnPhysOpImpl", new String[] { "projectIndex", Integer.toString(op.getProjectIndex()) }, null, op.getChild());
    }

    public void visit(PositionPhysOpImpl op) throws XQueryException
    {
        operator(op, "PositionPhysOpImpl", null, null, op.getChild());
    }

    public void visit(ProductPhysOpImpl op) throws XQueryException
    {
        // Here the whole property array depends on the filter: an unfiltered product writes no
        // properties at all, not even the child indices.
        operator(op, "ProductPhysOpImpl", op.hasFilter() ? new String[] { "functionIx", Integer.toString(op.getFilterIndex()),
                "leftChildIndices", indices(op.getLeftChildIndices()), "rightChildIndices", indices(op.getRightChildIndices()),
                "ExternalVars", functionExternalVars(op.getFilterIndex()) } : null,
                op.hasFilter() ? function(op.getFilterIndex()) : null, op.getLeftChild(), op.getRightChild());
    }

    public void visit(ProjectPhysOpImpl op) throws XQueryException
    {
        operator(op, "ProjectPhysOpImpl", new String[] { "projectIndices", indices(op.getProjectIndices()) }, null, op.getChild());
    }

    public void visit(BuiltInFunctionPhysOpImpl op) throws XQueryException
    {
        // The operator element is named after the built-in function rather than after a class.
        operator(op, op.getName(), null, null);
    }

    public void visit(PutExecPhysOpImpl op) throws XQueryException
    {
        operator(op, "PutExecPhysOpImpl", null, null, op.getChild());
    }

    public void visit(RenamePhysOpImpl op) throws XQueryException
    {
        operator(op, "RenamePhysOpImpl", new String[] { "oldName", op.getOldName(), "newName", op.getNewName() }, null, op.getChild());
    }

    public void visit(ReturnPhysOpImpl op) throws XQueryException
    {
        operator(op, "ReturnPhysOpImpl", null, null, op.getChild());
    }

    public void visit(SaxonSourcePhysOpImpl op) throws XQueryException
    {
        operator(op, "SaxonSourcePhysOpImpl", new String[] { "source", op.getSource(),
                "functionIx", Integer.toString(op.getFunctionIndex()), "ExternalVars", indices(op.getExternalVars()) },
                function(op.getFunctionIndex()));
    }

    public void visit(SelectPhysOpImpl op) throws XQueryException
    {
        operator(op, "SelectPhysOpImpl", new String[] { "childIndices", indices(op.getChildIndices()),
                "functionIx", Integer.toString(op.getFilterIndex()), "ExternalVars", functionExternalVars(op.getFilterIndex()) },
                function(op.getFilterIndex()), op.getChild());
    }

    public void visit(SequencePhysOpImpl op) throws XQueryException
    {
        operator(op, "SequencePhysOpImpl", null, null, op.getChildren());
    }

    public void visit(SomeQuantifiedExpressionPhysOpImpl op) throws XQueryException
    {
        operator(op, "SomeQuantifiedExpressionPhysOpImpl", null, null, op.getChild());
    }

    public void visit(SortPhysOpImpl op) throws XQueryException
    {
        operator(op, "SortPhysOpImpl", new String[] { "orderby clause", op.getOrderByClauseString() }, null, op.getChild());
    }

    public void visit(SourcePhysOpImpl op) throws XQueryException
    {
        // The generated SQL is added only when the operator is part of a plan explain; see
        // sourceProperties.
        operator(op, "SourcePhysOpImpl", sourceProperties(op), op.getQueryForLogging());
    }

    /** The source, external variables and, in an explain, the SQL of a source operator. */
    private String[] sourceProperties(SourcePhysOpImpl op)
    {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that sql can append to.
        // The list holds flat name/value pairs.
        List properties = new ArrayList(Arrays.asList(new String[] { "source", op.getSource(), "ExternalVars", indices(op.getExternalVars()) }));
        // SQL is added only when the operator is flagged for plan explain and its explain object
        // is an ExtractorStatement; otherwise only source and ExternalVars are returned.
        if (op.isPlanExplain && op.getExplain() instanceof ExtractorStatement)
            sql(((ExtractorStatement) op.getExplain()).getQdbList(), properties);
        // A null source or ExternalVars value stays in the array and is dropped later by operator.
        return (String[]) properties.toArray(new String[properties.size()]);
    }

    /** Adds the SQL of every qdb, and of its children, as an "sql" property. */
    private static void sql(List qdbs, List properties)
    {
        // Walks the qdb tree depth first, writing each qdb's fragments before its children's. For
        // A with fragments a1, a2 and child B with b1, the list gains sql=a1, sql=a2, sql=b1. A
        // null list or fragment array adds nothing.
        for (int i = 0; qdbs != null && i < qdbs.size(); i++)
        {
            Qdb qdb = (Qdb) qdbs.get(i);
            SqlFragment[] fragments = qdb.getSqlFragments();
            for (int j = 0; fragments != null && j < fragments.length; j++)
            {
                // Adding name and value together keeps the list in the pairs that operator reads.
                properties.add("sql");
                properties.add(fragments[j].getSqlString());
            }
            sql(qdb.getChildren(), properties);
        }
    }

    public void visit(StreamingSourcePhysOpImpl op) throws XQueryException
    {
        // The operator's own explain text is the expression; there are no children.
        operator(op, "StreamingSourcePhysOpImpl", new String[] { "ExternalVars", indices(op.getExternalVars()) }, op.getExplain());
    }

    public void visit(TagPhysOpImpl op) throws XQueryException
    {
        operator(op, "TagPhysOpImpl", new String[] { "tagExpression", Integer.toString(op.getExpressionIndex()),
                "ExternalVars", functionExternalVars(op.getExpressionIndex()) }, function(op.getExpressionIndex()));
    }

    public void visit(TransformPhysOpImpl op) throws XQueryException
    {
        operator(op, "TransformPhysOpImpl", new String[] { "copyIndices", indices(op.getCopyIndices()) }, null,
                op.getCopyOperator(), op.getModifyOperator(), op.getReturnOperator());
    }

    public void visit(UngroupPhysOpImpl op) throws XQueryException
    {
        operator(op, "UngroupPhysOpImpl", new String[] { "sourceVariable", Integer.toString(op.getSourceVariableIndex()) }, null);
    }

    public void visit(UpdatePhysOpImpl op) throws XQueryException
    {
        // UpdatePrimitive.toString renders the operation. Target and content are each given both
        // by name and by variable index.
        operator(op, "UpdatePhysOpImpl", new String[] { "operation", UpdatePrimitive.toString(op.getOperation()),
                "target", op.getTargetName(), "targetIndex", Integer.toString(op.getTargetIndex()),
                "content", op.getContentName(), "contentIndex", Integer.toString(op.getContentIndex()) }, null);
    }

    public void visit(WindowPhysOpImpl op) throws XQueryException
    {
        // A fixed result is written only when there is no condition operator. With no start
        // condition and a fixed result of true, startCondition is "true" and no start child
        // follows. The end value also needs hasFixedEndConditionResult, or it is omitted.
        String[] properties = new String[] { "bindingSequenceIndex", Integer.toString(op.getBindingSequenceIndex()),
                "windowVariableIndex", Integer.toString(op.getWindowVariableIndex()),
                "startCondition", op.hasStartCondition() ? null : String.valueOf(op.getFixedStartConditionResult()),
                "endCondition", op.hasEndCondition() || !op.hasFixedEndConditionResult() ? null : String.valueOf(op.getFixedEndConditionResult()) };
        // Condition operators, when present, are the children: start first, then end.
        operator(op, "WindowPhysOpImpl", properties, null,
                op.hasStartCondition() ? op.getStartCondition() : null, op.hasEndCondition() ? op.getEndCondition() : null);
    }

    /**
     * Records one operator element in its own context below the current one: its properties
     * (name/value pairs; null values are left out), its query text, then its children (null
     * children are skipped).
     */
    private void operator(PhysicalOperator op, String name, String[] properties, String expression, PhysicalOperator... children)
            throws XQueryException
    {
        // Saving the parent lets the nested calls for the children attach below this context, and
        // lets the caller's context come back afterwards.
        SAXContext parent = current;
        // Each operator gets its own context, added to the parent at once so siblings keep the
        // order in which they were visited.
        SAXForwardContext context = new SAXForwardContext(parent, ++lastId);
        parent.add(context);
        current = context;
        // nrVariables and quantifier are read from the operator itself for every kind of operator.
        startElement("operator", new String[] { "name", name, "nrVariables", Integer.toString(op.getVariablesSize()),
                "quantifier", Integer.toString(op.getQuantifier()) });
        // properties must hold name/value pairs; an odd length would index past the end at i + 1.
        for (int i = 0; properties != null && i < properties.length; i += 2)
        {
            if (properties[i + 1] != null)
            {
                startElement("property", new String[] { "name", properties[i] });
                // Property values are plain text; only the expression is marked as CDATA.
                characters(properties[i + 1], false);
                endElement("property");
            }
        }
        if (expression != null)
        {
            startElement("expression", null);
            characters(expression, true);
            endElement("expression");
        }
        // Children are visited after the expression, so their operator elements nest inside this
        // one, after its properties.
        for (int i = 0; children != null && i < children.length; i++)
        {
            if (children[i] != null)
                children[i].accept(this);
        }
        endElement("operator");
        // Back at the parent, later siblings are added to the same context as this operator.
        current = parent;
    }

    /** The query text of the function at index, as the expression evaluator recorded it for explain. */
    private String function(int index)
    {
        return executionContext.getExpressionEvaluator().getExplainForFunction(index);
    }

    /** The external variables of the function at index, as recorded for explain. */
    private String functionExternalVars(int index)
    {
        // A null array from the evaluator gives null, so the property is omitted.
        return indices(executionContext.getExpressionEvaluator().getExplainForFunctionExternalVariables(index));
    }

    private static String indices(int[] a)
    {
        // A null array stays null so that the caller's property or attribute is left out. An empty
        // array gives [] and {3, 5} gives [3, 5].
        if (a == null)
            return null;
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < a.length; i++)
            b.append(i > 0 ? ", " : "").append(a[i]);
        return b.append(']').toString();
    }

    private static String indices(String[] a)
    {
        // Same formatting for names: {"x", "y"} gives [x, y].
        if (a == null)
            return null;
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < a.length; i++)
            b.append(i > 0 ? ", " : "").append(a[i]);
        return b.append(']').toString();
    }

    // ---------------------------------------------------------------------------------------
    // Recorded SAX events

    private void startElement(final String name, final String[] attributes)
    {
        // The id is taken at recording time, so it reflects the order of the visit, not of the
        // replay.
        final int id = ++lastId;
        current.add(new SAXEvent() {
            public void run() throws XQueryException
            {
                // Attributes are built only when the event runs. Pairs with a null value are
                // dropped, which is how optional attributes such as references disappear.
                AttributesImpl atts = new AttributesImpl();
                for (int i = 0; attributes != null && i < attributes.length; i += 2)
                {
                    if (attributes[i + 1] != null)
                        atts.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
                }
                try
                {
                    contentHandler.startElement("", name, name, atts);
                }
                catch (SAXException e)
                {
                    throw new XQueryException(e);
                }
            }

            public int id()
            {
                return id;
            }

            public String toString()
            {
                // Text for debugging only; it does not affect the output.
                return "startElement(" + name + ")";
            }
        });
    }

    private void endElement(final String name)
    {
        final int id = ++lastId;
        current.add(new SAXEvent() {
            public void run() throws XQueryException
            {
                try
                {
                    // Uses the same empty URI and repeated name as the matching start element.
                    contentHandler.endElement("", name, name);
                }
                catch (SAXException e)
                {
                    throw new XQueryException(e);
                }
            }

            public int id()
            {
                return id;
            }

            public String toString()
            {
                return "endElement(" + name + ")";
            }
        });
    }

    /** Text, as a CDATA section when cdata is set. */
    private void characters(final String text, final boolean cdata)
    {
        final int id = ++lastId;
        current.add(new SAXEvent() {
            public void run() throws XQueryException
            {
                try
                {
                    // Without a lexical handler the text still arrives, only without CDATA
                    // boundaries.
                    if (cdata && lexicalHandler != null)
                        lexicalHandler.startCDATA();
                    // The whole string is sent in one characters call, so text must not be null
                    // when the event runs.
                    contentHandler.characters(text.toCharArray(), 0, text.length());
                    if (cdata && lexicalHandler != null)
                        lexicalHandler.endCDATA();
                }
                catch (SAXException e)
                {
                    throw new XQueryException(e);
                }
            }

            public int id()
            {
                return id;
            }

            public String toString()
            {
                return "characters(" + text + ")";
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Event list of the SAX contexts

    /** An entry of a LinkedList, linked to its neighbours. */
    static class ListEntry
    {
        /**
         * The recorded event. prev and next link to the neighbouring entries and are null at the
         * ends.
         */
        SAXEvent data;
        ListEntry prev;
        ListEntry next;

        ListEntry(SAXEvent data)
        {
            this.data = data;
        }
    }

    /** A doubly linked list of SAX events, iterated forward or walked back from last(). */
    static class LinkedList
    {
        private ListEntry first;
        private ListEntry last;

        /** A list holding event when it is not null, else an empty list. */
        LinkedList(SAXEvent event)
        {
            // A null event gives an empty list rather than a list holding null.
            if (event != null)
                add(event);
        }

        /**
         * Appends at the tail in constant time and sets first only for the very first entry.
         */
        void add(SAXEvent event)
        {
            ListEntry entry = new ListEntry(event);
            entry.prev = last;
            if (last == null)
                first = entry;
            else
                last.next = entry;
            last = entry;
        }

        ListEntry last()
        {
            // Null for an empty list; following prev from here walks the events backward.
            return last;
        }

        /** Iterates the entries (ListEntry objects) from first to last. */
        Iterator iterator()
        {
            return new Iterator() {
                private ListEntry nextEntry = first;

                public boolean hasNext()
                {
                    return nextEntry != null;
                }

                public Object next()
                {
                    // An exhausted iteration throws rather than returning null, as the Iterator
                    // contract requires.
                    if (nextEntry == null)
                        throw new NoSuchElementException();
                    ListEntry entry = nextEntry;
                    nextEntry = entry.next;
                    return entry;
                }

                public void remove()
                {
                    // Entries cannot be removed through the iterator.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
