/*
 * Builds the XQuery Update "replace node" expression: simplify, typeCheck, optimize and promote
 * each rewrite both operands in place, and evaluatePendingUpdates turns one evaluation into
 * pending actions. At update time the target is evaluated and checked, then the replacement
 * sequence is read item by item. An attribute target yields one ReplaceAttributeAction, carrying
 * either the single replacement attribute or the -1 name code that means removal. Any other target
 * yields one ReplaceNodeAction whose content is copies of the replacement items, built as children
 * of a new document on the parent's tree.
 */
package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ReceiverOptions;
import com.ellefen.xquery.saxon.event.TreeReceiver;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.expr.TypeChecker;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Axis;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.Validation;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.NodeImpl;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SequenceType;
import com.ellefen.xquery.saxon.value.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the logic for an "replace node" expression.
 */
public class ReplaceNodeExpression extends BasicUpdatingExpression
{
    /**
     * Must evaluate to a single node; typeCheck enforces this statically and
     * evaluatePendingUpdates rejects empty, namespace, document and parentless targets at run
     * time.
     */
    private Expression targetExpression;
    private Expression replacement;
    /**
     * Compared with Validation.PRESERVE: when equal, attribute replacements keep their annotation
     * and ID/IDREF properties, and ReplaceNodeAction receives preserveTypes true.
     */
    private int constructionMode;

    /**
     * Construct a replace node expression
     * @param targetExpression the expression that identifies the node to be replaced
     * @param replacement the sequence of nodes that are to replace the target node
     * @param constructionMode the construction mode (preserve or strip)
     */

    public ReplaceNodeExpression(Expression targetExpression, Expression replacement, int constructionMode) {
        this.targetExpression = targetExpression;
        this.replacement = replacement;
        this.constructionMode = constructionMode;
    }

    /**
     * Iterate subexpressions
     */

    public Iterator iterateSubExpressions() {
        // Yields the target first, then the replacement, so tree visitors reach both operands.
        return new PairIterator(targetExpression, replacement);
    }

    /**
     * Simplify the expression
     * @param visitor The expression visitor
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

    /**
     * Perform type checking
     * @param visitor An expression visitor
     * @param contextItemType The type of the context item
     * @return the checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType
            ) throws XPathException {

        // Only the target gets a static cardinality check below; the replacement may be any
        // sequence, and its items are checked one by one during evaluatePendingUpdates.
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);

        // check that the target expression is a single node

        RoleLocator role0 = new RoleLocator(10, "replace", 0);
        // A static mismatch on the target is reported with this code rather than the generic
        // type-error code.
        role0.setErrorCode("XUTY0008");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                                SequenceType.SINGLE_NODE, false, role0, visitor);

        return this;
    }

    /**
     * Optimize the expression
     * @param visitor The expression visitor
     * @param contextItemType The context item type
     * @return The optimized expression
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    /**
     * Promote subexpressions
     * @param offer
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer takes the whole expression, its result replaces this one and the operands
        // are left unpromoted.
        Expression exp = offer.accept(this);
        if (exp != null) return exp;
        targetExpression = doPromotion(targetExpression, offer);
        replacement = doPromotion(replacement, offer);
        return this;
    }

    /**
     * Copy this expression
     * @return The copy
     */

    public Expression copy() {
        // The copy gets copies of both operands and the same construction mode.
        return new ReplaceNodeExpression(targetExpression.copy(), replacement.copy(), constructionMode);
    }

    /**
     * Diagnostic print of expression structure
     * @param out Destination for output
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("replaceNodes");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the content expression to yield a sequence of nodes to be replaced
     * @param context the run-time evaluation context
     * @param pul    the pending update list
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Collects the non-attribute replacement items in order; it is used only when the target
        // is not an attribute.
        List sourceList = new ArrayList();
        // evaluateItem returns null for an empty target, which the next check turns into XUDY0027.
        NodeInfo target = (NodeInfo)targetExpression.evaluateItem(context);

        if (target == null) {
            XPathException err =
                new XPathException("Target of replace expression must not be empty", "XUDY0027");
            err.setLocator(this);
            throw err;
        }
        int targetNodeKind = target.getNodeKind();
        if (targetNodeKind == Type.NAMESPACE) {
            XPathException err =
                new XPathException("Target of replace expression must not be a namespace node", "XUTY0008");
            err.setLocator(this);
            throw err;
        }
        if (targetNodeKind == Type.DOCUMENT) {
            XPathException err =
                new XPathException("Target of replace expression must not be a document node", "XUTY0008");
            err.setLocator(this);
            throw err;
        }

        // Replacement happens in the parent's place, so a node without a parent cannot be
        // replaced.
        NodeInfo parent = target.getParent();
        if (parent == null) {
            XPathException err =
                new XPathException("Target node of replace expression has no parent", "XUDY0009");
            err.setLocator(this);
            throw err;
        }

        // Updateability is tested on the parent because both action kinds change it: attributes
        // are removed from and put on the parent, and ReplaceNodeAction removes the parent's type
        // annotation.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err =
                new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            err.setLocator(this);
            throw err;
        }

        // Works as a flag: after the first attribute item it is 1, so a second attribute item
        // throws XUTY0011.
        int attributeCount = 0;	// set to 1 when it has been seen
        SequenceIterator sourceNodes;
        sourceNodes = replacement.iterate(context);
        while (true) {
            Item item = sourceNodes.next();
            if (item == null){
                 break;
            }
            // Non-node items count as non-attributes, so they go to sourceList and are appended
            // into the new document later.
            boolean isAttribute = item instanceof NodeInfo && ((NodeInfo)item).getNodeKind()==Type.ATTRIBUTE;

            if (isAttribute) {
                if (targetNodeKind != Type.ATTRIBUTE){
                    XPathException err =
                        new XPathException("An attribute node cannot replace a node that is not itself an attribute", "XUTY0010");
                    err.setLocator(this);
                    throw err;
                }
                if (attributeCount != 0){
                    XPathException err =
                        new XPathException("An attribute node cannot be replaced with a sequence of several attributes", "XUTY0011");
                    err.setLocator(this);
                    throw err;
                }
                attributeCount = 1;
                NodeInfo attribute = (NodeInfo)item;
                // Outside preserve mode the new attribute gets this fixed annotation and no ID or
                // IDREF properties.
                int typeAnnotation = 631;
                int properties = 0;
                if (constructionMode == Validation.PRESERVE) {
                    typeAnnotation = attribute.getTypeAnnotation();
                    if (attribute.isId()) {
                        properties |= ReceiverOptions.IS_ID;
                    }
                    if (attribute.isIdref()) {
                        properties |= ReceiverOptions.IS_IDREF;
                    }
                }
                // The action removes the target's name code from the parent, then puts an
                // attribute with the replacement's name code, annotation, string value and
                // properties.
                try {
                    ((PendingUpdateListImpl)pul).add(new ReplaceAttributeAction(parent, 
                            target.getNameCode(), attribute.getNameCode(), typeAnnotation, attribute.getStringValueCS(), properties));
                } catch (XPathException err) {
                    // Gives the error from add this expression's location and the context before
                    // rethrowing.
                    err.maybeSetLocation(this);
                    err.maybeSetContext(context);
                    throw err;
                }
            } else {
                if (targetNodeKind == Type.ATTRIBUTE){
                    XPathException err =
                        new XPathException("An attribute node cannot be replaced with a node that is not itself an attribute", "XUTY0011");
                    err.setLocator(this);
                    throw err;
                }
                sourceList.add(item);
            }
        }

        // Reached for an attribute target whose replacement held no items, since any non-attribute
        // item has already thrown; name code -1 makes ReplaceAttributeAction.apply remove the
        // attribute without adding one.
        if (targetNodeKind == Type.ATTRIBUTE && attributeCount == 0) {
            try {
                ((PendingUpdateListImpl)pul).add(new ReplaceAttributeAction(parent, target.getNameCode(), -1, -1, null, 0));
            } catch (XPathException err) {
                err.maybeSetLocation(this);
                err.maybeSetContext(context);
                throw err;
            }
        } else if (attributeCount == 0) {
            // An empty replacement still records an action, so apply calls replace with an empty
            // array.
            if (sourceList.isEmpty()) {
                // build an empty list of nodes
                try {
                    ((PendingUpdateListImpl)pul).add(new ReplaceNodeAction(new NodeImpl[0], (MutableNodeInfo)target, constructionMode == Validation.PRESERVE));
                } catch (XPathException err) {
                    err.maybeSetLocation(this);
                    err.maybeSetContext(context);
                    throw err;
                }

            } else {
                XPathContext c2 = context.newMinorContext();
                c2.setOrigin(this);

                // Copy the replacement nodes as children of a new document built for the parent's tree, then use those children
                Builder b = ((MutableNodeInfo)parent).newBuilder();
                // The builder comes from the parent's tree, so the copies belong to that tree's
                // model; it takes line numbering and the pipeline from the controller, and the
                // receiver shares the same pipeline.
                Controller controller = context.getController();
                b.setLineNumbering(controller.getConfiguration().isLineNumbering());
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setHostLanguage(getHostLanguage());
                b.setPipelineConfiguration(pipe);

                TreeReceiver receiver = new TreeReceiver(b);
                receiver.setPipelineConfiguration(pipe);
                // The open, startDocument, append, endDocument, close order lets the builder
                // finish a document root; each item is appended with all its namespaces, so copied
                // elements keep their in-scope bindings.
                receiver.open();
                receiver.startDocument(0);
                Iterator e2 = sourceList.iterator();
                while (e2.hasNext()) {
                    receiver.append((Item)e2.next(), 0, NodeInfo.ALL_NAMESPACES);
                }
                receiver.endDocument();
                receiver.close();

                // getCurrentRoot is the document just finished; the cast relies on startDocument
                // having made a document node.
                DocumentInfo treeRootNode = (DocumentInfo)b.getCurrentRoot();
                // the children of the new document are the copies of the replacement nodes
                Value result = Value.asValue(SequenceExtent.makeSequenceExtent(treeRootNode.iterateAxis(Axis.CHILD)));
                // If the replacement yields elements a and b, the new document has copies of a and
                // b as its children, so size is 2 and content holds them in that order.
                int size = result.getLength();
                NodeInfo[] content = new NodeInfo[size];
                for (int i = 0; i < size; i++) {
                    content[i] = (NodeInfo)result.itemAt(i);
                }
                // The action receives the copies, not the original replacement nodes, so the nodes
                // the replacement operand returned stay in their own tree.
                try {
                    ((PendingUpdateListImpl)pul).add(new ReplaceNodeAction(content, (MutableNodeInfo)target, constructionMode == Validation.PRESERVE));
                } catch (XPathException err) {
                    err.maybeSetLocation(this);
                    err.maybeSetContext(context);
                    throw err;
                }
            }
        }
    }
}
