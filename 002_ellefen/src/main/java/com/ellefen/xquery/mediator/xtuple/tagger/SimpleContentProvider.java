/*
 * Returns a fixed string: getStringValueOrNull passes a null value through, while getStringValue
 * turns it into an empty string.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

class SimpleContentProvider implements ContentProvider
{
  String value;
  SimpleContentProvider (String value)
  {
    this.value = value;
  }
  public String getStringValue() throws XQueryException
  {
    String value = getStringValueOrNull();
    if (value == null) value = "";
    return value;
  }
  public String getStringValueOrNull() throws XQueryException
  {
    return value;
  }
}
