/*
 * Adjusts how SQL Server column types map to JDBC types, using the driver's type name where one
 * JDBC code covers several server types. Anything not handled here falls back to
 * mapDefaultJdbcType, and the large text, image and XML types are marked unsortable.
 */
package com.ellefen.xquery.extractor.sql.sqlserver;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;
import java.sql.Types;

/**
 * 
 * SQL Server type mapper
 * 
 */
public class SQLServerTypeMapper extends TypeMapper {
    public SQLServerTypeMapper (ExtractorSession session) {
        super (session);
    }

    public void mapSpecialJdbcType(JdbcType type) throws XQueryException {
        // Type names are compared with exact, case-sensitive equals.
        switch (type.getOriginalType()) {
            case Types.TINYINT:
                // TINYINT values are carried as SMALLINT.
                type.setMappedType(Types.SMALLINT);    
                break;
            case Types.LONGVARBINARY:
                String typeName = type.getTypeName();
                // Every long binary gets the default mapping; only IMAGE is also marked
                // unsortable.
                if (typeName.equals("IMAGE")) {
                    mapDefaultJdbcType(type);
                    type.setSortable(false);
                }
                else
                    mapDefaultJdbcType(type);
                break;
            case Types.LONGVARCHAR:
            {
            	typeName = type.getTypeName();
                // NTEXT maps to LONGNVARCHAR and XML to XML while TEXT keeps the default mapping,
                // and all three become unsortable; other names map by default with sortability
                // unchanged.
                if (typeName.equals("NTEXT")) {
                    type.setMappedType(JdbcType.LONGNVARCHAR);
                    type.setSortable(false);
                }
                else if(typeName.equals("TEXT")) {
                    mapDefaultJdbcType(type);
                    type.setSortable(false);
                }
                else if(typeName.equals("XML")) {
                	type.setMappedType(JdbcType.XML);        		
                    type.setSortable(false);
                }
                else { 	
                	mapDefaultJdbcType(type);    
                }
            }
            break;
            case Types.CHAR:
                // Only NCHAR gets its own mapped type; plain CHAR keeps the default mapping.
                if (type.getTypeName().equals("NCHAR")) {
                  type.setMappedType(JdbcType.NCHAR);
                }
                else {
               	mapDefaultJdbcType(type);            	
                }
                break;
            case Types.VARCHAR:
            {
            	typeName = type.getTypeName();
                // Both NVARCHAR and SYSNAME map to NVARCHAR; other varchar names use the default
                // mapping.
                if ( type.getTypeName().equals("NVARCHAR")) {
                  type.setMappedType(JdbcType.NVARCHAR);
                }   
                else if(typeName.equals("SYSNAME")) {
                    type.setMappedType(JdbcType.NVARCHAR);
                }
                else 
               	mapDefaultJdbcType(type);   
            }
        	break;
            default:
                mapDefaultJdbcType(type); // handle by default function
                break;
        }
    }

    public int mapSpecialXSTypes(int xsType) throws XQueryException {
    	// Only xs type code 21 is remapped, to 20; every other code goes to the default mapping.
    	if (xsType == 21)
    		return 20;
        return mapDefaultXSTypes(xsType); // handle by default 
    }

}
