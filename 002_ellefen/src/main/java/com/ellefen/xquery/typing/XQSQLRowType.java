/*
 * Represents an SQL row as a union of broad item kinds: any element, any attribute, document,
 * comment, processing instruction, text and any atomic value. It has no sequence-type string and
 * prints as sqlrow() followed by its occurrence.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.expr.QName;

import java.util.ArrayList;

class XQSQLRowType extends XQTypeUnion
  {
    public String getSequenceType()
    {
        return null;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("sqlrow()");
        sb.append(Quantifier.toString(getOccurrence()));
        return sb.toString();
    }

    XQSQLRowType()
    {
        super(new ArrayList(), 0);
        // Members are added one at a time to the union's initially empty list, in this fixed
        // order.
        addItem(XQType.createElement(new QName("*"), SchemaManager.anyTypeType));
        addItem(XQType.createAttribute(new QName("*"), SchemaManager.anySimpleTypeType));
        addItem(XQType.createDocument());
        addItem(XQType.createComment());
        addItem(XQType.createPI(""));
        addItem(XQType.createText());
        addItem(XQType.createXdtAnyAtomicType());
    }

    public boolean typeMatch2(XQType type)
    {
        // Matches only another SQL row type or the generic item type, not the individual union
        // members on their own.
        return type instanceof XQSQLRowType
                || type.equalsIgnoreOccurrence(XQType.item);
    }

}
