/*
 * Builds an extended tree from calls for elements, attributes, text, comments, processing
 * instructions and documents, and passes each call to an ExtBuilder along with its source
 * location. Element and document start and end calls also go through the superclass, so its own
 * bookkeeping stays in step with the builder; the other calls go to the builder alone. The
 * superclass decides when startNewBuilder runs, and every call here needs a builder that it has
 * opened. The tree id and node id generator are only handed on to the stream readers this factory
 * creates.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.exttree.ExtBuilder;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * XTuple Object Model Factory with extended tree.
 */
public class ExtObjectModelFactory extends ObjectModelFactory
{
    /**
     * Current tree builder; null before the first startNewBuilder and again after close, which is
     * what hasBuilder reports.
     */
    private ExtBuilder builder;
    private final Comparable treeId;
    private final VarNameGenerator nodeIdGenerator;

    /**
     * Size parameters given to every builder this class opens; being static, the one array is
     * shared by all instances.
     */
    static final int builderParameters[] = { 1000, 100, 20, 4000 };

    public ExtObjectModelFactory (int requiredFormat,
                                  Controller controller,
                                  Comparable treeId,
                                  VarNameGenerator nodeIdGenerator) {
        super (requiredFormat, controller);

        assert treeId != null;

        this.treeId = treeId;

        assert nodeIdGenerator != null;

        this.nodeIdGenerator = nodeIdGenerator;
    }

    public void startElement (String             prefix,
                              String             namespaceURI,
                              String             localName,
                              int                type,
                              Comparable         location)
        throws XQueryException
    {
        // Extended-tree nodes each carry a location, so every event method here requires a
        // non-null one, unlike the linked-tree factory, which requires null.
        assert location != null;

        super.startElement (prefix, namespaceURI, localName, type, location);

        // The element name becomes a name code through allocate; the two zero arguments are passed
        // unchanged on every node event in this class.
        builder.startElement (allocate (prefix, namespaceURI, localName), type, 0, 0, location);
    } 

    public void endElement ()
        throws XQueryException
    {
        // Mirrors startElement in reverse: the builder ends the element before the superclass
        // records the end.
        builder.endElement ();
        super.endElement ();
    }

    public NodeInfo getCurrentRoot ()
    {
        return builder.getCurrentRoot ();
    }

    public int getCurrentNodeNr ()
    {
        return builder.getCurrentNodeNr ();
    }

    public NodeInfo getNode (int nodeNr)
    {
        // Looks a node up by its number in the builder's tree, so a number taken from
        // getCurrentNodeNr can be resolved later while this builder is live.
        return builder.getTree ().getNode (nodeNr);
    }

    public void namespace (String prefix, String namespaceURI)
        throws XQueryException
    {
        // The prefix and URI pair is interned in the configuration's name pool, and the resulting
        // namespace code is what the builder records.
        builder.namespace (builder.getConfiguration ().getNamePool ().allocateNamespaceCode (prefix, namespaceURI), 0);
    } 

    public void attribute (String             prefix,
                           String             namespaceURI,
                           String             localName,
                           int                type,
                           String             value,
                           Comparable         location)
        throws XQueryException
    { 
        assert location != null;

        builder.attribute (allocate (prefix, namespaceURI, localName), type, value, 0, 0, location);
    } 

    public void characters (CharSequence text, Comparable location)
        throws XQueryException
    {
        assert location != null;

        builder.characters (text, 0, 0, location);
    } 

    public void startDocument (Comparable   location)
        throws XQueryException
    {
        assert location != null;

        super.startDocument (location);

        builder.startDocument (0, location);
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
        assert location != null;

        builder.comment (str, 0, 0, location);
    } 

    public void processingInstruction (String name, CharSequence remainder, Comparable location)
        throws XQueryException
    {
        assert location != null;

        builder.processingInstruction (name, remainder, 0, 0, location);
    }

    public void close ()
        throws XQueryException
    {
        // Dropping the reference makes hasBuilder return false until startNewBuilder opens another
        // builder.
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
        // A builder already in use is closed before it is replaced, so each call leaves a single
        // open builder.
        if (builder != null) {
            builder.close ();
        } // if

        // The pipeline takes the controller and its configuration; the locator and system id
        // inherited from the superclass are applied only when set.
        PipelineConfiguration config = new PipelineConfiguration ();
        config.setController (controller);
        config.setConfiguration (controller.getConfiguration ());
        if (locator != null) {
            config.setLocationProvider (locator);
        } // if

        builder = new ExtBuilder ();
        builder.setPipelineConfiguration (config);
        if (systemId != null) {
            builder.setSystemId (systemId);
        } // if;

        builder.setSizeParameters (builderParameters);
        
        // The builder is opened before super.startNewBuilder, so any event sent after that call
        // reaches an open builder.
        builder.open ();
        
        super.startNewBuilder ();
    }

    public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon () {
        // Both overloads give the reader this factory plus the tree id and node id generator; the
        // other one also passes the comment-loading flag.
        return new XQueryStreamReaderToExtTree (this, treeId, nodeIdGenerator);
    }

    public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon (boolean loadComments) {
        return new XQueryStreamReaderToExtTree (this, loadComments, treeId, nodeIdGenerator);
    }
}
