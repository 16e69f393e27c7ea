package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.util.XQueryException;

/**
 * Entry point to an XML data source and the source of its connections. The two-argument form takes
 * a user name and password valid for that source.
 */
public interface XMLDataSource {
    
    /**
     * Establishes a connection to the data source.
     * 
     * @return a connection.
     * @throws XQueryException if a database access error occurs.
     */
    public XMLConnection getConnection() throws XQueryException;

    /**
     * Establishes a connection to the data source, using login authorization
     * information specified by the user name and password.
     * 
     * @param username a user name valid for the data source.
     * @param password a password valid for the data source.
     * @return a connection.
     * @throws XQueryException if a database access error occurs.
     */
    public XMLConnection getConnection(String username, String password) throws XQueryException;
}
