/*
 * Adds streaming to a query algebra in one of two phases chosen by the caller. In the initial
 * phase a pre-order visitor walks the operator tree and maps each qualifying XSource to a new
 * stream SourceId. Qualifying sources are EJF node-type and http calls, file collections and
 * fn:doc calls whose reference counts allow it, and external node variables used once. The old
 * SourceInfos of those operators are reset, and a second visitor installs the new ids. In the
 * intermediate phase one visitor selects stream-bound variables whose every usage a stream can
 * serve, and a substitute visitor gives those operators intermediate stream ids chained after the
 * parent stream.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrite rule whose rewrite method handles exactly one phase per call and reports its outcome
 * through the isChanged, isCalculateQuantifiersNeeded and isUpdateStatisticsNeeded flags it
 * inherits.
 */
public class RewriteAddStreaming extends RewriteRule {

    /**
     * Phase value that streams original sources such as documents, collections, http calls and
     * external node variables.
     */
    public static final int INITIAL = 1;

    /**
     * Phase value that adds intermediate streams for variables already bound to a stream source.
     */
    public static final int INTERMEDIATE = 2;

    public RewriteAddStreaming() {
    }

    /**
     * Runs at most one of the two blocks below, selected by phase; when nothing qualifies, no flag
     * is touched and the algebra is left as it was.
     */
    public void rewrite(Algebra algebra, int phase) throws XQueryException {

        // Preconditions, checked only with assertions enabled: the algebra must be a streaming
        // candidate with its name generator, static context, type visitor and statistics already
        // prepared.
        assert (algebra != null) && (algebra.getRoot() != null);
        assert algebra.getAlgebraPrepareContext() != null;
        assert AlgebraUtil.isCandidateForStreaming(algebra.getAlgebraPrepareContext());
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert ((PrepareContextImpl) algebra.getAlgebraPrepareContext()).getStatistics() != null;
        assert (phase == INITIAL) || (phase == INTERMEDIATE);

        // Perform initial streaming rewrites
        if (phase == INITIAL && !algebra.isRecursive() && algebra.getNrOfDocSources() > 0){

            // Collect X<Source,SourceId> pairs for the initial streaming
            Map allXSourceToStream = getAllXSourceToStream(algebra);
            // An empty map means no source qualified. Otherwise the old SourceInfos are gathered
            // from the map keys and reset, views are added, and only then does the visitor install
            // the new stream SourceIds on those operators.
            if (!allXSourceToStream.isEmpty()) {

                // Reset the SourceInfo of the sources to stream and fix Views
                AlgebraResetSourceInfo.resetSourceInfoAddViews(algebra, getAllSourceInfoToRemove(allXSourceToStream));

                // Perform the streaming, set the XSource's SourceId
                // assert that something has changed!
                isChanged = rewriteAddInitialStreaming(algebra, allXSourceToStream);
                // The map is non-empty and every key is an operator of this tree, so the
                // installing visitor must have changed at least one SourceId.
                assert isChanged;
                // This phase never requests a quantifier recalculation; statistics are flagged for
                // update because SourceIds changed.
                isCalculateQuantifiersNeeded = false;
                isUpdateStatisticsNeeded = isChanged;
            }
        }

        // Perform intermediate streaming rewrites
        if (phase == INTERMEDIATE && algebra.getNrOfStreamSources() > 0) {

            // Collect all variables to stream
            Set allVariablesToStream = getAllVariablesToStream(algebra);
            // Only variables whose streamable usages equal their total usage count reach this set,
            // so an empty set means no change at all.
            if (!allVariablesToStream.isEmpty()) {

                // Give the streaming variables a SourceInfo with an intermediate stream SourceId
                // assert that something has changed!
                isChanged = rewriteAddIntermediateStreaming(algebra, allVariablesToStream);
                // Each variable in the set was counted from an evaluate or ungroup operator that
                // the substitute visitor also handles, so something must have changed.
                assert isChanged;

                // After adding streaming projections can be inserted on the intermediate streams
                AlgebraSetXProject.setXProject(algebra);
                // As in the initial phase, no quantifier recalculation is requested after the
                // rewrite.
                isCalculateQuantifiersNeeded = false;
                isUpdateStatisticsNeeded = isChanged;
            }
        }
    }

    /**
     * Delegates to a fresh visitor, so no state carries over between rewrites; the returned flag
     * is true once any XSource received its new SourceId.
     */
    private static boolean rewriteAddInitialStreaming(Algebra algebra, Map allXSourceToStream) throws XQueryException {

        assert algebra != null;
        assert allXSourceToStream != null && !allXSourceToStream.isEmpty();

        return new RewriteAddInitialStreamingVisitor().rewrite(algebra, allXSourceToStream);
    }

    /**
     * Delegates to a fresh substitute visitor; true means at least one evaluate or ungroup
     * operator got an intermediate stream SourceInfo.
     */
    private static boolean rewriteAddIntermediateStreaming(Algebra algebra, Set allVariablesToStream) throws XQueryException {

        assert algebra != null;
        assert allVariablesToStream != null && !allVariablesToStream.isEmpty();

        return new RewriteAddIntermediateStreamingVisitor().rewrite(algebra, allVariablesToStream);
    }

    /**
     * Creates a stream SourceId carrying a StreamInfo of the given kind.
     */
    private static SourceId getSourceId(String uniqueId, int kind, String projectionId, String identifier, boolean intermediate) {

        // Every kind passed by the callers in this file lies in 1 to 7; each branch of the source
        // collector uses its own fixed kind, and intermediate streams use 2.
        assert uniqueId != null;
        assert kind == 1 ||
                kind == 3 ||
                kind == 2 ||
                kind == 4 ||
                kind == 5 ||
                kind == 6 ||
                kind == 7;
        assert projectionId != null;

        // Stream SourceIds are built with the same second constructor argument as the dummy id
        // used for capability checks, so the check made with the dummy holds for the real id too.
        SourceId sourceId = new SourceId(uniqueId, 3);
        StreamInfo streamInfo = new StreamInfo(kind, projectionId, identifier);
        // The intermediate flag is what link later asserts on the next stream of a chain.
        streamInfo.setIntermediate(intermediate);
        sourceId.setStreamInfo(streamInfo);
        return sourceId;
    }

    /**
     * Creates a non-intermediate stream SourceId whose StreamInfo records the arity of the function call.
     */
    private static SourceId getSourceId(String uniqueId, int kind, String projectionId, String identifier, int nrOfArguments) {

        // Only the EJF node-type branch (kind 3) and the http branch (kind 7) use this overload,
        // and both pass the called function's local name as identifier.
        assert uniqueId != null;
        assert kind == 3 ||
                kind == 7;
        assert projectionId != null;
        assert identifier != null;

        SourceId sourceId = getSourceId(uniqueId, kind, projectionId, identifier, false);
        // The arity is the argument count of the matched call, e.g. a two-argument call gives
        // arity 2.
        sourceId.getStreamInfo().setArity(nrOfArguments);
        return sourceId;
    }

    private static Map getAllXSourceToStream(Algebra algebra) throws XQueryException {

        assert algebra != null;

        // A new visitor per call keeps the counters and quantifier from any earlier run out of
        // this one.
        return new AlgebraGetAllXSourceToStreamVisitor().getAllXSourceToStream(algebra);
    }

    private static Set getAllVariablesToStream(Algebra algebra) throws XQueryException {

        assert algebra != null;

        // The returned set may be empty; the caller then skips the intermediate rewrite.
        return new AlgebraGetAllVariablesToStreamVisitor().getAllVariablesToStream(algebra);
    }

    /**
     * Gathers the current SourceInfo of every XSource chosen for streaming so they can be reset
     * before new ids are installed; the order follows the map's key iteration and is not stable.
     */
    private static ArrayList getAllSourceInfoToRemove(Map allXSourceToStream) {

        assert allXSourceToStream != null && !allXSourceToStream.isEmpty();

        ArrayList allSourceInfoToRemove = new ArrayList();
        for (Iterator it = allXSourceToStream.keySet().iterator(); it.hasNext();) {
            XSource source = (XSource) it.next();
            SourceInfo sourceInfo = source.getSourceInfo();
            assert sourceInfo != null;
            allSourceInfoToRemove.add(sourceInfo);
        }
        return allSourceInfoToRemove;
    }

    /**
     * True only for an aggregate call with exactly two arguments, e.g. an aggregate called with a
     * sequence and a collation; a one-argument aggregate gives false.
     */
    private static boolean isAggregateFunctionWithCollation(XEvaluate evaluate) {
        assert evaluate != null;

        boolean isAggregateFunctionWithCollation = false;
        Expression expression = evaluate.getExpression();
        if ( ExprUtil.isAggregateFunction(expression) ) {
            // The cast is valid because isAggregateFunction accepted the expression as an
            // aggregate call.
            isAggregateFunctionWithCollation = (((FunctionCall)expression).nrOfArguments() == 2);
        }
        return isAggregateFunctionWithCollation;
    }

    /**
     * Returns the local name of the first argument when it is a plain variable reference, e.g.
     * "prices" for a call whose first argument is $prices, and null for any other argument such as
     * a path or literal.
     */
    private static String getFirstArgument(FunctionCall functionCall) {

        assert functionCall != null;
        assert functionCall.nrOfArguments() > 0;
        assert functionCall.getArguments().get(0) != null;
        Expression firstArgument = functionCall.getArguments().get(0);
        String varName = null;
        // 71: variable reference
        if ( firstArgument.getExpressionKind() == Expression.VAR_NAME)
            varName = ((VarName)firstArgument).getName().getLocalPart();
        return varName;
    }

    /**
     * Returns a mapping from X<Source> operators to SourceId.
     * A fn:doc source is only streamed if its document is referenced at most once per Algebra.
     */
    private static class AlgebraGetAllXSourceToStreamVisitor extends AlgebraPreOrderVisitor {

        /**
         * Fields are set by getAllXSourceToStream before the traversal; the visit methods read and
         * update them during one pre-order walk.
         */
        private Algebra algebra;
        private XOperator root;
        private VarNameGenerator streamNameGenerator;
        /**
         * Quantifier of the context being visited; it starts at 0 at the root, is combined across
         * join children and restored after each branch.
         */
        private int quantifier;
        private AlgebraPrepareContext algebraPrepareContext;
        private XDeclare xdeclare;
        private Set allExternalVariablesUsedOnce;
        private boolean isAlgebraCalledOnce;
        /**
         * Placeholder stream id used only to ask isExpressionSupportedBySource whether a stream
         * could serve an expression, before a real name is spent on it.
         */
        private SourceId dummy;
        /**
         * The four counts below come from the prepare-context statistics and gate the fn:doc and
         * collection branches of visit(XSource).
         */
        private int nrOfDocCallsByVar;
        private int nrOfDirCallsByVar;
        private int nrOfDocCalls;
        private int nrOfDefDirCalls;
        /**
         * When true, collection sources must also pass isReferencedAtMostOnce; when false that
         * check is skipped.
         */
        private boolean isStableFileCollection;
        /**
         * Maps each chosen XSource to its new stream SourceId; sources not streamed are absent.
         */
        private Map allXSourceToStream; // the result
        /**
         * Variables targeted by an update expression; a source binding one of them is never
         * streamed.
         */
        private Set allVariablesXuf;
        /**
         * Per-constant counters for documents and directories; a constant-argument source is
         * streamed only when its counter is exactly 1.
         */
        private Map docToCounterMapping;
        private Map dirToCounterMapping;

        private AlgebraGetAllXSourceToStreamVisitor() {
            // Created once per visitor and shared by all capability checks of one traversal.
            dummy = new SourceId("dummy", 3);
        }

        /**
         * Returns a mapping from X<Source> operators to new SourceId for stream sources.
         */
        private Map getAllXSourceToStream(Algebra algebra) throws XQueryException {

            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;

            this.algebra = algebra;
            this.root = algebra.getRoot();
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            streamNameGenerator = ((PrepareContextImpl)algebraPrepareContext).getStreamNameGenerator();
            assert streamNameGenerator != null;
            // The walk starts from the root's context, so sources outside any join see quantifier
            // 0.
            this.quantifier = 0;

            xdeclare = null;
            allExternalVariablesUsedOnce = ((PrepareContextImpl)algebraPrepareContext).getAllExternalVariablesUsedOnce();
            assert allExternalVariablesUsedOnce != null;
            // Together with quantifier 0 this lets isReferencedAtMostOnce accept sources outside
            // loops when the algebra itself runs once.
            isAlgebraCalledOnce = algebra.isCalledOnce();
            Statistics statistics = ((PrepareContextImpl)algebraPrepareContext).getStatistics();
            assert statistics != null;
            nrOfDocCallsByVar = statistics.nrOfDocByVar;
            nrOfDirCallsByVar = statistics.nrOfDirByVar;
            nrOfDocCalls = statistics.nrOfDoc;
            nrOfDefDirCalls = statistics.nrOfDefDir;
            docToCounterMapping = statistics.docToCounterMapping;
            dirToCounterMapping = statistics.dirToCounterMapping;
            isStableFileCollection = ((PrepareContextImpl)algebraPrepareContext).isStableFileCollection();

            // Fresh result map, so a second call on the same visitor would not include earlier
            // results.
            allXSourceToStream = new HashMap(); // result

            // Remember all variables that are referenced in an xquf
            allVariablesXuf = algebra.getAllVariablesXuf();

            // Collect all unique sources
            root.accept(this);

            // May be empty when no source passes the checks.
            return allXSourceToStream;
        }

        /**
         * Records the single declaration operator; the assertion fails if a second XDeclare is met
         * in the same traversal.
         */
        public void visit(XDeclare xDeclare) throws XQueryException {
            assert this.xdeclare == null;
            this.xdeclare = xDeclare;
        }

        /**
         * Both join kinds share visitXJoinOperator, so their quantifier handling is identical.
         */
        public void visit(XDJoin xDJoin) throws XQueryException {
            visitXJoinOperator(xDJoin);
        }

        /**
         * Each branch starts from the quantifier that held before the if, so quantifier changes
         * made in the then branch do not leak into the else branch or past the if.
         */
        public void visit(XIf xIf) throws XQueryException {
            // branch
            int savedQuantifier = quantifier;
            xIf.getThenChild().accept(this);
            quantifier = savedQuantifier;
            xIf.getElseChild().accept(this);
            quantifier = savedQuantifier;
        }

        public void visit(XJoin xJoin) throws XQueryException {
            visitXJoinOperator(xJoin);
        }

        /**
         * Children of a sequence are independent, so each starts from the same quantifier.
         */
        public void visit(XSequence xSequence) throws XQueryException {
            visitXMultiAryOperator(xSequence);
        }

        /**
         * Decides for one source whether it can be streamed and, if so, stores a new SourceId for
         * it; sources that fail any check are left out of the map and keep their old id.
         */
        public void visit(XSource xSource) throws XQueryException {
            assert xSource.getSourceInfo() != null;

            // Non-file sources are skipped, as are sources whose target variable needs the
            // ancestor hierarchy.
            if (!xSource.getSourceId().isFile()) // only process file sources
                return;
            if (!isCapabilitiesSupportedByStream(xSource))
                return;
            Expression sourceExpression = xSource.getExpression();
            // FLWOR sources are not expected here; getTargetVariable still handles them for the
            // capability check.
            assert sourceExpression.getExpressionKind() != Expression.FLWOR_EXPR;

            // No streaming to occur on xquf targetVariables
            String targetVariable = xSource.getTargetVariable();
            // Streaming is refused for variables an update modifies.
            if (allVariablesXuf != null && allVariablesXuf.contains(targetVariable))
                return;

            SourceId sourceId;
            // Cases are tried in order and the first match wins: EJF node type (kind 3), http
            // (kind 7), file collection (kinds 4 or 6), and only when isReferencedAtMostOnce
            // holds, fn:doc (kinds 1 or 5) or an external node variable (kind 2). The first two
            // cases check no reference counts.
            if (ExprUtil.isEJFNodeType(sourceExpression)) {
                //  fn:doc(...,EJFDocType) or fn:doc(...,EJFDocType)/...
                if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                    // For a path the call is its first step, so the projection id and identifier
                    // come from that call.
                    FunctionCall functionCall = getFunctionCall(sourceExpression);
                    String projectionId = getProjectionId(functionCall);
                    String identifier = functionCall.getName().getLocalPart();
                    // Each streamed source draws a fresh name from the stream name generator, so
                    // no two stream SourceIds share a unique id.
                    sourceId = getSourceId(streamNameGenerator.newVarName(), 3, projectionId, identifier, functionCall.nrOfArguments());
                    allXSourceToStream.put(xSource, sourceId);
                }

            } else if (ExprUtil.isElleFenHttp(sourceExpression)){
                //  http source
                if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                    FunctionCall functionCall = getFunctionCall(sourceExpression);
                    String projectionId = getProjectionId(functionCall);
                    String identifier = functionCall.getName().getLocalPart();
                    // Same construction as the EJF case, differing only in the kind.
                    sourceId = getSourceId(streamNameGenerator.newVarName(), 7, projectionId, identifier, functionCall.nrOfArguments());
                    allXSourceToStream.put(xSource, sourceId);
                }

            } else if (ExprUtil.isFileCollection(sourceExpression)) {
                // file collection or file collection/...
                if ((nrOfDirCallsByVar == 0) && (!isStableFileCollection || isReferencedAtMostOnce())) {
                    // Reached when no collection call takes a variable argument; dirName is null
                    // for the default collection.
                    String dirName = ExprGetDirName.getDirName(sourceExpression);

                    // (a) collection of cst_dirname, where cst_dirname is only referenced once
                    // or (b) default collection, which can only occur once, but dirName is null
                    int nrOfDirCallsByConst = (dirName != null) ? Counter.getCounter(dirToCounterMapping, dirName) : nrOfDefDirCalls;

                    // Example: a collection over one constant directory used in two places has
                    // counter 2, so neither use is streamed; used once, the counter is 1 and the
                    // source qualifies.
                    if (nrOfDirCallsByConst == 1) {
                        if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                            String projectionId = getProjectionId(getFunctionCall(sourceExpression));
                            // The directory name serves as identifier here; for the default
                            // collection it is null.
                            sourceId = getSourceId(streamNameGenerator.newVarName(), 4, projectionId, dirName, false);
                            allXSourceToStream.put(xSource, sourceId);
                        }
                    }
                } else {
                    // collection($dir) is referenced once per algebra
                    if ( (nrOfDirCallsByVar == 1) && (algebra.getNrOfUpdate() == 0) &&
                            (!isStableFileCollection || isReferencedAtMostOnce()) ) {
                        // Only a single variable-argument collection call, in an algebra without
                        // updates, gets here. A collection whose argument is a variable gets kind
                        // 6; any other collection still needs its directory counter to be exactly
                        // 1.
                        if (ExprUtil.isFileCollectionWithVarNameArgument(sourceExpression)) {
                            // Here $dir, the variable name, is the identifier
                            String identifier = ExprGetDirName.getVarName(sourceExpression);
                            if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                                String projectionId = getProjectionId(getFunctionCall(sourceExpression));
                                // The variable name, not a directory, identifies this stream.
                                sourceId = getSourceId(streamNameGenerator.newVarName(), 6, projectionId, identifier, false);
                                allXSourceToStream.put(xSource, sourceId);
                            }
                        }
                        else {
                            // Here the directory name is the identifier; only one call per directory is allowed
                            String dirName = ExprGetDirName.getDirName(sourceExpression);
                            // Same per-directory rule as the constant case above.
                            int nrOfDirCallsByConst = (dirName != null) ? Counter.getCounter(dirToCounterMapping, dirName) : nrOfDefDirCalls;
                            if (nrOfDirCallsByConst == 1) {
                                if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                                    String projectionId = getProjectionId(getFunctionCall(sourceExpression));
                                    sourceId = getSourceId(streamNameGenerator.newVarName(), 4, projectionId, dirName, false);
                                    allXSourceToStream.put(xSource, sourceId);
                                }
                            }
                        }
                    }
                }
            } else if (isReferencedAtMostOnce()) {
                // The source must not be reached more than once through the enclosing operators
                // before a document or external variable is streamed.
                if (ExprUtil.isFnDoc(sourceExpression)) {
                    // Constant-argument documents are counted per name; e.g. the same document
                    // named in two calls gives counter 2 and blocks streaming of both.
                    if (nrOfDocCallsByVar == 0) {
                        //  fn:doc(...) with a constant argument, only referenced once
                        String identifier = ExprGetDocName.getDocName(sourceExpression);
                        int nrOfDocCallsByConst = Counter.getCounter(docToCounterMapping, identifier);
                        if (nrOfDocCallsByConst == 1) {
                            if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                                String projectionId = getProjectionId(getFunctionCall(sourceExpression));
                                sourceId = getSourceId(streamNameGenerator.newVarName(), 1, projectionId, identifier, false);
                                allXSourceToStream.put(xSource, sourceId);
                            }
                        }
                    } else {
                        // fn:doc($var) is referenced once per algebra and is the only fn:doc call
                        if ((nrOfDocCallsByVar == 1) && (nrOfDocCalls == 1) && (algebra.getNrOfUpdate() == 0)) {
                            // A variable-argument fn:doc is streamed only when it is the sole
                            // fn:doc call of the algebra and the algebra has no updates, because
                            // its target cannot be counted per name.
                            String identifier = ExprGetDocName.getVarName(sourceExpression);
                            if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                                String projectionId = getProjectionId(getFunctionCall(sourceExpression));
                                sourceId = getSourceId(streamNameGenerator.newVarName(), 5, projectionId, identifier, false);
                                allXSourceToStream.put(xSource, sourceId);
                            }
                        }
                    }
                } else { // external variable of node type
                    // Whatever is not a file collection or fn:doc at this point must be an
                    // external variable of node type, as the assertions require.
                    VarName varName = ExprUtil.getVarName(sourceExpression);
                    assert varName != null;
                    assert ExprUtil.isExtVarNodeType(varName);
                    String identifier = varName.getName().getLocalPart();

                    //  $var, $var/... or $var/../...
                    // $var of type node presented as a parameter to the query
                    if (allExternalVariablesUsedOnce.contains(identifier)) {
                        // The variable must appear in the prepare context's set of external
                        // variables used once.
                        if (SourceId.isExpressionSupportedBySource(dummy, sourceExpression, algebra)) {
                            // The projection id comes from the variable's declaration in the
                            // static context rather than from a function call.
                            String projectionId = getProjectionId(varName);
                            sourceId = getSourceId(streamNameGenerator.newVarName(), 2, projectionId, identifier, false);
                            allXSourceToStream.put(xSource, sourceId);
                        }
                    }
                }
            }
        }

        /**
         * The variables, modify and return children each start from the quantifier in force before
         * the transform. With stopAtLabeledSubtree set, a transform reached here must carry no
         * SourceInfo.
         */
        public void visit(XTransform xTransform) throws XQueryException {
            assert !stopAtLabeledSubtree || xTransform.getSourceInfo() == null;

            // branch
            int savedQuantifier = quantifier;
            xTransform.getVariablesChild().accept(this);
            quantifier = savedQuantifier;
            xTransform.getModifyChild().accept(this); // apply on modified source
            quantifier = savedQuantifier;
            xTransform.getReturnChild().accept(this); // previous source still intact
            quantifier = savedQuantifier;
        }

        /**
         * True when quantifier is 1, or when it is 0 and the algebra is called once; any other
         * quantifier gives false.
         */
        private boolean isReferencedAtMostOnce() {
            return ((isAlgebraCalledOnce && quantifier == 0) || (quantifier == 1));
        }

        /**
         * The left child is visited with the incoming quantifier, the right child with the product
         * of the incoming and left-child quantifiers. Afterwards the quantifier becomes the join's
         * own, not the saved one, which is what siblings visited later see.
         */
        private void visitXJoinOperator(XJoinOperator op) throws XQueryException {
            int savedQuantifier = quantifier;
            op.getLeftChild().accept(this);
            quantifier = Quantifier.product(savedQuantifier, op.getLeftChild().getQuantifier());
            op.getRightChild().accept(this);
            quantifier = op.getQuantifier();
        }

        private void visitXMultiAryOperator(XMultiAryOperator op) throws XQueryException {
            int nrOfChildren = op.size();
            for (int ii = 0; ii < nrOfChildren; ++ii) {
                int savedQuantifier = quantifier;
                op.getChild(ii).accept(this);
                quantifier = savedQuantifier;
            }
        }

        /**
         * Returns false only when capabilities are recorded for the target variable and they need
         * the ancestor hierarchy; a missing map or entry allows streaming.
         */
        private boolean isCapabilitiesSupportedByStream(XSource xSource) {
            String targetVariable = getTargetVariable(xSource);
            Map allSourceCapabilities = xSource.getCapabilities();
            if (allSourceCapabilities != null) {
                XSource.SourceCapabilities sourceCapabilities = (XSource.SourceCapabilities) allSourceCapabilities.get(targetVariable);
                if (sourceCapabilities != null && sourceCapabilities.needAncestorHierarchy()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For a FLWOR source the single declared variable stands in for the target variable; the
         * assertion requires exactly one declared variable in both cases.
         */
        private String getTargetVariable(XSource xSource) {
            assert xSource != null;
            assert xSource.getAllDeclaredVariables().size() == 1;
            if (xSource.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                return (String) xSource.getAllDeclaredVariables().iterator().next(); // singleton
            } else {
                return xSource.getTargetVariable();
            }
        }

        /**
         * Returns the call itself, or for a path such as a call followed by steps, the call in the
         * path's first step.
         */
        private FunctionCall getFunctionCall(Expression sourceExpression) {
            assert sourceExpression != null;
            assert sourceExpression.getExpressionKind() == Expression.FUNCTION_CALL ||
                    sourceExpression.getExpressionKind() == Expression.PATH_EXPR;
            FunctionCall functionCall;
            if (sourceExpression.getExpressionKind() == Expression.FUNCTION_CALL) { // function call
                functionCall = (FunctionCall) sourceExpression;
            } else { // path expression starting with a function call
                PathExpr pathExpr = (PathExpr) sourceExpression;
                assert pathExpr.getSteps().get(0).getExpressionKind() == Expression.FUNCTION_CALL;
                functionCall = (FunctionCall) pathExpr.getSteps().get(0);
            }
            return functionCall;
        }

        /**
         * Only the four call kinds streamed by visit(XSource) are accepted, and the projection
         * factory derives the id from the call.
         */
        private String getProjectionId(FunctionCall functionCall) {
            assert functionCall != null;
            assert ExprUtil.isFnDoc(functionCall) ||
                    ExprUtil.isEJFNodeType(functionCall) ||
                    ExprUtil.isFileCollection(functionCall) ||
                    ExprUtil.isElleFenHttp(functionCall);
            return ProjectionFactory.identifierFor(functionCall);
        }

        /**
         * The declaration must exist in the static context, as the assertion requires, because the
         * projection id is derived from it.
         */
        private String getProjectionId(VarName varName) {
            assert varName != null;
            VarDecl varDecl = algebraPrepareContext.getStaticContext().getVariable(varName.getName());
            assert varDecl != null;
            return ProjectionFactory.identifierFor(varDecl);
        }
    }

    /**
     * Copies the SourceIds chosen by the collector onto the matching XSource operators in a second
     * pre-order walk, so the tree is not changed while sources are still being counted.
     */
    private static class RewriteAddInitialStreamingVisitor extends AlgebraPreOrderVisitor {

            private Algebra algebra;
            private XOperator root;
            private Map allXSourceToStream;
            private boolean isChanged;

            /**
             * Entry point; all fields are reset, so each call works only on the given algebra and
             * map.
             */
            private boolean rewrite(Algebra algebra, Map allXSourceToStream) throws XQueryException {

                assert (algebra != null) && (algebra.getRoot() != null);
                assert allXSourceToStream != null && !allXSourceToStream.isEmpty();

                this.algebra = algebra;
                this.root = this.algebra.getRoot();
                this.allXSourceToStream = allXSourceToStream;
                this.stopAtLabeledSubtree = false;
                isChanged = false;

                root.accept(this);
                // The map is non-empty and holds operators of this tree, so at least one must be
                // found.
                assert isChanged;
                return isChanged;
            }

        /**
         * XSource <X<Source(sourceExpr,c)>[id]
         * X<Source(sourceExpr,c)>[source($var,col)]
         */
        public void visit(XSource xSource) throws XQueryException {

            assert xSource.getSourceInfo() != null;

            // Only sources present as map keys change; all others keep their SourceId.
            if (allXSourceToStream.keySet().contains(xSource)) {
                SourceId sourceId = (SourceId) allXSourceToStream.get(xSource);
                assert sourceId != null; // tuple is already checked
                assert sourceId.isStream();
                xSource.setSourceId(sourceId);
                isChanged = true;
                // Re-checks with the real stream id the same support test the collector made with
                // the dummy id.
                assert SourceId.isExpressionSupportedBySource(sourceId, xSource.getExpression(), algebra);
            }
        }
    }

    /**
     * Walks the tree after the initial streams exist and, for each evaluate or ungroup operator on
     * a selected variable, installs an intermediate stream that shares the parent's unique id and
     * is linked after the parent stream.
     */
    private static class RewriteAddIntermediateStreamingVisitor extends AlgebraPreOrderSubstituteVisitor {

        private Algebra algebra;
        private XOperator root;
        /**
         * Maps each variable declared by a stream projection to that projection's SourceInfo;
         * filled during the same pre-order walk, so a projection is met before the operators that
         * use its variables.
         */
        private Map variableToSourceInfoMapping;
        private boolean isChanged;
        private Set allVariablesToStream;

        /**
         * Returns true once any operator got an intermediate stream SourceInfo.
         */
        private boolean rewrite(Algebra algebra, Set allVariablesToStream) throws XQueryException {

            assert algebra != null;
            assert (algebra.getRoot() != null);
            assert allVariablesToStream != null && !allVariablesToStream.isEmpty();

            this.algebra = algebra;
            this.root = this.algebra.getRoot();
            this.variableToSourceInfoMapping = new HashMap();
            isChanged = false;
            this.allVariablesToStream = allVariablesToStream;

            root.accept(this);
            return isChanged;
        }

        /**
         * SourceInfo <X<eval($var/.../..)>[source($var,col)] ->
         * SourceInfo <X<eval(eval, StreamId.newSource($var, col), collation)>[StreamId.newSource($var, col)]
         * <p/>
         * where previous$ = StreamId.newSource($var, col)
         * previous$.next = new StreamId.newSource($var, col)
         * this.previous = previous$
         * XEvaluate eval
         * $var in allVariablesToStream
         */
        public void visit(XEvaluate eval) throws XQueryException {

            // Handles the same cases that the counting visitor accepted: one free variable, or an
            // aggregate with collation whose first argument names the variable.
            Set allExternalVariables = eval.getAllExternalVariables();

            // eval cone: replace SourceId for the eval operator and its descendants
            if (allExternalVariables.size() == 1 || isAggregateFunctionWithCollation(eval)) {
                // Example: an aggregate with a collation argument whose first argument is $v has
                // no single free variable, so "v" is taken from the first argument.
                String varName = allExternalVariables.size() == 1 ? (String) allExternalVariables.iterator().next() : getFirstArgument((FunctionCall) eval.getExpression());
                if (allVariablesToStream.contains(varName)) {

                    // The variable's stream projection was recorded by visit(XProject) earlier in
                    // this walk.
                    SourceInfo sourceInfo_ = (SourceInfo) variableToSourceInfoMapping.get(varName);

                    StreamInfo previous = sourceInfo_.getSourceId().getStreamInfo();
                    assert previous != null;

                    // The new SourceInfo keeps the parent's unique and projection ids but is
                    // marked intermediate and identified by the variable name.
                    SourceInfo newSourceInfo = getSourceInfo(sourceInfo_, varName);

                    StreamInfo next = newSourceInfo.getSourceId().getStreamInfo();
                    assert next != null;

                    // Chain the new intermediate stream after the existing one
                    link(previous, next);

                    // SourceInfo with new SourceId
                    AlgebraSetSourceInfo.setSourceInfo(algebra, eval, newSourceInfo);
                    // The SourceInfo is set on the eval operator and its descendants, as the cone
                    // comment above says.
                    isChanged = true;
                }
            }
        }

        /**
         * A stream projection records its declared variables and is not descended into; an
         * unlabeled projection is traversed; a projection labeled with a non-stream source is
         * neither recorded nor traversed.
         */
        public void visit(XProject xProject) throws XQueryException {
            SourceInfo sourceInfo = xProject.getSourceInfo();

            // cone of the labeled source -> stop
            if (sourceInfo != null && sourceInfo.getSourceId().isStream()) {

                Set allDeclaredVariables = xProject.getAllDeclaredVariables();
                for (Iterator it = allDeclaredVariables.iterator(); it.hasNext();) {
                    String varName = (String) it.next();
                    variableToSourceInfoMapping.put(varName, sourceInfo);
                }

            } else if (sourceInfo == null) {
                super.visit(xProject);
            }
        }

        /**
         * Same chaining as for evaluate, but the variable is the ungroup's source variable and no
         * aggregate case applies.
         */
        public void visit(XUngroup xUngroup) throws XQueryException {
            String targetVariable = xUngroup.getSourceVariable();

            if (allVariablesToStream.contains(targetVariable)) {

                // Like the evaluate case, this relies on the variable's stream projection having
                // been recorded earlier in the walk.
                SourceInfo sourceInfo = (SourceInfo) variableToSourceInfoMapping.get(targetVariable);

                StreamInfo previous = sourceInfo.getSourceId().getStreamInfo();
                assert previous != null;

                SourceInfo newSourceInfo = getSourceInfo(sourceInfo, targetVariable);

                StreamInfo next = newSourceInfo.getSourceId().getStreamInfo();
                assert next != null;

                // Chain the new intermediate stream after the existing one
                link(previous, next);

                // SourceInfo with new SourceId
                AlgebraSetSourceInfo.setSourceInfo(algebra, xUngroup, newSourceInfo);
                // From here on the ungroup operator carries the intermediate stream as its
                // SourceInfo.
                isChanged = true;
            }
        }

        /**
         * Builds an intermediate stream on the same source: it uses the parent's unique id and
         * projection id, kind 2 and the variable name as identifier, so all intermediate streams
         * of one source share its unique id.
         */
        private SourceInfo getSourceInfo(SourceInfo sourceInfo, String varName) {
            assert sourceInfo != null;
            assert sourceInfo.getSourceId() != null;
            assert sourceInfo.getSourceId().isStream();
            assert sourceInfo.getSourceId().getStreamInfo() != null;
            assert sourceInfo.getSourceId().getStreamInfo().getProjectionId() != null;
            assert varName != null;

            // Intermediate stream on the same source, identified by the variable name
            SourceId sourceId = getSourceId(sourceInfo.getSourceId().getSourceId(), 2, sourceInfo.getSourceId().getStreamInfo().getProjectionId(), varName, true);
            return new SourceInfo(sourceId);
        }

        /**
         * Links the two streams both ways; addNext lets one parent stream gain several
         * intermediate successors, one per evaluate or ungroup on its variable.
         */
        private void link(StreamInfo previous, StreamInfo next) {
            assert previous != null;
            assert next != null;
            assert previous != next;
            assert next.isIntermediate();
            previous.addNext(next);
            next.setPrevious(previous);
        }
    }

    /**
     * Counts, for each variable bound by a stream projection, how many evaluate and ungroup usages
     * at the same loop depth a stream can serve, and keeps the variables where that count equals
     * the algebra's usage count.
     */
    private static class AlgebraGetAllVariablesToStreamVisitor extends AlgebraPreOrderVisitor {

        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;
        private XOperator root;
        /**
         * Static type per variable, used to allow nodes always and atomic values only under
         * aggregates.
         */
        private Map variableToXQTypeMapping;
        private Map variableToSourceInfoMapping;
        /**
         * Loop depth of the current position: raised at labeled projections with many-valued
         * quantifiers and after renames, and restored after each return.
         */
        private int loopCount;
        /**
         * Total usages per variable, taken from the algebra; compared against the streamable count
         * at the end.
         */
        private Map variableToUsageCounterMapping;
        /**
         * Number of usages per variable that a stream can serve; a variable appears only once one
         * usage qualifies.
         */
        private Map variableToNrOfStreamsMapping;
        /**
         * Loop depth at which each stream variable was declared; a usage qualifies only at that
         * same depth.
         */
        private Map variableToLoopCountMapping;
        private Set allVariablesToStream; // the result
        private Set allVariablesNotAllowedToStream;

        /**
         * Entry point; fields are reset, the tree is walked once, and the selection step runs only
         * if some usage was counted.
         */
        private Set getAllVariablesToStream(Algebra algebra) throws XQueryException {

            assert algebra != null;
            assert (algebra.getRoot() != null);
            assert algebra.getAlgebraPrepareContext() != null;

            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.algebra = algebra;
            this.root = this.algebra.getRoot();
            // Types are computed up front for the whole tree, so isAddStreamingAllowed can look up
            // any variable it meets.
            this.variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root, algebraPrepareContext);
            this.variableToSourceInfoMapping = new HashMap();
            this.loopCount = 0;
            this.variableToUsageCounterMapping = this.algebra.getVariableToCounterMapping();
            this.variableToNrOfStreamsMapping = new HashMap();
            this.allVariablesToStream = new HashSet();
            this.allVariablesNotAllowedToStream = this.algebra.getAllVariablesNotAllowedToStream();
            this.variableToLoopCountMapping = new HashMap();

            // Collect all Source variables
            root.accept(this);
            // Skipping the selection on an empty map keeps its non-empty assertion valid.
            if (!variableToNrOfStreamsMapping.isEmpty())
                getAllVariablesToStream();

            return allVariablesToStream;
        }

        public void visit(XEvaluate xEvaluate) throws XQueryException {
            tryToAddStreaming(xEvaluate);
        }

        /**
         * Labeled projections are not traversed further; only their loop depth and, for streams,
         * their declared variables are recorded.
         */
        public void visit(XProject xProject) throws XQueryException {
            SourceInfo sourceInfo = xProject.getSourceInfo();

            if (sourceInfo != null) {

                // The loop depth rises before the variables are recorded, so variables of a
                // many-valued stream projection carry the raised depth.
                if (xProject.getQuantifier() == Quantifier.ONE_OR_MORE || xProject.getQuantifier() == Quantifier.ZERO_OR_MORE) {
                    loopCount++;
                }

                if (sourceInfo.getSourceId().isStream()) {
                    Set allDeclaredVariables = xProject.getAllDeclaredVariables();
                    for (Iterator it = allDeclaredVariables.iterator(); it.hasNext();) {
                        String declaredVar = (String) it.next();
                        variableToSourceInfoMapping.put(declaredVar, sourceInfo);
                        variableToLoopCountMapping.put(declaredVar, new Integer(loopCount));
                    }
                }

            } else {
                super.visit(xProject);
            }

        }

        // Copies are not analysed
        public void visit(XLet xLet) throws XQueryException {
            // Copy lets are skipped, so usages inside them are never counted as streamable.
            if (!xLet.isCopy())
                super.visit(xLet);
        }

        /**
         * The depth rises after the children are visited, so later usages of variables declared
         * earlier fail the depth equality test.
         */
        public void visit(XRename xRename) throws XQueryException {
            super.visit(xRename);

            loopCount++;
        }

        // branch
        public void visit(XReturn xReturn) throws XQueryException {
            // Each return subtree restores the depth afterwards, so projections and renames inside
            // it do not affect operators visited after it.
            int savedLoopCount = loopCount;
            super.visit(xReturn);
            loopCount = savedLoopCount;
        }

        public void visit(XUngroup xUngroup) throws XQueryException {
            tryToAddStreaming(xUngroup);
        }

        /**
         * XEvaluate: 1. only one free $var (or the first argument of an aggregate with collation)
         * 2. for the free $var there exists a stream SourceInfo
         * 3. for the free $var streaming is allowed and the expression is supported by the source
         */
        private void tryToAddStreaming(XEvaluate xEvaluate) throws XQueryException {

            // Adds one streamable usage for the evaluate's variable if every check below passes;
            // any failing check leaves the counts unchanged.
            assert xEvaluate != null;

            Expression expression = xEvaluate.getExpression();
            if (expression.hasMediatorEvaluatePragma())
                return;

            if (xEvaluate.getAllExternalVariables().size() != 1 && !isAggregateFunctionWithCollation(xEvaluate))
                return;

            String varName = xEvaluate.getAllExternalVariables().size() == 1 ? (String) xEvaluate.allExternalVariables.iterator().next() : RewriteAddStreaming.getFirstArgument((FunctionCall) xEvaluate.getExpression());
            // Null when the aggregate's first argument is not a plain variable reference.
            if (varName == null)
                return;

            boolean isExpressionAggregateFunction = ExprUtil.isAggregateFunction(expression);

            if (!isAddStreamingAllowed(varName, isExpressionAggregateFunction))
                return;

            // Non-null here because isAddStreamingAllowed already required the variable to be in
            // this map.
            SourceInfo sourceInfo = (SourceInfo) variableToSourceInfoMapping.get(varName);
            SourceId sourceId = sourceInfo.getSourceId();

            // The expression must be supported by the variable's existing stream SourceId, or the
            // usage is not counted.
            if (SourceId.isExpressionSupportedBySource(sourceId, expression, algebra ))
                addNextStreamForVariable(varName);
        }

        /**
         * An ungroup needs no expression check; only the variable rules apply, treated as a
         * non-aggregate usage.
         */
        private void tryToAddStreaming(XUngroup xUngroup) throws XQueryException {
            assert xUngroup != null;
            String targetVariable = xUngroup.getSourceVariable();
            if (isAddStreamingAllowed(targetVariable, false)) {
                addNextStreamForVariable(targetVariable);
            }
        }

        /**
         * @return true if $varName has a stream SourceInfo at the current loop level and is either
         * a node, or an atomic value consumed by an aggregate function; false otherwise
         */
        private boolean isAddStreamingAllowed(String varName, boolean isExpressionAggregateFunction) {

            // Example: a node variable declared at depth 0 and used at depth 0 is allowed; the
            // same variable used after a rename, at depth 1, is not. An atomic variable is allowed
            // only when the using expression is an aggregate.
            assert varName != null;

            // A variable is refused if the algebra forbids it, or if no stream projection declared
            // it.
            if ((allVariablesNotAllowedToStream == null || !allVariablesNotAllowedToStream.contains(varName)) &&
                    variableToSourceInfoMapping.containsKey(varName)) {
                assert variableToLoopCountMapping.containsKey(varName);
                assert variableToXQTypeMapping.containsKey(varName);
                if (((Integer) variableToLoopCountMapping.get(varName)).intValue() == loopCount) {
                    XQType type = (XQType) variableToXQTypeMapping.get(varName);
                    // a)
                    if (type.isNode())
                        return true;
                    // b)
                    if (type.isAtomicType() && isExpressionAggregateFunction)
                        return true;
                }
            }
            return false;
        }

        private void addNextStreamForVariable(String varName) {
            assert varName != null;

            // Counter.increase adds the variable on its first qualifying usage.
            Counter.increase(variableToNrOfStreamsMapping, varName);
        }

        /**
         * Example: a variable used three times with two streamable usages is left out; with three
         * of three it is added. The assertions require each variable counted here to have a usage
         * count at least as large.
         */
        private void getAllVariablesToStream() {
            assert variableToNrOfStreamsMapping != null;
            assert !variableToNrOfStreamsMapping.isEmpty();
            Iterator iterator = variableToNrOfStreamsMapping.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String var = (String) entry.getKey();
                Counter nrOfStreams = (Counter) entry.getValue();
                Counter nrOfUsages = (Counter) variableToUsageCounterMapping.get(var);
                assert nrOfStreams.counter > 0;
                assert nrOfUsages.counter > 0;
                assert nrOfStreams.counter <= nrOfUsages.counter;
                if (nrOfStreams.counter == nrOfUsages.counter) { // every usage of var can be streamed, so add it to the list to stream
                    boolean added = allVariablesToStream.add(var);
                    assert added;
                }
            }
        }
    }
}
