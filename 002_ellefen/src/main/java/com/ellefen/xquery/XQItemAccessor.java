package com.ellefen.xquery;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Read access to an item: its type, its value in several Java forms, and its XML.
 */
public interface XQItemAccessor {

	XQItemType getItemType() throws XQException;

	Calendar getCalendar() throws XQException;

	double getDouble() throws XQException;

	int getInt() throws XQException;

	long getLong() throws XQException;

	String getLexicalValue() throws XQException;

	String getString() throws XQException;

	Node getNode() throws XQException;

	URI getNodeUri() throws XQException;

	Object getObject() throws XQException;

	/** Returns the item as the object that the given handler makes of it. */
	Object getObject(XQCommonHandler handler) throws XQException;

	XMLStreamReader getXMLStreamReader() throws XQException;

	boolean instanceOf(XQItemType type) throws XQException;

	void writeSAX(ContentHandler handler) throws XQException;

	void writeXMLStream(XMLStreamWriter writer) throws XQException;
}
