/*
 * Converts values handed in through the XQJ API into engine Items, and writes engine results back
 * out to JAXP Result targets. Each createItemFrom method maps the XQJ item type to the engine's
 * XQType through DDXQItemType and hands the work to StaticToSaxon, rethrowing any XQueryException
 * as an XQException. On the output side, writeXQueryStreamReaderToResult dispatches on the kind of
 * Result. For DOM targets it passes the built node to addNodesToResult, which uses the reflective
 * getNextSibling helper to decide where the node goes. validateSource checks a Source's settings
 * before it is used as input, and createSequence drains an engine iterator into an in-memory XQJ
 * sequence.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.URIResolverImpl;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Holds only static members; the private constructor below keeps instances from being made, and
 * the two static fields are shared by every caller on every thread.
 */
class DDXQDataFactory
{
    /**
     * Cached reflective handle to a getNextSibling method on the DOMResult runtime class; stays
     * null until a lookup succeeds, and for good if it fails.
     */
    private static Method methodGetNextSibling=null;
    /**
     * Set true before the first lookup attempt, so a failed lookup is never retried; both fields
     * are read and written only inside the synchronized getNextSibling.
     */
    private static boolean reflectedGetNextSibling=false;

    /**
     * Returns the DOMResult's next-sibling node through reflection, or null when the class has no
     * such method; a null here makes insertBefore in addNodesToResult append at the end. The
     * method is synchronized on the class so the one-time lookup and the cached Method are seen
     * consistently by all threads.
     */
    private static synchronized Node getNextSibling(DOMResult result) throws XQException {
        if (reflectedGetNextSibling==false) {
            // The reflective lookup of getNextSibling is done only once.
            reflectedGetNextSibling=true;

            try {
                // The method is looked up on the class of the first result passed in, and that
                // Method is then reused for every later call.
                methodGetNextSibling=result.getClass().getMethod("getNextSibling",null);
            }
            catch (NoSuchMethodException e) {
                // Not available; no next sibling is used.
                methodGetNextSibling=null;
            }
            catch (SecurityException e) {
                // A refused reflective lookup is reported as XQJ0065; because the flag is already
                // set, later calls see a null method and simply return null.
                throw Util.createXQException("XQJ0065",e);
            }
        }
        if (methodGetNextSibling != null) {
            Node nextSibling;
            try {
                // An empty argument array matches the no-argument method; any failure of the call
                // itself is reported as XQJ0065 with the original exception kept.
                nextSibling=(Node)methodGetNextSibling.invoke(result,new Object[]{});

            }
            catch (IllegalArgumentException e) {
                throw Util.createXQException("XQJ0065",e);
            }
            catch (IllegalAccessException e) {
                throw Util.createXQException("XQJ0065",e);
            }
            catch (InvocationTargetException e) {
                throw Util.createXQException("XQJ0065",e);
            }
            return nextSibling;
        }
        else
            return null;
    }

    private DDXQDataFactory() {
    }

    /**
     * Builds an atomic item from its lexical form; a null type is rejected at run time by
     * checkNullParam, while the value check is only an assertion and runs only when assertions are
     * enabled.
     */
    static Item createItemFromAtomicValue(String value,XQItemType type) throws XQException
    {
        try {
            assert(value != null);
            Util.checkNullParam(type);
            return StaticToSaxon.convertAtomicValue(value,
                    DDXQItemType.getXQTypeFromXQItemType(type)
            );
        } catch (XQueryException e) {
            // Passing null as the context wraps the engine error without execution-context
            // details; the converters below follow the same pattern.
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromObject(ObjectModelFactory objProcessor, Object obj,XQItemType type) throws XQException
    {
        try {
            assert(obj != null);
            return StaticToSaxon.convertObject(objProcessor, obj,DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromString(ObjectModelFactory objProcessor, String str,XQItemType type) throws XQException
    {
        try {
            assert(str != null);
            // A null type defaults to xs:string, so a plain string can be converted without the
            // caller naming a target type.
            if (type==null)
                type=DDXQItemType.xsString;
            return StaticToSaxon.convertObject(objProcessor, str, DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * The primitive overloads for boolean, byte, double, float, int, long and short differ only in
     * which StaticToSaxon converter they call with the mapped type.
     */
    static Item createItemFromBoolean(boolean b,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertBoolean(b,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromByte(byte b,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertByte(b,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDouble(double d,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertDouble(d,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromFloat(float f,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertFloat(f,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromInt(int i,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertInt(i,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromLong(long l,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertLong(l,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromShort(short s,XQItemType type) throws XQException
    {
        try {
            return StaticToSaxon.convertShort(s,
                    DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromNode(ObjectModelFactory objProcessor, Node node,XQItemType type) throws XQException
    {
        assert(node != null);
        try {
            return StaticToSaxon.convertDOMNode(objProcessor, node,DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Only checks whether the node may be converted to the given type and builds no item; any
     * XQueryException from that check is rethrown as an XQException.
     */
    static void checkConversionRuleForNode(Node node,XQItemType type) throws XQException
    {
        try {
            StaticToSaxon.conversionRuleForNode(node,DDXQItemType.getXQTypeFromXQItemType(type));
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * The document overloads wrap each input form in a Source so that one convertDocument path
     * parses them: a StreamSource for byte streams, readers and strings, and a StAXSource for an
     * XMLStreamReader. The type is asserted non-null, which is checked only when assertions are
     * on.
     */
    static Item createItemFromDocument(ObjectModelFactory objProcessor, InputStream docStream,XQItemType type) throws XQException
    {
        assert(docStream != null);

        assert(type!=null);

        try {
            XQType xqtype=DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(objProcessor, new StreamSource(docStream),xqtype);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory objProcessor, Reader docReader,XQItemType type) throws XQException
    {
        assert(docReader != null);

        assert(type!=null);

        try {
            XQType xqtype=DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(objProcessor, new StreamSource(docReader),xqtype);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory objProcessor, String docString,XQItemType type) throws XQException
    {
        assert(docString != null);

        assert(type!=null);

        try {
            XQType xqtype=DDXQItemType.getXQTypeFromXQItemType(type);
            // The string is read through a StringReader, so it is parsed as character data with no
            // byte decoding step.
            return StaticToSaxon.convertDocument(objProcessor, new StreamSource(new StringReader(docString)),xqtype);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory objProcessor, XMLReader docReader,XQItemType type) throws XQException
    {
        assert(docReader != null);
        try {
            return StaticToSaxon.convertDocument(objProcessor, docReader,"trigger");
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory objProcessor, XMLStreamReader docReader,XQItemType type) throws XQException
    {
        assert(docReader != null);
        assert(type!=null);
        try {
            XQType xqtype=DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(objProcessor, new StAXSource(docReader),xqtype);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * A caller-built Source is passed on unchanged, with no checks of its own in this method.
     */
    static Item createItemFromDocument(ObjectModelFactory objProcessor, Source docReader,XQItemType type) throws XQException
    {
        assert(docReader != null);
        assert(type!=null);
        try {
            XQType xqtype=DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(objProcessor, docReader,xqtype);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }


    /**
     * Copies an existing XQJ item into a new engine item. Items from this implementation that are
     * of document, document-element or element kind are re-streamed through their
     * XQueryStreamReader instead of going through getObject. Every other item, including XQItem
     * implementations from elsewhere, is converted from its Java object and its item type.
     */
    static Item createItemFromXQItem(ObjectModelFactory objProcessor, XQItem xqItem) throws XQException
    {
        assert(xqItem != null);

        if(xqItem instanceof DDXQAbstractItem) 
        {
            XQItemType type = xqItem.getItemType();
            DDXQAbstractItem ddxqAbsItem = (DDXQAbstractItem)xqItem;

            // The cases need no break because each one returns or throws; kinds not listed leave
            // the switch and fall through to the object conversion below.
            switch(type.getItemKind()) {
            case XQItemType.XQITEMKIND_DOCUMENT: 
            case XQItemType.XQITEMKIND_DOCUMENT_ELEMENT: 
            case XQItemType.XQITEMKIND_ELEMENT: 
                try {
                    return StaticToSaxon.convertXQueryStream(objProcessor, ddxqAbsItem.getXQueryStreamReader());
                } catch (XQueryException e) {
                    // Errors here carry the source item's execution context, unlike the other
                    // converters, which pass null.
                    throw Util.createXQException(e, ddxqAbsItem.getExecutionContext());
                }
            }
        }

        return createItemFromObject(objProcessor, xqItem.getObject(), xqItem.getItemType());
    }



    /**
     * Reads the whole iterator eagerly: next() returning null marks the end, so an empty iterator
     * yields an empty sequence, and each item is wrapped in a DDXQItem in iteration order.
     */
    public static XQSequence createSequence(SequenceIterator sequenceIter) throws XQueryException {



        Item item;

        // collect the items of the iterator into the returned sequence
        ArrayList        itemlist = new ArrayList();

        while ((item = sequenceIter.next()) != null)
            itemlist.add(new DDXQItem(item));

        return new DDXQSequence(itemlist);
    }

    /**
     * Writes the streamed result into a SAX, stream or DOM Result; any other Result class is
     * rejected with XQJ0066, which names that class. Every XQueryException raised inside,
     * including one rethrown from the system-ID branch, is wrapped once at the end with the given
     * execution context.
     */
    static void writeXQueryStreamReaderToResult(ExecutionContext context,Result result, XQueryStreamReader reader, Properties props) throws XQException {

        try {
            if (result instanceof SAXResult) {

                SAXResult saxResult = (SAXResult) result;
                ContentHandler handler = saxResult.getHandler();
                LexicalHandler lexHandler = saxResult.getLexicalHandler();
                // A SAXResult without a content handler cannot receive events and is rejected.
                if (handler == null) {
                    throw Util.createXQException("XQJ0064");
                }

                if (lexHandler == null) {
                    // When no lexical handler was set, a content handler that also implements
                    // LexicalHandler is used for both roles, so lexical events still have a
                    // receiver; otherwise lexHandler stays null.
                    if (handler instanceof LexicalHandler) {
                        lexHandler = (LexicalHandler) handler;
                    }
                }

                XQueryStreamReaderToSAX.write(reader, handler, lexHandler);

            } else if (result instanceof StreamResult) {
                StreamResult streamResult = (StreamResult) result;

                // The output stream takes priority, then the writer, then the system ID; a stream
                // or writer supplied by the caller is not closed here.
                if (streamResult.getOutputStream() != null) {
                    if (streamResult.getWriter() != null) {
                        // Error, can't have more than one on the
                        // StreamResult at a time.
                        throw Util.createXQException("XQJ0071");
                    }
                    
                    Serializer.serialize(reader, streamResult.getOutputStream(), props); 

                } else if (streamResult.getWriter() != null) {
                    Serializer.serialize(reader, streamResult.getWriter(), props); 

                } else if (streamResult.getSystemId() != null) {
                    // With only a system ID, the target is opened in this method and is therefore
                    // closed here too.
                    Exception exception = null;
                    String sysId = streamResult.getSystemId();
                    OutputStream outputStream = null;
                    URL url;
                    try {
                        url = URIResolverImpl.toURL(sysId, null);
                        // A file URL is written through its decoded path with append set to false,
                        // so an existing file is overwritten; other protocols need a URL
                        // connection that accepts output.
                        if (url.getProtocol().equals("file")) {
                            outputStream = new FileOutputStream(url.toURI().getPath(), false);
                        } else {
                            outputStream = url.openConnection().getOutputStream();
                        }
                    } catch (MalformedURLException mue) {
                        exception = mue;
                    } catch (IOException ioe) {
                        exception = ioe;
                    } catch (URISyntaxException use) {
                        exception = use;
                    }

                    if (exception != null) {
                        // Any failure to open the target becomes XQJ0062, with the system ID as
                        // the message argument and the original exception kept as the cause.
                        XQException xqe = Util.createXQException("XQJ0062",
                                new Object[] {streamResult.getSystemId()});
                        xqe.initCause(exception);
                        throw xqe;
                    }
                    assert(outputStream != null);
                    try {
                        Serializer.serialize(reader, outputStream, props); 
                    } catch (XQueryException e) {
                        // Closes the stream before rethrowing and ignores a failed close, so the
                        // serialization error is the one reported.
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                        throw e;
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A failed close after a successful write is still reported, wrapped with
                        // the execution context.
                        throw Util.createXQException(new XQueryException(e), context);
                    }
                    
                } else {
                    // Error, can't have nothing specified on the
                    // StreamResult.
                    throw Util.createXQException("XQJ0061");
                }

            } else if (result instanceof DOMResult) {

                DOMResult domResult = (DOMResult) result;
                // The whole result is first built as one DOM node and then merged into the
                // caller's DOMResult.
                XQueryStreamReaderToDOMNode conv = new XQueryStreamReaderToDOMNode();
                Node node = conv.parse(reader);
                addNodesToResult(node, domResult);

            } else {

                throw Util.createXQException("XQJ0066", new Object[]{result.getClass().getName()});
            }
            
        } catch (XQueryException e) {
            throw Util.createXQException(e, context);
        }
    }

    /**
     * Adds documents or elements to the DOMResult.
     * Add the nodes to the DOMResult's node depending on the 
     * type of the nodes being added and type of 
     * DOMResult's node. 
     * <br>
     * If the DOMResult node is a document node and the nodes
     * is being added are document node then the children of 
     * the document node being added should be appended. 
     * <br>
     * If the DOMResult node is a document node and the nodes
     * being added are any other node type then the nodes to
     * be added can be appended directly. Note, the nodes that we 
     * are adding should belong to the owner document of the 
     * DOMResult node. 
     * <br>
     * If DOMResult node is not a document node then the 
     * owner Documentof the DOMResult node should be used to 
     * import the nodes which are being added.
     * 
     * @param node nodes to be added to the DOMResult 
     * @param result the DOMResult to which nodes are being added.
     * @throws XQException
     * 
     */
    static void addNodesToResult(Node node,DOMResult result) throws XQException {
        // With no node in the result yet, the built node is set as is, without being imported into
        // another document, and no sibling lookup happens.
        if(result.getNode() == null){
            result.setNode(node);
            return;
        }

        Node rootNode = result.getNode();
        // A null next sibling makes every insertBefore below append at the end of rootNode's
        // children.
        Node nextSibling = getNextSibling(result);
        
        try {
            Document doc=null;
            Document ownerDoc=null;

            // Imports must go through the document that owns rootNode; a Document root is used
            // itself, because getOwnerDocument returns null for a Document.
            if(rootNode instanceof Document)
                ownerDoc = (Document)rootNode;
            else
                ownerDoc = rootNode.getOwnerDocument();

            if(node instanceof Document)
            {
                Node firstChild=((Document)node).getFirstChild();
                if (firstChild!=null) {
                    // Putting the child node here. This way
                    // iteration can be done through siblings
                    // to get all the nodes.
                    rootNode.insertBefore(ownerDoc.importNode(firstChild,true),nextSibling);
                    // Each top-level child is deep-imported and inserted before the same
                    // nextSibling, which keeps their order: children A and B with next sibling S
                    // end up as A, B, S.
                    while ((firstChild=firstChild.getNextSibling())!=null) {
                        rootNode.insertBefore(ownerDoc.importNode(firstChild,true),nextSibling);
                    }
                }
            }
            else
                rootNode.insertBefore(ownerDoc.importNode(node,true),nextSibling);
        } catch(DOMException de) {
            // DOM errors raised by the import or the insertion become XQJ0063, with the
            // DOMException as the cause.
            throw Util.createXQException("XQJ0063", de);
        }
    }



    /**
     * Checks that a Source names some input and returns the same object, except that an empty
     * DOMSource is replaced by one holding a new empty Document.
     */
    static Source validateSource(Source src) throws XQException {
        Util.checkNullParam(src);
        if(src instanceof DOMSource){
            DOMSource domSrc = (DOMSource) src;
            // A DOMSource with neither a node nor a system ID stands for an empty document and is
            // replaced by a fresh one from a default DocumentBuilder.
            if(domSrc.getNode() == null && domSrc.getSystemId() == null){
                DocumentBuilderFactory  builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = builderFactory.newDocumentBuilder();
                    return new DOMSource(builder.newDocument());
                } catch (ParserConfigurationException e) {
                    throw Util.createXQException("XQJ0000", e);
                }
            }
            else if(domSrc.getNode() != null && domSrc.getNode().getNodeType() != Node.DOCUMENT_NODE) {
                // A DOMSource node must be a document node; elements and other node kinds are
                // rejected.
                throw Util.createXQException("XQJ0075");
            }
        }
        else if(src instanceof StreamSource){
            StreamSource streamSource = (StreamSource) src;
        
            // Setting both an input stream and a reader is rejected, and at least one of stream,
            // reader or system ID must be present.
            if(streamSource.getInputStream() != null && streamSource.getReader() != null){
                throw Util.createXQException("XQJ0070");
            }
        
            if(streamSource.getInputStream() == null && streamSource.getReader() == null && streamSource.getSystemId() == null) {
                throw Util.createXQException("XQJ0081");
            }

        }
    
        else if(src instanceof SAXSource) {
            SAXSource saxSrc = (SAXSource) src;
            // A SAXSource is accepted when any one of input source, XML reader or system ID is
            // set.
            if(saxSrc.getInputSource() == null && saxSrc.getXMLReader() == null  && saxSrc.getSystemId() == null) {
                throw Util.createXQException("XQJ0082");
            }
        }
        else if (DDXQCustomURIResolver.isStAXSource(src)){
            Object reader = null;
            try {
                // StAX sources are recognized through DDXQCustomURIResolver; a failure to extract
                // the reader becomes XQJ0074, and a null reader becomes XQJ0083.
                reader=DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(src);    
            }
            catch (TransformerException e) {
                throw Util.createXQException("XQJ0074", e);
            }
            
            if(reader == null){
                throw Util.createXQException("XQJ0083");
            }
        }    
        else {
            // Any other Source class is rejected with XQJ0073, which names that class.
            throw Util.createXQException("XQJ0073", new Object[]{src.getClass().getName()});
        }
        return src;
    }    
}
