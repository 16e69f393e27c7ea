/*
 * Holds the closed flag: it starts false, subclasses set it, and isClosed reports it.
 */
package com.ellefen.xquery.xqj;

public class Context {
    protected boolean isClosed;

    public Context() {
        isClosed = false;
    }

    public boolean isClosed() {
        return isClosed;
    }
}
