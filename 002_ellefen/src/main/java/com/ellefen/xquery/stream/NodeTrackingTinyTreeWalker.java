package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.om.Axis;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.saxon.tinytree.TinyTreeWalker;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
 * TinyTreeWalker that also tells which node the current event belongs to (Saxon's walker keeps
 * that to itself): the node whose start or end the event is, or the text, comment or
 * processing instruction node.
 */
public class NodeTrackingTinyTreeWalker extends TinyTreeWalker {

    private final TinyNodeImpl startNode;
    private NodeInfo current;
    private boolean opened;     // the current event started current, so its children come next

    public NodeTrackingTinyTreeWalker(TinyNodeImpl startNode) {
        super(startNode);
        this.startNode = startNode;
    }

    public int next() throws XPathException {
        int event = super.next();
        switch (event) {
            case START_DOCUMENT:
            case START_ELEMENT:
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                current = (current == null ? startNode :
                        (NodeInfo)current.iterateAxis(opened ? Axis.CHILD : Axis.FOLLOWING_SIBLING).next());
                opened = (event == START_DOCUMENT || event == START_ELEMENT);
                break;
            case END_DOCUMENT:
            case END_ELEMENT:
                if (!opened) {
                    current = current.getParent();
                }
                opened = false;
                break;
            default:
                current = null;
        }
        return event;
    }

    public int skipToMatchingEnd() throws XPathException {
        int event = super.skipToMatchingEnd();
        opened = false;
        return event;
    }

    /**
     * @return the node of the current event, or null at the end of input
     */
    public Item currentAsItem() {
        return current;
    }

    /**
     * @return the node number in its tiny tree of the node of the current event
     */
    public int currentAsNodeNumber() {
        return ((TinyNodeImpl)current).getNodeNumber();
    }
}
