/*
 * Builds a text dump of an execution plan: a header with the plan's name and its variable tables,
 * followed by a tree of its physical operators drawn through a TreeSerializer. GetString creates
 * one serializer instance per call, and serialize gives it a fresh TreeSerializer, opens a tree
 * under the title and starts the traversal at the root through accept. Each visit method gathers
 * key-sorted properties, opens a node, visits the children in a fixed order and then closes the
 * node, so the beginNode/endNode pairs nest the same way the operators do. Log wraps GetString
 * behind a logger check, and an XQueryException raised during the traversal is caught in GetString
 * and reported as a stack trace in place of the tree.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.ExceptionUtility;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import java.util.TreeMap;

/** Constructs a String representation of an execution plan.
 */
public class ExecutionPlanSerializer implements ExecutionPlanVisitor {
    /**
     * Label passed to beginTree for the root of every tree this instance writes; it is set once,
     * in the constructor.
     */
    private String title;
    /**
     * Platform line separator, read once when the class loads; it separates the header sections
     * written by GetString.
     */
    private static String EOL = System.getProperty ("line.separator");
    /**
     * Tree being written by the current serialize call; it is null until serialize runs, so the
     * visit methods only work when reached from serialize.
     */
    private TreeSerializer treeSerializer;

    
    /** Logs a string representation of the given execution plan when plan logging is enabled.  */
    static void Log (ExecutionPlanImpl executionPlan, String title) {
	Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
	// Checking first means the whole plan string is built only when this logger would actually
	// record it.
	if (logger.isLoggable()) {
	    logger.log(GetString (executionPlan, title));
	}
    }

    /** Returns a string representation of the given execution plan. */
    static String GetString (ExecutionPlanImpl executionPlan, String title) {
	// Each header section is a label, a line break and then the text the plan itself supplies, and
	// the sections are separated by EOL.
	StringBuffer result = new StringBuffer();
	result.append(EOL);
	result.append("NAME: ");
	result.append(executionPlan.getName());
	result.append(EOL);
	result.append("VARIABLES TO INDICES: ");
	result.append(EOL);
	result.append(executionPlan.getVariableMapToString());
	result.append(EOL);
	result.append("VARIABLE REFERENCE COUNTS: ");
	result.append(EOL);
	result.append(executionPlan.getVariableReferenceCountToString());
	result.append(EOL);
	result.append("VARIABLE ORDER: ");
	result.append(EOL);
	result.append(executionPlan.getVariableOrderToString());
	// A new instance per call means concurrent GetString calls never share the treeSerializer
	// field.
	ExecutionPlanSerializer serializer = new ExecutionPlanSerializer(executionPlan, title);
	try {
	    String planString = serializer.serialize(executionPlan.getRoot());
	    result.append(planString);
	}
	catch (XQueryException exception) {
	    result.append(ExceptionUtility.getStackTrace(exception));
	}
	return result.toString();
    }

    /**
     * Only the title is kept, for use as the root label of the tree.
     */
    private ExecutionPlanSerializer (ExecutionPlanImpl executionPlan, String title) {
	this.title = title;
    }

    /**
     * Returns the tree of the serialize call in progress, or null if serialize has not run; code
     * that is handed this visitor, such as the streaming-source log call, can reach that tree
     * through it.
     */
    public TreeSerializer getTreeSerializer () { return this.treeSerializer; }
    
    /** Returns a string representation of the given physical operator.
     */
    private String serialize (PhysicalOperator physicalOperator) throws XQueryException {
	// A fresh serializer per call, so the output never carries nodes left over from an earlier
	// tree.
	this.treeSerializer = new TreeSerializer();
	this.treeSerializer.beginTree(this.title);
	// Every node of the plan is written during this one call, because each visit method recurses
	// into its own children before it closes its node.
	physicalOperator.accept(this);
	this.treeSerializer.endTree();
	return this.treeSerializer.getString();
    }

    /** The following methods serialize the various physical operators.
     */
    public void visit(PhysicalOperatorImpl physicalOperator) throws XQueryException {
	// A TreeMap keeps the properties in key order, so a node's properties print in the same order
	// on every run.
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// Fallback label for an operator that reaches the base-class overload.
	treeSerializer.beginNode("Subclass of PhysicalOperatorImpl", properties);
	treeSerializer.endNode();
    }

    public void visit(ApplyUpdatesPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("ApplyUpdatesPhysOpImpl", properties);
	// The child is visited between beginNode and endNode, so its node nests under this one.
	physicalOperator.getChild().accept(this);
	treeSerializer.endNode();
    }
    
    public void visit(BatchJoinPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// Records the left indices, the batch positions and the batch size together, so the way the
	// batch is formed can be read from one node.
	logIndices(properties,"currentLeftIndices",physicalOperator.getLeftChildIndices());
	logIndices(properties,"batchIndices",physicalOperator.getBatchIxInCurrent());
	properties.put("batchSize", Integer.toString(physicalOperator.getBatchSize()));
	treeSerializer.beginNode("BatchJoinPhysOpImpl", properties);
	// Left child first, then right; the printed order matches the operator's order.
	logTwoChildren(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(BatchSourcePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	properties.put("source", physicalOperator.getSource());
	// External variables are written between the source and the query text so that the query can
	// be read together with its inputs.
	logExternalVars(properties,physicalOperator.getExternalVars());
	properties.put("expression", physicalOperator.getQueryForLogging());
	treeSerializer.beginNode("BatchSourcePhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(CachePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("CachePhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(EvaluateExpressionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The function index is recorded under the fixed key functionIx.
	logFunctionIndex(properties, physicalOperator.getFunctionIndex());
	treeSerializer.beginNode("EvaluateExpressionPhysOpImpl", properties);
	treeSerializer.endNode();
    }

    public void visit(EveryQuantifiedExpressionPhysOpImpl physicalOperator) throws XQueryException {
	// Some-quantifiers share this helper and differ from this case only in the node label.
	logQuantifiedExpressionPhysOp("EveryQuantifiedExpressionPhysOpImpl", physicalOperator);
    }

    public void visit(FunctionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	properties.put("targetExecutionPlanName", physicalOperator.getTargetExecutionPlanName());
	// Uses the local toString, which prints "null" for an absent array, where logIndices would
	// need a non-null array.
	properties.put("sourceIndices", toString(physicalOperator.getSourceIndices()));
	properties.put("targetIndices", toString(physicalOperator.getTargetIndices()));
	treeSerializer.beginNode("FunctionPhysOpImpl", properties);
	treeSerializer.endNode();
    }

    /**
     * Comma-joined form without spaces, for example {3, 5} gives "[3,5]" and an empty array gives
     * "[]"; a null array gives the text "null".
     */
    private String toString(int[] a) {
	if (a == null) {
	    return "null";
	}
	StringBuffer ret = new StringBuffer();
	ret.append('[');
	for (int i = 0; i < a.length; i++) {
	    if (i > 0) {
		ret.append(',');
	    }
	    ret.append(a[i]);
	}
	ret.append(']');
	return ret.toString();
    }
    
    public void visit(IfPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The condition index is stored under the same functionIx key that other operators use for
	// their function index.
	logFunctionIndex(properties, physicalOperator.getConditionIndex());
	treeSerializer.beginNode("IfPhysOpImpl", properties);
	logTwoChildren(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(JoinLetEvaluateExpressionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] childIndices = physicalOperator.getChildIndices();
	logIndices(properties, "childIndices", childIndices);
	// Child indices and the function index go into one map; they appear in key order, with
	// childIndices first.
	logFunctionIndex(properties, physicalOperator.getFunctionIndex());
	treeSerializer.beginNode("JoinLetEvaluateExpressionPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(JoinLetTagPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] childIndices = physicalOperator.getChildIndices();
	logIndices(properties, "childIndices", childIndices);
	logFunctionIndex(properties, physicalOperator.getExpressionIndex());
	// The expression index appears twice, as functionIx and as tagExpression, and both hold the
	// same number.
	properties.put("tagExpression", Integer.toString(physicalOperator.getExpressionIndex()));	
	treeSerializer.beginNode("JoinLetTagPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(JoinSaxonSourcePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] childIndices = physicalOperator.getChildIndices();
	logIndices(properties, "childIndices", childIndices);
	logPhysOpProperties(properties, physicalOperator);
	// The source and function index come from the wrapped SaxonSourcePhysOpImpl, not from the join
	// operator itself.
	properties.put("source", physicalOperator.getSaxonSourcePhysOpImpl().getSource());
	logFunctionIndex(properties, physicalOperator.getSaxonSourcePhysOpImpl().getFunctionIndex());
	treeSerializer.beginNode("JoinSaxonSourcePhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(JoinPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] leftChildIndices = physicalOperator.getLeftChildIndices();
	logIndices(properties, "leftChildIndices", leftChildIndices);
	// The left indices are always recorded; the filter index and right indices are added only when
	// the join has a filter.
	if (physicalOperator.hasFilter()) {
	    logFunctionIndex(properties, physicalOperator.getFilterIndex());
	    int[] rightChildIndices = physicalOperator.getRightChildIndices();
	    logIndices(properties, "rightChildIndices", rightChildIndices);
	}
	treeSerializer.beginNode("JoinPhysOpImpl", properties);
	logTwoChildren(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(LeftOuterJoinPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] currentLeftIndices = physicalOperator.getCurrentLeftIndices();
	// Only the current left indices are recorded for this operator.
	logIndices(properties, "currentLeftIndices", currentLeftIndices);
	treeSerializer.beginNode("LeftOuterJoinPhysOpImpl", properties);
	logTwoChildren(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(LetEvaluateExpressionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	logFunctionIndex(properties, physicalOperator.getFunctionIndex());
	treeSerializer.beginNode("LetEvaluateExpressionPhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(LetPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("LetPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(LetReturnPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// A single project index is bracketed to look like the array properties, for example 4 becomes
	// "[4]".
	StringBuffer indices = new StringBuffer();
	indices.append("[");
	indices.append(physicalOperator.getProjectIndex());
	indices.append("]");	
	properties.put("projectIndex", indices.toString());
	treeSerializer.beginNode("LetReturnPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(PositionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("PositionPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(ProductPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// With no filter, a product node carries only nrVariables.
	if (physicalOperator.hasFilter()) {
	    logFunctionIndex(properties, physicalOperator.getFilterIndex());
	    int[] leftChildIndices = physicalOperator.getLeftChildIndices();
	    logIndices(properties, "leftChildIndices", leftChildIndices);
	    int[] rightChildIndices = physicalOperator.getRightChildIndices();
	    logIndices(properties, "rightChildIndices", rightChildIndices);
	}
	treeSerializer.beginNode("ProductPhysOpImpl", properties);
	logTwoChildren(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(ProjectPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The key starts with a capital letter, so in the TreeMap it sorts before nrVariables ('P'
	// comes before 'n').
	logIndices(properties, "ProjectIndices", physicalOperator.getProjectIndices());
	treeSerializer.beginNode("ProjectPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(RenamePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("RenamePhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(BuiltInFunctionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The node is labelled with the operator's own name instead of a fixed class label.
	treeSerializer.beginNode(physicalOperator.getName(), properties);
	treeSerializer.endNode();
    }

    public void visit(PutExecPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("PutExecPhysOpImpl", properties);
	// The child's node is written before endNode, so it nests under this one.
	physicalOperator.getChild().accept(this);
	treeSerializer.endNode();
    }
    
    public void visit(SaxonSourcePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	properties.put("source", physicalOperator.getSource());
	// The source is recorded under the same key that the source operators use, and the function
	// index is added after it.
	logFunctionIndex(properties, physicalOperator.getFunctionIndex());
	treeSerializer.beginNode("SaxonSourcePhysOpImpl", properties);
	treeSerializer.endNode();
    }

    public void visit(SelectPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] childIndices = physicalOperator.getChildIndices();
	logIndices(properties, "childIndices", childIndices);
	// Child indices and the filter index are recorded before the single child is visited.
	logFunctionIndex(properties, physicalOperator.getFilterIndex());
	treeSerializer.beginNode("SelectPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }

    public void visit(SequencePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("SequencePhysOpImpl", properties);
	// Children are written in array order; an empty array gives a node with no children.
	PhysicalOperator[] children = physicalOperator.getChildren();
	for (int i=0; i<children.length; i++) {
	    children[i].accept(this);
	}
	treeSerializer.endNode();
    }

    public void visit(SomeQuantifiedExpressionPhysOpImpl physicalOperator) throws XQueryException {
	logQuantifiedExpressionPhysOp("SomeQuantifiedExpressionPhysOpImpl", physicalOperator);
    }
    
    public void visit(SortPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The key contains a space, which is kept as written in the output.
	properties.put("orderby clause", physicalOperator.getOrderByClauseString());
	treeSerializer.beginNode("SortPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(SourcePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	properties.put("source", physicalOperator.getSource());
	logExternalVars(properties,physicalOperator.getExternalVars());
	// The query text comes from getQueryForLogging, the same call the batch source uses, so both
	// sources look the same.
	properties.put("expression", physicalOperator.getQueryForLogging());
	treeSerializer.beginNode("SourcePhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(StreamingSourcePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The node is opened first, and then the map is cleared and reused for the operator's own log
	// call, which receives this visitor; anything it writes lands between this node's begin and
	// end.
	treeSerializer.beginNode("StreamingSourcePhysOpImpl", properties);
	properties.clear();
	physicalOperator.log(this, properties);
	treeSerializer.endNode();
    }
    
    public void visit(TagPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	logFunctionIndex(properties, physicalOperator.getExpressionIndex());
	// As in the join-let tag case, the expression index is written as both functionIx and
	// tagExpression.
	properties.put("tagExpression", Integer.toString(physicalOperator.getExpressionIndex()));
	treeSerializer.beginNode("TagPhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(ReturnPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode("ReturnPhysOpImpl", properties);
	logOneChild(physicalOperator);
	treeSerializer.endNode();
    }
    
    public void visit(TransformPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	int[] copyIndices = physicalOperator.getCopyIndices();
	logIndices(properties, "copyIndices", copyIndices);
	treeSerializer.beginNode("TransformPhysOpImpl", properties);
	// The three sub-plans are written in copy, modify, return order as siblings under this node.
	physicalOperator.getCopyOperator().accept(this);
	physicalOperator.getModifyOperator().accept(this);
	physicalOperator.getReturnOperator().accept(this);
	treeSerializer.endNode();
    }

    public void visit(UngroupPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The single property here is the index of the source variable.
	properties.put("sourceVariable", Integer.toString(physicalOperator.getSourceVariableIndex()));
	treeSerializer.beginNode("UngroupPhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(UpdatePhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	// The target and content indices are stored as separate keys.
	properties.put("targetIndex", Integer.toString(physicalOperator.getTargetIndex()));
	properties.put("contentIndex", Integer.toString(physicalOperator.getContentIndex()));
	treeSerializer.beginNode("UpdatePhysOpImpl", properties);
	treeSerializer.endNode();
    }
    
    public void visit(WindowPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	properties.put("bindingSequenceIndex", Integer.toString(physicalOperator.getBindingSequenceIndex()));
	properties.put("windowVariableIndex", Integer.toString(physicalOperator.getWindowVariableIndex()));
	// Index properties equal to -1 are left out, so for example a window with no start-item
	// variable carries no startItemIndex key.
	if (physicalOperator.getStartItemIndex() != -1)
	    properties.put("startItemIndex", Integer.toString(physicalOperator.getStartItemIndex()));	
	if (physicalOperator.getStartItemPositionIndex() != -1)
	    properties.put("startItemPositionIndex", Integer.toString(physicalOperator.getStartItemPositionIndex()));
	if (physicalOperator.getStartNextItemIndex() != -1)
	    properties.put("startNextItemIndex", Integer.toString(physicalOperator.getStartNextItemIndex()));
	if (physicalOperator.getStartPreviousItemIndex() != -1)
	    properties.put("startPreviousItemIndex", Integer.toString(physicalOperator.getStartPreviousItemIndex()));
	if (physicalOperator.getEndItemIndex() != -1)
	    properties.put("endItemIndex", Integer.toString(physicalOperator.getEndItemIndex()));	
	if (physicalOperator.getEndItemPositionIndex() != -1)
	    properties.put("endItemPositionIndex", Integer.toString(physicalOperator.getEndItemPositionIndex()));
	if (physicalOperator.getEndNextItemIndex() != -1)
	    properties.put("endNextItemIndex", Integer.toString(physicalOperator.getEndNextItemIndex()));
	if (physicalOperator.getEndPreviousItemIndex() != -1)
	    properties.put("endPreviousItemIndex", Integer.toString(physicalOperator.getEndPreviousItemIndex()));
	treeSerializer.beginNode("WindowPhysOpImpl", properties);

	// A start child is always written: either the condition's subtree or a leaf with no properties
	// showing the fixed result as fn:true() or fn:false().
	if (physicalOperator.hasStartCondition()) {
	    physicalOperator.getStartCondition().accept(this);
	}
	else {
	    // The map has already been passed to beginNode and is cleared so that the leaf gets no
	    // properties.
	    properties.clear();
	    String comment = (physicalOperator.getFixedStartConditionResult().booleanValue() ? "fn:true()" : "fn:false()");
	    treeSerializer.beginNode(comment, properties);
	    treeSerializer.endNode();
	}

	// The end side is optional: with neither an end condition nor a fixed end result, no end child
	// is written, so a window node has one or two children.
	if (physicalOperator.hasEndCondition()) {
	    physicalOperator.getEndCondition().accept(this);
	}
	else {
	    if (physicalOperator.hasFixedEndConditionResult()) {
		properties.clear();
		String comment = (physicalOperator.getFixedEndConditionResult().booleanValue() ? "fn:true()" : "fn:false()");
		treeSerializer.beginNode(comment, properties);
		treeSerializer.endNode();
	    }
	}

	treeSerializer.endNode();
    }

    /**
     * Used by operators that implement OneChildPhysOp; other single-child cases call getChild
     * directly.
     */
    private void logOneChild (OneChildPhysOp physicalOperator) throws XQueryException {
	physicalOperator.getChild().accept(this);
    }

    /**
     * The left child is always visited before the right, so the left subtree prints first.
     */
    private void logTwoChildren (TwoChildrenPhysOp physicalOperator) throws XQueryException {
	physicalOperator.getLeftChild().accept(this);
	physicalOperator.getRightChild().accept(this);
    }

    /**
     * Every node built here carries nrVariables, the operator's variable count.
     */
    private void logPhysOpProperties (Map properties, PhysicalOperator physicalOperator) throws XQueryException {
	properties.put("nrVariables", Integer.toString(physicalOperator.getVariablesSize()));
    }
    
    /**
     * All operators share the single functionIx key, so one node can hold at most one function
     * index.
     */
    private void logFunctionIndex (Map properties, int functionIndex) {
	properties.put("functionIx", Integer.toString(functionIndex));
    }

    /**
     * For example {2, 7} first builds "[2, 7, " and the trailing ", " is cut to give "[2, 7]"; an
     * empty array skips the cut and gives "[]"; the array must not be null.
     */
    private void logIndices (Map properties, String key, int[] indices) {
	StringBuffer value = new StringBuffer();
	value.append("[");
	int size;
	for (size = 0; size < indices.length; size++) {
	    value.append(indices[size]);
	    value.append(", ");
	}
	if (size > 0) {
	    value.setLength(value.length() - 2);
	}
	value.append("]");
	properties.put(key, value.toString());
    }

    /**
     * Each variable is bracketed, for example {a, b} gives "[[a], [b]]" under the key
     * ExternalVars, and an empty array gives "[]".
     */
    private void logExternalVars (Map properties, String[] externalVars) {
	StringBuffer value = new StringBuffer();
	value.append("[");
	int size;
	for (size = 0; size < externalVars.length; size++) {
	    value.append("[");
	    value.append(externalVars[size]);
	    value.append("], ");
	}
	if (size > 0) {
	    value.setLength(value.length() - 2);
	}
	value.append("]");
	properties.put("ExternalVars", value.toString());
    }

    /**
     * Shared by the every and some quantifier cases; only the node label differs, and the single
     * child nests under it.
     */
    private void logQuantifiedExpressionPhysOp (String name, QuantifiedExpressionPhysOpImpl physicalOperator) throws XQueryException {
	Map<String,String> properties = new TreeMap();
	logPhysOpProperties(properties, physicalOperator);
	treeSerializer.beginNode(name, properties);
	physicalOperator.getChild().accept(this);
	treeSerializer.endNode();
    }
}
