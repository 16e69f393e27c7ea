/*
 * Converts values supplied through the XQJ API into engine items and writes query output into JAXP
 * results. The createItemFrom methods map the requested XQItemType to an engine type with
 * DDXQItemType, hand the value to StaticToSaxon, and rethrow any XQueryException as an
 * XQException. writeXQueryStreamReaderToResult pushes a stream reader into a SAX handler, a
 * serializer or a DOM tree; addNodesToResult and the reflective getNextSibling decide where DOM
 * output goes. validateSource checks a JAXP Source before it is used as input, and createSequence
 * drains an engine iterator into a list-backed sequence. Every member is static and the
 * constructor is private.
 */
package com.ellefen.xquery3.xqj;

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
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQSequence;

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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Internal class, subject to change without notice.
 * @exclude
 * 
 */
class DDXQDataFactory 
{
    static Class dataFactoryClass; 
	//The getNextSibling method of DOMResult is looked up by reflection
    private static boolean reflectedGetNextSibling = false;
    /**
     * Holds the result of the one-time lookup. It stays null when the DOMResult class has no such
     * method, and then no next sibling is used.
     */
    private static Method methodGetNextSibling = null;

    /**
     * Synchronized because both static fields are shared across threads. Only the first call does
     * the lookup, on the class of the result passed at that time, and every later call reuses that
     * outcome whether or not a method was found. Returns null when no method was found, so
     * addNodesToResult appends instead of inserting.
     */
    static private synchronized Node getNextSibling(DOMResult domResult) throws XQException{
    	if (reflectedGetNextSibling == false){
    		//have not tried to find the getNextSibling method yet
    		reflectedGetNextSibling = true;
    		// The flag is set before the lookup, so a lookup that throws is not repeated on later
    		// calls.
    		try {
				methodGetNextSibling = domResult.getClass().getMethod("getNextSibling", null);
			} catch (NoSuchMethodException e) {
				//do nothing
			} catch (SecurityException e) {
				// A missing method is tolerated silently, but a security refusal during the lookup
				// is reported.
				throw Util.createXQException("XQJ0065", e);
			}
    	}
    	if(methodGetNextSibling != null){
    		try {
				return (Node)methodGetNextSibling.invoke(domResult, null);
			} catch (IllegalArgumentException e) {
				throw Util.createXQException("XQJ0065", e);
			} catch (IllegalAccessException e) {
				throw Util.createXQException("XQJ0065", e);
			} catch (InvocationTargetException e) {
				throw Util.createXQException("XQJ0065", e);
			}
    	}
    	return null;
    }
    
    /**
     * Not instantiable; the class only groups static helpers.
     */
    private DDXQDataFactory() {
    	
    }
    
    /**
     * The value must be non-null by assertion. A null type is rejected by checkNullParam before
     * conversion, unlike in createItemFromString.
     */
    static Item createItemFromAtomicValue(String value, XQItemType type)
            throws XQException
    {
        assert value!=null;

        try
        {
            Util.checkNullParam(type);

            return StaticToSaxon.convertAtomicValue(value, DDXQItemType.getXQTypeFromXQItemType(type));
        }
        catch (XQueryException e)
        {
            // Wrapped with a null execution context, as in each conversion helper below.
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromObject(ObjectModelFactory omFactory, Object value, XQItemType type) throws XQException
    {
        assert value!=null;

        try
        {
            return StaticToSaxon.convertObject(omFactory, value, DDXQItemType.getXQTypeFromXQItemType(type));
        }
        catch (XQueryException e)
        {
            throw Util.createXQException(e, null);
        }

    }    
    
    static Item createItemFromString(ObjectModelFactory omFactory, String value, XQItemType type)
    throws XQException
    {
		assert value != null;
		
		// A missing type defaults to DDXQItemType.xsString instead of being rejected.
		if (type == null)
		    type = DDXQItemType.xsString;

		try
		{
		    return StaticToSaxon.convertObject(omFactory, value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    /**
     * Follows the same pattern as the other primitive helpers: map the type, convert through
     * StaticToSaxon, and rethrow engine errors as XQException.
     */
    static Item createItemFromBoolean(boolean value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertBoolean(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromByte(byte value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertByte(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromDouble(double value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertDouble(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }

    static Item createItemFromFloat(float value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertFloat(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromInt(int value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertInt(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromLong(long value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertLong(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromShort(short value, XQItemType type)
    throws XQException
    {
		try
		{
		    return StaticToSaxon.convertShort(value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromNode(ObjectModelFactory omFactory, Node value, XQItemType type)
    throws XQException
    {
    	assert value != null;
    	
    	try
    	{
    	    return StaticToSaxon.convertDOMNode(omFactory, value, DDXQItemType.getXQTypeFromXQItemType(type));
    	}
    	catch (XQueryException e)
    	{
    	    throw Util.createXQException(e, null);
    	}
    }

    /**
     * Only validates. It returns nothing, succeeds silently when StaticToSaxon accepts the node
     * for the mapped type, and otherwise rethrows the engine error.
     */
    static void checkConversionRuleForNode(Node value, XQItemType type) throws XQException
    {
    	try
    	{
    	    StaticToSaxon.conversionRuleForNode(value, DDXQItemType.getXQTypeFromXQItemType(type));
    	}
    	catch (XQueryException e)
    	{
    	    throw Util.createXQException(e, null);
    	}
    }
    
    
    static Item createItemFromDocument(ObjectModelFactory omFactory, InputStream value, XQItemType type)
        throws XQException
    {
        assert value != null;
		assert type != null;
        
		try
		{
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			return StaticToSaxon.convertDocument(omFactory, new StreamSource(value), xqType);
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }

    static Item createItemFromDocument(ObjectModelFactory omFactory, Reader value, XQItemType type)
	throws XQException
    {
	    assert value != null;
		assert type != null;
	    
		try
		{
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			return StaticToSaxon.convertDocument(omFactory, new StreamSource(value), xqType);
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromDocument(ObjectModelFactory omFactory, String value, XQItemType type)
	throws XQException
    {
	    assert value != null;
		assert type != null;
	    
		try
		{
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// The string is parsed as document text through a StreamSource built on a
			// StringReader.
			return StaticToSaxon.convertDocument(omFactory, new StreamSource(new StringReader(value)), xqType);
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }

    static Item createItemFromDocument(ObjectModelFactory omFactory, XMLReader value, XQItemType type)
	throws XQException
	{
		assert value != null;
		//type not used at present
		try
		{
            return StaticToSaxon.convertDocument(omFactory, value, "trigger");
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
        
    static Item createItemFromDocument(ObjectModelFactory omFactory, XMLStreamReader value, XQItemType type)
	throws XQException
    {
	    assert value != null;
		assert type != null;
	    
		try
		{
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// A StAXSource wrapper lets the pull reader be passed as a JAXP Source, like the other
			// overloads.
			return StaticToSaxon.convertDocument(omFactory, new StAXSource(value), xqType);
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromDocument(ObjectModelFactory omFactory, Source value, XQItemType type)
	throws XQException
	{
	    assert value != null;
		assert type != null;
	    
		try
		{
			return StaticToSaxon.convertDocument(omFactory, value, DDXQItemType.getXQTypeFromXQItemType(type));
		}
		catch (XQueryException e)
		{
		    throw Util.createXQException(e, null);
		}
    }
    
    static Item createItemFromXQItem(ObjectModelFactory omFactory, XQItem value)
    throws XQException
    {
    	assert value != null;
		
    	// Items of this implementation whose kind is 4, 5 or 6 are streamed into the engine
    	// through their stream reader rather than rebuilt from a Java object.
    	if(value instanceof DDXQAbstractItem){
    		XQItemType type = value.getItemType();
    		DDXQAbstractItem item = (DDXQAbstractItem)value;
    		switch (type.getItemKind()) {
    		case 4:
    		case 5:
    		case 6:
                	    // these kinds are converted through the item's stream reader
    		    try
    		    {
                        return StaticToSaxon.convertXQueryStream(omFactory, item.getXQueryStreamReader());
                    }
                    catch (XQueryException e)
                    {
                        // Errors on this path carry the item's own execution context.
                        throw Util.createXQException(e, item.getExecutionContext());
                    }
    		// Any other kind leaves the switch and takes the generic path below.
    		default:
    		}
    	}
    	// Items of other implementations, and the remaining kinds, are rebuilt from getObject()
    	// with their own item type.
    	return createItemFromObject(omFactory, value.getObject(), value.getItemType());
    }
    
    
    /**
     * Drains the iterator eagerly, wrapping each engine item in a DDXQItem until next() returns
     * null. An empty iterator yields an empty sequence, and the iterator is exhausted afterwards.
     */
    public static XQSequence createSequence(SequenceIterator itr) throws XQueryException
    {
        Item item;
        ArrayList<XQItem> list = new ArrayList<XQItem>();
        while ((item = itr.next()) != null) {
            list.add(new DDXQItem(item));
        }
        return new DDXQSequence(list);        
    }
    

	/**
	 * Chooses the output path from the concrete type of the Result. An engine error on any path is
	 * rethrown with ec.
	 */
	static void writeXQueryStreamReaderToResult(ExecutionContext ec, Result result, XQueryStreamReader reader, Properties outputProperties) throws XQException
	{
		try
		{
			if (result instanceof SAXResult)
			{
				SAXResult saxResult = (SAXResult)result;
				ContentHandler ch = saxResult.getHandler();
				LexicalHandler lh = saxResult.getLexicalHandler();
	
				if (ch == null)
				{
					throw Util.createXQException("XQJ0064");
				}
			    // When no lexical handler is set, a content handler that also implements
			    // LexicalHandler receives lexical events; otherwise lh stays null.
			    if (lh == null)
			    {
		    		if (ch instanceof LexicalHandler)
		    		{
		    			lh = (LexicalHandler)ch;
		    	    }
	            }
				XQueryStreamReaderToSAX.write(reader, ch, lh);
			}
			else if (result instanceof StreamResult)
			{         
			    StreamResult streamResult = (StreamResult)result;
		        // An OutputStream takes priority, but setting both it and a Writer is rejected
		        // rather than choosing one.
		        if (streamResult.getOutputStream() != null)
		        {
		            if (streamResult.getWriter() != null)
		                throw Util.createXQException("XQJ0071");
					Serializer.serialize(reader, streamResult.getOutputStream(), outputProperties);
		        }
		        else
		        {
		            if (streamResult.getWriter() != null)
		            {
		        		Serializer.serialize(reader, streamResult.getWriter(), outputProperties);
		            }
		            else
		            {
		                // With neither stream nor writer set, the system ID is the only remaining
		                // target and must be present.
		                if (streamResult.getSystemId() == null)
		                {
		            		throw Util.createXQException("XQJ0061");
		                }

		                String xmlProcessingUrl = streamResult.getSystemId();
		                OutputStream outStream = null;
		                Exception exc = null;
		                try 
		                {
		                    // attempts to turn the input URI into a valid URL
		                    URL xmlURL = URIResolverImpl.toURL(xmlProcessingUrl, null);
		                    // A file URL is written directly and overwritten, since append is
		                    // false; any other protocol writes through the URL connection's output
		                    // stream.
		                    if (xmlURL.getProtocol().equals("file"))
		                    {
		                        outStream = new FileOutputStream(xmlURL.toURI().getPath(), false);
		                    }
		                    else
		                    {
		                        outStream = xmlURL.openConnection().getOutputStream();
		                    }

		                }
		                catch (MalformedURLException e1)
		                {
		                    exc = e1;
		                }
		                catch (IOException e1)
		                {
		                    exc = e1;
		                }
		                catch (URISyntaxException e1)
		                {
		                    exc = e1;
		                }
		                // Each of the three resolution failures becomes one XQException that names
		                // the system ID and keeps the original exception as its cause.
		                if (exc != null)
		                {
	                         XQException xqe = Util.createXQException(
		                          "XQJ0062",
		                          new Object[] {
		                              streamResult.getSystemId() });
	                         xqe.initCause(exc);
	                         throw xqe;
		                }

		                assert outStream != null;
						// The stream opened here belongs to this method. A stream or writer
						// supplied inside the result is never closed here and stays with the
						// caller.
						boolean serialized = false;
						try
						{
							Serializer.serialize(reader, outStream, outputProperties);
							serialized = true;
						}
						finally
						{
							// If serialization fails, the stream is closed quietly so that the
							// original exception propagates instead of a close error.
							if (!serialized)
							{
								try
								{
									outStream.close();
								}
								catch (IOException ignore)
								{
								}
							}
						}
						try
						{
							// After a successful serialization the stream is closed once, and a
							// close failure is reported with ec.
							outStream.close();
						}
						catch (IOException ioex)
						{
							throw Util.createXQException(new XQueryException(ioex), ec);
						}
		            }
		        }
			}	
			else if (result instanceof DOMResult)
			{
				DOMResult domResult = (DOMResult)result;
				XQueryStreamReaderToDOMNode reader2Node = new XQueryStreamReaderToDOMNode();
				// The whole output is built as a single node before it is attached.
				Node n = reader2Node.parse(reader);
				addNodesToResult(n, domResult);
			}
			else
			{
				throw Util.createXQException("XQJ0066", new Object[] {
						result.getClass().getName() });
			}
		}
		catch (XQueryException xe)
		{
			throw Util.createXQException(xe, ec);
		}
	}
	
	/**
	 * Attaches n to the result. An empty result simply adopts n as its node. Otherwise the content
	 * of n is imported into the target's document and inserted before the result's next sibling,
	 * or appended when that sibling is null.
	 */
	static void addNodesToResult(Node n, DOMResult domResult) throws XQException
	{
    	if (domResult.getNode() == null)
    	{
    		domResult.setNode(n);
    	}
    	else
    	{
    		Node target = domResult.getNode();
    		Node nextSibling = getNextSibling(domResult);
    		try
    		{
    			Document doc = null;
        		// A Document has no owner document, so it is used directly as the import target.
        		if (target instanceof Document)
        		{
        			doc = (Document)target;
        		}
        		else
				{
        			doc = target.getOwnerDocument();
        		}
    			// A Document cannot be inserted as a child, so its top-level children are copied
    			// instead. For example, a document holding a comment and then an element inserts
    			// both, each deep-imported, in that order before the same nextSibling.
    			if (n instanceof Document)
    			{
    				Document result = (Document)n;
    				Node child = result.getFirstChild();
    				if (child != null)
    				{
						target.insertBefore(doc.importNode(child, true), nextSibling);
    					while((child = child.getNextSibling()) != null)
    					{
    						target.insertBefore(doc.importNode(child, true), nextSibling);
    					}
    				}
    			}
    			else
    			{
    				// Any other node is deep-imported and inserted once.
    				target.insertBefore(doc.importNode(n, true), nextSibling);
    			}
    		}
    		catch (DOMException domEx)
    		{
    			throw Util.createXQException("XQJ0063", domEx);
    		}
    	}
	}
	
	/**
	 * Checks that a Source has something to read and returns the Source to use. The result differs
	 * from the argument only for an empty DOMSource, so callers must use the return value.
	 */
	static Source validateSource(Source src) throws XQException
	{
	    Util.checkNullParam(src);
	    
	    // Verify that the Node/InputStream/Reader is specified
	    if (src instanceof javax.xml.transform.dom.DOMSource)
	    {
	    	DOMSource domSrc = (DOMSource)src;
	    	// A DOMSource with neither a node nor a system ID is replaced by a new empty document
	    	// instead of failing.
	    	if (domSrc.getNode() == null && domSrc.getSystemId() == null) 
	    	{
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            try
	            {
	                DocumentBuilder db = factory.newDocumentBuilder();
	                // Create a new empty document
	                DOMSource emptyDocSrc = new DOMSource(db.newDocument());
	                // and use it instead
	                src = emptyDocSrc;
	            }
	            catch (ParserConfigurationException pce)
	            {
	                throw Util.createXQException("XQJ0000", pce);
	            }

	    	}
	    	else if (domSrc.getNode() != null && domSrc.getNode().getNodeType() != org.w3c.dom.Node.DOCUMENT_NODE)
	    	{
	    		// A DOMSource node must be a document node; elements and other node types are
	    		// rejected.
	    		throw Util.createXQException("XQJ0075");
	    	}
	    }
	    else if (src instanceof StreamSource)
	    {
	    	StreamSource streamSrc = (StreamSource)src;
	        // An InputStream and a Reader together are rejected. At least one of stream, reader or
	        // system ID must be set.
	        if (streamSrc.getInputStream() != null && streamSrc.getReader() != null)
	        {
	        	throw Util.createXQException("XQJ0070");
	        }
	        if (streamSrc.getInputStream() == null && streamSrc.getReader() == null && streamSrc.getSystemId() == null)
	        {
	        	throw Util.createXQException("XQJ0081");
	        }
	    }
	    else if (src instanceof SAXSource)
	    {
	        SAXSource saxSrc = (SAXSource)src;
	        // A SAXSource needs an input source, an XML reader or a system ID.
	        if (saxSrc.getInputSource() == null && saxSrc.getXMLReader() == null && saxSrc.getSystemId() == null)
	        {
	            throw Util.createXQException("XQJ0082");
	        }
	    }else if(DDXQCustomURIResolver.isStAXSource(src)){
	    	XMLStreamReader reader = null;
	    	try {
				// A StAX source is accepted only if a stream reader can be extracted from it. A
				// failed extraction and a null reader raise different errors.
				reader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(src);
			} catch (TransformerException e) {
				throw Util.createXQException("XQJ0074", e);
			}
	    	if(reader == null){
	    		throw Util.createXQException("XQJ0083");
	    	}
	    	
	    }
	    else
	    {
	        // Unsupported source type
	        throw Util.createXQException("XQJ0073", new Object[] { src.getClass().getName() });
	    }
	    return src;
	}
	
	/**
	 * Loads a class by name, turning ClassNotFoundException into an unchecked NoClassDefFoundError
	 * that keeps the original exception as its cause.
	 */
	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		} 
		catch (ClassNotFoundException x) {
			throw (NoClassDefFoundError)
			new NoClassDefFoundError().initCause(x);
		}
	}
}
