/*
 * Moves operators of an algebra tree downward, next to the operators that read from a source, by
 * rebuilding parts of the tree with substitute visitors for dependent joins, joins, selects, sorts
 * and projects. rewrite(Algebra, int) builds one RewritePushContext that caches variable sets,
 * loop invariants and the variable-to-source mapping, and the PUSH_* kind picks a strategy. Each
 * strategy runs passes: before each it calls reset and sets flags, then
 * RewritePushOperatorsVisitor walks from the context's root and hands start operators to push
 * visitors. Those return a substitute subtree or the start operator unchanged, and the final root
 * is written back to the algebra.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;

public class RewritePushOperators extends RewriteRule
{
    /* integer value used to represent this operation */ 
    public static final int PUSH_SINGLESOURCE = 1;

    /* integer value used to represent this operation */ 
    public static final int PUSH_NESTEDLOOP = 2;

    /* integer value used to represent this operation */ 
    public static final int PUSH_MULTISOURCE = 3;

    /* integer value used to represent this operation */ 
    public static final int PUSH_INMEMORY = 4;

    /* integer value used to represent this operation */ 
    public static final int PUSH_XPROJECT = 5;

    /* integer value used to represent this operation */ 
    public static final int PUSH_NESTEDLOOPSQL = 6;

    /* integer value used to represent this operation */ 
    public static final int PUSH_SCOPESENSITIVE = 7;

    /* integer value used to represent this operation */ 
    public static final int PUSH_SQLADAPTEREXTENSIONFUNCTIONS = 8;

    /* integer value used to represent this operation */ 
    public static final int PUSH_XSELECT = 9;

    /* integer value used to represent this operation */ 
    public static final int PUSH_XSELECT_FOR_STREAM = 10;

    /**
     * Pre-order walk that answers whether any XFunction in a subtree is a SQL update as judged by
     * AlgebraUtil.isSqlUpdate. RewritePushXDJoinVisitor uses the answer to stop pushing at XSelect
     * and XSort operators.
     */
    private static class AlgebraHasSqlUpdateVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Kept as a field because visit(XFunction) has a fixed signature and still needs the
         * context for AlgebraUtil.isSqlUpdate.
         */
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean               hasSqlUpdate;

        /**
         * Returns true if the algebra tree has a sql source and the
         * sourcePragma with attribute update is used.
         * 
         * <P> Pre-conditions:<BR>
         * operatorRoot != null
         * algebraPrepareContext != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorRoot
         * @param algebraPrepareContext
         * @return boolean
         */
        private boolean hasSqlUpdate( XOperator operatorRoot, AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
        {
            assert operatorRoot != null : "operatorRoot == null";
            assert algebraPrepareContext != null : "algebraPrepareContext == null";

            // Both fields are set again on every call; the result stays false when the subtree
            // holds no XFunction that is an update.
            this.algebraPrepareContext = algebraPrepareContext;
            this.hasSqlUpdate = false;

            operatorRoot.accept( this );

            return hasSqlUpdate;
        }

        /**
         * Walks the left branch first and the right branch only while no update has been found, so
         * the search ends early on a hit.
         */
        public void visit( XJoin xjoin ) throws XQueryException
        {
            xjoin.getLeftChild().accept( this );
            if ( !hasSqlUpdate ) 
                xjoin.getRightChild().accept( this );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            xdjoin.getLeftChild().accept( this );
            if ( !hasSqlUpdate ) 
                xdjoin.getRightChild().accept( this );
        }

        public void visit( XFunction xfunction ) throws XQueryException
        {
            // Once true, the flag is not cleared again in this walk, so later XFunction nodes are
            // not tested.
            if ( !hasSqlUpdate )
                hasSqlUpdate = AlgebraUtil.isSqlUpdate( xfunction, algebraPrepareContext );
        }
    }

    /**
     * Same early-exit pattern as the update visitor, but a hit is an XSource whose SourceId
     * reports a stream. RewritePushXProjectVisitor.gotoLeftSubTree uses it to refuse, in some
     * quantifier cases, moving a project past a join whose right branch reads a stream.
     */
    private static class AlgebraHasStreamSourceVisitor extends AlgebraPreOrderVisitor
    {
        private boolean hasStreamSource;

        /**
         * Returns true if the algebra tree has a stream source.
         * 
         * <P> Pre-conditions:<BR>
         * operatorRoot != null
         * algebraPrepareContext != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorRoot
         * @param algebraPrepareContext
         * @return boolean
         */
        private boolean hasStreamSource( XOperator operatorRoot, AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
        {
            assert operatorRoot != null : "operatorRoot == null";
            assert algebraPrepareContext != null : "algebraPrepareContext == null";

            // Reset on each call; stays false when no XSource in the subtree is a stream.
            this.hasStreamSource = false;

            operatorRoot.accept( this );

            return hasStreamSource;
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            xjoin.getLeftChild().accept( this );
            if ( !hasStreamSource ) 
                xjoin.getRightChild().accept( this );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            xdjoin.getLeftChild().accept( this );
            if ( !hasStreamSource ) 
                xdjoin.getRightChild().accept( this );
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            // XSource nodes are the only hits; the join overrides stop descending into right
            // branches after the first one.
            if ( !hasStreamSource )
                hasStreamSource = xsource.getSourceId().isStream();
        }
    }


    /**
     * Holds the state shared by every pass of one rewrite call: the current root, data cached from
     * the tree at construction, and flags that each strategy clears with reset and then sets to
     * choose what a pass may push.
     */
    private static class RewritePushContext
    {
        // push control flags
        private boolean singleSourceOnly;
        private boolean tryToPushJoin;
        private boolean tryToPushJoinForSql;
        private boolean tryToPushWithExternalVariables;
        private boolean tryToPushWithExternalVariablesForSql;
        private boolean tryToPushXSelect;
        private boolean tryToPushXSort;
        private boolean tryToPushXDJoin;
        private boolean tryToPushXJoin;
        private boolean tryToPushXProject;

        private boolean tryToPushScopeSensitive;
        private boolean tryToPushSqlAdapterExtensionFunctions;
        private boolean tryToPushXDJoinInFlower;
        private boolean tryToPushXSelectForStream;

        /**
         * Whenever singleSourceOnly is set this must be set too, as the assertion in
         * RewritePushOperatorsVisitor.push requires; it is also read by the XDJoin driver case, by
         * the sort visitor's XSelect case and by gotoLeftSubTree.
         */
        private boolean checkSupportedBySource;
        /**
         * When true, isPushThroughJoinConditionAllowed refuses, so an XDJoin push never descends
         * into a join operator that carries a condition; set by the multi-source and
         * scope-sensitive passes and, depending on configuration, by the SQL adapter pass.
         */
        private boolean stopAtJoin;

        /**
         * Current root of the tree being rewritten; a pass that replaces the root stores its
         * substitute here, and rewrite(Algebra, int) writes the last value back to the algebra.
         */
        private XOperator root;
        /**
         * Variable-to-SourceId mapping computed once in the constructor and read by every pass and
         * by RewriteAddSourceInfo when new operators are annotated.
         */
        private Map variableToSourceMapping;
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;
        /**
         * Variables that reach a select or a join condition, including those feeding them through
         * XLet or XRename. It stays null for PUSH_XPROJECT, whose only pass never enables the
         * XDJoin paths that read it.
         */
        private Set allVariablesUsedInSelect = null;
        /**
         * Variables used once in the query; RewritePushInFlowerVisitor.isPushAllowed requires the
         * let variable to be in it, and updateRpc adds each fresh variable that visitor creates.
         */
        private Set allVariablesUsedOnce;
        /**
         * Filled only for PUSH_SQLADAPTEREXTENSIONFUNCTIONS, whose pass is the only one that sets
         * tryToPushSqlAdapterExtensionFunctions, the flag guarding its single reader.
         */
        private Set allVariablesUsedInXFunction = null;
        /**
         * Loop-invariant set from AlgebraGetAllLoopInvariant, cached once and not recomputed when
         * passes change the tree; isAllLoopInvariant checks declared variables against it.
         */
        private Set allLoopInvariant = null;

        /**
         * The constructor caches some information to improve the performance
         *
         * <P> Pre-conditions:<BR>
         * algebraPrepareContext != null
         * algebra != null
         * 
         * @param algebraPrepareContext
         * @param algebra
         * @param pushKind value of PUSH_* constants
         * @exception XQueryException
         */
        private RewritePushContext( AlgebraPrepareContext algebraPrepareContext, Algebra algebra, int pushKind ) throws XQueryException
        {
            assert( algebraPrepareContext != null );
            assert( algebra != null );

            this.algebraPrepareContext = algebraPrepareContext;
            this.algebra = algebra;
            this.root = algebra.getRoot();
            // These caches are computed once from the root as it is before any pass; a strategy's
            // later passes reuse them even after earlier passes have rebuilt parts of the tree.
            this.variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping( this.root, this.algebraPrepareContext );

            if ( pushKind != PUSH_XPROJECT )
                allVariablesUsedInSelect = getAllVariablesUsedInSelect( this.algebra );

            if ( pushKind == PUSH_SQLADAPTEREXTENSIONFUNCTIONS )
                allVariablesUsedInXFunction = getAllVariablesUsedInXFunction( this.algebra );

            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            assert allVariablesUsedOnce != null;

            // cache all loop invariants in order to improve performance
            allLoopInvariant = AlgebraGetAllLoopInvariant.getAllLoopInvariant( this.algebra, false );

            // Starts with every flag false, so the context pushes nothing until a strategy sets
            // flags for its first pass.
            reset();
        }

        /**
         * Clears every push flag but keeps root and the cached sets, so each pass starts from the
         * flags its strategy sets and from the tree the previous pass left behind.
         */
        private void reset()
        {
            singleSourceOnly = false;
            checkSupportedBySource = false;
            tryToPushJoin = false;
            tryToPushJoinForSql = false;
            tryToPushWithExternalVariables = false;
            tryToPushWithExternalVariablesForSql = false;
            tryToPushXDJoin = false;
            tryToPushXJoin = false;
            tryToPushXSelect = false;
            tryToPushXSort = false;
            tryToPushXProject = false;
            stopAtJoin = false;

            tryToPushScopeSensitive = false;
            tryToPushSqlAdapterExtensionFunctions = false;
            tryToPushXSelect = false;
            tryToPushXDJoinInFlower = false;
            tryToPushXSelectForStream = false;
        }
    }

    /**
     * Answers whether a subtree's leaves are XProjects sharing one source, with a file source and
     * the builtin XQuery source counted as equal; an XLet, XRename or XWindow reached in the walk
     * makes the answer false. RewritePushXProjectVisitor reads both the result and the sourceId
     * field to decide whether to join a project at a whole join.
     */
    private static class AlgebraIsAllXProjectVisitor extends AlgebraPreOrderVisitor 
    {
        /**
         * Source of the first XProject met, or SOURCEID_NONE while none has been met; read
         * directly by RewritePushXProjectVisitor after isAllXProject returns.
         */
        private SourceId sourceId;
        private boolean isAllXProject;
        
        /**
         * This visitor is used in RewritePushXProjectVisitor. This visitor tests
         * if all leaf nodes are of type XProject with the same SourceId.
         * XLet, XRename and XWindow operators make the test fail.
         *
         * <P> Pre-conditions:<BR>
         * operator != null 
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operator
         * @return boolean
         * @exception XQueryException
         */
        private boolean isAllXProject( XOperator operator ) throws XQueryException
        {
            assert operator != null;
  
            isAllXProject = true;
            // SOURCEID_NONE marks that no XProject was seen yet; isEqualOrFileBuiltin asserts that
            // neither argument is SOURCEID_NONE, so the first XProject only stores its source.
            sourceId = SourceId.SOURCEID_NONE;

            operator.accept( this );

            return isAllXProject;
        }

        public void visit( XJoin xjoin ) throws XQueryException 
        {
            assert( isAllXProject );
            visitXJoinOperator( xjoin );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException 
        {
            assert( isAllXProject );
            visitXJoinOperator( xdjoin );
        }

        public void visit( XProject xproject ) throws XQueryException 
        {
            assert( xproject.getSourceInfo() != null );
            assert( isAllXProject );
            
            // The first XProject sets the reference source; each later one is compared with it.
            if ( sourceId == SourceId.SOURCEID_NONE ) {
                sourceId = xproject.getSourceInfo().getSourceId();
            } else {
                // Example: a first XProject with a file source followed by one with the builtin
                // XQuery source keeps the result true; two sources that are neither equal nor such
                // a file and builtin pair make it false.
                isAllXProject = isEqualOrFileBuiltin( sourceId, xproject.getSourceInfo().getSourceId() );
            }
        }

        public void visit( XSource xsource ) throws XQueryException 
        {
            // not expected in this subtree
            assert( false );
        }
        
        /**
         * An XLet ends the test with false, and its subtree is not walked.
         */
        public void visit( XLet xlet ) throws XQueryException 
        {
            assert( isAllXProject );
            isAllXProject = false;
        }

        public void visit( XRename xrename ) throws XQueryException 
        {
            assert( isAllXProject );
            isAllXProject = false;
        }

        public void visit( XWindow xwindow ) throws XQueryException 
        {
            assert( isAllXProject );
            isAllXProject = false;
        }

        /**
         * Shared by XJoin and XDJoin: the right branch is walked only while the left branch still
         * passes.
         */
        private void visitXJoinOperator( XJoinOperator xjoin ) throws XQueryException
        {
            xjoin.getLeftChild().accept( this );

            if ( isAllXProject ) {
                xjoin.getRightChild().accept( this );
            }
        }
    }

    /**
     * Collects variables that selects and join conditions use, plus variables that reach them
     * through XLet and XRename bindings. Each override adds its own contribution before calling
     * super.visit, so when an XLet or XRename is reached the set already holds what operators
     * visited earlier use.
     */
    private static class AlgebraGetAllVariablesUsedInSelectVisitor extends AlgebraPostOrderVisitor
    {
        private Set allVariablesUsedInSelect;

        /**
         * Returns the set of all variables used in a select
         * 
         * <P> Pre-conditions:<BR>
         * operatorRoot != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorRoot
         * @return Set of all variables used in a select
         * @exception XQueryException
         */
        private Set getAllVariablesUsedInSelect( XOperator operatorRoot ) throws XQueryException
        {
            assert( operatorRoot != null );

            // stop at labeled subtree in order to improve performance
            stopAtLabeledSubtree = true;

            // A new set per call, so nothing from an earlier walk is carried over.
            allVariablesUsedInSelect = new HashSet();
            operatorRoot.accept( this );

            return allVariablesUsedInSelect;
        }

        /**
         * Join conditions count like selects: their variables are added before super.visit walks
         * the join.
         */
        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            if ( xdjoin.getExpression() != null ) {
                allVariablesUsedInSelect.addAll( xdjoin.getExpressionVariables() );
            }
            super.visit( xdjoin );
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            if ( xjoin.getExpression() != null ) {
                allVariablesUsedInSelect.addAll( xjoin.getExpressionVariables() );
            }
            super.visit( xjoin );
        }

        /**
         * Example: with a select on $b above XLet $b := f($a), $b is already in the set here, so
         * $a is added and bindings of $a further down are followed as well.
         */
        public void visit( XLet xlet ) throws XQueryException
        {
            if ( allVariablesUsedInSelect.contains( xlet.getTargetVariable() ) ) {
                allVariablesUsedInSelect.addAll( xlet.getAllExternalVariables() );
            }
            super.visit( xlet );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            if ( allVariablesUsedInSelect.contains( xrename.getTargetVariable() ) ) {
                allVariablesUsedInSelect.addAll( xrename.getAllExternalVariables() );
            }
            super.visit( xrename );
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            // Every XSelect contributes its expression variables, with no condition.
            allVariablesUsedInSelect.addAll( xselect.getExpressionVariables() );
            super.visit( xselect );
        }
    }

    /**
     * Same collection scheme as the select visitor, but the seeds are variables of XFunction calls
     * that are SQL adapter extensions, propagated through XLet and XRename. The SQL adapter XDJoin
     * pass uses the result to pick XDJoins whose right side declares such a variable.
     */
    private static class AlgebraGetAllVariablesUsedInXFunctionVisitor extends AlgebraPostOrderVisitor
    {
        private Set allVariablesUsedInXFunction;

        /**
         * Returns the set of all variables used in a sql adapter extension function
         * 
         * <P> Pre-conditions:<BR>
         * operatorRoot != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorRoot
         * @return Set of all variables used in a sql adapter extension function
         * @exception XQueryException
         */
        private Set getAllVariablesUsedInXFunction( XOperator operatorRoot ) throws XQueryException
        {
            assert( operatorRoot != null );

            // stop at labeled subtree in order to improve performance
            stopAtLabeledSubtree = true;

            allVariablesUsedInXFunction = new HashSet();
            operatorRoot.accept( this );

            return allVariablesUsedInXFunction;
        }

        public void visit( XFunction xfunction ) throws XQueryException
        {
            // Only SQL adapter extension calls seed the set; other XFunction nodes are just
            // walked.
            if ( xfunction.isSqlAdapterExtension() ) {
                allVariablesUsedInXFunction.addAll( xfunction.getExpressionVariables() );
            }
            super.visit( xfunction );
        }

        public void visit( XLet xlet ) throws XQueryException
        {
            // Example: an extension call using $x visited before XLet $x := g($y) makes this let
            // add $y.
            if ( allVariablesUsedInXFunction.contains( xlet.getTargetVariable() ) ) {
                allVariablesUsedInXFunction.addAll( xlet.getAllExternalVariables() );
            }
            super.visit( xlet );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            if ( allVariablesUsedInXFunction.contains( xrename.getTargetVariable() ) ) {
                allVariablesUsedInXFunction.addAll( xrename.getAllExternalVariables() );
            }
            super.visit( xrename );
        }
    }

    /**
     * Renames the VarName inside an fn:data expression and gives it a new type;
     * RewritePushInFlowerVisitor uses it when it points a cloned fn:data expression at another
     * variable.
     */
    private static class ExprReplaceVarNameVisitor extends ExprAllVisitor
    {
        private boolean isReplaced;
        private QName newQName;
        private XQType xqtype;

        /**
         * Replaces the variable name used in the expression by newName.
         * 
         * <P> Pre-conditions:<BR>
         * expr != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param expr
         * @param newName
         * @param xqtype
         * @return true if a variable name was replaced
         * @exception XQueryException
         */
        private boolean replace( Expression expr, String newName, XQType xqtype ) throws XQueryException 
        {
            assert expr != null;
            assert ExprUtil.isFnData( expr );
            assert newName.length() > 0;
        
            isReplaced = false;
            newQName = new QName( newName );
            this.xqtype = xqtype;

            expr.accept( this );

            return isReplaced;
        }

        public void visit( VarName expr ) throws XQueryException
        {
            // A second VarName reached in the same expression would fail this assertion, so the
            // expression is expected to reference a single variable.
            assert( !isReplaced );

            String currentName = expr.getName().getLocalPart();
            assert( newQName.getLocalPart().compareTo( currentName ) != 0 );

            expr.setName( newQName.cloneQName() );
            expr.setXQType( xqtype );
            // The declaration link is cleared because it belonged to the old name; the type set
            // just above now describes the new variable.
            expr.setVariableDeclaration( null );
            
            isReplaced = true;
        }
    }

    /**
     * Pushes an XDJoin whose right side is XLet $y := fn:data($x) into the FLWOR that binds $x.
     * Each XReturn or XProject branch below that let's XReturn, XIf or XSequence child gets its
     * own copy of the fn:data expression, renamed to the branch's variable and dependently joined
     * there, and a let binding $y replaces the let of $x. RewritePushXDJoinVisitor.visit(XLet)
     * calls it when tryToPushXDJoinInFlower is set.
     */
    private static class RewritePushInFlowerVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private XDJoin xdjoin;
        /**
         * Expression of the XEvaluate under the XDJoin's right XLet; each branch receives its own
         * clone, which replaceVarName then edits.
         */
        private Expression expression;
        private RewritePushContext rpc;
        private boolean isPushed;
        /**
         * Both source ids come from the calling XDJoin push and are handed on to the nested
         * RewritePushXDJoinVisitor for each branch join.
         */
        private SourceId sourceId;
        private SourceId sourceIdVariables;

        /**
         * Push XDJoin through XLet, so that both sides of the join
         * can be pushed together.
         * 
         * <P> Pre-conditions:<BR>
         * xdjoin != null
         * xlet != null
         * rpc != null
         * 
         * @param xdjoin the XDJoin to push
         * @param xlet start pushing from this operator
         * @param sourceId
         * @param sourceIdVariables
         * @param rpc the RewritePushContext
         * @return the substitute if pushed, otherwise xlet
         * @exception XQueryException
         */
        private XOperator push( XDJoin xdjoin, XLet xlet, SourceId sourceId, SourceId sourceIdVariables, RewritePushContext rpc ) throws XQueryException
        {
            assert( xdjoin != null );
            assert( xlet != null );
            assert( rpc != null );

            // Fields are set per call; substitute is the inherited result slot, which visit(XLet)
            // fills when it rebuilds the let.
            this.xdjoin = xdjoin;
            this.rpc = rpc;
            this.isPushed = false;
            this.sourceId = sourceId;
            this.sourceIdVariables = sourceIdVariables;

            xlet.accept( this );

            // A substitute exists only after visit(XLet) accepted the push; otherwise the caller
            // gets the let back unchanged and isPushed stays false.
            if ( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return xlet;
            }
        }

        private boolean isPushed()
        {
            return isPushed;
        }

        /**
         * Example: XLet $x over XReturn $r, and an XDJoin whose right side is XLet $y :=
         * fn:data($x). The XReturn is rebuilt to return a fresh variable bound to fn:data($r)
         * joined into its input, and a let binding $y over it takes the place of the let of $x.
         */
        public void visit( XLet xlet ) throws XQueryException
        {
            assert( substitute == null );

            if ( isPushAllowed( xlet, xdjoin ) ) {
                // isPushAllowed required AlgebraUtil.isXLetXEvaluateWithFnDataVarName on the right
                // child before these casts are reached.
                XLet xletRightJoin = (XLet)xdjoin.getRightChild();
                String newTargetVariable = xletRightJoin.getTargetVariable();
                expression = ((XEvaluate)xletRightJoin.getChild()).getExpression();

                xlet.getChild().accept( this );
                // Only an XReturn child leaves a substitute here; XIf and XSequence replace their
                // branches in place and clear substitute.
                if ( substitute != null ) {
                    // XReturn
                    assert( substitute.getOperatorKind() == XOperator.XRETURN );
                    // Builds the replacement let from the new XReturn's variable and the XDJoin's
                    // right target variable, over the new XReturn.
                    XLet newXLet = AlgebraUtil.createXLetVarQfyCal( ((XReturn)substitute).getTargetVariable(), newTargetVariable, substitute, rpc.algebra );
                    // The loop-invariant mark of the let being replaced is carried over to the new
                    // let; it is not derived again here.
                    if ( xlet.isLoopInvariant() ) 
                        newXLet.setLoopInvariant( true );
                    substitute = newXLet;
                } else {
                    // XIf and XSequence children were changed in place, so the existing let is
                    // rebuilt around them to bind the XDJoin's right variable.
                    xlet = AlgebraUtil.createXLetVarQfyCal( xlet, newTargetVariable, rpc.algebra );
                    substitute = xlet;
                }
                isPushed = true;
            }
        }

        public void visit( XReturn xreturn ) throws XQueryException
        {
            addXLetXEvaluate( xreturn );
        }

        /**
         * Both branches are rewritten; substitute is cleared after each so handleChild's assertion
         * that it starts null holds and the calling visit(XLet) sees no substitute.
         */
        public void visit( XIf xif ) throws XQueryException
        {
            handleChild( xif.getThenChild() );
            assert( substitute != null );
            xif.setThenChild( substitute );
            substitute = null;

            handleChild( xif.getElseChild() );
            assert( substitute != null );
            xif.setElseChild( substitute );
            substitute = null;
        }

        /**
         * Each child of the sequence is rewritten in place, in order, with substitute cleared
         * after each for the same reason as in visit(XIf).
         */
        public void visit( XSequence xsequence ) throws XQueryException
        {
            int numberChildren = xsequence.size();

            for ( int i = 0; i < numberChildren; i++ ) {
                handleChild( xsequence.getChild( i ) );
                assert( substitute != null );
                xsequence.setChild( i, substitute );
                substitute = null;
            }
        }

        /**
         * Accepts only when the let has no type declaration, its child is an XSequence, XIf or
         * XReturn, the XDJoin's right side is a let over fn:data of a variable, and that right
         * side needs the let's variable.
         */
        private boolean isPushAllowed( XLet xlet, XDJoin xdjoin )
        {
            assert( xlet != null );
            assert( xdjoin != null );
            assert( xdjoin.getExpression() == null );

            // an XLet with a type declaration is not pushed
            if ( !xlet.hasTypeDeclaration() && 
                ( ( xlet.getChild().getOperatorKind() == XOperator.XSEQUENCE ) || 
                  ( xlet.getChild().getOperatorKind() == XOperator.XIF ) || 
                  ( xlet.getChild().getOperatorKind() == XOperator.XRETURN ) ) &&
                AlgebraUtil.isXLetXEvaluateWithFnDataVarName( xdjoin.getRightChild() ) ) {                
                String targetVariable = xlet.getTargetVariable();
                // The let variable must be used once: after the rewrite the let binds the XDJoin's
                // right variable instead, so any second use of the old variable would lose its
                // binding.
                if ( xdjoin.getAllRightExternalVariables().contains( targetVariable ) && 
                     rpc.allVariablesUsedOnce.contains( targetVariable ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Branches under XIf and XSequence must be XReturn or XProject; an XReturn goes through
         * visit(XReturn) and an XProject is wrapped directly, and either way a substitute must
         * result.
         */
        private void handleChild( XOperator operator ) throws XQueryException
        {
            assert operator != null;
            // XReturn or XProject
            assert operator.getOperatorKind() == XOperator.XRETURN ||
                   operator.getOperatorKind() == XOperator.XPROJECT;
            assert substitute == null;
            
            if ( operator.getOperatorKind() == XOperator.XRETURN ) {
                operator.accept( this );
            } else {
                addXLetXEvaluate( (XProject)operator );
            }
            assert substitute != null;
        }

        /**
         * Replace the variable in fn:data(VarName) by newName
         * 
         * <P> Pre-conditions:<BR>
         * expr != null
         * newName != null
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param expr
         * @param newName
         * @param xqtype
         * @return true if the expression was replaced
         * @exception XQueryException
         */
        private boolean replaceVarName( Expression expr, String newName, XQType xqtype ) throws XQueryException
        {
            assert( expr != null );
            assert( ExprUtil.isFnData( expr ) );
            assert( newName != null );
            assert( xqtype != null );

            ExprReplaceVarNameVisitor erv = new ExprReplaceVarNameVisitor();
            
            return erv.replace( expr, newName, xqtype );
        }

        /**
         * Points the cloned fn:data expression at sourceVariableName with the given type, sets the
         * expression's own type to fn:data of that type through the type visitor, and binds the
         * result to targetVariableName in a new XLet over XEvaluate.
         */
        private XLet createXLetXEvaluate( Expression expr, String sourceVariableName, String targetVariableName, XQType xqtype ) throws XQueryException
        {
            assert( expr != null );
            assert( ExprUtil.isFnData( expr ) );
            assert( sourceVariableName != null );
            assert( targetVariableName != null );
            assert( sourceVariableName != targetVariableName );

            boolean isReplaced = replaceVarName( expr, sourceVariableName, xqtype );
            assert( isReplaced );
            
            xqtype = rpc.algebraPrepareContext.getTypeVisitor().fn_data( xqtype );
            expr.setXQType( xqtype );

            return AlgebraUtil.createXLetXEvaluateVarQfyCal( targetVariableName, expr, rpc.algebraPrepareContext.getAlgebraVarNameGenerator(), rpc.algebra );
        }

        /**
         * Example: XReturn $r over input C becomes XReturn $n over XDJoin(C, XLet $n :=
         * fn:data($r)); that new XDJoin is itself pushed into C with a fresh
         * RewritePushXDJoinVisitor, and it is kept unpushed when that fails.
         */
        private void addXLetXEvaluate( XReturn xreturn ) throws XQueryException
        {
            assert( xreturn != null );
            assert( substitute == null );
            
            String oldName = xreturn.getTargetVariable();
            // The type of $r is read from the return's input, where that variable is declared.
            XQType xqtype = AlgebraGetXQTypeVariable.getXQTypeVariable( xreturn.getChild(), oldName );

            // The new variable name comes from the context's shared name generator, the same one
            // used for every fresh name in this rewrite.
            String newName = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            XLet newXLetXEvaluate = createXLetXEvaluate( expression.cloneExpression(), oldName, newName, xqtype );

            XDJoin newXDJoin = AlgebraUtil.createXDJoinVarQfyCal( xreturn.getChild(), newXLetXEvaluate, rpc.algebra );

            RewritePushXDJoinVisitor rpv = new RewritePushXDJoinVisitor();
            // Starts at the new join's left child so the right side moves toward where $r is
            // produced, with the same source ids as the outer push.
            XOperator newOperator = rpv.push( newXDJoin, newXDJoin.getLeftChild(), sourceId, sourceIdVariables, rpc );

            if ( rpv.isPushed() ) {
                substitute = AlgebraUtil.createXReturnVarQfyCal( newName, newOperator, newXLetXEvaluate.getXQTypeTargetVariable() );
            } else {
                substitute = AlgebraUtil.createXReturnVarQfyCal( newName, newXDJoin, newXLetXEvaluate.getXQTypeTargetVariable() );
            }

            // The fresh variable is added to the shared used-once set that isPushAllowed consults;
            // updateRpc asserts it was not there before.
            updateRpc( newName );
        }

        /**
         * Create a xlet and xevaluate operator and substitutes it for XProject
         *
         * <P> Pre-conditions:<BR>
         * xproject != null
         * xproject.getSourceInfo() != null
         * xproject.getAllDeclaredVariables().size() == 1
         * substitute == null
         * 
         * <P> Post-conditions:<BR>
         * substitute != null
         * 
         * @param xproject is the XProject algebra expression to replace
         * @exception XQueryException
         */
        private void addXLetXEvaluate( XProject xproject ) throws XQueryException
        {
            assert( xproject != null );
            assert( xproject.getSourceInfo() != null );
            assert( xproject.getAllDeclaredVariables().size() == 1 );
            assert( substitute == null );
            
            // The project declares exactly one variable, as asserted above, and that variable is
            // the one fed into fn:data.
            String oldName = (String)xproject.getAllDeclaredVariables().iterator().next();
            XQType xqtype = xproject.getXQTypeVariable( oldName );

            String renamedOldName = oldName;
            String newName = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            // Example: an XProject declaring $p becomes XReturn $m over XDJoin(XRename of $p to $n
            // over the project, XLet $m := fn:data($n)), with $n and $m fresh.
            XRename newXRename = AlgebraUtil.createXRenameVarQfyCal( renamedOldName, newName, xproject, rpc.algebra );

            String newRenamedName = newName;
            String newletName = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            XLet newXLetXEvaluate = createXLetXEvaluate( expression.cloneExpression(), newRenamedName, newletName, xqtype );

            substitute = AlgebraUtil.createXReturnVarQfyCal( newletName, AlgebraUtil.createXDJoinVarQfyCal( newXRename, newXLetXEvaluate, rpc.algebra ), newXLetXEvaluate.getXQTypeTargetVariable() );

            // Only the outer fresh name is registered as used once; the renamed project variable
            // is not added.
            updateRpc( newletName );   
        }

        /**
         * Adds one fresh variable to rpc.allVariablesUsedOnce; the assertion fails if the name was
         * already present.
         */
        private void updateRpc( String freshVariable )
        {
            assert( freshVariable != null );

            // put new variable name in rpc.allVariablesUsedOnce
            boolean isAdded = rpc.allVariablesUsedOnce.add( freshVariable );
            assert( isAdded );
        }
     }

    /**
     * Pushes an XDJoin's right side into its left tree: from the left child it descends through
     * join operators toward the branch declaring what the right side needs, and through XSelect
     * and XSort when allowed. Where it cannot go further, addXJoinOperator joins the right side
     * onto that operator, and the result replaces the XDJoin. Joining at the start operator is
     * skipped, as that would only rebuild the join it started from; push then returns the start
     * operator and isPushed stays false.
     */
    private static class RewritePushXDJoinVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private boolean isPushed = false;
        private boolean isPushedInFlower = false;
        /**
         * Set only in multi-source mode with XML single source, when the right side's source is
         * the builtin XQuery source and the file source supports that right side; it enables
         * gotoRightSubTreeBuiltin.
         */
        private boolean isBuiltinSupportedByFile = false;
        private XDJoin xdjoin = null;
        /**
         * Common source of the XDJoin's right side, computed from the tree itself.
         */
        private SourceId sourceId;
        /**
         * Common source of the right side computed through the variable-to-source mapping; a file
         * or stream value restricts pushing through conditioned joins and into left branches.
         */
        private SourceId sourceIdVariables;
        private XOperator startToPushAt = null;
        private XOperator stoppedPushAt = null;
        private Set allRightExternalVariables = null;
        private RewritePushContext rpc = null;
        /**
         * True when the right side declares a variable that a select or join condition uses.
         */
        private boolean hasVariablesUsedInSelect = false;
        /**
         * True when the algebra is a SQL update and the right side holds an update function;
         * XSelect and XSort then stop the push.
         */
        private boolean isSqlUpdate;
        /**
         * True when the right side is a let over fn:data of a variable; it lifts two of the limits
         * in gotoLeftSubTree.
         */
        private boolean isFnData;

        private XOperator push( XDJoin xdjoin, XOperator startToPushAt, SourceId sourceId, SourceId sourceIdVariables, RewritePushContext rpc ) throws XQueryException
        {
            assert( xdjoin.getExpression() == null );
            assert( xdjoin.quantifierIsSet() );
            assert( startToPushAt != null );
            assert( rpc != null );
            // These assertions require a fresh instance per call: every field, the inherited
            // substitute and the recalculation flags must still hold their initial values.
            assert( allRightExternalVariables == null );
            assert( this.startToPushAt == null );
            assert( this.xdjoin == null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( stoppedPushAt == null );
            assert( this.rpc == null );
            assert( xdjoin.getAllDeclaredVariables() != null );
            assert( xdjoin.getAllExternalVariables() != null );
            assert( xdjoin.getAllLeftDeclaredVariables() != null );
            assert( xdjoin.getAllLeftExternalVariables() != null );
            assert( xdjoin.getAllRightDeclaredVariables() != null );
            assert( xdjoin.getAllRightExternalVariables() != null );

            this.xdjoin = xdjoin;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            this.allRightExternalVariables = xdjoin.getAllRightExternalVariables();
            // A null argument means compute it here; pushXDJoin passes null for sourceId, and null
            // for sourceIdVariables when the driver had no source to hand over.
            this.sourceId = (sourceId != null) ? sourceId : SourceId.getCommonSourceId( this.rpc.algebraPrepareContext, this.xdjoin.getRightChild() );
            this.sourceIdVariables = (sourceIdVariables != null) ? sourceIdVariables : SourceId.getCommonSourceId( this.rpc.variableToSourceMapping, this.rpc.algebraPrepareContext, this.xdjoin.getRightChild() );
            // Example: the right side declares $c and some select or join condition uses $c, so
            // the flag is true.
            this.hasVariablesUsedInSelect = !SetUtility.intersectIsEmpty( this.rpc.allVariablesUsedInSelect, this.xdjoin.getAllRightDeclaredVariables() );

            // Example: in a multi-source pass with XML single source, a right side on the builtin
            // XQuery source that the file source supports sets isBuiltinSupportedByFile.
            if ( !this.rpc.singleSourceOnly && this.rpc.algebraPrepareContext.getXMLSingleSource() && this.sourceId == SourceId.SOURCEID_BUILTIN_XQUERY ) {
                // builtin implemented as file
                this.isBuiltinSupportedByFile = SourceId.isAlgebraSupportedBySource( SourceId.SOURCEID_FILE, this.xdjoin.getRightChild(), this.rpc.algebra );
            }

            // The update scan runs only when the algebra is marked as a SQL update, so other
            // queries skip that walk.
            if ( this.rpc.algebra.isSqlUpdate() ) {
                this.isSqlUpdate = RewritePushOperators.hasSqlUpdate( this.xdjoin.getRightChild(), this.rpc.algebraPrepareContext );
            } else {
                this.isSqlUpdate = false;
            }

            this.isFnData = AlgebraUtil.isXLetXEvaluateWithFnDataVarName( this.xdjoin.getRightChild() );

            // The walk fills substitute only when a push happened, which the assertion below ties
            // to isPushed.
            this.startToPushAt.accept( this );
            if( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed()
        {
            return isPushed;
        }

        private XOperator stoppedPushAt()
        {
            assert( isPushed );
            return stoppedPushAt;
        }

        private boolean isPushedInFlower()
        {
            return isPushedInFlower;
        }

        /**
         * Kinds whose visit only asserts false are not expected on this walk's path; with
         * assertions disabled they leave substitute null, so no push is reported for them.
         */
        public void visit( XDeclare xdeclare) throws XQueryException
        {
            assert( false );
        }
        
        /**
         * XDJoin and XJoin share visitXJoinOperator; the assertions restate the state push left
         * behind.
         */
        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            visitXJoinOperator( xdjoin );
        }

        public void visit( XEvaluate xevaluate ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XEvery xevery ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XIf xif) throws XQueryException
        {
            assert( false );
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            visitXJoinOperator( xjoin );
        }

        /**
         * Tries to push the XDJoin into the FLWOR below the XLet. Otherwise
         * the right branch of the XDJoin is joined at the XLet.
         *
         * <P> Pre-conditions:<BR>
         * xlet != null
         * startToPushAt != null
         * rpc != null
         * xdjoin != null
         * substitute == null
         * !isPushed
         * 
         * @param xlet is the XLet to push
         */
        public void visit( XLet xlet ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // The in-flower attempt runs only in the multi-source pass, the one pass that sets
            // tryToPushXDJoinInFlower.
            if ( rpc.tryToPushXDJoinInFlower ) {
                RewritePushInFlowerVisitor rpfv = new RewritePushInFlowerVisitor();
                XOperator newOperator = rpfv.push( xdjoin, xlet, sourceId, sourceIdVariables, rpc );

                if ( rpfv.isPushed() ) {
                    substitute = newOperator;
                    isPushed = true;
                    recalculateVariablesFlags.setRecalculateAllVariables();
                    // Marks the in-flower route so that pushXDJoin also sets full variable
                    // recalculation for the parents.
                    isPushedInFlower = true;
                }
            }

            // If the in-flower push did not happen, the right side is joined at this let, unless
            // the let is the start operator, where that would only rebuild the starting join.
            if ( !isPushedInFlower && xlet != startToPushAt ) {
                addXJoinOperator( xlet );
            }
        }

        public void visit( XOuterJoin xouterJoin ) throws XQueryException
        {
            assert( false );
        }
        
        public void visit( XProject xproject ) throws XQueryException
        {
            assert( xproject.getSourceInfo() != null );
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // An XProject is a stopping point of this walk; the right side is joined onto it.
            if ( xproject != startToPushAt ) {
                addXJoinOperator( xproject );
            }
        }

        public void visit( XReturn xr ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            if ( xrename != startToPushAt ) {
                addXJoinOperator( xrename );
            }
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // Example: the right side needs $a and this select tests $a, so the join is placed
            // above the select; a select testing only $z is passed through. Any SQL update right
            // side also stops here.
            if ( isSqlUpdate || !SetUtility.intersectIsEmpty( allRightExternalVariables, xselect.getExpressionVariables() ) ) {
                if ( xselect != startToPushAt ) {
                    addXJoinOperator( xselect );
                }
            } else {
                // super.visit continues below the select, and quantifiers are recalculated when
                // that walk left the recalculation flags set.
                super.visit( xselect );
                if ( recalculateVariablesFlags.isSet() ) {
                    xselect.calculateQuantifiers( rpc.algebra );
                }
            }
        }

        public void visit( XSequence xsequence ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSome xsome ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSort xsort ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
        
            // Sorts are passed through unless updates are involved, in which case the join stops
            // above the sort.
            if ( isSqlUpdate ) {
                if ( xsort != startToPushAt ) {
                    addXJoinOperator( xsort );
                }
            } else {
                super.visit( xsort );
            }
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XTag xtag ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XUngroup xungroup ) throws XQueryException
        {
            assert( false );
        }

        /**
         * Stops the push at the XWindow and joins the right branch of the XDJoin there.
         * 
         * <P> Pre-conditions:<BR>
         * xwindow != null
         * startToPushAt != null
         * rpc != null
         * xdjoin != null
         * !isPushed
         * allRightExternalVariables != null
         * 
         * @param xwindow
         * @exception XQueryException
         */
        public void visit( XWindow xwindow ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            if ( xwindow != startToPushAt ) {
                addXJoinOperator( xwindow );
            }
        }

        /**
         * Tries to push the XDJoin operator as low as possible into the branches of the join operator.
         * As soon as it can not be pushed further, addXJoinOperator(...) joins the right branch
         * of the XDJoin at that point.
         *
         * <P> Pre-conditions:<BR>
         * startToPushAt != null
         * rpc != null
         * this.xdjoin != null
         * allRightExternalVariables != null
         * !isPushed
         * substitute == null
         * recalculateVariablesFlags.isEmpty()
         * 
         * @param operatorJoin is the join operator to push through
         * @exception XQueryException
         */
        public void visitXJoinOperator( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert( allRightExternalVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xdjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // Set when the right side goes into the join's right branch while still needing
            // variables from the left branch, so the join has to become dependent.
            boolean isJoinNeeded = false;

            // Routes are tried in order: left, right, right with needs on both sides, the SQL
            // variant of that, the builtin-as-file route, and finally joining at this operator.
            if ( gotoLeftSubTree( operatorJoin ) ) {
                operatorJoin.getLeftChild().accept( this );
                if ( substitute != null ) {
                    operatorJoin.setLeftChild( substitute );
                    // Recalculated right away because the left branch now contains the joined
                    // right side and declares more variables.
                    operatorJoin.calculateVariables();
                    substitute = null;
                }
            } else if ( gotoRightSubTree( operatorJoin ) ) {
                operatorJoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    operatorJoin.setRightChild( substitute );
                    operatorJoin.calculateVariables();
                    substitute = null;
                }
            } else if ( rpc.tryToPushWithExternalVariables && gotoRightSubTreeWithExternalVariables( operatorJoin ) ) {
                operatorJoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    operatorJoin.setRightChild( substitute );
                    substitute = null;
                }
                // No recalculation here; the block after the chain either rebuilds the join as an
                // XDJoin or recalculates it when the flags are set.
                isJoinNeeded = true;
            } else if ( rpc.tryToPushWithExternalVariablesForSql && gotoRightSubTreeWithExternalVariablesForSql( operatorJoin ) ) {
                operatorJoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    operatorJoin.setRightChild( substitute );
                    substitute = null;
                }
                isJoinNeeded = true;
            } else if ( !rpc.tryToPushWithExternalVariables && !rpc.tryToPushWithExternalVariablesForSql && isBuiltinSupportedByFile && gotoRightSubTreeBuiltin( operatorJoin ) ) {
                operatorJoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    operatorJoin.setRightChild( substitute );
                    substitute = null;
                }
                // Example: the right side needs $a and the left branch declares $a, so the join
                // must become dependent; with no shared variable it stays an XJoin.
                isJoinNeeded = !SetUtility.intersectIsEmpty( allRightExternalVariables, operatorJoin.getAllLeftDeclaredVariables() );
            } else if ( operatorJoin != startToPushAt ) {
                addXJoinOperator( operatorJoin );
            }
            
            // operator kind 5: XJoin
            if ( isJoinNeeded && operatorJoin.getOperatorKind() == XOperator.XJOIN ) {
                // the right branch depends on the left branch, so an XDJoin is needed
                XDJoin newXDJoin = RewritePushOperators.createXDJoinVarQfyCal( (XJoin)operatorJoin, rpc.algebra );
                // Without a condition the new XDJoin is pushed again from its left child by a
                // fresh visitor and kept as it is when that fails; a conditioned XDJoin is kept
                // unchanged.
                if ( operatorJoin.getExpression() == null ) {
                    RewritePushXDJoinVisitor rpv = new RewritePushXDJoinVisitor();
                    substitute = rpv.push( newXDJoin, newXDJoin.getLeftChild(), sourceId, sourceIdVariables, rpc );
                    if ( !rpv.isPushed() ) 
                        substitute = newXDJoin;
                } else {
                    substitute = newXDJoin;
                }
                // Parents must recompute variables because the join kind changed.
                recalculateVariablesFlags.setRecalculateAllVariables();
            } else if ( recalculateVariablesFlags.isSet() ) {
                // Recalculated only when no substitute replaces this node; when there is one, the
                // parent installs it instead.
                if ( substitute == null ) {
                    operatorJoin.calculateVariables();
                    operatorJoin.calculateQuantifiers( rpc.algebra );
                }
            }
        }

        /**
         * Returns true if the XDJoin can be pushed into the left branch of the join operator.
         * 
         * @param operatorJoin
         * @return boolean true if the left branch fits the criteria of the RewritePushContext
         * @exception XQueryException
         */
        private boolean gotoLeftSubTree( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert( operatorJoin != null );
            assert( operatorJoin.quantifierIsSet() );

            // A join condition blocks descent unless isPushThroughJoinConditionAllowed agrees.
            if ( operatorJoin.getExpression() != null && !isPushThroughJoinConditionAllowed() ) {
                return false;
            }

            // With a file or stream variable source, going left is refused when the right side
            // declares no select variable, the join's right branch does declare one, and the right
            // side is not an fn:data let.
            if ( ( sourceIdVariables.isFile() || sourceIdVariables.isStream() ) && 
                 !hasVariablesUsedInSelect &&
                 !SetUtility.intersectIsEmpty( rpc.allVariablesUsedInSelect, operatorJoin.getAllRightDeclaredVariables() ) &&
                 !isFnData 
               ) {
                return false; 
            }

            // The scope-sensitive pass never goes left.
            if ( rpc.tryToPushScopeSensitive ) {
                return false;
            }

            // q0 is the quantifier of the XDJoin's right side and q1 that of the join's right
            // branch. Example: q1 = 2 and q0 = 3 refuses; q1 = 2 and q0 = 1 refuses only when the
            // leftmost non-join operator of the right side is scope sensitive.
            int q0 = xdjoin.getRightChild().getQuantifier();
            int q1 = operatorJoin.getRightChild().getQuantifier();

            if ( ( q1 == 2 ) || ( q1 == 3 ) ) {
                if ( ( q0 == 2 ) || ( q0 == 3 ) ) {
                    return false;
                } else {
                    if ( AlgebraUtil.isScopeSensitive( AlgebraGetLeftMostNonJoinOperator.getLeftMostNonJoinOperator( xdjoin.getRightChild() ) ) ) {
                        return false;
                    }
                }
            } 

            // A scope-sensitive right branch of the join also refuses when q0 is 2 or 3.
            if ( AlgebraUtil.isScopeSensitive( operatorJoin.getRightChild() ) ) {
                if ( ( q0 == 2 ) || ( q0 == 3 ) ) {
                    return false;
                }
            }

            // Applies only when no mode flag is set and the right side is not an fn:data let; for
            // example q1 = 1 with q0 = 2 then refuses the left branch.
            if ( !rpc.singleSourceOnly && 
                 !rpc.checkSupportedBySource &&
                 !rpc.tryToPushWithExternalVariables && 
                 !rpc.tryToPushWithExternalVariablesForSql && 
                 !rpc.checkSupportedBySource && 
                 !rpc.tryToPushScopeSensitive &&
                 !rpc.tryToPushSqlAdapterExtensionFunctions && 
                 !isFnData &&
                 q1 == 1
                 && q0 != 1 
               ) { 
                return false; 
            }
            
            // The left branch must declare at least one variable the right side needs.
            Set allLeftDeclaredVariables = operatorJoin.getAllLeftDeclaredVariables();
            if ( SetUtility.intersectIsEmpty( allRightExternalVariables, allLeftDeclaredVariables ) ) {
                return false;
            }
            
            // Example: needs {$a}, left declares {$a, $b}, right declares {$c}: left is chosen; if
            // the right branch also declared $a, false is returned and later routes are tried.
            Set allRightDeclaredVariables = operatorJoin.getAllRightDeclaredVariables();
            if ( !SetUtility.intersectIsEmpty( allRightExternalVariables, allRightDeclaredVariables ) ) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Returns true if the external variables of the right branch of the XDJoin
         * are declared in the right branch and not in the left branch of the join operator.
         * 
         * <P> Pre-conditions:<BR>
         * operatorJoin != null
         * operatorJoin.quantifierIsSet() 
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorJoin
         * @return boolean true if the right branch fits the criteria of the RewritePushContext
         * @exception XQueryException
         */
        private boolean gotoRightSubTree( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert( operatorJoin != null );
            assert( operatorJoin.quantifierIsSet() );

            if ( operatorJoin.getExpression() != null && !isPushThroughJoinConditionAllowed() ) {
                return false;
            }

            // When the XDJoin's right side and the join's left branch both have quantifier 2 or 3,
            // going right also needs the join's right branch and the XDJoin's right side to
            // resolve to a single common source.
            int q0=xdjoin.getRightChild().getQuantifier();
            if ( ( q0 == 2 ) || ( q0 == 3 ) ) {
                int q1 = operatorJoin.getLeftChild().getQuantifier();
                if ( ( q1 == 2 ) || ( q1 == 3 ) ) {
                    SourceId sourceIdLocal = SourceId.getCommonSourceId( rpc.algebraPrepareContext, operatorJoin.getRightChild() );
                    if ( !AlgebraUtil.isSingleSource( SourceId.getCommonSourceId( sourceIdLocal, sourceId ) ) ) {
                        return false;
                    }
                }
            }

            // Mirror of the left test: the right branch must declare a needed variable and the
            // left branch none.
            Set allRightDeclaredVariables = operatorJoin.getAllRightDeclaredVariables();
            if ( SetUtility.intersectIsEmpty( allRightExternalVariables, allRightDeclaredVariables ) ) {
                return false;
            }
            
            Set allLeftDeclaredVariables = operatorJoin.getAllLeftDeclaredVariables();
            if ( !SetUtility.intersectIsEmpty( allRightExternalVariables, allLeftDeclaredVariables ) ) {
                return false;
            }
            
            return true;
        }
        
        /**
         * Returns true if the external variables of the right branch of the XDJoin
         * are declared in both the left and the right branch of the join operator.
         * 
         * <P> Pre-conditions:<BR>
         * operatorJoin != null
         * operatorJoin.quantifierIsSet() 
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorJoin
         * @return boolean true if the right branch fits the criteria of the RewritePushContext
         * @exception XQueryException
         */
        private boolean gotoRightSubTreeWithExternalVariables( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert( operatorJoin != null );
            assert( operatorJoin.quantifierIsSet() );
            
            if ( operatorJoin.getExpression() != null && !isPushThroughJoinConditionAllowed() ) {
                return false;
            }

            // Unlike gotoRightSubTree, quantifiers of 2 or 3 on both the XDJoin's right side and
            // the join's left branch refuse outright, with no source check.
            int q0=xdjoin.getRightChild().getQuantifier();
            if ( ( q0 == 2 ) || ( q0 == 3 ) ) {
                int q1 = operatorJoin.getLeftChild().getQuantifier();
                if ( ( q1 == 2 ) || ( q1 == 3 ) ) {
                    return false;
                }
            }

            Set allLeftDeclaredVariables = operatorJoin.getAllLeftDeclaredVariables();
            Set allRightDeclaredVariables = operatorJoin.getAllRightDeclaredVariables();
            // Example: needs {$a, $c}, left declares $a and right declares $c, so true; the caller
            // then turns an XJoin into an XDJoin.
            if ( !SetUtility.intersectIsEmpty( allLeftDeclaredVariables, allRightExternalVariables ) && 
                 !SetUtility.intersectIsEmpty( allRightDeclaredVariables, allRightExternalVariables ) ) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Same as gotoRightSubTreeWithExternalVariables, but never when the right
         * branch of the join operator is a file or stream source.
         * 
         * <P> Pre-conditions:<BR>
         * operatorJoin != null
         * operatorJoin.quantifierIsSet() 
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorJoin
         * @return boolean true if the right branch fits the criteria of the RewritePushContext
         * @exception XQueryException
         */
        private boolean gotoRightSubTreeWithExternalVariablesForSql( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert( operatorJoin != null );
            assert( operatorJoin.quantifierIsSet() );
            
            // The join's right branch source is computed from the tree here, not through the
            // variable mapping.
            SourceId sourceIdRight = SourceId.getCommonSourceId( rpc.algebraPrepareContext, operatorJoin.getRightChild() );
            if ( sourceIdRight.isFile() || sourceIdRight.isStream() ) {
                return false;
            } else {
                return gotoRightSubTreeWithExternalVariables( operatorJoin );
            }
        }

        /**
         * Builtin functions are implemented as file source. Returns true if the
         * right branch of the join operator is a file source and not an XLet with XTag.
         * 
         * <P> Pre-conditions:<BR>
         * operatorJoin != null
         * operatorJoin.quantifierIsSet()
         * isBuiltinSupportedByFile
         * 
         * <P> Post-conditions:<BR>
         * none
         * 
         * @param operatorJoin
         * @return boolean true if the right branch fits the criteria of the RewritePushContext
         * @exception XQueryException
         */
        private boolean gotoRightSubTreeBuiltin( XJoinOperator operatorJoin ) throws XQueryException
        {
            assert operatorJoin != null;
            assert operatorJoin.quantifierIsSet();
            assert isBuiltinSupportedByFile;

            if ( operatorJoin.getExpression() != null && !isPushThroughJoinConditionAllowed() ) {
                return false;
            } else {
                if ( AlgebraUtil.isXLetXTag( operatorJoin.getRightChild() ) ) {
                    return false;
                } else if ( SourceId.getCommonSourceId( rpc.algebraPrepareContext, operatorJoin.getRightChild() ).isFile() ) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Decides whether a join with a condition may be passed through: refused with stopAtJoin,
         * in the scope-sensitive pass, and when the variable source is a file or stream and the
         * right side declares no select variable.
         */
        private boolean isPushThroughJoinConditionAllowed() throws XQueryException 
        {
            if ( rpc.stopAtJoin ) {
                return false;
            } else {
                if ( rpc.tryToPushScopeSensitive ) {
                    return false;
                } else if ( ( sourceIdVariables.isFile() || sourceIdVariables.isStream() ) && !hasVariablesUsedInSelect ) { 
                    return false;
                } else {
                    return true;
                }
            }
        }


        private void addXJoinOperator( XOperator operator ) throws XQueryException
        {
            // The stopping operator becomes the left input and the XDJoin's right side the right
            // input of a new join operator.
            XJoinOperator newXJoin = AlgebraUtil.createXJoinOperatorVarQfyCal( operator, xdjoin.getRightChild(), rpc.algebra );
            // The new join is annotated with source information before it becomes the substitute
            // that the parent installs.
            substitute = new RewriteAddSourceInfo().rewriteAt( rpc.algebraPrepareContext, rpc.algebra, newXJoin, rpc.variableToSourceMapping, 2 );
            // Kept as the annotated substitute and readable through stoppedPushAt() once isPushed
            // is true.
            stoppedPushAt = substitute;
            isPushed = true;
            // Parents recompute their variables because a subtree below them now declares more
            // variables.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
    }

    /**
     * Pushes an XJoin without a condition whose right side reads a single source down the left
     * tree: it descends into right branches of multi-source XJoins whose right branch shares that
     * source, and otherwise joins the right side onto the operator where it stops. Only the
     * single-source XJoin pass reaches it, through pushXJoin.
     */
    private static class RewritePushXJoinVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private boolean isPushed = false;
        private XJoin xjoin = null;
        private SourceId sourceId = null;
        private XOperator startToPushAt = null;
        private RewritePushContext rpc = null;

        private XOperator push( XJoin xjoin, XOperator startToPushAt, RewritePushContext rpc ) throws XQueryException
        {
            assert( xjoin != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xjoin.getExpression() == null );
            assert( this.xjoin == null );
            assert( this.startToPushAt == null );
            assert( this.rpc == null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            this.xjoin = xjoin;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            // Source resolved through the variable mapping; the assertions below require a single
            // supported source and a right side whose quantifier is not Quantifier.ONE, the same
            // checks the driver makes before calling pushXJoin.
            this.sourceId = SourceId.getCommonSourceId( this.rpc.variableToSourceMapping, this.rpc.algebraPrepareContext, this.xjoin.getRightChild() );

            assert( AlgebraUtil.isSingleSource( sourceId ) );
            assert( this.xjoin.getRightChild().getQuantifier() != Quantifier.ONE );
            assert( SourceId.isAlgebraSupportedBySource( sourceId, this.xjoin.getRightChild(), this.rpc.algebra ) );

            this.startToPushAt.accept( this );
            if( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed()
        {
            return isPushed;
        }

        /**
         * As in the XDJoin visitor, kinds that only assert false are not expected on this walk's
         * path.
         */
        public void visit( XDeclare xdeclare) throws XQueryException
        {
            assert( false );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // A dependent join is a stopping point: the right side is joined above it unless it is
            // the start operator.
            if ( xdjoin != startToPushAt ) {
                addXJoinOperator( xdjoin );
            }
        }

        public void visit( XEvaluate xevaluate ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XEvery xevery ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XIf xif) throws XQueryException
        {
            assert( false );
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // Descends only through XJoins spanning several sources whose right branch shares the
            // pushed side's source; a single-source join is a stopping point.
            if ( !AlgebraUtil.isSingleSource( SourceId.getCommonSourceId( rpc.variableToSourceMapping, rpc.algebraPrepareContext, xjoin ) ) && gotoRightSubTree( xjoin ) ) {
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    xjoin.calculateVariables();
                    substitute = null;
                }
            } else if ( xjoin != startToPushAt ) {
                addXJoinOperator( xjoin );
            }
        }

        public void visit( XLet xlet ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            if ( xlet != startToPushAt ) {
                addXJoinOperator( xlet );
            }
        }

        public void visit( XOuterJoin xouterJoin ) throws XQueryException
        {
            assert( false );
        }
        
        public void visit( XProject xproject ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // Projects with source info are stopping points; one without it is walked into.
            if ( xproject != startToPushAt && xproject.getSourceInfo() != null ) {
                addXJoinOperator( xproject );
            } else if ( xproject.getSourceInfo() == null ) {
                // no source info: continue into the child
                super.visit( xproject );
            }
        }

        public void visit( XReturn xr ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            if ( xrename != startToPushAt ) {
                addXJoinOperator( xrename );
            }
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            // In single-source mode selects are passed through; otherwise the join is placed above
            // the select.
            if ( rpc.singleSourceOnly ) {
                super.visit( xselect );
            } else if ( xselect != startToPushAt ) {
                addXJoinOperator( xselect );
            }
        }

        public void visit( XSequence xsequence ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSome xsome ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XTag xtag ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XUngroup xungroup ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XWindow xwindow ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xjoin != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );

            if ( xwindow != startToPushAt ) {
                addXJoinOperator( xwindow );
            }
        }

        /**
         * Stop pushing when a branch is encountered which supports a different source.
         *
         * @param xjoin is the XJoin whose right child is conditionally visited
         * @return boolean true if the right child is conditionally traversed
         * @exception XQueryException
         */
        private boolean gotoRightSubTree( XJoin xjoin ) throws XQueryException
        {
            // should only be called on non single source operator trees
            SourceId number1 = SourceId.getCommonSourceId( rpc.variableToSourceMapping, rpc.algebraPrepareContext, xjoin.getRightChild() );
            // Example: the pushed side and the branch resolve to the same source, so the
            // combination is single and the walk goes right; two different sources give a
            // combination that is not single, and false.
            SourceId number2 = SourceId.getCommonSourceId( this.sourceId, number1 );
            if ( AlgebraUtil.isSingleSource( number2 ) ) {
                assert( SourceId.isAlgebraSupportedBySource( number2, this.xjoin.getRightChild(), rpc.algebra ) );
                return true;
            }
            return false;
        }

        private void addXJoinOperator( XOperator operator ) throws XQueryException
        {
            // Always builds a plain XJoin of the stopping operator and the pushed right side, then
            // annotates it with source information.
            XJoin newXJoin = AlgebraUtil.createXJoinVarQfyCal( operator, xjoin.getRightChild(), rpc.algebra );
            substitute = new RewriteAddSourceInfo().rewriteAt( rpc.algebraPrepareContext, rpc.algebra, newXJoin, rpc.variableToSourceMapping, 2 );
            isPushed = true;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
    }

    /**
     * Pushes a select expression down from a start operator: through join operators toward the
     * branch declaring its variables, into join conditions where the mode allows, and otherwise by
     * wrapping the stopping operator in a new select built by addXSelect. The driver uses it for
     * selects and for join conditions turned into selects, and installs the result only when
     * isPushed is set.
     */
    private static class RewritePushXSelectVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private boolean isPushed = false;
        private XSelect xselect = null;
        private XOperator startToPushAt = null;
        /**
         * Expression and its variable set are read from the select once in push and reused at
         * every node.
         */
        private Expression expression = null;
        private Set expressionVariables = null;
        private RewritePushContext rpc = null;
        /**
         * The select made by addXSelect; visit(XSelect) checks for it directly below an existing
         * select to reorder the two.
         */
        private XSelect newXSelect = null;

        private XOperator push( XSelect xselect, XOperator startToPushAt, SourceId sourceId, RewritePushContext rpc ) throws XQueryException
        {
            assert( xselect != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( expression == null );
            assert( expressionVariables == null );
            assert( this.startToPushAt == null );
            assert( this.rpc == null );
            assert( this.xselect == null );
            assert( !isPushed );
            assert( substitute == null );
            assert( xselect.getAllDeclaredVariables() != null );
            assert( xselect.getAllExternalVariables() != null );

            this.expression = xselect.getExpression();
            this.expressionVariables = xselect.getExpressionVariables();
            this.xselect = xselect;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            this.isPushed = false;
            this.startToPushAt.accept( this );
            if( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed()
        {
            return isPushed;
        }

        private RecalculateVariablesFlags getRecalculateVariablesFlags()
        {
            return recalculateVariablesFlags;
        }

        public void visit( XDeclare xdeclare) throws XQueryException
        {
            assert( false );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            visitXJoinOperator( xdjoin );
        }

        public void visit( XEvaluate xevaluate ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XEvery xevery ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XIf xif) throws XQueryException
        {
            assert( false );
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            visitXJoinOperator( xjoin );
        }

        public void visit( XLet xlet ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            if ( xlet != startToPushAt ) {
                addXSelect( xlet );
            }
        }

        public void visit( XOuterJoin xouterJoin ) throws XQueryException
        {
            assert( false );
        }
        
        public void visit( XProject xproject ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            // Any project with source info is a stopping point; one without it is walked into.
            if ( xproject.getSourceInfo() != null ) {
                addXSelect( xproject );
            } else {
                super.visit( xproject );
            }
        }

        public void visit( XReturn xr ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            if ( xrename != startToPushAt ) {
                addXSelect( xrename );
            }
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            // The child is visited first; if the new select landed directly below this select, the
            // two are reordered below.
            super.visit( xselect );

            // remove xselect child
            if ( isPushed && xselect.getChild() == newXSelect ) {
                // Takes the new select out from under this select by linking this select to the
                // new select's child.
                xselect.setChild( newXSelect.getChild() );
                if ( getRecalculateVariablesFlags().isSet() ) {
                    xselect.calculateVariables();
                }
                // At the start operator the result would equal the arrangement the push began
                // with, the pushed select directly above this one, so the push is undone and
                // isPushed and the recalculation flags are cleared.
                if ( xselect == startToPushAt ) {
                    isPushed = false;
                    newXSelect = null;
                    getRecalculateVariablesFlags().resetRecalculateAllDeclaredVariables();
                    getRecalculateVariablesFlags().resetRecalculateAllExternalVariables();
                } else {
                    // Otherwise the new select is placed above this select and returned as
                    // substitute, so existing selects stay below the pushed one.
                    newXSelect.setChild( xselect );
                    newXSelect.calculateVariables();
                    substitute = newXSelect;
                }
            }
        }

        public void visit( XSequence xsequence ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSome xsome ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XTag xtag ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XUngroup xungroup ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XWindow xwindow ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            if ( xwindow != startToPushAt ) {
                addXSelect( xwindow );
            }
        }

        private void visitXJoinOperator( XJoinOperator xjoin ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( this.xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            boolean isJoined = false;
            // AlgebraUtil.isJoin decides whether the expression counts as a join for this
            // operator; the chain below tries left, right, the three join-pushing modes, merging
            // into the join condition, and finally wrapping the join.
            boolean isJoin = AlgebraUtil.isJoin( xjoin, expressionVariables );
            
            if ( gotoLeftSubTree( xjoin ) ) {
                xjoin.getLeftChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setLeftChild( substitute );
                    substitute = null;
                }
            } else if ( gotoRightSubTree( xjoin ) ) {
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
            } else if ( isJoin && rpc.tryToPushJoin ) {
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
                isJoined = isPushed;
            } else if ( isJoin && rpc.tryToPushJoinForSql && gotoRightSubTreeWithJoinForSql( xjoin ) ) { // SQLJoin
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
                isJoined = isPushed;
            } else if ( rpc.tryToPushXSelectForStream && gotoRightSubTreeWithJoinForSql( xjoin ) ) {
                // Stream mode reuses the SQL join test, which refuses non-directory streams only
                // when tryToPushJoinForSql is set, so a stream right branch passes here; a file
                // right branch still needs an equality test.
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
                isJoined = isPushed;
            } else if ( !rpc.singleSourceOnly && isJoin ) {
                // Multi-source fallback: the expression is merged into the join's condition; for
                // example condition C and expression E become C and E.
                if ( xjoin.getExpression() != null ) {
                    xjoin.setExpression( new AndExpr( xjoin.getExpression(), expression ) );
                } else {
                    xjoin.setExpression( expression );
                } 
                xjoin.calculateVariables();
                isPushed = true;
                // Parents recalculate only when the join has external variables.
                if ( !xjoin.getAllExternalVariables().isEmpty() ) {
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            } else if ( xjoin != startToPushAt ) {
                addXSelect( xjoin );
            }

            // operator kind 5: XJoin
            if ( isJoined && xjoin.getOperatorKind() == XOperator.XJOIN ) {
                // The right branch now holds a select on left variables, so the XJoin is replaced
                // by an XDJoin.
                substitute = RewritePushOperators.createXDJoinVarQfyCal( (XJoin)xjoin, rpc.algebra );
                recalculateVariablesFlags.setRecalculateAllVariables();
            } else if ( recalculateVariablesFlags.isSet() ) {
                if ( substitute == null ) {
                    xjoin.calculateVariables();
                    xjoin.calculateQuantifiers( rpc.algebra );
                }
            }
        }

        /**
         * Wraps the stopping operator in a new select with the pushed expression, keeping the
         * source select's push-allowed and is01Filter settings, then annotates it with source
         * information.
         */
        private void addXSelect( XOperator operator ) throws XQueryException
        {
            assert( expression != null );
            assert( expressionVariables != null );
            assert( rpc != null );
            assert( xselect != null );
            assert( !isPushed );
            assert( substitute == null );

            newXSelect = AlgebraUtil.createXSelectVarQfyCal( expression, operator, xselect.getExprInfo(), rpc.algebra );
            newXSelect.setPushAllowed( xselect.isPushAllowed() );
            newXSelect.set01Filter( xselect.is01Filter() );
            substitute = new RewriteAddSourceInfo().rewriteAt( rpc.algebraPrepareContext, rpc.algebra, newXSelect, rpc.variableToSourceMapping, 2 );
            isPushed = true;
            
            // Example: the expression uses {$a, $b} and the operator declares $a with no external
            // variables; $b is not covered, so parents must recalculate variables.
            if ( !RewritePushOperators.getAllDeclaredAndExternalVariables( operator ).containsAll( expressionVariables ) ) {
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Stop pushing when a branch is encountered which supports a different source.
         *
         * @param xjoin is the XJoin whose right and left child are conditionally visited
         * @return boolean true if the left child is conditionally traversed
         * @exception XQueryException
         */
        private boolean gotoLeftSubTree( XJoinOperator xjoin ) throws XQueryException
        {
            // A select without variables always goes left.
            if ( expressionVariables.isEmpty() ) {
                return true;
            }
            Set allLeftDeclaredVariables = xjoin.getAllLeftDeclaredVariables();
            Set allRightDeclaredVariables = xjoin.getAllRightDeclaredVariables();
            // If neither branch declares an expression variable, the select also goes left.
            if ( SetUtility.intersectIsEmpty( allLeftDeclaredVariables, expressionVariables ) &&
                 SetUtility.intersectIsEmpty( allRightDeclaredVariables, expressionVariables ) ) {
                return true;
            }
            // The left branch declares none but the right does: not left.
            if ( SetUtility.intersectIsEmpty( allLeftDeclaredVariables, expressionVariables ) ) {
                return false;
            }
            // Both branches declare some: not left, and the caller may go right or treat the
            // expression as a join.
            if ( !SetUtility.intersectIsEmpty( expressionVariables, allRightDeclaredVariables ) ) {
                return false;
            }
            return true;
        }

        private boolean gotoRightSubTree( XJoinOperator xjoin ) throws XQueryException
        {
            // gotoLeftSubTree already returned true for an empty set, so this is only reached with
            // variables.
            assert( expressionVariables.isEmpty() == false );

            Set allRightDeclaredVariables = xjoin.getAllRightDeclaredVariables();
            if ( SetUtility.intersectIsEmpty( expressionVariables, allRightDeclaredVariables ) ) {
                return false;
            }
            Set allLeftDeclaredVariables = xjoin.getAllLeftDeclaredVariables();
            if ( !SetUtility.intersectIsEmpty( expressionVariables, allLeftDeclaredVariables ) ) {
                return false;
            }
            
            return true;
        }

        private boolean gotoRightSubTreeWithJoinForSql( XJoinOperator xjoin ) throws XQueryException
        {
            assert( xjoin != null );
            assert( rpc.tryToPushJoinForSql || rpc.tryToPushXSelectForStream );

            SourceId sourceIdRight = SourceId.getCommonSourceId( rpc.algebraPrepareContext, xjoin.getRightChild() );
            // A non-directory stream on the right refuses in SQL join mode.
            if ( sourceIdRight.isStream() && !sourceIdRight.getStreamInfo().isDir() && rpc.tryToPushJoinForSql ) {
                return false;
            }
            // A file right branch accepts only a value or general equality comparison; any other
            // source accepts.
            if ( sourceIdRight.isFile() && !ExprUtil.isValueComparisonEQ( expression ) && !ExprUtil.isGeneralComparisonEQUAL( expression ) ) {
                return false;
            } else {
                return true;
            }
        }
    }
 
    /**
     * Pushes a sort expression down from a start operator: through join operators toward the
     * branch that declares the sort variables, through selects in the single-source pass, and
     * otherwise by wrapping the stopping operator in a new sort via addXSort.
     */
    private static class RewritePushXSortVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private boolean isPushed = false;
        private XSort xsort = null;
        private XOperator startToPushAt = null;
        private RewritePushContext rpc = null;

        /**
         * Pushes the sort down starting at startToPushAt.
         * Returns the substitute if pushed, otherwise startToPushAt.
         */
        private XOperator push( XSort xsort, XOperator startToPushAt, RewritePushContext rpc ) throws XQueryException
        {
            assert( this.xsort == null );
            assert( this.startToPushAt == null );
            assert( this.rpc == null );

            this.xsort = xsort;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            this.startToPushAt.accept( this );
            if( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed()
        {
            return isPushed;
        }

        public void visit( XDeclare xdeclare) throws XQueryException
        {
            assert( false );
        }

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            visitXJoinOperator( xdjoin );
        }

        public void visit( XEvaluate xevaluate ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XEvery xevery ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XIf xif) throws XQueryException
        {
            assert( false );
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            visitXJoinOperator( xjoin );
        }

        public void visit( XLet xlet ) throws XQueryException
        {
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xsort != null );

            if ( xlet != startToPushAt ) {
                addXSort( xlet );
            }
        }

        public void visit( XProject xproject ) throws XQueryException
        {
            assert( xproject.getSourceInfo() != null );
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xsort != null );   

            if ( xproject != startToPushAt ) {
                addXSort( xproject );
            }
        }

        public void visit( XReturn xr ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xsort != null );

            if ( xrename != startToPushAt ) {
                addXSort( xrename );
            }
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xsort != null );

            // Only the single-source pass with checkSupportedBySource passes sorts through
            // selects; other passes stop above the select.
            if ( rpc.singleSourceOnly && rpc.checkSupportedBySource ) {
                // doing inner xsort-xselect or xselect-xsort swap
                super.visit( xselect );
            } else {
                if ( xselect != startToPushAt ) {
                    addXSort( xselect );
                }
            }
        }

        public void visit( XSequence xsequence ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XSome xsome ) throws XQueryException
        {
            assert( false );
        }

        /**
         * An inner sort is a stopping point; the new sort is placed above it.
         */
        public void visit( XSort xsort ) throws XQueryException
        {
            if ( xsort != startToPushAt ) {
                addXSort( xsort );
            }
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XTag xtag ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XUngroup xungroup ) throws XQueryException
        {
            assert( false );
        }

        public void visit( XWindow xwindow ) throws XQueryException
        {
            assert( !isPushed );
            assert( substitute == null );
            assert( recalculateVariablesFlags.isEmpty() );
            assert( startToPushAt != null );
            assert( rpc != null );
            assert( xsort != null );

            if ( xwindow != startToPushAt ) {
                addXSort( xwindow );
            }
        }

        private void visitXJoinOperator( XJoinOperator xjoin ) throws XQueryException
        {
            // In multi-source mode a join with a condition stops the sort above it.
            if ( xjoin.getExpression() != null && !rpc.singleSourceOnly ) {
                if ( xjoin != startToPushAt ) {
                    addXSort( xjoin );
                }
            } else if ( gotoLeftSubTree( xjoin ) ) {
                xjoin.getLeftChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setLeftChild( substitute );
                    substitute = null;
                }
            } else if ( gotoRightSubTree( xjoin ) ) {
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
            } else {
                if ( xjoin != startToPushAt ) {
                    addXSort( xjoin );
                }
            }

            // The join's variables are recalculated whenever the flags are set after its branches
            // were handled.
            if ( recalculateVariablesFlags.isSet() ) {
                xjoin.calculateVariables();
            }
        }

        /**
         * Left only when the left branch declares a sort variable and the right branch declares
         * none.
         */
        private boolean gotoLeftSubTree( XJoinOperator xjoin ) throws XQueryException
        {
            Set expressionVariables = xsort.getExpressionVariables();
            Set allLeftDeclaredVariables = xjoin.getAllLeftDeclaredVariables();
            Set allRightDeclaredVariables = xjoin.getAllRightDeclaredVariables();
            if ( !SetUtility.intersectIsEmpty( expressionVariables, allLeftDeclaredVariables ) &&
                 SetUtility.intersectIsEmpty( expressionVariables, allRightDeclaredVariables ) ) {
                return true;
            }
            return false;
        }

        private boolean gotoRightSubTree( XJoinOperator xjoin ) throws XQueryException
        {
            assert( xjoin != null );
            assert( xjoin.quantifierIsSet() );

            // Going right needs the left branch's quantifier to be 0 or 1, and the sort variables
            // must appear among the right branch's declarations and not the left's.
            int q0 = xjoin.getLeftChild().getQuantifier();
            if ( ( q0 != 0 ) && ( q0 != 1 ) ) {
                return false;
            } else {
                Set expressionVariables = xsort.getExpressionVariables();
                Set allRightDeclaredVariables = xjoin.getAllRightDeclaredVariables();
                Set allLeftDeclaredVariables = xjoin.getAllLeftDeclaredVariables();
                if ( !SetUtility.intersectIsEmpty( allRightDeclaredVariables, expressionVariables ) &&
                     SetUtility.intersectIsEmpty( allLeftDeclaredVariables, expressionVariables ) ) {
                    return true;
                }
                return false;
            }
        }

        private void addXSort( XOperator operator ) throws XQueryException
        {
            assert( startToPushAt != null );
            assert( xsort != null );
            assert( !isPushed );
            assert( substitute == null );

            // The new sort wraps the stopping operator and is annotated with source information.
            XSort newXSort = AlgebraUtil.createXSortVarQfyCal( xsort.getExpression(), operator, rpc.algebra );
            substitute = new RewriteAddSourceInfo().rewriteAt( rpc.algebraPrepareContext, rpc.algebra, newXSort, rpc.variableToSourceMapping, 2 );
            isPushed = true;
            // Same rule as addXSelect: recalculation is needed when the operator does not cover
            // every sort variable.
            if ( !RewritePushOperators.getAllDeclaredAndExternalVariables( operator ).containsAll( xsort.getExpressionVariables() ) ) {
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }
    }

    /**
     * Pushes an XProject that is the right child of a join into the join's left tree: it looks for
     * an XProject of the same source, with file and builtin XQuery counted equal, or for a join
     * whose leaves are all such projects, and joins the pushed project there. XLet, XRename,
     * XSelect and XWindow end the walk without a join, and join kinds are adjusted when a branch
     * changed.
     */
    private static class RewritePushXProjectVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private boolean isPushed = false;
        private XProject xproject = null;
        private XOperator startToPushAt = null;
        private AlgebraIsAllXProjectVisitor isAllXProjectVisitor = null;
        private RewritePushContext rpc = null;

        private XOperator push( XProject xproject, XOperator startToPushAt, RewritePushContext rpc ) throws XQueryException
        {
            assert xproject != null;
            assert xproject.getSourceInfo() != null;
            assert startToPushAt != null;
            assert rpc != null;
            
            assert( this.xproject == null );
            assert( this.startToPushAt == null );
            assert( this.rpc == null );

            this.xproject = xproject;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            // A fresh all-XProject checker per push, reused at each join this walk visits.
            this.isAllXProjectVisitor = new AlgebraIsAllXProjectVisitor();

            this.startToPushAt.accept( this );
            if ( substitute != null ) {
                assert( isPushed );
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }
        
        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            visitXJoinOperator( xdjoin );
        }

        public void visit( XEvaluate xevaluate ) throws XQueryException
        {
            assert false;
        }

        public void visit( XEvery xevery ) throws XQueryException
        {
            assert false;
        }

        public void visit( XIf xif ) throws XQueryException
        {
            assert false;
        }

        public void visit( XJoin xjoin ) throws XQueryException
        {
            visitXJoinOperator( xjoin );
        }

        /**
         * The walk ends here without a join, so the project is not pushed into this branch.
         */
        public void visit( XLet xlet ) throws XQueryException 
        {
            return;
        }

        public void visit( XProject xproject ) throws XQueryException
        {
            SourceInfo sourceInfo = xproject.getSourceInfo();
            // Example: the pushed project reads a file source and this one the builtin XQuery
            // source, so they count as equal and are joined here; a project of another source
            // stops the walk without a join.
            if ( sourceInfo != null && isEqualOrFileBuiltin( sourceInfo.getSourceId(), this.xproject.getSourceInfo().getSourceId() ) ) {
                // same source: join the XProject here
                addXJoinOperator( xproject );
            } else if ( sourceInfo == null ) {
                // no source info: continue into the child
                super.visit( xproject );
            }
        }

        public void visit( XRename xrename ) throws XQueryException
        {
            return;
        }

        public void visit( XReturn xreturn ) throws XQueryException
        {
            assert false;
        }

        public void visit( XSelect xselect ) throws XQueryException
        {
            return;
        }

        public void visit( XSequence xsequence ) throws XQueryException
        {
            assert false;
        }

        public void visit( XSome xsome ) throws XQueryException
        {
            assert false;
        }

        public void visit( XSort xsort ) throws XQueryException
        {
            // Projects marked as SQL update stop at sorts.
            if ( xproject.getSourceInfo().isSqlUpdate() ) 
                return;
            super.visit( xsort );
        }

        public void visit( XSource xsource ) throws XQueryException
        {
            assert false;
        }

        public void visit( XTag xtag ) throws XQueryException
        {
            assert false;
        }

        public void visit( XUngroup xungroup ) throws XQueryException
        {
            assert false;
        }

        public void visit( XWindow xwindow ) throws XQueryException
        {
            return;
        }

        /**
         * Tries to push the XProject into the branches of the join operator, or
         * joins it at the join operator if all leaves are XProjects of the same source.
         *
         * <P> Pre-conditions:<BR>
         * xproject != null
         * xproject.getSourceInfo() != null
         * startToPushAt != null
         * rpc != null
         * 
         * <P> Post-conditions:<BR>
         * none 
         * 
         * @param xjoin
         * @exception XQueryException
         */
        private void visitXJoinOperator( XJoinOperator xjoin ) throws XQueryException
        {
            assert( isAllXProjectVisitor != null );

            // Computed before any change to this join, so it describes the join as it was when
            // reached.
            boolean allXProject = isAllXProjectVisitor.isAllXProject( xjoin );

            // The right branch is tried first; the left branch only if nothing was pushed on the
            // right.
            if ( !allXProject && gotoRightSubTree( xjoin ) ) {
                xjoin.getRightChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setRightChild( substitute );
                    substitute = null;
                }
            } 
                    
            if ( !allXProject && !isPushed && gotoLeftSubTree( xjoin ) ) {
                xjoin.getLeftChild().accept( this );
                if ( substitute != null ) {
                    xjoin.setLeftChild( substitute );
                    substitute = null;
                }
            } 
            
            // When all leaves are projects of the pushed source, the whole join is joined with the
            // project, unless this join is the start operator.
            if ( allXProject && xjoin != startToPushAt && 
                 isEqualOrFileBuiltin( isAllXProjectVisitor.sourceId, xproject.getSourceInfo().getSourceId() ) ) {
                addXJoinOperator( xjoin );
            } else {
                // After a change the join kind is checked: an XDJoin whose right branch no longer
                // needs left variables becomes an XJoin, an XJoin whose right branch now needs
                // them becomes an XDJoin, and otherwise variables are recalculated.
                if ( recalculateVariablesFlags.isSet() ) {
                    // operator kind 1: XDJoin, 5: XJoin
                    if ( xjoin.getOperatorKind() == XOperator.XDJOIN && SetUtility.intersectIsEmpty( xjoin.getAllLeftDeclaredVariables(), xjoin.getAllRightExternalVariables() ) ) {
                        substitute = RewritePushOperators.createXJoinVarQfyCal( (XDJoin)xjoin, rpc.algebra );
                    } else if ( xjoin.getOperatorKind() == XOperator.XJOIN && !SetUtility.intersectIsEmpty( xjoin.getAllLeftDeclaredVariables(), xjoin.getAllRightExternalVariables() ) ) {
                        substitute = RewritePushOperators.createXDJoinVarQfyCal( (XJoin)xjoin, rpc.algebra );
                    } else {
                        xjoin.calculateVariables();
                    }
                }
            }
        }

        /**
         * Stop pushing when a branch is encountered which supports a different source.
         *
         * @param xjoin is the XJoin operator whose left and right child are traversed
         * @return boolean true if the left child is traversed
         * @exception XQueryException
         */
        private boolean gotoLeftSubTree( XJoinOperator xjoin ) throws XQueryException
        { 
            assert( xjoin != null );

            // A scope-sensitive project never goes left.
            if ( xproject.getSourceInfo().isScopeSensitive() ) {
                return false;
            }
            
            // operator kind 1: XDJoin
            if ( !xproject.getSourceInfo().getSourceId().isSql() && xjoin.getOperatorKind() == XOperator.XDJOIN ) {
                return false;
            }

            // Together with the test above: a project from a non-SQL source does not go left
            // through an XDJoin or through a join with a condition.
            if ( !xproject.getSourceInfo().getSourceId().isSql() && xjoin.getExpression() != null ) {
                return false;
            }

            // q0 is the project's quantifier and q1 the join's right branch's; both being 2 or 3
            // refuses, and with q0 of 2 or 3 a stream source in the right branch refuses too,
            // checked only when the algebra has stream sources.
            int q0 = xproject.getQuantifier();
            int q1 = xjoin.getRightChild().getQuantifier();

            if ( ( q0 == 2 ) || ( q0 == 3 ) ) { // XProject
                if ( ( q1 == 2 ) || ( q1 == 3 ) ) { // join
                    return false;
                }
                if ( rpc.algebra.getNrOfStreamSources() > 0 ) {
                    if ( RewritePushOperators.hasStreamSource( xjoin.getRightChild(), rpc.algebraPrepareContext ) ) {
                        return false;
                    }
                }
            } 
            
            // The project cannot go left if the join's right branch declares a variable the
            // project uses.
            if ( !SetUtility.intersectIsEmpty( xjoin.getAllRightDeclaredVariables(), xproject.getAllExternalVariables() ) ) {
                return false;
            }
            return true;
        }

        private boolean gotoRightSubTree( XJoinOperator xjoin ) throws XQueryException
        {
            assert( xjoin != null );

            // A join condition blocks going right for a scope-sensitive project and for a non-SQL
            // source.
            if ( xjoin.getExpression() != null && AlgebraUtil.isScopeSensitive( xproject ) ) {
                return false;
            }

            if ( !xproject.getSourceInfo().getSourceId().isSql() && xjoin.getExpression() != null ) {
                return false;
            }

            return true;
        }

        private void addXJoinOperator( XOperator operator ) throws XQueryException
        {
            assert( operator != null );

            // The stopping operator becomes the left input and the pushed project the right input
            // of the new join operator.
            XJoinOperator newXJoin = AlgebraUtil.createXJoinOperatorVarQfyCal( operator, xproject, rpc.algebra );
            substitute = new RewriteAddSourceInfo().rewriteAt( rpc.algebraPrepareContext, rpc.algebra, newXJoin, rpc.variableToSourceMapping, 2 );
            recalculateVariablesFlags.setRecalculateAllVariables();
            isPushed = true;
        }
    }
 
    /**
     * Walks the tree once per pass and, at each join, select, sort or project that the context's
     * flags allow, calls the matching push visitor and installs its result as substitute. The
     * join, select and sort overrides call super.visit first, so children are handled before their
     * parent is tried.
     */
    private static class RewritePushOperatorsVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private RewritePushContext rpc;
        private boolean isPushed;
        private Set allStreamedVariables;

        private boolean push( RewritePushContext rpc ) throws XQueryException
        {
            assert( rpc != null );
            assert rpc.singleSourceOnly && rpc.checkSupportedBySource || !rpc.singleSourceOnly;

            this.rpc = rpc;
            isPushed = false;
            substitute = null;
            // Inherited state is cleared so one instance can serve every pass of a strategy.
            recalculateVariablesFlags.clear();
            stopAtLabeledSubtree = true;

            // The streamed-variable set exists only in stream mode, and XProject visits fill it
            // during the walk.
            allStreamedVariables = this.rpc.tryToPushXSelectForStream ? (new HashSet()) : null;

            this.rpc.root.accept( this );
            if ( substitute != null ) {
                // A substitute at the root replaces the context's root for the later passes.
                this.rpc.root = substitute;
                assert isPushed;
            }
            return isPushed;
        }

        /**
         * This method is called to try to push joins
         * down to a data source.
         *
         * <P> Preconditions:<BR>
         * none
         *
         * <P> Postconditions:<BR>
         * none
         *
         * @param join the join to be visited
         * @exception XQueryException exception
         */

        public void visit( XJoin join ) throws XQueryException
        {
            // The XJoin mode and the join-condition mode are never combined in one pass.
            assert( !( rpc.tryToPushXJoin && rpc.tryToPushJoin ) );

            // Children first: pushes inside the join's branches happen before the join itself is
            // tried, and streamed variables below are collected before the stream test.
            super.visit( join );

            // Quantifiers are refreshed when something below changed.
            if ( recalculateVariablesFlags.isSet() ) {
                join.calculateQuantifiers( rpc.algebra );
            }

            if ( rpc.tryToPushXJoin ) {
                XOperator leftChild = join.getLeftChild();
                XOperator rightChild = join.getRightChild();

                // Skips joins whose left child is an XDeclare, and pushes only when the right
                // child is loop invariant or the left child declares a variable outside the cached
                // loop-invariant set.
                if ( leftChild.getOperatorKind() != XOperator.XDECLARE &&
                     ( AlgebraUtil.isLoopInvariant( rightChild ) || !isAllLoopInvariant( leftChild ) ) ) {

                    SourceId number = SourceId.SOURCEID_NONE; // default value
                    if ( rpc.singleSourceOnly ) {
                        number = SourceId.getCommonSourceId( rpc.variableToSourceMapping, rpc.algebraPrepareContext, rightChild );
                    }

                    // Single-source XJoin push: the right child must resolve to one source, its
                    // quantifier must not be Quantifier.ONE and the source must support it,
                    // matching the assertions in RewritePushXJoinVisitor.push.
                    boolean push = false;
                    if ( rpc.singleSourceOnly && 
                         AlgebraUtil.isSingleSource( number ) && 
                         join.getRightChild().getQuantifier() != Quantifier.ONE &&
                         SourceId.isAlgebraSupportedBySource( number, rightChild, rpc.algebra ) ) { // SQLJoin
                        push = true;
                    }
                    if ( push ) { 
                        pushXJoin( join );
                    }
                }

            } else if ( ( rpc.tryToPushJoin || rpc.tryToPushJoinForSql ) && join.getExpression() != null ) {
                // manifest sql join if possible
                boolean push = false;
                // Join-condition mode: in multi-source mode the condition is always tried; in
                // single-source mode only when its variables share one source that supports the
                // expression.
                SourceId number = null;
                if ( !rpc.singleSourceOnly ) { 
                    push = true;
                }
                if ( rpc.singleSourceOnly ) {
                    number = SourceId.getCommonSourceId( rpc.variableToSourceMapping, join.getExpressionVariables() );
                    if ( AlgebraUtil.isSingleSource( number ) && SourceId.isExpressionSupportedBySource( number, join, rpc.algebra ) ) { // SQLJoin
                        push = true;
                    } 
                }

                if ( push ) { // SQLJoin
                    // The condition is moved into a new select over a condition-free copy of the
                    // join and pushed starting at that copy.
                    XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal( join.getLeftChild(), join.getRightChild(), rpc.algebra );
                    pushXSelect( join.getExpression(), xjoin, number );
                }

            } else if ( rpc.tryToPushXSelectForStream && join.getExpression() != null ) {
                // Stream mode: only conditions that use variables of a stream project seen below
                // are pushed.
                if ( !SetUtility.intersectIsEmpty( allStreamedVariables, join.getExpressionVariables() ) ) {
                    XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal( join.getLeftChild(), join.getRightChild(), rpc.algebra );
                    pushXSelect( join.getExpression(), xjoin, null );
                }

            } else if ( rpc.tryToPushXProject && join.getRightChild().getOperatorKind() == XOperator.XPROJECT ) {
                // right child is an XProject
                XProject xproject = (XProject)join.getRightChild();
                // Project mode: a right-hand project with source info is pushed into the left
                // branch, and any condition is applied again as a select.
                if ( xproject.getSourceInfo() != null ) {
                    if ( join.getExpression() != null ) {
                        pushXProject( xproject, join.getLeftChild(), join.getExpression() );
                    } else {
                        pushXProject( xproject, join.getLeftChild() );
                    }
                }
            }
        }

        /**
         * This method is called to try to push dependent joins
         * down to a data source.
         *
         * <P> Preconditions:<BR>
         * none
         *
         * <P> Postconditions:<BR>
         * none
         *
         * @param xdjoin the dependent join to be visited
         * @exception XQueryException exception
         */

        public void visit( XDJoin xdjoin ) throws XQueryException
        {
            assert( !( rpc.tryToPushXDJoin && rpc.tryToPushJoin ) );

            super.visit( xdjoin );
            
            if ( recalculateVariablesFlags.isSet() ) {
                xdjoin.calculateQuantifiers( rpc.algebra );
            }

            if ( rpc.tryToPushXDJoin ) {
                XOperator leftChild = xdjoin.getLeftChild();
                XOperator rightChild = xdjoin.getRightChild();

                // Skips XDeclare left children and right sides that are an XLet over XTag, with
                // the same loop-invariance test as for XJoin.
                if ( leftChild.getOperatorKind() != XOperator.XDECLARE &&
                     ( AlgebraUtil.isLoopInvariant( rightChild ) || !isAllLoopInvariant( leftChild ) ) &&
                     !AlgebraUtil.isXLetXTag( rightChild ) ) {

                    boolean push = false;
                    SourceId number = SourceId.SOURCEID_NONE; // default value
                    if ( rpc.singleSourceOnly ) {
                        number = SourceId.getCommonSourceId( rpc.variableToSourceMapping, rpc.algebraPrepareContext, rightChild );
                    }

                    // The leftmost non-join operator of the right side decides scope sensitivity
                    // in the tests below.
                    XOperator xoperatorFirst = AlgebraGetLeftMostNonJoinOperator.getLeftMostNonJoinOperator( rightChild );

                    // Single-source case: a supported source, and a right side that is loop
                    // invariant, reads SQL or declares a select variable, outside the
                    // scope-sensitive and SQL adapter passes and with a leftmost operator that is
                    // not scope sensitive.
                    if ( rpc.singleSourceOnly && number != SourceId.SOURCEID_NONE &&
                         SourceId.isAlgebraSupportedBySource( number, rightChild, rpc.algebra ) && 
                         ( AlgebraUtil.isLoopInvariant( rightChild ) || number.isSql() || !SetUtility.intersectIsEmpty( rpc.allVariablesUsedInSelect, xdjoin.getAllRightDeclaredVariables() ) ) &&
                         !rpc.tryToPushScopeSensitive &&
                         !rpc.tryToPushSqlAdapterExtensionFunctions &&
                         !AlgebraUtil.isScopeSensitive( xoperatorFirst ) ) { // SQLJoin

                        push = true;
                    } else if ( !rpc.singleSourceOnly &&
                                ( rpc.tryToPushWithExternalVariables || rpc.tryToPushWithExternalVariablesForSql ) && 
                                !AlgebraUtil.isLoopInvariant( rightChild ) && 
                                !SetUtility.intersectIsEmpty( rpc.allVariablesUsedInSelect, xdjoin.getAllRightDeclaredVariables() ) &&
                                !rpc.tryToPushScopeSensitive &&
                                !rpc.tryToPushSqlAdapterExtensionFunctions &&
                                !AlgebraUtil.isScopeSensitive( xoperatorFirst ) ) {

                        // Nested-loop case: an external-variable mode is set and the right side is
                        // not loop invariant but declares a select variable.
                        push = true;
                    } else if ( !rpc.singleSourceOnly &&
                                !rpc.tryToPushWithExternalVariables && 
                                !rpc.tryToPushWithExternalVariablesForSql && 
                                !rpc.checkSupportedBySource && 
                                !rpc.tryToPushScopeSensitive &&
                                !rpc.tryToPushSqlAdapterExtensionFunctions &&
                                !AlgebraUtil.isScopeSensitive( xoperatorFirst ) ) {

                        // Plain multi-source case with no mode flag set and checkSupportedBySource
                        // off.
                        push = true;
                    } else if ( rpc.tryToPushScopeSensitive && AlgebraUtil.isScopeSensitive( xoperatorFirst ) ) {

                        // Scope-sensitive pass: only right sides whose leftmost operator is scope
                        // sensitive.
                        push = true;
                    } else if ( rpc.tryToPushSqlAdapterExtensionFunctions && 
                                ( AlgebraUtil.isXLetXFunctionWithSqlAdapterExtension( xdjoin.getRightChild() ) ||  
                                !SetUtility.intersectIsEmpty( rpc.allVariablesUsedInXFunction, xdjoin.getAllRightDeclaredVariables() ) ) ) {

                        // SQL adapter pass: the right side is a let over an extension function or
                        // declares a variable such a function uses.
                        push = true;
                    }

                    if ( push ) { // SQLJoin
                        // SOURCEID_NONE is passed as null so that RewritePushXDJoinVisitor
                        // computes the variable source itself.
                        if ( number == SourceId.SOURCEID_NONE ) {
                            pushXDJoin( xdjoin, null );
                        } else {
                            pushXDJoin( xdjoin, number );
                        }
                    }
                }
            } else if ( ( rpc.tryToPushJoin || rpc.tryToPushJoinForSql ) && xdjoin.getExpression() != null ) {
                // manifest sql join if possible
                boolean push = false;
                SourceId number = null;
                if ( !rpc.singleSourceOnly ) { 
                    push = true;
                }
                if ( rpc.singleSourceOnly ) {
                    // Single-source mode resolves the condition's variables through the mapping;
                    // this case tests only for SOURCEID_NONE rather than for a single source.
                    number = SourceId.getCommonSourceId( rpc.variableToSourceMapping, xdjoin.getExpressionVariables() );
                    if ( number != SourceId.SOURCEID_NONE && SourceId.isExpressionSupportedBySource( number, xdjoin, rpc.algebra ) ) {
                        push = true;
                    } 
                }

                if ( push ) {
                    // As for XJoin, the condition becomes a select over a condition-free copy of
                    // the XDJoin.
                    XDJoin newXdjoin = AlgebraUtil.createXDJoinVarQfyCal( xdjoin.getLeftChild(), xdjoin.getRightChild(), rpc.algebra );
                    pushXSelect( xdjoin.getExpression(), newXdjoin, number );
                }
            } else if ( rpc.tryToPushXProject && xdjoin.getRightChild().getOperatorKind() == XOperator.XPROJECT ) {
                // right child is an XProject
                XProject xproject = (XProject)xdjoin.getRightChild();
                if ( xproject.getSourceInfo() != null ) {
                    if ( xdjoin.getExpression() != null ) {
                        pushXProject( xproject, xdjoin.getLeftChild(), xdjoin.getExpression() );
                    } else {
                        pushXProject( xproject, xdjoin.getLeftChild() );
                    }
                }
            }
        }

        /**
         * This method is called to try to push projects
         * down to a data source.
         *
         * <P> Preconditions:<BR>
         * none
         *
         * <P> Postconditions:<BR>
         * none
         *
         * @param xproject the project to be visited
         * @exception XQueryException exception
         */
        public void visit( XProject xproject ) throws XQueryException
        {
            // Relies on stopAtLabeledSubtree, which push sets before the walk.
            assert stopAtLabeledSubtree;
        
            SourceInfo sourceInfo = xproject.getSourceInfo();
            if ( rpc.tryToPushXSelectForStream ) {
                // In stream mode a stream project adds its variables to the streamed set and is
                // not walked into.
                if ( sourceInfo != null && sourceInfo.getSourceId().isStream() ) {
                    // The assertion expects each stream project to add at least one variable not
                    // already collected.
                    boolean isAdded = allStreamedVariables.addAll( xproject.getVariables() );
                    assert( isAdded );
                } else if ( sourceInfo == null ) {
                    super.visit( xproject );
                }
            } else {
                // A project with source info is a leaf for this walk; only projects without it are
                // walked into.
                if ( sourceInfo == null ) {
                    super.visit( xproject );
                }
            }
        }

        /**
         * This method is called to try to push selects
         * down to a data source.
         *
         * <P> Preconditions:<BR>
         * none
         *
         * <P> Postconditions:<BR>
         * none
         *
         * @param select the select to be visited
         * @exception XQueryException exception
         */

        public void visit(XSelect select) throws XQueryException
        {
            super.visit(select);

            if ( recalculateVariablesFlags.isSet() ) {
                select.calculateQuantifiers( rpc.algebra );
            }

            boolean push = false;
            SourceId number = null;

            if ( rpc.tryToPushXSelect ) {
                if ( rpc.singleSourceOnly ) {
                    // Single-source: the select's variables must resolve to one source through the
                    // mapping.
                    number = SourceId.getCommonSourceId( rpc.variableToSourceMapping, select.getExpressionVariables() );
                    if ( number != SourceId.SOURCEID_NONE ) {
                        if ( SourceId.supports( number, select, rpc.algebra ) ) {
                            // Pushed only when the select's own subtree declares every variable it
                            // uses.
                            if ( select.getAllDeclaredVariables().containsAll( select.getExpressionVariables() ) ) {
                                push = true;
                            }
                        } else {
                            // An unsupported expression marks the select with
                            // setPushAllowed(false), a mark that addXSelect copies to selects it
                            // creates.
                            select.setPushAllowed( false );
                        }
                    }
                } else {
                    // Multi-source: every select is tried.
                    push = true;
                }
            } else if ( rpc.tryToPushXSelectForStream && !SetUtility.intersectIsEmpty( allStreamedVariables, select.getExpressionVariables() ) ) {
                push = true;
            } 
            
            if ( push ) {
                // Starts at the select's child; number stays null in multi-source and stream
                // modes.
                pushXSelect( select, select.getChild(), number );
            }
        }

        /**
         * This method is called to try to push sorts
         * down to a data source.
         *
         * <P> Preconditions:<BR>
         * none
         *
         * <P> Postconditions:<BR>
         * none
         *
         * @param sort the sort to be visited
         * @exception XQueryException exception
         */
        public void visit(XSort sort) throws XQueryException
        {
            super.visit(sort);

            if (rpc.tryToPushXSort) {
                boolean push = false;

                if (rpc.singleSourceOnly) {
                    // Single-source sorts need one source for their variables that supports the
                    // sort expression.
                    SourceId number = SourceId.getCommonSourceId(rpc.variableToSourceMapping, sort.getExpressionVariables());

                    if (number != SourceId.SOURCEID_NONE
                     && SourceId.isExpressionSupportedBySource(number, sort, rpc.algebra)) {
                        push = true;
                    }
                } else {
                    push = true;
                }

                if (push) {
                    pushXSort(sort, sort.getChild());
                }
            }
        }

        /**
         * The join is pushed without its condition; if that succeeds, the condition is applied
         * again as a select above the result.
         */
        private void pushXJoin( XJoin xjoin ) throws XQueryException
        {
            assert( xjoin != null );
            assert( rpc != null );
            assert( substitute == null );

            RewritePushXJoinVisitor rpv = new RewritePushXJoinVisitor();
            XJoin newXJoin = AlgebraUtil.createXJoinVarQfyCal( xjoin.getLeftChild(), xjoin.getRightChild(), rpc.algebra );
            XOperator newOperator = rpv.push( newXJoin, xjoin.getLeftChild(), rpc );
            if ( rpv.isPushed() ) {
                if ( xjoin.getExpression() != null ) {
                    substitute = AlgebraUtil.createXSelectVarQfyCal( xjoin.getExpression(), newOperator, rpc.algebra );
                } else {
                    substitute = newOperator;
                }
                isPushed = true;
            }
        }
        
        private void pushXDJoin( XDJoin xdjoin, SourceId number ) throws XQueryException
        {
            assert( xdjoin != null );
            assert( rpc != null );
            assert( substitute == null );

            RewritePushXDJoinVisitor rpv = new RewritePushXDJoinVisitor();
            XDJoin newXDJoin = AlgebraUtil.createXDJoinVarQfyCal( xdjoin.getLeftChild(), xdjoin.getRightChild(), rpc.algebra );
            // Starts at the left child of the visited XDJoin; a null sourceId lets the visitor
            // compute it.
            XOperator newOperator = rpv.push( newXDJoin, xdjoin.getLeftChild(), null, number, rpc );
            if ( rpv.isPushed() ) {
                if ( xdjoin.getExpression() != null ) {
                    substitute = AlgebraUtil.createXSelectVarQfyCal( xdjoin.getExpression(), newOperator, rpc.algebra );
                } else {
                    substitute = newOperator;
                }
                isPushed = true;
                // In-flower pushes change variables deep in the tree, so parents recalculate.
                if ( rpv.isPushedInFlower() )
                    recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }
        
        /**
         * Wraps an expression in a new select over operator and pushes that select starting at
         * operator.
         */
        private void pushXSelect( Expression expression, XOperator operator, SourceId number ) throws XQueryException
        {
            assert( expression != null );
            assert( operator != null );

            pushXSelect( AlgebraUtil.createXSelectVarQfyCal( expression, operator, rpc.algebra ), operator, number );
        }

        private void pushXSelect( XSelect select, XOperator operator, SourceId number ) throws XQueryException
        {
            assert( select != null );
            assert( operator != null );
            assert( rpc != null );
            assert( substitute == null );

            RewritePushXSelectVisitor rpv = new RewritePushXSelectVisitor();
            // The result replaces the visited node only when something moved; otherwise the tree
            // stays as it was.
            XOperator newOperator = rpv.push( select, operator, number, rpc );
            assert( newOperator != null );
            if ( rpv.isPushed() ) {
                substitute = newOperator;
                isPushed = true;
            }
        }

        private void pushXSort( XSort xsort, XOperator operator ) throws XQueryException
        {
            assert( xsort != null );
            assert( operator != null );
            assert( rpc != null );
            assert( substitute == null );

            RewritePushXSortVisitor rpv = new RewritePushXSortVisitor();
            XOperator newOperator = rpv.push( xsort, operator, rpc );
            assert( newOperator != null );
            if ( rpv.isPushed() ) {
                substitute = newOperator;
                isPushed = true;
            }
        }

        private void pushXProject( XProject xproject, XOperator operator ) throws XQueryException
        {
            assert( xproject != null );
            assert( xproject.getSourceInfo() != null );
            assert( operator != null );

            RewritePushXProjectVisitor rpv = new RewritePushXProjectVisitor();
            XOperator newOperator = rpv.push( xproject, operator, rpc );
            assert( newOperator != null );
            if ( rpv.isPushed ) {
                substitute = newOperator;
                recalculateVariablesFlags.setRecalculateAllVariables();
                isPushed = true;
            }
        }

        private void pushXProject( XProject xproject, XOperator operator, Expression expression ) throws XQueryException
        {
            assert( xproject != null );
            assert( xproject.getSourceInfo() != null );
            assert( operator != null );
            assert( expression != null );

            // substitute is cleared before the select push because pushXSelect asserts it is null;
            // if the select cannot move, it stays as a wrapper over the pushed project.
            pushXProject( xproject, operator );
            if ( substitute != null ) {
                XSelect xselect = AlgebraUtil.createXSelectVarQfyCal( expression, substitute, rpc.algebra );
                substitute = null;
                pushXSelect( xselect, xselect.getChild(), null );
                substitute = substitute != null ? substitute : xselect;
            }
        }

        /**
         * Example: declared {$a} and cached set {$a, $b} give true; an operator that declares
         * nothing also gives true.
         */
        private boolean isAllLoopInvariant(XOperator xoperator)
        {
            assert( xoperator != null );

            Set set = xoperator.getAllDeclaredVariables();

            if ( rpc.allLoopInvariant.containsAll( set ) ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds an XDJoin with the same children and condition as the XJoin, then recalculates its
     * variables and quantifiers.
     */
    private static XDJoin createXDJoinVarQfyCal( XJoin xjoin, Algebra algebra ) throws XQueryException
    {
        assert( xjoin != null );
        assert( algebra != null );

        XDJoin xdjoin = createXDJoin( xjoin );
        xdjoin.calculateVariables();
        xdjoin.calculateQuantifiers( algebra );
        return xdjoin;
    }

    private static XDJoin createXDJoin( XJoin xjoin ) throws XQueryException
    {
        assert( xjoin != null );

        XDJoin xdjoin;
        if ( xjoin.getExpression() != null ) {
            xdjoin = new XDJoin( xjoin.getExpression(), xjoin.getLeftChild(), xjoin.getRightChild() );
        } else {
            xdjoin = new XDJoin( xjoin.getLeftChild(), xjoin.getRightChild() );
        }
        return xdjoin;
    }

    /**
     * Inverse of createXDJoinVarQfyCal: an XJoin with the XDJoin's children and condition, with
     * variables and quantifiers recalculated.
     */
    private static XJoin createXJoinVarQfyCal( XDJoin xdjoin, Algebra algebra ) throws XQueryException
    {
        assert xdjoin != null;
        assert algebra != null;

        XJoin xjoin = createXJoin( xdjoin );
        xjoin.calculateVariables();
        xjoin.calculateQuantifiers( algebra );
        return xjoin;
    }

    private static XJoin createXJoin( XDJoin xdjoin ) throws XQueryException
    {
        assert xdjoin != null;

        XJoin xjoin;
        if ( xdjoin.getExpression() != null ) {
            xjoin = new XJoin( xdjoin.getExpression(), xdjoin.getLeftChild(), xdjoin.getRightChild() );
        } else {
            xjoin = new XJoin( xdjoin.getLeftChild(), xdjoin.getRightChild() );
        }
        return xjoin;
    }

    private static Set getAllVariablesUsedInSelect( Algebra algebra ) throws XQueryException
    {
        assert( algebra != null );
        assert( algebra.getRoot() != null );

        XOperator operatorRoot = algebra.getRoot();

        AlgebraGetAllVariablesUsedInSelectVisitor visitor = new AlgebraGetAllVariablesUsedInSelectVisitor();

        return visitor.getAllVariablesUsedInSelect( operatorRoot );
    }

    private static Set getAllVariablesUsedInXFunction( Algebra algebra ) throws XQueryException
    {
        assert( algebra != null );
        assert( algebra.getRoot() != null );

        XOperator operatorRoot = algebra.getRoot();

        AlgebraGetAllVariablesUsedInXFunctionVisitor visitor = new AlgebraGetAllVariablesUsedInXFunctionVisitor();

        return visitor.getAllVariablesUsedInXFunction( operatorRoot );
    }

    /**
     * Union in a new set, used to test whether an operator covers every variable of a pushed
     * select or sort.
     */
    private static Set getAllDeclaredAndExternalVariables( XOperator operator )
    {
        assert( operator != null );

        Set set = new HashSet();
        set.addAll( operator.getAllDeclaredVariables() );
        set.addAll( operator.getAllExternalVariables() );
        return set;
    }

    /**
     * This wrapper and hasStreamSource create a fresh visitor per call, since each visitor keeps
     * its state in fields.
     */
    private static boolean hasSqlUpdate( XOperator operatorRoot, AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
    {
        assert operatorRoot != null;
        assert algebraPrepareContext != null;

        AlgebraHasSqlUpdateVisitor visitor = new AlgebraHasSqlUpdateVisitor();

        return visitor.hasSqlUpdate( operatorRoot, algebraPrepareContext );
    }

    private static boolean hasStreamSource( XOperator operatorRoot, AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
    {
        assert operatorRoot != null;
        assert algebraPrepareContext != null;

        AlgebraHasStreamSourceVisitor visitor = new AlgebraHasStreamSourceVisitor();

        return visitor.hasStreamSource( operatorRoot, algebraPrepareContext );
    }

    /**
     * Symmetric: a file source and the builtin XQuery source match in either order; any other pair
     * must be equal.
     */
    private static boolean isEqualOrFileBuiltin( SourceId sourceId1, SourceId sourceId2 )
    {
        assert sourceId1 != null;
        assert sourceId2 != null;
        assert sourceId1 != SourceId.SOURCEID_NONE;
        assert sourceId2 != SourceId.SOURCEID_NONE;

        if ( sourceId1.isFile() && sourceId2 == SourceId.SOURCEID_BUILTIN_XQUERY ) {
            return true;
        } else if ( sourceId1 == SourceId.SOURCEID_BUILTIN_XQUERY && sourceId2.isFile() ) {
            return true;
        } else {
            return sourceId1.equals( sourceId2 );
        }
    }

    /** This method supports the RewriteRule "push down" functionality.
     *
     * @param algebra algebra
     * @param type type
     * @exception XQueryException exception
     */
    public void rewrite(Algebra algebra, int type) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert type == PUSH_SINGLESOURCE
            || type == PUSH_MULTISOURCE
            || type == PUSH_NESTEDLOOP
            || type == PUSH_INMEMORY
            || type == PUSH_XPROJECT
            || type == PUSH_NESTEDLOOPSQL
            || type == PUSH_SCOPESENSITIVE
            || type == PUSH_SQLADAPTEREXTENSIONFUNCTIONS
            || type == PUSH_XSELECT
            || type == PUSH_XSELECT_FOR_STREAM;

        // One context per call; its caches serve every pass of the chosen strategy.
        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        RewritePushContext rpc = new RewritePushContext( algebraPrepareContext, algebra, type );

        isChanged = rewrite( rpc, type );
        // The root is written back even when nothing changed.
        algebra.setRoot( rpc.root );
        // The inherited result fields follow isChanged, except isStopAtLabeledSubtree, which is
        // cleared.
        isCalculateQuantifiersNeeded = isChanged;
        isStopAtLabeledSubtree = false;
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * Push various operators down.
     * @param rpc RewritePushContext
     * @param type value of PUSH_* constants
     * @return true if Push has been performed
     * @throws XQueryException
     */
    private static boolean rewrite(RewritePushContext rpc, int type) throws XQueryException
    {
        assert( rpc != null );
        assert type == PUSH_SINGLESOURCE
            || type == PUSH_MULTISOURCE
            || type == PUSH_NESTEDLOOP
            || type == PUSH_INMEMORY
            || type == PUSH_XPROJECT
            || type == PUSH_NESTEDLOOPSQL
            || type == PUSH_SCOPESENSITIVE
            || type == PUSH_SQLADAPTEREXTENSIONFUNCTIONS
            || type == PUSH_XSELECT
            || type == PUSH_XSELECT_FOR_STREAM;

        boolean isChanged = false;
        switch (type) {
            case PUSH_SINGLESOURCE:
                // Skipped when the algebra's source is the builtin XQuery source.
                if ( rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY )
                    isChanged = pushSingleSource( rpc );
                break;

            case PUSH_NESTEDLOOP:
                if ( ( rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY || rpc.algebra.hasMediatorEvaluatePragma() ) && 
                     rpc.algebra.getNrOfSelects() > 0 )
                    isChanged = pushNestedLoop( rpc );
                break;

            case PUSH_MULTISOURCE:
                // Multi-source and scope-sensitive pushes run with no precondition.
                isChanged = pushMultiSource( rpc );
                break;

            case PUSH_INMEMORY:
                if ( ( rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY || rpc.algebra.hasMediatorEvaluatePragma() ) && 
                     rpc.algebra.getNrOfSelects() > 0 )
                    isChanged = pushInMemory( rpc );
                break;

            case PUSH_XPROJECT:
                if ( rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY )
                    isChanged = pushXProject( rpc );
                break;

            case PUSH_NESTEDLOOPSQL:
                if ( rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY && 
                     rpc.algebra.getNrOfSelects() > 0 )
                    isChanged = pushNestedLoopForSql( rpc );
                break;

            case PUSH_SCOPESENSITIVE:
                isChanged = pushScopeSensitive( rpc );
                break;

            case PUSH_SQLADAPTEREXTENSIONFUNCTIONS:
                // Runs only when the algebra has SQL adapter extension functions, which also
                // filled allVariablesUsedInXFunction in the constructor.
                if ( rpc.algebra.getNrOfSqlAdapterExtension() > 0 )
                    isChanged = pushSqlAdapterExtensionFunctions( rpc );
                break;

            case PUSH_XSELECT:
                if ( rpc.algebra.getNrOfSelects() > 0 )
                    isChanged = pushXSelect( rpc );
                break;

            case PUSH_XSELECT_FOR_STREAM:
                // Needs both selects and stream sources; the stream pass matches selects against
                // stream project variables.
                if ( rpc.algebra.getNrOfSelects() > 0 && rpc.algebra.getNrOfStreamSources() > 0 )
                    isChanged = pushXSelectForStream( rpc );
                break;

            default:
                assert false;
                break;
        }

        return isChanged;
    }

    private static boolean pushSingleSource( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        // try to rewrite xdjoins in Single Source
        boolean isChanged1 = false;
        // Pass order: XDJoins, sorts, selects, then XJoins, each on the tree the previous one
        // left, all in single-source mode with checkSupportedBySource as the driver's assertion
        // requires.
        rpc.reset();
        rpc.singleSourceOnly = true;
        rpc.tryToPushXDJoin = true;
        rpc.checkSupportedBySource = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to rewrite xsort in Single Source
        boolean isChanged2 = false;
        // The sort and select passes run only when the algebra counts such operators.
        if ( rpc.algebra.getNrOfSorts() > 0 ) {
            rpc.reset();
            rpc.singleSourceOnly = true;
            rpc.tryToPushXSort = true;
            rpc.checkSupportedBySource = true;
            isChanged2 = rpv.push( rpc );
            assert( rpc.root != null );
        }

        // try to rewrite xselects in Single Source
        boolean isChanged3 = false;
        if ( rpc.algebra.getNrOfSelects() > 0 ) {
            rpc.reset();
            rpc.singleSourceOnly = true;
            rpc.tryToPushXSelect = true;
            rpc.checkSupportedBySource = true;
            isChanged3 = rpv.push( rpc );
            assert( rpc.root != null );
        }

        // try to rewrite xjoins in Single Source
        boolean isChanged4 = false;
        rpc.reset();
        rpc.singleSourceOnly = true;
        rpc.tryToPushXJoin = true;
        rpc.checkSupportedBySource = true;
        isChanged4 = rpv.push( rpc );
        assert( rpc.root != null );

        // Every pass has already run here; the OR only reports whether any of them changed the
        // tree.
        return isChanged1 || isChanged2 || isChanged3 || isChanged4;
    }

    /**
     * Pushes xdjoins with external variables, then pushes join conditions as selects.
     * 
     * <P> Pre-conditions:<BR>
     * rpc != null
     * rpc.root != null
     * rpc.algebra.getNrOfSelects() > 0
     * 
     * <P> Post-conditions:<BR>
     * rpc.root != null
     * 
     * @param rpc RewritePushContext
     * @return boolean true if the Algebra tree has been altered
     * @exception XQueryException
     */
    private static boolean pushNestedLoop( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSelects() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        // try to rewrite xdjoins in SQL source
        boolean isChanged1 = false;
        // Two XDJoin passes with external variables, the second also with checkSupportedBySource,
        // then two passes that push join conditions and selects, again with and without it.
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariables = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to rewrite xdjoins in SQL source
        boolean isChanged2 = false;
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariables = true;
        rpc.checkSupportedBySource = true;
        isChanged2 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to push join conditions and xselects
        boolean isChanged3 = false;
        rpc.reset();
        rpc.tryToPushJoin = true;
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        isChanged3 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to push join conditions and xselects
        boolean isChanged4 = false;
        rpc.reset();
        rpc.tryToPushJoin = true;
        rpc.tryToPushXSelect = true;
        isChanged4 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1 || isChanged2 || isChanged3 || isChanged4;
    }

    private static boolean pushNestedLoopForSql( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSelects() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        // try to rewrite xdjoins in SQL source
        boolean isChanged1 = false;
        // Same sequence as pushNestedLoop, but using the SQL variants of the external-variable and
        // join-condition modes.
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to rewrite xdjoins in SQL source
        boolean isChanged2 = false;
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        rpc.checkSupportedBySource = true;
        isChanged2 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to push join conditions and xselects
        boolean isChanged3 = false;
        rpc.reset();
        rpc.tryToPushJoinForSql = true;
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        isChanged3 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to push join conditions and xselects
        boolean isChanged4 = false;
        rpc.reset();
        rpc.tryToPushJoinForSql = true;
        rpc.tryToPushXSelect = true;
        isChanged4 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1 || isChanged2 || isChanged3 || isChanged4;
    }

    /**
     * The first run pushes xdjoins, the second run pushes xselects.
     *
     * <P> Pre-conditions:<BR>
     * rpc != null
     * rpc.root != null
     * rpc.algebra.getNrOfSelects() > 0
     *
     * <P> Post-conditions:<BR>
     * rpc.root != null
     *
     * @param rpc RewritePushContext
     * @exception XQueryException - exception
     *
     * @return boolean true if the Algebra tree has been altered
     */
    private static boolean pushInMemory( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSelects() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        // try to rewrite xdjoins
        boolean isChanged1 = false;
        // XDJoins are pushed first so the select pass below sees the tree they left.
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.checkSupportedBySource = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        // try to push xselects
        boolean isChanged2 = false;
        rpc.reset();
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        isChanged2 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged2 || isChanged1;
    }

    private static boolean pushMultiSource( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        boolean isChanged1 = false;
        // Multi-source: XDJoins are pushed with stopAtJoin and in-flower pushing, then selects and
        // sorts when present.
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.stopAtJoin = true;
        rpc.tryToPushXDJoinInFlower = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        boolean isChanged2 = false;
        if ( rpc.algebra.getNrOfSelects() > 0 ) {
            rpc.reset();
            rpc.tryToPushXSelect = true;
            isChanged2 = rpv.push( rpc );
            assert( rpc.root != null );
        }

        boolean isChanged3 = false;
        if ( rpc.algebra.getNrOfSorts() > 0 ) {
            rpc.reset();
            rpc.tryToPushXSort = true;
            isChanged3 = rpv.push( rpc );
            assert rpc.root != null;
        }

        return isChanged1 || isChanged2 || isChanged3;
    }

    private static boolean pushScopeSensitive( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        boolean isChanged1 = false;
        // One pass that pushes XDJoins whose right side starts with a scope-sensitive operator,
        // allows SQL external-variable descent and does not pass join conditions.
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushScopeSensitive = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        rpc.stopAtJoin = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1;
    }

    private static boolean pushXProject( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        boolean isChanged1 = false;
        // Single pass; the context for this kind was built without the select-variable cache.
        rpc.reset();
        rpc.tryToPushXProject = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1;
    }

    private static boolean pushSqlAdapterExtensionFunctions( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSqlAdapterExtension() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        // stopAtJoin follows AlgebraUtil.isOneSqlAdapterConfig, so join conditions block descent
        // only in that configuration.
        boolean stopAtJoin = AlgebraUtil.isOneSqlAdapterConfig( rpc.algebraPrepareContext );

        boolean isChanged1 = false;
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushSqlAdapterExtensionFunctions = true;
        rpc.tryToPushWithExternalVariables = true;
        rpc.stopAtJoin = stopAtJoin;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1;
    }

    private static boolean pushXSelect( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSelects() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        boolean isChanged1 = false;
        rpc.reset();
        // One multi-source pass in which every select is tried.
        rpc.tryToPushXSelect = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1;
    }

    private static boolean pushXSelectForStream( RewritePushContext rpc ) throws XQueryException
    {
        assert( rpc != null );
        assert( rpc.root != null );
        assert( rpc.algebra.getNrOfSelects() > 0 );
        assert( rpc.algebra.getNrOfStreamSources() > 0 );

        RewritePushOperatorsVisitor rpv = new RewritePushOperatorsVisitor();

        boolean isChanged1 = false;
        rpc.reset();
        // One pass that pushes selects and join conditions using variables of stream projects.
        rpc.tryToPushXSelectForStream = true;
        isChanged1 = rpv.push( rpc );
        assert( rpc.root != null );

        return isChanged1;
    }

}
