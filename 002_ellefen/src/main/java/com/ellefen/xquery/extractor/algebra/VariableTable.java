/*
 * Resolves variable names to algebra expressions through a chain of scoped tables, each falling
 * back to its enclosing default table. put stores a translation, and getClone returns a clone
 * rather than the stored node, remapped through the table's mapping when one is set. When an
 * enclosing table answers a lookup inside a nested loop, useBindMarkers rewrites attribute and
 * tuple results so they are bound from the enclosing FLWOR that owns their table instance.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Hashtable;

public final class VariableTable
{
    /**
     * Keyed by each QName's value key, so names with equal value keys share one entry and a later
     * put replaces the earlier translation.
     */
    private final Hashtable              _varTable = new Hashtable();
    private final VariableTable          _defaultVariableTable;
    /**
     * When non-null, every clone this table hands out goes through cloneExpression(mapping).
     */
    private final HashMap                _mapping;
    private final FlworInfo              _flworInfo;

    public VariableTable(VariableTable defaultVT, FlworInfo flworInfo) throws XQueryException
    {
        this(defaultVT, flworInfo, null);
    }

    public VariableTable(VariableTable defaultVT, FlworInfo flworInfo, HashMap mapping) throws XQueryException
    {
        _defaultVariableTable = defaultVT;
        _flworInfo = flworInfo;
        _mapping = mapping;
    }

    public VariableTable getDefaultVariableTable()
    {
        return _defaultVariableTable;
    }

    public void put(QName name, Expression translation)
    {
        assert null != name : "null!=varName";
        assert null != translation : "null!=translation";

        _varTable.put(name.getValueKey(), translation);
    }

    /**
     * Returns null if no table in the chain binds the name. An inherited value is cloned by the
     * enclosing table and cloned again here when a mapping is set, so each table's mapping applies
     * in turn.
     */
    public Expression getClone(QName name) throws XQueryException
    {
        assert name != null;

        Expression result = (Expression)_varTable.get(name.getValueKey());

        if ( result != null )
        {
            result = (null != _mapping) ? result.cloneExpression(_mapping) : result.cloneExpression();
        }

        if (null == result && null != _defaultVariableTable)
        {
            result = _defaultVariableTable.getClone(name);

            if ( (result != null) && (null != _mapping) )
            {
                result = result.cloneExpression(_mapping);
            }

            // Only inherited values are rewritten, and this path needs a non-null _flworInfo.
            if (result != null && _flworInfo.isNestedLoop())
            {
                result = useBindMarkers(name, result);
            }
        }

        return result;
    }

    /**
     * Acts on the first FlworInfo parent, nearest first, whose operand list holds the table
     * instance; otherwise the result comes back unchanged.
     */
    private Expression useBindMarkers(QName name, Expression result) throws XQueryException
    {
        // Only attribute and tuple expressions that belong to a table instance
        // can be bound from an enclosing FLWOR.

        RenameRelation tableInstance = null;

        switch (result.getExpressionKind())
        {
        case Expression.ATTRIBUTE_EXPRESSION:
            AttributeExpression attr = (AttributeExpression)result;
            tableInstance = attr.getTableInstance();
            break;

        case Expression.TUPLE_EXPRESSION:
            TupleExpression tuple = (TupleExpression)result;
            tableInstance = tuple.getTableInstance();
            break;

        default:
            tableInstance = null;
            break;
        }

        if ( null != tableInstance )
        {
            FlworInfo parent = _flworInfo.getParent();

            while (parent != null)
            {
                // If an enclosing FlworInfo contains the tableInstance,
                // the value is bound from that FLWOR.
                if (parent.getOperandList() != null &&
                    parent.getOperandList().contains(tableInstance) )
                {
                    switch(result.getExpressionKind())
                    {
                    case Expression.ATTRIBUTE_EXPRESSION:
                        AttributeExpression attr = (AttributeExpression)result;

                        // The cloned attribute gets a fresh nested-loop id and is added to the
                        // enclosing FLWOR's expression as a RenameItem. It is then replaced by a
                        // key bind marker built from that item.
                        attr.setOriginalIdQName(GenerateAlgebraVisitor.UNIQUE_ID_NESTED_LOOP,
                                                _flworInfo.getUniqueNestedLoopCounter());
                        RenameItem item = GenerateAlgebraVisitor.AddExpression(parent.getExpression(), attr);
                        BindMarker bindMarker = BindMarker.CreateKeyBindMarker(item, 3);
                        bindMarker.copyQdbInfo(item);

                        VariableTable vt = this;

                        // Finds, by identity, the table in the default chain that owns parent; one
                        // must exist or vt becomes null.
                        while (vt._flworInfo != parent)
                        {
                            vt = vt._defaultVariableTable;
                        }

                        // update the variable table that belongs to the enclosing FLWOR
                        vt._varTable.put(name.getValueKey(),
                                         bindMarker);

                        // Later lookups through that enclosing table find the bind marker, and the
                        // current caller gets it too.
                        return bindMarker;

                    case Expression.TUPLE_EXPRESSION:
                        // mark the tuple as needing a bind marker for the enclosing expression
                        TupleExpression tuple = (TupleExpression)result;
                        // Tuples are only flagged with the enclosing expression; no table entry
                        // changes.
                        tuple.needsBindMarker(parent.getExpression());
                        return result;

                    default:
                        break;
                    }
                }
                parent = parent.getParent();
            }
        }
        return result;
    }
}
