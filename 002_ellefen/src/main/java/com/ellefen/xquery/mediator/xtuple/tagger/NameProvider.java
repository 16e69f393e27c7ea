/*
 * Supplies a qualified name as a Triple of local name, prefix and URI.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

public interface NameProvider 
{
  Triple getName() throws XQueryException;
}
