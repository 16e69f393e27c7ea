package com.ellefen.xquery.extractor;

import com.ellefen.xquery.util.Message;

/**
 * Every constant here is a static final String set from a literal, so Java inlines its value into
 * each class that reads it. Changing a code's value therefore needs those classes recompiled as
 * well, or they keep the old text.
 */
public class ExtractorMessage
{
  /**
   * Built during static initialization of this class, before any code can read the constants
   * through it. Being final, the reference cannot be swapped later, so all readers share this one
   * instance.
   */
  public static final Message Messages = new Message(ExtractorMessage.class, "message.properties");

  /**
   * The TREERS_ codes take EX0002 to EX0005. No constant in this class has the value EX0001.
   */
  public static final String TREERS_BEFORE_FIRST_ROW = "EX0002"; 
  public static final String TREERS_RS_CLOSED = "EX0003"; 
  public static final String TREERS_INVALID_ID_QNAME = "EX0004"; 
  public static final String TREERS_INVALID_QNAME = "EX0005";
  
  /**
   * This constant has no group prefix in its name and sits between the TREERS_ and STREAM_ codes
   * at EX0006. EX0007 to EX0010 are not assigned anywhere in this class.
   */
  public static final String INTERNAL_ERROR = "EX0006";

  /**
   * The STREAM_ codes run from EX0011 to EX0014 without gaps, and the XQUERY_ block continues
   * directly at EX0015.
   */
  public static final String STREAM_INTERNAL_ERROR_INVALIDSTATE = "EX0011";
  public static final String STREAM_INTERNAL_ERROR_UNEXPECTEDNODE = "EX0012";
  public static final String STREAM_NO_MORE_EVENTS = "EX0013";
  public static final String STREAM_XQ0024 = "EX0014"; 

  // XQuery specific messages (<1000)
  public static final String XQUERY_TYPE_NOT_SUPPORTED = "EX0015";
  public static final String XQUERY_CONSTRUCTOR_NOT_SUPPORTED = "EX0016";
  public static final String XQUERY_PATHTEST_NOT_SUPPORTED = "EX0017";
  public static final String XQUERY_KINDTEST_WITH_TYPE_NOT_SUPPORTED = "EX0018";  
  public static final String XQUERY_NUMERIC_PREDICATES_NOT_SUPPORTED = "EX0019";   
  public static final String XQUERY_BASEURIDECL_NOT_SUPPORTED = "EX0020";    
  public static final String XQUERY_CASTABLE_NOT_SUPPORTED = "EX0021";  
  public static final String XQUERY_CAST_NOT_SUPPORTED = "EX0022";  
  public static final String XQUERY_DEFAULT_COLLATION_NOT_SUPPORTED = "EX0023";   
  public static final String XQUERY_FUNCTION_NOT_SUPPORTED = "EX0024"; //Function not supported
  public static final String XQUERY_RECURSIVE_FUNCTION_NOT_SUPPORTED = "EX0025"; 
  public static final String XQUERY_INSTANCEOF_NOT_SUPPORTED = "EX0026";   
  public static final String XQUERY_INTERSECT_NOT_SUPPORTED = "EX0027";   
  /**
   * The numbering jumps from EX0027 to EX0029 here, and EX0028 is not used by any constant in this
   * class.
   */
  public static final String XQUERY_STABLE_ORDER_BY_NOT_SUPPORTED = "EX0029";   
  public static final String XQUERY_COLLATION_NOT_SUPPORTED = "EX0030";    
  public static final String XQUERY_RANGE_EXPR_NOT_SUPPORTED = "EX0031";   
  public static final String XQUERY_TYPESWITCH_NOT_SUPPORTED = "EX0032";  
  public static final String XQUERY_UNION_NOT_SUPPORTED = "EX0033";  
  public static final String XQUERY_VALIDATE_NOT_SUPPORTED = "EX0034";
  /**
   * The names in this part are used exactly as they stand; the code value is the only thing the
   * class defines for each.
   */
  public static final String XQUERY_POSITIONAL_VAR_SUPPORTED = "EX0035";
  public static final String XQUERY_EXTVAR_REQUIRES_SCHEMA_TYPE_SUPPORTED = "EX0036";
  public static final String XQUERY_FUNCTION_NOT_NORMALIZED = "EX0037";
  public static final String XQUERY_PATHEXPR_NOT_SUPPORTED = "EX0038";
  public static final String XQUERY_PATHEXPR_NOT_RESOLVED = "EX0039";
  public static final String XQUERY_ELLEFEN_DECIMAL_NEEDS_LITERAL_ARGS = "EX0040";
  public static final String XQUERY_FULLAXIS_NOT_SUPPORTED = "EX0041";
  public static final String XQUERY_COMP_QNAME_NOT_SUPPORTED = "EX0042";
  public static final String XQUERY_ERROR_CONNECTING = "EX0043";
  public static final String XQUERY_UNRECOGNIZED_DATABASE = "EX0044";

  /**
   * From here the declaration order no longer follows the numbers, so neighbouring lines are not a
   * reliable guide to the next free code.
   */
  public static final String XQUERY_INVALID_ARRAY_BIND = "EX0045";

  public static final String XQUERY_NO_VALUE_FOR_EXTVAR = "EX0046";

  public static final String XQUERY_EXTVAR_DIRECTSTMT = "EX0047";

  public static final String XQUERY_NODECOMPARISON_NOT_SUPPORTED = "EX0048";

  /**
   * EX0056 is declared here, after EX0048 and before EX0057, while EX0049 to EX0055 appear further
   * down. A new code must be checked against the whole class, since every value in it is currently
   * distinct.
   */
  public static final String XQUERY_EXTVAR_ROWELEMENT_NO_SEQUENCE_SUPPORTED = "EX0056";

  public static final String XQUERY_XUF_NOT_SUPPORTED = "EX0057";
  
  /**
   * This run goes from EX0049 to EX0055, filling the numbers between EX0048 and EX0056 that are
   * declared above.
   */
  public static final String XQUERY_DATASOURCE_LOADING_CONFIG = "EX0049";

  public static final String XQUERY_DATASOURCE_ADAPTER_COUNT = "EX0050";

  public static final String XQUERY_DATASOURCE_NO_JDBC_URL = "EX0051";

  public static final String XQUERY_DRIVER_URI_NOT_VALID = "EX0052";

  public static final String XQUERY_NOT_IMPLEMENTED = "EX0053";

  public static final String XQUERY_NOT_SUPPORTED = "EX0054";

  public static final String XQUERY_RESULTSET_ERROR = "EX0055";
  
  /**
   * The numbering skips from EX0055 to EX0061 here. EX0060 is declared further down among the
   * EX525x codes, and EX0057 to EX0059 are taken by or absent from other lines, so the gap is not
   * simply free.
   */
  public static final String XQUERY_ARRAY_BIND_INVALID_TYPE = "EX0061";

  public static final String XQUERY_EXTERNAL_FUNCTION_NOT_SUPPORTED = "EX0062";

  public static final String XQUERY_PARENT_QDB_DUPLICATE_ROWS = "EX0063";

  public static final String XQUERY_OBJECT_CLOSED = "EX0064";

  public static final String XQUERY_DYNAMIC_TYPE_ERROR = "EX0065"; 

  public static final String XQUERY_INVALID_EXPR_PARENT = "EX0066"; 

  public static final String XQUERY_INVALID_EXPR_KEYVALUE_TEST = "EX0067"; 

  /**
   * EX0068 and EX0070 are not assigned in this class; the numbers jump from EX0067 to EX0069 and
   * then to EX0071.
   */
  public static final String XQUERY_PATHEXPR_ON_XML_COL_NOT_SUPPORTED = "EX0069";
  public static final String XQUERY_NODE_CONSTRUCTOR_NOT_IN_RETURN = "EX0071"; 
  public static final String XQUERY_LICENSE_IS_MISSING = "EX0072";
  public static final String XQUERY_EVAL_EXPIRED = "EX0073";
  public static final String XQUERY_INSTALLATION_LOCKED = "EX0074";
  public static final String XQUERY_INVALID_CPU = "EX0075";
  public static final String XQUERY_INVALID_CPU_WARNING = "EX0076";
  public static final String XQUERY_XMLVALUE_NOT_IN_RETURN = "EX0077";
  public static final String XQUERY_ONLY_DB_COLLECTION = "EX0078";

  /**
   * The name prefix does not decide the numeric block: this SQL_ constant uses EX0079, below 1000,
   * while other SQL_ constants further down start at EX5000.
   */
  public static final String SQL_INVALID_CAST_VALUE = "EX0079";

  public static final String SQL_PROFILE_INVALID_JDBCESCAPE = "EX0080";
  public static final String SQL_PROFILE_NO_DERIVED_TABLES_SUPPORT = "EX0081";
  public static final String SQL_FNDOC_ARG_NOTSUPPORTED = "EX0082";
  public static final String SQL_PROFILE_MUST_BE_SPECIFIED = "EX0083";
  
  public static final String SQL_PROFILE_UNSUPPORTED_CAST = "EX0084";
  public static final String SQL_PROFILE_UNSUPPORTED_DATATYPE = "EX0085";

  public static final String SQL_JDBC_TYPEINFO_ERROR = "EX0086";

  public static final String SQL_PROFILE_ARGUMENT_MISMATCH = "EX0087";
  public static final String SQL_PROFILE_ERROR_CAST = "EX0088";
  public static final String SQL_PROFILE_ERROR_XQUERY_FUNCTION = "EX0089";
  public static final String SQL_PROFILE_ERROR_JDBC_FUNCTION= "EX0090";
  public static final String SQL_PROFILE_ERROR_SQLEXPRESSION = "EX0091";
  public static final String SQL_PROFILE_ERROR_NO_TEMPTABLE_NAME = "EX0092";
  public static final String SQL_PROFILE_ERROR_NO_TEMPTABLE_CREATE = "EX0093";

  public static final String SQL_PROFILE_ERROR_XQUERY_OPERATOR = "EX0094";
  public static final String SQL_PROFILE_INVALID_SQLEXPRESSION = "EX0095";
  /**
   * This constant has the XQUERY_ prefix but sits inside the run of SQL_PROFILE_ codes, continuing
   * their sequence with EX0096.
   */
  public static final String XQUERY_ERROR_MYSQL_GPL_NOT_WITH_ELLEFEN = "EX0096";
  
  public static final String XQUERY_XMLCOL_UNSUPPORTED = "EX0097";

  public static final String XQUERY_WINDOW_CLAUSE_NOT_SUPPORTED = "EX0098"; 
  
  /**
   * This constant has no group prefix and takes EX0099. The EX0xxx block ends at EX0102, three
   * lines down.
   */
  public static final String FUNCTION_ARG_MUST_BE_LITERAL = "EX0099";
  
  public static final String XQUERY_XMLFUNCTION_UNSUPPORTED = "EX0100";
  public static final String XQUERY_XMLTYPE_FNROOT_UNSUPPORTED = "EX0101";
  public static final String XQUERY_XMLTYPE_NODECOMP_UNSUPPORTED = "EX0102";
    
  /**
   * The EX5xxx codes are arranged in sub-blocks of one hundred: 5000, 5100, 5200, 5300, 5400, 5500
   * and 5600 each begin a new group of related names.
   */
  public static final String SQL_INTERNAL_ERROR = "EX5000";
  public static final String SQL_MAPATOMIC2JDBC_UNEXPECTED = "EX5001";
  public static final String SQL_MAPATOMIC2JDBC_UNABLE = "EX5002";
  public static final String SQL_MAPJDBC2ATOMIC_UNEXPECTED = "EX5003";
  public static final String SQL_MAPJDBC2ATOMIC_UNABLE = "EX5004";
  public static final String SQL_UNSUPPORTED_UPDATE_DEFER_ALGORITHM = "EX5005";

  public static final String SQL_SETUP_ERROR = "EX5100";
  public static final String SQL_SETUP_BIND_ERROR = "EX5101";
  public static final String SQL_SETUP_BINDCLEAR_ERROR = "EX5102";
  public static final String SQL_TEMP_TABLE_CREATE_FAILED = "EX5103";

  /**
   * The EX52xx codes run from EX5200 to EX5204, then restart at EX5250 for the per-database
   * variants below.
   */
  public static final String SQL_GENERATION_ERROR = "EX5200";
  public static final String SQL_GENERATION_CAST_ERROR = "EX5201";
  public static final String SQL_GENERATION_CASTBOOLOPER_ERROR = "EX5202";
  public static final String SQL_GENERATION_UNEXPECTED_EXPRESSION = "EX5203"; 
  public static final String SQL_GENERATION_HEXVALUE_INVALID = "EX5204";

  /**
   * The generic code is EX5250, and each database-specific variant takes the next number, up to
   * EX5256 for the last one.
   */
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED = "EX5250"; 
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_ORACLE = "EX5251"; 
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_DB2 = "EX5252"; 
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_SQLSERVER = "EX5253";
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_SYBASE = "EX5254";  
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_INFORMIX = "EX5255";  
  public static final String SQL_GENERATION_XQUERY_FUNCTION_NOT_SUPPORTED_MYSQL = "EX5256";  
  
  /**
   * This XQUERY_ constant uses EX0060 from the low block even though it is declared among the
   * EX525x codes, so searching only the EX0xxx lines above will not find it.
   */
  public static final String XQUERY_FUNCTION_NOT_SUPPORTED_INFORMIX = "EX0060"; 

  /**
   * EX5300 and EX5400 each stand alone as the first code of their hundred; EX5401 and EX5402
   * follow under a RESULTSET_ prefix.
   */
  public static final String SQL_EXECUTION_ERROR = "EX5300";
  public static final String SQL_FETCHING_ERROR = "EX5400";
  
  public static final String RESULTSET_INVALID_XML_IN_XMLTYPE = "EX5401";
  public static final String RESULTSET_NO_STREAM_IN_XMLTYPE = "EX5402";
  
  /**
   * The EX55xx codes run from EX5500 to EX5503 without gaps.
   */
  public static final String SQL_CLEANUP_ERROR = "EX5500";
  public static final String SQL_CLOSE_ERROR = "EX5501";
  public static final String SQL_TEMP_TABLE_DROP_FAILED = "EX5502";
  public static final String SQL_TRANSACTION_ERROR = "EX5503";
  
  public static final String PRAGMA_VALUE_PARSE_ERROR = "EX5600";
  public static final String PRAGMA_VALUE_INTERPRETATION_ERROR = "EX5601";
  public static final String PRAGMA_INVALID_VALUE_FOR_KEY = "EX5602";
  public static final String PRAGMA_INVALID_INTEGER_FOR_KEY = "EX5603";
  public static final String PRAGMA_INVALID_KEY = "EX5604";

  // Metadata messages (6000-6999)
  public static final String METADATA_COLLECTION_URI_NOT_FOUND  = "EX6001";
  /**
   * EX6002 is not assigned in this class; the METADATA_ codes jump from EX6001 to EX6003 and then
   * continue without gaps up to EX6025.
   */
  public static final String METADATA_COLLECTION_URI_NOT_VALID = "EX6003";
  public static final String METADATA_COLLECTION_URI_INVALID_ESCAPE = "EX6004";
  public static final String METADATA_COLLECTION_NOT_VALID = "EX6005";
 public static final String METADATA_PARAM_NOT_STRING_LITERAL = "EX6006";
 public static final String METADATA_COLLECTION_PARAMETER_IS_NULL = "EX6007";
 public static final String METADATA_COLLECTION_NOT_VALID_XML = "EX6008";
 public static final String METADATA_COLLECTION_SHOULD_USE_ALIAS = "EX6009";
 public static final String METADATA_COLLECTION_SHOULD_USE_MAPPED = "EX6010";
 public static final String METADATA_ERROR_GENERATING_SCHEMA = "EX6011";
 public static final String METADATA_COLLECTION_NOT_VALID_DS = "EX6012";
 public static final String METADATA_ALIAS_NOT_VALID = "EX6013";
 public static final String METADATA_UNSUPPORTED_DATATYPE = "EX6014";
 public static final String METADATA_UNKNOWN_DATATYPE = "EX6015";
 public static final String METADATA_ERROR_BUILDING_FILTER = "EX6016";
 public static final String METADATA_ERROR_CUSTOM_MAPPING = "EX6017";
 public static final String METADATA_DUPLICATE_ELEMENTS_IN_NAMESPACE = "EX6018";
 public static final String METADATA_ERROR_GETINFO_COLUMN = "EX6019";
 public static final String METADATA_SQL_ERROR = "EX6020"; 
 public static final String METADATA_INVALID_IDENTIFIER_MAPPING = "EX6021"; 
 public static final String METADATA_ERROR_GETTING_CATALOGS = "EX6022"; 
 public static final String METADATA_NOT_VALID_QNAME = "EX6023";
 public static final String METADATA_ERROR_GETTING_INDEXINFO = "EX6024";
 public static final String METADATA_ERROR_SCHEMA_GENERATION = "EX6025";
 
  /**
   * The CFG_ codes start a separate sub-block at EX6500, inside the same 6000 to 6999 range as the
   * METADATA_ codes.
   */
  public static final String CFG_FILTER_NO_CATALOGNAME = "EX6500";
  public static final String CFG_FILTER_NO_SCHEMANAME = "EX6501";
  public static final String CFG_FILTER_HAS_CATALOGNAME = "EX6502";
  public static final String CFG_FILTER_HAS_SCHEMANAME = "EX6503";
  
  /**
   * This constant extends the CFG_ sequence to EX6504 and is the highest code in the EX6xxx range.
   */
  public static final String CFG_TABLEFUNCTION_NOTALLOWED = "EX6504";
  
  // Database specific (9000-9999)
  public static final String DB_ORACLE_FILTER_CATALOG_MISMATCH = "EX9000";
  /**
   * EX9001 is not assigned in this class; the DB_ codes go from EX9000 straight to EX9002.
   */
  public static final String DB_MYSQL_DECIMAL_CAST_WITH_PRECSCALE = "EX9002";
  public static final String DB_SYBASE_NESTED_LOOP_VIEW_BINDMARKER = "EX9003";
  public static final String DB_TABLE_FUNCTIONS_NOT_SUPPORTED = "EX9004";
  public static final String DB_UNSUPPORTED_FUNCTION_ARG = "EX9005";
  public static final String DB_SQS2000_UNSUPPORTED_TABLEFUNCTION_ARG = "EX9006";
  /**
   * This is the highest code in the class at EX9007, so a new database-specific constant placed
   * after it would take EX9008 unless it reuses a gap.
   */
  public static final String DB_UNSUPPORTED_ELLEFEN_SQL_FUNCTION = "EX9007";
}
