package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.xtuple.BatchJoinSequence;
import com.ellefen.xquery.mediator.xtuple.ResultSequence;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.SubXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;

import java.util.Map;

/**
 * Source operator that evaluates its external query for a whole batch of
 * bindings of its external variables at once.
 * <br/><br/>
 *
 * For every XTuple in the current batch one parameter set is added to the
 * prepared statement; the statement is then executed once and its result is
 * split into the results per XTuple at batch separator elements.
 * Batches smaller than {@link #minBatchSize} are evaluated one XTuple at a
 * time by the base class.
 */
public class BatchSourcePhysOpImpl extends SourcePhysOpImpl {

    /**
     * Both built-in function declarations are looked up once per class, and only the first entry
     * of each lookup result is used; makeBatchQuery wraps them in calls to build every batch
     * query.
     */
    private static final FunctionDecl ExtVarInstancesDecl =
        StaticContext.getBuiltInFunction(new QName(null,
                                                                 "extVarInstances", 
                                                                 "http://www.datadirect.com/xquery/sql-adaptor"))[0];

    private static final FunctionDecl ExtVarInstanceDecl =
        StaticContext.getBuiltInFunction(new QName(null,
                                                                 "extVarInstance", 
                                                                 "http://www.datadirect.com/xquery/sql-adaptor"))[0];

    static {
        // Checked only when assertions are enabled; otherwise a failed lookup surfaces later, when
        // makeBatchQuery builds a call on a null declaration.
        assert (ExtVarInstancesDecl != null && ExtVarInstanceDecl != null);
    }

    /**
     * Shared by createSeparator, which emits the separator, and isSeparator, which detects it;
     * both also compare the same namespace URI, so the two must change together.
     */
    private static final String BATCH_SEPARATOR_LOCALPART = "batch_separator";

    // ===================
    // Initialized in constructor
    // ===================

    /** The basic external query data */
    protected SQLQueryData query_batch_default;

    /** The optimized external query data */
    protected SQLQueryData query_batch_optimized;

    /** Batches smaller than this are evaluated in a nested loop */
    int minBatchSize;

    // ===================
    // Constructors
    // ===================

    public BatchSourcePhysOpImpl(int opIndex, ExecutionPlanImpl plan,
		   PlanPrepareContext prepareContext,
		   StaticContext staticContext,
		   ModuleStaticContext moduleStaticContext,
		   FLWORExpr flworExpr,
		   SourceId sourceId, boolean sourceIsCached,
                   Map variableIndices,
                   int minBatchSize,
                   boolean adaptorSupportsUpdates,
                   boolean isUpdateOperator)
	throws XQueryException {

	super(opIndex, plan, prepareContext, staticContext, moduleStaticContext, flworExpr, 
            sourceId, false, sourceIsCached, false, variableIndices,
            true, adaptorSupportsUpdates, isUpdateOperator, prepareContext.isExplain());

        // The batch operator is never built for update operators; this is enforced only by this
        // assertion.
        assert(!isUpdateOperator);

        this.minBatchSize = minBatchSize;
        // Must follow super: the batch queries are derived from query_default and query_optimized,
        // which the base constructor sets up.
        makeBatchQuery();
	}

    // ===================
    // Resource management
    // ===================

    /**
     * Drop the batch query compilations 
     */
    @Override
    public void prepareForExecution(ExecutionContext execContext) throws XQueryException {
        // makeBatchQuery already drops the query trees once the execution and logging text exist,
        // so both should already be null here; the assignments keep that true when assertions are
        // off.
        super.prepareForExecution(execContext);

        assert(query_batch_default.query == null);
        query_batch_default.query = null;

        if (query_batch_optimized != null) {
                assert(query_batch_optimized.query == null);
                query_batch_optimized.query = null;
        }
    }

    // ==================================
    // SourcePhysOpImpl Template Methods
    // ==================================

    /**
     * Prepare the default batch query at statement preparation time only when
     * the plan is being explained.
     */
    protected SourcePhysOpImpl.SQLQueryData prepareDuringPrepare() {

        // Outside an explain, nothing is prepared at statement preparation time; the batch query
        // is bound per batch in execute.
        return isPlanExplain ? query_batch_default : null;
    }

    /**
     * Prepare on the connection unless this is an update, except when normal
     * preparation is requested or the plan is being explained.
     */
    protected boolean doPrepareOnConnection(boolean doNormalPreparation) {

        return xmlUpdateNode == null ||
               doNormalPreparation ||
               isPlanExplain;
    }

	/**
	 * Standard visitation method.
	 *
	 * @param	visitor  the visitor of this operator.
	 */
    @Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

	/**
	 * Positions this operator on the current XTuple of the current batch.
	 * When a new batch starts, either evaluates it in a nested loop (batch smaller
	 * than {@link #minBatchSize}) or binds all its XTuples as parameter sets to the
	 * external query and executes that query once.
	 * @param	opCtx
     * NULL if first time called in this execution context on this operator;
     * otherwise the PhysOpContext returned by a prior call
     * @param execCtx is not NULL
     * @return the context of this operator
	 */
    public PhysicalOperatorContext execute(ExecutionPlanContext execCtx, PhysicalOperatorContext opCtx) 
      throws XQueryException {

        assert(execCtx != null);

        BatchSourceContext sourceCtx = (BatchSourceContext)getContext(execCtx, opCtx);

        // Get the current batch

        final BatchJoinSequence batchJoinSequence = (BatchJoinSequence)execCtx.getCurrentVariable(externalIndices[0]);

        // Batches below minBatchSize skip the batch query; the base class evaluates each XTuple on
        // its own, and position only tracks where in the batch we are.
        if (batchJoinSequence.getNrXTuplesInBatch() < minBatchSize) {

            sourceCtx.nestedLoop = true;

            // batchNr starts at -1, so the first call always takes this branch; a repeated batch
            // number means the caller moved on one XTuple.
            if (sourceCtx.batchNr != batchJoinSequence.getBatchNr()) {
                sourceCtx.position = 0;
                sourceCtx.batchNr = batchJoinSequence.getBatchNr();
            }
            else
                sourceCtx.position++;

            // Nested loop enables standard processing ...
            super.execute(execCtx, sourceCtx);
        } 
        else {

            sourceCtx.nestedLoop = false;

            if (sourceCtx.batchNr != batchJoinSequence.getBatchNr()) {

                // Strip the current batch sequences when doing optimized execution as far as possible
                // If stripping fails, stop using the optimized external query
                boolean optimized = (query_batch_optimized != null);
                // The loop stops at the first strip that fails, and the whole batch then uses the
                // default query; a half-stripped batch still falls back to the default.
                if (optimized) {
                    for (int extIx = 0; extIx < countExternal && optimized; extIx++)
                        if (externalIsOptimized[extIx])
                            optimized = ((BatchJoinSequence)execCtx.getCurrentVariable(externalIndices[extIx])).stripSequenceForExtVarOptimization();
                }

                // Actual adding of batches, which require the ExecutionContext
                sourceCtx.setQuery(execCtx, optimized ?  query_batch_optimized : query_batch_default, optimized);

                // Batch numbers only grow; seeing an older batch would mean results get matched to
                // the wrong XTuples.
                assert(sourceCtx.batchNr < batchJoinSequence.getBatchNr());
                sourceCtx.batchNr = batchJoinSequence.getBatchNr();

                if (logger.isLoggable())
                    logger.log("ADDBATCHES FOR: \n" + sourceCtx.query.queryForLogging);

                PreparedXMLStatement pstmt = sourceCtx.statement;

                int size = batchJoinSequence.getNrXTuplesInBatch();
                // One parameter set per XTuple, in batch order; each set's result ends in one
                // separator, which is how next maps the N result segments back to XTuples 0..N-1.
                for (int i = 0; i < size; i++) {

                    // Bind external variables from current batch
                    bindBatchExternalVariables(execCtx, pstmt, sourceCtx.query, i, optimized);
                    pstmt.addBatch();
                }

                if (logger.isLoggable())
                    logger.log("LAST POSITION IN BATCH: " + size);

                executeStatement(execCtx, sourceCtx);
                // Cleared so the first next call on the new result takes its reader as the start,
                // instead of skipping events of a reader that belonged to the previous batch.
                sourceCtx.originalResultStreamReader = null;

                sourceCtx.position = 0;
            } 
            else 
                sourceCtx.position++; // fine, now at next tuple of current batch
        }

        // The operator's position must equal the batch join sequence's position; otherwise the
        // results of one XTuple would be returned for another.
        assert(sourceCtx.position == batchJoinSequence.getBjPosition());
        // Tells next to open a new sub-stream at the next separator boundary.
        sourceCtx.startNextXTuple = true;

        return sourceCtx;
    }
    
    /**
	 * Gets the next result XTuple for the current XTuple of the batch, reading the
	 * batch result up to the next batch separator.
	 * However, when only the current batch is processed in a nested loop, let base class do the work.
	 * @param	opCtx is not NULL.
	 * @return <code>Null</code> at the end of the set of results.
	 */
    public XTuple next(ExecutionPlanContext execCtx, PhysicalOperatorContext opCtx) 
      throws XQueryException {

        assert(execCtx != null);
        assert(opCtx != null);

        BatchSourceContext sourceCtx = (BatchSourceContext)opCtx;

        if (sourceCtx.nestedLoop)
            return super.next(execCtx, opCtx);

        if (sourceCtx.resultset != null) {

            if (sourceCtx.resultStreamReader == null) {

                // No further result: resources are released and null ends the results for this
                // XTuple.
                if (!sourceCtx.resultset.hasNext()) {
                    // SQL Result Released When 'null' is Returned from Execution.next
                    sourceCtx.closeSourceResources();
                    return null;
                }

                sourceCtx.resultStreamReader = sourceCtx.resultset.nextAsXQueryStreamReader();
            }
            

            // Release the previous XTuple XQuery values
            if (sourceCtx.previousResultSequence != null) {
                // The previous XTuple's values are released before the sub-stream moves on,
                // because they read from the same underlying reader.
                sourceCtx.previousResultSequence.release();
                sourceCtx.previousResultSequence = null;
            }

            // We have to create a sub-stream ...
            if (sourceCtx.startNextXTuple) {

                // Proceed to the next batch separator
                if (sourceCtx.originalResultStreamReader == null) {
                    
                    // This is the first batch read from the current reader ...
                    sourceCtx.originalResultStreamReader = sourceCtx.resultStreamReader;
                }
                else {
                    // Drains the rest of the previous XTuple's sub-stream; draining stops at its
                    // separator, which checkAtEnd steps past, leaving the original reader at the
                    // start of this XTuple's segment.
                    while (sourceCtx.resultStreamReader.next() != 0)
                        {};
                }
                // Each sub-stream reads the shared original reader, never the previous sub-stream,
                // so nesting cannot build up across XTuples.
                sourceCtx.resultStreamReader = new BatchSeparatorsXQueryStreamReader(sourceCtx, false);

                sourceCtx.startNextXTuple = false;
            }

            if (sourceCtx.resultStreamReader.next() != 0) {

       			sourceCtx.nextAlreadyRead = true;

				Sequence[] childSequences = new Sequence[nrVariables];

                for (int i = 0; i < nrVariables; i++) {
    
                    // Each ResultSequence is chained to the one before it, and sequencePosition
                    // keeps counting across variables and XTuples.
                    ResultSequence rs =
                        new ResultSequence(this,
                                           sourceCtx,
                                           isReferencedOnce[i],
                                           sourceCtx.sequencePosition++,
                                           sourceCtx.previousResultSequence);
    
                    sourceCtx.previousResultSequence = rs;
                    childSequences[i] = rs;
                }
                return new XTuple(childSequences, this);
            }
            else
                return null;
        }
        else
            return null;

    }

    /**
     * Get the query for logging, which is always the batch_default query.
     */
    String getQueryForLogging() {
        // Built lazily; logging always shows the default batch query, even when the optimized one
        // is executed.
        if (query_batch_default.queryForLogging == null) {
            queryForLogging(query_batch_default);
        }

        return query_batch_default.queryForLogging;
    }

    /**
     * Create the batch queries {@link #query_batch_default} and, if there is an
     * optimized query, {@link #query_batch_optimized}.
     */
    private void makeBatchQuery() throws XQueryException {

        query_batch_default = makeBatchQuery(query_default);
        if (query_optimized != null)
            query_batch_optimized = makeBatchQuery(query_optimized);

    } 

    /**
     * Example: with prolog variables $a and $b, the new body binds $fys := extVarInstances(), then
     * $a := extVarInstance($a, $fys) and $b := extVarInstance($b, $fys), and returns (original
     * body, separator element).
     */
    private SQLQueryData makeBatchQuery(SQLQueryData query) throws XQueryException {

        SQLQueryData queryBatch = new SQLQueryData();

        // Remember the key
        queryBatch.key = query.key + "_batch";

        // Copy the query, as to avoid altering it when making the batch query
        Module[] queryCopy = new Module[query.query.length];
        // Deep clones keep query_default and query_optimized unchanged while the body is
        // rewritten.
        for (int i = 0; i < query.query.length; i++)
            queryCopy[i] = (Module)query.query[i].cloneExpression();
        queryBatch.query = queryCopy;

        // Only the prolog of the first module is scanned for variable declarations.
        ExpressionList rdecls = ((MainModule)queryBatch.query[0]).getProlog().getDeclarations();
        {
            DefaultExpressionList decls = new DefaultExpressionList();

            // $fys := extVarInstances()
            String varNameFys = new VarNameGenerator("fys").newVarName();
            FunctionDecl[] tmpExtVarInstances = new FunctionDecl[]{ ExtVarInstancesDecl };
            VarDecl varDeclFys =
              new VarDecl(VarDecl.FOR, new QName(varNameFys),
                FunctionDecl.createFunctionCall(tmpExtVarInstances, null));
            decls.add(varDeclFys);

            ExpressionIterator iter = rdecls.iterator();
            FunctionDecl[] tmpExtVarInstance = new FunctionDecl[]{ ExtVarInstanceDecl };
            while (iter.hasNext()) {
                Expression decl = iter.next();
                if (decl instanceof VarDecl) {
                    VarDecl sVarDecl = (VarDecl)decl;
                    DefaultExpressionList args =  new DefaultExpressionList();
                    args.add(sVarDecl.createVarName());
                    args.add(varDeclFys.createVarName());

                    // $si := extVarInstance($si, $fys)
                    VarDecl varDecl =
                        new VarDecl(VarDecl.LET, sVarDecl.getName(), 
                           FunctionDecl.createFunctionCall(tmpExtVarInstance, args));

                    decls.add(varDecl);
                }
            }

            // Return
            DefaultExpressionList tmpList = new DefaultExpressionList();
            tmpList.add(((MainModule)queryBatch.query[0]).getQueryBody());

            // Don't separate when executing an SQL update
            if (!isSqlUpdate)
                tmpList.add(createSeparator());
            Expr tmpExpr = new Expr(tmpList);

            // Wrap the original body, followed by the separator, in the new declarations
            FLWORExpr batchFlwor = new FLWORExpr(decls, tmpExpr);
            ((MainModule)queryBatch.query[0]).setQueryBody(batchFlwor);

            // The execution and logging text are produced from the tree before it is dropped;
            // prepareForExecution asserts that it stays dropped.
            queryForExecution(queryBatch);

            queryForLogging(queryBatch);

            queryBatch.query = null;

        }
        return queryBatch;
        
    }

    /**
     * Return a constructor for the element that separates the results of the
     * XTuples in a batch
     */
    private CompElemConstructor createSeparator() {
        // The prefix is irrelevant to detection; isSeparator matches only the local name and
        // namespace URI.
        QName qname = new QName("ellefen-me", BATCH_SEPARATOR_LOCALPART, "http://www.datadirect.com/xquery/mediator");
        return new CompElemConstructor(qname);

    }

    /**
     * Bind the external variables to their values at the given position
     * of the current batch.
     */
    protected void bindBatchExternalVariables(ExecutionPlanContext execCtx,
                                  PreparedXMLStatement pstmt,
                                  SQLQueryData query,
                                  int position,
                                  boolean optimized)
      throws XQueryException {

        // All external variables are bound from the same batch position, so every external batch
        // join sequence must hold at least position + 1 values.
        for (int extIx = 0; extIx < countExternal; extIx++) {

            BatchJoinSequence batchJoinSequence = (BatchJoinSequence)execCtx.getCurrentVariable(externalIndices[extIx]);

            Value value = batchJoinSequence.getValue(position);

            // Optimized binding applies only when the optimized query is in use and this variable
            // was marked optimized.
            bindExternalVariable(pstmt, externalTypes[extIx], value, extIx, optimized && externalIsOptimized[extIx]);
        }
    }

    protected SourceContext createContext(ExecutionPlanContext execCtx) throws XQueryException {
                                               
        return new BatchSourceContext(execCtx, nrVariables);
    }

    /**
     * Class of runtime information.
     */
    public class BatchSourceContext extends SourceContext {

        /** Original reader, needed for skipping to the next batch */
        private XQueryStreamReader originalResultStreamReader;

        /** Whether to do just a nested loop for this batch */
        private boolean nestedLoop = false;

        /** The batch currently being evaluated */
        private long batchNr = -1;

        /** The position currently bound to */
        private int position;

        /** Is this the first time next is called on this new batch */
        private boolean startNextXTuple;

        public BatchSourceContext(ExecutionPlanContext planCtx, int size) {

            super(planCtx, size);
        }


        public void closeSourceResources() throws XQueryException {

            super.closeSourceResources();
            
        }


    }

    /**
     * Forwards all events of the original reader up to the batch separator
     * (a start element event for the batch separator element at level 1),
     * which ends the sub-stream.
     */
    class BatchSeparatorsXQueryStreamReader extends SubXQueryStreamReader {

        BatchSeparatorsXQueryStreamReader (BatchSourceContext sourceCtx, boolean exclusive) {
            super(sourceCtx.originalResultStreamReader, exclusive);
        }

        /** 
         * Detect the batch separator at level 1
         */
        protected void checkAtEnd() throws XQueryException {
            // Only a separator at level 1 ends the segment; an element with the same name nested
            // deeper is passed on as ordinary data.
            if (level == 1 && 
                    isSeparator()) {

                // Reached end of data for this XTuple
                eventType = 0;
                // Advances the underlying reader one event past the separator's start element, so
                // the next sub-stream does not stop at the same separator again.
                skipSeparator();
                atEnd = true;
            }

        }

        /**
         * Check if at batch separator in external result set
         */
        protected boolean isSeparator() {
            return xqsr.getEventType() == 1 &&
                   xqsr.getLocalName().equals(BATCH_SEPARATOR_LOCALPART) && 
                   xqsr.getNamespaceURI().equals("http://www.datadirect.com/xquery/mediator");
        }

        private void skipSeparator() throws XQueryException {
            xqsr.next();
        }

    } // BatchSeparatorsXQueryStreamReader

}
