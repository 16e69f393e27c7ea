/*
 * Turns the events of a stream reader into Saxon values, building nodes through an
 * ObjectModelFactory and collecting each finished top-level item. process() pulls events until
 * code 0, follows code 13 to a nested reader, and hands every other event to a handler. Handlers
 * write into the factory's tree and return an item only when a top-level node or value is
 * complete. depth counts open documents and elements, so nested content is written in place.
 * Content at depth 0 becomes its own item: an orphan when createOrphans is set, or otherwise a
 * node wrapped in a fresh document or element. Subclasses supply node identities and a
 * single-event path with node numbers.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.mediator.conversion.Utils;
import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.exttree.ExtDocumentImpl;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Note that if you need to use an XQueryStreamReader for more than one
 * XML object, then you need to create a different XQueryStreamReaderToSaxon
 * object for each one of the items. Each XQueryStreamReaderToSaxon is
 * responsible for converting a single XQueryStreamReader to a Saxon
 * value.
 */

public abstract class XQueryStreamReaderToSaxon
{
    /**
     * Number of documents and elements started and not yet ended; 0 means the next event begins a
     * new top-level item.
     */
    private int depth;
    protected ObjectModelFactory omFactory;
    /**
     * When true, the top-level text, comment and processing-instruction handlers cast the root to
     * ExtDocumentImpl before iterating it.
     */
    protected boolean needNodeIdentity = false;
    /**
     * When true, top-level text, comment, processing-instruction and attribute events become
     * standalone orphans instead of being written into a tree. The one-argument constructor leaves
     * it false.
     */
    protected boolean createOrphans;

    public XQueryStreamReaderToSaxon(
        ObjectModelFactory omFactory
    ) { 
        this.omFactory = omFactory;
    }

    public XQueryStreamReaderToSaxon(
        ObjectModelFactory omFactory,
        boolean createOrphans
    ) {
        this.createOrphans = createOrphans;
        this.omFactory = omFactory;
    }

    /**
     * @return an empty sequence, a single item, or a SequenceExtent
     */
    public final Value process(XQueryStreamReader xsr)
        throws XQueryException
    { 
        // Collects top-level items. It starts with 10 slots and doubles when full, so the 11th
        // item grows it to 20 and the 21st to 40.
        Item[] sbuf = new Item[10];
        int items = 0;

        int xsrEvent;
        // event 0 ends the sequence
        while((xsrEvent = xsr.next()) != 0) {
            // Switch to new reader if necessary.
            if (xsrEvent == 13) {
                // Later events come from the nested reader, and the code-13 event itself yields no
                // item.
                xsr = xsr.getStream();
                continue;
            }

            // Process the current event.
            Item item1 = processNextEvent(xsr);

            // Check if the event can return an item to the sequence
            // being processed here
            if (item1 != null) {
                if (items == sbuf.length) {
                    // Extend items
                    Item[] newSbuf = new Item[items * 2];
                    System.arraycopy(sbuf, 0, newSbuf, 0, items);
                    sbuf = newSbuf;
                }
                sbuf[items++] = item1;
            }
        }
        final Value v;
        {
            // The result shape follows the count: no items gives the empty sequence, one gives
            // that item as a value, and more give a SequenceExtent over only the first items
            // slots, leaving unused buffer slots out.
            if (items == 0) {
                v = EmptySequence.getInstance();
            } else if (items == 1) {
                v = Value.asValue(sbuf[0]);
            } else {
                v =
                    new SequenceExtent(sbuf, 0, items);
            }
        }
        return v;
    }

    /**
     * Handles one event the reader is already positioned on, for callers that push events one at a
     * time; the meaning of the returned number is left to the subclass.
     */
    public abstract int processCurrentEvent(
            XQueryStreamReader xsr, int nextEvent
        ) throws XQueryException;

    /**
     * Resolves a number returned by processCurrentEvent back to a node.
     */
    public abstract NodeInfo getNode(int nodeNr);

    /**
     * @return an item for top-level nodes when processing of this node is
     * finished. In case of root document nodes, this will be done at the
     * END_DOCUMENT event. In case of isolated element nodes, this will be
     * done at the END_ELEMENT event.
     */
    private Item processNextEvent(XQueryStreamReader xsr)
        throws XQueryException
    {
        // Dispatch reads the reader's current event type; a code without a case here raises an
        // exception, which ends process().
        switch (xsr.getEventType()) {
        case 1: // start element
            return processStartElement(xsr);
        case 2: // end element
            return processEndElement(xsr);
        case 3: // processing instruction
            return processProcessingInstruction(xsr);
        case 4: // characters
            return processCharacters(xsr);
        case 5: // comment
            return processComment(xsr);
        case 7: // start document
            return processStartDocument(xsr);
        case 8: // end document
            return processEndDocument(xsr);
        case 10: // attribute
            return processAttribute(xsr);
        case 11: // atomic value
            return processAtomicValue(xsr);
        case 12: // characters array
            return processCharactersArray(xsr);
        default:
            throw new XQueryException();
        }
    }

    protected Item processStartElement(XQueryStreamReader xsr)
        throws XQueryException
    {
        String prefix_ =
            xsr.getPrefix();
        // A missing prefix or namespace becomes an empty string before reaching the factory, while
        // the local name is passed as given.
        if (prefix_ == null)
            prefix_ = "";
        String ns =
            xsr.getNamespaceURI();
        if (ns == null)
            ns = "";
        String localName =
            xsr.getLocalName();
        // The reader's atomic type is mapped to a Saxon type annotation by
        // BuiltInType.ellefen2saxon.
        int typeAnnotation =
            BuiltInType.ellefen2saxon(xsr.getObjectAtomicType());

        // Start element
        omFactory.startElement(
                prefix_,
                ns,
                localName,
                typeAnnotation,
                getIdentity(xsr)
                );

        // Process namespaces and attributes accordingly
        for(int namespaceIdx = 0;
            namespaceIdx < xsr.getNamespaceCount();
            namespaceIdx++
        ) {
            String prefix =
                xsr.getNamespacePrefix(namespaceIdx);
            if (prefix == null)
                prefix = "";
            String uri =
                xsr.getNamespaceURI(namespaceIdx);
            if (uri == null)
                uri = "";
            omFactory.namespace(prefix, uri);
        }
        for(
                int attributeIdx = 0;
                attributeIdx < xsr.getAttributeCount();
                attributeIdx++
           ) {
            String attributePrefix =
                xsr.getAttributePrefix(attributeIdx);
            if (attributePrefix == null)
                attributePrefix = "";
            String attributeNS =
                xsr.getAttributeNamespace(attributeIdx);
            if (attributeNS == null)
                attributeNS = "";
            String attributeLocalName =
                xsr.getAttributeLocalName(attributeIdx);
            String attributeValue =
                xsr.getAttributeValue(attributeIdx);
            int attributeTypeAnnotation =
                BuiltInType.ellefen2saxon(xsr.getAttributeAtomicType(attributeIdx));
            // Each attribute carries its own type annotation and its own identity, both looked up
            // by its index.
            omFactory.attribute(
                    attributePrefix,
                    attributeNS,
                    attributeLocalName,
                    attributeTypeAnnotation,
                    attributeValue,
                    getIdentity(xsr, attributeIdx));
        }
        // depth is raised only after the start tag is complete, so the matching end element at
        // depth 1 returns this element as a top-level item.
        depth++;
        return null;
    }

    protected Item processAtomicValue(XQueryStreamReader xsr)
        throws XQueryException
    {
        // At depth 0 an atomic value becomes a Saxon atomic item converted by Utils; inside a
        // node, its text form is written as character content.
        if (depth == 0) {
            return
                Utils.convertXQueryStreamReaderToSaxonType(xsr.getObject(), xsr.getObjectAtomicType());
        } else {
            omFactory.characters(xsr.getText(), getIdentity(xsr));
            return null;
        }
    }

    protected Item processAttribute(XQueryStreamReader xsr)
        throws XQueryException
    {
        // Bare attribute events occur only at top level; attributes inside an element arrive with
        // its start element.
        assert depth == 0;
        Item retValue;
        if (createOrphans)
        {
            // The orphan is built alone, with no parent, from the reader's attribute at index 0
            // and its object atomic type.
            Orphan attribute = omFactory.makeOrphan();
            attribute.setNodeKind((short) 2);
            attribute.setTypeAnnotation(BuiltInType.ellefen2saxon(xsr.getObjectAtomicType()));
            String attributePrefix =
                xsr.getAttributePrefix(0);
            if (attributePrefix == null)
                attributePrefix = "";
            String attributeNS =
                xsr.getAttributeNamespace(0);
            if (attributeNS == null)
                attributeNS = "";
            String attributeLocalName =
                xsr.getAttributeLocalName(0);
            attribute.setNameCode(
                    omFactory.allocate(
                        attributePrefix,
                        attributeNS,
                        attributeLocalName));
            attribute.setStringValue(xsr.getAttributeValue(0));
            retValue = attribute;
        } else {
            // Otherwise the attribute is placed on a throwaway element named "e" so that it has a
            // parent in the factory's tree. The first item of axis 2 of the current root is then
            // returned.
            omFactory.startElement(
                    "",
                    "",
                    "e",
                    631,
                    getIdentity(xsr));
            String attributePrefix =
                xsr.getAttributePrefix(0);
            if (attributePrefix == null)
                attributePrefix = "";
            String attributeNS =
                xsr.getAttributeNamespace(0);
            if (attributeNS == null)
                attributeNS = "";
            String attributeLocalName =
                xsr.getAttributeLocalName(0);
            omFactory.attribute(
                    attributePrefix,
                    attributeNS,
                    attributeLocalName,
                    631,
                    xsr.getAttributeValue(0),
                    getIdentity(xsr, 0));
            omFactory.endElement();
            retValue =
                omFactory.getCurrentRoot().iterateAxis((byte) 2).next();
        }
        return retValue;
    }

    protected Item processEndElement(XQueryStreamReader xsr)
        throws XQueryException
    {
        Item retValue = null;
        // endElement runs before the root is read, so at depth 1, where the outermost element has
        // just closed, the returned root is complete.
        omFactory.endElement();
        if (depth == 1)
            retValue = omFactory.getCurrentRoot();
        depth--;
        return retValue;
    }

    protected Item processCharacters(XQueryStreamReader xsr)
        throws XQueryException
    {
        Item retValue = null;
        // At top level the text becomes either an orphan or a text node inside a new document
        // node, so that it has a parent.
        if (depth == 0) {
            if (createOrphans) {
                Orphan character = omFactory.makeOrphan();
                character.setNodeKind((short) 3);
                character.setStringValue(xsr.getText());
                retValue = character;
            }
            else {
                // Open root document node
                omFactory.startDocument(getIdentity(xsr));
                // Characters
                String text = xsr.getText();
                // getIdentity is called separately for the document and the text node, so a
                // subclass can give each its own identity.
                omFactory.characters(text, getIdentity(xsr));
                // Close root document node
                omFactory.endDocument();
                // Return the text node
                AxisIterator axisIterator = null;
                if (needNodeIdentity) {
                    axisIterator = // this is an ExtDocumentImpl
                        ((ExtDocumentImpl)omFactory.getCurrentRoot()).iterateAxis((byte) 3);
                } else {
                    // it might be a Document()
                    axisIterator = omFactory.getCurrentRoot().iterateAxis((byte) 3);
                }
                // The first item of axis 3 on the new root is returned as the result.
                retValue = axisIterator.next();
            }
        }
        else {
            String text = xsr.getText();
            omFactory.characters(text, getIdentity(xsr));
        }
        return retValue;
    }

    /**
     * The characters array version of processCharacters
     */
    protected Item processCharactersArray(XQueryStreamReader xsr)
        throws XQueryException
    {
        // Follows the same flow as processCharacters, but the factory receives the reader's
        // character array instead of a String; the orphan branch still uses getText.
        Item retValue = null;
        if (depth == 0) {
            if (createOrphans) {
                Orphan character = omFactory.makeOrphan();
                character.setNodeKind((short) 3);
                character.setStringValue(xsr.getText());
                retValue = character;
            }
            else {
                // Open root document node
                omFactory.startDocument(getIdentity(xsr));
                // Characters
                omFactory.characters(xsr.getCharactersArray(), getIdentity(xsr));
                // Close root document node
                omFactory.endDocument();
                // Return the text node
                AxisIterator axisIterator = null;
                if (needNodeIdentity) {
                    axisIterator = // this is an ExtDocumentImpl
                        ((ExtDocumentImpl)omFactory.getCurrentRoot()).iterateAxis((byte) 3);
                } else {
                    // it might be a Document()
                    axisIterator = omFactory.getCurrentRoot().iterateAxis((byte) 3);
                }
                retValue = axisIterator.next();
            }
        }
        else {
            omFactory.characters(xsr.getCharactersArray(), getIdentity(xsr));
        }
        return retValue;
    }

    protected Item processComment(XQueryStreamReader xsr)
        throws XQueryException
    {
        Item retValue = null;
        // Covers the same three cases as processCharacters: an orphan, a comment wrapped in a new
        // document, or a comment written into the open node.
        if (depth == 0) {
            if (createOrphans) {
                Orphan comment = omFactory.makeOrphan();
                comment.setNodeKind((short) 8);
                comment.setStringValue(xsr.getText());
                retValue = comment;
            }
            else {
                // Open root document node
                omFactory.startDocument(getIdentity(xsr));
                // Comment
                String text = xsr.getText();
                omFactory.comment(
                        text, getIdentity(xsr));
                // Close root document node
                omFactory.endDocument();
                // Return the comment node
                AxisIterator axisIterator = null;
                if (needNodeIdentity) {
                    axisIterator = // this is an ExtDocumentImpl
                        ((ExtDocumentImpl)omFactory.getCurrentRoot()).iterateAxis((byte) 3);
                } else {
                    axisIterator = // It might be a Document
                        omFactory.getCurrentRoot().iterateAxis((byte) 3);
                }
                retValue = axisIterator.next();
            }
        }
        else {
            String text = xsr.getText();
            omFactory.comment(text, getIdentity(xsr));
        }
        return retValue;
    }

    protected Item processProcessingInstruction(XQueryStreamReader xsr)
        throws XQueryException
    {
        Item retValue = null;
        if (depth == 0) {
            if (createOrphans) {
                Orphan piInstruction = omFactory.makeOrphan();
                piInstruction.setNodeKind((short) 7);
                // The target becomes the orphan's name code, allocated with an empty prefix and
                // namespace, and the data becomes its string value.
                piInstruction.setNameCode(
                        omFactory
                        .allocate("", "", xsr.getPITarget()));
                piInstruction.setStringValue(xsr.getPIData());
                retValue = piInstruction;
            } else {
                // Open root document node
                omFactory.startDocument(getIdentity(xsr));
                // PI
                String piTarget = xsr.getPITarget();
                String piData = xsr.getPIData();
                omFactory.processingInstruction(
                        piTarget, piData, getIdentity(xsr));
                // Close root document node
                omFactory.endDocument();
                // Return the processing-instruction node
                AxisIterator axisIterator = null;
                if (needNodeIdentity) {
                    axisIterator = // this is an ExtDocumentImpl
                        ((ExtDocumentImpl)omFactory.getCurrentRoot()).iterateAxis((byte) 3);
                } else {
                    axisIterator = // It might be a Document()
                        omFactory.getCurrentRoot().iterateAxis((byte) 3);
                }
                retValue = axisIterator.next();
            }
        }
        else {
            String target = xsr.getPITarget();
            String value = xsr.getPIData();
            omFactory.processingInstruction(
                    target, value, getIdentity(xsr));
        }
        return retValue;
    }

    protected Item processStartDocument(XQueryStreamReader xsr)
        throws XQueryException
    {
        // A document opened here is returned only at its matching end document, when depth falls
        // back from 1.
        omFactory.startDocument(getIdentity(xsr));
        depth++;
        return null;
    }

    protected Item processEndDocument(XQueryStreamReader xsr)
        throws XQueryException
    {
        omFactory.endDocument();
        Item retValue = null;
        // As with end element, depth 1 means the document just closed was top-level, so its root
        // is returned; nested documents yield null.
        if (depth == 1) {
            retValue = omFactory.getCurrentRoot();
        }
        depth--;
        return retValue;
    }

    /**
     * The base identity is null; subclasses that need node ids override both overloads.
     */
    protected Comparable getIdentity(XQueryStreamReader xsr) {
        return null;
    };

    protected Comparable getIdentity(
        XQueryStreamReader xsr, int idx
    ) {
        return null;
    };

    /**
     * You should call this if you have a system id
     */
    public final void setSystemId(String systemId)
    {
        omFactory.setSystemId(systemId);
    }

    public final void setLocationProvider(LocationProvider locationProvider)
    {
        // Forwarded unchanged to the factory, like setSystemId.
        omFactory.setLocationProvider(locationProvider);
    }
}
