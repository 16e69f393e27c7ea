package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.mediator.projection.NamespacePolicy;
import com.ellefen.xquery.mediator.projection.Step;
import com.ellefen.xquery.mediator.projection.StepListener;
import com.ellefen.xquery.mediator.projection.StepListenerContext;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.ValueExpression;
import com.ellefen.xquery.saxon.expr.AppendIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamConstants;

/**
 * 
 * Streaming version of the 'select' operator. Each item of the child
 * sequence is tested by a set of select operators.
 * 
 * Each select operator implements a more or less atomic test of a 
 * single item. The result of that test is bound to one of the
 * parameters of the boolean select function (or used directly when
 * there is a single variable). Items for which the test is true are
 * returned.
 * 
 */
class SelectSPhysOpImpl extends SPhysicalOperatorImpl
{
    // the input operator
    private final SPhysicalOperator child;
    
    private final STypeChecker.STypeChecking childAsSTypeChecking;
    
    // the boolean function that implements the select condition
    private final int functionIx;

    // set of external variable references
    // col 0 - index into the params, col 1 - index of the variable
    private final int[][] externalVariableMapping;
    
    // set of select operations that determine the values bound 
    // at the time of the function evaluation
    private final SelectOperator[] selectOperators; 

    // the entries of selectOperatorsParamIx specify the index of the param
    // of the function associated with a given select operator
    private final int[] selectOperatorsParamIx;
    
    // projection tree
    private final Tree tree;
    
    // document projection required if any select operator requires a projecting reader
    private final boolean requireDocumentProjection;

    // whether we need to finish quantifier tests after a rejected item
    private final boolean postQuantifierVerification;
    
    // whether it is a single select operator
    private final boolean isSingleVariable;
    
    // there are select operators that need the reference to the result item
    // see SelectOperator.requireResultItem 
    private final boolean requireResultItem;

    public SelectSPhysOpImpl(
        int id,
        String logged,
        String queryForLogging,
            SPhysicalOperator child, 
            int functionIx,
            int[][] externalVariableMapping, 
            SelectOperator[] selectOperators, 
            int[] selectOperatorsParamIx, 
            Tree tree,
            boolean isSingleVariable)
    {
        super(id, logged, queryForLogging);
        assert(child != null);
        this.child = child;
        // Kept so that a fixed FALSE outcome can be reported to a type-checking child. It is null
        // when the child is of another kind.
        this.childAsSTypeChecking = child instanceof STypeChecker.STypeChecking ? (STypeChecker.STypeChecking)child : null;
        // In single-variable mode the operator's boolean value is used directly and no function is
        // evaluated. So functionIx must be -1 there and a valid index otherwise.
        assert(isSingleVariable ? functionIx == -1 : functionIx >= 0); 
        this.functionIx = functionIx; 
        assert(externalVariableMapping != null);
        this.externalVariableMapping = externalVariableMapping;
        assert(selectOperators != null);
        this.selectOperators = selectOperators;
        assert (selectOperatorsParamIx != null);
        this.selectOperatorsParamIx = selectOperatorsParamIx;
        // The arrays are parallel: select operator i fills function parameter
        // selectOperatorsParamIx[i].
        assert (selectOperators.length == selectOperatorsParamIx.length);
        this.tree = tree;
        this.isSingleVariable = isSingleVariable;
        assert (!isSingleVariable || selectOperators.length == 1);
        
        // check select operators to see what support we need to provide 
        boolean requireDocumentProjection = false;
        boolean postQuantifierVerification = false;
        boolean haveResultIn = false;
        // The context index equals the array position. SelectContext.selectOperatorValue and the
        // parameter loop in nextItem rely on this matching.
        for (int i = 0; i < selectOperators.length; i++)
        {
            selectOperators[i].setContextIndex(i);
            
            if (selectOperators[i].requireProjectingReader())
                requireDocumentProjection = true;
            
            if (selectOperators[i].requirePostQuantifierVerification())
                postQuantifierVerification = true;
            
            if (selectOperators[i].requireResultItem())
                haveResultIn = true;
        }
        this.requireDocumentProjection = requireDocumentProjection;
        this.postQuantifierVerification = postQuantifierVerification;
        this.requireResultItem = haveResultIn;
    }

    public void execute(SExecutionContext context) throws XQueryException
    {
        // The per-operator context is kept across executions and reset, so the projecting reader
        // can be reused when the execution context is the same.
        SelectContext selectContext = 
            (SelectContext)(context.operatorContext[contextIndex]);
        if (selectContext == null)
        {
            context.operatorContext[contextIndex] =
                selectContext = new SelectContext(context);
        }
        else
            selectContext.reset(context);

        child.execute(context);
    }

    public boolean applyXmlProjection()
    {
        return false;
    }
    
    public void streamableSourceChanged(SExecutionContext context)  
        throws XQueryException
    {
    }
    
    public SValueRepresentation next(SExecutionContext context)
        throws XQueryException
    {
        SelectContext selectContext = 
            (SelectContext)(context.operatorContext[contextIndex]);
        if (selectContext.atEnd)
            return null;
        
        // A fixed outcome stops per-item testing. TRUE passes child values through unchanged, and
        // FALSE ends the operator.
        if (selectContext.fixedSelectResult != null)
        {
            if (selectContext.fixedSelectResult == Boolean.TRUE)
            {
                SValueRepresentation value = child.next(context);
                if (value == null)
                    selectContext.atEnd = true;
                return value;
            }
            else
            {
                assert(selectContext.fixedSelectResult == Boolean.FALSE);
                selectContext.atEnd = true;
                return null;
            }
        }
        
        // One sequence object is reused across child values. Child values with no passing item are
        // skipped rather than returned.
        SelectSSequence ssequence = new SelectSSequence(selectContext);
        SValueRepresentation value = child.next(context);
        if (value != null)
        {
            do
            {
                if (ssequence.init(value))
                    return ssequence;

                value = child.next(context);
            }
            while (value != null);
        }
        assert (value == null);
        
        selectContext.atEnd = true;
        return null;
    }
        
    public String getOperatorName()
    {
        return "SelectSPhysOpImpl";
    }
    
    public void log(LoggerContext loggerContext) throws XQueryException
    {
        addCommonLoggingAttributes(loggerContext);
        loggerContext.attributes.put("functionIx", Integer.toString(functionIx));        
        if (isSingleVariable)
            loggerContext.attributes.put("isSingleVariable", Boolean.toString(isSingleVariable));        

        loggerContext.beginOperator(getOperatorName());

        loggerContext.treeSerializer.beginNode("Select operators", loggerContext.attributes);        
        for (int i = 0; i < selectOperators.length; i++)
        {
            SelectOperator selectOperator = selectOperators[i];
            selectOperator.log(loggerContext);
        }
        // The projection tree is optional and is logged only when present.
        if (tree != null)
        {
            loggerContext.treeSerializer.beginNode("Projection tree", loggerContext.attributes);
            tree.logToTreeSerializer(loggerContext.treeSerializer);
            loggerContext.treeSerializer.endNode();
        }
        loggerContext.treeSerializer.endNode();

        child.log(loggerContext);

        loggerContext.endOperator();
    }
    
    //
    // self types
    //
    
    public abstract static class SelectOperator
    {
        // for logging purposes - might be null
        protected final String queryForLogging;
        /**
         * This stays -1 until the owning operator assigns the array position. Every init asserts
         * it is non-negative.
         */
        protected int contextIndex = -1; // index into SelectContext.selectOperatorValue
        protected String targetVariableName;
        // type of the selected expression - might be null
        protected final XQType type;
        // location used for error reporting - might be null
        protected final MappedExpressionLocation loc;
             
        protected SelectOperator(
        		String queryForLogging, XQType type)
        {
        	this(queryForLogging, type, null);
        }
        
        protected SelectOperator(
        		String queryForLogging, XQType type, MappedExpressionLocation loc)
        {
            this.queryForLogging = queryForLogging;
            this.type = type;
            this.loc = loc;
        }
        
        public final XQType getType()
        {
        	return type;
        }
        
        // return true if this expression requires an item implementation
        // that is based on an XSR
        abstract boolean requireMaterializingReader(SItem originalItem);
        
        // return true if the XSR is supposed to be projection aware
        abstract boolean requireProjectingReader();
        
        // return true if need to run pending quantifier tests
        abstract boolean requirePostQuantifierVerification();
        
        // initialize the select operator for the new sequence input item
        // sets the context.selectOperatorValue[] entry
        abstract void init(SelectContext context) throws XQueryException;
        
        // the select operator requires the item in which the first event 
        // is going to be placed in selectOperatorValue[this]
        abstract boolean requireResultItem();

        /**
         * This is only called when requireResultItem() is true, after all operators are
         * initialised and resultItem has been captured.
         */
        abstract void setResultItem(SelectContext context); 
        
        public final void setContextIndex(int i)
        {
            assert(i >= 0);
            contextIndex = i;
        }
        
        public final void setTargetVariableName(String targetVariableName)
        {
            this.targetVariableName = targetVariableName;
        }
        
        protected void addCommonLoggingAttributes(LoggerContext loggerContext)
        {
        	assert (loggerContext != null);
        	
            loggerContext.attributes.put(
                "contextIndex", 
                Integer.toString(contextIndex));
            if (type != null)
                loggerContext.attributes.put("type", type.toString());
            if (queryForLogging != null)
                loggerContext.attributes.put("expression", queryForLogging);
            if (targetVariableName != null)
                loggerContext.attributes.put("targetVarName", targetVariableName);
        }
        
        public abstract String getOperatorName();
        
        public abstract void log(LoggerContext loggerContext)
        	throws XQueryException;
    }
    
    
    // Base class for the select operators based on xml projection.
    public static class PathSelectOperator extends SelectOperator implements StepListener
    {
        protected final int quantifier;
        
        public PathSelectOperator(
                String queryForLogging,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
            assert (loc != null);
            // type must be non-null here because the quantifier is read from it.
            quantifier = type.quantifier();
        }

        /**
         * No value is set and unmatchCount is not decremented here. The operator stays unmatched
         * until the reader reports a match.
         */
        void init(SelectContext context)
        {
            assert (contextIndex >= 0);
        }
        
        // this is the callback for managed step
        public void match(StepListenerContext context) throws XQueryException
        {
            SelectContext selectContext = (SelectContext)context;
            // The first match stores the current materialized event. Any later match for the same
            // item breaks an at-most-one quantifier.
            if (selectContext.selectOperatorValue[contextIndex] == null)
            {
                assert (selectContext.pxsr.isMaterializing());
                selectContext.selectOperatorValue[contextIndex] = 
                    selectContext.pxsr.getCurrentMaterializedEventAsItem();
                
                // indicate that this has been selected for this context
                --selectContext.unmatchCount;
                
                if (0 == selectContext.unmatchCount)
                {
                    assert (selectContext.lastMatchDepth == -1);
                   
                    // all select operators matched: remember the depth
                    // at which the match concluded
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            }
            else
            {
                // the selectOperatorValue for this step/select operator has 
                // already a value: a second match violates the quantifier
                // (quantifiers 0 and 1 allow at most one item)
                assert (quantifier == 0
                    || quantifier == 1);
                throw MediatorMessage.createMoreThanOneQuantifierException(
                    type.toDisplayType().toString(),
                    loc);
            }
        }
        
        final boolean requireMaterializingReader(SItem item)
        {
            return true;
        }
        
        final boolean requireProjectingReader()
        {
            return true;
        }

        /**
         * At-most-one quantifiers need the rest of a rejected item to be read, so that a second
         * match is still detected.
         */
        boolean requirePostQuantifierVerification()
        {
            return quantifier == 0
                || quantifier == 1;
        }
        
        boolean requireResultItem()
        {
            return false;
        }

        /**
         * This is never reached because requireResultItem() returns false.
         */
        void setResultItem(SelectContext context)
        {
            assert false;
        }
        
        public String getOperatorName()
        {
            return "PathSelectOperator";
        }
        
        public void log(LoggerContext loggerContext) throws XQueryException
        {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            loggerContext.endOperator();
        }
        
        public String toString()
        {
            return targetVariableName != null ? targetVariableName : super.toString();
        }
    }

    public static class AttributePathSelectOperator extends PathSelectOperator implements SourceListener
    {
        private final com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher attributeStepMatcher;
        
        public AttributePathSelectOperator(
                String queryForLogging,
                PlanPrepareContext planPrepareContext,
                Step step,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
            attributeStepMatcher = new com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher(
                    planPrepareContext, step, type, loc);
        }

        void init(SelectContext context)
        {
            super.init(context);
            assert (context.currentDepth >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);            
        }
        
        public void match(StepListenerContext context) throws XQueryException
        {
            SelectContext selectContext = (SelectContext)context;
            // Attributes are only available on start elements, so all other events are ignored.
            if (selectContext.currentEvent == XMLStreamConstants.START_ELEMENT)
            {
                ValueRepresentation newMatches = null;
                // While materializing, attributes are matched on the reader with the materializing
                // context's name pool. Otherwise the current event is taken as a node.
                if (selectContext.requireMaterialization)
                {
                    // if the reader is being materialized we match attributes from the 
                    // pxsr that represents the materialized element
                    newMatches = attributeStepMatcher.match(
                        selectContext.pxsr,
                        selectContext.scontext.shared.materializingContext.namePool);
                }
                else
                {
                    NodeInfo element = (NodeInfo)selectContext.pxsr.getCurrentMaterializedEventAsItem();
                    newMatches = attributeStepMatcher.match(element);
                }
                
                // Matches from several elements are appended in order. The merged count is then
                // checked against the quantifier.
                ValueRepresentation priorValue = selectContext.selectOperatorValue[contextIndex];
                if (priorValue == null)
                {
                    selectContext.selectOperatorValue[contextIndex] = newMatches;
                }
                else
                {
                    // merge the prior matches with the new ones
                    Value prior = Value.asValue(priorValue);
                    Value addition = Value.asValue(newMatches);
                    SequenceExtent mergeExtent = new SequenceExtent(new AppendIterator(prior.iterate(),
                        new ValueExpression(addition),
                        null));

                    // Example: with quantifier 1, one prior match plus one new match gives a count
                    // of 2, which raises the more-than-one error.
                    int count = mergeExtent.getLength();
                    if (count == 0)
                    {
                        // quantifiers 0 and 2 require at least one item
                        if (quantifier == 0
                            || quantifier == 2)
                        {
                            throw MediatorMessage.createZeroQuantifierException(
                                type.toDisplayType().toString(),
                                loc);
                        }
                    }
                    else
                    {
                        // quantifiers 0 and 1 allow at most one item
                        if (count > 1 
                            && (quantifier == 0 
                                || quantifier == 1))
                        {
                            throw MediatorMessage.createMoreThanOneQuantifierException(
                                type.toDisplayType().toString(),
                                loc);
                          }
                    }
                    
                    // assign merged value
                    selectContext.selectOperatorValue[contextIndex] = mergeExtent;
                }
                
                // this is the end of the select... see PathSelectOperator.match
                selectContext.lastMatchDepth = selectContext.currentDepth - 1;
            }
        }
        
        /**
         * Quantifiers are already enforced inside match(), so no extra pass over rejected items is
         * needed.
         */
        boolean requirePostQuantifierVerification()
        {
            return false;
        }

        public void log(LoggerContext loggerContext) throws XQueryException
        {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            attributeStepMatcher.log(loggerContext.treeSerializer, loggerContext.attributes);
            loggerContext.endOperator();
        }

        public String getOperatorName()
        {
            return "AttributePathSelectOperator";
        }
        
        public boolean applyXmlProjection()
        {
            return false;
        }
        
        public void streamableSourceChanged(SExecutionContext context)  
            throws XQueryException
        {
            // Matcher state is bound to one source and is cleared when the streamable source
            // changes.
            attributeStepMatcher.resetForNextSource();
        }
    }
    
    
    /**
     * The Attribute select matches the attributes on the current item.
     * The item is either a streaming reader or a materialized node. 
     */
    public static class AttributeSelectOperator extends AbstractRefSelectOperator implements SourceListener
    {
        private final com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher attributeStepMatcher;
        
        public AttributeSelectOperator(
                String queryForLogging,
                PlanPrepareContext planPrepareContext,
                Step step,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
            
            attributeStepMatcher = new com.ellefen.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher(
                    planPrepareContext, step, type, loc);
        }

        /**
         * The attributes belong to the current item, so the value is known at init and the
         * operator counts as matched at once.
         */
        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
                
            // indicate that this has been selected for this context
            --context.unmatchCount;

            ValueRepresentation matches = null; 
            if (context.sitem.xsr != null)
            {
                // streaming item: match the attributes on the reader
                context.scontext.shared.materializingContext.ensureMaterializer();
                matches = attributeStepMatcher.match(context.sitem.xsr,
                    context.scontext.shared.materializingContext.namePool);
            }
            else
            {
                
                assert (context.sitem.item instanceof NodeInfo);
                NodeInfo element = (NodeInfo)context.sitem.item;
                matches= attributeStepMatcher.match(element);
            }

            assert (matches != null); // attribute step will return EmptyValue
            context.selectOperatorValue[contextIndex] = matches;
        }
        
        /**
         * Attributes are read from the reader's current event, so no materializing reader is
         * needed even for streamed items.
         */
        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }

        public void log(LoggerContext loggerContext) throws XQueryException
        {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            attributeStepMatcher.log(loggerContext.treeSerializer, loggerContext.attributes);
            loggerContext.endOperator();
        }

        public String getOperatorName()
        {
            return "AttributeSelectOperator";
        }
        
        public boolean applyXmlProjection()
        {
            return false;
        }
        
        public void streamableSourceChanged(SExecutionContext context)  
            throws XQueryException
        {
            attributeStepMatcher.resetForNextSource();
        }
    }

    // implements the condition $position <relation> <literal>, possibly
    // swapping the order, depending on valueOnRight
    public static final class ComparePositionalToConstantSelectOperator extends AbstractRefSelectOperator
    {
        protected int currentValueIndex = -1;
        protected final int operator; 
        protected final long rhs;
        
        public ComparePositionalToConstantSelectOperator(
            String queryForLogging,
            XQType type,
            int currentValueIndex,
            int operator,
            long rhs,
            boolean valueOnRight)
        {
            super(queryForLogging, type);
            assert (currentValueIndex != -1);
            this.currentValueIndex = currentValueIndex;
            // With the literal on the left, "literal op $position" is rewritten to "$position op'
            // literal" by mirroring the relation. So < and > swap, <= and >= swap, and = and !=
            // stay as they are. For example, 3 < $position becomes $position > 3 (202 becomes
            // 204).
            if (!valueOnRight)
            {
                switch (operator)
                {
                    case 200: // =
                    case 201: // !=
                    break;
                    case 202: // <
                    operator = 204;
                    break;
                    case 203: // <=
                    operator = 205;
                    break;
                    case 204: // >
                    operator = 202;
                    break;
                    case 205: // >=
                    operator = 203;
                    break;
                    default: assert(false);
                }
            }
            this.operator = operator;
            this.rhs = rhs;
        }
        
        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
                
            // lhs is the current position of the positional operator referenced by
            // currentValueIndex.
            long lhs = ((PositionalSPhysOpImpl.PositionalSItem)context.scontext.currentValue[currentValueIndex]).
                asLong();
            boolean match = false;
            // positions only grow: once the outcome for the remaining items
            // is known, it is fixed for the rest of the sequence
            switch (operator)
            {
                case 204 : // >
                match = lhs > rhs;
                // Positions only grow, so once $position > rhs holds, it holds for every later
                // item. With this as the only select operator, the outcome is then fixed to TRUE.
                // Example: rhs 3 first matches at position 4, and positions 5, 6 and so on pass
                // without further tests. With more operators the other tests still decide, so
                // nothing is fixed.
                if (match && context.selectOperatorValue.length == 1)
                {
                    // Once a fixed result is set, next() and nextItem() stop calling the select
                    // operators. So this init never runs again while a fixed result is present.
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.TRUE; 
                }
                break;
                case 205 : // >=
                match = lhs >= rhs;
                if (match && context.selectOperatorValue.length == 1)
                {
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.TRUE; 
                }
                break;
                case 202 : // <
                match = lhs < rhs;
                // Once $position < rhs fails, it fails for every later position. Example: rhs 3
                // fails at 3, so the rest of the sequence is dropped. A type-checking child is
                // told that no further items will be taken.
                if (!match && context.selectOperatorValue.length == 1)
                {
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.FALSE; 
                    
                    // the select operator knows which operator it 'owns'
                    if (context.owningOperator.childAsSTypeChecking != null)
                        context.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(
                            context.scontext);
                }
                break;
                case 203: // <=
                match = lhs <= rhs;
                if (!match && context.selectOperatorValue.length == 1)
                {
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.FALSE; 
                    if (context.owningOperator.childAsSTypeChecking != null)
                        context.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(
                            context.scontext);
                }
                break;
                case 200 : // =
                match = lhs == rhs;
                // the matching position is the last one that can match
                if (match && context.selectOperatorValue.length == 1)
                {
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.FALSE; 
                    if (context.owningOperator.childAsSTypeChecking != null)
                        context.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(
                            context.scontext);
                }
                break;
                case 201: // !=
                match = lhs != rhs;
                // all positions after the non-matching one match
                if (!match && context.selectOperatorValue.length == 1)
                {
                    assert (context.fixedSelectResult == null);
                    context.fixedSelectResult = Boolean.TRUE; 
                }
                break;
                default:
                // Only the six codes normalised by the constructor are valid here.
                throw context.scontext.plan.planExceptionFactory.createIntenalError();
            }
            
            context.selectOperatorValue[contextIndex] = match ? 
                BooleanValue.TRUE : BooleanValue.FALSE;
           
            // indicate that this has been selected for this context
            --context.unmatchCount;
        }    

        public String getOperatorName()
        {
            return "ComparePositionalToConstantSelectOperator";
        }
        
        public void log(LoggerContext loggerContext) throws XQueryException
        {
            loggerContext.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));
            super.log(loggerContext);
        }
    }

    // trivial case: return the positional item in context
    public static final class PositionalRefSelectOperator extends AbstractRefSelectOperator
    {
        protected int currentValueIndex = -1;
        
        public PositionalRefSelectOperator(
            String queryForLogging,
            XQType type,
            int currentValueIndex)
        {
            super(queryForLogging, type);
            assert (currentValueIndex != -1);
            this.currentValueIndex = currentValueIndex;
        }
        
        boolean requireMaterializingReader(SItem item)
        {
            // the positional value does not depend on the item
            return false;
        }
        
        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
                
            PositionalSPhysOpImpl.PositionalSItem item = ((PositionalSPhysOpImpl.PositionalSItem)context.
                scontext.currentValue[currentValueIndex]);
            context.selectOperatorValue[contextIndex] = item.asItem();

            // indicate that this has been selected for this context
            --context.unmatchCount;
        }    

        public String getOperatorName()
        {
            return "PositionalRefSelectOperator";
        }
        
        public void log(LoggerContext loggerContext) throws XQueryException
        {
            loggerContext.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));
            super.log(loggerContext);
        }
    }
    
    /**
     * The RefSelect merely retrieves the original item as a ref.
     */
    public static final class RefSelectOperator extends AbstractRefSelectOperator
    {
        public RefSelectOperator(
            String queryForLogging,
            XQType type)
        {
            super(queryForLogging, type);
        }

        /**
         * The value is set later by setResultItem, once the stream is set up and resultItem is
         * known.
         */
        void init(SelectContext context) throws XQueryException
        {
        }
        
        // the select operator requires the item in which the first event 
        // is going to be placed in selectOperatorValue[this]
        boolean requireResultItem()
        {
        	return true;
        }
        
        void setResultItem(SelectContext context)
        {
        	assert (requireResultItem());
        	
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            assert (context.resultItem != null);
            context.selectOperatorValue[contextIndex] = context.resultItem;
            assert (context.lastMatchDepth == -1
            	|| context.lastMatchDepth == 0);
            // Depth 0 records that the match concluded on the item itself. createReplayItem then
            // returns resultItem directly.
            context.lastMatchDepth = 0;
        }    

        public String getOperatorName()
        {
            return "RefSelectOperator";
        }
    }

    // almost trivial - only return if it is a reference
    public abstract static class AbstractRefSelectOperator extends SelectOperator
    {
        public AbstractRefSelectOperator(
                String queryForLogging,
                XQType type)
        {
            super(queryForLogging, type);
        }

        public AbstractRefSelectOperator(
                String queryForLogging,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
        }
        
        boolean requireResultItem()
        {
        	return false;
        }
        
        void setResultItem(SelectContext context)
        {
        	assert (false);
        }
        
        /**
         * A stream-backed item must be materialized so that it can be handed back as a reference
         * or replayed.
         */
        boolean requireMaterializingReader(SItem item)
        {
        	// this applies only to SItem based on the XSR stream
            return item.xsr != null;
        }
        
        final boolean requireProjectingReader()
        {
            return false;
        }
        
        final boolean requirePostQuantifierVerification()
        {
            return false;
        }

        public void log(LoggerContext loggerContext) throws XQueryException
        {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            loggerContext.endOperator();
        }
    }
    
    /**
     * The XQuery function version of node-name($arg)
     * Returns an empty sequence for nodes without a name. 
     */
    public static class FnNodeNameSelectOperator extends AbstractRefSelectOperator
    {
        public FnNodeNameSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            Value namecodeValue = null;
            // A node is used directly. A name code of -1 means the node has no name and gives the
            // empty sequence.
            if (context.sitem.item != null)
            {
                NodeInfo ndInfo = (NodeInfo)context.sitem.item;
                if (ndInfo.getNameCode() == -1)
                    namecodeValue = EmptySequence.getInstance();
                else
                    namecodeValue = new QNameValue(ndInfo.getNamePool(), ndInfo.getNameCode());
            }
            else
            {
                switch (context.sitem.xsr.getEventType())
                {
                    case XMLStreamConstants.START_ELEMENT:
                    case XMLStreamConstants.END_ELEMENT:
                        String prefix = context.sitem.xsr.getPrefix();
                        // A null prefix from the reader is normalised to "".
                        if (prefix == null)
                            prefix = "";
                        namecodeValue = new QNameValue(
                            prefix,
                            context.sitem.xsr.getNamespaceURI(),
                            context.sitem.xsr.getLocalName(),
                            null);
                        break;
                    default:
                    // A PI name has no prefix or namespace. An attribute event is read at
                    // attribute index 0. Other events have no name.
                    if (context.sitem.xsr.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION)
                        namecodeValue = new QNameValue(
                            "",
                            "",
                            context.sitem.xsr.getPITarget(),
                            null);
                    else if (context.sitem.xsr.getEventType() == XMLStreamConstants.ATTRIBUTE)
                    {
                        String attributePrefix = context.sitem.xsr.getAttributePrefix(0);
                        if (attributePrefix == null)
                            attributePrefix = "";
                        namecodeValue = new QNameValue(
                            attributePrefix,
                            context.sitem.xsr.getAttributeNamespace(0),
                            context.sitem.xsr.getAttributeLocalName(0),
                            null);
                    }
                    else
                        namecodeValue = EmptySequence.getInstance();
                }
            }
            
            context.selectOperatorValue[contextIndex] = (ValueRepresentation)namecodeValue;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnNodeNameSelectOperator";
        }
    }
    
    /**
     * The XQuery function version of namespace-uri($arg)
     * Returns the empty URI for nodes without a namespace. 
     */
    public static class FnNamespaceUriSelectOperator extends AbstractRefSelectOperator
    {
        public FnNamespaceUriSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            Value namespaceValue = null;
            if (context.sitem.item != null)
            {
                NodeInfo ndInfo = (NodeInfo)context.sitem.item;
                String uri = ndInfo.getURI();
                // A null URI gives the empty URI rather than the empty sequence.
                if (uri == null)
                    namespaceValue = AnyURIValue.EMPTY_URI;
                else
                    namespaceValue = new AnyURIValue(uri);
            }
            else
            {
            	String uri = null;
                switch (context.sitem.xsr.getEventType())
                {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.END_ELEMENT:
                	uri = context.sitem.xsr.getNamespaceURI();
                    if (uri == null)
                        namespaceValue = AnyURIValue.EMPTY_URI;
                    else
                    	namespaceValue = new AnyURIValue(uri);
                	break;
                case XMLStreamConstants.ATTRIBUTE:
                	uri = context.sitem.xsr.getAttributeNamespace(0);
                	if (uri == null)
                    	namespaceValue = AnyURIValue.EMPTY_URI;
                	else
                		namespaceValue = new AnyURIValue(uri);
                	break;
                // Events without a namespace, such as text or comments, give the empty URI.
                default:
                    namespaceValue = AnyURIValue.EMPTY_URI;
                }
            }
            
            context.selectOperatorValue[contextIndex] = (ValueRepresentation)namespaceValue;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnNamespaceUriSelectOperator";
        }
    }

    /**
     * The XQuery function version of local-name($arg)
     * Returns the empty string for nodes without a name. 
     */
    public static class FnLocalNameSelectOperator extends AbstractRefSelectOperator
    {
        public FnLocalNameSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            StringValue localNameValue = null;
            if (context.sitem.item != null)
            {
                NodeInfo ndInfo = (NodeInfo)context.sitem.item;
                localNameValue = new StringValue(ndInfo.getLocalPart());
            }
            else
            {
                switch (context.sitem.xsr.getEventType())
                {
                    case XMLStreamConstants.START_ELEMENT:
                    case XMLStreamConstants.END_ELEMENT:
                        localNameValue = new StringValue(
                            context.sitem.xsr.getLocalName());
                        break;
                    default:
                        if (context.sitem.xsr.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION)
                            localNameValue = new StringValue(
                                context.sitem.xsr.getPITarget());
                    else if (context.sitem.xsr.getEventType() == XMLStreamConstants.ATTRIBUTE)
                        localNameValue = new StringValue(
                            context.sitem.xsr.getAttributeLocalName(0));
                    else
                        localNameValue = StringValue.EMPTY_STRING;
                }
            }
            
            context.selectOperatorValue[contextIndex] = localNameValue;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnLocalNameSelectOperator";
        }
    }
    
    /**
     * The XQuery function version of name($arg)
     * Returns the empty string for nodes without a name. 
     */
    public static class FnNameSelectOperator extends AbstractRefSelectOperator
    {
        public FnNameSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            StringValue nameValue = null;
            if (context.sitem.item != null)
            {
                NodeInfo items = (NodeInfo)context.sitem.item;
                nameValue = new StringValue(items.getDisplayName());
            }
            else
            {
                String prefix = null;
                String localName = null;
                switch (context.sitem.xsr.getEventType())
                {
                    case XMLStreamConstants.START_ELEMENT:
                    case XMLStreamConstants.END_ELEMENT:
                        prefix = context.sitem.xsr.getPrefix();
                        localName = context.sitem.xsr.getLocalName();
                        // A null prefix gives the unprefixed local name.
                        String name = prefix == null ? 
                            localName : prefix + ":" + localName;
                        nameValue = new StringValue(name);
                        break;
                    default:
                        if (context.sitem.xsr.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION)
                            nameValue = new StringValue(
                                context.sitem.xsr.getPITarget());
                    else if (context.sitem.xsr.getEventType() == XMLStreamConstants.ATTRIBUTE)
                    {
                        prefix = context.sitem.xsr.getAttributePrefix(0);
                        localName = context.sitem.xsr.getAttributeLocalName(0);
                        name = prefix == null ? 
                            localName : prefix + ":" + localName;
                        nameValue = new StringValue(name);
                    }
                    else
                        nameValue = StringValue.EMPTY_STRING;
                }
            }
            
            context.selectOperatorValue[contextIndex] = nameValue;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnNameSelectOperator";
        }
    }

    /**
     * A path based fn:empty select: the value starts as true
     * (BooleanValue.TRUE) and is flipped to false (BooleanValue.FALSE)
     * on the first match of the path.
     */
    public static class FnEmptyPathSelectOperator extends PathSelectOperator
    {
        public FnEmptyPathSelectOperator(
                String queryForLogging,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
        }

        /**
         * Starts as TRUE without decrementing unmatchCount. The operator stays unmatched until the
         * path first matches.
         */
        void init(SelectContext context)
        {
            assert (contextIndex >= 0);

            // empty until a match is seen
            context.selectOperatorValue[contextIndex] = BooleanValue.TRUE;
        }

        // this callback is made by the reader once an item has been matched to 
        // the step 
        public void match(StepListenerContext context) 
            throws XQueryException
        {
            SelectContext selectContext = (SelectContext)context;
            
            // The test always starts as true - any match just flips it to false
            if (selectContext.selectOperatorValue[contextIndex] == BooleanValue.TRUE)
            {
                selectContext.selectOperatorValue[contextIndex] = BooleanValue.FALSE;

                // indicate that this has been selected for this context
                --selectContext.unmatchCount;
                
                if (0 == selectContext.unmatchCount)
                {
                    assert (selectContext.lastMatchDepth == -1);
                   
                    // all select operators matched: remember the depth
                    // at which the match concluded
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            }
        }

        boolean requirePostQuantifierVerification()
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnEmptyPathSelectOperator";
        }
    }

    /**
     * The XQuery function version of fn:empty($arg)
     * The item itself is present, so the result is always false. 
     */
    public static class FnEmptySelectOperator extends AbstractRefSelectOperator
    {
        public FnEmptySelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            context.selectOperatorValue[contextIndex] = BooleanValue.FALSE;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnEmptySelectOperator";
        }
    }

    /**
     * A path based fn:exists select: the value starts as false
     * (BooleanValue.FALSE) and is flipped to true (BooleanValue.TRUE)
     * on the first match of the path.
     */
    public static class FnExistsPathSelectOperator extends PathSelectOperator
    {
        public FnExistsPathSelectOperator(
                String queryForLogging,
                XQType type,
                MappedExpressionLocation loc)
        {
            super(queryForLogging, type, loc);
        }

        void init(SelectContext context)
        {
            assert (contextIndex >= 0);

            // not existing until a match is seen
            context.selectOperatorValue[contextIndex] = BooleanValue.FALSE;
        }

        public void match(StepListenerContext context) throws XQueryException
        {
            SelectContext selectContext = (SelectContext)context;
            ValueRepresentation currentValue = 
                selectContext.selectOperatorValue[contextIndex];
            
            // Only flip to true on the first match
            if (currentValue == null || currentValue == BooleanValue.FALSE)
            {
                selectContext.selectOperatorValue[contextIndex] = BooleanValue.TRUE;

                // indicate that this has been selected for this context
                --selectContext.unmatchCount;
                
                if (0 == selectContext.unmatchCount)
                {
                    assert (selectContext.lastMatchDepth == -1);
                   
                    // all select operators matched: remember the depth
                    // at which the match concluded
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            }
        }

        boolean requirePostQuantifierVerification()
        {
            return false;
        }
        
        public String getOperatorName()
        {
            return "FnExistsPathSelectOperator";
        }
    }
    
    /**
     * The XQuery function version of fn:exists($arg)
     * The item itself is present, so the result is always true. 
     */
    public static class FnExistsSelectOperator extends AbstractRefSelectOperator
    {
        public FnExistsSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            context.selectOperatorValue[contextIndex] = BooleanValue.TRUE;
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }

        public String getOperatorName()
        {
            return "FnExistsSelectOperator";
        }
    }    

    /**
     * The XQuery function version of document-uri($arg)
     * Returns an empty sequence if there is no document URI. 
     */
    public static class FnDocumentUriSelectOperator extends AbstractRefSelectOperator
    {
        public FnDocumentUriSelectOperator(String queryForLogging)
        {
            super(queryForLogging, null);
        }

        void init(SelectContext context) throws XQueryException
        {
            assert (contextIndex >= 0);
            assert (context.selectOperatorValue[contextIndex] == null);
            
            // indicate that this has been selected for this context
            --context.unmatchCount;
            
            SValueRepresentation result = FunctionsSPhysOpImpl.DocumentUri.
                documentUri(context.scontext, context.sitem);
            // documentUri yields either one materialized item or the empty sequence, never a
            // stream.
            SItem item = result.trySingleton();
            if (item != null)
            {
                assert (item.item != null && item.xsr == null);
                context.selectOperatorValue[contextIndex] = item.item;
            }
            else
            {
                assert (result == EmptySSequence.Instance);
                context.selectOperatorValue[contextIndex] = EmptySequence.getInstance();
            }
        }    

        boolean requireMaterializingReader(SItem item)
        {
            return false;
        }

        public String getOperatorName()
        {
            return "FnDocumentUriSelectOperator";
        }
    }


    // the sequence of selected items of one child value
    // needed to support partial consumption of streaming input
    private class SelectSSequence extends AbstractSSequence
    {
        // state plumbed in
        private SelectContext selectContext;
        
        // linked state
        MaterializingContext materializingContext;
        ExecutionContext executionContext;
        
        // state it owns
        private SSequence ssequence;
        private int q;
        private SItem first; // peekable
        
        private ValueRepresentation[] params;  //reuse this
        
        public SelectSSequence(SelectContext selectContext)
            throws XQueryException
        {
            assert (selectContext != null);
            this.selectContext = selectContext;
            materializingContext = selectContext.scontext.shared.materializingContext;
            executionContext = selectContext.scontext.shared.executionContext;

            // create the params
            params = new ValueRepresentation[externalVariableMapping.length +
                selectOperatorsParamIx.length];

            for (int i = 0; i < externalVariableMapping.length; i++)
            {
                // set the values from the external context
                int[] extEntry = externalVariableMapping[i];
                Sequence extValue = selectContext.scontext.shared.
                    executionPlanContext.getCurrentVariable(extEntry[1]);
                // An external variable with no current value leaves a null parameter. This is set
                // once per sequence and reused for every item.
                params[extEntry[0]] = extValue == null ? null : extValue.getValue(); 
            }
        }
    
        public boolean init(SValueRepresentation value)
            throws XQueryException
        {
            assert(value != null);
            ssequence = value.iterate();
            // The select may reject every item, so a required cardinality becomes optional.
            // Quantifier 0 becomes 1, and 2 becomes 3.
            q = value.getQuantifier();
            // the select may filter out all items, so a required
            // item becomes optional
            switch (q)
            {
                case 0 :
                    q = 1; break;
                case 2 :
                    q = 3; break;
            }
            first = null;
            // Clear first before calling nextItem(), because nextItem() hands back a non-null
            // first as if init() had already fetched it. Without this, the item left over from the
            // previous child value would be returned again.
            first = nextItem();

            // for header/body plans the first item has to be
            // carved out of the original document context
            if (selectContext.scontext.plan.isHeaderBody
                && first != null && first.xsr != null)
            {
                // get the materialized copy of the first item
                Item materializedItem = first.xsr.startMaterialization(
                    true, null);
                // For header/body plans a streamed first item is replaced by a materialized node.
                // That node then no longer depends on the shared document stream.
                first.xsr.endMaterialization(false);
                first = new SItem(materializedItem);
            }
            // False means no item of this child value passed. The caller then moves on to the next
            // child value instead of returning an empty sequence.
            return first != null;
        }
        
        // The first item is the one that was already fetched
        // by the init() call.
        public SItem nextItem() throws XQueryException
        {
            // A null ssequence marks an exhausted or abandoned sequence, so repeated calls keep
            // returning null.
            if (ssequence == null)
                return null;
        
            if (first != null)
            {
                // return the item fetched by init()
                SItem theFirst = first;
                first = null;
                return theFirst;
            }
            // A fixed result may have been set while an earlier item of this sequence was
            // evaluated. TRUE passes the remaining items through unfiltered. FALSE drops them.
            if (selectContext.fixedSelectResult != null)
            {
                if (selectContext.fixedSelectResult == Boolean.TRUE)
                {
                    // return the underlying sequence
                    SItem returnItem = ssequence.nextItem();
                    if (returnItem == null)
                        ssequence = null;
                    return returnItem;
                }
                else
                {
                    assert (selectContext.fixedSelectResult == Boolean.FALSE);
                    // the rest of the context is skipped
                    ssequence = null;
                    return null;
                }
            }
        
            for (;;)
            {
                // get underlying item
                SItem returnItem = ssequence.nextItem();
                if (returnItem == null)
                {
                    // the underlying sequence completed
                    ssequence = null;
                    return null;
                }

                // get the underlying XSR
                SXQueryStreamReader sxqsr = selectContext.init(returnItem);

                // event 0 marks the end of the stream
                int event = 0;
                // Operators still counted as unmatched are path based and are completed by reader
                // callbacks. Pull events until every operator has matched or the stream ends
                // (event 0). Only a projecting, materializing reader makes those callbacks.
                if (selectContext.unmatchCount != 0)
                {
                        // drain the stream until all select operators
                        // have matched or the stream ends
                        assert (selectContext.requireMaterialization 
                            && requireDocumentProjection);
                    
                        event = sxqsr.getEventType();
                        while (selectContext.unmatchCount != 0 && event != 0)
                            event = sxqsr.next();
                }

                if (selectContext.unmatchCount == 0)
                {
                    if (selectContext.requireMaterialization
                        || requireDocumentProjection)
                    {
                        if (requireDocumentProjection)
                        {
                            // Climb back to the depth recorded when the last operator matched.
                            // This keeps the reader positioned relative to the item before the
                            // scan for its end.
                            assert (selectContext.lastMatchDepth != -1);

                            // move up to the depth at which the match concluded
                            while (selectContext.currentDepth != selectContext.lastMatchDepth)
                            {
                                event = sxqsr.next();
                            }
                        }
                        else
                        {
                            // A depth of 0 means the match concluded on the item's own start
                            // event, as RefSelectOperator records. Materialization can end there
                            // because the item itself is the result.
                            if (selectContext.requireMaterialization
                                && selectContext.lastMatchDepth == 0)
                            {
                                assert (sxqsr instanceof MaterializingSXQueryStreamReader);
                                // the match was on the very item
                                sxqsr.endMaterialization(false);
                            }
                        }
                        
                        // continue until we reach the end of the enclosing element  
                        if (event != XMLStreamConstants.END_ELEMENT
                            && event != 0)
                        {
                            // Move on to the END_ELEMENT that closes the enclosing element. Event
                            // 0 (end of stream) also stops the scan, so a truncated stream cannot
                            // loop forever.
                            do
                            {
                                event = sxqsr.next();           
                            }   
                            while (event != XMLStreamConstants.END_ELEMENT
                                && event != 0);
                        }
                         
                        // End only a materialization this context started. A materialization that
                        // was already running belongs to someone else.
                        if (requireDocumentProjection
                            && returnItem.item == null
                            && selectContext.startedMaterialization)
                            sxqsr.endMaterialization(true);
                    }
                }
            
                // set params
                for (int i = 0; i < selectOperatorsParamIx.length; i++)
                {
                    // get the operator value representation (might be null)
                    ValueRepresentation selectOperatorValueRepresentation = 
                        selectContext.selectOperatorValue[i];
                    
                    // An operator that never matched contributes the empty sequence rather than
                    // null to the boolean function.
                    if (selectOperatorValueRepresentation == null)
                    {
                        // unmatched values default to the empty sequence
                        selectOperatorValueRepresentation = EmptySequence.getInstance();
                    }
                    else
                    {
                        // make sure the value is not shared
                        selectContext.selectOperatorValue[i] = StringValue.TRUE;
                    }
        
                    // plumb the value into the parameter array
                    params[selectOperatorsParamIx[i]] = selectOperatorValueRepresentation;
                }
            
                boolean test = false;
                // evaluate expression condition
                if (isSingleVariable)
                {
                    // In single-variable mode there are no external parameters, and the only
                    // operator must yield a BooleanValue.
                    assert (params.length == 1);
                    test = ((BooleanValue)params[0]).getBooleanValue();
                }
                else // execution context and evaluate
                    test = executionContext.getExpressionEvaluator().evaluateBooleanExpression(functionIx, params);

                if (test)
                {
                    // materialize the item if needed completely
                    SItem selectedItem = null; 

                    // An already materialized node, or an item that needed no materialization, is
                    // returned as it is. A streamed item that was materialized is returned as a
                    // replay over the captured events.
                    if (!selectContext.requireMaterialization
                        || returnItem.item != null)
                        selectedItem = returnItem;
                    else
                        selectedItem = selectContext.createReplayItem();
                    
                    assert (selectedItem != null);
                    return selectedItem;
                }

                // Operators that allow at most one match have to see the rest of a rejected item,
                // so that a second match still raises the quantifier error. This also leaves the
                // reader past the rejected item before the next one.
                if (postQuantifierVerification)
                {
                    assert (requireDocumentProjection);
                   // finish consuming the rejected item 
                   // before we can move to the next item. 
                   while (selectContext.startDepth <= selectContext.currentDepth && event != 0)
                       event = selectContext.pxsr.next();
                }
                else
                {
                    if (sxqsr.getEventType() == XMLStreamConstants.START_ELEMENT)
                        sxqsr.preserveNamespaces();
                }
            }
        }
        
        public int getQuantifier()
        {
            return q;
        }    
    }

    // per-execution state of the select operator
    private class SelectContext extends StepListenerContext
    {
        boolean atEnd; 
        SExecutionContext scontext;
        final SelectSPhysOpImpl owningOperator;
        Boolean fixedSelectResult;
        
        int  unmatchCount; // count of select operators not matched yet
        int startDepth;
        int lastMatchDepth;  // depth at which the match concluded, -1 if none 
        
        // select values
        ValueRepresentation[] selectOperatorValue;
        
        // current input item
        SItem sitem;
        
        // projection related state
        ProjectingXQueryStreamReader pxsr;
        private SXQueryStreamReader resumeStream;
        private Item resultItem;
        
        // characteristic of the just selected items
        boolean requireMaterialization;
        // flag shows if we need to end materialization
        // Note that the materialization might exist and not
        // have been started by this expression
        boolean startedMaterialization;
        
        SelectContext(SExecutionContext scontext) throws XQueryException
        {
            super(new NamespacePolicy());
            
            owningOperator = SelectSPhysOpImpl.this;
            // create the select operator value array
            selectOperatorValue = new ValueRepresentation[selectOperators.length];
            reset(scontext);
        }
        
        private void reset(SExecutionContext scontext) throws XQueryException
        {
            assert (scontext != null);
                  
            // reset all select operators to null;
            for (int i = 0; i < selectOperatorValue.length; i++)
                selectOperatorValue[i] = null;

            fixedSelectResult = null;
            
            // -1 marks a context that has not yet been initialised for an item. init sets the real
            // count.
            unmatchCount = -1;
            startedMaterialization = false;
            
            // the projecting reader is recreated for a new execution context
            if (requireDocumentProjection)
            {
            	// The projecting reader is reused for the same execution context. It is built
            	// fresh on the first reset and whenever the context changes.
            	if (this.scontext != scontext)
                    pxsr = new ProjectingXQueryStreamReader(
                        scontext.shared.materializingContext,
                        tree,
                        this /*listener*/);
            }
            this.scontext = scontext; 
            atEnd = false;
        }
        
        // for both projection streams and non projecting streams
        SXQueryStreamReader init(SItem sitem) throws XQueryException
        {
        	// either it holds a pull based stream or a DOM Item
            assert (sitem != null);
            this.sitem = sitem;
            
            // This is recomputed per item, because whether a reader is needed depends on whether
            // the item is a stream.
            requireMaterialization = false;
            for (int i = 0; i < selectOperators.length; i++)
            {
                if (selectOperators[i].requireMaterializingReader(sitem))
                {
                    requireMaterialization = true;
                    break;
                }
            }

            unmatchCount = selectOperators.length;
            startedMaterialization = false;
            lastMatchDepth = -1;
            
            // Name code interning is requested when this operator is not the plan root.
            if (requireMaterialization 
                && scontext.plan.root != SelectSPhysOpImpl.this)
                scontext.shared.materializingContext.needNamecodeInterning = true;              
            
            for (int i = 0; i < selectOperators.length; i++)
            {
                // Values are cleared before each init because every init asserts an empty slot.
                selectOperatorValue[i] = null;
                selectOperators[i].init(this);
            }
            
            // two streams: one for matching, the other for resuming/replay
            resumeStream = null;
            SXQueryStreamReader matchStream = null;
            
            // With projection, the projecting reader wraps the stream for matching, while the
            // original stream is kept for resuming and replay.
            if (requireDocumentProjection)
            {
                if (sitem.item != null)
                {
                    assert (sitem.item != null);
                    SaxonToSXQueryStreamReader sxqsr = 
                        scontext.shared.materializingContext.
                            createSaxonToSXQueryStreamReader(sitem.item /*node Info*/);
 
                    pxsr.reset(sxqsr);
                    matchStream = pxsr;
                    resumeStream = sxqsr;
                }
                else
                {
                    // attach the xsr to the projection branch for matching 
                    pxsr.reset(sitem.xsr);
                    matchStream = pxsr;
                    resumeStream = sitem.xsr;
                
                    if (requireMaterialization)
                    {
                        // Only a materialization started here is ended by this context.
                        startedMaterialization = !pxsr.isMaterializing();
                        pxsr.startMaterialization(true, null);
                    }
                }
            }
            // if execution based on Saxon DOM tree
            else if (requireMaterialization)
            {
                if (sitem.item != null)
                {
                    SaxonToSXQueryStreamReader sxqsr = 
                        scontext.shared.materializingContext.
                            createSaxonToSXQueryStreamReader(sitem.item /*node Info*/);
                    matchStream = resumeStream = sxqsr;
                }
                else
                {
                    startedMaterialization = !sitem.xsr.isMaterializing();
                    sitem.xsr.startMaterialization(true, null);
                    matchStream = resumeStream = sitem.xsr;
                }
            }
            else
            {
                matchStream = sitem.xsr != null ? sitem.xsr
                    : scontext.shared.materializingContext.createSaxonToSXQueryStreamReader(sitem.item);
            }
            
            assert (matchStream != null);
            assert (!requireDocumentProjection || pxsr != null);
            assert (!(requireMaterialization || requireDocumentProjection) || resumeStream != null);        
            
            // The depth is recorded before any event of this item is consumed. It bounds the
            // draining of a rejected item.
            startDepth = currentDepth; // this already set by the stream listener
                        
            // captured here as it depends on the first start event
            resultItem = requireMaterialization ? matchStream.
                getCurrentMaterializedEventAsItem() : sitem.item;

        
            // Operators that need the result item are served after resultItem has been captured.
            if (requireResultItem)
            {
                for (int i = 0; i < selectOperators.length; i++)
	            {
	            	if (selectOperators[i].requireResultItem())
	                    selectOperators[i].setResultItem(this);
	            }
            } 
            assert (matchStream != null);
            return matchStream;
        }
        
    	/**
    	 * This is only called when the selected item needed materialization.
    	 */
    	SItem createReplayItem() throws XQueryException
    	{
            assert (requireMaterialization);
            assert (resumeStream != null);
            assert (resultItem != null);

            SItem materializedItem = new SItem();
            
        	if (requireDocumentProjection)
        	{
                // reset the projection to the original stream
                pxsr.setProjectedStream(resumeStream);

                // construct a partial materializing replay based on the pxsr
                int startDocIndex = pxsr.getCurrentMaterializedEventAsNodeNumber();
                int nodeMask = pxsr.getEventType();
                materializedItem.xsr = new PartialMaterializationReplaySXQueryStreamReader(
                    scontext.shared.materializingContext,
                    resultItem, startDocIndex, nodeMask,
                    pxsr);
        	}
        	else if (requireMaterialization)
        	{
                // The whole element was observed, so the captured node is the result.
                if (lastMatchDepth == 0)
                {
                    // we observed the result element open and close events
                    materializedItem.item = resultItem;
                }
                else
                {
                    assert (lastMatchDepth > 0);
                    
                    int startDocIndex = pxsr.getCurrentMaterializedEventAsNodeNumber();
                    int nodeMask = pxsr.getEventType();
                    materializedItem.xsr = new PartialMaterializationReplaySXQueryStreamReader(
                        scontext.shared.materializingContext,
                        resultItem, startDocIndex, nodeMask,
                        pxsr);
                }
        	}
        	else
        	{
        	    materializedItem.xsr = resumeStream;
        	}
        	// no longer need the underlying streams
        	resumeStream = null;
        	resultItem = null;
        	return materializedItem;
    	}
    }
}
