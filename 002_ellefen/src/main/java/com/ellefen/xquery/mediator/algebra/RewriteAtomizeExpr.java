/*
 * Rewrites an algebra tree so that the parts of operator expressions that a source cannot evaluate
 * are split off into their own evaluation operators, and each split-off part is replaced by a
 * variable reference. The public rewrite entry picks one of two strategies. For algebras without
 * stream sources it runs an operator walker twice and then, unless the algebra's source is the
 * built-in XQuery one, a third pass that pulls XSelect and XIf conditions into separate XLets. The
 * first walk splits unsupported subexpressions into XLet/XEvaluate pairs; the second turns
 * references to XDeclare-declared variables into new prolog variables. For stream sources, a
 * separate walker lifts single-variable function calls into XLets joined next to the enclosing
 * XLet or XRename, and every pass reports whether it changed anything.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnaryExpression;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 *  RewriteAtomizeExpr atomizes expressions of the algebra operators: expressions
 *  that cannot be evaluated by their source are moved into separate XLet/XEvaluate
 *  operators, wrapped in fn:data() or fn:boolean() where needed, and replaced by
 *  a reference to the new variable.
 */
public class RewriteAtomizeExpr extends RewriteRule
{
    /**
     * Strategy value for algebras that have no stream source at all;
     * rewriteAtomizeNonStreamSources asserts a stream source count of zero.
     */
    public static final int NON_STREAM_SOURCES = 1;
    /**
     * Strategy value for algebras with at least one stream source; rewriteAtomizeStreamSources
     * asserts a positive stream source count.
     */
    public static final int STREAM_SOURCES = 2;

    /**
     * Rewrite the <code>algebra</code> to atomize expressions, either for
     * nonstream or for stream sources depending on the <code>strategy</code> used.
     * @param algebra the algebra to rewrite
     * @param strategy can be NON_STREAM_SOURCES or STREAM_SOURCES
     */   
    public void rewrite(Algebra algebra, int strategy)
        throws XQueryException
    {
        // The generator, static context and type visitor checked here are read later by the
        // expression visitors when they create variables, look up functions and compute the types
        // of fn:data and fn:boolean wrappers.
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert strategy == NON_STREAM_SOURCES || strategy == STREAM_SOURCES;

        // The caller must pass the strategy that matches the algebra, because each private method
        // asserts on the number of stream sources; any other strategy value only trips the
        // assertion, so with assertions disabled nothing is rewritten.
        switch( strategy )
        {
            case NON_STREAM_SOURCES:
                rewriteAtomizeNonStreamSources(algebra);
                break;
                
            case STREAM_SOURCES:
                rewriteAtomizeStreamSources(algebra);
                break;
                
            default:
                assert false;
        }
    }

    /**
     * Runs three passes in sequence on the same algebra and ORs their change flags. Each pass gets
     * a new operator visitor, so per-walk state such as externalExpressions, the remembered
     * XDeclare and the list of VarDecls to add starts fresh for each pass.
     */
    private void
    rewriteAtomizeNonStreamSources(Algebra algebra)
        throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // This strategy is only valid when no operator reads from a stream source.
        assert algebra.getNrOfStreamSources() == 0;

        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

        RewriteAtomizeExprVisitor atomizeExpr = new RewriteAtomizeExprVisitor();
        // The expression visitor and the operator visitor are wired both ways: the expression
        // visitor reads the operator visitor's maps, generator and type visitor, and pushes the
        // XLets it creates into the operator visitor's externalExpressions.
        boolean isAtomize = atomizeExpr.rewrite(algebra, new ExprAtomizeVisitor(atomizeExpr), algebraPrepareContext);

        RewriteAtomizeExprVisitor atomizeDeclares = new RewriteAtomizeExprVisitor();
        // The declares pass needs the prepare context itself so it can find the module of a
        // referenced variable and register each new algebra it builds.
        boolean isAtomizeDeclare = atomizeDeclares.rewrite(algebra, new ExprAtomizeDeclaresVisitor(algebraPrepareContext, atomizeDeclares), algebraPrepareContext);

        // XSelect and XIf expressions are only atomized when the source
        // of the algebra is not the built-in xquery source
        boolean isAtomizeXSelectAndXIf = false;
        if( algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY )
        {
            RewriteAtomizeXSelectXIfExprVisitor atomizeXSelectXIfExpr = new RewriteAtomizeXSelectXIfExprVisitor();
            isAtomizeXSelectAndXIf = atomizeXSelectXIfExpr.rewrite(algebra);
        }
        
        // The rule as a whole counts as changed when any one of the three passes modified the
        // tree.
        isChanged = isAtomize || isAtomizeDeclare || isAtomizeXSelectAndXIf;

        // No quantifier recalculation is requested through this flag, while statistics updates are
        // requested exactly when something changed.
        isCalculateQuantifiersNeeded = false;
        isUpdateStatisticsNeeded = isChanged;
    }
    
    /**
     * Stream strategy: a single pass that lifts stream-supported function calls out of XEvaluate
     * expressions and joins them next to the enclosing XLet or XRename.
     */
    private void
    rewriteAtomizeStreamSources(Algebra algebra)
        throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getNrOfStreamSources() > 0;

        // A new visitor per call keeps the pending XLet list and the variable-to-source mapping
        // local to this algebra.
        RewriteAtomizeExprForStreamVisitor atomizeExprForStream = new RewriteAtomizeExprForStreamVisitor();
        isChanged = atomizeExprForStream.rewrite(algebra);

        isCalculateQuantifiersNeeded = false;
        isUpdateStatisticsNeeded = isChanged;
    }
        

    /**
     * Operator walker shared by the first two non-stream passes. For each operator with an
     * expression, it hands that expression to exprVisitor, which may replace subexpressions and
     * push new XLets into externalExpressions. XSelect, XSort, XJoin and XDJoin join those XLets
     * directly below themselves. XLets produced inside XEvaluate and XIf stay pending until the
     * enclosing XLet or XRename finishes its children, and that operator is then replaced through
     * the inherited substitute field by an XDJoin of the pending XLets and itself.
     */
    private static class RewriteAtomizeExprVisitor
        extends AlgebraPreOrderSubstituteVisitor
    {
        private Algebra algebra;
        private XOperator root;
        /**
         * Maps a variable's local name to the SourceInst that produces it; it is computed once
         * from the root at the start of each rewrite and read by ExprAtomizeVisitor.
         */
        private Map variableToSourceInstMap;
        /**
         * Maps a variable's local name to its SourceId; the declares pass copies that id onto each
         * new algebra it creates.
         */
        private Map variableToSourceIdMap;
        /**
         * Most recent XDeclare met during the walk, or null before one is visited;
         * isDeclaredByXDeclare looks variables up here.
         */
        private XDeclare xdeclare;
    
        private VarNameGenerator generator;
        private TypeVisitor typeVisitor;
        private AlgebraPrepareContext algebraPrepareContext;

        /**
         * All external expressions that need to be combined into one single join
         * before the current algebra operators can be added again to the algebra.
         */ 
        private ArrayList externalExpressions = new ArrayList();
        /**
         * Set once per rewrite call; it decides which of the two expression strategies is applied
         * to every operator expression.
         */
        private AbstractExprAtomizeVisitor exprVisitor;
        /**
         * VarDecls created by ExprAtomizeDeclaresVisitor during the walk. They are added to the
         * root's XDeclare only after the walk, by addAllVarDecl.
         */
        private ArrayList allVarDeclToAdd;
        private boolean isChanged;
    
        private boolean
        rewrite(Algebra     algebra,
                AbstractExprAtomizeVisitor atomizeExpressionVisitor,
                AlgebraPrepareContext algebraPrepareContext)
            throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;
            assert atomizeExpressionVisitor != null;
            assert algebraPrepareContext != null;
 
            // Every field is (re)initialised here except externalExpressions, which relies on
            // being empty when the previous walk ended, as the assertions below check.
            exprVisitor = atomizeExpressionVisitor;
            this.algebra = algebra;
            root = algebra.getRoot();
    
            generator = algebraPrepareContext.getAlgebraVarNameGenerator();
            typeVisitor = algebraPrepareContext.getTypeVisitor();
            // Both mappings are built from the tree as it is before the walk, so variables
            // introduced by XLets created during this walk have no entry in them.
            variableToSourceInstMap = SourceInst.getVariableToSourceInstMapping(root, algebraPrepareContext);
            variableToSourceIdMap = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
    
            this.algebraPrepareContext = algebraPrepareContext;
            
            // Resetting xdeclare keeps a declare remembered from an earlier walk from being used
            // to classify variables in this one.
            isChanged = false;
            xdeclare = null;
            allVarDeclToAdd = new ArrayList();
            // Starts the pre-order walk; the inherited visitor dispatches to the visit methods
            // below and applies any substitute they set.
            root.accept(this);
    
            assert substitute == null : "Root operator must not be substituted.";
            // Every XLet pushed into externalExpressions must have been joined by an enclosing
            // operator before the walk returns; a leftover would mean an expression refers to a
            // variable no operator binds.
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
    
            // Only the declares pass queues VarDecls, so after the plain atomize pass the list
            // must still be empty.
            if( exprVisitor instanceof ExprAtomizeVisitor )
            {
                assert allVarDeclToAdd.isEmpty() : "allVarDeclToAdd is not empty";
            }
            else if( exprVisitor instanceof ExprAtomizeDeclaresVisitor )
            {
                // Ok
            }
            else
            {
                assert false;
            }
    
            // Adding the declarations is postponed until after the walk so that the XDeclare is
            // not modified while the visitors are still walking the tree.
            if( ! allVarDeclToAdd.isEmpty() )
            {
                addAllVarDecl();
            }
        
            return isChanged;
        }

        /**
         * Appends the queued prolog variables to the XDeclare at the fixed position XReturn,
         * XDJoin, left child. The casts throw ClassCastException if the root has any other shape;
         * the assertion on the root kind only covers the first level.
         */
        private void
        addAllVarDecl()
            throws XQueryException
        {
            assert ! allVarDeclToAdd.isEmpty();
    
            // The root must be an XReturn
            assert root.getOperatorKind() == XOperator.XRETURN;

            // The root is cast to XReturn, its child to XDJoin and that join's left child to
            // XDeclare, in that order.
            XReturn xreturn = (XReturn)root;
            XDJoin xdjoin = (XDJoin)xreturn.getChild();
            // This local XDeclare is taken from the root and shadows the xdeclare field, which
            // holds whichever XDeclare the walk met last.
            XDeclare xdeclare = (XDeclare)xdjoin.getLeftChild();

            Iterator iter = allVarDeclToAdd.iterator();

            while( iter.hasNext() )
            {
                VarDecl varDecl = (VarDecl)iter.next();
                xdeclare.addVariable(new XDeclare.Var(varDecl));
            }
            
            // Variable sets are recomputed from the XDeclare up through the XDJoin to the XReturn,
            // so each level is refreshed after the level below it has been.
            xdeclare.calculateVariables();
            xdjoin.calculateVariables();
            xreturn.calculateVariables();
        }


        /**
         * Memorize the visited XDeclare. 
         */
        public void
        visit(XDeclare op)
            throws XQueryException
        {
            // Only remembers the operator; its own variables are looked up later by name through
            // isDeclaredByXDeclare.
            xdeclare = op;
        }

        /**
         * Check the XDJoin for atomizable expressions
         */
        public void
        visit(XDJoin op)
            throws XQueryException
        {
            // The inherited visit runs first, so operators under the join are processed before the
            // join's own condition is examined.
            super.visit(op);
    
            visitXJoinOperator(op);
        }

        /**
         * Check the XEvalute for atomizable expressions
         */
        public void
        visit(XEvaluate op)
            throws XQueryException
        {
            if( ! op.getExpression().hasMediatorEvaluatePragma() )
            {
                if( exprVisitor.atomize(root, op.getExpression()) )
                {
                    // No join is added under an XEvaluate; any XLets created here stay in
                    // externalExpressions until the enclosing XLet or XRename joins them in its
                    // own visit.
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();

                    isChanged = true;
                    op.setExpression(op.getExpression());
                    op.calculateVariables();
                }
            }
        }

        public void
        visit(XEvery op)
            throws XQueryException
        {
            // A quantifier must be self-contained: no pending XLets may cross it from outside or
            // escape it from inside.
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
    
            super.visit(op);
    
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
        }

        /**
         * Check the XIf for atomizable expressions
         */
        public void
        visit(XIf op)
            throws XQueryException
        {
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
            // Both branches must be XReturns, and the assertion after the inherited visit requires
            // that anything atomized inside a branch has already been joined there.
            assert op.getThenChild().getOperatorKind() == XOperator.XRETURN : "op.getThenChild().getOperatorKind(): " + op.getThenChild().getOperatorKind();
            assert op.getElseChild().getOperatorKind() == XOperator.XRETURN : "op.getElseChild().getOperatorKind(): " + op.getElseChild().getOperatorKind();
    
            super.visit(op);

            // No external expressions are expected from the sub operators of an XIf
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
    
            // XLets produced from the XIf condition are not joined here; they are left in
            // externalExpressions for the enclosing XLet or XRename to join.
            if( exprVisitor.atomize(root, op.getExpression()) )
            {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();

                isChanged = true;
                op.setExpression(op.getExpression());
                op.calculateVariables(recalculateVariablesFlags);
            }
        }

        /**
         * Check the XJoin for atomizable expressions
         */
        public void
        visit(XJoin op)
            throws XQueryException
        {
            super.visit(op);
    
            visitXJoinOperator(op);
        }
            
        /**
         * Add any atomized expressions after the external variables.
         */
        public void
        visit(XLet op)
            throws XQueryException
        {
            // After the subtree has been processed, the pending XLets (from an XEvaluate or XIf
            // below) are combined and this XLet is replaced in its parent by an XDJoin built from
            // that combination and this XLet.
            super.visit(op);
    
            if( externalExpressions.isEmpty() == false )
            {
                substitute = AlgebraUtil.createXDJoinVarQfyCal(getJoinAtomizedExpressions(), op, algebra);
                // After the replacement, all variables, not only the external ones, are marked for
                // recalculation, because a new join now sits above this operator.
                recalculateVariablesFlags.setRecalculateAllVariables();
            }

            assert externalExpressions.isEmpty() : "externalExpressions not empty";
        }

        /**
         * XOuterJoins are not expected here.
         */
        public void
        visit(XOuterJoin op)
            throws XQueryException
        {
            // No XOuterJoin may occur in an algebra handed to this rule; the method does not call
            // the inherited visit, so with assertions disabled it does not descend into the outer
            // join.
            assert false;
        }

        public void
        visit(XRename op)
            throws XQueryException
        {
            super.visit(op);
    
            if( externalExpressions.isEmpty() == false )
            {
                // An XRename that is a child of an XQuantify must never receive pending XLets,
                // since it would then be replaced by a join.
                assert ! op.isChildOfXQuantify();
    
                substitute = AlgebraUtil.createXDJoinVarQfyCal(getJoinAtomizedExpressions(), op, algebra);
                recalculateVariablesFlags.setRecalculateAllVariables();
            }

            assert externalExpressions.isEmpty() : "externalExpressions not empty";
        }

        /**
         * Check the XSelect for atomizable expressions
         */
        public void
        visit(XSelect op)
            throws XQueryException
        {
            // Children first, then the selection condition; XLets created from the condition are
            // joined between this XSelect and its child by addAtomizedExpressions.
            super.visit(op);
    
            // Example: for $a + 1 where $a is node-typed and no common source supports the
            // addition, the operand becomes a reference to a new XLet bound to fn:data($a), and
            // that XLet is joined below this XSelect.
            if( exprVisitor.atomize(root, op.getExpression()) )
            {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();

                isChanged = true;
                op.setExpression(op.getExpression());
                op.calculateVariables(recalculateVariablesFlags);

                // The condition may have been changed without new XLets, for instance when only a
                // plain variable reference was reached, so joining is conditional.
                if( externalExpressions.isEmpty() == false )
                {
                    addAtomizedExpressions(op);
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        public void
        visit(XSequence op)
            throws XQueryException
        {
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
            assert AlgebraUtil.isAllChildrenXReturn(op);
    
            super.visit(op);
    
            // No external expressions are expected from the sub operators of an XSequence
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
        }

        public void
        visit(XSome op)
            throws XQueryException
        {
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
    
            super.visit(op);
    
            assert externalExpressions.isEmpty() : "externalExpressions not empty";
        }

        /**
         * Check the XSort for atomizable expressions
         */
        public void
        visit(XSort op)
            throws XQueryException
        {
            // Same handling as XSelect: the sort expression is atomized after the children, and
            // any resulting XLets are joined directly below the XSort.
            super.visit(op);
    
            if( exprVisitor.atomize(root, op.getExpression()) )
            {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();

                isChanged = true;
                op.setExpression(op.getExpression());
                op.calculateVariables(recalculateVariablesFlags);

                if( externalExpressions.isEmpty() == false )
                {
                    addAtomizedExpressions(op);
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        /* XJoinOperator is the parent class of XJoin and XDJoin */
        private void
        visitXJoinOperator(XJoinOperator op)
            throws XQueryException
        {
            // A join operator does not always have an expression
            if( op.getExpression() != null )
            {
                // Binary join operators get their new XLets on the right-hand side only; see
                // addAtomizedExpressions(XBinaryOperator).
                if( exprVisitor.atomize(root, op.getExpression()) )
                {
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();

                    isChanged = true;
                    op.setExpression(op.getExpression());
                    op.calculateVariables(recalculateVariablesFlags);
    
                    if( externalExpressions.isEmpty() == false )
                    {
                        addAtomizedExpressions(op);
                        recalculateVariablesFlags.setRecalculateAllVariables();
                    }
                }
            }
        }
    
        /**
         * Combines every pending XLet into one operator through AlgebraUtil and clears the list,
         * so each XLet is consumed by exactly one operator and later operators start with nothing
         * pending.
         */
        private XOperator
        getJoinAtomizedExpressions()
            throws XQueryException
        {
            assert externalExpressions.isEmpty() == false;
    
            // The combination is built before the list is cleared, because clear would empty the
            // list that is passed in.
            XOperator dop = AlgebraUtil.getJoinAllOperatorsVarQfyCal(externalExpressions, algebra);
    
            externalExpressions.clear();
    
            return dop;
        }

        private void
        addAtomizedExpressions(XUnaryOperator op)
            throws XQueryException
        {
            assert op != null;
            assert externalExpressions.isEmpty() == false;
    
            // The unary operator's old child is joined with the new XLets, so variables that the
            // rewritten expression now references are bound below the operator.
            op.setChild(AlgebraUtil.createXJoinOperatorVarQfyCal(op.getChild(), getJoinAtomizedExpressions(), algebra));
            op.calculateVariables();
        }

        private void
        addAtomizedExpressions(XBinaryOperator op)
            throws XQueryException
        {
            assert op != null;
            assert externalExpressions.isEmpty() == false;
    
            // Only the right child is wrapped; the left child keeps its position and contents.
            op.setRightChild(AlgebraUtil.createXDJoinVarQfyCal(op.getRightChild(), getJoinAtomizedExpressions(), algebra));
            op.calculateVariables();
        }
    }

    /**
     * Second non-stream pass. An operand or argument that is a variable declared by the remembered
     * XDeclare, directly or as the first step of a path, and that needs fn:data or fn:boolean by
     * its context, is wrapped and moved into a new prolog VarDecl. That VarDecl gets an algebra of
     * its own, registered in the prepare context, and the operand becomes a reference to the new
     * variable.
     */
    private static class ExprAtomizeDeclaresVisitor
        extends AbstractExprAtomizeVisitor
    {
        /**
         * Supplies the static context used to find the module that owns a referenced variable, and
         * the context into which new algebras are registered.
         */
        private AlgebraPrepareContext algebraPrepareContext;
    
        private ExprAtomizeDeclaresVisitor(AlgebraPrepareContext algebraPrepareContext,
                                           RewriteAtomizeExprVisitor atomizeVisitor)
        {
            super(atomizeVisitor);
    
            assert algebraPrepareContext != null;

            this.algebraPrepareContext = algebraPrepareContext;
        }    
    
        /* This method returns whether the expression was modified. */
        public boolean
        atomize(XOperator   rootOfOperator,
                Expression  operatorExpression)
            throws XQueryException
        {
            assert rootOfOperator != null;
            assert operatorExpression != null;
            assert operatorExpression.hasMediatorEvaluatePragma() == false;
    
            // Reset on each call; atomizeExpression sets it whenever it replaces any operand.
            expressionIsModified = false;
    
            operatorExpression.accept(this);
    
            return expressionIsModified;
        }
    
        public void
        visit(AdditiveExpr op)
            throws XQueryException
        {
            // Operands are visited before postVisit, so nested binary expressions are rewritten
            // bottom-up before this one's own operands are judged.
            super.visit(op);

            postVisit(op);
        }
    
        public void
        visit(AndExpr op)
            throws XQueryException
        {
            super.visit(op);
    
            postVisit(op);
        }
    
        public void
        visit(ComparisonExpr op)
            throws XQueryException
        {
            super.visit(op);
    
            postVisit(op);
        }

        public void
        visit(FunctionCall op)
            throws XQueryException
        {
            // Arguments are examined after their own subexpressions were visited; each one is
            // either kept or replaced in place.
            super.visit(op);

            if( op.hasArguments() == true )
            {
                ExpressionList argList = op.getArguments();
                int size = argList.size();
                for( int i = 0; i < size; ++i )
                {
                    Expression arg = argList.get(i);
                    Expression newArg = atomizeExpression(arg);

                    // atomizeExpression returns the very same object when it leaves an argument
                    // alone, so identity comparison detects a replacement.
                    if( arg != newArg )
                    {
                        // A change was made. Set it on the node now
                        argList.set(i, newArg);
                    }
                }
            }
        }
    
        public void
        visit(MultiplicativeExpr op)
            throws XQueryException
        {
            super.visit(op);
    
            postVisit(op);
        }
    
        public void
        visit(OrExpr op)
            throws XQueryException
        {
            super.visit(op);
    
            postVisit(op);
        }

        public void
        visit(RangeExpr op)
            throws XQueryException
        {
            super.visit(op);
    
            postVisit(op);
        }

        private void
        postVisit(LeftRightHandSideExpression op)
            throws XQueryException
        {
            assert op != null;
    
            // Left side first, then right; when a side is unchanged, the setter receives the same
            // expression back.
            op.setLeftHandSide(atomizeExpression(op.getLeftHandSide()));
            op.setRightHandSide(atomizeExpression(op.getRightHandSide()));
        }
        
        /**
         * Returns expr itself unless every step passes. Worked case: in $x = 5 with $x declared by
         * the XDeclare, not a parameter, node-typed and in a non-node comparison, fn:data($x) is
         * built. A new prolog variable, say $g, is declared with it in $x's module. An algebra
         * XReturn(XDJoin(XDeclare $x, XLet(XEvaluate fn:data($x)))) is registered for $g, and $g
         * with the fn:data type replaces the operand.
         */
        private Expression
        atomizeExpression(Expression expr)
            throws XQueryException
        {
            assert expr != null;

            String varDeclName;
            XQType xqtype = null;
            boolean isModified = false;

            // Only a variable reference or a path whose first step resolves to one yields a name;
            // literals, function calls and the like return unchanged.
            VarName varName = getVarName(expr);
    
            if( varName != null )
            {
                VarDecl producerVarDecl = varName.getVariableDeclaration();

                // A reference to a function parameter is never replaced, because the parameter has
                // no prolog declaration to build an algebra from.
                if( producerVarDecl != null && producerVarDecl.isParam() )
                {
                    // Do not modify expressions referencing parameters. 
                    return expr;
                }
                QName varNameName = varName.getName();
                String qname = varNameName.getLocalPart();

                // The lookup uses the local part of the name only, in the XDeclare seen most
                // recently during the walk.
                if( isDeclaredByXDeclare(qname) == true )
                {
                    // fn:data takes precedence over fn:boolean, since both checks are made against
                    // the original expression's parent and type before any wrapping.
                    if( getAtomizedValue(expr) == true )
                    {
                        isModified = true;
                        xqtype = atomizeVisitor.typeVisitor.fn_data(expr.getXQTypeOrNone());
                        // 50098: fn:data
                        expr = ExprUtil.createFunctionCall(50098, expr);
                        expr.setXQType(xqtype);
                    }                                            
                    else if( getEffectiveBooleanValue(expr) == true )
                    {
                        isModified = true;
                        // Unlike the other visitor, which derives the type through the type
                        // visitor's fn_boolean, this path sets the type to plain xs:boolean.
                        xqtype = XQType.createXsBoolean();
                        // 50086: fn:boolean
                        expr = ExprUtil.createFunctionCall(50086, expr);
                        expr.setXQType(xqtype);
                    }
               
                    if( isModified )
                    {
                        // The first generated name becomes the new prolog variable;
                        // generateAlgebra draws two more names for its internal XLet.
                        varDeclName = atomizeVisitor.generator.newVarName();

                        VarDecl newVarDecl = new VarDecl(VarDecl.PROLOG, new QName(varDeclName), expr);
                        newVarDecl.setXQType(xqtype);

                        // The new variable is registered in the same module as the referenced
                        // variable, so it resolves in the same scope.
                        ModuleStaticContext msc = algebraPrepareContext.getStaticContext().getModuleOfVariable(varNameName);
                        assert msc != null;
                        msc.addVariable(newVarDecl);

                        assert atomizeVisitor.allVarDeclToAdd != null;
    
                        // Queued rather than added at once; RewriteAtomizeExprVisitor.rewrite
                        // appends all queued declarations to the root XDeclare after the walk.
                        atomizeVisitor.allVarDeclToAdd.add(newVarDecl);
    
                        // The algebra is built from the referenced variable's own declaration plus
                        // the wrapped expression that reads it.
                        XReturn xreturn = generateAlgebra(producerVarDecl, expr);
                        assert xreturn != null;
                        // The new algebra takes the SourceId recorded for the referenced variable;
                        // the assertion requires that the variable has an entry in the mapping.
                        SourceId sourceId = (SourceId)atomizeVisitor.variableToSourceIdMap.get(qname);
                        assert sourceId != null;
                        Algebra _algebra = new Algebra(2, 
                                                       varDeclName, msc.getModuleURI(), msc.getLocationURI(), xreturn, algebraPrepareContext);
                        _algebra.setOriginalExpression(newVarDecl);
                        _algebra.setSourceId(sourceId);
                        // The new algebra is registered with a reference count of one, an empty
                        // function list, and variables-used-once computed from its XReturn after
                        // its quantifiers are calculated.
                        _algebra.setReferenceCount(1);
                        algebraPrepareContext.addAlgebra(_algebra);
                        AlgebraCalculateQuantifiers.calculateQuantifiers(_algebra, false, true);
                        _algebra.setAllVariablesUsedOnce(AlgebraGetAllVariablesUsedOnce.getAllVariablesUsedOnce(xreturn));
                        _algebra.setAllXFunction(Collections.EMPTY_LIST);
    
                        assert AlgebraValidation.isValid(varDeclName, algebraPrepareContext, 2);
    
                        // The operator walker is told to recompute all variables, because the
                        // operator's expression now names a variable declared in the prolog.
                        atomizeVisitor.recalculateVariablesFlags.setRecalculateAllVariables();
    
                        expressionIsModified = true;

                        // The replacement reference keeps the type of the wrapped expression, so
                        // later type checks of the parent see fn:data's or fn:boolean's type.
                        expr = newVarDecl.createVarName();
                        expr.setXQType(xqtype);
                    }
                }
            }
    
            return expr;
        }

        /**
         * Builds the algebra tree for a new prolog variable: an XEvaluate of expr bound to one
         * fresh name, an XLet from that name to a second fresh name, joined after an XDeclare of
         * the referenced variable, and topped by an XReturn of the second name.
         */
        private XReturn
        generateAlgebra(VarDecl varDecl, Expression expr)
            throws XQueryException
        {
            assert varDecl != null;
            assert expr != null;
    
            // The XDeclare declares the referenced variable, so the evaluated expression can read
            // it inside the new algebra.
            XDeclare xdeclare = AlgebraUtil.createXDeclareVarCal(varDecl);
    
            String xevaluateTmpVarName = atomizeVisitor.generator.newVarName();
            XEvaluate xevaluate = AlgebraUtil.createXEvaluateVarCal(xevaluateTmpVarName, expr);

            String xreturnTmpVarName = atomizeVisitor.generator.newVarName();
            // The join puts the XDeclare on one side and the XLet on the other, so the XLet's
            // evaluation sees the declared variable.
            XReturn xatomizeDeclareReturn = AlgebraUtil.createXReturnVarCal(xreturnTmpVarName,
                                                        AlgebraUtil.createXDJoinVarCal(xdeclare,
                                                                   AlgebraUtil.createXLetVarCal(xevaluateTmpVarName, xreturnTmpVarName, xevaluate)));
                
            return xatomizeDeclareReturn;
        }

        /**
         * Follows only the first step of a path, recursively, so in $a/b/c the name comes from $a;
         * any other expression kind yields null.
         */
        private VarName
        getVarName(Expression expr)
        {
            assert expr != null;
    
            VarName varName = null;
    
            // 71: variable reference, 53: path expression
            if( expr.getExpressionKind() == Expression.VAR_NAME )
            {
                varName = (VarName)expr;
            }
            else if( expr.getExpressionKind() == Expression.PATH_EXPR )
            {
                // The step list is assumed non-empty: get(0) is called without a size check.
                varName = getVarName(((PathExpr)expr).getSteps().get(0));
            }
            return varName;
        }
    }


    /**
     * First non-stream pass. Each visited subexpression pushes one SourceInst onto childSources. A
     * composite saves the parent's list, starts a fresh list sized to its operand count, visits
     * its operands, computes their common source and pushes that result onto the saved list. When
     * there is no common source, or the source does not support the composite, operands are moved
     * into XLets pushed onto the operator visitor's externalExpressions.
     */
    private static class ExprAtomizeVisitor
        extends AbstractExprAtomizeVisitor
    {
        /**
         * Current list of SourceInst entries for the operands of the innermost composite being
         * visited; the outer lists are held in prevChildSources locals on the call stack.
         */
        private List childSources;   // A stack of List<SourceInst>
        /**
         * Context-wide flag read at the start of each atomize call; when true, function calls and
         * unary expressions are never judged unsupported by their source.
         */
        private boolean isSupportedBySource;
    
        private ExprAtomizeVisitor(RewriteAtomizeExprVisitor atomizeVisitor)
        {
            super(atomizeVisitor);
        }
    
        /* This method returns whether the expression was modified. */
        public boolean
        atomize(XOperator   rootOfOperator,
                Expression  operatorExpression)
            throws XQueryException
        {
            assert rootOfOperator != null;
            assert operatorExpression != null;
            assert operatorExpression.hasMediatorEvaluatePragma() == false;
            assert atomizeVisitor.algebraPrepareContext != null;

            // The flag is re-read for every expression, so a change in the prepare context between
            // operators takes effect.
            isSupportedBySource = atomizeVisitor.algebraPrepareContext.isSupported();

            expressionIsModified = false;
            // A fresh top-level list; the entry pushed for the whole expression is not read
            // afterwards.
            childSources = new ArrayList();
    
            operatorExpression.accept(this);
    
            return expressionIsModified;
        }
    
        public void
        visit(AdditiveExpr op)
            throws XQueryException
        {
            // Stack pattern: with $a from source A and $b from source B, the two entries A and B
            // give no common source, so postVisit atomizes each side with its own SourceInst and
            // pushes NONE onto the parent's list.
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(AndExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(CastableExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(1);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(CastExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(1);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(ComparisonExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }

        public void
        visit(Expr op)
            throws XQueryException
        {
            if( op.isEmpty() == true )
            {
                // An empty expression "()" is treated as built-in xquery
                childSources.add(SourceInst.SOURCEINST_BUILTIN_XQUERY);
            }
            else
            {
                super.visit(op);
            }
        }
    
        public void
        visit(FunctionCall op)
            throws XQueryException
        {
            // Only built-in functions and SQL adaptor extensions are expected here; user-defined
            // calls must already have been handled.
            assert op.isBuiltInFunction() || op.isSQLAdaptorExtension();

            boolean atomizeChildren = false;
            List prevChildSources = childSources;
            // A capacity of one when there are no arguments only sizes the list; a call without
            // arguments pushes no entries of its own.
            boolean hasChildren = op.hasArguments();
            if( hasChildren )
                childSources = new ArrayList(op.getArguments().size());
            else
                childSources = new ArrayList(1);
   
            super.visit(op);

            // Three outcomes: no common source means each argument is atomized; the built-in
            // source leaves the call untouched; a real source is asked whether it supports the
            // call.
            SourceInst sourceInst = SourceInst.getCommonSourceInst(childSources);
            if( sourceInst == SourceInst.SOURCEINST_NONE )
            { 
                // No common source for the arguments so atomize all of them
                atomizeChildren = true;
            }
            else if( sourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY )
            {
                // The built-in source does not decide whether the expression is supported
            }
            else
            {
                // The call is unsupported only if the context flag is off and the source's
                // supports check fails; the call then reports NONE to its parent.
                SourceId sourceId = AlgebraUtil.getSourceId(sourceInst, atomizeVisitor.algebraPrepareContext);
                if( ! isSupportedBySource && ! SourceId.supports(sourceId, op, atomizeVisitor.algebraPrepareContext) )
                {
                    // The expression is not supported
                    atomizeChildren = true;
                    sourceInst = SourceInst.SOURCEINST_NONE;
                }
            }

            if( atomizeChildren )
            {
                // Atomize all the arguments, each with its corresponding sourceInst
                Iterator sourcesIter = childSources.iterator();
                // The arguments are paired with entries in order, which relies on each argument's
                // visit having pushed its entry; the assertion checks that enough entries exist.
                int nrOfChildren = (hasChildren ? op.getArguments().size() : 0);
                for( int i = 0 ; i < nrOfChildren ; ++i )
                {
                    assert sourcesIter.hasNext() : "not more sources on the stack";

                    SourceInst childSourceInst = (SourceInst)sourcesIter.next();
                    
                    // Get the expression to atomize from the FunctionCall!
                    Expression expr = op.getArguments().get(i);  
                    op.getArguments().set(i, atomizeExpression(expr, childSourceInst));
                }
    
            }

            // The parent's list is restored, then this call's own result is pushed, so the parent
            // sees exactly one entry for the call.
            childSources = prevChildSources;
            childSources.add(sourceInst);
        }

        public void
        visit(IfExpr op)
            throws XQueryException
        {
            // Only the condition, and then/else branches of kind 34, are visited
            op.getIfExpression().accept(this);
            // Branches that are not IfExprs are not visited, and the IfExpr itself pushes no
            // entry; only the condition's visit may add entries to the current list.
            if( op.getThenExpression().getExpressionKind() == Expression.IF_EXPR )
            {
                op.getThenExpression().accept(this);
            }
            if( op.getElseExpression().getExpressionKind() == Expression.IF_EXPR )
            {
                op.getElseExpression().accept(this);
            }
        }

        public void
        visit(InstanceofExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(1);
    
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }

        public void
        visit(Literal op)
            throws XQueryException
        {
            // Literals count as built-in XQuery, so they never force an operand that shares an
            // expression with them to be atomized.
            childSources.add(SourceInst.SOURCEINST_BUILTIN_XQUERY);
        }

        public void
        visit(IntersectExceptExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }

        public void
        visit(MultiplicativeExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(OrderByClause op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            // Unlike the other composites, every order spec is atomized regardless of the common
            // source: any spec that is not a plain variable reference ends up in an XLet.
            ExpressionList orderSpecList = op.getOrderSpecList();
            childSources = new ArrayList(orderSpecList.size());
            super.visit(op);
    
            SourceInst sourceInst = SourceInst.getCommonSourceInst(childSources);

            int size = orderSpecList.size();
            for( int i = 0; i < size; ++i )
            {
                OrderSpec spec = (OrderSpec)orderSpecList.get(i);
                // The single-argument atomizeExpression is used, so a spec over a node is wrapped
                // in fn:data because ORDER_SPEC is among the parents that take atomized values.
                spec.setExpression(atomizeExpression(spec.getExpression()));
            }

            // The common source computed before the specs were rewritten is still what gets
            // reported upward.
            childSources = prevChildSources;
            childSources.add(sourceInst);
        }
    
    
        public void
        visit(OrExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(PathExpr op)
            throws XQueryException
        {
            // A path is attributed to the source of its first-step variable; its later steps are
            // not visited.
            assert op.getSteps().get(0) instanceof VarName : "Context sensitive expression should have been taken care already.";
            VarName varName = (VarName)op.getSteps().get(0);
            // The entry pushed is whatever the mapping holds for the variable's local name.
            childSources.add(atomizeVisitor.variableToSourceInstMap.get(varName.getName().getLocalPart()));
        }

        public void
        visit(RangeExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }

        public void
        visit(TreatExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(1);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
        public void
        visit(UnaryExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(1);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }
    
        public void
        visit(UnionExpr op)
            throws XQueryException
        {
            List prevChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(op);
    
            postVisit(op, prevChildSources);
        }

        public void
        visit(VarName op)
            throws XQueryException
        {
            // A plain variable reference contributes its producing source, looked up by local
            // name.
            childSources.add(atomizeVisitor.variableToSourceInstMap.get(op.getName().getLocalPart()));
        }
    
        /* Atomizes both sides when the expression is not supported by a common source. */
        private void
        postVisit(LeftRightHandSideExpression op, List prevChildSources)
            throws XQueryException
        {
            // Entries 0 and 1 are taken as the left and right operand sources, which requires both
            // operands to have pushed exactly one entry each, in order.
            SourceInst sourceInst = SourceInst.getCommonSourceInst(childSources);
            SourceInst leftHandSideSourceInst = (SourceInst)childSources.get(0);
            SourceInst rightHandSideSourceInst  = (SourceInst)childSources.get(1);
    
            if( sourceInst == SourceInst.SOURCEINST_NONE )
            {
                op.setLeftHandSide(atomizeExpression(op.getLeftHandSide(), leftHandSideSourceInst));
                op.setRightHandSide(atomizeExpression(op.getRightHandSide(), rightHandSideSourceInst));
            }    
            else if( sourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY )
            {   
                // The built-in source does not decide whether the expression is supported
            }
            else
            {                
                SourceId sourceId = AlgebraUtil.getSourceId(sourceInst, atomizeVisitor.algebraPrepareContext);
                // Example: both sides come from source S, but S cannot evaluate the comparison.
                // Each side is then checked alone. If S supports that side, or the context flag is
                // on, it goes through the source-based check; otherwise it is moved into an XLet.
                if( ! SourceId.isExpressionSupportedBySource(sourceId, op, atomizeVisitor.algebra) )
                {   // The expression is not supported
                    op.setLeftHandSide(atomizeExpression(op.getLeftHandSide(), leftHandSideSourceInst, sourceId));   
                    op.setRightHandSide(atomizeExpression(op.getRightHandSide(), rightHandSideSourceInst, sourceId));  
                    // Reporting NONE makes an enclosing composite see this expression as having no
                    // common source.
                    sourceInst = SourceInst.SOURCEINST_NONE;    
                }
            }
            
            childSources = prevChildSources;
            childSources.add(sourceInst);
        }
    
        /* Atomizes the operand when the expression is not supported by its source. */
        private void
        postVisit(UnaryExpression op, List prevChildSources)
            throws XQueryException
        {
            // For a unary expression there is a single operand, so the common source is just that
            // operand's source.
            SourceInst childrenSourceInst = SourceInst.getCommonSourceInst(childSources);
    
            // Without a common source nothing is atomized here; the expression reports NONE
            // upward.
            if( childrenSourceInst == SourceInst.SOURCEINST_NONE )
            {
                // No common source for the operand
            }    
            else if( childrenSourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY )
            {
                // The built-in source does not decide whether the expression is supported
            }
            else
            {
                SourceId childrenSourceId = AlgebraUtil.getSourceId(childrenSourceInst, atomizeVisitor.algebraPrepareContext);
                // Same rule as for function calls: the context flag being on, or the source
                // supporting the expression, keeps the operand in place.
                if( ! isSupportedBySource && ! SourceId.supports(childrenSourceId, op, atomizeVisitor.algebraPrepareContext) )
                {
                    // The expression not supported
                    op.setExpression(atomizeExpression(op.getExpression()));
                    childrenSourceInst = SourceInst.SOURCEINST_NONE;   
                }
            }
    
            childSources = prevChildSources;
            childSources.add(childrenSourceInst);
        }
    
        /**
         * With a real source the operand is always passed to atomizeExpression(expr). Example: $n
         * from source A under an unsupported comparison becomes fn:data($n) in an XLet. With no
         * source or the built-in one, only cast expressions and existing fn:data or fn:boolean
         * calls are moved out.
         */
        private Expression
        atomizeExpression(Expression expr, SourceInst sourceInst)
            throws XQueryException
        {
            if( sourceInst != SourceInst.SOURCEINST_NONE &&
                sourceInst != SourceInst.SOURCEINST_BUILTIN_XQUERY )
            {
                return atomizeExpression(expr);
            }

            // Without a source that decides, only expressions of kind 9,
            // fn:data and fn:boolean calls are atomized.
            if( expr.getExpressionKind() == Expression.CAST_EXPR ||
                ExprUtil.isFnData(expr) ||
                ExprUtil.isFnBoolean(expr) )
            {
                // Even here, atomizeExpression may still decide to wrap the expression in fn:data
                // or fn:boolean first.
                return atomizeExpression(expr);
            }
            
            return expr;
        }

        /**
         * Used when the composite is unsupported: a side the source can evaluate on its own is
         * judged by its SourceInst, any other side is moved out unconditionally.
         */
        private Expression
        atomizeExpression(Expression expr, SourceInst sourceInst, SourceId sourceId)
            throws XQueryException
        {
            if( isSupportedBySource             || 
                SourceId.isExpressionSupportedBySource(sourceId, expr, atomizeVisitor.algebra) )
                return atomizeExpression(expr, sourceInst);
            else
                return atomizeExpression(expr);
        }

        /* Moves the expression, wrapped in fn:data() or fn:boolean() where
         * needed, into an external XLet and returns a reference to the
         * variable of that XLet.
         */
        private Expression
        atomizeExpression(Expression expr)
            throws XQueryException
        {
            // Decision order: fn:data if the parent needs atomized values, else fn:boolean if it
            // needs an effective boolean value, else any expression that is not a plain variable
            // is moved out unwrapped. A plain variable needing no wrapper is returned as it is.
            XQType xqtype = null;
            boolean isModified = false;
    
            // Both checks read the original expression's parent, so they must run before the
            // wrapper replaces it; the parent must be non-null.
            if( getAtomizedValue(expr) )
            {
                isModified = true;
                xqtype = atomizeVisitor.typeVisitor.fn_data(expr.getXQTypeOrNone());
                // 50098: fn:data
                expr = ExprUtil.createFunctionCall(50098, expr);
                expr.setXQType(xqtype);
            }                                            
            else if( getEffectiveBooleanValue(expr) )
            {
                isModified = true;
                xqtype = atomizeVisitor.typeVisitor.fn_boolean(expr.getXQTypeOrNone());
                // 50086: fn:boolean
                expr = ExprUtil.createFunctionCall(50086, expr);
                expr.setXQType(xqtype);
            }
            else if( expr.getExpressionKind() != Expression.VAR_NAME )
            {   // Not a variable reference, so put it in an XEvaluate right away
                // The unwrapped expression keeps its own type, which the replacement reference
                // receives.
                isModified = true;
                xqtype = expr.getXQTypeOrNone();
            }
    
            if( isModified )
            {
                XLet atomizeXLet;

                // The new XLet is not joined here; the operator visitor joins it under the
                // operator owning the expression, or at the enclosing XLet or XRename.
                atomizeXLet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expr, atomizeVisitor.generator, atomizeVisitor.algebra);
                atomizeVisitor.externalExpressions.add(atomizeXLet);

                expressionIsModified = true;
                // The returned reference names the XLet's target variable and carries the type
                // computed above.
                expr = ExprUtil.createVarDeclVarName(expr, atomizeXLet.getTargetVariable(), 2302, xqtype);
            }

            return expr;
        }
    }           
    
    /**
     * Base for both non-stream expression visitors: it holds the back-reference to the operator
     * walker and the per-call modification flag, and decides from an expression's parent kind and
     * static type whether it needs fn:data or fn:boolean around it.
     */
    private abstract static class
    AbstractExprAtomizeVisitor
        extends ExprAllVisitor
    {
        protected RewriteAtomizeExprVisitor atomizeVisitor;
        /**
         * Set by the subclasses whenever they replace a subexpression; each atomize call resets it
         * and returns it.
         */
        protected boolean expressionIsModified = false;

        protected
        AbstractExprAtomizeVisitor(RewriteAtomizeExprVisitor atomizeVisitor)
        {
            this.atomizeVisitor = atomizeVisitor;
        }
    
        public abstract boolean atomize(XOperator op, Expression e) throws XQueryException;

        /* determine if the expression should be atomized by its parent */
        protected boolean
        getAtomizedValue(Expression expr)
        {
            // An atomic or empty type never needs fn:data. Otherwise a node-typed operand gets it
            // under a value (non-node) comparison, an additive, cast, multiplicative, range or
            // order-spec parent, or as a function argument whose declared parameter is atomic.
            boolean result = false;
    
            Expression parentExpr = expr.getParent();
            XQType xqtypeOfExpr = expr.getXQTypeOrNone();
    
            if( xqtypeOfExpr.isAtomicType() ||
                xqtypeOfExpr.isEmpty() )
                return result;
    
            // Any other parent kind, including and/or, leaves the result false here;
            // getEffectiveBooleanValue covers those.
            switch( parentExpr.getExpressionKind() )
            {
                case Expression.COMPARISON_EXPR :
                    if( ((ComparisonExpr)parentExpr).isNodeComparison() == false )
                        result = true;
                    break;

                case Expression.FUNCTION_CALL :
                    result = getAtomizedValue((FunctionCall)parentExpr, expr);
                    break;

                case Expression.ADDITIVE_EXPR  :
                case Expression.CAST_EXPR  :
                case Expression.MULTIPLICATIVE_EXPR :
                case Expression.ORDER_SPEC :
                case Expression.RANGE_EXPR :
                    result = true;
                    break;
            }
    
            return result;
        }

        /**
         * Finds the argument's position by identity, then reads the declared parameter type at
         * that position. For example, an argument at index 1 of a two-argument call is judged by
         * the second parameter of the first declaration with arity two.
         */
        protected boolean
        getAtomizedValue(FunctionCall parentFunctionCall, Expression expr)
        {
            assert parentFunctionCall != null;
            assert expr != null;
            assert parentFunctionCall.hasArguments();
    
            // Stays true only when the argument is not found, a case the assertion below rejects.
            boolean result = true;
            boolean found = false;
    
            QName parentFunctionCallName = parentFunctionCall.getName();
            ExpressionList argList = parentFunctionCall.getArguments();
            int size = argList.size();
                
            // Looked up by the caller's name and argument count, so overloads of a different arity
            // are not considered.
            FunctionDecl fd = getFunctionDecl(parentFunctionCallName, size);
    
            for( int i = 0; i < size && ! found; ++i )
            {
                Expression childExpr = argList.get(i);
                 if( childExpr == expr )
                 {   
                    // Identity, not equality, is compared, so two equal argument expressions are
                    // not confused.
                    result = fd.getParameters().get(i).getXQTypeOrNone().isAtomicType();
                    found = true;
                 }
            }
    
            assert found : "could not find child expression " + expr.toString() + " in parent " + parentFunctionCall.toString();  
            
            return result;
        }

        /**
         * A non-atomic, non-empty operand gets fn:boolean when its parent is an and/or expression
         * or a call to the built-in fn:not; no other parent triggers it.
         */
        protected boolean
        getEffectiveBooleanValue(Expression expr)
        {
            boolean result = false;
    
            Expression parentExpr = expr.getParent();
            XQType xqtypeOfExpr = expr.getXQTypeOrNone();
    
            if( xqtypeOfExpr.isAtomicType() ||
                xqtypeOfExpr.isEmpty() )
                return result;
    
            // The fn:not check requires the call to be built-in, so a user function with the same
            // name does not match.
            switch( parentExpr.getExpressionKind() )
            {
                case Expression.AND_EXPR  :
                case Expression.OR_EXPR :
                    result = true;
                    break;

                case Expression.FUNCTION_CALL :
                    {
                        FunctionCall parentFunctionCall = (FunctionCall)parentExpr;
                        if( parentFunctionCall.isBuiltInFunction() &&
                            parentFunctionCall.getBuiltInFunction() == BuiltInFunctions.FN_NOT )
                            result = true;
                    }
                    break;
            }
    
            return result;
        }

    
        /**
         * Takes the first declaration the static context returns for this name and arity; the
         * assertion requires at least one.
         */
        protected FunctionDecl
        getFunctionDecl(QName    name,
                        int         argCount)
        {
            assert argCount > 0;
            
            FunctionDecl[] fd = atomizeVisitor.typeVisitor.getStaticContext().getFunction(name, argCount);
            assert fd.length > 0;
    
            // When several declarations match, only the first one's parameter types are used.
            return fd[0];
        }
    
        /**
         * Returns false when no XDeclare has been seen yet in the current walk.
         */
        protected boolean
        isDeclaredByXDeclare(String qname)
        {
            assert qname != null;
    
            boolean declared = false;
    
            // Only the XDeclare remembered by the operator walker is consulted, not every XDeclare
            // in the tree.
            if( atomizeVisitor.xdeclare != null )
            {
                XDeclare.Var declaredVar = atomizeVisitor.xdeclare.getVariable(qname);
                if( declaredVar != null && declaredVar.getVarDecl().isParam() == false)
                {
                    // Variables declared as parameters are not counted
                    declared = true;
                }
            }
    
            return declared;
        }
    }    

    /**
     * Third non-stream pass, run only for non-built-in sources. An XSelect or XIf condition whose
     * variables all share one real source is moved into an XLet/XEvaluate, wrapped in fn:boolean
     * unless already xs:boolean, and replaced by a reference. For XSelect the XLet is joined below
     * the select; for an XIf under an XLet or XRename, that parent is replaced by an XDJoin of the
     * XLet and the parent.
     */
    private static class
    RewriteAtomizeXSelectXIfExprVisitor
        extends AlgebraPreOrderSubstituteVisitor
    {
        private Algebra algebra;
        private Map variableToSourceInstMap;
        private VarNameGenerator generator;
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean isChanged;
        /**
         * Names of the positional variables of XRename operators visited so far; an XSelect whose
         * condition uses only these is skipped.
         */
        private Set allPosVar;
    
        private boolean
        rewrite(Algebra algebra)
            throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
    
            this.algebra = algebra;
            XOperator root = algebra.getRoot();

            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            generator = algebraPrepareContext.getAlgebraVarNameGenerator();
            // Built once from the tree before the walk, so variables introduced by this pass have
            // no entries.
            variableToSourceInstMap = SourceInst.getVariableToSourceInstMapping(root, algebraPrepareContext);
    
            isChanged = false;
            // A fresh set per walk, so positional variables do not carry over between algebras.
            allPosVar = new HashSet();
            root.accept(this);
    
            assert substitute == null : "Root operator must not be substituted.";
    
            return isChanged;
        }

        public void
        visit(XSelect op)
            throws XQueryException
        {
            super.visit(op);
        
            // An XSelect whose condition references no variables is left alone.
            Set expressionVariables = op.getExpressionVariables();
    
            if( expressionVariables.isEmpty() == false  )
            {
                Expression expr = op.getExpression();
    
                // Join an XLet evaluating the XSelect expression under the XSelect,
                // unless the expression only references positional variables
                if( isAllPosVar(expr) == false )
                {
                    // Only a single real common source qualifies; mixed sources (NONE) and the
                    // built-in source are skipped.
                    SourceInst sourceInst = SourceInst.getCommonSourceInst(variableToSourceInstMap, expressionVariables); 
    
                    // Do not add atomization for direct xquery sources
                    if( sourceInst != SourceInst.SOURCEINST_NONE && 
                        sourceInst != SourceInst.SOURCEINST_BUILTIN_XQUERY )
                    {
                        XLet xlet = null;
                        XQType xtype = null;
        
                        XQType exprXQType = expr.getXQType();
                        // Cases: an empty type does nothing; an xs:boolean variable reference does
                        // nothing, since it already is a reference; an xs:boolean non-variable is
                        // moved as is with a copy of its type; anything else is wrapped in
                        // fn:boolean and moved.
                        if( exprXQType.isEmpty() == false && 
                            (expr.getExpressionKind() != Expression.VAR_NAME || exprXQType.isXsBoolean() == false))
                        {
                            if( ! exprXQType.isXsBoolean() )
                            {
                                // Add an fn:boolean() operator around the condition
                                xtype = algebraPrepareContext.getTypeVisitor().fn_boolean(exprXQType);
                            
                                // Save the type to be able to pass it in createVarDeclVarName()
                                // when create a new variable.
    
                                expr = ExprUtil.createFunctionCall(50086, expr);
                                expr.setXQType(xtype);
                            }
                            else
                            {
                                // The type is cloned so the new reference does not share its type
                                // object with the moved expression.
                                xtype = (XQType)exprXQType.clone();
                            }
    
                            // The XLet evaluates the possibly wrapped condition under a freshly
                            // generated variable.
                            xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expr, generator, algebra);
                            // The old child and the new XLet are joined and become the select's
                            // child, so the reference is bound below the XSelect.
                            XJoinOperator xjoin = AlgebraUtil.createXJoinOperatorVarQfyCal(op.getChild(), xlet, algebra);
                
                            // The condition is replaced by a reference to the XLet's target
                            // variable, with the boolean type saved above.
                            VarName varName = ExprUtil.createVarDeclVarName(expr, xlet.getTargetVariable(), 2302,  xtype);
                            
                            op.setExpression(varName);
                            op.setChild(xjoin);
    
                            op.calculateVariables();
                            // Declared-variable recalculation is requested, because a new variable
                            // now exists below this operator.
                            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
             
                            isChanged = true;
                        }
                    }
                }
            }
        }

        public void
        visit(XLet op)
            throws XQueryException
        {
            super.visit(op);
    
            // 4: XIf
            if( op.getChild().getOperatorKind() == XOperator.XIF )
            {
                handleXIf((XIf)op.getChild(), op);
            }
        }

        public void
        visit(XRename op)
            throws XQueryException
        {
            // Positional variables are recorded before descending, so XSelect operators below this
            // XRename can recognise them.
            if( op.hasPositionalVariable() )
            {
                String positionalVariable = op.getPositionalVariable();
                boolean added = allPosVar.add(positionalVariable);
                assert added;
            }

            // After the subtree, an XIf directly below this XRename is handled just as under an
            // XLet.
            super.visit(op);

            // 4: XIf
            if( op.getChild().getOperatorKind() == XOperator.XIF )
            {
                handleXIf((XIf)op.getChild(), op);
            }
        }

        /**
         * Only called with an XLet or XRename as the parent, because that parent is what gets
         * replaced by the new join.
         */
        private void
        handleXIf(XIf op, XOperator parentOfXIf)
            throws XQueryException
        {
            assert op != null;
            assert parentOfXIf != null;
            assert parentOfXIf.getOperatorKind() == XOperator.XLET || 
                   parentOfXIf.getOperatorKind() == XOperator.XRENAME;

            // An XIf whose condition references no variables is left alone.
            Set expressionVariables = op.getExpressionVariables();
    
            if( expressionVariables.isEmpty() == false )
            {
                Expression expr = op.getExpression();
    
                // Mixed sources and the built-in source are skipped, as for XSelect.
                SourceInst sourceInst = SourceInst.getCommonSourceInst(variableToSourceInstMap, expressionVariables); 

                // Add atomization only if the XIf references one source
                // which is not the direct xquery source
                if( sourceInst != SourceInst.SOURCEINST_NONE && 
                    sourceInst != SourceInst.SOURCEINST_BUILTIN_XQUERY )
                {
                    XLet xlet = null;
                    XQType xtype = null;

                    XQType exprXQType = expr.getXQType();
                    // Unlike XSelect there is no empty-type check here; only the boolean test and
                    // the expression kind decide.
                    boolean exprIsXsBoolean = exprXQType.isXsBoolean();
                    // Nothing is done only for an xs:boolean condition that is a variable
                    // reference or an instance-of expression; every other condition is moved into
                    // an XLet.
                    if( ((expr.getExpressionKind() != Expression.VAR_NAME && 
                          expr.getExpressionKind() != Expression.INSTANCEOF_EXPR)    || 
                          exprIsXsBoolean == false)                              )
                    {
                            
                        // Wrap a non boolean expression in fn:boolean()
                        if( exprIsXsBoolean == true )
                        {

                            xtype = (XQType) exprXQType.clone();
                        }
                        else
                        {
                            xtype = algebraPrepareContext.getTypeVisitor().fn_boolean(exprXQType);
                                    
                            // Save the type to be able to pass it in createVarDeclVarName()
                            // when create a new variable.
            
                            expr = ExprUtil.createFunctionCall(50086, expr);
                            expr.setXQType(xtype);
                        }
            
                        // The XLet gets a fresh target variable and evaluates the possibly wrapped
                        // condition.
                        xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expr, generator, algebra);

                        VarName varName = ExprUtil.createVarDeclVarName(expr, xlet.getTargetVariable(), 2302,  xtype);
                        // The XIf now tests the reference, which is bound by the join created
                        // below.
                        op.setExpression(varName);
            
                        // The XIf is recomputed before its parent, because the parent's variables
                        // include those of its child.
                        op.calculateVariables();
                        parentOfXIf.calculateVariables();
                        
                        // The parent, not the XIf, is replaced, so the new XLet sits beside the
                        // whole XLet/XRename subtree in an XDJoin.
                        substitute = AlgebraUtil.createXDJoinVarQfyCal(xlet, parentOfXIf, algebra); 
                        
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            
                        isChanged = true;
                    }
                }
            }
        }
        
        /**
         * False when no positional variables are known, so the visitor only runs when there is
         * something to match.
         */
        private boolean
        isAllPosVar(Expression expr)
            throws XQueryException
        {
            assert expr != null;
            assert allPosVar != null;

            boolean isAllPosVar = false;

            // A new visitor per check keeps its flag independent of earlier checks.
            if( allPosVar.isEmpty() == false )
            {
                ExprIsAllPosVarVisitor visitor = new ExprIsAllPosVarVisitor();
                isAllPosVar = visitor.isAllPosVar(expr, allPosVar);
            }

            return isAllPosVar;
        }
    }
    
    /**
     * Reports whether every variable reference in an expression is a known positional variable; an
     * expression without any references yields true.
     */
    private static class 
    ExprIsAllPosVarVisitor
        extends ExprAllVisitor
    {
        private boolean isAllPosVar;
        private Set allPosVar;
    
        private
        ExprIsAllPosVarVisitor()
        {
        }

        /**
         * The flag starts true and can only be cleared, so a single non-positional reference makes
         * the result false.
         */
        private boolean
        isAllPosVar(Expression expr, Set allPosVar)
            throws XQueryException
        {
            assert expr != null;
            assert allPosVar != null;
            assert allPosVar.isEmpty() == false;
            
            // Reset per call, so an earlier false result does not persist.
            isAllPosVar = true;
            this.allPosVar = allPosVar;

            expr.accept(this);
    
            return isAllPosVar;
        }

        /**
         * Only the local part of the name is compared with the recorded positional names.
         */
        public void
        visit(VarName op)
            throws XQueryException
        {
            // Once a non-positional reference is seen, further references are not checked.
            if( isAllPosVar )
            {
                String varName = op.getName().getLocalPart();
                if( allPosVar.contains(varName) == false )
                {
                    isAllPosVar = false;
                }
            }
        }
    }


    /**
     * Stream pass. Each XEvaluate expression is scanned by ExprAtomizeForStreamVisitor, which
     * replaces qualifying inner calls with references and returns one XLet per call. The returned
     * list is held in allXLet until a later XLet or XRename visit joins it in an XDJoin that
     * replaces that operator.
     */
    private static class RewriteAtomizeExprForStreamVisitor
        extends AlgebraPreOrderSubstituteVisitor
    {
        private Algebra algebra;
        private Map variableToSourceIdMapping;
        /**
         * Null means nothing is pending; joinAllXLet sets it back to null after consuming the
         * list.
         */
        private ArrayList allXLet;
        private boolean isChanged;
    
        private boolean
        rewrite(Algebra algebra)
            throws XQueryException
        {
            assert algebra != null;
            assert algebra.getNrOfStreamSources() > 0;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            
            this.algebra = algebra;
            isChanged = false;

            XOperator root = algebra.getRoot();
            // Built once per rewrite from the root, before any XLets are added.
            variableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebra.getAlgebraPrepareContext());

            root.accept(this);
    
            return isChanged;
        }

        /**
         * A fresh visitor per expression keeps the collected XLets and the remembered top
         * expression separate.
         */
        private ArrayList
        atomizeForStream(Expression expr)
            throws XQueryException
        {
            assert expr != null;
            
            // The returned list holds one XLet for each replaced call.
            return new ExprAtomizeForStreamVisitor().atomizeForStream(expr, algebra, variableToSourceIdMapping);
        }

        /**
         * Check the XEvaluate for atomizing function calls for stream sources.
         */
        public void
        visit(XEvaluate op)
            throws XQueryException
        {
            Expression expr = op.getExpression();

            // Assigns a new list for every XEvaluate, replacing whatever list was held before.
            allXLet = atomizeForStream(expr);
            assert allXLet != null;

            // The expression object itself was changed in place by the visitor, so it is set back
            // and the variable sets recomputed.
            if( allXLet.isEmpty() == false )
            {
                op.setExpression(expr);
                op.calculateVariables();

                recalculateVariablesFlags.setRecalculateAllExternalVariables();
            }
        }

        public void
        visit(XLet op)
            throws XQueryException
        {
            // The subtree is visited first, so an XEvaluate below has already filled allXLet when
            // this check runs.
            super.visit(op);
            
            // Both null (just consumed) and empty (nothing lifted) leave the XLet unchanged.
            if( allXLet != null )
            {
                if( allXLet.isEmpty() == false )
                {
                    substitute = joinAllXLet(op);
                    
                    recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

                    isChanged = true;
                }
            }
        }

        public void
        visit(XRename op)
            throws XQueryException
        {
            super.visit(op);

            if( allXLet != null )
            {
                if( allXLet.isEmpty() == false )
                {
                    substitute = joinAllXLet(op);

                    recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

                    isChanged = true;
                }
            }
        }

        /**
         * Combines the pending XLets into one operator and returns an XDJoin of that combination
         * and the given operator; the caller installs it as the substitute.
         */
        private XDJoin
        joinAllXLet(XOperator xop)
            throws XQueryException
        {
            assert xop != null;
            assert xop.getOperatorKind() == XOperator.XLET || 
                   xop.getOperatorKind() == XOperator.XRENAME;
            assert allXLet != null;
            assert allXLet.isEmpty() == false;

            // The combination is built from the list before the field is cleared, so the same
            // XLets are never joined twice.
            XOperator joinAllForXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
            // Setting null, not clearing, also marks that nothing is pending for the visits that
            // follow.
            allXLet = null;

            // The combined XLets are the first argument and the original XLet or XRename the
            // second, matching the non-stream visitor's substitution.
            return AlgebraUtil.createXDJoinVarQfyCal(joinAllForXLet, xop, algebra);
        }            
    }

    /**
     * Post-order replacement of function calls inside one expression: any call other than the top
     * expression that matches a stream pattern and reads a stream-source variable is replaced by a
     * new variable reference. An XLet evaluating that call is recorded for the caller to join.
     */
    private static class ExprAtomizeForStreamVisitor
        extends SubstituteVisitor
    {
        /**
         * The top expression of the scan; a call identical to it is never replaced, since nothing
         * could hold the reference.
         */
        private Expression expression;
        private Algebra algebra;
        private VarNameGenerator varNameGenerator;
        private ArrayList allXLet;
        private Map variableToSourceIdMapping;
    
        private ArrayList
        atomizeForStream(Expression expr, Algebra algebra, Map variableToSourceIdMapping)
            throws XQueryException
        {
            assert expr != null;
            assert algebra != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert algebra.getNrOfStreamSources() > 0;
            assert variableToSourceIdMapping != null;
            assert variableToSourceIdMapping.isEmpty() == false;
            
            // All state is reassigned here, so a visitor instance could be reused for another
            // expression.
            this.expression = expr;
            this.algebra = algebra;
            varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
            allXLet = new ArrayList();
            this.variableToSourceIdMapping = variableToSourceIdMapping;
    
            expr.accept(this);

            return allXLet;
        }

        /**
         * Three patterns qualify: an aggregate over a variable, fn:document-uri over a variable,
         * and fn:data over a variable; any other call is left in place.
         */
        private boolean
        isSupportedByStream(FunctionCall expr)
        {
            assert expr != null;

            // The pattern checks live in ExprUtil; this method only combines them.
            if( ExprUtil.isAggregateFunctionWithVarNameArgument(expr) )
            {
                return true;
            }
            else if( ExprUtil.isFnDocumentUriWithVarNameArgument(expr) )
            {
                return true;
            }
            else if( ExprUtil.isFnDataVarName(expr) )
            {
                return true;
            }
            return false;
        }

        public void
        visit(FunctionCall op)
            throws XQueryException
        {
            // Children are visited first, so inner calls are lifted before the enclosing call is
            // examined.
            super.visit(op);

            // Don't add variable declaration around top of the expression
            if( expression != op )
            {
                // Identity comparison with the top expression prevents the outermost call from
                // being replaced.
                if( isSupportedByStream(op) )
                {
                    assert op.hasArguments();
        
                    // The first argument is cast to VarName; the matching patterns all take a
                    // variable as their argument.
                    VarName arg = (VarName)op.getArguments().get(0);
        
                    // Looked up by local name; a variable bound inside the expression has no entry
                    // and yields null.
                    SourceId sourceId = (SourceId)variableToSourceIdMapping.get(arg.getName().getLocalPart());
        
                    // Calls on non-stream sources, or on a variable bound inside the expression (no source of its own), stay in place.
                    if( sourceId != null && sourceId.isStream() )
                    {
                        // A stream source is expected to support every call that passes the
                        // pattern check.
                        assert SourceId.supports(sourceId, op, 2, Collections.EMPTY_SET, algebra) : "sourceId " + sourceId + " doesn't support expression " + op;
                    
                        // The new name serves both as the reference left in the expression and as
                        // the target of the new XLet.
                        String varDeclName = varNameGenerator.newVarName();
                        VarName varName = ExprUtil.createVarDeclVarName(op, varDeclName, 2302);
                        varName.setXQType(op.getXQType());
                        setSubstituteExpression(varName);

                        // The XLet evaluates the original call. For example, count($s) with $s
                        // from a stream source becomes a reference to a new variable, and an XLet
                        // binding that variable to count($s) is recorded.
                        XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(varDeclName, op, varNameGenerator, algebra);
                        boolean added = allXLet.add(xlet);
                        assert added;
                    }
                }
            }
        }
    }
}
