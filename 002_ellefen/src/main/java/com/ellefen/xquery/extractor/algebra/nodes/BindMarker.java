package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

/**
 * Class that models the bind markers used on the SQL side. This
 * class can be targeted by translation as the target for a
 * {@link com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable}.
 * This class can also be used to express a backward pointer from a
 * sort key column to the column that is assigning the corresponding key value.
 * This backward pointer is used at fragment cutting time to project out
 * the part of the key that must be kept in the SQL fragment that is
 * going to be the target of a pushdown.
 *
 */
public
class BindMarker extends Expression
{
    /** information related to the variable bound to this bind marker */
    private final ExternalVariable _externalVariableInfo;

    /** Backward pointer to the column that is assigning the corresponding key value */
    protected Expression _keyReference = null;

    //****       Factory methods to allocate a bind marker *****

    /**
     * Allocates a new global external variable expression
     */
    public static BindMarker CreateExternalBindMarker (String idQName, int type, int quantifier) throws XQueryException {
        // Always uses variable type 1; use CreateBindMarker to choose another type.
        return new BindMarker(idQName, type, quantifier, 1);
    }

    /**
     * Allocates a new expression of one of the variable type specifed
     */
    public static BindMarker CreateBindMarker (String idQName, int type, int quantifier, int varType) throws XQueryException {
        return new BindMarker(idQName, type, quantifier, varType);
    }

    /**
     * Allocates a new "key" expression; the type associated with the key
     * is calculated from the key origin.
     */
    public static BindMarker CreateKeyBindMarker (Expression keyOrigin, int quantifier) throws XQueryException {
        return new BindMarker(keyOrigin, quantifier);
    }

    /**
     * Allocates a new "key" expression; the type associated with the key
     * is calculated from the key origin.
     */
    public static BindMarker CreateKeyBindMarker (Expression keyOrigin, int quantifier, int groupingVarId) throws XQueryException {
        return new BindMarker(keyOrigin, quantifier, groupingVarId);
    }

    /**
     * Creates a new bind marker attached to the named external variable with
     * the specified type and cardinality.
     * It is the caller responsibility to give a valid xQuery SqlType as type and
     * a valid XQuery quantifier as quantifier. Failing to do so will produce
     * undefined results downstream.
     */
    BindMarker (String qn, int type, int quantifier, int varType) throws XQueryException
    {
        this._externalVariableInfo = new ExternalVariable (qn, 0, type, quantifier, varType);
    }

    /**
     * Creates a new bind marker attached to the key expression specified
     */
    BindMarker (Expression keyOrigin, int quantifier) throws XQueryException
    {
        // Group id 0 is used when no grouping variable id is known yet.
        this (keyOrigin, quantifier, 0);
    }

    /**
     * Creates a new bind marker attached to the key expression specified;
     * the groupingVarId specified is the groupingVarId assigned to the
     * key at generation time and will be reused when generating the real
     * grouping variable that assigns this key.
     */
    BindMarker (Expression keyOrigin, int quantifier, int groupingVarId) throws XQueryException
    {
        // This bind marker is used for a "key" of a GroupBy. The name
        // of the key is the local part of the original idQName of the key
        // origin if there is one, otherwise the local part of its original
        // QName. The type of the key is taken from the underlying column,
        // when the key origin refers to one.

        assert keyOrigin.getOriginalQName() != null ||
               keyOrigin.getOriginalIdQName() != null;

        String tempQName = null;
        int tempId = -1;

        // When both are set, the id QName wins. With assertions off and neither set, the else
        // branch throws a NullPointerException.
        if (keyOrigin.getOriginalIdQName() != null) {
            tempQName = keyOrigin.getOriginalIdQName().getLocalPart();
            tempId    = keyOrigin.getIdPart();
        }
        else {
            tempQName = keyOrigin.getOriginalQName().getLocalPart();
            tempId    = keyOrigin.getOriginalQNamePart();
        }


        // Stays 0 unless the walk below reaches an expression of kind 1.
        int type = 0;

        Expression cursor = keyOrigin;
        // Walks down a chain of kind-3 attribute expressions. The walk stops at the first kind-1
        // Attribute, at a null, or at any other kind.
        while (cursor != null && cursor.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
            cursor = ((AttributeExpression) cursor).getUnderlyingExpr();

            if (cursor != null && cursor.getExpressionKind() == Expression.ATTRIBUTE) {
                // The attribute type is the result of the xquery atomization;
                // as such it does not reflect the real type of the underlying
                // column. We need to get from the database metadata the SqlType
                // of the column and convert it into the xquery equivalent.

                type = SqlUtil.MapJDBC2AtomicType(((Attribute)cursor).getAttributeMetaData().getType().getCode());
                // Ends the walk once the column type has been read.
                cursor = null;
            }
        }

        this._externalVariableInfo = new ExternalVariable (tempQName, tempId,
                                                           type,
                                                           1,
                                                           quantifier,
                                                           groupingVarId);

        // Kept so fragment cutting can find the column that assigns this key; clearKeyReference
        // drops it.
        this._keyReference = keyOrigin;
    }


    /**
     * Check if this is a key bind marker.
     */
    public boolean isKeyBindMarker()
    {
        // Only key markers built through the keyOrigin constructors can report true here. The
        // external factory always uses type 1.
        return _externalVariableInfo.getVarType() == ExternalVariable.INTERNAL_BINDMARKER_NL;
    }

    /**
     * @return the expression kind for XQuery expression of type bind marker.
     */
    public int getExpressionKind ()
    {
        return Expression.BIND_MARKER;
    }

    /**
     * Implements the callback of the visitor pattern though the SQL visitor interface
     */
    public void accept (SqlFragment fragment, GenerateSqlVisitor visitor)
    throws XQueryException
    {
        visitor.visit(fragment, this);
    }

    public ExternalVariable getExternalVariable()
    {
        return _externalVariableInfo;
    }

    // This method should be called when the key reference information
    // is not necessary anymore.
    public void clearKeyReference() {
        // After this call, getKeyReference returns null and fragment cutting can no longer follow
        // the pointer.
        _keyReference = null;
    }

    public Expression getKeyReference() {
        return _keyReference;
    }

    /**
     * Implements the callback of the visitor pattern though the algebra visitor interface
     */
    public void accept (AlgebraVisitor visitor)
    throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * To be overridden by subclasses
     */
    public boolean isValidQuantifier (int quantifier)
    {
        // Only quantifiers 0 and 1 are accepted; every other value is rejected.
        switch (quantifier)
        {
            case 0:
            case 1:
                return true;
        }
        return false;
    }

}
