package com.ellefen.xquery.metadata;

import com.ellefen.xml.schema.SchemaElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.typing.XQDocumentType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/**
 * SchemaFileMetaData implements XQueryMetaData for queries on xml files
 * validated and represented by schema information.
 */
public class SchemaFileMetaData implements XQueryMetaData {
  /** The empty metadata namespace. */
  public static final String METADATA_NS = "";

  /** A collection name mapped to a collection meta data. */
  Map _collections;

  /** Is the 'query' mode "forest mode" (on) or not (off) ? */
  boolean _forest;

  /** The target namespace of schema used for the metadata. */
  String _namespace;

  /** The schemas for the files.  */
  SchemaManager _manager;

  /**
   * Create the instance.
   * 
   * @param namespace the target namespace of schema used for the metadata. 
   * @param forest whether the collections are typed in forest mode.
   */
  public SchemaFileMetaData(String namespace, boolean forest) {
    _namespace = namespace;
    _forest = forest;
    // SchemaManager.predefined is one shared object, so schemas loaded through any instance are
    // visible to every user of that manager.
    _manager = SchemaManager.predefined; // Use the predefined schema manager.
    _collections = new HashMap();
  }

  /**
   * Load the given schema file.
   * 
   * @param schemaFileName
   * @throws FileNotFoundException
   * @throws SchemaException
   */
  public void loadSchemaFromFile(String schemaFileName) throws FileNotFoundException, SchemaException {
    SchemaManager _m = getSchemaManager();
    // The schema is loaded for this instance's target namespace, the same one passed to each
    // SchemaFileCollectionMetaData.
    _m.loadSchemaFromFile(_namespace, new File(schemaFileName));
  }

  /**
   * Load the given schema resource.
   * 
   * @param schemaFileClass
   * @param schemaFileResource
   * @throws SchemaException
   */
  public void loadSchemaFromResource(Class schemaFileClass, String schemaFileResource) throws SchemaException {
    SchemaManager _m = getSchemaManager();
    _m.loadSchemaFromResource(schemaFileClass, _namespace, schemaFileResource);
  }

  /**
   * Create the collections named in the input function calls of the
   * StaticContext which are not yet in _collections, and add their
   * types to the StaticContext.
   * 
   * @param staticContext the host.
   * @param allowMissing do not throw an exception if the element of a
   * collection is not declared in the schema.
   * 
   * @throws XQueryException 
   */
  synchronized public void syncStaticContext(StaticContext staticContext, boolean allowMissing) throws XQueryException {
    // Get the "collection" function arg types.
    getCollectionsFromStaticContext(staticContext);

    // Output the types in addTypes2StaticContext().
    addTypes2StaticContext(staticContext, allowMissing);
  }

  /**
   * Test if the statically called the fn:collection function 
   * with a name which is not in a created collection then
   * create the collection in _collections. The
   * code parses all compile input functions in StaticContext
   * and gets the input for each collection expression. 
   *  
   * @param staticContext The StaticContext which has the parsed 'fn:collection' args.
   * @throws XQueryException
   */
  private void getCollectionsFromStaticContext(StaticContext staticContext) throws XQueryException {
    // Get the collection from the static context.
    ArrayList missingCollections = new ArrayList();
    // Names are gathered first and created afterwards. A name already in _collections is never
    // rebuilt, and missingCollections keeps one entry per name even if several calls use it.
    Iterator inputFs = staticContext.getInputFunctions();
    while (inputFs.hasNext()) {
      FunctionCall fc = (FunctionCall) inputFs.next();
      // Only the built-in input functions taking a collection name.
      if ((fc.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION) || (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT)) {
        ExpressionList args = fc.getArguments();
        // Only strings are allowed!!
        if (args != null) {
          // A non-null argument list must hold at least one expression; a call without an argument
          // list is skipped.
          Expression e = args.get(0);
          // Any other first argument aborts the sync with XFA0003 before any collection is
          // created, leaving _collections unchanged.
          if (e.getExpressionKind() != Expression.LITERAL) {
            // "uri is not a literal string."
            throw new XQueryException("XFA0003", SchemaFileMessage.Messages, e.getExpressionName());
          }
          else {
            // stripQuotes removes one leading and one trailing quote if present, so the map key is
            // the bare name.
            String collectionName = stripQuotes(((Literal) e).toString());
            if ((!_collections.containsKey(collectionName)) && (!missingCollections.contains(collectionName))) {
              missingCollections.add(collectionName);
            }
          }
        }
      }
    }

    // Create the missing collections.
    Iterator collections = missingCollections.iterator();
    while (collections.hasNext()) {
      String collectionName = (String)collections.next();

      ArrayList cmds = new ArrayList();
      // Each map value is a one-element list holding the collection's metadata, the shape
      // getCollectionMetaData returns.
      cmds.add(new SchemaFileCollectionMetaData(collectionName, _manager, _namespace));
      _collections.put(collectionName, cmds);
    }
  }

  /**
   * Create the StaticContext.addCollection() types if 
   * the fn:collection() arg was used in a built-in call and
   * its element is declared in the schema.
   * 
   * @param staticContext the host
   * @param allowMissing skip collections whose element is not declared
   * instead of throwing an exception.
   * 
   * @throws XQueryException
   */
  private void addTypes2StaticContext(StaticContext staticContext, boolean allowMissing) throws XQueryException {
    // Get the collection from the original static context.
    Iterator inputFs = staticContext.getInputFunctions();
    while (inputFs.hasNext()) {
      FunctionCall fc = (FunctionCall) inputFs.next();
      if ((fc.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION) || (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT)) {
        ExpressionList args = fc.getArguments();
        // Only strings are allowed!!
        if (args != null) {
          // This pass runs after getCollectionsFromStaticContext, which already rejected other
          // argument kinds and created an entry for every name. So the cast and the lookup below
          // both hold.
          Literal l = (Literal) args.get(0);
          String collectionName = stripQuotes(l.toString());
          Collection collections = getCollectionMetaData(collectionName);
          // Only the first metadata entry and its first schema are used.
          SchemaFileCollectionMetaData cmd = (SchemaFileCollectionMetaData) collections.iterator().next();
          Collection schemas = cmd.getSchemas();
          PreparedSchema ps = (PreparedSchema) schemas.iterator().next();
          // The "*" should not appear here.
          if (collectionName.equals("*")) {
            assert false;
          }
          else {
            String name = cmd.getNamespace();
            String type = cmd.getName();
            // The declaration is found by the fingerprint of the collection's namespace and name
            // in the default name pool.
            ElementDecl eDecl = ps.getElementDecl(NamePool.getDefaultNamePool().getFingerprint(name, type));
            // The element declaration should be found.
            if (eDecl == null) {
              if (allowMissing) {
                // Skips only this call; no type is added for this collection name.
                continue;
              }
              throw new XQueryException("XFA0002", SchemaFileMessage.Messages, cmd.getName());
            }
            // Set the collection definition as an element () or element () +.
            if (_forest) {
              // In forest mode the document type is wrapped in a one-item sequence; otherwise the
              // document type itself is the collection type.
              XQType  e = XQType.createElement(new SchemaElementDeclaration(eDecl));
              e.setOccurrence(Quantifier.ZERO_OR_MORE);
              XQDocumentType d = XQType.createDocument(e);
              
              int noOfItems = 1;
              // noOfItems only sets the initial capacity of the list.
              ArrayList items = new ArrayList(noOfItems);
              items.add(d);
              staticContext.addCollection(collectionName, XQType.createSequence(items));
            }
            else {
              staticContext.addCollection(collectionName, XQType.createDocument(XQType.createElement(new SchemaElementDeclaration(eDecl))));
            }
          }
        }
      }
    }
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getPropertyList()
   */
  public String[] getPropertyList() {
    // SchemaFiles do not have properties.
    return null;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getProperty(java.lang.String)
   */
  public Object getProperty(String name) throws XQueryException {
    return null;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getCollections()
   */
  public Collection getCollections() throws XQueryException {
    // Returns null, not an empty collection, even after syncStaticContext has created collections.
    return null;
  }
  
  public Collection getDocuments() throws XQueryException {
    return null;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getCollectionMetaData(java.lang.String)
   */
  public Collection getCollectionMetaData(String name) throws XQueryException {
    return (Collection)_collections.get(name);
  }

  public DocumentMetaData getDocumentMetaData(String name) throws XQueryException {
    Object o = _collections.get(name);
    return (o instanceof DocumentMetaData) ? (DocumentMetaData) o : null;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getSchema(java.lang.String)
   */
  public PreparedSchema getSchema(String namespace) throws XQueryException {
    // Delegates to the shared manager, so a schema for any namespace loaded there is returned, not
    // only this instance's.
    return _manager.getSchema(namespace);
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getSourceName()
   */
  public String getSourceName() throws XQueryException {
    return null;
  }

  public SchemaManager getSchemaManager() {
    return _manager;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#emptyIsLeast()
   */
  public boolean emptyIsLeast() {
    // Together with emptyIsGreatest returning false, empty order keys sort before all other
    // values.
    return true;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#emptyIsGreatest()
   */
  public boolean emptyIsGreatest() {
    return false;
  }

  private static String stripQuotes(String quoted) {
    StringBuffer s = new StringBuffer(quoted.toString());
    int slen = s.length();
    // The last character is removed before the first, so index 0 still addresses the first
    // character. Each end is checked on its own, e.g. "abc' becomes abc. The argument must be
    // non-empty.
    if ((s.charAt(slen - 1) == '"') || (s.charAt(slen - 1) == '\'')) {
      s.deleteCharAt(slen - 1);
    }
    if ((s.charAt(0) == '"') || (s.charAt(0) == '\'')) {
      s.deleteCharAt(0);
    }
    return s.toString();
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getFunctionMetaData(java.lang.String)
   */
  public Collection getFunctionMetaData(String name) {
    return null;
  }

  /*
   * @see com.ellefen.xquery.metadata.XQueryMetaData#getCollectionByTypeName(java.lang.String)
   */
  public CollectionMetaData getCollectionByTypeName(String typeName) throws XQueryException {
    return null;
  }

  /*
   *@see com.ellefen.xquery.metadata.XQueryMetaData#getSchemaByTypeName(java.lang.String)
   */
  public PreparedSchema getSchemaByTypeName(String typeName) throws XQueryException {
    return null;
  }

  /*
   *@see com.ellefen.xquery.metadata.XQueryMetaData#getCollectionByRowTypeName(java.lang.String)
   */
  public CollectionMetaData getCollectionByRowTypeName(String rowTypeName) throws XQueryException {
    return null;
  }

  /*
   *@see com.ellefen.xquery.metadata.XQueryMetaData#getSchemaByRowTypeName(java.lang.String)
   */
  public PreparedSchema getSchemaByRowTypeName(String rowTypeName) throws XQueryException {
    return null;
  }
}
