/*
 * A type mapper for DB2 z/OS that keeps the DB2 mapping unchanged and passes the session through.
 */
package com.ellefen.xquery.extractor.sql.db2.zos;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2TypeMapper;

public class DB2zOSTypeMapper extends DB2TypeMapper {
	public DB2zOSTypeMapper(ExtractorSession session) {
		super(session);
	}
}
