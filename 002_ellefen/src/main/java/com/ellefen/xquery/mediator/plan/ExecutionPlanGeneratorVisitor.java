/*
 * Translates an algebra operator tree into a tree of physical operators for an execution plan by
 * visiting the algebra depth-first. Each visit leaves its result in three shared fields:
 * currentPhysOp, the ordered list of output variable names in variables, and variableToIndexMap
 * from name to tuple position. A parent reads these right after a child's accept call, before
 * visiting the next child overwrites them. Tuple positions differ from the indices that
 * plan.getIndexForVariable assigns, and operators are given both. generate is the entry point; in
 * explain mode operators also get index-to-name maps, and in SQL update mode source operators are
 * recorded for the update batch context.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.algebra.Algebra;
import com.ellefen.xquery.mediator.algebra.AlgebraGetXQTypeVariable;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.algebra.AlgebraVisitor;
import com.ellefen.xquery.mediator.algebra.Counter;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.StreamInfo;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XDeclare;
import com.ellefen.xquery.mediator.algebra.XEvaluate;
import com.ellefen.xquery.mediator.algebra.XEvery;
import com.ellefen.xquery.mediator.algebra.XFunction;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XJoin;
import com.ellefen.xquery.mediator.algebra.XLet;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.algebra.XOuterJoin;
import com.ellefen.xquery.mediator.algebra.XProject;
import com.ellefen.xquery.mediator.algebra.XQuantify;
import com.ellefen.xquery.mediator.algebra.XRename;
import com.ellefen.xquery.mediator.algebra.XReturn;
import com.ellefen.xquery.mediator.algebra.XSelect;
import com.ellefen.xquery.mediator.algebra.XSequence;
import com.ellefen.xquery.mediator.algebra.XSome;
import com.ellefen.xquery.mediator.algebra.XSort;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.mediator.algebra.XTag;
import com.ellefen.xquery.mediator.algebra.XTransform;
import com.ellefen.xquery.mediator.algebra.XUngroup;
import com.ellefen.xquery.mediator.algebra.XUpdate;
import com.ellefen.xquery.mediator.algebra.XWindow;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/**
 * generate resets most fields, but not isRoot, streamInfoToOperator or isSqlUpdateSubTree, so a
 * second generate call on the same instance starts with the values these fields had at the end of
 * the first call.
 */
class ExecutionPlanGeneratorVisitor implements AlgebraVisitor
{
    private PlanPrepareContext planPrepareContext;
    private Algebra algebra;
    private ModuleStaticContext moduleStaticContext;
    private ExecutionPlanImpl plan;
    /**
     * The operator built by the most recent visit. A parent must keep it in a local before it
     * visits a second child, because that visit replaces it.
     */
    private PhysicalOperatorImpl currentPhysOp;
    /**
     * Output variable names of currentPhysOp in tuple order, so entry i names tuple value i. Some
     * visitors build a new list and others clear, set or append to the child's list in place.
     */
    private List variables;
    /**
     * Maps each name in variables to its position. buildVariableToIndexMapping rebuilds it from
     * scratch; visit(XRename) also adds an entry for the new name at the old name's position.
     */
    private Map variableToIndexMap;
    /**
     * Set false at the start of most visits and at the end of visit(XSource). A source operator
     * therefore receives true only when no visit that clears the flag has run before it.
     */
    private boolean isRoot = true;
    /**
     * Filled by visit(XDJoin) before it visits a batchable right child; visit(XSource) checks
     * membership to choose the batch source operator.
     */
    private Set batchXSources;
    private boolean execOnce;
    /**
     * Non-null only in SQL update mode. The LinkedHashMap keeps XSource to operator entries in the
     * order the sources were visited.
     */
    private Map sourcesMapping = null;
    private boolean isSqlUpdate = false;
    /**
     * Source ids taken from the update batch context; only sources whose id is in this set are
     * recorded in sourcesMapping.
     */
    private Set allSqlUpdateSources = null;
    /**
     * Controls whether index-to-name maps are attached to operators. The join visitors switch it
     * off briefly and restore it.
     */
    private boolean explain = false;
    /**
     * Set by visit(XSource) when an SQL update source is seen; visit(XJoin) saves, clears and
     * restores it around its right child.
     */
    private boolean isSqlUpdateSubTree = false;
    /**
     * Created on the first streaming source, keyed by StreamInfo, so an intermediate stream can
     * find the operator of its previous stream.
     */
    private Map streamInfoToOperator;
    
    /**
     * Builds the physical tree for one algebra. It sets up per-call state, visits the root, hands
     * recorded SQL update sources to the batch context and may wrap the result in update or put
     * operators before returning it.
     */
    public PhysicalOperator generate(PlanPrepareContext planPrepareContext, Algebra algebra, ExecutionPlanImpl plan, boolean execOnce) throws XQueryException
    {
        this.planPrepareContext = planPrepareContext;
        this.algebra = algebra;
        // The module static context is looked up for the prepare context's static context; every
        // later addExpression and location call uses it.
        this.moduleStaticContext = algebra.getModuleStaticContext(planPrepareContext.getStaticContext());
        assert(this.moduleStaticContext != null);
        
        this.plan = plan;
        this.execOnce = execOnce;
        this.batchXSources = new HashSet();
        this.isSqlUpdate = planPrepareContext.isSqlUpdate();
        this.explain = planPrepareContext.isExplain();
        // In SQL update mode the batch context must exist and list at least one update source.
        // Outside that mode, sourcesMapping, batchContext and allSqlUpdateSources stay null and
        // are never read.
        this.sourcesMapping = (isSqlUpdate) ? new LinkedHashMap() : null;
        final UpdateBatchContext batchContext = (isSqlUpdate) ? planPrepareContext.getUpdateBatchContext() : null;
        assert(!isSqlUpdate || batchContext != null);
        this.allSqlUpdateSources = (isSqlUpdate) ? batchContext.getAllSqlUpdateSource() : null;
        assert(!isSqlUpdate || !allSqlUpdateSources.isEmpty());
        
        // The algebra's XUF variables are registered with the prepare context before any operator
        // is built.
        planPrepareContext.addAllXufVariables(algebra.getAllVariablesXuf());

        // visit algebra
        XOperator operator = algebra.getRoot();
        assert(operator != null);

        // After this call, currentPhysOp holds the root's physical operator and variables holds
        // its output names.
        operator.accept(this);
        assert(currentPhysOp != null);
        
        // The mapping is handed over only when at least one visited source had an id in
        // allSqlUpdateSources.
        if (isSqlUpdate && !sourcesMapping.isEmpty()) {
        	batchContext.addSourceMapping(sourcesMapping);
        }

        // Only main-module algebra with an updating body gets the apply-updates wrapper. Names are
        // rebuilt so that, in explain mode, the wrapper carries the same index-to-name map as the
        // operator it wraps.
        if ((planPrepareContext.isXufUpdatingBody()) && (algebra.getType() == Algebra.TYPE_MAIN)) {
            currentPhysOp = new ApplyUpdatesPhysOpImpl(currentPhysOp);
            buildIndexToVariableNames();
        }

        // The put wrapper is applied after the apply-updates wrapper. When both conditions hold,
        // the result is PutExecPhysOpImpl around ApplyUpdatesPhysOpImpl around the root operator.
        if ((planPrepareContext.getStaticContext().hasFnPut()) && (algebra.getType() == Algebra.TYPE_MAIN)) {
            currentPhysOp = new PutExecPhysOpImpl(currentPhysOp);
            buildIndexToVariableNames();
        }

        // A final rebuild so that the map and the names match the operator that is returned.
        this.buildVariableToIndexMapping();

        return currentPhysOp;
    }

    public void visit(XDeclare decl) throws XQueryException
    {
        // Both join visitors skip a declaration left child without visiting it, so reaching this
        // method trips the assertion.
        assert(false);
    }

    /**
     * Plans a dependent join by trying four strategies in order: fold a non-copy evaluate or tag
     * let on the right into the join; join with a built-in single source of quantifier ONE; batch
     * join; or a general join. When one of the first three succeeds and the join has a condition,
     * a select is stacked on top; the general join takes the condition itself.
     */
    public void visit(XDJoin djoin) throws XQueryException
    {
        isRoot = false;
        
        // a left child of operator kind 17 contributes nothing: only the right child is visited
        final XOperator leftChild = djoin.getLeftChild();
        if (leftChild.getOperatorKind() == XOperator.XDECLARE) {
            final XOperator rightChild = djoin.getRightChild();
            // The result is the right child's operator as it is, with no join operator and no
            // condition applied.
            rightChild.accept(this);
            return;
        }

        // set leftChild (this)
        leftChild.accept(this);

        // remember the left operator and the plan indices of its variables
        PhysicalOperatorImpl leftPhys = currentPhysOp;
        final List leftVariables = variables;
        // myLVar holds the plan index of each left position. For example, left names [a,b] with
        // plan indices 4 and 7 give [4,7].
        int[] myLVar = new int[leftVariables.size()];
        for (int i = 0; i < leftVariables.size(); i++)
        {
            myLVar[i] = plan.getIndexForVariable((String) leftVariables.get(i));
        }
        
        // Stays false when the right let evaluates fn:put or ellefen:serialize, and for any other
        // right child shape. Those cases fall through to batch join or the general join below.
        boolean handled = false;

        final XOperator rightChild = djoin.getRightChild();
        // Copy lets are excluded by this test, so the assertion below only restates it.
        if ((rightChild instanceof XLet) && !((XLet)rightChild).isCopy())
        {
            final XLet rightLet = (XLet)rightChild;
            assert (!rightLet.isCopy());

            final XOperator letChild = rightLet.getChild();
            // embedded fn:put/ellefen:serialize calls are not folded into the join
            if (AlgebraUtil.isXEvaluateWithFnPut(letChild) || AlgebraUtil.isXEvaluateWithEllefenSerialize(letChild))
            {
                // Do nothing
            }
            else
            {
                // an evaluate or tag let on the right side is folded into the join operator
                final int occurrence = getOccurrence(rightLet);

                // Type string and error location exist only for a typed let; otherwise both are
                // null.
                final String letType = (rightLet.hasTypeDeclaration()) ? rightLet.getTypeDeclaration().toString() : null;
                final MappedExpressionLocation letTypeErrorLocation = (rightLet.hasTypeDeclaration()) ? new MappedExpressionLocation(
                    rightLet.getTypeDeclaration(), moduleStaticContext.getLocationURI(), MappedExpressionLocation.VARIABLE, rightLet.getTargetVariable(), -1) : null;

                if (letChild instanceof XEvaluate)
                {
                    final Expression expression = ((XEvaluate)letChild).getExpression(); 
                    // The right let is never visited. Its expression is registered with the
                    // evaluator, and the returned index is passed to the join operator that wraps
                    // the left operator.
                    final int expressionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expression);

                    // build the JoinLetEvaluateExpressionPhysOpImpl operator
                    PhysicalOperatorImpl newleftPhysOp = new JoinLetEvaluateExpressionPhysOpImpl(rightLet.getTargetVariable(), djoin.getQuantifier(), expressionIndex, leftPhys, myLVar,
                        plan.isReferencedOnce(rightLet.getTargetVariable()), occurrence, letType, letTypeErrorLocation);
                        
                    currentPhysOp = newleftPhysOp;
                    // variables still refers to the left list, so the let's target is appended
                    // after the left names: [a,b] becomes [a,b,x], with x at position 2.
                    variables.add(rightLet.getTargetVariable());

                    buildVariableToIndexMapping();
                    handled = true;
                }
                else if (letChild instanceof XTag)
                {
                    final Expression expression = ((XTag)letChild).getExpression();
                    final int expressionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expression);
                    // A tag let passes both the evaluator index and a stream reader compiled from
                    // the same expression.
                    final ExpressionToXQueryStreamReader expressionStream = ExpressionToXQueryStreamReader.compile(expression, moduleStaticContext);

                    // build the JoinLetTagPhysOpImpl operator
                    PhysicalOperatorImpl newleftPhysOp = new JoinLetTagPhysOpImpl(rightLet.getTargetVariable(), djoin.getQuantifier(), plan, expressionStream, expressionIndex, leftPhys, myLVar,
                        plan.isReferencedOnce(rightLet.getTargetVariable()), occurrence, letType, letTypeErrorLocation);
                       
                    currentPhysOp = newleftPhysOp;
                    variables.add(rightLet.getTargetVariable());

                    buildVariableToIndexMapping();
                    handled = true;
                }
            }
        }
        else if ((rightChild instanceof XSource) && (rightChild.getQuantifier() == Quantifier.ONE) &&
            (((XSource)rightChild).getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY))
        {
            final XSource xsource = (XSource)rightChild; 
            final Expression expression = xsource.getExpression();
            final ExpressionEvaluator expressionEvaluator = planPrepareContext.getExpressionEvaluator();
            
            currentPhysOp = (PhysicalOperatorImpl)new JoinSaxonSourcePhysOpImpl(djoin.getQuantifier(), leftPhys, myLVar, expressionEvaluator,
                xsource.getStaticContext(), xsource.getMainModule(), planPrepareContext.getStaticContext(), plan, (FLWORExpr)expression, isRoot);

            JoinSaxonSourcePhysOpImpl jpo = (JoinSaxonSourcePhysOpImpl)currentPhysOp;
            // The source's variables are appended after the left names, in the order the source
            // operator reports them.
            String[] vars = jpo.getSaxonSourcePhysOpImpl().getVariables();
            for (int i = 0; i < vars.length; i++)
                variables.add(vars[i]);

            buildVariableToIndexMapping();
            handled = true;
        }
        
        if (!handled)
        {
            // Returns null unless batching is enabled, the left quantifier is 2 or 3, and the
            // right subtree has batch variables.
            final BatchInfo bi = GetBatchInfo(djoin, planPrepareContext, plan.getVariableOrderComparator());
            if (bi != null)
            {
                //
                // batch join between "left" and right "children"
                //
                
                // remove "batch-join" vars from join list - as they have been handled inside BatchJoinPhysOpImpl
                final int[] batchVariablesL = new int[bi.batchVars.size()];
                final int[] batchVariablesR = new int[bi.batchVars.size()];
                int ix = 0;
                // Each batch variable is taken out of the plain join list. For left [a,b,c] with
                // plan indices [3,5,8] and batch variable b: batchVariablesL = [5],
                // batchVariablesR = [1], and myLVar becomes [3,-1,8].
                for (Iterator it = bi.batchVars.iterator(); it.hasNext(); ix++)
                {
                    final String batchVarName = (String)it.next();
                    final int leftIndex = leftVariables.indexOf(batchVarName);
                    batchVariablesL[ix] = myLVar[leftIndex];
                    batchVariablesR[ix] = leftIndex;
                    myLVar[leftIndex] = -1;
                }

                // Registration must happen before the right child is visited, so that
                // visit(XSource) builds a BatchSourcePhysOpImpl for these sources.
                batchXSources.addAll(bi.xSources);
                rightChild.accept(this);

                final int[] myRVar = new int[variables.size()];
                for (int i = 0; i < variables.size(); i++)
                    myRVar[i] = plan.getIndexForVariable((String) variables.get(i));

                // Right names follow the left names; for left [a,b] and right [c], the combined
                // list is [a,b,c] and c sits at position 2.
                leftVariables.addAll(variables);
                variables = leftVariables;
                buildVariableToIndexMapping();
                
                // batched inner join
                final boolean joinNeedsCache = true;
                final int batchSize = ((PrepareContextImpl)planPrepareContext).getMaxBatchSize();
                // currentPhysOp is still the right operator here, and the batch join replaces it
                // with one operator over both sides.
                currentPhysOp = new BatchJoinPhysOpImpl(leftPhys, currentPhysOp, myLVar, batchVariablesL, batchVariablesR, joinNeedsCache, batchSize);
                handled = true;
                buildIndexToVariableNames();
            }
        }

        if (handled)
        {
            // The join condition is evaluated over the whole combined tuple. The plan index of
            // every combined variable is passed to the select.
            if (djoin.getExpression() != null)
            {
                // apply the join condition as a select on top of the combined operator
                final int[] joinVariables = new int[variables.size()];
                for (int i = 0; i < variables.size(); i++)
                    joinVariables[i] = plan.getIndexForVariable((String)variables.get(i));

                final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, djoin.getExpression());
                currentPhysOp = new SelectPhysOpImpl(index, currentPhysOp, joinVariables);
                
                buildIndexToVariableNames();
            }
        }
        else
        {
            // General case: the right child is visited fully and its operator is kept before the
            // join replaces currentPhysOp.
            rightChild.accept(this);
            PhysicalOperatorImpl rightPhys = currentPhysOp;

            final int[] myRVar = new int[variables.size()];
            for (int i = 0; i < variables.size(); i++)
                myRVar[i] = plan.getIndexForVariable((String) variables.get(i));

            leftVariables.addAll(variables);
            variables = leftVariables;
            {
                // At this point currentPhysOp is still the right operator, so names built now for
                // the combined list would overwrite the right operator's own map. Names are
                // attached after the join operator exists.
                final boolean originalExplain = explain;
                explain = false; // don't set index-to-variable names in the buildVariableToIndexMapping() call
                buildVariableToIndexMapping();
                explain = originalExplain;
            }

            boolean joinNeedsCache = true;
            // Without a condition only the left plan indices are passed. With one, both index
            // arrays and the evaluator index of the condition are passed.
            if (djoin.getExpression() == null)
                currentPhysOp = new JoinPhysOpImpl(leftPhys, rightPhys, myLVar, joinNeedsCache);
            else
            {
                final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, djoin.getExpression());
                currentPhysOp = new JoinPhysOpImpl(leftPhys, rightPhys, myLVar, myRVar, joinNeedsCache, index);
            }

            // Attaches the combined names to the new join operator, which is now currentPhysOp.
            buildIndexToVariableNames();
        }
    }

    /**
     * Plans a standalone evaluate. fn:put and serialize calls become built-in function operators
     * through handle; any other expression becomes an evaluate operator with the evaluate's target
     * as its only output.
     */
    public void visit(XEvaluate eval) throws XQueryException
    {
        isRoot = false;

        // call function for FnPut
        if (AlgebraUtil.isXEvaluateWithFnPut(eval))
            handleFnPut(null, eval);
        
        // call function for ellefenSerialize
        else if (AlgebraUtil.isXEvaluateWithEllefenSerialize(eval))
        	handleEllefenSerialize(null, eval);
        
        // call function for other expressions
        else
        {
	        // build evaluate op
	        int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, eval.getExpression());
	        // The index returned by addExpression is how the operator finds its expression in the
	        // plan's evaluator at run time.
	        currentPhysOp = new EvaluateExpressionPhysOpImpl(eval.getQuantifier(), plan, index);
	
	        variables = new ArrayList();
	        variables.add(eval.getTargetVariable());
	
	        buildVariableToIndexMapping();
        }
    }

    /**
     * Wraps the single child's operator in an every-quantifier operator. The child's list is
     * cleared and reused, so the output has one variable, the quantifier's target.
     */
    public void visit(XEvery every) throws XQueryException
    {
        isRoot = false;

        assert(1 == every.size());
        every.getChild(0).accept(this);
        // The satisfies variable is the first name the quantifier's expression-variable set
        // yields.
        currentPhysOp = new EveryQuantifiedExpressionPhysOpImpl(plan, currentPhysOp, getSatisfiesVariable(every));

        variables.clear();
        variables.add(every.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Plans a user function call. An external function is planned like an evaluate. Otherwise a
     * FunctionPhysOpImpl is built from the declaration's parameter and result types, with each
     * argument given either as the plan index of a variable or as an expression.
     */
    public void visit(XFunction func) throws XQueryException
    {
        isRoot = false;

        // build function op
        if (func.isExternal())
        {
            // For an external function, only its expression is registered; no function body is
            // planned here.
            int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, func.getExpression());
            currentPhysOp = new EvaluateExpressionPhysOpImpl(func.getQuantifier(), plan, index);

            variables = new ArrayList();
            variables.add(func.getTargetVariable());

            buildVariableToIndexMapping();
        }
        else
        {
            // all the info on the function
            final FunctionDecl funcDecl = func.getFunctionDeclaration();
            final String fName = funcDecl.getName().toString();
            int[] parameters = null;
            XQType[] parameterTypes = null;
            MappedExpressionLocation[] parameterTypeErrorLocations = null;
            final XQType resultType = funcDecl.getResultType().getXQTypeOrNone();
            // The function's own location uses argument number 0, while parameter locations below
            // are numbered from 1.
            final MappedExpressionLocation location = new MappedExpressionLocation(-1, -1, moduleStaticContext.getLocationURI(),
                MappedExpressionLocation.FUNCTION, fName, 0);

            // the argument expressions as found in the query; only set for non-variable arguments
            Expression[] hiddenArguments = null;

            final List arguments = func.getArguments();
            // With no arguments, parameters, parameterTypes, parameterTypeErrorLocations and
            // hiddenArguments all stay null.
            if (arguments.size() > 0)
            {
                // parameters[i] >= 0 => argument is a variable, value is its plan index
                // parameters[i] == -1 => argument is an expression, kept in hiddenArguments[i]
                parameters = new int[arguments.size()];
                parameterTypes = new XQType[arguments.size()];
                parameterTypeErrorLocations = new MappedExpressionLocation[arguments.size()];
                hiddenArguments = new Expression[arguments.size()];
                
                int ix = 0;
                final Iterator argIt = arguments.iterator();
                while (argIt.hasNext())
                {
                    // The arguments list holds a String for a variable argument and an Expression
                    // otherwise, so ix must advance in step with the iterator. For ($a, 1+2):
                    // parameters = [index of a, -1], and hiddenArguments = [null, the 1+2
                    // expression].
                    if (func.isVariable(ix))
                    {
                        final String varName = (String)argIt.next();
                        final int varIndex = plan.getIndexForVariable(varName);
                        assert(varIndex != -1);
                        parameters[ix] = varIndex;

                        parameterTypes[ix] = funcDecl.getParameters().get(ix).getXQTypeOrNone();
                    }
                    else
                    {
                        final Expression expression = (Expression)argIt.next();
                        parameters[ix] = -1;

                        parameterTypes[ix] = funcDecl.getParameters().get(ix).getXQTypeOrNone();

                        hiddenArguments[ix] = expression;
                    }

                    parameterTypeErrorLocations[ix] = new MappedExpressionLocation(-1, -1, moduleStaticContext.getLocationURI(),
                        MappedExpressionLocation.FUNCTION, fName, ix + 1);
                    
                    ix++;
                }
            }

            // The flag is whatever plan.isReferencedOnce reports for the target variable, passed
            // to the operator as moreUsages.
            final boolean moreUsages = plan.isReferencedOnce(func.getTargetVariable());

            currentPhysOp = new FunctionPhysOpImpl(func.getQuantifier(), plan, parameters, parameterTypes, parameterTypeErrorLocations, resultType,
                location, hiddenArguments, func.getName(), moreUsages);

            variables = new ArrayList();
            variables.add(func.getTargetVariable());

            buildVariableToIndexMapping();

            List variableNames = func.getArgumentVariables();
            // The j-th argument variable name is paired with the j-th non-negative parameter,
            // skipping expression arguments. parameters [7,-1,9] and names [x,y] add 7 to x and 9
            // to y to a copy of the operator's map.
            if (explain && variableNames.size() > 0)
            {
                // copy map and add parameter entries
                final Map indexToVarNamesCopy = new HashMap(currentPhysOp.getIndexToVariableNames());
                for (int i = 0, j = 0; i < parameters.length; i++)
                {
                    final int parameter = parameters[i];
                    if (parameter != -1)
                        indexToVarNamesCopy.put(new Integer(parameter), variableNames.get(j++));
                }
                final Map indexToVariableNames = Collections.unmodifiableMap(indexToVarNamesCopy);
                currentPhysOp.setIndexToVariableNames(indexToVariableNames);
            }
        }
    }

    /**
     * Plans a conditional. The then and else children are each visited and must produce exactly
     * one variable; the condition is registered with the evaluator and an IfPhysOpImpl selects a
     * branch.
     */
    public void visit(XIf xif) throws XQueryException
    {
        isRoot = false;

        // handle THEN
        xif.getThenChild().accept(this);
        PhysicalOperator thenPhys = currentPhysOp;
        assert(thenPhys.getVariablesSize() == 1);

        // handle ELSE
        xif.getElseChild().accept(this);
        // Visiting else replaces variables, so the list renamed below is the else branch's list.
        PhysicalOperator elsePhys = currentPhysOp;
        assert(elsePhys.getVariablesSize() == 1);

        // add IF expression and generate plan
        final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, xif.getExpression());
        currentPhysOp = new IfPhysOpImpl(xif.getQuantifier(), index, thenPhys, elsePhys);

        // The single output position is renamed to the if's target variable.
        variables.set(0, xif.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Plans an independent join of two children. The right side is cached for some left
     * quantifiers, and the result is a product or, when the right subtree holds an SQL update
     * source, a join operator.
     */
    public void visit(XJoin join) throws XQueryException
    {
        isRoot = false;

        if (join.getLeftChild() instanceof XDeclare) {
            // As in visit(XDJoin), the result is the right child's operator with no join added.
            join.getRightChild().accept(this); //never produce extra operator for global variables/functions
            return;
        }

        // set leftChild (this)
        final XOperator leftChild = join.getLeftChild();
        leftChild.accept(this);

        // remember the left operator and the plan indices of its variables
        PhysicalOperatorImpl leftPhys = currentPhysOp;
        final List leftVariables = variables;
        int[] myLVar = new int[variables.size()];
        for (int i = 0; i < variables.size(); i++)
        {
            // Plan index of each left position; the same list object is later extended with the
            // right names.
            myLVar[i] = plan.getIndexForVariable((String) variables.get(i));
        }

        // track whether the right subtree contains an SQL update source
        final boolean outerSqlUpdateSubTree = isSqlUpdateSubTree;
        isSqlUpdateSubTree = false;

        // set right child
        final XOperator rightChild = join.getRightChild();
        rightChild.accept(this);
        
        final boolean nestedSQLUpdate = isSqlUpdateSubTree;
        isSqlUpdateSubTree = outerSqlUpdateSubTree || nestedSQLUpdate;
        
        final int[] myRVar = new int[variables.size()];
        for (int i = 0; i < variables.size(); i++) {
            myRVar[i] = plan.getIndexForVariable((String) variables.get(i));
        }
        
        // Right names are appended after the left ones, which shifts each right position by the
        // number of left variables.
        leftVariables.addAll(variables);
        variables = leftVariables;
        {
            final boolean originalExplain = explain;
            explain = false; // don't set index-to-variable names in the buildVariableToIndexMapping() call
            buildVariableToIndexMapping();
            explain = originalExplain;
        }

        rightChild.getQuantifier();
        boolean joinNeedsCache = true;
        
        PhysicalOperatorImpl rightPhysOp = currentPhysOp;
        
        final int leftQuantifier = leftChild.getQuantifier();
        // With no SQL update source on the right and a left quantifier of 2 or 3, the right
        // operator is wrapped in CachePhysOpImpl, unless it already implements ReseteablePhysOp,
        // in which case it is used as it is.
        if (!nestedSQLUpdate && ((leftQuantifier == 2) || (leftQuantifier == 3))) {
            if (currentPhysOp instanceof ReseteablePhysOp) {
                rightPhysOp = currentPhysOp;
            } else {
            rightPhysOp = new CachePhysOpImpl(currentPhysOp);
            buildIndexToVariableNames();
        }
        }
        // Without an SQL update source on the right, ProductPhysOpImpl is used; with one,
        // JoinPhysOpImpl is used. Each gets both index arrays and the condition index when a
        // condition exists.
        if (!nestedSQLUpdate)
        {
            if (join.getExpression() == null)
                currentPhysOp = new ProductPhysOpImpl(leftPhys, rightPhysOp, joinNeedsCache);
            else
            {
                final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, join.getExpression());
                currentPhysOp = new ProductPhysOpImpl(leftPhys, rightPhysOp, myLVar, myRVar, joinNeedsCache, index);
            }
        }
        else
        {
            if (join.getExpression() == null)
                currentPhysOp = new JoinPhysOpImpl(leftPhys, rightPhysOp, myLVar, joinNeedsCache);
            else
            {
                final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, join.getExpression());
                currentPhysOp = new JoinPhysOpImpl(leftPhys, rightPhysOp, myLVar, myRVar, joinNeedsCache, index);
            }
        }

        // Names are attached to the final product or join operator.
        buildIndexToVariableNames();
    }

    /**
     * Plans a let binding. fn:put and serialize children become built-in function operators. An
     * evaluate child becomes a let-evaluate operator, a return child is planned through its own
     * child, and any other child is wrapped in a LetPhysOpImpl. The output is always the let's
     * target alone.
     */
    public void visit(XLet let) throws XQueryException
    {
        isRoot = false;

        // The occurrence code and the type string are passed to each let operator built below.
        int occurrence = getOccurrence(let);
        final String varName = let.getTargetVariable();
        final XOperator letChild = let.getChild();

        if (AlgebraUtil.isXEvaluateWithFnPut(letChild))
        {
            assert(!let.isCopy());
            handleFnPut(let, (XEvaluate)letChild);
        
            // get variables
            variables = new ArrayList();
            variables.add(let.getTargetVariable());
        }
        else if (AlgebraUtil.isXEvaluateWithEllefenSerialize(letChild))
        {
	        handleEllefenSerialize(let, (XEvaluate)letChild);
	    
	        // get variables
	        variables = new ArrayList();
	        variables.add(let.getTargetVariable());
        }
        else
        {
            final String letType = (let.hasTypeDeclaration()) ? let.getTypeDeclaration().toString() : null;
            final MappedExpressionLocation letTypeErrorLocation = (let.hasTypeDeclaration()) ? new MappedExpressionLocation(let.getTypeDeclaration(),
                moduleStaticContext.getLocationURI(), MappedExpressionLocation.VARIABLE, varName, -1) : null;

            // Non-copy is asserted for evaluate and return children only; the default branch
            // passes isCopy to LetPhysOpImpl.
            switch (letChild.getOperatorKind())
            {
                case XOperator.XEVALUATE: // evaluate
                {
                    assert(!let.isCopy());
                    XEvaluate evaluate = (XEvaluate)letChild;
                    final int expressionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, evaluate.getExpression());
    
                    // build evaluate op as child
                    currentPhysOp = new LetEvaluateExpressionPhysOpImpl(varName, let.getQuantifier(), plan, expressionIndex, plan.isReferencedOnce(varName),
                        occurrence, letType, letTypeErrorLocation);
    
                    // get variables
                    variables = new ArrayList();
                    variables.add(let.getTargetVariable());
    
                    break;
                }
                case XOperator.XRETURN: // return
                {
                    assert(!let.isCopy());
                    final XReturn xretVar = (XReturn)letChild;
    
                    // compute return child
                    final XOperator xret = xretVar.getChild();
                    // The XReturn itself is not visited, so no project or return operator is
                    // built. Its child is planned, and the let reads the position of the return
                    // variable in that child's tuple.
                    xret.accept(this);
    
                    final Integer intIndex = (Integer)variableToIndexMap.get(xretVar.getTargetVariable());
                    assert(intIndex != null);
                    final int index = intIndex.intValue(); 
    
                    // For a child tuple [a,r,b] with return variable r, index is 1, and
                    // LetReturnPhysOpImpl takes value 1 from each child tuple.
                    currentPhysOp = new LetReturnPhysOpImpl(varName, let.getQuantifier(), currentPhysOp, index, plan.isReferencedOnce(varName), occurrence, letType,
                        letTypeErrorLocation);
    
                    // get variables
                    variables = new ArrayList();
                    variables.add(let.getTargetVariable());
    
                    break;
                }
                default:
                {
                    // compute child and get variables
                    letChild.accept(this);
                    assert(variables.size() == 1);
    
                    // add let
                    currentPhysOp = new LetPhysOpImpl(varName, let.isCopy(), let.getQuantifier(),
                        currentPhysOp, plan.isReferencedOnce(let.getTargetVariable()), occurrence, letType, letTypeErrorLocation);
                   
                    variables.set(0, let.getTargetVariable());
                    
                    break;
                }
            }
        }

        // One rebuild serves every branch, so the map always holds only the let's target at
        // position 0.
        buildVariableToIndexMapping();
    }

    public void visit(XOuterJoin ojoin) throws XQueryException
    {
        // Outer joins are not planned: any visit throws an XQueryException, which ends generation.
        throw new XQueryException();
    }

    /**
     * Keeps only the projected variables of the child's tuple. It maps each projected name to its
     * child position, sorts the positions, and rebuilds the list and map.
     */
    public void visit(XProject project) throws XQueryException
    {
        isRoot = false;

        // compute child
        final XOperator xoperatorExpr = project.getChild();
        xoperatorExpr.accept(this);

        final Set projectedVariables = project.getVariables();

        final int nrOfVariables = projectedVariables.size();
        final int[] indices = new int[nrOfVariables];
        final Iterator it = projectedVariables.iterator();
        for (int i = 0; i < nrOfVariables; i++)
        {
            // Each projected name must be in the child's map; a missing name trips the assertion
            // and then fails when the null is unboxed.
            final Integer intIndex = (Integer)variableToIndexMap.get(it.next());
            assert(intIndex != null);
            indices[i] = intIndex.intValue();  
        }

        // project indices are kept in ascending order
        Arrays.sort(indices);
        final ProjectPhysOpImpl projectPhysOp = new ProjectPhysOpImpl(indices, currentPhysOp);
        currentPhysOp = projectPhysOp;

        variables.retainAll(project.getVariables());
        buildVariableToIndexMapping();
        
        // consistency check
        assert(validateProjectPhysOpImpl(projectPhysOp));
    }
    
    /**
     * Checks that, for each output position i, the projection's name at i equals the child's name
     * at position projectIndices[i]. With child names {0:a,1:b,2:c} and indices [0,2], the
     * expected names are {0:a,1:c}. Any mismatch or missing map trips an assertion and returns
     * false.
     */
    private boolean validateProjectPhysOpImpl(ProjectPhysOpImpl projectPhysOp)
    {
        if (projectPhysOp == null)
        {
            assert (false);
            return false;
        }
        final int[] projectIndices = projectPhysOp.getProjectIndices();
        final Map indexToVariableNames = projectPhysOp.getIndexToVariableNames();
        
        if (projectIndices == null)
        {
            assert (false);
            return false;
        }
        if (indexToVariableNames == null)
            return true; // OK -> explain not enabled
        
        final Map ctIndexToVariableNames = projectPhysOp.getChild().getIndexToVariableNames();
        if (ctIndexToVariableNames == null)
        {
            assert (false);
            return false;
        }
        
        // The projection must name exactly as many positions as it projects.
        if (projectIndices.length != indexToVariableNames.size())
        {
            assert (false);
            return false;
        }
        
        for (int i = 0; i < projectIndices.length; i++)
        {
            final Integer intIndex = new Integer(i);
            if (!indexToVariableNames.containsKey(intIndex))
            {
                assert (false);
                return false;
            }
            final String varName = (String)indexToVariableNames.get(intIndex);
            if (varName == null)
            {
                assert (false);
                return false;
            }
            final Integer ctIntIndex = new Integer(projectIndices[i]);
            if (!ctIndexToVariableNames.containsKey(ctIntIndex))
            {
                assert (false);
                return false;
            }
            final String ctVarName = (String)ctIndexToVariableNames.get(ctIntIndex);
            if (!varName.equals(ctVarName))
            {
                assert (false);
                return false;
            }
        }
        return true;
    }

    /**
     * Renames a variable within the child's tuple. An operator is added only for a positional
     * variable or in explain mode; otherwise the rename changes only the list and the map.
     */
    public void visit(XRename rename) throws XQueryException
    {
        isRoot = false;

        // compute child
        final XOperator child = rename.getChild();
        child.accept(this);

        final String oldVar = rename.getSourceVariable();
        final String newVar = rename.getTargetVariable();
        final String posVar = rename.getPositionalVariable();

        // in explain mode a rename operator is added so that it shows up in the plan
        if (explain)
        {
            if (rename.hasPositionalVariable())
            {
                // add position operator
                currentPhysOp = new PositionPhysOpImpl(oldVar, newVar, posVar, currentPhysOp);
                // The positional variable is appended after the child's names, so it takes the
                // last position.
                variables.add(posVar);
            }
            else
            {
                // add rename operator
                currentPhysOp = new RenamePhysOpImpl(oldVar, newVar, currentPhysOp);
            }

            buildVariableToIndexMapping();
        }
        else if (rename.hasPositionalVariable())
        {
            // add position operator
            currentPhysOp = new PositionPhysOpImpl(oldVar, newVar, posVar, currentPhysOp);
            variables.add(posVar);

            buildVariableToIndexMapping();
        }
        // "tie" old variable to new
        Integer intIndex = (Integer)variableToIndexMap.get(rename.getSourceVariable());
        variableToIndexMap.put(rename.getTargetVariable(), intIndex);

        // replace old variable in list
        variables.set(intIndex.intValue(), rename.getTargetVariable());
    }

    /**
     * Projects the child's tuple onto the return variable and, when that variable's quantifier is
     * not 0, adds a ReturnPhysOpImpl on top. The output has the return variable alone.
     */
    public void visit(XReturn xret) throws XQueryException
    {
        isRoot = false;

        // get return variable type
        final int returnVariableQuantifier = (AlgebraGetXQTypeVariable.getXQTypeVariable(xret.getChild(), xret.getTargetVariable())).quantifier();

        // compute return child
        final XOperator xoperator = xret.getChild();
        xoperator.accept(this);
        final String resultVar = xret.getTargetVariable();
        final Integer integer = (Integer)variableToIndexMap.get(resultVar);
        assert(integer != null);
        // Position of the return variable in the child's tuple: for a child [a,r], projectIndices
        // is [1].
        final int[] projectIndices = {integer.intValue()};

        // project onto the return variable
        currentPhysOp = new ProjectPhysOpImpl(projectIndices, currentPhysOp);

        variables.clear();
        variables.add(xret.getTargetVariable());

        buildVariableToIndexMapping();

        // init return op
        if (returnVariableQuantifier != 0)
        {
            currentPhysOp = new ReturnPhysOpImpl(currentPhysOp);

            variables.clear();
            variables.add(xret.getTargetVariable());

            buildVariableToIndexMapping();
        }
    }

    /**
     * Filters the child's tuples with the select expression. Output variables and positions stay
     * those of the child, so only the names are attached to the new operator.
     */
    public void visit(XSelect select) throws XQueryException
    {
        isRoot = false;

        // compute child and get variables
        select.getChild().accept(this);
        // The plan index of every child variable is passed along with the expression index.
        final int[] selectVariables = new int[variables.size()];

        for (int i = 0; i < variables.size(); i++)
            selectVariables[i] = plan.getIndexForVariable((String) variables.get(i));

        // add select expression and generate plan
        final int index = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, select.getExpression());
        currentPhysOp = new SelectPhysOpImpl(index, currentPhysOp, selectVariables);
        
        buildIndexToVariableNames();
    }

    /**
     * Plans a sequence: each child is planned separately, must produce one variable, and becomes
     * one member of a SequencePhysOpImpl whose output is the sequence's target alone.
     */
    public void visit(XSequence seq) throws XQueryException
    {
        isRoot = false;

        final Set allExternalVariablesInSequence = seq.getAllExternalVariables();
        // Plan indices of the external variables are computed before any child is visited.
        final int[] indexOfVariables = plan.getIndicesOfVariables(allExternalVariablesInSequence);

        final int size = seq.size();
        final PhysicalOperator[] physicalOperators = new PhysicalOperator[size];
        
        for (int i = 0; i < size; i++)
        {
            // Each visit overwrites currentPhysOp, so each child's operator is stored in the array
            // right after its visit.
            seq.getChild(i).accept(this);
            assert(currentPhysOp.getVariablesSize() == 1);
            physicalOperators[i] = currentPhysOp;
        }

        currentPhysOp = new SequencePhysOpImpl(seq.getQuantifier(), physicalOperators, indexOfVariables);

        variables = new ArrayList();
        variables.add(seq.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Same shape as visit(XEvery): the single child's operator is wrapped, here in a
     * some-quantifier operator, and the output is the quantifier's target alone.
     */
    public void visit(XSome some) throws XQueryException
    {
        isRoot = false;

        assert(1 == some.size());
        some.getChild(0).accept(this);
        currentPhysOp = new SomeQuantifiedExpressionPhysOpImpl(plan, currentPhysOp, getSatisfiesVariable(some));

        variables.clear();
        variables.add(some.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Sorts the child's tuples. variables and the map are left as the child built them, because
     * the sort operator keeps the child's tuple layout.
     */
    public void visit(XSort xsort) throws XQueryException
    {
        isRoot = false;

        // setup sort op
        final XOperator child = xsort.getChild(); 
        child.accept(this);
        final int childQuantifier = child.getQuantifier(); 
        // Caching is requested only for child quantifiers 2 and 3.
        final boolean needCache = childQuantifier == 2 || childQuantifier == 3;
        // The sort operator receives the child's name-to-position map along with the order-by
        // expression and the module's default collation.
        final SortPhysOpImpl sortPhysOp = new SortPhysOpImpl(plan, planPrepareContext, moduleStaticContext.getDefaultCollation(), xsort.getExpression(),
            variableToIndexMap, currentPhysOp, needCache);
        // The child's names are copied as they are, and are null when explain is off.
        sortPhysOp.setIndexToVariableNames(sortPhysOp.getChild().getIndexToVariableNames());

        currentPhysOp = sortPhysOp;
    }

    /**
     * Plans a data source. Single file, built-in or stream sources get a streaming or
     * SaxonSourcePhysOpImpl operator; any other source gets a batch or plain source operator. In
     * SQL update mode, plain and batch source operators may be recorded in sourcesMapping.
     */
    public void visit(XSource xsource) throws XQueryException
    {
        // Read by visit(XJoin) after its right child is visited. A source only sets the flag, so
        // it shows whether any source visited since the join cleared it is an SQL update.
        isSqlUpdateSubTree = isSqlUpdateSubTree || xsource.isSqlUpdate();
        // The same stream test runs again below to pick between the streaming and the Saxon
        // operator.
        if (AlgebraUtil.isSingleSourceFileOrBuiltin(xsource) || AlgebraUtil.isSingleSourceStream(xsource))
        {
            final ExpressionEvaluator expressionExpressionEvaluator = planPrepareContext.getExpressionEvaluator();

            String[] vars;
            if (AlgebraUtil.isSingleSourceStream(xsource))
            {
                // get specific stream info
                final StreamInfo streamInfo = xsource.getSourceId().getStreamInfo();
                
                // operator of the previous stream, for intermediate streams
                final StreamingSourcePhysOpImpl pStreamingSourcePhysOpImpl = streamInfo.isIntermediate() ? (StreamingSourcePhysOpImpl)streamInfoToOperator.get(streamInfo.getPrevious()) : null;
                
                // find tree number this operator is part of (to avoid reading joined trees more than once) 
                final short nrOfStreamTree = streamInfo.isIntermediate() ? pStreamingSourcePhysOpImpl.getStreamTreeId() : plan.nrOfStreamTrees++;
                
                // find out which operator in this tree this operator is
                if (plan.streamTreeToOperatorCounter == null)
                    plan.streamTreeToOperatorCounter = new HashMap();
                // The per-tree counter is increased, and the value Counter.increase returns less
                // one becomes this operator's number within its tree.
                final short nrOfStreamOperator = (short)(Counter.increase(plan.streamTreeToOperatorCounter, new Integer(nrOfStreamTree)) - 1);
                
                // build streaming operator
                final StreamingSourcePhysOpImpl targetPhysicalOperator = new StreamingSourcePhysOpImpl(xsource.getQuantifier(), (FLWORExpr)xsource.getExpression(), plan,
                    xsource.getStaticContext(), xsource.getMainModule(), planPrepareContext, streamInfo, nrOfStreamOperator, nrOfStreamTree, pStreamingSourcePhysOpImpl, isRoot);

                // add this to our result list of streaming operators
                if (streamInfoToOperator == null)
                    streamInfoToOperator = new HashMap(); 
                // Registered so that a later intermediate stream can find this operator as its
                // previous one.
                streamInfoToOperator.put(streamInfo, targetPhysicalOperator);
                
                vars = targetPhysicalOperator.getVariables();
                currentPhysOp = targetPhysicalOperator;
            }
            else
            {
                final SaxonSourcePhysOpImpl targetPhysicalOperator = new SaxonSourcePhysOpImpl(xsource.getQuantifier(), expressionExpressionEvaluator,
                    xsource.getStaticContext(), xsource.getMainModule(), planPrepareContext.getStaticContext(), plan, (FLWORExpr)xsource.getExpression(), isRoot);
                vars = targetPhysicalOperator.getVariables();
                currentPhysOp = targetPhysicalOperator;
            }

            assert(vars != null && vars.length > 0);
            assert(currentPhysOp != null);
            
            variables = new ArrayList(vars.length);
            for (int i = 0; i < vars.length; i++)
                variables.add(vars[i]);

            buildVariableToIndexMapping();
        }
        else
        {
            // Sources registered by a batch join get the batch operator with the minimum batch
            // size; all others get the plain operator, which also receives isRoot and execOnce.
            currentPhysOp = (batchXSources.contains(xsource))?
                new BatchSourcePhysOpImpl(xsource.getQuantifier(), plan, planPrepareContext, xsource.getStaticContext(), xsource.getMainModule(),
                (FLWORExpr)xsource.getExpression(), xsource.getSourceId(), willPrepareMultipleTimes(), xsource.getCapabilities(),
                ((PrepareContextImpl)planPrepareContext).getMinBatchSize(), xsource.isTypeSafe(), xsource.isSqlUpdate()):
                new SourcePhysOpImpl(xsource.getQuantifier(), plan, planPrepareContext, xsource.getStaticContext(), xsource.getMainModule(), 
                (FLWORExpr)xsource.getExpression(), xsource.getSourceId(), isRoot, willPrepareMultipleTimes(), execOnce, xsource.getCapabilities(),
                xsource.isTypeSafe(), xsource.isSqlUpdate());

            if (isSqlUpdate) {
            	final String sourceId = xsource.getSourceId().getSourceId();
            	assert (sourceId != null); // not a single file, builtin or stream source
            	if (allSqlUpdateSources.contains(sourceId)) {
            		// Only sources whose id is one of the batch context's update sources are
            		// recorded; the assertion requires each XSource to be recorded only once.
            		final Object prev = sourcesMapping.put(xsource, currentPhysOp); // attach to XSource expression
            		assert (prev == null);
            	}
            }
            
            // Both branches are read through SourcePhysOpImpl, so the batch operator must be a
            // SourcePhysOpImpl for this cast to succeed.
            final String[] vars = ((SourcePhysOpImpl)currentPhysOp).getVariables();
            variables = new ArrayList(vars.length);
            for (int i = 0; i < vars.length; i++)
                variables.add(vars[i]);

            buildVariableToIndexMapping();
        }

        // Cleared after the operator is built, so this source still received the incoming isRoot
        // value.
        isRoot = false;
    }

    /**
     * Plans a tag expression as a TagPhysOpImpl, given both the evaluator index and a stream
     * reader compiled from the same expression. The output is the tag's target alone.
     */
    public void visit(XTag xtag) throws XQueryException
    {
        isRoot = false;

        // build expression op
        final Expression expression = xtag.getExpression();
        final int expressionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expression);
        final ExpressionToXQueryStreamReader expressionStream = ExpressionToXQueryStreamReader.compile(expression, moduleStaticContext);

        // As elsewhere, the isReferencedOnce result is passed as moreUsages.
        final boolean moreUsages = plan.isReferencedOnce(xtag.getTargetVariable());

        currentPhysOp = new TagPhysOpImpl(xtag.getQuantifier(), plan, expressionStream, expressionIndex, moreUsages);

        variables = new ArrayList();
        variables.add(xtag.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Plans a transform by visiting three children in order: variables, modify, return. The three
     * resulting operators, copy index pairs and variable plan indices are combined into a
     * TransformPhysOpImpl with the transform's target as its only output.
     */
    public void visit(XTransform xtrans) throws XQueryException
    {
        XOperator varsChild = xtrans.getVariablesChild();

        varsChild.accept(this);

        // build the source expression.
        PhysicalOperatorImpl varsPhys = currentPhysOp;

        // Plan indices of the variables child's output, taken before the later visits replace
        // variables.
        int[] myVar = new int[variables.size()];
        for (int i = 0; i < variables.size(); i++)
        {
            myVar[i] = plan.getIndexForVariable((String) variables.get(i));
        }

        // Each map entry pairs a copied variable with its copy's name; entry k gives
        // copyFromIndexes[k] and copyToIndexes[k]. For entry a to a_copy, with plan indices 3 and
        // 9, the pair is 3 and 9.
        final Map copyVarNamesMap = AlgebraUtil.getAllVariablesToCopy(xtrans);
        
        // what names we use/reserve for the copy variables.
        final int[] copyFromIndexes = new int[copyVarNamesMap.size()];
        final int[] copyToIndexes = new int[copyVarNamesMap.size()];

        int index = 0;
        Iterator it = copyVarNamesMap.entrySet().iterator();
        while (it.hasNext())
        {
            final Map.Entry entry = (Map.Entry)it.next();
            final String varName = (String)entry.getKey();
            final String tgtCopyName = (String)entry.getValue();
            copyFromIndexes[index] = plan.getIndexForVariable(varName);
            copyToIndexes[index] = plan.getIndexForVariable(tgtCopyName);
            ++index;
        }

        // compute child
        final XOperator modifyChild = xtrans.getModifyChild();
        // Each child visit overwrites currentPhysOp, so every result is kept in a local before the
        // next visit.
        modifyChild.accept(this);
        PhysicalOperatorImpl modifyPhys = currentPhysOp;

        final XOperator returnChild = xtrans.getReturnChild();
        returnChild.accept(this);
        PhysicalOperatorImpl returnPhys = currentPhysOp;

        // The transform is given a location without position or URI.
        ExpressionLocation targetExpressionLocation = new ExpressionLocation(-1, -1, null);
        currentPhysOp = new TransformPhysOpImpl(xtrans.getQuantifier(), targetExpressionLocation, varsPhys, modifyPhys, returnPhys, copyFromIndexes, copyToIndexes, myVar,
            xtrans.getTargetVariable());

        variables = new ArrayList();
        variables.add(xtrans.getTargetVariable());

        buildVariableToIndexMapping();

    }

    /**
     * Plans an ungroup without visiting any child; the operator reads the source variable by its
     * plan index and outputs the target variable alone.
     */
    public void visit(XUngroup ungroup) throws XQueryException
    {
        isRoot = false;

        String outVar = ungroup.getSourceVariable();
        int outIx = plan.getIndexForVariable(outVar);
        String resVar = ungroup.getTargetVariable();

        currentPhysOp = new UngroupPhysOpImpl(ungroup.getQuantifier(), plan, outIx, resVar, outVar);

        variables = new ArrayList();
        variables.add(ungroup.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Plans one update primitive: insert, delete, rename or replace. It chooses an operation code
     * from the expression kind, finds the plan indices of the target and new-value variables, and
     * builds an UpdatePhysOpImpl whose output is the update's target alone.
     */
    public void visit(XUpdate x) throws XQueryException
    {
        final Expression expression = x.getExpression();
        Expression targetExpression = null;
        Expression newValueExpression = null;
        int updateOperationType = 0;

        // Each kind and insert position sets the operation code that UpdatePhysOpImpl receives; a
        // replace chooses between two codes depending on isValueOf.
        switch (expression.getExpressionKind())
        {
            case Expression.INSERT_EXPR: // insert
                targetExpression = ((InsertExpr)expression).getTargetExpression();
                newValueExpression = ((InsertExpr)expression).getSourceExpression();
                switch (((InsertExpr)expression).getInsertExprTargetChoice())
                {
                    case InsertExpr.INTO:
                        updateOperationType = 2;
                        break;
                    case InsertExpr.AS_FIRST_INTO:
                        updateOperationType = 3;
                        break;
                    case InsertExpr.AS_LAST_INTO:
                        updateOperationType = 4;
                        break;
                    case InsertExpr.AFTER:
                        updateOperationType = 1;
                        break;
                    case InsertExpr.BEFORE:
                        updateOperationType = 0;
                        break;
                    default:
                        assert (false);
                }
                break;
            case Expression.DELETE_EXPR: // delete
                targetExpression = ((DeleteExpr)expression).getTargetExpression();
                updateOperationType = 6;
                break;
            case Expression.RENAME_EXPR: // rename
                targetExpression = ((RenameExpr)expression).getTargetExpression();
                newValueExpression = ((RenameExpr)expression).getNewNameExpression();
                updateOperationType = 10;
                break;
            case Expression.REPLACE_EXPR: // replace
                targetExpression = ((ReplaceExpr)expression).getTargetExpression();
                newValueExpression = ((ReplaceExpr)expression).getNewValueExpression();
                if (((ReplaceExpr)expression).isValueOf())
                    updateOperationType = 8;
                else
                    updateOperationType = 7;
                break;
            default:
                assert (false);
        }
        // Target and new value must already be plain variable references; the casts below rely on
        // this.
        assert (targetExpression instanceof VarName);
        assert (newValueExpression instanceof VarName || newValueExpression == null);

        final QName targetQName = ((VarName)targetExpression).getName();
        // Variables are looked up in the plan by the local part of their QName.
        final int targetIndex = plan.getIndexForVariable(targetQName.getLocalPart());
        // Stays -1 with a null new-value name when the update has no new value, as for delete.
        int newValueIndex = -1;
        QName newValueQName = null;
        if (newValueExpression != null)
        {
            newValueQName = ((VarName)newValueExpression).getName();
            newValueIndex = plan.getIndexForVariable(newValueQName.getLocalPart());
        }
        final String locationURI = expression.getLocationUri(planPrepareContext.getStaticContext());
        // The target and any new value must share the update expression's location URI, where both
        // being null also counts as equal.
        assert ((targetExpression.getLocationUri(planPrepareContext.getStaticContext()) == null && locationURI == null) || targetExpression.getLocationUri(
            planPrepareContext.getStaticContext()).equals(locationURI));
        assert (newValueExpression == null ||
            ((newValueExpression.getLocationUri(planPrepareContext.getStaticContext()) == null && locationURI == null) || newValueExpression.getLocationUri(
                planPrepareContext.getStaticContext()).equals(locationURI)));

        final boolean automaticUpdate = planPrepareContext.getAutomaticUpdate();

        // Only a rename passes a namespace context; every other kind passes null.
        final Map namespaceContext = (expression.getExpressionKind() == Expression.RENAME_EXPR) ? ((RenameExpr)expression).getNsContext() : null;

        currentPhysOp = new UpdatePhysOpImpl(new ExpressionLocation(expression, locationURI), new ExpressionLocation(targetExpression, locationURI),
            (newValueExpression == null) ? new ExpressionLocation(-1, -1, null) : new ExpressionLocation(newValueExpression, locationURI), namespaceContext, x
                .getTargetVariable(), targetIndex, newValueIndex, updateOperationType, targetQName.toString(), (newValueQName != null) ? newValueQName.toString() : null,
            automaticUpdate);

        variables = new ArrayList();
        variables.add(x.getTargetVariable());

        buildVariableToIndexMapping();
    }

    /**
     * Plans a window over the sequence of its ungroup child. Fixed fn:true or fn:false conditions
     * are passed as Booleans without planning them; other conditions are planned as operators. The
     * output is the window's target followed by each bound start and end variable that is present.
     */
    public void visit(XWindow window) throws XQueryException
    {
        assert (window.getChild() instanceof XUngroup); // the window operates directly on an ungroup
        final XUngroup ungroup = (XUngroup)window.getChild();
        // The ungroup child itself is never visited; only its source variable's plan index is
        // used.
        final int ungroupSourceIndex = plan.getIndexForVariable(ungroup.getSourceVariable());

        // Start condition
        final XOperator startConditionChild = window.getStartConditionChild();
        // A null result means the start condition is not a constant and has to be planned as an
        // operator.
        final Boolean startBooleanResult = getXEvaluateFixedBooleanResult(startConditionChild);
        PhysicalOperatorImpl startConditionPhysOp = null;
        int[] startConditionReferenceIndices = null;
        if (startBooleanResult == null)
        {
            startConditionChild.accept(this);
            startConditionPhysOp = currentPhysOp;

            // The plan indices of the condition's external variables are passed with its operator.
            Set varSet = window.getStartConditionChild().getAllExternalVariables();
            Iterator itVar = varSet.iterator();
            int index = 0;
            startConditionReferenceIndices = new int[varSet.size()];
            while (itVar.hasNext())
                startConditionReferenceIndices[index++] = plan.getIndexForVariable((String)itVar.next());
        }

        // End condition
        Boolean endBooleanResult = null;
        PhysicalOperatorImpl endConditionPhysOp = null;
        int[] endConditionReferenceIndices = null;
        if (window.hasEndConditionChild())
        {
            final XOperator endConditionChild = window.getEndConditionChild();
            endBooleanResult = getXEvaluateFixedBooleanResult(endConditionChild);
            if (endBooleanResult == null)
            {
                endConditionChild.accept(this);
                endConditionPhysOp = currentPhysOp;

                Set varSet = window.getEndConditionChild().getAllExternalVariables();
                Iterator itVar = varSet.iterator();
                int index = 0;
                endConditionReferenceIndices = new int[varSet.size()];
                while (itVar.hasNext())
                    endConditionReferenceIndices[index++] = plan.getIndexForVariable((String)itVar.next());
            }
        }
        else
            endConditionReferenceIndices = new int[0]; // empty array when there is no end condition

        // WindowPhysOpImpl
        int nrOfVariables = 0;
        // The list is reset after the condition visits, so condition outputs never become part of
        // the window's tuple.
        variables = new ArrayList();

        final int output = plan.getIndexForVariable(window.getTargetVariable());
        variables.add(window.getTargetVariable());
        nrOfVariables++;

        PhysicalOperatorImpl windowPhysOpImpl = null;

        final boolean moreUsages = plan.isReferencedOnce(window.getTargetVariable());

        // Absent variables keep -1. For a window binding only a start item s and an end item e:
        // variables = [w,s,e], nrOfVariables = 3, and startPosition, startPrevious, startNext,
        // endPosition, endPrevious and endNext stay -1.
        int startItem = -1;
        int startPosition = -1;
        int startPrevious = -1;
        int startNext = -1;

        int endItem = -1;
        int endPosition = -1;
        int endPrevious = -1;
        int endNext = -1;

        if (window.hasStartItem())
        {
            startItem = plan.getIndexForVariable(window.getStartItem());
            variables.add(window.getStartItem());
            nrOfVariables++;
        }

        if (window.hasStartItemPosition())
        {
            startPosition = plan.getIndexForVariable(window.getStartItemPosition());
            variables.add(window.getStartItemPosition());
            nrOfVariables++;
        }

        if (window.hasStartPreviousItem())
        {
            startPrevious = plan.getIndexForVariable(window.getStartPreviousItem());
            variables.add(window.getStartPreviousItem());
            nrOfVariables++;
        }

        if (window.hasStartNextItem())
        {
            startNext = plan.getIndexForVariable(window.getStartNextItem());
            variables.add(window.getStartNextItem());
            nrOfVariables++;
        }

        if (window.hasEndItem())
        {
            endItem = plan.getIndexForVariable(window.getEndItem());
            variables.add(window.getEndItem());
            nrOfVariables++;
        }

        if (window.hasEndItemPosition())
        {
            endPosition = plan.getIndexForVariable(window.getEndItemPosition());
            variables.add(window.getEndItemPosition());
            nrOfVariables++;
        }

        if (window.hasEndPreviousItem())
        {
            endPrevious = plan.getIndexForVariable(window.getEndPreviousItem());
            variables.add(window.getEndPreviousItem());
            nrOfVariables++;
        }

        if (window.hasEndNextItem())
        {
            endNext = plan.getIndexForVariable(window.getEndNextItem());
            variables.add(window.getEndNextItem());
            nrOfVariables++;
        }

        windowPhysOpImpl = new WindowPhysOpImpl(nrOfVariables, window.getType(), ungroupSourceIndex, output, moreUsages, startConditionPhysOp,
            startConditionReferenceIndices, startBooleanResult, startItem, startPosition, startPrevious, startNext,
            endConditionPhysOp, endConditionReferenceIndices, endBooleanResult, window.isOnlyEnd(), endItem, endPosition, endPrevious, endNext
            );

        currentPhysOp = windowPhysOpImpl;

        buildVariableToIndexMapping();
    }

    // returns a fixed Boolean if xop evaluates a constant boolean built-in function call, null otherwise
    private Boolean getXEvaluateFixedBooleanResult(XOperator xop)
    {
        // Any other operator, expression kind or built-in function yields null.
        Boolean res = null;
        if (xop instanceof XEvaluate)
        {
            final Expression expr = ((XEvaluate)xop).getExpression();
            if (expr.getExpressionKind() == Expression.FUNCTION_CALL)
                switch (((FunctionCall)expr).getBuiltInFunction())
                {
                    case BuiltInFunctions.FN_FALSE:
                        res = Boolean.FALSE;
                        break;
                    case BuiltInFunctions.FN_TRUE:
                        res = Boolean.TRUE;
                        break;
                }
        }
        return res;
    }

    /**
     * Returns the first name the set's iterator yields. The set must not be empty, or next throws.
     */
    private String getSatisfiesVariable(XQuantify quantify)
    {
        final Set expressionVariables = quantify.getExpressionVariables();
        return (String)expressionVariables.iterator().next();
    }

    /**
     * Decides whether a dependent join can be batched. This requires a maximum batch size above 1
     * and a left quantifier of 2 or 3; the right subtree is then scanned against the left's
     * declared variables. Returns null when no batch variable is found, for example whenever the
     * maximum batch size is 1.
     */
    static BatchInfo GetBatchInfo(XDJoin join, PlanPrepareContext planPrepareContext, Comparator comparator) throws XQueryException
    {
        BatchInfo res = null;

        if (((PrepareContextImpl)planPrepareContext).getMaxBatchSize() > 1)
        {
            final int quantifier = join.getLeftChild().getQuantifier();
            if (quantifier == 2 || quantifier == 3)
            {
                final XOperator r = join.getRightChild();
                final BatchInfo bi = new BatchInfo(comparator);
                final Set allDeclaredVars = join.getLeftChild().getAllDeclaredVariables();
                r.accept(new BatchInfoVisitor(bi, allDeclaredVars, (PrepareContextImpl)planPrepareContext));
                if (bi.batchVars.size() > 0)
                {
                    // Batch variables imply at least one batch source, which visit(XDJoin)
                    // registers in batchXSources.
                    assert (bi.xSources.size() > 0);
                    res = bi;
                }
            }
        }

        return res;
    }
    
    /**
     * Chooses the built-in operator class from the call's built-in function id. Any id not listed
     * trips the assertion and then throws an XQueryException.
     */
    private BuiltInFunctionPhysOpImpl getBuiltInFunctionPhysOpImpl(final FunctionCall functionCall, final ExpressionLocation expressionLocation,
        final MappedExpressionLocation[] argumentLocations, final int[] variableIndices, final Value[] constants) throws XQueryException
    {
        assert(functionCall != null);
        if (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE)
            return new BuiltInFunctionPhysOpImpl.Serialize(expressionLocation, argumentLocations, variableIndices, constants);

        else if (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL)
        {
        	return new BuiltInFunctionPhysOpImpl.SerializeToUrl(expressionLocation, argumentLocations, variableIndices, constants);
        }

        else if (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_PUT)
            return new BuiltInFunctionPhysOpImpl.FnPut(expressionLocation, argumentLocations, variableIndices, constants);
        
        else if (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64)
        	return new BuiltInFunctionPhysOpImpl.SerializeToBase64(expressionLocation, argumentLocations, variableIndices, constants);
        
        assert(false);
        throw new XQueryException();
    }
    
    /**
     * Builds a built-in function operator for a call whose arguments are each either a variable or
     * a literal. Its output is the evaluate's target, and in explain mode it also records the let
     * target, the argument texts and the external variables.
     */
    private void handle(final XLet xLet, final XEvaluate xEvaluate) throws XQueryException
    {
        final FunctionCall functionCall = (FunctionCall)xEvaluate.getExpression();
        final ExpressionLocation expressionLocation = new ExpressionLocation(functionCall, moduleStaticContext.getLocationURI());
        
        // arguments of the form $var or literal constants to support
        final MappedExpressionLocation[] argumentLocations = new MappedExpressionLocation[functionCall.nrOfArguments()];
        final int[] variableIndices = new int[functionCall.nrOfArguments()];
        final Value[] constants = new Value[functionCall.nrOfArguments()];
        
        final String[] argumentsForExplainPlan = explain? new String[functionCall.nrOfArguments()]: null;  
        
        for (int i = 0; i < functionCall.nrOfArguments(); i++)
        {
            final Expression expression = functionCall.getArguments().get(i);
            // For a variable argument, variableIndices[i] holds its plan index and constants[i]
            // stays null. For a literal, constants[i] holds the converted value and
            // variableIndices[i] stays 0.
            if (expression.getExpressionKind() == Expression.VAR_NAME)
            {
                final VarName variable = (VarName)expression;
                variableIndices[i] = plan.getIndexForVariable(variable.getName().getLocalPart());
                assert(variableIndices[i] >= 0);
            }
            else
                constants[i] = StaticToSaxon.convertLiteral(expression);
            
            // Argument locations are numbered from 1 and carry the function's name.
            argumentLocations[i] = new MappedExpressionLocation(functionCall, moduleStaticContext.getLocationURI(), MappedExpressionLocation.FUNCTION,
                functionCall.getName().toString(), i + 1);
            
            if (argumentsForExplainPlan != null)
                argumentsForExplainPlan[i] = expression.toString();
        }
        
        final BuiltInFunctionPhysOpImpl builtInFunctionPhysOp = getBuiltInFunctionPhysOpImpl(functionCall, expressionLocation, argumentLocations, variableIndices, constants);
        currentPhysOp = builtInFunctionPhysOp;
        
        // The let target is null when called from visit(XEvaluate), which has no enclosing let.
        if (explain)
            builtInFunctionPhysOp.setPlanExplainInformation((xLet == null)? null: xLet.getTargetVariable(), xEvaluate.getTargetVariable(), argumentsForExplainPlan,
                (String[])xEvaluate.getAllExternalVariables().toArray(new String[xEvaluate.getAllExternalVariables().size()]));
        
        variables = new ArrayList();
        variables.add(xEvaluate.getTargetVariable());

        buildVariableToIndexMapping();
    }
    
    private void handleEllefenSerialize(final XLet xLet, final XEvaluate xEvaluate) throws XQueryException
    {
        // An assertion-checked entry point that delegates to handle.
        assert (AlgebraUtil.isXEvaluateWithEllefenSerialize(xEvaluate));
        
        handle(xLet, xEvaluate);
    }

    private void handleFnPut(final XLet xLet, final XEvaluate xEvaluate) throws XQueryException
    {
        // An assertion-checked entry point that delegates to handle.
        assert (AlgebraUtil.isXEvaluateWithFnPut(xEvaluate));
        
        handle(xLet, xEvaluate);
    }

    /**
     * Rebuilds the map from the current list, name to position. With a repeated name, the later
     * position wins. The names are then attached to currentPhysOp, so this must run only after
     * currentPhysOp is the operator the list describes.
     */
    private void buildVariableToIndexMapping()
    {
        variableToIndexMap = new HashMap(variables.size());
        for (int i = 0; i < variables.size(); i++)
            variableToIndexMap.put((String)variables.get(i), new Integer(i));
        
        buildIndexToVariableNames();
    }
    
    private void buildIndexToVariableNames()
    {
        // Does nothing outside explain mode, which is why operators built then have no
        // index-to-name map.
        if (explain)
        {
            // uses the last variables ArrayList to generate
            final Map indexToVariableNames = createIndexToVariableNames(variables.iterator());
            assert(currentPhysOp != null);
            currentPhysOp.setIndexToVariableNames(indexToVariableNames);
        }
    }

    /**
     * Inverts variableToIndexMap over the given names, giving an unmodifiable position-to-name
     * map. Every name must be in the map; [a,b] gives {0:a,1:b}.
     */
    private Map createIndexToVariableNames(final Iterator varIt)
    {
        final Map indexToVarNames = new HashMap();

        while (varIt.hasNext())
        {
            final Object var = varIt.next();
            final Object index = variableToIndexMap.get(var);
            assert(index != null && var != null);
            indexToVarNames.put(index, var);
        }
        return Collections.unmodifiableMap(indexToVarNames);
    }

    /**
     * Main and variable algebras are prepared once. A function algebra is prepared more than once
     * unless it is called only once. An unknown type trips the assertion and returns true.
     */
    private boolean willPrepareMultipleTimes()
    {
        switch (algebra.getType())
        {
            case Algebra.TYPE_MAIN:
            case Algebra.TYPE_VARIABLE:
                return false;
            case Algebra.TYPE_FUNCTION:
                return !algebra.isCalledOnce();
        }
        assert(false);
        return true;
    }

    /**
     * Maps the let's type occurrence indicator 100, 101, 102, 103 and 104 to 1, 3, 2, 0 and -1.
     * Both an untyped let and an unknown indicator, the latter after the assertion when assertions
     * are off, give 3.
     */
    private static int getOccurrence(XLet xlet)
    {
        assert(xlet != null);

        if (xlet.hasTypeDeclaration())
        {
            final int oi = xlet.getTypeDeclaration().getOccurrenceIndicator();
            switch (oi)
            {
                case 100:
                    return 1;
                case 101:
                    return 3;
                case 102:
                    return 2;
                case 103:
                    return 0;
                case 104:
                    return -1;
            }
            assert(false);
        }
        return 3;
    }
}
