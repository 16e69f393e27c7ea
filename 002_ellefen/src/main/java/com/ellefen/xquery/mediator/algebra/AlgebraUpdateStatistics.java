/*
 * Gathers statistics over an algebra operator tree: how many operators of each kind appear, which
 * kinds of source and SQL update occur, and how often each variable name is referenced. The static
 * update builds one visitor and runs it first on the algebra and then on each of the algebra's
 * views. Before each run the visitor resets every counter and creates a fresh map and list, so
 * reusing it leaves no totals from one algebra in the next. Each visit records variable uses, then
 * calls super.visit, then adds to its counters. Once the walk from the root returns, the totals
 * are written back through the algebra's setters.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgebraUpdateStatistics {

    /**
     * Holds mutable totals for one walk at a time; update must be called to reset them before they
     * are read.
     */
    private static class AlgebraUpdateStatisticsVisitor extends AlgebraPreOrderVisitor {

        /**
         * Per-kind totals; a new counter must be reset in update, copied to the algebra at the end
         * of update, and given a setter.
         */
        private int nrOfPositionalVariables = 0;
        private int nrOfQuantifiedExpressions = 0;
        private int nrOfSorts = 0;
        private int nrOfSelects = 0;
        private int nrOfSqlSources = 0;
        private int nrOfDocSources = 0;
        private int nrOfBuiltinSources = 0;
        private int nrOfStreamSources = 0;
        private int nrOfFunctionCalls = 0;
        private int nrOfTags = 0;
        private int nrOfSqlInsert = 0;
        private int nrOfSqlDelete = 0;
        private int nrOfSqlUpdate = 0;
        private int nrOfTypeDeclarations = 0;
        private int nrOfPkNode = 0;
        private int nrOfIf = 0;
        private int nrOfTransform = 0;
        private int nrOfUpdate = 0;
        private int nrOfUngroup = 0;
        private int nrOfSequence = 0;
        private int nrOfSqlAdapterExtension = 0;
        private int nrOfSideEffectExpressions;
        private int nrOfPassThrough;
        private int nrOfHttp;
        /**
         * Maps a variable name to a Counter; the first reference of a name stores 1, and each
         * later reference adds one.
         */
        private Map variableToCounterMapping;
        /**
         * Collects the XFunction operators that have no source info and are neither external,
         * native nor pass-through.
         */
        private List allXFunction;
        /**
         * Root of the algebra being walked; XProject compares against it by reference.
         */
        private XOperator root;

        /**
         * A join condition, when present, has its variables recorded and counts as one select; a
         * join without a condition adds nothing of its own.
         */
        public void visit(XDJoin xdjoin) throws XQueryException {
            if (xdjoin.getExpression() != null) {
                handleUsedVariables(xdjoin.getExpressionVariables());
            }
            super.visit(xdjoin);
            // Join-condition
            if (xdjoin.getExpression() != null) {
                nrOfSelects++;
            }
        }

        public void visit(XEvaluate xevaluate) throws XQueryException {
            handleUsedVariables(xevaluate.getAllExternalVariables());
            super.visit(xevaluate);
            Expression expr = xevaluate.getExpression();
            // The primary-key test comes first, so an expression that matches both tests adds only
            // to nrOfPkNode.
            if (ExprUtil.isPkNode(expr)) {
                nrOfPkNode++;
            } else if (ExprUtil.isSideEffectExpression(expr)) {
                nrOfSideEffectExpressions++;
            }
        }

        public void visit(XEvery xevery) throws XQueryException {
            handleUsedVariables(xevery.getExpressionVariables());
            super.visit(xevery);
            nrOfQuantifiedExpressions++;
        }

        public void visit(XFunction xfunction) throws XQueryException {
            handleUsedVariables(xfunction.getAllExternalVariables());
            super.visit(xfunction);
            // The cast requires the expression to be a FunctionCall; any other expression throws
            // ClassCastException.
            FunctionCall functionCall = (FunctionCall) xfunction.getExpression();
            nrOfFunctionCalls++;
            // An SQL adapter extension is never tested as an SQL update; an SQL update that is
            // neither delete, insert nor update adds only to nrOfFunctionCalls.
            if (xfunction.isSqlAdapterExtension()) {
                nrOfSqlAdapterExtension++;
            } else if (xfunction.isSqlUpdate()) {
                if (ExprUtil.isSqlDelete(functionCall)) {
                    nrOfSqlDelete++;
                } else if (ExprUtil.isSqlInsert(functionCall)) {
                    nrOfSqlInsert++;
                } else if (ExprUtil.isSqlUpdate(functionCall)) {
                    nrOfSqlUpdate++;
                }
            }
            // Pass-through is counted separately from the SQL branches, so a single function can
            // add to both.
            if (xfunction.isPassThrough()) {
                nrOfPassThrough++;
            }
            // Only functions with no source info that are neither external, native nor
            // pass-through are collected.
            if ((xfunction.getSourceInfo() == null) && (!xfunction.isExternal()) && (!xfunction.isNative()) && (!xfunction.isPassThrough())) {
                allXFunction.add(xfunction);
            }
        }

        public void visit(XIf xif) throws XQueryException {
            // A branch that is an XRETURN is skipped here; any other branch counts its target
            // variable as one use.
            if (xif.getThenChild().getOperatorKind() != XOperator.XRETURN) {
                handleUsedVariable(AlgebraGetTargetVariable.getTargetVariable(xif.getThenChild()));
            }
            if (xif.getElseChild().getOperatorKind() != XOperator.XRETURN) {
                handleUsedVariable(AlgebraGetTargetVariable.getTargetVariable(xif.getElseChild()));
            }
            handleUsedVariables(xif.getExpressionVariables());
            super.visit(xif);
            nrOfIf++;
        }

        public void visit(XJoin xjoin) throws XQueryException {
            if (xjoin.getExpression() != null) {
                handleUsedVariables(xjoin.getExpressionVariables());
            }
            super.visit(xjoin);
            // Join-condition
            if (xjoin.getExpression() != null) {
                nrOfSelects++;
            }
        }

        public void visit(XLet xlet) throws XQueryException {
            // The source variable counts as one use unless the child is an XRETURN.
            if (xlet.getChild().getOperatorKind() != XOperator.XRETURN) {
                handleUsedVariable(xlet.getSourceVariable());
            }
            super.visit(xlet);
            if (xlet.hasTypeDeclaration()) {
                nrOfTypeDeclarations++;
            }
        }

        public void visit(XProject xproject) throws XQueryException {
            SourceInfo sourceInfo = xproject.getSourceInfo();
            // A non-builtin source is counted by kind and only its external variables are
            // recorded; this branch makes no super.visit call, so the walk does not go below this
            // projection here.
            if ((sourceInfo != null) && (!sourceInfo.isSourceIdBuiltin())) {
                SourceId sourceId = sourceInfo.getSourceId();
                if (sourceId.isFile()) {
                    nrOfDocSources++;
                } else if (sourceId.isSql()) {
                    nrOfSqlSources++;
                } else if (sourceId.isStream()) {
                    nrOfStreamSources++;
                }
                handleUsedVariables(xproject.getAllExternalVariables());
            } else if ((sourceInfo != null) && sourceInfo.isSourceIdBuiltin()) {
                nrOfBuiltinSources++;
                // Descend only into builtin sources, not into the other
                // sources handled above
                super.visit(xproject);
            } else if (sourceInfo == null) {
                // Only the root projection, matched by reference, records its own variables; a
                // nested projection without source info just descends.
                if (root == xproject) {
                    handleUsedVariables(xproject.getVariables());
                }
                super.visit(xproject);
            }
        }

        public void visit(XRename xrename) throws XQueryException {
            if (xrename.getChild().getOperatorKind() != XOperator.XRETURN) {
                handleUsedVariable(xrename.getSourceVariable());
            }
            super.visit(xrename);
            // Positional variables and type declarations are counted separately, so a rename that
            // has both adds to both totals.
            if (xrename.hasPositionalVariable()) {
                nrOfPositionalVariables++;
            }
            if (xrename.hasTypeDeclaration()) {
                nrOfTypeDeclarations++;
            }
        }

        public void visit(XReturn xreturn) throws XQueryException {
            handleUsedVariable(xreturn.getTargetVariable());
            super.visit(xreturn);
        }

        public void visit(XSelect xselect) throws XQueryException {
            handleUsedVariables(xselect.getExpressionVariables());
            super.visit(xselect);
            nrOfSelects++;
        }

        public void visit(XSequence xsequence) throws XQueryException {
            // Each child that is not an XRETURN counts its target variable once; for three
            // children with one XRETURN, two uses are added.
            for (int i = 0, size = xsequence.size(); i < size; i++) {
                XOperator xoperator = xsequence.getChild(i);
                if (xoperator.getOperatorKind() != XOperator.XRETURN) {
                    handleUsedVariable(AlgebraGetTargetVariable.getTargetVariable(xoperator));
                }
            }
            super.visit(xsequence);
            nrOfSequence++;
        }

        public void visit(XSome xsome) throws XQueryException {
            handleUsedVariables(xsome.getExpressionVariables());
            super.visit(xsome);
            nrOfQuantifiedExpressions++;
        }

        public void visit(XSort xsort) throws XQueryException {
            // Names come back as a Set, so a variable that appears twice in the sort expression
            // still adds only one use.
            Set variables = ExprGetAllVariableNames.getVariableNames(xsort.getExpression());
            handleUsedVariables(variables);
            super.visit(xsort);
            nrOfSorts++;
        }

        public void visit(XSource xsource) throws XQueryException {
            handleUsedVariables(xsource.getAllExternalVariables());
            super.visit(xsource);

            SourceId sourceId = xsource.getSourceId();
            // File, SQL and stream kinds are exclusive; builtin matches only the
            // SOURCEID_BUILTIN_XQUERY constant by reference, and HTTP is counted apart from the
            // kind.
            if (sourceId.isFile()) {
                nrOfDocSources++;
            } else if (sourceId.isSql()) {
                nrOfSqlSources++;
            } else if (sourceId.isStream()) {
                nrOfStreamSources++;
            } else if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                nrOfBuiltinSources++;
            }
            if (ExprUtil.isElleFenHttp(xsource.getExpression())) {
                nrOfHttp++;
            }
        }

        public void visit(XTag xtag) throws XQueryException {
            handleUsedVariables(xtag.getAllExternalVariables());
            super.visit(xtag);
            nrOfTags++;
        }

        public void visit(XTransform xtransform) throws XQueryException {
            super.visit(xtransform);
            nrOfTransform++;
        }

        public void visit(XUngroup xungroup) throws XQueryException {
            // No super.visit call follows, so this override records the source variable and count
            // without descending.
            handleUsedVariable(xungroup.getSourceVariable());
            nrOfUngroup++;
        }

        public void visit(XUpdate xupdate) throws XQueryException {
            // No super.visit call follows, so only the external variables and the count are
            // recorded here.
            handleUsedVariables(xupdate.getAllExternalVariables());
            nrOfUpdate++;
        }

        /**
         * Each name in the set adds one use; a set holds no duplicates, so one call adds at most
         * one per name. Elements are cast, so each must be a String.
         */
        private void handleUsedVariables(Set variables) {
            assert variables != null;
            Iterator iter = variables.iterator();
            while (iter.hasNext()) {
                handleUsedVariable((String) iter.next());
            }
        }

        private void handleUsedVariable(String variable) {
            assert variable != null;
            // Counter.increase stores 1 for a new name or increments the existing count.
            Counter.increase(variableToCounterMapping, variable);
        }

        /**
         * Resetting every total and replacing the map and list before the walk lets one instance
         * serve the main algebra and then each view in turn.
         */
        public void update(Algebra algebra) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);

            root = algebra.getRoot();
            nrOfPositionalVariables = 0;
            nrOfQuantifiedExpressions = 0;
            nrOfSorts = 0;
            nrOfSelects = 0;
            nrOfSqlSources = 0;
            nrOfDocSources = 0;
            nrOfBuiltinSources = 0;
            nrOfStreamSources = 0;
            nrOfFunctionCalls = 0;
            nrOfTags = 0;
            nrOfSqlDelete = 0;
            nrOfSqlInsert = 0;
            nrOfSqlUpdate = 0;
            nrOfTypeDeclarations = 0;
            nrOfPkNode = 0;
            nrOfIf = 0;
            nrOfTransform = 0;
            nrOfUpdate = 0;
            nrOfUngroup = 0;
            nrOfSequence = 0;
            nrOfSqlAdapterExtension = 0;
            nrOfSideEffectExpressions = 0;
            nrOfPassThrough = 0;
            nrOfHttp = 0;
            variableToCounterMapping = new HashMap();
            allXFunction = new ArrayList();
            // The counts are complete only after accept returns, so the setters below must follow
            // it.
            root.accept(this);

            algebra.setNrOfPositionalVariables(nrOfPositionalVariables);
            algebra.setNrOfQuantifiedExpressions(nrOfQuantifiedExpressions);
            algebra.setNrOfSorts(nrOfSorts);
            algebra.setNrOfSelects(nrOfSelects);
            algebra.setNrOfSqlSources(nrOfSqlSources);
            algebra.setNrOfDocSources(nrOfDocSources);
            algebra.setNrOfBuiltinSources(nrOfBuiltinSources);
            algebra.setNrOfStreamSources(nrOfStreamSources);
            algebra.setNrOfFunctionCalls(nrOfFunctionCalls);
            algebra.setNrOfTags(nrOfTags);
            algebra.setNrOfSqlDelete(nrOfSqlDelete);
            algebra.setNrOfSqlInsert(nrOfSqlInsert);
            algebra.setNrOfSqlUpdate(nrOfSqlUpdate);
            algebra.setNrOfTypeDeclarations(nrOfTypeDeclarations);
            algebra.setNrOfPkNode(nrOfPkNode);
            algebra.setNrOfIf(nrOfIf);
            algebra.setNrOfTransform(nrOfTransform);
            algebra.setNrOfUngroup(nrOfUngroup);
            algebra.setNrOfUpdate(nrOfUpdate);
            algebra.setNrOfSequence(nrOfSequence);
            algebra.setNrOfSqlAdapterExtension(nrOfSqlAdapterExtension);
            algebra.setNrOfSideEffectExpressions(nrOfSideEffectExpressions);
            algebra.setNrOfPassThrough(nrOfPassThrough);
            algebra.setNrOfHttp(nrOfHttp);
            algebra.setVariableToCounterMapping(variableToCounterMapping);
            algebra.setAllXFunction(allXFunction);
            // The used-once set is derived from the finished usage map, so it is computed last.
            algebra.setAllVariablesUsedOnce(AlgebraUtil.getAllVariablesUsedOnce(variableToCounterMapping));
        }
    }

    /**
     * The view list is read after the main algebra has been processed; a null list is skipped, and
     * each view gets only its own totals because the visitor resets on every call.
     */
    public static void update(Algebra algebra) throws XQueryException {
        assert (algebra != null);
        AlgebraUpdateStatisticsVisitor visitor = new AlgebraUpdateStatisticsVisitor();
        visitor.update(algebra);
        // Also update all algebra views
        ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
        if (allAlgebraViews != null) {
            for (Iterator iter = allAlgebraViews.iterator(); iter.hasNext();) {
                Algebra algebraView = (Algebra) iter.next();
                visitor.update(algebraView);
            }
        }
    }
}
