/*
 * Wraps a SAX ContentHandler so that each parse event is first written through the inherited
 * Logger methods and then passed unchanged to the wrapped handler. Each event's log lines are
 * written while holding the lock taken from Logger.mutex, and forwarding happens after that lock
 * is released. Of the lexical events only comment is forwarded, by casting the wrapped handler to
 * LexicalHandler. The CDATA, DTD and entity events are logged as unexpected and go no further.
 */
package com.ellefen.xquery.spy.ddxq3;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Spy class for org.xml.sax.ContentHandler. This class is used to show every
 * event fired by the XML parser.
 * 
 * 
 */
public class SpyContentHandler extends Logger implements ContentHandler,
		LexicalHandler {

	/**
	 * Receives every forwarded event, so it must not be null: each ContentHandler method calls it
	 * after logging.
	 */
	private ContentHandler spyObj = null;
	/**
	 * Shared lock read from Logger.mutex. Holding it while writing keeps an event's lines
	 * together, so other code locking the same object cannot write between them.
	 */
	private Object mutex;

	public SpyContentHandler(Logger logger, ContentHandler spyObj) {
		super(logger);

		this.spyObj = spyObj;
		mutex = Logger.mutex;
	}

	public void characters(char[] ch, int start, int length)
			throws org.xml.sax.SAXException {
		// The text is copied before the lock is taken, so the lock covers only the writes. For ch
		// "abcdef", start 2 and length 3, the logged line is "  cde".
		StringBuffer value = new StringBuffer();

		value.append(ch, start, length);

		synchronized (mutex) {
			logLn("characters");
			logLn("  " + value.toString());
		}

		// Forwarding comes after logging and outside the lock. The event therefore appears in the
		// log even if the wrapped handler then throws, and the handler's work does not hold the
		// lock.
		spyObj.characters(ch, start, length);
	}

	public void endDocument() throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("endDocument");
		}
		spyObj.endDocument();
	}

	public void endElement(java.lang.String namespaceURI,
			java.lang.String localName, java.lang.String qName)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("endElement");
			logLn("  namespaceURI:" + namespaceURI);
			logLn("  localName:" + localName);
			logLn("  qName:" + qName);
		}

		spyObj.endElement(namespaceURI, localName, qName);
	}

	public void endPrefixMapping(java.lang.String prefix)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("endPrefixMapping");
			logLn("  prefix:" + prefix);
		}

		spyObj.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			// Only the event name is logged here; the whitespace characters are forwarded but not
			// written.
			logLn("ignorableWhitespace");
		}

		spyObj.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(java.lang.String target,
			java.lang.String data) throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("processingInstruction");
			logLn("  target:" + target);
			logLn("  data:" + data);
		}

		spyObj.processingInstruction(target, data);
	}

	public void setDocumentLocator(org.xml.sax.Locator locator) {
		synchronized (mutex) {
			logLn("setDocumentLocator");
		}

		spyObj.setDocumentLocator(locator);
	}

	public void skippedEntity(java.lang.String name)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("skippedEntity");
		}
		spyObj.skippedEntity(name);
	}

	public void startDocument() throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("startDocument");
		}

		spyObj.startDocument();
	}

	public void startElement(java.lang.String namespaceURI,
							 java.lang.String localName,
							 java.lang.String qName,
							 org.xml.sax.Attributes attr)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("startElement");
			logLn("  namespaceURI:" + namespaceURI);
			logLn("  localName:" + localName);
			logLn("  qName:" + qName);

			// Each attribute adds six lines, so an element with two attributes writes four header
			// lines plus twelve, sixteen in all.
			for (int i = 0; i < attr.getLength(); i++) {
				logLn("  Attribute:");
				logLn("    localName:" + attr.getLocalName(i));
				logLn("    qName:" + attr.getQName(i));
				logLn("    type:" + attr.getType(i));
				logLn("    uri:" + attr.getURI(i));
				logLn("    value:" + attr.getValue(i));

			}
		}

		spyObj.startElement(namespaceURI, localName, qName, attr);
	}

	public void startPrefixMapping(java.lang.String prefix,
			java.lang.String uri) throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("startPrefixMapping");
			logLn("  prefix:" + prefix);
			logLn("  uri:" + uri);
		}

		spyObj.startPrefixMapping(prefix, uri);
	}

	//
	// Lexical handler methods
	//
	public void comment(char[] ch, int start, int length)
			throws org.xml.sax.SAXException {
		StringBuffer value = new StringBuffer();

		value.append(ch, start, length);

		// The wrapped handler must also implement LexicalHandler, because the forward call below
		// casts it. Otherwise the cast throws ClassCastException after the text has been logged.
		synchronized (mutex) {
			logLn("comment");
			logLn("  " + value.toString());
		}

		((LexicalHandler) spyObj).comment(ch, start, length);
	}

	/**
	 * This and the remaining lexical events are only logged as unexpected and never forwarded, so
	 * the wrapped handler never sees CDATA, DTD or entity boundaries.
	 */
	public void endCDATA() throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

	public void endDTD() throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}
	}

	public void endEntity(java.lang.String name)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}
	}

	public void startCDATA() throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}
	}

	public void startDTD(java.lang.String name,
			java.lang.String publicId, java.lang.String systemId)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}
	}

	public void startEntity(java.lang.String name)
			throws org.xml.sax.SAXException {
		synchronized (mutex) {
			logLn("UNEXPECTED EVENT");
		}
	}
}
