package com.ellefen.xquery;

import javax.xml.namespace.QName;

/**
 * Thrown by the legacy XQuery API when an operation fails. Besides the message it may carry an
 * error code, the item or the name of the construct the error pertains to, a line number, and the
 * expected name and node name. Exceptions can be chained.
 */
public class XQException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The next exception of the chain; XQWarning chains warnings through it. */
	XQException nextException;

	private int errorCode;

	private XQItem errorObject;

	private QName errorName;

	private int lineNumber = -1;

	private QName nameExpected;

	private QName nodeNameExpected;

	public XQException(String reason) {
		super(reason);
	}

	public XQException(int errorCode, XQItem errorObject, String description, int lineNumber) {
		super(description);
		this.errorCode = errorCode;
		this.errorObject = errorObject;
		this.lineNumber = lineNumber;
	}

	public XQException(int errorCode, XQItem errorObject, String description, int lineNumber,
			QName nameExpected, QName nodeNameExpected) {
		this(errorCode, errorObject, description, lineNumber);
		this.nameExpected = nameExpected;
		this.nodeNameExpected = nodeNameExpected;
	}

	public XQException(int errorCode, QName errorName, String description, int lineNumber,
			QName nameExpected, QName nodeNameExpected) {
		this(errorCode, (XQItem) null, description, lineNumber, nameExpected, nodeNameExpected);
		this.errorName = errorName;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The item the error pertains to, or null. */
	public XQItem getErrorObject() {
		return errorObject;
	}

	/** The name of the construct the error pertains to, or null. */
	public QName getErrorName() {
		return errorName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public QName getNameExpected() {
		return nameExpected;
	}

	public QName getNodeNameExpected() {
		return nodeNameExpected;
	}

	public XQException getNextException() {
		return nextException;
	}

	public void setNextException(XQException next) {
		nextException = next;
	}
}
