/*
 * Builds a linked tree from the same calls as the other object model factories, but without
 * per-node locations. The builder's startContent must come after an element's namespaces and
 * attributes and before its children or its end, so startElement only sets needContentStart, and
 * the next child, text, comment, processing instruction or end tag sends startContent first.
 * Namespace and attribute calls leave the flag alone, so they attach to the pending element.
 * Changes to the system id and location provider reach a live builder at once and are applied
 * again to each new builder.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tree.DocumentImpl;
import com.ellefen.xquery.saxon.tree.NodeImpl;
import com.ellefen.xquery.util.XQueryException;

public class LinkedTreeModelFactory extends ObjectModelFactory
{
    private Builder builder;
    /**
     * True between startElement and the first content or end event of that element.
     */
    private boolean needContentStart = false;

    private void checkContentStart ()
        throws XQueryException
    {
        // Sends startContent at most once per element, then clears the flag.
        if (needContentStart) {
            builder.startContent ();
            needContentStart = false;
        } // if        
    }

    public LinkedTreeModelFactory ()
    {
        // Uses format 1 with a new controller built from MakeConfiguration(false); the other
        // constructor takes a given controller.
        super (1,
               new Controller (MakeConfiguration (false)));
    }

    public LinkedTreeModelFactory (Controller controller)
    {
        super (1,
               controller);
    }
    
    public void startElement (String             prefix,
                              String             namespaceURI,
                              String             localName,
                              int                type,
                              Comparable         location)
        throws XQueryException
    {
        // The linked tree stores no per-node location, so every location argument here must be
        // null.
        assert location == null;

        super.startElement (prefix, namespaceURI, localName, type, location);

        // Closes the parent's start tag, which is still pending if this is its first child, before
        // this element opens.
        checkContentStart ();

        needContentStart = true;

        builder.startElement (allocate (prefix, namespaceURI, localName), type, 0, 0);
    } 

    public void endElement ()
        throws XQueryException
    {
        // An element with no content still gets startContent before its end tag.
        checkContentStart ();
        builder.endElement ();
        super.endElement ();
    }

    public NodeInfo getCurrentRoot ()
    {
        NodeInfo result = builder.getCurrentRoot ();
        
        // Outside document mode, a document node at the root is replaced by its document element;
        // any other root passes through unchanged.
        if (isDocument ()) {
            return result;
        } else {
            if (result instanceof DocumentImpl) {
                return ((DocumentImpl)result).getDocumentElement ();
            } else {
                return result;
            } // if
        } // if
    }

    public void namespace (String prefix, String namespaceURI)
        throws XQueryException
    {
        // The namespace code comes from the configuration's name pool for the prefix and URI pair.
        builder.namespace (builder.
                           getConfiguration ().
                           getNamePool ().
                           allocateNamespaceCode (prefix, namespaceURI), 0);
    } 

    public void attribute (String             prefix,
                           String             namespaceURI,
                           String             localName,
                           int                type,
                           String             value,
                           Comparable         location)
        throws XQueryException
    { 
        assert location == null;

        builder.attribute (allocate (prefix, namespaceURI, localName), type, value, 0, 0);
    } 

    public void characters (CharSequence text, Comparable location)
        throws XQueryException
    {
        checkContentStart ();

        assert location == null;

        builder.characters (text, 0, 0);
    } 

    public void startDocument (Comparable   location)
        throws XQueryException
    {
        assert location == null;

        super.startDocument (location);

        builder.startDocument (0);
    } 

    public void endDocument ()
        throws XQueryException
    {
        builder.endDocument ();
        super.endDocument ();
    } 

    public void comment (String str, Comparable location)
        throws XQueryException
    {
        checkContentStart ();

        assert location == null;

        builder.comment (str, 0, 0);
    } 

    public void processingInstruction (String name, CharSequence remainder, Comparable location)
        throws XQueryException
    {
        checkContentStart ();

        assert location == null;

        builder.processingInstruction (name, remainder, 0, 0);
    } 

    public void close ()
        throws XQueryException
    {
        builder = null;

        super.close ();
    }

    protected boolean hasBuilder ()
        throws XQueryException
    {
        return builder != null;
    }

    protected void startNewBuilder ()
        throws XQueryException
    {
        // Any builder in use is closed before a new one replaces it.
        if (builder != null) {
            NodeImpl startNode = (NodeImpl) builder.getCurrentRoot ();
            builder.close ();
        } // if;

        // Inherited settings are applied to the new builder only when set, and it is opened before
        // the superclass hook runs.
        builder = makeBuilder (false);
        if (systemId != null) {
            builder.setSystemId (systemId);
        } // if;
            
        if (locator != null) {
            builder.getPipelineConfiguration ().setLocationProvider (locator);
        } // if

        builder.open ();

        super.startNewBuilder ();
    }

    public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon () {
        return new XQueryStreamReaderToLinkedTree (this);
    }

    public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon (boolean loadComments) {
        return new XQueryStreamReaderToLinkedTree (this, loadComments);
    }

    public void setLocationProvider (LocationProvider locationProvider)
    {
        // Kept in the superclass for future builders and also pushed to the current builder, if
        // there is one.
        super.setLocationProvider (locationProvider);
        if (builder != null) {
            builder.getPipelineConfiguration ().setLocationProvider (locationProvider);
        } // if
    }

    public void setSystemId (String systemId)
    {
        // Kept in the superclass for future builders and also pushed to the current builder, if
        // there is one.
        super.setSystemId(systemId);
        if (builder != null) {
            builder.setSystemId (systemId);
        } // if
    }
}
