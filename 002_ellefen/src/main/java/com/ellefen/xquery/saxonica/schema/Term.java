package com.ellefen.xquery.saxonica.schema;

/**
 * Marker interface implemented by components that can appear as terms of a content model.
*/

public interface Term {


}
