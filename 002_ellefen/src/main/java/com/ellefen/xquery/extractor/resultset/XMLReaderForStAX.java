package com.ellefen.xquery.extractor.resultset;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX XMLReader that replays the events of an XMLStreamReader
 * (which must be an EventGenerator) to the registered handlers.
 * The reader is its own InputSource.
 */
public class XMLReaderForStAX extends InputSource implements XMLReader {

  /**
   * This reader is used by parse(InputSource), and by parse(XMLStreamReader) when that is given
   * null.
   */
  private XMLStreamReader sr = null;
  private ContentHandler  ch = null;
  private ErrorHandler    eh = null;
  private LexicalHandler  lh = null;
  private EntityResolver  er = null;
  private DTDHandler      dtdh = null;

  public static final String lhProperty = "http://xml.org/sax/properties/LexicalHandler";

  public XMLReaderForStAX(XMLStreamReader sr) {
    super();
    this.sr = sr;
  }

  /**
   * <p>Features are not supported; always throws.</p>
   */
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    throw new SAXNotSupportedException("getFeature not implemented");
  }


  /**
   * <p>Features are not supported; always throws.</p>
   */
  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    throw new SAXNotSupportedException("setFeature not implemented");
  }


  /**
   * <p>Returns the lexical handler for the lexical handler property,
   * null for any other property.</p>
   */
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    // Property names are matched ignoring case. Only this one name reaches the lexical handler.
    if (name.equalsIgnoreCase (lhProperty)) {
      return lh;
    }
    return null;
  }


  /**
   * <p>Sets the lexical handler; any other property is ignored.</p>
   */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
	if (name.equalsIgnoreCase (lhProperty)) {
	    lh = (LexicalHandler) value;
	} else {
	    System.out.println("ignoring setProperty("+name+","+value+")");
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
     * @param reader The stream reader, must be an EventGenerator.
     * @exception org.xml.sax.SAXException If the reader is no
     *            EventGenerator, or wrapping an XMLStreamException.
     */
    public void parse(XMLStreamReader reader) throws IOException, SAXException {
	if (reader == null)
	    reader = sr;
	// A null reader also fails this check. So parse(null) with a null constructor reader throws
	// SAXException, not NullPointerException.
	if (!(reader instanceof EventGenerator)) {
	    throw new SAXException("Need EventGenerator");
	}

	try {
	    char[] chars;
	    // Events are reported as they are pulled. The content handler must be set before parsing,
	    // or the first element, text or document event throws NullPointerException.
	    while (reader.hasNext()) {
		int evType = reader.next();
		switch (evType) {
		case XMLStreamConstants.START_ELEMENT: {
		    String prefix = reader.getPrefix();
		    String uri = reader.getNamespaceURI();
		    String localName = reader.getLocalName();
		    // name = (prefix, uri, localName)
		    AttributesImpl attList = new AttributesImpl(); 

		    // Prefix mappings start before startElement, as SAX expects, and end after the
		    // matching endElement.
		    for (int k=0; k < reader.getNamespaceCount(); k++) {
			String nsPrefix = reader.getNamespacePrefix(k);
			String nsUri = reader.getNamespaceURI(k);
			ch.startPrefixMapping(nsPrefix, nsUri);
		    }

		    for (int i=0; i < reader.getAttributeCount(); i++) {
			String attPrefix = reader.getAttributePrefix(i);
			String attUri    = reader.getAttributeNamespace(i);
			String attLn     = reader.getAttributeLocalName(i);
			String attValue  = reader.getAttributeValue(i);
			// att = (prefix, uri, ln), value
			if (attPrefix == null)
			    attList.addAttribute("", attLn, attLn, "CDATA", attValue);
			else
			    attList.addAttribute(attUri, attLn, attPrefix+":"+attLn, "CDATA", attValue);
		    }

		    // Elements without a prefix still report the namespace URI in scope, if any.
		    if (prefix == null) {
			ch.startElement(uri == null ? "" : uri, localName, localName, attList);
		    } else {
			ch.startElement(uri, localName, prefix+":"+localName, attList);
		    }

		    break;}
		case XMLStreamConstants.END_ELEMENT: {
		    String prefix = reader.getPrefix();
		    String uri    = reader.getNamespaceURI();
		    String localName = reader.getLocalName();
		
		    if (prefix == null) {
			ch.endElement(uri == null ? "" : uri, localName, localName);
		    } else {
			ch.endElement(uri, localName, prefix+":"+localName);
		    }

		    // Namespace declarations are read from the reader again at the end event and ended
		    // after endElement.
		    for (int k=0; k < reader.getNamespaceCount(); k++) {
			String nsPrefix = reader.getNamespacePrefix(k);
			String nsUri = reader.getNamespaceURI(k);
			ch.endPrefixMapping(nsPrefix);
		    }

		    break;}
		case XMLStreamConstants.CHARACTERS: {
		    chars = reader.getTextCharacters();
		    ch.characters(chars, reader.getTextStart(), reader.getTextLength());
		    break;}
		case XMLStreamConstants.SPACE: {
		    chars = reader.getTextCharacters();
		    ch.characters(chars, reader.getTextStart(), reader.getTextLength());
		    break;}
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
		    ch.processingInstruction(reader.getPITarget(),reader.getPIData());
		    break;
		case XMLStreamConstants.COMMENT: {
		    // Comments are reported only to a lexical handler. Without one they are dropped.
		    if (lh != null) {
			chars = reader.getTextCharacters();
			lh.comment(chars, reader.getTextStart(), reader.getTextLength());
		    }
		    break;}
		case XMLStreamConstants.CDATA: {
		    chars = reader.getTextCharacters();
		    // CDATA text always reaches characters(). A lexical handler additionally sees it
		    // bracketed by startCDATA and endCDATA.
		    if (lh != null)
			lh.startCDATA();
		    ch.characters(chars, reader.getTextStart(), reader.getTextLength());
		    if (lh != null)
			lh.endCDATA();
		    break;}
		// DTD and declaration events are never replayed. They end the parse with a
		// RuntimeException that is not wrapped in SAXException.
		case XMLStreamConstants.DTD:
		    throw new RuntimeException("XMLStreamConstants.DTD");
		case XMLStreamConstants.ENTITY_REFERENCE:
		    throw new RuntimeException("XMLStreamConstants.ENTITY_DECLARATION");
		case XMLStreamConstants.NOTATION_DECLARATION:
		    throw new RuntimeException("XMLStreamConstants.NOTATION_DECLARATION");
		case XMLStreamConstants.ENTITY_DECLARATION:
		    throw new RuntimeException("XMLStreamConstants.ENTITY_DECLARATION");
		case XMLStreamConstants.START_DOCUMENT:
		    ch.startDocument();
		    break;
		case XMLStreamConstants.END_DOCUMENT:
		    ch.endDocument();
		    break;
		}
	    }
	} catch (XMLStreamException e) {
	    // The stream exception is wrapped so that callers only deal with SAXException.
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
	// This object carries no byte or character stream, so only itself is accepted as input source.
	// It then parses the constructor reader.
	if (source != this) {
	    throw new SAXException ("Wrong InputSourceprovided");
	}
	parse(sr);
    }
}
