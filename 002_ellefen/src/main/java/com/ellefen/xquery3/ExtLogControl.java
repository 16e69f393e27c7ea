package com.ellefen.xquery3;

/**
 * Turns logging of a connection on or off at run time.
 */
public interface ExtLogControl
{
    void setEnableLogging(boolean enableLogging) throws XQException;

    boolean getEnableLogging() throws XQException;
}
