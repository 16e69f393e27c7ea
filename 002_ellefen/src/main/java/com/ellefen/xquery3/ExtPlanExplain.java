package com.ellefen.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * Returns the execution plan of a query instead of its result.
 */
public interface ExtPlanExplain
{
    void setPlanFormat(String format) throws XQException;

    void setResourceLocation(String resourceLocation) throws XQException;

    XQResultSequence explain(String query) throws XQException;

    XQResultSequence explain(Reader query) throws XQException;

    XQResultSequence explain(InputStream query) throws XQException;
}
