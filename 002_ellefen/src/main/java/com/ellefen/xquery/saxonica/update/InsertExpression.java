package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.TreeReceiver;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.expr.Token;
import com.ellefen.xquery.saxon.expr.TypeChecker;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.Validation;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SequenceType;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.validate.SkipValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
* This class implements the expression:<br>
*   insert node origin
*            position (before|after|as (first|last) into) target 
* <br>
*/

public class InsertExpression extends BasicUpdatingExpression {

    /**
     * Evaluated lazily; only attribute nodes become InsertAttributeActions, and every other item
     * is copied into new nodes under the target tree.
     */
    private Expression sourceExpression;
    private Expression targetExpression;
    private int position;           // token code: 97 = before, 98 = after, otherwise an "into" variant
    private int constructionMode;   // validation mode code

    /**
    * Construct an InsertExpression
    * @param source expression identifying the nodes to be inserted
    * @param target expression identifying the target node for the insertion
    */

    public InsertExpression(Expression source, Expression target, int position, int constructionMode) {
        // position must be a valid index into Token.tokens, because explain() looks it up there.
        sourceExpression = source;
        targetExpression = target;
        this.position = position;
        this.constructionMode = constructionMode;
    }

    /**
    * Return an iterator over all the sub-expressions
    * @return an iteration of all sub-expressions explicitly contained in this expression.
    */

    public Iterator iterateSubExpressions() {
        // Source first, then target, so visitors see the operands in that order.
        return new PairIterator(sourceExpression, targetExpression);
    }

    /**
    * Simplify an expression
    * @return the simplified expression (or the original if unimproved)
    * @throws com.ellefen.xquery.saxon.trans.XPathException if an error is discovered during expression rewriting
    * @param visitor an expression visitor
    */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        sourceExpression = visitor.simplify(sourceExpression);
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    /**
    * Type-check the expression
    * @return the checked expression
    * @param visitor an expression visitor
    */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.typeCheck(sourceExpression, contextItemType);
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        RoleLocator role = new RoleLocator(
        		10, "insert", 1);
        // Static type errors use the same codes as the run-time kind checks: XUTY0006 for
        // before/after and XUTY0005 for the "into" variants.
        String errcode = (position==97 || position==98 ?
                "XUTY0006" : "XUTY0005");
        role.setErrorCode(errcode);
        // The target must be exactly one node. The check may wrap targetExpression, so its result
        // replaces the field.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.SINGLE_NODE, false,
                role, visitor);
        return this;
    }

    /**
     * Optimize the expression
     * @return the optimized expression
     * @param visitor an expression visitor
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.optimize(sourceExpression, contextItemType);
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    /**
     * Offer promotion for s subexpression. This method is called during
     * optimization for an expression that appears in a context where there is potential for promotion or cancellation of
     * subexpressions, for example `(total-weight div 2)`: if the analysis shows that the weight is constant (even when
     * the rest of the containing expression is not) then promotion will move this constant expression to the top level
     * so that it is evaluated once only. Returns an expression equivalent to the original (the original may be
     * changed in situ, if it has not already been evaluated) but with subexpressions promoted appropriately.
     *
     * @param offer details of the offer, for example the offer to move
     *              expressions that don't depend on the context to an outer level in
     *              the containing expression
     * @return the promoted expression
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer takes over the whole expression, its result replaces this one and the
        // operands are left untouched.
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        }
        else {
            sourceExpression = doPromotion(sourceExpression, offer);
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }

    /**
    * Copy an expression.
    * @return the copy of the original expression
    */

    public Expression copy() {
        return new InsertExpression(
            sourceExpression.copy(), targetExpression.copy(), position, constructionMode);
    }

    /**
    * Diagnostic print of expression structure. The abstract expression tree
    * is written to the supplied output destination.
    */

    public void explain(ExpressionPresenter out) {
        out.startElement("insert");
        out.emitAttribute("position", Token.tokens[position]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        sourceExpression.explain(out);
        targetExpression.explain(out);
        out.endElement();
    }

    /**
    * Evaluate the expression, to return a set of pending updates
    * @throws com.ellefen.xquery.saxon.trans.XPathException if evaluation fails
    * @param context the dynamic evaluation context
    * @param list collects the pending update list
    */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList list)
    throws XPathException {
        List inserted = new ArrayList();
        // An empty target yields null and raises XUDY0027. The static check has already ruled out
        // more than one node.
        NodeInfo targ = (NodeInfo)targetExpression.evaluateItem(context);
        if (targ == null) {
            XPathException err = new XPathException("Target of insert expression must not be empty",
                    "XUDY0027");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        int targetKind = targ.getNodeKind();
        // The allowed target kinds depend on position: siblings for before/after, and a container
        // for the "into" variants.
        if (position == 97 || position == 98) {
            // element, text, comment, processing-instruction
            if (targetKind==1 || targetKind==3 ||
                    targetKind==8 || targetKind==7) {
                // ok
            } else {
                XPathException err = new XPathException(
                        "When inserting before or after a node, that node must be an element, text, " +
                        "comment, or processing-instruction node", "XUTY0006");
                err.setLocator(this);
                err.setXPathContext(context);
                throw err;
            }
        } else {
            // element or document
            if (targetKind==1 || targetKind==9) {
                // ok
            } else {
                XPathException err = new XPathException(
                        "When inserting into a target node, that node must be an element or document node", "XUTY0005");
                err.setLocator(this);
                err.setXPathContext(context);
                throw err;
            }
        }        
        // Before/after inserts among the target's siblings, so the node that changes is its
        // parent; "into" changes the target itself. A parentless target gives null, which fails
        // the next test and raises SXUP0081.
        NodeInfo parent = (position == 97 || position == 98 ?
                targ.getParent() : targ);
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of insert expression is not updateable", "SXUP0081");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        // Attributes are queued at once as separate actions. All other items are collected here
        // and built into new nodes after the loop.
        SequenceIterator iter = sourceExpression.iterate(context);
        // Set by the first non-attribute item, atomic values included. For example (@a, @c, <b/>)
        // passes, but (@a, <b/>, @c) raises XUTY0004 at @c.
        boolean afterNonAttribute = false;
        while (true) {
            Item source = iter.next();
            if (source == null) break;
            if (source instanceof NodeInfo && ((NodeInfo)source).getNodeKind()==Type.ATTRIBUTE) {
                if (afterNonAttribute) {
                    XPathException err = new XPathException("Attributes must precede non-attributes in the list of nodes to be inserted",
                        "XUTY0004");
                    err.setLocator(this);
                    err.setXPathContext(context);
                    throw err;
                }
                // Attributes need an element to hold them. For before/after that is the target's
                // parent; for "into" it is the target itself.
                if (parent.getNodeKind() != Type.ELEMENT) {
                    XPathException err;
                    if (position == 97 || position == 98) {
                        err = new XPathException("When inserting an attribute before or after a node, " +
                                "that node must have a parent and the parent must be an element",
                                "XUDY0030");
                    } else {
                        err = new XPathException("When inserting an attribute into a target node, " +
                                "the target node must be an element", "XUTY0022");                   	
                    }
                    err.setLocator(this);
                    err.setXPathContext(context);
                    throw err;
                }
                NodeInfo source2 = (NodeInfo)source;
                // The source's type annotation and ID/IDREF flags are kept only when
                // constructionMode is 3. Otherwise the fixed default annotation is used and only
                // the xml:id flag can be set.
                int annotation = 631;
                if (constructionMode == 3) {
                    annotation = source2.getTypeAnnotation();
                }
                int properties = 0;
                if (constructionMode == 3) {
                    if (source2.isId()) {
                        properties |= 0x800;
                    }
                    if (source2.isIdref()) {
                        properties |= 0x1000;
                    }
                } else if (source2.getFingerprint() == StandardNames.XML_ID) {
                    // for xml:id, this is done even if no validation takes place
                    properties |= 0x800;
                }
                // The list may reject the action for a namespace binding conflict. Location and
                // context are filled in only if the error lacks them.
                try {
                    ((PendingUpdateListImpl)list).add(new InsertAttributeAction(
                        parent, source2.getNameCode(), annotation,
                        source2.getStringValue(), properties));
                } catch (XPathException err) {
                	err.maybeSetLocation(this);
                	err.maybeSetContext(context);
                	throw err;
                }
            } else {
                afterNonAttribute = true;
                inserted.add(source);
            }
        }

        // With no non-attribute items, no InsertAction is added.
        if (!inserted.isEmpty()) {

            // Build the nodes to be inserted as children of a new document created
            // by the builder of the target tree

            context.newMinorContext().setOrigin(this);

            // The new nodes are built by the target tree's own builder so they can be attached to
            // that tree. They are built as children of a temporary document and then read back off
            // its child axis.
            Builder builder = ((MutableNodeInfo)parent).newBuilder();
            Controller controller = context.getController();
            builder.setLineNumbering(controller.getConfiguration().isLineNumbering());

            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(getHostLanguage());
            builder.setPipelineConfiguration(pipe);

            Receiver receiver = builder;
            // When constructionMode is 4, a SkipValidator is placed between the tree receiver and
            // the builder.
            if (constructionMode == 4) {
                SkipValidator sv = new SkipValidator();
                sv.setPipelineConfiguration(pipe);
                sv.setUnderlyingReceiver(receiver);
                receiver = sv;
            }

            // open and startDocument must come before any append, and endDocument and close must
            // come before the builder's root is read.
            TreeReceiver ninr = new TreeReceiver(receiver);
            ninr.setPipelineConfiguration(pipe);

            ninr.open();
            ninr.startDocument(0);

            Iterator iter2 = inserted.iterator();
            while (iter2.hasNext()) {
                Item origin = (Item)iter2.next();
                // Each item is copied with all its in-scope namespaces.
                ninr.append(origin, 0, NodeInfo.ALL_NAMESPACES);
            }
            ninr.endDocument();
            ninr.close();

            DocumentInfo doc = (DocumentInfo)builder.getCurrentRoot();
            // child axis of the new document
            Value parts = Value.asValue(SequenceExtent.makeSequenceExtent(doc.iterateAxis((byte) 3)));
            int size = parts.getLength();
            // InsertAction takes an array, so the children are copied out of the sequence in
            // document order.
            NodeInfo[] toBeinserted = new NodeInfo[size];
            for (int i=0; i<size; i++) {
                toBeinserted[i] = (NodeInfo)parts.itemAt(i);
            }

            // In the code below we require that this node is a MutableNodeInfo
            ((PendingUpdateListImpl)list).add(
                    new InsertAction(toBeinserted, (MutableNodeInfo)targ, position));
        }
    }


}
