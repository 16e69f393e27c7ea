/*
 * Calls another execution plan, looked up by name, as a function and streams its result tuples as
 * this operator's output. execute gathers each argument either from a current variable of the
 * calling context or from a literal converted once in the constructor, checks its cardinality,
 * wraps it for lazy atomization and numeric promotion, and runs the target plan with these
 * arguments. Before returning, execute may pull up to two result tuples to enforce the declared
 * result cardinality, and next hands these buffered tuples out first before reading on from the
 * target plan. All per-call state lives in a FunctionContext, which is registered as a closable
 * resource with the calling context.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.xtuple.AtomizingSequence;
import com.ellefen.xquery.mediator.xtuple.NumericPromoterSequence;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.XQueryException;

/**
 * This operator evaluates a function.
 *
 */
public class FunctionPhysOpImpl extends PhysicalOperatorImpl
{
    /* The index of the argument in the sequence */
    private int[] sourceIndex; 
    /**
     * Atomic type code of each argument from Utils.getAtomicType; execute atomizes an argument
     * only when its code is not -1.
     */
    private int[] argumentAtomicType;
    /**
     * Occurrence code of each argument, checked against the argument sequence on every execution.
     */
    private int[] argumentCardinality;
    /**
     * Display text of each declared argument type, used only in cardinality error messages.
     */
    private String[] argumentTypeName;
    private MappedExpressionLocation[] argumentLoc;
    /**
     * Literal argument sequences built once in the constructor; entries whose source index is not
     * -1 stay null.
     */
    private Sequence[] argumentConstants;
    
    /**
     * Atomic type code applied to item 0 of each result tuple; -1 skips result atomization.
     */
    private int resultAtomicType;
    /**
     * Result occurrence code, interpreted by checkResultCardinality.
     */
    private int resultCardinality;
    private XQType resultType;
    private MappedExpressionLocation resultLoc;

    /* The name of target plan to execute. */
    private String targetPlanName;
    
    /* The target plan */
    private ExecutionPlanImpl targetPlan;

    /**
     * sourceIndex, argumentType, argumentLoc and argumentExpressions are parallel arrays in which
     * entry i describes argument i, and argumentExpressions[i] is read only when sourceIndex[i] is
     * -1. The operator reports a single variable, the result of the call.
     */
    FunctionPhysOpImpl
        (int id,
         ExecutionPlanImpl executionPlan,
         int[] sourceIndex,
         XQType[] argumentType,
         MappedExpressionLocation[] argumentLoc,
         XQType resultType,
         MappedExpressionLocation resultLoc,
         Expression[] argumentExpressions,
         String targetPlanName,
         boolean checkCardinality)
    {
        super (id, 
               /* The number of variables */
               1);
        assert executionPlan != null;
        assert targetPlanName != null;
        this.sourceIndex = sourceIndex;
        // Reduces each declared argument type to the atomic type code, occurrence code and display
        // text that execute consults per argument.
        if (argumentType != null) {
            argumentAtomicType = new int[argumentType.length];
            argumentCardinality = new int[argumentType.length];
            argumentTypeName = new String[argumentType.length];
            for (int i = 0; i < argumentType.length; i++) {
                argumentAtomicType[i] = Utils.getAtomicType(argumentType[i]);
                argumentCardinality[i] = Utils.getOccurrence(argumentType[i]);
                argumentTypeName[i] = argumentType[i].toString();
            }
        }
        this.argumentLoc = argumentLoc;
        this.resultAtomicType = Utils.getAtomicType(resultType);
        this.resultCardinality = Utils.getOccurrence(resultType);
        this.resultType = resultType;
        this.resultLoc = resultLoc;
        this.targetPlanName = targetPlanName;

        if (this.sourceIndex != null) {
            argumentConstants = new Sequence[this.sourceIndex.length];
            for (int i = 0; i < this.sourceIndex.length; i++) {
                // An index of -1 marks an argument given as a literal; it is converted to a value
                // here and the same sequence is reused by every execution.
                if (this.sourceIndex[i] == -1) {
                    // Static operand
                    Value staticValue = StaticToSaxon.convertLiteral(argumentExpressions[i]);
                    argumentConstants[i] = new Sequence(staticValue, false);
                }
            }
        }
    }

    public PhysicalOperatorContext execute (ExecutionPlanContext context, 
                                            PhysicalOperatorContext physicalContext) 
        throws XQueryException
    {
        assert context != null;
        
        // A non-null physicalContext comes from an earlier execution of this operator and is
        // reused, its fields being overwritten below.
        FunctionContext targetPlanContext = (FunctionContext)physicalContext;
        
        if (targetPlanContext == null) {
            targetPlanContext = new FunctionContext();
        }
        
        // Registering the context with the calling context lets it be closed together with that
        // context, not only when next reaches the end of the results.
        context.addClosableResource(targetPlanContext);
        
        // The target plan is resolved by name on the first execution and kept in a field, so later
        // executions skip the lookup; until then getTargetIndices returns null.
        cacheTargetPlan(context);
        assert targetPlan != null;
        
        int[] functionParameterIndices = targetPlan.getFunctionParameterIndices();
        // Null parameter indices mean the target plan takes no arguments, so it is run without
        // any.
        if (functionParameterIndices != null) {
            Sequence[] arguments = new Sequence[sourceIndex.length];
            for (int i = 0; i < sourceIndex.length; i++) {
                if (sourceIndex[i] != -1) {
                    // Supplied as argument
                    arguments[i] = context.getCurrentVariable(sourceIndex[i]);
                }
                else {
                    // Static atomic value/literal parameters
                    arguments[i] = argumentConstants[i];
                }
                // Check cardinality
                Utils.checkOccurrence(argumentCardinality[i],
                                      arguments[i],
                                      argumentTypeName[i],
                                      argumentLoc[i]);
                // Argument atomization
                if (argumentAtomicType[i] != -1) {
                    // Only variable-supplied arguments get the lazy AtomizingSequence wrapper;
                    // literal constants are passed as they are.
                    if (sourceIndex[i] != -1) {
                        // Supplied as argument, let's lazy atomize
                        arguments[i] = new AtomizingSequence
                            (arguments[i],
                             argumentAtomicType[i],
                             context.getExecutionContext().getExpressionEvaluator().getNewXPathContext());
                    } 
                }
                // Numeric promotion
                if (Utils.requiresNumericPromotion(argumentAtomicType[i])) {
                    // Promotion wraps whatever sequence the earlier steps produced, so a variable
                    // argument can end up as a promoter around an atomizer.
                    arguments[i] = new NumericPromoterSequence
                        (arguments[i],
                         argumentAtomicType[i]);
                }
            }
            targetPlanContext.targetPlanContext = 
                targetPlan.execute (context.getExecutionContext(), arguments, functionParameterIndices);
        }
        else {
            targetPlanContext.targetPlanContext = targetPlan.execute (context.getExecutionContext());
        }
        
        // Running the check here makes a cardinality error surface from execute; any tuples it
        // pulls ahead are kept in the context for next.
        checkResultCardinality(context, targetPlanContext);
        
        return targetPlanContext;
    }
    
    /**
     * Returns firstXTuple, then secondXTuple, clearing each as it is handed out, before reading
     * fresh tuples through _next. When the target plan is exhausted the context is closed, which
     * nulls its target plan context, so every later call also returns null.
     */
    public XTuple next (ExecutionPlanContext context, 
                        PhysicalOperatorContext physicalContext) 
        throws XQueryException
    {
        assert physicalContext != null;
        FunctionContext targetPlanContext = (FunctionContext)physicalContext;
        
        XTuple tuple = null;
        if (targetPlanContext.firstXTuple != null) {
            tuple = targetPlanContext.firstXTuple;
            targetPlanContext.firstXTuple = null;
        }
        else if (targetPlanContext.secondXTuple != null) {
            tuple = targetPlanContext.secondXTuple;
            targetPlanContext.secondXTuple = null;
        }
        else {
            tuple = _next(context, targetPlanContext);
            if (tuple == null) {
                targetPlanContext.close();
            }
        }
        return tuple;
    }
    
    /**
     * Reads one tuple from the target plan and, in place, atomizes and numerically promotes its
     * item at index 0 to the declared result type; returns null once the context has been closed.
     */
    public XTuple _next (ExecutionPlanContext context, 
                         FunctionContext targetPlanContext)
        throws XQueryException
    {
        assert context != null;
        assert targetPlanContext != null;
        if (targetPlanContext.targetPlanContext == null) {
            return null;
        }
        XTuple tuple = targetPlan.next (targetPlanContext.targetPlanContext);
        if (tuple != null) {
            if (resultAtomicType != -1) {
                tuple.atomizeAtIndex
                    (0,
                     resultAtomicType,
                     context.getExecutionContext().getExpressionEvaluator().getNewXPathContext());
            }
            if (Utils.requiresNumericPromotion(resultAtomicType)) {
                tuple.numericPromoteAtIndex(0, resultAtomicType);
            }
        }
        return tuple;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);        
    }
    
    /**
     * Renders a literal argument as text; index must be one whose source index is -1, since only
     * those entries of argumentConstants are set. String values are quoted with embedded quotes
     * doubled, so a"b becomes "a""b", while other values give their plain string value.
     */
    public String getArgumentLiteral (int index) throws XQueryException {
        Value argument = argumentConstants[index].getValue();
        String res = argument.getStringValue();
        if ((argument instanceof StringValue)) {
            // Add enclosing delimiters
            res = "\"" + res.replace("\"", "\"\"") + "\"";
        }
        return res;
    }
    
    public int[] getSourceIndices() {
        return sourceIndex;
    }
    
    public String getTargetExecutionPlanName() {
        return targetPlanName;
    }
    
    public int[] getTargetIndices() {
        return targetPlan == null ? null : targetPlan.getFunctionParameterIndices();
    }
    
    private void cacheTargetPlan(ExecutionPlanContext context) {
        if (targetPlan == null) {
            targetPlan = context.getExecutionContext().getPlan(targetPlanName);
        }
    }
    
    /*
     * Occurrence codes: -1 empty, 0 exactly one, 1 zero or one,
     * 2 one or more, 3 zero or more.
     */
    private void checkResultCardinality(ExecutionPlanContext context, FunctionContext targetPlanContext)
        throws XQueryException
    {
        // Zero or more accepts any count, so no tuple is pulled ahead.
        if (resultCardinality == 3) {
            return;
        }
        
        // For code 1, no tuple returns quietly, while one tuple is materialized and a second pull
        // must give null or an error is thrown; for code 2 the check ends as soon as a first tuple
        // is found.
        targetPlanContext.firstXTuple = _next(context, targetPlanContext);
        if (targetPlanContext.firstXTuple == null) {
            if (resultCardinality == 0 ||
                resultCardinality == 2) {
                throw MediatorMessage.createZeroQuantifierException(resultType.toDisplayType().toString(), resultLoc);
            }
            return;
        }

        if (resultCardinality == -1) {
            throw MediatorMessage.createOneOrMoreQuantifierException(resultType.toDisplayType().toString(), resultLoc);
        }
        
        if (resultCardinality == 0 ||
            resultCardinality == 1) {
            // The first tuple is held back for next, so it is materialized before the target plan
            // is advanced to look for a second one.
            targetPlanContext.firstXTuple.materialize();
            targetPlanContext.secondXTuple = _next(context, targetPlanContext);
            if (targetPlanContext.secondXTuple != null) {
                throw MediatorMessage.createMoreThanOneQuantifierException(resultType.toDisplayType().toString(), resultLoc);
            }
        }
    }

    /**
     * Per-execution state: the target plan's own context plus up to two look-ahead tuples taken
     * during the cardinality check; close releases all three.
     */
    class FunctionContext implements PhysicalOperatorContext, ClosableResource
    {
        ExecutionPlanContext targetPlanContext;
        XTuple firstXTuple;
        XTuple secondXTuple;
        
        public void close()
            throws XQueryException
        {
            if (targetPlanContext != null) {
                targetPlanContext.close();
            }
            targetPlanContext = null;
            firstXTuple = null;
            secondXTuple = null;
        }
    }
}
