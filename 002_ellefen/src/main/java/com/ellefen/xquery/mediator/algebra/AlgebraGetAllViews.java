/*
 * Builds the list of views of a non-view algebra, stores it on the algebra and returns it. A
 * pre-order walk turns each project operator without source info into a view through
 * AlgebraUtil.getView, and it never enters a project's children.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

public class AlgebraGetAllViews {

    /**
     * Meant to run once per algebra: it asserts that no views are stored yet and that at least one
     * view was found.
     */
    public static ArrayList getAllViews(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getType() != Algebra.TYPE_VIEW;
        assert algebra.getRoot() != null;
        assert algebra.getAllAlgebraViews() == null;
        AlgebraGetAllViewsVisitor algebraGetAllViews = new AlgebraGetAllViewsVisitor();
        ArrayList allViews = algebraGetAllViews.getAllViews(algebra);
        assert allViews != null;
        assert allViews.isEmpty() == false;
        algebra.setAllAlgebraViews(allViews);
        return allViews;
    }

    private static class AlgebraGetAllViewsVisitor extends AlgebraPreOrderVisitor {
        private ArrayList allViews;
        private Algebra algebra;

        private ArrayList getAllViews(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getType() != Algebra.TYPE_VIEW;
            assert algebra.getRoot() != null;
            assert algebra.getAllAlgebraViews() == null;
            this.algebra = algebra;
            XOperator root = algebra.getRoot();
            allViews = new ArrayList();
            root.accept(this);
            return allViews;
        }
    
        public void visit(XProject node) throws XQueryException {
            // Projects with source info are skipped; list order follows the order in which the
            // pre-order walk meets projects.
            if (node.getSourceInfo() == null) {
                Algebra algebraView = AlgebraUtil.getView(algebra, node);
                allViews.add(algebraView);
            }
            // the children of a project node are not visited
        }

    }
}
