package com.ellefen.xquery;

/**
 * An item of a query result; it belongs to the connection that produced it.
 */
public interface XQResultItem extends XQItem {

	XQConnection getConnection() throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;
}
