package com.ellefen.xquery.extractor.sql.db2;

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
import com.ellefen.xquery.util.XQueryException;

public abstract class DB2Factory extends FactoryImpl {
    /**
     * Default returned for option type 7. The iSeries factory inherits it unless it overrides that
     * option.
     */
    public static final int DEFAULT_VARCHAR_CAST = 4088; 

    /**
     * Option types not listed here return null. Subclasses handle their own cases and delegate the
     * rest here.
     */
    public Object getOptionDefault (ExtractorSession session, int optionType) {
        switch (optionType) {
            case 7:
                return new Integer (DEFAULT_VARCHAR_CAST);
                
            case 2:
                return Boolean.TRUE;

            case 32:
                return new Integer(1);
                
            case 4:
                return new Integer[] {new Integer (30), new Integer(15)};
 
            default:
                return null;
        }
    }

    /**
     * Called once a connection is established. Adds the configuration of the
     * db2-xmltable() function to the current catalog and schema of the connection,
     * creating the catalog and schema configurations if necessary.
     * @param metaData - metadata for the datasource
     * @param adapterConfigs - The adapter configuration receiving the function config
     * @throws XQueryException if the schema already holds a db2-xmltable configuration
     */
    public void postConnectConfigurationChange(ExtractorMetaData metaData,
    		SqlAdapterConfig adapterConfigs)throws XQueryException{
    		
    		/*Configuration for static db2-xmltable() function*/
    		
			//build catalog
			CatalogConfig catalog = (CatalogConfig)(adapterConfigs.getChildByName(metaData.getCurrentCatalog()));
			// A catalog or schema that already exists is reused. Only a missing one is created, so
			// the function config always has a parent to attach to.
			if (catalog == null) {
				catalog = new CatalogConfig(metaData.getCurrentCatalog(), null, null);
				adapterConfigs.addChild(catalog);
			}
    		
			//build schema
    		SchemaConfig schema = (SchemaConfig)(catalog.getChildByName(metaData.getCurrentSchema()));
    		if (schema == null) {
    			schema = new SchemaConfig(metaData.getCurrentSchema(), null, null);
    			catalog.addChild(schema);    			
    		}
    		
    		//build function config
    		if(schema.getChildByName("db2-xmltable") != null)
    			throw new XQueryException("EX6504", ExtractorMessage.Messages, "db2-xmltable");
    	      
    		//build column config
    		ColumnConfig colConfig = new ColumnConfig("col", null);
    		// The function config is a fixed shape: one table holding one column "col" of schema
    		// type anyType.
    		colConfig.setSchemaType("anyType");
    		    		
    		//build table config
    		TableConfig table = new TableConfig(null, null, null);
    		table.addChild(colConfig);

    		//build options 
    		FunctionConfig function = new FunctionConfig("db2-xmltable", null, null);
    		function.addChild(table);
    		    		    		    		    		
    		//add the function to the configuration
    		schema.addChild(function);
    }

    /**
     * The name is fixed and does not depend on the session. The "session." qualifier matches
     * DECLARE GLOBAL TEMPORARY TABLE below.
     */
    public String getTempTableName(ExtractorSession session) throws XQueryException {
         return "session.RATEMP";
    }

    // sample create statement this method can create:
    // DECLARE GLOBAL TEMPORARY TABLE session.RATEMP (
    //     TEMP$$VAR int NOT NULL,
    //     TEMP$$INST int,
    //     TEMP$$KEY int ,
    //     TEMP$$COL0 bigint,
    //     TEMP$$COL1 varchar(1000)
    // ) ON COMMIT PRESERVE ROWS NOT LOGGED
    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragma)
        throws XQueryException {

        // The columns are appended in this order: var, inst, key, then the value columns from
        // getColumnTypes. No separator is appended here after the key column.
        StringBuffer sb = new StringBuffer(256);
        sb.append("DECLARE GLOBAL TEMPORARY TABLE ");
        sb.append(getTempTableName(session)); // temp table name
        sb.append(" (");

        // create the var column
        sb.append(getTempTableVarCol());
        sb.append(" int NOT NULL,");

        // create the inst column
        sb.append(getTempTableInstCol());
        sb.append(" int,");

        // create the key column for group by
        sb.append(getTempTableKeyCol());
        sb.append(" int ");

        // create the column types
        getColumnTypes(session, pragma, sb);

        sb.append(") ");

        // this clause is used to control whether rows in the global temp table are
        // logged or not and whether the records in the global temp table
        // should be preserved (in subsequent units of work) or not.
        String clauseStr = 
            session.configFile.getTempTableCreateSuffix();
        // A configured suffix replaces the default clause entirely; the two are never combined.
        if (clauseStr!=null) {
            sb.append(clauseStr);
        }
        else sb.append("ON COMMIT PRESERVE ROWS NOT LOGGED");

        return new String[] { sb.toString()};
    }

    protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragma, int xmlSchemaTypeCode, boolean isUnicode)
            throws XQueryException {

        String columnType = null;
        // try to get the column type from the config file
        String xmlSchemaType = BuiltInType.asString(xmlSchemaTypeCode, null, null);
        // A config-file mapping wins for every type, including decimal. In that case the session's
        // temp table decimal precision and scale are not recorded.
        if ((columnType = session.configFile.getTempTableColumn(xmlSchemaType)) != null) {
            return columnType;
        }

        switch (xmlSchemaTypeCode) {
            case 14: {
                int precision, scale;

                precision = pragma.getDecimalPrecision();
                scale = pragma.getDecimalScale();

                // Example: precision 31 and scale 5 give "decimal(31,5)". The same values are
                // stored on the session.
                columnType = "decimal(" + precision + "," + scale + ")";
                session.tempTableDecimalPrecision = precision;
                session.tempTableDecimalScale = scale;
                return (columnType);
            }

            case 12:        return ("real");
            case 13:        return ("float");

            case 1:
            case 2:
                return ("varchar(1000)");
            case 41:
                return ("varchar(1000) for bit data");
            
            case 19:
            case 20:
            case 21:
            case 39:        columnType = "int"; break; 
            
            case 15:
            case 18:        columnType = "bigint"; break;
            case 32:        columnType = "date"; break;
            case 33:        columnType = "time"; break;
            case 31:        columnType = "timestamp"; break;
        }

        // null if there is no mapping for the type
        return (columnType);
    }
    
    public void dropTempTable(ExtractorSession session) throws XQueryException {
        return;         // don't drop temp table b/c its a session temp table
    }

}
