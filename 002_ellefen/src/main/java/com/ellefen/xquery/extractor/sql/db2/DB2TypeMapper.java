/*
 * Maps the JDBC types that DB2 reports in its metadata onto the types the extractor works with,
 * and marks large-object, graphic and XML-style columns as not sortable. The switch goes first by
 * the driver's original type code and then, for CHAR, by the exact type name. Any code or name it
 * does not recognise is passed to mapDefaultJdbcType from TypeMapper.
 */
package com.ellefen.xquery.extractor.sql.db2;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;

/**
 * <p>TypeMapper implementation for DB2 metadata query mappings</p>
 */
public abstract class DB2TypeMapper extends TypeMapper {
    
    public DB2TypeMapper(ExtractorSession session) {
        super(session);
    }
    
    /**
     * Function to map JDBC type for DB2 specific data types
     * @param jdbcType The JdbcType object that was created when parsing the database metadata from the driver.
     * @throws XQueryException Generic exception thrown if something goes wrong while mapping a JDBC type
     */
    public void mapSpecialJdbcType (JdbcType jdbcType) throws XQueryException {
        
        // Switches on the code the driver first reported, not on any mapped type, so the outcome
        // depends only on the driver's code, name and precision.
        switch (jdbcType.getOriginalType()) {
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
        case Types.CLOB:
            // indexOf finds "XML" anywhere in the type name, so any LONGVARBINARY, LONGVARCHAR or
            // CLOB whose name contains it is mapped to XML.
            if (jdbcType.getTypeName().indexOf ("XML") > -1) {
                jdbcType.setMappedType(JdbcType.XML);
                jdbcType.setSortable(false);
            }
            else {
                mapDefaultJdbcType (jdbcType);
                // The sortable flag is cleared after mapDefaultJdbcType runs, so these long types
                // end up unsortable whatever flag the default mapping leaves behind.
                jdbcType.setSortable(false);
            }
            
            break;
        case Types.CHAR :{
                String typeName = jdbcType.getTypeName();
                
                // The names are compared exactly and case-sensitively, including the literal "()",
                // so a name spelled any other way falls through to mapDefaultJdbcType at the end
                // of this chain.
                if (typeName.equals("CHAR () FOR BIT DATA")) {
                    jdbcType.setMappedType(Types.BINARY);
                }
                else if (typeName.equals("VARCHAR () FOR BIT DATA")) {
                    jdbcType.setMappedType(Types.VARBINARY);
                }
                else if (typeName.equals("LONG VARCHAR () FOR BIT DATA")){
                    jdbcType.setMappedType(Types.LONGVARBINARY);
                    jdbcType.setSortable(false);
                }
                else if (typeName.equals("DBCLOB")) {
                    jdbcType.setMappedType(JdbcType.NCLOB);
                    jdbcType.setSortable(false);
                }
                else if (typeName.equals("GRAPHIC")) {
                    jdbcType.setMappedType(JdbcType.NCHAR);
                    jdbcType.setSortable(false);
                }
                else if (typeName.equals("VARGRAPHIC") ||
                         typeName.equals("VARG") ) {
                    // "VARGRAPHIC" and the short name "VARG" both become NVARCHAR, and unlike
                    // GRAPHIC and LONG VARGRAPHIC they stay sortable.
                    jdbcType.setMappedType(JdbcType.NVARCHAR);
                }
                else if (typeName.equals("LONG VARGRAPHIC")) {
                    jdbcType.setMappedType(JdbcType.LONGNVARCHAR);
                    jdbcType.setSortable(false);
                }
                else if (typeName.indexOf ("XMLVARCHAR") > -1) {
                    jdbcType.setMappedType(JdbcType.XML);
                    jdbcType.setSortable(false);
                }
                else if (typeName.indexOf ("XMLCLOB") > -1) {
                    jdbcType.setMappedType(JdbcType.XML);
                    jdbcType.setSortable(false);
                }
                else if (typeName.indexOf ("XMLFILE") > -1) {
                    jdbcType.setMappedType(JdbcType.XML);
                    jdbcType.setSortable(false);
                }
                else
                    mapDefaultJdbcType (jdbcType);
                
                break;
            }
        // Types.FLOAT is never kept as it is. A precision of 4 becomes REAL, and any other value,
        // for example 8, becomes DOUBLE.
        case Types.FLOAT:
            // precision 4 is a single precision float
            if (jdbcType.getPrecision() == 4) {
                jdbcType.setMappedType(Types.REAL);
            } else
            {
                    jdbcType.setMappedType(Types.DOUBLE);
            }
            break;
            
        case Types.BLOB:    
            // As with CLOB, a BLOB whose name contains "XML" is treated as XML, and it is
            // unsortable in every branch.
            if (jdbcType.getTypeName().indexOf ("XML") > -1) {
                jdbcType.setMappedType(JdbcType.XML);
                jdbcType.setSortable(false);
            }
            else if( jdbcType.getPrecision() > 1073741824 ) {
                assert(false);                                                
                 jdbcType.setMappedType(JdbcType.XML);
                 jdbcType.setPrecision(1234567890);
                 jdbcType.setScale(1234567890);
                 jdbcType.setSortable(false);
            }
            else {
                mapDefaultJdbcType (jdbcType);
                jdbcType.setSortable(false);
            }
            
            break;
            
        // Any code not listed above, for example Types.INTEGER, goes only through the default
        // mapping, and its sortable flag is left as that mapping sets it.
        default:
                
            // use default logic in case its not DB2 specific
            mapDefaultJdbcType (jdbcType);
            break;
        }
    } 

}
