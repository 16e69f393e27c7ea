package com.ellefen.xquery;

/**
 * An item of the XQuery data model.
 */
public interface XQItem extends XQItemAccessor {

	void close() throws XQException;

	boolean isClosed();
}
