/*
 * Serves as a JNDI object factory that rebuilds a DDXQJDBCConnection from a naming Reference.
 * References for any other class name get null. Only the user, password, url and options addresses
 * are copied onto a new connection; every other setting keeps its default.
 */
package com.ellefen.xquery3.xqj;

public class DDXQJDBCConnectionFactory implements javax.naming.spi.ObjectFactory
{
    /**
     * Loaded on the first call and reused by later lookups.
     */
    static Class connectionClass;
    public Object getObjectInstance (Object obj, javax.naming.Name name, 
                                     javax.naming.Context nameCtx, 
                                     java.util.Hashtable environment)
                     throws Exception
    {
        javax.naming.Reference ref = (javax.naming.Reference) obj; 
        // The Reference's class name must equal that of DDXQJDBCConnection; returning null lets
        // JNDI treat the reference as not handled by this factory.
        if ( !ref.getClassName ().equals ((connectionClass == null) ? 
                  (connectionClass = 
                       classForName ("com.ellefen.xquery3.xqj.DDXQJDBCConnection")
                   ).getName ()
                : connectionClass.getName ())) 
	      return null;
       
        DDXQJDBCConnection xqc = new DDXQJDBCConnection();
                
        javax.naming.RefAddr ra;
        // A missing address leaves that setting at its default, and each content is cast to
        // String.
        if ((ra = ref.get(DDXQJDBCConnection.USER)) != null)
            xqc.setUser ((String) ra.getContent());
        if ((ra = ref.get(DDXQJDBCConnection.PASSWORD)) != null)
            xqc.setPassword ((String) ra.getContent());
        if ((ra = ref.get(DDXQJDBCConnection.URL)) != null)
          xqc.setUrl((String) ra.getContent());
        if ((ra = ref.get(DDXQJDBCConnection.OPTIONS)) != null)
          xqc.setOptions((String) ra.getContent());
        
        return xqc;
    }
    static Class classForName (String nm) {
        try { 
            return Class.forName (nm); 
        } 
        catch (ClassNotFoundException x) { 
            // The checked exception is rethrown as an error, with the original kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause(x); 
        }
    }

}
