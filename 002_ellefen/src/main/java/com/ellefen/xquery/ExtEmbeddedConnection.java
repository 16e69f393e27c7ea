package com.ellefen.xquery;

/**
 * This interface enables an application to unlock a connection, which was connected with the
 * lock parameter.
 */
public interface ExtEmbeddedConnection
{
  /**
   * This method unlocks a connection, which was obtained with the lock parameter.
   * @param lock The lock value.
   */
  public void unlock(String lock);
}
