package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.extractor.ExtractorPreparedStatement;
import com.ellefen.xquery.extractor.normalize.Qdb;

/**
 * Bundles an expression with an extractor prepared statement and a Qdb in three public, mutable
 * fields.
 */
class QMemInfo
{
    public Expression qmem;

    public ExtractorPreparedStatement stmt;

    public Qdb qdb;

    public QMemInfo(Expression qmem, ExtractorPreparedStatement stmt, Qdb qdb)
    {
        this.qmem = qmem;
        this.stmt = stmt;
        this.qdb = qdb;
    }

}
