package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingleNodeIterator;
import com.ellefen.xquery.saxon.pattern.PatternFinder;
import com.ellefen.xquery.saxon.trans.XPathException;

/**A pattern finder based on a generic path specified as an expression */

public class PathFinder implements PatternFinder {

    private Expression path;

    public PathFinder(Expression path) {
        this.path = path;
    }

   /**
     * Select a list of nodes that match the pattern, operating on a supplied tree
     * @param doc the document to be searched
     * @param context dynamic context for XPath evaluation
     * @return an iterator over the selected nodes
     */

    public SequenceIterator selectNodes(DocumentInfo doc, XPathContext context)
    throws XPathException {
        // A minor context, so setting the current iterator does not alter the caller's focus.
        XPathContext c2 = context.newMinorContext();
        SequenceIterator iter = SingleNodeIterator.makeIterator(doc);
        // position the iterator on the document node so it becomes the context item
        iter.next();
        // The path is therefore evaluated relative to the document node.
        c2.setCurrentIterator(iter);
        // The returned iterator keeps using c2, so that context must stay as set here while it is
        // read.
        return path.iterate(c2);
    }

    public Expression getSelectionExpression(){
    // return the path expression
    return path;


    }

    public String toString(){
        // return the toString for the path expression
       return path.toString();
    }
}
