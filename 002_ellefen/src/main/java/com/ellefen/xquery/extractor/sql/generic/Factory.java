/*
 * Declares what each per-database factory supplies to the SQL extractor: creation of the SQL and
 * algebra visitors and the type mapper, option defaults, a hook run after connecting, and
 * everything about the temp table, from its statements to its name and fixed column names. Most
 * methods take the active ExtractorSession, so results can depend on the current connection and
 * its state.
 */
package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.util.XQueryException;

public interface Factory
{
   GenericSqlVisitor       createGenerateSqlVisitor(ExtractorSession session) throws XQueryException;
   GenericAlgebraVisitor   createAlgebraDbSpecificVisitor(ExtractorSession session);

   // Return the default value for a feature.
   Object getOptionDefault(ExtractorSession session, int feature);

   /** Create a new type mapper. */
   TypeMapper createTypeMapper(ExtractorSession session);

   // Override if you need to change some configuration options after connecting.
   void postConnectConfigurationChange(ExtractorMetaData extrMetaData, SqlAdapterConfig sqlConfig) throws XQueryException;

   //temp table related
   // Create temp table if needed
   void checkTempTable(ExtractorSession session, ExtractorPragma prgm) throws XQueryException;
   void dropTempTable(ExtractorSession session) throws XQueryException;

   String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma prgm) throws XQueryException;
   /**
    * FactoryImpl returns a prefix ending in IN, so the caller must append the parenthesised list
    * of variable indexes before running it.
    */
   String getTempTableDeleteStmt(ExtractorSession session) throws XQueryException;
   /**
    * varIdx is the index written to the variable column; FactoryImpl builds this statement from
    * the name and column getters below.
    */
   String getTempTableInsertStmt(ExtractorSession session, ExtractorPragma prgm, SqlGlobalCollection.TempTableEntry entry, int varIdx)
      throws XQueryException;
   String getTempTableColumnName(ExtractorSession session, ExtractorPragma prgm, int atomicType) throws XQueryException;
   String getTempTableName(ExtractorSession session) throws XQueryException;
   String getTempTableVarCol();
   String getTempTableInstCol();
   String getTempTableKeyCol();
}
