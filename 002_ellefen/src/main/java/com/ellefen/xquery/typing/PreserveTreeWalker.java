/*
 * Shared base for preserve-mode axis walkers. It supplies the child, descendant, parent and
 * ancestor resolutions that subclasses call from their resolve methods. Child and descendant
 * resolution walk the content sequence of a preserve or document type item by item through
 * forEachR. Each item is kept via createResult when it passes the step's node test. Parent and
 * ancestor resolution instead climb the tree-node parent links. Every method falls back to
 * pathResolver_.noMatch() where nothing matches, except resolveParent, which returns null when
 * there is no parent.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

abstract class PreserveTreeWalker extends XTreeWalker {
    public PreserveTreeWalker (XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super (tree, pathResolver, step);
    }

    /**
     * Builds an element of the given name whose content type is text, passing null as the third
     * argument of XQType.createElement.
     */
    public XQElemuteType createElement (QName qname) {
        XQType untypedList = XQType.createText();

        return XQType.createElement (qname, untypedList, null);
    }

    /**
     * Resolves the child axis by testing each item of the content sequence. Items are not recursed
     * into, so only direct children can match.
     */
    public XQType resolveChildren (XQNodeType type) {
        class MyFunctor extends XQType.UnaryFunctor {

            /**
             * forEachR calls this once per item, which is why a union or sequence must never
             * arrive here.
             */
            public XQType f (XQType type) {
                assert (!type.isUnion());
                assert (!type.isSequence());
                if (matchNodeTest ((XQNodeType)type)) {
                    return createResult ((XQNodeType) type);
                } else {
                    return pathResolver_.noMatch();
                }
            }
        }

        MyFunctor myFunctor = new MyFunctor();
        XQType item = null;

        // Only preserve and document types carry a content sequence. With assertions disabled, any
        // other type leaves item null and yields the no-match result.
        assert (type instanceof XQPreserveType || type instanceof XQDocumentType);

        if (type instanceof XQPreserveType) {
            item = ((XQPreserveType)type).getContentSequence ();
        } else if (type instanceof XQDocumentType) {
            item = ((XQDocumentType)type).getContentSequence ();
        }

        XQType resultType = pathResolver_.noMatch();

        if (item != null) {
            try {
                // Each item's result from the functor is combined by forEachR into one type.
                resultType = item.forEachR (myFunctor);
            }
            // can not happen
            catch (XQueryException exception) {
                assert (false);
            }
        }

        if (disableXPST0005ForPreserve (type) && resultType.isEmpty()) {
            resultType = createResult (type.getNodeKind()).setOccurrence (Quantifier.ZERO_OR_MORE);
        }

        // Child results are scaled by the parent's occurrence. For example, a parent typed
        // ZERO_OR_ONE makes each child at most optional.
        return XQType.copyMultiplyOccurrence (resultType, type.getOccurrence());
    }

    /**
     * Resolves the descendant axis by recursing through nested preserve content. At each item, the
     * node itself is added when it passes the node test, and the functor then descends. Nested
     * content of a preserve type is walked with the same functor. Simple preserve types and other
     * non-abstract types hand off to pathResolver_.resolveStep with the unchanged step_.
     */
    public XQType resolveDescendants (XQNodeType nt) {
        class MyFunctor extends XQType.UnaryFunctor {
            public XQType f (XQType type) throws XQueryException {
                assert (!type.isUnion());
                assert (!type.isSequence());
                XQType self = null;
                XQType childList = null;

                // Preserve items either delegate, in the simple case, or recurse into their own
                // content. An absent content sequence contributes no match.
                if (type.isPreserve()) {
                    if (type instanceof XQSimplePreserveType) {
                        childList = pathResolver_.resolveStep ((XQNodeType)type, step_);
                    } else {
                        XQPreserveType p = (XQPreserveType)type;
                        XQType content = p.getContentSequence();

                        childList = (content != null) ? content.forEachR (this) : pathResolver_.noMatch();
                    }
                } else if ((type.isAbstract() || type.isPreserve()) && !type.isUntyped()) {
                    childList = XQType.createEmpty ();
                } else {
                    childList = pathResolver_.resolveStep ((XQNodeType)type, step_);
                }

                // The item itself is unioned ahead of its descendants when it matches, so the walk
                // also reports nested matching nodes, not only leaves.
                if (matchNodeTest ((XQNodeType) type)) {
                    self = createResult ((XQNodeType) type);
                    return XQType.union (self, childList);
                } else {
                    return childList;
                }
            }
        }

        XQType content = null;
        MyFunctor myFunctor = new MyFunctor();

        assert (nt instanceof XQPreserveType || nt instanceof XQDocumentType);

        if (nt instanceof XQPreserveType) {
            content = ((XQPreserveType)nt).getContentSequence ();
        } else if (nt instanceof XQDocumentType) {
            content = ((XQDocumentType)nt).getContentSequence ();
        }

        XQType resultType = pathResolver_.noMatch();

        if (content != null) {
            try {
                resultType = content.forEachR (myFunctor);
            }
            // can not happen
            catch (XQueryException exception) {
                assert (false);
            }
        }

        if (disableXPST0005ForPreserve (nt) && resultType.isEmpty()) {
            resultType = createResult (nt.getNodeKind()).setOccurrence (Quantifier.ZERO_OR_MORE);
        }

        return XQType.copyMultiplyOccurrence (resultType, nt.getOccurrence());
    }

    /**
     * Returns the parent tree node's type, scaled by the child's occurrence, when it matches. It
     * returns no match when the parent does not match.
     */
    public XQType resolveParent (XQNodeType nt) {
        XQNodeType parent = null;
        XTreeNode node = null;

        node  = nt.getTreeNode().getParent();

        if (node != null) {
            parent = node.getXQType();
        }

        if (parent != null) {
            if (matchNodeTest (parent)) {
                return (XQNodeType)XQType.copyMultiplyOccurrence (parent, nt.getOccurrence());
            } else {
                return pathResolver_.noMatch();
            }
        } else {
            // A missing parent tree node or parent type yields null rather than no match, so
            // callers must check for null.
            return null;
        }
    }

    /**
     * Resolves the ancestor axis by climbing tree-node parent links. Each level unions the
     * matching parent with everything found above it. When the top tree node is reached for a
     * non-preserve element or attribute type, the remaining climb is delegated to an abstract or
     * untyped walker.
     */
    public XQType resolveAncestors (XQNodeType nt) {
        class MyFunctor extends XQType.UnaryFunctor {
            public XQType f (XQType type) throws XQueryException {
                XTreeNode node = null;
                XQNodeType parent = null;
                XQType attributeList = null;

                node  = ((XQNodeType)type).getTreeNode().getParent();

                if (node != null) {
                    parent = node.getXQType();

                    if (parent != null) {
                        // Recursing on the parent first gathers all higher ancestors. The matching
                        // parent, if any, is then added in front.
                        attributeList = parent.forEachR (this);

                        if (matchNodeTest (parent)) {
                            return XQType.union ((XQNodeType)XQType.copyMultiplyOccurrence (parent,
                                                                                            type.getOccurrence()),
                                                 attributeList);
                        } else {
                            return attributeList;
                        }
                    }
                } else if (type instanceof XQElemuteType && !type.isPreserve()) {
                    if (type.isAbstract()) {
                        return (new AbstractTreeWalker(pathResolver_, step_).resolve((XQNodeType)type));
                    } else if (type.isUntyped()) {
                        return (new UntypedTreeWalker(pathResolver_, step_).resolve((XQNodeType)type));
                    }
                }

                // This covers a top-level preserve type, a parent tree node whose type is null,
                // and element types that are neither abstract nor untyped.
                attributeList = pathResolver_.noMatch();
                return attributeList;
            }
        }

        try {
            return nt.forEachR (new MyFunctor());
        }
        // can not happen
        catch (XQueryException x) {
            assert (false);
            return pathResolver_.noMatch();
        }
    }

    /**
     * Always false here, which keeps every "empty result" fallback in this class and its shown
     * subclasses inactive. Subclasses may override it to supply a ZERO_OR_MORE result of the
     * input's node kind.
     */
    protected boolean disableXPST0005ForPreserve (XQNodeType xqType) {
        return false;
    }
}
