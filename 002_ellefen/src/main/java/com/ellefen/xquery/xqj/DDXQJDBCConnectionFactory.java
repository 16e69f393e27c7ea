/*
 * Rebuilds a DDXQJDBCConnection from a naming Reference. If the reference names that class, a
 * default connection is created and any user, password, url and options addresses are copied into
 * it through its setters; any other reference yields null.
 */
package com.ellefen.xquery.xqj;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

// Recreates DDXQJDBCConnection objects from naming references.
 public class DDXQJDBCConnectionFactory implements ObjectFactory {
  static Class connClass;
  public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx, Hashtable ht) throws Exception {
    Reference ref = (Reference)obj;
    // The connection class is loaded on first use and cached in connClass; a reference for another
    // class returns null.
    if(!ref.getClassName().equals(((connClass == null) ? (connClass = loadClass("com.ellefen.xquery.xqj.DDXQJDBCConnection")) : connClass).getName())) {
      return null;
    }
	// No name address is read, so the first setter call gives the connection a generated name of
	// "jdbc" plus a random integer.
	DDXQJDBCConnection conn = new DDXQJDBCConnection();
	RefAddr refAddr = ref.get(DDXQJDBCConnection.USER);
    if (refAddr != null) {
		conn.setUser((String)refAddr.getContent());
    }
    refAddr = ref.get(DDXQJDBCConnection.PASSWORD);
    if (refAddr != null) {
		conn.setPassword((String)refAddr.getContent());
    }
    refAddr = ref.get(DDXQJDBCConnection.URL);
    if (refAddr != null) {
		conn.setUrl((String)refAddr.getContent());
    }
    refAddr = ref.get(DDXQJDBCConnection.OPTIONS);
    if (refAddr != null) {
		conn.setOptions((String)refAddr.getContent());
    }

    return conn;
	}
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch(ClassNotFoundException e) {
      // A missing class is rethrown as an unchecked NoClassDefFoundError that keeps the original
      // exception as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
