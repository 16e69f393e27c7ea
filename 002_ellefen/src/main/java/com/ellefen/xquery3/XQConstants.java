/*
 * Gathers int codes named after static context properties (holdability, scrollability, language,
 * boundary space, construction, ordering, copy-namespaces and binding), and the QName of the
 * context item; the private constructor keeps the class from being instantiated.
 */
package com.ellefen.xquery3;

import javax.xml.namespace.QName;

/**
 * Constants of the XQuery API: static context property values and the name of the context item.
 */
public final class XQConstants {

    private XQConstants() {
    }

    public static final int HOLDTYPE_HOLD_CURSORS_OVER_COMMIT = 1;
    public static final int HOLDTYPE_CLOSE_CURSORS_AT_COMMIT = 2;
    public static final int SCROLLTYPE_FORWARD_ONLY = 1;
    public static final int SCROLLTYPE_SCROLLABLE = 2;
    public static final int LANGTYPE_XQUERY = 1;
    public static final int LANGTYPE_XQUERYX = 2;
    public static final int BOUNDARY_SPACE_PRESERVE = 1;
    public static final int BOUNDARY_SPACE_STRIP = 2;
    public static final int CONSTRUCTION_MODE_PRESERVE = 1;
    public static final int CONSTRUCTION_MODE_STRIP = 2;
    public static final int ORDERING_MODE_ORDERED = 1;
    public static final int ORDERING_MODE_UNORDERED = 2;
    public static final int COPY_NAMESPACES_MODE_PRESERVE = 1;
    public static final int COPY_NAMESPACES_MODE_NO_PRESERVE = 2;
    /**
     * The two copy-namespaces pairs reuse the same numbers: COPY_NAMESPACES_MODE_PRESERVE and
     * COPY_NAMESPACES_MODE_INHERIT are both 1, so a bare 1 does not say which pair it came from;
     * XQStaticContext takes them through separate setters.
     */
    public static final int COPY_NAMESPACES_MODE_INHERIT = 1;
    public static final int COPY_NAMESPACES_MODE_NO_INHERIT = 2;
    /**
     * The binding mode codes start at 0, while every other pair here starts at 1.
     */
    public static final int BINDING_MODE_IMMEDIATE = 0;
    public static final int BINDING_MODE_DEFERRED = 1;

    /** The name under which the context item is bound. */
    public static final QName CONTEXT_ITEM = new QName("http://xqj.jcp.org", "context-item", "xqj");
}
