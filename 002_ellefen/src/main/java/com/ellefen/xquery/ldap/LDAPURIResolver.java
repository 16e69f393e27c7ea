package com.ellefen.xquery.ldap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * A URI Resolver to search data on LDAP repositories. For simplicity, user has to give the search constraints within the URI.
 */
public class LDAPURIResolver implements URIResolver
{
  // The context is not closed after the search. It is kept open until the next resolve call or
  // until this object is finalized
  private DirContext ctx = null;
  /**
   * Kept for the life of the resolver and shared by every resolve call. An attribute name seen in
   * an earlier search reuses the same String instance in later documents.
   */
  private final Map nameInterning = new HashMap();

  public LDAPURIResolver() {
    super();
  }

  /**
   * Resolve a URI into the corresponding data. The LDAP URI follows this pattern :
   * <pre>
   * ldap://&ltHOST&gt:&ltPORT&gt?[principal=&ltPRINCIPAL&gt][&auth=&ltAUTH&gt][&name=&ltNAME&gt][&filter=&ltFILTER&gt][&pwd=&ltPWD&gt]
   * 
   * HOST, PORT     = LDAP server host and port.
   * PRINCIPAL      = Distinguished name of the principal used to bind (optional)
   * AUTH           = Authentication mode, e.g. 'simple' or 'none' (optional)
   * NAME           = Distinguished name of the searched context (optional, default is 'ou=users,ou=system')
   * FILTER         = Search filter (optional, default is 'uid=*')
   * PWD            = LDAP principal's password (optional)
   * </pre>
   * 
   * @param href
   *            URI to resolve.
   * @param base
   *            Base URI that will be used to resolve relative URIs.
   * @return A new source object, or null if this URI cannot be resolved.
   * @throws TransformerException
   *             wrapping the exception if an error occurs during the creation of the source object.
   */
  public Source resolve (String href, String base) throws TransformerException {
    // Any failure, including naming errors raised while connecting or searching, reaches the
    // caller wrapped in a TransformerException.
    try {
      // Check whether the string is really a valid URI or not
      URI uri = new URI(href);

      // Check whether the scheme is correct or not
      if (!"ldap".equals(uri.getScheme())) {
        // A null result is the URIResolver way of declining a URI, so URIs with other schemes are
        // left to other resolvers.
        return null;
      }
      
      // Set up the environment for creating the initial context
      Hashtable env = new Hashtable();
      // This is the JNDI LDAP provider class that ships with the JDK.
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      // Only the host and port are taken from the URI. Any path is ignored, and the query string
      // is parsed below.
      env.put(Context.PROVIDER_URL, "ldap://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
      
      // Default searched context and filter
      String name = new String("ou=users,ou=system");
      // These defaults hold unless the query carries name= or filter=.
      String filter = new String("uid=*");
      
      // retrieve query parameters
      String query = uri.getQuery();
      // Example: "auth=simple&name=ou=people,ou=system" splits into "auth=simple" and
      // "name=ou=people,ou=system". A missing query gives an empty array, so only the defaults
      // apply.
      String parameters[] = query == null ? new String[0] : query.split("&");
      for (int i=0; i < parameters.length; ++i) {
        String currParam = parameters[i];
        int separator = currParam.indexOf("=");
        // Pieces with no '=' or an empty key (separator 0) are skipped. The value is everything
        // after the first '=', so it may itself contain '='. Unknown keys are ignored, and a
        // repeated key keeps its last value.
        if (separator > 0) {
          String key = currParam.substring(0, separator);
          String value = currParam.substring(separator + 1);
          
          if (key.equals("auth")) {
            // Authentication mode ('simple' or 'none')
            env.put(Context.SECURITY_AUTHENTICATION, value);
          }
          else if (key.equals("principal")) {
            // Principal identity
            env.put(Context.SECURITY_PRINCIPAL, value);
          }
          else if (key.equals("pwd")) {
            // Principal's password
            env.put(Context.SECURITY_CREDENTIALS, value);
          }
          else if (key.equals("name")) {
            // Distinguished name of the searched context
            name = value;
          }
          else if (key.equals("filter")) {
            // Search filter
            filter = value;
          }
        }
      }
      
      // Create the initial context, closing the one of the previous search
      if (ctx != null) {
        ctx.close();
      }
      ctx = new InitialDirContext(env);
    
      // No search controls: the default scope is used and all attributes are returned
      SearchControls constraints = null;
      
      // Search for objects using the filter
      NamingEnumeration results = ctx.search(name, filter, constraints);

      // The full URI string becomes both the url attribute of the ldap element and the location of
      // the generated document.
      return LDAPFactory.createEllefenStAXSource(uri.toString(), results, nameInterning);
    } 
    catch (URISyntaxException e) {
      throw new TransformerException(e);
    } 
    catch (XMLStreamException e) {
      throw new TransformerException(e);
    }
    catch (Exception e) {
        throw new TransformerException(e);
    }
  }

  protected void finalize() throws Throwable {
    if (ctx != null) {
      ctx.close();
    }
  }

}
