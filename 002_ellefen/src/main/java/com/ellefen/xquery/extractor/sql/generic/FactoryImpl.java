/*
 * Holds the temp table logic shared by database factories, with the SQL type of each column left
 * to subclasses through getTempTableColumnType. checkTempTableDataTypesMap builds two maps, keyed
 * by decoded JDBC type name, once per factory instance. One map gives each type's column
 * definition and the other its column name, and types with equal definitions share a column.
 * getColumnTypes and getTempTableColumnName read those maps to emit column definitions and to pick
 * the column an INSERT writes. checkTempTable and dropTempTable use the session's tempTableCreated
 * flag to create the table once and drop it only when it was created.
 */
package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

//
// Generic implementation of a Factory class with some useful helper methods.
// One should have one such factory for each DBMS.
//
public abstract class FactoryImpl implements Factory
{
   /** Override if needed
     *  By default, no post-connect changes are made to the SQL configuration. */
   public void postConnectConfigurationChange(ExtractorMetaData extrMetaData, SqlAdapterConfig sqlConfig) throws XQueryException
      {
      }

   //temp table related
   public String getTempTableInsertStmt(ExtractorSession      session,
                                        ExtractorPragma        prgm,
                                        SqlGlobalCollection.TempTableEntry entry,
                                        int            varIdx) throws XQueryException
      {
      // The column list and VALUES list grow in step, so each optional column gets its marker in
      // the same position. With the default names, varIdx 3, a type other than 5, batch and keys
      // set, the result is INSERT INTO #RATEMP( RAVAR, <col>, RAINST, RAKEY) VALUES(3, ?, ?, ?),
      // with the index written as a literal rather than bound.
      String cols = "INSERT INTO " + getTempTableName(session) + "( " + getTempTableVarCol();
      String vals = " VALUES("  + String.valueOf(varIdx);

      // variable type 5 carries no value column
      if ( entry.getVarType() != 5 )
         {
         cols = cols + ", " + getTempTableColumnName(session, prgm, entry.getXQType());
         // Only the value column goes through getValueBindMarker, which subclasses may override to
         // return something other than ?. The instance and key columns always use a plain ?.
         vals = vals + ", " + getValueBindMarker(prgm, entry);
         }

      if ( entry._isBatchVariable )
         {
         cols  = cols + ", "   + getTempTableInstCol();
         vals  = vals + ", ?";
         }

      if ( entry._keysAreUsed )
         {
         cols = cols + ", "    + getTempTableKeyCol();
         vals = vals + ", ?";
         }

      return cols + ")" + vals + ")";
      }

   protected String getValueBindMarker(ExtractorPragma prgm, SqlGlobalCollection.TempTableEntry entry) throws XQueryException
      {
      return "?";
      }

   /**
    * The statement ends with IN and no list, so callers must append the parenthesised variable
    * indexes.
    */
   public String getTempTableDeleteStmt(ExtractorSession session) throws XQueryException
      {
      return "DELETE FROM " + getTempTableName(session) + " WHERE " + getTempTableVarCol() + " IN ";
      }

   /**
    * Subclasses may override this default name because it is not final, whereas the three column
    * name getters below are final.
    */
   public String getTempTableName(ExtractorSession session) throws XQueryException
      {
      return "#RATEMP";
      }

   public final String getTempTableVarCol()
      {
      return "RAVAR";
      }

   public final String getTempTableInstCol()
      {
      return "RAINST";
      }

   public final String getTempTableKeyCol()
      {
      return "RAKEY";
      }

   public final String getTempTableColumnName(ExtractorSession session, ExtractorPragma prgm, int atomicType) throws XQueryException
      {
      // Turns the atomic type into its JDBC code through SqlUtil, then resolves the column from
      // the shared maps.
      return getTempTableColumnNameJdbcType(session, prgm, atomicType, SqlUtil.MapAtomic2JDBCType(atomicType));
      }

   protected final String getTempTableColumnNameJdbcType(ExtractorSession session, ExtractorPragma prgm, int atomicType, int sqlType)
      throws XQueryException
      {
      // The maps are built here on first use. With Unicode literals enabled, a VARCHAR value is
      // sent to the 3002 column instead of the VARCHAR one.
      checkTempTableDataTypesMap(session, prgm);
      // 3002 is the type code used for unicode strings
      if (sqlType == Types.VARCHAR && prgm.getUseUnicodeLiterals())
          sqlType = 3002;
      // Lookup uses the decoded name, which matches the keys built in checkTempTableDataTypesMap,
      // including the 3002 entry.
      String tyName = JdbcType.decodeTypeCode(sqlType );
      String col = (String)tempTableJdbcTypeToColumnName.get(tyName);
      // A type missing from tempTableJdbcTypes has no column, so EX0061 is raised naming the
      // atomic type.
      if (col == null)
         throw new XQueryException("EX0061",ExtractorMessage.Messages,BuiltInType.asString(atomicType,null,null));
      return col;
      }

   /**
    * Returns the DBMS-specific SQL column type, and isUnicode is true only for the 3002 entry. The
    * returned string is also the key that decides column sharing, so equal strings for two types
    * put both in one column.
    */
   protected abstract String getTempTableColumnType(ExtractorSession session, ExtractorPragma prgm, int atomicType, boolean isUnicode)
      throws XQueryException;


   protected void getColumnTypes(ExtractorSession session, ExtractorPragma prgm, StringBuffer buf) throws XQueryException
      {
      checkTempTableDataTypesMap(session, prgm);
      // Walks tempTableJdbcTypes in array order, so the output order is fixed. Only the first type
      // holding each definition has an entry in tempTableJdbcTypeToDataType, so a shared column is
      // appended once.
      for (int ix = 0; ix < tempTableJdbcTypes.length; ++ix)
         {
         int sqlType = tempTableJdbcTypes[ix];
         String tyName = JdbcType.decodeTypeCode(sqlType );
         String col = (String)tempTableJdbcTypeToDataType.get(tyName);
         if (col != null)
            {
            String colName = (String)tempTableJdbcTypeToColumnName.get(JdbcType.decodeTypeCode(sqlType ));
            assert(colName != null);
            buf.append(", ");
            buf.append(colName);
            buf.append(" ");
            buf.append(col);
            }
         }
      }

   /**
    * Synchronized on the factory, while the created flag and size limits live on the session.
    */
   public synchronized void checkTempTable(ExtractorSession session, ExtractorPragma prgm) throws XQueryException
      {
      if (!session.tempTableCreated)
         {
         assert session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_TEMPTABLE);
         // Create temp table
         SqlGlobalCollection.RunSqlBatch(session, getTempTableCreateStmt(session, prgm));
         // The flag is set only after the batch returns, so if RunSqlBatch throws it stays false
         // and the next call tries creation again.
         session.tempTableCreated = true;
         }
      else
         {
         int decimalDigits = prgm.getDecimalPrecision();
         int decimalPlaces = prgm.getDecimalScale();
         int precision     = prgm.getVarcharMaxLength();
         /* make sure the requested sizes still fit the temp table
          * already created for the running session.
          */
         if (( session.tempTableDecimalPrecision > 0 && decimalDigits > session.tempTableDecimalPrecision) ||
             (session.tempTableDecimalScale > 0 && decimalPlaces > session.tempTableDecimalScale) ||
             (session.tempTableMaxVarChar > 0 && precision > session.tempTableMaxVarChar))
            throw new XQueryException("EX0006",ExtractorMessage.Messages,"TEMP TABLE definition is not correct, see SCR 9744");
         }
      }

   public synchronized void dropTempTable(ExtractorSession session) throws XQueryException
      {
      if (session.tempTableCreated)
         {
         SqlGlobalCollection.RunSql(session, "DROP TABLE " + getTempTableName(session));
         }
      }

   /**
    * Returns 0 without querying when the session has no temp table; otherwise runs SELECT COUNT(*)
    * and wraps any SQLException as EX0006.
    */
   public static int DebugGetNumberOfRowsInTempTable(ExtractorSession session) throws XQueryException
      {
      int nb = 0;
      if (session.tempTableCreated)
         {
         String sql = "SELECT COUNT(*) FROM " + session.factory.getTempTableName(session);
         try
            {
            Statement stmt = session.extrConn.getJDBCConnection().createStatement();
            try
               {
               ResultSet rset = stmt.executeQuery(sql);
               rset.next();
               nb = rset.getInt(1);
               }
            finally
               {
               // Closing the statement in finally also closes its ResultSet under JDBC, even when
               // the query or read fails.
               stmt.close();
               }
            }
         catch (SQLException ex)
            {
            throw SqlUtil.createXQueryException("EX0006",ExtractorMessage.Messages, ex);
            }
         }
      return nb;
      }

   /**
    * Both maps stay null until checkTempTableDataTypesMap runs, which treats a non-null data type
    * map as built.
    */
   protected HashMap tempTableJdbcTypeToDataType =  null; // map Jdbc Type -> data type
   protected HashMap tempTableJdbcTypeToColumnName =  null; // map Jdbc Type -> column name

   // JDBC types that get a column in the temp table
   protected static final int[] tempTableJdbcTypes =
      {
      Types.INTEGER,
      Types.DECIMAL,
      Types.BIGINT,
      Types.TIMESTAMP,
      Types.VARCHAR,
      3002, // for unicode strings
      Types.VARBINARY,

      Types.FLOAT,
      Types.DOUBLE,
      Types.SMALLINT,

      Types.TINYINT,
      Types.TIME,
      Types.DATE,
      Types.BIT,
      Types.REAL,
      };

   protected synchronized void checkTempTableDataTypesMap(ExtractorSession session,
                                                          ExtractorPragma prgm) throws XQueryException
      {
      if (tempTableJdbcTypeToDataType != null)
         return;

      tempTableJdbcTypeToDataType   = new HashMap(tempTableJdbcTypes.length);
      tempTableJdbcTypeToColumnName = new HashMap(tempTableJdbcTypes.length);
      // Maps each column definition to the first column name assigned to it, so the loop can
      // detect types that share a definition.
      HashMap temp = new HashMap(tempTableJdbcTypes.length);

      for (int ix = 0; ix < tempTableJdbcTypes.length; ++ix)
         {
          boolean isUnicode = (tempTableJdbcTypes[ix] == 3002);
          // The JDBC code is mapped back to an atomic type, because the subclass hook takes atomic
          // types.
          int atomicType = SqlUtil.MapJDBC2AtomicType(tempTableJdbcTypes[ix]);
         String tyDef = getTempTableColumnType(session, prgm, atomicType, isUnicode);
         String tyName = JdbcType.decodeTypeCode(tempTableJdbcTypes[ix]);

         // types sharing the same column definition share one column
         String col = (String)temp.get(tyDef);
         if (col == null)
            {
            // The name is RA followed by the decoded name of the first type with this definition.
            // If a later type returns the same definition, it reuses this column and gets no entry
            // in the data type map.
            col = new StringBuffer().append("RA").append(tyName).toString();
            temp.put(tyDef, col);
            tempTableJdbcTypeToDataType.put(tyName, tyDef);
            }
         tempTableJdbcTypeToColumnName.put(tyName, col);
         }
      }
}
