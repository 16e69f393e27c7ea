package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.typing.XQType;

import java.util.HashMap;
import java.util.Map;

/**
 * The values bound to the external variables of a query through an XQJ API, keyed by the value
 * key of the variable's QName ("namespaceURI:localPart").
 */
public abstract class ExternalVariableBindings
{
    protected Map bindings = new HashMap();

    /** True when the binding mode reads bound values at once. */
    protected abstract boolean isImmediate();

    /** True when the binding mode reads bound values only when the query needs them. */
    protected abstract boolean isDeferred();

    /** True when the bindings belong to a prepared expression, whose declared types are known. */
    protected abstract boolean isPrepared();

    /** Whether a bound value of type itemType may be bound to a variable declared as declaredType. */
    protected abstract boolean matchTypeOfItem(XQType declaredType, XQType itemType);

    protected abstract ObjectModelFactory getOMFactory();

    /**
     * Turns a binding key back into a variable name for messages: "ns:item" gives "{ns}item",
     * ":item" gives "item".
     */
    protected static String KeyValue2VarName(String key)
    {
        int colon = key.lastIndexOf(':');
        if (colon < 0)
            return key;
        String uri = key.substring(0, colon);
        String local = key.substring(colon + 1);
        return uri.length() == 0 ? local : "{" + uri + "}" + local;
    }
}
