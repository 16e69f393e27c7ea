/*
 * Holds the SAX contexts used for the parts of a FLWOR expression.
 */
package com.ellefen.xquery.mediator.plan;

class FLWOR {
  public SAXContext flworB;
  public SAXContext returnValueB;
  public SAXContext orderbyB;
  public SAXContext flwB;
}
