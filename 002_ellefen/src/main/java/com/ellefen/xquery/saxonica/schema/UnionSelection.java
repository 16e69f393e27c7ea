/*
 * Combines two selections so that anything either one matches is matched by the union. Each query
 * is passed to both operands and the answers are merged: bitwise OR for element match codes,
 * logical OR for attribute and capability checks, and the common supertype for the item type.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.ValidationException;

/**
 * This class represents the union of two chosen Selections
 */

public class UnionSelection implements Selection {

    private Selection first;
    private Selection second;

    public UnionSelection(Selection first, Selection second) {
        this.first = first;
        this.second = second;
    }

    public int matchesElement(int[] namecodes, int depth, int nodetype) {
        // This is a bitwise OR on int results rather than ||, so both operands are always
        // evaluated and their bits are merged.
        return first.matchesElement(namecodes, depth, nodetype) |
                second.matchesElement(namecodes, depth, nodetype);
    }

    public boolean matchesAttribute(int namecode) throws ValidationException {
        return first.matchesAttribute(namecode) ||
                second.matchesAttribute(namecode);
    }

    public boolean canMatchAttributes() {
        return (first.canMatchAttributes() || second.canMatchAttributes());
    }

    public boolean canMatchElementContent() {
        return (first.canMatchElementContent() || second.canMatchElementContent());
    }

    public String typeCheck(ExpressionVisitor visitor, ItemType itemType) {
        // The second selection is checked only when the first returns null, so the first non-null
        // result wins, and null is returned only when both return null.
        String result = first.typeCheck(visitor, itemType);
        if (result == null) {
            result = second.typeCheck(visitor, itemType);
        }
        return result;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return Type.getCommonSuperType(first.getItemType(th), second.getItemType(th), th);
    }

    public void displayExpression(ExpressionPresenter out) {
        out.startElement("union");
        first.displayExpression(out);
        second.displayExpression(out);
        out.endElement();
    }
}
