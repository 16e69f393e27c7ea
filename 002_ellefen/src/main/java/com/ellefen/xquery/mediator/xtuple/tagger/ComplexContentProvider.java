/*
 * Joins the string values of several content providers into one. getStringValueOrNull appends each
 * child's non-null value in array order, and getStringValue turns its null result into an empty
 * string.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

class ComplexContentProvider implements ContentProvider {

   ContentProvider[] contentProviders;

   ComplexContentProvider(ContentProvider[] contentProviders) {
      this.contentProviders = contentProviders;
   }

   public String getStringValue() throws XQueryException {
      String s = getStringValueOrNull();
      if (s == null) {
         s = "";
      }
      return s;
   }

   /**
    * Returns null only when no child gives a value, including for an empty array. Children
    * yielding null, "a" and "" give "a". A child yielding "" still counts as found, so children
    * yielding only "" give "" rather than null.
    */
   public String getStringValueOrNull() throws XQueryException {
      StringBuffer buffer = new StringBuffer();
      boolean found = false;
      for (int i=0; i < contentProviders.length; i++) {
         String s = contentProviders[i].getStringValueOrNull();
         if (s != null) {
            found = true;
            buffer.append(s);
         }
      }
      if (found) {
         return buffer.toString();
      }
      return null;
   }
}
