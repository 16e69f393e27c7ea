package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.Util;

/**
 * Exceptions and helpers of the legacy com.ellefen.xquery API. Texts come from the same message
 * file as the XQJ ones, so the message IDs are shared.
 */
public class LegacyUtil {

	private final static Message Messages = new Message(Util.class, "message.properties");

	private LegacyUtil() {
	}

	public static XQException XQException(String messageID) {
		return new XQException(Messages.getMessage(messageID));
	}

	public static XQException XQException(String messageID, Object[] arguments) {
		return new XQException(Messages.getMessage(messageID, arguments));
	}

	/**
	 * Keeps the engine's message and line number; the engine exception is the cause.
	 */
	public static XQException XQException(XQueryException e) {
		XQException x = new XQException(0, (XQItem) null, e.getMessage(), e.getLineNumber());
		x.initCause(e);
		return x;
	}

	/**
	 * Converts an exception of the javax.xml.xquery API, which it keeps as the cause.
	 */
	public static XQException XQException(javax.xml.xquery.XQException e) {
		XQException x = new XQException(e.getMessage());
		x.initCause(e);
		return x;
	}

	public static XQTypeException XQTypeException(String messageID) {
		return new XQTypeException(0, (XQItem) null, Messages.getMessage(messageID), -1, (XQItemType) null, (XQItemType) null);
	}

	public static XQTypeException XQTypeException(String messageID, Throwable cause) {
		XQTypeException x = XQTypeException(messageID);
		x.initCause(cause);
		return x;
	}

	public static XQTypeException XQTypeException(XQueryException e) {
		XQTypeException x = new XQTypeException(0, (XQItem) null, e.getMessage(), e.getLineNumber(), (XQItemType) null, (XQItemType) null);
		x.initCause(e);
		return x;
	}

	/**
	 * Always throws; the return type lets callers write "throw LegacyUtil.unsupportedOperation()".
	 */
	public static RuntimeException unsupportedOperation() {
		throw new UnsupportedOperationException(Messages.getMessage(Util.ERR_UNSUPPORTED));
	}

	public static void checkNullParam(Object o) throws XQException {
		if (o == null)
			throw XQException(Util.ERR_CANNOT_BE_NULL);
	}

	public static void checkNullParamThrowXQTypeException(Object o) throws XQTypeException {
		if (o == null)
			throw XQTypeException(Util.ERR_CANNOT_BE_NULL);
	}

	public static QName createQName(javax.xml.namespace.QName name) {
		return Util.createQName(name);
	}
}
