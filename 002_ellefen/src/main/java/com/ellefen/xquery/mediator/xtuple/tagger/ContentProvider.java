/*
 * Declares the two ways producers read computed text content during initialization.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

public interface ContentProvider {
   String getStringValue() throws XQueryException;
   String getStringValueOrNull() throws XQueryException;
}
