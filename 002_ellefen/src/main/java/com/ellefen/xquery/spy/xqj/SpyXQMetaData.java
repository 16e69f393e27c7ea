/*
 * Wraps an XQMetaData delegate and forwards every metadata query to it unchanged, reporting each
 * call through methods inherited from the package Logger whenever isLoggable() is true at the
 * moment of the call. On the logging path each method calls enterMethodCall, then the delegate,
 * then renders the result with the inherited toString and passes it to exitMethodCall, or passes
 * the thrown exception to exitMethodCall and rethrows it. On the non-logging path the delegate is
 * called directly with no try block. A static synchronized counter numbers the instances, and the
 * resulting "XQMetaData(n)" label tags every log line and is also what toString returns.
 */
package com.ellefen.xquery.spy.xqj;

import java.util.Set;

import javax.xml.xquery.XQException;

/**
 * Package-private, so only code in this package can build the wrapper; it gets its logging
 * machinery by extending Logger and its contract by implementing XQMetaData, which lets callers
 * use it wherever the delegate was used.
 */
class SpyXQMetaData extends com.ellefen.xquery.spy.xqj.Logger implements javax.xml.xquery.XQMetaData {
    /**
     * Shared by every instance in the class loader and never reset, so ids keep rising for the
     * life of the class; after Integer.MAX_VALUE instances the int wraps and ids turn negative.
     */
    private static int instanceCount = 0;
    /**
     * Field initializers run after super(parentLogId) returns and before the constructor body, so
     * the label exists before spyObj is set and stays fixed for the instance's life.
     */
    private final String logId = "XQMetaData(" + SpyXQMetaData.nextInstanceId() + ")";

    /**
     * Locks on the class, so two threads constructing wrappers at once still get distinct ids; the
     * post-increment returns the old value, so the first instance is labelled XQMetaData(0), the
     * second XQMetaData(1).
     */
    private static synchronized int nextInstanceId() {
        return SpyXQMetaData.instanceCount++;
    }

    /**
     * The real metadata object every call is forwarded to; it is assigned only in the constructor,
     * and if it is null each call ends in a NullPointerException, which the logging path reports
     * as a RuntimeException before rethrowing.
     */
    private javax.xml.xquery.XQMetaData spyObj;

    /**
     * The parent logger goes to the Logger constructor, which ties this wrapper to the logger that
     * created it; the delegate is stored as given, with no null check.
     */
    SpyXQMetaData(Logger parentLogId, javax.xml.xquery.XQMetaData XQMetaData) {
        super(parentLogId);
        this.spyObj = XQMetaData;
    }

    /**
     * Each forwarding method below follows this shape, so a change to the logging protocol must be
     * made in all of them alike to keep the log format consistent.
     */
    public int getMaxExpressionLength() throws XQException {
        int retVal;
        // Checked once at entry; if it is true, both the entry and the exit of this call are
        // logged even if logging is switched off while the delegate runs.
        if (this.isLoggable()) {
            try {
                // Logged before the delegate runs, so a call that hangs or fails still leaves an
                // entry record tagged with this instance's label.
                this.enterMethodCall(this.logId, "getMaxExpressionLength()");
                retVal = this.spyObj.getMaxExpressionLength();
                // The result is turned into text before exitMethodCall, and any RuntimeException
                // thrown while rendering it lands in the catch below, so the caller then gets that
                // exception instead of the value.
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getMaxExpressionLength()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getMaxExpressionLength()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getMaxExpressionLength()", e);
                throw e;
            }
        }
        // With logging off, the delegate's result and any exception pass straight through, with no
        // extra calls or string building.
        retVal = this.spyObj.getMaxExpressionLength();
        return retVal;
    }

    /**
     * Same forwarding shape; the int length comes straight from the delegate and is rendered for
     * the log only when logging is on.
     */
    public int getMaxUserNameLength() throws XQException {
        int retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getMaxUserNameLength()");
                retVal = this.spyObj.getMaxUserNameLength();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getMaxUserNameLength()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getMaxUserNameLength()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getMaxUserNameLength()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getMaxUserNameLength();
        return retVal;
    }

    /**
     * Forwards the product major version number; the wrapper adds no caching, so each call reaches
     * the delegate again.
     */
    public int getProductMajorVersion() throws XQException {
        int retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getProductMajorVersion()");
                retVal = this.spyObj.getProductMajorVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getProductMajorVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getProductMajorVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getProductMajorVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getProductMajorVersion();
        return retVal;
    }

    /**
     * Forwards the product minor version with the same entry, delegate call, exit sequence.
     */
    public int getProductMinorVersion() throws XQException {
        int retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getProductMinorVersion()");
                retVal = this.spyObj.getProductMinorVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getProductMinorVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getProductMinorVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getProductMinorVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getProductMinorVersion();
        return retVal;
    }

    /**
     * Returns the delegate's String reference as is; only the rendered copy in the log depends on
     * the inherited toString.
     */
    public String getProductName() throws XQException {
        String retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getProductName()");
                retVal = this.spyObj.getProductName();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getProductName()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getProductName()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getProductName()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getProductName();
        return retVal;
    }

    /**
     * Same pattern for the product version string, returned exactly as the delegate gave it.
     */
    public String getProductVersion() throws XQException {
        String retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getProductVersion()");
                retVal = this.spyObj.getProductVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getProductVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getProductVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getProductVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getProductVersion();
        return retVal;
    }

    /**
     * Uses the raw Set type, and the set the delegate returns is handed back as the same
     * reference, so changes made through it reach whatever the delegate holds.
     */
    public Set getSupportedXQueryEncodings() throws XQException {
        Set retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getSupportedXQueryEncodings()");
                retVal = this.spyObj.getSupportedXQueryEncodings();
                // The whole set is rendered into one string for the exit record, so a large set
                // makes a long log line on every call.
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getSupportedXQueryEncodings()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getSupportedXQueryEncodings()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getSupportedXQueryEncodings()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getSupportedXQueryEncodings();
        return retVal;
    }

    /**
     * Forwards the user name; the value also appears in the exit record whenever logging is on.
     */
    public String getUserName() throws XQException {
        String retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getUserName()");
                retVal = this.spyObj.getUserName();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getUserName()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getUserName()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getUserName()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getUserName();
        return retVal;
    }

    /**
     * Forwards the XQJ major version number with the shared logging shape.
     */
    public int getXQJMajorVersion() throws XQException {
        int retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getXQJMajorVersion()");
                retVal = this.spyObj.getXQJMajorVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getXQJMajorVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getXQJMajorVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getXQJMajorVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getXQJMajorVersion();
        return retVal;
    }

    /**
     * Forwards the XQJ minor version number; like the other getters it takes no arguments, so only
     * the result is logged.
     */
    public int getXQJMinorVersion() throws XQException {
        int retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getXQJMinorVersion()");
                retVal = this.spyObj.getXQJMinorVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getXQJMinorVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getXQJMinorVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getXQJMinorVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getXQJMinorVersion();
        return retVal;
    }

    /**
     * Forwards the XQJ version string, returning the delegate's reference unchanged.
     */
    public String getXQJVersion() throws XQException {
        String retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getXQJVersion()");
                retVal = this.spyObj.getXQJVersion();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "getXQJVersion()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "getXQJVersion()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "getXQJVersion()", e);
                throw e;
            }
        }
        retVal = this.spyObj.getXQJVersion();
        return retVal;
    }

    /**
     * Each boolean feature query from here on renders its flag through the inherited toString
     * before logging the exit.
     */
    public boolean isFullAxisFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isFullAxisFeatureSupported()");
                retVal = this.spyObj.isFullAxisFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isFullAxisFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isFullAxisFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isFullAxisFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isFullAxisFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the module feature flag; nothing is remembered between calls, so repeated queries
     * hit the delegate each time.
     */
    public boolean isModuleFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isModuleFeatureSupported()");
                retVal = this.spyObj.isModuleFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isModuleFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isModuleFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isModuleFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isModuleFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the read-only flag with the same entry and exit records.
     */
    public boolean isReadOnly() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isReadOnly()");
                retVal = this.spyObj.isReadOnly();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isReadOnly()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isReadOnly()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isReadOnly()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isReadOnly();
        return retVal;
    }

    /**
     * Forwards the schema import feature flag.
     */
    public boolean isSchemaImportFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isSchemaImportFeatureSupported()");
                retVal = this.spyObj.isSchemaImportFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isSchemaImportFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isSchemaImportFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isSchemaImportFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isSchemaImportFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the schema validation feature flag.
     */
    public boolean isSchemaValidationFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isSchemaValidationFeatureSupported()");
                retVal = this.spyObj.isSchemaValidationFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isSchemaValidationFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isSchemaValidationFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isSchemaValidationFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isSchemaValidationFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the serialization feature flag.
     */
    public boolean isSerializationFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isSerializationFeatureSupported()");
                retVal = this.spyObj.isSerializationFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isSerializationFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isSerializationFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isSerializationFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isSerializationFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the static typing extensions flag, which is a separate delegate call from the
     * static typing feature flag below.
     */
    public boolean isStaticTypingExtensionsSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isStaticTypingExtensionsSupported()");
                retVal = this.spyObj.isStaticTypingExtensionsSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isStaticTypingExtensionsSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isStaticTypingExtensionsSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isStaticTypingExtensionsSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isStaticTypingExtensionsSupported();
        return retVal;
    }

    /**
     * Forwards the static typing feature flag.
     */
    public boolean isStaticTypingFeatureSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isStaticTypingFeatureSupported()");
                retVal = this.spyObj.isStaticTypingFeatureSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isStaticTypingFeatureSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isStaticTypingFeatureSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isStaticTypingFeatureSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isStaticTypingFeatureSupported();
        return retVal;
    }

    /**
     * Forwards the transaction support flag.
     */
    public boolean isTransactionSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isTransactionSupported()");
                retVal = this.spyObj.isTransactionSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isTransactionSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isTransactionSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isTransactionSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isTransactionSupported();
        return retVal;
    }

    /**
     * Forwards the user-defined schema type flag.
     */
    public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isUserDefinedXMLSchemaTypeSupported()");
                retVal = this.spyObj.isUserDefinedXMLSchemaTypeSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isUserDefinedXMLSchemaTypeSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isUserDefinedXMLSchemaTypeSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isUserDefinedXMLSchemaTypeSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isUserDefinedXMLSchemaTypeSupported();
        return retVal;
    }

    /**
     * Forwards the encoding declaration flag, which is a separate query from the per-encoding
     * check that follows.
     */
    public boolean isXQueryEncodingDeclSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isXQueryEncodingDeclSupported()");
                retVal = this.spyObj.isXQueryEncodingDeclSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isXQueryEncodingDeclSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isXQueryEncodingDeclSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isXQueryEncodingDeclSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isXQueryEncodingDeclSupported();
        return retVal;
    }

    /**
     * The only method here that takes an argument, so its entry record carries the argument as
     * well as the method signature.
     */
    public boolean isXQueryEncodingSupported(String encoding) throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                // The argument is rendered inside the try, before enterMethodCall, so a
                // RuntimeException while rendering it is logged as an exit with no matching entry.
                String encodingStr = this.toString(encoding);
                // The extra parameter is built as "encoding : " plus the rendered text, so a call
                // with UTF-8 logs "encoding : " followed by whatever the inherited toString makes
                // of that string.
                this.enterMethodCall(this.logId, "isXQueryEncodingSupported(String encoding)", "encoding : " + encodingStr);
                // The original argument, not its rendered form, is what reaches the delegate.
                retVal = this.spyObj.isXQueryEncodingSupported(encoding);
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isXQueryEncodingSupported(String encoding)", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isXQueryEncodingSupported(String encoding)", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isXQueryEncodingSupported(String encoding)", e);
                throw e;
            }
        }
        // With logging off the argument is passed through untouched and never rendered.
        retVal = this.spyObj.isXQueryEncodingSupported(encoding);
        return retVal;
    }

    /**
     * Forwards the XQueryX support flag.
     */
    public boolean isXQueryXSupported() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isXQueryXSupported()");
                retVal = this.spyObj.isXQueryXSupported();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "isXQueryXSupported()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "isXQueryXSupported()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "isXQueryXSupported()", e);
                throw e;
            }
        }
        retVal = this.spyObj.isXQueryXSupported();
        return retVal;
    }

    /**
     * Forwards whether the delegate reports it was created from a JDBC connection; the wrapper
     * itself has no such state.
     */
    public boolean wasCreatedFromJDBCConnection() throws XQException {
        boolean retVal;
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "wasCreatedFromJDBCConnection()");
                retVal = this.spyObj.wasCreatedFromJDBCConnection();
                String retStr = this.toString(retVal);
                this.exitMethodCall(this.logId, "wasCreatedFromJDBCConnection()", retStr);
                return retVal;
            }
            catch (XQException e) {
                this.exitMethodCall(this.logId, "wasCreatedFromJDBCConnection()", e);
                throw e;
            }
            catch (RuntimeException e) {
                this.exitMethodCall(this.logId, "wasCreatedFromJDBCConnection()", e);
                throw e;
            }
        }
        retVal = this.spyObj.wasCreatedFromJDBCConnection();
        return retVal;
    }

    /**
     * Final, so no subclass can change the label; string concatenation or logging of this object
     * therefore shows the same XQMetaData(n) text used in its entry and exit records.
     */
    public final String toString() {
        return this.logId;
    }
}
