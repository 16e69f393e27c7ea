/*
 * Resolves XQuery option settings for the SQL extractor and gives typed access to them.
 * CreateOptionDefaults builds a table of per-session defaults. syncWithStaticContext must run
 * before any getter: it stores the static context, copies those defaults into every option the
 * context lacks, and caches the decimal cast. Getters then read each option's typed value from
 * that context, either leniently (a fallback when the value is absent or of the wrong type) or by
 * a direct cast that requires the value to be present.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

public class ExtractorPragma 
{

    /**
     * Supplies optionDefaultValues for syncing, and the database type and version checked by
     * checkSupportedDeferRewriteAlgorithm.
     */
    private ExtractorSession _session;
    /**
     * Null until syncWithStaticContext is called, so every getter that reads options depends on
     * that call having happened first.
     */
    private StaticContext    _staticContext;

    /**
     * Set only by syncDecimalCast after both parts of option 4 are read; it is cleared only by
     * restoreDefaults.
     */
    private boolean          _isDecimalCastSet;
    private int              _scale;
    private int              _precision;

    /**
     * For each known option index the sources are tried in priority order: config file, SQL
     * profile, session factory, then GetDefault. A declaration from the config file is stored as
     * it is. A value from a later source is wrapped in a new SQL_ADAPTOR declaration named after
     * the option. For example, if index 33 appears in none of the first three sources, it gets
     * Integer 100. An index with no value from any source stays unset in the returned table.
     */
    static OptionDecls CreateOptionDefaults(ExtractorSession session) throws XQueryException
    {
        OptionDecls decls = new OptionDecls(StaticContext.optionDefs);
        Iterator    iter  = StaticContext.optionDefs.getAllNumber();
        OptionDecl  decl;
        while (iter.hasNext())
        {
            int index = ((Integer) iter.next()).intValue();
            decl = session.configFile.getOption(index);
            if (decl != null) decls.set(index, decl);
            else
            {
                Object value = session.sqlProfile.getOption(index);
                // Each later source is consulted only while every earlier one has returned null.
                if (value == null) value = session.factory.getOptionDefault(session, index);
                if (value == null) value = GetDefault(index);
                if (value != null) 
                {
                    String name = StaticContext.getOptionNameFromIndex(index);
                    decls.set(index, new OptionDecl(OptionDecl.SQL_ADAPTOR,
                                                    new QName("ellefen",
                                                              name, 
                                                              "http://www.datadirect.com/xquery"),
                                                    "",
                                                    value));
                }
            }
        }
        return decls;
    }

    // Default values for hard-coded options
    private static Object GetDefault(int index)
    {
        // Indices without a case return null, so CreateOptionDefaults leaves them unset unless an
        // earlier source supplied them.
        switch (index)
        {
        case 1: return new Integer(0);
        case 12: return Boolean.TRUE;
        case 33: return new Integer(100);
        case 37: return Boolean.FALSE;
        case 38: return Boolean.FALSE;
        case 39: return Boolean.FALSE;
        case 40: return Boolean.FALSE;
        case 41: return Boolean.FALSE;
        case 42: return Boolean.FALSE;
        case 43: return Boolean.FALSE;
        case 44: return new Integer(3);
        case 45: return Boolean.TRUE;
        case 46: return new Integer(3);
        case 47: return Boolean.FALSE;
        case 48: return Boolean.TRUE;
        case 49: return Boolean.FALSE;
        case 50: return new Integer(2);
        case 51: return Boolean.FALSE;
        case 52: return new Integer(2);
        case 53: return Boolean.FALSE;
        case 54: return Boolean.FALSE;
        case 55: return Boolean.TRUE;
        case 56: return Boolean.FALSE;
        case 57: return Boolean.TRUE;
        case 58: return Boolean.TRUE;
        case 59: return new Integer(250);
        case 60: return new Integer(0);
        case 61: return Boolean.TRUE;
        case 63: return Boolean.TRUE;
        case 64: return Boolean.TRUE;
        default: return null;
        }
    }

    public ExtractorPragma(ExtractorSession session)
    {
        _session            = session;
    }

    /**
     * syncDecimalCast never clears these fields, so call this first when a new static context
     * should not inherit an earlier decimal cast.
     */
    public void restoreDefaults()
    {
        _isDecimalCastSet   = false;
        _scale              = 0;
        _precision          = 0;
    }

    /**
     * The order matters: option defaults are copied in first, and only then is the decimal cast
     * read, so a session default for option 4 can take effect.
     */
    public void syncWithStaticContext(StaticContext staticContext) throws XQueryException
    {
        _staticContext = staticContext;
        Iterator indices = StaticContext.optionDefs.getAllNumber();
        while (indices.hasNext()) 
            syncOptionWithStaticContext(_staticContext, ((Integer)indices.next()).intValue());

        syncDecimalCast(staticContext);
    }

    private void syncOptionWithStaticContext(StaticContext context, int index) throws XQueryException
    {
        // An option already present in the context, for example one declared in the query, keeps
        // its value and is not overwritten by the session default.
        if (context.getOption(index) != null) return;

        OptionDecl decl = _session.optionDefaultValues.getOptionDecl(index);
        if (decl != null) context.setOption(index, decl);
    }

    private Object getObjectFromStaticContext(int index)
    {
        OptionDecl decl = _staticContext.getOption(index);
        return decl != null ? decl.getTypedValue() : null;
    }

    /**
     * Lenient read: an unset option or a non-Boolean value gives false.
     */
    private boolean getBooleanOptionFromStaticContext(int index)
    {
        Object  value = getObjectFromStaticContext(index);
        return ((value == null) || (!(value instanceof Boolean))) ? false : ((Boolean) value).booleanValue();
    }

    /**
     * Lenient read: an unset option or a non-Integer value gives -1, which callers can treat as
     * "not set".
     */
    private int getIntOptionFromStaticContext(int index)
    {
        Object  value = getObjectFromStaticContext(index);
        return ((value == null) || (!(value instanceof Integer))) ? -1 : ((Integer) value).intValue();
    }

    /**
     * Strict reads: these cast directly, so the option must be present with a value of exactly
     * that type. The defaults copied in by syncWithStaticContext normally satisfy this.
     */
    private boolean getOptionBoolean(int index)
    {
        return ((Boolean) getObjectFromStaticContext(index)).booleanValue();
    }

    private int getOptionInt(int index)
    {
        return ((Integer) getObjectFromStaticContext(index)).intValue();
    }

    private String getOptionString(int index)
    {
        // Unlike the other strict reads, a missing value here simply comes back as null.
        return ((String) getObjectFromStaticContext(index));
    }

    public int getVarcharMaxLength() throws XQueryException
    {
        return getIntOptionFromStaticContext(StaticContext.OPTION_SQL_VARCHAR_CAST);
    }
    public boolean isVarcharMaxLengthSet() throws XQueryException
    {
        return getObjectFromStaticContext(7) != null;
    }

    public boolean getUseUnicodeLiterals()
    {
        // True when either option 3 or option 21 holds Boolean true.
        return getBooleanOptionFromStaticContext(3) ||
               getBooleanOptionFromStaticContext(21);
    }

    private void syncDecimalCast(StaticContext context)
    {
        // The value is expected to be an Object array holding the precision as an Integer at index
        // 0 and the scale as an Integer at index 1.
        Object value = getObjectFromStaticContext(4);
        if (value == null) return;
        // Any cast or index failure is swallowed, which leaves the fields unchanged. The flag is
        // set only after both numbers are read, so it is never true with just one part updated.
        try 
        {
            Object[] array = (Object[]) value;
            _precision = ((Integer) array[0]).intValue();
            _scale     = ((Integer) array[1]).intValue();
            _isDecimalCastSet = true;
        }
        catch (Exception unused) { }
    }

    public boolean isDecimalCastSet()
    {
        return _isDecimalCastSet;
    }

    public int  getDecimalScale()
    {
        return _scale;
    }

    public int  getDecimalPrecision()
    {
        return _precision;
    }

    public boolean getSqlDecorrelateSubqueries() throws XQueryException
    {
        return getBooleanOptionFromStaticContext(2);
    }
    public boolean isSqlDecorrelateSubqueriesSet() throws XQueryException
    {
        return getObjectFromStaticContext(2) != null;
    }

    public boolean getSybaseUseDerivedTables() throws XQueryException
    {
        return getBooleanOptionFromStaticContext(12);
    }

    public int getRewriteAlgorithm() throws XQueryException
    {
        return getIntOptionFromStaticContext(StaticContext.OPTION_SQL_REWRITE_ALGORITHM);
    }

    public boolean isRewriteAlgorithmSet() throws XQueryException
    {
        return getObjectFromStaticContext(1) != null;
    }

    public boolean getSqlSybaseTempTableIndex() throws XQueryException
    {
        return getBooleanOptionFromStaticContext(17);
    }

    public boolean isSqlSybaseTempTableIndexSet() throws XQueryException
    {
        return getObjectFromStaticContext(17) != null;
    }

    public int  getDeferJdbcBatchSize() throws XQueryException
    {
        // An unset or non-Integer option comes back as -1 and is clamped to 0. Any other negative
        // value is clamped the same way.
        int size = getIntOptionFromStaticContext(StaticContext.OPTION_SQL_UPDATE_JDBC_BATCH_SIZE);
        if ( size < 0 ) size = 0;
        return size;
    }

    /**
     * A stored value of 0 returns -1 and no check is made. Any other value must be supported by
     * the current database or EX5005 is thrown. For example, 1 on a SYBASE session fails the check
     * and throws.
     */
    public int  getDeferUpdateAlgorithm() throws XQueryException
    {
        int       value = -1;
        OptionDecl decl  = _staticContext.getOption(StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM);
        // The option must already hold an Integer value, normally the session default copied in by
        // syncWithStaticContext. Without it the cast on the next line fails.
        assert (decl != null): "default for option must be set";
        int valueInt = ((Integer) decl.getTypedValue()).intValue();
        if (valueInt != 0)
        {
            // if set to a specific algorithm then check if it is supported for 
            // the current database
            value = ((Integer) decl.getTypedValue()).intValue();
            boolean isSupported = checkSupportedDeferRewriteAlgorithm( value );
            if (!isSupported)
                throw new XQueryException("EX5005", ExtractorMessage.Messages);
        }
        return value;
    }

    private boolean checkSupportedDeferRewriteAlgorithm( int algorithm ) throws XQueryException
    {
        // Algorithm 1 is allowed on ORACLE, on DB2_LUW, and on SQLSERVER when the major version is
        // not 8, and is refused everywhere else. Algorithm 2 is refused on ORACLE, SYBASE and
        // JDBC_SOCKET and falls through to true on the others. Algorithm 3 is always accepted.
        switch (algorithm) 
        {
            case 1:
                if ( _session.databaseType == ExtractorSession.ORACLE || 
                     _session.databaseType == ExtractorSession.DB2_LUW ||
                     ( _session.databaseType == ExtractorSession.SQLSERVER && 
                       _session.databaseMajor != 8 ) ) 
                    return true;
                return false;
            case 2:
                if ( _session.databaseType == ExtractorSession.ORACLE || 
                     _session.databaseType == ExtractorSession.SYBASE || 
                     _session.databaseType == ExtractorSession.JDBC_SOCKET ) 
                return false;
                break;
            case 3:
                return true;
            default:
                // With assertions disabled, an unknown algorithm leaves the switch and is reported
                // as supported.
                assert( false );
        }

        return true;
    }

    /**
     * From here on, each getter is a strict pass-through: it returns the option's typed value from
     * the static context, with no fallback for an unset option.
     */
    public boolean	ignoreTrailingSpaces()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_IGNORE_TRAILING_SPACES);
    }

    public boolean simpleSqlStringFunctions()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_STRING_FUNCTIONS);
    }

    public boolean simpleSqlConvertFunctions()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS);
    }

    public boolean retypeNormalized()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_RETYPE_NORMALIZED);
    }

    public boolean retryNormalized()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_RETRY_NORMALIZED);
    }

    public boolean retypeFromRoot()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_RETYPE_FROM_ROOT);
    }

    public int tvRetyping()
    {
        return getOptionInt(StaticContext.OPTION_SQL_NORMALIZE_RETYPE);
    }

    public boolean localNormalizeOptimization()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION);
    }

    public int forceRetypeValue()
    {
        return getOptionInt(StaticContext.OPTION_SQL_FORCE_RETYPE);
    }

    public boolean buildExistsTopPredicate()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE);
    }

    public boolean keepIfExpr()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_KEEP_IF_EXPR);
    }

    public boolean splitTopLevelExpr()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_SPLIT_TOP_LEVEL_EXPR);
    }
    
    public boolean simpleFlworToLet()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_FLWOR_TO_LET);
    }

    public int orderByOnValues()
    {
        return getOptionInt(StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES);
    }

    public boolean prettySql()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_PRETTY_SQL);
    }

    public int rewriteExistsIntoCount()
    {
        return getOptionInt(StaticContext.OPTION_SQL_REWRITE_EXISTS_IN_COUNT);
    }

    public boolean ora10UseBinaryFloatDouble()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE);
    }

    public boolean useDecorrelation()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_USE_DECORRELATION);
    }

    public boolean extraChecksForTrailingSpaces()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES);
    }

    public boolean db2zosTryToInlineFunctionCalls()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS);
    }

    public boolean oracleOuterJoinBug()
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_ORACLE_OUTER_JOIN_BUG);
    }

    public int maxNormLoop()
    {
        return getOptionInt(StaticContext.OPTION_SQL_MAX_NORM_LOOP);
    }

    public int jdbcQueryTimeOut()
    {
        // Returned as stored, with no clamping, unlike getDeferJdbcBatchSize.
        return getOptionInt(StaticContext.OPTION_SQL_JDBC_QUERY_TIME_OUT);
    }

    public boolean doPrenormalizationStuff() 
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_DO_PRENORMALIZATION_STUFF);
    }
                                       
    public String dummyTable() 
    {
        // Returns null when no value for the option is present in the static context.
        return getOptionString(StaticContext.OPTION_SQL_DUMMYTABLE);
    }

    public boolean enableFnDoc() 
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_ENABLEFNDOC);
    }

    public boolean enableUniqueIndexOptimization() 
    {
        return getOptionBoolean(StaticContext.OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION);
    }
}
