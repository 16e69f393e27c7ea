/*
 * Produces XML Schema for SQL catalog, schema and table metadata as a SAX source, and converts
 * names between SQL and XML. Subclasses implement generate() and send SAX events to handler
 * through the protected start/end helpers. Each helper forwards one element event with a fixed
 * namespace, local name and prefixed name. The option setters keep their values as instance state
 * for subclasses to read. The static mapping methods escape SQL identifiers into XML names as
 * _xHHHH_ sequences and undo that escaping; the SQL-to-XML direction also checks the result and
 * throws XQueryException EX6023 if it is not a valid name.
 */
package com.ellefen.xquery.extractor.metadata;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.parser.Tokenizer;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extending SAXSource lets the generated schema be passed wherever a transform Source is accepted.
 */
abstract class SQLXMLMappingBase extends SAXSource
                                 implements Cloneable
{
    static final int CATALOG  = 0;
    static final int SCHEMA   = 1;
    static final int TABLE    = 2;
    static final int TABLES   = 12;

    /**
     * Codes for binaryEncoding, which starts as BINARY_AS_HEX.
     */
    public static int BINARY_AS_BASE64 = 1;
    public static int BINARY_AS_HEX    = 2;

    /* namespace uris */
    public static final String XSDNS      = "http://www.w3.org/2001/XMLSchema";
    public static final String XSINS      = "http://www.w3.org/2001/XMLSchema-instance";
    static final String        SQLXMLNS   = "http://www.iso-standards.net/9075/2002/03/sqlxml";
    static final String        DDTEKNS    = "http://www.datadirect.com/2005/SQLXML-extension";

    /* schema locations */
    static final String        SQLXMLXSDURL   = SQLXMLNS == null ? null : SQLXMLNS + ".xsd";
    /**
     * Each schema location is its namespace URI with ".xsd" appended.
     */
    static final String        DDTEKURL       = DDTEKNS == null ? null : DDTEKNS + ".xsd";

    /* aux strings */
    static final String EMPTY        = "";
    static final String COLON        = ":";
    static final String XMLNSPREFIX  = "xmlns";
    static final String XSDPREFIX	 = "xsd";
    static final String XSIPREFIX    = "xsi";
    static final String SQLXMLPREFIX = "sqlxml";
    static final String DDTEKPREFIX  = "ellefen";
    static final String XSTRUE       = "true";
    static final String SQLXMLROW    = "row";

    /* XS local names */
    public static final String CATALOGTYPE                 = "CatalogType";
    public static final String SCHEMATYPE             	   = "SchemaType";
    public static final String TABLETYPE             	   = "TableType";
    public static final String ROWTYPE                 	   = "RowType";
    public static final String XSSCHEMA                    = "schema";
    public static final String XSSCHEMA_QNAME              = "xsd:schema";
    public static final String XSIMPORT                    = "import";
    public static final String XSIMPORT_QNAME              = "xsd:import";
    public static final String XSSIMPLETYPE                = "simpleType";
    public static final String XSSIMPLETYPE_QNAME          = "xsd:simpleType";
    public static final String XSCOMPLEXTYPE               = "complexType";
    public static final String XSCOMPLEXTYPE_QNAME         = "xsd:complexType";
    public static final String XSCOMPLEXCONTENT            = "complexContent";
    public static final String XSCOMPLEXCONTENT_QNAME      = "xsd:complexContent";
    public static final String XSEXTENSION                 = "extension";
    public static final String XSEXTENSION_QNAME           = "xsd:extension";
    public static final String XSELEMENT                   = "element";
    public static final String XSELEMENT_QNAME             = "xsd:element";
    public static final String XSALL                       = "all";
    public static final String XSALL_QNAME                 = "xsd:all";
    public static final String XSNAME     	               = "name";
    public static final String XSTYPE     		           = "type";
    public static final String XSSEQUENCE                  = "sequence";
    public static final String XSSEQUENCE_QNAME            = "xsd:sequence";
    public static final String XSMINOCCURS                 = "minOccurs";
    public static final String XSMAXOCCURS                 = "maxOccurs";
    public static final String XSNILLABLE                  = "nillable";
    public static final String XSRESTRICTION               = "restriction";
    public static final String XSRESTRICTION_QNAME         = "xsd:restriction";
    public static final String XSBASE                      = "base";
    public static final String XSVALUE                     = "value";
    public static final String XSLENGTH                    = "length";
    public static final String XSLENGTH_QNAME              = "xsd:length";
    public static final String XSMAXLENGTH                 = "maxLength";
    public static final String XSMAXLENGTH_QNAME           = "xsd:maxLength";
    public static final String XSTOTALDIGITS               = "totalDigits";
    public static final String XSTOTALDIGITS_QNAME         = "xsd:totalDigits";
    public static final String XSFRACTIONDIGITS            = "fractionDigits";
    public static final String XSFRACTIONDIGITS_QNAME      = "xsd:fractionDigits";
    public static final String XSMININCLUSIVE              = "minInclusive";
    public static final String XSMININCLUSIVE_QNAME        = "xsd:minInclusive";
    public static final String XSMAXINCLUSIVE              = "maxInclusive";
    public static final String XSMAXINCLUSIVE_QNAME        = "xsd:maxInclusive";
    public static final String XSPATTERN                   = "pattern";
    public static final String XSPATTERN_QNAME             = "xsd:pattern";

    /**
     * Built-in type names in prefixed form, which resolve only where the xsd prefix is bound to
     * XSDNS.
     */
    public static final String XSSTRING_QNAME              = "xsd:string";
    public static final String XSBYTE_QNAME                = "xsd:byte";
    public static final String XSSHORT_QNAME               = "xsd:short";
    public static final String XSINT_QNAME                 = "xsd:int";
    public static final String XSLONG_QNAME                = "xsd:long";
    public static final String XSINTEGER_QNAME             = "xsd:integer";
    public static final String XSDECIMAL_QNAME             = "xsd:decimal";
    public static final String XSDOUBLE_QNAME              = "xsd:double";
    public static final String XSFLOAT_QNAME               = "xsd:float";
    public static final String XSBOOLEAN_QNAME             = "xsd:boolean";
    public static final String XSDATE_QNAME                = "xsd:date";
    public static final String XSTIME_QNAME                = "xsd:time";
    public static final String XSDATETIME_QNAME            = "xsd:dateTime";
    public static final String XSANYTYPE_QNAME             = "xsd:anyType";
    
    public static final String XSANNOTATION                = "annotation";
    public static final String XSANNOTATION_QNAME          = "xsd:annotation";
    public static final String XSAPPINFO                   = "appinfo";
    public static final String XSAPPINFO_QNAME             = "xsd:appinfo";

    /* SQLXML local names */
    public static final String SQLXMLSQLTYPE               = "sqltype";
    /**
     * Prefixed forms assume the sqlxml prefix is bound to SQLXMLNS in the output.
     */
    public static final String SQLXMLSQLTYPE_QNAME         = "sqlxml:sqltype";
    public static final String SQLXMLSQLNAME               = "sqlname";
    public static final String SQLXMLSQLNAME_QNAME         = "sqlxml:sqlname";
    
    /* ELLEFEN local names */
    public static final String DDTEKDATATYPE               = "dataType";
    /**
     * Prefixed forms use the ellefen prefix from DDTEKPREFIX, paired with DDTEKNS.
     */
    public static final String DDTEKDATATYPE_QNAME         = "ellefen:dataType";
    public static final String DDTEKCOLUMNINFO             = "columnInfo";
    public static final String DDTEKCOLUMNINFO_QNAME       = "ellefen:columnInfo";
    public static final String DDTEKCOLUMNNAME             = "columnName";
    public static final String DDTEKCOLUMNNAME_QNAME       = "ellefen:columnName";
    public static final String DDTEKTABLEINFO              = "tableInfo";
    public static final String DDTEKTABLEINFO_QNAME        = "ellefen:tableInfo";
    public static final String DDTEKFUNCTIONINFO           = "functionInfo";
    public static final String DDTEKFUNCTIONINFO_QNAME     = "ellefen:functionInfo";
    
    String 			   catalog;
    String 			   schemaPattern;
    String 			   tableNamePattern;
    int    			   binaryEncoding = BINARY_AS_HEX;
    /**
     * Starts true; setUseNil and getUseNil read and write it directly.
     */
    boolean            useNil = true;
    boolean            _useAnnotation = false;
    /**
     * Never null, because setTargetNamespace turns null into EMPTY.
     */
    protected String   _targetNamespace = EMPTY;
    protected String   _sourceName = "xxx";
    protected boolean  _tableForest = false;
    /**
     * -1 means unset; the getter's assertion rejects only 0, so -1 is returned unchanged.
     */
    protected int      _elementFormDefault = -1;
    /**
     * -1 until setIdentifierMapping is called; getIdentifierMapping asserts the range 0..2, so
     * reading it earlier fails when assertions are enabled.
     */
    protected int      _identifierMapping = -1;
    /**
     * Receives every event from the start/end helpers, so it must be assigned before any helper
     * runs or a NullPointerException follows.
     */
    ContentHandler     handler;
    AttributesImpl     attribs = new AttributesImpl();

    /**
     * Package-private, so subclasses must be declared in this package.
     */
    SQLXMLMappingBase()
    {
    }
    
    // Mapping & identifier extensibility
    
    public void setBinaryEncoding(int type) 
    {
        if (binaryEncoding != BINARY_AS_BASE64 && binaryEncoding != BINARY_AS_HEX)
            throw new IllegalArgumentException();

        binaryEncoding = type;
    }
    
    public int getBinaryEncoding() 
    { 
        return binaryEncoding; 
    }
    
    public void setUseNil(boolean useNil) 
    { 
        this.useNil = useNil; 
    }
    
    public boolean getUseNil() 
    { 
        return this.useNil; 
    }
    
    // Options
    
    public void setTargetNamespace(String uri)
    {
        // A null URI is stored as EMPTY, so callers can pass null to clear the namespace.
        _targetNamespace = (uri != null ? uri : EMPTY);
    }
    
    public String getTargetNamespace()
    {
        return _targetNamespace;
    }
    
    public void setTableForest(boolean tableForest)
    {
        _tableForest = tableForest;
    }
    
    public boolean getTableForest()
    {
        return _tableForest;
    }
    
    public void setElementFormDefault(int type)
    {
        _elementFormDefault = type;
    }
    
    public int getElementFormDefault()
    {
        // Only 0 is rejected, and only with assertions enabled; the default -1 passes.
        assert (_elementFormDefault != 0);
        return _elementFormDefault;
    }
    
    public void setIdentifierMapping(int mapping)
    {
        // With assertions disabled, values outside 0..2 are stored unchanged, and mapping treats
        // any value other than 0 or 2 like 1.
        assert (mapping >= 0 && mapping <= 2);
        _identifierMapping = mapping;
    }
    
    public int getIdentifierMapping()
    {
        assert (_identifierMapping >= 0 && _identifierMapping <= 2);
        return _identifierMapping;
    }
    
    public void setAnnotation(boolean annotate)
    {
        _useAnnotation = annotate;
    }
    
    public boolean getAnnotation()
    {
        return _useAnnotation;
    }
    
    // Low level functions
    abstract void generate()
            throws XQueryException;
    
    /**
     * Each helper sends one SAX event; callers must close elements in the reverse order they
     * opened them, because the handler receives exactly these events.
     */
    protected final void startXSSimpleType(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSSIMPLETYPE, XSSIMPLETYPE_QNAME, atts);
    }

    protected final void endXSSimpleType()
    throws SAXException
    {
        handler.endElement(XSDNS, XSSIMPLETYPE, XSSIMPLETYPE_QNAME);
    }

    protected final void startXSComplexType(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSCOMPLEXTYPE, XSCOMPLEXTYPE_QNAME, atts);
    }

    protected final void endXSComplexType()
    throws SAXException
    {
        handler.endElement(XSDNS, XSCOMPLEXTYPE, XSCOMPLEXTYPE_QNAME);
    }

    protected final void startXSAll(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSALL, XSALL_QNAME, atts);
    }

    protected final void endXSAll()
    throws SAXException
    {
        handler.endElement(XSDNS, XSALL, XSALL_QNAME);
    }

    protected final void startXSElement(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSELEMENT, XSELEMENT_QNAME, atts);
    }

    protected final void endXSElement()
    throws SAXException
    {
        handler.endElement(XSDNS, XSELEMENT, XSELEMENT_QNAME);
    }

    protected final void startXSSequence(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSSEQUENCE, XSSEQUENCE_QNAME, atts);
    }

    protected final void endXSSequence()
    throws SAXException
    {
        handler.endElement(XSDNS, XSSEQUENCE, XSSEQUENCE_QNAME);
    }

    protected final void startXSRestriction(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSRESTRICTION, XSRESTRICTION_QNAME, atts);
    }

    protected final void endXSRestriction()
    throws SAXException
    {
        handler.endElement(XSDNS, XSRESTRICTION, XSRESTRICTION_QNAME);
    }

    protected final void startXSPattern(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSPATTERN, XSPATTERN_QNAME, atts);
    }

    protected final void endXSPattern()
    throws SAXException
    {
        handler.endElement(XSDNS, XSPATTERN, XSPATTERN_QNAME);
    }
    
    protected final void startXSAnnotation(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSANNOTATION, XSANNOTATION_QNAME, atts);
    }

    protected final void endXSAnnotation()
    throws SAXException
    {
        handler.endElement(XSDNS, XSANNOTATION, XSANNOTATION_QNAME);
    }
    
    protected final void startXSAppInfo(Attributes atts)
    throws SAXException
    {
        handler.startElement(XSDNS, XSAPPINFO, XSAPPINFO_QNAME, atts);
    }

    protected final void endXSAppInfo()
    throws SAXException
    {
        handler.endElement(XSDNS, XSAPPINFO, XSAPPINFO_QNAME);
    }

    /**
     * Same pattern as the XML Schema helpers, but in the SQLXMLNS namespace.
     */
    protected final void startSQLXMLSqlType(Attributes atts)
    throws SAXException
    {
        handler.startElement(SQLXMLNS, SQLXMLSQLTYPE, SQLXMLSQLTYPE_QNAME, atts);
    }

    protected final void endSQLXMLSqlType()
    throws SAXException
    {
        handler.endElement(SQLXMLNS, SQLXMLSQLTYPE, SQLXMLSQLTYPE_QNAME);
    }

    protected final void startSQLXMLSqlName(Attributes atts)
    throws SAXException
    {
        handler.startElement(SQLXMLNS, SQLXMLSQLNAME, SQLXMLSQLNAME_QNAME, atts);
    }

    protected final void endSQLXMLSqlName()
    throws SAXException
    {
        handler.endElement(SQLXMLNS, SQLXMLSQLNAME, SQLXMLSQLNAME_QNAME);
    }

    // Aux functions
    
    int calcTimePrecision(int sqlPrecision)
    {
        // Precision above 20 yields the excess, and anything up to 20 yields 0; for example 26
        // gives 6 and 19 gives 0.
        return (sqlPrecision > 20) ? sqlPrecision - 20 : 0;
    }
    
    /**
     * Tests the mapped name with Tokenizer.isValidNCName but reports the original SQL name in
     * message EX6023, so the error shows what the user wrote.
     */
    private static void checkValidQName(String name, String sqlName)
    throws XQueryException
    {
        if (!Tokenizer.isValidNCName(name) )
            throw new XQueryException("EX6023", ExtractorMessage.Messages, sqlName);
    }
    
    /**
     * Create a dotted name <catalog>.<schema>.<table>.<column>.<subcolumn>.
     */
    public static String mapMultiSQLName2XMLName(
                                        String catalog, 
                                        String schema, 
                                        String table,
                                        String column,
                                        String subColumn,
                                        int mappingOption)
    throws XQueryException
    {
        // Only an assertion: with assertions off, -1 runs the escaping loop, since only 0 takes
        // the pass-through path.
        assert mappingOption != -1 : "Mapping not set";
        
        StringBuffer result = new StringBuffer();
        
        // Catalog
        if (catalog != null && catalog.length() > 0)
        {
            // handleDot is true, so any dot inside a part becomes _x002E_ and only the separator
            // dots added here stay literal; for example table "my.t" maps to my_x002E_t.
            internalMapSQLIdentifier2XMLName(catalog, mappingOption, true, result);
            // The whole accumulated name is validated after each part is added, so the error names
            // the first part that makes the result invalid.
            checkValidQName(result.toString(), catalog);
        }
        
        // Schema
        if (schema != null && schema.length() > 0)
        {
            // A separator is added only when its own part is non-empty, so null or empty parts
            // leave no trace.
            result.append('.');
            internalMapSQLIdentifier2XMLName(schema, mappingOption, true, result);
            checkValidQName(result.toString(), schema);
        }
        
        // Table
        if (table != null && table.length() > 0)
        {
            result.append('.');
            internalMapSQLIdentifier2XMLName(table, mappingOption, true, result);
            checkValidQName(result.toString(), table);
        }
        
        // Column
        if (column != null && column.length() > 0)
        {
            result.append('.');
            internalMapSQLIdentifier2XMLName(column, mappingOption, true, result);
            checkValidQName(result.toString(), column);
        }
        
        // Sub column
        if (subColumn != null && subColumn.length() > 0)
        {
            result.append('.');
            internalMapSQLIdentifier2XMLName(subColumn, mappingOption, true, result);
            checkValidQName(result.toString(), subColumn);
        }
        
        // Example with mapping 1: ("cat", "dbo", "orders", null, null) gives "cat.dbo.orders".
        return result.toString();
    }

    public static String mapSQLIdentifier2XMLName(
                                                String identifier, 
                                                int mappingOption)
     throws XQueryException
    {
        assert mappingOption != -1 : "Mapping not set";
        
        StringBuffer result = new StringBuffer();
        // Dots are escaped here as well; for example "a.b" maps to "a_x002E_b" before validation.
        internalMapSQLIdentifier2XMLName(identifier, mappingOption, true, result);
        checkValidQName(result.toString(), identifier);
        
        return result.toString();
    }
    
    public static String mapXMLName2SQLIdentifier(
                                                String identifier, 
                                                int mappingOption)
    {
        assert mappingOption != -1 : "Mapping not set";
        
        StringBuffer result = new StringBuffer();
        // The result is not validated; any input is returned with its escapes decoded.
        internalMapXMLName2SQLIdentifier(identifier, mappingOption, false, result);
        
        return result.toString();
    }

    private static void internalMapSQLIdentifier2XMLName(
                                                    String identifier, 
                                                    int mappingOption, 
                                                    boolean handleDot, 
                                                    StringBuffer result)
    {
        // Null or empty input appends nothing.
        if (identifier == null || identifier.length() == 0)
            return;
        
        // Shortcut: no mapping
        if (mappingOption == 0)
        {
            result.append(identifier);
            return;
        }
        
        int identifierLength = identifier.length();
        for (int i = 0; i < identifierLength; i++)
        {
            char nextChar = identifier.charAt(i);

            // Escape ":" at the beginning, or anywhere with mapping option 2
            if (nextChar == ':' && (i == 0 || mappingOption == 2 ))
                result.append("_x003A_");      // mapped version of ":"
            else if (nextChar == '_' && i <= (identifierLength - 2) && identifier.charAt(i + 1) == 'x')
                result.append("_x005F_");      // mapped version of "_"
            // Escape "x","ml" at the beginning
            else if (i == 0 && mappingOption == 2 &&
                    identifierLength >= 3 && 
                    (nextChar == 'x' || nextChar == 'X') && 
                    "Mm".indexOf(identifier.charAt(i + 1)) != -1  &&
                    "Ll".indexOf(identifier.charAt(i + 2)) != -1)
                result.append(nextChar == 'x' ? "_x0078_" : "_x0058_");    // mapped version of "x" or "X"
            else if (handleDot && nextChar == '.')
                result.append("_x002E_");      // mapped version of "."
            else if (i == 0 && !Tokenizer.isNCNameStartChar(nextChar))
                appendMappedUnicodeChar(nextChar, result);
            else if (!Tokenizer.isNCNameChar(nextChar))
                appendMappedUnicodeChar(nextChar, result);
            else
                // Pass thru
                result.append(nextChar);
        }
    }

    /**
     * Writes "_x", four uppercase hex digits, most significant first, then "_". For example, é
     * (U+00E9) has a high byte of 0, giving "00", and a low byte of 0xE9, giving "E9", so the
     * result is "_x00E9_". It handles one UTF-16 unit, so a surrogate pair is written as two
     * escapes.
     */
    private static void appendMappedUnicodeChar(char nextChar, StringBuffer result)
    {
        byte  bb; 
        
        result.append("_x");
        bb = (byte)((nextChar & 0xFF00) >> 8);
        // Masking after the byte cast removes sign extension: (byte)0xE9 is -23, -23 & 0xF0 is
        // 0xE0, and shifting right by 4 gives 14, written as 'E'.
        bb = (byte)((bb & 0xF0) >> 4);
        result.append(bb < 0x0A ? (char)('0' + bb) : (char)('A' + (bb - 0x0A)));
        
        bb = (byte)((nextChar & 0x0F00) >> 8);
        result.append(bb < 0x0A ? (char)('0' + bb) : (char)('A' + (bb - 0x0A)));
        
        bb = (byte)(nextChar & 0x00FF);
        bb = (byte)((bb & 0xF0) >> 4);
        result.append(bb < 0x0A ? (char)('0' + bb) : (char)('A' + (bb - 0x0A)));
        
        bb = (byte)(nextChar & 0x0F);
        result.append(bb < 0x0A ? (char)('0' + bb) : (char)('A' + (bb - 0x0A)));
        result.append('_');
    }

    /**
     * Finds "_" at i, "x" at i+1 and "_" at i+6, then reads the four characters between them as
     * hex; "my_x0020_col" becomes "my col". Text that does not match this shape is copied as it
     * is.
     */
    private static void internalMapXMLName2SQLIdentifier(
                                                String identifier, 
                                                int mappingOption, 
                                                boolean handleDot, 
                                                StringBuffer result)
    {
        if (identifier == null || identifier.length() == 0)
            return;
        
        // Shortcut: no mapping
        if (mappingOption == 0)
        {
            result.append(identifier);
            return;
        }

        int identifierLength = identifier.length();
        for (int i=0; i<identifierLength; i++)
        {
            char nextChar = identifier.charAt(i);

            // Is this a mapped char?
            if (nextChar == '_' && 
                (i + 6) < identifierLength &&
                identifier.charAt(i + 1) == 'x' &&
                identifier.charAt(i + 6) == '_') 
            {
                int mappedChar, shift = 12;
                mappedChar = 0;
                for (int j=2; j<6; j++)
                {
                    // The shift goes 12, 8, 4, 0, so the first hex digit becomes the highest
                    // nibble of the character.
                    mappedChar |= (Character.digit(identifier.charAt((i + j)), 16)) << shift;
                    shift -= 4;
                }
                
                // Unmap!!!
                result.append((char)mappedChar);
                // Together with the loop's i++, this skips all seven characters of the escape.
                i += 6;
            }
            else
                result.append(nextChar);
        }
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares handler and the AttributesImpl in
     * attribs with the original.
     */
    public synchronized Object clone()
    throws CloneNotSupportedException 
    {
        return super.clone();
    }

}
