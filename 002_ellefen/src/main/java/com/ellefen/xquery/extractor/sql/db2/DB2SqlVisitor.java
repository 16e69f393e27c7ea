/*
 * Translates expression-algebra nodes into DB2 SQL text by overriding the generic SQL visitor.
 * Each convert or visit method appends pieces to a caller-supplied SqlFragment, often building
 * operand sub-fragments first with newSql so the same text can be repeated inside CASE
 * expressions. Output depends on state inherited from the parent class: _pragmas (decimal
 * precision and scale, varchar length, switches for simpler string and convert functions) and
 * _session (database major and minor version, config file). Functions that need DB2 9 or 9.5 check
 * the version first and either throw EX9007 or fall back to the superclass translation. Temporary
 * tables become a DECLARE GLOBAL TEMPORARY TABLE statement followed by an INSERT, both in the
 * SESSION schema.
 */
package com.ellefen.xquery.extractor.sql.db2;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;

/**
 * Declared abstract, so it is used through a subclass; cases with no DB2 handling are passed to
 * GenericSqlVisitor through super calls.
 */
public abstract class DB2SqlVisitor extends GenericSqlVisitor
{

  public DB2SqlVisitor(ExtractorSession session)
    throws XQueryException
  {
    super(session);
  }

  
  /**
   * Convert the given expression to string
   */
  protected void convertToString(SqlFragment sc, JdbcType type, JdbcType targetType, Expression e)
    throws XQueryException
  {
    // The operand is rendered once into sc1 and reused by whichever branch below applies.
    SqlFragment sc1 = newSql(e);

    int jdbcType = type.getCode();
    if (type.isBoolean())
    {
      convertBooleanToString(sc, e, sc1, targetType);
    }
    else if (type.isString())
    {
      int targetCode = targetType.getCode();
      // Code 3001 is handled like CHAR and 3002 like VARCHAR; any other pair of string types
      // passes the operand text through unchanged.
      if ((jdbcType == Types.CHAR || jdbcType == 3001) && 
          (targetCode == Types.VARCHAR || targetCode == 3002)) 
      {
        // CHAR to VARCHAR gets an explicit VARCHAR()
        sc.append("VARCHAR(");
        sc.append(sc1);
        sc.append(")");
      }
      else
      {
        sc.append(sc1);
      }
    }
    else if (Types.DATE == jdbcType)
    {
      // "SUBSTRING( VARCHAR_FORMAT( TIMESTAMP(xs:date,'12:00'), 'YYYY-MM-DD HH24:MI:SS'), 1, 10)"
      sc.append("{fn SUBSTRING(");
      // A DATE is widened to a TIMESTAMP at 12:00 so one full timestamp pattern can be used;
      // characters 1 to 10 of the result keep only the YYYY-MM-DD part.
      sc.append("VARCHAR_FORMAT(");
      sc.append("TIMESTAMP(");
      sc.append(sc1);
      sc.append(",'12:00')");
      sc.append(",'YYYY-MM-DD HH24:MI:SS')");
      sc.append(",1,10)}");
    }
    else if (Types.TIME == jdbcType)
    {
      // SUBSTRING(VARCHAR_FORMAT( TIMESTAMP('2000-01-01',xs:time), 'YYYY-MM-DD HH24:MI:SS'),12,8)
      sc.append("{fn SUBSTRING(");
      sc.append("VARCHAR_FORMAT(");
      // A TIME is joined to a fixed date so it can be formatted as a timestamp; the substring from
      // position 12 with length 8 keeps the HH24:MI:SS part.
      sc.append("TIMESTAMP('2000-01-01',");
      sc.append(sc1);
      sc.append("),'YYYY-MM-DD HH24:MI:SS')");
      sc.append(",12,8)}");
    }
    else if (Types.TIMESTAMP == jdbcType)
    {
      // TRANSLATE(VARCHAR_FORMAT( dateTime, 'YYYY-MM-DD HH24:MI:SS'),'T',' ')
      sc.append("TRANSLATE(VARCHAR_FORMAT(");
      sc.append(sc1);
      // The pattern already writes a blank between date and time, and TRANSLATE turns any 'T' in
      // the formatted text into a blank as well.
      sc.append(",'YYYY-MM-DD HH24:MI:SS'),'T',' ')");
    }
    else if (type.isNumeric())
    {
      // decimals are written out like in XQuery
      if ((_pragmas.simpleSqlConvertFunctions()) || (!type.isDecimal()))
      {
        sc.append("RTRIM(CHAR(");
        sc.append(sc1);
        sc.append("))");
      }
      else
      {
        // sign first
        sc.append("CONCAT(");
        // For zero the translated digit part collapses to the empty string, so the CASE writes '0'
        // itself; for negatives it writes the '-' that the inner TRANSLATE removed.
        sc.append("CASE SIGN(");
        sc.append(sc1);
        sc.append(") WHEN -1 THEN '-' WHEN 0 THEN '0' ELSE '' END,");
        
        // trim trailing zeros and the decimal point
        sc.append("TRANSLATE(TRANSLATE(RTRIM(TRANSLATE(");
        
        // trim spaces, sign and leading zeros
        sc.append("RTRIM(LTRIM(TRANSLATE(RTRIM(CHAR(");
        // The sign is written separately by the CASE above because this inner TRANSLATE turns
        // every '-' and '0' into a blank before LTRIM strips the leading ones. RTRIM then strips
        // trailing zeros, blanks and '.' are swapped around another RTRIM to drop a trailing '.',
        // and only then are the remaining blanks turned back into '0'.
        sc.append(sc1);
        sc.append(")), '  ', '-0'))"); 
        
        sc.append(")");
        // For a CHAR text of '0002.00' the inner steps give '2.', the swap gives '2 ', RTRIM gives
        // '2' and the result is '2'; for '0010.05' the blanks inside '1 . 5' survive both swaps
        // and become '10.05'.
        sc.append(", ' .', '. ')");
        sc.append("), ' .', '. ')");
        sc.append(", '0', ' ')");
        sc.append(")");
      }
    }
    else if (type.isBinary())
    {
      if (jdbcType == Types.BLOB || jdbcType == Types.LONGVARBINARY)
      {
        // cast to string cannot be handled for Blob and long binary values
        throwExceptionUnsupportedCast(type, targetType);
      }
      // Need to convert it to hex string
      sc.append("HEX(");
      sc.append(sc1);
      sc.append(")");
    }
    else
    {
      // Any remaining non-zero type code is rendered as CHAR text with trailing blanks trimmed.
      assert(0 != jdbcType);
      sc.append("RTRIM(CHAR(");
      sc.append(sc1);
      sc.append("))");
    }
  }

  /** 
  * To cast to date 
  */
  protected void convertToDate(SqlFragment sc, JdbcType sourceType, JdbcType targetType, Expression e)
    throws XQueryException
  {
    // Neither sourceType nor targetType is consulted; every source goes through a plain CAST to
    // DATE.
    sc.append("CAST(");
    appendSql(sc, e);
    sc.append(" AS DATE)");
  }

  protected void convertToDateTime(SqlFragment sc, JdbcType sourceType, JdbcType targetType, Expression e)
    throws XQueryException
  {
    SqlFragment sc1 = newSql(e);

    // sourceType decides the form; targetType is only passed on when the cast is rejected.
    int jdbcType = sourceType.getCode();
    if (sourceType.isString())
    {
      // replace the T from the string and cut it to 28 characters
      sc.append("TIMESTAMP(CHAR(REPLACE(");
      sc.append(sc1);
      sc.append(",'T', ' '), 28))");
    }
    else if (java.sql.Types.TIME == jdbcType)
    {
      assert(false) : "xs:dateTime(xs:time) is obsolete";
      throwExceptionUnsupportedCast(sourceType, targetType);
    }
    else if (java.sql.Types.DATE == jdbcType)
    {      
      // A DATE source is widened with a midnight time part.
      sc.append("TIMESTAMP(");
      sc.append( sc1 );
      sc.append(", TIME('00:00:00'))");
    } 
    else 
    {
      // Any other source type, such as a numeric one, goes through a plain CAST to TIMESTAMP.
      sc.append("CAST(");
      sc.append( sc1 );
      sc.append(" AS TIMESTAMP)");
    }
  }

  protected void convertToTime(SqlFragment sc, JdbcType sourceType, JdbcType targetType, Expression e)
    throws XQueryException
  {
    // As with dates, every source type is cast directly, here to TIME.
    sc.append("CAST(");
    appendSql(sc, e);
    sc.append(" AS TIME)");
  }

  protected void convertToNumber(SqlFragment fragment, JdbcType sourceType, JdbcType targetType, Expression e)
    throws XQueryException
  {
    SqlFragment sc = newSql(e);

    // The target type alone picks the SQL form; TINYINT has no own form and shares the SMALLINT
    // cast.
    switch (targetType.getCode())
    {
      case Types.TINYINT:
      case Types.SMALLINT:
        {
          fragment.append("CAST(");
          fragment.append(sc);
          fragment.append(" AS SMALLINT)");
        }
        break;

      case Types.BIGINT:
        {
          fragment.append("CAST(");
          fragment.append(sc);
          fragment.append(" AS BIGINT)");
        }
        break;

      case Types.INTEGER:
        {
          fragment.append("CAST(");
          fragment.append(sc);
          fragment.append(" AS INTEGER)");
        }
        break;

      case Types.NUMERIC:
      case Types.DECIMAL:
        {
          fragment.append("CAST(");
          fragment.append(sc);
          fragment.append(" AS DECIMAL");
          if (_pragmas.isDecimalCastSet())
          {
            fragment.append("(");
            fragment.append(_pragmas.getDecimalPrecision());
            fragment.append(",");
            fragment.append(_pragmas.getDecimalScale());
            fragment.append(")");
          }
          fragment.append(")");
        }
        break;

      case Types.FLOAT:
        {
          fragment.append("FLOAT(");
          fragment.append(sc);
          fragment.append(")");
        }
        break;

      case Types.REAL:
        {
          fragment.append("REAL(DOUBLE(");
          fragment.append(sc);
          fragment.append("))");
        }
        break;

      case Types.DOUBLE:
        {
          fragment.append("DOUBLE(");
          fragment.append(sc);
          fragment.append(")");
        }
        break;
        
      default:
        // Any other target code, for example a string or date type, is rejected as an unsupported
        // cast.
        throwExceptionUnsupportedCast(sourceType, targetType);
    }
  }
  
  protected void convertToBinary(SqlFragment sc, JdbcType sourceType, JdbcType targetType, Expression e)
    throws XQueryException
  {
    // 18: literal expression
    if (Expression.LIT_GENERIC == e.getExpressionKind())
    {
      LitGeneric g = (LitGeneric) e;
      int literalType = g.getLiteralType(); 

      // 4: string literal
      if (4 == literalType)
      {
        // A string literal is written as a hex constant X'...' and cast to a binary VARCHAR.
        sc.append("CAST(X'");
        appendHexLiteral(sc, g);
        sc.append("' AS VARCHAR(");
        // The declared length counts two characters per byte, so a 4-character value gives
        // VARCHAR(2); an empty value still gets length 1.
        int hexLiteralLength = g.getValue().length()/2;
        sc.append(hexLiteralLength == 0 ? 1 : hexLiteralLength);
        sc.append(") FOR BIT DATA)");
        return;
      }
    }
    else if (sourceType.isString())
    {
      //TODO: Implement process of non literal hex strings to binary values
    }
    // Non-literal expressions and literals other than kind 4 all end here.
    throwExceptionUnsupportedCast(sourceType, targetType);
  }

  
  /**
   * Each NULL is given a DB2 type through CAST, since DB2 needs a type for NULL in many expression
   * positions, such as CASE results and set operations.
   */
  protected void convertNull(SqlFragment fragment, JdbcType type) throws XQueryException
  {
    if (type.isDateTime())
    {
      // Only DATE, TIME and TIMESTAMP codes append text in this branch; any other date/time code
      // appends nothing.
      switch (type.getCode())
      {
        case Types.DATE:
          fragment.append("CAST(NULL AS DATE)");
          break;
        case Types.TIME:
          fragment.append("CAST(NULL AS TIME)");
          break;
        case Types.TIMESTAMP:
          fragment.append("CAST(NULL AS TIMESTAMP)");
          break;
      }
    }
    else if (type.isNumeric() || type.isBoolean())
    {
      // Numeric and boolean NULLs share INTEGER.
      fragment.append("CAST(NULL AS INTEGER)");
    }
    else if (type.isString())
    {
      fragment.append("CAST(NULL AS VARCHAR(1))");
    }
    else if (type.isBinary())
    {
      fragment.append("CAST(NULL AS VARCHAR(1) FOR BIT DATA)");
    }
    else if (type.getCode() == JdbcType.XML)
    {
    	// A type name containing DB2XML is used verbatim as the cast target; other XML types
    	// become plain XML.
    	if (type.getTypeName()!=null && type.getTypeName().indexOf("DB2XML")!=-1)
    	{
    		fragment.append("CAST(NULL AS " + type.getTypeName() + ")");
    	} else
    		fragment.append("CAST(NULL AS XML)");
    }
    else
    {
      // Any other type gets an untyped NULL.
      fragment.append("NULL");
    }
  } 
  
  
  /** 
    * Get the data type string from the jdbc type code.
    * Return the data type string for the cast.
    */
  protected String getDataType(int jdbcCode, boolean unicode) throws XQueryException
  {
    // Stays null for any code not listed, so with assertions off the caller receives null.
    String dataType = null;
    switch (jdbcCode)
    {
      // Bit and boolean codes have no own DB2 type here and are mapped to SMALLINT.
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.BOOLEAN:
          dataType = "SMALLINT";
          break;
          
      case Types.BIGINT:
          dataType = "BIGINT";
          break;

      case Types.INTEGER:
          dataType = "INTEGER";
          break;

      case Types.FLOAT:
      case Types.REAL:
          dataType = "REAL";
          break;

      case Types.DOUBLE:
          dataType = "DOUBLE";
          break;

      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARBINARY:
     	case Types.BLOB:
      {
        // The configured maximum length is capped at 32672, so a setting of 40000 gives
        // VARCHAR(32672) FOR BIT DATA.
        int len = _pragmas.getVarcharMaxLength();
        dataType = "VARCHAR(" + (len > 32672 ? 32672 : len) + ") FOR BIT DATA";
        break;
      }
        
      // These four codes set unicode and then fall through into the string cases below, sharing
      // their VARCHAR result.
      case 3001:
      case 3002:
      case 3003:
      case 3004:
          {
            unicode = true;
          }
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CLOB:
      case 4000:
      {
        int len = _pragmas.getVarcharMaxLength();
        // A maximum length of exactly 4088 is replaced by 1500 before the same 32672 cap is
        // applied.
        if (len == 4088)
          len=1500;
        dataType = "VARCHAR(" + (len > 32672 ? 32672 : len) + ")";
        break;
      }

      case Types.NUMERIC:
      case Types.DECIMAL:
      {
        int precision = _pragmas.getDecimalPrecision();
        int scale = _pragmas.getDecimalScale();
        dataType = "DECIMAL(" + precision + "," + scale + ")";
        break;
      }

      case java.sql.Types.DATE:
          dataType = "DATE";
          break;

      case java.sql.Types.TIME:
          dataType = "TIME";
          break;

      case java.sql.Types.TIMESTAMP:
          dataType = "TIMESTAMP";
          break;

      default:
          assert false;
          break;
    }
    
    return dataType; 
  }
  
  /**
   * Appends the name of the function; the schema name is not passed on
   * @param sql
   * @param appSchema
   * @param name
   * @throws XQueryException
   */
  protected void appendQuotedFunctionName(SqlFragment sql, String appSchema, String name, String catalog) throws XQueryException
  {
    // The appSchema argument is replaced by null before delegating, while the catalog is still
    // passed on.
    super.appendQuotedFunctionName(sql, null, name, catalog);
  }

  public void visit(SqlFragment sc, FunAggregate e)
    throws XQueryException
  {
    // 0: average; integer operands are averaged as DOUBLE
    if (e.getOperator() == 0)
    {
      Expression operand = e.getOperand();
      JdbcType type = operand.getJdbcType();

      // The output is AVG([DISTINCT ]DOUBLE(operand)); other operators and non-integer operands
      // use the generic aggregate.
      if (type.isInteger())
      {
        sc.append("AVG(");
        if (e.getDistinct())
          sc.append("DISTINCT ");
        sc.append("DOUBLE(");
        appendSql(sc, operand);
        sc.append(")");
        sc.append(")");
        return;
      }
    }

    super.visit(sc, e);
  }

  private void unsupportedBeforeDb2V9(String funName)
    throws XQueryException
  {
    // Throws EX9007 with the function name and the database name and version when the major
    // version is below 9; from 9 on it returns without effect.
    if (_session.databaseMajor < 9)
      throw new XQueryException("EX9007", ExtractorMessage.Messages, new Object[]{funName, _session.getDatabaseNameWithVersion()});
  }

  public void visit(SqlFragment sc, DfSqlGenericFunction e)
    throws XQueryException
  {
    // JDBC escape functions always take the generic path, before any DB2-specific function id is
    // examined.
    if (e.isJdbcEscapeFunction())
    {
      super.visit(sc, e);
      return;
    }

    switch (e.getBuiltInFunctionId())
    {
      case DfSqlGenericFunction.DB2_XMLQUERY_1ARG:
        unsupportedBeforeDb2V9(e.getFunctionName());
        sc.append("XMLQUERY(");
        appendSql(sc, e.getArgument(0));
        sc.append(")");
        break;   
      case DfSqlGenericFunction.DB2_XMLQUERY_3ARGS:
      case DfSqlGenericFunction.DB2_XMLQUERY_NARGS:
        unsupportedBeforeDb2V9(e.getFunctionName());
        // Three or more arguments go through appendXMLFunction with no trailing clause.
        appendXMLFunction(sc, e.getArguments(), "XMLQUERY", "");
        break;
      case DfSqlGenericFunction.DB2_XMLPARSE:
        unsupportedBeforeDb2V9(e.getFunctionName());
        sc.append("XMLPARSE(DOCUMENT ");
        appendSql(sc, e.getArgument(0));
        sc.append(")");
        break;
      case DfSqlGenericFunction.DB2_XMLCAST:
        unsupportedBeforeDb2V9(e.getFunctionName());
        sc.append("XMLCAST(");
        appendSql(sc, e.getArgument(0));
        sc.append(" AS ");
        // The second argument must be a literal whose text is inserted verbatim as the target
        // type, so a literal value VARCHAR(20) yields XMLCAST(x AS VARCHAR(20)).
        Expression argType =  e.getArgument(1);
        assert(argType.getExpressionKind() == Expression.LIT_GENERIC);
        sc.append(((LitGeneric)argType).getValue());
        sc.append(")");
        break;
      default:
        super.visit(sc, e);
        break;
    }
  }

  public void visit(SqlFragment sc, DfXMLQuery e)
    throws XQueryException
  {
    // Only asserts the version; callers are expected to create this node only for DB2 9 or later.
    assert(_session.databaseMajor >= 9);
    appendXMLFunction(sc, e, "XMLQUERY", "");
  }

  public void visit(SqlFragment sc, XMLQueryTable e)
    throws XQueryException
  {
    assert(_session.databaseMajor >= 9);
    // The fixed COLUMNS clause exposes each item of the sequence as one XML column named
    // COLUMN_VALUE.
    appendXMLFunction(sc, e.getQuery(), "XMLTABLE", "COLUMNS \"COLUMN_VALUE\" XML PATH '.'" );
  }

  public void visit(SqlFragment sc, TableFunction e)
    throws XQueryException
  {
    switch (e.getBuiltInFunctionId())
    {
      case TableFunction.DB2_XMLTABLE:
        unsupportedBeforeDb2V9(e.getFunctionName());
        // The same COLUMNS clause is used as for XMLQueryTable, after the version check.
        appendXMLFunction(sc, e.getArguments(), "XMLTABLE", "COLUMNS \"COLUMN_VALUE\" XML PATH '.'");
        return;
      default:
        super.visit(sc, e);
    }
  }

  public void visit(SqlFragment sc, DfDecimal e) throws XQueryException
  {
    // A user override for the function, if present, has already been written and nothing else is
    // appended.
    if (checkFunctionOverridden(sc, e, e.getXQueryFunctionId()))
      return;

    // An XML argument is converted with XMLCAST to decimal(p, s), where arguments 1 and 2 supply
    // precision and scale; other argument types use the generic translation.
    if (e.getArgument(0).getJdbcTypeCode() == JdbcType.XML)
    {
      SqlFragment dstType = new SqlFragment(this, "decimal(");
      appendSql(dstType, e.getArgument(1));
      dstType.append(", ");
      appendSql(dstType, e.getArgument(2));
      dstType.append(")");

      sc.append("XMLCAST(");
      // The expression itself is appended, so the SqlFragment renders it at this point.
      sc.append(e.getArgument(0));
      sc.append(" AS ");
      sc.append(dstType);
      sc.append(")");
    }
    else
    {
      super.visit(sc, e);
    }
  }

  public void visit(SqlFragment sc, BindMarker e)
    throws XQueryException
  {
    // A marker that is directly the operand of a cast to its own type is left to the generic
    // visitor, because the enclosing cast already types it.
    Expression parent = e.getFather();
    // 101: cast expression
    if (parent != null && parent.getExpressionKind() == Expression.XF_CAST &&
	      ((XfCast)parent).getTargetType().getCode() == e.getJdbcTypeCode()) {
      super.visit(sc, e);
      return;
    }
    
    // Elsewhere the marker is wrapped in a CAST to its JDBC type, since DB2 cannot infer the type
    // of a parameter marker in many positions; the default case, written first, covers codes
    // without a cast.
    switch (e.getJdbcTypeCode())
    {
      default:
        sc.append(e, false); 
        break;
      	
      case Types.TIMESTAMP:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS TIMESTAMP)");
        break;

      case Types.TIME:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS TIME)");
        break;
      
      case Types.DATE:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS DATE)");
        break;
          
      // TINYINT, like in convertToNumber, is typed as SMALLINT.
      case Types.TINYINT:
      case Types.SMALLINT:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS SMALLINT)");          
        break;

      // Bit and boolean markers are typed as INTEGER, matching the INTEGER used for their NULLs in
      // convertNull.
      case Types.BIT:
      case Types.INTEGER:
      case Types.BOOLEAN:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS INTEGER)");          
        break;

      case Types.BIGINT:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS BIGINT)");          
        break;

      case Types.FLOAT:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS FLOAT)");          
        break;

      case Types.REAL:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS REAL)");          
        break;

      case Types.DOUBLE:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS DOUBLE)");          
        break;

      case Types.NUMERIC:
      case Types.DECIMAL:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS DECIMAL");
        if (_pragmas.isDecimalCastSet())
        {
          sc.append("(");
          sc.append(_pragmas.getDecimalPrecision());
          sc.append(","); 
          sc.append(_pragmas.getDecimalScale());
          sc.append(")"); 
        }
        sc.append(")");          
        break;          

      case Types.CHAR:
      case JdbcType.NCHAR:
      case Types.VARCHAR:
      case JdbcType.NVARCHAR:
        // 40: XML constructor
        if (e.getExternalVariable().getIsXMLCOLUpdateValue() && 
              (parent == null || parent.getExpressionKind() != Expression.RENAME_ITEM))
        {
           sc.append(e, false);
           break;           
        }
        
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS VARCHAR");
        if (_pragmas.isVarcharMaxLengthSet())
        {
          sc.append("(");
          sc.append(_pragmas.getVarcharMaxLength());
          sc.append(")");
        }
        sc.append(")");
        break;

      case JdbcType.XML:
        sc.append("CAST(");
        sc.append(e, false);
        sc.append(" AS XML)");
        break;
    }
  }

  public void visit(SqlFragment sc, AttributeExpression e)
    throws XQueryException
  {
    // The wildcard attribute is expected to be expanded before this visitor sees it.
    assert(!e.getName().equals("*"));

    Expression expr = e.getUnderlyingExpr();
    // 32: vector attribute
    if( expr != null && expr.getExpressionKind() != Expression.TEMP_TABLE_ATTRIBUTE)
    {
      JdbcType jtype = expr.getJdbcType();
      if (jtype != null && jtype.getMappedType()==JdbcType.XML){
        if (jtype.getTypeName() != null) {
          // A column mapped to XML whose type name contains XMLFILE is read through
          // DB2XML.CONTENT, qualified by the table instance name when one is set.
          if (jtype.getTypeName().indexOf("XMLFILE") > -1) {
            sc.append("DB2XML.CONTENT(");
            RenameRelation tab_inst = e.getTableInstance();
            if (tab_inst != null) {
              sc.append(tab_inst.getName());
              sc.append(".");
            }
            appendIdentifier(sc, e.getName());
            sc.append(")");
            return;
          }
        }
      }
    }

    super.visit(sc, e);
  }

  public void visit(SqlFragment sc, LitGeneric e) throws XQueryException
  {
    switch (e.getLiteralType())
    {
      case LitGeneric.DATE:
        // date literal
        sc.append("CAST('");
        // Single quotes are doubled for the SQL string literal, so a'b is written as 'a''b'.
        sc.append(e.getValue().replaceAll("'", "''"));
        sc.append("' AS DATE)");
        break;
      case LitGeneric.TIME:
        // time literal
        sc.append("CAST('");
        sc.append(e.getValue().replaceAll("'", "''"));
        sc.append("' AS TIME)");
        break;
      case LitGeneric.TIMESTAMP:
        // dateTime literal
        sc.append("TIMESTAMP('");
        // Timestamps use the TIMESTAMP() function rather than CAST; every other literal kind is
        // written by the generic visitor.
        sc.append(e.getValue().replaceAll("'", "''"));
        sc.append("')");
        break;
      default:
        super.visit(sc, e);
        return;
    }
  }


  public void visit(SqlFragment sc, BinOpArithmetic e)
    throws XQueryException
  {
    Expression left = e.getLeftOperand();
    Expression right = e.getRightOperand();

    // Both operands are rendered before any cast is chosen, so a cast below wraps the already
    // built operand text.
    SqlFragment leftSql = newSqlContainArithmetic(left);
    SqlFragment rightSql = newSqlContainArithmetic(right);
    
    JdbcType typeLeft = left.getJdbcType();
    JdbcType typeRight = right.getJdbcType();
    
    // 3: division; one operand is cast to DECIMAL so the result is not truncated to an integer
    if (e.getOperator() == 3)
    {
      // A DECIMAL or NUMERIC left side with precision under 15 divided by an integer gets the
      // right side cast to DECIMAL(30,15), so DECIMAL(5,2) / INTEGER keeps fractional digits.
      if ((typeRight.isInteger()) &&
            (((typeLeft.getCode() == Types.DECIMAL) || (typeLeft.getCode() == Types.NUMERIC))
             && (typeLeft.getPrecision() < 15)))
      {
        SqlFragment cast = newSql();
          cast.append("CAST(");
          cast.append(rightSql);
          cast.append(" AS DECIMAL(30,15))");
          rightSql = cast;
      } 
      else if ((typeLeft.isInteger()) &&
              ((typeRight.getCode() == Types.DECIMAL) || (typeRight.getCode() == Types.NUMERIC)||
              (typeRight.isInteger())))
      {
        SqlFragment cast = newSql();
          cast.append("CAST(");
          cast.append(leftSql);
          cast.append(" AS DECIMAL(");
        if (left.getExpressionKind() == Expression.LIT_GENERIC)
        {
          // For a literal the precision follows its text length with a minimum of 10, so 7 gives
          // DECIMAL(10,0) and 12345678901 gives DECIMAL(11,0).
          int len = ((LitGeneric)left).getValue().length();
          cast.append((len < 10) ? 10 : len);
          cast.append(",0))");
        }
        else
          cast.append("10,0))");

        leftSql = cast;
      }
    }

    constructArithmetic(
        sc, 
        e.getOperator(), 
        leftSql,
        left,
        rightSql,
        right);
  }

  public void visit(SqlFragment sc, XfSubString e) throws XQueryException
  {
    if (checkFunctionOverridden(sc, e, e.getXQueryFunctionId()))
      return;

    // empty string special case
    Expression arg0Expr = e.getArgument(0);
    // An empty string literal as source is returned as it stands, since every substring of it is
    // empty.
    if ((arg0Expr.getExpressionKind() == Expression.LIT_GENERIC) &&
        (((LitGeneric)arg0Expr).getLiteralType() == LitGeneric.STRING) &&
        ((LitGeneric)arg0Expr).getValue().equals(""))
    {
       appendSql(sc,arg0Expr);
       return;
    }


		if (_pragmas.simpleSqlStringFunctions()) {
			super.visit(sc, e);
			return;
		}

	int nrArgs = e.getArgumentNumber();

    SqlFragment srcSql = newSql(arg0Expr);

    SqlFragment startSql = null;
    SqlFragment startRoundSql = null;
    SqlFragment lengthSql = null;
    SqlFragment endSql = null;

    // start could be a double. We always round it first.
    Expression startExpr = e.getArgument(1);
    // startRoundSql holds the start used in comparisons and startSql the start passed to
    // SUBSTRING; for an integer start the raw value serves as startRoundSql and only startSql is
    // wrapped in ROUND.
    if (startExpr.getJdbcType().isInteger()) {
    	startRoundSql = newSql(startExpr);
    	startSql = newSql("{fn ROUND(");
    	startSql.append(startRoundSql);
    	startSql.append(",0)}");

    } else {
    	// A non-integer start is rounded for comparisons and additionally cast to INTEGER for use
    	// as a SUBSTRING argument.
    	startRoundSql = newSql();
    	startRoundSql.append("{fn ROUND(");
    	appendSql(startRoundSql,startExpr);
    	startRoundSql.append(", 0)}");
    	// we also have to cast it
    	startSql = newSql("CAST(");
    	startSql.append(startRoundSql);
    	startSql.append(" AS INTEGER)");
    }
    if (nrArgs > 2)
    {
      lengthSql = newSql(e.getArgument(2));
      // we have a third argument. We round and cast it
      endSql = newSql("CAST({fn ROUND((CASE WHEN ");
      endSql.append(lengthSql);
      endSql.append(" < LENGTH(");
      endSql.append(srcSql);
      endSql.append(") - (");
      endSql.append(startRoundSql);
      endSql.append(") + 1 ");
      endSql.append(" THEN ");
      endSql.append(lengthSql);
      endSql.append(" ELSE LENGTH(");
      endSql.append(srcSql);
      endSql.append(") - (");
      endSql.append(startRoundSql);
      endSql.append(") + 1 END)");
      endSql.append(", 0)} AS INTEGER)");
    }


    SqlFragment tempSql = newSql();

    // now we construct the substring

    tempSql.append("(CASE WHEN ");
    tempSql.append(startRoundSql);
    tempSql.append(" >  LENGTH(");
    tempSql.append(srcSql);
    tempSql.append(") ");
    tempSql.append("THEN '' ");


    if (nrArgs > 2)
    {
      // end (length) <= 0?
      tempSql.append("WHEN ");
      tempSql.append(lengthSql);
      tempSql.append(" <= 0 ");
      tempSql.append("THEN '' ");

      tempSql.append("WHEN ");
      tempSql.append(lengthSql);
      tempSql.append(" + ");
      tempSql.append(startRoundSql);
      tempSql.append(" <= 0 ");
      tempSql.append("THEN '' ");
    }

    // Positions below 1 are handled by taking characters from 1 onward.
    tempSql.append("WHEN ");
    tempSql.append(startRoundSql);
    tempSql.append(" <= 0 THEN ");

    // zero or negative start positions are handled here rather than by SUBSTRING

    assert(nrArgs > 1);
    if (nrArgs > 2)
    {
      // {fn SUBSTRING(a, 1, end + start - 1)} ELSE {fn SUBSTRING(a, start, end)} END)

      tempSql.append("{fn SUBSTRING(");
      tempSql.append(srcSql);
      tempSql.append(", 1, ");
      tempSql.append(endSql);
      tempSql.append(" + ");
      tempSql.append(startSql);
      tempSql.append(" - 1)}");
      tempSql.append(" ELSE {fn SUBSTRING(");
      tempSql.append(srcSql);
      tempSql.append(", ");
      tempSql.append(startSql);
      tempSql.append(", ");
      tempSql.append(endSql);
      tempSql.append(")} END)");
    }
    else
    {
      // The sql code: " ELSE {fn SUBSTRING($a, $start)} END)"
      tempSql.append(srcSql);
      tempSql.append(" ELSE {fn SUBSTRING(");
      tempSql.append(srcSql);
      tempSql.append(", ");
      tempSql.append(startSql);
      tempSql.append(")} END)");
    }

    // now we need the empty sequence test
    appendEmptySequenceThenEmptyString(sc, tempSql, e.getArgument(0));

  }
  
  public void visit(SqlFragment sc, XfEndsWith e)
   throws XQueryException
  {
	// before DB2 9.5 the generic translation is used
	if ((_session.databaseMajor < 9) || ((_session.databaseMajor == 9) && (_session.databaseMinor < 5)))
	{  
      super.visit(sc, e); 
      return;
    }  
	
    if (checkFunctionOverridden(sc, e, e.getXQueryFunctionId()))
      return;

    Expression arg1 = e.getArgument(0);
    Expression arg2 = e.getArgument(1);

    // A literal suffix with LIKE support is also left to the generic visitor, which writes the
    // LIKE form.
    if ((arg2.getExpressionKind() == Expression.LIT_GENERIC) &&
        (sqlLikeSupported()))
    {
      // endswith($v1,$v2) ==> $v1 like ($v2 escape '\')
      super.visit(sc, e);
      return;
    }
    // Otherwise the test becomes RIGHT(arg1, LENGTH(arg2)) = arg2, built from clones so the new
    // nodes do not share children with the original tree.
    Expression arg2LeftLen = JdbcEscape.LENGTH(arg2.cloneExpression());
    
    Expression arg1Right = JdbcEscape.RIGHT(arg1.cloneExpression(), arg2LeftLen);
    Expression frag = new BinOpCompare(
                          Constants.EQ_COMPOP,
                          arg1Right,
                          arg2.cloneExpression());
    ((BinOpCompare)frag).setSimpleStringCompare(true);

  	// The comparison is ANDed with LENGTH(arg2) <= LENGTH(arg1), so a suffix longer than the value
  	// is false.
  	Expression compareLen = new BinOpCompare(Constants.LEQ_COMPOP, JdbcEscape.LENGTH(arg2.cloneExpression()), JdbcEscape.LENGTH(arg1.cloneExpression()));
  	frag = new BinOpBoolean(Constants.AND, compareLen, frag);

    // The new nodes are typed before SQL is generated, because rendering reads their JDBC types.
    _algebraTypeVisitor.typeTreeNewExpressionsOnly(frag);
    SqlFragment orTestSQL = newSql(frag);
    
    // The generated test and both original arguments go to appendEmptyTests, which writes the
    // final text into sc.
    appendEmptyTests(sc, orTestSQL, arg1, arg2);
  }
  
  public void visit(SqlFragment sc, XfDateTime e)
   throws XQueryException
  {
    JdbcType typeDate = e.getArgument(0).getJdbcType();
    JdbcType typeTime = e.getArgument(1).getJdbcType();
    // If either argument has the NULL type the result is a typed NULL timestamp; otherwise DB2's
    // two-argument TIMESTAMP joins date and time.
    if ( ( typeDate.getCode() != Types.NULL ) && ( typeTime.getCode() != Types.NULL ) )
    {
      sc.append("TIMESTAMP(");
      appendSql( sc, e.getArgument(0) );
      sc.append(" , ");
      appendSql( sc, e.getArgument(1) );
      sc.append(")");
    }
    else
    {
      sc.append("CAST(NULL AS TIMESTAMP)");  
    }
  }

  public void visit(SqlFragment sc, Join e)
    throws XQueryException
  {
	if (_session.databaseMajor >= 9)
	  {
	    super.visit(sc, e);
	    return;
	  }
	 
	 super.visit(sc, e);
   }

  protected void appendJdbcEscape(SqlFragment sc, int id, List args) throws XQueryException
  {
    switch (id)
    {
      case 8:
        {
          // a count beyond the string length (escape 26) yields an empty string
          sc.append("(CASE WHEN ");
          sc.append((Expression)args.get(1));
          sc.append(" > ");
          // Escape 26 is rendered through this same method with the same argument list, so it
          // reaches the default branch and the generic form.
          appendJdbcEscape(sc, 26, args);
          sc.append(" THEN '' ELSE ");
          super.appendJdbcEscape(sc, id, args);
          sc.append(" END)");
          break;
        }
      default:
        super.appendJdbcEscape(sc, id, args);
    }
  }

  protected void appendSubstring(SqlFragment sc, SqlFragment source, SqlFragment offset, Expression startExpr, Expression lengthExpr, boolean isNumericLimit) throws XQueryException
  {
    if (_pragmas.simpleSqlStringFunctions() || !isNumericLimit)
    {
      super.appendSubstring(sc, source, offset, startExpr, lengthExpr, isNumericLimit);
      return;
    }
    // An offset beyond the source length gives the empty string instead of calling the generic
    // substring.
    sc.append("CASE WHEN ");
    sc.append(offset);
    sc.append(" > ");
    appendStringLength(sc, source);
    sc.append(" THEN '' ELSE ");
    super.appendSubstring(sc, source, offset, startExpr, lengthExpr, isNumericLimit);
    sc.append(" END");
  }
  
  protected void createInsertUTempTableStmt(List result, 
                                      UTempTable e,
                                      SqlFragment selectFrag,
                                      SqlFragment fromFrag) throws XQueryException
  {
    // The first statement creates the table from the shape of the select; it must be added to
    // result before the INSERT, which fills the table with the same select and from text.
    SqlFragment tempStmt = newSql("DECLARE GLOBAL TEMPORARY TABLE ");
    appendTempTableName(tempStmt, e.getName());
    tempStmt.append(" AS (");
    tempStmt.append(selectFrag);
    tempStmt.append(fromFrag);
    tempStmt.append(") ");
    appendSqlTempTableSuffix(tempStmt);
    // Both statements are marked with the same setExecuteAt value and node.
    tempStmt.setExecuteAt(3, e);
    result.add(tempStmt);

    SqlFragment insertStmt = newSql();
    insertStmt.append("INSERT INTO ");
    appendTempTableName(insertStmt, e.getName());
    insertStmt.append(" (");
    insertStmt.append(selectFrag);
    insertStmt.append(fromFrag);
    insertStmt.append(")");
    insertStmt.setExecuteAt(3, e);
    result.add(insertStmt);
  }

  protected void appendSqlTempTableSuffix(SqlFragment stmt)
  {
    String suffix = _session.configFile.getTempTableCreateSuffix();
    // DEFINITION ONLY is always written; a configured suffix replaces only the default ON COMMIT
    // PRESERVE ROWS NOT LOGGED text after it.
    stmt.append("DEFINITION ONLY ");
    if (suffix == null)
      suffix = "ON COMMIT PRESERVE ROWS NOT LOGGED";
    stmt.append(suffix);
  }  

  protected void appendTempTableName(SqlFragment sc, String name)
  {
    // DB2 declared global temporary tables live in the SESSION schema, so the name is always
    // qualified with it.
    sc.append("session.");
    sc.append(name);
  }
}
