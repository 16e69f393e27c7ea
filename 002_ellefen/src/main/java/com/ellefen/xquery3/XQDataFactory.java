/*
 * Declares factory methods for the data model. Item types are built from a base type code,
 * optionally with a node name, a type name and a schema URI. Sequence types pair an item type with
 * an occurrence code. Items are built from another item, from text with a type, from a whole
 * document in six input forms, from a Java object or primitive, or from a DOM node. Every method
 * declares XQException.
 */
package com.ellefen.xquery3;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Creates item types, sequence types, items and sequences.
 */
public interface XQDataFactory {

    /**
     * baseType is a plain int; XQConstants defines no codes for it, since that class holds only
     * static context codes and the context item name.
     */
    XQItemType createAtomicType(int baseType) throws XQException;

    XQItemType createAttributeType(QName nodeName, int baseType) throws XQException;

    XQItemType createAttributeType(QName nodeName, int baseType, QName typeName, URI schemaURI) throws XQException;

    XQItemType createCommentType() throws XQException;

    XQItemType createDocumentElementType(XQItemType elementType) throws XQException;

    XQItemType createDocumentType() throws XQException;

    XQItemType createElementType(QName nodeName, int baseType) throws XQException;

    /**
     * The fullest element type overload adds a type name, a schema URI and a flag for whether the
     * element may be nil; the two-argument form supplies none of these.
     */
    XQItemType createElementType(QName nodeName, int baseType, QName typeName, URI schemaURI, boolean allowNill) throws XQException;

    XQItemType createItemType() throws XQException;

    XQItemType createNodeType() throws XQException;

    XQItemType createProcessingInstructionType(String piTarget) throws XQException;

    XQItemType createTextType() throws XQException;

    /**
     * The OCC_ constants of XQSequenceType run from 1, zero or one, to 5, empty.
     */
    XQSequenceType createSequenceType(XQItemType item, int occurrence) throws XQException;

    XQItem createItem(XQItem item) throws XQException;

    XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException;

    XQItem createItemFromString(String value, XQItemType type) throws XQException;

    /**
     * The six createItemFromDocument overloads differ only in where the document comes from: a
     * String, a character Reader, a byte InputStream, a SAX XMLReader, a StAX XMLStreamReader or a
     * JAXP Source.
     */
    XQItem createItemFromDocument(String value) throws XQException;

    XQItem createItemFromDocument(Reader value) throws XQException;

    XQItem createItemFromDocument(InputStream value) throws XQException;

    XQItem createItemFromDocument(XMLReader value) throws XQException;

    XQItem createItemFromDocument(XMLStreamReader value) throws XQException;

    XQItem createItemFromDocument(Source value) throws XQException;

    /**
     * createItemFromObject handles any Java object, and the primitive overloads below take the
     * Java value together with an XQItemType.
     */
    XQItem createItemFromObject(Object value, XQItemType type) throws XQException;

    XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException;

    XQItem createItemFromByte(byte value, XQItemType type) throws XQException;

    XQItem createItemFromDouble(double value, XQItemType type) throws XQException;

    XQItem createItemFromFloat(float value, XQItemType type) throws XQException;

    XQItem createItemFromInt(int value, XQItemType type) throws XQException;

    XQItem createItemFromLong(long value, XQItemType type) throws XQException;

    XQItem createItemFromNode(Node value, XQItemType type) throws XQException;

    XQItem createItemFromShort(short value, XQItemType type) throws XQException;

    XQSequence createSequence(XQSequence s) throws XQException;

    /**
     * createSequence takes a raw Iterator, so the signature places no limit on the element type.
     */
    XQSequence createSequence(Iterator i) throws XQException;
}
