package com.ellefen.xquery3;

import javax.xml.namespace.QName;

/**
 * An XQException raised by the evaluation of a query. It carries the XQuery error code, the
 * location of the error in the query and the error object, if any.
 */
public class XQQueryException extends XQException {

    private static final long serialVersionUID = 1L;

    private final QName errorCode;
    private final int lineNumber;
    private final int columnNumber;
    private final int position;
    private final String moduleURI;
    private final XQSequence errorObject;

    /**
     * The last argument is the query stack trace; no stack trace is kept, callers pass null.
     */
    public XQQueryException(String message, String vendorCode, QName errorCode, int lineNumber,
            int columnNumber, int position, String moduleURI, XQSequence errorObject, Object[] queryStackTrace) {
        super(message, vendorCode);
        this.errorCode = errorCode;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.position = position;
        this.moduleURI = moduleURI;
        this.errorObject = errorObject;
    }

    public QName getErrorCode() {
        return errorCode;
    }

    public XQSequence getErrorObject() {
        return errorObject;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getPosition() {
        return position;
    }

    public String getModuleURI() {
        return moduleURI;
    }
}
