/*
 * Holds one pending fn:put request: the item to write, the target URI, and the expression location
 * used when an error is reported for it. The item and URI are asserted non-null, while the
 * location is not checked. toString shows the item's hash code instead of its content.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.om.Item;

class PutEntry
{
    public final Item item;

    public final String uri;

    public final ExpressionLocation location;

    public PutEntry(Item item, String uri, ExpressionLocation location)
    {
        assert item != null;
        assert uri != null;

        this.item = item;
        this.uri = uri;
        this.location = location;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("fn:put: (");
        buffer.append((item != null ? Integer.toString(item.hashCode()) : "null"));
        buffer.append(", ");
        buffer.append(uri);
        buffer.append(")");

        return buffer.toString();
    }
}
