/*
 * Fixed record of one pending update: a primitive code, the target node, optional content items
 * and a location used for error reporting. The constructor asserts that the primitive passes
 * UpdatePrimitive.debugCheckPrimitive, and toString renders all parts for debug output.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;

class PULEntry {
    //pul entry primitive
    public final int primitive;
    //target node id
    public final NodeInfo targetId;
    //primitive content
    public final Item[] content;
    //location used for error reporting
    public final ExpressionLocation location;

    public PULEntry(int primitive, NodeInfo targetId, Item content[], ExpressionLocation location) {
        assert UpdatePrimitive.debugCheckPrimitive(primitive);
        this.primitive = primitive;
        this.targetId = targetId;
        this.content = content;
        this.location = location;
    }

    public String toString() {
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            // Content prints as a bracketed, comma-separated list, and as "[]" when it is null.
            if(content != null) {
               for(int i = 0; i < content.length; i++) {
                  sb.append(content[i]);
                  if(i < content.length -1)
                     sb.append(", ");
               }
            }
            sb.append("]");
            return UpdatePrimitive.toString(primitive) + " target: " + targetId.toString() + ", content: " + sb.toString();
        }
        catch(Throwable e)
        {
            // Any Throwable raised while rendering, such as a null target, falls back to text that
            // names only the primitive.
            return UpdatePrimitive.toString(primitive) + " target: --invalid--";
        }
    }
}
