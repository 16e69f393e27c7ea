/*
 * Generates iSeries DB2 SQL for conversions to string, timestamp and number, and for timestamp
 * literals, and sends every other case to DB2SqlVisitor. The session's databaseMajor and
 * databaseMinor choose the timestamp form. Before version 5.3 the timestamp is assembled from
 * separate DATE and TIME values. From 5.3 on, one TIMESTAMP call is given the whole value with its
 * separators rewritten.
 */
package com.ellefen.xquery.extractor.sql.db2.iseries;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.db2.DB2SqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;

public class DB2iSeriesSqlVisitor extends DB2SqlVisitor {

    public DB2iSeriesSqlVisitor(ExtractorSession session) throws XQueryException {
        super(session);
    }

    // additional support for timestamps
    protected void convertToString (SqlFragment sql, JdbcType sourceType, JdbcType targetType,
                    Expression arg )
                    throws XQueryException {

        int srcType = sourceType.getCode();

        // DB2's ISO date format yields yyyy-mm-dd, and the JIS time format below yields hh:mm:ss.
        if (Types.DATE == srcType) {
            // handle string(date) - ISO format
            sql.append("CHAR(DATE(");
            appendSql(sql, arg);
            sql.append("), ISO)");
        }
        else if (Types.TIME == srcType) {
            // handle string(time) - JIS format
            sql.append("CHAR(TIME(");
            appendSql(sql, arg);
            sql.append("), JIS)");
        }
        else if ((Types.TIMESTAMP == srcType)) {
            // handle string(timestamp) - ISO date, 'T', JIS time
            SqlFragment sql1 = newSql(arg);

            // Builds CHAR(DATE(x), ISO), then 'T', then CHAR(TIME(x), JIS). For 2005-03-04
            // 10:20:30 this gives 2005-03-04T10:20:30. The argument's SQL is generated once as
            // sql1 and written twice.
            sql.append("{fn CONCAT (");
            sql.append("CHAR(DATE(");
            sql.append(sql1);
            sql.append("), ISO)");
            sql.append(",");
            sql.append("{fn CONCAT ('T',");
            sql.append("CHAR(TIME(");
            sql.append(sql1);
            sql.append("), JIS)");
            sql.append(")})}");
        }
        else
            super.convertToString(sql,sourceType, targetType, arg);
    }

    // additional support for iso timestamp
    protected void convertToDateTime(SqlFragment sql, JdbcType sourceType, JdbcType targetType, Expression arg)
                throws XQueryException {
        
        SqlFragment sql1 = newSql(arg);
        int srcType = sourceType.getCode();

        if (sourceType.isString()) {
            // handle string - ISO format
            if( (_session.databaseMajor < 5) || ((_session.databaseMajor == 5) && (_session.databaseMinor < 3)) ) {
                // Older versions split an xs:dateTime string by position. Characters 1 to 10 form
                // the date, and the 8 characters from position 12 form the time, which skips the
                // 'T'. So '2005-03-04T10:20:30.5' becomes DATE('2005-03-04') and TIME('10:20:30'),
                // and the fraction is lost.
                sql.append("TIMESTAMP(DATE(SUBSTRING(");
                sql.append(sql1);
                sql.append(",1,10)) , TIME(SUBSTRING(");
                sql.append(sql1);
                sql.append(",12,8)))");
            }
            else {
                // '2005-03-04T10:20:30' becomes '2005-03-04-10.20.30', and CHAR(..., 26) fits it
                // to 26 characters, the length of the full yyyy-mm-dd-hh.mm.ss.nnnnnn form.
                sql.append("TIMESTAMP(CHAR(REPLACE(REPLACE(");
                sql.append(sql1);
                sql.append(",'T', '-'),':','.'), 26))");
            }
        }
        else if (Types.TIMESTAMP == srcType) {
            // A timestamp source needs no conversion, so its SQL is copied as it is.
            sql.append(sql1);
        }
        else if (Types.TIME == srcType) {
            // an exception was thrown earlier for this case - shouldn't get here
            assert( false): "xs:dateTime(xs:time) is obsolete";
            // When assertions are disabled, this call still rejects the TIME-to-timestamp cast.
            throwExceptionUnsupportedCast(sourceType, targetType);
        }
        else if (Types.DATE == srcType) {
            // TIMESTAMP_ISO turns a date into a timestamp at midnight of that day.
            sql.append("TIMESTAMP_ISO("); 
            sql.append(sql1);
            sql.append(")");
        }
        else {
            sql.append("CAST(");
            sql.append(sql1);
            sql.append(" AS TIMESTAMP)");
        }
    }

    // strings are converted with the DOUBLE, FLOAT and REAL functions on the
    // uppercased value
protected void convertToNumber(SqlFragment tblSql, JdbcType sourceType, JdbcType targetType,
                               Expression arg) throws XQueryException {    
      
      // A DOUBLE target always returns from its case, whatever the source type. FLOAT and REAL
      // handle only string sources and otherwise break out to the generic conversion. String
      // sources are uppercased first, so '1e5' is converted as '1E5'.
      switch (targetType.getCode()) {
          case Types.DOUBLE :  {
              if( sourceType.isString() ) {
                  tblSql.append("DOUBLE(UPPER(");
                  appendSql(tblSql, arg);
                  tblSql.append("))");
                  return;
              }
              else {
                  tblSql.append("DOUBLE(");
                  appendSql(tblSql, arg);
                  tblSql.append(")");
              }
              return;
          }
          case Types.FLOAT :  {
              if( sourceType.isString() ) {
                  tblSql.append("FLOAT(UPPER(");
                  appendSql(tblSql, arg);
                  tblSql.append("))");
                  return;
              }   
              break;
          }
          case Types.REAL :  {
              if( sourceType.isString() ) {
                  tblSql.append("REAL(UPPER(");
                  appendSql(tblSql, arg);
                  tblSql.append("))");
                  return;
              }   
              break;
          }
          
      }
      // Reached for FLOAT or REAL targets with non-string sources, and for every other target
      // code.
      super.convertToNumber(tblSql, sourceType, targetType, arg);
}

    // additional support for date/timestamp literals
    public void visit(SqlFragment sql, LitGeneric arg) throws XQueryException {
    
        switch (arg.getLiteralType()) {
            case LitGeneric.TIMESTAMP : {
                // format iso timestamp for the database if necessary
                if( (_session.databaseMajor < 5) || ((_session.databaseMajor == 5) && (_session.databaseMinor < 3)) ) {

                    // break the date and time into pieces and use the DB2
                    // TIMESTAMP(DATE(...), TIME(...)) functions to create the literal.
                    String str = arg.getValue().replaceAll("'", "''");
                    // The value must have at least 11 characters or substring throws. Quotes are
                    // doubled first, so '2005-03-04 10:20:30' becomes
                    // TIMESTAMP(DATE('2005-03-04'), TIME('10:20:30')), and any fraction stays in
                    // the time part.
                    sql.append ("TIMESTAMP(DATE('");
                    sql.append(str.substring(0,10));
                    sql.append("'), TIME('");
                    sql.append(str.substring(11));
                    sql.append("'))");
                }
                else {
                    // convert ':' to '.' and ' ' to '-'
                    sql.append ("TIMESTAMP('");
                    sql.append(arg.getValue().replaceAll("'", "''").replace(':','.').replace(' ', '-'));
                    sql.append("')");
                }
    
                break;
            }
            default :
                // Any literal that is not a timestamp, including dates, uses DB2SqlVisitor's
                // formatting.
                super.visit(sql, arg);
        }
    }

}
