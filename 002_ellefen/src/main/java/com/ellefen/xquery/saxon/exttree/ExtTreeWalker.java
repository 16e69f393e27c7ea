package com.ellefen.xquery.saxon.exttree;

import com.ellefen.xquery.saxon.tinytree.TinyNodeImpl;
import com.ellefen.xquery.saxon.tinytree.TinyTreeWalker;

/**
 * Pull provider that walks the subtree rooted at a node of an extended tree
 */
public class ExtTreeWalker extends TinyTreeWalker {

    public ExtTreeWalker(ExtNodeImpl startNode) {
        super((TinyNodeImpl)startNode.getUnderlyingNode());
    }
}
