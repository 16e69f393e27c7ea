package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.mediator.plan.SortPhysOpImpl;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.StringLiteral;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.SortKeyDefinition;
import com.ellefen.xquery.saxon.sort.TupleSorter;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * Sorts the tuples of a child operator by an order by clause through TupleSorter. The constructor
 * is followed by one initialize, then execute per run and next until it returns null.
 */
public class XTupleSorter {

    private ExecutionPlanImpl  plan;
    private OrderByClause     orderByClause;
    private Map               variableToIndexMap;
    private String            defaultCollation;
    private PhysicalOperator  childPhysOp;
    
    private SortKeyDefinition[] sortKeyDefinitions;
    private XTupleExpression    base;
    private TupleSorter         tupleSorter;
    private int[]               positionToSortKeys;
    private boolean[]           sortKeyIsGlobal;
    private boolean             doMaterialize;
    
    // This is a placeholder key. The real key values are supplied along with
    // each XTuple by the XTupleSequenceIterator. Use an EmptySequence
    private static Expression DummySortKey = new ValueExpression(EmptySequence.getInstance());
    
    /*
     * Dummy constructor. We will delay sortKeyDefinition construction
     * until initialize is called.
     */
    public XTupleSorter(ExecutionPlanImpl  plan,
						String             defaultCollation,
						OrderByClause      orderByClause,
						Map                variableToIndexMap,
						PhysicalOperator   child,
						boolean            doMaterialize)
        throws XQueryException
    {
        // Keep a reference to the child
        this.childPhysOp        = child;
        this.doMaterialize      = doMaterialize;

        this.plan               = plan;
        this.defaultCollation   = defaultCollation;
        this.orderByClause      = orderByClause;
        this.variableToIndexMap = variableToIndexMap;
    }
    
    public void initialize(ExecutionContext executionContext)
        throws XQueryException
    {
        // initialize may run only once; it clears the fields defineSortKeys needs.
        assert(sortKeyDefinitions == null);

        ExpressionEvaluator evaluator = executionContext.getExpressionEvaluator();
    
        // Define the sort keys
        defineSortKeys(plan,
					   orderByClause,
					   variableToIndexMap,
					   evaluator);
        
        // Set up the expression that will trigger our Sort operation.
        // This is a dummy expression that wraps around the input to "order by" and
        // exists so TupleSorter wouldn't be able to see that the input to the sort
        // is really not an Expression but a PhysicalOperator. The sort expressions
        // are set to DummySortKey; the actual key values are extracted from
        // each XTuple by the wrapping expression.
        // The Expression will, for each sorted tuple, deposit the current tuple
        // and the dynamic sort keys into the result. 
        base = new XTupleExpression(sortKeyIsGlobal,
									positionToSortKeys,
									childPhysOp,
									doMaterialize);
    
        // Set up the sort operation, initialize with a blank expression operand
        // and the defined sort keys. 
        tupleSorter = new TupleSorter(base, sortKeyDefinitions);
    
        // Type check the sort expression
        ExpressionVisitor visitor = new ExpressionVisitor();
        visitor.setStaticContext(evaluator.makeSaxonStaticContext());
        // Checked with a null required type, so no result type is imposed.
        tupleSorter.typeCheck(visitor, (ItemType)null);

        // Clean up some references we no longer need
        plan                = null;
        // The plan, clause, map and collation are needed only by defineSortKeys, which has already
        // run; a second initialize would fail on them.
        orderByClause       = null;
        variableToIndexMap  = null;
        defaultCollation    = null;
    }

	public void execute(ExecutionPlanContext executionPlanContext,
                        SortPhysOpImpl.SortContext sortContext)
		throws XQueryException
	{
		ExpressionEvaluator evaluator
			= executionPlanContext.getExecutionContext().getExpressionEvaluator();
		
		// The child is executed first so that its context exists before it is handed to base.
		assert(sortKeyDefinitions != null);

		// Execute the child operator.
		sortContext.child = childPhysOp.execute(executionPlanContext, sortContext.child);

		// Pass the current ExecutionPlanContext on to the base Expression that
		// wraps the child operator
		base.setPlanContext(executionPlanContext);
        // base is shared by every run, so each execute overwrites the contexts it hands to later
        // iterators.
        base.setPhysOpContext(sortContext.child);

		// Now, trigger the SequenceIterator using the current dynamic context.
		// The XTupleExpression has the child operator as base, and will produce
		// an ObjectValue for each XTuple in which the XTuple and the sorted
		// on values are deposited.
		sortContext.sit = tupleSorter.iterate(evaluator.getController().newXPathContext());
	}
    
    public XTuple next(SequenceIterator base) throws XQueryException {
		XTuple result = null;
		// Each item must be an ObjectValue wrapping an XTuple. A null item ends the sorted stream
		// and yields null.
		ObjectValue value = (ObjectValue)base.next();
		if (value != null) {
			// This is our XTuple
			result = (XTuple)value.getObject();
		}
		return result;
    }

	public SequenceIterator reset(SequenceIterator sit) throws XQueryException {
		return sit.getAnother();
	}
	
	private void defineSortKeys(ExecutionPlanImpl  plan,
								OrderByClause      orderByClause,
								Map                variableToIndexMap,
								ExpressionEvaluator evaluator)
		throws XQueryException
	{
		int i;
		int length;
		ExpressionList        orderSpecList = orderByClause.getOrderSpecList();
		ExpressionIterator       orderSpecs = orderSpecList.iterator();
		length = orderSpecList.size();
		sortKeyIsGlobal                     = new boolean[length];
		positionToSortKeys                  = new int[length];
		sortKeyDefinitions                  = new SortKeyDefinition[length];
		for (i = 0; i < length; i++) {
			OrderSpec orderSpec = (OrderSpec)orderSpecs.next();
			// Every order spec must be a plain variable reference; any other expression fails this
			// cast.
			VarName varName = (VarName)orderSpec.getExpression();
			// For example, "$price" becomes "price".
			String  varNameStr = varName.toString().substring(1); // Remove leading '$'
			int index;
			boolean global = false;
			// Names in the tuple map take precedence; any other name is looked up in the plan and
			// read as a global variable.
			Integer pos = (Integer)variableToIndexMap.get(varNameStr);
			if (pos != null) {
				index = pos.intValue();
				global = false;
			}
			else {
				index = plan.getIndexForVariable(varNameStr);
				global = true;
			}
			assert(index >= 0);
			sortKeyIsGlobal[i] = global;
			positionToSortKeys[i] = index;
			SortKeyDefinition skd = new SortKeyDefinition();
			skd.setSortKey(DummySortKey);
			String descending = "descending";
			String ascending  = "ascending";
			// 1401 marks a descending order
			boolean asc = (orderSpec.getOrder() != OrderSpec.DESCENDING);
			skd.setOrder(new StringLiteral((asc ? ascending : descending)));
			// 1500 marks "empty greatest"
			boolean empty = (orderSpec.getEmptyOrder() != OrderSpec.GREATEST);
			skd.setEmptyLeast(empty);
			Literal collationSpec = orderSpec.getCollation();
			String  collation;
			if (collationSpec == null) {
				// Still set at this point, because initialize clears defaultCollation only after
				// this runs.
				collation = defaultCollation;
			}
			else {
				collation = collationSpec.getCharacters();
			}
			skd.setCollation(evaluator.getNewXPathContext().getCollation(collation));
			// Set last, so the comparator is made from the finished order, empty ordering and
			// collation.
			skd.setFinalComparator(skd.makeComparator(evaluator.getNewXPathContext()));
			sortKeyDefinitions[i] = skd;
		}
	}

}
