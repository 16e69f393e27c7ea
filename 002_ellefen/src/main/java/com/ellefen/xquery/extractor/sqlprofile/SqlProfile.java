/*
 * Describes what a target SQL dialect supports and how to write SQL for it, as a contract that
 * SQL-generating code queries through int codes. Settings are read one at a time with getOption,
 * keyed by the ids in OPTIONS. Several nested classes hold the int values those settings can take.
 * Functions, operators and expressions each come as a pair of methods: a getSupport method that
 * answers with a Boolean for a given code, and an append method that writes that construct into a
 * SQLFragment. SQLFragment and SQLExpression are the callback types through which SQL text and
 * operands reach a profile.
 */
package com.ellefen.xquery.extractor.sqlprofile;

import com.ellefen.xquery.util.XQueryException;

import java.util.List;

public interface SqlProfile
{
    // option identifiers passed to getOption
    final class OPTIONS
    { 
        /**
         * Ids run from 1001 to 1053 with no gaps and no repeats. Every code in the nested classes
         * below lies between 1 and 33, so an option id can never be mistaken for one of those
         * codes.
         */
        public static final int IDENTIFIER_QUOTE_STRING     = 1001;
        public static final int IDENTIFIER_ESCAPING         = 1002;
        public static final int SCHEMA_QUOTE_STRING         = 1003;
        public static final int CATALOG_QUOTE_STRING        = 1004;
        public static final int SCHEMA_SEPARATOR            = 1005;
        public static final int CATALOG_SEPARATOR           = 1006;
        public static final int IS_CATALOG_AT_START         = 1007;
        public static final int SUPPORTS_CATALOG            = 1008;
        public static final int SUPPORTS_SCHEMA             = 1009;
        public static final int JDBC_METADATA_SEARCH_STRING_ESCAPE  = 1010;
        public static final int SUPPORTS_SCHEMA_IN_SQL      = 1011;
        public static final int SUPPORTS_CATALOG_IN_SQL     = 1012;
        public static final int SUPPORTS_UNION_SUBQUERIES   = 1013;
        public static final int MULTI_OPERAND_DELETE        = 1014;
        public static final int MULTI_OPERAND_UPDATE        = 1015;
        public static final int USE_CASTS_AROUND_BINDMARKERS= 1016;
        public static final int USE_CASTS_AROUND_NULLS      = 1017;
        public static final int UNIQUE_TABLE_IDS            = 1018;
        public static final int NULLS_ARE_SORTED_LOW        = 1019;
        public static final int NULLS_ARE_SORTED_HIGH       = 1020;
        public static final int NULLS_ARE_SORTED_AT_START   = 1021;
        public static final int NULLS_ARE_SORTED_AT_END     = 1022;
        public static final int LITERAL_QUOTE_CHAR          = 1023;
        public static final int LITERAL_ESCAPING            = 1024;
        public static final int SUPPORTS_JDBC_BATCH_UPDATES = 1025;
        public static final int SUPPORTS_SAVEPOINTS         = 1026;
        public static final int SUPPORTS_TRANSACTIONS       = 1027;
        public static final int CONVERTS                    = 1028;
        public static final int SUPPORTS_TEMPTABLE          = 1029;
        public static final int SUPPORTS_DERIVED_TABLES     = 1030;
        public static final int DUMMY_TABLE                 = 1031;
        public static final int ADD_SUBQUERY_RENAME_ITEMS   = 1032;
        public static final int INLINE_SQL_FUNCTIONS        = 1033;
        public static final int INLINE_CAST_FUNCTIONS       = 1034;
        public static final int BOOLEAN_LITERAL_TRUE        = 1035;
        public static final int BOOLEAN_LITERAL_FALSE       = 1036;
        public static final int CAST_STRING_LITERAL_TO_VARCHAR = 1037;
        public static final int LIKE_WILDCARD_ESCAPE_CHARACTER = 1038;
        public static final int DERIVED_TABLE_COLUMN_ALIAS  = 1039;
        public static final int LIST_TABLE_FUNCTION_COLUMN_NAMES = 1040;
        public static final int SWITCH_CATALOG_FOR_METADATA_CALLS = 1041;
        public static final int GETBESTROWIDENTIFIER_SCOPE  = 1042;
        public static final int GETBESTROWIDENTIFIER_NULLABLE = 1043;
        public static final int GETINDEXINFO_UNIQUE         = 1044;
        public static final int GETINDEXINFO_APPROXIMATE    = 1045;
        public static final int METADATA_CHECK_CATALOG_EXISTS = 1046;
        public static final int UPDATE_TABLE_CAN_BE_READ    = 1047;
        public static final int GET_TIME_VALUE_AS_TIMESTAMP_OBJECT = 1048;
        public static final int DEFAULT_JDBC_CONNECTION_OPTIONS = 1049;
        public static final int CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON = 1050;
        public static final int CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION = 1051;
        public static final int CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION = 1052;
        public static final int UNICODE_STRING_PREFIX       = 1053;
    }

    /**
     * Values named after the UNIQUE_TABLE_IDS option. The value groups from here through
     * MULTI_OPERAND_UPDATE_VALUES share one numbering from 1 to 19 in which a code keeps one name:
     * NO is 2 wherever it appears, and SQLSERVER, SYBASE and MYSQL are 15, 16 and 17 in both
     * multi-operand groups.
     */
    final class UNIQUE_TABLE_IDS_VALUES
    {
        public static final int BEST_ROW_IDENTIFIER         = 6;
        public static final int PRIMARY_KEYS                = 7;
    }

    /**
     * Its name is the shared ending of the IDENTIFIER_ESCAPING and LITERAL_ESCAPING option ids.
     * The codes skip 1 and 3, which belong to YES and ERROR in SUPPORTS_DERIVED_TABLES_VALUES.
     */
    final class ESCAPING
    {
        public static final int NO                          = 2;
        public static final int DOUBLE_QUOTE_CHAR            = 4;
        public static final int MYSQL_ESCAPING              = 5;
    }
    final class CONVERTS_VALUES
    {
        public static final int USE_FN_CONVERTS             = 8;
        public static final int USE_CAST_AS                 = 9;
    }
    /**
     * This is the only value group with three outcomes. Its NO equals ESCAPING.NO and both
     * multi-operand NO codes, so comparing a value against any of them gives the same result.
     */
    final class SUPPORTS_DERIVED_TABLES_VALUES
    {
        public static final int YES                         = 1;
        public static final int NO                          = 2;
        public static final int ERROR                       = 3;
    }
    final class DERIVED_TABLE_COLUMN_ALIAS_VALUES
    {
        public static final int IN_SELECT                   = 13;
        public static final int IN_TABLE_ALIAS              = 14;
    }
    /**
     * Codes 10 to 12 follow the 8 and 9 of CONVERTS_VALUES and come before the 13 and 14 of
     * DERIVED_TABLE_COLUMN_ALIAS_VALUES, so these value codes do not clash with one another.
     */
    final class GETBESTROWIDENTIFIER_SCOPE_VALUES
    {
        public static final int BEST_ROW_TEMPORARY          = 10;
        public static final int BEST_ROW_TRANSACTION        = 11;
        public static final int BEST_ROW_SESSION            = 12;
    }
    final class MULTI_OPERAND_DELETE_VALUES
    {
            public static final int NO                      = 2;
            public static final int SQLSERVER               = 15;
            public static final int SYBASE                  = 16;
            public static final int MYSQL                   = 17;
    }
    final class MULTI_OPERAND_UPDATE_VALUES
    {
            /**
             * Repeats every DELETE code with the same number and adds POSTGRESQL (18) and INFORMIX
             * (19), so any value valid in MULTI_OPERAND_DELETE_VALUES is also valid here.
             */
            public static final int NO                      = 2;
            public static final int SQLSERVER               = 15;
            public static final int SYBASE                  = 16;
            public static final int MYSQL                   = 17;
            public static final int POSTGRESQL              = 18;
            public static final int INFORMIX                = 19;
    }


    final class JDBC
    {
        // JDBC escape functions
        public static final int IFNULL      =  1;
        /**
         * Function codes run from 1 to 33 and overlap the numbers in XQUERYOPERATORS and
         * SQLEXPRESSIONS. A code therefore has a meaning only together with the method it is
         * passed to. For example, 2 is LCASE here but SQL_EQUAL in SQLEXPRESSIONS.
         */
        public static final int LCASE       =  2;
        public static final int UCASE       =  3;
        public static final int CONCAT      =  4;
        public static final int RIGHT       =  5;
        public static final int LEFT        =  6;
        public static final int LOCATE      =  7;
        public static final int SUBSTRING   =  8;
        public static final int REPLACE     =  9;
        public static final int LTRIM       = 10;
        public static final int RTRIM       = 11;
        public static final int NOW         = 12;
        public static final int CURRENT_DATE= 13;
        public static final int CURRENT_TIME= 14;
        public static final int YEAR        = 15;
        public static final int MONTH       = 16;
        public static final int DAYOFMONTH  = 17;
        public static final int HOUR        = 18;
        public static final int MINUTE      = 19;
        public static final int SECOND      = 20;
        public static final int ABS         = 21;
        public static final int CEILING     = 22;
        public static final int FLOOR       = 23;
        public static final int MOD         = 24;
        public static final int TRUNCATE    = 25;
        public static final int LENGTH      = 26;
        public static final int SIGN        = 27;
        public static final int ROUND       = 28;

        /**
         * Codes 29 to 33 give separate numbers to names that sit beside existing ones, such as
         * CHAR_LENGTH next to LENGTH and CURDATE next to CURRENT_DATE.
         */
        public static final int CHAR_LENGTH     = 29;
        public static final int CHARACTER_LENGTH= 30;
        public static final int CURDATE         = 31;
        public static final int CURTIME         = 32;
        public static final int CURRENT_TIMESTAMP=33;
    }

    // XQuery operators for which support needs to be reported
    final class XQUERYOPERATORS
    {
        /**
         * Codes 1 to 7, taken as a_operatorNumber by getSupportXQueryOperator and
         * appendXQueryOperator.
         */
        public static final int OP_NUMERIC_UNARY_MINUS      = 1;
        public static final int OP_NUMERIC_SUBTRACT         = 2;
        public static final int OP_NUMERIC_ADD              = 3;
        public static final int OP_NUMERIC_MULTIPLY         = 4;
        public static final int OP_NUMERIC_DIVIDE           = 5;
        public static final int OP_NUMERIC_INTEGER_DIVIDE   = 6;
        public static final int OP_NUMERIC_MOD              = 7;
    }

    // SQL expressions for which support needs to be reported
    final class SQLEXPRESSIONS
    {
        /**
         * Codes 1 to 10, taken as a_expressionNumber by getSupportSQLExpression and
         * appendSQLExpression.
         */
        public static final int SQL_CASE		    = 1;
        public static final int SQL_EQUAL		    = 2;
        public static final int SQL_NOT_EQUAL		= 3;
        public static final int SQL_LESS_THAN		= 4;
        public static final int SQL_LESS_THAN_OR_EQUAL      = 5;
        public static final int SQL_GREATER_THAN	= 6;
        public static final int SQL_GREATER_THAN_OR_EQUAL   = 7;
        public static final int SQL_LEFT_OUTER_JOIN         = 8;
        public static final int SQL_TABLE_FUNCTION          = 9;
        public static final int SQL_LIKE                    = 10;
    };

    /**
     * An operand as a profile sees it: only its nullability and an int JDBC type code are exposed,
     * and both reads may throw XQueryException.
     */
    interface SQLExpression
    {
        boolean isNullable() throws XQueryException;
        int getJdbcTypeCode() throws XQueryException;
    }

    /**
     * Sink for generated SQL text. Every append overload returns a SQLFragment, which allows
     * chained calls. SqlPatternMatcher.replace writes a template by alternating append(String) for
     * the literal pieces with append(SQLExpression) for each %ARGn% operand.
     */
    interface SQLFragment
    {
        SQLFragment append(String s) throws XQueryException;

        SQLFragment append(StringBuffer sb) throws XQueryException;

        SQLFragment append(SQLExpression sqlExpression) throws XQueryException;

        SQLFragment append(int i) throws XQueryException;

        SQLFragment append(char ch) throws XQueryException;

        /** Append a new line, possibly useful for pretty printing*/
        void appendNewLine() throws XQueryException;

        /** Append a new line, ONLY when pretty printing is in effect. See appendNewLine. */ 
        void appendNewLineIfPrettySql() throws XQueryException;

        /**
         * Both calls take the indent text itself rather than a depth count.
         */
        void increaseIndent (String indent) throws XQueryException;
        void decreaseIndent (String indent) throws XQueryException;

        String getSqlString() throws XQueryException;
    }

    /**
     * Raw List; the signature does not fix its element type.
     */
    List getJdbcDriverClasses();

    String getGlobalTemptableName();

    String[] getGlobalTemptableCreate(String a_tableRef);

    String[] getGlobalTemptableDrop();

    /**
     * The result is an untyped Object, so a caller must cast it to the type it expects for the
     * given id. The id comes from OPTIONS.
     */
    Object getOption(int a_option) throws XQueryException;

    String getSQLDataTypeName(int a_jdbcType) throws XQueryException;

    /**
     * Answers for a pair of types and returns a Boolean object rather than a primitive boolean.
     */
    Boolean getSupportCast(int a_fromtargetType, int a_targetType) throws XQueryException;

    void appendSQLCast (SQLFragment a_sqlFragment, SQLExpression a_argsb, int type_code, int a_jdbcTypeTo) throws XQueryException;

    /**
     * Because a_jdbcParamCount is passed as well, support can depend on the number of arguments,
     * so the same function number may be supported for one count and not for another.
     */
    Boolean getSupportXQueryFunction(int a_functionNumber, int a_jdbcParamCount) throws XQueryException;

    /**
     * When an implementation builds the call with SqlPatternMatcher.replace, a_arguments must hold
     * SQLExpression objects, since replace casts each element it uses and maps %ARG1% to index 0.
     * A token numbered 0, or numbered above the list size, raises EX0087.
     */
    void appendXQueryFunction(int a_functionNumber, SQLFragment a_sqlFragment, List a_arguments) throws XQueryException;

    Boolean getSupportXQueryOperator(int a_operatorNumber) throws XQueryException;

    void appendXQueryOperator(int a_operatorNumber, SQLFragment a_sqlFragment, List a_operands) throws XQueryException;

    /**
     * Codes come from the JDBC class. Like getSupportXQueryFunction, it also receives the argument
     * count.
     */
    Boolean getSupportJdbcFunction(int a_functionNumber, int a_jdbcParamCount) throws XQueryException;

    void appendJdbcFunction(int a_functionNumber, SQLFragment a_sqlFragment, List a_arguments) throws XQueryException;

    Boolean getSupportSQLExpression(int a_expressionNumber, int a_jdbcParamCount) throws XQueryException;

    /**
     * Codes come from SQLEXPRESSIONS. a_operands is an untyped List, like the argument lists of
     * the other append methods.
     */
    void appendSQLExpression(int a_expressionNumber, SQLFragment a_sqlFragment, List a_operands) throws XQueryException;
}
