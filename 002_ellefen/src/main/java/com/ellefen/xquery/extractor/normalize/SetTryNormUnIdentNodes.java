/*
 * Marks which expressions must be normalized again. While walking the tree, each computed node
 * constructor, XMLQUERY function call, or reference to a variable bound to such a call that has no
 * normalization context gets its try-normalization flag set. The same flag is set on its ancestors
 * up to, but not including, the boundary held in top. That node then becomes the boundary while
 * its subtree is walked. setTryNormUnIdentNodes must set the first boundary before traversal.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

class SetTryNormUnIdentNodes extends AllExpressionVisitor {

    /**
     * Boundary of the upward marking walk; it must be the visited node itself or one of its
     * ancestors, or the walk in visitNode runs past the root.
     */
    private Expression top;

    public void setTryNormUnIdentNodes(Expression d_top) {
        this.top = d_top;
    }

    public void visit(CompAttrConstructor d_anode)
        throws XQueryException
    {
        // Attributes in the SQL adaptor namespace are skipped
        if (((d_anode.getName().getExpressionKind() == Expression.QNAME) &&
             (((QName) d_anode.getName()).getNamespaceURI() != null) &&
             (((QName) d_anode.getName()).getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")))) {
            // Returning here also skips the attribute's name and content, so nothing below it is
            // marked.
            return;
        }

        // A node that already has a normalization context is left unmarked and its children are
        // not visited either.
        if (visitNode(d_anode)) {
            // Saving and restoring top keeps the boundary right for later siblings: once this
            // subtree is done, marks again stop at the enclosing marked node, not at this one.
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(CompDocConstructor d_anode)
        throws XQueryException
    {
        if (visitNode(d_anode)) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(CompElemConstructor d_anode)
        throws XQueryException
    {
        if (visitNode(d_anode)) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(CompTextConstructor d_anode)
        throws XQueryException
    {
        if (visitNode(d_anode)) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(CompCommentConstructor d_anode)
        throws XQueryException
    {
        if (visitNode(d_anode)) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(CompPIConstructor d_anode)
        throws XQueryException
    {
        if (visitNode(d_anode)) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    public void visit(FunctionCall d_anode)
        throws XQueryException
    {
        // Only XMLQUERY calls are marking points; any other call is just traversed, so marks can
        // still come from its arguments.
        if (NormalizeVisitorUtil.isFunctionCall(d_anode, SqlConstants.QN_XMLQUERY)) {

            if (visitNode(d_anode)) {
                Expression savedTopNode = top;
                top = d_anode;
                super.visit(d_anode);
                top = savedTopNode;
            }
        } else {
            super.visit(d_anode);
        }
    }

    public void visit(VarName d_anode)
        throws XQueryException
    {
        // A variable reference counts as a marking point only when its declaration is bound to an
        // XMLQUERY call.
        if ((NormalizeVisitorUtil.isFunctionCall(d_anode.getVariableDeclaration().getExpression(),
                                                 SqlConstants.QN_XMLQUERY)) &&
            (visitNode(d_anode))) {
            Expression savedTopNode = top;
            top = d_anode;
            super.visit(d_anode);
            top = savedTopNode;
        }
    }

    /**
     * Returns true and marks only when d_expr has no normalization context. Example: with d_expr
     * two levels below top, d_expr and its parent are flagged and top is not; if d_expr equals
     * top, nothing is flagged yet true is still returned.
     */
    private boolean visitNode(Expression d_expr)
        throws AbortException,
               XQueryException
    {
        Object ctx = d_expr.getNormalizationContext();

        if (ctx == null) {
            // Mark all expressions from d_expr to top
            // as "TryNormalization"
            Expression expr = d_expr;
            while (expr != top) {
                assert(expr != null);
                expr.setTryNormalization(true);
                expr = expr.getParent();
            }
            return true;
        }
        return false;
    }

}
