/*
 * Holds a column reference into a UTempTable as an expression node: the table and a RenameItem
 * naming the column are kept together, getName reads the name from the RenameItem, and both accept
 * methods hand this node to the matching visitor overload.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

/**
 * Reference a specific attribute column for a <code>UTempTable</code>.
 */
public class UTempTableAttribute extends Expression {

    /**
     * Never null once constructed, since the constructor goes through setTempTable and its
     * assertion.
     */
    private UTempTable _tempTable = null;

    /**
     * The column name is not stored here; getName asks this item each time, so renaming the item
     * renames the attribute.
     */
    private RenameItem _reference = null;


    /**
     * Both setters assert non-null, so with assertions enabled a null table or column fails here
     * rather than later in getName.
     */
    public UTempTableAttribute( UTempTable tempTable, RenameItem columnReference ) {
        setTempTable( tempTable );
        setColumn( columnReference );
    }


    public void setTempTable( UTempTable tempTable ) {
        assert tempTable != null;

        _tempTable = tempTable;
    }

    public void setColumn( RenameItem columnReference ) {
        assert columnReference != null;

        _reference = columnReference;
    }

    public UTempTable getTempTable() {
        return _tempTable;
    }


    public RenameItem getColumn() {
        return _reference;
    }


    public String getName() {
        return _reference.getName();
    }



    public int getExpressionKind() {
        return Expression.UTEMP_TABLE_ATTRIBUTE;
    }


    /**
     * Double dispatch: the visitor chooses its UTempTableAttribute overload and appends the SQL
     * into the given fragment.
     */
    public void accept( SqlFragment fragment, GenerateSqlVisitor visitor)
            throws XQueryException {
        visitor.visit( fragment, this );
    }


    public void accept( AlgebraVisitor visitor)
            throws XQueryException {
        visitor.visit( this );
    }
}
