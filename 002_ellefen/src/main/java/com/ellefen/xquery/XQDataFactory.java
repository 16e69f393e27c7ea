/*
 * Everything it makes stands apart from query results: item creators return XQCachedItem and
 * sequence creators return XQCachedSequence. The type methods build the XQItemType and
 * XQSequenceType values that those creators take.
 */
package com.ellefen.xquery;

import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Creates item types, sequence types, cached items and cached sequences.
 */
public interface XQDataFactory {

	XQCachedSequence createCachedSequence();

	XQCachedSequence createCachedSequence(XQSequenceType sequenceType);

	XQCachedItem createItem(XQItem item) throws XQException;

	XQCachedItem createItemFromByte(byte[] value, XQItemType type) throws XQTypeException;

	XQCachedItem createItemFromDate(Calendar value, XQItemType type) throws XQTypeException;

	XQCachedItem createItemFromInt(int value, XQItemType type) throws XQTypeException;

	XQCachedItem createItemFromLong(long value, XQItemType type) throws XQTypeException;

	XQCachedItem createItemFromString(String value, XQItemType type) throws XQTypeException;

	/**
	 * Variant of the next method that takes a context path of QNames and a flag about its first
	 * QName in place of a single type name.
	 */
	XQItemType createItemType(int itemType, QName nodeName, QName[] contextPath, boolean firstQNameIsType, boolean nillable) throws XQException;

	XQItemType createItemType(int itemType, QName nodeName, QName typeName, boolean nillable) throws XQException;

	XQSequenceType createSequenceType(QName typeName, int occurrence);

	XQSequenceType createSequenceType(XQItemType itemType, int occurrence);
}
