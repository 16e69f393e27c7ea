package com.ellefen.xquery.config;

import com.ellefen.xquery.util.Message;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the list of SqlAdapterConfig objects and the MediatorConfig from the
 * configuration XML. Elements are identified by localName, ignoring case. SAX fills localName only
 * when the parser is namespace-aware.
 */
public class SqlAdaptersConfigHandler extends DefaultHandler {
    
    /** Message bundle for localization. */
    static final Message Messages = new Message(
            ((SqlAdaptersConfigHandler.xqxmlMessageClass == null) ? (xqxmlMessageClass = loadClass("com.ellefen.xquery.XQXMLMessage")) : SqlAdaptersConfigHandler.xqxmlMessageClass),
            "message.properties");
    
   // constants used in parsing the configuration file
    public final static String LABEL_XQJCONNECTION = "XQJConnection";
    public final static String LABEL_MEDIATOR_DOCUMENTURIRESOLVER = "documentUriResolver";
    public final static String LABEL_MEDIATOR_MODULEURIRESOLVER = "moduleUriResolver";
    public final static String LABEL_MEDIATOR_COLLECTIONURIRESOLVER = "collectionUriResolver";
    public final static String LABEL_MEDIATOR_BASEURI = "baseUri";
    public final static String LABEL_MEDIATOR_COLLATION = "collation";
    public final static String LABEL_MEDIATOR_SPYATTRIBUTES = "spyAttributes";
    public final static String LABEL_MEDIATOR_MAXPOOLEDQUERIES = "maxPooledQueries";
    public final static String LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS = "allowJavaFunctions";
    public final static String LABEL_JDBC_CONNECTION = "JDBCConnection";
    public final static String LABEL_NAME = "name";
    public final static String LABEL_DESCRIPTION = "description";
    public final static String LABEL_URL = "url";
    public final static String LABEL_USER = "user";
    public final static String LABEL_PASSWORD = "password";
    public final static String LABEL_SQLPROFILE = "sqlProfile";
    public final static String LABEL_SQLXMLMAPFOREST = "forest";
    public final static String LABEL_SQLXMLMAPNILLABLE = "nillable";
    public final static String LABEL_SQLXMLIDENTIFIERESCAPING = "identifierEscaping";
    public final static String LABEL_PRAGMA = "pragma";
    public final static String LABEL_OPTION = "option";
    public final static String LABEL_SITE = "site";
    public final static String LABEL_CATALOG = "catalog";
    public final static String LABEL_SCHEMA = "schema";
    public final static String LABEL_TABLE = "table";
    public final static String LABEL_COLUMN = "column";
    public final static String LABEL_ISPRIMARYKEY = "isPrimaryKey";
    public final static String LABEL_ISPSEUDO = "isPseudo";
    public final static String LABEL_ALIAS = "alias";
    public final static String LABEL_TARGETNAMESPACE = "targetNamespace";
    public final static String LABEL_SQLXMLMAPPING = "sqlxmlMapping";
    public final static String LABEL_TEMPTABLE = "tempTable";
    public final static String LABEL_XQUERYTYPE = "xqueryType";
    public final static String LABEL_SQLTYPE = "sqlType";
    public final static String LABEL_TEMPTABLESUFFIX = "createStmtSuffix";
    public final static String LABEL_SCHEMATYPE = "schemaType";
    public final static String LABEL_INCLUDES = "includes";
    public final static String LABEL_FUNCTION = "tableFunction";
    public final static String LABEL_PARAMETER = "parameter";
    public final static String LABEL_RESULTSET = "resultSet";
    public final static String LABEL_TRANSACTIONISOLATIONLEVEL = "transactionIsolationLevel";
    
    // current XML content being parsed
    protected StringBuffer _content = null;  

    // a collection of SQL adapters, eacch being represented by a SqlAdapterConfig object
    private ArrayList _sqlAdaptersConfig = new ArrayList();
    
    // a SQL adapter configuration representing the current adapter being processed
    private SqlAdapterConfig _sqlAdapterConfig = null;
    
    // the XQJ configuration being processed
    private MediatorConfig _mediatorConfig = null;
    
    // a Mediator option representing the current option being processed
    private String _option = null;
    
    // The current catalog being build, and its child elements
    private CatalogConfig _currentCatalog;
    private SchemaConfig _currentSchema;
    private TableConfig _currentTable;
    private ColumnConfig _currentColumn;
    private FunctionConfig _currentFunction;
    private TableConfig _currentResultSet;

    /**
     * Holds the local names of the currently open elements, innermost on top. It is pushed in
     * startElement and popped in endElement, and well-formed input keeps the two balanced. The
     * parent on top decides what a table or column element means.
     */
    private Stack _context = new Stack();

    // cached class of the message bundle owner
    static Class xqxmlMessageClass;
    
    /**
     * Pushes the element onto the context, then creates or updates the configuration object the
     * element stands for. Unknown elements are only pushed.
     */
    public void startElement (String uri, String localName,
            String qName, Attributes attributes) throws SAXException {	        

        // get the parent context
        String parent = null;
        // An empty stack means this is the root element, so it has no parent.
        if (_context.size() != 0) {
            // retrieve the current parent element
            parent = (String)_context.peek();
        }    	
        
        // add the current element to the parsing context
        _context.push(localName);   	
        
        // The mediator config must be opened before any JDBCConnection, because each adapter takes
        // the mediator reference when it starts. An adapter that starts earlier keeps a null
        // mediator. A second XQJConnection replaces the first once asserts are off.
        if (localName.equalsIgnoreCase(LABEL_XQJCONNECTION)) { // Mediator configuration start
            
            // create the new Mediator configuration object
            assert(_mediatorConfig == null);
            _mediatorConfig = new MediatorConfig();
        
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_DOCUMENTURIRESOLVER) || // Mediator document URI resolver connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_MODULEURIRESOLVER) || // Mediator module import resolver connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLECTIONURIRESOLVER) || // Mediator collection uri resolver connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_BASEURI) || // Mediator base URI connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLATION) || // Mediator default collation connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_SPYATTRIBUTES) || // Mediator spy attributes connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_MAXPOOLEDQUERIES) || // Mediator max pooled queries connection start
                   localName.equalsIgnoreCase(LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS)) { // Mediator allow java functions connection start
            
            // these elements are part of the Mediator configuration. 
            // reset the buffer that records the textual value
            assert(_mediatorConfig != null);            
            // Any text gathered since the last end tag, such as whitespace between siblings, is
            // discarded here, so only this element's own text reaches endElement.
            _content = null;

        } else if (localName.equalsIgnoreCase(LABEL_JDBC_CONNECTION)) { // start of JDBC connection

            assert(_sqlAdaptersConfig != null);
            
            // get the remaining attributes for the current adapter
            String attributeName = attributes.getValue(LABEL_NAME);
            String targetNamespace = attributes.getValue(LABEL_TARGETNAMESPACE);
            
            // check the name attribute
            if (attributeName == null || (attributeName.equalsIgnoreCase(""))) {
                // A missing or empty name is rejected before the uniqueness check.
                throw new SAXException(Messages.getMessage("CFG0002"));
            }

            // enforce that the attribute has a unique value
            if (isUniqueAdapterName(attributeName) == false) {
                // Checked before the add below, so the list never holds two adapters whose names
                // are exactly equal.
                throw new SAXException(Messages.getMessage("CFG0003", attributeName));
            }   	
            
            // create the new configuration object, and add it to the list
            _sqlAdapterConfig = new SqlAdapterConfig(attributeName, targetNamespace);
            _sqlAdapterConfig.setMediatorConfig(this._mediatorConfig);
            // The adapter is listed at once. Its child elements fill in this same object
            // afterwards.
            _sqlAdaptersConfig.add(_sqlAdapterConfig);				            
            
        } else if (localName.equalsIgnoreCase(LABEL_PRAGMA)) { // use of pragma
            // retrieve the name of the option from the attributes
            _option = attributes.getValue(LABEL_NAME);
        } else if (localName.equalsIgnoreCase(LABEL_OPTION)) { // use of option
            // retrieve the name of the option from the attributes
            _option = attributes.getValue(LABEL_NAME);
        } else if (localName.equalsIgnoreCase(LABEL_CATALOG)) { // start of catalog

            // Parse all relevant attributes
            String name = attributes.getValue(LABEL_NAME);
            // Catalogs must be nested in a JDBCConnection, because _sqlAdapterConfig is null
            // outside one.
            String alias = attributes.getValue(LABEL_ALIAS);
            String namespace = attributes.getValue(LABEL_TARGETNAMESPACE);
            
            // Create a new catalog
            _currentCatalog = new CatalogConfig(name, alias, namespace);
            // Add the new catalog as a child to the current SQL adapter.
            _sqlAdapterConfig.addChild(_currentCatalog);
        } else if (localName.equalsIgnoreCase(LABEL_SCHEMA)) { // start of schema
            
            // Parse all relevant attributes
            String name = attributes.getValue(LABEL_NAME);
            // Attached to the most recently started catalog, since _currentCatalog is never
            // cleared at its end tag.
            String alias = attributes.getValue(LABEL_ALIAS);
            String namespace = attributes.getValue(LABEL_TARGETNAMESPACE);
            
            // Create a new schema
            _currentSchema = new SchemaConfig(name, alias, namespace);
            // Add the new schema as a child to the current catalog.
            _currentCatalog.addChild(_currentSchema);
        } else if (localName.equalsIgnoreCase(LABEL_TABLE)) { // start of table
            
            // A table as the root element is ignored when asserts are off.
            if (parent == null) { assert(false); }
            
            else if (parent.equalsIgnoreCase(LABEL_SCHEMA)) {
            
            // Parse all relevant attributes
            String name = attributes.getValue(LABEL_NAME);
            String alias = attributes.getValue(LABEL_ALIAS);
            String namespace = attributes.getValue(LABEL_TARGETNAMESPACE);
            
            // Create a new table
            _currentTable = new TableConfig(name, alias, namespace);
            // Add the new table as a child to the current schema.
            _currentSchema.addChild(_currentTable);
            } else if (parent.equalsIgnoreCase(LABEL_INCLUDES)) {
                // Parse all relevant attributes
                String name = attributes.getValue(LABEL_NAME);

                // Add the new table to the includes list.
                _currentSchema.addInclude(name);
            } else {
                // A table under any other parent is ignored when asserts are off.
                assert(false); // table is not allowed in any other element
            }
        } else if (localName.equalsIgnoreCase(LABEL_COLUMN)) { // start of column
          
            if (parent == null) { assert(false); }
            
            else if (parent.equalsIgnoreCase(LABEL_TABLE)) {
            
            // Parse all relevant attributes
            String name = attributes.getValue(LABEL_NAME);
            String alias = attributes.getValue(LABEL_ALIAS);
            
            // Create a new column
            _currentColumn = new ColumnConfig(name, alias);
            // Add the new column as a child to the current table.
            _currentTable.addChild(_currentColumn);
            
            // Only the value "true" (any case) sets the flag. An absent or different value leaves
            // the column's default.
            String columnPKStr =  attributes.getValue(LABEL_ISPRIMARYKEY);
            if (null != columnPKStr && columnPKStr.equalsIgnoreCase("true")) {
                _currentColumn.setPrimaryKey(true);
            }
            
            String schemaType = attributes.getValue(LABEL_SCHEMATYPE);
            if (schemaType != null) {
                _currentColumn.setSchemaType(schemaType);
            }
            
            } else if (parent.equalsIgnoreCase(LABEL_INCLUDES)) {
                // Parse all relevant attributes
                String name = attributes.getValue(LABEL_NAME);

                // Add the new column to the includes list.
                _currentTable.addInclude(name);
            } else if (parent.equalsIgnoreCase(LABEL_RESULTSET)) {
                
                // Parse all relevant attributes
                String name = attributes.getValue(LABEL_NAME);
                String alias = attributes.getValue(LABEL_ALIAS);
                
                // Create a new column
                _currentColumn = new ColumnConfig(name, alias);
                // Add the new column as a child to the current resultset.
                _currentResultSet.addChild(_currentColumn);
                
                String columnPKStr =  attributes.getValue(LABEL_ISPRIMARYKEY);
                if (null != columnPKStr && columnPKStr.equalsIgnoreCase("true")) {
                    _currentColumn.setPrimaryKey(true);
                }
                
                String columPseudoStr =  attributes.getValue(LABEL_ISPSEUDO);
                if (null != columPseudoStr && columPseudoStr.equalsIgnoreCase("true")) {
                    _currentColumn.setPseudo(true);
                }
                
                String schemaType = attributes.getValue(LABEL_SCHEMATYPE);
                if (schemaType != null) {
                    _currentColumn.setSchemaType(schemaType);
                }                
                
            } else if (parent.equalsIgnoreCase(LABEL_TEMPTABLE)) {
                
                // Parse all relevant attributes
                String xquerytype = attributes.getValue(LABEL_XQUERYTYPE);
                String sqltype = attributes.getValue(LABEL_SQLTYPE);
                
                // The xqueryType and sqlType values may be null if the attributes are absent.
                _sqlAdapterConfig.setTempTableColumn(xquerytype, sqltype);

            } else {
                assert(false); // column is not allowed in any other element
            }
        } else if (localName.equalsIgnoreCase(LABEL_FUNCTION)) { // start of tableFunction

            // Parse all relevant attributes
            String name = attributes.getValue(LABEL_NAME);
            String alias = attributes.getValue(LABEL_ALIAS);
            String namespace = attributes.getValue(LABEL_TARGETNAMESPACE);
            
            // Create a new function
            _currentFunction = new FunctionConfig(name, alias, namespace);
            // Add the new function as a child to the current schema.
            _currentSchema.addChild(_currentFunction);
        } else if (localName.equalsIgnoreCase(LABEL_RESULTSET)) { // start of resultset
        
            // Parse all relevant attributes
            String alias = attributes.getValue(LABEL_ALIAS);
            
            // Create a new table, using the alias as the name, but no
            // namespace.
            _currentResultSet = new TableConfig(alias, alias, null);
            // Add the new table as a child to the current function.
            _currentFunction.addChild(_currentResultSet);
        } else if (localName.equalsIgnoreCase(LABEL_TEMPTABLE)) {
        
            // Only marks the adapter. The columns that follow inside it supply the type mappings.
            _sqlAdapterConfig.setTempTable();
            
        }
    }
        
    public void characters (char ch[], int start, int length) throws SAXException {

        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // replacing earlier ones.
        String xmlElement = new String(ch, start, length);
        
        // append the contents of the character buffer to an existing element, 
        // since SAX might call this method to receive characters in chunks 
        if (_content == null) {            
            // no previous content was accumulated, so allocate an empty buffer
            _content = new StringBuffer(); 
        } 

        _content.append(xmlElement); 
    }

    /**
     * Stores the element's trimmed text on the object opened for it, then clears the text buffer
     * and pops the context.
     */
    public void endElement (String uri, String localName, String qName) throws SAXException {
        
        Object elementData = null;
        // Defaults to "" when the element had no text, so the stored values below are never null.
        String stringValue = "";    
        
        // retrieve the xml element
        if (_content != null) {
            // Surrounding whitespace, including text left over from before the start tag, is
            // removed.
            stringValue = _content.toString().trim();

        }
                
        if (localName.equalsIgnoreCase(LABEL_XQJCONNECTION)) { // XQJ connection end
            assert(_mediatorConfig != null);
            // store a reference to the SQL adapter configuration
            _mediatorConfig.setSqlAdaptersConfig(this._sqlAdaptersConfig); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_DOCUMENTURIRESOLVER)) { // Mediator document URI resolver connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setDocumentUriResolver(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_MODULEURIRESOLVER)) { // Mediator module import resolver connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setModuleUriResolver(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLECTIONURIRESOLVER)) { // Mediator collection uri resolver connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setCollectionUriResolver(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_BASEURI)) { // Mediator base URI connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setBaseUri(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLATION)) { // Mediator default collation connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setCollation(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_SPYATTRIBUTES)) { // Mediator spy attributes connection end
            assert(_mediatorConfig != null);
            _mediatorConfig.setSpyAttributes(stringValue); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_MAXPOOLEDQUERIES)) { // Mediator max pooled queries connection end
            assert(_mediatorConfig != null);
            // An empty or non-numeric value throws NumberFormatException, which leaves the parse
            // without being wrapped as a SAXException.
            _mediatorConfig.setMaxPooledQueries(Integer.parseInt(stringValue)); 
        } else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS)) { // Mediator allow java functions connection end
            assert(_mediatorConfig != null);
            // Boolean.valueOf gives true only for "true" in any case. Every other value, including
            // empty, gives false.
            _mediatorConfig.setAllowJavaFunctions(Boolean.valueOf(stringValue)); 
        } else if (localName.equalsIgnoreCase(LABEL_JDBC_CONNECTION)) { // end of JDBC connection
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);

            // reset the current SQL adapter configuration
            _sqlAdapterConfig = null;
        } else if (localName.equalsIgnoreCase(LABEL_DESCRIPTION)) { // store connection description
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            
            // store the description in the current SQL adapter configuration
            if (stringValue != null) _sqlAdapterConfig.setDescription(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_URL)) { // store connection url
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);

            // store the url in the current SQL adapter configuration            
            _sqlAdapterConfig.setUrl(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_USER)) { // store user login
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);

            // store the user name in the current SQL adapter configuration            
            _sqlAdapterConfig.setUser(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_PASSWORD)) { // store user password
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);

            // store the password in the current SQL adapter configuration            
            _sqlAdapterConfig.setPassword(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_SQLPROFILE)) { // store SQLProfile
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);
            
            // store the SQL profile uri in the current SQL adapter configuration
            _sqlAdapterConfig.setSQLProfileUri(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_SQLXMLMAPFOREST)) { // store SQL to XML mapping
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);
            assert(stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("false"));
            
            // store the SQL to XML mapping in the current SQL adapter configuration
            _sqlAdapterConfig.setSQLXMLForrestMap((stringValue.equalsIgnoreCase("true") ? true : false));
        } else if (localName.equalsIgnoreCase(LABEL_SQLXMLIDENTIFIERESCAPING)) { // store identifier escaping character
            assert(_sqlAdaptersConfig != null);
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);
            // The value is stored in the case it was written, not normalised.
            assert(
            	stringValue.equalsIgnoreCase("none") ||
            	stringValue.equalsIgnoreCase("partial") ||
            	stringValue.equalsIgnoreCase("full") );
            
            // store the SQLXML escape string in the current SQL adapter configuration
            _sqlAdapterConfig.setSQLXMLIdentifierMap(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_PRAGMA)) { // store pragma values
            assert(_option != null);
            assert(stringValue != null);
            
            // get the JDBC adapter or mediator config:
            if (_sqlAdapterConfig != null) {
                assert(_sqlAdaptersConfig != null);
                _sqlAdapterConfig.addOption(_option,stringValue);
            } else {
                assert(_mediatorConfig != null);
                _mediatorConfig.addOption(_option,stringValue);
            }

        } else if (localName.equalsIgnoreCase(LABEL_OPTION)) { // store option values
        	assert(_option != null);
        	assert(stringValue != null);

        	// get the JDBC adapter or mediator config:
        	if (_sqlAdapterConfig != null) {
        		assert(_sqlAdaptersConfig != null);
        		_sqlAdapterConfig.addOption(_option,stringValue);
        	} else {
        		assert(_mediatorConfig != null);
        		_mediatorConfig.addOption(_option,stringValue);
        	}

        } else if (localName.equalsIgnoreCase(LABEL_TEMPTABLESUFFIX)) { // store temp table create statement suffix
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);

            // set the temp table create statement suffix
            _sqlAdapterConfig.setTempTableCreateSuffix(stringValue);
        } else if (localName.equalsIgnoreCase(LABEL_TRANSACTIONISOLATIONLEVEL)) { // store an Isolation level
            assert(_sqlAdapterConfig != null);
            assert(stringValue != null);

            // set the isolation level
            int isolationLevel = -1;
            if (stringValue.equalsIgnoreCase("none")) {
            	isolationLevel = Connection.TRANSACTION_NONE;
            }
            else if (stringValue.equalsIgnoreCase("readCommitted")) {
            	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            }
            else if (stringValue.equalsIgnoreCase("readUncommitted")) {
            	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            }
            else if (stringValue.equalsIgnoreCase("repeatableRead")) {
            	isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
            }
            else if (stringValue.equalsIgnoreCase("serializable")) {
            	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
            }
            assert(isolationLevel != -1);
            
            _sqlAdapterConfig.setTransactionIsolationLevel(isolationLevel);
        } 
        // reset the content of the Element for later caching or parsing
        _content = null;  
        
        // remove the element from the current context        
        _context.pop();
    }

    /**
     * Iterates the live list in document order, so removing through the iterator removes the
     * adapter.
     */
    public Iterator iterate() {
        assert(_sqlAdaptersConfig != null);
        return _sqlAdaptersConfig.iterator();
    }
    
    public SqlAdapterConfig getSqlAdapterConfig(String adapterName) {
        assert(adapterName != null);
        assert(_sqlAdaptersConfig != null);
        SqlAdapterConfig sqlAdapterConfig = null;
        
        for (int index = 0, size = _sqlAdaptersConfig.size(); index < size; index++) {
            sqlAdapterConfig = (SqlAdapterConfig)_sqlAdaptersConfig.get(index);
            // Names are matched exactly and case-sensitively, so "Db" and "db" count as different
            // adapters, even though element names are matched ignoring case.
            if (sqlAdapterConfig.getName().compareTo(adapterName) == 0) return sqlAdapterConfig;
        }
        // No adapter of that name was configured.
        return null;
    }

    /**
     * Returns null when the document had no XQJConnection and asserts are off.
     */
    public MediatorConfig getMediatorConfig() {
        assert(_mediatorConfig != null);
        return _mediatorConfig;
    }
    
    private boolean isUniqueAdapterName(String attributeName) {
        assert(attributeName != null);
        
        if (getSqlAdapterConfig(attributeName) == null) {
            // only return true, if no existing connection can be found
            return true;
        } else {
            return false;   
        }
    }
    
    /**
     * Rethrowing makes recoverable parse errors, such as validation errors, stop the parse.
     * DefaultHandler's own error method ignores them.
     */
    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }
    
    /**
     * Used only while initialising Messages. A missing class makes this class fail to initialise,
     * with the ClassNotFoundException kept as the cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
