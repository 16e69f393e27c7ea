/*
 * Prunes the variables that finished source sections (XProject operators) pass on, so that only
 * values read elsewhere in the plan stay projected. The rule runs a substituting visitor over the
 * algebra root when the plan has sources or function calls. The visitor gathers the variables each
 * operator references into one shared set, adding them before it calls super.visit. It also keeps
 * a second set of XProject nodes that sit directly under XIf, XSequence, XTransform or XWindow and
 * must not change. At every other XProject it compares the declared variables with the gathered
 * set and substitutes a narrower projection, or one that carries a single dummy or stream variable
 * when none is used.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.typing.Quantifier;

/**
 * When a source section is done, throw away the projected variables that are
 * not used anymore. Apply the rule on the root.
 */
public class RewriteFinalSourceProjections extends RewriteRule {
    /**
     * Narrows source projections to the variables that are used. When none of the
     * projected variables is used, the projection is reduced to a single (dummy)
     * variable so the source is still evaluated for every input.
     */
    public void rewrite(Algebra algebra, int nrOfOptions) throws XQueryException
    {
        // The visitor needs the root, the variable name generator and the type visitor from the
        // prepare context, and this rule takes no options, so nrOfOptions must be zero.
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert nrOfOptions==0;

        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        algebra.getRoot();

        // The flags are reset on every call, so a plan with no sources and no function calls
        // reports no change.
        isChanged=false;
        isCalculateQuantifiersNeeded = false;
        if (algebra.getNrOfSources()>0|| algebra.getNrOfFunctionCalls()>0)
        {
            RewriteFinalSourceProjectionsVisitor rewriteVisitor = new RewriteFinalSourceProjectionsVisitor();
            // The visitor changes the tree in place through substitutions and returns the root it
            // read before the traversal; that root is set back on the algebra.
            algebra.setRoot(rewriteVisitor.rewrite(algebra,algebraPrepareContext.getTypeVisitor(),algebraPrepareContext.getAlgebraVarNameGenerator()));
            // A change also means quantifiers and statistics must be recomputed, so all three
            // flags follow the visitor's result.
            isChanged = rewriteVisitor.isChanged;
            isCalculateQuantifiersNeeded = rewriteVisitor.isChanged;
            isUpdateStatisticsNeeded = rewriteVisitor.isChanged;
        }
    }

    /**
     * Returns the target variables of XLets under xproject whose child is an XEvaluate with a
     * dummy expression. The caller uses them to tell whether the projection already carries a
     * dummy variable.
     */
    private static Set getAllDummyXLet(XProject xproject) throws XQueryException
    {
        assert xproject!=null;
        assert xproject.getSourceInfo()!=null;

        AlgebraGetAllDummyXLetVisitor visitor = new AlgebraGetAllDummyXLetVisitor();
        return visitor.getAllDummyXLet(xproject);
    }

    private static class AlgebraGetAllDummyXLetVisitor extends AlgebraPostOrderVisitor
    {
        private Set allDummyXLet;

        private Set getAllDummyXLet(XProject xsource) throws XQueryException
        {
            assert xsource !=null;
            assert xsource.getSourceInfo()!=null;

            // The result set is created fresh on each call, so nothing carries over between
            // projections.
            allDummyXLet = new HashSet();
            xsource.accept(this);
            return allDummyXLet;
        }

        public void visit(XLet xlet) throws XQueryException
        {
            if (AlgebraUtil.isXEvaluateWithDummyExpression(xlet.getChild()))
            {
                allDummyXLet.add(xlet.getTargetVariable());
            }
            // super.visit still runs, so XLets deeper in the subtree are checked too.
            super.visit(xlet);
        }
    }

    /**
     * Finds the target variable of a stream source's XLet or XRename. Only the first one the
     * traversal reaches is kept, and later ones leave targetVariable unchanged.
     */
    private static class AlgebraGetTargetVariableLastXLetXRenameVisitor extends AlgebraPostOrderVisitor
    {
        private String targetVariable;

        private String getTargetVariableLastXLetXRename(XProject xsource) throws XQueryException
        {
            assert xsource !=null;
            assert xsource.getSourceInfo()!=null;
            assert xsource.getSourceInfo().getSourceId().isStream();

            targetVariable = null;
            xsource.accept(this);
            // Every stream projection passed here must contain an XLet or XRename, or this
            // assertion fails.
            assert targetVariable !=null;

            return targetVariable;
        }

        public void visit(XLet xlet) throws XQueryException
        {
            if (targetVariable ==null)
            {
                targetVariable = xlet.getTargetVariable();
            }
        }

        public void visit(XRename xrename) throws XQueryException
        {
            if (targetVariable ==null)
            {
                targetVariable = xrename.getTargetVariable();
            }
        }
    }

    private static class RewriteFinalSourceProjectionsVisitor extends AlgebraPostOrderSubstituteRemoveVisitor
    {
        /**
         * The set is never cleared, so at any XProject it holds the variables of every operator
         * visited so far. These include the ancestors, which add their variables before calling
         * super.visit.
         */
        private Set usedVariables = new HashSet();
        private boolean isChanged;
        /**
         * Holds the XProject nodes that must keep their variables. Parent operators fill it before
         * their children are visited.
         */
        private Set allXProjectNotToChange = new HashSet();

        public XOperator rewrite(Algebra algebra, TypeVisitor typeVisitor, VarNameGenerator algebraVarNameGenerator) throws XQueryException
        {
            assert algebra!=null;
            assert algebra.getRoot()!=null;
            assert typeVisitor !=null;
            assert algebraVarNameGenerator!=null;

            // varNameGenerator and algebra are inherited fields that the AlgebraUtil factory calls
            // need when they build dummy XLets and new projections.
            this.varNameGenerator = algebraVarNameGenerator;
            isChanged = false;
            this.algebra = algebra;

            XOperator algebraRoot = algebra.getRoot();
            algebraRoot.accept(this);

            return algebraRoot;
        }

        public void visit(XDJoin xdjoin) throws XQueryException
        {
            // A join without an expression references no variables of its own.
            if (xdjoin.getExpression()!=null)
            {
                usedVariables.addAll(xdjoin.getExpressionVariables());
            }
            super.visit(xdjoin);
        }

        public void visit(XEvaluate xevaluate) throws XQueryException
        {
            // Like XFunction, XSource, XTag, XUngroup and XUpdate, this adds all external
            // variables and does not call super.visit.
            usedVariables.addAll(xevaluate.getAllExternalVariables());
        }

        public void visit(XEvery xevery) throws XQueryException
        {
            usedVariables.addAll(xevery.getExpressionVariables());
            super.visit(xevery);
        }

        public void visit(XFunction xfunction) throws XQueryException
        {
            usedVariables.addAll(xfunction.getAllExternalVariables());
        }

        public void visit(XIf xif) throws XQueryException
        {
            // operator kind 19: XProject
            if (xif.getThenChild().getOperatorKind()==XOperator.XPROJECT)
            {
                // XProject branches of a conditional keep their full variable set. They are
                // registered before super.visit so that they are already in the set when the
                // children are reached, and the assertion checks that each node is registered only
                // once.
                boolean added = allXProjectNotToChange.add(xif.getThenChild());
                assert added;
            }

            if (xif.getElseChild().getOperatorKind()==XOperator.XPROJECT)
            {
                boolean added = allXProjectNotToChange.add(xif.getElseChild());
                assert added;
            }

            usedVariables.addAll(xif.getExpressionVariables());
            super.visit(xif);
        }

        public void visit(XJoin xjoin) throws XQueryException
        {
            if (xjoin.getExpression()!=null)
            {
                usedVariables.addAll(xjoin.getExpressionVariables());
            }
            super.visit(xjoin);
        }

        public void visit(XLet xlet) throws XQueryException
        {
            // An XLet reads its source variable, so that variable must survive any projection
            // below it.
            usedVariables.add(xlet.getSourceVariable());
            super.visit(xlet);
        }

        public void visit(XOuterJoin xouterjoin) throws XQueryException
        {
            assert false;// Not implemented!
        }

        public void visit(XProject xproject) throws XQueryException
        {
            assert xproject.getSourceInfo()!=null;

            // Protected projections are left unchanged but still add their external variables at
            // the end.
            if (!allXProjectNotToChange.contains(xproject))
            {
                if (isProjectionPossible(xproject))
                {
                    SourceInfo sourceInfo = xproject.getSourceInfo();
                    Set allDeclaredVariables = xproject.getVariables();
                    // Three cases follow: no declared variable used on a non-stream source, none
                    // used on a stream source, and some but not all used. When every declared
                    // variable is used, nothing changes.
                    int nrOfCommonElements = SetUtility.getNrOfCommonElements(allDeclaredVariables,usedVariables);
                    if (nrOfCommonElements==0&&!sourceInfo.getSourceId().isStream())
                    {
                        // The dummy XLets below show whether the projection already carries a
                        // dummy variable.
                        Set allDummyXLet = RewriteFinalSourceProjections.getAllDummyXLet(xproject);
                        // Example: project {$a,$b}, with neither used and neither a dummy, becomes
                        // project {$d} over join(child, let $d := dummy evaluate), where $d is a
                        // freshly generated name.
                        if (SetUtility.intersectIsEmpty(allDeclaredVariables,allDummyXLet))
                        {
                            // Replace with 'empty' expression -> insert dummy XLet
                            XLet xlet = AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator,algebra);
                            // The new operators take the projection's source info so that they
                            // stay in the same source section.
                            xlet.setSourceInfo(sourceInfo);
                            xlet.getChild().setSourceInfo(sourceInfo);

                            XOperator xchild = xproject.getChild();
                            // operator kind 9: XReturn
                            if (xchild.getOperatorKind()==XOperator.XRETURN)
                            {
                                // Joining with the XReturn's child leaves that XReturn out of the
                                // new tree.
                                xchild = ((XReturn)xchild).getChild();
                            }
                            XJoin xdjoin = AlgebraUtil.createXJoinVarQfyCal(xchild,xlet,algebra);
                            xdjoin.setSourceInfo(sourceInfo);
                            Set variables = AlgebraUtil.getVarSet(1);
                            variables.add(xlet.getTargetVariable());
                            XProject createdXProject = AlgebraUtil.createXProjectVarQfyCal(variables,xdjoin,algebra);
                            createdXProject.setSourceInfo(sourceInfo);
                            substitute = createdXProject;
                            isChanged=true;
                            // A substitution changes which variables are declared, so the
                            // variables of the whole plan are marked for recalculation.
                            recalculateVariablesFlags.setRecalculateAllVariables();
                        }
                        else if (allDeclaredVariables.size()>1)
                        {
                            Set usedDum = AlgebraUtil.getVarSet(1);
                            Iterator iter = allDummyXLet.iterator();
                            String dummy = (String) iter.next();
                            // The loop cannot run past the end, because the intersection test
                            // above found at least one dummy among the declared variables.
                            while (!allDeclaredVariables.contains(dummy))
                            {
                                dummy = (String) iter.next();
                            }
                            usedDum.add(dummy);
                            XProject createdProjection = AlgebraUtil.createXProjectVarQfyCal(usedDum,xproject.getChild(),algebra);
                            createdProjection.setSourceInfo(sourceInfo);
                            substitute = createdProjection;
                            isChanged=true;
                            recalculateVariablesFlags.setRecalculateAllVariables();
                        }
                    }
                    else if (nrOfCommonElements==0&&sourceInfo.getSourceId().isStream())
                    {
                        AlgebraGetTargetVariableLastXLetXRenameVisitor visitor =
                            new AlgebraGetTargetVariableLastXLetXRenameVisitor();
                        String targetVariable = visitor.getTargetVariableLastXLetXRename(xproject);
                        Set variables = AlgebraUtil.getVarSet(1);
                        variables.add(targetVariable);
                        XProject createdProjection = AlgebraUtil.createXProjectVarQfyCal(variables,xproject.getChild(),algebra);
                        createdProjection.setSourceInfo(sourceInfo);
                        substitute = createdProjection;
                        isChanged=true;
                        recalculateVariablesFlags.setRecalculateAllVariables();
                    }
                    else if (nrOfCommonElements!=allDeclaredVariables.size()&&nrOfCommonElements>0)
                    {
                        // Example: declared {$a,$b,$c} with only $b used gives project {$b}. The
                        // set is sized to the number of common elements.
                        Set aVariables = AlgebraUtil.getVarSet(nrOfCommonElements);
                        Iterator iter = allDeclaredVariables.iterator();
                        while(iter.hasNext())
                        {
                            String variable = (String) iter.next();
                            if (usedVariables.contains(variable))
                            {
                                aVariables.add(variable);
                            }
                        }
                        XProject createdProjection = AlgebraUtil.createXProjectVarQfyCal(aVariables,xproject.getChild(),algebra);
                        createdProjection.setSourceInfo(sourceInfo);
                        substitute = createdProjection;
                        isChanged=true;
                        recalculateVariablesFlags.setRecalculateAllVariables();
                    }
                }
            }
            // The original projection's external variables are added even after a substitution, so
            // operators visited later see what this section reads.
            usedVariables.addAll(xproject.getAllExternalVariables());
        }

        public void visit(XRename xrename) throws XQueryException
        {
            usedVariables.add(xrename.getSourceVariable());
            super.visit(xrename);
        }

        public void visit(XReturn xreturn) throws XQueryException
        {
            // The returned target variable counts as used, so projections below keep it.
            usedVariables.add(xreturn.getTargetVariable());
            super.visit(xreturn);
        }

        public void visit(XSelect xselect) throws XQueryException
        {
            usedVariables.addAll(xselect.getExpressionVariables());
            super.visit(xselect);
        }

        /**
         * Every direct XProject child of a sequence is protected before super.visit reaches the
         * children.
         */
        public void visit(XSequence xsequence) throws XQueryException {
            int nrOfChildren = xsequence.size();
            for(int index = 0; index<nrOfChildren;index++)
            {
                XOperator child = xsequence.getChild(index);
                if (child.getOperatorKind()==XOperator.XPROJECT)
                {
                    boolean added = allXProjectNotToChange.add(child);
                    assert added;
                }                
            }

            super.visit(xsequence);
        }

        public void visit(XSome xsome) throws XQueryException
        {
            usedVariables.addAll(xsome.getExpressionVariables());
            super.visit(xsome);
        }

        public void visit(XSort xsort) throws XQueryException
        {
            usedVariables.addAll(xsort.getExpressionVariables());
            super.visit(xsort);
        }

        public void visit(XSource xsource) throws XQueryException
        {
            // expression kind 30 is not expected here
            assert xsource.getExpression().getExpressionKind()!=Expression.FLWOR_EXPR;
            usedVariables.addAll(xsource.getAllExternalVariables());
        }

        public void visit(XTag xtag) throws XQueryException
        {
            usedVariables.addAll(xtag.getAllExternalVariables());
        }

        public void visit(XTransform xtransform) throws XQueryException
        {
            // All three child slots of a transform are checked, and any XProject among them is
            // protected.
            XOperator variablesChild = xtransform.getVariablesChild();
            if (variablesChild.getOperatorKind()==XOperator.XPROJECT)
            {
                boolean added = allXProjectNotToChange.add(variablesChild);
                assert added;
            }                        
            XOperator modifyChild = xtransform.getModifyChild();
            if (modifyChild.getOperatorKind()==XOperator.XPROJECT)
            {
                boolean added = allXProjectNotToChange.add(modifyChild);
                assert added;
            }                        
            XOperator returnChild = xtransform.getReturnChild();
            if (returnChild.getOperatorKind()==XOperator.XPROJECT)
            {
                boolean added = allXProjectNotToChange.add(returnChild);
                assert added;
            }                        

            super.visit(xtransform);
        }

        public void visit(XUngroup xungroup) throws XQueryException
        {
            usedVariables.addAll(xungroup.getAllExternalVariables());
        }

        public void visit(XUpdate xupdate) throws XQueryException
        {
            usedVariables.addAll(xupdate.getAllExternalVariables());
        }

        public void visit(XWindow xwindow) throws XQueryException
        {
            // The window reads its source variable, so that variable must stay projected below it.
            usedVariables.add(xwindow.getSourceVariable());

            XOperator startConditionChild = xwindow.getStartConditionChild();
            if (startConditionChild.getOperatorKind()==XOperator.XPROJECT)
            {
                boolean added = allXProjectNotToChange.add(startConditionChild);
                assert added;
            }                        
            // The end condition is optional, so it is checked only when present.
            if (xwindow.hasEndConditionChild())
            {
                XOperator endConditionChild = xwindow.getEndConditionChild();
                if (endConditionChild.getOperatorKind()==XOperator.XPROJECT)
                {
                    boolean added = allXProjectNotToChange.add(endConditionChild);
                    assert added;
                }                        
            }

            super.visit(xwindow);
        }

        /**
         * Returns false only for a projection that declares exactly one variable typed as exactly
         * one xs:integer or exactly one empty value. Such a single-variable projection is left
         * alone, and any other may be narrowed. The check uses getAllDeclaredVariables, while the
         * narrowing uses getVariables.
         */
        private boolean isProjectionPossible(XProject xproject) throws XQueryException
        {
            assert xproject != null;

            boolean result = true;

            Set allDeclaredVariables = xproject.getAllDeclaredVariables();
            if (allDeclaredVariables.size()==1)
            {
                Iterator iter = allDeclaredVariables.iterator();

                XQType xqType = xproject.getXQTypeVariable((String) iter.next());
                if (xqType.isXsInteger()&&xqType.getOccurrence()==Quantifier.ONE)
                {
                    result = false;
                }
                if (xqType.isEmpty()&&xqType.getOccurrence()==Quantifier.ONE)
                {
                    result = false;
                }
            }
            return result;
        }
    }
}
