/*
 * Resolves an href against a base to a Result that receives written output.
 */
package com.ellefen.xquery;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

public interface UpdatingURIResolver {
    
  public Result resolve(String href, String base) throws TransformerException;

}
