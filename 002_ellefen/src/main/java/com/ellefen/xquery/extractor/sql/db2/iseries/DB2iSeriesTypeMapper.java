/*
 * Adds no mapping of its own, so iSeries columns are mapped entirely by DB2TypeMapper.
 */
package com.ellefen.xquery.extractor.sql.db2.iseries;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2TypeMapper;

public class DB2iSeriesTypeMapper extends DB2TypeMapper {
    public DB2iSeriesTypeMapper(ExtractorSession session) {
        super(session);
    }

}
