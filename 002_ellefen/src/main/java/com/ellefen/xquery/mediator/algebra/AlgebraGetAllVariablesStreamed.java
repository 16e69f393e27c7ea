/*
 * Collects the variables bound to streamed sources in one algebra's operator tree. A pre-order
 * visitor records one variable per streamed XSource: its only declared variable, or else the last
 * variable declared in its FLWOR expression. Algebras that report no stream sources skip the walk.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlgebraGetAllVariablesStreamed {

    /**
     * Returns Collections.EMPTY_SET, which is immutable, when the algebra reports no stream
     * sources; otherwise it returns a new HashSet built by the visitor.
     */
    public static Set getAllVariablesStreamed(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        XOperator root = algebra.getRoot();
        if (algebra.getNrOfStreamSources() > 0) {
            AlgebraGetAllVariablesStreamedVisitor algebraGetAllVariablesStreamedVisitor = 
                new AlgebraGetAllVariablesStreamedVisitor();
        
            return algebraGetAllVariablesStreamedVisitor.getAllVariablesStreamed(root);
        }
        return Collections.EMPTY_SET;
    }

    private static class AlgebraGetAllVariablesStreamedVisitor extends AlgebraPreOrderVisitor {
        private Set allVariablesStreamed;

        private Set getAllVariablesStreamed(XOperator root) throws XQueryException {
            assert root != null;
            allVariablesStreamed = new HashSet();
            root.accept(this);
            return allVariablesStreamed;
        }
        
        public void visit(XSource source) throws XQueryException {
            boolean result = false;
            // Non-stream sources add nothing. This method does not call super.visit, so nothing
            // below a source is walked from here.
            if (source.getSourceId().isStream()) {
                if (source.getAllDeclaredVariables().size() == 1) {
                    String targetVariable = (String) source.getAllDeclaredVariables().iterator().next();
                    assert targetVariable != null;
                    result = allVariablesStreamed.add(targetVariable);
                    // The assertion requires each streamed variable to be recorded only once
                    // across the whole tree.
                    assert result;      
                } else {
                    // With other than one declared variable, the expression must be a FLWORExpr;
                    // its last variable declaration is taken as the streamed one.
                    FLWORExpr flworExpr = (FLWORExpr) source.getExpression();
                    ExpressionList variableList = flworExpr.getVariables();
                    VarDecl varDecl = (VarDecl) variableList.get(variableList.size() - 1);
                    assert varDecl != null;
                    String targetVariable = varDecl.getName().getLocalPart(); 
                    assert targetVariable != null;
                    result = allVariablesStreamed.add(targetVariable);
                    assert result;
                }
            }
        }    
    }

}
