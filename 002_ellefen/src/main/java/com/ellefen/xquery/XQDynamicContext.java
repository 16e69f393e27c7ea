/*
 * Extended by the connection and by both expression kinds, so all share one binding API. Each bind
 * method pairs the QName of an external variable with a value in one Java form, and
 * bindContextItem sets the context item. The variable binds declare XQTypeException, while
 * bindContextItem and the time zone methods declare no checked exception.
 */
package com.ellefen.xquery;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * The dynamic context of an expression: the implicit time zone, the context item and the values
 * bound to external variables.
 */
public interface XQDynamicContext {

	TimeZone getImplicitTimeZone();

	void setImplicitTimeZone(TimeZone implicitTimeZone);

	void bindContextItem(XQItem contextItem);

	/**
	 * bindBase64Binary and bindHexBinary take the same byte[] form, so only the method called
	 * tells them apart.
	 */
	void bindBase64Binary(QName varName, byte[] value) throws XQTypeException;

	void bindBoolean(QName varName, boolean value) throws XQTypeException;

	void bindByte(QName varName, byte value) throws XQTypeException;

	void bindDecimal(QName varName, BigDecimal value) throws XQTypeException;

	void bindDouble(QName varName, double value) throws XQTypeException;

	void bindFloat(QName varName, float value) throws XQTypeException;

	void bindHexBinary(QName varName, byte[] value) throws XQTypeException;

	void bindInt(QName varName, int value) throws XQTypeException;

	void bindItem(QName varName, XQItem item) throws XQTypeException;

	/**
	 * Binds a value given as text together with the XQItemType by which that text is to be read.
	 */
	void bindLexicalValue(QName varName, String value, XQItemType type) throws XQTypeException;

	void bindLong(QName varName, long value) throws XQTypeException;

	void bindNode(QName varName, Node node) throws XQTypeException;

	void bindNotation(QName varName, String value) throws XQTypeException;

	/**
	 * Binds a whole sequence to one variable, where the other binds give it a single value.
	 */
	void bindSequence(QName varName, XQSequence seq) throws XQTypeException;

	void bindString(QName varName, String value) throws XQTypeException;

	void bindTime(QName varName, Time value) throws XQTypeException;

	void bindTimestamp(QName varName, Timestamp value) throws XQTypeException;

	void bindURI(QName varName, URI value) throws XQTypeException;
}
