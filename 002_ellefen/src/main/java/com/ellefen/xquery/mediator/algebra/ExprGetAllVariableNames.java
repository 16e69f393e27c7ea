/*
 * Collects the free variables of an expression: each variable reference whose local name was not
 * introduced by a declaration visited earlier in the same walk. One entry point returns the
 * VarName nodes themselves and the other returns their local-name strings. Each call creates a
 * fresh visitor, so no state survives between calls. Both visitors share the declaration tracking
 * in their common base and differ only in what they add to the result set.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

class ExprGetAllVariableNames {
    private ExprGetAllVariableNames() {
    }
    
    static Set getVarNameExpressions(Expression expr) throws XQueryException {
        return new ExprGetAllVarNameExpressionsVisitor().getAllVarNameExpressions(expr);
    }
    
    static Set getVariableNames(Expression expr) throws XQueryException {
        return new ExprGetAllVariableNamesVisitor().getAllVariableNames(expr);
    }
    
    /**
     * Names are never removed from the set. A name declared anywhere earlier in the walk therefore
     * hides every later reference with that local name.
     */
    private static abstract class ExprGetAllVariablesVisitor extends ExprAllVisitor {
        protected Set declaredVariables;
    
        public void visit(VarDecl varDecl) throws XQueryException {
            // Created lazily, so a null set means no declaration has been seen yet; the reference
            // visitors check for null before using it.
            if (this.declaredVariables == null) {
                this.declaredVariables = new HashSet();
            }
            // The name is added before the base visitor walks into the declaration, so references
            // inside it and after it count as bound, while references visited before it do not.
            declaredVariables.add(varDecl.getName().getLocalPart());
            super.visit(varDecl);
        }
    }

    private static class ExprGetAllVarNameExpressionsVisitor extends ExprGetAllVariablesVisitor {
        private Set allVariables;
        /**
         * Counts kept references rather than distinct ones; it only decides when the result set is
         * replaced.
         */
        private int nrOfVariables;
    
        private Set getAllVarNameExpressions(Expression expr) throws XQueryException {
            assert expr != null;
        
            // Starts from the set AlgebraUtil.getVarSet(0) gives; when the walk finds no free
            // reference, that set is returned as is.
            nrOfVariables = 0;
            allVariables = AlgebraUtil.getVarSet(0);
        
            expr.accept(this);
        
            return allVariables;
        }
        
        public void visit(VarName varName) throws XQueryException {
            String variableName = varName.getName().getLocalPart();
        
            // Variables declared inside the expression are not free
            if (declaredVariables != null && declaredVariables.contains(variableName)) {
                return;
            }

            ++nrOfVariables;
        
            // The first reference swaps in the set from getVarSet(1). The second copies the single
            // existing entry into a new HashSet, and later ones add straight to it. Example:
            // references $a, $b, $a give counts 1, 2, 3, with the HashSet in use from the second
            // on.
            if (nrOfVariables == 1) {
                assert allVariables.isEmpty();
                allVariables = AlgebraUtil.getVarSet(1);
            }
            else if (nrOfVariables == 2) {
                assert allVariables.size() == 1;
                VarName oldVarName = (VarName)allVariables.iterator().next();
                assert oldVarName != null;
                allVariables = new HashSet();
                allVariables.add(oldVarName);
            }
    
            allVariables.add(varName);
        }
    }
    
    private static class ExprGetAllVariableNamesVisitor extends ExprGetAllVariablesVisitor {
        private Set allVariables;
        private int nrOfVariables;
    
        private Set getAllVariableNames(Expression expr) throws XQueryException {
            assert expr != null;
        
            nrOfVariables = 0;
            allVariables = AlgebraUtil.getVarSet(0);
        
            expr.accept(this);
        
            return allVariables;
        }
        
        public void visit(VarName varName) throws XQueryException {
            String variableName = varName.getName().getLocalPart();
        
            // Variables declared inside the expression are not free
            if (declaredVariables != null && declaredVariables.contains(variableName)) {
                return;
            }
        
            // Same three-stage set growth as the node collector, but with strings, so repeated
            // references collapse: $a, $b, $a leaves {a, b} after three counts.
            ++nrOfVariables;
        
            if (nrOfVariables == 1) {
                assert allVariables.isEmpty();
                allVariables = AlgebraUtil.getVarSet(1);
            }
            else if (nrOfVariables == 2) {
                assert allVariables.size() == 1;
                String oldVariableName = (String)allVariables.iterator().next();
                assert oldVariableName != null;
                allVariables = new HashSet();
                allVariables.add(oldVariableName);
            }
        
            allVariables.add(variableName);
        }
    }
}
