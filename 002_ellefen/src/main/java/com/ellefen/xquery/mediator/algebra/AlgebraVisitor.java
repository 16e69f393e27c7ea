/*
 * Declares the visitor contract over algebra operators: one visit overload for each operator
 * class. Each overload may throw XQueryException, so a pass over the tree can stop with an error
 * at any node.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

/**
 * Any implementing class must supply all 22 overloads, because Java selects the overload from the
 * argument's declared type.
 */
public interface AlgebraVisitor {

    public void visit(XDeclare xdeclare) throws XQueryException;
    public void visit(XDJoin xdjoin) throws XQueryException;
    public void visit(XEvaluate xevaluate) throws XQueryException;
    public void visit(XEvery xevery) throws XQueryException;
    public void visit(XFunction xfunction) throws XQueryException;
    public void visit(XIf xif) throws XQueryException;
    public void visit(XJoin xjoin) throws XQueryException;
    public void visit(XLet xlet) throws XQueryException;
    public void visit(XOuterJoin xouterjoin) throws XQueryException;
    public void visit(XProject xproject) throws XQueryException;
    public void visit(XRename xrename) throws XQueryException;
    public void visit(XReturn xreturn) throws XQueryException;
    public void visit(XSequence xsequence) throws XQueryException;
    public void visit(XSelect xselect) throws XQueryException;
    public void visit(XSome xsome) throws XQueryException;
    public void visit(XSort xsort) throws XQueryException;
    public void visit(XSource xsource) throws XQueryException;
    public void visit(XTag xtag) throws XQueryException;
    public void visit(XTransform xtransform) throws XQueryException;
    public void visit(XUpdate xupdate) throws XQueryException;
    public void visit(XUngroup xungroup) throws XQueryException;
    public void visit(XWindow xwindow) throws XQueryException;

}
