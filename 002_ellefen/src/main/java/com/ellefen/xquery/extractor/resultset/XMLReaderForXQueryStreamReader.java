package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX XMLReader that replays the events of an XQueryStreamReader
 * to the registered handlers. The reader is its own InputSource.
 */
public class XMLReaderForXQueryStreamReader extends InputSource implements XMLReader {

    private XQueryStreamReader sr = null;
    private ContentHandler     ch = null;
    private ErrorHandler       eh = null;
    private LexicalHandler     lh = null;
    private EntityResolver     er = null;
    private DTDHandler         dtdh = null;
    private DeclHandler        dh = null;

    public static final String lhProperty1 = "http://xml.org/sax/handlers/LexicalHandler";
    public static final String lhProperty2 = "http://xml.org/sax/properties/lexical-handler";
    public static final String lhProperty3 = "http://xml.org/sax/properties/LexicalHandler";
    public static final String dhProperty1 = "http://xml.org/sax/handlers/DeclHandler";
    public static final String dhProperty2 = "http://xml.org/sax/properties/declaration-handler";

    public static final String nsFeature = "http://xml.org/sax/features/namespaces";
    public static final String nspFeature = "http://xml.org/sax/features/namespace-prefixes";

    public XMLReaderForXQueryStreamReader(XQueryStreamReader sr) {
	super();
	this.sr = sr;
    }

    /**
     * <p>Returns true for the namespaces feature and false for the
     * namespace-prefixes feature; any other feature is not supported.</p>
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
	// Both features report their only supported value whatever setFeature was called with.
	if (name.equalsIgnoreCase(nsFeature))
	    return true;
	if (name.equalsIgnoreCase(nspFeature))
	    return false;
	throw new SAXNotSupportedException("getFeature("+name+") not implemented");
    }


    /**
     * <p>Only namespaces set to true and namespace-prefixes set to
     * false are accepted.</p>
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
	// Only namespaces=true and namespace-prefixes=false are accepted, and both are no-ops. Any
	// other value or feature name throws.
	if (name.equalsIgnoreCase(nsFeature)) {
	    if (!value)
		throw new SAXNotSupportedException("setFeature("+nsFeature+",false) is not supported");
	    else
		return;
	}
	if (name.equalsIgnoreCase(nspFeature)) {
	    if (value)
		throw new SAXNotSupportedException("setFeature("+nspFeature+",false) is not supported");
	    else
		return;
	}
	throw new SAXNotSupportedException("setFeature("+name+","+value+") is not supported");
    }


    /**
     * <p>Returns the lexical or declaration handler; other
     * properties are not supported.</p>
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
	// Three spellings name the lexical handler and two name the declaration handler, all compared
	// ignoring case. Unknown names throw rather than return null.
	if (name.equalsIgnoreCase (lhProperty1) || name.equalsIgnoreCase (lhProperty2) || name.equalsIgnoreCase (lhProperty3)) {
	    return lh;
	}
	if (name.equalsIgnoreCase (dhProperty1) || name.equalsIgnoreCase (dhProperty2)) {
	    return dh;
	}
	throw new SAXNotSupportedException("getProperty("+name+") is not supported");
    }


    /**
     * <p>Sets the lexical or declaration handler; other
     * properties are not supported.</p>
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
	// The value is cast without a check, so a handler of the wrong type throws ClassCastException
	// here.
	if (name.equalsIgnoreCase (lhProperty1) || name.equalsIgnoreCase (lhProperty2) || name.equalsIgnoreCase (lhProperty3)) {
	    lh = (LexicalHandler) value;
	} else if (name.equalsIgnoreCase(dhProperty1) || name.equalsIgnoreCase(dhProperty2)) {
	    dh = (DeclHandler) value;
	} else {
	    throw new SAXNotSupportedException("setProperty("+name+","+value+") is not supported");
	}
    }


    public void setEntityResolver(EntityResolver er) {
	this.er = er;
    }


    public EntityResolver getEntityResolver() {
	return er;
    }


    public void setDTDHandler(DTDHandler dtdh) {
	this.dtdh = dtdh;
    }


    public DTDHandler getDTDHandler() {
	return dtdh;
    }


    public void setContentHandler(ContentHandler ch) {
	this.ch = ch;
    }


    public ContentHandler getContentHandler() {
	return ch;
    }


    public void setErrorHandler(ErrorHandler eh) {
	this.eh = eh;
    }


    public ErrorHandler getErrorHandler() {
	return eh;
    }

    /**
     * <p>Reads all events of the given reader (or of the reader passed
     * to the constructor if null) and reports them to the handlers.</p>
     *
     * @param reader The stream reader.
     * @exception org.xml.sax.SAXException Wrapping an XQueryException.
     */
    public void parse(XQueryStreamReader reader) throws IOException, SAXException {
	if (reader == null)
	    reader = sr;

	// per open element: namespace prefixes, uri, local name, prefix
	Stack stack = new Stack();
	try {
	    int evType;
	    // event 0 ends the stream
	    while ((evType = reader.next()) != 0) {
		// Event codes not handled by a case are skipped with no callback.
		switch (evType) {
		case 1: {
		    // start element
		    String prefix = reader.getPrefix();
		    String uri = reader.getNamespaceURI();
		    String localName = reader.getLocalName();
		    // name = (prefix, uri, localName)
		    AttributesImpl attList = new AttributesImpl(); 

		    // The prefixes are kept so that exactly these mappings can be ended at the matching
		    // end element. The reader is not asked again there.
		    String nsPrefixes[] = new String[reader.getNamespaceCount()];
		    for (int k=0; k < reader.getNamespaceCount(); k++) {
			String nsPrefix = reader.getNamespacePrefix(k);
			String nsUri = reader.getNamespaceURI(k);
			nsPrefixes[k] = nsPrefix;
			// SAX uses the empty string for no prefix and no namespace, so nulls are mapped to "".
			ch.startPrefixMapping(nsPrefix==null?"":nsPrefix, nsUri==null?"":nsUri);
		    }

		    for (int i=0; i < reader.getAttributeCount(); i++) {
			String attPrefix = reader.getAttributePrefix(i);
			String attUri    = reader.getAttributeNamespace(i);
			String attLn     = reader.getAttributeLocalName(i);
			String attValue  = reader.getAttributeValue(i);
			// att = (prefix, uri, ln), value
			if (attPrefix == null)
			    attList.addAttribute ("", attLn, attLn, "CDATA", attValue);
			else
			    attList.addAttribute (attUri==null?"":attUri, attLn, attPrefix+":"+attLn, "CDATA", attValue);
		    }

		    // The push order must be the reverse of the pop order at the end element, where prefix
		    // is popped first.
		    stack.push(nsPrefixes);
		    stack.push(uri);
		    stack.push(localName);
		    stack.push(prefix);

		    // A null or empty prefix both give an unprefixed qualified name. Prefix "x" with local
		    // name "a" gives "x:a".
		    if (prefix != null && prefix.length() > 0) {
			ch.startElement(uri==null?"":uri, localName, prefix+":"+localName, attList);
		    } else {
			ch.startElement(uri==null?"":uri, localName, localName, attList);
		    }

		    break;}
		case 2: {
		    // end element
		    String prefix = (String) stack.pop();
		    String localName = (String) stack.pop();
		    String uri = (String) stack.pop();
		    // An end event without a matching start pops an empty stack and throws
		    // EmptyStackException.
		    String prefixes[] = (String[]) stack.pop();
		
		    if (prefix != null && prefix.length() > 0) {
			ch.endElement(uri==null?"":uri, localName, prefix+":"+localName);
		    } else {
			ch.endElement(uri==null?"":uri, localName, localName);
		    }

		    // Mappings end after endElement, in the same order they were started.
		    for (int k=0; k < prefixes.length; k++) {
			String nsPrefix = prefixes[k];
			ch.endPrefixMapping(nsPrefix==null?"":nsPrefix);
		    }

		    break;}
		case 3:
		    // processing instruction
		    ch.processingInstruction(reader.getPITarget(),reader.getPIData());
		    break;
		case 4:
		// All three codes are reported as plain character data, with no CDATA bracketing.
		case 11: 
		case 12: {
		    char[] chars = reader.getText().toCharArray();
		    ch.characters(chars, 0, chars.length);
		    break;}
		// Dropped when no lexical handler is set.
		case 5: {
		    // comment
		    if (lh != null) {
			char[] chars = reader.getText().toCharArray();
			lh.comment(chars, 0, chars.length);
		    }
		    break;}
		case 7:
		    ch.startDocument();
		    break;
		case 8:
		    ch.endDocument();
		    break;
		}
	    }
	} catch (XQueryException e) {
	    // Wrapped so that callers only deal with SAXException. The element stack is abandoned.
	    throw new SAXException ("XMLStreamException", e);
	}
    }

    /**
     * <p>Parsing from a system identifier is not supported; always throws.</p>
     */
    public void parse(String systemId) throws IOException, SAXException {
	throw new SAXException ("parse(String systemId) not supported");
    }


    /**
     * <p>Parses the stream reader of this object, which must be
     * passed as its own input source.</p>
     */
    public void parse(InputSource source) throws IOException, SAXException {
	// Only this object is accepted as input source. It then parses the constructor reader.
	if (source != this) {
	    throw new SAXException ("Wrong InputSourceprovided");
	}
	parse(sr);
    }
}
