/*
 * Computes, for each SQL-update algebra in a prepare context, the set of variables that reach an
 * SQL delete or update, and stores that set on the algebra. A first pass seeds each set from
 * direct sources: the first argument of sql delete/update calls and the variable of primary-key
 * evaluations. A second pass, run only when needed, repeats until no set grows. In it, caller
 * arguments are pulled in when the matching parameter is in the called algebra's set. During each
 * walk a nested post-order visitor also spreads membership backward from an operator's target
 * variable to the variables it is built from.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraGetAllVariablesSqlUpdate {

    /**
     * Every algebra gets its set in the first loop, before any indirect pass reads it, because
     * handleIndirectCall looks up the called algebra's stored set.
     */
    public static void getAllVariablesSqlUpdate(
            AlgebraPrepareContext algebraPrepareContext)
            throws XQueryException
    {
        assert algebraPrepareContext != null;
        // Number of SQL-update algebras seen; the fixed-point phase runs only when this exceeds
        // one.
        int indexOfSqlUpdateAlgebra = 0;
        // Becomes true once any direct call in the first pass added a variable.
        boolean flag = false;
        for (Iterator iterator = algebraPrepareContext.getAlgebras(); iterator.hasNext();)
        {
            String algebraName = (String)iterator.next();
            Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
            if (algebra.isSqlUpdate())
            {
                indexOfSqlUpdateAlgebra++;
                // A fresh mutable set per update algebra, filled by the visitor through the
                // reference passed in below.
                algebra.setAllVariablesSqlUpdate(new HashSet());
            } else
            {
                // Other algebras get the shared immutable empty set rather than a set of their
                // own.
                algebra.setAllVariablesSqlUpdate(Collections.EMPTY_SET);
            }
            // Only algebras that contain SQL delete or update calls are walked in direct mode.
            if (algebra.getNrOfSqlDelete() > 0 || algebra.getNrOfSqlUpdate() > 0)
            {
                // The call sits left of || so it still runs for every such algebra after flag is
                // already true.
                flag = getAllVariablesSqlUpdate(algebra, algebra.getAllVariablesSqlUpdate(), algebraPrepareContext, true) || flag;
            }
        }

        // Runs only when a direct call added something and more than one update algebra exists.
        if (flag && indexOfSqlUpdateAlgebra > 1)
        {
            do
            {
                // Each pass starts by assuming it is the last, and any set that grows clears flag
                // and forces another pass. Sets only grow and draw from a finite pool of argument
                // names, so the loop ends.
                flag = true;
                for (Iterator iterator1 = algebraPrepareContext.getAlgebras(); iterator1.hasNext();)
                {
                    String algebraName = (String)iterator1.next();
                    Algebra algebra2 = algebraPrepareContext.getAlgebra(algebraName);
                    if (algebra2.isSqlUpdate())
                    {
                        // A true result means this algebra's set gained a call-derived variable,
                        // so another full pass is required.
                        flag = getAllVariablesSqlUpdate(algebra2, algebra2.getAllVariablesSqlUpdate(), algebraPrepareContext, false) ? false : flag;
                    }
                }

            } while (!flag);
        }
    }

    /**
     * Walks the algebra's operator tree with a fresh visitor and returns whether any call handler
     * added a new name to the given set, which is the algebra's own stored set.
     */
    private static boolean getAllVariablesSqlUpdate(Algebra algebra, Set allVariablesSqlUpdate,
            AlgebraPrepareContext algebraPrepareContext, boolean doDirectCalls) throws XQueryException
    {
        assert algebra != null;
        assert algebra.isSqlUpdate();
        assert allVariablesSqlUpdate != null;
        assert algebraPrepareContext != null;
        XOperator root = algebra.getRoot();
        assert root != null;
        AlgebraGetAllVariablesSqlUpdateVisitor algebraGetAllVariablesSqlUpdateVisitor = new AlgebraGetAllVariablesSqlUpdateVisitor();
        return algebraGetAllVariablesSqlUpdateVisitor
                .getAllVariablesSqlUpdate(root, allVariablesSqlUpdate, algebraPrepareContext, doDirectCalls);
    }

    /**
     * Post-order visitor that adds to a caller-supplied set; its fields are reset by
     * getAllVariablesSqlUpdate before each walk.
     */
    private static class AlgebraGetAllVariablesSqlUpdateVisitor extends
            AlgebraPostOrderVisitor
    {
        private Set allVariablesSqlUpdate;
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean doDirectCalls;
        /**
         * Set only by handleDirectCall and handleIndirectCall; additions from the propagation
         * visits and from visit(XEvaluate) do not change it.
         */
        private boolean isAdded;

        private boolean getAllVariablesSqlUpdate(XOperator root, Set allVariables, AlgebraPrepareContext algebraPrepareContext,
                boolean doDirectCalls) throws XQueryException
        {
            assert root != null;
            assert allVariables != null;
            assert algebraPrepareContext != null;
            this.algebraPrepareContext = algebraPrepareContext;
            allVariablesSqlUpdate = allVariables;
            this.doDirectCalls = doDirectCalls;
            boolean added = false;
            isAdded = added;
            // The set is changed in place, so the caller sees additions through the algebra's
            // stored reference.
            root.accept(this);
            return isAdded;
        }

        /**
         * In direct mode a primary-key evaluation contributes its single expression variable.
         * super.visit is not called on either branch.
         */
        public void visit(XEvaluate node) throws XQueryException
        {
            if (doDirectCalls && ExprUtil.isPkNode(node.getExpression()))
            {
                assert node.getExpressionVariables().size() == 1;
                Iterator iterator = node.getExpressionVariables().iterator();
                String variable = (String)iterator.next();
                allVariablesSqlUpdate.add(variable);
                return;
            } else
            {
                return;
            }
        }

        public void visit(XFunction function) throws XQueryException
        {
            // Direct mode: a sql delete or update call adds its first argument. Indirect mode: a
            // call to a non-external function whose algebra is an update algebra maps that
            // algebra's set onto this call's arguments.
            if (doDirectCalls && function.isSqlUpdate())
            {
                FunctionCall functionCall = (FunctionCall)function.getExpression();
                if (ExprUtil.isSqlDelete(functionCall) || ExprUtil.isSqlUpdate(functionCall))
                {
                    handleDirectCall(functionCall);
                }
            } else if (!doDirectCalls && !function.isExternal())
            {
                String functionName = function.getName();
                Algebra algebra = algebraPrepareContext.getAlgebra(functionName);
                assert algebra != null;
                if (algebra.isSqlUpdate())
                {
                    handleIndirectCall((FunctionCall)function.getExpression(), function.getFunctionDeclaration(), algebra);
                }
            }
            // In both modes the node is handed to the base visitor afterwards.
            super.visit(function);
        }

        public void visit(XIf node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            // Backward propagation: once the result of the if is tracked, the results of both
            // branches are tracked too. This fires only if the target was added before this node
            // is reached in the current walk.
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                targetVariable = AlgebraGetTargetVariable.getTargetVariable(node.getThenChild());
                allVariablesSqlUpdate.add(targetVariable);
                targetVariable = AlgebraGetTargetVariable.getTargetVariable(node.getElseChild());
                allVariablesSqlUpdate.add(targetVariable);
            }
            super.visit(node);
        }

        public void visit(XLet node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            // A let, rename, ungroup or window whose target is tracked makes its source tracked as
            // well; the same rule appears in the visits below.
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                targetVariable = node.getSourceVariable();
                allVariablesSqlUpdate.add(targetVariable);
            }
            super.visit(node);
        }

        public void visit(XRename node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                targetVariable = node.getSourceVariable();
                allVariablesSqlUpdate.add(targetVariable);
            }
            super.visit(node);
        }

        public void visit(XSequence node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            // When a sequence's target is tracked, the target variable of each of its children is
            // added.
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                for (Iterator iterator = node.iterator(); iterator.hasNext();)
                {
                    XOperator child = (XOperator)iterator.next();
                    targetVariable = AlgebraGetTargetVariable.getTargetVariable(child);
                    allVariablesSqlUpdate.add(targetVariable);
                }

            }
            super.visit(node);
        }

        public void visit(XUngroup node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                targetVariable = node.getSourceVariable();
                allVariablesSqlUpdate.add(targetVariable);
            }
            super.visit(node);
        }

        public void visit(XWindow node) throws XQueryException
        {
            String targetVariable = node.getTargetVariable();
            if (allVariablesSqlUpdate.contains(targetVariable))
            {
                targetVariable = node.getSourceVariable();
                allVariablesSqlUpdate.add(targetVariable);
            }
            super.visit(node);
        }

        /**
         * Adds the local name of the first argument, which is asserted to be a variable reference;
         * e.g. a call whose first argument is $row adds row. The non-short-circuit | keeps isAdded
         * true once it has been set.
         */
        private void handleDirectCall(FunctionCall functionCall)
        {
            assert functionCall != null;
            assert ExprUtil.isSqlDelete(functionCall) || ExprUtil.isSqlUpdate(functionCall);
            assert functionCall.hasArguments();
            ExpressionList expressionList = functionCall.getArguments();
            assert expressionList != null;
            assert expressionList.size() >= 1;
            VarName varName = (VarName)expressionList.get(0);
            assert varName != null;
            boolean added = false;
            added = allVariablesSqlUpdate.add(varName.getName().getLocalPart());
            isAdded = isAdded | added;
        }

        /**
         * Matches parameters to arguments by position. Example: declaration f($a, $b), the called
         * algebra's set holding b, and call f($x, $y); i is 1 at b, so y is added to this
         * algebra's set. Only names new to the set make isAdded true.
         */
        private void handleIndirectCall(FunctionCall functionCall, FunctionDecl functionDecl, Algebra calledAlgebra)
        {
            assert functionCall != null;
            assert functionDecl != null;
            assert calledAlgebra != null;
            assert calledAlgebra.isSqlUpdate();
            int i = 0;
            ExpressionIterator expressionIterator = functionDecl.getParameters().iterator();
            while (expressionIterator.hasNext())
            {
                Param param = (Param)expressionIterator.next();
                String variable = param.getName().getName().getLocalPart();
                if (calledAlgebra.getAllVariablesSqlUpdate().contains(variable))
                {
                    // Argument i is cast to VarName, so an argument at a tracked position must be
                    // a plain variable reference.
                    VarName name = (VarName)functionCall.getArguments().get(i);
                    boolean added = allVariablesSqlUpdate.add(name.getName().getLocalPart());
                    isAdded = isAdded | added;
                }
                i++;
            }
        }

    }

}
