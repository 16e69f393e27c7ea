package com.ellefen.xquery.xqj;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

/**
 * Explains query plans. It allows to configure resourceLocation and planFormat.
 */
public interface ExtPlanExplain 
{
	/**
     *  <p> Specifies XML format in which a query plan is returned. </p>
     */
    public static final String PLAN_EXPLAIN_AS_XML = "xml";

    /**
     *  <p> Specifies XHTML format in which a query plan is returned. </p>
     */
    public static final String PLAN_EXPLAIN_AS_XHTML = "xhtml";

	/**
	 * Specifies format in which query plan should be returned. Allowed values
	 * are defined by PLAN_EXPLAIN_AS_XML and PLAN_EXPLAIN_AS_XHTML constants.
	 */
	void setPlanFormat(String f) throws XQException;

	/**	
	 * Specifies resource location to get query plan for.
	 * @param resourceLocation
	 */
	void setResourceLocation(String resourceLocation) throws XQException;
	
	/**
	 * Returns query plan for a query given as java.lang.String
	 * 
	 * @param query
	 * @throws XQException
	 */
	XQResultSequence explain(String query) throws XQException;

	/**
	 * Returns query plan for a query given as java.io.Reader
	 * 
	 * @param query
	 * @throws XQException
	 */
	XQResultSequence explain(Reader query) throws XQException;

	/**
	 * Returns query plan for a query given as java.io.InputStream
	 * 
	 * @param query
	 * @throws XQException
	 */
	XQResultSequence explain(InputStream query) throws XQException;
}
