/*
 * Holds a qualified name and turns an empty prefix or URI into null on construction.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

public class Triple 
{
  public String localName, prefix, uri;

  public Triple (String localName, String prefix, String uri)
  {
    this.localName = localName;
    this.prefix = (prefix == null || prefix.length() == 0) ? null : prefix;
    this.uri = (uri == null || uri.length() == 0) ? null : uri;
  }
}
