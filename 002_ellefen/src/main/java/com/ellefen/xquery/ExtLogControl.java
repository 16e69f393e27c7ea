package com.ellefen.xquery;

/**
 * This interface provides extensions to control XQuery logs at run-time.
 */
public interface ExtLogControl
{
  /**
   * Enables or disables logging at runtime during the life of this XQConnection.
   *
   * @param flag Enable or disable logging<br>
   *             A value of false means connection logging is stopped if it was started.
   * @exception XQException Reports that enabling or disabling logging has failed
   *
   */
  public void setEnableLogging(boolean flag) throws XQException;

  /**
   * Returns whether logging is currently enabled.
   *
   * @return True if enabled, false if disabled.
   *
   * @exception XQException
   */
  public boolean getEnableLogging() throws XQException;
}
