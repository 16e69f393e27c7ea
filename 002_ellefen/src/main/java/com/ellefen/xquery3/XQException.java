package com.ellefen.xquery3;

/**
 * Thrown by the XQuery API when an operation fails. Besides the message it carries a vendor code,
 * the message ID of the failure (for example "XQJ0027").
 */
public class XQException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String vendorCode;

    public XQException(String message) {
        this(message, null);
    }

    public XQException(String message, String vendorCode) {
        super(message);
        this.vendorCode = vendorCode;
    }

    /** Returns the vendor code given at construction, or null. */
    public String getVendorCode() {
        return vendorCode;
    }
}
