/*
 * Keeps the static context of a compiled query. It holds a fixed table of named processing
 * options, the module contexts that make up the query, URI resolvers, default module properties,
 * and flags that record which features the analysed query uses. Lookups of functions, variables
 * and namespaces run over the modules array in insertion order and use the shared built-in
 * function context as well. addModule keeps that array in step with modulesMap, which is keyed by
 * module URI, and treats the module with a null URI as the main module. createQuery,
 * createQueryModules and merge pass every part they rebuild or copy through a Filter.
 */
package com.ellefen.xquery;

import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionVisitor;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.AppendIterator;
import com.ellefen.xquery.util.ArrayIterator;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.FilterIterator;
import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.Message;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implements FunctionContext by delegating to the module contexts and the shared built-in
 * functions. The OPTION_ constants below are the slots of the option table that getOptionDefs
 * builds.
 */
public final class StaticContext implements FunctionContext {

	/**
	 * Option numbers are indexes into optionDefs and OptionDecls. Number 16 is not assigned, so
	 * the sequence skips from 15 to 17.
	 */
	public static final int OPTION_SQL_REWRITE_ALGORITHM = 1;
	public static final int OPTION_SQL_DECORRELATE_SUBQUERIES = 2;
	public static final int OPTION_SQL_UNICODE_LITERALS = 3;
	public static final int OPTION_SQL_DECIMAL_CAST = 4;
	public static final int OPTION_MEDIATOR_JOIN_ALGORITHM = 5;
	public static final int OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES = 6;
	public static final int OPTION_SQL_VARCHAR_CAST = 7;
	public static final int OPTION_MEDIATOR_BATCHSIZE = 8;
	public static final int OPTION_MEDIATOR_PASS_THROUGH = 9;
	public static final int OPTION_MEDIATOR_XML_SINGLESOURCE = 10;
	public static final int OPTION_DETECT_XPST0005 = 11;
	public static final int OPTION_SQL_SYBASE_USE_DERIVED_TABLES = 12;
	public static final int OPTION_SQL_GET_NODE_ID_SUPPORTED = 13;
	public static final int OPTION_MEDIATOR_PRESERVE_IDENTITY = 14;
	public static final int OPTION_MEDIATOR_LOOPINVARIANTS = 15;
	public static final int OPTION_SQL_SYBASE_TEMPTABLE_INDEX = 17;
	public static final int OPTION_XML_DOCUMENT_PROJECTION_INDEX = 18;
	public static final int OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX = 19;
	public static final int OPTION_XML_STREAMING = 20;
	public static final int OPTION_SQL_UNICODE_STRINGS = 21;
	public static final int OPTION_MEDIATOR_NO_REWRITERULES = 22;
	public static final int OPTION_SERIALIZE = 23;
	public static final int OPTION_MEDIATOR_BUILDERSIZE = 24;
	public static final int OPTION_SAXON_LAZY_CONSTRUCTION_MODE = 25;
	public static final int OPTION_XML_STREAMING_FACTORY = 26;
	public static final int OPTION_INLINE = 27;
	public static final int OPTION_PLANEXPLAIN = 28;
	public static final int OPTION_SAXON_EXPLAIN = 29;
	public static final int OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION = 30;
	public static final int OPTION_SQL_UPDATE_ALGORITHM = 31;
	public static final int OPTION_SQL_UPDATE_DEFER_ALGORITHM = 32;
	public static final int OPTION_SQL_UPDATE_JDBC_BATCH_SIZE = 33;
	public static final int OPTION_STABLE_FILE_COLLECTION = 34;
	public static final int OPTION_SQL_DEFAULT_CATALOG = 35;
	public static final int OPTION_SQL_DEFAULT_SCHEMA = 36;
	public static final int OPTION_SQL_IGNORE_TRAILING_SPACES = 37;
	public static final int OPTION_SQL_SIMPLE_STRING_FUNCTIONS = 38;
	public static final int OPTION_SQL_SPLIT_TOP_LEVEL_EXPR = 39;
	public static final int OPTION_SQL_SIMPLE_FLWOR_TO_LET = 40;
	public static final int OPTION_SQL_RETYPE_NORMALIZED = 41;
	public static final int OPTION_SQL_RETRY_NORMALIZED = 42;
	public static final int OPTION_SQL_RETYPE_FROM_ROOT = 43;
	public static final int OPTION_SQL_NORMALIZE_RETYPE = 44;
	public static final int OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION = 45;
	public static final int OPTION_SQL_FORCE_RETYPE = 46;
	public static final int OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE = 47;
	public static final int OPTION_SQL_KEEP_IF_EXPR = 48;
	public static final int OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS = 49;
	public static final int OPTION_SQL_ORDER_BY_ON_VALUES = 50;
	public static final int OPTION_SQL_PRETTY_SQL = 51;
	public static final int OPTION_SQL_REWRITE_EXISTS_IN_COUNT = 52;
	public static final int OPTION_SQL_CACHED_PREPARE_TIME_TOOLS = 53;
	public static final int OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE = 54;
	public static final int OPTION_SQL_USE_DECORRELATION = 55;
	public static final int OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES = 56;
	public static final int OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS = 57;
	public static final int OPTION_SQL_ORACLE_OUTER_JOIN_BUG = 58;
	public static final int OPTION_SQL_MAX_NORM_LOOP = 59;
	public static final int OPTION_SQL_JDBC_QUERY_TIME_OUT = 60;
	public static final int OPTION_SQL_DO_PRENORMALIZATION_STUFF = 61;
	public static final int OPTION_SQL_DUMMYTABLE = 62;
	public static final int OPTION_SQL_ENABLEFNDOC = 63;
	public static final int OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION = 64;
	public static final int OPTION_STATIC_TYPE_INLINING = 65;
	public static final int OPTION_STATIC_TYPE_INLINING_RECURSION = 66;
	public static final int OPTION_MEDIATOR_AUTOMATIC_UPDATE = 67;
	/**
	 * Built once during class initialisation. Static initialisers run in textual order, so this
	 * runs before the static block that sets Messages, EmptyMap and BuiltInFunctions.
	 * getOptionDefs must therefore not read those fields.
	 */
	public static final OptionDefs optionDefs = getOptionDefs();
	/**
	 * Message catalogue passed to every XQueryException raised here, for example by processPragma.
	 */
	private static final Message Messages;
	/**
	 * Shared empty-map sentinel. collection2Type and tableFunction2Type start as this object and
	 * are swapped for a HashMap on their first add, which the identity checks detect.
	 */
	private static final Map EmptyMap;
	/**
	 * One built-in function context shared by every StaticContext instance.
	 */
	private static final FunctionContext BuiltInFunctions;
	/**
	 * setLanguageType accepts only 2220 or 2221 when assertions are enabled. restoreDefaults puts
	 * back 2220.
	 */
	protected int languageType;
	protected String languageVersion;
	/**
	 * Final, so it is the same object across restoreDefaults calls. createAndAddModule copies it
	 * into each new module.
	 */
	final ModuleProperties moduleDefaults;
	private String documentURIResolver;
	private ModuleURIResolver moduleURIResolver;
	private CollectionURIResolver collectionURIResolver;
	private UpdatingURIResolver updatingURIResolver;
	private boolean allowJavaFunctions = true;
	/**
	 * Null until addInputFunction records its first call, and reset to null by restoreDefaults.
	 */
	private List inputFunctions;
	/**
	 * Starts as the immutable Collections.EMPTY_MAP. The first addExpressionLocationMapping
	 * replaces it with a HashMap, and the other mapping methods compare against the sentinel by
	 * identity before touching it.
	 */
	private Map expressionLocationMapping;
	private boolean hasDocFunction;
	private boolean hasNativeFunction;
	private boolean hasMediatorEvaluate;
	private boolean hasDocumentUriCall;
	private boolean hasExternalVariable;
	/**
	 * isUpdating reports this flag. xufUpdating is separate and can only be set through the
	 * protected setter.
	 */
	private boolean sqlUpdating;
	private boolean xufUpdating;
	/**
	 * Null until setOption, processOption or merge first needs it. It is then created against the
	 * shared optionDefs table.
	 */
	private OptionDecls optionDecls;
	private Map collection2Type;
	private Map tableFunction2Type;
	/**
	 * Every module context, the main module included, in the order added. This order decides which
	 * module wins in the first-match lookups.
	 */
	private ModuleStaticContext[] modules;
	/**
	 * Maps a module URI to the array of contexts that share it, one per location. The null key
	 * holds the main module.
	 */
	private Map modulesMap;
	private ModuleStaticContext mainModule;
	/**
	 * Defaults in restoreDefaults to a document type whose element is untyped.
	 */
	private XQType contextItemType;
	/**
	 * These axis and function-usage flags are not reset by restoreDefaults, unlike the other usage
	 * flags above.
	 */
	private boolean hasReverseAxis;
	private boolean hasFullAxis;
	private boolean hasFnId;
	private boolean hasFnIdRef;
	private boolean hasFnRoot;
	private boolean hasFnLang;
	private boolean hasHttp;
	private boolean hasFnPut;
	/**
	 * Created in the constructor and left untouched by restoreDefaults, so it lives as long as the
	 * context.
	 */
	private SchemaManager schemaManager_;
	static Class class$com$ellefen$xquery$StaticContext;	

	/**
	 * The index passed to set must equal the OPTION_ constant for that option. In a
	 * FixedValueOption the names and values pair by position. Every name beginning with "sql-",
	 * and also "pretty-sql", is an SQL_ADAPTOR option; the others are MEDIATOR options.
	 */
	private static OptionDefs getOptionDefs() {
		OptionDefs definitions = new OptionDefs();
		// A FixedValueOption pairs its names and objects by position. For example the value
		// merge-join matches the second name, so it maps to the second object,
		// OptionDecl.SQL_MERGE_JOIN.
		definitions.set(OPTION_SQL_REWRITE_ALGORITHM, new OptionDefs.FixedValueOption("sql-rewrite-algorithm", OptionDecl.SQL_ADAPTOR, new String[] { "sorted-outer-union", "merge-join", "outer-join", "nested-loop" }, new Object[] { OptionDecl.SQL_SORTED_OUTER_UNION, OptionDecl.SQL_MERGE_JOIN, OptionDecl.SQL_OUTER_JOIN, OptionDecl.SQL_NESTED_LOOP }));
		definitions.set(OPTION_SQL_DECORRELATE_SUBQUERIES, new OptionDefs.BooleanOption("sql-decorrelate-subqueries", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_UNICODE_LITERALS, new OptionDefs.BooleanOption("sql-unicode-literals", OptionDecl.SQL_ADAPTOR));
		// Decimal cast and mediator batch size use their own OptionDef subclasses rather than the
		// generic boolean, integer or string kinds.
		definitions.set(OPTION_SQL_DECIMAL_CAST, new OptionDefs.SqlDecimalCastOption());
		definitions.set(OPTION_MEDIATOR_JOIN_ALGORITHM, new OptionDefs.FixedValueOption("mediator-join-algorithm", OptionDecl.MEDIATOR, new String[] { "in-memory", "nested-loop", "default" }, new Object[] { OptionDecl.MEDIATOR_IN_MEMORY, OptionDecl.MEDIATOR_NESTED_LOOP, OptionDecl.MEDIATOR_DEFAULT }));
		definitions.set(OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES, new OptionDefs.BooleanOption("mediator-sql-external-variable-sequences", OptionDecl.MEDIATOR));
		// The third IntegerOption argument is a placeholder label, such as <precision>, stored
		// with the option definition.
		definitions.set(OPTION_SQL_VARCHAR_CAST, new OptionDefs.IntegerOption("sql-varchar-cast", OptionDecl.SQL_ADAPTOR, "<precision>"));
		definitions.set(OPTION_MEDIATOR_BATCHSIZE, new OptionDefs.MediatorBatchSizeOption());
		definitions.set(OPTION_MEDIATOR_PASS_THROUGH, new OptionDefs.StringOption("mediator-pass-through", OptionDecl.MEDIATOR));
		definitions.set(OPTION_MEDIATOR_XML_SINGLESOURCE, new OptionDefs.BooleanOption("mediator-xml-singlesource", OptionDecl.MEDIATOR));
		definitions.set(OPTION_DETECT_XPST0005, new OptionDefs.BooleanOption("detect-XPST0005", OptionDecl.MEDIATOR));
		definitions.set(OPTION_SQL_SYBASE_USE_DERIVED_TABLES, new OptionDefs.BooleanOption("sql-sybase-use-derived-tables", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_GET_NODE_ID_SUPPORTED, new OptionDefs.BooleanOption("sql-get-node-id-supported", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_MEDIATOR_PRESERVE_IDENTITY, new OptionDefs.BooleanOption("mediator-preserve-identity", OptionDecl.MEDIATOR));
		definitions.set(OPTION_MEDIATOR_LOOPINVARIANTS, new OptionDefs.FixedValueOption("mediator-loopinvariants", OptionDecl.MEDIATOR, new String[] { "inline-for-join", "no-inline-for-join", "default" }, new Object[] { OptionDecl.MEDIATOR_INLINE_FOR_JOIN, OptionDecl.MEDIATOR_NO_INLINE_FOR_JOIN, OptionDecl.MEDIATOR_DEFAULT }));
		definitions.set(OPTION_SQL_SYBASE_TEMPTABLE_INDEX, new OptionDefs.BooleanOption("sql-sybase-temptable-index", OptionDecl.SQL_ADAPTOR));
		// The slot constant and the option name differ here: slot 18 is named
		// xml-document-projection. Name lookups use the string, not the constant.
		definitions.set(OPTION_XML_DOCUMENT_PROJECTION_INDEX, new OptionDefs.BooleanOption("xml-document-projection", OptionDecl.MEDIATOR));
		definitions.set(OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX, new OptionDefs.BooleanOption("xml-document-projection-interning", OptionDecl.MEDIATOR));
		definitions.set(OPTION_XML_STREAMING, new OptionDefs.BooleanOption("xml-streaming", OptionDecl.MEDIATOR));
		definitions.set(OPTION_SQL_UNICODE_STRINGS, new OptionDefs.BooleanOption("sql-unicode-strings", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_MEDIATOR_NO_REWRITERULES, new OptionDefs.BooleanOption("mediator-no-rewriterules", OptionDecl.MEDIATOR));
		// serialize and plan-explain are key/value options rather than single scalar values.
		definitions.set(OPTION_SERIALIZE, new OptionDefs.KeyValueOption("serialize", OptionDecl.MEDIATOR));
		definitions.set(OPTION_MEDIATOR_BUILDERSIZE, new OptionDefs.IntegerOption("mediator-buildersize", OptionDecl.MEDIATOR, "<size>"));
		definitions.set(OPTION_SAXON_LAZY_CONSTRUCTION_MODE, new OptionDefs.BooleanOption("saxon-lazy-construction-mode", OptionDecl.MEDIATOR));
		definitions.set(OPTION_XML_STREAMING_FACTORY, new OptionDefs.StringOption("xml-streaming-factory", OptionDecl.MEDIATOR));
		definitions.set(OPTION_INLINE, new OptionDefs.BooleanOption("inline", OptionDecl.MEDIATOR));
		definitions.set(OPTION_PLANEXPLAIN, new OptionDefs.KeyValueOption("plan-explain", OptionDecl.MEDIATOR));
		definitions.set(OPTION_SAXON_EXPLAIN, new OptionDefs.BooleanOption("saxon-explain", OptionDecl.MEDIATOR));
		definitions.set(OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION, new OptionDefs.BooleanOption("mediator-conditional-path-evaluation", OptionDecl.MEDIATOR));
		definitions.set(OPTION_SQL_UPDATE_ALGORITHM, new OptionDefs.FixedValueOption("sql-update-algorithm", OptionDecl.SQL_ADAPTOR, new String[] { "detect", "defer" }, new Object[] { OptionDecl.SQL_UPDATE_DETECT, OptionDecl.SQL_UPDATE_DEFER }));
		definitions.set(OPTION_SQL_UPDATE_DEFER_ALGORITHM, new OptionDefs.FixedValueOption("sql-update-defer-algorithm", OptionDecl.SQL_ADAPTOR, new String[] { "default", "gtemp-table", "temp-table", "jdbc-batch" }, new Object[] { OptionDecl.SQL_UPDATE_DEFER_DEFAULT, OptionDecl.SQL_UPDATE_DEFER_GTEMPTABLE, OptionDecl.SQL_UPDATE_DEFER_TEMPTABLE, OptionDecl.SQL_UPDATE_DEFER_JDBCBATCH }));
		definitions.set(OPTION_SQL_UPDATE_JDBC_BATCH_SIZE, new OptionDefs.IntegerOption("sql-update-jdbc-batch-size", OptionDecl.SQL_ADAPTOR, "<size>"));
		definitions.set(OPTION_STABLE_FILE_COLLECTION, new OptionDefs.BooleanOption("stable-file-collection", OptionDecl.MEDIATOR));
		definitions.set(OPTION_SQL_DEFAULT_CATALOG, new OptionDefs.StringOption("sql-default-catalog", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_DEFAULT_SCHEMA, new OptionDefs.StringOption("sql-default-schema", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_IGNORE_TRAILING_SPACES, new OptionDefs.BooleanOption("sql-ignore-trailing-spaces", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_SIMPLE_STRING_FUNCTIONS, new OptionDefs.BooleanOption("sql-simple-string-functions", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_SPLIT_TOP_LEVEL_EXPR, new OptionDefs.BooleanOption("sql-split-top-level-expr", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_SIMPLE_FLWOR_TO_LET, new OptionDefs.BooleanOption("sql-simple-flwor-to-let", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_RETYPE_NORMALIZED, new OptionDefs.BooleanOption("sql-retype-normalized", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_RETRY_NORMALIZED, new OptionDefs.BooleanOption("sql-retry-normalized", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_RETYPE_FROM_ROOT, new OptionDefs.BooleanOption("sql-retype-from-root", OptionDecl.SQL_ADAPTOR));
		// Example: the value deep selects OptionDecl.TVRETYPING_DEEP, the second entry of each
		// array.
		definitions.set(OPTION_SQL_NORMALIZE_RETYPE, new OptionDefs.FixedValueOption("sql-normalize-retype", OptionDecl.SQL_ADAPTOR, new String[] { "always", "deep", "shallow" }, new Object[] { OptionDecl.TVRETYPING_ALWAYS, OptionDecl.TVRETYPING_DEEP, OptionDecl.TVRETYPING_SHALLOW }));
		definitions.set(OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION, new OptionDefs.BooleanOption("sql-local-retype-normalize-optimization", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_FORCE_RETYPE, new OptionDefs.FixedValueOption("sql-force-retype", OptionDecl.SQL_ADAPTOR, new String[] { "yes", "no", "changed" }, new Object[] { OptionDecl.FORCE_RETYPE_YES, OptionDecl.FORCE_RETYPE_NO, OptionDecl.FORCE_RETYPE_CHANGED }));
		definitions.set(OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE, new OptionDefs.BooleanOption("sql-build-exists-top-predicate", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_KEEP_IF_EXPR, new OptionDefs.BooleanOption("sql-keep-if-expr", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS, new OptionDefs.BooleanOption("sql-simple-convert-functions", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_ORDER_BY_ON_VALUES, new OptionDefs.FixedValueOption("sql-order-by-on-values", OptionDecl.SQL_ADAPTOR, new String[] { "yes", "no", "noSubquery" }, new Object[] { OptionDecl.ORDER_BY_ON_VALUES_YES, OptionDecl.ORDER_BY_ON_VALUES_NO, OptionDecl.ORDER_BY_ON_VALUES_NO_SUBQUERY }));
		definitions.set(OPTION_SQL_PRETTY_SQL, new OptionDefs.BooleanOption("pretty-sql", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_REWRITE_EXISTS_IN_COUNT, new OptionDefs.FixedValueOption("sql-rewrite-exists-into-count", OptionDecl.SQL_ADAPTOR, new String[] { "yes", "no", "inCase" }, new Object[] { OptionDecl.REWRITE_EXISTS_TO_COUNT_IN_YES, OptionDecl.REWRITE_EXISTS_TO_COUNT_IN_NO, OptionDecl.REWRITE_EXISTS_TO_COUNT_IN_CASE }));
		definitions.set(OPTION_SQL_CACHED_PREPARE_TIME_TOOLS, new OptionDefs.BooleanOption("sql-cache-prepare-time-tools", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE, new OptionDefs.BooleanOption("sql-ora10-use-binary-float-double", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_USE_DECORRELATION, new OptionDefs.BooleanOption("sql-use-decorrelation", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES, new OptionDefs.BooleanOption("sql-extra-checks-trailing-spaces", OptionDecl.SQL_ADAPTOR));
		// The option name does not follow the constant name, so getOptionIndexFromName must be
		// given the string as written here.
		definitions.set(OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS, new OptionDefs.BooleanOption("sql-db2zos-inline-string-functions-calls", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_ORACLE_OUTER_JOIN_BUG, new OptionDefs.BooleanOption("sql-oracle-outer-join-bug", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_MAX_NORM_LOOP, new OptionDefs.IntegerOption("sql-max-norm-loop", OptionDecl.SQL_ADAPTOR, "<count>"));
		definitions.set(OPTION_SQL_JDBC_QUERY_TIME_OUT, new OptionDefs.IntegerOption("sql-jdbc-query-timeout", OptionDecl.SQL_ADAPTOR, "<count>"));
		definitions.set(OPTION_SQL_DO_PRENORMALIZATION_STUFF, new OptionDefs.BooleanOption("sql-do-prenormalization-stuff", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_DUMMYTABLE, new OptionDefs.StringOption("sql-dummy-table", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_ENABLEFNDOC, new OptionDefs.BooleanOption("sql-adaptor-enable-fndoc", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION, new OptionDefs.BooleanOption("sql-enable-unique-index-optimization", OptionDecl.SQL_ADAPTOR));
		definitions.set(OPTION_STATIC_TYPE_INLINING, new OptionDefs.BooleanOption("static-type-inlining", OptionDecl.MEDIATOR));
		definitions.set(OPTION_STATIC_TYPE_INLINING_RECURSION, new OptionDefs.BooleanOption("static-type-inlining-for-recursive-functions", OptionDecl.MEDIATOR));
		definitions.set(OPTION_MEDIATOR_AUTOMATIC_UPDATE, new OptionDefs.BooleanOption("automatic-update", OptionDecl.MEDIATOR));
		return definitions;
	}

	/**
	 * Looks up a definition by its OPTION_ number in the shared table.
	 */
	public static OptionDefs.OptionDef getOptionByIndex(int index) {
		return optionDefs.getOptionByNumber(index);
	}

	public static String getOptionNameFromIndex(int index) {
		return optionDefs.getOptionNameFromIndex(index);
	}

	/**
	 * Reverse of getOptionNameFromIndex. What comes back for an unknown name is decided by
	 * OptionDefs.
	 */
	public static int getOptionIndexFromName(String name) {
		return optionDefs.getOptionNumberFromName(name);
	}

	/**
	 * Turns the raw text for option number nr into the typed value its definition describes. For a
	 * FixedValueOption, for example, the text is mapped to its paired object. Invalid text can
	 * raise XQueryException from OptionDefs.
	 */
	public static Object typeOptionValue(int nr, String value) throws XQueryException {
		return optionDefs.typeOptionValue(nr, value);
	}

	public static boolean isSQLOption(int nr) {
		return optionDefs.isSQLOption(nr);
	}

	public static boolean isMediatorOption(int nr) {
		return optionDefs.isMediatorOption(nr);
	}

	/**
	 * Parses a delimited key/value string into a Properties object.
	 */
	public static Properties convertToProperties(String mediator_pass_through) throws XQueryException {
		Properties result = new Properties();
		// The parser is configured with comma, backslash and brace characters. validate accepts
		// every pair and isMultiValueKey always answers false, so parser.get returns one string
		// per key.
		KeyValueParser.Control control = new KeyValueParser.Control(',', ',', '\\', '{', '}', true) {
			public void validate(String key, String[] values) throws XQueryException {
			}

			public boolean isMultiValueKey(String key) {
				return false;
			}

		};
		KeyValueParser parser = new KeyValueParser(mediator_pass_through, control);
		Iterator i = parser.keys();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = parser.get(key);
			// Keys and values are trimmed before storing. Two keys that become equal after
			// trimming collapse into one entry, and the later put wins.
			result.put(key.trim(), value.trim());
		}

		return result;
	}

	public static FunctionContext getBuiltInFunctions() {
		return BuiltInFunctions;
	}

	/**
	 * Consults only the built-in context, so user-defined functions with the same name are not
	 * returned.
	 */
	public static FunctionDecl[] getBuiltInFunction(QName functionName) {
		assert functionName != null;
		return BuiltInFunctions.getFunction(functionName);
	}

	public SchemaManager getSchemaManager() {
		return schemaManager_;
	}

	/**
	 * Returns null when the numeric id has no built-in name. A null argument list counts as zero
	 * arguments when the arity is matched.
	 */
	public static FunctionCall createBuiltInFunctionCall(int id, ExpressionList argument) {
		QName functionName = FunctionCall.getBuiltInFunctionName(id);
		if (functionName == null) {
			return null;
		} else {
			int argumentCount = argument == null ? 0 : argument.size();
			FunctionDecl functionDecl[] = BuiltInFunctions.getFunction(functionName, argumentCount);
			// The check runs only with assertions enabled. Without them, an empty declaration
			// array is passed straight to FunctionDecl.createFunctionCall.
			assert functionDecl.length > 0 : (new StringBuffer()).append("No declarations found for built-in function ").append(functionName).append('(').append(argumentCount).append(')').toString();
			return FunctionDecl.createFunctionCall(functionDecl, argument);
		}
	}

	/**
	 * The maps and moduleDefaults must exist before restoreDefaults runs, because it clears
	 * collection2Type, tableFunction2Type and modulesMap and resets moduleDefaults.
	 */
	public StaticContext() {
		moduleDefaults = new ModuleProperties();
		collection2Type = EmptyMap;
		tableFunction2Type = EmptyMap;
		modulesMap = new HashMap();
		restoreDefaults();
		schemaManager_ = com.ellefen.xml.schema.SchemaManager.newInstance();
	}

	/**
	 * Resets the language settings, resolvers, options, modules and most usage flags so the
	 * context can be reused. clear keeps the same map objects, so a HashMap that replaced the
	 * EmptyMap sentinel stays in place after this call.
	 */
	public void restoreDefaults() {
		languageType = 2220;
		languageVersion = "1.1";
		moduleDefaults.restoreDefaults();
		documentURIResolver = null;
		// Each resolver goes back to its shared singleton implementation. The setters below reject
		// null only when assertions are enabled.
		moduleURIResolver = ModuleURIResolverImpl.Singleton;
		collectionURIResolver = CollectionURIResolverImpl.Singleton;
		updatingURIResolver = UpdatingURIResolverImpl.Singleton;
		allowJavaFunctions = true;
		inputFunctions = null;
		// Putting the sentinel back makes the next addExpressionLocationMapping allocate a fresh
		// map.
		expressionLocationMapping = Collections.EMPTY_MAP;
		hasDocFunction = false;
		hasNativeFunction = false;
		hasMediatorEvaluate = false;
		hasDocumentUriCall = false;
		hasExternalVariable = false;
		sqlUpdating = false;
		xufUpdating = false;
		optionDecls = null;
		collection2Type.clear();
		tableFunction2Type.clear();
		// The modules array is emptied and mainModule cleared together, which keeps hasModules and
		// the lookups consistent.
		modules = ModuleStaticContext.EmptyArray;
		modulesMap.clear();
		mainModule = null;
		contextItemType = XQType.createDocument(XQType.createElementUntyped());
	}

	public String getLanguageVersion() {
		return languageVersion;
	}

	/**
	 * The null check is only an assertion, so it runs only with assertions enabled.
	 */
	public void setLanguageVersion(String version) {
		assert version != null;
		languageVersion = version;
	}

	public int getLanguageType() {
		return languageType;
	}

	public void setLanguageType(int type) {
		assert type == 2220 || type == 2221;
		languageType = type;
	}

	public boolean isAllowJavaFunctions() {
		return allowJavaFunctions;
	}

	public void setAllowJavaFunctions(boolean allowJavaFunctions) {
		this.allowJavaFunctions = allowJavaFunctions;
	}

	public ModuleProperties getModuleDefaults() {
		return moduleDefaults;
	}

	public String getDocumentURIResolver() {
		return documentURIResolver;
	}

	public void setDocumentURIResolver(String documentURIResolver) {
		this.documentURIResolver = documentURIResolver;
	}

	/**
	 * Accepts only functions whose namespace matches the SQL adaptor namespace literal. These are
	 * added to the main module, so a main module must already be registered. Any other namespace
	 * throws UnsupportedOperationException.
	 */
	public void addFunction(FunctionDecl function) {
		String namespaceURI = function.getName().getNamespaceURI();
		if (namespaceURI == "http://www.datadirect.com/xquery/sql-adaptor") {
			mainModule.addFunction(function);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public Iterator getExternalUserDefinedFunctions() {
		return new ExternalUserDefinedIterator();
	}

	/**
	 * With no modules, the built-in context answers directly. Otherwise modules are asked in
	 * insertion order and the first non-empty result is returned. In that branch BuiltInFunctions
	 * is not asked at all.
	 */
	public FunctionDecl[] getFunction(QName qname, int nrArgs) {
		FunctionDecl result[] = null;
		if (modules.length == 0) {
			result = BuiltInFunctions.getFunction(qname, nrArgs);
		} else {
			// when no module matches, the last module's (empty) result is returned
			for (int i = 0; i < modules.length; i++) {
				result = modules[i].getFunction(qname, nrArgs);
				if (result.length > 0) {
					break;
				}
			}

		}
		return result;
	}

	/**
	 * Searches in the opposite order to the arity overload: if built-ins declare the name, only
	 * they are returned. Otherwise the user-defined declarations of all modules are joined in
	 * module order. For example, f#1 in module A and f#2 in module B yield [A's f#1, B's f#2].
	 */
	public FunctionDecl[] getFunction(QName qname) {
		FunctionDecl result[] = BuiltInFunctions.getFunction(qname);
		if (result.length > 0) {
			return result;
		}
		result = null;
		for (int i = 0; i < modules.length; i++) {
			FunctionDecl another[] = modules[i].getUserDefinedFunction(qname);
			if (another != null) {
				if (result == null) {
					result = another;
				} else {
					FunctionDecl source[] = result;
					result = new FunctionDecl[source.length + another.length];
					System.arraycopy(source, 0, result, 0, source.length);
					System.arraycopy(another, 0, result, source.length, another.length);
				}
			}
		}

		if (result == null) {
			// When no module knows the name, the shared empty array is returned instead of null.
			result = EmptyFunctionDeclArray;
		}
		return result;
	}

	/**
	 * Yields the built-in functions first, then each module's user-defined functions in module
	 * order.
	 */
	public Iterator getFunctions() {
		return new FunctionIterator();
	}

	public Iterator getUserDefinedFunctions() {
		return getUserDefinedFunctions(false);
	}

	/**
	 * The snapshot flag is passed unchanged to each module's getUserDefinedFunctions.
	 */
	public Iterator getUserDefinedFunctions(boolean snapshot) {
		return new UserDefinedFunctionIterator(snapshot);
	}

	/**
	 * Modules are checked before built-ins, and the first positive answer returns.
	 */
	public boolean isInScopeFunction(QName name, int nrArgs) {
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].isInScopeFunction(name, nrArgs)) {
				return true;
			}
		}

		return BuiltInFunctions.isInScopeFunction(name, nrArgs);
	}

	public boolean isInScopeFunction(QName name) {
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].isInScopeFunction(name)) {
				return true;
			}
		}

		return BuiltInFunctions.isInScopeFunction(name);
	}

	/**
	 * Returns every module that has the name in scope, in module order. Returns null rather than
	 * an empty array when none match, so callers must test for null.
	 */
	public ModuleStaticContext[] getModuleOfFunction(QName name) {
		assert name != null;
		ModuleStaticContext result[] = null;
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].isInScopeFunction(name)) {
				if (result == null) {
					result = (new ModuleStaticContext[] { modules[i]
					});
				} else {
					ModuleStaticContext source[] = result;
					result = new ModuleStaticContext[source.length + 1];
					System.arraycopy(source, 0, result, 0, source.length);
					result[source.length] = modules[i];
				}
			}
		}

		return result;
	}

	/**
	 * Only the first module in insertion order that has the name and arity in scope is returned.
	 */
	public ModuleStaticContext getModuleOfFunction(QName name, int nrArgs) {
		assert name != null;
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].isInScopeFunction(name, nrArgs)) {
				return modules[i];
			}
		}

		return null;
	}

	/**
	 * Zero and one module are answered directly. With more than one, an ExternalVariableIterator
	 * chains each module's external variables in module order.
	 */
	public Iterator getExternalVariables() {
		switch (modules.length) {
			case 0:
				return EmptyIterator.Instance;

			case 1:
				return modules[0].getExternalVariables();
		}
		return new ExternalVariableIterator();
	}

	/**
	 * Adds up the per-module counts, using the same zero- and one-module shortcuts as
	 * getExternalVariables.
	 */
	public int nrOfExternalVariables() {
		switch (modules.length) {
			case 0:
				return 0;

			case 1:
				return modules[0].nrOfExternalVariables();
		}
		int result = 0;
		for (int i = 0; i < modules.length; i++) {
			result += modules[i].nrOfExternalVariables();
		}

		return result;
	}

	public Iterator getPrologVariables() {
		switch (modules.length) {
			case 0:
				return EmptyIterator.Instance;

			case 1:
				return modules[0].getPrologVariables();
		}
		return new PrologVariableIterator();
	}

	/**
	 * The first module in insertion order that declares the variable wins. Null means no module
	 * declares it.
	 */
	public VarDecl getVariable(QName variable) {
		assert variable != null;
		for (int i = 0; i < modules.length; i++) {
			VarDecl another = modules[i].getVariable(variable);
			if (another != null) {
				return another;
			}
		}

		return null;
	}

	public ModuleStaticContext getModuleOfVariable(QName variable) {
		assert variable != null;
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].isInScopeVariable(variable)) {
				return modules[i];
			}
		}

		return null;
	}

	public ModuleURIResolver getModuleURIResolver() {
		return moduleURIResolver;
	}

	public void setModuleURIResolver(ModuleURIResolver moduleURIResolver) {
		assert moduleURIResolver != null;
		this.moduleURIResolver = moduleURIResolver;
	}

	public CollectionURIResolver getCollectionURIResolver() {
		return collectionURIResolver;
	}

	public void setCollectionURIResolver(CollectionURIResolver collectionURIResolver) {
		assert collectionURIResolver != null;
		this.collectionURIResolver = collectionURIResolver;
	}

	public UpdatingURIResolver getUpdatingURIResolver() {
		return updatingURIResolver;
	}

	public void setUpdatingURIResolver(UpdatingURIResolver updatingURIResolver) {
		assert updatingURIResolver != null;
		this.updatingURIResolver = updatingURIResolver;
	}

	/**
	 * Records calls in order. A doc call, or a call flagged as a file collection, also sets
	 * hasDocFunction, which only restoreDefaults clears again.
	 */
	public void addInputFunction(FunctionCall call) {
		assert call != null;
		if (inputFunctions == null) {
			inputFunctions = new ArrayList(1);
		}
		inputFunctions.add(call);
		if (call.getBuiltInFunction() == com.ellefen.xquery.BuiltInFunctions.FN_DOC || call.isFileCollection()) {
			hasDocFunction = true;
		}
	}

	public Iterator getInputFunctions() {
		if (inputFunctions == null) {
			return EmptyIterator.Instance;
		} else {
			return inputFunctions.iterator();
		}
	}

	/**
	 * A second call with the same expressionId replaces the stored location.
	 */
	public void addExpressionLocationMapping(String expressionId, MappedExpressionLocation location) {
		assert expressionId != null && location != null;
		if (expressionLocationMapping == Collections.EMPTY_MAP) {
			expressionLocationMapping = new HashMap(1);
		}
		expressionLocationMapping.put(expressionId, location);
	}

	/**
	 * Afterwards both ids point at the same location object. Nothing happens while no mapping
	 * exists or when oldId is unknown.
	 */
	public void addExpressionLocationMappingAlias(String oldId, String newId) {
		assert oldId != null && newId != null;
		if (expressionLocationMapping == Collections.EMPTY_MAP) {
			return;
		}
		if (expressionLocationMapping.containsKey(oldId)) {
			expressionLocationMapping.put(newId, expressionLocationMapping.get(oldId));
		}
	}

	/**
	 * Moves the location from oldId to newId and reports whether anything moved. Any existing
	 * entry under newId is overwritten.
	 */
	public boolean renameExpressionLocationMapping(String oldId, String newId) {
		assert oldId != null && newId != null;
		if (expressionLocationMapping == Collections.EMPTY_MAP) {
			return false;
		}
		Object result = expressionLocationMapping.remove(oldId);
		if (result != null) {
			expressionLocationMapping.put(newId, result);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns either the live HashMap or the immutable empty sentinel. A put on the sentinel
	 * throws UnsupportedOperationException, so callers should add through
	 * addExpressionLocationMapping.
	 */
	public Map getExpressionLocationMapping() {
		return expressionLocationMapping;
	}

	public boolean hasDocFunction() {
		return hasDocFunction;
	}

	/**
	 * Appends by copying into an array one longer and assigning it. Iterators built earlier over
	 * the old array keep walking it and do not see the new module.
	 */
	public void addModule(ModuleStaticContext moduleStaticContext) {
		assert moduleStaticContext != null;
		String moduleURI = moduleStaticContext.getModuleURI();
		ModuleStaticContext temp[] = modules;
		modules = new ModuleStaticContext[temp.length + 1];
		System.arraycopy(temp, 0, modules, 0, temp.length);
		modules[temp.length] = moduleStaticContext;
		if (moduleURI == null) {
			// a module without a module URI is the main module
			modulesMap.put(moduleURI, (new ModuleStaticContext[] { moduleStaticContext
			}));
			mainModule = moduleStaticContext;
		} else {
			// Several modules may share a URI when their locations differ. They are kept in an
			// array in the order they were added.
			ModuleStaticContext uriModules[] = (ModuleStaticContext[]) modulesMap.get(moduleURI);
			if (uriModules == null) {
				uriModules = (new ModuleStaticContext[] { moduleStaticContext
				});
			} else {
				ModuleStaticContext source[] = uriModules;
				uriModules = new ModuleStaticContext[source.length + 1];
				System.arraycopy(source, 0, uriModules, 0, source.length);
				uriModules[source.length] = moduleStaticContext;
			}
			modulesMap.put(moduleURI, uriModules);
		}
		// Gives the module a reference back to this context.
		moduleStaticContext.setStaticContext(this);
	}

	/**
	 * Every default property passes TrueFilter, so a new module starts with all of moduleDefaults
	 * before it is registered.
	 */
	ModuleStaticContext createAndAddModule(String moduleURI, String locationURI, String modulePrefix) throws XQueryException {
		ModuleStaticContext moduleStaticContext = new ModuleStaticContext(moduleURI, locationURI, modulePrefix);
		moduleStaticContext.merge(moduleDefaults, new TrueFilter());
		addModule(moduleStaticContext);
		return moduleStaticContext;
	}

	/**
	 * Moves a module to a new URI key in modulesMap. The old key is read from the context itself,
	 * so this must run while the context still reports its old URI. The new URI must not be in use
	 * yet.
	 */
	void moduleChanged(ModuleStaticContext context, String moduleURI) {
		assert context != null;
		assert !modulesMap.containsKey(moduleURI);
		String currentModuleURI = context.getModuleURI();
		assert !StringUtility.equals(currentModuleURI, moduleURI);
		ModuleStaticContext instant[] = (ModuleStaticContext[]) modulesMap.get(currentModuleURI);
		// When the old URI is shared, the module is removed by copying the entries around its
		// position. For example, [a, b, c] with context b becomes [a, c] under the old key.
		if (instant.length != 1) {
			int i = 0;
			do {
				if (i >= instant.length) {
					break;
				}
				if (context == instant[i]) {
					ModuleStaticContext source[] = instant;
					instant = new ModuleStaticContext[instant.length - 1];
					System.arraycopy(source, 0, instant, 0, i);
					System.arraycopy(source, i + 1, instant, i, source.length - i - 1);
					break;
				}
				i++;
			} while (true);
			assert instant != (ModuleStaticContext[]) modulesMap.get(currentModuleURI);
			modulesMap.put(currentModuleURI, instant);
			// After the shortened array is written back under the old key, a new one-element array
			// holds the moved module for the new key.
			instant = new ModuleStaticContext[] { context };
		} else {
			assert instant[0] == context;
			// When the module was the only one under its URI, the old key is dropped and its
			// one-element array is reused for the new key.
			modulesMap.remove(currentModuleURI);
		}
		modulesMap.put(moduleURI, instant);
		// Moving to the null URI makes the module the main module. Moving away from the null URI
		// clears mainModule.
		if (moduleURI == null) {
			assert mainModule == null;
			mainModule = context;
		} else if (currentModuleURI == null) {
			mainModule = null;
		}
	}

	public ModuleStaticContext getMainModule() {
		return mainModule;
	}

	/**
	 * A null module URI must come with a null location and returns the single main module entry.
	 * Any other URI needs a location and returns the module whose location URI equals it. For
	 * example, with URI u at locations x and y, getModule(u, y) returns the second.
	 */
	public ModuleStaticContext getModule(String moduleURI, String locationURI) {
		assert moduleURI == null ? locationURI == null : locationURI != null;
		ModuleStaticContext instant[] = (ModuleStaticContext[]) modulesMap.get(moduleURI);
		if (instant == null) {
			return null;
		}
		if (moduleURI == null) {
			assert instant.length == 1;
			return instant[0];
		}
		for (int i = 0; i < instant.length; i++) {
			if (locationURI.equals(instant[i].getLocationURI())) {
				return instant[i];
			}
		}

		return null;
	}

	/**
	 * The filter drops the null key, so the main module's missing URI is never reported.
	 */
	public Iterator getModuleURIs() {
		return new ModuleURIIterator(modulesMap.keySet().iterator());
	}

	public Iterator getModules() {
		if (modules.length == 0) {
			return EmptyIterator.Instance;
		} else {
			return new ArrayIterator(modules);
		}
	}

	/**
	 * Returns the array stored in modulesMap without copying it, or null for an unknown URI.
	 * addModule and moduleChanged assign new arrays instead of editing stored ones.
	 */
	public ModuleStaticContext[] getModules(String moduleURI) {
		return (ModuleStaticContext[]) modulesMap.get(moduleURI);
	}

	/**
	 * hasModule(null) is true only after a main module has been added.
	 */
	public boolean hasModule(String moduleURI) {
		return modulesMap.containsKey(moduleURI);
	}

	/**
	 * Finds a module by URI and location. An unknown URI answers false before any location is
	 * compared.
	 */
	public boolean hasModule(String moduleURI, String locationURI) {
		assert locationURI != null;
		ModuleStaticContext instant[] = (ModuleStaticContext[]) modulesMap.get(moduleURI);
		if (instant == null) {
			return false;
		}
		for (int i = 0; i < instant.length; i++) {
			if (locationURI.equals(instant[i].getLocationURI())) {
				return true;
			}
		}

		return false;
	}

	// true if at least one module other than the main module is present
	public boolean hasModules() {
		if (modules.length == 1) {
			return mainModule == null;
		} else {
			return modules.length > 1;
		}
	}

	public boolean hasNativeFunction() {
		return hasNativeFunction;
	}

	public void setNativeFunction(boolean b) {
		hasNativeFunction = b;
	}

	public boolean hasMediatorEvaluate() {
		return hasMediatorEvaluate;
	}

	public void setMediatorEvaluate(boolean b) {
		hasMediatorEvaluate = b;
	}

	public boolean hasDocumentUriCall() {
		return hasDocumentUriCall;
	}

	public void setDocumentUriCall(boolean b) {
		hasDocumentUriCall = b;
	}

	public boolean hasExternalVariable() {
		return hasExternalVariable;
	}

	public void setExternalVariable(boolean b) {
		hasExternalVariable = b;
	}

	/**
	 * These are plain flag accessors that callers set while analysing a query. restoreDefaults
	 * does not reset them.
	 */
	public boolean hasReverseAxis() {
		return hasReverseAxis;
	}

	public void setReverseAxis(boolean b) {
		hasReverseAxis = b;
	}

	public boolean hasFullAxis() {
		return hasFullAxis;
	}

	public void setFullAxis(boolean b) {
		hasFullAxis = b;
	}

	public boolean hasFnLang() {
		return hasFnLang;
	}

	public void setFnLang(boolean b) {
		hasFnLang = b;
	}

	public boolean hasFnRoot() {
		return hasFnRoot;
	}

	public void setFnRoot(boolean b) {
		hasFnRoot = b;
	}

	public boolean hasFnIdRef() {
		return hasFnIdRef;
	}

	public void setFnIdRef(boolean b) {
		hasFnIdRef = b;
	}

	public boolean hasFnId() {
		return hasFnId;
	}

	public void setFnId(boolean b) {
		hasFnId = b;
	}

	public boolean hasFnPut() {
		return hasFnPut;
	}

	public void setFnPut(boolean b) {
		hasFnPut = b;
	}

	public boolean hasHttp() {
		return hasHttp;
	}

	public void setHttp(boolean b) {
		hasHttp = b;
	}

	/**
	 * Reports the SQL updating flag only. The XUF flag has its own getter.
	 */
	public boolean isUpdating() {
		return sqlUpdating;
	}

	public void setUpdating(boolean updating) {
		sqlUpdating = updating;
	}

	public boolean isXufUpdating() {
		return xufUpdating;
	}

	protected void setXufUpdating(boolean updating) {
		xufUpdating = updating;
	}

	/**
	 * The first call replaces the EmptyMap sentinel with a HashMap. Adding a name again replaces
	 * its type.
	 */
	public void addCollection(String name, XQType type) {
		if (collection2Type == EmptyMap) {
			collection2Type = new HashMap();
		}
		collection2Type.put(name, type);
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public XQType getCollection(String name) {
		return (XQType) collection2Type.get(name);
	}

	/**
	 * Works like addCollection, with its own map that starts as the same sentinel.
	 */
	public void addTableFunctionType(String name, XQType type) {
		if (tableFunction2Type == EmptyMap) {
			tableFunction2Type = new HashMap();
		}
		tableFunction2Type.put(name, type);
	}

	public XQType getTableFunctionType(String name) {
		return (XQType) tableFunction2Type.get(name);
	}

	void processPragma(Pragma pragma) throws XQueryException {
		String quantity = pragma.getName().getNamespaceURI();
		java.lang.String msg = "http://www.datadirect.com/xquery";
		if (quantity.compareToIgnoreCase(msg) != 0) {
			return;
		}
		quantity = pragma.getName().getLocalPart();
		if ("evaluate-in-memory".equals(quantity) || "mediator-evaluate".equals(quantity)) {
			if (pragma.getContent().trim().length() > 0) {
				Object insert[] = { Integer.toString(pragma.getLineNumber()), Integer.toString(pragma.getColumnNumber()), quantity };
				throw new XQueryException("SC0011", Messages, insert);
			}
			pragma.setTypedContent(Pragma.MEDIATOR_EVALUATE);
			setMediatorEvaluate(true);
		} else {
			Object insert[] = { Integer.toString(pragma.getName().getLineNumber()), Integer.toString(pragma.getName().getColumnNumber()), quantity, msg };
			throw new XQueryException("SC0012", Messages, insert);
		}
	}

	public OptionDecls getOptionDecls() {
		return optionDecls;
	}

	/**
	 * Builds the main-module expression. The main module's prolog is regenerated through the
	 * filter, then every option declaration the filter accepts is cloned into its declarations. A
	 * prolog and declaration list are created only when options exist. With neither a main module
	 * nor options, the prolog stays null.
	 */
	public MainModule createQuery(Expression expression, Filter filter) throws XQueryException {
		assert expression != null;
		assert filter != null;
		Prolog prolog = null;
		ExpressionList declarations = null;
		if (mainModule != null) {
			prolog = mainModule.createProlog(filter);
			declarations = prolog.getDeclarations();
		}
		if (optionDecls != null) {
			if (declarations == null) {
				if (prolog == null) {
					prolog = new Prolog();
				}
				declarations = new DefaultExpressionList();
				prolog.setDeclarations(declarations);
			}
			for (Iterator iterator = optionDecls.getAllOptionDecls(); iterator.hasNext();) {
				OptionDecl decl = (OptionDecl) iterator.next();
				if (filter.acceptOption(decl)) {
					declarations.add(decl.cloneExpression());
				}
			}

		}
		// The main module built here gets a null first argument.
		return new MainModule(null, prolog, expression);
	}

	/**
	 * The result size is one slot for the query plus one for each non-main module. Main plus two
	 * libraries gives 3, and two libraries with no main module also gives 3. Slot 0 always holds
	 * createQuery's result.
	 */
	public Module[] createQueryModules(Expression expression, Filter filter) throws XQueryException {
		assert expression != null;
		assert filter != null;
		Module result[] = new Module[mainModule != null ? modules.length : modules.length + 1];
		result[0] = createQuery(expression, filter);
		int count = 1;
		for (int i = 0; i < modules.length; i++) {
			ModuleStaticContext context = modules[i];
			if (context == mainModule) {
				continue;
			}
			String importPrefix = context.getModulePrefix();
			// When namespaces are accepted, the module's own import prefix is removed from the
			// module context before its prolog is generated.
			if (filter.acceptNamespaces()) {
				context.removeNamespace(importPrefix);
			}
			Prolog prolog = context.createProlog(filter);
			String locationURI = context.getLocationURI();
			// The library declaration pairs the import prefix with the module URI as a string
			// literal. The location URI is passed alongside.
			ModuleDecl moduleDecl = new ModuleDecl(importPrefix, new Literal(Literal.STRING, context.getModuleURI()));
			result[count++] = new StaticAnalyzer.LocationLibraryModule(moduleDecl, prolog, locationURI);
		}

		return result;
	}

	/**
	 * Merges in this order: module defaults, then each module that exists in both contexts under
	 * the same URI and location, then imports if the filter allows, then options. Modules found
	 * only in the other context are not added.
	 */
	public void merge(StaticContext context, Filter filter) throws XQueryException {
		assert context != null;
		assert filter != null;
		moduleDefaults.merge(context.moduleDefaults, filter);
		for (int i = 0; i < modules.length; i++) {
			ModuleStaticContext tempContext = modules[i];
			ModuleStaticContext tempContext2 = context.getModule(tempContext.getModuleURI(), tempContext.getLocationURI());
			if (tempContext2 != null) {
				tempContext.merge(tempContext2, filter);
			}
		}

		if (filter.acceptImportedModules()) {
			mergeModuleImports(context);
		}
		// Option declarations are merged whatever the filter says, with the table created on
		// demand.
		if (context.optionDecls != null) {
			if (optionDecls == null) {
				optionDecls = new OptionDecls(optionDefs);
			}
			optionDecls.merge(context.optionDecls);
		}
	}

	/**
	 * Copies import entries from the matching module of the other context. It keeps only those
	 * whose URI and location are already loaded here.
	 */
	public void mergeModuleImports(StaticContext context) throws XQueryException {
		assert context != null;
		for (int j = 0; j < modules.length; j++) {
			ModuleStaticContext thisModuleContext = modules[j];
			ModuleStaticContext otherModuleContext = context.getModule(thisModuleContext.getModuleURI(), thisModuleContext.getLocationURI());
			if (otherModuleContext == null || !otherModuleContext.hasImportedModules()) {
				continue;
			}
			for (Iterator it = otherModuleContext.getImportedModuleEntries(); it.hasNext();) {
				java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
				String moduleURI = (String) entry.getKey();
				// first element is the prefix, the rest are location URIs
				String info[] = (String[]) entry.getValue();
				// Starting at 1 skips the prefix. For example, info [p, l1, l2] with only l2
				// loaded adds the import (p, uri, l2).
				for (int i = 1; i < info.length; i++) {
					String locationURI = info[i];
					if (hasModule(moduleURI, locationURI)) {
						thisModuleContext.addImportedModule(info[0], moduleURI, locationURI);
					}
				}

			}

		}

	}

	public void visit(VisitFunctor visitFunctor) throws XQueryException {
		visit(visitFunctor, null);
	}

	/**
	 * Passes prolog variables from every module to the functor first, then user-defined functions,
	 * then the optional expression last. A null expression visits only the declarations.
	 */
	public void visit(VisitFunctor visitFunctor, Expression expression) throws XQueryException {
		assert visitFunctor != null;
		Iterator iter = getPrologVariables();
		do {
			if (!iter.hasNext()) {
				break;
			}
			Expression variable = (Expression) iter.next();
			visitFunctor.visit(variable);
		} while (true);
		for (iter = getUserDefinedFunctions(); iter.hasNext();) {
			Expression function = (Expression) iter.next();
			visitFunctor.visit(function);
		}

		if (expression != null) {
			visitFunctor.visit(expression);
		}
	}

	/**
	 * Resolves prefixes against the main module only, and returns null when there is none.
	 */
	public String getNamespaceURI(String prefix) {
		if (mainModule == null) {
			return null;
		} else {
			return mainModule.getNamespaceURI(prefix);
		}
	}

	public int getOrderingMode() {
		if (mainModule == null) {
			// Without a main module the ordering mode falls back to 2210, the same value
			// ModuleProperties.restoreDefaults stores.
			return 2210;
		} else {
			return mainModule.getOrderingMode();
		}
	}

	public String getBaseURI() {
		if (mainModule == null) {
			return null;
		} else {
			return mainModule.getBaseURI();
		}
	}

	public void setContextItemType(XQType contextItemType) {
		this.contextItemType = contextItemType;
	}

	public XQType getContextItemType() {
		return contextItemType;
	}

	/**
	 * Creates the option table on demand and returns whatever OptionDecls.set returns. A checked
	 * XQueryException fails the assertion when assertions are on; otherwise this returns null.
	 */
	public OptionDecl setOption(int index, OptionDecl option) {
		if (optionDecls == null) {
			optionDecls = new OptionDecls(optionDefs);
		}
		try {
			return optionDecls.set(index, option);
		} catch (XQueryException exc) {
			assert false;
		}
		return null;
	}

	public OptionDecl getOption(int index) {
		if (optionDecls == null) {
			return null;
		} else {
			return optionDecls.getOptionDecl(index);
		}
	}

	/**
	 * Returns defaultValue when the option is unset or its typed value is not a boolean. For
	 * example, with no inline option declared, getBooleanOption(OPTION_INLINE, true) returns true.
	 */
	public boolean getBooleanOption(int index, boolean defaultValue) {
		OptionDecl decl = getOption(index);
		if (decl != null) {
			Boolean result = decl.getTypedValueAsBoolean();
			if (result != null) {
				return result.booleanValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Unlike setOption, this calls the set overload with a true flag and lets XQueryException
	 * reach the caller.
	 */
	OptionDecl processOption(OptionDecl option) throws XQueryException {
		if (optionDecls == null) {
			optionDecls = new OptionDecls(optionDefs);
		}
		return optionDecls.set(option, true);
	}

	static {
		// Runs after the optionDefs initialiser, in textual order, so these three fields are still
		// null while getOptionDefs executes.
		Messages = XQXMLMessage.Messages;
		EmptyMap = Collections.EMPTY_MAP;
		BuiltInFunctions = BuiltInFunctionContext.newInstance();
	}

	/**
	 * Drops null keys, such as the main module's URI, from the modulesMap key iterator.
	 */
	private static class ModuleURIIterator extends FilterIterator {

		protected boolean accept(Object obj) {
			return obj != null;
		}

		public ModuleURIIterator(Iterator wrapped) {
			super(wrapped);
		}
	}

	/**
	 * Walks the modules array captured at construction and hands out each module's prolog
	 * variables in turn. It returns null once every module has been used.
	 */
	private class PrologVariableIterator extends AppendIterator {

		protected Iterator nextIterator() {
			if (iter.hasNext()) {
				return ((ModuleStaticContext) iter.next()).getPrologVariables();
			} else {
				return null;
			}
		}

		public PrologVariableIterator() {
			iter = new ArrayIterator(modules);
		}
		private final Iterator iter;
	}

	private class ExternalVariableIterator extends AppendIterator {

		protected Iterator nextIterator() {
			if (iter.hasNext()) {
				return ((ModuleStaticContext) iter.next()).getExternalVariables();
			} else {
				return null;
			}
		}

		public ExternalVariableIterator() {
			iter = new ArrayIterator(modules);
		}
		private final Iterator iter;
	}

	/**
	 * Like PrologVariableIterator, but for user-defined functions, passing the snapshot flag to
	 * each module.
	 */
	private class UserDefinedFunctionIterator extends AppendIterator {

		protected Iterator nextIterator() {
			if (iter.hasNext()) {
				return ((ModuleStaticContext) iter.next()).getUserDefinedFunctions(snapshot);
			} else {
				return null;
			}
		}
		private final boolean snapshot;
		private final Iterator iter;

		public UserDefinedFunctionIterator(boolean snapshot) {
			super();
			this.snapshot = snapshot;
			iter = new ArrayIterator(modules);
		}
	}

	/**
	 * The built-in function iterator is passed to the superclass constructor, so built-ins come
	 * before any module's user-defined functions.
	 */
	private class FunctionIterator extends AppendIterator {

		protected Iterator nextIterator() {
			if (iter.hasNext()) {
				return ((ModuleStaticContext) iter.next()).getUserDefinedFunctions();
			} else {
				return null;
			}
		}
		private final Iterator iter;

		public FunctionIterator() {
			super(BuiltInFunctions.getFunctions());
			iter = new ArrayIterator(modules);
		}
	}

	/**
	 * Chains the external user-defined functions of each module in module order.
	 */
	private class ExternalUserDefinedIterator extends AppendIterator {

		protected Iterator nextIterator() {
			if (iter.hasNext()) {
				return ((ModuleStaticContext) iter.next()).getExternalUserDefinedFunctions();
			} else {
				return null;
			}
		}
		private final Iterator iter;

		public ExternalUserDefinedIterator() {
			iter = new ArrayIterator(modules);
		}
	}

	/**
	 * Callback that visit calls once for each declaration and for the optional expression.
	 */
	public static interface VisitFunctor {

		public abstract void visit(Expression expression) throws XQueryException;
	}

	/**
	 * Each method decides whether one kind of context state is copied or emitted. merge,
	 * createQuery, createQueryModules and ModuleProperties.merge consult it.
	 */
	public static interface Filter {

		public abstract boolean acceptVariables() throws XQueryException;

		public abstract boolean acceptReservedNamespaces() throws XQueryException;

		public abstract boolean acceptXQueryPredefinedNamespaces() throws XQueryException;

		public abstract boolean acceptDataDirectPredefinedNamespaces() throws XQueryException;

		public abstract boolean acceptDefaultElementTypeNamespace() throws XQueryException;

		public abstract boolean acceptDefaultFunctionNamespace() throws XQueryException;

		public abstract boolean acceptNamespaces() throws XQueryException;

		public abstract boolean acceptFunctions() throws XQueryException;

		public abstract boolean acceptCollations() throws XQueryException;

		public abstract boolean acceptBoundarySpacePolicy() throws XQueryException;

		public abstract boolean acceptBaseURI() throws XQueryException;

		public abstract boolean acceptOrderingMode() throws XQueryException;

		/**
		 * Called once per option declaration, so a filter can accept some options and reject
		 * others.
		 */
		public abstract boolean acceptOption(OptionDecl optiondecl) throws XQueryException;

		public abstract boolean acceptDefaultEmptyOrder() throws XQueryException;

		public abstract boolean acceptConstructionMode() throws XQueryException;

		public abstract boolean acceptRevalidationMode() throws XQueryException;

		public abstract boolean acceptCopyNamespacesMode() throws XQueryException;

		public abstract boolean acceptImportedModules() throws XQueryException;
	}

	/**
	 * Rejects every kind of state. StaticContext.merge still merges option declarations with this
	 * filter, because that step does not consult it.
	 */
	public static class FalseFilter implements Filter {

		public boolean acceptVariables() throws XQueryException {
			return false;
		}

		public boolean acceptReservedNamespaces() throws XQueryException {
			return false;
		}

		public boolean acceptXQueryPredefinedNamespaces() throws XQueryException {
			return false;
		}

		public boolean acceptDataDirectPredefinedNamespaces() throws XQueryException {
			return false;
		}

		public boolean acceptDefaultElementTypeNamespace() throws XQueryException {
			return false;
		}

		public boolean acceptDefaultFunctionNamespace() throws XQueryException {
			return false;
		}

		public boolean acceptNamespaces() throws XQueryException {
			return false;
		}

		public boolean acceptFunctions() throws XQueryException {
			return false;
		}

		public boolean acceptCollations() throws XQueryException {
			return false;
		}

		public boolean acceptBoundarySpacePolicy() throws XQueryException {
			return false;
		}

		public boolean acceptBaseURI() throws XQueryException {
			return false;
		}

		public boolean acceptOrderingMode() throws XQueryException {
			return false;
		}

		public boolean acceptOption(OptionDecl option) throws XQueryException {
			return false;
		}

		public boolean acceptDefaultEmptyOrder() throws XQueryException {
			return false;
		}

		public boolean acceptConstructionMode() throws XQueryException {
			return false;
		}

		public boolean acceptRevalidationMode() throws XQueryException {
			return false;
		}

		public boolean acceptCopyNamespacesMode() throws XQueryException {
			return false;
		}

		public boolean acceptImportedModules() throws XQueryException {
			return false;
		}

		public FalseFilter() {
		}
	}

	/**
	 * Accepts every kind of state. createAndAddModule uses it to copy all defaults into a new
	 * module.
	 */
	public static class TrueFilter implements Filter {

		public boolean acceptVariables() throws XQueryException {
			return true;
		}

		public boolean acceptReservedNamespaces() throws XQueryException {
			return true;
		}

		public boolean acceptXQueryPredefinedNamespaces() throws XQueryException {
			return true;
		}

		public boolean acceptDataDirectPredefinedNamespaces() throws XQueryException {
			return true;
		}

		public boolean acceptDefaultElementTypeNamespace() throws XQueryException {
			return true;
		}

		public boolean acceptDefaultFunctionNamespace() throws XQueryException {
			return true;
		}

		public boolean acceptNamespaces() throws XQueryException {
			return true;
		}

		public boolean acceptFunctions() throws XQueryException {
			return true;
		}

		public boolean acceptCollations() throws XQueryException {
			return true;
		}

		public boolean acceptBoundarySpacePolicy() throws XQueryException {
			return true;
		}

		public boolean acceptBaseURI() throws XQueryException {
			return true;
		}

		public boolean acceptOrderingMode() throws XQueryException {
			return true;
		}

		public boolean acceptOption(OptionDecl option) throws XQueryException {
			return true;
		}

		public boolean acceptDefaultEmptyOrder() throws XQueryException {
			return true;
		}

		public boolean acceptConstructionMode() throws XQueryException {
			return true;
		}

		public boolean acceptRevalidationMode() throws XQueryException {
			return true;
		}

		public boolean acceptCopyNamespacesMode() throws XQueryException {
			return true;
		}

		public boolean acceptImportedModules() throws XQueryException {
			return true;
		}

		public TrueFilter() {
		}
	}

	/**
	 * Adapts an ExpressionVisitor to VisitFunctor by letting each visited expression accept the
	 * visitor.
	 */
	public static class DefaultVisitFunctor implements VisitFunctor {

		public void visit(Expression expression) throws XQueryException {
			assert expression != null;
			expression.accept(visitor);
		}
		/**
		 * Protected, so subclasses can read or replace the visitor between visits.
		 */
		protected ExpressionVisitor visitor;

		public DefaultVisitFunctor(ExpressionVisitor visitor) {
			assert visitor != null;
			this.visitor = visitor;
		}
	}

	/**
	 * Default prolog settings for a module, plus its global namespace bindings. Methods that
	 * change scope throw UnsupportedOperationException, and the setters assert that declarations
	 * are global.
	 */
	public static class ModuleProperties implements NamespaceContext {

		public void beginNamespaceScope() {
			throw new UnsupportedOperationException();
		}

		public void endNamespaceScope() {
			throw new UnsupportedOperationException();
		}

		public String getBaseURI() {
			return baseURI;
		}

		/**
		 * The getters unbox their wrapper fields. They throw NullPointerException if called before
		 * restoreDefaults has set the fields.
		 */
		public int getBoundarySpacePolicy() {
			return boundarySpacePolicy.intValue();
		}

		public int getConstructionMode() {
			return constructionMode.intValue();
		}

		public String getDefaultCollation() {
			return defaultCollation;
		}

		/**
		 * Returns null when no default element/type declaration is set.
		 */
		public String getDefaultElementTypeNamespace() {
			NamespaceDeclaration declaration = defaultElementTypeNamespace;
			return declaration != null ? declaration.uri : null;
		}

		public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
			return defaultElementTypeNamespace;
		}

		public int getDefaultEmptyOrder() {
			return defaultEmptyOrder.intValue();
		}

		public String getDefaultFunctionNamespace() {
			NamespaceDeclaration declaration = defaultFunctionNamespace;
			return declaration != null ? declaration.uri : null;
		}

		public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
			return defaultFunctionNamespace;
		}

		public Map getInScopeNamespaces() {
			return getInScopeNamespaces(false, false);
		}

		public Map getInScopeNamespaces(boolean includePredefined) {
			return getInScopeNamespaces(includePredefined, false);
		}

		/**
		 * A single includePredefined flag governs both kinds of predefined namespaces.
		 */
		public Map getInScopeNamespaces(boolean includePredefined, boolean includeReserved) {
			return getInScopeNamespaces(includePredefined, includePredefined, includeReserved);
		}

		/**
		 * Builds a new map from prefix to NamespaceDeclaration, so the values are declarations and
		 * not URI strings.
		 */
		public Map getInScopeNamespaces(boolean includeXQueryPredefined, boolean includeDataDirectPredefined, boolean includeReserved) {
			Map map = namespaces;
			HashMap result = new HashMap();
			Iterator iterator = getNamespacePrefixes(includeXQueryPredefined, includeDataDirectPredefined, includeReserved);
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Object prefix = iterator.next();
				result.put(prefix, map.get(prefix));
			} while (true);
			assert !result.containsKey(null);
			// the null key holds the default element/type namespace
			result.put(null, defaultElementTypeNamespace);
			return result;
		}

		public NamespaceDeclaration getNamespaceDeclaration(String prefix) {
			assert prefix != null;
			return (NamespaceDeclaration) namespaces.get(prefix);
		}

		/**
		 * Iterates the live key set of the current namespace map.
		 */
		public Iterator getNamespacePrefixes() {
			return namespaces.keySet().iterator();
		}

		public Iterator getNamespacePrefixes(boolean includePredefined) {
			// This overload always includes reserved prefixes.
			return getNamespacePrefixes(includePredefined, includePredefined, true);
		}

		public Iterator getNamespacePrefixes(boolean includePredefined, boolean includeReserved) {
			return getNamespacePrefixes(includePredefined, includePredefined, includeReserved);
		}

		public Iterator getNamespacePrefixes(boolean includeXQueryPredefined, boolean includeDataDirectPredefined, boolean includeReserved) {
			// When nothing is excluded, the raw key set is returned directly. Otherwise
			// NamespacePrefixIterator filters the map.
			if (includeXQueryPredefined && includeDataDirectPredefined && includeReserved) {
				return namespaces.keySet().iterator();
			} else {
				return new NamespaceContextImpl.NamespacePrefixIterator(namespaces, includeXQueryPredefined, includeDataDirectPredefined, includeReserved);
			}
		}

		public String getNamespaceURI(String prefix) {
			assert prefix != null;
			NamespaceDeclaration temp = (NamespaceDeclaration) namespaces.get(prefix);
			if (temp == null) {
				return null;
			} else {
				return temp.uri;
			}
		}

		public int getOrderingMode() {
			return orderingMode.intValue();
		}

		public int getRevalidationMode() {
			return revalidationMode.intValue();
		}
		
		public boolean isCopyNamespacesPreserveModeEnabled() {
			return copyNamespacesPreserveMode.booleanValue();
		}
		

		public boolean isCopyNamespacesInheritModeEnabled() {
			return copyNamespacesInheritMode.booleanValue();
		}
		

		public boolean hasDeclaredNamespaces() {
			throw new UnsupportedOperationException();
		}

		public boolean isInScopePrefix(String prefix) {
			assert prefix != null;
			return namespaces.containsKey(prefix);
		}

		public void removeNamespace(String prefix) throws XQueryException {
			assert prefix != null;
			namespaces.remove(prefix);
		}

		public void setBaseURI(String baseURI) {
			this.baseURI = baseURI;
		}

		public void setBoundarySpacePolicy(int policy) {
			assert policy == 2000 || policy == 2001;
			boundarySpacePolicy = new Integer(policy);
		}

		public void setConstructionMode(int mode) {
			assert ConstructionDecl.isValidMode(mode);
			constructionMode = new Integer(mode);
		}

		public void setCopyNamespacesPreserveMode(boolean preserve) {
			copyNamespacesPreserveMode = Boolean.valueOf(preserve);
		}
		
		public void setCopyNamespacesInheritMode(boolean inherit) {
			copyNamespacesInheritMode = Boolean.valueOf(inherit);
		}
		
		public void setDefaultCollation(String uri) {
			defaultCollation = uri;
		}

		/**
		 * Builds a declaration that reuses the default's prefix, which is null. The other setter
		 * checks that prefix by identity.
		 */
		public void setDefaultElementTypeNamespace(int scope, String uri) {
			setDefaultElementTypeNamespace(new NamespaceDeclaration(scope, DefaultElementTypeNamespace.prefix, uri));
		}

		public final void setDefaultElementTypeNamespace(NamespaceDeclaration declaration) {
			assert declaration != null;
			assert declaration.prefix == DefaultElementTypeNamespace.prefix;
			assert declaration.isGlobal();
			defaultElementTypeNamespace = declaration;
		}

		public void setDefaultElementTypeNamespaceScope(int scope) {
			throw new UnsupportedOperationException();
		}

		public void setDefaultEmptyOrder(int defaultEmptyOrder) {
			assert OrderSpec.isValidEmptyOrder(defaultEmptyOrder);
			this.defaultEmptyOrder = new Integer(defaultEmptyOrder);
		}

		public void setDefaultFunctionNamespace(int scope, String uri) {
			setDefaultFunctionNamespace(new NamespaceDeclaration(scope, DefaultFunctionNamespace.prefix, uri));
		}

		public void setDefaultFunctionNamespace(NamespaceDeclaration declaration) {
			assert declaration != null;
			assert declaration.prefix == DefaultFunctionNamespace.prefix;
			assert declaration.isGlobal();
			defaultFunctionNamespace = declaration;
		}

		public void setDefaultFunctionNamespaceScope(int scope) {
			throw new UnsupportedOperationException();
		}

		public void setNamespaceScope(String prefix, int scope) {
			throw new UnsupportedOperationException();
		}

		public void setOrderingMode(int mode) {
			assert mode == 2210 || mode == 2211;
			orderingMode = new Integer(mode);
		}

		public void setRevalidationMode(int mode) {
			assert mode == 2201 || mode == 2200 || mode == 2202;
			revalidationMode = new Integer(mode);
		}

		/**
		 * Wraps the triple in a NamespaceDeclaration and adds it through the declaration overload.
		 */
		public void addNamespace(int scope, String prefix, String uri) throws XQueryException {
			addNamespace(new NamespaceDeclaration(scope, prefix, uri));
		}

		public void addNamespace(NamespaceDeclaration declaration) throws XQueryException {
			assert declaration != null;
			assert declaration.isGlobal();
			// copy-on-write: the shared default map is never modified
			if (namespaces == DefaultNamespaces) {
				namespaces = new HashMap(DefaultNamespaces);
			}
			// A declaration for an existing prefix replaces the old one.
			namespaces.put(declaration.prefix, declaration);
		}

		/**
		 * Sets every field, so the int getters become usable. It also points namespaces back at
		 * the shared default map, which discards any bindings added since.
		 */
		public void restoreDefaults() {
			baseURI = Constants.DefaultBaseURI;
			boundarySpacePolicy = new Integer(2001);
			constructionMode = new Integer(2000);
			copyNamespacesPreserveMode = Boolean.valueOf(true);
			copyNamespacesInheritMode = Boolean.valueOf(true);
			defaultCollation = "http://www.datadirect.com/xquery/collation?;strength=tertiary";
			defaultEmptyOrder = new Integer(-1);
			orderingMode = new Integer(2210);
			defaultElementTypeNamespace = DefaultElementTypeNamespace;
			defaultFunctionNamespace = DefaultFunctionNamespace;
			namespaces = DefaultNamespaces;
			revalidationMode = new Integer(2202);
		}

		/**
		 * Copies each property the filter accepts by reference, so wrappers and declarations are
		 * shared with the source. Default element and function namespaces are considered only when
		 * namespaces in general are accepted.
		 */
		void merge(ModuleProperties properties, Filter filter) throws XQueryException {
			assert properties != null;
			assert filter != null;
			if (filter.acceptBaseURI()) {
				baseURI = properties.baseURI;
			}
			if (filter.acceptBoundarySpacePolicy()) {
				boundarySpacePolicy = properties.boundarySpacePolicy;
			}
			if (filter.acceptCollations()) {
				defaultCollation = properties.defaultCollation;
			}
			if (filter.acceptOrderingMode()) {
				orderingMode = properties.orderingMode;
			}
			if (filter.acceptDefaultEmptyOrder()) {
				defaultEmptyOrder = properties.defaultEmptyOrder;
			}
			if (filter.acceptConstructionMode()) {
				constructionMode = properties.constructionMode;
			}
			if (filter.acceptRevalidationMode()) {
				revalidationMode = properties.revalidationMode;
			}
			if (filter.acceptCopyNamespacesMode()) {
				copyNamespacesPreserveMode = properties.copyNamespacesPreserveMode;
				copyNamespacesInheritMode = properties.copyNamespacesInheritMode;
			}
			if (filter.acceptNamespaces()) {
				Iterator iterator = properties.getNamespacePrefixes(filter.acceptXQueryPredefinedNamespaces(), filter.acceptDataDirectPredefinedNamespaces(), filter.acceptReservedNamespaces());
				String prefix;
				// Each accepted prefix's declaration is added through addNamespace, so the first
				// one triggers the copy of the shared default map.
				for (; iterator.hasNext(); addNamespace(properties.getNamespaceDeclaration(prefix))) {
					prefix = (String) iterator.next();
				}

				if (filter.acceptDefaultElementTypeNamespace()) {
					setDefaultElementTypeNamespace(properties.getDefaultElementTypeNamespaceDeclaration());
				}
				if (filter.acceptDefaultFunctionNamespace()) {
					setDefaultFunctionNamespace(properties.getDefaultFunctionNamespaceDeclaration());
				}
			}
		}

		protected static final NamespaceDeclaration DefaultElementTypeNamespace;
		protected static final NamespaceDeclaration DefaultFunctionNamespace;
		protected static Map DefaultNamespaces;
		/**
		 * These fields are null until restoreDefaults runs.
		 */
		protected String baseURI;
		protected Integer boundarySpacePolicy;
		protected Integer constructionMode;
		protected Boolean copyNamespacesPreserveMode;
		protected Boolean copyNamespacesInheritMode;
		protected String defaultCollation;
		protected Integer defaultEmptyOrder;
		protected Integer orderingMode;
		protected Integer revalidationMode;
		protected NamespaceDeclaration defaultElementTypeNamespace;
		protected NamespaceDeclaration defaultFunctionNamespace;
		protected Map namespaces;

		static {
			// Both defaults use scope 2 and a null prefix, which the default-namespace setters
			// check by identity.
			DefaultElementTypeNamespace = new NamespaceDeclaration(2, null, Constants.DefaultElementTypeNamespace);
			DefaultFunctionNamespace = new NamespaceDeclaration(2, null, "http://www.w3.org/2005/xpath-functions");
			DefaultNamespaces = Constants.createDefaultNamespacesMap();
			NamespaceDeclaration declaration;
			// Replaces each URI string in the map with a NamespaceDeclaration under the same key.
			// Each put reuses a key that is already present, so the key set being iterated does
			// not grow.
			for (Iterator iterator = DefaultNamespaces.keySet().iterator(); iterator.hasNext(); DefaultNamespaces.put(declaration.prefix, declaration)) {
				String prefix = (String) iterator.next();
				String uri = (String) DefaultNamespaces.get(prefix);
				declaration = new NamespaceDeclaration(2, prefix, uri);
			}

			assert (DefaultNamespaces = Collections.unmodifiableMap(DefaultNamespaces)) != null;
		}
	}

	/**
	 * Loads a class by name and rethrows ClassNotFoundException as the cause of a
	 * NoClassDefFoundError.
	 */
	static Class class$(String name) {
		Class loaded;
		try {
			loaded = Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
		return loaded;
	}

}
