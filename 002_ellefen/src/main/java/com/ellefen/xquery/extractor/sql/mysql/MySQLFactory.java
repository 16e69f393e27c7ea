/*
 * Supplies the MySQL pieces of the SQL extractor: the SQL-generation visitor, the algebra visitor,
 * the type mapper, defaults for a few option codes, and the name and CREATE TABLE statement of a
 * per-connection temporary table. getTempTableCreateStmt writes three fixed int columns itself and
 * leaves further columns to the inherited getColumnTypes. getTempTableColumnType turns a built-in
 * type code into a MySQL column type. For decimal and varchar columns it also stores the
 * precision, scale or length it used on the session.
 */
package com.ellefen.xquery.extractor.sql.mysql;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.generic.FactoryImpl;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

public class MySQLFactory extends FactoryImpl
{


    //-----------------------------------------------------------------
    // Returns the SQL Visitor corresponding to the internal
    // algebra tree to SQL conversion.
    //-----------------------------------------------------------------
    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException
    {
        return new com.ellefen.xquery.extractor.sql.mysql.MySQLSqlVisitor(session);
    }

    //-----------------------------------------------------------------
    // Returns the MySQL specific Algebra Visitor.
    //-----------------------------------------------------------------
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session)
    {
        return new com.ellefen.xquery.extractor.sql.mysql.MySQLAlgebraVisitor(session);
    }

    public Object getOptionDefault(ExtractorSession session, int code) 
    {
        Object ret;
        
        // Only codes 2, 4, 7, 32 and 50 have a MySQL default here; any other code yields null.
        switch (code)
        {
            case 2:
                ret = Boolean.FALSE;
                break;

            case 4:
                // [maximum identifier length (index 0) and the minimum identifier length (index 1)]
                ret = new Integer[]{new Integer(64), new Integer(30)};
                break;
            
            case 7:
                ret = new Integer(255);
                break;

            case 32:
                ret = new Integer(3);
                break;

            case 50:
                ret = new Integer(1);
                break;

            default:
                ret = null;
                break;
        }

        return ret;
    }
    
    
    public TypeMapper createTypeMapper(ExtractorSession session) {
    	return new com.ellefen.xquery.extractor.sql.mysql.MySQLTypeMapper(session);
    }
    
    //------------------------------------------------------------------
    // getTempTableName
    //------------------------------------------------------------------

    public String getTempTableName(ExtractorSession session) throws XQueryException
    {
    	// The connection ID is appended to the fixed RATEMP prefix, so each connection gets its
    	// own table name, e.g. an ID of 12 gives RATEMP12.
    	return "RATEMP" + session.metadata.getConnectionID();
    }

    //------------------------------------------------------------------
    // getTempTableCreateStmt
    //
    //------------------------------------------------------------------

    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas) throws XQueryException
    {

        // The fixed part is CREATE TABLE name (var int NOT NULL, inst int, key int, with column
        // names taken from the inherited getters. The key column has no trailing comma, so each
        // column that getColumnTypes appends must bring its own leading comma for the statement to
        // be valid SQL.
        final StringBuffer s = new StringBuffer("CREATE TABLE ");
        String tableSuffix;
        
        s.append(getTempTableName(session));
        s.append(" (");
        s.append(getTempTableVarCol());
        s.append(" int NOT NULL,");
        s.append(getTempTableInstCol());
        s.append(" int,");
        s.append(getTempTableKeyCol());
        s.append(" int");
        getColumnTypes(session, pragmas, s);
        s.append(")");

        // A configured suffix is appended after the closing parenthesis, separated by one space; a
        // null suffix leaves the statement ending at the parenthesis.
        tableSuffix = session.configFile.getTempTableCreateSuffix();
        if (tableSuffix != null)
        {
        	s.append(" ");
        	s.append(tableSuffix);
        }
        
        
        // The caller receives exactly one statement, wrapped in a one-element array.
        return new String[] { 
                s.toString()
            };
    }

	protected String getTempTableColumnType(final ExtractorSession session, final ExtractorPragma pragmas, final int columnType, boolean bUnicode) throws XQueryException{
		
		String temp = null;
		int precision;
		int scale;
		int maxLength;
		String tmp;
		final String key = BuiltInType.asString(columnType, null, null);
		
        // A column type configured for this built-in type takes precedence.
        final String type = session.configFile.getTempTableColumn(key);
        if (type != null) {
            return type;
        }
        
        switch (columnType) {

		case 14:
            precision = pragmas.getDecimalPrecision();
            scale = pragmas.getDecimalScale();
            temp = "decimal(" + precision + "," + scale + ")";
            session.tempTableDecimalPrecision = precision;
            session.tempTableDecimalScale = scale;
            break;

        case 19:
        	temp = "int";
        	break;
       	case 20:
       		temp = "smallint";
       		break;
   		case 39:
   			temp = "bit";
   			break;
     	case 21: 
     		temp = "tinyint";
     		break;
        // Codes 15 and 18 share the bigint mapping.
        case 15:
        case 18:
            temp = "bigint";
            break;
        case 12:
            temp = "real";
            break;
        case 13:
            temp = "float";
            break;

        case 1:
        case 2:
            maxLength = pragmas.getVarcharMaxLength();
            if (bUnicode) {
            	//mysql supports Unicode in VARCHAR type if the column has the UTF-8 character set. 
            	tmp = new StringBuffer("VARCHAR(").append(maxLength > 2000 ? 2000 : maxLength).append(") CHARACTER SET utf8").toString();
            }
            else {
            	tmp = new StringBuffer("VARCHAR(").append(maxLength > 4000 ? 4000 : maxLength).append(")").toString();
            }
            temp = tmp;
            session.tempTableMaxVarChar = maxLength;
            break;
        case 41:                  
            maxLength = pragmas.getVarcharMaxLength();
            temp = "varbinary(" + maxLength + ")";
            break;

        case 33:
        	temp = "time";
        	break;
        case 31:
        	temp = "datetime";
        	break;
        case 32:
        	temp = "date";
        	break;
        // Unlisted codes leave temp at null, and that null is what the method returns.
        default:
			break;
		}
        return temp;
	}
}
