/*
 * Generates SQL text for one database dialect from the query algebra tree by overriding the
 * generic visitor's per-node hooks. Each visit or convert method appends text to the SqlFragment
 * it is given, and most of them choose between a native form and the inherited generic form using
 * the session's database major and minor version and the switches read through _pragmas. Type
 * conversions are chosen by the source type's JDBC code, and pairs with no conversion raise an
 * XQueryException. Times are represented as timestamps on a fixed epoch day, and several
 * conversions go through formatted text and parse it back. The class also emits the create,
 * truncate and drop statements for temporary tables.
 */
package com.ellefen.xquery.extractor.sql.oracle;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.XMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.sql.Types;

/**
 * Every override either writes its own SQL into the passed fragment or hands the same arguments to
 * GenericSqlVisitor. The version checks read _session.databaseMajor, and the XML functions also
 * read databaseMinor.
 */
public class OracleSqlVisitor extends GenericSqlVisitor {

   public OracleSqlVisitor(ExtractorSession session) throws XQueryException {
      super(session);
   }

   @Override
   public SqlFragment createSql(SqlGlobalCollection globalCollection, Expression algebraTree, ExtractorPragma pragma) throws XQueryException {
      assert (null != globalCollection);

      if (pragma.getUseUnicodeLiterals()) {
         globalCollection.setEscapeUnicodeForStringVariables();
      }

      return super.createSql(globalCollection, algebraTree, pragma);
   }

   /**
    * Only version 10 and later with a FLOAT, REAL or DOUBLE operand gets its own test here; every
    * other case uses the generic conversion. A number counts as true when it is non-zero and not
    * NaN.
    */
   protected void convertToBoolean(SqlFragment sql, JdbcType argType, JdbcType castType, boolean isTrueCast, Expression operand) throws XQueryException
   {
      if(_session.databaseMajor < 10)
      {
         super.convertToBoolean(sql, argType, castType, isTrueCast, operand);
         return;
      }
      switch(argType.getCode())
      {
      default:
        super.convertToBoolean(sql, argType, castType, isTrueCast, operand);
        return;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        // The operand's SQL is built once and appended twice, so the condition repeats the operand
        // text.
        SqlFragment argSql = newSql(operand);
        SqlFragment condition = newSql();
        condition.append(argSql);
        condition.append(" != 0");
        condition.append(" AND ");
        condition.append(argSql);
        condition.append(" IS NOT NAN");
        // For a true-cast the bare condition is the result, with no CASE wrapper.
        if(isTrueCast)
        {
          sql.append(condition);
          return;
        }
        sql.append("(CASE WHEN ( ");
        sql.append(condition);
        sql.append(" ) THEN ");
        sql.append("1");
        // A NULL operand makes both the condition and its negation unknown, so the extra WHEN NOT
        // branch lets ELSE yield NULL: NULL gives NULL, 0 gives 0, NaN gives 0 and 2.5 gives 1. A
        // non-nullable operand only needs 1 or 0.
        if(isNullableExpr(operand))
        {
          sql.append(" WHEN NOT(");
          sql.append(condition);
          sql.append(") THEN 0 ELSE NULL ");
        } else
        {
          sql.append(" ELSE 0 ");
        }
        sql.append(" END)");
        break;
      }
   }

   /**
    * The string form is chosen by checking, in order: an NCHAR target, a string source, boolean,
    * DATE, TIME, TIMESTAMP and VARBINARY, then the long binary and BLOB codes, which raise EX5201.
    * Anything else, such as a number, falls through to a plain TO_CHAR.
    */
   protected void convertToString(SqlFragment sql, JdbcType argType, JdbcType castType, Expression argExpr) throws XQueryException
   {
      SqlFragment sqlFrag = newSql(argExpr);
      int argCode = argType.getCode();
      // An NCHAR target is only expected for string arguments on version 9 or later, as the
      // assertions require.
      if(castType.getCode() == JdbcType.NCHAR)
      {
        assert argType.isString();
        assert _session.databaseMajor >= 9;
        sql.append("TO_NCHAR(");
        sql.append(sqlFrag);
        sql.append(")");
      } else
      if(argType.isString())
      {
        // Row ids are cast to a 40-character VARCHAR2.
        if(OracleTypeMapper.IsRowId(argType))
        {
          sql.append("CAST(");
          sql.append(sqlFrag);
          sql.append(" AS VARCHAR2(40))");
        } else
        {
          // Long text and CLOB go through TO_CHAR, national long text and NCLOB go through
          // TO_NCHAR, and other strings pass through unchanged.
          switch(argType.getMappedType())
          {
          case Types.LONGVARCHAR:
          case Types.CLOB: 
            sql.append("TO_CHAR(");
            sql.append(sqlFrag);
            sql.append(")");
            break;

          case JdbcType.LONGNVARCHAR: 
          case JdbcType.NCLOB: 
            sql.append("TO_NCHAR(");
            sql.append(sqlFrag);
            sql.append(")");
            break;

          default:
            // A bind marker gets an explicit VARCHAR2(4000) cast so that the placeholder has a
            // character type in the statement. Other string expressions are used as they are.
            if (argExpr.getExpressionKind() == Expression.BIND_MARKER) {
              sql.append("CAST(");
              sql.append(sqlFrag);
              sql.append(" AS VARCHAR2(4000))");
            }
            else {
              sql.append(sqlFrag);
            }
            break;
          }
        }
      } else
      if(argType.isBoolean())
      {
        // From version 9 the shared boolean-to-string helper is used. Earlier versions map 1 to
        // 'true' with DECODE.
        if(_session.databaseMajor >= 9)
          convertBooleanToString(sql, argExpr, sqlFrag, castType);
        else
        {
          sql.append("DECODE(");
          sql.append(sqlFrag);
          sql.append(", 1, 'true'");
          // When the argument may be NULL, only 0 maps to 'false', and any other value, NULL
          // included, maps to NULL. A non-nullable argument maps everything except 1 to 'false'.
          if(isNullableExpr(argExpr))
          {
            sql.append(", 0, 'false', NULL)");
          } else
          {
            sql.append(",'false')");
          }
        }
      } else
      if(91 == argCode)
      {
        sql.append("LTRIM(TO_CHAR(");
        sql.append(sqlFrag);
        sql.append(",'SYYYY-MM-DD'))");
      } else
      if(92 == argCode)
      {
        sql.append("TO_CHAR(");
        sql.append(sqlFrag);
        sql.append(",'HH24:MI:SS')");
      } else
      if (93 == argCode)
      {
        if (_session.databaseMajor >= 9)
        {
          if(_pragmas.simpleSqlConvertFunctions()) {
            sql.append("REPLACE(TO_CHAR(");
            sql.append(sqlFrag);
            sql.append(",'YYYY-MM-DD HH24:MI:SS'),' ','T')");
          }
          else {
            sql.append("REPLACE(LTRIM(TO_CHAR(CAST(");
            sql.append(sqlFrag);
            sql.append(" AS TIMESTAMP(9)),'SYYYY-MM-DD HH24:MI:SS.FF9')),' ','T')");
          }
        }
        else
        {
          // Before version 9 the 'T' is a quoted literal inside the format mask, and no fractional
          // seconds are written.
          sql.append("LTRIM(TO_CHAR(");
          sql.append(sqlFrag);
          sql.append(",'SYYYY-MM-DD\"T\"HH24:MI:SS'))");
        }
      }
      else
        if (-3 == argCode)
        {
          // VARBINARY values are written as hexadecimal text.
          sql.append("RAWTOHEX(");
          sql.append(sqlFrag);
          sql.append(")");
        }
        else
          if (-4 == argCode)
          {
            throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] { argType, castType });
          }
          else
            if (2004 == argCode)
            {
              throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] { argType, castType });
            }
            else
            {
              sql.append("TO_CHAR(");
              sql.append(sqlFrag);
              sql.append(")");
            }
   }

   protected String getDataType(int typeCode, boolean unicode) throws XQueryException {
      String dataType = null;

      switch (typeCode) {
      case -5: {
         dataType = " NUMBER(19)";
         break;
      }
      // BIT and BOOLEAN both become a one-digit number.
      case -7:
      case 16: {
         dataType = "NUMBER(1)";
         break;
      }
      case 3001:
      case 3002:
      case 3003:
      case 3004:
        // national types fall through to the character types as unicode
        unicode = true;
      // The unicode flag set by the national codes above carries into this case, because there is
      // no break between them.
      case 4000:
      case 1:
      case -1:
      case 12:
      case 2005: {
         int maxLength = _pragmas.getVarcharMaxLength();
         // only set national character set when we have to
         if (!unicode && !_pragmas.getUseUnicodeLiterals()) {
            dataType = new StringBuffer().append("VARCHAR2(").append(maxLength > 4000 ? 4000 : maxLength).append(")").toString();
         }
         else {
            dataType = new StringBuffer().append("NVARCHAR2(").append(maxLength > 2000 ? 2000 : maxLength).append(")").toString();
         }
         break;
      }
      // DATE and TIMESTAMP use TIMESTAMP from version 9 and DATE before it. TIME further down
      // follows the same rule.
      case 91:
      case 93:
      {
        dataType = (_session.databaseMajor >= 9) ? "TIMESTAMP" : "DATE" ;
        break;
      }
      case 2:
      case 3: {
         int precision = _pragmas.getDecimalPrecision();
         int scale = _pragmas.getDecimalScale();
         dataType =  new StringBuffer().append("NUMBER(").append(precision).append(",").append(scale).append(")").toString();
         break;
      }
      case 6:
      case 8: {
         dataType = (_pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10 ? "BINARY_DOUBLE": "NUMBER");
         break;
      }
      // Every binary code maps to RAW, with the varchar maximum capped at 2000.
      case -4:
      case -3:
      case -2:
      case 2004: {
         int maxLength = _pragmas.getVarcharMaxLength();
         dataType = new StringBuffer().append("RAW(").append(maxLength > 2000 ? 2000 : maxLength).append(")").toString();
         break;
      }
      case 7: {
         dataType = (_pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10 ? "BINARY_FLOAT" : "NUMBER");
         break;
      }
      case 4: {
         dataType = "NUMBER(10)";
         break;
      }
      case 5: {
         dataType = "NUMBER(5)";
         break;
      }
      case 92: {
         dataType = (_session.databaseMajor >=9 ? "TIMESTAMP" : "DATE");
         break;
      }
      case -6: {
         dataType = "NUMBER(3)";
         break;
      }

      default: {
         assert (false) : new StringBuffer().append("unknown datatype ").append(JdbcType.decodeTypeCode(typeCode)).toString();
      }
      }

      return dataType;
   }

   /**
    * A NULL literal is written bare. Any other argument is wrapped in XMLTYPE.CREATEXML.
    */
   protected void appendXmlCast(SqlFragment sqlFrag, Expression argExpr) throws XQueryException {
      if (argExpr.getExpressionKind() == Expression.LIT_NULL) {
         appendSql(sqlFrag, argExpr);
      }
      else {
         sqlFrag.append("XMLTYPE.CREATEXML(");
         appendSql(sqlFrag, argExpr);
         sqlFrag.append(")");
      }
   }

   /**
    * Converts a value with the XML code, as the assertion requires. TIME targets go to
    * convertToTime. Boolean targets first pass XMLQuery.CheckQueryBuiltInFunction and then
    * continue. From version 11, or when the target is XML itself, the generic conversion is used;
    * older versions read the node's text with EXTRACTVALUE(x, '.') and then cast or parse it.
    */
   protected void convertXMLType(SqlFragment sqlFrag, JdbcType sourceType, JdbcType targetType, Expression argExpr) throws XQueryException {
      assert (sourceType.getCode() == JdbcType.XML);

      switch (targetType.getCode()) {
      case Types.BIT:
      case Types.BOOLEAN:
         // The cast after this assertion throws ClassCastException for any node other than
         // DfXMLQuery.
         assert (argExpr.getExpressionKind() == Expression.DF_XMLQUERY);
         XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery) argExpr).getXQuery(), 50061);
         break;

      case Types.TIME:
        // Returning here keeps the code below from appending a second conversion. convertToTime
        // calls back into this method with a VARCHAR target for XML sources.
        convertToTime(sqlFrag, sourceType, targetType, argExpr);
        return;
      }

      if (_session.databaseMajor >= 11 || targetType.getCode() == JdbcType.XML) {
         super.convertXMLType(sqlFrag, sourceType, targetType, argExpr);
         return;
      }

      switch (targetType.getCode()) {
      // The extracted text is parsed with a signed-year mask that includes the 'T' and nine
      // fractional digits.
      case Types.TIMESTAMP:
         sqlFrag.append("TO_TIMESTAMP(");
         sqlFrag.append("EXTRACTVALUE(");
         sqlFrag.append(argExpr);
         sqlFrag.append(", '.')");
         sqlFrag.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9')");
         break;

      case Types.BIT:
         // work-around for no boolean with EXTRACTVALUE
         sqlFrag.append("CAST(CAST(EXTRACTVALUE(");
         sqlFrag.append(argExpr);
         sqlFrag.append(", '.') AS VARCHAR2(1)) AS ");
         // The one-character text is then cast to the BIT type from getDataType, which is
         // NUMBER(1).
         sqlFrag.append(getDataType(targetType.getCode(), false));
         sqlFrag.append(")");
         break;

      default:
         // Other targets cast the extracted text straight to the type from getDataType with
         // unicode off, so INTEGER becomes NUMBER(10).
         sqlFrag.append("CAST(EXTRACTVALUE(");
         sqlFrag.append(argExpr);
         sqlFrag.append(", '.') AS ");
         sqlFrag.append(getDataType(targetType.getCode(), false));
         sqlFrag.append(")");
         break;
      }
   }

   /**
    * Before version 11, existence is tested with EXISTSNODE over an XMLQUERY result, and the
    * negated form tests IS NULL. Version 11 and later use the generic form.
    */
   protected void appendExistsXMLQuery(SqlFragment sqlFrag, boolean negated, DfXMLQuery query) throws XQueryException {
      if (_session.databaseMajor >= 11) {
         super.appendExistsXMLQuery(sqlFrag, negated, query);
         return;
      }

      sqlFrag.append("EXISTSNODE(");
      appendXMLFunction(sqlFrag, query, "XMLQUERY", "RETURNING CONTENT");
      sqlFrag.append(",'.') ");
      sqlFrag.append(negated ? "IS NULL" : "= 1");
   }

   /**
    * Produces a DATE. Strings are parsed with a signed-year mask. DATE values pass through.
    * TIMESTAMP values lose their time of day through a round trip via TO_CHAR and TO_DATE. Code
    * 4000 values are first made VARCHAR by convertXMLType. Any other source raises the
    * unsupported-cast error.
    */
   protected void convertToDate(SqlFragment sqlFrag, JdbcType sourceType, JdbcType targetType, Expression argExpr) throws XQueryException {
      int argTypeCode = sourceType.getCode();
      if (sourceType.isString()) {
         sqlFrag.append("TO_DATE(");
         sqlFrag.append(newSql(argExpr));
         sqlFrag.append(", 'SYYYY-MM-DD')");
      }
      else if (argTypeCode == 91) {
         // The explicit cast gives the placeholder a DATE type. A column or computed DATE is used
         // unchanged.
         if (argExpr.getExpressionKind() == Expression.BIND_MARKER) {
            sqlFrag.append("CAST(");
            sqlFrag.append(newSql(argExpr));
            sqlFrag.append(" AS DATE)");
         } else {
            sqlFrag.append(newSql(argExpr));
         }
      }
      else if (argTypeCode == 93) {
         sqlFrag.append("TO_DATE(");
         sqlFrag.append("TO_CHAR(");
         sqlFrag.append(newSql(argExpr));
         sqlFrag.append(",'SYYYY-MM-DD'), 'SYYYY-MM-DD')");
      }
      else if (argTypeCode == 4000) {
         sqlFrag.append("TO_DATE(");
         convertXMLType(sqlFrag, sourceType, new JdbcType(Types.VARCHAR), argExpr);
         sqlFrag.append(", 'SYYYY-MM-DD')");
      }
      else {
         throwExceptionUnsupportedCast(sourceType, targetType);
      }
   }

   /**
    * Strings are parsed before version 9 into a DATE with whole seconds, and from version 9 into a
    * TIMESTAMP with nine fractional digits. Both masks expect the 'T' separator. DATE and
    * TIMESTAMP pass through, and only bind markers are cast to DATE. Other types raise the
    * unsupported-cast error.
    */
   protected void convertToDateTime(SqlFragment sqlFrag, JdbcType argType, JdbcType castType, Expression argExpr) throws XQueryException {
      SqlFragment argExprSql = newSql(argExpr);
      int argCode = argType.getCode();
      if (argType.isString()) {
         if (_session.databaseMajor < 9) {
            sqlFrag.append("TO_DATE(");
            sqlFrag.append(argExprSql);
            sqlFrag.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS')");
         }
         else {
            sqlFrag.append("TO_TIMESTAMP(");
            sqlFrag.append(argExprSql);
            sqlFrag.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9')");
         }
      }
      else
         if (93 == argCode || 91 == argCode) {
            if (argExpr.getExpressionKind() == Expression.BIND_MARKER) {
               sqlFrag.append("CAST(");
               sqlFrag.append(argExprSql);
               sqlFrag.append(" AS DATE)");
            }
            else {
               sqlFrag.append(argExprSql);
            }
         }
         else {
            this.throwExceptionUnsupportedCast(argType, castType);
         }
   }

   /**
    * Represents a time as a timestamp on the fixed epoch day. TIME values pass through, with bind
    * markers cast to DATE. Strings, TIMESTAMP and code 4000 values are first made into time-of-day
    * text, prefixed with the epoch day and a space, and parsed by stringToTimestamp. Other types
    * raise the unsupported-cast error.
    */
   protected void convertToTime(SqlFragment sqlFrag, JdbcType sourceType, JdbcType targetType, Expression argExpr) throws XQueryException {
        SqlFragment argExprSql = newSql(argExpr);
        int argCode = sourceType.getCode();
        if(!sourceType.isString() && argCode != 93 && argCode != 4000)
        {
          if(92 == argCode)
            if (argExpr.getExpressionKind() == Expression.BIND_MARKER)
            {
              sqlFrag.append("CAST(");
              sqlFrag.append(argExprSql);
              sqlFrag.append(" AS DATE)");
            } else
            {
              sqlFrag.append(argExprSql);
            }
          else
            throwExceptionUnsupportedCast(sourceType, targetType);
        } else
        {
          SqlFragment stringSql = null;
          switch(argCode)
          {
          // A TIMESTAMP keeps only its time of day.
          case 93:
            stringSql = newSql("TO_CHAR(");
            stringSql.append(argExprSql);
            stringSql.append(",'HH24:MI:SS')");
            break;
          // XML is converted to VARCHAR by convertXMLType into a fresh fragment, so the text can
          // be embedded in the concatenation.
          case 4000:
            stringSql = new SqlFragment(this);
            convertXMLType(stringSql, sourceType, new JdbcType(Types.VARCHAR), argExpr);
            break;
          // String sources are used as the time text unchanged.
          default:
            stringSql = argExprSql;
            break;
          }

          // The NULL test uses the original argument SQL rather than the converted text, so a NULL
          // input yields NULL directly.
          boolean argIsNullable = isNullableExpr(argExpr);
          if(argIsNullable)
          {
            sqlFrag.append("CASE WHEN ");
            sqlFrag.append(argExprSql);
            sqlFrag.append(" IS NULL THEN NULL ELSE ");
          }
          SqlFragment concatSql = newSql("{fn concat( '1970-01-01 ', ");
          concatSql.append(stringSql);
          concatSql.append(")}");
          stringToTimestamp(sqlFrag, concatSql);
          if(argIsNullable)
            sqlFrag.append(" END");
        }
   }

   /**
    * Writes a NULL cast to a type chosen by the mapped type. Character types get VARCHAR(1), date
    * and time types get DATE, numeric and boolean types get NUMBER, and code 18 gets ROWID. Any
    * other type gets a bare NULL.
    */
   protected void convertNull(SqlFragment sqlFrag, JdbcType nullType) throws XQueryException
   {
      switch(nullType.getMappedType())
      {
      default:
        sqlFrag.append("NULL");
        break;

      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        sqlFrag.append("CAST(NULL AS VARCHAR(1))");
        break;

      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        sqlFrag.append("CAST(NULL AS DATE)");
        break;

      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.BOOLEAN:
        sqlFrag.append("CAST(NULL AS NUMBER)");
        break;

      case 18:
        sqlFrag.append("CAST(NULL AS ROWID)");
        break;
      }
   }

   /**
    * Drops the fraction of non-integer numeric sources before they are cast to an integer-sized
    * NUMBER, so the value is truncated toward zero: 3.7 becomes 3 and -3.7 becomes -3. Other
    * sources, strings included, are appended unchanged.
    */
   private void appendTruncatedExpression(SqlFragment sqlFrag, JdbcType argType, Expression argExpr) throws XQueryException
   {
      switch(argType.getCode())
      {
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        sqlFrag.append("TRUNC(");
        sqlFrag.append(argExpr);
        sqlFrag.append(",0)");
        break;
      default:
         sqlFrag.append(argExpr);
         break;

      }
   }

   protected void convertToNumber(SqlFragment sqlFrag, JdbcType sourceType, JdbcType targetType, Expression argExpr) throws XQueryException {
      if (sourceType.isNumeric() || sourceType.isString() || sourceType.isBoolean()) {
         switch (targetType.getCode()) {
         case Types.BIGINT: {
            sqlFrag.append("CAST(");
            appendTruncatedExpression(sqlFrag, sourceType, argExpr);
            sqlFrag.append(" AS NUMBER(19))");
            break;
         }
         case Types.INTEGER: {
            sqlFrag.append("CAST(");
            appendTruncatedExpression(sqlFrag, sourceType, argExpr);
            sqlFrag.append(" AS NUMBER(10))");
            break;
         }
         case Types.SMALLINT: {
            sqlFrag.append("CAST(");
            appendTruncatedExpression(sqlFrag, sourceType, argExpr);
            sqlFrag.append(" AS NUMBER(5))");
            break;
         }
         case Types.TINYINT: {
            sqlFrag.append("CAST(");
            appendTruncatedExpression(sqlFrag, sourceType, argExpr);
            sqlFrag.append(" AS NUMBER(3))");
            break;
         }

              case Types.FLOAT:
              case Types.DOUBLE:
              {
                  if(_pragmas.ora10UseBinaryFloatDouble() && 
                     _session.databaseMajor >= 10)
                  {
                      sqlFrag.append("TO_BINARY_DOUBLE(");
                      sqlFrag.append(argExpr);
                      sqlFrag.append(")");
                  } else
                  {  
                      addCastToNumber(sqlFrag, argExpr);                      
                  }
                  break;
              }

              case Types.REAL:
              {
                  if(_pragmas.ora10UseBinaryFloatDouble() && 
                     _session.databaseMajor >= 10)
                  {
                      sqlFrag.append("TO_BINARY_FLOAT(");
                      sqlFrag.append(argExpr);
                      sqlFrag.append(")");
                  } else
                  {
                       addCastToNumber(sqlFrag, argExpr);
                  }
                  break;
              }

         default: {
            addCastToNumber(sqlFrag, argExpr);
         }
         }
      } else {
         throwExceptionUnsupportedCast(sourceType, targetType);
      }
  }

   /**
    * When the expression's grandparent is an XML query node, a fixed NUMBER(38,12) cast is
    * written; otherwise TO_NUMBER is used. The null checks stop the walk at the root, so a node
    * without a parent or grandparent takes the TO_NUMBER path.
    */
   private void addCastToNumber(SqlFragment sqlFrag, Expression argExpr) throws XQueryException {
      if(argExpr.getFather()  != null &&
         argExpr.getFather().getFather() != null &&
         argExpr.getFather().getFather().getExpressionKind() == Expression.DF_XMLQUERY)
      {
        sqlFrag.append("CAST(");
        sqlFrag.append(argExpr);
        sqlFrag.append(" AS NUMBER(38,12))");
      }
      else
      {
        sqlFrag.append("TO_NUMBER(");
        sqlFrag.append(argExpr);
        sqlFrag.append(")");
      } 
   }
 
   /**
    * Only string sources convert; HEXTORAW reads them as hexadecimal, the reverse of the RAWTOHEX
    * used in convertToString.
    */
   protected void convertToBinary(SqlFragment sqlFrag, JdbcType sourceType, JdbcType targetType, Expression argExpr) throws XQueryException {
      if (sourceType.isString()) {
         sqlFrag.append("HEXTORAW(");
         appendSql(sqlFrag, argExpr);
         sqlFrag.append(")");
      } else {
         throwExceptionUnsupportedCast(sourceType, targetType);
      }
   }

   /**
    * Writes an optional link followed by ':' and an optional schema followed by '.', skipping each
    * when it is null or empty, then the quoted function name. Each dot in the escaped name closes
    * and reopens the quotes, so pkg.fn is written as "pkg"."fn".
    */
   protected void appendQuotedFunctionName(SqlFragment sqlFrag, String dbLink, String schema, String functionName) {
      if (dbLink != null && dbLink.length() > 0) {
         appendIdentifier(sqlFrag, dbLink);
         sqlFrag.append(':');
      }

      if (schema != null && schema.length() > 0) {
         appendIdentifier(sqlFrag, schema);
         sqlFrag.append('.');
      }

      sqlFrag.append("\"");
      sqlFrag.append(EscapeIdentifier(functionName).replaceAll("\\.", "\".\""));
      sqlFrag.append("\"");
   }

  /**
   * True for major version 11 and later, and for major 10 only with minor exactly 2. It selects
   * XMLPARSE rather than XMLTYPE.CREATEXML for XML bind markers.
   */
  private boolean oraSupportsXMLQuery()
  {
    return _session.databaseMajor >= 11 || _session.databaseMajor == 10 && _session.databaseMinor == 2;
  }

  /**
   * Wraps a bind marker according to the type it had on entry. XML markers that are neither under
   * a cast nor an XML-column update value are parsed into XML. String-like markers renamed
   * directly in the top projection are wrapped in IFNULL(..., NULL). Other string-like markers get
   * UNISTR when unicode literals are on. Everything else goes to the generic visitor.
   */
  public void visit(SqlFragment sqlFrag, BindMarker param) throws XQueryException {
      JdbcType jdbcType = param.getJdbcType();

      // The marker's type becomes CLOB for XML-column update values, but jdbcType still holds the
      // type read above, so the tests below see the original type.
      if (param.getExternalVariable().getIsXMLCOLUpdateValue())
      {
        param.setJdbcType(new JdbcType(Types.CLOB));
      }

      if (jdbcType.getCode() == JdbcType.XML
          && param.getFather().getExpressionKind() != Expression.XF_CAST
          && !param.getExternalVariable().getIsXMLCOLUpdateValue())
      {
        if (oraSupportsXMLQuery()) {
          sqlFrag.append("XMLPARSE(CONTENT ");
        }
        else {
          sqlFrag.append("XMLTYPE.CREATEXML(");
        }
        sqlFrag.append(param, false);
        sqlFrag.append(")");
      } else if (param.getFather().getExpressionKind() == Expression.RENAME_ITEM
                 && isTopProject(param.getFather().getFather())
                 && isStringType(jdbcType)) {
        sqlFrag.append("{fn IFNULL(");
        // The XML test keeps UNISTR away from XML update-value markers, which can reach this
        // branch because isStringType counts XML as string-like.
        if (_pragmas.getUseUnicodeLiterals()
            && jdbcType.getCode() != JdbcType.XML) {
          sqlFrag.append("UNISTR(");
          sqlFrag.append(param, false);
          sqlFrag.append(")");
        }
        else {
          sqlFrag.append(param, false);
        }
        sqlFrag.append(", NULL)}");
      }
      else if (_pragmas.getUseUnicodeLiterals() && isStringType(jdbcType)
               && jdbcType.getCode() != JdbcType.XML)
      {
        sqlFrag.append("UNISTR(");
        sqlFrag.append(param, false);
        sqlFrag.append(")");
      }
      else {
        super.visit(sqlFrag, param);
      }
   }

   /**
    * Counts CLOB, NCLOB and XML as string-like, on top of the types that JdbcType.isString
    * accepts.
    */
   private boolean isStringType(JdbcType jdbcType) {
     return jdbcType.isString() 
            || jdbcType.getCode() == Types.CLOB
            || jdbcType.getCode() == JdbcType.NCLOB
            || jdbcType.getCode() == JdbcType.XML;
   }

   /**
    * With operator code 0 and an integer operand, AVG is written directly over the operand, with
    * DISTINCT when requested. All other aggregates, and code 0 over non-integer operands, use the
    * generic form.
    */
   public void visit(SqlFragment sqlFrag, FunAggregate aggExpr) throws XQueryException {
     if (aggExpr.getOperator() == 0
         && aggExpr.getOperand().getJdbcType().isInteger()) {
       Expression operand = aggExpr.getOperand();
       sqlFrag.append("AVG(");
       if (aggExpr.getDistinct()) {
         sqlFrag.append("DISTINCT ");
       }
       appendSql(sqlFrag, operand);
       sqlFrag.append(")");
       return;
     }
     super.visit(sqlFrag, aggExpr);
   }

   /**
    * When needNullWeightChange asks for it, the sort key and direction are written with an
    * explicit NULLS FIRST or NULLS LAST taken from isNullAtStart. Direction codes other than 0 and
    * 1 add no keyword. Otherwise the generic form is used.
    */
   public void visit(SqlFragment sqlFrag, SortSpecification sortSpec) throws XQueryException {
     if (needNullWeightChange(sortSpec)) {
       appendSql(sqlFrag, sortSpec.getSortExpression());

       switch(sortSpec.getSortDirection()) {
         case 0:
           sqlFrag.append(" ASC");
           break;
         case 1:
           sqlFrag.append(" DESC");
           break;
         default:
           break;
       }

       sqlFrag.append(isNullAtStart(sortSpec) ? " NULLS FIRST" : " NULLS LAST");
     }
     else {
       super.visit(sqlFrag, sortSpec);
     }
   }

   /**
    * Double literals get a D suffix when binary floating types are enabled on version 10 or later,
    * so 1.5 is written 1.5D. Unicode string literals become UNISTR calls, except on major version
    * 10 when the literal sits directly under an XML query, where a plain literal is written. The
    * order of the cases has no effect, since each one ends in break or return.
    */
   public void visit(SqlFragment sqlFrag, LitGeneric litGeneric) throws XQueryException {
     switch (litGeneric.getLiteralType())
     {
       case LitGeneric.DOUBLE:
         if(_pragmas.ora10UseBinaryFloatDouble() && 
            _session.databaseMajor >= 10) {
          String res= litGeneric.getValue().toString() ;
          sqlFrag.append( res+"D") ;
        } else {
          super.visit(sqlFrag, litGeneric);
        }
        break;
       default:
          super.visit(sqlFrag, litGeneric);
	  break;
       case LitGeneric.STRING:
         if (_pragmas.getUseUnicodeLiterals() || litGeneric.isUnicode()) {
           if(_session.databaseMajor == 10 
              && litGeneric.getFather() != null 
              && litGeneric.getFather().getExpressionKind() ==  Expression.DF_XMLQUERY) {
            appendStringLiteral(sqlFrag, litGeneric.getValue());
            return;
           }
           sqlFrag.append("UNISTR('");
           // StringEscapeUCS2Chars is applied first and single quotes are doubled afterwards, so
           // it's becomes 'it''s' inside UNISTR.
           sqlFrag.append(StringEscapeUCS2Chars(litGeneric.getValue()).replaceAll("'", "''"));
           sqlFrag.append("')");
         }
         else {
           super.visit(sqlFrag, litGeneric);
         }
         break;
       case LitGeneric.DATE:
         // date literal written as a timestamp at midnight
         sqlFrag.append("{ts '");
         sqlFrag.append(EscapeLiteral(litGeneric.getValue()));
         sqlFrag.append(" 00:00:00'}");
         break;
       case LitGeneric.TIME:
         // time literal written as a timestamp on 1970-01-01
         sqlFrag.append("{ts '1970-01-01 ");
         sqlFrag.append(EscapeLiteral(litGeneric.getValue()));
         sqlFrag.append("'}");
         break;
     }
   }

  /**
   * An XML column in the top projection whose operand is not a NULL literal is serialized to a
   * CLOB under its alias: XMLSERIALIZE from version 11, XMLTYPE.GETCLOBVAL before that. Other
   * renames use the generic form.
   */
  public void visit(SqlFragment sqlFrag, RenameItem xpr) throws XQueryException {
    if (xpr.getJdbcType().getCode() == JdbcType.XML
        && isTopProject(xpr.getFather())
        && xpr.getOperand().getExpressionKind() != Expression.LIT_NULL)
    {
      if (_session.databaseMajor >= 11) {
        sqlFrag.append("XMLSERIALIZE(CONTENT ");
        appendSql(sqlFrag, xpr.getOperand());
        sqlFrag.append(" AS CLOB NO INDENT) AS ");
        sqlFrag.append(xpr.getName());
      }
      else {
        sqlFrag.append("XMLTYPE.GETCLOBVAL(");
        appendSql(sqlFrag, xpr.getOperand());
        sqlFrag.append(") AS ");
        sqlFrag.append(xpr.getName());
      }
    }
    else {
      super.visit(sqlFrag, xpr);
    }
  }

   /**
    * An empty string literal is never compared directly. Two empty literals become the constant 1
    * = 1 or 1 = 0, and one empty literal becomes a LENGTH test on the other operand. Other
    * comparisons go to the string or the general comparison builder, depending on whether both
    * sides are strings.
    */
   public void visit(SqlFragment sqlFrag, BinOpCompare compare) throws XQueryException {
      Expression leftExpr = compare.getLeftOperand();
      Expression rightExpr = compare.getRightOperand();

      // comparisons with empty string literals are rewritten explicitly
      boolean isLeftEmptyString = (leftExpr.getJdbcType().isString() &&
                                   leftExpr.getExpressionKind() == Expression.LIT_GENERIC &&
                                   ((LitGeneric)leftExpr).getLiteralType() == LitGeneric.STRING &&
                                   ((LitGeneric)leftExpr).getValue().equals(""));
      // Each test checks the type and the node kind before casting, so the LitGeneric casts only
      // run on generic literals.
      boolean isRightEmptyString = (rightExpr.getJdbcType().isString() &&
                                    rightExpr.getExpressionKind() == Expression.LIT_GENERIC &&
                                    ((LitGeneric)rightExpr).getLiteralType() == LitGeneric.STRING &&
                                    ((LitGeneric)rightExpr).getValue().equals(""));
      // When both sides are empty, operator codes 0, 2 and 3 are always true, and codes 1, 4 and 5
      // are always false.
      if (isLeftEmptyString && isRightEmptyString) {
         switch (compare.getOperator()) {
         case 0:
         case 2:
         case 3:
           sqlFrag.append(" 1 = 1 ");
           break;
         case 1:
         case 4:
         case 5:
           sqlFrag.append(" 1 = 0 ");
           break;
         default:
           assert(false) : new StringBuffer().append("Unsupported BinOpCompare operator ").append(compare.getOperator()).toString();
         }
      }
      else if (isLeftEmptyString) {
         // When the left side is empty, LENGTH of the right side is tested = 0 for codes 0, 1 and
         // 2 and > 0 for codes 3, 4 and 5.
         SqlFragment sql = newSql(rightExpr);
         sqlFrag.append("LENGTH(");
         sqlFrag.append(sql);

         switch (compare.getOperator()) {
         case 0:
         case 1:
         case 2:
           sqlFrag.append(") = 0");
           break;
         case 3:
         case 4:
         case 5:
           sqlFrag.append(") > 0");
           break;
         default:
           assert(false) : new StringBuffer().append("Unsupported BinOpCompare operator ").append(compare.getOperator()).toString();
         }
      }
      else if (isRightEmptyString) {
         // When the right side is empty, = 0 is used for codes 0, 3 and 4 and > 0 for codes 1, 2
         // and 5. Only codes 0 and 5 give the same test as in the left-empty branch.
         SqlFragment sql = newSql(leftExpr);
         sqlFrag.append("LENGTH(");
         sqlFrag.append(sql);

         switch (compare.getOperator()) {
         case 0:
         case 3:
         case 4:
           sqlFrag.append(") = 0");
           break;
         case 1:
         case 2:
         case 5:
           sqlFrag.append(") > 0");
           break;
         default:
           assert(false) : new StringBuffer().append("Unsupported BinOpCompare operator ").append(compare.getOperator()).toString();
         }
      }
      // both string and both are not an empty string
      else if (compare.getLeftOperand().getJdbcType().isString() &&
               compare.getRightOperand().getJdbcType().isString()) {
        constructCompareString(sqlFrag, compare.getOperator(), leftExpr, rightExpr);
      }
      else {
         constructCompareOther(sqlFrag, compare.getOperator(), leftExpr, rightExpr);
      }
   }

   /**
    * Operator code 5 becomes a JDBC TRUNCATE of the quotient to zero places, so 7 and 2 give 3,
    * and -7 and 2 give -3. Code 4 becomes a JDBC MOD. Both first let overridenArithmetic write the
    * expression, and when it returns true nothing more is appended. Other codes use the generic
    * arithmetic.
    */
   protected void constructArithmetic(SqlFragment sqlFrag, int op, SqlFragment left, Expression leftExpr, SqlFragment right, Expression rightExpr) throws XQueryException {
      switch (op) {
      case 5: {
        if (overridenArithmetic(sqlFrag, op, leftExpr, rightExpr))
          return;
        sqlFrag.append("{fn TRUNCATE(");
        sqlFrag.append(left);
        sqlFrag.append("/");
        sqlFrag.append(right);
        sqlFrag.append(", 0)}");
        break;
      }
      case 4:
      {
        if (overridenArithmetic(sqlFrag, op, leftExpr, rightExpr))
          return;
        sqlFrag.append("{fn MOD(");
        sqlFrag.append(left);
        sqlFrag.append(", ");
        sqlFrag.append(right);
        sqlFrag.append(")}");
        break;
      }

      default: {
        super.constructArithmetic(sqlFrag, op, left, leftExpr, right, rightExpr);
      }
      }
   }

   /**
    * Unless an override was written, today's date is made by formatting NOW() as signed-year date
    * text and parsing it back, which drops the time of day.
    */
   public void visit(SqlFragment sqlFrag, XfCurrentDate xpr) throws XQueryException {
      if (checkFunctionOverridden(sqlFrag, xpr, xpr.getXQueryFunctionId()))
        return;
      sqlFrag.append("TO_DATE(TO_CHAR({fn NOW()},'SYYYY-MM-DD'), 'SYYYY-MM-DD')");
   }

   /**
    * The current time of day is prefixed with the fixed epoch day and parsed as a timestamp, the
    * same representation convertToTime produces.
    */
   public void visit(SqlFragment sqlFrag, XfCurrentTime xpr) throws XQueryException {
      if (checkFunctionOverridden(sqlFrag, xpr, xpr.getXQueryFunctionId()))
        return;
      stringToTimestamp(sqlFrag, newSql("{fn concat('1970-01-01 ',TO_CHAR({fn NOW()},'HH24:MI:SS'))}"));
   }

   /**
    * Parses text made of a date, a space and a time. Before version 9, TO_DATE uses a whole-second
    * mask; from version 9, TO_TIMESTAMP uses a mask with FF9 fractional seconds.
    */
   private void stringToTimestamp(SqlFragment result, SqlFragment toBeConverted) {
     if (_session.databaseMajor < 9) {
         result.append("TO_DATE(");
         result.append(toBeConverted);
         result.append(", 'SYYYY-MM-DD HH24:MI:SS')");
     }
     else
     {
       result.append("TO_TIMESTAMP(");
       result.append(toBeConverted);
       result.append(", 'SYYYY-MM-DD HH24:MI:SS.FF9')");
     }
   }

   /**
    * Builds a timestamp from a date argument and a time argument: both are made into text, joined
    * with a space and parsed by stringToTimestamp. A NULL-typed argument makes the whole result
    * NULL.
    */
   public void visit(SqlFragment sqlFrag, XfDateTime xpr) throws XQueryException {
      Expression xprFirstArgument = xpr.getArgument(0);
      Expression xprSecondArgument = xpr.getArgument(1);

      JdbcType jdbcTypeFirstArg = xprFirstArgument.getJdbcType();
      JdbcType jdbcTypeSecondArg = xprSecondArgument.getJdbcType();
      int codeFirstArg = jdbcTypeFirstArg.getCode();
      int codeSecondArg = jdbcTypeSecondArg.getCode();
      SqlFragment firstSql = null;
      SqlFragment secondSql = null;
      if (xprFirstArgument.getJdbcType().isNull() || xprSecondArgument.getJdbcType().isNull()) {
        sqlFrag.append("NULL");
        return;
      }

      // first argument
      if(xprFirstArgument.getExpressionKind() == Expression.LIT_GENERIC) {
         assert(((LitGeneric)xprFirstArgument).getLiteralType() == LitGeneric.DATE);
         firstSql = newSql();
         appendStringLiteral(firstSql, ((LitGeneric)xprFirstArgument).getValue());
      }
      else if (xprFirstArgument.getExpressionKind() == Expression.XF_CAST &&
         ((XfCast)xprFirstArgument).getExpression().getJdbcType().isString()) {
         firstSql = newSql(((XfCast)xprFirstArgument).getExpression());
      }
      else if (codeFirstArg == 91) {
         firstSql = newSql("TO_CHAR(");
         appendSql(firstSql, xprFirstArgument);
         firstSql.append(",'SYYYY-MM-DD')");
      }
      else {
         assert(false);
      }

      // second argument
      if (xprSecondArgument.getExpressionKind() == Expression.LIT_GENERIC) {
         assert(((LitGeneric)xprSecondArgument).getLiteralType() == LitGeneric.TIME);
         secondSql = newSql();
         appendStringLiteral(secondSql, ((LitGeneric)xprSecondArgument).getValue());
      }
      else if (xprSecondArgument.getExpressionKind() == Expression.XF_CAST &&
         ((XfCast)xprSecondArgument).getExpression().getJdbcType().isString()) {
         secondSql = newSql(((XfCast)xprSecondArgument).getExpression());
      }
      else if (codeSecondArg == 93 || codeSecondArg == 92) {
         secondSql = newSql("TO_CHAR(");
         if (_session.databaseMajor < 9) {
            appendSql(secondSql, xprSecondArgument);
            secondSql.append(",'HH24:MI:SS')");
         }
         else
         {
            secondSql.append("CAST(");
            appendSql(secondSql, xprSecondArgument);
            secondSql.append(" AS TIMESTAMP(9)),'HH24:MI:SS.FF9')");
         }
      }
      else {
         assert(false);
      }

      boolean nullableFirstArg = xpr.getArgument(0).getJdbcType().getNullable();
      boolean nullableSecondArg = xpr.getArgument(1).getJdbcType().getNullable();
      SqlFragment concatResultSql = newSql("");
      // Each nullable argument opens a CASE that yields NULL when its text is NULL. The ENDs below
      // close them in reverse order, second before first, so the CASEs nest correctly.
      if (nullableFirstArg) {
         concatResultSql.append("CASE WHEN ");
         concatResultSql.append(firstSql);
         concatResultSql.append(" IS NULL THEN NULL ELSE ");
      }
      if (nullableSecondArg) {
         concatResultSql.append("CASE WHEN ");
         concatResultSql.append(secondSql);
         concatResultSql.append(" IS NULL THEN NULL ELSE ");
      }
      concatResultSql.append("{fn concat({fn concat(");
      concatResultSql.append(firstSql);
      concatResultSql.append(", ' ')}, ");
      concatResultSql.append(secondSql);
      concatResultSql.append(")}");
      if (nullableSecondArg) {
         concatResultSql.append("END ");
      }
      if (nullableFirstArg) {
         concatResultSql.append("END");
      }
      stringToTimestamp(sqlFrag, concatResultSql);
   }


   /**
    * Nests two-argument JDBC CONCAT calls recursively from index start to the end of the list: for
    * a, b, c it writes CONCAT(a, CONCAT(b, c)) in escape syntax, and the last argument is written
    * alone. The list must hold an element at start, or get throws.
    */
   protected void buildConcat(SqlFragment result, List args, int start) throws XQueryException {
      if (start == args.size()-1) {
         Expression arg = (Expression)args.get(start);
         SqlFragment argSql = newSql(arg);
         buildConcatTreatArgument(result, argSql, arg);
      } else {
         result.append("{fn CONCAT(");
         Expression arg = (Expression)args.get(start);
         SqlFragment argSql = newSql(arg);
         buildConcatTreatArgument(result, argSql, arg);
         result.append(",");
         buildConcat(result, args, ++start);
         result.append(")}");
      }
   }

   /**
    * A NULL literal is written as NULL. Unless trailing spaces are ignored, a nullable
    * fixed-length character argument is wrapped as IFNULL(arg, NULL). Other arguments are appended
    * as they are.
    */
   protected void buildConcatTreatArgument(SqlFragment accumulatedArgs, SqlFragment arg, Expression argExpr) {
      if(argExpr.getExpressionKind() == Expression.LIT_NULL)
        accumulatedArgs.append("NULL");
      else if(!_pragmas.ignoreTrailingSpaces() && isNullableExpr(argExpr) && argExpr.getJdbcType().isFixedCharacterLength())
      {
        accumulatedArgs.append("{fn IFNULL(");
        accumulatedArgs.append(arg);
        accumulatedArgs.append(",NULL)}");
      }
      else
        accumulatedArgs.append(arg);
   }

   protected Expression translateSubstringArg(Expression substringArg) throws XQueryException
   {
      if(_pragmas.simpleSqlStringFunctions() || 
         substringArg.getJdbcType().isInteger())
         return substringArg;
      
      Expression arg = JdbcEscape.ROUND(substringArg, new LitGeneric(0));
      _algebraTypeVisitor.typeTreeNewExpressionsOnly(arg);
      return arg;
   }

   /**
    * Follows the XQuery substring rule that positions before 1 still use up length. When start is
    * 0 or less, the result begins at position 1 and keeps length + start - 1 characters: start 0
    * and length 3 give SUBSTRING(s, 1, 2), and start -1 and length 3 give SUBSTRING(s, 1, 1). With
    * no length, a start of 0 or less returns the whole string.
    */
   public void visit(SqlFragment sqlFrag, XfSubString expr) throws XQueryException
   {
     if (checkFunctionOverridden(sqlFrag, expr, expr.getXQueryFunctionId())) {
       return;
     }

     Expression stringArg = expr.getArgument(0);
     switch (stringArg.getExpressionKind())
     {
     case Expression.LIT_GENERIC:
       // an empty string literal yields an empty string
       LitGeneric literal = (LitGeneric)stringArg;
       if (literal.getLiteralType() == LitGeneric.STRING &&
           literal.getValue().length() == 0)
       {
         sqlFrag.append("''");
         return;
       }
       break;
     case Expression.LIT_NULL:
       // an empty sequence argument yields an empty string
       sqlFrag.append("''");
       return;
     }

     if (_pragmas.simpleSqlStringFunctions())
     {
       super.visit(sqlFrag, expr);
       return;
     }

     int numArgs = expr.getArgumentNumber();
     // The string argument's SQL is built once and appended twice, once in each CASE branch.
     SqlFragment argsSql = newSql(stringArg);
     Expression start = translateSubstringArg(expr.getArgument(1));
     Expression length = null;
     if(numArgs > 2)
        length = translateSubstringArg(expr.getArgument(2));
     SqlFragment resultSql = newSql();
     resultSql.append("(CASE WHEN ");
     resultSql.append(start);
     resultSql.append(" <= 0 THEN ");
     if (numArgs > 2)
     {
       resultSql.append("{fn SUBSTRING(");
       resultSql.append(argsSql);
       resultSql.append(", 1, ");
       resultSql.append(length);
       resultSql.append(" + ");
       resultSql.append(start);
       resultSql.append(" - 1)}");
     }
     else
     {
       resultSql.append(argsSql);
     }
     resultSql.append(" ELSE {fn SUBSTRING(");
     resultSql.append(argsSql);
     assert(numArgs > 1);
     resultSql.append(", ");
     resultSql.append(start);
     if (numArgs > 2)
     {
       resultSql.append(", ");
       resultSql.append(length);
     }
     resultSql.append(")} END)");
     // The CASE text is handed, with sqlFrag and the original string argument, to
     // appendEmptySequenceThenEmptyString. resultSql itself is not appended here.
     appendEmptySequenceThenEmptyString(sqlFrag, resultSql, stringArg);
   }

   /**
    * For NCHAR and NVARCHAR items, the empty string is a literal flagged as unicode, which
    * visit(LitGeneric) writes through UNISTR, or as a plain literal under an XML query on version
    * 10. Other types take the generic empty string.
    */
   protected Expression getEmptyStringBasedOnArgumentType(Expression itemExpr)
   {
     switch(itemExpr.getJdbcType().getCode()){
       case JdbcType.NCHAR:
       case JdbcType.NVARCHAR:
         LitGeneric expr = new LitGeneric("");
         expr.setUnicode(true);
         return expr;
       default: 
          return super.getEmptyStringBasedOnArgumentType(itemExpr);
     }
   }

   /**
    * An XML first argument is converted to decimal(p, s), where p and s are the SQL of the second
    * and third arguments: XMLCAST from version 11, and before that the text from EXTRACTVALUE(x,
    * '.') cast to that type. Non-XML arguments use the generic decimal conversion.
    */
   public void visit(SqlFragment sqlFrag, DfDecimal xpr) throws XQueryException
   {
      if (checkFunctionOverridden(sqlFrag, xpr, xpr.getXQueryFunctionId())) {
        return;
      }

      if (xpr.getArgument(0).getJdbcTypeCode() == JdbcType.XML) {
        SqlFragment type = new SqlFragment(this, "decimal(");
        appendSql(type, xpr.getArgument(1));
        type.append(", ");
        appendSql(type, xpr.getArgument(2));
        type.append(")");
        if (_session.databaseMajor >= 11) {
          sqlFrag.append("XMLCAST(");
          sqlFrag.append(xpr.getArgument(0));
          sqlFrag.append(" AS ");
          sqlFrag.append(type);
          sqlFrag.append(")");
        }
        else {
          sqlFrag.append("CAST(EXTRACTVALUE(");
          sqlFrag.append(xpr.getArgument(0));
          sqlFrag.append(", '.') AS ");
          sqlFrag.append(type);
          sqlFrag.append(")");
        }
      }
      else {
        super.visit(sqlFrag, xpr);
      }
   }

   /**
    * JDBC escape functions, and every id other than the two XML query ids, use the generic form.
    * The one-argument XMLQUERY is written with RETURNING CONTENT directly, and the two-argument
    * form goes through appendXMLFunction. Both throw EX9007 before version 10.2.
    */
   public void visit(SqlFragment sqlFrag, DfSqlGenericFunction expr) throws XQueryException
   {
      if (expr.isJdbcEscapeFunction()) {
        super.visit(sqlFrag, expr);
        return;
      }

      switch (expr.getBuiltInFunctionId()) {
      default:
        super.visit(sqlFrag, expr);
        return;
      case DfSqlGenericFunction.ORA_XMLQUERY_1ARG:
        unsupportedBeforeOracle10g2(expr.getFunctionName());
        sqlFrag.append("XMLQUERY(");
        appendSql(sqlFrag, expr.getArgument(0));
        sqlFrag.append(" RETURNING CONTENT)");
        break;

      case DfSqlGenericFunction.ORA_XMLQUERY_2ARGS:
        unsupportedBeforeOracle10g2(expr.getFunctionName());
        appendXMLFunction(sqlFrag, expr.getArguments(), "XMLQUERY", "RETURNING CONTENT");
        break;
      }
   }

    /**
     * Rejected before version 10.2, then written as XMLQUERY with RETURNING CONTENT through
     * appendXMLFunction.
     */
    public void visit(SqlFragment sqlFrag, DfXMLQuery xpr) throws XQueryException {
      unsupportedBeforeOracle10g2("xmlquery");
      appendXMLFunction(sqlFrag, xpr, "XMLQUERY", "RETURNING CONTENT");
    }

    /**
     * Written as XMLTABLE over the node's query, with a single XMLTYPE column named COLUMN_VALUE
     * whose path is the context item.
     */
    public void visit(SqlFragment sqlFrag, XMLQueryTable expr) throws XQueryException {
      unsupportedBeforeOracle10g2("xmlquery");
      appendXMLFunction(sqlFrag, expr.getQuery(), "XMLTABLE", "COLUMNS \"COLUMN_VALUE\" XMLTYPE PATH '.'");
    }

    /**
     * Only the XMLTABLE id is handled here, with no COLUMNS clause added, and it is version-gated
     * like the XML query functions.
     */
    public void visit(SqlFragment sqlFrag, TableFunction expr) throws XQueryException {
      switch (expr.getBuiltInFunctionId()) {
      case TableFunction.ORA_XMLTABLE:
        unsupportedBeforeOracle10g2(expr.getFunctionName());
        appendXMLFunction(sqlFrag, expr.getArguments(), "XMLTABLE", "");
        return;

      default:
        super.visit(sqlFrag, expr);
        return;
      }
    }

    /**
     * Returns for major version 11 and later, and for major 10 with minor 2 or higher. Major 10
     * with a lower minor, or any major below 10, throws EX9007 naming the function and the
     * database name with its version.
     */
    private void unsupportedBeforeOracle10g2(String nameOfXQueryFunction) throws XQueryException {
      if (_session.databaseMajor >= 10 && (_session.databaseMajor != 10 || _session.databaseMinor >= 2)) {
        return;
      }

      throw new XQueryException("EX9007", ExtractorMessage.Messages,
                                new Object[] { nameOfXQueryFunction, _session.getDatabaseNameWithVersion() });
    }

    /**
     * Returns func as given, without using innerFunc, so no wrapping is added.
     */
    protected Expression getEmptySequenceThenEmptyString(Expression func, Expression innerFunc) throws XQueryException
    {
      return func;
    }

    /**
     * Reports no expression as a possible empty string, whatever its type.
     */
    protected boolean canBeEmptyString(Expression expr)
    {
      return false;
    }

   /**
    * Creates and fills the temporary table in a single CREATE GLOBAL TEMPORARY TABLE ... AS
    * statement over the source query followed by the subquery. ON COMMIT PRESERVE ROWS keeps the
    * rows after a commit. The statement is tagged with execute-at value 3 and the table, then
    * added to list.
    */
   protected void createInsertUTempTableStmt(List list,
                                             UTempTable utempTable,
                                             SqlFragment sourceQuery,
                                             SqlFragment subquery) throws XQueryException
   {
      SqlFragment insertStmt = newSql("CREATE GLOBAL TEMPORARY TABLE ");
      appendTempTableName(insertStmt, utempTable.getName());
      insertStmt.append(" ON COMMIT PRESERVE ROWS AS (");
      insertStmt.append(sourceQuery);
      insertStmt.append(subquery);
      insertStmt.append(")");
      insertStmt.setExecuteAt(3, utempTable);
      list.add(insertStmt);
   }

   /**
    * Both statements carry execute-at value 4 and the table, and the truncate is added to list
    * before the drop.
    */
   protected void createDropUTempTableStmt(UTempTable utempTable, List list) throws XQueryException
   {
    // the temp table is truncated before it is dropped
    SqlFragment truncateStmt = newSql("TRUNCATE TABLE ");
    appendTempTableName(truncateStmt, utempTable.getName());
    truncateStmt.setExecuteAt(4, utempTable);

    SqlFragment dropStmt = newSql("DROP TABLE ");
    appendTempTableName(dropStmt, utempTable.getName());
    dropStmt.setExecuteAt(4, utempTable);
    
    list.add(truncateStmt);
    list.add(dropStmt);
  }

  /**
   * Row numbers map to the ROWNUM pseudo-column, with no argument handling.
   */
  public void visit(SqlFragment sqlFrag, XfRowNum expr) throws XQueryException {
    sqlFrag.append("ROWNUM");
  }

  /**
   * Before version 11, a non-XML argument is wrapped in XMLELEMENT(X, expr), followed by the
   * escaped alias when one is given. XML arguments, and all arguments on newer versions, use the
   * generic form.
   */
  protected void appendXMLFunctionArg(SqlFragment sqlFrag, Expression expr, LitGeneric alias) throws XQueryException {
    if (_session.databaseMajor < 11 && expr.getJdbcTypeCode() != JdbcType.XML) {
      sqlFrag.append("XMLELEMENT(X, ");
      appendSql(sqlFrag, expr);
      sqlFrag.append(")");
      if (alias != null) {
        sqlFrag.append(" AS ");
        appendIdentifier(sqlFrag, alias.getValue());
      }
    }
    else {
      super.appendXMLFunctionArg(sqlFrag, expr, alias);
    }
  }
}
