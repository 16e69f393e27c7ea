/*
 * Pairs a RenameRelation table instance with an underlying attribute-like expression, and takes
 * its name and JDBC type from that expression. The clone override rebinds both links through a
 * shared identity map, so a copied subtree points at copied relations where they exist. equals and
 * hashCode treat two references as equal when their table instances match and their names match
 * ignoring case.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class AttributeExpression extends Expression
{
    /**
     * May be null; equals, hashCode and clone each handle that case.
     */
    protected RenameRelation _tableInstance;
    protected Expression     _underlyingExpr;
    protected boolean        _isUpdateTarget;

    public AttributeExpression(RenameRelation tableInstance, Expression underlyingExpr)
    {
        setTableInstance(tableInstance);
        setUnderlyingExpr(underlyingExpr);
    }

    /**
     * The caller's mapping from originals to copies must be non-null. A link whose target is
     * already mapped is redirected to the copy; otherwise the copy shares the original. Example:
     * if relation R was cloned to R2 earlier in the pass, the copy points at R2, and if not, at R.
     * Registering this node lets later clones find its copy.
     */
    protected synchronized Object clone(Map mapping) throws CloneNotSupportedException
    {
        AttributeExpression copy = (AttributeExpression)super.clone(mapping);

        Expression             mapped    = null;

        if (_tableInstance != null)
        {
            mapped = (Expression)mapping.get(_tableInstance);
            if (null == mapped)
            {
                copy.setTableInstance(_tableInstance);
            }
            else
            {
                copy.setTableInstance(((RenameRelation)mapped));
            }
        }

        if (_underlyingExpr != null)
        {
            mapped = (Expression)mapping.get(_underlyingExpr);
            if (null == mapped)
            {
                copy.setUnderlyingExpr(_underlyingExpr);
            }
            else
            {
                copy.setUnderlyingExpr(mapped);
            }
        }

        mapping.put(this, copy);

        return copy;
    }

    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (!(object instanceof AttributeExpression))
        {
            return false;
        }

        AttributeExpression attr      = (AttributeExpression)object;
        RenameRelation tableInstance2 = attr.getTableInstance();

        // Both null counts as a match and exactly one null as a mismatch; otherwise the relations'
        // own equals decides.
        if (null != getTableInstance() || null != tableInstance2)
        {

            if (null == getTableInstance() || null == tableInstance2)
            {

                return false;
            }

            if (!getTableInstance().equals(attr.getTableInstance()))
            {

                return false;
            }
        }

        // Names compare case-insensitively, so columns id and ID on the same table instance are
        // equal.
        if (!getName().equalsIgnoreCase(attr.getName()))
        {
            return false;
        }
        return true;
    }

    /**
     * With a table instance named E and a column ID this combines the hash of "E" with a
     * case-insensitive hash of "ID"; without a table instance it uses only the latter.
     */
    public int hashCode()
    {

        if (null != this._tableInstance)
        {
            return 31 * String.valueOf(this._tableInstance.getName()).hashCode() + caseInsensitiveHash(this._underlyingExpr.getName());
        }
        else
        {
            return caseInsensitiveHash(this._underlyingExpr.getName());
        }
    }

    /**
     * Each character is folded through upper case and then lower case before the 31-based
     * polynomial, so "Id" and "ID" both hash like String.hashCode of "id".
     */
    private static int caseInsensitiveHash(String s)
    {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public RenameRelation getTableInstance()
    {
        return _tableInstance;
    }

    public void setTableInstance(RenameRelation tableInstance)
    {
        _tableInstance = tableInstance;
    }

    public String getName()
    {
        return _underlyingExpr.getName();
    }

    public Expression getUnderlyingExpr()
    {
        return _underlyingExpr;
    }

    public void setUnderlyingExpr(Expression underlyingExpr)
    {
        // The assertions require a non-null value of an accepted kind; with assertions off, any
        // value is stored.
        assert underlyingExpr != null;
        assert isValidUnderlyingExpression(underlyingExpr);
        _underlyingExpr = underlyingExpr;
    }

    /**
     * Compares by identity and checks the underlying expression first. Returns whether a link was
     * replaced; a new table instance must be a RenameRelation or the cast throws.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild)
    {
        assert oldChild != null;

        boolean result = false;

        if (getUnderlyingExpr() == oldChild)
        {
            setUnderlyingExpr(newChild);
            result = true;
        }
        else if (getTableInstance() == oldChild)
        {
            setTableInstance((RenameRelation)newChild);
            result = true;
        }
        return result;
    }

    public JdbcType getJdbcType()
    {
        return _underlyingExpr.getJdbcType();
    }

    public void setIsUpdateTarget(boolean theValue)
    {
        _isUpdateTarget = theValue;
    }

    public boolean isUpdateTarget()
    {
        return _isUpdateTarget;
    }

    public int getExpressionKind()
    {
        return Expression.ATTRIBUTE_EXPRESSION;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * A null argument counts as valid here, while setUnderlyingExpr asserts non-null on its own.
     */
    public boolean isValidUnderlyingExpression(Expression underlyingExpression)
    {
        if (underlyingExpression != null)
        {
            switch (underlyingExpression.getExpressionKind())
            {
            case Expression.ATTRIBUTE:
            case Expression.TEMP_TABLE_ATTRIBUTE:
            case Expression.RENAME_ITEM:
            case Expression.TABLE_FUNCTION_ATTRIBUTE:
            case Expression.UTEMP_TABLE_ATTRIBUTE:
            case Expression.XMLQUERYTABLE_ATTRIBUTE:
                return true;

            default:
                return false;
            }
        }
        else
        {
            return true;
        }
    }
}
