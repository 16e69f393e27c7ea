/*
 * Creates a Platform for a given Configuration; creation may fail with XQueryException.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.util.XQueryException;

public interface PlatformFactory
{
    Platform newPlatform(Configuration configuration)
        throws com.ellefen.xquery.util.XQueryException;
}
