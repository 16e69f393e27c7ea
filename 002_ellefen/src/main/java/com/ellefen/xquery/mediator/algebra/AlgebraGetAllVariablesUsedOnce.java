/*
 * Counts how often each variable is used across an operator tree and derives the set of variables
 * used once from those counts. A pre-order visitor increments a per-variable counter for each
 * variable an operator reads: expression variables, external variables, source variables and child
 * target variables. The public methods either return the count map itself or pass it to
 * AlgebraUtil.getAllVariablesUsedOnce. The nopro flag decides whether labeled projects are treated
 * as leaves or walked into.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraGetAllVariablesUsedOnce {

    /**
     * Uses the default of stopping at labeled project subtrees.
     */
    public static Set getAllVariablesUsedOnce(XOperator root) throws XQueryException {
        assert root != null;
        Map variableToCounterMapping = getVariableToCounterMapping(root);
        return AlgebraUtil.getAllVariablesUsedOnce(variableToCounterMapping);
    }


    /**
     * nopro becomes stopAtLabeledSubtree: true counts a labeled project's external variables and
     * stops there, while false walks into the project instead.
     */
    public static Set getAllVariablesUsedOnce(XOperator root, boolean nopro) throws XQueryException {
        assert root != null;
        Map variableToCounterMapping = getVariableToCounterMapping(root, nopro);
        return AlgebraUtil.getAllVariablesUsedOnce(variableToCounterMapping);
    }

    /**
     * Maps variable names to counters as kept by Counter.increase; a variable that is never read
     * gets no entry.
     */
    public static Map getVariableToCounterMapping(XOperator root) throws XQueryException {
        assert root != null;
        AlgebraGetVariableToCounterMappingVisitor visitor = new AlgebraGetVariableToCounterMappingVisitor();
        return visitor.getVariableToCounterMapping(root);
    }

    public static Map getVariableToCounterMapping(XOperator root, boolean nopro) throws XQueryException {
        assert root != null;
        AlgebraGetVariableToCounterMappingVisitor visitor = 
        new AlgebraGetVariableToCounterMappingVisitor();
        return visitor.getVariableToCounterMapping(root, nopro);
    }

    /**
     * stopAtLabeledSubtree is inherited from AlgebraPreOrderVisitor; it is set before each walk
     * because visit(XProject) reads it.
     */
    private static class AlgebraGetVariableToCounterMappingVisitor extends AlgebraPreOrderVisitor {
        private Map map;

        private Map getVariableToCounterMapping(XOperator root) throws XQueryException {
            assert root != null;
            map = new HashMap();
            // Fixed to true here, matching the one-argument getAllVariablesUsedOnce.
            stopAtLabeledSubtree = true;
            root.accept(this);
            return map;
        }

        private Map getVariableToCounterMapping(XOperator root, boolean stopAtLabeledSubtree) throws XQueryException {
            assert root != null;
            map = new HashMap();
            this.stopAtLabeledSubtree = stopAtLabeledSubtree;
            root.accept(this);
            return map;
        }

        public void visit(XDJoin node) throws XQueryException {
            // Join nodes without an expression contribute no uses.
            if (node.getExpression() != null) {
                Set allTargetVariables = node.getExpressionVariables();
                handleUsedVariables(allTargetVariables);
            }
    
            super.visit(node);
        }
    
        public void visit(XEvaluate node) throws XQueryException {
            Set allExternalVariables = node.getAllExternalVariables();
            handleUsedVariables(allExternalVariables);
            super.visit(node);
        }
    
        public void visit(XEvery node) throws XQueryException {
            Set allExpressionVariables = node.getExpressionVariables();
            handleUsedVariables(allExpressionVariables);        
            super.visit(node);
        }
    
        public void visit(XFunction node) throws XQueryException {
            Set allExternalVariables = node.getAllExternalVariables();
            handleUsedVariables(allExternalVariables);        
            super.visit(node);
        }
    
        public void visit(XIf node) throws XQueryException {
            String targetVariable;
            // A branch whose root is an XRETURN is skipped here; visit(XReturn) counts that node's
            // own target variable when it is reached.
            if (node.getThenChild().getOperatorKind() != XOperator.XRETURN) {
                targetVariable = AlgebraGetTargetVariable.getTargetVariable(node.getThenChild());
                handleUsedVariable(targetVariable);
            }
    
            if (node.getElseChild().getOperatorKind() != XOperator.XRETURN) {
                targetVariable = AlgebraGetTargetVariable.getTargetVariable(node.getElseChild());
                handleUsedVariable(targetVariable);
            }
        
            // The if's own condition variables are counted in addition to the branch targets.
            Set allExpressionVariables = node.getExpressionVariables();
            handleUsedVariables(allExpressionVariables);
    
            super.visit(node);
        }
    
        public void visit(XJoin node) throws XQueryException {
            if (node.getExpression() != null) {
                Set allTargetVariables = node.getExpressionVariables();
                handleUsedVariables(allTargetVariables);
            }
            
            super.visit(node);
        }
    
        public void visit(XLet node) throws XQueryException {
            // Same XRETURN rule as in visit(XIf): the source is counted here only when the child
            // is not a return node.
            if (node.getChild().getOperatorKind() != XOperator.XRETURN) {
                String sourceVariable = node.getSourceVariable();
                handleUsedVariable(sourceVariable);
            }
    
            super.visit(node);
        }
    
        public void visit(XProject node) throws XQueryException {
            // A labeled project (non-null source info) is a leaf: its external variables are
            // counted and its subtree is not visited. Otherwise the project adds nothing itself
            // and the walk continues into it.
            if (stopAtLabeledSubtree && node.getSourceInfo() != null) {
                Set allExternalVariables = node.getAllExternalVariables();
                handleUsedVariables(allExternalVariables);
            } else {
                super.visit(node);
            }
        }        
    
        public void visit(XRename node) throws XQueryException {
            if (node.getChild().getOperatorKind() != XOperator.XRETURN) {
                String sourceVariable = node.getSourceVariable();
                handleUsedVariable(sourceVariable);
            }
            
            super.visit(node);
        }
        
        public void visit(XReturn node) throws XQueryException {
            String targetVariable;
            targetVariable = node.getTargetVariable();
            // Each return node counts its target variable once; e.g. a variable read by one
            // XSelect expression and one XReturn ends with count 2.
            handleUsedVariable(targetVariable);        
            super.visit(node);
        }
       
        public void visit(XSelect node) throws XQueryException {
            Set allExpressionVariables = node.getExpressionVariables();
            handleUsedVariables(allExpressionVariables);
            super.visit(node);
        }
        
        public void visit(XSequence node) throws XQueryException {
            for (int i = 0, n = node.size(); i < n; i++) {
                XOperator child = node.getChild(i);
                if (child.getOperatorKind() != XOperator.XRETURN) {
                    String targetVariable = AlgebraGetTargetVariable.getTargetVariable(child);            
                    handleUsedVariable(targetVariable);
                }
            }
            super.visit(node);
        }
        
        public void visit(XSome node) throws XQueryException {
            Set allExpressionVariables = node.getExpressionVariables();
            handleUsedVariables(allExpressionVariables);        
            super.visit(node);
        }
        
        public void visit(XSort node) throws XQueryException {
            // Sort variables come from scanning the sort expression for variable names rather than
            // from a stored variable set.
            Set allExpressionVariables = ExprGetAllVariableNames.getVariableNames(node.getExpression());
            handleUsedVariables(allExpressionVariables);        
            super.visit(node);
        }
        
        /**
         * The source, tag, ungroup and update visits do not call super.visit, so the walk goes no
         * further below these nodes.
         */
        public void visit(XSource node) throws XQueryException {
            Set allExternalVariables = node.getAllExternalVariables();
            handleUsedVariables(allExternalVariables);        
        }
        
        public void visit(XTag node) throws XQueryException {
            Set allExternalVariables = node.getAllExternalVariables();
            handleUsedVariables(allExternalVariables);        
        }
        
        public void visit(XUngroup node) throws XQueryException {
            // Unlike let, rename and window, the ungroup source is counted without checking the
            // child's kind.
            String sourceVariable = node.getSourceVariable();
            handleUsedVariable(sourceVariable);
        }
    
        public void visit(XUpdate node) throws XQueryException {
            Set allExternalVariables = node.getAllExternalVariables();
            handleUsedVariables(allExternalVariables);
        }
    
        public void visit(XWindow node) throws XQueryException {
            if (node.getChild().getOperatorKind() != XOperator.XRETURN) {
                String sourceVariable = node.getSourceVariable();
                handleUsedVariable(sourceVariable);
            }
            
            super.visit(node);
        }
    
        /**
         * Each name in the set is counted once, so one node adds at most one use per distinct
         * variable through this path.
         */
        private void handleUsedVariables(Set used) {
            assert used != null;
            for (Iterator iterator = used.iterator(); iterator.hasNext(); ) {
                String variable = (String) iterator.next();
                handleUsedVariable(variable);
            }
        }
    
        /**
         * Counter.increase bumps the entry for the name in the shared map; a null name fails the
         * assertion.
         */
        private void handleUsedVariable(String variable) {
            assert variable != null;
            Counter.increase(map, variable);
        }

    }
}
