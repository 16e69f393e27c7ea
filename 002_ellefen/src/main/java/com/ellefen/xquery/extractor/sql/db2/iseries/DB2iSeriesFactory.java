/*
 * Supplies the iSeries variants of the SQL visitor, the algebra visitor and the type mapper. It
 * changes two option defaults and inherits all temp-table handling from DB2Factory.
 */
package com.ellefen.xquery.extractor.sql.db2.iseries;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.db2.DB2Factory;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

public class DB2iSeriesFactory extends DB2Factory {

    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException {
        return new DB2iSeriesSqlVisitor(session);
    }

    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new DB2iSeriesAlgebraVisitor(session);
    }

    /**
     * Option 32 gives 2 here, where DB2Factory gives 1. Option 52 gives 3, where DB2Factory would
     * give null. Every other option code goes to DB2Factory, so option 7 still yields 4088.
     */
    public Object getOptionDefault (ExtractorSession session, int optionType) {
        switch (optionType) {
            case 32:
                return new Integer(2);
                
            case 52:
                return new Integer(3);

            default:
                return super.getOptionDefault(session, optionType);
        }
    }

    public TypeMapper createTypeMapper(ExtractorSession session) {
        return new DB2iSeriesTypeMapper(session);

    }
}
