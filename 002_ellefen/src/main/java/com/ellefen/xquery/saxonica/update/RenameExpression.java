package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.RoleLocator;
import com.ellefen.xquery.saxon.expr.TypeChecker;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.InscopeNamespaceResolver;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.QNameException;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceType;
import com.ellefen.xquery.saxon.value.StringValue;

import java.util.Iterator;

/**
 * A rename operation as represented in the parsed tree. 
 * The logic for the rename operation is contained in this
 * class, but all "real" work is done in the runtime class
 * RenameAction
 */

public class RenameExpression extends BasicUpdatingExpression {

    /**
     * Each sub-expression field is replaced in place by simplify, typeCheck, optimize and promote,
     * so the expression is changed in place rather than rebuilt.
     */
    private Expression targetExpression;
    private Expression nameExpression;	// New name as an expression
    private NamespaceResolver nsContext;	// Namespace context for the new name
    private String defaultNamespace;		// Default namespace for the new name

    /**
     * Construct a rename expression
     * @param targetExpression Selects the node whose name is to be changed
     * @param nameExpression Expression that returns the new name (QName or String)
     * @param nsContext Namespace bindings for the new name (if prefixed)
     * @param defaultNamespace Default namespace to be used if the new name has no prefix
     */

    public RenameExpression(Expression targetExpression, Expression nameExpression, NamespaceResolver nsContext, String defaultNamespace) {
        this.targetExpression = targetExpression;
        this.nameExpression = nameExpression;
        this.nsContext = nsContext;
        this.defaultNamespace = defaultNamespace;
    }

    /**
     * Simplify the expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        nameExpression = visitor.simplify(nameExpression);
        return this;
    }

    /**
     * Perform type checking
     * @param visitor	An expression visitor
     * @param contextItemType	Type of the context item
     * @return The checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Both operands are type-checked first, so that the cardinality checks below work on their
        // inferred types.
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        nameExpression = visitor.typeCheck(nameExpression, contextItemType);

        // check that the target expression is a single node

        RoleLocator role0 = new RoleLocator(10, "rename", 0);
        role0.setErrorCode("XUTY0012");
        // The target must be exactly one node. Failures against this role carry the code XUTY0012.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                                SequenceType.SINGLE_NODE, false, role0, visitor);

        // check that the name is a single atomic value

        RoleLocator role1 = new RoleLocator(10, "rename", 1);
        role1.setErrorCode("XPTY0004");
        // The new name must be one atomic value. A sequence or an empty result fails with
        // XPTY0004.
        nameExpression = TypeChecker.staticTypeCheck(nameExpression,
                                SequenceType.SINGLE_ATOMIC, false, role1, visitor);

        // if the type is statically known, test that it's a string, QName, or untypedAtomic
        Configuration config = visitor.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        ItemType t = nameExpression.getItemType(th);
        // Reject only when the static type has relationship 4 with all three of string,
        // untypedAtomic and QName. A broader type such as anyAtomicType passes here and is checked
        // again in evaluatePendingUpdates.
        if (th.relationship(t, BuiltInAtomicType.STRING) == 4 &&
                th.relationship(t, BuiltInAtomicType.UNTYPED_ATOMIC) == 4 &&
                th.relationship(t, BuiltInAtomicType.QNAME) == 4 ) {
            XPathException err = new XPathException("The new name must be a string, QName, or untypedAtomic");
            err.setErrorCode("XPTY0004");
            err.setIsTypeError(true);
            err.setLocator(this);
            throw err;
        }

        return this;
    }

    /**
     * Optimize the expression
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        nameExpression = visitor.optimize(nameExpression, contextItemType);
        return this;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(targetExpression, nameExpression);
    }

    /**
     * Promote sub-expressions
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer takes over the whole expression, return its result and leave the operands
        // as they are.
        Expression exp = offer.accept(this);
        if (exp != null) return exp;
        targetExpression = doPromotion(targetExpression, offer);
        nameExpression = doPromotion(nameExpression, offer);
        return this;
    }

    public Expression copy() {
        // The copy has copies of the operands and shares the namespace objects with this expression.
        return new RenameExpression(targetExpression.copy(), nameExpression.copy(), nsContext, defaultNamespace);
    }

    /**
     * Diagnostic representation
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("rename");
        targetExpression.explain(out);
        nameExpression.explain(out);
        out.endElement();
    }

    /**
     * During update processing, determine the target node, the new node name,
     * and add a rename action to the pending update list.
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        NodeInfo targetNode = (NodeInfo)targetExpression.evaluateItem(context);
        int nodeKind;
        // The updateability test comes before the node-kind test. A non-mutable node of any kind
        // therefore fails with SXUP0081, not XUTY0012.
        if (!(targetNode instanceof MutableNodeInfo)) {
        	XPathException err = 
        	    new XPathException("Node to be renamed is not an updateable node", "SXUP0081");
        	err.setLocator(this);
        	throw err;
        }
        nodeKind = targetNode.getNodeKind();
        if (!(nodeKind == Type.ELEMENT || nodeKind == Type.ATTRIBUTE || nodeKind == Type.PROCESSING_INSTRUCTION)) {
            XPathException err = 
        	    new XPathException("Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012");
        	err.setLocator(this);
        	throw err;
        }
        // get the new name
        AtomicValue newName = (AtomicValue)nameExpression.evaluateItem(context);

        String newPrefix, newLocalName, newURI;
	    // A string name is parsed as a lexical QName. Its prefix is resolved against nsContext,
	    // the static context given at construction, not against the target's in-scope namespaces.
	    if (newName instanceof StringValue) {
	        CharSequence lex = newName.getStringValueCS();
	        try {
	            String[] parts = context.getConfiguration().getNameChecker().getQNameParts(lex);
                newPrefix = parts[0];
                newLocalName = parts[1];
	        } catch (QNameException err) {
	            XPathException e = new XPathException("Invalid node name. " + err.getMessage(), this);
	            e.setErrorCode("XQDY0074");
	            e.setXPathContext(context);
	            e.setLocator(this);
	            throw e;
	        }
	        if (newPrefix.length() == 0) {
	            // An unprefixed string takes the default namespace only when renaming an element.
	            // Attributes and processing instructions get no namespace.
	            newURI = (nodeKind == Type.ELEMENT ? defaultNamespace : "");
	        } else {
	            newURI = nsContext.getURIForPrefix(newPrefix, true);
	            if (newURI == null) {
	                XPathException err = new XPathException("Undeclared prefix in new node name: " + newPrefix, this);
	                err.setErrorCode("XQDY0074");
	                err.setXPathContext(context);
	                err.setLocator(this);
	                throw err;
	            }
	        }
	    } else if (newName instanceof QNameValue) {
	        newLocalName = ((QNameValue)newName).getLocalName();
	        newURI = ((QNameValue)newName).getNamespaceURI();
	        // Map a null URI to the empty string so that the later length checks need no null
	        // test.
	        if (newURI==null) {
	            newURI = "";
	        }
	        newPrefix = ((QNameValue)newName).getPrefix();
	    } else {
 		    XPathException err = 
 	    	    new XPathException("Computed element name has incorrect type");
 		    err.setErrorCode("XPTY0004");
 		    err.setIsTypeError(true);
            err.setXPathContext(context);
 		    err.setLocator(this);
 		    throw err;
	    }

        // A name in no namespace never keeps a prefix. For example, a QName with prefix p and an
        // empty URI becomes unprefixed.
        if (newURI.length()==0) {
            newPrefix = "";
        }

        // The prefix xmlns is never allocated as given. It is replaced by x-xmlns.
        if ( newPrefix.equals("xmlns")) {
            newPrefix="x-xmlns";
        }

        // This runs after the prefix was cleared for an empty URI, so in effect it fails only when
        // the URI is non-empty.
        if (nodeKind == Type.PROCESSING_INSTRUCTION  &&
               (newPrefix.length() > 0 || newURI.length() > 0)) {
            XPathException err = 
        	    new XPathException("Processing instruction cannot be in a namespace");
            err.setErrorCode("XUDY0025");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }

        NamePool namePool = context.getConfiguration().getNamePool();
        // The name code is allocated before the conflict check, so it stays in the pool even if
        // that check throws.
        int newCode = namePool.allocate(newPrefix, newURI, newLocalName);

        // check there is no namespace conflict with the bindings in scope on the element
        // that will carry the new name (the element itself, or the parent of an attribute)
        NodeInfo actualParent = targetNode;
        // An attribute's prefix must agree with its parent element's bindings. A processing
        // instruction has no namespace to check, and a parentless attribute is also left
        // unchecked.
        if (nodeKind == Type.ATTRIBUTE) {
            actualParent = targetNode.getParent();
        } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
            actualParent = null;
        }

        // An unprefixed attribute is skipped because it never takes the default namespace. An
        // unprefixed element is checked against the in-scope default namespace.
        if (actualParent != null && (nodeKind == Type.ELEMENT || newPrefix.length() != 0)) {
            NamespaceResolver res = new InscopeNamespaceResolver(actualParent);
            String existingURI = res.getURIForPrefix(newPrefix, true);
            // This is a conflict only when the prefix is already bound to a different URI. An
            // unbound prefix, or a binding to the same URI, passes.
            if (existingURI != null && !existingURI.equals(newURI)) {
                XPathException err = 
            	    new XPathException("New name conflicts with existing namespace binding");
                err.setErrorCode("XUDY0023");
                err.setIsTypeError(true);
                err.setXPathContext(context);
                err.setLocator(this);
                throw err;
            }
        }

        // OK, register the action with the PUL

        try {
            ((PendingUpdateListImpl)pul).add(new RenameAction(targetNode, newCode));
        } catch (XPathException err) {
            err.maybeSetLocation(this);
            err.maybeSetContext(context);
            throw err;
        }
    }

}
