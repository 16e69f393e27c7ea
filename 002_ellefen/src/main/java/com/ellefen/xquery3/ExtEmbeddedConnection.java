package com.ellefen.xquery3;

/**
 * Unlocks a connection that was obtained with a lock value.
 */
public interface ExtEmbeddedConnection
{
    void unlock(String lock);
}
