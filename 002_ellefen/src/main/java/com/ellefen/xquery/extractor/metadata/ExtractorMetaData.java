/*
 * Builds and caches the XML view of a relational database for one extractor session, so that
 * XQuery pre-parsing can type `fn:collection` and `ellefen-sql` calls. `syncStaticContext` first
 * walks the query's input functions and splits each collection URI or function name into server,
 * catalog, schema and table parts. It resolves those parts against the configuration tree and JDBC
 * `DatabaseMetaData`, then files the resulting table and function metadata under shared catalog
 * and schema objects. Column types, keys and unique indexes come from JDBC metadata calls, which
 * may switch the connection catalog and switch it back afterwards. When new metadata was added,
 * one schema per target namespace is regenerated through the `SchemaManager`, and only then are
 * document types added to the static context.
 */
package com.ellefen.xquery.extractor.metadata;

import com.ellefen.xml.schema.Schema;
import com.ellefen.xml.schema.SchemaElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.config.CatalogConfig;
import com.ellefen.xquery.config.ColumnConfig;
import com.ellefen.xquery.config.ConfigFilter;
import com.ellefen.xquery.config.FunctionConfig;
import com.ellefen.xquery.config.SchemaConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.config.TableConfig;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.metadata.CollectionMetaData;
import com.ellefen.xquery.metadata.DocumentMetaData;
import com.ellefen.xquery.metadata.EmptyResultSet;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.typing.XQDocumentType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 * The synchronized methods share this instance's lock with syncStaticContext, which is the method
 * that fills the maps they read.
 */
public class ExtractorMetaData implements XQueryMetaData
{
	/** Identifier mapping keyword and values*/
	public static final int IDENTIFIERMAPPING_NONE					= 0;
	public static final int IDENTIFIERMAPPING_PARTIALESCAPED		= 1;
	public static final int IDENTIFIERMAPPING_FULLYESCAPED			= 2; 
	/**
	 * Indexed by the IDENTIFIERMAPPING_ constants; setOptionIdentifierMapping matches
	 * configuration text against these entries ignoring case, so "FULL" selects index 2.
	 */
	final static public String[] IDENTIFIER_MAPPING = { "none", "partial", "full" };

	/**
	 * Element form values; the constructor always sets QUALIFIED on the SQL/XML mapping, whatever
	 * this class later copies onto schema metadata.
	 */
	public static final int ELEMENTFORMDEFAULT_NONE					= 0;
	public static final int ELEMENTFORMDEFAULT_UNQUALIFIED			= 1; 
	public static final int ELEMENTFORMDEFAULT_QUALIFIED			= 2; 
	
	/**
	 * When true, each table row becomes a top-level element typed zero-or-more; the flag also
	 * decides which type name keys _collectionTableTypes.
	 */
	private boolean _bMapSqlToForest								= true;
	/**
	 * Starts at -1; copied onto each SchemaCollectionMetaData created for a schema that has
	 * configuration.
	 */
	private int _bMapElementFormDefault								= -1;
	/**
	 * Holds -1 until the constructor calls setOptionIdentifierMapping, then 0, 1 or 2; passed to
	 * every SQL-to-XML name mapping below.
	 */
	private int _bMapIdentifierMapping								= -1;

	/** Session associated with this metadata provider.*/
	private ExtractorSession _session;
	/** Configuration file associated with this metadata provider. */
	private SqlAdapterConfig _configuration;
	/**
	 * Computed on the first getConnectionID call and reused after that.
	 */
	private String _connectionID;
	private DatabaseMetaData _databaseMetaData;
	private Connection _connection;
	/**
	 * Schema used when a collection URI names neither catalog nor schema; stays null when the SQL
	 * profile has no schema support.
	 */
	private String _currentSchema;
	/**
	 * Catalog used for unqualified lookups, and the catalog that resetCurrentCatalog restores on
	 * the connection after each metadata call.
	 */
	private String _currentCatalog;
	/**
	 * Set whenever lookupTables or lookupFunction creates new metadata; generateSchema rebuilds
	 * schemas only while it is set.
	 */
	private boolean _needSchemaRefresh = false;
	/**
	 * Catalog names read once from getCatalogs; null means not loaded yet or the last load failed,
	 * so the next check reloads.
	 */
	private Set _availableCatalogs;
	
	/**
	 * SQL/XML type name to the first SQLXMLAttributeType registered under it; later columns with
	 * the same type name share that instance.
	 */
	private Map _sqlXmlTypes;
	/**
	 * Catalog name, "" when the database reports none, to its CatalogCollectionMetaData; tables
	 * and functions both register here.
	 */
	private Map _catalogs;
	/**
	 * Collection URI to its List of table metadata, or to null when the URI failed validation; a
	 * present key means the URI was already resolved.
	 */
	private Map _collectionURIs;
	/**
	 * XML row type name to the table metadata that produced it, used by getCollectionByRowTypeName
	 * and getSchemaByRowTypeName.
	 */
	private Map _collectionRowTypes;
	/**
	 * Keyed by row type name in forest mode and by table type name otherwise, matching the element
	 * type the static context receives.
	 */
	private Map _collectionTableTypes;
	/**
	 * Target namespace, which may be null, to the NameSpace object that tracks its root element
	 * names.
	 */
	private Map _nameSpaces;
	/**
	 * Local name of an ellefen-sql function to its List of FunctionMetaData, or null when
	 * validation failed; also holds "xmlquery".
	 */
	private Map _functions;
	private SQLXMLMapping _sqlXmlMapping;
	private SchemaManager _schemaManager;
	private TypeMapper _typeMapper;
	/**
	 * Next id for a new TableCollectionMetaData; starts at 1 and grows by one per table created in
	 * lookupTables.
	 */
	private int _collectionID;
	private Logger _logger = LogManager.getInstance().comEllefenXqueryExtractorMetadata;
	private static final String THIS_CLASS = "ExtractorMetaData";
	/**
	 * When true, every JDBC metadata call is wrapped in a LogTimer start/stop pair; nothing shown
	 * here sets it.
	 */
	private boolean _debugLogTimerMetaDataCalls = false;
	
	/**
	 * One generated schema per NameSpace; rootElements keeps the root element names of tables and
	 * functions so that no name appears twice.
	 */
	public class NameSpace {
		private String name;
		public HashSet rootElements;
		
		public NameSpace(String name) {
			this.name = name;
			this.rootElements = new HashSet();
		}
		public String getName() {
			return name;
		}
		
		/**
		 * Rejects a name already present with EX6018, naming the element and the namespace ("" for
		 * null); for example two tables named ORDERS from different schemas that map to the same
		 * namespace.
		 */
		public void addRootElement(String rootName) throws XQueryException {
			if (rootElements.contains(rootName)) {
				String tmp = this.name;
				if (tmp == null) {
					tmp = "";
				}
				throw new XQueryException("EX6018", ExtractorMessage.Messages, new String[] { rootName, tmp } );
			}	
			rootElements.add(rootName);
			}

	}
	
	/**
	 * The catalog and schema defaults are read before any lookup because unqualified URIs fall
	 * back to them; _sqlXmlMapping must exist before the two option setters run, since both
	 * forward to it.
	 */
	public ExtractorMetaData(ExtractorSession session, Connection connection, SchemaManager schemaManager) throws XQueryException
	{
	assert session != null;
	assert schemaManager != null;
		
		_session = session;
		_configuration = session.configFile;
		_connection = connection;
		_schemaManager = schemaManager;
		_collectionURIs = new HashMap();
		_collectionRowTypes = new HashMap();
		_collectionTableTypes = new HashMap();
		_catalogs = new HashMap();
		_nameSpaces = new HashMap();
		_functions = new HashMap();
		_sqlXmlTypes = new HashMap();
		_typeMapper = session.typeMapper;
		
		_collectionID = 1;
		_databaseMetaData = session.jdbcMetaData;

		try
		{
			_currentCatalog = null;
			// An explicit default-catalog option takes precedence over the catalog the JDBC
			// connection reports.
			if (supportsCatalog())
			{
				OptionDecl option = _configuration.getOption(StaticContext.OPTION_SQL_DEFAULT_CATALOG);
				if (option != null)
					_currentCatalog = (String)option.getTypedValue();
				else
					_currentCatalog = connection.getCatalog();
			}

			_currentSchema = null;
			if (supportsSchema())
			{
				// Without a default-schema option, the JDBC user name serves as the current
				// schema.
				OptionDecl option = _configuration.getOption(StaticContext.OPTION_SQL_DEFAULT_SCHEMA);
				if (option != null)
					_currentSchema = (String)option.getTypedValue();
				else
					_currentSchema = _databaseMetaData.getUserName();
			}
		}
		catch (SQLException exception)
		{
			// Any JDBC failure while reading defaults is wrapped as EX6020 with the driver
			// message.
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}

		// The mapping gets a back reference to this object and starts with qualified element form
		// and without nil handling.
		_sqlXmlMapping = new SQLXMLMapping(this);
		_sqlXmlMapping.setElementFormDefault(ELEMENTFORMDEFAULT_QUALIFIED);
		_sqlXmlMapping.setUseNil(false);
		
		this.setOptionMapSQL2Forest(_configuration.getSQLXMLForrestMap());
		this.setOptionIdentifierMapping(_configuration.getSQLXMLIdentifierMap());

		// The factory hook runs last so it sees every default and option already in place.
		_session.factory.postConnectConfigurationChange(this, _session.configFile);

		/* the following function is always available */
		_functions.put("xmlquery", lookupFunction(null, null, "xmlquery"));
	}
	
	/**
	 * Updates the static context to include all collections and tables that are present in the given 
	 * expression. Used for pre-parsing.
	 * 
	 * @param staticContext static context
	 * @param noErrors 		errors and exceptions should be thrown if false.
	 * @throws XQueryException 
	 */
	public synchronized void syncStaticContext(StaticContext staticContext, boolean noErrors) throws XQueryException {
		// Collections must be resolved and schemas regenerated before addTypes2StaticContext runs,
		// because it reads _collectionURIs and looks up element declarations in the regenerated
		// schemas.
		LogTimer.start("Extractor loading metadata");
		getCollectionsFromStaticContext(staticContext, noErrors);
		addTypes2StaticContext(staticContext, noErrors);
		LogTimer.stop();
	}

	/**
	 * Get collections and tables used in query and add metadata 
	 * 
	 * @param staticContext
	 * @param noErrors
	 * @throws XQueryException
	 */
	private void getCollectionsFromStaticContext(StaticContext staticContext, boolean noErrors) throws XQueryException{
		// Each URI or function name is resolved at most once; later passes only re-raise EX6005
		// for entries remembered as invalid when errors are wanted.
		Iterator iterator = staticContext.getInputFunctions();
		while (iterator.hasNext()) {
			FunctionCall function = (FunctionCall) iterator.next();
			QName qname = function.getName();
			// Database collections and ellefen-sql insert targets take the same path, because both
			// carry a collection URI as their first argument.
			if ((function.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION
					&& function.isDatabaseCollection())
					|| function.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT) {
				ExpressionList exprList = function.getArguments();
				assert (exprList != null) : "Collection parameter is null";
				Expression expr = exprList.get(0);
				assert (expr != null) : "Collection parameter is null";
				// The cast relies on pre-parsing passing the URI as a string literal.
				Literal charLiteral = (Literal) expr;
				String collectionURI = charLiteral.getCharacters();

				if (!_collectionURIs.containsKey(collectionURI)) {
					StringBuffer[] pars = DecomposeCollectionURI( collectionURI, noErrors );
					// A null result ends the whole scan, so later input functions stay unresolved
					// and generateSchema is not reached on this pass.
					if (pars == null) {
						return;
					}
					StringBuffer table = pars[0];
					StringBuffer schema = pars[1];
					StringBuffer catalog = pars[2];
					StringBuffer server = pars[3];
					
					String sTable = (table == null ? null : table.toString());
					String sSchema = (schema == null ? null : schema.toString());
					String sCatalog = (catalog == null ? null : catalog.toString());
					String sServer = (server == null ? null: server.toString());

					// Only a URI whose parts fit the profile and the session's server name is
					// looked up; tables named in it are matched against configuration aliases.
					if (isValidURL(collectionURI, sServer, sCatalog, sSchema, noErrors)) {
						List list = lookupTables(collectionURI, sCatalog,
								sSchema, sTable, noErrors);
						_collectionURIs.put(collectionURI, list);
					} else {
						// Storing null marks the URI as seen but invalid, so the else branch can
						// report EX6005 on a later strict pass.
						_collectionURIs.put(collectionURI, null);
					}
				} else {
					if (_collectionURIs.containsKey(collectionURI)
							&& (_collectionURIs.get(collectionURI) == null)
							&& !noErrors) {
						throw new XQueryException("EX6005",
								ExtractorMessage.Messages, collectionURI);
					}
				}
			} else if (qname.getPrefix() != null
					&& qname.getPrefix().equals("ellefen-sql")) {
				// The function's local name carries the qualified SQL name, so it is split with
				// the same rules as a collection URI.
				String function_name = qname.getLocalPart();
				if (!_functions.containsKey(function_name)) {
					StringBuffer[] pars = DecomposeCollectionURI(
							function_name, noErrors);
					if (pars == null) {
						return;
					}
					StringBuffer function_sql_name = pars[0];
					StringBuffer schema = pars[1];
					StringBuffer catalog = pars[2];
					StringBuffer function_server = pars[3];

					String sFunction = (function_sql_name == null ? null
							: function_sql_name.toString());
					String sSchema = (schema == null ? null : schema
							.toString());
					String sCatalog = (catalog == null ? null : catalog
							.toString());
					String sServer = (function_server == null ? null
							: function_server.toString());

					if (isValidURL(function_name, sServer, sCatalog, sSchema,
							noErrors)) {
						List list = lookupFunction(sCatalog, sSchema, sFunction);
						// If the exact match fails, try again with schema.function as the function name
						// and the catalog part used as schema
						if (_session.databaseType == ExtractorSession.ORACLE && (list == null || list.size() == 0)) {
							if (sSchema != null && sFunction != null) {
								list = lookupFunction(null, sCatalog, sSchema + "." + sFunction);
							}
						}
						_functions.put(function_name, list);
					} else {
						_functions.put(function_name, null);
					}
				} else {
					if (_functions.containsKey(function_name)
							&& (_functions.get(function_name) == null)
							&& !noErrors) {
						throw new XQueryException("EX6005",
								ExtractorMessage.Messages, function_name);
					}
				}
			}
		}
		// Runs once after every input function is handled, so several new tables cause a single
		// rebuild per namespace.
		generateSchema();		
	}
	

	/**
	 *  Check if catalog or schema (if supplied) is supported and server name matches server name of the session
	 * @param collectionURI
	 * @param server
	 * @param catalog
	 * @param schema
	 * @param noErrors
	 * @return true of all items are ok
	 * @throws XQueryException
	 */
	
	private boolean isValidURL(String collectionURI, String server,
			String catalog, String schema, boolean noErrors)
			throws XQueryException {
		// A catalog or schema part is only accepted when the SQL profile supports it; with
		// noErrors the caller gets false instead of EX6005.
		if (!supportsCatalog()) {
			if (catalog != null) {
				if (!noErrors)
					throw new XQueryException("EX6005",
							ExtractorMessage.Messages, new Object[] { collectionURI });
				else
					return false;
			}
		}
		if (!supportsSchema()) {
			if (schema != null) {
				if (!noErrors)
					throw new XQueryException("EX6005",
							ExtractorMessage.Messages, new Object[] { collectionURI });
				else
					return false;
			}
		}
		// The server part must equal the session name, or be "*" to match any session; otherwise
		// EX6012 names both URI and server.
		if (server != null && !server.equals(_session.name) && !server.equals("*")) {
			if (!noErrors)
				throw new XQueryException("EX6012",
						ExtractorMessage.Messages, new Object[] { collectionURI,
								server });
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Decompose the collection URI in its elements.
	 * @param collectionURI parameter to database:collection function 
	 * @return 4 element array with table, schema, catalog, server. 
	 * 			Unspecified items are null, null in case of error (if noErrors)
	 * @throws XQueryException in case of parse errors 
	 */
	private StringBuffer[] DecomposeCollectionURI( String collectionURI, boolean noErrors ) throws XQueryException
	{
		// pars[0] is always created; pars[1..3] stay null unless their separator is seen, which is
		// how callers tell an omitted part from an empty one.
		StringBuffer[] pars = new StringBuffer[4];
		pars[0] = new StringBuffer();
		int unit = 0; // Index in output array indicating which  part we are parsing (0=table,1=schema,2=catalog,3=server)
        int len = collectionURI.length();
		// A lone backslash escapes nothing and is rejected as EX6004.
		if (len == 1 && collectionURI.charAt(0) == '\\' )
			throw new XQueryException("EX6004",
					ExtractorMessage.Messages, new String[] { collectionURI, String.valueOf(' ') });
		
		// If collection URI ends with the escape caracter that escape the final period
		// then there is something wrong (no final period). It is an incorrect 
		// collection URI.
        if  ( len > 1 && collectionURI.charAt(len-1) == '\\'  )
        {
			// Counts the trailing run of backslashes: an odd count, as in "tab\", leaves a
			// dangling escape and is rejected, while an even count, as in "tab\\", is an escaped
			// backslash.
			int escapeCount = 0;
			for ( int i = len-1; i >= 0; i-- ) 
			{
				if ( collectionURI.charAt(i) != '\\' )
				{
					break;
				}
				escapeCount++;
			}
			if ( escapeCount % 2 != 0 )
			{
				throw new XQueryException("EX6004",
						ExtractorMessage.Messages, new String[] { collectionURI, String.valueOf(' ') });
			}
        }

        // Scans right to left so the table comes first and each separator moves to the next part
        // to the left: "srv:cat.sch.tab" yields table tab, schema sch, catalog cat, server srv.
        for (int index = collectionURI.length() - 1; index >= 0; index--) {
			char c0 = collectionURI.charAt(index);
			// A character is escaped when an odd-length run of backslashes precedes it; in "a\.b"
			// the dot belongs to the table name and the result is table "a.b".
			if (index > 0 && collectionURI.charAt(index - 1) == '\\') {
				int escapeCount = 0;
				for ( int i = index-1; i >= 0; i-- ) 
				{
					if ( collectionURI.charAt(i) != '\\' )
					{
						break;
					}
					escapeCount++;
				}
				// Only ':', '\' and '.' may be escaped; any other escaped character gives EX6004
				// naming that character.
				if ( escapeCount % 2 != 0 ) {
					switch (c0) { //unescape:
						case ':':
						case '\\':
						case '.':
							pars[unit].insert(0, c0);
							// Skips the escaping backslash so it is not read as a character of the
							// name.
							index--;
							continue;
						default:
							throw new XQueryException("EX6004",
									ExtractorMessage.Messages, new String[] { collectionURI, c0 + "" });
					}
				}
			}
			// Unescaped separators: ':' jumps straight to the server part, and '.' steps one part
			// to the left.
			switch (c0) {
			case ':':
					if (unit >= 3) {
						throw new XQueryException("EX6003",
								ExtractorMessage.Messages, collectionURI);
					} else {
						// A second server separator, or one after the server part was opened,
						// gives EX6003.
						unit = 3;//server;
						pars[unit] = new StringBuffer();
					}
				break;
			case '.':
					// Without schema support a dot skips the schema slot: "cat.tab" fills table
					// and catalog and leaves pars[1] null.
					if( !supportsSchema() ) {
						if( unit == 0 ) unit++;
						if( unit >= 2 ) {
							// Under noErrors only a second dot with no schema support returns
							// null; every other over-qualified URI still throws EX6003.
							if( noErrors && unit == 2 )
								return null; // consider the collection in this case an error instead of throwing an exception
							throw new XQueryException("EX6003",
									ExtractorMessage.Messages, collectionURI);
						}
					} else if ( unit >= 2 ) {
						throw new XQueryException("EX6003",
								ExtractorMessage.Messages, collectionURI);
					}
					// The separator itself is not copied; the new part starts empty and receives
					// characters to its left.
					unit++;
					pars[unit] = new StringBuffer();
					continue;
				default:
					pars[unit].insert(0, c0);
					break;
			}
		}
		// Each part was built by inserting at position 0, so the parts come out in their original
		// left-to-right order.
		return pars;
	}
	
	private boolean supportsCatalog() throws XQueryException
	{
		// Read from the session's SQL profile on every call, so a profile change takes effect on
		// the next lookup.
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_CATALOG);
	}
	
	private boolean supportsSchema()  throws XQueryException
	{
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_SCHEMA);
	}

	/**
	 * Updates the static context to include the types of all collections and 
	 * tables that are present in the given expression. Used for pre-parsing.
	 *  
	 * @param staticContext static context
	 * @param noErrors 	errors and exceptions should be thrown if false.
	 * @throws XQueryException 
	 */
	private void addTypes2StaticContext(StaticContext staticContext, boolean noErrors) throws XQueryException {
		// Runs after getCollectionsFromStaticContext, so every URI it meets is either resolved to
		// table metadata or mapped to null.
		Iterator iterator = staticContext.getInputFunctions();
		while (iterator.hasNext()) {
			FunctionCall function = (FunctionCall) iterator.next();
			QName qname = function.getName();
			if ((function.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION
					&& function.isDatabaseCollection())
					|| function.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT) {
				// pre-parsing always returns a charliteral
				Literal charLiteral = (Literal) function.getArguments().get(0);
				String collectionURI = charLiteral.getCharacters();

				// Null means the URI failed validation during collection lookup, so no type is
				// added for it.
				Collection res = getCollectionMetaData(collectionURI);
				if (res == null) {
					continue;
				}
				Iterator iter = res.iterator();
				ArrayList typeList = new ArrayList();
				while (iter.hasNext()) {
					TableCollectionMetaData tableCollection = (TableCollectionMetaData) iter
							.next();
					// Only the first schema of each table is used for its element declaration.
					PreparedSchema s = (PreparedSchema) tableCollection
							.getSchemas().iterator().next();
					// Forest mode: each row is a root element, so the type is a document holding
					// zero or more row elements, wrapped in a one-item sequence.
					if (_bMapSqlToForest ) {
						ElementDecl ed = Schema.getElementDecl(s, tableCollection.getXMLName() );
						if (ed == null) {
							if (noErrors)
								continue;
							throw new XQueryException("EX6001",
									ExtractorMessage.Messages, collectionURI);
						}
						XQType xqt = XQType.createElement(new SchemaElementDeclaration(ed));
						xqt.setOccurrence(Quantifier.ZERO_OR_MORE);
						XQDocumentType elementType = XQType.createDocument(xqt);
						ArrayList al = new ArrayList(1);
						al.add(elementType);
						typeList.add(XQType.createSequence(al));
					} else {
						// Non-forest mode: the table is a single element inside one document, with
						// no occurrence change.
						ElementDecl ed = Schema.getElementDecl(s, tableCollection.getXMLName() );
						if (ed == null) {
							if (noErrors)
								continue;
							throw new XQueryException("EX6001",
									ExtractorMessage.Messages, collectionURI);
						}
						XQType xqt = XQType.createElement(new SchemaElementDeclaration(ed));
						XQDocumentType documentType = XQType.createDocument(xqt);
						typeList.add(documentType);
					}
				}

				// With no usable type, strict mode fails with an XQueryException carrying no
				// message code; lenient mode leaves the collection untyped.
				if (typeList.size() == 0) {
					if (!noErrors) {
						throw new XQueryException();
					}
					continue;
				}

				// A wildcard URI can match several tables, and their types are joined in one
				// union; a single table is added as is.
				if (typeList.size() > 1) {
					staticContext.addCollection(collectionURI, XQType.createUnionUnchecked(
							typeList, 3));
				} else {
					staticContext.addCollection(collectionURI, (XQType) typeList.get(0));
				}
			} else if (qname.getPrefix() != null
					&& qname.getPrefix().equals("ellefen-sql")) { // matches with
				// the localpart
				String function_name = qname.getLocalPart();
				// Only the first FunctionMetaData registered for the name gives the function's
				// type.
				Collection res = getFunctionMetaData(function_name);
				if (res == null || res.size() == 0) {
					continue;
				}
				FunctionMetaData functionMetaData = (FunctionMetaData) res
						.iterator().next();
				Collection schemas = functionMetaData.getSchemas();
				ElementDecl ed = null;
				PreparedSchema s = (PreparedSchema) schemas.iterator().next();
				// Same forest or non-forest typing as for collections, but registered as a
				// table-function type.
				if (_bMapSqlToForest ) {
					ed = Schema.getElementDecl(s, functionMetaData.getXMLName() );
					if (ed == null) {
						if (noErrors)
							continue;
						throw new XQueryException("EX6001",
								ExtractorMessage.Messages, function_name);
					}
					XQType xqt = XQType.createElement(new SchemaElementDeclaration(ed));
					xqt.setOccurrence(Quantifier.ZERO_OR_MORE);
					XQDocumentType documentType = XQType.createDocument(xqt);
					ArrayList al = new ArrayList(1);
					al.add(documentType);
					staticContext.addTableFunctionType(function_name, XQType.createSequence(al));
				} else {
					ed = Schema.getElementDecl(s, functionMetaData.getXMLName() );
					if (ed == null) {
						if (noErrors)
							continue;
						throw new XQueryException("EX6001",
								ExtractorMessage.Messages, function_name);
					}
					XQType elementName = XQType.createElement(new SchemaElementDeclaration(ed));
					XQDocumentType xqt = XQType.createDocument(elementName);
					staticContext.addTableFunctionType(function_name, xqt);
				}
			}
		}
	}

	/**
	 * Looks up all table metadata information for a given catalog, schema and table.
	 *
	 * @param catalogName catalog name
	 * @param schemaName schema name
	 * @result list of tables
	 * @throws XQueryException
	 */
	private List lookupTables(String collectionURI, String catalogName, String schemaName, String tableName, boolean noErrors) throws XQueryException
	{
		// Configuration is searched first, then the database for the given names, then the session
		// defaults; each later step runs only when the earlier ones found no table.
		List list = new ArrayList();
		Tables tables = new Tables();

		String expandedCatalogName;
		String expandedSchemaName;
		String expandedTableName;

		Iterator catalogConfigurations = _configuration.getChilderen();
		while (catalogConfigurations.hasNext())
		{
			CatalogConfig catalogConfiguration = (CatalogConfig)catalogConfigurations.next();
			String alias = catalogConfiguration.getAlias();
			String name = catalogConfiguration.getName();

			// A null catalog or schema name in the URI matches every configured entry; otherwise
			// it must equal that entry's alias.
			if ( (catalogName == null) || catalogName.equals(alias) )
			{
				expandedCatalogName = name;

				Iterator schemaConfigurations = catalogConfiguration.getChilderen();
				while (schemaConfigurations.hasNext())
				{
					SchemaConfig schemaConfiguration = (SchemaConfig)schemaConfigurations.next();
					alias = schemaConfiguration.getAlias();

					if ( (schemaName == null) || schemaName.equals(alias) )
					{
						expandedSchemaName = schemaConfiguration.getName();

						TableConfig tableConfiguration = null;
						
						boolean wild = false;
						// A missing table name or "*" becomes the JDBC pattern "%", matching every
						// table in the schema.
						if ( (tableName == null) || tableName.equals("*") ) {
							expandedTableName = "%";
							wild = true;
						} else {
							tableConfiguration = (TableConfig)schemaConfiguration.getChildByName(tableName);
							// A configured table whose name and alias differ is rejected with
							// EX6009 when it is addressed by name.
							if( tableConfiguration != null && !tableConfiguration.getName().equals(tableConfiguration.getAlias())) {
								// Table name and alias of same table should be the same in config file
								throw new XQueryException("EX6009", ExtractorMessage.Messages, new String[] { collectionURI, tableConfiguration.getName(),  tableConfiguration.getAlias()});
							}
							// The URI's table name is read as an alias and expanded to the
							// configured database name, or used unchanged when no configuration
							// matches.
							tableConfiguration = (TableConfig)schemaConfiguration.getChildByAlias(tableName);
							expandedTableName = tableConfiguration == null ? tableName : tableConfiguration.getName();
							// An excluded table ends the whole lookup: an empty list under
							// noErrors, EX6001 otherwise.
							if( schemaConfiguration.isExluded(expandedTableName) )
								if( noErrors )
									return list;
								else
									throw new XQueryException("EX6001", ExtractorMessage.Messages, collectionURI);
						}

						// Each configured table found is stored with its catalog, schema and table
						// configuration, so aliases and namespaces can be applied later.
						ResultSet resultSet = getTables(expandedCatalogName, expandedSchemaName, wild ? "%" : expandedTableName );
						try
						{
							tables.getTablesFromMetaDataResultSet(resultSet, catalogConfiguration, schemaConfiguration, tableConfiguration);
						} catch (java.sql.SQLException exception) {
							_logger.log("Error during processing getTables result: table " + expandedTableName);
							throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
						}
						finally
						{
							try
							{
								if (resultSet != null)
									resultSet.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}

		// Falls back to the database names given in the URI; getTablesFromMetaDataResultSet
		// reports true for zero rows as well, so a missing table is reported like an excluded one.
		if( (tables.count() == 0) && (catalogName != null || schemaName != null) )
		{
			ResultSet resultSet = getTables(catalogName , schemaName, tableName);
			try
			{
				if( tables.getTablesFromMetaDataResultSet(resultSet) ) {
					if( noErrors )
						return list;
					else
						throw new XQueryException("EX6001", ExtractorMessage.Messages, collectionURI);
				}
			} catch (SQLException exception) {
				throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
			}
			finally
			{
				try
				{
					if (resultSet != null)
						resultSet.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// A URI with only a table name, and no configured match, is looked up in the current
		// catalog and schema.
		if( (tables.count() == 0) && (catalogName == null && schemaName == null) )
		{
			ResultSet resultSet = getTables(_currentCatalog, _currentSchema, tableName);
			try
			{
				tables.getTablesFromMetaDataResultSet(resultSet);
			} catch (SQLException exception) {
				throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
			}
			finally
			{
				try
				{
					if (resultSet != null)
						resultSet.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// Add the returned tables to the table metadata returned
		int count = tables.count();
		TableConfig tc = null;
		SchemaConfig sc = null;
		CatalogConfig cc = null;
		TableCollectionMetaData tmd = null;
		for (int index = 0; index < count; index++)
		{
			String catName = tables.getCatalogName(index);
			String catAlias = catName;
			String schName = tables.getSchemaName(index);
			String schAlias = schName;
			String tableNam = tables.getTableName(index);
			String tableAlias = tableNam;
			String ty = tables.getTableType(index);

			tc = tables.getTableConfig(index);
			sc = tables.getSchemaConfig(index);
			cc = tables.getCatalogConfig(index);
			
			if( tc != null )
				tableAlias = tc.getAlias();
			if( sc != null)
				schAlias = sc.getAlias();
			if( cc != null )
				catAlias = cc.getAlias();
			
			if( catName == null )
				catName = "";
			if( schName == null )
				schName = "";
			
			// Metadata already created by an earlier URI is reused, so two URIs naming the same
			// table share one object and one collection id.
			tmd = getDatabaseTable(catName, schName, tableNam );

			if( tmd == null ) {
				// A new table takes the next collection id and is filed under its catalog and
				// schema, each created on first use with its configured alias.
				tmd = new TableCollectionMetaData(this, tableNam, tableAlias, _collectionID++, ty);

				CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData) _catalogs.get(catName);
				if (ccmd == null) {
					ccmd = new CatalogCollectionMetaData( catName, catAlias );
					_catalogs.put(catName, ccmd);
				}
				tmd.setCatalogCollectionMetaData(ccmd);

				SchemaCollectionMetaData scmd = (SchemaCollectionMetaData) ccmd.getSchemaMapByName().get(schName);
				if (scmd == null) {
					scmd = new SchemaCollectionMetaData( schName, schAlias );
					// Element form default is copied only when the schema comes from
					// configuration.
					if (sc != null) {
						scmd.setElementFormDefault(this._bMapElementFormDefault);
					}
				}									
				ccmd.addSchema(scmd);
				tmd.setSchemaCollectionMetaData(scmd);
				
				// XML element and type names come from the database table name, and the type names
				// also include session, catalog and schema names, so equal table names in
				// different schemas get distinct type names.
				tmd.setXMLName( SQLXMLMapping.mapSQLIdentifier2XMLName( tmd.getName(), _bMapIdentifierMapping ) );
				tmd.setXMLTypeName( SQLXMLMapping.mapMultiSQLName2XMLName( "TableType", _session.name, ccmd.getName(), scmd.getName(), tmd.getName(), _bMapIdentifierMapping));
				tmd.setXMLRowTypeName( SQLXMLMapping.mapMultiSQLName2XMLName( "RowType", _session.name, ccmd.getName(), scmd.getName(), tmd.getName(), _bMapIdentifierMapping) );				

				// Columns and keys must be loaded before the schema is generated, since the
				// generated schema describes them.
				lookupTableDescription( tmd, tc );

				// The target namespace comes from the nearest configuration level that is present:
				// table, then schema, then catalog, then the file.
				String namespace = null;
				if (tc != null) {
					namespace = tc.getTargetNamespace();
				} else if (sc != null) {
					namespace = sc.getTargetNamespace();
				} else if (cc != null) {
					namespace = cc.getTargetNamespace();
				}
				else {
					namespace = _configuration.getTargetNamespace();
				}
				NameSpace nameSpace = getNameSpace(namespace);
				// Adding the table's name as a root element throws EX6018 when that namespace
				// already holds the same name.
				nameSpace.addRootElement(tmd.getName());
				tmd.setNamespace(nameSpace);

				scmd.addTable(tmd);
				_collectionRowTypes.put( tmd.getXMLRowTypeName(), tmd );
				// Forest mode keys the table type map by the row type, matching the row-element
				// typing in addTypes2StaticContext.
				if (this._bMapSqlToForest) {
					_collectionTableTypes.put( tmd.getXMLRowTypeName(), tmd );
				} else {
					_collectionTableTypes.put( tmd.getXMLTypeName(), tmd );
				}
				_needSchemaRefresh = true;
			}
			// Deduplicates because a wildcard and an explicit configuration entry can both return
			// the same table.
			if( !list.contains( tmd ) )
				list.add(tmd);
			}
		// An empty result is an error only in strict mode; the lenient caller stores the empty
		// list.
		if( !noErrors && list.size() == 0 )
			throw new XQueryException( "EX6001", ExtractorMessage.Messages, collectionURI );
		return list;
	}

	
	/**
	 * Looks up all function metadata information for a given catalog, schema and function.
	 *
	 * @param catalogName catalog name
	 * @param schemaName schema name
	 * @param functionName function name
	 * @result list of functions
	 * @throws XQueryException
	 */
	private List lookupFunction(String catalogName, String schemaName, String functionName) throws XQueryException
	{
		// Unlike tables, functions come only from configuration, and every configured function
		// whose alias matches is returned; a null function name matches all.
		List list = new ArrayList();

		String expandedCatalogName;
		String expandedSchemaName;
		String expandedFunctionName;

		Iterator catalogConfigurations = _configuration.getChilderen();
		while (catalogConfigurations.hasNext())
		{
			CatalogConfig catalogConfiguration = (CatalogConfig)catalogConfigurations.next();
			String alias = catalogConfiguration.getAlias();
			String name = catalogConfiguration.getName();

			if ( (catalogName == null) || catalogName.equals(alias) )
			{
				expandedCatalogName = name;

				Iterator schemaConfigurations = catalogConfiguration.getChilderen();
				while (schemaConfigurations.hasNext())
				{
					SchemaConfig schemaConfiguration = (SchemaConfig)schemaConfigurations.next();
					String schemaAlias = schemaConfiguration.getAlias();
					
					if ( (schemaName == null) || schemaName.equals(schemaAlias) )
					{
						expandedSchemaName = schemaConfiguration.getName();

    					Iterator functionConfigurations = schemaConfiguration.getChilderen();
    					while (functionConfigurations.hasNext())
                        {
					    	ConfigFilter configFilter = ( ConfigFilter )functionConfigurations.next();
							// Schema children can also be tables, so only FunctionConfig entries
							// are considered.
							if( configFilter instanceof FunctionConfig ) {
								FunctionConfig functionConfiguration = (FunctionConfig)configFilter;
								expandedFunctionName = functionConfiguration.getName();
								String expandedFunctionAlias = functionConfiguration.getAlias();
								
								if ( (functionName == null) || functionName.equals(expandedFunctionAlias) )
								{
									// Missing catalog and schema names are stored as empty names
									if (expandedCatalogName == null) {
										expandedCatalogName = "";
									}
									if (expandedSchemaName == null) {
										expandedSchemaName = "";
									}
									// Existing metadata is found by alias under the normalised
									// catalog and schema names, so repeated lookups reuse one
									// object.
									FunctionMetaData fmd = getDatabaseFunction( expandedCatalogName, expandedSchemaName, expandedFunctionAlias);
									if( fmd == null ) {
										fmd = new FunctionMetaData(this, expandedFunctionName, expandedFunctionAlias );
	
										CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData) _catalogs.get(expandedCatalogName);
										if (ccmd == null) {
											// A new catalog entry takes the configured catalog's
											// alias, which is read at the top of the outer loop.
											ccmd = new CatalogCollectionMetaData( expandedCatalogName, alias );
											_catalogs.put(expandedCatalogName, ccmd);
										}
										fmd.setCatalogCollectionMetaData( ccmd );
	
										SchemaCollectionMetaData scmd = (SchemaCollectionMetaData) ccmd.getSchemaMapByName().get(expandedSchemaName);
										if (scmd == null) {
											scmd = new SchemaCollectionMetaData( expandedSchemaName, schemaAlias );
											if (schemaConfiguration != null) {
												scmd.setElementFormDefault(this._bMapElementFormDefault);
											}
										}
										ccmd.addSchema(scmd);
										scmd.addFunction( fmd );
										fmd.setSchemaCollectionMetaData(scmd);
									
										String namespace = null;
										if (functionConfiguration != null) {
											namespace = functionConfiguration.getTargetNamespace();
										} else if (schemaConfiguration != null) {
											namespace = schemaConfiguration.getTargetNamespace();
										} else if (catalogConfiguration != null) {
											namespace = catalogConfiguration.getTargetNamespace();
										}
										else {
											namespace = _configuration.getTargetNamespace();
										}
										NameSpace nameSpace = getNameSpace(namespace);
										nameSpace.addRootElement(fmd.getName());
										fmd.setNamespace(nameSpace);

										// Must run before the XML names are built, because it sets
										// the result-set name those names are derived from.
										lookupFunctionDescription( fmd, functionConfiguration );										

										// The XML names use the configured result-set alias when
										// there is one, otherwise the function name.
										String name2 = ((fmd.getResultSetName() == null) ? fmd.getName() : fmd.getResultSetName() );
										fmd.setXMLName(SQLXMLMapping.mapSQLIdentifier2XMLName(name2, _bMapIdentifierMapping)); 
										fmd.setXMLTypeName(SQLXMLMapping.mapMultiSQLName2XMLName("TableType", _session.name, ccmd.getName(), scmd.getName(), name2, _bMapIdentifierMapping));
										fmd.setXMLRowTypeName(SQLXMLMapping.mapMultiSQLName2XMLName("RowType", _session.name, ccmd.getName(), scmd.getName(), name2, _bMapIdentifierMapping));
					
										_needSchemaRefresh = true;
									}
									// Every match is added, so a null function name returns all
									// configured functions in all matching schemas.
									list.add(fmd);
								} // end if name or alias match
							}
	       				} // end while next function config.
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Looks up all metadata columns information for a table including aliasses.
	 *
	 * @param table table meta data
	 * @param tableConfiguration table configuration data
	 * @throws XQueryException
	 */
	
	private void lookupTableDescription( TableCollectionMetaData table, TableConfig tableConfiguration ) throws XQueryException
	{
		// Clears earlier attributes and keys so the description is rebuilt from the current column
		// list.
		table.clear();
	
		ResultSet resultSet = null;

		try
		{
			// All columns are requested with "%"; getColumns treats its arguments as patterns, so
			// catalog, schema and table are escaped first.
			resultSet = getColumns(table.getCatalogName(), table.getSchemaName(), table.getTableName(), "%");
			while (resultSet.next())
			{
				// Column 4 of a JDBC getColumns row is COLUMN_NAME.
				String column = resultSet.getString(4);

				try
				{
					boolean isKey = false;
					String columnAlias = column;
					
					String dataTypeSpecification = null;
					
					// Column configuration can mark a primary key, rename the column, or force a
					// schema type; an excluded column is skipped after its configuration is read.
					if( tableConfiguration != null ) {
						ColumnConfig columnConfiguration = (ColumnConfig)tableConfiguration.getChildByName(column);
						if( columnConfiguration != null ) {
							isKey = columnConfiguration.isPrimaryKey();
							columnAlias = columnConfiguration.getAlias();
							dataTypeSpecification = columnConfiguration.getSchemaType();
						}
						
						if( tableConfiguration.isExluded(column))
							continue;
					}
					
					String xmlName = SQLXMLMapping.mapSQLIdentifier2XMLName(columnAlias, _bMapIdentifierMapping);
					Attribute xmlAttribute = new Attribute(column, xmlName);
					SQLXMLMapping.SQLXMLAttributeType type;
					
					// A configured schema type replaces the driver's type description entirely.
					if( dataTypeSpecification != null )
					{
						type = _sqlXmlMapping.newType( dataTypeSpecification );
						xmlAttribute.setType( type.getJdbcType() );
					}
					else
					{
						// getColumns columns 5, 6, 7, 9 and 11 are DATA_TYPE, TYPE_NAME,
						// COLUMN_SIZE, DECIMAL_DIGITS and NULLABLE.
						JdbcType jdbcType = new JdbcType(resultSet.getInt(5), resultSet.getString(6));

						// NULLABLE 0 means no nulls; both "nullable" and "unknown" are treated as
						// nullable.
						jdbcType.setNullable(resultSet.getInt(11) == 0 ? false : true);
						jdbcType.setSize(resultSet.getInt(7));
						jdbcType.setDigits(resultSet.getInt(9));

						// The type mapper may adjust the JDBC description before the SQL/XML type
						// is derived from it.
						_typeMapper.mapSpecialJdbcType( jdbcType );
						xmlAttribute.setType( jdbcType );

						type = _sqlXmlMapping.newType( jdbcType );
					}

					// Columns with the same type name share one SQLXMLAttributeType, so the schema
					// declares each type once.
					if( _sqlXmlTypes.containsKey(type.getName()) )
						type = (SQLXMLMapping.SQLXMLAttributeType)_sqlXmlTypes.get(type.getName());
					else
						_sqlXmlTypes.put(type.getName(), type);
					
					xmlAttribute.setSQLXMLType(type);
					
					table.appendAttribute(xmlAttribute);
					if ( isKey ) {
						table.addKey(xmlAttribute);
					}

				} catch (java.sql.SQLException exception) {
					String tableName = table.getCatalogName() + "." + table.getSchemaName() + "." + table.getTableName();
					// A failure on one column reports EX6019 with the catalog.schema.table name
					// and the column, instead of the generic EX6020.
					throw new XQueryException("EX6019", ExtractorMessage.Messages, new String[] { tableName,  column }, exception);
				}
			}
		} catch (java.sql.SQLException exception) {
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		} catch (XQueryException exception) {
			throw exception;
		} finally {
			try
			{
				if (resultSet != null)
					resultSet.close();
			}
			catch (Exception e)
			{
			}
		}

		// Key discovery through the database runs only when configuration marked no column as a
		// key; the profile option selects primary keys (7) or best row identifier (6).
		if (table.getKeys().size() == 0) {
			switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.UNIQUE_TABLE_IDS)) {
				case 7: {
					// get the primary keys of the table.
					String previousPKName = null;
					int numberOfPrimaryKeys = 0;
					int incrementSize = 10;
					Vector v = new Vector(incrementSize, incrementSize);
					ResultSet pkResultSet = getPrimaryKeys(table.getCatalogName(), table.getSchemaName(), table.getTableName());
					try {
						// getPrimaryKeys columns 4, 5 and 6 are COLUMN_NAME, KEY_SEQ and PK_NAME;
						// only rows whose PK_NAME matches the first row's are used.
						while (pkResultSet.next()) {
							String PKName = pkResultSet.getString(6);
							if (numberOfPrimaryKeys != 0 && (previousPKName != null || PKName != null) && (previousPKName == null || PKName == null || !previousPKName.equals(PKName))) {
								assert (_session.databaseType == ExtractorSession.JDBC_SOCKET) : "More then one primary key";
								continue;
							}
							
							previousPKName = PKName;
							Attribute pkAttribute = table.getAttribute(pkResultSet.getString(4));
							assert (pkAttribute != null);
							
							// KEY_SEQ in JDBC resultset is 1 based.
							// add to the primary key vector
							int sequenceNumber = pkResultSet.getInt(5) - 1;
							// For rows (ID, seq 2) and (REGION, seq 1), the vector grows to size 2
							// and ends as [REGION, ID], which is then the key order.
							if (sequenceNumber >= v.size()) {
								v.setSize(sequenceNumber + 1);
							}
							v.set(sequenceNumber, pkAttribute);
							numberOfPrimaryKeys++;
						}
	
						// add the primary key attributes  to the table.
						for (int i = 0; i < v.size(); i++) {
							Attribute key = (Attribute) v.get(i);
							if (key != null) {
								table.addKey(key);
							} else {
								// KEY_SEQ in the JDBC resultset is 1 based.  So if we see an null in keys, the JDBC driver is not compliant.
								assert (i >= numberOfPrimaryKeys || _session.databaseType == ExtractorSession.JDBC_SOCKET) : "Gap in key array";
							}
						}
						// Ends the switch after the finally block closes the result set, so the
						// best-row-identifier case is not run as well.
						break;
					} catch (java.sql.SQLException exception) {
						throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
					} 
					finally 
					{
						try
						{
							if (pkResultSet != null)
								pkResultSet.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				case 6: {
					// get the best row identifier of the table.
					int previousBestRowScope = -1;
					// getBestRowIdentifier takes exact names rather than patterns, so nothing is
					// escaped; the profile sets scope and nullability.
					ResultSet bestRowResultSet = 
						getBestRowIdentifier(
								table.getCatalogName(), 
								table.getSchemaName(), 
								table.getTableName(), 
								getBestRowIdentifierScope(), 
								_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.GETBESTROWIDENTIFIER_NULLABLE));
					try 
					{
						while (bestRowResultSet.next()) {
							// Column 1 is SCOPE; rows are read until the scope value changes.
							int bestRowScope = bestRowResultSet.getInt(1);
							if (previousBestRowScope == -1) {
								previousBestRowScope = bestRowScope;
							} else if (bestRowScope != previousBestRowScope) {
								// only the identifiers of the first scope are used
								break;
							}
							Attribute bestRowAttribute = table.getAttribute(bestRowResultSet.getString(2));  
							// A best-row column missing from the column list, for example a driver
							// pseudo column, becomes a pseudo attribute that is used only as a
							// key.
							if (bestRowAttribute == null) {
								String bestRowAttributeName = bestRowResultSet.getString(2);
								bestRowAttribute = new Attribute(bestRowAttributeName, bestRowAttributeName);
								bestRowAttribute.setPseudo(true);
								// Columns 3, 4, 5 and 7 are DATA_TYPE, TYPE_NAME, COLUMN_SIZE and
								// DECIMAL_DIGITS; such key columns are marked as not nullable.
								JdbcType jt = new JdbcType(bestRowResultSet.getInt(3), bestRowResultSet.getString(4));
								jt.setNullable(false);
								jt.setSize(bestRowResultSet.getInt(5));
								jt.setDigits(bestRowResultSet.getInt(7));

								_typeMapper.mapSpecialJdbcType( jt );
								bestRowAttribute.setType( jt );
					}
							table.addKey(bestRowAttribute);
				}
					} catch (java.sql.SQLException exception) {
						throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				} catch (XQueryException exception) {
						throw exception;
					} finally
				{
					try
					{
						if (bestRowResultSet != null)
							bestRowResultSet.close();
						}
					catch (Exception e)
					{
					}
					}
					break; }
				// Any other option value leaves the table without keys once assertions are off.
				default: 
					assert( false ) : "Unsupported unique-id method";
					break;
			}
		}
	}

	/**
	 * Maps the configured best row identifier scope to the JDBC scope value.
	 *
	 * @return JDBC best row identifier scope
	 * @throws XQueryException
	 */
	private int getBestRowIdentifierScope() throws XQueryException
	{
		// Translates the profile value into DatabaseMetaData.bestRowTemporary (0),
		// bestRowTransaction (1) or bestRowSession (2); unknown values fall back to 1.
		switch (_session.sqlProfile.getIntOption(SqlProfile.OPTIONS.GETBESTROWIDENTIFIER_SCOPE)) {
			case 10:
				return 0;
			case 11:
				return 1;
			case 12:
				return 2;
			default:
				assert false;
				return 1;
		}
	}

	/**
	 * Looks up all function metadata columns information including aliasses.
	 *
	 * @param fmd function meta data
	 * @param functionConfiguration function configuration data
	 * @throws XQueryException
	 */
	
	private void lookupFunctionDescription( FunctionMetaData fmd, FunctionConfig functionConfiguration ) throws XQueryException
	{
		// if function description already retrieved -> nothing to do
		if( fmd.isComplete() ) return;

		// Runs only once per function, since setComplete at the end makes later calls return at
		// the first line.
		fmd.clear();

		// The children of a function configuration are result-set configurations; each column
		// becomes an attribute, and the last result set's alias becomes the result-set name.
		Iterator resultsets = functionConfiguration.getChilderen();
		int resultset_counter = 0;
		while (resultsets.hasNext())
		{
			TableConfig resultset = (TableConfig)resultsets.next();
			
			String tmp = resultset.getAlias();
			fmd.setResultSetName(tmp);
			
			Iterator rschildren = resultset.getChilderen();
			int rschildren_counter = 0;
			while (rschildren.hasNext())
			{
				ColumnConfig column = (ColumnConfig)rschildren.next();
				
				boolean isKey = column.isPrimaryKey();
				boolean isPseudo = column.isPseudo();
				String column_name = column.getName();
				String column_alias = column.getAlias();
				String dataTypeName = column.getSchemaType();
				
				String xmlName = SQLXMLMapping.mapSQLIdentifier2XMLName(column_alias, _bMapIdentifierMapping);
				Attribute xmlAttribute = new Attribute(column_name, xmlName);
				xmlAttribute.setPseudo(isPseudo);
				SQLXMLMapping.SQLXMLAttributeType type = null;
					
				// Function columns take their type only from configuration, because no JDBC column
				// metadata is read for functions.
				if( dataTypeName != null )
				{
					type = _sqlXmlMapping.newType( dataTypeName );
					xmlAttribute.setType( type.getJdbcType() );
				} else {
					assert( false );					
				}

				// Shares type instances through _sqlXmlTypes, the same way table columns do.
				if( _sqlXmlTypes.containsKey(type.getName()) )
					type = (SQLXMLMapping.SQLXMLAttributeType)_sqlXmlTypes.get(type.getName());
				else
					_sqlXmlTypes.put(type.getName(), type);
				
				xmlAttribute.setSQLXMLType(type);
				
				fmd.appendAttribute(xmlAttribute);
				if ( isKey ) {
					fmd.addKey(xmlAttribute);
				}
				
				rschildren_counter++;
			}
			
			resultset_counter++;
		}

		assert( resultset_counter == 1 );
		
		fmd.setComplete();
	}

	/**
	 * For each known namespace, drops the cached schema and loads a new one from the mapping,
	 * using "" as the name for the null namespace.
	 */
	private void generateSchema() throws XQueryException {
		if (_needSchemaRefresh) {
			try {
				Iterator iterator = _nameSpaces.values().iterator();
				while (iterator.hasNext()) {
					NameSpace nameSpace = (NameSpace) iterator.next();
					// The mapping writes only the objects of its current target namespace, so it
					// is retargeted before each load.
					_sqlXmlMapping.setTargetNamespace(nameSpace.name);
					String name = null;
					if (nameSpace.name == null) {
						name = "";
					}
					else {
						name = nameSpace.name;
					}
					_schemaManager.removeSchema(name);
					_schemaManager.loadSchema(name, _sqlXmlMapping);
				}
				
				// Cleared only after every namespace has loaded; a SchemaException leaves the flag
				// set, so the next sync tries again.
				_needSchemaRefresh = false;
			} catch (SchemaException exception) {
				throw new XQueryException("EX6025", ExtractorMessage.Messages, exception.getMessage(), exception);
			}
			// Writes the regenerated schemas to the log with annotations when logging is enabled.
			dumpSchemasWithAnnotation();
		}
	}

	/**
	 * Builds the dump text only when the logger would record it.
	 */
	public void dumpSchemas() throws XQueryException {
		if( _logger.isLoggable() )
			_logger.log(THIS_CLASS, "schemas: schema: ", dumpSchemasToString() );
	}
	
	public void dumpSchemasWithAnnotation() throws XQueryException {
		if (_logger.isLoggable()) {
			_logger.log(THIS_CLASS, "schemas: schema: ", dumpSchemasToStringWithAnnotation());
		}
	}

	/**
	 * All namespaces are written one after another into one writer; the mapping keeps the last
	 * namespace as its target afterwards.
	 */
	public String dumpSchemasToString() throws XQueryException {
		Iterator iterator = _nameSpaces.values().iterator();
		StringWriter writer = new StringWriter();
		while (iterator.hasNext()) {
			NameSpace nameSpace = (NameSpace) iterator.next();
			PrintWriter printWriter = new PrintWriter(writer);
			_sqlXmlMapping.setTargetNamespace(nameSpace.name);
			_sqlXmlMapping.writeXML(printWriter);
			printWriter.flush();
		}
		return writer.toString();
	}

	/**
	 * Dumps the schemas with annotation turned on
	 *
	 */
	public String dumpSchemasToStringWithAnnotation() throws XQueryException {
		// Annotation is switched on only for this dump and switched off again before returning.
		_sqlXmlMapping.setAnnotation(true);
		Iterator iterator = _nameSpaces.values().iterator();
		StringWriter writer = new StringWriter();
		while (iterator.hasNext()) {
			NameSpace nameSpace = (NameSpace) iterator.next();
			PrintWriter printWriter = new PrintWriter(writer);
			_sqlXmlMapping.setTargetNamespace(nameSpace.name);
			_sqlXmlMapping.writeXML(printWriter);
			printWriter.flush();
		}
		_sqlXmlMapping.setAnnotation(false);
		return writer.toString();
	}
	
	/**
	 * Creates and registers a NameSpace on first request; a null name is a valid key in the
	 * HashMap.
	 */
	private NameSpace getNameSpace(String name) {
		NameSpace nameSpace = (NameSpace) _nameSpaces.get(name);
		if (nameSpace == null) {
			nameSpace = new NameSpace(name);
			_nameSpaces.put(name, nameSpace);
		}
		return nameSpace;
	}

	/**
     * This property will activate a mode of mapping *table* to forest. 
     * 
     * @param mapToForest
     */
	private void setOptionMapSQL2Forest( boolean mapToForest)
	{
		// Keeps this object's flag and the mapping's table-forest setting in step.
		_bMapSqlToForest = mapToForest;
		_sqlXmlMapping.setTableForest(mapToForest);
	}

	/**
		 * Return the current value of MapSQL2Forest property
	 */
	public boolean getOptionMapSQL2Forest( )
	{
		return _bMapSqlToForest;
	}

    /**
     * Whether a NULL column is mapped to an attribute with xsi:nil="true"; 
     * this mapping is never enabled.
     * 
     * @return false
     */
	public boolean getOptionMapNull2NillAttribute()
	{
		return false;
	}

	/**
	 * Sets The identifier mapping option enumerated option
	 */
	private void setOptionIdentifierMapping(String strIdentifierMapping ) throws XQueryException 
	{
		// Reads the configured text and maps it to the matching constant, or throws EX6021 naming
		// the unknown value.
		assert (strIdentifierMapping != null);
		
        int IdentifierMapping = IDENTIFIERMAPPING_NONE;
        if( strIdentifierMapping != null )
        {
	        	if( strIdentifierMapping.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_FULLYESCAPED]) == 0 )
	        	{
	        		IdentifierMapping = IDENTIFIERMAPPING_FULLYESCAPED; 
	        	}
	        	else if ( strIdentifierMapping.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_PARTIALESCAPED]) == 0 )
	        	{
	        		IdentifierMapping = IDENTIFIERMAPPING_PARTIALESCAPED; 
	        	}
	        	else if ( strIdentifierMapping.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_NONE]) == 0 )
	        	{
	        		IdentifierMapping = IDENTIFIERMAPPING_NONE; 
	        	}
	        	else throw new XQueryException("EX6021", ExtractorMessage.Messages ,strIdentifierMapping);
        }

        // Delegates to the int overload, which stores the value and forwards it to the mapping.
        setOptionIdentifierMapping(IdentifierMapping);
	}

	/**
	 * Sets The identifier mapping option enumerated option
	 */
	private void setOptionIdentifierMapping(int IdentifierMapping )
	{
		// Only 0, 1 and 2 are valid, the indexes of IDENTIFIER_MAPPING.
		assert ( IdentifierMapping >= IDENTIFIERMAPPING_NONE && IdentifierMapping <= IDENTIFIERMAPPING_FULLYESCAPED);

		_bMapIdentifierMapping = IdentifierMapping;

		_sqlXmlMapping.setIdentifierMapping(IdentifierMapping);
	}

	/**
	 * Return the current value of the identifier mapping option
	 */
	public int getIdentifierMapping( )
	{
		return _bMapIdentifierMapping;
	}

	/**
	 * Gets the SQLXML schema types.
	 *
	 * @return SQLXML schema types by name
	 */
	Map getSQLXMLSchemaTypes( )
	{
		return _sqlXmlTypes;
	}

    /**
     * Gets catalog metadata objects.
     *
     * @return catalog metadata objects by name
     */
	Map getDatabaseCatalogs()
	{
		return _catalogs;
	}

	
	/**
	 * Return true if specified is a unique row identifier
	 */
	public synchronized boolean IsUniqueRowIdentifier( TableCollectionMetaData collection, Set uniqueRowId ) throws XQueryException
	{
		// True when the given column set covers every column of at least one unique index; index
		// lists are read once per table and cached on it.
		boolean unique = false;
		List indexes = collection.getCachedUniqueIndexInfo();
		
		if( indexes == null ) {
			indexes = new ArrayList();
			
			Set curIndex = null;
			String curQualifier = null;
			String curName = null;

			ResultSet uniqueIndexes = null;
			try
			{
				uniqueIndexes = getUniqueIndexInfo(collection.getCatalogName(), collection.getSchemaName(), collection.getTableName() );
					
				while( uniqueIndexes.next() ) {
					// getIndexInfo columns 4, 5, 6, 7 and 9 are NON_UNIQUE, INDEX_QUALIFIER,
					// INDEX_NAME, TYPE and COLUMN_NAME; statistics rows and non-unique rows are
					// dropped.
					if( uniqueIndexes.getInt(7)!=DatabaseMetaData.tableIndexStatistic 
						&& uniqueIndexes.getBoolean(4) == false ) {
						String qualifier = uniqueIndexes.getString(5);
						String name = uniqueIndexes.getString(6);
									
						// Rows of one index are adjacent, so a new set starts whenever qualifier
						// or name changes, with nulls compared through equalString.
						if( curIndex == null || !equalString(curQualifier, qualifier) || !equalString(curName, name) ) {
							// Switch to next index (need separate null handling for qualifier and name)
							curIndex = new HashSet();
							indexes.add( curIndex );
							curQualifier = qualifier;
							curName = name;
						}
						
						curIndex.add( uniqueIndexes.getString( 9 ) );
					}
				}
			} catch (SQLException exception)  {
				String tableName = collection.getCatalogName() + "." + collection.getSchemaName() + "." + collection.getTableName();
				throw new XQueryException("EX6024", ExtractorMessage.Messages, new String[] { tableName }, exception);
			}
			finally
			{
				try
				{
					if (uniqueIndexes != null)
						uniqueIndexes.close();
				}
				catch (Exception e)
				{
				}
			}

			if( _logger.isLoggable() ) {
				_logger.log(THIS_CLASS, "IsUniqueRowIdentifier", "Table " + collection);
				for( int index = 0; index < indexes.size(); index++ ) {
					_logger.log(THIS_CLASS, "IsUniqueRowIdentifier", "Unique index " + indexes.get(index));
				}
			}

			// An empty list is cached too, so a table without unique indexes is not queried again.
			collection.setCachedUniqueIndexInfo(indexes);
		}

		Iterator it = indexes.listIterator();
		// With indexes {ID} and {A,B}, the row id {A,B,C} is unique through the second index,
		// while {A,C} matches neither.
		while( it.hasNext() && !unique ) {
			Set index = (Set) it.next();
			unique = uniqueRowId.containsAll( index );
		}
		
		return unique;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
	 */
	private boolean equalString (String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		} else if (s2 == null) {
			return false;
		}
		
		return s1.equals(s2);
	}

	/**
	 * Looks up a table metadata information
	 *
	 * @param catalogName catalog name
	 * @param schemaName schema name
	 * @param tableName table name
	 * @return table meta data object if the table was found, otherwise null
	 */
	public synchronized TableCollectionMetaData getDatabaseTable(String catalogName, String schemaName, String tableName)
	{
		// A null catalog or schema searches every catalog or schema and returns the first table
		// with the given database name; lookupTables passes "" for missing names.
		if( catalogName != null ) {
			CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData)_catalogs.get(catalogName);
			if( ccmd == null ) return null;
			if( schemaName != null ) {
				SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)ccmd.getSchemaMapByName().get(schemaName);
				if( scmd == null ) return null;
				return (TableCollectionMetaData)scmd.getTableMapByDatabaseName().get(tableName);
			} else {
				Iterator schemas = ccmd.getSchemas().iterator();
				while( schemas.hasNext() ) {
					SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)schemas.next();
					TableCollectionMetaData tcmd = (TableCollectionMetaData)scmd.getTableMapByDatabaseName().get(tableName);
					if( tcmd != null )
						return tcmd;
				}
			}
		} else {
			Iterator catalogs = _catalogs.values().iterator();
			while(catalogs.hasNext())
			{
				CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData)catalogs.next();
				Iterator schemas = ccmd.getSchemas().iterator();
				while( schemas.hasNext() ) {
					SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)schemas.next();
					TableCollectionMetaData tcmd = (TableCollectionMetaData)scmd.getTableMapByDatabaseName().get(tableName);
					if( tcmd != null )
						return tcmd;				
				}
			}
		}
		
		return null;
		}

	/**
	 * Looks up a function metadata information
	 *
	 * @param catalogName catalog name
	 * @param schemaName schema name
	 * @param functionName function name
	 * @return function meta data object if the function was found, otherwise null
	 */
	public synchronized FunctionMetaData getDatabaseFunction(String catalogName, String schemaName, String functionName)
	{
		// Same search as getDatabaseTable, but the name is matched through getFunctionByXMLName,
		// and lookupFunction passes the configured alias.
		if( catalogName != null ) {
			CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData)_catalogs.get(catalogName);
			if( ccmd == null ) return null;
			if( schemaName != null ) {
				SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)ccmd.getSchemaMapByName().get(schemaName);
				if( scmd == null ) return null;
				return scmd.getFunctionByXMLName(functionName);
			} else {
				Iterator schemas = ccmd.getSchemas().iterator();
				while( schemas.hasNext() ) {
					SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)schemas.next();
					FunctionMetaData fmd = scmd.getFunctionByXMLName(functionName);
					if( fmd != null )
						return fmd;
				}
			}
		} else {
			Iterator catalogs = _catalogs.values().iterator();
			while(catalogs.hasNext())
			{
				CatalogCollectionMetaData ccmd = (CatalogCollectionMetaData)catalogs.next();
				Iterator schemas = ccmd.getSchemas().iterator();
				while( schemas.hasNext() ) {
					SchemaCollectionMetaData scmd = (SchemaCollectionMetaData)schemas.next();
					FunctionMetaData fmd = scmd.getFunctionByXMLName(functionName);
					if( fmd != null )
						return fmd;
				}
			}
		}
		
		return null;
		}
	
	public synchronized String getConnectionID() throws XQueryException
	{
		// Derived once per instance; Sybase and MySQL ids append the current milliseconds, so
		// session 42 gives "42_" followed by the milliseconds.
		if( _connectionID == null ) {
			switch (_session.databaseType) {
			case ExtractorSession.ORACLE: {
				CallableStatement statement = null;
				try {
					// Oracle reports a unique session id through an out parameter of a stored
					// function call.
					statement = _connection.prepareCall("{ ? = call DBMS_SESSION.UNIQUE_SESSION_ID() }");
					statement.registerOutParameter(1, Types.VARCHAR);
					statement.execute();
					_connectionID = statement.getString(1);
				} catch (java.sql.SQLException exception) {
					throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				} finally {
					try {
						if (statement != null)
							statement.close();
					} catch (Exception e) {
					}
				}
			}
				break;
			case ExtractorSession.SYBASE: {
				Statement statement = null;
				ResultSet resultSet = null;
	
				try {
					statement = _connection.createStatement();
					resultSet = statement.executeQuery("select @@spid");
					// An empty result raises an XQueryException without a message code.
					if (!resultSet.next())
						throw new XQueryException();
					
					_connectionID = resultSet.getString(1);
					_connectionID += "_" + System.currentTimeMillis();
				} catch (java.sql.SQLException exception) {
					throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				} finally {
					try {
						if (resultSet != null)
							resultSet.close();
						if (statement != null)
							statement.close();
					} catch (Exception e) { }
				}
			}
				break;
			case ExtractorSession.MYSQL: {
				Statement statement = null;
				ResultSet resultSet = null;
	
				try
				{
					statement = _connection.createStatement();
					resultSet = statement.executeQuery("select connection_id()");
					if (!resultSet.next())
						throw new XQueryException();
				
					_connectionID = resultSet.getString(1);
					_connectionID += "_" + System.currentTimeMillis();
				} catch (java.sql.SQLException exception) {
					throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				} finally {
					try
					{
						if (resultSet != null)
							resultSet.close();
						if (statement != null)
							statement.close();
					} catch (Exception e) {
					}
				}
			} break;
			default: {
				// Other databases use only the current time in milliseconds.
				_connectionID = String.valueOf(System.currentTimeMillis());
			}
			}
		}
		
		return _connectionID;
	}

	/**
	 * Return the names of the properties supplied with this metadata.
	 * 
	 * @return names of properties
	 */
	public String[] getPropertyList()
	{
	    // Returns the session's property names in the key set's iteration order.
	    Set    tmp = _session.properties.keySet();
		String[] names = new String[tmp.size()];
	    Iterator iterator = tmp.iterator();

	    int i = 0;
	    while( iterator.hasNext() )
	   		names[i++] = (String )iterator.next(); 		
	    
		return names;
	}

	/**
	 * Returns the value associated with a property name.
	 * 
	 * @param name property name
	 * @return value associated property name
	 */
	public Object getProperty(String name)
	{
		return _session.properties.get(name);
	}

	/**
	 * Get a list of collection meta data objects.
	 * 
	 * @return list of collection meta data objects
	 */
	public synchronized Collection getCollections()
	{
		// Values include null for URIs that failed validation.
		return _collectionURIs.values();
	}

	/**
	 * Get a list of collection URIs.
	 * 
	 * @return list of URIs
	 */
	public synchronized Collection getCollectionURIs()
	{
		return _collectionURIs.keySet();
	}
	
	/**
	 * Get a list of document meta data objects.
	 * 
	 * @return list of document meta data objects
	 */
	public synchronized Collection getDocuments() throws XQueryException
	{
		// Document metadata is not provided by this source; the call always throws.
		throw new XQueryException();
	}

	/**
	 * Looks up a collection meta data object by name(URI).
	 * 
	 * @param collectionURI URI to find object
	 * @return collection meta data object
	 */
	public synchronized Collection getCollectionMetaData(String collectionURI)
	{
		// Returns null both for an unknown URI and for a URI that failed validation.
		return (Collection)_collectionURIs.get(collectionURI);
	}

	/**
	 * Looks up a collection meta data object by XML type name.
	 * 
	 * @param typeName type name to find object
	 * @return collection meta data object
	 */
	public synchronized CollectionMetaData getCollectionByTypeName(String typeName) throws XQueryException
	{
		// Which name is expected depends on forest mode, as set up in lookupTables.
		return (CollectionMetaData)_collectionTableTypes.get(typeName);
	}

	/**
	 * Looks up a collection meta data object by XML row type name.
	 * 
	 * @param typeName row type name to find object
	 * @return collection meta data object
	 */
	public synchronized CollectionMetaData getCollectionByRowTypeName(String typeName) throws XQueryException
	{
		return (CollectionMetaData)_collectionRowTypes.get(typeName);
	}

	/**
	 * Looks up a Schema by complete type name.
	 *
	 * @param typeName type name
	 * @return schema
	 */
	public PreparedSchema getSchemaByTypeName(String typeName) throws XQueryException {
		// Returns the first schema of the matching collection, or null when the type name is
		// unknown.
		CollectionMetaData collectionSchema = (CollectionMetaData)_collectionTableTypes.get(typeName);
		if (collectionSchema == null) {
			return null;
		}
		
		Collection collections = collectionSchema.getSchemas();
		if (collections == null) {
			assert false;
			return null;
		}
		
		Iterator it = collections.iterator();
		while (it.hasNext()) {
			return (PreparedSchema) it.next();
		}
		return null;
	}
	
	/**
	 * Looks up a Schema by complete row type name.
	 *
	 * @param typeName row type name
	 * @return schema
	 */
	public PreparedSchema getSchemaByRowTypeName(String typeName) throws XQueryException {
		CollectionMetaData collectionSchema = (CollectionMetaData)_collectionRowTypes.get(typeName);
		if (collectionSchema == null) {
			return null;
		}
		
		Collection collections = collectionSchema.getSchemas();
		if (collections == null) {
			assert false;
			return null;
		}
		
		Iterator it = collections.iterator();
		while (it.hasNext()) {
			return (PreparedSchema) it.next();
		}
		return null;
	}

	/**
	 * Get a list of function meta data objects.
	 * 
	 * @return list of function meta data objects
	 */
	public synchronized Collection getFunctionMetaData(String functionName)
	{
		// Returns null for an unknown name or a failed one; may return an empty list.
		return (Collection)_functions.get(functionName);
	}

	/**
	 * Looks up a document meta data object by name(URI).
	 * 
	 * @param documentURI URI to find object
	 * @return document meta data object
	 */
	public synchronized DocumentMetaData getDocumentMetaData(String documentURI) throws XQueryException
	{
		throw new XQueryException();
	}
	
	/**
	 * Returns the name of the source.
	 * 
	 * @return name of source
	 */
	public String getSourceName()
	{
		return _session.name;
	}

	/**
	 * Returns the named schema associated with the source.
	 * 
	 * @param namespaceURI target namespace
	 * @return schema for the namespace
	 */
	public synchronized PreparedSchema getSchema(String namespaceURI) {
		// The namespace is converted to the schema manager's own form before lookup.
		return _schemaManager.getSchema(SchemaManager.ellefen2saxonNamespace(namespaceURI));
	}
	
	public synchronized SchemaManager getSchemaManager() {
		return _schemaManager;
	}

	public String getCurrentCatalog() {
		return _currentCatalog;
	}
	
	public String getCurrentSchema() {
		return _currentSchema;
	}

	/**
	 * Changes the fallback catalog for unqualified URIs and the catalog that resetCurrentCatalog
	 * restores.
	 */
	public void overwriteCurrentCatalog(String currentCatalog) {
		_currentCatalog = currentCatalog;
	}
	
	public void overwriteCurrentSchema(String currentSchema) {
		_currentSchema = currentSchema;
	}

	/* SQL Metadata functions. */
	private ResultSet getTables(String catalog, String schema, String table) throws XQueryException
	{
		// An unknown catalog yields an empty result set, so callers see zero tables instead of a
		// driver error.
		if( !isCatalogAvailable( catalog ) )
			return new EmptyResultSet();

		ResultSet resultSet = null;
		String cat1 = null;
		// When the profile switches catalogs, the connection is moved to the catalog and null is
		// passed to the driver.
		if( supportsCatalog() ) {
			cat1 = setCurrentCatalog(catalog);
		}
		String sch = null;
		if( supportsSchema() ) {
			// getTables takes search patterns, so '_' and '%' in names are escaped.
			sch = Escape(schema);
		}
		String tab = Escape(table);
		try
		{
			startDebugTimer("getTables call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + tab );
			resultSet = _databaseMetaData.getTables(cat1, sch, tab, null);
			stopDebugTimer();
		} catch (java.sql.SQLException exception) {
			_logger.log("Error during getTables call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + tab);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}
		// Puts the connection back on the current catalog after the metadata call.
		resetCurrentCatalog(catalog);
		return resultSet;
	}

	private ResultSet getColumns(String catalog, String schema, String table, String column) throws XQueryException
	{
		// Same catalog handling as getTables; the column pattern is passed to the driver
		// unescaped.
		ResultSet resultSet = null;
		String cat1 = null;
		if( supportsCatalog() ) {
			cat1 = setCurrentCatalog(catalog);
		}
		String sch = null;
		if( supportsSchema() ) {
			sch = Escape(schema);
		}
		String tab = Escape(table);
		try
		{
			startDebugTimer("getColumns call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + tab + "; COLUMNPATTERN: " + column );
			resultSet = _databaseMetaData.getColumns(cat1, sch, tab, column);
			stopDebugTimer();
		} catch (java.sql.SQLException exception) {
			_logger.log("Error during getColumns call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + tab + "; COLUMNPATTERN: " + column);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}
		resetCurrentCatalog(catalog);
		return resultSet;
	}
	
	private ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws XQueryException
		{
		ResultSet resultSet = null;
		String cat1 = null;
		if( supportsCatalog() ) {
			cat1 = setCurrentCatalog(catalog);
		}
		String sch = null;
		if( supportsSchema() ) {
			// getBestRowIdentifier takes exact names, so the schema is passed without escaping.
			sch = schema;
		}
		try
		{
			startDebugTimer("getBestRowIdentifier call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table + "; SCOPE: " + scope + "; NULLABLE: " + nullable );
			resultSet = _databaseMetaData.getBestRowIdentifier(cat1, sch, table, scope, nullable);
			stopDebugTimer();
		} catch (java.sql.SQLException exception) {
			_logger.log("Error during getBestRowIdentifier call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table + "; SCOPE: " + scope + "; NULLABLE: " + nullable);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}
		resetCurrentCatalog(catalog);
			return resultSet;
		}

	private ResultSet getPrimaryKeys(String catalog, String schema, String table) throws XQueryException
	{
		ResultSet resultSet = null;
		String cat1 = null;
		if( supportsCatalog() ) {
			cat1 = setCurrentCatalog(catalog);
		}
		String sch = null;
		if( supportsSchema() ) {
			// getPrimaryKeys also takes exact names, so schema and table are not escaped.
			sch = schema;
		}
		try
		{
			startDebugTimer("getPrimaryKeys call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table );
			resultSet = _databaseMetaData.getPrimaryKeys(cat1, sch, table );
			stopDebugTimer();
		} catch (java.sql.SQLException exception) {
			_logger.log("Error during getPrimaryKeys call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table );
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}
		resetCurrentCatalog(catalog);
		return resultSet;
	}
	private ResultSet getUniqueIndexInfo(String catalog, String schema, String table) throws XQueryException
	{
		ResultSet resultSet = null;
		// The unique and approximate flags for getIndexInfo come from the SQL profile.
		boolean unique = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.GETINDEXINFO_UNIQUE);
		boolean approximate = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.GETINDEXINFO_APPROXIMATE);
		String cat1 = null;
		if( supportsCatalog() ) {
			cat1 = setCurrentCatalog(catalog);
		}
		String sch = null;
		if( supportsSchema() ) {
			sch = schema;
		}
		try
		{
			startDebugTimer("getIndexInfo call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table + " UNIQUE: " + unique + "; APPROXIMATE: " + approximate );
			resultSet = _databaseMetaData.getIndexInfo(cat1, sch, table, unique, approximate);
			stopDebugTimer();
		} catch (java.sql.SQLException exception) {
			_logger.log("Error during getIndexInfo call: CATALOG: " + cat1 + "; SCHEMA: " + sch + "; TABLENAME: " + table + " UNIQUE: " + unique + "; APPROXIMATE: " + approximate );
			throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
		}
		resetCurrentCatalog(catalog);
		return resultSet;
	}

	/**
	 * Set current catalog.
	 * 
	 * @param catalog new catalog
	 * 
	 * @return the catalog as the metadata function is to be used (null if set was successful).
	 */
	private String setCurrentCatalog(String catalog) throws XQueryException {
		// With catalog switching on, the connection is moved only when the catalog differs from
		// the current one, and null is returned for the driver call; otherwise the catalog is
		// returned for the driver to use.
		boolean useSetCatalog = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SWITCH_CATALOG_FOR_METADATA_CALLS);
		
		if (useSetCatalog) {
			if ((catalog != null) && !catalog.equals(_currentCatalog)) {
	try
    			{
					_connection.setCatalog(catalog);
    			} catch (java.sql.SQLException exception) {
					_logger.log("Error during setCatalog call: CATALOG " + catalog);
					throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				}
			}
			return null;
		} else {
			return catalog;
		}
	}

	/**
	 * Reset catalog to the current catalog.
	 * 
	 * @param catalog catalog used in last metadata function.
	 */
	private void resetCurrentCatalog(String catalog) throws XQueryException {
		boolean useSetCatalog = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SWITCH_CATALOG_FOR_METADATA_CALLS);
		
		if (useSetCatalog) {
			// Restores _currentCatalog only when the call used a different catalog, the reverse of
			// setCurrentCatalog.
			if ((_currentCatalog != null) && !_currentCatalog.equals(catalog)) {
			try
			{
					_connection.setCatalog(_currentCatalog);
			} catch (java.sql.SQLException exception) {
					_logger.log("Error during setCatalog call: CATALOG " + _currentCatalog);
					throw new XQueryException("EX6020", ExtractorMessage.Messages, exception.getMessage(), exception);
				}
			}
		}
	}
	
	/**
	 * Determines whether empty is least.
	 *
	 * @return true if empty is least
	 */
	public boolean emptyIsLeast() throws XQueryException {
		// An absolute null position from the profile decides the answer; otherwise nulls are least
		// only when they sort low.
		if (emptyAtStart() || emptyAtEnd()) {
			return emptyAtStart();
		}
		return emptySortedLow();
	}

	/**
	 * Determines whether empty is greatest.
	 *
	 * @return true if empty is greatest
	 */
	public boolean emptyIsGreatest() throws XQueryException {
		// Mirror of emptyIsLeast: nulls sorted at the end or sorted high count as greatest.
		if (emptyAtStart() || emptyAtEnd()) {
			return emptyAtEnd();
		}
		return emptySortedHigh();
	}

	/**
	 * Determines whether empty is at start.
	 *
	 * @return true if empty is at start
	 */
	public boolean emptyAtStart() throws XQueryException {
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.NULLS_ARE_SORTED_AT_START);
	}

	/**
	 * Determines whether empty is at end.
	 *
	 * @return true if empty is at end
	 */
	public boolean emptyAtEnd() throws XQueryException {
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.NULLS_ARE_SORTED_AT_END);
	}

	/**
	 * Determines whether empty is sorted low.
	 *
	 * @return true if empty is sorted low
	 */
	private boolean emptySortedLow() throws XQueryException {
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.NULLS_ARE_SORTED_LOW);
	}

	/**
	 * Determines whether empty is sorted high.
	 *
	 * @return true if empty is sorted high
	 */
	private boolean emptySortedHigh() throws XQueryException {
		return _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.NULLS_ARE_SORTED_HIGH);
	}

	private String Escape(String arg) throws XQueryException
	{
		// With escape "\", "MY_TAB" becomes "MY\_TAB"; a missing or empty escape string leaves the
		// name unchanged.
		if( arg == null ) return arg;

		String escape = _session.sqlProfile.getStringOption(SqlProfile.OPTIONS.JDBC_METADATA_SEARCH_STRING_ESCAPE);
		if( escape == null || escape.length() == 0 )
			return arg;

		StringBuffer escaped = new StringBuffer(arg);
		int shift = 0;
		int len = escaped.length();
		// A multi-character escape string falls back to '_' as the character to detect, while the
		// whole string is still inserted.
		char escapeChar = (escape.length()==1 ? escape.charAt(0) : '_');
		for( int i = 0; i < len; i++ ) {
			char c = escaped.charAt(i);
			// After inserting, i skips the inserted text, and the loop step then moves past the
			// escaped character, so it is not escaped twice.
			if( c == escapeChar || c == '_' || c == '%' )
			{
				escaped.insert(i, escape);
				i += escape.length();
				len += escape.length();
			}
		}

		return escaped.toString();
	}
	
	private boolean isCatalogAvailable( String catalog )
		throws XQueryException {
		// A null or empty catalog, or a profile that turns the check off, always counts as
		// available.
		if (catalog == null || catalog.length() == 0) {
			return true;
		}
		if (!_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.METADATA_CHECK_CATALOG_EXISTS)) {
			return true; // do not use list
		}
		if (_availableCatalogs == null) { // get list		
			_availableCatalogs = new HashSet();
			try {
				ResultSet resultSet = _databaseMetaData.getCatalogs();
				while (resultSet.next()) {
					_availableCatalogs.add(resultSet.getString(1));
				}
				resultSet.close();
			} catch (SQLException exception) {
				// Resetting to null lets the next call retry loading after a failure.
				_availableCatalogs = null;
				throw new XQueryException("EX6022",
						ExtractorMessage.Messages, exception);
			}
		}
		boolean available = _availableCatalogs.contains(catalog);
    	if( !available )
    		_logger.log( THIS_CLASS, "isCatalogAvailable", "Catalog doesn't exists: " + catalog );
    	return available;
    }

	private void startDebugTimer(String message) throws XQueryException {
		// No-op unless metadata-call timing is on.
		if( _debugLogTimerMetaDataCalls )
			LogTimer.start(message);
	}

	private void stopDebugTimer() throws XQueryException {
		if( _debugLogTimerMetaDataCalls )
			LogTimer.stop();
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError, so callers get an unchecked error and
	 * need no try block.
	 */
	static Class loadClass(String pClassName) {
		try {
			try
			{
				return Class.forName(pClassName);
			}
			catch (ClassNotFoundException x)
			{
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
			}
		} catch (Throwable t) { throw rethrow(t); }
	}

	/**
	 * The unchecked cast to T lets any Throwable pass without being declared; the RuntimeException
	 * return type lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Class to manage the result of a getTables call. After the call is made
	 * all information about the tables returned is available on demand.
	 */
	private class Tables {
		// Columns returned by getTables
		static final int TABLE_CAT = 1;
		/**
		 * JDBC getTables result columns 1 to 4: TABLE_CAT, TABLE_SCHEM, TABLE_NAME and TABLE_TYPE.
		 */
		static final int TABLE_SCHEM = 2;
		static final int TABLE_NAME = 3;
		static final int TABLE_TYPE = 4;

		/**
		 * Parallel lists: one index describes one table across all seven lists, and addTable
		 * appends to each list together.
		 */
		private List catalogNameList = new ArrayList();
		private List schemaNameList = new ArrayList();
		private List tableNameList = new ArrayList();
		private List typeList = new ArrayList();
		private List tableFilterList = new ArrayList();
		private List schemaFilterList = new ArrayList();
		private List catalogFilterList = new ArrayList();
		
		/**
		 * Constructor
		 */
		public Tables() {
		}

		/**
		 * Adds a table to list.
		 * 
		 * @param catalogName catalog name of the table
		 * @param schemaName schema name of the table
		 * @param tableName table name of the table
		 * @param tableType type of the table
		 * @param catalogConfig config for the catalog
		 * @param schemaConfig config for the schema
		 * @param tableConfig config for the table
		 */
		private void addTable(
				String catalogName,
				String schemaName,
				String tableName,
				String tableType,
				CatalogConfig catalogConfig,
				SchemaConfig schemaConfig,
				TableConfig tableConfig)
		{
			catalogNameList.add(catalogName);
			schemaNameList.add(schemaName);
			tableNameList.add(tableName);
			typeList.add(tableType);
			catalogFilterList.add(catalogConfig);
			schemaFilterList.add(schemaConfig);
			tableFilterList.add(tableConfig);
		}

		/**
		 * Converts a getTables call into a Tables class.
		 * 
		 * @param resultSet resulset resulting from getTables
		 * @return true if all returned tables are excluded
		 * @throws SQLException 
		 */
		public boolean getTablesFromMetaDataResultSet(ResultSet resultSet, CatalogConfig catalogConfig, SchemaConfig schemaConfig, TableConfig tableConfig) throws SQLException
		{
			// Tables excluded by the configuration are counted but not stored.
			int total = 0;
			int excluded = 0;
			while (resultSet.next()) {
				total++;
				String catalog = resultSet.getString(TABLE_CAT);
				String schema = resultSet.getString(TABLE_SCHEM);
				String table = resultSet.getString(TABLE_NAME);
				String type = resultSet.getString(TABLE_TYPE);
				if( _configuration.isExluded(catalog, schema, table) ) {
					excluded++;
					continue;
				}
				addTable(catalog, schema, table, type, catalogConfig, schemaConfig, tableConfig);
			}
			// True when every row was excluded, and also when the result set was empty, since then
			// both counts are 0.
			return (total == excluded);
		}

		/**
		 * Converts a getTables call into a Tables class.
		 * 
		 * @param resultSet resulset resulting from getTables
		 * @return true if all returned tables are excluded
		 * @throws SQLException 
		 */
		public boolean getTablesFromMetaDataResultSet(ResultSet resultSet) throws SQLException, XQueryException
		{
			// Used for database fallback lookups, which carry no configuration objects.
			return getTablesFromMetaDataResultSet(resultSet, null, null, null);
		}

		/**
		 * Returns number of tables in TABLES class.
		 * 
		 * @return number of tables
		 */
		public int count() {
			// Every list has the same length, so any of them gives the count.
			return tableNameList.size();
		}

		/**
		 * Returns catalog name of table with given index.
		 * 
		 * @param index indext of table
		 * @return catalog name
		 */
		public String getCatalogName(int index) {
			return (String) catalogNameList.get(index);
		}

		/**
		 * Returns schema name of table with given index.
		 * 
		 * @param index indext of table
		 * @return schema name
		 */
		public String getSchemaName(int index) {
			return (String) schemaNameList.get(index);
		}

		/**
		 * Returns table name of table with given index.
		 * 
		 * @param index indext of table
		 * @return table name
		 */
		public String getTableName(int index) {
			return (String) tableNameList.get(index);
		}

		/**
		 * Returns table type of table with given index.
		 * 
		 * @param index indext of table
		 * @return table type
		 */
		public String getTableType(int index) {
			return (String) typeList.get(index);
		}

		/**
		 * Returns catalog configuration of table with given index.
		 * 
		 * @param index indext of table
		 * @return catalog configuration
		 */
		public CatalogConfig getCatalogConfig(int index) {
			return (CatalogConfig) catalogFilterList.get(index);
		}

		/**
		 * Returns schema configuration of table with given index.
		 * 
		 * @param index indext of table
		 * @return schema configuration
		 */
		public SchemaConfig getSchemaConfig(int index) {
			return (SchemaConfig) schemaFilterList.get(index);
		}

		/**
		 * Returns table configuration with given index.
		 * 
		 * @param index indext of table
		 * @return table configuration
		 */
		public TableConfig getTableConfig(int index) {
			return (TableConfig) tableFilterList.get(index);
		}
		
	}
}
