package com.ellefen.xquery.spy.xqj;

import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;

/**
 * Logging wrapper around an XQSequenceType; the item type it returns is wrapped too.
 */
class SpyXQSequenceType extends Logger implements XQSequenceType {

    /** Counts the wrappers of this class, so each gets its own number in the log. */
    private static int instanceCount = 0;

    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    private final String logId = "XQSequenceType(" + nextInstanceNumber() + ")";

    /** The wrapped object; every call is forwarded to it, logged or not. */
    private final XQSequenceType spyObj;

    SpyXQSequenceType(Logger parent, XQSequenceType spyObj) {
        super(parent);
        this.spyObj = spyObj;
    }

    public XQItemType getItemType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType result = spyObj.getItemType();
                if (result != null) {
                    result = new SpyXQItemType(this, result);
                }
                exitMethodCall(logId, "getItemType()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            }
        } else {
            return spyObj.getItemType();
        }
    }

    public int getItemOccurrence() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemOccurrence()");
                int result = spyObj.getItemOccurrence();
                exitMethodCall(logId, "getItemOccurrence()", occurrenceAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getItemOccurrence()", e);
                throw e;
            }
        } else {
            return spyObj.getItemOccurrence();
        }
    }

    public final String toString() {
        return logId;
    }
}
