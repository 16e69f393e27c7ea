/*
 * Generates SQL Server SQL text from the extractor's algebra tree by overriding the generic
 * visitor's per-node visits and its type-conversion hooks. Each method appends text to a
 * SqlFragment, and often builds sub-fragments with newSql or appendSql, which call back into the
 * visitor for nested expressions. Output depends on state shared through the base class:
 * _session.databaseMajor selects forms for major 8, for 9 or later, and for 10 or later, while
 * _pragmas sets varchar and decimal sizes, pretty printing, and whether the simpler string and
 * convert forms are used. XML is handled through the xml methods query, value, exist and nodes;
 * xmlQueryCreateQuery turns an embedded XQuery and its external variables into sql:column and
 * sql:variable references and adds variable declarations to the prolog. Dates and times that have
 * no native type are carried as DATETIME, with times placed on a fixed base day.
 */
package com.ellefen.xquery.extractor.sql.sqlserver;

import com.ellefen.xquery.expr.SerializeExpressionVisitor;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.XMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;

/**
 * Several overrides first give checkFunctionOverridden or a version test the chance to decide, and
 * otherwise fall back to the GenericSqlVisitor method, so any behaviour not handled here comes
 * from the base class.
 */
public class SQLServerSqlVisitor extends GenericSqlVisitor {
	
    /**
     * When true, convertToTime uses DATETIME even on major version 10 or later, which keeps times
     * in the same DATETIME-on-a-base-day form used by TIME literals and the current-time visit.
     */
    public static final boolean BUG_TIME_DATATYPE = true;

    public SQLServerSqlVisitor(ExtractorSession session) throws XQueryException {
        super(session);
    }

    protected void convertToString(
                                  SqlFragment frag,
                                  JdbcType srcType,
                                  JdbcType dstType,
                                  Expression fromExpr)
            throws XQueryException
    {
        // arg1 is the rendered SQL of the source expression and is reused by each branch; t is
        // needed only on the binary path.
        SqlFragment arg1 = newSql(fromExpr);
        SqlFragment t = null;
        String convertType = "varchar";
        switch (dstType.getCode())
        {
            case Types.CHAR:
            case JdbcType.NCHAR:
                convertType = "char";
                break;
            default:
                convertType = "varchar";
                break;
        }
        String size = "";
        if (_pragmas.isVarcharMaxLengthSet())
            size = "(" + _pragmas.getVarcharMaxLength() + ")";
        int fromType = srcType.getCode();

        // Booleans are handed to convertBooleanToString, which also receives the rendered argument
        // and the destination type.
        if (srcType.isBoolean()) {
            convertBooleanToString(frag, fromExpr, arg1, dstType);
        }
        else if (java.sql.Types.DATE == fromType) {
            // style 102 gives yyyy.mm.dd, the dots are replaced by dashes
            frag.append("REPLACE(");
            frag.append("CONVERT(");
            frag.append(convertType);
            frag.append(",");
            frag.append(arg1);
            frag.append(", 102),");
            frag.append("'.','-')");
        }
        else if (java.sql.Types.TIME == fromType) {
            // take the time part of the style 121 representation
            frag.append("SUBSTRING(");
            // Style 121 renders yyyy-mm-dd hh:mi:ss.mmm, and the time begins at character 12, so
            // SUBSTRING(...,12,25) keeps hh:mi:ss.mmm and anything that follows it.
            frag.append("CONVERT("+ convertType);
            frag.append(",");
            frag.append(arg1);
            frag.append(",121)");
            frag.append(",12,25)");
        }
        else if (java.sql.Types.TIMESTAMP == fromType) {
	// On major 10 or later a timestamp literal is written directly as an ISO 8601 string literal,
	// and any other timestamp expression is converted with style 126; earlier versions always use
	// the style 126 conversion.
	if (isSQS2008OrUp()) {
            if (fromExpr.getExpressionKind() == Expression.LIT_GENERIC) {
                assert ((LitGeneric)fromExpr).getLiteralType() == LitGeneric.TIMESTAMP;
                String arg = (((LitGeneric)fromExpr).getValue());
                // timestamp is yyyy-mm-dd hh:mm:ss[.fff...] you need it separated 
                // with 'T' to work.
                arg = arg.replace(' ', 'T');
                // Add the quotes and escape the single quotes.
                frag.append('\'');
                // Doubling single quotes keeps the literal well formed, so a value containing O'x
                // is written as 'O''x'.
                frag.append(arg.replaceAll("'", "''"));
                frag.append('\'');
            } 
            else
            {
                // Style 126 produces yyyy-mm-ddThh:mi:ss.mmm, which is exactly 23 characters and
                // fits the (23) length.
                frag.append("CONVERT(");
                frag.append(convertType);
                frag.append("(23),");
                frag.append(arg1);
                frag.append(",126)");
            }
        } else {
            frag.append("CONVERT(");
            frag.append(convertType);
            frag.append("(23),");
            frag.append(arg1);
            frag.append(",126)");
        }
        }
        else if (srcType.isNumeric()) {
            // The number is converted into a 50-character buffer, and RTRIM removes the blank
            // padding that a char target would add.
            frag.append("RTRIM(");
            frag.append("CONVERT(");
            frag.append(convertType + "(50)");
            frag.append(",");
            frag.append(arg1);
            frag.append("))");
        }
        else if (srcType.isString()) {
            appendStringToVarchar(frag, arg1);
        }
        else if (srcType.isBinary()) {
            // Only VARBINARY and BINARY are converted here; other binary codes, such as
            // LONGVARBINARY or BLOB, are passed to throwExceptionUnsupportedCast.
            if (fromType == Types.VARBINARY || fromType == Types.BINARY) {
                // strip the leading 0x and change to upper case
                t = newSql("{fn SUBSTRING({fn UCASE(");
                t.append("CONVERT(");
                t.append(convertType);
                t.append(size);
                t.append(",");
                // fn_varbintohexstr returns the bytes as text with a leading 0x. For example,
                // '0xab01' is upper-cased to '0XAB01', and SUBSTRING from position 3, with the
                // varchar maximum length as the count, leaves 'AB01'.
                t.append("master.dbo.fn_varbintohexstr(");
                t.append(arg1);
                t.append(")");
                t.append(")");
            // The COLLATE clause gives the converted text the current database's default collation
            // before UCASE and SUBSTRING run on it.
            t.append(" COLLATE database_default");
                t.append(")}, 3,");
                t.append(_pragmas.getVarcharMaxLength());
                t.append(")}");
                frag.append(t);
            }
            else {
                //Error not supported.
                throwExceptionUnsupportedCast(srcType, dstType);
            }
        }
        else {
            frag.append("CONVERT(");
            frag.append(convertType);
            frag.append(size);
            frag.append(",");
            frag.append(arg1);
            frag.append(")");
        }
    }

    /**
     * Opens a CONVERT to the SQL Server numeric type that matches the destination code, then
     * appends the argument and closing parenthesis that every case shares. TINYINT is widened to
     * smallint, and DOUBLE and FLOAT both become float.
     */
    protected void convertToNumber(
                                  SqlFragment frag,
                                  JdbcType srcType,
                                  JdbcType dstType,
                                  Expression fromExpr)
            throws XQueryException
    {
        SqlFragment arg1 = newSql(fromExpr);
        switch (dstType.getCode())
        {
            case Types.BIGINT:
                frag.append("CONVERT(bigint, ");
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (_pragmas.isDecimalCastSet())
                {
                    frag.append("CONVERT(decimal(");
                    frag.append(_pragmas.getDecimalPrecision());
                    frag.append(",");
                    frag.append(_pragmas.getDecimalScale());
                    frag.append("), ");
                }
                else
                    frag.append("CONVERT(decimal, ");
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
                frag.append("CONVERT(float, ");
                break;
            case Types.REAL:
                frag.append("CONVERT(real, ");
                break;
            case Types.INTEGER:
                frag.append("CONVERT(integer, ");
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
                frag.append("CONVERT(smallint, ");
                break;
            default:
                //Error not supported.
                throwExceptionUnsupportedCast(srcType, dstType);
        }
        frag.append(arg1);
        frag.append(")");
    }

    /**
     * On major version 10 or later every source type becomes CONVERT(DATE, x). Earlier versions
     * represent dates as DATETIME values at midnight and accept only string, timestamp and date
     * sources.
     */
    protected void convertToDate(
                                  SqlFragment frag,
                                  JdbcType srcType,
                                  JdbcType dstType,
                                  Expression fromExpr)
            throws XQueryException
    {
        SqlFragment arg1 = newSql(fromExpr);
        int fromType = srcType.getCode();

	if (isSQS2008OrUp()) {
           frag.append("CONVERT(DATE,");
           frag.append(arg1);
           frag.append(")");
        } else {

	//Handle convert to Date for each data type of the From operand.
        if (srcType.isString()) {
            //convert String to Date
            //'1995-03-04 21:00:03'
            frag.append("CONVERT(DATETIME,");
            frag.append(arg1);
            frag.append(")");
        }
        else if (fromType == Types.TIMESTAMP) {
            // A timestamp is cut to midnight by taking characters 1 to 10 (yyyy-mm-dd) of its
            // style 121 text, appending ' 00:00:00' and converting back with style 121.
            frag.append("CONVERT(DATETIME, ");
            frag.append("SUBSTRING(");
            frag.append("CONVERT(");
            frag.append("VARCHAR,");
            frag.append(arg1);
            frag.append(",121),1,10)");
            frag.append(" + ' 00:00:00',121)");
        }
        else if (fromType == Types.DATE) {
            // On these versions getDataType already maps DATE to DATETIME, so a DATE source is
            // passed through unchanged.
            frag.append(arg1);
        }
        else {
            //Not supported
            throwExceptionUnsupportedCast(srcType, dstType);
        }
        }
    }

    /**
     * Strings are parsed with CONVERT into DATETIME2 on major 10 or later, which matches
     * getDataType's mapping for TIMESTAMP there, and into DATETIME otherwise. Timestamp and date
     * sources are written unchanged, and every other source type is rejected.
     */
    protected void convertToDateTime(
	                              SqlFragment frag,
	                              JdbcType srcType,
	                              JdbcType dstType,
	                              Expression fromExpr)
	        throws XQueryException
	{
	    SqlFragment arg1 = newSql(fromExpr);
	    int fromType = srcType.getCode();
	
	    //Handle convert to DateTime for each data type of the From operand.
	    if (srcType.isString()) {
		String datetime = "DATETIME";
		if (isSQS2008OrUp()) {
		    datetime = "DATETIME2";
		}
	        frag.append("CONVERT(");
	        frag.append(datetime);
	        frag.append(",");
	        frag.append(arg1);
	        frag.append(")");
	    }
	    else if ((fromType == Types.TIMESTAMP) || (fromType == Types.DATE)) {
	        frag.append(arg1);
	    }
	    else {
	        //Not supported
	        throwExceptionUnsupportedCast(srcType, dstType);
	    }
}

    /**
     * Produces a DATETIME on the same fixed base day that visit(LitGeneric) and the current-time
     * visit use, so time values built by all three share one form.
     */
    protected void convertToTime(
                                  SqlFragment frag,
                                  JdbcType srcType,
                                  JdbcType dstType,
                                  Expression fromExpr)
            throws XQueryException
    {
        SqlFragment arg1 = newSql(fromExpr);
        int fromType = srcType.getCode();
	// the TIME data type is not used while BUG_TIME_DATATYPE is set
	String convertType = (isSQS2008OrUp() && !BUG_TIME_DATATYPE) ? "TIME" : "DATETIME";

        //Handle convert to Time for each data type of the From operand.
        if (srcType.isString() || (fromType == Types.TIMESTAMP)) {
            //convert String/TimeStamp to Time
            SqlFragment arg = null;
            // For a timestamp, characters 12 to 23 of its style 121 text are hh:mi:ss.mmm; a
            // string source is appended unchanged after the base-day prefix.
            if (fromType == Types.TIMESTAMP) {
                arg = newSql("SUBSTRING(");
                arg.append("CONVERT(VARCHAR,");
                arg.append(arg1);
                arg.append(",121),12,12)");
            }
            else
                arg = arg1;
            frag.append("CONVERT(");
	    frag.append(convertType);
	    // Adding the base-day prefix turns the time into full yyyy-mm-dd hh:mi:ss.mmm text, which
	    // CONVERT then reads with style 121.
	    frag.append(", '1970-01-01 ' + ");
	    frag.append(arg);
	    frag.append(",121)");
        }
        else if (fromType == Types.TIME) {
            // A TIME source already has this form and is written unchanged.
            frag.append(arg1);
        }
        else {
            //Not supported
            throwExceptionUnsupportedCast(srcType, dstType);
        }
    }

    /**
     * Only XML-typed sources reach this method. Destination code 4000 gets a plain CAST to XML;
     * every other destination goes through addXMLCast, using the SQL type name from getDataType,
     * which pulls a typed scalar out with the xml value() method.
     */
    protected void convertXMLType(
                                 SqlFragment frag,
                                 JdbcType srcType,
                                 JdbcType dstType,
                                 Expression fromExpr)
            throws XQueryException
    {
        assert srcType.getCode() == JdbcType.XML;
        int toType = dstType.getCode();
        if (toType == 4000) {
            //SQLXML to XML should just be casting the string.
            //Cast as XML
            frag.append("CAST(");
            frag.append(fromExpr);
            frag.append(" AS XML");
            frag.append(")");
        }
        else {
            String dataType = this.getDataType(dstType.getCode(), false);
            this.addXMLCast(frag, fromExpr, dataType);
        }

    }

    /**
     * Emits a value() call that reads one scalar of SQL type toType from an XML expression. For
     * expression kind 140 the expression is a DfXMLQuery, and its XQuery is rendered by
     * xmlQueryCreateQuery with the type as the trailing argument, for example x.value('xquery',
     * 'INTEGER'). Any other XML expression becomes x.value('.[1]', 'type'), which takes the first
     * item of the context.
     */
    private void addXMLCast(SqlFragment frag,
                      final Expression fromExpr,
                      String toType)
            throws XQueryException
    {
        int kind = fromExpr.getExpressionKind();
        switch (kind) {
            case 140: {
            assert _session.databaseMajor >= 9;
                final DfXMLQuery query = (DfXMLQuery)fromExpr;
                // value() takes a single item, so the query's result cardinality is checked with
                // XMLQuery.CheckQueryReturnsOne before any text is appended.
                XMLQuery.CheckQueryReturnsOne(query.getXQuery());
                xmlQueryCreateQuery(frag, query,"value",", '" + toType + "'");
                break;
            }
            default: {
            frag.append(fromExpr);
            frag.append(".value(");
            frag.append("'.[1]'");
            frag.append(", '");
            frag.append(toType);
            frag.append("')");
            break;
            }
        }
    }

    /**
     * When the first argument is XML, arguments 1 and 2 are rendered as precision and scale into a
     * type name such as decimal(10, 2), which addXMLCast passes to value(). Otherwise the generic
     * decimal rendering is used. A registered override for the function takes precedence over
     * both.
     */
    public void visit(SqlFragment f,
                      final DfDecimal decimal)
            throws XQueryException
    {
        int xqid = decimal.getXQueryFunctionId();
        if (checkFunctionOverridden(f, decimal, xqid))
            return;

	if (decimal.getArgument(0).getJdbcTypeCode() == JdbcType.XML) {
	    // The type name is built in its own fragment and read back as a string, because addXMLCast
	    // embeds it in the quoted second argument of value().
	    SqlFragment newFrag = new SqlFragment(this,"decimal(");
            appendSql(newFrag, decimal.getArgument(1));
            newFrag.append(", ");
            appendSql(newFrag, decimal.getArgument(2));
            newFrag.append(")");
            addXMLCast(f, decimal.getArgument(0), newFrag.getSqlString());
	} else {
	    super.visit(f, decimal);
        }
    }

    /**
     * Renders source.method('xquery' followed by tailing) and returns the XQuery text it used.
     * args[0] is the XML source; with no arguments an empty XML value, cast('' as XML), is used
     * instead. Any further arguments come in pairs: an expression, then a literal naming the
     * XQuery external variable it binds. The list size must therefore be odd.
     */
    protected String xmlQueryCreateQuery(final SqlFragment frag, 
                       final DfXMLQuery query,
                       final String method,
                       final String tailing)
        throws XQueryException
    {
        final List args = query.getArguments();
        if (args == null || args.isEmpty()) {
            frag.append("(SELECT cast('' as XML))");
        } else {
            appendSql(frag, (Expression)args.get(0));
        }
        frag.append(".");
        frag.append(method);
        frag.append("(");
        // Prepare default xquery as it is. 
        String xquery = null;
        // If we have more than 1 args we need to convert them to what is expected by xml query
        // SQL Server supports only one format
        // sql:variable("@P1") for variables and sql:column("im.I_IMID") for columns    
        if(args != null && args.size() > 1)
        {
            // Initialize the hashmap    
            HashMap externalVarNamesToSqlReferences = new HashMap(args.size());
            // For example, arguments [src, T.C, 'a', ?p, 'b'] map a to sql:column("T.C") and b to
            // sql:variable("@p"), where p is the bind marker's external variable name.
            assert(args.size() % 2 == 1);
            final int argsSize = args.size();
            // walk the arguments
            for(int i=1; i<argsSize; i+=2)
            {
                // get the external variable name
                final String extVarName = ((LitGeneric)args.get(i+1)).getValue();
                final Expression extVar = (Expression)args.get(i);
                // create the string referencing the actual column/var
                String extVarReference = null;
                switch(extVar.getExpressionKind())
                {
                    // A column whose underlying expression is a temporary-table attribute is
                    // referenced through its rendered SQL; any other column is referenced as
                    // tableInstanceName.columnName.
                    case Expression.ATTRIBUTE_EXPRESSION:
                        AttributeExpression tmpAttrExpr = (AttributeExpression)extVar;
                        // If we have node and column it has to be referenced by its SQL expression.
                        if(tmpAttrExpr.getUnderlyingExpr().getExpressionKind()==Expression.TEMP_TABLE_ATTRIBUTE)
                        {
                            SqlFragment tempSql = newSql(tmpAttrExpr);
                            extVarReference = "sql:column(\"" + tempSql.getSqlString() + "\")";
                        }
                        else
                            extVarReference = "sql:column(\"" + tmpAttrExpr.getTableInstance().getName() + "." + tmpAttrExpr.getName() + "\")";
                            
                        break;
                    case Expression.BIND_MARKER:
                    {
                        // Get the external variable name
                    final BindMarker tmpEV = (BindMarker) extVar;
    
                    final String extName = tmpEV.getExternalVariable().getVarName();
                    // If prolog does not contain EV referenced by the query, we have to introduce it
                    if (!prologContainsExtVar(extName))
                    {
                        SqlFragment extVarDeclaration = new SqlFragment(this);
                        extVarDeclaration.append("declare @" + extName + " ");
                            extVarDeclaration.append(getDataType(tmpEV.getJdbcTypeCode(), false));
                        extVarDeclaration.append(";");
                        // With pretty SQL each statement ends with a line break, otherwise with a
                        // space, so statements added to the prolog stay separated.
                        extVarDeclaration.append(_pragmas.prettySql() ? SqlConstants.EOL: " ");
                        extVarDeclaration.append("set @" + extName + " = ");
                            extVarDeclaration.append(tmpEV);
                        extVarDeclaration.append(";");
                        extVarDeclaration.append(_pragmas.prettySql() ? SqlConstants.EOL: " ");
                        addToProlog(extVarDeclaration);
                    }
                    extVarReference = "sql:variable(\"@" + extName + "\")";
                         break;
                    }
                    default:
                        // Any other expression kind is inlined into the XQuery as its rendered SQL
                        // text.
                        SqlFragment tempSql = newSql(extVar);
                        extVarReference = tempSql.getSqlString();
                        break;
                } 
                
                externalVarNamesToSqlReferences.put(extVarName, extVarReference);
            }
            // Serializes the xquery, replacing external variables by their SQL references
            class SQLServerXQueryExpressionVisitor extends SerializeExpressionVisitor {
                private HashMap _extToSQLReference;

                public void visit(VarName varName) throws XQueryException {
                    // Lookup uses only the local part of the variable's qualified name; names not
                    // in the map are serialized by the base visitor as usual.
                    Object sqlReference = _extToSQLReference.get(varName.getName().getLocalPart());
                    if (sqlReference != null) {
                        b.append((String) sqlReference);
                        return;
                    }
                    super.visit(varName);
                }

                public String create(com.ellefen.xquery.expr.Expression xqueryExpr, HashMap extToSQLReference)
                        throws XQueryException {
                    _extToSQLReference = extToSQLReference;
                    return toString(xqueryExpr, false, true, false);
                }
            }
            SQLServerXQueryExpressionVisitor v = new SQLServerXQueryExpressionVisitor();
            xquery = v.create(query.getXQuery(), externalVarNamesToSqlReferences);
        } else {
            // With no external variables, the query's already serialized text is used unchanged.
            xquery = query.getSerializedXQuery();
        }
        // The XQuery text is wrapped in a LitGeneric, so it is rendered like any other string
        // literal.
        frag.append(new LitGeneric(xquery));
        if (tailing != null)
            frag.append(tailing);
        frag.append(")");
        return xquery;
        
    }

    protected String getDataType(int jdbcType,boolean castAsNChar) throws XQueryException
    {
        String dType = null;
        int maxPrecision;
        int len;
        switch (jdbcType)
        {

            case java.sql.Types.BINARY:
            case Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB:
                maxPrecision = _pragmas.getVarcharMaxLength();
                len = (maxPrecision > 2000) ? 2000 : maxPrecision;
                dType = new StringBuffer().append("VARBINARY(").append(len).
                                append(")").toString();
                break;

            // These four codes set castAsNChar and then fall through into the character cases.
            case 3001:
            case 3002:
            case 3003:
            case 3004:
                // national character types are always cast as nvarchar
                castAsNChar = true;
            case java.sql.Types.CHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case 4000:
                maxPrecision = _pragmas.getVarcharMaxLength();
                // National characters take double space, so use half the limit.
                if (castAsNChar || _pragmas.getUseUnicodeLiterals())
                {
                    len = (maxPrecision > 2000) ? 2000 : maxPrecision;
                    dType = new StringBuffer().append("NVARCHAR(").append(len).
                            append(")").toString();
                }
                else
                {
                    len = (maxPrecision > 4000) ? 4000 : maxPrecision;
                    dType = new StringBuffer().append("VARCHAR(").append(len).
                            append(")").toString();
                }
                break;

            case java.sql.Types.BIGINT:
                dType = "BIGINT";
                break;

            case java.sql.Types.BIT:
            case java.sql.Types.BOOLEAN:
                dType = "BIT";
                break;

            case java.sql.Types.DATE:
		// Major 10 or later has DATE; earlier versions represent dates as DATETIME.
		if (isSQS2008OrUp()) return "DATE";	
                dType = "DATETIME";
                break;

            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                int prec = _pragmas.getDecimalPrecision();
                int scale = _pragmas.getDecimalScale();
                dType = new StringBuffer().append("DECIMAL(").append(prec)
                        .append(",").append(scale).append(")").toString();
                break;

            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
                dType = "FLOAT";
                break;

            case java.sql.Types.REAL:
                dType = "REAL";
                break;

            case java.sql.Types.INTEGER:
                dType = "INTEGER";
                break;

            case java.sql.Types.TIME:
		// Both branches give DATETIME, which matches convertToTime while BUG_TIME_DATATYPE is
		// true.
		if (isSQS2008OrUp()) return "DATETIME";	
                dType = "DATETIME";
                break;

            case java.sql.Types.TIMESTAMP:
		// On major 10 or later timestamps use DATETIME2, the same type convertToDateTime targets
		// for strings there.
		if (isSQS2008OrUp()) return "DATETIME2";	
                dType = "DATETIME";
                break;

            case java.sql.Types.TINYINT:
            case java.sql.Types.SMALLINT:
                dType = "SMALLINT";
                break;
            default:
                // With assertions disabled, an unknown code leaves dType null, and null is
                // returned.
                assert false : "Unknown type "
                                + JdbcType.decodeTypeCode(jdbcType);
        }

        return dType;
    }

    /**
     * Follows the chain of attributes built over other attributes down to the first non-attribute
     * expression. The column counts as a nodes() column only when that expression is an XML query
     * table attribute; a null link ends the walk with false.
     */
    protected boolean isSQSNodesColumn(final AttributeExpression a)
    throws XQueryException
    {
        Expression und = a.getUnderlyingExpr();
        while((und != null) && (und.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION))
            und = ((AttributeExpression)und).getUnderlyingExpr();
        if ((und != null) && (und.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE))
            return true;
        else return false;
    }

    public void visit(final SqlFragment f,
                      final com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression a)
            throws XQueryException
    {
        assert (!a.getName().equals("*"));
        Expression father = a.getFather();
        // A nodes() column selected under a RENAME_ITEM gets .query('.') appended, so the output
        // is the XML of the current node rather than the node reference that nodes() produces.
        if ((father != null) && (father.getExpressionKind() == Expression.RENAME_ITEM) && 
                isSQSNodesColumn(a)) {
            super.visit(f,a);
            f.append(".query('.')");
        } else {
            super.visit(f,a);
        }
    }
    
    public void visit(final SqlFragment f,
                      final TableFunction itf)
            throws XQueryException
    {
        List args = itf.getArguments();

        switch (itf.getBuiltInFunctionId()) {
        // The nodes table function becomes arg0.nodes(arg1) and is rejected on major version 8.
        case TableFunction.SQS_NODES: {
            unsupportedSqlServer2000(itf.getFunctionName());
            appendSql(f,(Expression)args.get(0));
            f.append(".nodes(");
            appendSql(f,(Expression)args.get(1));
            f.append(")");
            break;
        }
        default: {
            appendQuotedFunctionName(f, itf.getCatalogName(), itf.getSchemaName(),
                                     itf.getFunctionName());
            f.append("(");
            if (args != null && !args.isEmpty()) {
                int argsSize = args.size();
                for (int i = 0; i < argsSize; i++) {
                    Expression arg = (Expression)args.get(i);
                    // SQL Server 2000 and older accept only constant arguments
                    if (_session.databaseMajor <= 8) {
                        boolean isConstant;
                        switch (arg.getExpressionKind()) {
                        case Expression.LIT_BOOLEAN:
                        case Expression.LIT_GENERIC:
                        case Expression.LIT_NULL:
                            isConstant = true;
                            break;
                        case Expression.UN_OP_MINUS:
                            isConstant = ((UnOpMinus)arg).getOperand().getExpressionKind() == Expression.LIT_GENERIC;
                            break;
                        default:
                            isConstant = false;
                            break;
                        }
                        if (!isConstant) {
                            com.ellefen.xquery.expr.Expression xExpr = arg.getXExpression();
                            Integer line = new Integer(xExpr == null ? -1 : xExpr.getLineNumber());
                            Integer column = new Integer(xExpr == null ? -1 : xExpr.getColumnNumber());
                            throw new XQueryException("EX9006", ExtractorMessage.Messages,
                                                      new Object[] {line, column});
                        }
                    }
                    if (i > 0)
                        f.append(",");
                    appendSql(f, arg);
                }
            }
            f.append(")");
        }
        }
    }

    /**
     * Renders an exist() test as a comparison, for example x.exist('...') = 1, and rejects major
     * version 8. The tailing argument is null, so exist() receives only the XQuery text.
     */
    protected void appendExistsXMLQuery(final SqlFragment f,
                                        final boolean negated,
                                        final DfXMLQuery xmlQuery)
            throws XQueryException
    {
        unsupportedSqlServer2000(xmlQuery.getFunctionName());
        xmlQueryCreateQuery(f,xmlQuery, "exist", null);
        f.append(" = ");
        // exist() returns 1 or 0, and negated chooses which value the result is compared with.
        f.append(negated ? "0" : "1");
    }


    /**
     * On major 10 or later only TIME literals are rewritten, because time values are still carried
     * as DATETIME. Before that, DATE literals also become ODBC {ts ...} escapes at midnight. Every
     * other literal uses the generic rendering.
     */
    public void visit(SqlFragment f, LitGeneric lit) throws XQueryException {
        if (isSQS2008OrUp() && (lit.getLiteralType() != LitGeneric.TIME))  super.visit(f, lit);
        else {
            switch (lit.getLiteralType()) {
            case LitGeneric.DATE:
                //date is '2011-10-02' => convert it to '2011-10-02 00:00:00'
                f.append("{ts '");
                // Single quotes in the value are doubled so the escape stays a well-formed quoted
                // string.
                f.append(lit.getValue().replaceAll("'", "''"));
                f.append(" 00:00:00'}");
                break;
            case LitGeneric.TIME:
                //time is '09:31:41' => convert it to '1970-01-01 09:31:41'
                f.append("{ts '1970-01-01 ");
                f.append(lit.getValue().replaceAll("'", "''"));
                f.append("'}");
                break;
            default:
                super.visit(f, lit);
            }
        }
    }

    /**
     * Major versions before 9 use the generic join. Otherwise the index of the last operand that
     * refers to attributes decides the form. If that index is 0, the generic join is used.
     * Otherwise operands 1 through that index are attached with CROSS APPLY, so each can use
     * columns of the operands before it, and any later operands follow as comma-separated tables.
     */
    public void visit(SqlFragment f,Join join) throws XQueryException {
        if( _session.databaseMajor < 9)
            super.visit(f,join);
        else
        {
            // NOTE: This is restricted to SQLServer. Use CROSS APPLY
            // Find last operand referring to attributes
            List operands = join.getOperandList();
            
            int lastReferencedExprIdx = 0;
            int setSize = operands.size();
            // For example, operands [T, n, U] where only n refers to attributes give
            // lastReferencedExprIdx 1 and the clause FROM T CROSS APPLY n, U.
            for(int i=0;i<setSize;i++)
            {
                Set activeElements = ((Expression)operands.get(i)).getReferredAttributes();
                if((activeElements!=null) && (!activeElements.isEmpty()))
                    lastReferencedExprIdx = i;
            }
            
            if (lastReferencedExprIdx == 0) // No expression is referencing other
            {
                super.visit(f,join);
            }
            else
            {
                // increaseIndent and decreaseIndent bracket the FROM list and must stay paired,
                // with the same text.
                increaseIndent("FROM ");
                {
                    // Walk the operand list for the join and append each element
                    setSize = operands.size();
                    for(int i=0;i<setSize;i++)
                    {
                        Expression operand = (Expression)operands.get(i);
                        if(i>0)
                        {
                            // NOTE: This is restricted to SQLServer.
                            // Operands up to the last referencing one are joined with CROSS APPLY
                            if(lastReferencedExprIdx >= i) {
                                appendNewLineIfPrettySql(f); 
                                f.append("CROSS APPLY "); 
                            }
                            else {
                                f.append(",");
                                appendNewLineIfPrettySql(f); 
                            }
                        }
                        appendSql(f,operand);
                    }
                }
                decreaseIndent("FROM ");
                // Now walk the predicate list for the join and append each element with AND
                List expressions = join.getPredicateList();
                if (expressions != null && !expressions.isEmpty()) {
                    appendNewLine(f);
                    // Predicates are joined as WHERE p1 AND p2; when the list is null or empty, no
                    // WHERE clause is written.
                    addSeparatedList(f, "WHERE ", join.getPredicateList(), " AND");
                }
            }
        }
    }

    /**
     * DATALENGTH counts bytes, including trailing blanks that len() ignores. After conversion to
     * nvarchar(4000) each character takes two bytes, so 'ab ' yields 6.
     */
    protected void strCmpAddLengthTest(
                                      SqlFragment frag,
                                      SqlFragment arg,
                                      Expression argExpr)
            throws XQueryException
    {
        frag.append("DATALENGTH(CONVERT(nvarchar(4000),");
        frag.append(arg);
        frag.append("))");
    }

    /**
     * The right operand is rendered once. The left operand is rendered normally, except that for
     * operator code 3 with two integer operands it is passed through typeConvert as a conversion
     * from INTEGER to DECIMAL, so SQL Server evaluates the operation in decimal rather than
     * integer arithmetic. constructArithmetic then joins the two fragments.
     */
    public void visit(SqlFragment f, BinOpArithmetic binop)
    throws XQueryException
    {
        Expression larg = binop.getLeftOperand();
        Expression rarg = binop.getRightOperand();
        SqlFragment frag = null;
        SqlFragment rightOp = newSqlContainArithmetic(rarg);

        // Dividing two integers: convert the left operand to decimal.
        if (binop.getOperator() == 3
            && larg.getJdbcType().isInteger() 
            && rarg.getJdbcType().isInteger())
        {
            frag = newSql();
            typeConvert(
                                     frag,
                                     larg,
                                     new JdbcType(Types.INTEGER),
                                     new JdbcType(Types.DECIMAL));
        }
        else
            frag = newSqlContainArithmetic(larg);

        constructArithmetic(f,binop.getOperator(),frag,larg,rightOp,rarg);
    }

    /**
     * <p>Calls {@link #buildConcatTreatArgument} on every item of the
     * List, building a series of SQL CONCAT functions.

     This uses the JDBC escape format:

     <blockquote>{fn CONCAT('a',{fn CONCAT('b','d')})}</blockquote>
     */
    protected void buildConcat(
                              SqlFragment frag,
                              List args,
                              int curArg)
            throws XQueryException
    {
        if (curArg == args.size()-1)
        {
            Expression arg = (Expression)args.get(curArg);
            SqlFragment arg1 = newSql(arg);
            this.buildConcatTreatArgument(frag, arg1, arg);
        }
        else
        {
            //nest two-parameter CONCAT calls
            //concat(arg1, arg2) -> Value
            //concat(arg1, concat(arg2, arg3)) -> Value
            frag.append("{fn CONCAT(");
            Expression arg = (Expression)args.get(curArg);
            SqlFragment arg1 = newSql(arg);
            this.buildConcatTreatArgument(frag, arg1, arg);
            frag.append(",");
            curArg++;
            this.buildConcat(frag, args, curArg);
            frag.append(")}");
        }
    }


    //This is a helper method that maintains the current chain of CONCAT
    //functions.
    protected void buildConcatTreatArgument(
                                           SqlFragment frag,
                                           SqlFragment arg1,
                                           Expression expr)
            throws XQueryException
    {
        if (expr.getExpressionKind() == Expression.LIT_NULL) {
            //Nothing just insert the empty string
            frag.append("''");
        }
        else if (!_pragmas.simpleSqlStringFunctions() &&
                this.isNullableExpr(expr)) {

            //Handle cases where non literal columns are inserted
            frag.append("{fn IFNULL(");
            if (!_pragmas.ignoreTrailingSpaces() && expr.getJdbcType().isFixedCharacterLength()) {
                //Cast CHAR(x) to VARCHAR
                this.appendStringToVarchar(frag, arg1);
            }
            else {
                frag.append(arg1);
            }
            frag.append(", '')}");
        }
        else {
            frag.append(arg1);
        }
    }


    public void visit(SqlFragment f,
                      final XfSubString func)
            throws XQueryException
    {
        // An empty sequence as first argument gives the empty string
        if (Expression.LIT_NULL == func.getArgument(0).getExpressionKind())
        {
            f.append("''");
            return;
        }

        int xqid = func.getXQueryFunctionId();
        if (checkFunctionOverridden(f, func, xqid))
            return;

        int nbOfArgs = func.getArgumentNumber();
        if (_pragmas.simpleSqlStringFunctions() || nbOfArgs==2)
        {
            super.visit(f, func);
            return;
        }
        else
        {
            assert(nbOfArgs == 3);
            SqlFragment realFrag = newSql();
            Expression sourceExpr = func.getArgument(0);

            SqlFragment arg1 = newSql(sourceExpr);

            Expression fstart = translateSubstringArg(
                                  func.getArgument(1));
      Expression flen = translateSubstringArg(
              func.getArgument(2));

            // if ( flen < 1 ) then "" else
            //   {fn SUBSTRING( start, argLen )}
            if (_session.databaseMajor == 8)
            {
                realFrag.append("CASE WHEN ");
                realFrag.append(flen);
                realFrag.append(" < 1 THEN '' ELSE ");
                realFrag.append("{fn SUBSTRING(");
                realFrag.append(arg1);
                realFrag.append(", ");
                realFrag.append(fstart);
                realFrag.append(", ");
                realFrag.append(flen);
                realFrag.append(")}");

                realFrag.append(" END");
                appendEmptySequenceThenEmptyString(f, realFrag, sourceExpr);
            }
            else
            {
            // Compensate for {fn SUBSTRING} behavior when length < 1
                realFrag.append("{fn SUBSTRING(");
                realFrag.append(arg1);
                realFrag.append(", ");
                realFrag.append(fstart);
                realFrag.append(", CASE WHEN ");
                realFrag.append(flen);
                realFrag.append(" >= 1 THEN ");
                realFrag.append(flen);
                realFrag.append(" ELSE 0 END)");
                realFrag.append("}");
                appendEmptySequenceThenEmptyString(f, realFrag, sourceExpr);
            }
        }
    }

    public void visit(SqlFragment f,
                      final XfSubstringBefore substringBeforeFunc)
            throws XQueryException
    {
        if(_session.databaseMajor == 8){
            super.visit(f, substringBeforeFunc);
            return;
        }

        int xqid = substringBeforeFunc.getXQueryFunctionId();
        if (checkFunctionOverridden(f, substringBeforeFunc, xqid))
            return;

        // substring(arg1, arg2) => left(arg1, pos(arg1, arg2)-1)
        Expression arg1 = substringBeforeFunc.getArgument(0);
        // LOCATE takes the search string first and the source second, so LOCATE('-', 'abc-def')
        // gives 4. By the formula above, LEFT then takes 3 characters, 'abc'. A failed search
        // gives position 0, length 0 and therefore ''.
        Expression posFunc = JdbcEscape.LOCATE(substringBeforeFunc.getArgument(1).cloneExpression(),
                                               arg1.cloneExpression());
        // Compensate for {fn LEFT() behavior when length < 1
        // 0 -> if match fails, -1 -> LEFT, n -> length of LEFT
        IfThenElse lenFunc = new IfThenElse(new BinOpCompare(Constants.GT_COMPOP,
                                              posFunc, new LitGeneric(0)),
                                              new BinOpArithmetic(1,
                                              posFunc.cloneExpression(), new LitGeneric(1)),
                                              new LitGeneric(0));

        // posFunc is used both in the test and in the arithmetic, so the second use is a clone;
        // arg1 is cloned again for LEFT, so each new node has its own place in the tree.
        Expression toSqlFunc = JdbcEscape.LEFT(arg1.cloneExpression(), lenFunc);

        // Type only the newly created nodes.
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(toSqlFunc);
        // After typeTreeNewExpressionsOnly has typed only the nodes built here, the result is
        // wrapped against the original first argument, so an empty or null source yields ''.
        appendEmptySequenceThenEmptyString(f, toSqlFunc, arg1);
    }

    /**
     * ROW_NUMBER() needs an ORDER BY; ordering by the constant upper('') numbers rows in whatever
     * order the server returns them. The assert limits this to major 9 or later.
     */
    public void visit(SqlFragment f,
                      final XfRowNum or)
            throws XQueryException
    {
        assert(_session.databaseMajor >= 9);
        f.append("ROW_NUMBER() OVER (ORDER BY upper(''))"); //dummy column for ordering
    }


    public void visit(SqlFragment f, XfSubstringAfter func) throws XQueryException
    {
        if(_session.databaseMajor == 8){
            super.visit(f, func);
            return;
        }

        int xqid = func.getXQueryFunctionId();
        if (checkFunctionOverridden(f, func, xqid))
                return;
        Expression arg1 = func.getArgument(0);
        Expression arg2 = func.getArgument(1);
        Expression emptyTest = null;

        // substring-after(arg1, arg2) => substring(arg1, pos(arg2 in arg1)+len(arg2))
        if (!_pragmas.simpleSqlStringFunctions())
            emptyTest = getEmptyTest(arg2);
        // For example, LOCATE('-', 'abc-def') gives 4, and by the formula above SUBSTRING starts
        // at 4 + 1 = 5, giving 'def'. When the search fails, the start is 8000, beyond the end of
        // any shorter string, so the result is ''.
        Expression posFunc = JdbcEscape.LOCATE(arg2.cloneExpression(), arg1.cloneExpression());


        // Compensate for {fn SUBSTRING() behavior when length < 1
        IfThenElse lenFunc = new IfThenElse(new BinOpCompare(Constants.GT_COMPOP,
                  posFunc.cloneExpression(), new LitGeneric(0)),
                  new BinOpArithmetic(0,
                                posFunc, JdbcEscape.LENGTH(arg2.cloneExpression())),
                                new LitGeneric(8000));
        // Type only the newly created nodes.
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(lenFunc);

        Expression toSqlFunc = JdbcEscape.SUBSTRING
            (arg1.cloneExpression(), lenFunc);
        // When getEmptyTest produced a test and it holds, arg1 is returned unchanged instead of
        // being searched.
        if (emptyTest != null)
          toSqlFunc = new IfThenElse(emptyTest, arg1.cloneExpression(), toSqlFunc);

        appendEmptySequenceThenEmptyString(f, toSqlFunc, arg1);
    }

    /**
     * Adjusts two escape codes before the generic rendering. For code 7, an empty-sequence first
     * argument yields 0. For code 8, a two-argument call gets a third argument from
     * getSubstring2ArgsLengthParam, and an empty-sequence first argument yields an empty string
     * literal. Every other case goes to the base class.
     */
    protected void appendJdbcEscape(
                                   SqlFragment frag,
                                   int jdbcEscape,
                                   List args)
            throws XQueryException
    {
        switch (jdbcEscape)
        {
            case 7:

                if (((Expression)args.get(0)).getExpressionKind() == Expression.LIT_NULL) {
                    frag.append("0");
                    return;
                }
                break;

            case 8:
                // always generate the substring(string, start, len) form
                if (args.size() == 2)
                {
                    // Adding to args changes the caller's list, so the added length argument
                    // remains in it after this call.
                    args.add(getSubstring2ArgsLengthParam((Expression)args.get(0)));
                }
                if (((Expression)args.get(0)).getExpressionKind() == Expression.LIT_NULL) {
                    frag.append(new LitGeneric(""));
                    return;
                }
                break;
        }

        super.appendJdbcEscape(frag, jdbcEscape, args);
    }

    /**
     * Version test used by the date, time and literal code: true for major version 10 or later.
     */
    private boolean isSQS2008OrUp() {
         return _session.databaseMajor >= 10;
    }

    /**
     * Both forms give today's date at midnight: DATE on major 10 or later, and otherwise a
     * DATETIME built from the first 10 characters of the style 121 timestamp text.
     */
    public void visit(SqlFragment f,
                      final XfCurrentDate curDate)
            throws XQueryException
    {
        int xqid = curDate.getXQueryFunctionId();
        if (checkFunctionOverridden(f, curDate, xqid))
                return;

	if (isSQS2008OrUp()) {
           f.append("CONVERT(DATE, {fn CURRENT_TIMESTAMP()})");
        } else {
           f.append("CONVERT(DATETIME, (SUBSTRING(CONVERT(VARCHAR, {fn CURRENT_TIMESTAMP()}, 121), 1, 10) + ' 00:00.00' ), 121)");
        }
    }

    /**
     * Places the current time of day on the fixed base day, the same form that convertToTime and
     * TIME literals use; the time part is characters 12 to 23 of the style 121 text.
     */
    public void visit(SqlFragment f,
                      final XfCurrentTime curTime)
            throws XQueryException
    {
        int xqid = curTime.getXQueryFunctionId();
        if (checkFunctionOverridden(f, curTime, xqid))
                return;

	    // create DATETIME of 1970-01-01. 
           f.append("CONVERT(DATETIME, ");
           f.append("('1970-01-01 ' + SUBSTRING(CONVERT(VARCHAR, {fn CURRENT_TIMESTAMP()}, 121), 12, 12)), 121)");
    }

    /**
     * Builds 'date time' style 121 text from the two arguments and converts it to DATETIME. If
     * either argument has NULL type, the result is CONVERT(DATETIME,NULL). Literal arguments are
     * escaped with EscapeLiteral and quoted; other date arguments contribute characters 1 to 10 of
     * their style 121 text, and other time arguments characters 12 to 23.
     */
    public void visit(SqlFragment f,
                  final XfDateTime dateTime)
        throws XQueryException
    {
        final Expression a_date = dateTime.getArgument(0);
        final Expression a_time = dateTime.getArgument(1);

        final JdbcType dateType = a_date.getJdbcType();
        final JdbcType timeType = a_time.getJdbcType();

        final int dType = dateType.getCode();
        final int tType = timeType.getCode();
        SqlFragment date = null;
        SqlFragment time = null;

        if (dType != Types.NULL && tType != Types.NULL)
        {
            if (a_date.getExpressionKind() == Expression.LIT_GENERIC)
            {
                String dVal = ((LitGeneric)a_date).getValue();
                dVal = EscapeLiteral(dVal);
                date = newSql("'");
                date.append(dVal);
                date.append("'");
            }
            else if ((dType != Types.DATE) && (dType != Types.TIMESTAMP))
            {
                assert false;
            }
            else
            {
                date = newSql("SUBSTRING(CONVERT(VARCHAR,");
                appendSql(date, a_date);
                date.append(",121),1,10)");
            }

            if (a_time.getExpressionKind() == Expression.LIT_GENERIC)
            {
                String tVal = ((LitGeneric)a_time).getValue();
                tVal = EscapeLiteral(tVal);

                time = newSql("'");
                time.append(tVal);
                time.append("'");
            }
            else if ((tType != Types.TIMESTAMP) && (tType != Types.TIME))
            {
                assert false;
            }
            else
            {
                time = newSql("SUBSTRING(CONVERT(VARCHAR,");
                appendSql(time, a_time);
                time.append(",121),12,12)");
            }

            f.append("CONVERT(DATETIME, ");
            f.append(date);
            f.append(" + ' ' + ");
            f.append(time);
            f.append(",121)");
        }
        else
        {
            f.append("CONVERT(DATETIME,NULL)");
        }
    }

    /**
     * JDBC escape functions and unknown ids use the generic rendering. Each of the four XML ids
     * maps directly to an xml method and is rejected on major 8; for example, the value id gives
     * arg0.value(arg1,arg2), and the one-argument query runs on an empty XML value.
     */
    public void visit(SqlFragment f,
                      DfSqlGenericFunction xset)
            throws XQueryException
    {
        if (xset.isJdbcEscapeFunction())
        {
            super.visit(f, xset);
            return;
        }
    switch (xset.getBuiltInFunctionId())
        {
    case DfSqlGenericFunction.SQS_QUERY_1ARG:
        unsupportedSqlServer2000(xset.getFunctionName());
        f.append("cast('' as XML).query(");
        appendSql(f,xset.getArgument(0));
        f.append(")");
        break;
    case DfSqlGenericFunction.SQS_QUERY_2ARG:
        unsupportedSqlServer2000(xset.getFunctionName());
        appendSql(f,xset.getArgument(0));
        f.append(".query(");
        appendSql(f,xset.getArgument(1));
        f.append(")");
        break;
    case DfSqlGenericFunction.SQS_VALUE:
        unsupportedSqlServer2000(xset.getFunctionName());
        appendSql(f,xset.getArgument(0));
        f.append(".value(");
        appendSql(f,xset.getArgument(1));
        f.append(",");
        appendSql(f,xset.getArgument(2));
        f.append(")");
        break;
    case DfSqlGenericFunction.SQS_EXIST:
        unsupportedSqlServer2000(xset.getFunctionName());
        appendSql(f,xset.getArgument(0));
        f.append(".exist(");
        appendSql(f,xset.getArgument(1));
        f.append(")");
        break;
    default: 
        super.visit(f, xset);
        }
    }

    /**
     * As a scalar, an embedded XML query renders through query(), which returns XML.
     */
    public void visit(SqlFragment f,
              final DfXMLQuery xmlQuery)
    throws XQueryException
    {
        unsupportedSqlServer2000("ellefen-sa:xmlquery");
        xmlQueryCreateQuery(f, xmlQuery, "query", null);
    }


    /**
     * As a table source, the query renders through nodes(), which yields one row per matched node.
     */
    public void visit(SqlFragment f,
              final XMLQueryTable xmlQuery)
    throws XQueryException
    {
        unsupportedSqlServer2000("ellefen-sa:xmlquery");
        xmlQueryCreateQuery(f, xmlQuery.getQuery(),"nodes", null);
    }

    
    /**
     * Only major version 8 is rejected; EX9007 reports the function name and the database name
     * with its version.
     */
    private void unsupportedSqlServer2000 (String functionName) 
        throws XQueryException 
    {
        if (_session.databaseMajor == 8)
        throw new XQueryException ("EX9007", ExtractorMessage.Messages, 
                       new Object [] {functionName, 
                              _session.getDatabaseNameWithVersion()});
    }
    
    /**
     * Escape code 1 is rendered here as {fn IFNULL(value, fallback)}, with a fixed-length CHAR
     * value converted to varchar unless trailing spaces are ignored; other codes use the generic
     * rendering.
     */
    public void visit(SqlFragment frag,
                  final JdbcEscape jdbcEscape) throws XQueryException
    {
        if (jdbcEscape.getJdbcEscape() != 1)
        super.visit(frag, jdbcEscape);
    else
    {
        frag.append("{fn IFNULL(");

        Expression valExpr = jdbcEscape.getArgument(0);
        SqlFragment val = newSql(valExpr);

        if (!_pragmas.ignoreTrailingSpaces() && valExpr.getJdbcType().isFixedCharacterLength()) {
        appendStringToVarchar(frag, val);
        }
        else {
        frag.append(val);
        }
        frag.append(",");
        appendSql(frag, jdbcEscape.getArgument(1));
        frag.append(")}");
    }
    }


    /**
     * With simple convert functions the value becomes CONVERT(VARCHAR[(n)], x). Otherwise it is
     * concatenated with an empty VARCHAR(1), which leaves the text unchanged.
     */
    private void appendStringToVarchar(SqlFragment frag, SqlFragment arg1)
    throws XQueryException {
        if (_pragmas.simpleSqlConvertFunctions()) {
            frag.append("CONVERT(VARCHAR");
            if (_pragmas.isVarcharMaxLengthSet()) {
                frag.append("(" + _pragmas.getVarcharMaxLength() + ")");

            }
            frag.append(", ");
            frag.append(arg1);
            frag.append(")");
        }
        else {
            frag.append("{fn CONCAT(");
            frag.append(arg1);
            frag.append(", CONVERT(VARCHAR(1),''))}");
        }
    }

    /**
     * For example, 'ab ' gives len('ab .') = 4, minus 1 = 3, where plain len would give 2; with
     * simple string functions, plain len is used.
     */
    protected void appendStringLength(SqlFragment result, SqlFragment argFrag)
    {
        if (!_pragmas.simpleSqlStringFunctions()) {
        result.append("(len(");
        result.append(argFrag);
            result.append(" + '.'"); // len ignores trailing blanks: append a '.' and subtract one
        result.append(" ) - 1)");
        }
        else {
            result.append("len(");
            result.append(argFrag);
            result.append(")");
        }

    }

    protected LitGeneric getSubstring2ArgsLengthParam (Expression arg)
    throws XQueryException
    {
        assert(_pragmas.isVarcharMaxLengthSet());
        int res = _pragmas.getVarcharMaxLength();
       if(arg != null) {
           JdbcType type = arg.getJdbcType();
           if( type != null && type.isNCharacterSet())// National char occupy double
            res/=2;
       }
       return new LitGeneric(res);
    }


    /**
     * An empty-sequence argument becomes ''. A nullable argument becomes {fn IFNULL(arg, '')}
     * unless simple string functions are requested. Anything else is appended unchanged.
     * Fixed-length CHAR values are converted to varchar only when castToVarchar is true and the
     * major version is 8.
     */
    protected void appendEmptySequenceThenEmptyString(
                                                     final SqlFragment frag,
                                                     final SqlFragment arg,
                                                     final Expression argExpr,
                                                     final boolean castToVarchar)
        throws XQueryException
    {
        boolean needVarcharCast = castToVarchar &&
                                  (_session.databaseMajor == 8) &&
                  argExpr.getJdbcType().isFixedCharacterLength();
        // If we have an empty sequence as argument, we should only append an empty string.
        if (argExpr.getExpressionKind() == Expression.LIT_NULL)
        {
            frag.append("''");
        }
        else if (!_pragmas.simpleSqlStringFunctions() && isNullableExpr(argExpr))
        {
            frag.append("{fn IFNULL(");
            if (needVarcharCast)
                appendStringToVarchar(frag, arg);
            else
                frag.append(arg);
            frag.append(", '')}");
        }
        else
        {
            if (needVarcharCast)
                appendStringToVarchar(frag, arg);
            else
            frag.append(arg);
        }
    }

    /**
     * The ## prefix makes the table a global temporary table in SQL Server, visible to other
     * sessions while it exists.
     */
    protected void appendTempTableName(SqlFragment f, String tableNameLeg)
    {
        f.append("##"); // global temporary table
        f.append(tableNameLeg);
    }
}
