/*
 * Serialises each Receiver event as a one-byte code followed by that event's fields, written
 * through a DataOutputStream. open() chooses the target stream and writes MAGIC, and close() ends
 * the stream with the END code. Names go out as prefix, URI and local-name strings, and type
 * annotations as Clark names, so the reader can allocate them in its own name pool.
 * PTreeSource.load reads the fields back in exactly this order, so a change to one write sequence
 * needs the same change there.
 */
package com.ellefen.xquery.saxonica.ptree;

import com.ellefen.xquery.saxon.event.Emitter;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * Emitter for the ptree serialization method: writes the event stream of a (possibly
 * schema-validated) document, with its type annotations, in a binary form that PTreeSource
 * loads back into a tree without parsing or validating again.
 */

public class PTreeEmitter extends Emitter {

    /**
     * Written first by open() and checked first by PTreeSource before any event is read.
     */
    static final int MAGIC = 0x50545231;     // "PTR1"
    /**
     * One byte per event. END marks the end of the whole stream, and PTreeSource switches on these
     * same values.
     */
    static final int START_DOCUMENT = 1, END_DOCUMENT = 2, START_ELEMENT = 3, NAMESPACE = 4,
            ATTRIBUTE = 5, START_CONTENT = 6, END_ELEMENT = 7, CHARACTERS = 8, COMMENT = 9,
            PROCESSING_INSTRUCTION = 10, END = 0;

    private DataOutputStream out;

    /**
     * Stream choice order: the outputStream field, then the StreamResult's own stream, then a new
     * file opened from the StreamResult's system id, read as a URI.
     */
    public void open() throws XPathException {
        try {
            OutputStream os = outputStream;
            if (os == null && streamResult != null) {
                os = streamResult.getOutputStream();
                if (os == null && streamResult.getSystemId() != null) {
                    os = new FileOutputStream(new File(new URI(streamResult.getSystemId())));
                }
            }
            if (os == null) {
                throw new XPathException("The ptree output method requires a binary output stream or file");
            }
            // Kept so close() can close a stream this method opened.
            outputStream = os;
            out = new DataOutputStream(os);
            out.writeInt(MAGIC);
        } catch (IOException e) {
            throw new XPathException(e);
        } catch (java.net.URISyntaxException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Three strings in a fixed order, prefix then URI then local name, which readName() in
     * PTreeSource consumes in the same order.
     */
    private void writeName(int nameCode) throws IOException {
        NamePool pool = getPipelineConfiguration().getConfiguration().getNamePool();
        out.writeUTF(pool.getPrefix(nameCode));
        out.writeUTF(pool.getURI(nameCode));
        out.writeUTF(pool.getLocalName(nameCode));
    }

    /**
     * -1 (no annotation) is written as an empty string, which readType() turns back into -1. Any
     * other code is masked to its fingerprint and written as a Clark name.
     */
    private void writeType(int typeCode) throws IOException {
        out.writeUTF(typeCode == -1 ? "" :
                getPipelineConfiguration().getConfiguration().getNamePool().getClarkName(typeCode & NamePool.FP_MASK));
    }

    /**
     * An int length followed by two bytes per char, so "ab" takes 4 bytes of length and 4 of
     * characters. readText() reads it back the same way.
     */
    private void writeText(CharSequence text) throws IOException {
        String s = text.toString();
        out.writeInt(s.length());
        out.writeChars(s);
    }

    /**
     * The properties are not written; the reader always passes 0.
     */
    public void startDocument(int properties) throws XPathException {
        event(START_DOCUMENT);
    }

    public void endDocument() throws XPathException {
        event(END_DOCUMENT);
    }

    /**
     * locationId is dropped here and in every other event; the loaded tree gets 0.
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        try {
            out.writeByte(START_ELEMENT);
            writeName(nameCode);
            writeType(typeCode);
            out.writeInt(properties);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Only prefix and URI are written; the reader passes 0 for the properties.
     */
    public void namespace(int namespaceCode, int properties) throws XPathException {
        try {
            NamePool pool = getPipelineConfiguration().getConfiguration().getNamePool();
            out.writeByte(NAMESPACE);
            out.writeUTF(pool.getPrefixFromNamespaceCode(namespaceCode));
            out.writeUTF(pool.getURIFromNamespaceCode(namespaceCode));
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Field order is name, type, properties, then value, and PTreeSource reads them in that order.
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        try {
            out.writeByte(ATTRIBUTE);
            writeName(nameCode);
            writeType(typeCode);
            out.writeInt(properties);
            writeText(value);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    public void startContent() throws XPathException {
        event(START_CONTENT);
    }

    public void endElement() throws XPathException {
        event(END_ELEMENT);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        text(CHARACTERS, chars);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        try {
            out.writeByte(PROCESSING_INSTRUCTION);
            out.writeUTF(name);
            writeText(data);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        text(COMMENT, content);
    }

    /**
     * The END byte lets the reader stop before end of file; flush pushes buffered bytes out before
     * any close.
     */
    public void close() throws XPathException {
        try {
            out.writeByte(END);
            out.flush();
            // Only when the StreamResult supplied no stream of its own is the stream closed here;
            // a stream handed in through the StreamResult is left open for its owner.
            if (streamResult != null && streamResult.getOutputStream() == null) {
                outputStream.close();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Used for the events that have no fields; it wraps any write failure as an XPathException.
     */
    private void event(int code) throws XPathException {
        try {
            out.writeByte(code);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private void text(int code, CharSequence chars) throws XPathException {
        try {
            out.writeByte(code);
            writeText(chars);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
