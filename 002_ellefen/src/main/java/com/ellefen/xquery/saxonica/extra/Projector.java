package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.AugmentedSource;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.expr.AxisExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.PathMap;
import com.ellefen.xquery.saxon.expr.PathMap.PathMapArc;
import com.ellefen.xquery.saxon.expr.PathMap.PathMapNode;
import com.ellefen.xquery.saxon.expr.PathMap.PathMapNodeSet;
import com.ellefen.xquery.saxon.expr.PathMap.PathMapRoot;
import com.ellefen.xquery.saxon.expr.RootExpression;
import com.ellefen.xquery.saxon.om.Axis;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.query.StaticQueryContext;
import com.ellefen.xquery.saxon.query.XQueryExpression;
import com.ellefen.xquery.saxon.sxpath.XPathEvaluator;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
* A Projector delivers a filtered copy of the events fed into it. Which parts of the document are returned depends
* on the interests of the Path Map nodes passed to its constructor.
*/

public class Projector extends ProxyReceiver {

    // stack of PathMapNodeSet objects representing the position(s) reached in the path map when matching the incoming
    // tree. One entry on the stack corresponds to one level of the source tree. The object held in the stack is a set
    // of PathNode objects giving the reachability of the tree from the corresponding state. If the set is empty,
    // none of the subtree is interesting.
    private Stack pathPositionStack;

    // stack containing a Boolean for each level, false if the elements at this level should be excluded from the result
    private Stack isCopiedStack;

    // the level in the source tree: 0 for the root, 1 for the child of the root, and so on
    private int level = 0;

    // the level at which we encountered an arc marked returnable or atomized; below this level everything is copied
    private int copyAllLevel = Integer.MAX_VALUE;

    // count of nodes in input document
    private int inputNodes = 0;

    // count of nodes in output document
    private int outputNodes = 0;

    // debugging flag
    private boolean displayStatistics = false;

    // namespace codes declared on elements that were not copied, held in a flat stack,
    // together with the number of such namespaces for each level
    private int[] nsStack = new int[20];
    private int nsStackTop = 0;
    private int[] nsCountStack = new int[20];

    /**
     * The stack starts with one entry for the document level, so the first startElement always
     * finds a set to match against.
     */
    public Projector(PathMapRoot root) {
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();

        // Initialize by setting the current contextual path node to the supplied root of the path tree
        pathPositionStack.push(new PathMapNodeSet(root));
    }

    /**
     * Statistics are printed at endDocument only when the configuration's timing flag is on.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        displayStatistics = pipe.getConfiguration().isTiming();
    }

    /**
     * Notify the start of an element
     *
     * @param nameCode  integer code identifying the name of the element within the name pool.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The level is raised first, so everything below uses this element's own depth; the
        // outermost element is level 1.
        level++;
        inputNodes++;
        // namespace() indexes nsCountStack by level - 1, so it must hold at least level entries.
        // For example, it grows from 20 to 40 when the 21st level opens.
        if (level > nsCountStack.length) {
            int[] newCountStack = new int[nsCountStack.length * 2];
            System.arraycopy(nsCountStack, 0, newCountStack, 0, nsCountStack.length);
            nsCountStack = newCountStack;
        }
        boolean found = false;

        // Strictly greater: the element at copyAllLevel itself went through the path map, and
        // everything nested below it is copied.
        if (level > copyAllLevel) {
            // then all children are interesting and we can bypass the path map for the duration
            // of this subtree
            found = true;
            super.startElement(nameCode, typeCode, locationId, properties);
            // The placeholder keeps one stack entry per level, so the pop in endElement stays
            // balanced. It is never peeked, because nested events also bypass the map while level
            // > copyAllLevel.
            pathPositionStack.push("dummy");
        } else {
            PathMapNodeSet currentSet = (PathMapNodeSet) pathPositionStack.peek();
            PathMapNodeSet newSet = new PathMapNodeSet();
            int type = Type.ELEMENT;
            for (Iterator it = currentSet.iterator(); it.hasNext();) {
                PathMapNode node = (PathMapNode) it.next();
                // find all the nodes reachable from this one by matching the nameCode
                PathMapArc[] arcs = node.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMapArc arc = arcs[i];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();

                    // Only the low 20 bits of nameCode are passed to the test, so codes that
                    // differ only above those bits match alike.
                    if (test.matches(type, nameCode & 0xfffff, typeCode)) {
                        found = true;
                        PathMapNode target = arc.getTarget();
                        newSet.add(target);
                        // This is assigned only while level <= copyAllLevel, so copyAllLevel
                        // always holds the shallowest level that started copy-all mode.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    // For a descendant arc the source node stays in the set even if this element
                    // does not match, so matching carries on at deeper levels.
                    if (step.getAxis() == Axis.DESCENDANT) {
                        // then nodes on this path remain interesting at the next level
                        newSet.add(node);
                    }
                }
            }

            // The set is pushed even when empty; an empty set means nothing below this element is
            // matched any more.
            pathPositionStack.push(newSet);

            // An unmatched element sends no start tag, but its matched descendants are still sent
            // and appear under the nearest copied ancestor.
            if (found) {
                super.startElement(nameCode, typeCode, locationId, properties);
            }
        }

        if (found) {
            outputNodes++;

            // fix up namespaces
            int countLocallyDeclaredNamespaces = 0;
            // Walk up from the parent (index level - 2) through consecutive uncopied ancestors,
            // stopping at the first copied one. For example, if the parent held 1 namespace and
            // the grandparent held 2, the top 3 entries of nsStack are declared here.
            int i = level - 2;
            while (i >= 0 && !((Boolean) isCopiedStack.get(i)).booleanValue()) {
                countLocallyDeclaredNamespaces += nsCountStack[i];
                i--;
            }
            // Each uncopied level pushes its namespaces on top, so the held-back bindings of those
            // ancestors are exactly the topmost entries.
            i = nsStackTop - countLocallyDeclaredNamespaces;
            while (i < nsStackTop) {
                // avoid repeating a namespace binding declared further in:
                // can happen (despite projection) because of namespaces copied with a subtree
                int code = nsStack[i];
                boolean remove = false;
                for (int j = i + 1; j < nsStackTop; j++) {
                    // Two codes clash when their upper 16 bits are equal; only the innermost entry
                    // among them is declared.
                    if ((nsStack[j] & ~0xffff) == (code & ~0xffff)) {
                        remove = true;
                        break;
                    }
                }
                if (!remove) {
                    // The entries stay on nsStack until their uncopied owner ends, so each later
                    // copied descendant receives them again.
                    super.namespace(code, 0);
                }
                i++;
            }
        }

        // This is pushed last, so during the fix-up above isCopiedStack held only ancestors.
        // endElement pops it.
        isCopiedStack.push(Boolean.valueOf(found));
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. Namespaces and attributes may be intermingled.
     *
     * @param nameCode   integer code identifying the name of the attribute within the name pool.
     * @param typeCode   integer code identifying the attribute's type within the name pool.
     * @param value      The string value of the node
     * @param properties	Bit-significant properties of the attribute node. 
     * @param locationId identifier of the location of the attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        // Inside a copy-all subtree, attributes are copied without consulting the path map.
        if (level >= copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
        } else {
            // Attributes of an uncopied element are dropped, since no start tag was sent to carry
            // them.
            if (((Boolean) isCopiedStack.peek()).booleanValue()) {
                PathMapNodeSet currentSet = (PathMapNodeSet) pathPositionStack.peek();
                int type = Type.ATTRIBUTE;
                for (Iterator it = currentSet.iterator(); it.hasNext();) {
                    PathMapNode node = (PathMapNode) it.next();
                    // find all the nodes reachable from this one by matching the nameCode
                    PathMapArc[] arcs = node.getArcs();
                    for (int j = 0; j < arcs.length; j++) {
                        PathMapArc arc = arcs[j];
                        AxisExpression step = arc.getStep();
                        NodeTest test = step.getNodeTest();
                        // The first matching arc copies the attribute once; the return prevents a
                        // second copy when several arcs match.
                        if (test.matches(type, nameCode & 0xfffff, typeCode)) {
                            super.attribute(nameCode, typeCode, value, locationId, properties);
                            outputNodes++;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Notification of a namespace. If the current element is not copied, the namespace is
     * held back so that it can be declared on the next copied descendant.
     *
     * @param namespaceCode the namespace code held in an int
     * @throws XPathException for example if output of namespaces is disabled
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Namespace events follow startElement, so the top of isCopiedStack is the element that
        // owns this namespace.
        if (((Boolean) isCopiedStack.peek()).booleanValue()) {
            super.namespace(namespaceCode, properties);
        } else {
            // Grows by doubling; only the used entries are copied.
            if (nsStack.length <= nsStackTop) {
                int[] newStack = new int[nsStack.length * 2];
                System.arraycopy(nsStack, 0, newStack, 0, nsStackTop);
                nsStack = newStack;
            }
            nsStack[nsStackTop++] = namespaceCode;
            // Counted against the current element, so endElement can pop exactly its entries.
            nsCountStack[level - 1]++;
        }

    }

    /**
     * Notify character data. Note that some receivers may require the character data to be
     * sent in a single event, but in general this is not a requirement.
     *
     * @param chars The characters
     * @param locationId identifier of the location of the text node in the stylesheet
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;
        // This uses >=, so text directly inside the element that set
        // copyAllLevel is copied as well.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMapNodeSet currentSet = (PathMapNodeSet) pathPositionStack.peek();
            int type = Type.TEXT;
            for (Iterator it = currentSet.iterator(); it.hasNext();) {
                PathMapNode node = (PathMapNode) it.next();
                // find all the nodes reachable from this one by matching the nameCode
                PathMapArc[] arcs = node.getArcs();
                for (int j = 0; j < arcs.length; j++) {
                    PathMapArc arc = arcs[j];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    // Text nodes have no name or type annotation, so -1 is passed for both.
                    if (test.matches(type, -1, -1)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Notify a comment
     *
     * @param comment the content of the comment
     */

    public void comment(CharSequence comment, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.comment(comment, locationId, properties);
            outputNodes++;
        } else {
            PathMapNodeSet currentSet = (PathMapNodeSet) pathPositionStack.peek();
            int type = Type.COMMENT;
            for (Iterator it = currentSet.iterator(); it.hasNext();) {
                PathMapNode node = (PathMapNode) it.next();
                // find all the nodes reachable from this one by matching the nameCode
                PathMapArc[] arcs = node.getArcs();
                for (int j = 0; j < arcs.length; j++) {
                    PathMapArc arc = arcs[j];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    if (test.matches(type, -1, -1)) {
                        super.comment(comment, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Notify a processing instruction
     *
     * @param name The PI target name
     * @param data The PI data
     */

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.processingInstruction(name, data, locationId, properties);
            outputNodes++;
        } else {
            PathMapNodeSet currentSet = (PathMapNodeSet) pathPositionStack.peek();
            int type = Type.PROCESSING_INSTRUCTION;
            for (Iterator it = currentSet.iterator(); it.hasNext();) {
                PathMapNode node = (PathMapNode) it.next();
                // find all the nodes reachable from this one by matching the nameCode
                PathMapArc[] arcs = node.getArcs();
                for (int j = 0; j < arcs.length; j++) {
                    PathMapArc arc = arcs[j];
                    AxisExpression step = arc.getStep();
                    NodeTest test = step.getNodeTest();
                    // The target is allocated in the name pool with empty prefix and URI, so that
                    // name tests can compare against it.
                    int pi = getNamePool().allocate("", "", name);
                    if (test.matches(type, pi, -1)) {
                        super.processingInstruction(name, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Notify the end of an element
     */

    public void endElement() throws XPathException {
        // The end tag is forwarded only if the start tag was, which keeps the output balanced.
        boolean found = ((Boolean) isCopiedStack.pop()).booleanValue();
        if (found) {
            super.endElement();
        }
        pathPositionStack.pop();

        // After the decrement, level is the parent's depth. Leaving the element that set
        // copyAllLevel ends copy-all mode.
        level--;
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }
        // nsCountStack[level] now refers to the element just closed. Its held-back namespaces are
        // popped and the slot is zeroed for the next element at that depth.
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;

    }

    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    public void outputStatistics(PrintStream out) {
        out.println("Document projection for " + getSystemId());
        // This uses integer arithmetic. For example, 200 input nodes and 50 output nodes give 100
        // - 25 = 75%.
        out.println("-- Input nodes " + inputNodes +
                "; output nodes " + outputNodes +
                "; reduction = " + (100 - (100 * outputNodes / inputNodes)) + "%");
    }

    /**
     * Test code
     *
     */

    public static void main0(String[] args) throws Exception {
        // Arguments: source file, then "xpath" or "xquery", then the expression text or the query
        // file.
        Configuration config = new Configuration();
        StreamSource in = new StreamSource(new File(args[0]));

        Expression exp = null;

        if (args[1].equals("xpath")) {
            XPathEvaluator xpe = new XPathEvaluator(config);
            XPathExpression xpexp = xpe.createExpression(args[2]);
            exp = xpexp.getInternalExpression();

        } else if (args[1].equals("xquery")) {
            StaticQueryContext env = new StaticQueryContext(config);
            env.setBaseURI(new File(args[2]).toURI().toString());
            FileReader queryReader = new FileReader(args[2]);
            XQueryExpression xqexp;
            try {
                xqexp = env.compileQuery(queryReader);
            } finally {
                queryReader.close();
            }
            exp = xqexp.getExpression();
        } else {
            throw new IllegalArgumentException("second argument must be xpath or xquery");
        }

        PathMap map = new PathMap(exp);
        PathMapRoot matchingRoot = null;
        PathMapRoot[] roots = map.getPathMapRoots();
        for (int i = 0; i < roots.length; i++) {
            // Only roots whose root expression is a RootExpression qualify; the first such root is
            // used and any further one is reported.
            PathMapRoot root = map.reduceToDownwardsAxes(roots[i]);
            if (root.getRootExpression() instanceof RootExpression) {
                if (matchingRoot != null) {
                    System.err.println("*** More than one root matches!!!");
                } else {
                    matchingRoot = root;
                }
            }
        }
        map.diagnosticDump(System.err);

        if (matchingRoot == null) {
            System.err.println("*** No path for context document!!!");
            return;
        }

        StreamResult out = new StreamResult(System.out);

        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "yes");

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The projected events are serialized as indented XML to standard output.
        Receiver emitter = config.getSerializerFactory().getReceiver(out, pipe, props);
        Projector proj = new Projector(matchingRoot);
        proj.setPipelineConfiguration(pipe);
        proj.setUnderlyingReceiver(emitter);
        Sender sender = new Sender(pipe);
        sender.send(in, proj);
    }

    public static void main(String[] args) throws Exception {
        try {
            Configuration config = new SchemaAwareConfiguration();
            StaticQueryContext context = new StaticQueryContext(config);
            context.setBaseURI("file:///e:/temp/");
            String query = "doc('file:///e:/temp/data.xml')//course";
            XQueryExpression xp = context.compileQuery(query);
            System.out.println(query);
            // The projector is built from the path map root for that document, so the tree built
            // below holds only the projected nodes.
            ProxyReceiver filter = config.makeDocumentProjector(xp.getPathMap().getRootForDocument("file:///e:/temp/data.xml"));
            AugmentedSource source = AugmentedSource.makeAugmentedSource(new StreamSource("file:///e:/temp/data.xml"));
            source.addFilter(filter);
            DocumentInfo doc = config.buildDocument(source);
            Properties props = new Properties();
            props.setProperty(OutputKeys.METHOD, "xml");
            props.setProperty(OutputKeys.INDENT, "yes");

            FileOutputStream fileOutputStream =
                    new FileOutputStream("e:/temp/test.out");
            try {
                QueryResult.serialize(doc, new StreamResult(fileOutputStream), props);
            } finally {
                fileOutputStream.close();
            }
        } catch (XPathException e) {
            String msg = "While processing xquery";
            System.out.println(e);
        } catch (FileNotFoundException e) {
            String msg = "While processing xquery";
            throw e;
        }

    }
}
