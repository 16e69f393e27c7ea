/*
 * Session operations on top of the three context interfaces it extends: close and isClosed for its
 * lifecycle, commit and rollback for transactions, creation of ad hoc and prepared expressions,
 * and metadata access. Holdability, query language, scrollability and updatability are int-coded
 * settings, each with a getter and a setter, and warnings stay available until clearWarnings.
 */
package com.ellefen.xquery;

import java.io.Reader;

/**
 * A session with the XQuery engine. It is also the static context, the dynamic context and the
 * data factory of the expressions created through it.
 */
public interface XQConnection extends XQDataFactory, XQDynamicContext, XQStaticContext {

	void close() throws XQException;

	boolean isClosed();

	void commit() throws XQException;

	void rollback() throws XQException;

	XQExpression createExpression() throws XQException;

	/**
	 * Takes the query text once, as a String or through the Reader overload, for repeated
	 * execution by the returned expression.
	 */
	XQPreparedExpression prepareExpression(String xquery) throws XQException;

	XQPreparedExpression prepareExpression(Reader xquery) throws XQException;

	XQMetaData getMetaData() throws XQException;

	String getMetaDataProperty(String key) throws XQException;

	String[] getSupportedMetaDataPropertyNames() throws XQException;

	/**
	 * Installs the converter that getObject(XQCommonHandler) callers otherwise pass explicitly.
	 */
	void setCommonHandler(XQCommonHandler handler) throws XQException;

	int getHoldability() throws XQException;

	void setHoldability(int holdability) throws XQException;

	int getQueryLanguageTypeAndVersion() throws XQException;

	void setQueryLanguageAndVersion(int langType) throws XQException;

	int getScrollability() throws XQException;

	void setScrollability(int scrollability) throws XQException;

	int getUpdatability() throws XQException;

	void setUpdatability(int updatability) throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;
}
