package com.ellefen.xquery.metadata;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;

/**
 * XQueryMetaData is the interface to metadata classes that are used to
 * extract information required for query expression analysis from a
 * variable data source.
 *
 * Implementors must provide methods that return collection names (if any),
 * collection meta-data, meta-data for <i>type-names</i> and <i>row-type-names</i>,
 * meta-data for function calls, schemas and meta-data for the data source.
 */
public interface XQueryMetaData {
  
  /**
   * Return the names of the properties available in this metadata class.
   *
   * @return String[] array of the property names.
   */
  public String[] getPropertyList();

  /**
   *  Get the value of a named property.
   *
   * @param name the name of the property.
   * @return Object The value of the property found by <param>name</param>.
   * @throws XQueryException should some error occur.
   */
  public Object getProperty(String name) throws XQueryException;

  /**
   * Synchronize the StaticContext with the known collections
   * in the metadata. Collections will be added
   * to the StaticContext collection types when it is called in the form
   * <pre>
   * fn:collection("collection_name")
   * </pre>
   *
   * @param sc the StaticContext to be updated.
   * @param allowMissing if disabled, and fn:collection() does not resolve
   * then an XQueryException is thrown.
   * @throws XQueryException should some error occur resolving on-demand elements.
   */
  public void syncStaticContext(StaticContext sc, boolean allowMissing) throws XQueryException;

  /**
   * Return the collections available in the data source.
   *
   * @return Collection of the data collections.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public Collection getCollections() throws XQueryException;

  /**
   * Return the metadata instance that identifies the metadata for the
   * given collection.  Names may identify a single resource or more than one,
   * e.g. 'dba.employees' for an SQL collection.
   *
   * @param name the name of the metadata collection to retrieve.
   * @return Collection the collection of CollectionMetaData objects describing
   * each resource in the collection.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public Collection getCollectionMetaData(String name) throws XQueryException;

  /**
   * Return the collection metadata for the given type name.
   *
   * @param typeName the type name of the collection to retrieve.
   * @return CollectionMetaData the metadata of the collection.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public CollectionMetaData getCollectionByTypeName(String typeName) throws XQueryException;

  /**
   * Return the schema associated with the given type name.
   *
   * @param typeName the type name of the collection.
   * @return PreparedSchema the schema for the type name.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public PreparedSchema getSchemaByTypeName(String typeName) throws XQueryException;

  /**
   * Return the collection metadata for the given row type name.
   *
   * @param rowTypeName the row type name of the collection to retrieve.
   * @return CollectionMetaData the metadata of the collection.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public CollectionMetaData getCollectionByRowTypeName(String rowTypeName) throws XQueryException;

  /**
   * Return the schema associated with the given row type name.
   *
   * @param rowTypeName the row type name of the collection.
   * @return PreparedSchema the schema for the row type name.
   * @throws XQueryException should some error occur reflecting the collections.
   */
  public PreparedSchema getSchemaByRowTypeName(String rowTypeName) throws XQueryException;

  /**
   * Return matching FunctionMetaData objects for the given function name.
   *
   * @param name the name of the function to be referenced.
   * @return Collection of FunctionMetaData providing signature details.
   */
  public Collection getFunctionMetaData(String name);

  /**
   * Return the name of the data source.
   *
   * @return String the name of the data source.
   * @throws XQueryException should some error occur.
   */
  public String getSourceName() throws XQueryException;

  /**
   * Return the PreparedSchema object that corresponds to the namespace named
   * in <param>schemaName</param>.
   *
   * @param schemaName the name of the target namespace for the PreparedSchema
   * entry to be retrieved.
   * @return the requested PreparedSchema object.
   * @throws XQueryException if the PreparedSchema cannot be created.
   */
  public PreparedSchema getSchema(String schemaName) throws XQueryException;

  /**
   *
   * @return true if empty order key sorts before other values.
   */
  public boolean emptyIsLeast() throws XQueryException;

  /**
   *
   * @return true if empty order key sorts after other values.
   */
  public boolean emptyIsGreatest() throws XQueryException;
}
