package com.ellefen.xquery.metadata;

/**
 * The metadata of a document of a data source, as returned by the getDocumentMetaData methods of
 * the metadata classes.
 */
public interface DocumentMetaData {
}
