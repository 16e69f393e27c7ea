/*
 * Drives the mediator's algebra optimizer by running a fixed sequence of rewrite passes over every
 * algebra held in an AlgebraPrepareContext: normalization, atomization and inlining, operator
 * pushing, optional streaming, and finalization. The public entry points rewrite and
 * rewriteNotOptimized call context-wide helpers. These loop over the algebra names and delegate to
 * per-Algebra helpers, which chain small rule wrappers. Each wrapper builds a fresh RewriteRule,
 * runs it with a mode number, hands it to postRewriteRule for quantifier and statistics refresh,
 * logging and an assertion-only validity check, and reports whether the tree changed. The context
 * is the shared state: its algebra set, flags and per-phase data are read and written between
 * passes, so pass order matters and several analyses are rerun after passes that can add or remove
 * algebras.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * AlgebraRewrite is a rewrite strategy for algebra manipulation/transformation.
 */
public class AlgebraRewrite
{
    /**
     * Timer label passed to LogTimer.start in rewrite. The later interrupt and stop calls in that
     * method divide this one timing into non-streaming, streaming and finalization segments.
     */
    private static String sLogAlgebraRewrite = "Mediator algebra rewrite";

    /**
     * Never instantiated. Every member is static, and all state between passes lives in the
     * AlgebraPrepareContext passed in.
     */
    private AlgebraRewrite() { }

    /**
     * Rewrites all algebras of the context.
     * 
     * @param aAlgebraPrepareContext
     *            the context for performing the prepare for one input algebra.
     * @exception XQueryException
     *                if an unexpected error occurs.
     */
    public static void rewrite(AlgebraPrepareContext aAlgebraPrepareContext) throws XQueryException
    {
        // Preconditions checked only when assertions are enabled. The passes below read the
        // variable-name generator, static context and type visitor from the context without
        // checking them again.
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert aAlgebraPrepareContext.getStaticContext() != null;
        assert aAlgebraPrepareContext.getTypeVisitor() != null;

        // Starts the timer that the interrupt calls below split into segments and that stop closes
        // after the last pass.
        LogTimer.start(sLogAlgebraRewrite);

        // this should happen before any other normalization
        typeElleFenBuiltinFunctions(aAlgebraPrepareContext);

        // Side-effect information is computed on the algebras as built, before any operator is
        // removed, replaced or moved by the passes below.
        AlgebraCalculateSideEffects.calculateSideEffects(aAlgebraPrepareContext);

        // Passing true also lets unused declarations be dropped. The single-algebra overload, used
        // later by cs1RewritePullXLet, passes false instead.
        removeRedundantOperators(aAlgebraPrepareContext, true);
        // Source ids are assigned after redundant operators are gone and before normalization.
        // rewriteStream recomputes them after streaming has reshaped a multi-algebra graph.
        SourceId.calculateAlgebraSourceIds(aAlgebraPrepareContext);

        // Normalization runs on each algebra but leaves any algebra whose root is an XSOURCE
        // operator untouched.
        rewriteNormalize(aAlgebraPrepareContext);


        // References must be current before declared-variable inlining. They are computed again
        // right after it, because inlining can change which algebras are referenced.
        AlgebraCalculateReferences.calculateAlgebraReferences(aAlgebraPrepareContext);
        // Does nothing unless the prepare context has function inlining turned on.
        rewriteXDeclareVariableInlining(aAlgebraPrepareContext);

        AlgebraCalculateReferences.calculateAlgebraReferences(aAlgebraPrepareContext);
        // Guarded because removeAllUnreferencedAlgebra asserts that there is more than one
        // algebra. With only the main algebra there is nothing unreferenced to drop.
        if (aAlgebraPrepareContext.getNrOfAlgebras() > 1)
            removeAllUnreferencedAlgebra(aAlgebraPrepareContext, true);

        AlgebraCalculateSqlUpdate.calculateSqlUpdate(aAlgebraPrepareContext);

        // Only an assertion inspects the result, which must be an empty list of algebra names.
        calculateReferenceCount(aAlgebraPrepareContext);
        // Scope sensitivity is computed for the whole context in one call, then each algebra is
        // logged and validated.
        calculateScopeSensitivity(aAlgebraPrepareContext);

        AlgebraGetAllVariablesSqlUpdate.getAllVariablesSqlUpdate(aAlgebraPrepareContext);

        // Count taken before atomization and inlining. For example, 3 algebras before and 4 after
        // triggers a new reference calculation. An unchanged count keeps the references computed
        // above.
        int aNrOfAlgebras = aAlgebraPrepareContext.getNrOfAlgebras();
        rewriteAtomizePullInline(aAlgebraPrepareContext);
        if (aAlgebraPrepareContext.getNrOfAlgebras() > aNrOfAlgebras)
            AlgebraCalculateReferences.calculateAlgebraReferences(aAlgebraPrepareContext);

        // Run a second time, now on the algebras as left by atomization, pulling and inlining.
        AlgebraGetAllVariablesSqlUpdate.getAllVariablesSqlUpdate(aAlgebraPrepareContext);
        // Call counts are needed only when several algebras exist. rewriteStream recomputes them
        // under the same guard.
        if (aAlgebraPrepareContext.getNrOfAlgebras() > 1)
            AlgebraCalculateNrOfCalls.calculateNrOfCalls(aAlgebraPrepareContext);

        // Collected with false here and with true after finalization. The calculateAllUdf call
        // below depends on this first run.
        AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(aAlgebraPrepareContext, false);
        AlgebraCalculatePassThrough.calculateAllPassThrough(aAlgebraPrepareContext);

        // must be invoked after AlgebraCalculateAllVariablesXuf
        calculateAllUdf(aAlgebraPrepareContext);

        // Duplicate document names are removed before any push, and only when XML streaming is
        // requested. rewriteStream later asserts the same flag.
        if (aAlgebraPrepareContext.getXMLStream())
        {
            // Streaming
            cs1RewriteRemoveDuplicateDocNames(aAlgebraPrepareContext);
        }

        // Push operators
        rewritePush(aAlgebraPrepareContext);
        // Closes the non-streaming segment. By now the push phase has skipped every algebra whose
        // root already carried source info.
        LogTimer.interrupt("non streaming");

        // Streaming rewrites run only when the context asks for XML streaming. Inside, they also
        // require AlgebraUtil to treat the context as a streaming candidate.
        if (aAlgebraPrepareContext.getXMLStream())
        {
            // Streaming
            rewriteStream(aAlgebraPrepareContext);
        }
        LogTimer.interrupt("streaming");

        // Finalization
        rewriteFinalize(aAlgebraPrepareContext);

        // Second variable collection, with true, on the finalized algebras. It precedes the XUF
        // updating check, the same order rewriteNotOptimized uses.
        AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(aAlgebraPrepareContext, true);
        calculateXufUpdating(aAlgebraPrepareContext);

        // Source optimization is applied to every algebra, including those whose root is an
        // XSOURCE operator.
        bsRewriteSourceOptimization(aAlgebraPrepareContext);

        // Takes the multi-algebra path when there are several algebras or a pass-through function
        // declaration. Otherwise it only fills the static context from the main algebra.
        rewriteFinalizeSourcesRule(aAlgebraPrepareContext);

        // References are recomputed so that the capability calculation and the final removal of
        // unreferenced algebras see the tree left by finalization.
        AlgebraCalculateReferences.calculateAlgebraReferences(aAlgebraPrepareContext);

        // Validation mode 1 here. The streaming phase computes capabilities with mode 2.
        calculateSourceCapabilities(aAlgebraPrepareContext, 1);

        // This second removal passes false for aRemoveReferences, unlike the earlier one.
        if (aAlgebraPrepareContext.getNrOfAlgebras() > 1)
            removeAllUnreferencedAlgebra(aAlgebraPrepareContext, false);

        // Each remaining algebra gets projections added (validated in mode 3) and then has its
        // variable declarations fixed up, in that order.
        Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras();
        while ( aAlgebraNameIterator.hasNext() ) 
        {
            final String aAlgebraName = (String)aAlgebraNameIterator.next();
            bsRewriteAddProjections(aAlgebraPrepareContext.getAlgebra(aAlgebraName), 3);
            AlgebraFixupVarDecls.fixupVarDecls(aAlgebraPrepareContext, aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        }
        // Stops the timer started at the top, labelling the last segment as finalization.
        LogTimer.stop("finalization");
    } // rewrite

    /**
     * Simpler version of rewrite method without the push and streaming phases.
     * 
     * @param aAlgebraPrepareContext
     *            the context for performing the prepare for one input algebra.
     * @exception XQueryException
     *                if an unexpected error occurs.
     */
    public static void rewriteNotOptimized(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        // Same assertion-only preconditions as rewrite.
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert aAlgebraPrepareContext.getStaticContext() != null;
        assert aAlgebraPrepareContext.getTypeVisitor() != null;

        // Starts like rewrite but without typing the built-in functions. It also adds a quantifier
        // pass over every algebra before redundant operators are removed.
        AlgebraCalculateSideEffects.calculateSideEffects(aAlgebraPrepareContext);
        calculateQuantifiers(aAlgebraPrepareContext);
        removeRedundantOperators(aAlgebraPrepareContext, true);
        SourceId.calculateAlgebraSourceIds(aAlgebraPrepareContext);
        rewriteNormalize(aAlgebraPrepareContext);
        {
            // Names are copied first so the atomize loop walks a fixed list even if atomization
            // adds algebras. rewriteAtomizePullInline takes the same snapshot.
            List/*<String>*/ aAlgebraNames = new ArrayList();
            for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
            {
                aAlgebraNames.add(aAlgebraNameIterator.next());
            }
            for (Iterator aAlgebraNameIterator = aAlgebraNames.iterator(); aAlgebraNameIterator.hasNext();) 
            {
                final String aAlgebraName = (String)aAlgebraNameIterator.next();
                // Only the atomize step runs here: no variable casting, pulling or inlining as in
                // rewriteAtomizePullInline.
                rewriteAtomize(aAlgebraPrepareContext.getAlgebra(aAlgebraName));
            }
        }

        {
            for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();)
            {
                final String aAlgebraName = (String)aAlgebraNameIterator.next();
                Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

                // Final source projections are added to each algebra before variables are
                // collected and the updating flag is checked.
                bsRewriteFinalSourceProjections(anAlgebra);
            }
        }

        // Variables are collected with true and the XUF updating flag is set, matching the order
        // rewrite uses after finalization.
        AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(aAlgebraPrepareContext, true);
        calculateXufUpdating(aAlgebraPrepareContext);

        // References are recomputed before the source passes. Unlike rewrite, no unreferenced
        // algebra is removed in this variant.
        AlgebraCalculateReferences.calculateAlgebraReferences(aAlgebraPrepareContext);

        {
            for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
            {
                final String aAlgebraName = (String)aAlgebraNameIterator.next();
                Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

                // Source optimization and source finalization run on every algebra whatever the
                // algebra count, unlike the branch in rewriteFinalizeSourcesRule.
                bsRewriteSourceOptimization(anAlgebra);

                bsRewriteFinalizeSource(anAlgebra);
            }
        }

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            final String aAlgebraName = (String)aAlgebraNameIterator.next();
            // Projections are validated in mode 1 here, against mode 3 in rewrite.
            bsRewriteAddProjections(aAlgebraPrepareContext.getAlgebra(aAlgebraName), 1);
            AlgebraFixupVarDecls.fixupVarDecls(aAlgebraPrepareContext, aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        }
    } // rewriteNotOptimized

    /**
     * Computes scope sensitivity for the whole context in one call, then logs and validates each
     * algebra under a fixed title.
     */
    private static void calculateScopeSensitivity(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        AlgebraCalculateScopeSensitivity.calculateScopeSensitivity(aAlgebraPrepareContext);

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            log(aAlgebraPrepareContext, aAlgebraName, "Algebra-CalculateScopeSensitivity");
        } // for each algebra name
    } // calculateScopeSensitivity

    /**
     * Absolute variant, called from rewriteStream(Algebra) after the per-algebra stream rewrites.
     * Like the relative one, it then logs and validates every algebra of the context.
     */
    private static void calculateAbsoluteScopeSensitivity(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(aAlgebraPrepareContext);

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            log(aAlgebraPrepareContext, aAlgebraName, "Algebra-CalculateAbsoluteScopeSensitivity");
        } // for each algebra name
    } // calculateAbsoluteScopeSensitivity

    /**
     * Forwards the validation mode to the capability calculation, then logs and validates each
     * algebra. rewrite passes 1; the streaming phase passes 2.
     */
    private static void calculateSourceCapabilities(AlgebraPrepareContext aAlgebraPrepareContext, int aValidationMode)
    throws XQueryException
    {
        AlgebraCalculateSourceCapabilities.calculateSourceCapabilities(aAlgebraPrepareContext, aValidationMode);
        
        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            log(aAlgebraPrepareContext, aAlgebraName, "Algebra-CalculateSourceCapabilities");
        } // for each algebra name
    } // calculateSourceCapabilities


    /**
     * Computes quantifiers for one algebra with false as the second argument. postRewriteRule
     * passes the rule's stop-at-labeled-subtree setting in that position instead.
     */
    private static void calculateQuantifiers(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getRoot() != null;

        final boolean aInSite = false;
        AlgebraCalculateQuantifiers.calculateQuantifiers(aAlgebra, aInSite, true);
    } // calculateQuantifiers

    /**
     * Visits every algebra of the context. Only rewriteNotOptimized calls this.
     */
    private static void calculateQuantifiers(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            calculateQuantifiers(aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        } // for each algebra name
    }

    /**
     * The returned list is checked only by the assertion below. With assertions off, the result is
     * ignored.
     */
    private static void calculateReferenceCount(AlgebraPrepareContext aAlgebraPrepareContext) throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        
        List/*<String>*/ aAlgebraNames = AlgebraCalculateReferences.calculateReferenceCount(aAlgebraPrepareContext);
        assert aAlgebraNames.isEmpty();
    } // calculateReferenceCount

    /**
     * Stores the set of user-defined functions reachable from a function algebra as the
     * dependencies of that algebra's original FunctionDecl.
     */
    private static void calculateAllUdf(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getType() == Algebra.TYPE_FUNCTION;
        // AlgebraCalculateAllVariablesXuf should have been invoked before.

        Set /*<String>*/ aAllUdf = AlgebraUtil.getAllUdf(aAlgebra);
        // The original expression must be a FUNCTION_DECL, which the assertion checks; otherwise
        // the cast to FunctionDecl below fails.
        Expression anOrigExpr = aAlgebra.getOriginalExpression();
        assert anOrigExpr != null;
        assert anOrigExpr.getExpressionKind() == Expression.FUNCTION_DECL;
        ((FunctionDecl)anOrigExpr).setFunctionDependencies(aAllUdf);
    } // calculateAllUdf

    /**
     * Only TYPE_FUNCTION algebras get dependencies. Main, view and other algebra types are passed
     * over.
     */
    private static void calculateAllUdf(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

            if (anAlgebra.getType() == Algebra.TYPE_FUNCTION)
                calculateAllUdf(anAlgebra);
        } // for each algebra name
    } // calculateAllUdf

    /**
     * Sets the updating-body flag when AlgebraIsXufUpdating reports the context as updating. A
     * false result leaves the flag unchanged; it is never cleared here. The context must be a
     * PrepareContextImpl for the cast.
     */
    private static void calculateXufUpdating(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        boolean aXufUpdating = AlgebraIsXufUpdating.isXufUpdating(aAlgebraPrepareContext);
        if (aXufUpdating)
        {
            ((PrepareContextImpl)aAlgebraPrepareContext).setXufUpdatingBody(true);
        }
    } // calculateXufUpdating

    /**
     * True when the root operator is an XSOURCE. removeRedundantOperators, rewriteNormalize,
     * rewriteAtomizePullInline and the duplicate-doc-name loop skip such algebras.
     */
    private static boolean isXSourceRoot(Algebra aAlgebra)
    {
        assert aAlgebra != null;
        assert aAlgebra.getRoot() != null;

        return(aAlgebra.getRoot().getOperatorKind() == XOperator.XSOURCE);
    } // isXSourceRoot

    /**
     * An algebra counts as labeled once its root has source info. rewritePush uses this to stop
     * pushing as soon as a step labels the root.
     */
    private static boolean isLabeled(Algebra aAlgebra)
    {
        assert aAlgebra != null;
        assert aAlgebra.getRoot() != null;

        return(aAlgebra.getRoot().getSourceInfo() != null);
    } // isLabeled


    /**
     * Common tail of the rule wrappers. It removes XLets the rule marked for removal, refreshes
     * quantifiers and statistics when the rule asks, logs the algebra, and asserts validity in the
     * given mode. bsRewriteRemoveAllXLetToRemove and bsRewriteRemoveXReturn do not use it.
     */
    private static void postRewriteRule(RewriteRule aRewriteRule, Algebra aAlgebra, String aLogString, int aValidationMode)
        throws XQueryException
    {
        assert aRewriteRule != null;
        assert aAlgebra != null;
        assert aAlgebra.getAlgebraPrepareContext() != null;
        assert aAlgebra.getName() != null;
        assert aLogString != null;

        final String aAlgebraName = aAlgebra.getName();
        final AlgebraPrepareContext aAlgebraPrepareContext =
            aAlgebra.getAlgebraPrepareContext();

        // A removal that itself needs quantifiers forces the recalculation below even when the
        // rule did not request it. If the rule did request it, the request stands whatever the
        // removal reports.
        if (aRewriteRule.isToRemove)
        {
            boolean aRemoved = bsRewriteRemoveAllXLetToRemove(aAlgebra);
            aRewriteRule.isCalculateQuantifiersNeeded =
                aRemoved ? true : aRewriteRule.isCalculateQuantifiersNeeded;
        }

        // Quantifiers are recalculated using the rule's own stop-at-labeled-subtree setting.
        if (aRewriteRule.isCalculateQuantifiersNeeded())
        {
            AlgebraCalculateQuantifiers.calculateQuantifiers(aAlgebra, aRewriteRule.isStopAtLabeledSubtree(), true);
        }
        if (aRewriteRule.isUpdateStatisticsNeeded())
        {
            AlgebraUpdateStatistics.update(aAlgebra);
        }

        // Serialization happens only when the algebra logger is enabled. A view is logged through
        // the algebra stored under its name in the context rather than through the view object
        // itself.
        if ( LogManager.getInstance().comEllefenXqueryMediatorAlgebra.isLoggable() )
        {
            if (aAlgebra.getType() != Algebra.TYPE_VIEW)
            {
                AlgebraSerializer.log(aAlgebra, getLogTitle(aAlgebraName, aLogString));
            }
            else
            {
                AlgebraSerializer.log(aAlgebraPrepareContext.getAlgebra(aAlgebraName), getLogTitle(aAlgebraName, aLogString));
            }
        }

        // Validation runs only with assertions enabled. The three-argument overload below supplies
        // mode 1.
        assert AlgebraValidation.isValid(aAlgebra, aValidationMode);
    } // postRewriteRule

    /**
     * Default validation mode 1, used by almost every rule wrapper.
     */
    private static void postRewriteRule(RewriteRule aRewriteRule, Algebra aAlgebra, String aLogString)
    throws XQueryException
    {
        postRewriteRule(aRewriteRule, aAlgebra, aLogString, 1);
    } // postRewriteRule

    /**
     * Removes external variables from returns, useless sorts and unused lets in that order, then
     * unused declarations when asked. XSOURCE-rooted algebras are skipped. The unused-lets step
     * validates in mode 1.
     */
    private static void removeRedundantOperators(Algebra aAlgebra, boolean removeDeclares) throws XQueryException
    {
        assert aAlgebra != null;

        if (!isXSourceRoot(aAlgebra))
        {
            bsRewriteRemoveExtVarFromReturn(aAlgebra);
            bsRewriteRemoveUselessSorts(aAlgebra);
            bsRewriteRemoveUnusedLets(aAlgebra, 1);
            if (removeDeclares) bsRewriteRemoveUnusedDeclares(aAlgebra);
        }
    } // removeRedundantOperators
    /**
     * Overload used by cs1RewritePullXLet, which keeps declarations.
     */
    private static void removeRedundantOperators(Algebra aAlgebra) throws XQueryException
    {
        removeRedundantOperators(aAlgebra, false);
    }

    /**
     * Applies the same removeDeclares flag to every algebra of the context.
     */
    private static void removeRedundantOperators(AlgebraPrepareContext aAlgebraPrepareContext, boolean removeDeclares)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            removeRedundantOperators(aAlgebraPrepareContext.getAlgebra(aAlgebraName), removeDeclares);
        } // for each algebra name
    } // removeRedundantOperators

    /**
     * Drops every non-main algebra that the main algebra does not reference. aRemoveReferences is
     * forwarded to AlgebraUtil.removeAllAlgebra.
     */
    private static void removeAllUnreferencedAlgebra(AlgebraPrepareContext aAlgebraPrepareContext, boolean aRemoveReferences)
    throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getNrOfAlgebras() > 1;

        // The required set is every algebra referenced from the algebra stored under the fixed
        // name ":main:". The main algebra itself is the +1 in the counts below.
        Set /*<Algebra>*/ aRequiredAlgebras =
            aAlgebraPrepareContext.getAlgebra(":main:").getAllAlgebraReferences();
        assert aAlgebraPrepareContext.getNrOfAlgebras() >= (aRequiredAlgebras.size() + 1);

        // Example: 5 algebras with 3 referenced from main gives 5 > 4, so one algebra is removed
        // and the assertion then expects 4. With exactly 4 algebras the scan is skipped.
        if (aAlgebraPrepareContext.getNrOfAlgebras() > aRequiredAlgebras.size() + 1)
        {
            ArrayList/*<String>*/ aNamesToRemove = new ArrayList();

            for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();)
            {
                String aCurrentAlgebraName = (String)aAlgebraNameIterator.next();
                Algebra aCurrentAlgebra = aAlgebraPrepareContext.getAlgebra(aCurrentAlgebraName);
                // The main algebra is kept even though it is not part of its own reference set.
                if (aCurrentAlgebra.getType() != Algebra.TYPE_MAIN &&
                    !aRequiredAlgebras.contains(aCurrentAlgebra))
                {
                    aNamesToRemove.add(aCurrentAlgebraName);
                }
            } // for each algebra name

            if (!aNamesToRemove.isEmpty())
            {
                // Names are gathered first and removed together after the scan, so the context is
                // not changed while its names are being iterated.
                AlgebraUtil.removeAllAlgebra(aNamesToRemove, aAlgebraPrepareContext, aRemoveReferences);
                assert aAlgebraPrepareContext.getNrOfAlgebras() == (aRequiredAlgebras.size() + 1);
            }
        } // one or more udf/views algebra to be removed
    } // removeAllUnreferencedAlgebra

    /**
     * Normalizes one non-XSOURCE algebra through a fixed chain of replace and remove rules. Two of
     * the steps run only when an earlier rule reports a change.
     */
    private static void rewriteNormalize(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        if (!isXSourceRoot(aAlgebra))
        {
            bsRewriteReplaceRootChildren(aAlgebra);
            rewriteNormalizePredicates(aAlgebra);
            bsRewriteReplaceSatisfiesCondition(aAlgebra);
            bsRewriteReplaceXQuantify(aAlgebra);
            bsRewriteReplaceXRenamePosVarTypeDecl(aAlgebra);
            bsRewriteReplaceXRename(aAlgebra);
            bsRewriteReplaceXRenameByXLet(aAlgebra);
            bsRewriteReplaceXRenameXFunction(aAlgebra);

            // The XLet-XReturn-XLet replacement runs only when removing XLet-XUngroup pairs
            // changed the tree.
            if (bsRewriteRemoveAllXLetXUngroup(aAlgebra))
            {
                bsRewriteReplaceXLetXReturnXLet(aAlgebra);
            }
            bsRewriteReplaceXLetCopy(aAlgebra);

            // Unused lets validate in mode 2 here. Declarations are removed only if some let was
            // removed.
            if (bsRewriteRemoveUnusedLets(aAlgebra, 2))
            {
                bsRewriteRemoveUnusedDeclares(aAlgebra);
            }

            // Atomized and/or/comparison filters are removed after let cleanup, and module-level
            // atomized expressions are removed last.
            cs1RewriteRemoveAtomizedOrAndCmpExprFilter(aAlgebra);
            bsRewriteRemoveAtomizedExprModule(aAlgebra);
        }
    } // rewriteNormalize

    /**
     * Normalizes each algebra in turn. The per-algebra method skips XSOURCE roots.
     */
    private static void rewriteNormalize(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            rewriteNormalize(aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        } // for each algebra name
    } // rewriteNormalize

    /**
     * Normalizing predicates can leave selects that need pulling. The pull runs only when
     * normalization changed something.
     */
    private static void rewriteNormalizePredicates(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;

        if (bsRewriteNormalizePredicates(aAlgebra))
        {
            // partialy denormalized
            bsRewritePullXSelect(aAlgebra);
        }
    } // rewriteNormalizePredicates

    /**
     * For a non-XSOURCE algebra, each step sees the result of the previous one: atomize, cast
     * variables, drop duplicate fn:data, add pk nodes and serialize, pull lets, then inline
     * XRename/XLet and XSelect variables. The atomize result is not used.
     */
    private static void rewriteAtomizePullInline(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;

        if (!isXSourceRoot(aAlgebra))
        {
            rewriteAtomize(aAlgebra);

            bsRewriteCastVariables(aAlgebra);

            cs1RewriteRemoveDuplicateFnData(aAlgebra);
            bsRewriteAddPkNode(aAlgebra);
            bsRewriteAddSerialize(aAlgebra);

            cs1RewritePullXLet(aAlgebra);
            cs1RewriteXRenameXLetVariableInlining(aAlgebra);
            cfRewriteXSelectVariableInlining(aAlgebra);
        }
    } // rewriteAtomizePullInline

    /**
     * Snapshots the names before rewriting. rewrite compares the algebra count before and after
     * this call, so these passes may add algebras that this loop does not visit.
     */
    private static void rewriteAtomizePullInline(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        List/*<String>*/ aAlgebraNames = new ArrayList();
        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            aAlgebraNames.add(aAlgebraNameIterator.next());
        }
        for (Iterator aAlgebraNameIterator = aAlgebraNames.iterator(); aAlgebraNameIterator.hasNext();) 
        {
            final String aAlgebraName = (String)aAlgebraNameIterator.next();
            rewriteAtomizePullInline(aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        }
    } // rewriteAtomizePullInline

    /**
     * Pushes operators into sources for one algebra. Every stage after the first is guarded by
     * isLabeled, so the remaining stages are skipped once a step leaves source info on the root.
     */
    private static void rewritePush(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getName() != null;
        assert aAlgebra.getAlgebraPrepareContext() != null;

        // Source info in mode 1 is added first. If that already labels the root, nothing below
        // runs.
        bsRewriteAddSourceInfoNone(aAlgebra);

        if (!isLabeled(aAlgebra))
        {
            rewritePullXSelectRemoveXRename(aAlgebra);
            bsRewriteReplaceXRenamePosVarTypeDecl(aAlgebra);

            // Added again after the pull so the next isLabeled check sees the reshaped tree.
            bsRewriteAddSourceInfoNone(aAlgebra); // add additional info
        }

        if (!isLabeled(aAlgebra))
        {
            // Re-guarded because the previous step can have labelled the root.
            bsRewritePushOperatorsSingleSource(aAlgebra);
        }

        if (!isLabeled(aAlgebra))
        {
            // The join push strategy is chosen by cfRewritePushXSelectForJoin from the context's
            // nested-loop and in-memory flags.
            cfRewritePushXSelectForJoin(aAlgebra);
        }

        if (!isLabeled(aAlgebra))
        {
            bsRewritePushOperatorsSqlAdapterExtensionFunctions(aAlgebra);
        }

        if (!isLabeled(aAlgebra))
        {
            // Multi-source pushing runs only when the context does not report itself as supported.
            // rewriteStream(String) sets that flag to false when it generates a stream.
            if (!aAlgebra.getAlgebraPrepareContext().isSupported())
            {
                bsRewriteAddSourceInfoExtVars(aAlgebra);
                bsRewritePushOperatorsMultiSource(aAlgebra);
            }

            // External-variable source info is refreshed whatever the branch above did, so the
            // XProject push sees current info.
            bsRewriteAddSourceInfoExtVars(aAlgebra);
            cs2RewritePushOperatorsXProject(aAlgebra);

            // Pk nodes added during atomization are removed once the XProject push is done.
            bsRewriteRemovePkNode(aAlgebra);

            // If AlgebraEnablePushing.enable returns true in mode 1, source info and
            // scope-sensitive pushes are retried. XProject is pushed again only if either of them
            // changed something.
            if (AlgebraEnablePushing.enable(aAlgebra, 1)) 
            {
                // Both are evaluated before the test, so the scope-sensitive push runs even when
                // the source-info step already reported a change.
                boolean a1 = bsRewriteAddSourceInfoExtVars(aAlgebra);
                boolean a2 = lpRewritePushOperatorsScopeSensitive(aAlgebra);
                if (a1 || a2) cs2RewritePushOperatorsXProject(aAlgebra);
            }

            cs2RewriteXProjectVariableInlining(aAlgebra);
        }
    } // rewritePush

    /**
     * Same assertion-only preconditions as rewrite. Labeled algebras are skipped here before
     * rewritePush is called.
     */
    private static void rewritePush(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert aAlgebraPrepareContext.getStaticContext() != null;
        assert aAlgebraPrepareContext.getTypeVisitor() != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

            if (!isLabeled(anAlgebra))
            {
                rewritePush(anAlgebra);
            }
        } // for each algebra name
    } // rewritePush

    /**
     * Final cleanup for one algebra: removes lets, atomized filters and fn:data, pulls XDJoins,
     * adds projections and built-in source info, and merges consecutive selects. Final source
     * projections are added twice, after the single-source pull and again as the last step.
     */
    private static void rewriteFinalize(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;

        bsRewriteRemoveAllXLetXUngroup(aAlgebra);
        lpRewriteRemoveAtomizedExprFilterPushXSelect(aAlgebra);
        bsRewriteRemoveExprFnData(aAlgebra);

        // Source info is refreshed only when pulling single-source XDJoins changed the tree.
        if (bsRewritePullXDJoinSingleSource(aAlgebra))
        {
            bsRewriteAddSourceInfoExtVars(aAlgebra);
        }
        bsRewriteFinalSourceProjections(aAlgebra);

        bsRewriteReplaceXUngroup(aAlgebra);
        // Built-in source info alternates with XProject pushes until lpRewriteAddSourceInfoBuiltin
        // stops.
        lpRewriteAddSourceInfoBuiltin(aAlgebra);

        bsRewriteRemoveXLetFnData(aAlgebra);

        // Built-in source info is recomputed only if the general XDJoin pull changed something.
        if (bsRewritePullXDJoin(aAlgebra))
        {
            lpRewriteAddSourceInfoBuiltin(aAlgebra);
        }

        bsRewriteRemoveXReturnXRename(aAlgebra);
        bsRewriteReplaceConsecutiveXSelect(aAlgebra);
        bsRewriteFinalSourceProjections(aAlgebra);
    } // rewriteFinalize

    /**
     * Finalizes every algebra, including XSOURCE-rooted ones, which this phase does not skip.
     */
    private static void rewriteFinalize(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert aAlgebraPrepareContext.getStaticContext() != null;
        assert aAlgebraPrepareContext.getTypeVisitor() != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            rewriteFinalize(aAlgebraPrepareContext.getAlgebra(aAlgebraName));
        } // for each algebra name
    } // rewriteFinalize

    /**
     * Chooses between finalizing sources on every algebra and only filling the static context,
     * based on the algebra count and on whether a pass-through function declaration exists.
     */
    private static void rewriteFinalizeSourcesRule(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        final int aNrOfAlgebras = aAlgebraPrepareContext.getNrOfAlgebras();
        final boolean aPassThroughFunctionDecl = AlgebraUtil.isPassThroughFunctionDecl(aAlgebraPrepareContext);

        if (aNrOfAlgebras > 1 || aPassThroughFunctionDecl)
        {
            // Pass-through parameters of function declarations are reset before any source is
            // finalized.
            if (aPassThroughFunctionDecl)
            {
                ExprUtil.resetAllParamPassThroughFunctionDecl(aAlgebraPrepareContext);
            }

            for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); 
                 aAlgebraNameIterator.hasNext();) 
            {
                final String aAlgebraName = (String)aAlgebraNameIterator.next();
                final Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

                // For each algebra: sources are finalized, unused declarations removed, and an
                // XReturn root over an XSource stripped.
                bsRewriteFinalizeSource(anAlgebra);
                bsRewriteRemoveUnusedDeclares(anAlgebra);
                bsRewriteRemoveXReturn(anAlgebra);
            }
        }
        else
        {
            // Single algebra with no pass-through declaration: sources are not finalized here, and
            // only the main algebra fills the static context.
            bsRewriteFillStaticContext(AlgebraUtil.getMainAlgebra(aAlgebraPrepareContext));
        }
    } // rewriteFinalizeSourcesRule

    /**
     * Rebuilds the view list of a non-view algebra from scratch and refreshes its statistics. The
     * list must already exist, even if empty.
     */
    private static void getViews(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getType() != Algebra.TYPE_VIEW;
        assert aAlgebra.getAllAlgebraViews() != null;

        aAlgebra.resetAllAlgebraViews();

        AlgebraGetAllViews.getAllViews(aAlgebra);
        AlgebraUpdateStatistics.update(aAlgebra);
    } // getViews

    /**
     * Resets source info on the algebras AlgebraGetAllSourceInfoToRemove reports and adds views.
     * It then updates statistics and logs. Returns true only when that list was non-empty.
     */
    private static boolean rewriteResetSourceInfoAddViews(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getType() != Algebra.TYPE_VIEW;
        assert aAlgebra.getAlgebraPrepareContext() != null;
        assert aAlgebra.getName() != null;

        boolean aResult = false;

        final ArrayList/*<Algebra>*/ aAlgebrasToRemove = AlgebraGetAllSourceInfoToRemove.getAllSourceInfoToRemove(aAlgebra);
        if (!aAlgebrasToRemove.isEmpty())
        {
            AlgebraResetSourceInfo.resetSourceInfoAddViews(aAlgebra, aAlgebrasToRemove);
            AlgebraUpdateStatistics.update(aAlgebra);
            log(aAlgebra.getAlgebraPrepareContext(), aAlgebra.getName(), "Algebra-ResetSourceInfo");
            aResult = true;
        }
        return aResult;
    } // rewriteResetSourceInfoAddViews

    /**
     * Loops select pulling and pushing for a streamed algebra. It repeats while adding
     * intermediate streaming keeps changing the tree.
     */
    private static void rewritePullPushForStream(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() > 0;

        boolean aUselessStreamRemoved = false;

        do
        {
            // Runs only when the algebra has selects, which both stream helpers assert. Pushing is
            // disabled in mode 1 around the stream push and re-enabled in mode 2, with source info
            // refreshed after each switch.
            if (aAlgebra.getNrOfSelects() > 0)
            {
                rewritePullXSelectForStream(aAlgebra);
                AlgebraDisablePushing.disable(aAlgebra, 1);
                bsRewriteAddSourceInfoExtVars(aAlgebra);
                bsRewritePushXSelectForStream(aAlgebra);
                AlgebraEnablePushing.enable(aAlgebra, 2);
                bsRewriteAddSourceInfoExtVars(aAlgebra);
            }

            // Invalid stream combinations are removed only in rounds after one where intermediate
            // streaming changed the tree. The first round skips this step.
            if (aUselessStreamRemoved)
            {
                bsRewriteRemoveInvalidStreamCombinations(aAlgebra);
            }

            // Decides whether to loop again. Example: changes in rounds one and two and none in
            // round three gives three rounds, with invalid combinations removed in rounds two and
            // three.
            aUselessStreamRemoved = bsRewriteAddIntermediateStreaming(aAlgebra);
            if (aUselessStreamRemoved)
            {
                bsRewriteAddSourceInfoExtVars(aAlgebra);
            }

        }
        while (aUselessStreamRemoved);
    } // rewritePullPushForStream

    /**
     * Streams one algebra, or its views that have stream sources. It atomizes, removes duplicate
     * fn:data, runs a fixed per-algebra pull/push chain, computes absolute scope sensitivity for
     * the whole context, then pushes remaining selects for joins.
     */
    private static void rewriteStream(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() > 0;

        // Get all algebras to be streamed
        ArrayList/*<Algebra>*/ aAlgebrasToStream = getAllAlgebraToStream(aAlgebra);
        {

            // Atomize for stream
            for (Iterator aIt = aAlgebrasToStream.iterator(); aIt.hasNext();) 
            {
                // Uses the stream mode of the expression atomizer on each algebra to be streamed.
                rewriteAtomizeForStream((Algebra)aIt.next());
            }

            // Remove duplicate fn:data
            if (aAlgebra.getAllAlgebraViews() != null) AlgebraUpdateStatistics.update(aAlgebra);
            // Statistics are refreshed first when views exist. Duplicate fn:data is then removed
            // on the parent algebra, and if that changed something and views exist, the view list
            // is rebuilt.
            if (cs1RewriteRemoveDuplicateFnData(aAlgebra) && aAlgebra.getAllAlgebraViews() != null)
            {
                // some views are impacted
                getViews(aAlgebra);
            }

            // Fetched again because getViews may have replaced the views. This fresh list is also
            // used by the join pushes at the end.
            aAlgebrasToStream = getAllAlgebraToStream(aAlgebra);
            for (Iterator aIt = aAlgebrasToStream.iterator(); aIt.hasNext();) 
            {
                Algebra anAlgebraToStream = (Algebra)aIt.next();

                // Per streamed algebra: replace XUngroup, strip XReturn-XRename, pull XDJoin and
                // push single-source operators, relabel, remove XLet-XUngroup and atomized filters
                // with select pushes, refresh source info, then loop the stream pull/push.
                bsRewriteReplaceXUngroup(anAlgebraToStream);
                bsRewriteRemoveXReturnXRename(anAlgebraToStream);

                bsRewritePullXDJoin(anAlgebraToStream);
                bsRewritePushOperatorsSingleSource(anAlgebraToStream);

                bsRewriteAddSourceInfoNone(anAlgebraToStream);

                bsRewriteRemoveAllXLetXUngroup(anAlgebraToStream);

                lpRewriteRemoveAtomizedExprFilterPushXSelect(anAlgebraToStream);

                bsRewriteAddSourceInfoExtVars(anAlgebraToStream);
                rewritePullPushForStream(anAlgebraToStream);
            }
        }

        // The parent's statistics are refreshed only when it has views, since the views were
        // rewritten separately above.
        if (aAlgebra.getAllAlgebraViews() != null) AlgebraUpdateStatistics.update(aAlgebra);
        // Computed over the whole context, not only this algebra, before the join pushes that
        // follow.
        calculateAbsoluteScopeSensitivity(aAlgebra.getAlgebraPrepareContext());

        // push the remaining operators for joins
        {
            // Remaining selects are pushed using the strategy cfRewritePushXSelectForJoin picks
            // from the context flags.
            for (Iterator aIt = aAlgebrasToStream.iterator(); aIt.hasNext();) 
            {
                Algebra anAlgebraToStream = (Algebra)aIt.next();
                cfRewritePushXSelectForJoin(anAlgebraToStream);
            }
        }
        if (aAlgebra.getAllAlgebraViews() != null) AlgebraUpdateStatistics.update(aAlgebra);
    } // rewriteStream

    /**
     * Streams the named algebra, then recurses into every algebra AlgebraUtil reports as called
     * once from it. Afterwards it refreshes source ids and view information and pushes document
     * sources that ended up without stream sources.
     */
    private static void rewriteStream(AlgebraPrepareContext      aAlgebraPrepareContext,
                               String                     aAlgebraName)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        assert aAlgebraName != null;

        Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

        // When the initial streaming rule changes the tree, the context is marked unsupported
        // before the stream rewrites run.
        final boolean aGeneratedStream = bsRewriteAddInitialStreaming(anAlgebra);
        if (aGeneratedStream)
        {
            ((PrepareContextImpl)aAlgebraPrepareContext).setSupported(false);
            rewriteStream(anAlgebra);
        }

        // The recursion happens only when the context holds several algebras. With a single
        // algebra, nothing after the stream rewrite runs.
        if (aAlgebraPrepareContext.getNrOfAlgebras() > 1)
        {
            // Recursive call
            List/*<String>*/ aAlgebraNames = AlgebraUtil.getAllAlgebraCalledOnce(aAlgebraPrepareContext, aAlgebraName);
            for (Iterator aIt = aAlgebraNames.iterator(); aIt.hasNext(); )
            {
                rewriteStream(aAlgebraPrepareContext, (String) aIt.next());
            }

            // recalculate source ids since the graph may have changed as a result of the pull/push
            SourceId.calculateAlgebraSourceIds(aAlgebraPrepareContext);

            // recompute view information because the algebras may have changed as the result of push/pull
            boolean aResetSourceInfo = rewriteResetSourceInfoAddViews(anAlgebra);
            // Only when source info was reset: algebras without stream sources get a single-source
            // push for documents. This is applied per view if the algebra has views, otherwise to
            // the algebra itself.
            if (aResetSourceInfo)
            {
                // view or no view
                ArrayList /*<Algebra>*/  aViews = anAlgebra.getAllAlgebraViews();
                if (aViews != null)
                {
                    for (Iterator aIt = aViews.iterator(); aIt.hasNext();)
                    {
                        Algebra anAlgebraView = (Algebra) aIt.next();
                        if (anAlgebraView.getNrOfStreamSources() == 0)
                            rewritePushForDoc(anAlgebraView);
                    }
                    AlgebraUpdateStatistics.update(anAlgebra);
                }
                else
                {
                    if (anAlgebra.getNrOfStreamSources() == 0)
                        rewritePushForDoc(anAlgebra);
                }
            }
        } // recursive call
    } // rewriteStream

    /**
     * Entry of the streaming phase. It stores call counts, externals used once and statistics on
     * the context, then, for streaming candidates, computes capabilities in mode 2, collects
     * variables, streams from the main algebra, and removes XProject from algebras with views.
     */
    private static void rewriteStream(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;
        assert aAlgebraPrepareContext.getXMLStream();

        if (aAlgebraPrepareContext.getNrOfAlgebras() > 1)
            AlgebraCalculateNrOfCalls.calculateNrOfCalls(aAlgebraPrepareContext);

        // Externals used once and statistics are kept on the context for the streaming passes.
        // Statistics are set back to null when the method returns normally.
        final Set/*<Variable>*/ aAllExternalVariablesUsedOnce =
            AlgebraUtil.getAllExternalVariablesUsedOnce(aAlgebraPrepareContext);
        ((PrepareContextImpl)aAlgebraPrepareContext).setAllExternalVariablesUsedOnce(aAllExternalVariablesUsedOnce);

        final Statistics aStatistics = AlgebraGetStatistics.get(aAlgebraPrepareContext);
        ((PrepareContextImpl)aAlgebraPrepareContext).setStatistics(aStatistics);

        // Skipped when AlgebraUtil does not see the context as a streaming candidate. The
        // statistics are still computed and cleared in that case.
        if (AlgebraUtil.isCandidateForStreaming(aAlgebraPrepareContext))
        {
            // Compute the source capabilities of all algebra.
            calculateSourceCapabilities(aAlgebraPrepareContext, 2);

            AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(aAlgebraPrepareContext, false);

            // The recursive stream rewrite starts at the main algebra and reaches other algebras
            // through their single calls.
            rewriteStream(aAlgebraPrepareContext,
                          ":main:");

            // XProject removal is applied to every algebra that has a view list.
            cs1RewriteRemoveXProject(aAlgebraPrepareContext);
        }
        
        ((PrepareContextImpl)aAlgebraPrepareContext).setStatistics(null);
    } // rewriteStream

    /**
     * The three results are stored before they are combined, so all three rules run. Folding the
     * calls into one || expression would skip the later rules once one reported a change.
     */
    private static boolean rewriteAtomize(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        final boolean aAtomizePathExpr = bsRewriteAtomizePathExpr(aAlgebra);
        final boolean aAtomizeExpr = bsRewriteAtomizeExprNonStream(aAlgebra);
        final boolean aAtomizeVariables = bsRewriteAtomizeVariables(aAlgebra);

        return aAtomizePathExpr || aAtomizeExpr || aAtomizeVariables;
    } // rewriteAtomize

    /**
     * Same pattern as rewriteAtomize, but with the stream mode of the expression atomizer. The
     * algebra must have stream sources.
     */
    private static boolean rewriteAtomizeForStream(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() > 0;

        final boolean aAtomizePathExpr = bsRewriteAtomizePathExpr(aAlgebra);
        final boolean aAtomizeExpr = bsRewriteAtomizeExprStream(aAlgebra);
        final boolean aAtomizeVariables = bsRewriteAtomizeVariables(aAlgebra);

        return aAtomizePathExpr || aAtomizeExpr || aAtomizeVariables;
    } // rewriteAtomizeForStream

    /**
     * Replaces XUngroup (and then XLet-XReturn-XLet if that changed something) and XDJoin, turns
     * XLets into XRenames, strips XReturn-XRename, and finally pulls selects.
     */
    private static void rewritePullXSelectRemoveXRename(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = bsRewriteReplaceXUngroup(aAlgebra);
        if (aRuleApplied)
        {
            bsRewriteReplaceXLetXReturnXLet(aAlgebra);
        }
        bsRewriteReplaceXDJoin(aAlgebra);
        bsRewriteReplaceXLetByXRename(aAlgebra);
        bsRewriteRemoveXReturnXRename(aAlgebra);
        bsRewritePullXSelect(aAlgebra);
    } // rewritePullXSelectRemoveXRename

    /**
     * Strips XReturn-XRename before pulling selects in stream mode. Only the pull result is
     * returned.
     */
    private static boolean rewritePullXSelectForStream(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() > 0;
        assert aAlgebra.getNrOfSelects() > 0;

        bsRewriteRemoveXReturnXRename(aAlgebra);
        return bsRewritePullSelectsForStream(aAlgebra);
    } // rewritePullXSelectForStream

    /**
     * Single-source push for an algebra with neither stream nor SQL sources. Source info is
     * refreshed before the push and again only if the push changed something.
     */
    private static void rewritePushForDoc(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() == 0;
        assert aAlgebra.getNrOfSqlSources() == 0;

        bsRewriteAddSourceInfoExtVars(aAlgebra);
        boolean aChange = bsRewritePushOperatorsSingleSource(aAlgebra);
        if (aChange)
        {
            bsRewriteAddSourceInfoExtVars(aAlgebra);
        }
    } // rewritePushForDoc
    
    /**
     * Returns false without rewriting when the context has function inlining off. The context must
     * be a PrepareContextImpl for the cast.
     */
    private static boolean rewriteXDeclareVariableInlining(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        boolean aRuleApplied = false;
        if (((PrepareContextImpl)aAlgebraPrepareContext).getInlineFunctions())
            aRuleApplied = bsRewriteXDeclareVariableInlining(aAlgebraPrepareContext);
        return aRuleApplied;
    } // rewriteXDeclareVariableInlining
       
    /**
     * Looks up the built-in function by local name in the XPath functions namespace and types its
     * declaration with the given visitor. Only data and boolean pass the assertion.
     */
    private static void typeElleFenBuiltinFunction(String               aFuncName,
                                          TypeVisitor          aTypeVisitor)
     throws XQueryException
    {
        final String aFnNamespace  = "http://www.w3.org/2005/xpath-functions";
        assert aFuncName != null;
        assert aFuncName.compareTo("data") == 0 || aFuncName.compareTo("boolean") == 0;
        assert aTypeVisitor != null;

        
        FunctionDecl[] aFuncDecls = StaticContext.getBuiltInFunction(new QName(null, aFuncName, aFnNamespace)); 
        assert aFuncDecls != null;
        
        // Only the first declaration in the returned array is typed. Any further entries are left
        // as they are.
        FunctionDecl aFuncDecl = aFuncDecls[0];
        assert aFuncDecl != null;
        aTypeVisitor.typeExpression(aFuncDecl);
    }
    
    /**
     * Types fn:data and fn:boolean with the context's type visitor.
     */
    private static void typeElleFenBuiltinFunctions(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        final TypeVisitor aTypeVisitor = aAlgebraPrepareContext.getTypeVisitor();
        
        typeElleFenBuiltinFunction("data", aTypeVisitor);
        typeElleFenBuiltinFunction("boolean", aTypeVisitor);
    } // typeElleFenBuiltinFunctions

    /**
     * Looks up the named algebra, serializes it under a composed title when the algebra logger is
     * enabled, and asserts context-level validity. The lookup happens even when logging is off.
     */
    private static void log(AlgebraPrepareContext aAlgebraPrepareContext, String aAlgebraName, String aString)
        throws XQueryException
    {
        Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);

        if( LogManager.getInstance().comEllefenXqueryMediatorAlgebra.isLoggable() )
        {
            AlgebraSerializer.log(anAlgebra, getLogTitle(aAlgebraName, aString));
        }

        assert AlgebraValidation.isValid(aAlgebraName, aAlgebraPrepareContext);
    } // log

    /**
     * Joins name and label with a colon. For example, ":main:" and "Algebra-ResetSourceInfo" give
     * ":main::Algebra-ResetSourceInfo".
     */
    static String getLogTitle(String aAlgebraName, String aString)
    {
        assert aAlgebraName != null;
        assert aString != null;

        return aAlgebraName + ":" + aString;
    } // getLogTitle

    /**
     * With a view list, returns only the views that have stream sources, which may be none.
     * Without a view list, returns the algebra itself.
     */
    private static ArrayList/*<Algebra>*/ getAllAlgebraToStream(Algebra aAlgebra)
    {
        assert aAlgebra != null;
        assert aAlgebra.getNrOfStreamSources() > 0;
        
        ArrayList /*<Algebra>*/ aSubAlgebras = new ArrayList();

        ArrayList /*<Algebra>*/  aViews = aAlgebra.getAllAlgebraViews();
        if (aViews != null)
        {
            for (Iterator aIt = aViews.iterator(); aIt.hasNext();)
            {
                Algebra anAlgebra = (Algebra) aIt.next();
                if (anAlgebra.getNrOfStreamSources() > 0)
                    aSubAlgebras.add(anAlgebra);
            }
        }
        else
            aSubAlgebras.add(aAlgebra);

        return  aSubAlgebras;
    } // getAllAlgebraToStream

    /**
     * Repeats replacing XReturn-XLet and XReturn-XRename leaves, then removing atomized filters,
     * until a round removes nothing. Example: removal succeeds in rounds one and two and fails in
     * round three, giving three rounds and true.
     */
    private static boolean lpRewriteRemoveAtomizedExprFilter(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;

        int aStep = 0;
        boolean aResult = false;
        boolean aRuleApplied;
        do
        {
            bsRewriteReplaceXReturnXLetLeaf(aAlgebra);
            bsRewriteReplaceXReturnXRenameLeaf(aAlgebra);
            aRuleApplied = cs1RewriteRemoveAtomizedExprFilter(aAlgebra);

            // Sticky or: once a round reports a change, the result stays true.
            aResult = aResult ? aResult : aRuleApplied;
            ++aStep;
        } while (aRuleApplied);
        return aResult;
    } // lpRewriteRemoveAtomizedExprFilter

    /**
     * Alternates the filter-removal loop with a select push until the removal loop reports no
     * change. The push runs only after a round that removed something. Returns true if any round
     * did.
     */
    private static boolean lpRewriteRemoveAtomizedExprFilterPushXSelect(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;

        int aStep = 0;
        boolean aResult = false;
        boolean aRuleApplied;
        do
        {
            aRuleApplied = lpRewriteRemoveAtomizedExprFilter(aAlgebra);
            if (aRuleApplied)
            {
                bsRewritePushXSelect(aAlgebra);
            }

            aResult = aResult ? aResult : aRuleApplied;
            ++aStep;
        }
        while (aRuleApplied == true);
        return aResult;
    } // lpRewriteRemoveAtomizedExprFilterPushXSelect

    /**
     * Alternates built-in source info with XProject pushes. Returns true exactly when the first
     * round changed something in either pass.
     */
    private static boolean lpRewriteAddSourceInfoBuiltin(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;

        int aStep = 0;
        boolean aRuleApplied = false;
        boolean aBuiltin;
        while (true)
        {
            aBuiltin = bsRewriteAddSourceInfoBuiltin(aAlgebra);
            // After the first round, the push is skipped only when the built-in pass changed
            // nothing and the previous push did change something, which ends the loop with true.
            if (aStep < 1 || aBuiltin || !aRuleApplied)
            {
                aRuleApplied = bsRewritePushOperatorsXProject(aAlgebra);
                // In round 0 the loop continues if either pass changed something. In later rounds
                // it continues only if the push ran and changed something. Example: round 0
                // built-in true, push false, continue; round 1 built-in false, push false, return
                // true.
                if ((aStep < 1 || !aBuiltin || aRuleApplied) && (aBuiltin || aRuleApplied))
                {
                    ++aStep;
                    continue;
                }
            }
            return aStep > 0;
        }
    }

    /**
     * Repeats the scope-sensitive push until a round changes nothing and reports whether any round
     * did.
     */
    private static boolean lpRewritePushOperatorsScopeSensitive(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = false;
        boolean aResult = false;
        int aCounter = 0;
        do
        {
            aRuleApplied = bsRewritePushOperatorsScopeSensitive(aAlgebra);
            if (aRuleApplied)
            {
                aResult = true;
            }
            aCounter++;
        } while (aRuleApplied);
        return aResult;
    } // lpRewritePushOperatorsScopeSensitive

    /**
     * The nested-loop flag takes precedence. Otherwise the in-memory flag selects the in-memory
     * push, and the default is the nested-loop push for SQL.
     */
    private static boolean cfRewritePushXSelectForJoin(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getAlgebraPrepareContext() != null;
        
        boolean aRuleApplied = false;
        AlgebraPrepareContext aAlgebraPrepareContext = aAlgebra.getAlgebraPrepareContext();
        if (aAlgebraPrepareContext.getNestedLoop()) 
        {
            aRuleApplied = bsRewritePushOperatorsNestedLoop(aAlgebra); 
        } 
        else 
        {
            if (aAlgebraPrepareContext.getInMemory())
            {
                aRuleApplied = bsRewritePushOperatorsInMemory(aAlgebra);
            }
            else
            {
                aRuleApplied = bsRewritePushOperatorsNestedLoopSql(aAlgebra);
            }
        }
        return aRuleApplied;
    } // cfRewritePushXSelectForJoin

    /**
     * With nested loop: inline when loop-invariant inlining for joins is set, do nothing when
     * no-inlining is set, and otherwise inline for SQL. Without nested loop: do nothing for
     * in-memory or no-inlining, otherwise inline for SQL.
     */
    private static boolean cfRewriteXSelectVariableInlining(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getAlgebraPrepareContext() != null;
        
        boolean aRuleApplied = false;
        AlgebraPrepareContext aAlgebraPrepareContext = aAlgebra.getAlgebraPrepareContext();
        if (aAlgebraPrepareContext.getNestedLoop()) 
        {
            if (aAlgebraPrepareContext.getLoopInvariantInlineForJoin())
            {       
                aRuleApplied = cs1RewriteXSelectVariableInlining(aAlgebra);
            }
            else if (aAlgebraPrepareContext.getLoopInvariantNoInlineForJoin())
            {
                // nothing to do
            }
            else
            {
                aRuleApplied = cs1RewriteXSelectVariableInliningSql(aAlgebra);
            }
        } 
        else 
        {
            if (aAlgebraPrepareContext.getInMemory())
            {
                // nothing to do
            }
            else if (aAlgebraPrepareContext.getLoopInvariantNoInlineForJoin())
            {
                // nothing to do
            }
            else
            {
                aRuleApplied = cs1RewriteXSelectVariableInliningSql(aAlgebra);
            }
        }    
            
        return aRuleApplied;
    } // cfRewriteXSelectVariableInlining

    /**
     * Pulls XLets, and if that changed something, removes XLet-XUngroup used once, removes
     * redundant operators but keeps declarations, and replaces XLet-XReturn-XLet-XUngroup
     * patterns.
     */
    private static boolean cs1RewritePullXLet(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = true;

        aRuleApplied = bsRewritePullXLet(aAlgebra);
        if (aRuleApplied)
        {
            bsRewriteRemoveXLetXUngroupUsedOnce(aAlgebra);
            removeRedundantOperators(aAlgebra);
            bsRewriteReplaceXLetXReturnXLetXUngroup(aAlgebra);
        }

        return aRuleApplied;
    } // cs1RewritePullXLet

    /**
     * After atomized filters are removed, the lets that held the atomized expressions are dropped
     * and variable selects replaced. Only the removal result is returned.
     */
    private static boolean cs1RewriteRemoveAtomizedExprFilter(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = true;

        aRuleApplied = bsRewriteRemoveAtomizedExprFilter(aAlgebra);
        if (aRuleApplied)
        {
            bsRewriteRemoveUnusedLets(aAlgebra, 1); // to remove atomized expression
            bsRewriteReplaceVariableXSelect(aAlgebra);
        }

        return aRuleApplied;
    } // cs1RewriteRemoveAtomizedExprFilter

    /**
     * Same follow-up as the plain filter removal, but merges the remaining select conditions with
     * the and-expression replacement.
     */
    private static boolean cs1RewriteRemoveAtomizedOrAndCmpExprFilter(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = true;

        aRuleApplied = bsRewriteRemoveAtomizedOrAndCmpExprFilter(aAlgebra);
        if (aRuleApplied)
        {
            bsRewriteRemoveUnusedLets(aAlgebra, 1); // to remove atomized expression
            bsRewriteReplaceXSelectAndExpr(aAlgebra);
        }

        return aRuleApplied;
    } // cs1RewriteRemoveAtomizedOrAndCmpExprFilter

    /**
     * Also removes XLet-XUngroup pairs when duplicates were removed. The result tells
     * rewriteStream(Algebra) whether views must be rebuilt.
     */
    private static boolean cs1RewriteRemoveDuplicateFnData(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = bsRewriteRemoveDuplicateFnData(aAlgebra);

        if (aRuleApplied)
            bsRewriteRemoveAllXLetXUngroup(aAlgebra);

        return aRuleApplied;
    } // cs1RewriteRemoveDuplicateFnData
    
    /**
     * When duplicate document names were removed, XLet-XUngroup pairs are removed and XDJoins
     * pulled.
     */
    private static boolean cs1RewriteRemoveDuplicateDocNames(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        boolean aRuleApplied = bsRewriteRemoveDuplicateDocNames(aAlgebra);

        if (aRuleApplied)
        {
            bsRewriteRemoveAllXLetXUngroup(aAlgebra);
            bsRewritePullXDJoin(aAlgebra);
        }
        return aRuleApplied;
    } // cs1RewriteRemoveDuplicateDocNames

    /**
     * Runs the duplicate-doc-name removal on every non-XSOURCE algebra. rewrite calls it only in
     * streaming mode.
     */
    private static void  cs1RewriteRemoveDuplicateDocNames(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);
            if (!isXSourceRoot(anAlgebra))
            {
                cs1RewriteRemoveDuplicateDocNames(anAlgebra);
            }
        }
    } // cs1RewriteRemoveDuplicateDocNames

    /**
     * Requires a non-view algebra with a non-empty view list. Unused lets are dropped only when
     * XProject removal changed something.
     */
    private static boolean cs1RewriteRemoveXProject(Algebra aAlgebra)  throws XQueryException
    {
        assert aAlgebra != null;
        assert aAlgebra.getType() != Algebra.TYPE_VIEW;
        assert aAlgebra.getAllAlgebraViews() != null;
        assert !(aAlgebra.getAllAlgebraViews().isEmpty());

        boolean aRuleApplied = bsRewriteRemoveXProject(aAlgebra);

        if (aRuleApplied)
            bsRewriteRemoveUnusedLets(aAlgebra, 1);

        return aRuleApplied;
    } // cs1RewriteRemoveXProject

    /**
     * Only algebras that have a view list are visited. The per-algebra overload further asserts
     * that the list is not empty.
     */
    private static void cs1RewriteRemoveXProject(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        assert aAlgebraPrepareContext != null;

        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras(); aAlgebraNameIterator.hasNext();) 
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);
            if (anAlgebra.getAllAlgebraViews() != null)
            {
                cs1RewriteRemoveXProject(anAlgebra);
            }
        }
    } // cs1RewriteRemoveXProject

    /**
     * Returns whether inlining changed the tree. Unused lets are removed only when the rule also
     * reports a clone.
     */
    private static boolean cs1RewriteXProjectVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        RewriteRule aRewriteRule = bsRewriteXProjectVariableInlining(aAlgebra);
        if (aRewriteRule.isChanged())
        {
            if (aRewriteRule.isCloned())
            {
                bsRewriteRemoveUnusedLets(aAlgebra, 1);
            }
            return true;
        }
        else
            return false;
    } // cs1RewriteXProjectVariableInlining

    /**
     * A clone implies a change, which the assertion checks. Unused lets are dropped after a clone,
     * and XLet-XUngroup pairs are removed after any inlining.
     */
    private static boolean cs1RewriteXRenameXLetVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        RewriteRule aRewriteRule = bsRewriteXRenameXLetVariableInlining(aAlgebra);
        boolean aInlined = aRewriteRule.isChanged();
        if (aRewriteRule.isCloned())
        {
            assert aInlined;
            bsRewriteRemoveUnusedLets(aAlgebra, 1);
        }

        if (aInlined)
            bsRewriteRemoveAllXLetXUngroup(aAlgebra);
        return aInlined;
    } // cs1RewriteXRenameXLetVariableInlining

    /**
     * Same clone handling as the other inlining helpers, with the join-oriented inlining mode.
     */
    private static boolean cs1RewriteXSelectVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        RewriteRule aRewriteRule = bsRewriteXSelectVariableInlining(aAlgebra);
        boolean aInlined = aRewriteRule.isChanged();
        if (aRewriteRule.isCloned())
        {
            assert aInlined;
            bsRewriteRemoveUnusedLets(aAlgebra, 1);
        }
        return aInlined;
    } // cs1RewriteXSelectVariableInlining

    /**
     * SQL inlining variant, chosen by cfRewriteXSelectVariableInlining. Unused lets are dropped
     * after a clone.
     */
    private static boolean cs1RewriteXSelectVariableInliningSql(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        RewriteRule aRewriteRule = bsRewriteXSelectVariableInliningSql(aAlgebra);
        boolean aInlined = aRewriteRule.isChanged();
        if (aRewriteRule.isCloned())
        {
            assert aInlined;
            bsRewriteRemoveUnusedLets(aAlgebra, 1);
        }
        return aInlined;
    } // cs1RewriteXSelectVariableInliningSql

    /**
     * Source info for external variables is refreshed only when the XProject push changed the
     * tree.
     */
    private static boolean cs2RewritePushOperatorsXProject(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
 
        boolean aResult = false;
        aResult = bsRewritePushOperatorsXProject(aAlgebra);
        if (aResult)
        {
            bsRewriteAddSourceInfoExtVars(aAlgebra);
        }
        
        return aResult;
    } // cs2RewritePushOperatorsXProject

    /**
     * Source info is refreshed only when XProject inlining changed the tree.
     */
    private static boolean cs2RewriteXProjectVariableInlining(Algebra aAlgebra)
    throws XQueryException
    {
        assert aAlgebra != null;
 
        boolean aResult = false;
        aResult = cs1RewriteXProjectVariableInlining(aAlgebra);
        if (aResult)
        {
            bsRewriteAddSourceInfoExtVars(aAlgebra);
        }
        
        return aResult;
    } // cs2RewriteXProjectVariableInlining


    // below is the set of rewrite rules
    private static boolean bsRewriteAddInitialStreaming(Algebra aAlgebra)
        throws XQueryException
    {
        // Pattern of every wrapper below: a fresh rule object per call, run with a mode number,
        // finished by postRewriteRule, with its change flag returned. Mode 1 of
        // RewriteAddStreaming; its result decides whether rewriteStream(Algebra) runs.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddStreaming();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddInitialStreaming");
        return aRewrite.isChanged();
    } // bsRewriteAddInitialStreaming

    private static boolean bsRewriteAddIntermediateStreaming(Algebra aAlgebra)
        throws XQueryException
    {
        // Mode 2 of the same rule. rewritePullPushForStream loops while this reports a change.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddStreaming();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddIntermediateStreaming");
        return aRewrite.isChanged();
    } // bsRewriteAddIntermediateStreaming

    private static boolean bsRewriteAddPkNode(Algebra aAlgebra)
        throws XQueryException
    {
        // Added during atomization in rewriteAtomizePullInline. rewritePush removes pk nodes again
        // after the XProject push.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddPkNode();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddPkNode");
        return aRewrite.isChanged();
    } // bsRewriteAddPkNode

    private static boolean bsRewriteAddProjections(Algebra aAlgebra, int aValidationMode)
        throws XQueryException
    {
        // Besides bsRewriteRemoveUnusedLets, the only wrapper whose validation mode comes from the
        // caller: 3 from rewrite, 1 from rewriteNotOptimized.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddProjections();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddProjections", aValidationMode);
        return aRewrite.isChanged();
    } // bsRewriteAddProjections

    private static boolean bsRewriteAddSerialize(Algebra aAlgebra)
        throws XQueryException
    {
        // Only called from rewriteAtomizePullInline, right after pk nodes are added.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddSerialize();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddSerialize");
        return aRewrite.isChanged();
    } // bsRewriteAddSerialize

    private static boolean bsRewriteAddSourceInfoNone(Algebra aAlgebra)
        throws XQueryException
    {
        // Three wrappers share RewriteAddSourceInfo with modes 1, 2 and 3. Mode 1 opens
        // rewritePush, so it decides whether isLabeled stops the push stages.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddSourceInfo();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddSourceInfo-None");
        return aRewrite.isChanged();
    } // bsRewriteAddSourceInfoNone

    private static boolean bsRewriteAddSourceInfoExtVars(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2, the most frequently repeated refresh, run after pushes and pulls that reshape
        // the tree.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAddSourceInfo();
        aRewrite.rewrite(aAlgebra,  2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddSourceInfo-ExtVar");
        return aRewrite.isChanged();
    } // bsRewriteAddSourceInfoExtVars

    private static boolean bsRewriteAddSourceInfoBuiltin(Algebra aAlgebra) throws XQueryException
    {
        // Mode 3, used only inside lpRewriteAddSourceInfoBuiltin, where its change flag steers the
        // loop.
        RewriteRule aRewrite = new RewriteAddSourceInfo();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAddSourceInfo-Builtin");
        return aRewrite.isChanged();
    } // bsRewriteAddSourceInfoBuiltin

    private static boolean bsRewriteAtomizeExprNonStream(Algebra aAlgebra) throws XQueryException
    {
        // Mode 1 of RewriteAtomizeExpr, used by rewriteAtomize. The stream variant below uses mode
        // 2.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAtomizeExpr();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAtomizeExprNonStream");
        return aRewrite.isChanged();
    } // bsRewriteAtomizeExprNonStream

    private static boolean bsRewriteAtomizeExprStream(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2, used only by rewriteAtomizeForStream on algebras with stream sources.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAtomizeExpr();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAtomizeExprStream");
        return aRewrite.isChanged();
    } // bsRewriteAtomizeExprStream

    private static boolean bsRewriteAtomizePathExpr(Algebra aAlgebra) throws XQueryException
    {
        // Shared by both atomize helpers, and run first in each.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAtomizePathExpr();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAtomizePathExpr");
        return aRewrite.isChanged();
    } // bsRewriteAtomizePathExpr

    private static boolean bsRewriteAtomizeVariables(Algebra aAlgebra)
        throws XQueryException
    {
        // Shared by both atomize helpers, and run last in each.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteAtomizeVariables();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteAtomizeVariables");
        return aRewrite.isChanged();
    } // bsRewriteAtomizeVariables

    private static boolean bsRewriteCastVariables(Algebra aAlgebra) throws XQueryException
    {
        // Runs right after atomization in rewriteAtomizePullInline.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteCastVariables();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteCastVariables");
        return aRewrite.isChanged();
    } // bsRewriteCastVariables

    private static boolean bsRewriteFinalizeSource(Algebra aAlgebra) throws XQueryException
    {
        // Called per algebra from rewriteFinalizeSourcesRule and rewriteNotOptimized.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteFinalizeSources();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteFinalizeSources");
        return aRewrite.isChanged();
    } // bsRewriteFinalizeSource

    private static boolean bsRewriteFinalSourceProjections(Algebra aAlgebra) throws XQueryException
    {
        // Called twice per algebra in rewriteFinalize and once in rewriteNotOptimized.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteFinalSourceProjections();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteFinalSourceProjections");
        return aRewrite.isChanged();
    } // bsRewriteFinalSourceProjections

    private static boolean bsRewriteFillStaticContext(Algebra aAlgebra)
        throws XQueryException
    {
        // Logs under the same title as bsRewriteFinalizeSource, so the two show up with one label
        // in the algebra log.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteFillStaticContext();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteFinalizeSources");
        return aRewrite.isChanged();
    } // bsRewriteFillStaticContext

    private static boolean bsRewriteNormalizePredicates(Algebra aAlgebra)
        throws XQueryException
    {
        // Its change flag decides whether rewriteNormalizePredicates pulls selects.
        RewriteRule aRewrite = new RewriteNormalizePredicates();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteNormalizePredicates");
        return aRewrite.isChanged();
    } // bsRewriteNormalizePredicates

    private static boolean bsRewritePullXLet(Algebra aAlgebra) throws XQueryException
    {
        // RewritePullOperators modes used here: 1 XLet, 2 selects, 3 XDJoin, 4 single-source
        // XDJoin, 5 selects for stream.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePullOperators();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePullXLet");
        return aRewrite.isChanged();
    } // bsRewritePullXLet

    private static boolean bsRewritePullXSelect(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2. Also run after predicate normalization and at the end of
        // rewritePullXSelectRemoveXRename.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePullOperators();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePullSelects");
        return aRewrite.isChanged();
    } // bsRewritePullXSelect

    private static boolean bsRewritePullXDJoin(Algebra aAlgebra) throws XQueryException
    {
        // Mode 3. Its result gates the built-in source-info refresh in rewriteFinalize.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePullOperators();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePullXDJoin");
        return aRewrite.isChanged();
    } // bsRewritePullXDJoin

    private static boolean bsRewritePullXDJoinSingleSource(Algebra aAlgebra) throws XQueryException
    {
        // Mode 4. Its result gates the external-variable source-info refresh in rewriteFinalize.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePullOperators();
        aRewrite.rewrite(aAlgebra, 4);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePullXDJoinSingleSource");
        return aRewrite.isChanged();
    } // bsRewritePullXDJoinSingleSource

    private static boolean bsRewritePullSelectsForStream(Algebra aAlgebra) throws XQueryException
    {
        // Mode 5. Only reached through rewritePullXSelectForStream.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePullOperators();
        aRewrite.rewrite(aAlgebra, 5);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePullSelectsForStream");
        return aRewrite.isChanged();
    } // bsRewritePullSelectsForStream

    private static boolean bsRewritePushOperatorsSingleSource(Algebra aAlgebra) throws XQueryException
    {
        // RewritePushOperators modes used here: 1 single source, 2 nested loop, 3 multi source, 4
        // in memory, 5 XProject, 6 nested loop for SQL, 7 scope sensitive, 8 SQL adapter extension
        // functions, 9 select, 10 select for stream.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsSingleSource");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsSingleSource

    private static boolean bsRewritePushOperatorsMultiSource(Algebra aAlgebra) throws XQueryException
    {
        // Mode 3. rewritePush runs it only when the context is not marked supported.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsMultiSource");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsMultiSource
    
    private static boolean bsRewritePushOperatorsScopeSensitive(Algebra aAlgebra)
        throws XQueryException
    {
        // Mode 7. Repeated by lpRewritePushOperatorsScopeSensitive until it reports no change.
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 7);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushScopeSensitive");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsScopeSensitive

    private static boolean bsRewritePushOperatorsXProject(Algebra aAlgebra) throws XQueryException
    {
        // Mode 5. Used by cs2RewritePushOperatorsXProject and inside the built-in source-info
        // loop.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 5);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsXProject");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsXProject

    private static boolean bsRewritePushOperatorsSqlAdapterExtensionFunctions(Algebra aAlgebra) throws XQueryException
    {
        // Mode 8. One of the isLabeled-guarded stages of rewritePush.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 8);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsSqlAdapterExtensionFunctions");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsSqlAdapterExtensionFunctions

    private static boolean bsRewritePushOperatorsNestedLoop(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2. Chosen when the context's nested-loop flag is set.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsNestedLoop");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsNestedLoop

    private static boolean bsRewritePushOperatorsNestedLoopSql(Algebra aAlgebra) throws XQueryException
    {
        // Mode 6. The default join push when neither nested loop nor in memory is set.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 6);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsNestedLoopForSql");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsNestedLoopSql

    private static boolean bsRewritePushOperatorsInMemory(Algebra aAlgebra) throws XQueryException
    {
        // Mode 4. Chosen when nested loop is off and in memory is on.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 4);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushOperatorsInMemory");
        return aRewrite.isChanged();
    } // bsRewritePushOperatorsInMemory

    private static boolean bsRewritePushXSelect(Algebra aAlgebra) throws XQueryException
    {
        // Mode 9. Run after each successful round of atomized-filter removal.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 9);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushXSelect");
        return aRewrite.isChanged();
    } // bsRewritePushXSelect

    private static boolean bsRewritePushXSelectForStream(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 10. The algebra must have stream sources and selects, as the assertions check.
        assert aAlgebra.getNrOfStreamSources() > 0;
        assert aAlgebra.getNrOfSelects() > 0;

        RewriteRule aRewrite = new RewritePushOperators();
        aRewrite.rewrite(aAlgebra, 10);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewritePushXSelectForStream");
        return aRewrite.isChanged();
    } // bsRewritePushXSelectForStream

    private static boolean bsRewriteRemoveAllXLetXUngroup(Algebra aAlgebra) throws XQueryException
    {
        // RewriteRemoveOperators modes used here: 1 XReturn-XRename, 2 XLet-XUngroup used once, 3
        // all XLet-XUngroup, 4 XProject.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteRemoveOperators();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveAllXLetXUngroup");
        return aRewrite.isChanged();
    } // bsRewriteRemoveAllXLetXUngroup

    private static boolean bsRewriteRemoveXLetXUngroupUsedOnce(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2. Only called after a successful XLet pull in cs1RewritePullXLet.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteRemoveOperators();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveXLetXUngroupUsedOnce");
        return aRewrite.isChanged();
    } // bsRewriteRemoveXLetXUngroupUsedOnce

    private static boolean bsRewriteRemoveAtomizedExprFilter(Algebra aAlgebra) throws XQueryException
    {
        // RewriteRemoveAtomizedExpr modes used here: 1 filter, 2 module, 3 or/and/comparison
        // filter.
        RewriteRule aRewriteRule = new RewriteRemoveAtomizedExpr();
        aRewriteRule.rewrite(aAlgebra, 1);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveAtomizedExpr-AE-XSelect-XIf");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveAtomizedExprFilter

    private static boolean bsRewriteRemoveAtomizedOrAndCmpExprFilter(Algebra aAlgebra) throws XQueryException
    {
        // Mode 3. Used during normalization, before module-level atomized expressions are removed.
        RewriteRule aRewriteRule = new RewriteRemoveAtomizedExpr();
        aRewriteRule.rewrite(aAlgebra, 3);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveAtomizedExpr-Aoc-XSelect");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveAtomizedOrAndCmpExprFilter

    private static boolean bsRewriteRemoveAtomizedExprModule(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2. The last step of rewriteNormalize.
        RewriteRule aRewriteRule = new RewriteRemoveAtomizedExpr();
        aRewriteRule.rewrite(aAlgebra, 2);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveAtomizedExpr-Module");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveAtomizedExprModule

    private static boolean bsRewriteRemoveDuplicateDocNames(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        // RewriteRemoveDuplicates modes used here: 1 document names, 2 fn:data.
        RewriteRule aRewriteRule = new RewriteRemoveDuplicates();
        aRewriteRule.rewrite(aAlgebra, 1);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveDuplicateDocNames");
        return aRewriteRule.isChanged();
    } // bsRewriteRemoveDuplicateDocNames

    private static boolean bsRewriteRemoveDuplicateFnData(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        // Mode 2. Used during atomization and again during streaming.
        RewriteRule aRewriteRule = new RewriteRemoveDuplicates();
        aRewriteRule.rewrite(aAlgebra, 2);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveDuplicateFnData");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveDuplicateFnData
    
    private static boolean bsRewriteRemoveExprFnData(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        // RewriteRemoveAtomizedVariables modes used here: 1 XLet fn:data, 2 expression fn:data.
        // Both run only in rewriteFinalize.
        RewriteRule aRewriteRule = new RewriteRemoveAtomizedVariables();
        aRewriteRule.rewrite(aAlgebra, 2);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveExprFnData");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveExprFnData
    
    private static boolean bsRewriteRemoveXLetFnData(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;

        // Mode 1. Runs after XUngroup replacement and built-in source info in rewriteFinalize.
        RewriteRule aRewriteRule = new RewriteRemoveAtomizedVariables();
        aRewriteRule.rewrite(aAlgebra, 1);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteRemoveXLetFnData");

        return aRewriteRule.isChanged();
    } // bsRewriteRemoveXLetFnData
    
    
    private static boolean bsRewriteRemoveExtVarFromReturn(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // First step of removeRedundantOperators.
        RewriteRule aRewrite = new RewriteRemoveExtVarFromReturn();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveExtVarFromReturn");
        return aRewrite.isChanged();
    } // bsRewriteRemoveExtVarFromReturn

    private static boolean bsRewriteRemoveInvalidStreamCombinations(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Only reached on rounds of rewritePullPushForStream that follow a round where
        // intermediate streaming changed the tree.
        RewriteRule aRewrite = new RewriteRemoveUselessStream();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveInvalidStreamCombinations");
        return aRewrite.isChanged();
    } // bsRewriteRemoveInvalidStreamCombinations

    private static boolean bsRewriteRemovePkNode(Algebra aAlgebra)
        throws XQueryException
    {
        assert aAlgebra != null;
        // Runs in rewritePush after the XProject push, removing what bsRewriteAddPkNode added
        // during atomization.
        RewriteRule aRewrite = new RewriteRemovePkNode();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemovePkNode");
        return aRewrite.isChanged();
    } // bsRewriteRemovePkNode

    private static boolean bsRewriteRemoveXProject(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 4 of RewriteRemoveOperators. Never applied to a view algebra.
        assert aAlgebra.getType() != Algebra.TYPE_VIEW;

        RewriteRule aRewrite = new RewriteRemoveOperators();
        aRewrite.rewrite(aAlgebra, 4);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveXProject");
        return aRewrite.isChanged();
    } // bsRewriteRemoveXProject

    private static boolean bsRewriteRemoveUnusedLets(Algebra aAlgebra, int phase)
        throws XQueryException
    {
        assert aAlgebra != null;

        // The rule always runs in mode 1. The phase argument only sets the validation mode passed
        // to postRewriteRule: callers pass 1, and normalization passes 2.
        RewriteRule aRewrite = new RewriteRemoveUnusedLets();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveUnusedLets", phase);
        return aRewrite.isChanged();
    } // bsRewriteRemoveUnusedLets

    private static boolean bsRewriteRemoveAllXLetToRemove(Algebra aAlgebra)
        throws XQueryException
    {
        // Called from postRewriteRule itself, so it does not go through it. Logging and validation
        // are left to the calling postRewriteRule, and the return value tells it whether
        // quantifiers must be recalculated.
        assert aAlgebra != null;

        RewriteRule aRewrite = new RewriteRemoveUnusedLets();
        aRewrite.rewrite(aAlgebra, 2);
        // Reached only when a rule marked XLets for removal, so the assertion expects this mode-2
        // run to change the tree.
        assert aRewrite.isChanged;

        return aRewrite.isCalculateQuantifiersNeeded();
    } // bsRewriteRemoveAllXLetToRemove

    private static boolean bsRewriteRemoveUselessSorts(Algebra aAlgebra)
        throws XQueryException
    {
        // Part of removeRedundantOperators, run between external-variable removal and unused-let
        // removal.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteRemoveUselessSorts();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveUselessSorts");
        return aRewrite.isChanged();
    } // bsRewriteRemoveUselessSorts

    private static boolean bsRewriteRemoveUnusedDeclares(Algebra aAlgebra)
        throws XQueryException
    {
        // Called from removeRedundantOperators, rewriteNormalize and rewriteFinalizeSourcesRule.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteRemoveUnusedDeclares();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveUnusedDeclares");
        return aRewrite.isChanged();
    } // bsRewriteRemoveUnusedDeclares

    private static boolean bsRewriteRemoveXReturn(Algebra aAlgebra)  throws XQueryException
    {
        // Handled directly instead of through a RewriteRule: when AlgebraUtil finds an XReturn
        // root over an XSource, the XReturn's child becomes the root, then statistics are updated
        // and the algebra logged.
        assert aAlgebra != null;
        assert aAlgebra.getName() != null;
        assert aAlgebra.getAlgebraPrepareContext() != null;

        boolean aResult = false;

        if (AlgebraUtil.isXReturnXSourceRoot(aAlgebra))
        {
            final AlgebraPrepareContext aAlgebraPrepareContext =
                aAlgebra.getAlgebraPrepareContext();
            final String aAlgebraName = aAlgebra.getName();

            XReturn aXReturn = (XReturn) aAlgebra.getRoot();
            aAlgebra.setRoot(aXReturn.getChild());

            AlgebraUpdateStatistics.update(aAlgebra);
            AlgebraValidation.isValid(aAlgebraName, aAlgebraPrepareContext);
            log(aAlgebraPrepareContext, aAlgebraName, "Algebra-RemoveXReturnXSource");
            aResult = true;
        }
        return aResult;
    } // bsRewriteRemoveXReturn
    
    private static boolean bsRewriteReplaceXDJoin(Algebra aAlgebra) throws XQueryException
    {
        // RewriteReplaceOperators modes used here: 1 XUngroup, 2 XLet by XRename, 3 XDJoin, 4
        // XRename by XLet, 5 root children, 6 XLet-XReturn-XLet-XUngroup, 7 and 8 XReturn leaves,
        // 9 XRename, 10 XQuantify.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXDJoin");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXDJoin

    private static boolean bsRewriteReplaceXLetXReturnXLetXUngroup(Algebra aAlgebra) throws XQueryException
    {
        // Mode 6. Last step of cs1RewritePullXLet after a successful pull.
        assert aAlgebra != null;
        RewriteRule aRewriteRule = new RewriteReplaceOperators();
        aRewriteRule.rewrite(aAlgebra, 6);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteReplaceXLetXReturnXLetXUngroup");

        return aRewriteRule.isChanged();
    } // bsRewriteReplaceXLetXReturnXLetXUngroup
    
    private static boolean bsRewriteReplaceXLetXReturnXLet(Algebra aAlgebra) throws XQueryException
    {
        // Mode 18. Runs only after another rule reported a change: XLet-XUngroup removal in
        // normalization, or XUngroup replacement before pushing.
        assert aAlgebra != null;
        RewriteRule aRewriteRule = new RewriteReplaceOperators();
        aRewriteRule.rewrite(aAlgebra, 18);
        postRewriteRule(aRewriteRule, aAlgebra, "Algebra-RewriteReplaceXLetXReturnXLet");

        return aRewriteRule.isChanged();
    } // bsRewriteReplaceXLetXReturnXLet

    private static boolean bsRewriteReplaceXLetByXRename(Algebra aAlgebra) throws XQueryException
    {
        // Mode 2. Part of the pull chain in rewritePullXSelectRemoveXRename.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXLetByXRename");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXLetByXRename
    
    private static boolean bsRewriteReplaceRootChildren(Algebra aAlgebra) throws XQueryException
    {
        // Mode 5. The first normalization step.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 5);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceRootChildren");
        return aRewrite.isChanged();
    } // bsRewriteReplaceRootChildren

    private static boolean bsRewriteReplaceSatisfiesCondition(Algebra aAlgebra) throws XQueryException
    {
        // RewriteReplaceOperators modes continue: 11 XRename position variable type declaration,
        // 12 XRename XFunction, 13 satisfies condition, 14 consecutive selects, 16 XLet copy, 17
        // variable select, 18 XLet-XReturn-XLet, 19 select and-expression.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 13);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceSatisfiesCondition");
        return aRewrite.isChanged();
    } // bsRewriteReplaceSatisfiesCondition

    private static boolean bsRewriteReplaceConsecutiveXSelect(Algebra aAlgebra) throws XQueryException
    {
        // Mode 14. The second-to-last step of rewriteFinalize.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 14);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceConsecutiveXSelect");
        return aRewrite.isChanged();
    } // bsRewriteReplaceConsecutiveXSelect

    private static boolean bsRewriteReplaceVariableXSelect(Algebra aAlgebra)
        throws XQueryException
    {
        // Mode 17. Follows atomized-filter removal in cs1RewriteRemoveAtomizedExprFilter.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 17);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceVariableXSelect");
        return aRewrite.isChanged();
    } // bsRewriteReplaceVariableXSelect

    private static boolean bsRewriteReplaceXReturnXLetLeaf(Algebra aAlgebra) throws XQueryException
    {
        // Mode 8. First step of each round of lpRewriteRemoveAtomizedExprFilter.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 8);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXReturnXLetLeaf");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXReturnXLetLeaf

    private static boolean bsRewriteReplaceXReturnXRenameLeaf(Algebra aAlgebra) throws XQueryException
    {
        // Mode 7. Second step of each round of lpRewriteRemoveAtomizedExprFilter.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 7);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXReturnXRenameLeaf");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXReturnXRenameLeaf

    private static boolean bsRewriteReplaceXQuantify(Algebra aAlgebra) throws XQueryException
    {
        // Mode 10. Runs after satisfies conditions are replaced during normalization.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 10);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXQuantify");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXQuantify

    private static boolean bsRewriteReplaceXRename(Algebra aAlgebra) throws XQueryException
    {
        // Mode 9. Runs during normalization, between the position-variable replacement and the
        // XRename-by-XLet replacement.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 9);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXRename");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXRename
    
    private static boolean bsRewriteRemoveXReturnXRename(Algebra aAlgebra) 
    throws XQueryException
    {
        // Mode 1 of RewriteRemoveOperators. Used in finalization, in the pull chain and before
        // every select pull for stream.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteRemoveOperators();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteRemoveXReturnXRename");
        return aRewrite.isChanged();
    } // bsRewriteRemoveXReturnXRename

    private static void bsRewriteReplaceXRenameByXLet(Algebra aAlgebra) throws XQueryException
    {
        // Mode 4. Unlike its siblings it returns nothing, so callers cannot react to a change.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 4);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXRenameByXLet");
    } // bsRewriteReplaceXRenameByXLet

    private static boolean bsRewriteReplaceXUngroup(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 1. Its result decides whether the XLet-XReturn-XLet replacement follows in
        // rewritePullXSelectRemoveXRename.
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXUngroup");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXUngroup
    
    private static boolean bsRewriteReplaceXRenameXFunction(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 12. The last XRename replacement in normalization.
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 12);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXRenameXFunction");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXRenameXFunction
    
    private static boolean bsRewriteReplaceXLetCopy(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 16. Runs after the XLet-XUngroup cleanup in normalization.
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 16);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXLetCopy");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXLetCopy
    
    private static boolean bsRewriteReplaceXRenamePosVarTypeDecl(Algebra aAlgebra) throws XQueryException
    {
        assert aAlgebra != null;
        // Mode 11. Used in normalization and again right after the pull chain in rewritePush.
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 11);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXRenamePosVarTypeDecl");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXRenamePosVarTypeDecl

    private static boolean bsRewriteReplaceXSelectAndExpr(Algebra aAlgebra)
        throws XQueryException
    {
        // Mode 19. Follows removal of atomized or/and/comparison filters.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteReplaceOperators();
        aRewrite.rewrite(aAlgebra, 19);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteReplaceXSelectAndExpr");
        return aRewrite.isChanged();
    } // bsRewriteReplaceXSelectAndExpr

    private static boolean bsRewriteSourceOptimization(Algebra aAlgebra) throws XQueryException
    {
        // Runs on every algebra with no XSOURCE check.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteSourceOptimization();
        aRewrite.rewrite(aAlgebra, 0);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteSourceOptimization");
        return aRewrite.isChanged();
    } // bsRewriteSourceOptimization
    
    private static void bsRewriteSourceOptimization(AlgebraPrepareContext aAlgebraPrepareContext)
        throws XQueryException
    {
        // Optimizes each algebra of the context in turn. Individual results are not combined.
        assert aAlgebraPrepareContext != null;
        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras();
             aAlgebraNameIterator.hasNext();)
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);
            bsRewriteSourceOptimization(anAlgebra);
        }
    } // bsRewriteSourceOptimization

    private static RewriteRule bsRewriteXSelectVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        // RewriteVariableInlining modes used here: 1 XRename/XLet, 2 XProject, 3 select for SQL, 4
        // select, 5 declared variables. These wrappers return the rule so callers can test
        // isCloned as well as isChanged.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteVariableInlining();
        aRewrite.rewrite(aAlgebra, 4);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteXSelectVariableInlining");
        return aRewrite;
    }  // bsRewriteXSelectVariableInlining

    private static RewriteRule bsRewriteXSelectVariableInliningSql(Algebra aAlgebra) throws XQueryException
    {
        // Mode 3. Reached through cfRewriteXSelectVariableInlining when SQL inlining is chosen.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteVariableInlining();
        aRewrite.rewrite(aAlgebra, 3);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteXSelectVariableInliningSql");
        return aRewrite;
    }  // bsRewriteXSelectVariableInliningSql

    private static boolean bsRewriteXDeclareVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        // Mode 5. Applied to every algebra, but only when the context has function inlining on.
        assert aAlgebra != null;
        RewriteVariableInlining aRewrite = new RewriteVariableInlining();
        aRewrite.rewrite(aAlgebra, 5);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteXDeclareVariableInlining");
        return aRewrite.isChanged();
    }
    
    private static boolean bsRewriteXDeclareVariableInlining(AlgebraPrepareContext aAlgebraPrepareContext)
    throws XQueryException
    {
        // Every algebra is visited because the call is evaluated before the ternary. The result is
        // true if any algebra changed.
        assert aAlgebraPrepareContext != null;
        boolean aIsChanged = false;
        for (Iterator aAlgebraNameIterator = aAlgebraPrepareContext.getAlgebras();
             aAlgebraNameIterator.hasNext();)
        {
            String aAlgebraName = (String)aAlgebraNameIterator.next();
            Algebra anAlgebra = aAlgebraPrepareContext.getAlgebra(aAlgebraName);
            aIsChanged = bsRewriteXDeclareVariableInlining(anAlgebra) ? true : aIsChanged;
        }
        return aIsChanged;
    } // bsRewriteXDeclareVariableInlining

    private static RewriteRule bsRewriteXProjectVariableInlining(Algebra aAlgebra)   throws XQueryException
    {
        // Mode 2. Used by cs1RewriteXProjectVariableInlining at the end of rewritePush.
        assert aAlgebra != null;

        RewriteRule aRewrite = new RewriteVariableInlining();
        aRewrite.rewrite(aAlgebra, 2);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteXProjectVariableInlining");
        return aRewrite;
    }  // bsRewriteXProjectVariableInlining


    private static RewriteRule bsRewriteXRenameXLetVariableInlining(Algebra aAlgebra) throws XQueryException
    {
        // Mode 1. Used by cs1RewriteXRenameXLetVariableInlining during atomization and inlining.
        assert aAlgebra != null;
        RewriteRule aRewrite = new RewriteVariableInlining();
        aRewrite.rewrite(aAlgebra, 1);
        postRewriteRule(aRewrite, aAlgebra, "Algebra-RewriteXRenameXLetVariableInlining");
        return aRewrite;
    } // bsRewriteXRenameXLetVariableInlining
}
