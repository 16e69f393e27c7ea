/*
 * Validates a mutable tree and writes the resulting type annotations back onto its own nodes
 * instead of building a copy. validate copies the tree as events into a NodeCounter, which numbers
 * each element start and keeps the node in a 16-slot ring. The schema validator then sends its
 * annotated events to a NodeUpdater, which uses that number, passed as the location id, to find
 * the node again and set its annotation. The pairing relies on notifyElementNode being called for
 * each element just before its startElement, and on the validator emitting each start before
 * sixteen more elements have been numbered.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.CopyInformee;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.SequenceReceiver;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

/**
 * This class validates a tree in-situ, that is, without performing (deep)
 * copying.
 *
 */

public class InSituValidator {

	/**
	 * Ring indexed by element number modulo 16, shared by NodeCounter, which fills it, and
	 * NodeUpdater, which reads it.
	 */
	private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];
    private MutableNodeInfo root;
    private int validationMode;


    /**
     * Create an InSituValidator
     * @param mode the validation mode
     */

    public InSituValidator(MutableNodeInfo root, int mode) {
        this.root = root;
        this.validationMode = mode;
    }

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        SequenceReceiver nu = new NodeUpdater();
        nu.setPipelineConfiguration(config.makePipelineConfiguration());

        Receiver val;
        if (root instanceof DocumentInfo) {
            // A document root gets a document validator; any other node gets an element validator
            // keyed on the root's name code.
            val = config.getDocumentValidator(nu, root.getSystemId(), validationMode, 3, null, -1);
        } else {
            val = config.getElementValidator(nu, root.getNameCode(), 0, null, validationMode);
        }
        // NodeCounter sits in front of the validator, so element numbers travel through it in the
        // location id slot.
        NodeCounter nc = new NodeCounter(val);

        // Copying the root into the pipeline drives the whole process, and NodeUpdater changes the
        // nodes as the annotated events arrive.
        root.copy(nc, 2, false, 0);

    }

    /**
     * Numbers the element start events, passing the number in place of the location id,
     * and remembers the element nodes so that the NodeUpdater can find them again.
     */
    private class NodeCounter extends ProxyReceiver implements CopyInformee {

        int counter = 0;

        public NodeCounter(Receiver val) {
            setUnderlyingReceiver(val);
        }

        public void notifyElementNode(NodeInfo node) {
            // Stored under the current count, which the following startElement passes on and then
            // increments; for example, the fifth element (count 4) goes into slot 4, and the
            // twenty-first element (count 20) reuses slot 4.
            nodeBuffer[(counter%16)] = (MutableNodeInfo)node;
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {
            // The original location id is dropped and replaced by the element number.
            getUnderlyingReceiver().startElement(nameCode, typeCode, counter++, properties);
        }

    }

    private class NodeUpdater extends Sink {

        private MutableNodeInfo currentElement;

        public NodeUpdater() {}

        public void startElement(int nameCode, int typeCode, int nodeNr, int properties)
                throws XPathException {
            // Here the location id is the number assigned by NodeCounter, so this finds the node
            // that was stored for it.
            MutableNodeInfo node = nodeBuffer[(nodeNr%16)];
            node.setTypeAnnotation(typeCode);
            currentElement = node;
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {

            // Without flag 8 the attribute already exists on the node, so the one with a matching
            // fingerprint gets the new annotation; if no attribute matches, nothing changes.
            if ((properties & 8) == 0) {
                AxisIterator atts = currentElement.iterateAxis((byte) 2);
                while (true) {
                    NodeInfo a = (NodeInfo)atts.next();
                    if (a == null) {
                        break;
                    }
                    if (a.getFingerprint() == (nameCode & 0xfffff)) {
                        ((MutableNodeInfo)a).setTypeAnnotation(typeCode);
                        break;
                    }
                }
            } else {
                // attributes carrying flag 8 are added to the element rather than updated
                currentElement.putAttribute(nameCode, typeCode, value, 0);
            }
        }


    }

    /**
     * Builds a document from a sample file with tree model 0, validates it in place and prints the
     * serialized result.
     */
    public static void main(String[] args) throws Exception {
        Configuration config = new SchemaAwareConfiguration();
        config.setTreeModel(0);
        DocumentInfo doc = config.buildDocument(new StreamSource(new File("c:/MyJava/samples/data/books.xml")));
        new InSituValidator((MutableNodeInfo)doc, 1).validate();
        System.out.println(QueryResult.serialize(doc));
    }

}
