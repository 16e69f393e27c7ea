/*
 * A node of an update batch that can create its own prepared statement.
 */
package com.ellefen.xquery.xdbc;

import com.ellefen.xquery.util.XQueryException;

public interface XMLUpdateNode {
    public PreparedXMLStatement createPreparedXMLStatement() throws XQueryException;
}
