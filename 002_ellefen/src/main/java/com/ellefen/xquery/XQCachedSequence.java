/*
 * Adds editing to the XQSequence cursor: count and getPosition report the size and the cursor, and
 * each insert method takes either a Java value with the XQItemType it is to have, an existing
 * item, a whole sequence or an XML stream. The replaceWith methods take the same forms for the
 * item under the cursor.
 */
package com.ellefen.xquery;

import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Node;

/**
 * A sequence held in memory. Items can be inserted at, replaced at, or removed from the current
 * position.
 */
public interface XQCachedSequence extends XQSequence {

	/**
	 * Number of items held at the time of the call, so it changes as items are inserted or
	 * removed.
	 */
	int count() throws XQException;

	int getPosition() throws XQException;

	void insertBinary(byte[] bytes, XQItemType type) throws XQException;

	void insertDate(Calendar date, XQItemType type) throws XQException;

	void insertInt(int value, XQItemType type) throws XQException;

	/**
	 * Takes no XQItemType, unlike the value forms, because an XQItem reports its own type through
	 * getItemType.
	 */
	void insertItem(XQItem item) throws XQException;

	void insertLong(long value, XQItemType type) throws XQException;

	void insertNode(Node node, XQItemType type) throws XQException;

	void insertObject(Object value, XQItemType type) throws XQException;

	/**
	 * Inserts every item of another sequence rather than a single item.
	 */
	void insertSequence(XQSequence seq) throws XQException;

	void insertString(String value, XQItemType type) throws XQException;

	void insertXMLStream(XMLStreamReader reader, XQItemType type) throws XQException;

	void remove() throws XQException;

	void replaceWithByte(byte[] bytes, XQItemType type) throws XQException;

	void replaceWithDate(Calendar date, XQItemType type) throws XQException;

	void replaceWithInt(int value, XQItemType type) throws XQException;

	void replaceWithItem(XQItem item) throws XQException;

	void replaceWithLong(long value, XQItemType type) throws XQException;

	void replaceWithNode(Node node, XQItemType type) throws XQException;

	void replaceWithObject(Object value, XQItemType type) throws XQException;

	void replaceWithReader(XMLStreamReader reader, XQItemType type) throws XQException;

	void replaceWithString(String value, XQItemType type) throws XQException;
}
