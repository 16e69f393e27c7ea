package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.tree.TreeBuilder;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.SaxonConfiguration;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Abstract factory that feeds node events into Saxon builders and starts a fresh builder after
 * maxNrOfObjects top-level objects; subclasses supply and hold the builder itself.
 */
public abstract class ObjectModelFactory implements ClosableResource {
    static public final int MAX_NR_OBJECTS = 100;

    protected final Controller controller;
    /**
     * SystemId; maybe null.
     */
    protected String systemId;
    protected LocationProvider locator;

    // Number of top-level objects built by the current builder
    private int nrOfObjects;

    // Nesting depth of open startDocument/startElement calls; 0 means no
    // node is currently open.
    private int depth;

    private boolean isClosed;
    // Number of top-level objects after which a new builder is started.
    private final int maxNrOfObjects;

    private boolean _isDocument;

    // namespace uri -> ("prefix:localName" -> name code);
    // names without a namespace are kept in noNamespaceMap
    private static final Map cache = new HashMap(10);
    private static final Map noNamespaceMap = new HashMap(50);

    static {
        // HashMap accepts a null key, so the no-namespace map is also reachable under a null uri.
        cache.put(null, noNamespaceMap);
    }

    /**
     * Cached name codes are only valid in this pool, which is why the constructor asserts the
     * controller uses the same one.
     */
    private static final NamePool pool = NamePool.getDefaultNamePool();
    /**
     * Saxon SA is chosen when the property is unset or is "true" or "yes" in any case; any other
     * value selects Saxon B. The property is read once, at class load.
     */
    private static boolean useSaxonSA =
            System.getProperty("com.ellefen.xquery.useSaxonSA") == null ||
            System.getProperty("com.ellefen.xquery.useSaxonSA").equalsIgnoreCase("true") ||
            System.getProperty("com.ellefen.xquery.useSaxonSA").equalsIgnoreCase("yes");

    /**
     * Make a configuration for Saxon and use that configuration when
     * creating Saxon Objects. The configuration includes the choice
     * TinyTree or TreeBased model.
     **/
    public final static Configuration MakeConfiguration(boolean useTinyTree) {
        Configuration rv;
        if (useSaxonSA) {
    		rv = SaxonConfiguration.createSaxonConfiguration();
    	} else {
    		rv = SaxonConfiguration.createSaxonBConfiguration();
    	}

        // Tree model 0 is the linked tree; otherwise the configuration keeps its default model.
        if (!useTinyTree) {
            // linked tree model
            rv.setTreeModel(0);
        }
        return rv;
    }

    /**
     * Creates an object model factory. This method will look at the Saxon
     * configuration to see whether a tree or tinytree model should be created.
     *
     * @param controller contains a configuration, nameTable and localProvider.
     */
    static public ObjectModelFactory createObjectModelFactory(Controller controller) {
        // tree model 0 is the linked tree
        if (controller.getConfiguration().getTreeModel() == 0) {
            // Tree model 0 gets a linked tree factory; any other model gets a tiny tree factory
            // with a limit of 1, so every top-level object gets its own builder.
            return new LinkedTreeModelFactory(controller);
        } else {
            // tiny tree
            return new TinyTreeModelFactory(1, controller);
        }
    }

    /**
     * Creates an object model factory. This method will look at the Saxon
     * configuration to see whether a tree or tinytree model should be created.
     *
     * @param controller contains a configuration, nameTable and localProvider.
     * @param maxNrOfObjects determines how often the builder is reallocated
     */
    static public ObjectModelFactory createObjectModelFactory(Controller controller, int maxNrOfObjects) {
        // tree model 0 is the linked tree
        if (controller.getConfiguration().getTreeModel() == 0) {
            // The limit is passed only to the tiny tree factory.
            return new LinkedTreeModelFactory(controller);
        } else {
            // tiny tree
            return new TinyTreeModelFactory(maxNrOfObjects, controller);
        }
    }

    public final Orphan makeOrphan() {
        return new Orphan(controller.getConfiguration());
    }

    /**
     * Alternative to StXMLBuilder's allocate;
     * uses a HashMap with key "prefix:localName" as key
     * to build up the relationship.
     */
    public final int allocate(String prefix, String uri, String localName) {
      synchronized (cache) {
        // Null and empty uri share one map. Null and empty prefix give the same key, e.g. prefix
        // "a" and localName "b" give "a:b", and no prefix gives "b". The pool is asked only once
        // per distinct key.
        Map uriMap;
        if (   (uri == null)
                || (uri.length() == 0)) {
            uriMap = noNamespaceMap;
        } else {
            uriMap = (Map)cache.get(uri);
        }
        // The first use of a namespace creates its map, which then lives for the life of the
        // class.
        if (uriMap == null) {
            uriMap = new HashMap(50);
            cache.put(uri, uriMap);
        }
        String qName;
        if (   (prefix == null)
                || (prefix.length() == 0)) {
            qName = localName;
        } else {
            qName = prefix + ':' + localName;
        }
        Integer returnValue = (Integer) uriMap.get(qName);
        if (returnValue == null) {
            int isCode = pool.allocate(prefix, uri, localName);
            uriMap.put(qName, new Integer(isCode));
            return isCode;
        } else {
            return returnValue.intValue();
        }
      }
    }


    /**
     * <code>node</code> gets transferred to the saxon tree.
     */
    public final Item convertNodeToItem(Node node) throws XQueryException {
        // Runs before conversion so that a DOM node converted at depth 0 counts as a top-level
        // object.
        checkBuildSpace();

        DOMNodeToSaxon domToSaxon = getDOMNodeToSaxon();
        return domToSaxon.process(node);
    }

    public void startElement(String namespaceUri, String localName,
            String qName, int isCode,
            Comparable startPos) throws XQueryException {
        checkBuildSpace();

        // An element opened at depth 0 is a top-level item with no document node around it.
        if (depth == 0) {
            _isDocument = false;
        }
        depth += 1;
    }

    public void endElement() throws XQueryException {
        depth -= 1;
    }

    /**
     * Get the root node of the current (open) tree
     */
    public abstract NodeInfo getCurrentRoot();

    public abstract void namespace(String prefix, String uri) throws XQueryException;

    public abstract void attribute(String namespaceUri, String localName,
            String qName, int isCode, String value,
            Comparable startPos) throws XQueryException;

    public abstract void characters(CharSequence chars, Comparable startPos) throws XQueryException;

    public void startDocument(Comparable startPos) throws XQueryException {
        // A document may only start at top level, never inside an open node.
        assert depth == 0;
        checkBuildSpace();

        depth += 1;
        _isDocument = true;
    }

    public void endDocument() throws XQueryException {
        depth -= 1;
    }

    public abstract void comment(String chars, Comparable startPos) throws XQueryException;

    public abstract void processingInstruction(String target, CharSequence data,
            Comparable startPos) throws XQueryException;

    public void close() throws XQueryException {
        isClosed = true;
    }

    /**
     * We can decide here whether we are going to reallocate a new builder
     * based on the fullfillness of the current one
     */
    final private void checkBuildSpace() throws XQueryException {
        assert !isClosed;

        // The first event creates a builder lazily.
        if (!hasBuilder()) {
            startNewBuilder();
            assert nrOfObjects == 0;
        }

        // only top-level objects are counted; once the limit is reached
        // a new builder is started
        if (depth == 0) {
            // Only depth 0 is counted, so a tree is never split across builders. With a limit of
            // 1, the first top-level object brings the count to 1; the second starts a new
            // builder, resets the count to 0 and brings it back to 1.
            if (   (nrOfObjects >= maxNrOfObjects)
                    && hasBuilder() ) {
                startNewBuilder();
                assert nrOfObjects == 0;
            }
            nrOfObjects++;
        }
    }

    abstract protected boolean hasBuilder() throws XQueryException;

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Sets the location provider. The information may be used by the builder.
     */
    public void setLocationProvider(LocationProvider locator) {
        this.locator = locator;
    }

    public ObjectModelFactory(int maxNrOfObjects, Controller controller) {
        assert maxNrOfObjects > 0;
        // Name codes from allocate come from the static pool, so the controller must share it.
        assert controller.getNamePool() == pool;

        this.maxNrOfObjects = maxNrOfObjects;
        this.controller = controller;
    }

    public final Controller getController() {
        return controller;
    }

    /**
     * Reallocate a new document builder; make sure to reset the number of objects
     * processed!
     */
    protected void startNewBuilder() throws XQueryException {
        // Overrides must call this so the count is reset; checkBuildSpace asserts it is 0
        // afterwards.
        nrOfObjects = 0;
    }

    private DOMNodeToSaxon domToSaxon;

    private DOMNodeToSaxon getDOMNodeToSaxon() {
    	// Created on first use and reused for all later DOM conversions by this factory.
    	if (domToSaxon == null) {
    		domToSaxon = new DOMNodeToSaxon(this);
    	}
    	return domToSaxon;
    }

	protected boolean isDocument() {
		return _isDocument;
	}

	protected Builder makeBuilder(boolean isTinyTree) {
        Builder builder;
        if (isTinyTree) {
            builder = new TinyBuilder();
        } else {
            builder = new TreeBuilder();
        }
        // The builder takes timing, line numbering and pipeline settings from the controller's
        // configuration.
        builder.setTiming(controller.getConfiguration().isTiming());
        builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
        builder.setPipelineConfiguration(controller.getConfiguration().makePipelineConfiguration());
        return builder;
    }


	public abstract XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon();

	public abstract XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean v);
}
