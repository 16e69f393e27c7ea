package com.ellefen.xquery;

import java.util.Iterator;

import javax.xml.transform.TransformerException;

/**
   Resolves collection URIs to an iterator over the collection.
*/
public interface 
CollectionURIResolver
{
  /**
     Resolves <code>href</code> against <code>base</code>.
   **/
  public Iterator
  resolve (String href, String base) throws TransformerException;
}
