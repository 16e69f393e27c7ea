/*
 * Generates MySQL SQL text from algebra expression nodes by overriding hooks of the generic SQL
 * visitor. The overrides cover typed NULLs; casts to string, number, date, time, datetime and
 * binary; substring; arithmetic; literals; subselect parentheses; seconds extraction; and
 * identifier and string helpers. Each method appends to the SqlFragment it is given and builds
 * operand SQL with newSql or appendSql, so nested expressions are visited through this same
 * visitor. The string conversions shape output text, for example booleans as 'true'/'false' and
 * decimals and fractions of seconds without trailing zeros. Table function nodes are rejected with
 * error EX9004.
 */
package com.ellefen.xquery.extractor.sql.mysql;

import java.sql.Types;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

public class MySQLSqlVisitor extends GenericSqlVisitor
{

    public
    MySQLSqlVisitor(ExtractorSession session) throws XQueryException
    {
        super(session);
    }

	//-----------------------------------------------------------------
	// convertNull
	//-----------------------------------------------------------------

	protected void convertNull(final SqlFragment fragment,final JdbcType jdbcType) throws XQueryException {

			// The NULL is cast to a type of the target's family. TIME, DATE and TIMESTAMP keep
			// their temporal type, numerics and booleans use SIGNED, strings CHAR and binaries
			// BINARY. Any other type trips an assertion, and with assertions disabled nothing is
			// appended.
			if (jdbcType.isDateTime()) {
				switch (jdbcType.getCode()) {
					case Types.TIME:
						fragment.append("CAST(NULL AS TIME)");
						break;
					case Types.DATE:
	         			fragment.append("CAST(NULL AS DATE)");
	         			break;     			
					case  Types.TIMESTAMP:
						fragment.append("CAST(NULL AS DATETIME)");
						break;
					default:
						assert false;
				}
	        } else if (jdbcType.isNumeric() || jdbcType.isBoolean()) {
	        	fragment.append("CAST(NULL AS SIGNED)");
	        } else if(jdbcType.isString()){
	        	fragment.append("CAST(NULL AS CHAR)");	
	        } else if(jdbcType.isBinary()) {
	        	fragment.append("CAST(NULL AS BINARY)");
	        } else {
	        	assert false: "Unknown type " + jdbcType;
	        }
	}
	
	//-----------------------------------------------------------------
	// convertToString
	//-----------------------------------------------------------------

	protected void 
	convertToString(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
	{
		final SqlFragment left = newSql(expr);
		final int typeCode = fromType.getCode();
		boolean isBoolean;

		// A TINYINT of precision 1 also counts as boolean, the same rule MySQLTypeMapper uses to
		// map such columns to BOOLEAN.
		isBoolean = fromType.isBoolean() || 
        	(Types.TINYINT == typeCode && 1 == fromType.getPrecision());
        
		// The value is tested against 1 twice. 1 gives 'true' and any other non-null value gives
		// 'false'. NULL makes both tests unknown and falls through to a CHAR-typed NULL.
		if (isBoolean) {
			fragment.append("(CASE WHEN ( 1 = ");
			fragment.append(left);
			fragment.append(" ) THEN (");
			fragment.append("'true'");
			fragment.append(") WHEN NOT( 1 = ");
			fragment.append(left);
			fragment.append(") THEN (");
			fragment.append("'false'");
			fragment.append(") ELSE (");
			fragment.append("CAST(NULL AS CHAR)");
			fragment.append(") END)");
		} else if( Types.DATE == typeCode) {
			fragment.append("(CAST(DATE_FORMAT(");
			fragment.append(left);
			fragment.append(",'%Y-%m-%d') AS CHAR))");
		} else if( Types.TIME == typeCode) {
			// %f keeps the fraction of seconds; its trailing zeros (and a bare point) are trimmed.
			fragment.append("TRIM(TRAILING '.' FROM TRIM(TRAILING '0' FROM CAST(TIME_FORMAT(");
			fragment.append(left);
			fragment.append(",'%H:%i:%s.%f') AS CHAR)))");
		} else if( Types.TIMESTAMP == typeCode) {
			// Timestamps get the same trimming, with a T between date and time. A time part of
			// 10:20:30.250000 ends as 10:20:30.25, and 10:20:30.000000 ends as 10:20:30, because
			// the point stops the zero trim before the seconds' own zero.
			fragment.append("TRIM(TRAILING '.' FROM TRIM(TRAILING '0' FROM CAST(DATE_FORMAT(");
			fragment.append(left);
			fragment.append(",'%Y-%m-%dT%H:%i:%s.%f') AS CHAR)))");
		} else if(fromType.isDecimal()) {
			// xs:decimal has no trailing zeros: 6001.00 becomes 6001 (the scale 30 gives every value a point).
			fragment.append("TRIM(TRAILING '.' FROM TRIM(TRAILING '0' FROM CAST(CAST(");
			fragment.append(left);
			fragment.append(" AS DECIMAL(65,30)) AS CHAR)))");
		} else if(fromType.isNumeric()) {
			// Other numerics are cast as they stand; only trailing spaces are trimmed.
			fragment.append("RTRIM(CAST(");
			fragment.append(left);
			fragment.append(" AS CHAR))");
		} else if (fromType.isString()) {
			// Strings are not cast; they are concatenated with an empty CHAR value.
			fragment.append("CONCAT(");
			fragment.append(left);
			fragment.append(", CAST('' AS CHAR))");
		} else if(fromType.isBinary()) {
			// Only VARBINARY and BINARY become hexadecimal text through hex(); other binary codes
			// raise the unsupported-cast error.
			if((Types.VARBINARY == typeCode) || (Types.BINARY == typeCode)) {
				fragment.append("hex(");
				fragment.append(left);
				fragment.append(")");
			} else {
				throwExceptionUnsupportedCast(fromType, toType);
			}
		} else {
			// Any remaining source type falls back to a plain CAST to CHAR.
			fragment.append("CAST(");
			fragment.append(left);
			fragment.append(" AS CHAR)");		
		}
	}

	//-----------------------------------------------------------------
	// convertToNumber
	//-----------------------------------------------------------------

	protected void 
	convertToNumber(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
	{
		final SqlFragment left = newSql( expr);

		// The target type code selects the form. A target outside the integer, floating and
		// decimal groups raises the unsupported-cast error.
		switch (toType.getCode()) {

			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			{	
				// Numeric sources are truncated toward zero before the SIGNED cast, so 2.7 gives 2
				// and -2.7 gives -2, whatever the cast alone would do with the fraction.
				if (fromType.isNumeric()) {
					fragment.append("CAST(TRUNCATE(");
					fragment.append(left);
					fragment.append(",0) AS SIGNED)");
				} else {
					// Non-numeric sources, such as strings, are cast to SIGNED directly.
					fragment.append("CAST(");
					fragment.append(left);
					fragment.append(" AS SIGNED)");
				}
				break;
			} 
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:

			{
				// Floating targets use multiplication by 1e0 instead of a CAST (a DOUBLE; 1.0 would
				// give a DECIMAL, made a string as 100.0).
				fragment.append("((");
				fragment.append(left);
				fragment.append(") * 1e0)");
				break;
			}
			case Types.DECIMAL:
			case Types.NUMERIC:

				// Precision and scale are only given when the decimal cast pragma is set.
				fragment.append("CAST(");
				fragment.append(left);
				fragment.append(" AS DECIMAL");
				if( _pragmas.isDecimalCastSet()) {
					fragment.append("(");
					fragment.append(_pragmas.getDecimalPrecision());
					fragment.append(",");
					fragment.append(_pragmas.getDecimalScale());
					fragment.append(")");
				}
				fragment.append(")");
				break;

			default:
				throwExceptionUnsupportedCast(fromType, toType);
				break;
		}
	}
    
    //-----------------------------------------------------------------
    // convertToDate 
    //-----------------------------------------------------------------

	protected void 
	convertToDate(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
	{
			// The source is cast directly whatever its type; fromType and toType are not
			// consulted.
			fragment.append("CAST(");
			appendSql(fragment, expr);
			fragment.append(" AS DATE)");
	}

    //-----------------------------------------------------------------
    // convertToTime 
    //-----------------------------------------------------------------

	protected void 
	convertToTime(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
	{
			// As with dates, every source type is cast directly, here to TIME.
			fragment.append("CAST(");
			appendSql(fragment, expr);
			fragment.append(" AS TIME)");
	}

	//-----------------------------------------------------------------
	// convertToDateTime
	//-----------------------------------------------------------------

	protected void 
	convertToDateTime(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
	{
		// left is built once and appended twice in the string branch.
		final SqlFragment left = newSql(expr);
		final int typeCode = fromType.getCode();

		if(fromType.isString()) {
			// Strings are parsed with the same T-separated format that convertToString writes, and
			// the result is cast back to CHAR. A fraction of seconds is read with %f; a string that
			// does not match that (e.g. one with a timezone) is read as before without it.
			fragment.append("CAST(COALESCE(STR_TO_DATE(");
			fragment.append(left);
			fragment.append(",'%Y-%m-%dT%H:%i:%s.%f'), STR_TO_DATE(");
			fragment.append(left);
			fragment.append(",'%Y-%m-%dT%H:%i:%s')) AS CHAR)");			
		} else if( Types.DATE == typeCode || fromType.isDateTime()) {
			fragment.append("CAST(");
			fragment.append(left);
			fragment.append(" AS DATETIME)");
		} else {
			// Any other source, such as a number, raises the unsupported-cast error.
			throwExceptionUnsupportedCast(fromType, toType);
		}
	}

	protected void 
	convertToBinary(
		final	SqlFragment	fragment,
		final	JdbcType	fromType,
		final	JdbcType	toType,
		final	Expression	expr
	) throws XQueryException
    {
        // The test does not check the literal type, so any generic literal with an empty value
        // qualifies. Every other expression, including a non-empty literal, uses the generic
        // conversion.
        if (expr.getExpressionKind() == Expression.LIT_GENERIC
                && ((LitGeneric) expr).getValue().length() == 0)
        {
            // An empty string literal is written as HEX('').
            fragment.append("HEX('')");
        }
        else
        {
            super.convertToBinary(fragment, fromType, toType, expr);
        }
    }
		
	/**
	 * Joins the first and second arguments with TIMESTAMP(a, b) and casts the result to CHAR, so
	 * the date-time arrives as text.
	 */
	public void visit(final SqlFragment fragment, final XfDateTime dtNode) throws XQueryException {	
		fragment.append("CAST(TIMESTAMP(");
		appendSql(fragment, dtNode.getArgument(0));
		fragment.append(", ");
		appendSql(fragment, dtNode.getArgument(1));
		fragment.append(") AS CHAR)");		
	}	

	public void 
	visit(
		final SqlFragment	fragment,
		final XfSubString	substringNode
	) throws XQueryException 
    {
        //Check the special case: substring(,1) and substring(,1,) with empty string literal
        final Expression sourceArgExpr = substringNode.getArgument(0);
        if (sourceArgExpr.getExpressionKind() == Expression.LIT_GENERIC &&
            ((LitGeneric)sourceArgExpr).getLiteralType() == LitGeneric.STRING &&   //string 
            ((LitGeneric)sourceArgExpr).getValue().equals(""))     // empty string
        {   
            appendSql(fragment, sourceArgExpr);    //return the source string directly
            return;
        }
            
		if (_pragmas.simpleSqlStringFunctions()) {
			super.visit(fragment, substringNode);
			return;
		}
		
		final int argCount    = substringNode.getArgumentNumber();
		
		final SqlFragment sourceSql = newSql(sourceArgExpr);
		
		final Expression startArg = substringNode.getArgument(1);
        
		final SqlFragment rndStartSql;
		final SqlFragment startSql;

		// For integer starts, rndStartSql is the raw start and startSql wraps it in ROUND. For
		// other starts, rndStartSql is already rounded and startSql only casts it to SIGNED. In
		// both cases the range tests below compare rndStartSql.
		if (startArg.getJdbcType().isInteger()) {
			rndStartSql = newSql(startArg);
			startSql = newSql("{fn ROUND(");
			startSql.append(rndStartSql);
			startSql.append(",0)}");
		} 
        else
        {
			rndStartSql = newSql();
			// rounded as fn:round, FLOOR(x + 0.5): ROUND of a DOUBLE rounds 2.5 to 2
			rndStartSql.append("{fn FLOOR((");
			appendSql(rndStartSql, startArg);
			rndStartSql.append(") + 0.5)}");        
			
			// startSql is the rounded start cast to an integer
			startSql = newSql("CAST(");
			startSql.append(rndStartSql);
			startSql.append(" AS SIGNED)");
        }
        
        SqlFragment rndLenExprSql = null;
        SqlFragment lenArgExprSql = null;

		// Example with source 'abcdef' (LENGTH 6), start 2 and length 10. The test 10 < 6 - 2 + 1
		// fails, so the ELSE gives 5, and FLOOR(5 + 0.5) casts to 5. The final branch then writes
		// SUBSTRING(s, 2, 5), which is 'bcdef'.
		if (argCount > 2) {
			lenArgExprSql = newSql(substringNode.getArgument(2));
            
            // Length clipped to what remains of the source after the start position
            rndLenExprSql = newSql("CAST({fn FLOOR((CASE WHEN ");
            rndLenExprSql.append(lenArgExprSql);
            rndLenExprSql.append(" < LENGTH(");
            rndLenExprSql.append(sourceSql); 
            // The start is parenthesized: a start such as id - 2 would otherwise give LENGTH(s) - id - 2.
            rndLenExprSql.append(") - (");
            rndLenExprSql.append(rndStartSql);
            rndLenExprSql.append(") + 1 ");
            rndLenExprSql.append(" THEN ");
            rndLenExprSql.append(lenArgExprSql);
            rndLenExprSql.append(" ELSE LENGTH(");
            rndLenExprSql.append(sourceSql); 
            rndLenExprSql.append(") - (");
            rndLenExprSql.append(rndStartSql);
            rndLenExprSql.append(") + 1 END)");
			rndLenExprSql.append(" + 0.5)} AS SIGNED)");
		}
		
		final SqlFragment out = newSql();
		// The order of the branches matters. A start past the end yields '' first. With a length
		// argument, a length of zero or less, or a window that ends at or before position 0, also
		// yields ''. For example, start -3 with length 2 gives -1 <= 0 and so ''.
		out.append("(CASE WHEN ");
        out.append(rndStartSql);
        out.append(" >  LENGTH(");
        out.append(sourceSql);
        out.append(") ");
        out.append("THEN '' ");
        
        if (argCount > 2) // substring(source, start, length)
        {
            out.append("WHEN ");
            out.append(lenArgExprSql);
            out.append(" <= 0 ");
            out.append("THEN '' ");
            
            out.append("WHEN ");
            out.append(lenArgExprSql);
            out.append(" + ");
            out.append(rndStartSql);
            out.append(" <= 0 ");
            out.append("THEN '' ");
        }
        // MySQL reads a non-positive SUBSTRING position as 0 or as counting from the end, so such
        // starts take the text from position 1 instead. Example: 'abcdef' with start 0 and length
        // 3 clips the length to 3 and writes SUBSTRING(s, 1, 3 + 0 - 1), which is 'ab'. Without a
        // length argument the whole source is returned.
        out.append("WHEN ");
		out.append(rndStartSql);
		out.append(" <= 0 THEN ");
        
		assert(argCount > 1);
        if (argCount > 2) 
        {
            out.append("{fn SUBSTRING(");
            out.append(sourceSql);
            out.append(", 1, ");
            out.append(rndLenExprSql);
            out.append(" + ");
            out.append(startSql);
            out.append(" - 1)}");
            
            out.append(" ELSE {fn SUBSTRING(");
            out.append(sourceSql);
            out.append(", ");
            out.append(startSql);
            out.append(", ");
            out.append(rndLenExprSql);
            out.append(")} END)");
        } 
        else
        {
            out.append(sourceSql);
            out.append(" ELSE {fn SUBSTRING(");
            out.append(sourceSql);
            out.append(", ");
            out.append(startSql);
            out.append(")} END)");
        }

        // The CASE is not appended to fragment directly; it goes through this helper together with
        // the source expression.
        appendEmptySequenceThenEmptyString(fragment, out, substringNode.getArgument(0));
    }

    
	//-----------------------------------------------------------------
    // visit(BinOpArithmetic )  
    // For operator 3 with two integer operands, the left operand is
    // converted from integer to decimal.
    //-----------------------------------------------------------------
    public void visit(final SqlFragment fragment, final BinOpArithmetic arithExpr) throws XQueryException
    {   
        final Expression opd2 = arithExpr.getRightOperand();
        final SqlFragment rightSql = newSqlContainArithmetic(opd2);
        
        SqlFragment  leftSql;
        final Expression   opd1 = arithExpr.getLeftOperand();
        final JdbcType     opd1JdbcType = opd1.getJdbcType();
        final JdbcType     opd2JdbcType = opd2.getJdbcType();
        
        // The conversion always passes INTEGER as the source type, whatever the left operand's
        // actual integer type. The converted left operand then bypasses newSqlContainArithmetic,
        // while the right operand is built unchanged.
        if (arithExpr.getOperator() == 3 &&
            opd1JdbcType.isInteger() && opd2JdbcType.isInteger())
        {
            leftSql = newSql();
            typeConvert( leftSql, opd1, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
        }
        else
        {
            leftSql = newSqlContainArithmetic(opd1);
        }
        
        // Constructs the arithmetic expression depends on the data source
        constructArithmetic( fragment, arithExpr.getOperator(), leftSql, opd1, rightSql, opd2);
    }
    
   
    public void visit(final SqlFragment fragment, final LitGeneric litExpr) throws XQueryException
    {
        
        switch (litExpr.getLiteralType())
        {
            case LitGeneric.STRING:
                // A string literal becomes a VARCHAR cast only when the profile option is on, the
                // literal has a parent, and that parent is not itself a cast. The last test keeps
                // a literal that already sits under a cast from being wrapped a second time.
                if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR)
                    && litExpr.getFather() != null
                    && litExpr.getFather().getExpressionKind() != Expression.XF_CAST)
                {
                    // The literal is written as a cast of a copy of itself to VARCHAR.
                    final XfCast castExpr = new XfCast(litExpr.cloneExpression(), new JdbcType(Types.VARCHAR));
                    // The cast is built here outside the typed tree, so it is typed before it is
                    // appended.
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(castExpr);
                    fragment.append(castExpr);
                }
                // Unicode literals are wrapped in convert( ... using utf8).
                else 
                {
			        if ((_pragmas.getUseUnicodeLiterals() || litExpr.isUnicode())&&
			        	(!litExpr.isEmptyString())){        		
						// [Unicode CHAR]
			        	fragment.append("convert(");
					}
			        
			        appendStringLiteral(fragment, litExpr.getValue());
			        if(_pragmas.getUseUnicodeLiterals() || litExpr.isUnicode())
			        if(!litExpr.isEmptyString()) {		        		
	        			fragment.append(" using utf8)");	
			        }      	
		        }                
                break;

            case LitGeneric.TIMESTAMP:
            case LitGeneric.TIME:
                // Connector/J drops the fraction of a {ts '...'} or {t '...'} escape (23:59:59.5
                // would compare as 23:59:59), so a value with a fraction is a SQL literal.
                if (litExpr.getValue().indexOf('.') >= 0) {
                    // For example, 23:59:59.5 is written TIME '23:59:59.5'. Values without a point
                    // keep the generic escape form.
                    fragment.append(litExpr.getLiteralType() == LitGeneric.TIMESTAMP ? "TIMESTAMP " : "TIME ");
                    appendStringLiteral(fragment, litExpr.getValue());
                    break;
                }
                super.visit(fragment, litExpr);
                break;
                
            default:
                super.visit(fragment, litExpr);
        }
    }
    
    protected boolean
    doesSubselectNeedParenthesis(Expression subExpr) {
        boolean bRet = false;
        
        // Expressions of kind 35 and 36 directly under a kind 7 parent
        // are always put in parentheses.
        switch (subExpr.getExpressionKind()) {
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
            {
                final Expression father = subExpr.getFather();
                if (father != null 
                      &&
                    father.getExpressionKind() == Expression.BIN_OP_MERGE   ) {
                    bRet = true;
                }
                break;
            }
        }
 
        // When the MySQL rule does not apply, the generic rule still decides, so this override can
        // add parentheses but never remove them.
        return bRet || super.doesSubselectNeedParenthesis( subExpr);
    }

    /**
     * Operator 5 is written with MySQL's <code>DIV</code> operator;
     * all other operators use the default construction.
     */
    protected void
    constructArithmetic(
        SqlFragment     fragment,
        int             op,
        SqlFragment     opd1,
        Expression      opd1Expr,
        SqlFragment     opd2,
        Expression      opd2Expr
    ) throws XQueryException
    {
        switch (op)
        {
            case 5:
                // The operands are appended as built, with no added parentheses; for example, 7
                // DIV 2 gives 3.
                fragment.append( opd1);
                fragment.append(" DIV ");
                fragment.append( opd2);
                break;
                
            default:
                super.constructArithmetic( fragment, op, opd1, opd1Expr, opd2, opd2Expr);
        }
    }
	
    /**
     * Escape 20 (seconds-from-dateTime, seconds-from-time): MySQL's SECOND drops the fraction, so
     * the microseconds are added: 23:59:59.5 gives 59.5.
     */
    protected void appendJdbcEscape(SqlFragment fragment, int jdbcId, java.util.List exprs) throws XQueryException
    {
        if (jdbcId != 20) {
            super.appendJdbcEscape(fragment, jdbcId, exprs);
            return;
        }
        // Other escape IDs go to the generic version. Here the argument's SQL is built once and
        // appended twice. Dividing by 1000000 turns microseconds into a fraction of a second, so
        // 500000 adds 0.5.
        final SqlFragment arg = newSql((Expression) exprs.get(0));
        fragment.append("(SECOND(");
        fragment.append(arg);
        fragment.append(") + MICROSECOND(");
        fragment.append(arg);
        fragment.append(") / 1000000)");
    }

	public void visit(SqlFragment fragment, TableFunction tableFunction) throws XQueryException {
		// Every table function node is rejected with EX9004, and nothing is appended.
		throw new XQueryException("EX9004", ExtractorMessage.Messages);
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * appendStringLength
	 * 
	 * Generates, in the output SQLFragment, the SQL needed to 
	 * compute the length of the string contained in the 
	 * pre-built SQLFragment.
	 * 
	 */
	protected void 
	appendStringLength(
			final SqlFragment 	output,
			final SqlFragment 	input) 
	{
		// CHAR_LENGTH counts characters rather than bytes, so multi-byte utf8 text is measured in
		// characters.
		output.append("CHAR_LENGTH(");
		output.append(input);
		output.append(")");
		
	} // appendStringLength
	
	//-------------------------------------------------------------------------
	 //appendSubstring
	 //
	 //	Appends the SQL needed to compute the substring
	 //  of the string within the prebuilt sqlfragment, from the start position on.
	 
	protected void 
	appendSubstring(
	    final SqlFragment 		output,
	    final SqlFragment		input,  
	    final SqlFragment		start, 
	    final Expression		startExpr,
	    final Expression		length,
	    final boolean			isNumericLimit)
	{
	    // The two-argument SUBSTRING runs from start to the end of the string.
	    output.append("SUBSTRING(");
	    output.append(input);    
	    output.append(", ");
	    output.append(start);   
	    output.append(")");
	}	 // appendSubstring
	
	
	//-------------------------------------------------------------------------
	/** 
	 * appendLocate
	 * 
	 * Appends the SQL needed to find a sub-string. 
	 * This function will search for the first parameter within the second parameter (search/needle, source/haystack)
	 *    
	 */
	protected void 
	appendLocate(final SqlFragment output,
			   final SqlFragment search, 
			   final SqlFragment source,
			   final Expression searchExpr,
			   final Expression sourceExpr)
		{
			// MySQL's LOCATE takes the needle first and returns its 1-based position, or 0 when it
			// is absent.
			output.append("LOCATE(");
			output.append(search);    
			output.append(",");
			output.append(source);    
			output.append(")");
		}// appendLocate
	
	          
	//-------------------------------------------------------------------------
	/**
	 * Quotes the escaped identifier with backticks.
	 */
	protected void
	appendIdentifier(
		final	SqlFragment output,
		final	String 		tName
		) 
	{
		// Backticks are MySQL's identifier quotes; the name passes through EscapeIdentifier before
		// it is wrapped.
		output.append("`");
		output.append(EscapeIdentifier(tName));
		output.append("`");
		
	}
	
    //-------------------------------------------------------------------------
    /**
     * appendTempTableName
     */

    protected void
    appendTempTableName(final SqlFragment output, final String tName) throws XQueryException
    {
    	// The temp table name is written bare, without the backtick quoting that appendIdentifier
    	// applies.
    	output.append(tName);
    }

}
