package com.ellefen.xquery.extractor.sql.jdbcSocket;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

/**
 *
 * Type mapping of the JDBC Socket profile.
 */
public class JdbcSocketTypeMapper extends TypeMapper {

    /**
     *
     * @param session of the extractor pipeline
     */
    public JdbcSocketTypeMapper(ExtractorSession session) {
        super(session);
    }

    /**
     * Marks long and LOB types as not sortable, then applies the default mapping.
     */
    public void mapSpecialJdbcType(JdbcType type) throws XQueryException {
        // The switch tests the original type. Long and LOB types become unsortable, and the
        // default mapping still runs for every type.
        switch (type.getOriginalType()) {
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.BLOB:
            case java.sql.Types.CLOB:
                type.setSortable(false);
                break;
        }

        mapDefaultJdbcType(type);
    }

    public int mapSpecialXSTypes(int xsTypeCode) throws XQueryException {
        // XS type codes use the default mapping unchanged.
        return mapDefaultXSTypes(xsTypeCode);
    }
}
