/*
 * Names a saved ptree document by system id and rebuilds it into a tiny tree. load() opens the
 * URL, checks the MAGIC int, then reads one event code at a time and replays it on a TinyBuilder
 * until the END code, returning the current root. Names are allocated afresh in the
 * configuration's name pool. A type annotation is kept only if that configuration knows the type;
 * otherwise it becomes the element or attribute default. Every location id and every unsaved
 * properties value is 0.
 */
package com.ellefen.xquery.saxonica.ptree;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;

/**
 * A Source identifying a document saved with the ptree output method (see PTreeEmitter).
 * load() reads it back as a tree, keeping its type annotations.
 */

public class PTreeSource implements Source {

    private String systemId;

    public PTreeSource(String systemId) {
        this.systemId = systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Read the saved document
     * @param config the configuration; its schema must hold the types of the annotations
     * @return the document node of the loaded tree
     */

    public DocumentInfo load(Configuration config) throws XPathException {
        // The builder shares the configuration's pipeline, so the name codes allocated below from
        // config's pool are the ones the tree will use.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setSystemId(systemId);
        NamePool pool = config.getNamePool();
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new URL(systemId).openStream()));
            // Checked before the builder opens, so a file that is not a ptree file starts no tree.
            if (in.readInt() != PTreeEmitter.MAGIC) {
                throw new XPathException("File " + systemId + " is not a ptree file");
            }
            builder.open();
            while (true) {
                // readByte() is signed, but every code used is small and positive; any other value
                // reaches the default case.
                int event = in.readByte();
                switch (event) {
                    case PTreeEmitter.END:
                        builder.close();
                        // The cast assumes the stream began with START_DOCUMENT, as PTreeEmitter
                        // writes it for a document.
                        return (DocumentInfo)builder.getCurrentRoot();
                    case PTreeEmitter.START_DOCUMENT:
                        // The properties were not saved, so 0 is passed.
                        builder.startDocument(0);
                        break;
                    case PTreeEmitter.END_DOCUMENT:
                        builder.endDocument();
                        break;
                    case PTreeEmitter.START_ELEMENT: {
                        int nameCode = readName(in, pool);
                        // An element whose type the configuration lacks becomes xs:untyped; an
                        // attribute, below, becomes xs:untypedAtomic.
                        int typeCode = readType(in, config, StandardNames.XS_UNTYPED);
                        builder.startElement(nameCode, typeCode, 0, in.readInt());
                        break;
                    }
                    case PTreeEmitter.NAMESPACE:
                        // Java evaluates arguments left to right, so the prefix is read before the
                        // URI, matching the order PTreeEmitter wrote them in.
                        builder.namespace(pool.allocateNamespaceCode(in.readUTF(), in.readUTF()), 0);
                        break;
                    case PTreeEmitter.ATTRIBUTE: {
                        int nameCode = readName(in, pool);
                        int typeCode = readType(in, config, StandardNames.XS_UNTYPED_ATOMIC);
                        // The properties int is read before the value text because that is the
                        // order the emitter wrote them.
                        int properties = in.readInt();
                        builder.attribute(nameCode, typeCode, readText(in), 0, properties);
                        break;
                    }
                    case PTreeEmitter.START_CONTENT:
                        builder.startContent();
                        break;
                    case PTreeEmitter.END_ELEMENT:
                        builder.endElement();
                        break;
                    case PTreeEmitter.CHARACTERS:
                        builder.characters(readText(in), 0, 0);
                        break;
                    case PTreeEmitter.COMMENT:
                        builder.comment(readText(in), 0, 0);
                        break;
                    case PTreeEmitter.PROCESSING_INSTRUCTION: {
                        // The target is read before the data text, in the emitter's order.
                        String target = in.readUTF();
                        builder.processingInstruction(target, readText(in), 0, 0);
                        break;
                    }
                    default:
                        // An unknown code means the reader has lost its place in the stream, so
                        // reading stops.
                        throw new XPathException("Corrupt ptree file " + systemId);
                }
            }
        } catch (IOException e) {
            // Covers a file that ends before the END code, since the resulting end-of-file error
            // is an IOException.
            throw new XPathException("Failed to read ptree file " + systemId, e);
        } finally {
            // The stream is closed on every exit, including the normal return from END; a failure
            // while closing is dropped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Local variables fix the read order to prefix, URI, then local name.
     */
    private static int readName(DataInputStream in, NamePool pool) throws IOException {
        String prefix = in.readUTF();
        String uri = in.readUTF();
        return pool.allocate(prefix, uri, in.readUTF());
    }

    /**
     * Read a type annotation; a type the configuration does not know becomes the default
     */

    private static int readType(DataInputStream in, Configuration config, int defaultType) throws IOException {
        // For example, an annotation naming a type that config.getSchemaType() cannot find yields
        // defaultType, while an empty name yields -1 (no annotation).
        String name = in.readUTF();
        if (name.length() == 0) {
            return -1;
        }
        int fp = config.getNamePool().allocateClarkName(name) & NamePool.FP_MASK;
        return config.getSchemaType(fp) == null ? defaultType : fp;
    }

    private static String readText(DataInputStream in) throws IOException {
        // An int count, then that many two-byte chars; a count of 0 gives the empty string.
        char[] chars = new char[in.readInt()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }
}
