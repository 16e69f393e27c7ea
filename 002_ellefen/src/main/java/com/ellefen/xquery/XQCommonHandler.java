package com.ellefen.xquery;

/**
 * Converts between items and application objects.
 */
public interface XQCommonHandler {

	XQItem fromObject(Object obj) throws XQException;

	Object toObject(XQItemAccessor item) throws XQException;
}
