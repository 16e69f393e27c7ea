/*
 * absolute and relative move the cursor to a position, next and previous step one item, and first,
 * last, beforeFirst and afterLast jump to the ends. The is methods test where the cursor stands,
 * and the XQItemAccessor getters read the item under it. Whole-sequence output comes as a StAX
 * stream or a string, or is written to a byte stream, a character writer, a SAX handler or a StAX
 * writer.
 */
package com.ellefen.xquery;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.ContentHandler;

/**
 * A sequence of items with a cursor; the accessor methods read the current item.
 */
public interface XQSequence extends XQItemAccessor {

	boolean absolute(int itemPos) throws XQException;

	void afterLast();

	void beforeFirst();

	void close() throws XQException;

	boolean isClosed();

	boolean first();

	boolean last();

	boolean next() throws XQException;

	boolean previous() throws XQException;

	boolean relative(int itemPos) throws XQException;

	boolean isAfterLast();

	boolean isBeforeFirst();

	boolean isFirst();

	boolean isLast() throws XQException;

	boolean isOnItem();

	boolean isScrollable() throws XQException;

	/**
	 * Returns the item at the cursor, in contrast to getCachedItem below.
	 */
	XQItem getItem() throws XQException;

	/** Returns the current item as an item that does not depend on this sequence. */
	XQItem getCachedItem() throws XQException;

	XMLStreamReader getSequenceAsStream() throws XQException;

	String getSequenceAsString() throws XQException;

	String getSequenceAsString(Properties props) throws XQException;

	void writeSequence(OutputStream os, Properties props) throws XQException;

	void writeSequence(Writer writer) throws XQException;

	void writeSequence(Writer writer, Properties props) throws XQException;

	void writeSequenceToSAX(ContentHandler handler) throws XQException;

	/**
	 * Writes every item of the sequence to the given StAX writer, where writeXMLStream writes only
	 * the current item.
	 */
	void writeSequenceToStream(XMLStreamWriter writer) throws XQException;
}
