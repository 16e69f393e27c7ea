/*
 * Holds HTTP resources shared during an execution: a default connection manager, a list of further
 * connection managers registered through add, and MIME type properties read from the classpath
 * when the object is created. release closes idle connections on the default manager and on every
 * registered one.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.axis.commons.httpclient.HttpConnectionManager;
import com.ellefen.xquery.axis.commons.httpclient.SimpleHttpConnectionManager;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * HTTP context Class.
 *
 */
public class HTTPContext {

    private HttpConnectionManager httpConnectionManager = new SimpleHttpConnectionManager(false);

    /**
     * Registered managers, kept free of duplicates by add, which compares entries with equals.
     */
    private List allHttpConnectionManager = new ArrayList();
    
    private Properties allMimeType = loadMimeProperties();

    /**
     * Declares XQueryException because the field initializer for allMimeType can throw it while
     * the object is built.
     */
    HTTPContext() throws XQueryException {
    }

    public void add(HttpConnectionManager conn) {
    	assert conn != null;
    	if (!allHttpConnectionManager.contains(conn)) {
            allHttpConnectionManager.add(conn);		
    	}
    }
    
    public HttpConnectionManager getHttpConnectionManager() {
        assert httpConnectionManager != null;
        return httpConnectionManager;
    }
    
    public Properties getAllMimeType() {
        return allMimeType;
    }

    public void release() {
        assert httpConnectionManager != null;

        // An idle time of 0 closes every connection that is idle at this moment.
        httpConnectionManager.closeIdleConnections(0);
        Iterator allHttpConnectionManagerIterator = allHttpConnectionManager.iterator();
        while (allHttpConnectionManagerIterator.hasNext()) {
        	HttpConnectionManager conn = (HttpConnectionManager)allHttpConnectionManagerIterator.next();
        	conn.closeIdleConnections(0);
        }
    }
    
    private Properties loadMimeProperties() throws XQueryException {
    	InputStream is = null;
    	try {
	        is = com.ellefen.xquery.util.ClassLoader.getResourceAsStream ("com/ellefen/xquery/mime.properties");
	        Properties prop = new Properties ();
	        prop.load (is);
	        return prop;
    	} catch (Exception ex) {
    		throw new XQueryException(ex);
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException ignored) {
    			}
    		}
    	}    	        
    }

}
