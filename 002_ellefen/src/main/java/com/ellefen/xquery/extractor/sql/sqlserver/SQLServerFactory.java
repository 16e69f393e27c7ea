/*
 * Supplies the SQL Server variants of the generic factory's pieces: SQL and algebra visitors, the
 * type mapper, option defaults and the temporary table definition. After connecting,
 * postConnectConfigurationChange registers an sqs-nodes function returning a one-column table
 * under the current catalog and schema, creating those entries when absent. The temporary table
 * statement joins three fixed int columns with value columns whose SQL types come from
 * getTempTableColumnType, either a configuration override or a built-in choice by type code that
 * also records sizes on the session.
 */
package com.ellefen.xquery.extractor.sql.sqlserver;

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
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

/**
 * 
 *  SQL Server Database Factory
 */
public class SQLServerFactory extends FactoryImpl {

    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException {
        return new SQLServerSqlVisitor(session);
    }    
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new SQLServerAlgebraVisitor(session);
    } 

    /**
     * returns the default value of an Option
     *
     * @param session the extractor session
     * @param id the option id
     *
     * @return the default value, or null if there is none
     */
    public Object getOptionDefault(ExtractorSession session, int id) {
        // Unknown option ids get null; id 4 yields the pair 38 and 19, and id 32 yields 2 on major
        // version 8 and 1 on any other.
        switch(id)  {
    	  case 7:
    		return new Integer(8000);
        case 4:
        	return new Integer[] { new Integer(38), new Integer(19) };
        case 32:
        	if (session.databaseMajor == 8)
                return new Integer(2);
        	return new Integer(1);
        case 50:
        	return new Integer(1);
        case 2:
            return Boolean.FALSE;
        default: return null;
        }
    }
    public TypeMapper createTypeMapper(ExtractorSession session) {
        return new SQLServerTypeMapper(session);
    }

    public void postConnectConfigurationChange(ExtractorMetaData metaData, SqlAdapterConfig config) throws XQueryException {
    	
		// Catalog and schema entries are looked up by the connection's current names and created
		// empty when missing, so the function always has a schema to go into.
		CatalogConfig catalogC = (CatalogConfig)config.getChildByName(metaData.getCurrentCatalog());
		if (catalogC ==  null) {
			catalogC = new CatalogConfig(metaData.getCurrentCatalog(), null, null);
			config.addChild(catalogC);
		}
		
		SchemaConfig schemaC = (SchemaConfig)catalogC.getChildByName(metaData.getCurrentSchema());
		if (schemaC ==  null) {
			schemaC = new SchemaConfig(metaData.getCurrentSchema(), null, null);
			catalogC.addChild(schemaC);
		}
		
		// A schema that already holds an entry named sqs-nodes is rejected with EX6504, so this
		// registration succeeds only once per configuration.
		if (schemaC.getChildByName("sqs-nodes")!= null) {
    		throw new XQueryException ("EX6504", ExtractorMessage.Messages, "sqs-nodes");
    	}
		// register sqs-nodes as a function returning a table with one anyType column
		ColumnConfig sqsNodesItem = new ColumnConfig("col", null);
		sqsNodesItem.setSchemaType("anyType");
		// The table has no name; its only column is named col with schema type anyType, and it
		// becomes the function's child.
		TableConfig sqsNodesTbl = new TableConfig(null,  null, null);
		sqsNodesTbl.addChild(sqsNodesItem);
		
		FunctionConfig sqsNodes = new FunctionConfig("sqs-nodes", null, null); 
		sqsNodes.addChild(sqsNodesTbl);
		
		schemaC.addChild(sqsNodes);
    
    }
    
   public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragma) throws XQueryException {    	
		// Builds one CREATE TABLE statement: the variable column is a non-null int, the instance
		// and key columns are nullable ints, and getColumnTypes appends the rest before the
		// closing parenthesis.
		StringBuffer sbCreate = new StringBuffer("CREATE TABLE ");
		sbCreate.append(getTempTableName(session));
		sbCreate.append(" (");
		sbCreate.append(getTempTableVarCol());
		sbCreate.append(" int NOT NULL,");

		sbCreate.append(getTempTableInstCol());
		sbCreate.append(" int,");

		sbCreate.append(getTempTableKeyCol());
		sbCreate.append(" int");

		getColumnTypes(session, pragma, sbCreate);
		
        sbCreate.append(")");

        // A configured suffix follows the closing parenthesis after one space; with none the
        // statement ends there.
        String create_suffix = session.configFile.getTempTableCreateSuffix();
        if (create_suffix != null) {
        	sbCreate.append(" ");
        	sbCreate.append(create_suffix);
        }

        return new String[] { sbCreate.toString() };
	}

    
    protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragma, int jdbcType, boolean isUnicode) throws XQueryException {
    	// A column type configured for the type's XML Schema name wins; the built-in choices apply
    	// only when that lookup returns null, and codes they don't list yield null.
    	String xsType = BuiltInType.asString(jdbcType, null, null);
    	String ret = session.configFile.getTempTableColumn(xsType);
    	if (ret == null) {
    	    switch(jdbcType){
    	        case 1:
    	        case 2: 
    	    		int pragmaValue = pragma.getVarcharMaxLength();
    	    		if (isUnicode) {
    	    			StringBuffer sbType = new StringBuffer("nvarchar(");
    	        		sbType.append(pragmaValue > 4000 ? 4000 : pragmaValue);
    	        		sbType.append(") collate database_default");
    	        		ret = sbType.toString();
    	    		}
    	    		else {
    	        		StringBuffer sbType = new StringBuffer("varchar(");
    	        		sbType.append(pragmaValue > 8000 ? 8000 : pragmaValue);
    	        		sbType.append(") collate database_default");
    	        		ret = sbType.toString();
    	    		}

    	    		session.tempTableMaxVarChar = pragmaValue;
				break;
    	        case 12: ret = "real"; break;
    	        case 14: 
    	    		int pragmaPrecision = pragma.getDecimalPrecision();
    	    		int pragmaScale = pragma.getDecimalScale();
   	        		StringBuffer sbType = new StringBuffer("decimal(");
   	        		sbType.append(pragmaPrecision);
   	        		sbType.append(",");
   	        		sbType.append(pragmaScale);
   	        		sbType.append(")");
    	        	ret = sbType.toString();
    	        	
    	        	session.tempTableDecimalPrecision = pragmaPrecision;
    	        	session.tempTableDecimalScale = pragmaScale;
				break;
	           case 13: ret = "float"; break;
    	        case 15:
    	        case 18: ret = "bigint"; break;
    	        case 19:
    	        case 20:
    	        case 21: ret = "int" ; break;
    	        // These codes return at once: version 10 or later chooses date, datetime or
    	        // datetime2, earlier versions datetime.
    	        case 32: if (session.databaseMajor >= 10) return "date"; else return "datetime" ;
    	        case 33: if (session.databaseMajor >= 10) return "datetime"; else return "datetime" ;
    	        case 31: if (session.databaseMajor >= 10) return "datetime2"; else return "datetime" ;
    	        case 41:
    	    		int pragmaDecimal = pragma.getVarcharMaxLength();
    	    		StringBuffer sbBinType = new StringBuffer("varbinary(");
    	    		sbBinType.append(pragmaDecimal);
    	    		sbBinType.append(")");
    	        	ret = sbBinType.toString();
				break;
    	        case 39: ret = "bit" ; break;
	          default: break;
    	    }
    	}
    	return ret;
	}
	
	public void dropTempTable(ExtractorSession session) throws XQueryException {
	}

}
