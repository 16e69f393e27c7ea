/*
 * Lets a caller switch logging on or off and read the current setting back.
 */
package com.ellefen.xquery.xqj;

import javax.xml.xquery.XQException;

public interface ExtLogControl
{

    void setEnableLogging(boolean enableLogging)
	throws XQException;

    boolean getEnableLogging()
	throws XQException;

}
