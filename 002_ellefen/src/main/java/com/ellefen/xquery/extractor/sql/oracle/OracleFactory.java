package com.ellefen.xquery.extractor.sql.oracle;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.config.CatalogConfig;
import com.ellefen.xquery.config.ColumnConfig;
import com.ellefen.xquery.config.FunctionConfig;
import com.ellefen.xquery.config.SchemaConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.config.TableConfig;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.sql.generic.FactoryImpl;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

/**
 * 
 * Implementation of DbSpecificFactory for Oracle
 *
 */
public class OracleFactory extends FactoryImpl
{
    /**
     * Factory method for DbSpecificFactory
     */
    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException
    {
    	return new OracleSqlVisitor(session);
    }
    
    /**
     * Factory method for DbSpecificFactory
     */
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session)
    {
    	return new OracleAlgebraVisitor(session);
    }
    
    /**
     * Returns database-specific default value for passed option ID 
     */
    public Object getOptionDefault(ExtractorSession session, int optionID)
    {
        Object ret = null;
        // Option IDs that are not listed return null, so the caller gets no database-specific
        // default for them.
        switch(optionID)
        {
            case 2:
                ret = Boolean.FALSE;
                // For example, major 10 with minor 1 gives TRUE, while 10.2 and 11 give FALSE.
                if (session.databaseMajor == 9 || 
                    (session.databaseMajor == 10 && session.databaseMinor < 2))
                {
                    ret = Boolean.TRUE;
                }
                break;
	        case 4:
	            ret = new Integer[] {new Integer(38), new Integer(19)};
	            break;
            case 7:
                ret = new Integer(4000);
                break;
            case 32:
                ret = new Integer(1);
                break;
            case 50:
                ret = new Integer(1);
                break;
            case 58:
                // Option 58 is FALSE from version 10.2 onward and stays null below that.
                if( (session.databaseMajor > 10 || 
                	  (session.databaseMajor == 10 && session.databaseMinor >= 2)) )
                {
                	ret = Boolean.FALSE;
                }
                break;
        }
        return ret;
    	
    }

    public TypeMapper createTypeMapper(ExtractorSession session) {
        return new OracleTypeMapper(session);
    }
    
	/**
	 * Called after connection established or configuration (database or schema name) has changed
	 */
	public void postConnectConfigurationChange(ExtractorMetaData md, SqlAdapterConfig sqlConfig) 
			throws XQueryException 
	{
		// add the built-in ora-xmltable function config parameters
		CatalogConfig currentCatalog = (CatalogConfig)sqlConfig.getChildByName(md.getCurrentCatalog());
		// Catalog and schema entries are created on demand, so the function can always be attached
		// under the current schema.
		if (currentCatalog == null)
		{
			currentCatalog = new CatalogConfig(md.getCurrentCatalog(), null, null);
			sqlConfig.addChild(currentCatalog);
		}
		
		SchemaConfig currentSchema = (SchemaConfig)currentCatalog.getChildByName(md.getCurrentSchema());
		if (currentSchema == null)
		{
			currentSchema = new SchemaConfig(md.getCurrentSchema(), null, null);
			currentCatalog.addChild(currentSchema);
		}
		
		// The function exposes one table with a single COLUMN_VALUE column whose schema type is
		// anyType.
		if(currentSchema.getChildByName("ora-xmltable") == null)
		{
			ColumnConfig column = new ColumnConfig("COLUMN_VALUE", null);
			column.setSchemaType("anyType");
			TableConfig table = new TableConfig(null, null, null);
			table.addChild(column);
			FunctionConfig function = new FunctionConfig("ora-xmltable", null, null);
			function.addChild(table);
			currentSchema.addChild(function);
		}
		else
		{
			// Registering the function again in the same schema throws EX6504 instead of replacing
			// the entry.
			throw new XQueryException(
					"EX6504", ExtractorMessage.Messages, "ora-xmltable");
		}
	}

    /******************Oracle specific temp table entities****************/

	protected String getValueBindMarker(ExtractorPragma pragma, SqlGlobalCollection.TempTableEntry entry) throws XQueryException
	{  // value is string and unicode literals are used
		// Value 12 is java.sql.Types.VARCHAR, so only string values bound with unicode literals
		// turned on are wrapped in UNISTR.
		return SqlUtil.MapAtomic2JDBCType(entry.getXQType()) == 12 && pragma.getUseUnicodeLiterals() ? "UNISTR(?)" : "?";
	}

	public String getTempTableName(ExtractorSession session) throws XQueryException
	{
	   StringBuffer sb = new StringBuffer();
	   sb.append("RATEMP");
	   // Adding the connection ID gives each connection its own table name, for example RATEMP
	   // plus the ID.
	   sb.append(session.metadata.getConnectionID());
	   return sb.toString();
	}
	
	/**
	 * returns an array of statements to create temp table
	 */
	public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragma) throws XQueryException
	{
		StringBuffer sb = new StringBuffer("CREATE GLOBAL TEMPORARY TABLE ");
		sb.append(getTempTableName(session));
		sb.append(" (");
		sb.append(getTempTableVarCol());
		sb.append(" NUMBER(38) NOT NULL,");
		sb.append(getTempTableInstCol());
		sb.append(" NUMBER(38),");
		sb.append(getTempTableKeyCol());
		sb.append(" NUMBER(38)");
		// getColumnTypes writes into the same buffer, after the three fixed NUMBER(38) columns and
		// before the closing parenthesis.
		getColumnTypes(session, pragma, sb);
		sb.append(") ");
	    
		// use custom temp table create suffix or default to preserve rows
		String tempTableCreateSuffix =	session.configFile.getTempTableCreateSuffix();
		// Without a configured suffix, rows are kept across commits for the rest of the session.
		if (tempTableCreateSuffix == null)
			tempTableCreateSuffix = "ON COMMIT PRESERVE ROWS";
		sb.append(tempTableCreateSuffix);
	    	    
	    return new String[] { sb.toString() };
	}

	protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragma, int type, boolean isUnicode) throws XQueryException
	{
		// A column type set in the configuration file for this type's name takes priority, and the
		// switch is only a fallback.
		String sRet = BuiltInType.asString(type, null, null);
		sRet = session.configFile.getTempTableColumn(sRet);		
        if (sRet == null)
        {
			switch (type)
			{
                case 1:
                case 2:
				{
					int length = pragma.getVarcharMaxLength();
					if (isUnicode)
					{
						sRet = "NVARCHAR2(" + (length > 2000 ? 2000 : length) + ")";
					}
					else
					{		
						sRet = "VARCHAR2(" + (length > 4000 ? 4000 : length) + ")";
					}
	                session.tempTableMaxVarChar = length;
					break;
				}
                case 12:
                    sRet = pragma.ora10UseBinaryFloatDouble() && (session.databaseMajor >= 10) ? "BINARY_FLOAT" : "NUMBER";
                    break;	    		
                case 13:
                    sRet = pragma.ora10UseBinaryFloatDouble() && (session.databaseMajor >= 10) ? "BINARY_DOUBLE" : "NUMBER";
                    break;
                case 14:
				{
					int precision = pragma.getDecimalPrecision();
	                int scale = pragma.getDecimalScale();
					sRet = "NUMBER(" + precision + "," + scale + ")";
	                session.tempTableDecimalPrecision = precision;
	                session.tempTableDecimalScale = scale;
					break;
				}
				case 15:
				case 18:
                { 
					sRet = " NUMBER(19)";
					break;
                }
				case 19:
				case 20:
				case 21:
                {
					sRet = "NUMBER(10)";
					break;
                }

				case 31:
				case 32:
				case 33:
                {
					// Servers below major version 9 get DATE and later ones get TIMESTAMP.
					if (session.databaseMajor < 9)
						sRet = "DATE";
					else
						sRet = "TIMESTAMP";
					break;
                }
	    			
				case 39:
                {
					sRet = "NUMBER(1)";
					break;
				}
		    
				case 41:
					int length = pragma.getVarcharMaxLength();
					sRet = "RAW(" + (length > 2000 ? 2000 : length) + ")";
					break;
            }
		}
		// A type code that no case handles and that has no configured type returns null.
		return sRet;
	}

    // drops temp table if it was created
    public synchronized void dropTempTable(ExtractorSession session) throws XQueryException
    {
        // Nothing is run unless the session marked the table as created, and the truncate comes
        // before the drop in the same batch.
        if (session.tempTableCreated)
        {
            String truncateTempTable = "TRUNCATE TABLE " + getTempTableName(session);
            String dropCmd="DROP TABLE "+getTempTableName(session);
            SqlGlobalCollection.RunSqlBatch(session, new String[] {truncateTempTable, dropCmd});
        }
    }
}
