/*
 * Builds an XML Schema document from the extractor's database metadata and emits it as SAX events
 * to the shared `handler` field. Output goes to a content handler taken from another reader
 * (generateSAX), to a Writer (writeXML), or to whatever handler a SAX consumer sets before calling
 * parse. Every path runs generate, which opens the schema and writes one named type per entry in
 * the metadata's SQL type map through the inner SQLXMLAttributeType. It then writes row and table
 * types plus a top-level element for each table and function whose namespace matches the target,
 * and closes the schema. All emitting methods share the `handler` and `attribs` fields, and each
 * one clears `attribs` before building the attributes for its next element.
 */
package com.ellefen.xquery.extractor.metadata;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.Writer;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementing XMLReader lets the mapping itself act as a SAX source, so a consumer can set a
 * content handler and call parse to receive the schema as events.
 */
class SQLXMLMapping extends SQLXMLMappingBase implements Cloneable, XMLReader {

  /**
   * Source of both the SQL type map and the catalog tree walked by mapSQLTables2XMLSchemaDocument;
   * it is set once in the constructor.
   */
  private ExtractorMetaData _metadata;


  public SQLXMLMapping(ExtractorMetaData metadata) {
    _metadata = metadata;
    // Registers this object as the reader, together with an empty input source, in the base class.
    // The input source's contents never matter, because parse ignores its argument and always
    // generates from _metadata.
    setXMLReader(this);
    setInputSource(new InputSource());
  }

  /**
   * Events go to the supplied reader's content handler, not to the reader itself. The target
   * namespace is stored before generating because mapSQLTable and mapSQLFunction compare each
   * object's namespace against it.
   */
  public void generateSAX(XMLReader handler, String targetNamespace) throws XQueryException {
    if (handler == null) 
        throw new IllegalArgumentException();
    this.handler = handler.getContentHandler();
    setTargetNamespace(targetNamespace);
    this.generate();
  }

  /**
   * Convenience overload that writes with no indentation and the encoding chosen by the
   * two-argument Writer overload (UTF-8).
   */
  public void writeXML(Writer w) throws XQueryException {
    writeXML(w, 0);
  }

  /**
   * Keeps the caller's encoding and uses an indent of zero, which becomes an empty indent string.
   */
  public void writeXML(Writer w, String encoding) throws XQueryException {
    writeXML(w, encoding, 0);    
  }

  /**
   * Defaults the encoding to UTF-8 and keeps the caller's indent width.
   */
  public void writeXML(Writer w, int indent) throws XQueryException {
    writeXML(w, "UTF-8", indent);
  }

  /**
   * Turns the indent width into a string of that many spaces; for example 3 becomes "   ", while 0
   * or any negative width leaves the empty string.
   */
  public void writeXML(Writer w, String encoding, int indent) throws XQueryException {
    String indentString = "";
    if (indent >0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < indent; i++) {
        sb.append(' ');
      }
      indentString = sb.toString();
    }
    writeXML(w, encoding, indentString);
  }

  private void writeXML(Writer w, String encoding, String indent) throws XQueryException{
    // Replacing the shared handler also affects later parse calls: they keep writing to this
    // Writer until setContentHandler or generateSAX installs another handler.
    handler = new ContentHandler2Writer(w, encoding, indent);
    generate();
  }

  /**
   * Single entry point for every output path. A SAX failure is rethrown as XQueryException EX6011
   * with the target namespace as its message argument, so callers of the public methods only have
   * to handle XQueryException.
   */
  void generate() throws XQueryException {
    try {
      mapSQLTables2XMLSchemaDocument();
    } catch (SAXException se) {
      throw new XQueryException("EX6011", ExtractorMessage.Messages, _targetNamespace, se);
    }
  }

  /**
   * startSchema has to come first because it starts the SAX document and the prefix mappings, and
   * endSchema has to come last to close them in reverse. Type definitions are written
   * unconditionally, without the namespace filter that applies to tables and functions.
   */
  private void mapSQLTables2XMLSchemaDocument() throws SAXException, XQueryException {
    startSchema();

    // Generate all the datatypes
    mapSQLDataTypes2XMLSchemaDocument();

    // Generate all the Catalogs, Schemas, and Tables
    Map catalogMap = _metadata.getDatabaseCatalogs();      
    // Walks catalogs, then their schemas, then each schema's tables followed by its functions.
    // Within a schema, every table element is therefore written before any function element.
    // Iteration order follows the collections returned by the metadata.
    for (Iterator i = catalogMap.values().iterator(); i.hasNext();) {
      CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData)i.next();
      Collection schemas = ccmd.getSchemas();
      for (Iterator j = schemas.iterator(); j.hasNext();) {
        SchemaCollectionMetaData schema = (SchemaCollectionMetaData)j.next();
        Collection tables = schema.getTables();
        for (Iterator k = tables.iterator(); k.hasNext();) {
          TableCollectionMetaData tcmd = (TableCollectionMetaData)k.next();
          mapSQLTable(tcmd);
        }
        Collection functions = schema.getFunctions();
        for (Iterator k = functions.iterator(); k.hasNext();) {
          FunctionMetaData tcmd = (FunctionMetaData)k.next();
          mapSQLFunction(tcmd);
        }
      }
    }
    endSchema();
  }    

  /**
   * A table whose namespace differs from the target namespace produces nothing. A matching table
   * first gets its global type definitions and then a top-level element. With _tableForest false
   * the element uses the table type (a wrapper of rows); otherwise it uses the row type directly.
   * For example, a non-forest table named T with type TT gives an element with name="T" and
   * type="TT".
   */
  private void mapSQLTable(TableCollectionMetaData tcmd) throws SAXException, XQueryException {
    String namespace = tcmd.getTargetNamespace();
    // Treating a null namespace as empty lets a table with no namespace match an empty target
    // namespace.
    if (namespace == null) 
      namespace = "";

    if (_targetNamespace.equals(namespace)) {
      mapSQLTable2XMLSchemaDataTypes(tcmd);

      String tableName = tcmd.getXMLName();
      String tableType = tcmd.getXMLTypeName();
      String rowType = tcmd.getXMLRowTypeName();

      if (_tableForest == false) {
        // top level element
        attribs.clear();
        attribs.addAttribute("", "name", "name", "", tableName);
        attribs.addAttribute("", "type", "type", "", tableType);
      }
      else {
        // row level element
        attribs.clear();
        attribs.addAttribute("", "name", "name", "", tableName);
        attribs.addAttribute("", "type", "type", "", rowType);
      }
      // <element name='tableName' type='tableType|rowType'>
      startXSElement(attribs); 

      // The row annotation is written inside the element, between its start and end events, so it
      // becomes the element's annotation child.
      annotateRow(tcmd);

      // </element>
      endXSElement();
    }    
  }

  /**
   * Works the same way as mapSQLTable for functions. Because fcmd has the static type
   * FunctionMetaData, the FunctionMetaData overload of annotateRow is chosen, and it writes
   * functionInfo rather than tableInfo.
   */
  private void mapSQLFunction(FunctionMetaData fcmd) throws SAXException, XQueryException {
    String namespace = fcmd.getTargetNamespace();
    if (namespace == null) 
      namespace = "";

    if (_targetNamespace.equals(namespace)) {
      mapSQLFunction2XMLSchemaDataTypes(fcmd);

      String tableName = fcmd.getXMLName();
      String tableType = fcmd.getXMLTypeName();
      String rowType = fcmd.getXMLRowTypeName();

      if (_tableForest == false) {
        // top level element
        attribs.clear();
        attribs.addAttribute("", "name", "name", "", tableName);
        attribs.addAttribute("", "type", "type", "", tableType);
      }
      else {
        // row level element
        attribs.clear();
        attribs.addAttribute("", "name", "name", "", tableName);
        attribs.addAttribute("", "type", "type", "", rowType);
      }
      // <element name='tableName' type='tableType|rowType'>
      startXSElement(attribs);

      annotateRow(fcmd);
      // </element>
      endXSElement();
    }    
  }

  /**
   * Writes the row complex type as a sequence of one local element per column, taken in index
   * order 0 to getAttributeCount()-1, so a column count of zero yields an empty sequence. Each
   * column element references the global simple type named by its SQLXMLAttributeType. When
   * _tableForest is false it also writes a table complex type that holds repeated row elements.
   */
  private void mapSQLTable2XMLSchemaDataTypes(TableCollectionMetaData tcmd) throws SAXException {
    // each bind item has the following local elements
    JdbcType jdbcType = null;
    String typeName = null;                  
    Attribute attr = null;    

    String rowType = tcmd.getXMLRowTypeName();
    String tableType = tcmd.getXMLTypeName();

    attribs.clear();
    attribs.addAttribute("", "name", "name", "", rowType);
    // <complexType name='rowType'>
    startXSComplexType(attribs);
    {
      attribs.clear();
      // <sequence>
      startXSSequence(attribs);
      {          
        typeName = null;                  
        int numAttr = tcmd.getAttributeCount();
        for (int i = 0; i < numAttr; i++) {
          attr = tcmd.getAttribute(i);
          String colName = attr.getName();
          SQLXMLAttributeType xmlType = attr.getSQLXMLType();
          typeName = xmlType.getName();

          // <element name='colName' type='ddTableColN'/>
          attribs.clear();
          attribs.addAttribute("", "name", "name", "", colName);
          attribs.addAttribute("", "type", "type", "", typeName);
          // How a nullable column is expressed depends on useNil: with it the element gets
          // nillable="true"; without it the element gets minOccurs="0", so the element may be
          // omitted. A non-nullable column gets neither, so its element is required exactly once.
          if (attr.getType().getNullable()) {
            if (useNil) {
              // nillable applies
              attribs.addAttribute("", "nillable", "nillable", "", "true");
            } else {
              // nillable does not apply -- use minOccurs
              attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
            }
          }
          // <element name='colName' type='tableColN'>
          startXSElement(attribs);
          // annotateColumn clears `attribs` when it returns, so the next column starts from an
          // empty attribute list.
          annotateColumn(attr);
          // </element>
          endXSElement();
        }          
      }
      // </sequence>
      endXSSequence();
    }
    // </complexType>
    endXSComplexType();
    // In forest mode no table type is written; mapSQLTable then types the element with the row
    // type, so the two methods must agree on the _tableForest flag.
    if (_tableForest == false)
    {
      attribs.clear();
      attribs.addAttribute("", "name", "name", "", tableType);
      // <complexType name='tableType'>
      startXSComplexType(attribs);
      // The annotation is written before the sequence because XML Schema requires annotation to be
      // the first child of complexType.
      annotateTable(tcmd);

      {          
        attribs.clear();
        // <sequence>
        startXSSequence(attribs);
        {
          // <element name='row' type='rowType'/>

          attribs.clear();
          attribs.addAttribute("", "name", "name", "", "row");
          attribs.addAttribute("", "type", "type", "", rowType);
          // minOccurs 0 and maxOccurs unbounded let a table element hold any number of rows,
          // including none.
          attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
          attribs.addAttribute("", "maxOccurs", "maxOccurs", "", "unbounded");
          // <element name='row' type='rowType'>
          startXSElement(attribs);
          // </element>
          endXSElement();
        }            
        // </sequence>
        endXSSequence();
      }
      // </complexType>
      endXSComplexType();
    }
  }  

  /**
   * Same structure as mapSQLTable2XMLSchemaDataTypes, but over the function's result attributes;
   * the table-level annotation comes from annotateFunction.
   */
  private void mapSQLFunction2XMLSchemaDataTypes(FunctionMetaData fcmd) throws SAXException {
    String rowType = fcmd.getXMLRowTypeName();
    String tableType = fcmd.getXMLTypeName();
    // each bind item has the following local elements
    JdbcType jdbcType = null;
    String typeName = null;                  
    Attribute attr = null;    
    attribs.clear();
    attribs.addAttribute("", "name", "name", "", rowType);
    // <complexType name='rowType'>
    startXSComplexType(attribs);
    {
      attribs.clear();
      // <sequence>
      startXSSequence(attribs);
      {          
        typeName = null;                  
        int numAttr = fcmd.getAttributeCount();
        for (int i = 0; i < numAttr; i++) {
          attr = fcmd.getAttribute(i);
          String colName = attr.getName();
          SQLXMLAttributeType xmlType = attr.getSQLXMLType();
          typeName = xmlType.getName();

          // <element name='colName' type='ddTableColN'/>

          attribs.clear();
          attribs.addAttribute("", "name", "name", "", colName);
          attribs.addAttribute("", "type", "type", "", typeName);
          // given an attribute
          // if the type of the attribute is nullable an attribute needs to be added
          // which allows its element to be null 
          if (attr.getType().getNullable()) {
            if (useNil) {
              // nillable applies
              attribs.addAttribute("", "nillable", "nillable", "", "true");
            } else {
              // nillable does not apply -- use minOccurs
              attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
            }
          }
          // <element name='colName' type='ddTableColN'>
          startXSElement(attribs);
          annotateColumn(attr);
          // </element>
          endXSElement();
        }          
      }
      // </sequence>
      endXSSequence();
    }
    // </complexType>
    endXSComplexType();
    if (_tableForest == false)
    {
      //Write out the function type info
      attribs.clear();
      attribs.addAttribute("", "name", "name", "", tableType);
      // <complexType name='tableType'>
      startXSComplexType(attribs);
      // Placed right after the complexType start so the annotation stays the first child, ahead of
      // the sequence.
      annotateFunction(fcmd);
      { 
        attribs.clear();
        // <sequence>
        startXSSequence(attribs);
        {
          // <element name='row' type='rowType'/>

          attribs.clear();
          attribs.addAttribute("", "name", "name", "", "row");
          attribs.addAttribute("", "type", "type", "", rowType);
          attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
          attribs.addAttribute("", "maxOccurs", "maxOccurs", "", "unbounded");
          // <element name='row' type='rowType'>
          startXSElement(attribs);
          // </element>
          endXSElement();
        }
        // </sequence>
        endXSSequence();
      }
      // </complexType>
      endXSComplexType();
    }
  }  




  /**
   * Each SQLXMLAttributeType in the metadata's type map writes one global named type. Column
   * elements refer to these types only by the names returned from getName.
   */
  private void mapSQLDataTypes2XMLSchemaDocument() throws SAXException, XQueryException {
    Map sqlTypeMap = _metadata.getSQLXMLSchemaTypes();
    for (Iterator i = sqlTypeMap.values().iterator(); i.hasNext();) {
      SQLXMLAttributeType xmlAttrType = (SQLXMLAttributeType)i.next();
      // Any unsupported type code aborts the whole generation with XQueryException EX0006, raised
      // from mapSQLDataType2XMLSchema.
      xmlAttrType.mapSQLDataType2XMLSchema();
    }
  }

  private void startSchema() throws SAXException {
    handler.startDocument();
    // Prefixes are declared before the schema element starts, as SAX requires. The sqlxml and
    // ellefen prefixes are only needed when annotations are written.
    handler.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");

    if (_useAnnotation) {
      handler.startPrefixMapping("sqlxml", "http://www.iso-standards.net/9075/2002/03/sqlxml");
      handler.startPrefixMapping("ellefen", "http://www.datadirect.com/2005/SQLXML-extension");
    }

    attribs.clear();
    // The target namespace is bound to the empty prefix so that unprefixed QNames in type
    // attributes, such as type="VARCHAR_255", resolve into it. With a null or empty target
    // namespace, neither targetNamespace nor elementFormDefault is written.
    if (_targetNamespace != null && _targetNamespace.length() > 0) {
      handler.startPrefixMapping("", _targetNamespace);
      attribs.addAttribute("", "targetNamespace", "targetNamespace", "", _targetNamespace);
      // An _elementFormDefault of 1 selects unqualified; every other value selects qualified.
      if (_elementFormDefault == 1) {
        attribs.addAttribute("", "elementFormDefault", "elementFormDefault", "", "unqualified");
      } else {
        attribs.addAttribute("", "elementFormDefault", "elementFormDefault", "", "qualified");
      }
    }
    // <xsd:schema xmlns:xsd='XS' targetNamespace='tns' [elementFormDefault='unqualified']>
    handler.startElement("http://www.w3.org/2001/XMLSchema", "schema", "xsd:schema", attribs);    
  }
  /**
   * Ends the mappings in the reverse order of startSchema, under the same conditions. Each start
   * therefore gets a matching end, provided _targetNamespace and _useAnnotation do not change
   * during generation.
   */
  private void endSchema() throws SAXException {
    // </xsd:schema>
    handler.endElement("http://www.w3.org/2001/XMLSchema", "schema", "xsd:schema");
    if (_targetNamespace != null && _targetNamespace.length() > 0) {
      handler.endPrefixMapping("");
    }
    if (_useAnnotation) {
      handler.endPrefixMapping("ellefen");
      handler.endPrefixMapping("sqlxml");
    }
    handler.endPrefixMapping("xsd");
    handler.endDocument();
  }
  /**
   * Writes ellefen:dataType and ellefen:columnInfo under the column element's annotation. attribs is
   * always cleared on exit, even when annotations are off, so callers start from an empty list.
   */
  private void annotateColumn(Attribute attr) throws SAXException {
    if (_useAnnotation) {
      JdbcType jdbcType = attr.getType();

      attribs.clear();
      // <xsd:annotation>
      startXSAnnotation(attribs);
      // <xsd:appinfo>
      startXSAppInfo(attribs);


      // databaseTypeName is written only when the driver reports a name; the numeric type IDs are
      // always written.
      String baseTypeName = jdbcType.getTypeName();
      if (baseTypeName != null) {
        attribs.addAttribute("", "databaseTypeName", "databaseTypeName", "", baseTypeName);
      }
      // Both the original and the mapped type codes are written as decimal strings, so a reader
      // can see how the source type was mapped.
      attribs.addAttribute("", "databaseTypeID", "databaseTypeID", "", Integer.toString(jdbcType.getOriginalType()));
      attribs.addAttribute("", "mappedTypeName", "mappedTypeName", "", jdbcType.getMappedTypeName());
      attribs.addAttribute("", "mappedTypeID", "mappedTypeID", "", Integer.toString(jdbcType.getMappedType()));
      // Integer.MIN_VALUE marks a missing value here. A display size of 20 with scale MIN_VALUE
      // gives length="20" and no fraction attribute.
      int attribute = jdbcType.getDisplaySize();
      if (attribute != Integer.MIN_VALUE) {
        attribs.addAttribute("", "length", "length", "", Integer.toString(attribute));
      }

      attribute = jdbcType.getScale();
      if (attribute != Integer.MIN_VALUE) {
        attribs.addAttribute("", "fraction", "fraction", "", Integer.toString(attribute));
      }
      attribs.addAttribute("", "isNullable", "isNullable", "", (jdbcType.getNullable() ? "true" : "false"));
      attribs.addAttribute("", "isSortable", "isSortable", "", (jdbcType.getSortable() ? "true" : "false"));
      handler.startElement("http://www.datadirect.com/2005/SQLXML-extension", "dataType", "ellefen:dataType", attribs);
      handler.endElement("http://www.datadirect.com/2005/SQLXML-extension", "dataType", "ellefen:dataType");

      // columnName comes from getColumnName, while the element's own name came from getName in the
      // caller, so the two can differ.
      String colName = attr.getColumnName();
      attribs.clear();
      attribs.addAttribute("", "columnName", "columnName", "", colName);
      attribs.addAttribute("", "isKey", "isKey", "", (attr.isKey() ? "true" : "false"));
      attribs.addAttribute("", "isPseudoColumn", "isPseudoColumn", "", (attr.isPseudo() ? "true" : "false"));
      handler.startElement("http://www.datadirect.com/2005/SQLXML-extension", "columnInfo", "ellefen:columnInfo", attribs);

      // </columnInfo>
      handler.endElement("http://www.datadirect.com/2005/SQLXML-extension", "columnInfo", "ellefen:columnInfo");

      // </xsd:appinfo>
      endXSAppInfo();
      // </xsd:annotation>
      endXSAnnotation();
    }

    attribs.clear();
  }

  /**
   * Adds an sqlName entry with the catalog, schema and table name to the table type's annotation.
   * Null catalog or schema names are left out rather than written as attributes. The `attribs`
   * list is cleared on every exit, whether or not annotations are on.
   */
  private void annotateTable(TableCollectionMetaData tcmd) throws SAXException{
    if (this._useAnnotation) {
      CatalogCollectionMetaData ccmd = tcmd.getCatalogCollectionMetaData();
      SchemaCollectionMetaData scmd = tcmd.getSchemaCollectionMetaData();

      attribs.clear();
      startXSAnnotation(attribs);
      startXSAppInfo(attribs);

      String catalogName = ccmd.getName();
      String schemaName = scmd.getName();
      String tableName = tcmd.getTableName();
      attribs.clear();
      // Any type other than TABLE, including VIEW and SYNONYM, is reported as "VIEW TABLE".
      String type = (tcmd.getType() == TableCollectionMetaData.TABLE ? "BASE TABLE" : "VIEW TABLE");
      attribs.addAttribute("", "type", "type", "", type);
      if (catalogName != null)
      attribs.addAttribute("", "catalogName", "catalogName", "", catalogName);
      if (schemaName != null)
      attribs.addAttribute("", "schemaName", "schemaName", "", schemaName);
      attribs.addAttribute("", "localName", "tableName", "", tableName);
      startSQLXMLSqlName(attribs);
      endSQLXMLSqlName();

      endXSAppInfo();
      endXSAnnotation();
    }

    attribs.clear();
  }

  /**
   * Same as annotateTable for a function type, but without a type attribute; the function's name
   * is written as localName. The `attribs` list is cleared on exit in every case.
   */
  private void annotateFunction(FunctionMetaData fcmd) throws SAXException {
    if (this._useAnnotation) {
      CatalogCollectionMetaData ccmd = fcmd.getCatalogCollectionMetaData();
      SchemaCollectionMetaData scmd = fcmd.getSchemaCollectionMetaData();

      attribs.clear();
      startXSAnnotation(attribs);
      startXSAppInfo(attribs);

      String catalogName = ccmd.getName();
      String schemaName = scmd.getName();
      String tableName = fcmd.getName();
      attribs.clear();
      if (catalogName != null)
        attribs.addAttribute("", "catalogName", "catalogName", "", catalogName);
      if (schemaName != null)
        attribs.addAttribute("", "schemaName", "schemaName", "", schemaName);
      attribs.addAttribute("", "localName", "functionName", "", tableName);

      startSQLXMLSqlName(attribs);
      endSQLXMLSqlName();

      endXSAppInfo();
      endXSAnnotation();
    }

    attribs.clear();
  }

  /**
   * Writes tableInfo in the table element's annotation with the kind of object (TABLE, VIEW or
   * SYNONYM), the catalog and schema when they are not null, and the table name. The `attribs`
   * list is cleared on exit whether or not annotations are on.
   */
  private void annotateRow(TableCollectionMetaData tcmd) throws SAXException {
    if (_useAnnotation) {
      CatalogCollectionMetaData ccmd = tcmd.getCatalogCollectionMetaData();
      SchemaCollectionMetaData scmd = tcmd.getSchemaCollectionMetaData();

      attribs.clear();
      startXSAnnotation(attribs);
      startXSAppInfo(attribs);

      String catalogName = ccmd.getName();
      String schemaName = scmd.getName();
      String tableName = tcmd.getTableName();
      String rowType = null;
      // Codes other than the three listed leave rowType as null.
      switch (tcmd.getType()) {
        case TableCollectionMetaData.TABLE : // TABLE
          rowType = "TABLE";
          break;
        case TableCollectionMetaData.VIEW : // VIEW
          rowType = "VIEW";
          break;
        case TableCollectionMetaData.SYNONYM : // SYNONYM
          rowType = "SYNONYM";
          break;
      }
      attribs.clear();
      attribs.addAttribute("", "type", "type", "", rowType);
      //xs:annotation should be applied only for non null value of catalogName
      //Otherwise it can lead to errors during unmarshalling
      if (catalogName != null)
        attribs.addAttribute("", "catalogName", "catalogName", "", catalogName);
      //xs:annotation should be applied only for non null value of schemaName
      //Otherwise it can lead to errors during unmarshalling
      if (schemaName != null)
        attribs.addAttribute("", "schemaName", "schemaName", "", schemaName);
      attribs.addAttribute("", "tableName", "tableName", "", tableName);
      handler.startElement("http://www.datadirect.com/2005/SQLXML-extension", "tableInfo", "ellefen:tableInfo", attribs);
      handler.endElement("http://www.datadirect.com/2005/SQLXML-extension", "tableInfo", "ellefen:tableInfo");

      endXSAppInfo();
      endXSAnnotation();
    }

    attribs.clear();
  }



  /**
   * Writes functionInfo for a function element. functionName carries the value of getName, and
   * originalName carries the value of getFunctionName, so both the unique name and the database
   * name are kept. Each of resultName and originalName is written only when it is not null.
   */
  private void annotateRow(FunctionMetaData fcmd) throws SAXException {
    if (_useAnnotation) {
      CatalogCollectionMetaData ccmd = fcmd.getCatalogCollectionMetaData();
      SchemaCollectionMetaData scmd = fcmd.getSchemaCollectionMetaData();

      attribs.clear();
      startXSAnnotation(attribs);
      startXSAppInfo(attribs);

      String catalogName = ccmd.getName();
      String schemaName = scmd.getName();
      String uniqueName = fcmd.getName();
      String originalName = fcmd.getFunctionName();
      String resultName = fcmd.getResultSetName();

      //xs:annotation should be applied only for non null values
      //Otherwise it can lead to errors during unmarshalling
      if (catalogName != null)
        attribs.addAttribute("", "catalogName", "catalogName", "", catalogName);
      if (schemaName != null)
        attribs.addAttribute("", "schemaName", "schemaName", "", schemaName);
      attribs.addAttribute("", "functionName", "functionName", "", uniqueName);
      if (resultName != null)
        attribs.addAttribute("", "resultName", "resultName", "", resultName);
      if (originalName != null)
        attribs.addAttribute("", "originalName", "originalName", "", originalName);
      handler.startElement("http://www.datadirect.com/2005/SQLXML-extension", "functionInfo", "ellefen:functionInfo", attribs);
      handler.endElement("http://www.datadirect.com/2005/SQLXML-extension", "functionInfo", "ellefen:functionInfo");

      endXSAppInfo();
      endXSAnnotation();
    }

    attribs.clear();
  }


  /**
   * Widens clone to public and synchronizes it; the copy itself comes from the superclass clone.
   */
  public synchronized Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Factory for the inner type class. The new instance is bound to this mapping, so its schema
   * output goes to this object's handler and `attribs`.
   */
  public SQLXMLAttributeType newType(JdbcType jdbcType) throws XQueryException {
    return new SQLXMLAttributeType(jdbcType);
  }

  /**
   * Builds a type from an XML Schema built-in name rather than a JDBC type; unknown names raise
   * EX6017.
   */
  public SQLXMLAttributeType newType(String colType) throws XQueryException {
    return new SQLXMLAttributeType(colType);
  }



  /**
   * SQLXMLAttributeType represents active attributes on
   * SQLOperations after types have been mapped.
   * This class performs the mapping between 
   * standard JDBC SQL types and XML Schema types.
   */
  class SQLXMLAttributeType {

    /**
     * Negative display size, scale or precision are clamped to 0 before the name is computed; for
     * example a VARCHAR with display size -1 is named "VARCHAR_0". The name is computed last
     * because it reads these fields.
     */
    public SQLXMLAttributeType(JdbcType jdbctype) throws XQueryException{
      _type = jdbctype.getCode();
      _typeAnnotationName = null;      
      _displaySize = jdbctype.getDisplaySize();
      _scale = jdbctype.getScale();
      _precision = jdbctype.getPrecision();
      if (_displaySize < 0) _displaySize = 0;
      if (_scale < 0) _scale = 0;
      if (_precision < 0) _precision = 0;
      _xmlColumnTypeName = mapSQLDataType2XMLName();
    }


    /**
     * Maps an XML Schema built-in name to a type code. Fields not assigned in a branch keep Java's
     * default of 0: "string" becomes VARCHAR_255, "decimal" becomes DECIMAL_38_0, and "integer"
     * becomes XS_INTEGER with all sizes 0. "float" maps to REAL, so it later yields xsd:float,
     * while "double" yields xsd:double.
     */
    public SQLXMLAttributeType(String colType) throws XQueryException{
      _typeAnnotationName  = null;      
      if (colType.equals("long")) {
        _type = Types.BIGINT;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("int")) {
        _type = Types.INTEGER;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("integer")) {
        _type = XS_INTEGER;        
      } else if (colType.equals("short")) {
        _type = Types.SMALLINT;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("byte")) {
        _type = Types.TINYINT;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("decimal")) {
        _type = Types.DECIMAL;
        _precision = 38;
      } else if (colType.equals("string")) {
        _type = Types.VARCHAR;
        _displaySize = 255;
      } else if (colType.equals("boolean")) {
        _type = Types.BOOLEAN;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("float")) {
        _type = Types.REAL;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("double")) {
        _type = Types.DOUBLE;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("dateTime")) {
        _type = Types.TIMESTAMP;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("date")) {
        _type = Types.DATE;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("time")) {
        _type = Types.TIME;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else if (colType.equals("anyType")) {
        _type = JDBCTYPE_XML;
        _displaySize = 0;
        _scale = 0;
        _precision = 0;
      } else {
        // Only the names tested above are accepted; any other name fails with EX6017, carrying the
        // name as the message argument.
        throw new XQueryException("EX6017", ExtractorMessage.Messages, colType);
      }

      _xmlColumnTypeName = mapSQLDataType2XMLName();
    }





    /**
     * Constructs a JdbcType from the type code of this attribute.
     * XML types are marked as not sortable.
     */
    public JdbcType getJdbcType() {
      // Only the type code is passed on; this attribute's display size, scale and precision are
      // not given to the new JdbcType.
      JdbcType out = new JdbcType(_type);
      if (out.getCode() == JDBCTYPE_XML) {
        out.setSortable(false);
      }
      return out;
    }

    /**
     * Returns the global type name and, as side effects, sets _typeName (the base SQL name) and
     * _typeAnnotationName, which serializeAnnotation writes later. Length and precision parameters
     * are appended with underscores: a CHAR of display size 10 gives "CHAR_10", a NUMERIC with
     * precision 10 and scale 2 gives "NUMERIC_10_2", and a FLOAT with precision 53 gives
     * "FLOAT_53". Types with equal parameters get equal names.
     */
    public String mapSQLDataType2XMLName() throws XQueryException{
      StringBuffer buf = new StringBuffer();
      switch (_type) {
        case Types.CHAR :
        // National character variants share the CHAR and VARCHAR names, so NCHAR(10) and CHAR(10)
        // both map to "CHAR_10".
        case JDBCTYPE_NCHAR :
          _typeName = "CHAR";
          buf.append(_typeName);
          buf.append('_');
          buf.append(_displaySize);
          break;
        case Types.VARCHAR :
        case JDBCTYPE_NVARCHAR :
          _typeName = "VARCHAR";
          buf.append(_typeName);
          buf.append('_');
          buf.append(_displaySize);
          break;
        case Types.BIT :
        case Types.BOOLEAN:
          _typeName = "BOOLEAN";
          buf.append(_typeName);
          break;
        case Types.NUMERIC :
          _typeName = "NUMERIC";
          if (_scale == java.lang.Integer.MIN_VALUE) {
            buf.append(_typeName);
            buf.append('_');
            buf.append(_precision);
          } else {
            buf.append(_typeName);
            buf.append('_');
            buf.append(_precision);
            buf.append('_');
            buf.append(_scale);
          }
          break;
        case Types.DECIMAL :
          _typeName = "DECIMAL";
          if (_scale==java.lang.Integer.MIN_VALUE) {
            buf.append(_typeName);
            buf.append('_');
            buf.append(_precision);
          } else {
            buf.append(_typeName);
            buf.append('_');
            buf.append(_precision);
            buf.append('_');
            buf.append(_scale);
          }
          break;
        case Types.TINYINT :
          _typeName = "TINYINT";
          buf.append(_typeName);
          break;
        case Types.SMALLINT :
          _typeName = "SMALLINT";
          buf.append(_typeName);
          break;
        case Types.INTEGER :
          _typeName = "INTEGER";
          buf.append(_typeName);
          break;
        case Types.BIGINT :
          _typeName = "BIGINT";
          buf.append(_typeName);
          break;
        case Types.REAL :
          _typeName = "REAL";
          buf.append(_typeName);
          break;
        case Types.FLOAT :
          _typeName = "FLOAT";
          buf.append(_typeName);
          buf.append('_');
          buf.append(_precision);
          break;
        case Types.DOUBLE :
          _typeName = "DOUBLE";
          // DOUBLE is the only case with an annotation name that differs from its type name; every
          // other case leaves it null until the fallback after the switch.
          _typeAnnotationName = "DOUBLE PRECISION";
          buf.append(_typeName);
          break;
        case XS_INTEGER :
          _typeName = "XS_INTEGER";
          buf.append(_typeName);
          break;
        case Types.DATE :
          _typeName = "DATE";
          buf.append(_typeName);
          break;
        case Types.TIME :
          _typeName = "TIME";
          buf.append(_typeName);
          buf.append('_');
          // The TIME and TIMESTAMP suffix is the value returned by calcTimePrecision, not the raw
          // display size.
          buf.append(calcTimePrecision(_displaySize));
          break;
        case Types.TIMESTAMP :
          _typeName = "TIMESTAMP";
          buf.append(_typeName);
          buf.append('_');
          buf.append(calcTimePrecision(_displaySize));
          break;
        // All binary variants and BLOB share the BLOB prefix, so a VARBINARY and a BLOB of the
        // same display size produce the same name, for example "BLOB_16".
        case Types.BINARY :
        case Types.VARBINARY :
        case Types.LONGVARBINARY :
          _typeName = "BLOB";
          buf.append("BLOB");
          buf.append('_');
          buf.append(_displaySize);
          break;
        case Types.BLOB :
          _typeName = "BLOB";
          buf.append("BLOB");
          buf.append('_');
          buf.append(_displaySize);
          break;
        // Long and large character types share the CLOB prefix, in the same way binaries share
        // BLOB.
        case Types.LONGVARCHAR :
        case Types.CLOB :
        case JDBCTYPE_LONGNVARCHAR :
        case JDBCTYPE_NCLOB :
          _typeName = "CLOB";
          buf.append("CLOB");
          buf.append('_');
          buf.append(_displaySize);
          break;
        case JDBCTYPE_XML :
          _typeName = "XMLTYPE";
          buf.append(_typeName);
          break;
        // Because both constructors call this method, an unsupported code makes construction fail
        // with EX0006, and no instance exists for that type.
        default :
          throw new XQueryException("EX0006", ExtractorMessage.Messages);
      }
      // Fallback for every case except DOUBLE, so serializeAnnotation always has a non-null name
      // for a constructed instance.
      if (_typeAnnotationName == null) {
        _typeAnnotationName = _typeName;
      }
      return buf.toString();
    }


    /**
     * Writes the global type definition that getName refers to, choosing the writer by type code.
     * Every fixed or variable character type goes to mapCharacter. FLOAT is grouped with REAL and
     * DOUBLE; mapFloat then picks xsd:double for FLOAT and DOUBLE and xsd:float for REAL.
     */
    public void mapSQLDataType2XMLSchema() throws XQueryException, SAXException {
      switch (_type) {
        case Types.CHAR :
        case Types.VARCHAR :
        case Types.LONGVARCHAR :
        case JDBCTYPE_NCHAR :
        case JDBCTYPE_NVARCHAR :
        case Types.CLOB :
        case JDBCTYPE_LONGNVARCHAR :
        case JDBCTYPE_NCLOB :
          mapCharacter();
          break;
        case Types.BIT :
        case Types.BOOLEAN:
          mapBoolean();
          break;
        case Types.NUMERIC :
        case Types.DECIMAL :
          mapNumeric();
          break;
        case Types.TINYINT :
        case Types.SMALLINT :
        case Types.INTEGER :
        case Types.BIGINT :
          mapInteger();
          break;
        case XS_INTEGER :
          mapXSInteger();
          break;
        case Types.REAL :
        case Types.FLOAT :
        case Types.DOUBLE :
          mapFloat();
          break;
        case Types.DATE :
          mapDate();
          break;
        case Types.TIME :
          mapTime();
          break;
        case Types.TIMESTAMP :
          mapTimestamp();
          break;
        case Types.BINARY :
        case Types.VARBINARY :
        case Types.LONGVARBINARY :
        case Types.BLOB :
          mapBinary();
          break;
        case JDBCTYPE_XML :
          mapXmlType();
          break;
        default :
          assert false : "Unknown JDBCType("+_type+") will creating XML Schema type";
          throw new XQueryException("EX0006", ExtractorMessage.Messages);
      }
    }

    // <xsd:simpleType name="typeName">
    // 	<xsd:NSP annotation="annotationName" maxLength="int">
    //  <xsd:restiction basetype=xsd:string">
    //   <NSP maxLength=int/>
    //  </xsd:restiction>
    // </xsd:simpleType>
    private void mapCharacter() throws SAXException {
      // CHAR and NCHAR get an exact length facet; VARCHAR, NVARCHAR and the long or CLOB types get
      // maxLength. Both use the display size; for example VARCHAR_255 restricts xsd:string to a
      // maxLength of 255.
      String maxLen = Integer.toString(_displaySize);
      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        String lenAttr = "maxLength";
        // fixed length character type include CHAR,NCHAR
        if (_type == Types.CHAR || _type == JDBCTYPE_NCHAR) 
          lenAttr = "length";
        // serializeAnnotation clears `attribs` when done. That removes the simpleType's name
        // attribute, so the base attribute added next is the only attribute on the restriction.
        serializeAnnotation(new String[] {
              lenAttr, maxLen
        });	
        attribs.addAttribute("", "base", "base", "", "xsd:string");
        // <xsd:restriction basetype="xsd:string">
        startXSRestriction(attribs);
        {
          String maxLenEle = "maxLength";
          String maxLenEleQN = "xsd:maxLength";
          // fixed length character type include CHAR,NCHAR
          if (_type == Types.CHAR || _type == JDBCTYPE_NCHAR){ 
            maxLenEle = "length";
            maxLenEleQN = maxLenEleQN = "xsd:length";
          }
          // <xsd:[max]Length value="numberOfChars"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", maxLen);
          handler.startElement("http://www.w3.org/2001/XMLSchema", maxLenEle, maxLenEleQN, attribs);
          handler.endElement("http://www.w3.org/2001/XMLSchema", maxLenEle, maxLenEleQN);
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();

    }

    /**
     * The base type follows the binaryEncoding setting, hex or base64; any other setting fails
     * with EX0006 before anything is written. The facet is always maxLength, measured in octets,
     * and only the annotation reports "length" for fixed BINARY.
     */
    private void mapBinary() throws SAXException, XQueryException {

      String maxLen = Integer.toString(_displaySize);
      String baseType = null;

      if (binaryEncoding == BINARY_AS_HEX) {
        baseType = "xsd:hexBinary";
      } else  if (binaryEncoding == BINARY_AS_BASE64) {
        baseType = "xsd:base64Binary";
      } else {
        throw new XQueryException("EX0006", ExtractorMessage.Messages);
      }

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);

      {
        String lenAttr = "maxLength";
        // of length options, BINARY sets length on type
        if (_type == Types.BINARY) 
          lenAttr = "length";
        serializeAnnotation(new String[] {
              lenAttr, maxLen
        });
        attribs.addAttribute("", "base", "base", "", baseType);
        // <xsd:restriction basetype="xsd:hexBinary|xsd:base64Binary">
        startXSRestriction(attribs);
        {
          // <xsd:maxLength value="numberOfOctets"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", maxLen);
          handler.startElement("http://www.w3.org/2001/XMLSchema", "maxLength", "xsd:maxLength", attribs);
          handler.endElement("http://www.w3.org/2001/XMLSchema", "maxLength", "xsd:maxLength");
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     *    <simpleType name="typeName">
     *    	 <NSP annotation="annotationName" precision="int" scale="int"/>
     *       <restriction basetype="xsd:decimal">
     *           <totalDigits value="precision>
     *           <fractionDigits value="precision>
     *       </restriction>
     *    </simpleType>
     */
    private void mapNumeric() throws SAXException {
      // hasScale is false when the scale is negative or larger than the precision. Precision 10
      // with scale 2 writes totalDigits 10 and fractionDigits 2, while precision 5 with scale 7
      // writes only totalDigits 5. A scale of 0 is kept and writes fractionDigits 0.
      String prec = Integer.toString(_precision);
      String scale = Integer.toString(_scale);

      boolean hasScale = true;
      if (_scale < 0 || _scale > _precision) 
        hasScale = false;


      {
        attribs.clear();
        if (_xmlColumnTypeName != null) {
          attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
        }
        // <xsd:simpleType name="typeName">
        startXSSimpleType(attribs);

        if (hasScale) {
          serializeAnnotation( new String[] {
                "precision", prec, "scale", scale
              });
        } else {
          serializeAnnotation( new String[] {
                "precision", prec
              });
        }
        attribs.addAttribute("", "base", "base", "", "xsd:decimal");
        // <xsd:restriction basetype="xsd:decimal">
        startXSRestriction(attribs);
        {
          // <xsd:totalDigits value="precision"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", prec);
          handler.startElement("http://www.w3.org/2001/XMLSchema", "totalDigits", "xsd:totalDigits", attribs);
          handler.endElement("http://www.w3.org/2001/XMLSchema", "totalDigits", "xsd:totalDigits");

          if (hasScale) {
            // <xsd:fractionDigits value="scale"/>
            attribs.clear();
            attribs.addAttribute("", "value", "value", "", scale);
            handler.startElement("http://www.w3.org/2001/XMLSchema", "fractionDigits", "xsd:fractionDigits", attribs);
            handler.endElement("http://www.w3.org/2001/XMLSchema", "fractionDigits", "xsd:fractionDigits");
          }
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     *
     *    <simpleType name="typeName">
     *    	 <NSP annotation="annotationName"/>
     *       <restriction basetype="xsd:byte">
     *           <maxInclusive value="MaxValue">
     *           <minInclusive value="MinValue">
     *       </restriction>
     *    </simpleType>
     */
    private void mapInteger() throws SAXException {

      // The bounds come from the matching Java primitive, for example -128 and 127 for TINYINT on
      // xsd:byte. The switch has no default because mapSQLDataType2XMLSchema only calls this
      // method for the four integer codes.
      String maxInclusive = null;
      String minInclusive = null;
      String baseType = null;

      switch (_type) {
        case Types.TINYINT :
          baseType = "xsd:byte";
          minInclusive = Byte.toString(Byte.MIN_VALUE);
          maxInclusive = Byte.toString(Byte.MAX_VALUE);
          break;
        case Types.SMALLINT :
          baseType = "xsd:short";
          minInclusive = Short.toString(Short.MIN_VALUE);
          maxInclusive = Short.toString(Short.MAX_VALUE);
          break;
        case Types.INTEGER :
          baseType = "xsd:int";
          minInclusive = Integer.toString(Integer.MIN_VALUE);
          maxInclusive = Integer.toString(Integer.MAX_VALUE);
          break;
        case Types.BIGINT :
          baseType = "xsd:long";
          minInclusive = Long.toString(Long.MIN_VALUE);
          maxInclusive = Long.toString(Long.MAX_VALUE);
          break;
      }

      attribs.clear();
      if  (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);    
      } 
      startXSSimpleType(attribs);
      {
        // With no features, the sqlType annotation carries only kind and name.
        serializeAnnotation(new String[0]);

        attribs.addAttribute("", "base", "base", "", baseType);
        // <xsd:restriction basetype="xsd:byte">
        startXSRestriction(attribs);
        {
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", maxInclusive);
          handler.startElement("http://www.w3.org/2001/XMLSchema", "maxInclusive", "xsd:maxInclusive", attribs);			
          handler.endElement("http://www.w3.org/2001/XMLSchema", "maxInclusive", "xsd:maxInclusive");
          // <xsd:minInclusive value="MinValue"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", minInclusive);
          handler.startElement("http://www.w3.org/2001/XMLSchema", "minInclusive", "xsd:minInclusive", attribs);			
          handler.endElement("http://www.w3.org/2001/XMLSchema", "minInclusive", "xsd:minInclusive");
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * Unbounded integer: a restriction of xsd:integer with no facets, produced for the "integer"
     * built-in name.
     */
    private void mapXSInteger() throws SAXException {

      String baseType = "xsd:integer";

      attribs.clear();
      if  (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);    
      } 
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);

        attribs.addAttribute("", "base", "base", "", baseType);
        // <xsd:restriction basetype="xsd:integer">
        startXSRestriction(attribs);
        {
          // none necessary
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * The else branch cannot be reached through mapSQLDataType2XMLSchema, which only dispatches
     * REAL, FLOAT and DOUBLE here.
     */
    private void mapFloat() throws SAXException, XQueryException {

      String baseAttr = null;
      if (_type == Types.FLOAT || _type == Types.DOUBLE ) {
        baseAttr = "xsd:double";
      } else if (_type == Types.REAL) {
        baseAttr = "xsd:float";
      } else {
        throw new XQueryException("EX0006", ExtractorMessage.Messages);
      }

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);

        attribs.clear();
        attribs.addAttribute("", "base", "base", "", baseAttr);
        // <xsd:restriction base="xsd:double|xsd:float">
        startXSRestriction(attribs);
        {
          // none necessary
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * BIT and BOOLEAN both become an unrestricted xsd:boolean.
     */
    private void mapBoolean() throws SAXException {

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);

        attribs.clear();
        attribs.addAttribute("", "base", "base", "", "xsd:boolean");
        // <xsd:restriction base="xsd:boolean">
        startXSRestriction(attribs);
        {
          // none necessary
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * <simpleType name="typeName">
     *  <NSP annotation="annotationName"/>
     *  <restiction basetype="dateType">
     *   <pattern value="[0-9]{4}-[0-9]{2}-[0-9]{2}"/>
     *  </restiction>
     * </simpleType>
     */
    private void mapDate() throws SAXException {
      // XML Schema patterns must match the entire lexical value, so this pattern also rejects
      // dates that carry a time zone suffix.
      String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}";

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName); 
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);
        attribs.addAttribute("", "base", "base", "", "xsd:date");
        // <xsd:restriction basetype="xsd:date">
        startXSRestriction(attribs);
        {
          // <xsd:pattern value="([0-9]{4}-[0-9]{2}-[0-9]{2})"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", pattern);
          startXSPattern(attribs);
          endXSPattern();
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * <simpleType name="typeName">
     *  <NSP annotation="annotationName"/>
     *  <restiction basetype="timeType">
     *   <pattern value="([0-9]{2}:[0-9]{2}:[0-9]{2})"/>
     *  </restiction>
     * </simpleType>
     */
    private void mapTime() throws SAXException {

      // The fractional seconds part is appended only when calcTimePrecision returns a positive
      // value; a result of 3 gives "[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}".
      int precision = calcTimePrecision(_displaySize);
      String pattern = "[0-9]{2}:[0-9]{2}:[0-9]{2}";

      if (precision > 0) {
        pattern = pattern + ".[0-9]{"+precision+"}";
      }

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);

        attribs.addAttribute("", "base", "base", "", "xsd:time");
        // <xsd:restriction basetype="xsd:time">
        startXSRestriction(attribs);
        {
          // <xsd:pattern value="([0-9]{2}:[0-9]{2}:[0-9]{2})"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", pattern);
          startXSPattern(attribs);
          endXSPattern();
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * <simpleType name="typeName">
     *  <NSP annotation="annotationName"/>
     *  <restiction basetype="timestampType">
     *   <pattern value="([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}[.[0-9]{precision}])"/>
     *  </restiction>
     * </simpleType>
     */
    private void mapTimestamp() throws SAXException {

      // Built the same way as mapTime, but on xsd:dateTime with a date part and a literal T before
      // the time.
      int precision = calcTimePrecision(_displaySize);
      String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}";

      if (precision > 0) {
        pattern = pattern +".[0-9]{"+precision+"}";
      }

      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:simpleType name="typeName">
      startXSSimpleType(attribs);
      {
        serializeAnnotation(new String[0]);

        attribs.addAttribute("", "base", "base", "", "xsd:dateTime");
        // <xsd:restriction basetype="xsd:dateTime">
        startXSRestriction(attribs);
        {
          // <xsd:pattern value="([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})"/>
          attribs.clear();
          attribs.addAttribute("", "value", "value", "", pattern);
          startXSPattern(attribs);			
          endXSPattern();
        }
        // </xsd:restriction>
        endXSRestriction();
      }
      // </xsd:simpleType>
      endXSSimpleType();
    }

    /**
     * <xsd:complexType name='typeName'>
     *     <xsd:annotation><xsd:appinfo>
     *         <sqlxml:sqlType kind="PREDEFINDED" name="SQLTypeName"/>
     *     </xsd:appinfo></xsd:annotation>
     *     <xsd:complexContent>
     *         <xsd:extension base='xsd:anyType'/>
     *     </xsd:complexContent>
     *     
     * </xsd:complexType>
     */
    private void mapXmlType() throws SAXException {
      // Unlike the other types, the XML type is a complex type extending xsd:anyType, so elements
      // of this type can hold arbitrary content instead of a simple value.
      attribs.clear();
      if (_xmlColumnTypeName != null) {
        attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
      }
      // <xsd:complexType name="typeName">
      startXSComplexType(attribs);
      {
        serializeAnnotation(new String[0]);
        attribs.clear();
        // complexContent
        handler.startElement("http://www.w3.org/2001/XMLSchema", "complexContent", "xsd:complexContent", attribs);
        {
          attribs.clear();
          attribs.addAttribute("", "base", "base", "", "xsd:anyType");
          // <xsd:extension/>
          handler.startElement("http://www.w3.org/2001/XMLSchema", "extension", "xsd:extension", attribs);
          handler.endElement("http://www.w3.org/2001/XMLSchema", "extension", "xsd:extension");
        }
        // </xsd:complexContent>
        handler.endElement("http://www.w3.org/2001/XMLSchema", "complexContent", "xsd:complexContent");
      }
      // </xsd:complexType>
      endXSComplexType();
    }

    /**
     * features holds name and value pairs, for example {"precision","10","scale","2"}, which add
     * precision="10" and scale="2" to the sqlType element after kind and name. When annotations
     * are off nothing is written, but `attribs` is still cleared, so callers always continue with
     * an empty list.
     */
    private void serializeAnnotation(String[] features) throws SAXException {

      if (_useAnnotation) {

        int len = features.length;
        // Callers must pass an even number of strings; the loop reads features[i+1] for each pair.
        assert(len%2 == 0);

        attribs.clear();	
        // <xsd:annotation>
        startXSAnnotation(attribs);
        // <xsd:appinfo>
        startXSAppInfo(attribs);
        {   
          // <sqlxml:sqlType kind="PREDEFINDED" name="SQLType_Name" [featName1="value1" ... featNamen="valuen"]/>
          attribs.addAttribute("", "kind", "kind", "", "PREDEFINDED");
          attribs.addAttribute("", "name", "name", "", _typeAnnotationName);
          for (int i = 0; i < len; i=i+2) {
            String featName = features[i];
            String value = features[i+1];
            attribs.addAttribute("", featName, featName, "", value);
          }
          startSQLXMLSqlType(attribs);
          endSQLXMLSqlType();
        }
        // </xsd:appinfo>
        endXSAppInfo();
        // </xsd:annotation>
        endXSAnnotation();
      }
      attribs.clear();
    }

    public String getName() {
      return _xmlColumnTypeName;
    }

    /**
     * The type code comes either from JdbcType.getCode or from the built-in name in the String
     * constructor, and it selects both the name and the schema writer.
     */
    private int _type;
    private String _typeName;
    /**
     * Set to null by both constructors so that mapSQLDataType2XMLName can fall back to _typeName.
     */
    private String _typeAnnotationName;
    /**
     * Clamped to be non-negative in the JdbcType constructor; used for character and binary
     * lengths and as the input to calcTimePrecision.
     */
    private int _displaySize;
    private int _scale;
    private int _precision;
    private String _xmlColumnTypeName;


    /**
     * Private codes used as case labels next to the java.sql.Types constants; they must not equal
     * any of those constants, or the switches would have duplicate labels and fail to compile.
     */
    private static final int XS_INTEGER = 8000;
    private static final int JDBCTYPE_XML = 4000;
    private static final int JDBCTYPE_NCHAR = 3001;
    private static final int JDBCTYPE_NVARCHAR = 3002;
    private static final int JDBCTYPE_LONGNVARCHAR = 3003;
    private static final int JDBCTYPE_NCLOB = 3004;
  }


  /* -- Methods inherited from XMLReader interface -- */

  public boolean getFeature(java.lang.String name)
  throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
    // Features and properties are not supported: the getters report false or null, and the setters
    // discard what they are given.
    return false;
  }
  public void setFeature(java.lang.String name, boolean value)
  throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
  }
  public java.lang.Object getProperty(java.lang.String name)
  throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException{
    return null;
  }
  public void setProperty(java.lang.String name, java.lang.Object value)
  throws org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException{
    return;
  }
  /**
   * Entity resolvers, DTD handlers and error handlers are ignored, because generation reads no
   * external input.
   */
  public void setEntityResolver(org.xml.sax.EntityResolver resolver) { }
  public org.xml.sax.EntityResolver getEntityResolver() {return null;}
  public void setDTDHandler(org.xml.sax.DTDHandler handler){ }
  public org.xml.sax.DTDHandler getDTDHandler(){return null;}
  /**
   * Returns null regardless of what setContentHandler stored in the handler field.
   */
  public org.xml.sax.ContentHandler getContentHandler(){return null;}
  public void setErrorHandler(org.xml.sax.ErrorHandler handler){ }
  public org.xml.sax.ErrorHandler getErrorHandler(){return null;}
  /**
   * The system ID is ignored; this delegates to the InputSource overload, which also ignores its
   * argument.
   */
  public void parse(java.lang.String systemId) throws java.io.IOException, org.xml.sax.SAXException {
    this.parse((InputSource)null);
  }
  /**
   * Generates the schema from _metadata to the current handler, so setContentHandler must be
   * called first. An XQueryException is wrapped in a SAXException to fit the XMLReader signature.
   */
  public void parse(org.xml.sax.InputSource input) throws java.io.IOException, org.xml.sax.SAXException {
    try {
      this.generate();
    } catch (XQueryException e) {
      throw new SAXException(e);
    }
  }
  /**
   * Stores the handler in the shared field that generate writes to; it stays in effect until
   * writeXML or generateSAX replaces it.
   */
  public void setContentHandler(org.xml.sax.ContentHandler handler) {
    this.handler = handler;
  }

  
}
