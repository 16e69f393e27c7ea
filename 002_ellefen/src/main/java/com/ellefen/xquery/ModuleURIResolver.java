package com.ellefen.xquery;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * This allows a callback to be provided by the user, to resolve
 * a module URI into one or more sources, using the given location hints.
 *
 */
public interface ModuleURIResolver
{
  /**
   * Returns the sources for the module namespace uri; base is the base URI for resolving the
   * hints.
   */
  public StreamSource[] resolve( String uri, String base, String[] hints)
    throws TransformerException;
}
