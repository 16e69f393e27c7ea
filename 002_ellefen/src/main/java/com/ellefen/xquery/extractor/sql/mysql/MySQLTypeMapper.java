/*
 * Maps MySQL column types reported through JDBC to the types the extractor uses. TINYINT and
 * SMALLINT get their own rules, and every other original type goes to the inherited default
 * mapping.
 */
package com.ellefen.xquery.extractor.sql.mysql;

import java.sql.Types;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

public class MySQLTypeMapper extends TypeMapper {
	
	public MySQLTypeMapper(ExtractorSession session) {
		super(session);
		
	}
	
	public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException{
		switch (jdbcType.getOriginalType()) {
    		case Types.TINYINT:
    			// TINYINT with precision 1 is treated as a boolean
    			if(jdbcType.getPrecision() == 1)
    				jdbcType.setMappedType(Types.BOOLEAN);
    			else
    				jdbcType.setMappedType(Types.SMALLINT);
    			break;
    		case Types.SMALLINT:
    			// a type name longer than "SMALLINT" is widened to INTEGER
    			if (jdbcType.getTypeName().length() < 9)
    				jdbcType.setMappedType(Types.SMALLINT);
    			else
    				jdbcType.setMappedType(Types.INTEGER);
    			break;
    		default:
   	 			mapDefaultJdbcType(jdbcType);
	 			break;
		}
	}
}
