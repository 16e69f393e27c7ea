/*
 * Each way of getting an expression comes in two overloads, one with and one without an explicit
 * XQStaticContext. prepareExpression accepts the query as a String, a character Reader or a byte
 * InputStream. Transactions go through setAutoCommit, commit and rollback, while getMetaData, the
 * metadata property lookup and the warning pair report on the session. Every method except
 * isClosed declares XQException.
 */
package com.ellefen.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * A session with the XQuery engine. Expressions are created and prepared through it, and it also
 * serves as the data factory for items and types.
 */
public interface XQConnection extends XQDataFactory {

    void close() throws XQException;

    boolean isClosed();

    void setAutoCommit(boolean autoCommit) throws XQException;

    boolean getAutoCommit() throws XQException;

    void commit() throws XQException;

    void rollback() throws XQException;

    XQExpression createExpression() throws XQException;

    XQExpression createExpression(XQStaticContext staticContext) throws XQException;

    XQPreparedExpression prepareExpression(String xquery) throws XQException;

    XQPreparedExpression prepareExpression(String xquery, XQStaticContext staticContext) throws XQException;

    XQPreparedExpression prepareExpression(Reader xquery) throws XQException;

    XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext staticContext) throws XQException;

    XQPreparedExpression prepareExpression(InputStream xquery) throws XQException;

    XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext staticContext) throws XQException;

    XQMetaData getMetaData() throws XQException;

    /**
     * getMetaDataProperty looks up one property by its key, and getSupportedMetaDataPropertyNames
     * returns the names of those properties as a String array.
     */
    String getMetaDataProperty(String key) throws XQException;

    String[] getSupportedMetaDataPropertyNames() throws XQException;

    XQStaticContext getStaticContext() throws XQException;

    void setStaticContext(XQStaticContext staticContext) throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
