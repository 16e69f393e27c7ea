/*
 * Declares the questions a client can ask about the product behind a connection. It covers the
 * product name and version, as major and minor numbers and as a string, and the same three for the
 * XQJ API. It also reports which optional features are supported, the user name, two length
 * limits, and the query encodings accepted.
 */
package com.ellefen.xquery3;

import java.util.Set;

/**
 * Information about the product and the features of a connection.
 */
public interface XQMetaData {

    int getProductMajorVersion() throws XQException;

    int getProductMinorVersion() throws XQException;

    String getProductName() throws XQException;

    String getProductVersion() throws XQException;

    int getXQJMajorVersion() throws XQException;

    int getXQJMinorVersion() throws XQException;

    String getXQJVersion() throws XQException;

    boolean isReadOnly() throws XQException;

    boolean isXQueryXSupported() throws XQException;

    boolean isTransactionSupported() throws XQException;

    boolean isStaticTypingFeatureSupported() throws XQException;

    boolean isSchemaImportFeatureSupported() throws XQException;

    boolean isSchemaValidationFeatureSupported() throws XQException;

    boolean isFullAxisFeatureSupported() throws XQException;

    boolean isModuleFeatureSupported() throws XQException;

    boolean isSerializationFeatureSupported() throws XQException;

    boolean isStaticTypingExtensionsSupported() throws XQException;

    String getUserName() throws XQException;

    int getMaxExpressionLength() throws XQException;

    int getMaxUserNameLength() throws XQException;

    boolean wasCreatedFromJDBCConnection() throws XQException;

    boolean isXQueryEncodingDeclSupported() throws XQException;

    /**
     * getSupportedXQueryEncodings returns a raw Set, so the signature does not fix its element
     * type; isXQueryEncodingSupported asks about a single encoding name.
     */
    Set getSupportedXQueryEncodings() throws XQException;

    boolean isXQueryEncodingSupported(String encoding) throws XQException;

    boolean isUserDefinedXMLSchemaTypeSupported() throws XQException;
}
