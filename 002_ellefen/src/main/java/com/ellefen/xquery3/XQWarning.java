package com.ellefen.xquery3;

/**
 * A warning reported by a connection, expression or result sequence.
 */
public class XQWarning extends XQException {

    private static final long serialVersionUID = 1L;

    public XQWarning(String reason) {
        super(reason);
    }
}
