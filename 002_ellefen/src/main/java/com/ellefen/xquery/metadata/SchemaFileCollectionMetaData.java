package com.ellefen.xquery.metadata;

import com.ellefen.xml.schema.SchemaManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A collection of xml files whose documents are described by the element of the same name in the
 * schema loaded for a target namespace (see SchemaFileMetaData).
 */
public class SchemaFileCollectionMetaData implements CollectionMetaData {

  /** The collection name, also the local name of the collection's element declaration. */
  private String _name;

  /** The schemas for the files. */
  private SchemaManager _manager;

  /** The target namespace of the schema. */
  private String _namespace;

  public SchemaFileCollectionMetaData(String name, SchemaManager manager, String namespace) {
    _name = name;
    _manager = manager;
    _namespace = namespace;
  }

  public String getName() {
    return _name;
  }

  /**
   * @return the target namespace of the collection's schema.
   */
  public String getNamespace() {
    return _namespace;
  }

  /**
   * Schema files have no data source name.
   */
  public String getSourceName() {
    return null;
  }

  /**
   * @return a one-element list holding the schema for the target namespace.
   */
  public Collection getSchemas() {
    Collection schemas = new ArrayList();
    schemas.add(_manager.getSchema(_namespace));
    return schemas;
  }

  public String toString() {
    return "COLLECTION(NAME:" + _name + ",NAMESPACE:" + _namespace + ")";
  }
}
