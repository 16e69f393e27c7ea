package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

/**
 * UTempTableRef represents a reference to a UTempTable in an algebraic expression.
 *
 * UTempTable is a virtual temporary table used in the resolution of update
 * statements.
 */
public class UTempTableRef
    extends com.ellefen.xquery.extractor.algebra.nodes.Expression
    implements
    Relation{


    private UTempTable _uTempTable = null;



    /**
     * The table is not null-checked here, but getName and every attribute lookup delegate to it.
     */
    public UTempTableRef( UTempTable uTempTable ) {
        _uTempTable = uTempTable;
    }
    

    public int getExpressionKind() {
        return Expression.UTEMP_TABLE_REF;
    }


    public void accept( SqlFragment fragment, GenerateSqlVisitor visitor)
            throws XQueryException {
        visitor.visit( fragment, this );
    }


    public void accept( AlgebraVisitor visitor)
            throws XQueryException {
        visitor.visit( this );
    }


    public UTempTable getUTempTable() {
        return _uTempTable;
    }


    public String getName() {
        return _uTempTable.getName();
    }


    /**
     * Callers get null rather than an empty set, so they must check for null before iterating.
     */
    public Set visibleTableInstances() {
        // There are no local viewable TableInstances for UTempTable.
        return null;
    }


    /**
     * Attribute lookups are answered by the referenced table, so every reference to one UTempTable
     * sees the same columns.
     */
    public Expression getFirstAttribute() {
        return _uTempTable.getFirstAttribute();
    }


    public Expression getAttribute( String attName ) {
        return _uTempTable.getAttribute( attName );
    }


    public List getAllAttributes() {
        return _uTempTable.getAllAttributes();
    }
}
